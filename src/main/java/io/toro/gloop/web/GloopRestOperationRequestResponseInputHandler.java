/*
 * Supplies the raw servlet request and response objects to operation parameters named $request or
 * $response, so an operation can read from or write to them directly.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.object.property.GloopObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.NativeWebRequest;

/**
 * Handles getting references to the raw request / response objects.
 * It will handle any parameter named {@code $response} or {@code $request}
 */
final class GloopRestOperationRequestResponseInputHandler extends GloopRestOperationBaseInputHandler {

	static final String KEY_REQUEST = "$request";
	static final String KEY_RESPONSE = "$response";

	@Override
	public boolean supportsParameter(OperationParameter parameter) {
		return KEY_REQUEST.equals(parameter.getName()) || KEY_RESPONSE.equals(parameter.getName());
	}

	@Override
	Object resolve(OperationParameter parameter, GloopObject field, NativeWebRequest webRequest) throws Exception {
		String name = parameter.getName();
		if (KEY_REQUEST.equals(name)) {
			return webRequest.getNativeRequest(HttpServletRequest.class);
		}
		if (KEY_RESPONSE.equals(name)) {
			return webRequest.getNativeResponse(HttpServletResponse.class);
		}
		// Reachable only if resolve is called with a parameter that supportsParameter would
		// reject.
		throw new AssertionError("was supportsParameter(parameter) checked before calling this?");
	}

}
