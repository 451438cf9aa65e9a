/*
 * Ends requests that carry no body: it matches when the output model is null or the schema names
 * no body field, and handling only sets the schema's status and marks the request handled, so
 * nothing is written and no view is rendered.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.object.property.GloopModel;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

final class GloopRestOperationNullOutputHandler implements GloopRestOperationOutputHandler {

	@Override
	public boolean supportsResponse(OperationResponse response, int actualResponseCode, GloopModel outputModel) {
		return outputModel == null || response.getBody() == null;
	}

	@Override
	public void handleResponse(OperationResponse schema, NativeWebRequest webRequest, GloopModel outputModel, ModelAndViewContainer mavContainer) throws Exception {
		HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
		response.setStatus(schema.getCode());
		mavContainer.setRequestHandled(true);
	}

}
