/*
 * Contract for output handlers: supportsResponse decides whether a handler applies to a response
 * schema, actual status code and output model, after which handleResponse writes the result.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.object.property.GloopModel;

import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

interface GloopRestOperationOutputHandler {

	boolean supportsResponse(OperationResponse response, int actualResponseCode, GloopModel outputModel);

	void handleResponse(OperationResponse schema, NativeWebRequest webRequest, GloopModel outputModel, ModelAndViewContainer mavContainer) throws Exception;

}
