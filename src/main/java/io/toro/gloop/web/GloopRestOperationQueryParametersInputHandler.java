/*
 * Resolves query parameters by name, returning every value for array fields and a single value
 * otherwise.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.api.rest.OperationParameterType;
import io.toro.gloop.object.property.GloopObject;

import org.springframework.web.context.request.NativeWebRequest;

final class GloopRestOperationQueryParametersInputHandler extends GloopRestOperationBaseInputHandler {

	@Override
	Object resolve(OperationParameter parameter, GloopObject field, NativeWebRequest webRequest) throws Exception {
		// Example: for ?tag=a&tag=b an array field gets ["a", "b"] while a scalar field gets only
		// the first value, "a".
		if (field.isArray()) {
			return webRequest.getParameterValues(parameter.getName());
		}
		return webRequest.getParameter(parameter.getName());
	}

	@Override
	public boolean supportsParameter(OperationParameter parameter) {
		return parameter.getType() == OperationParameterType.QUERY;
	}
}
