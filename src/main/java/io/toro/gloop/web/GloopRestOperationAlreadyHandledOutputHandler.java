/*
 * Checks the output model's $requestHandled property to decide whether the service already wrote
 * the HTTP response itself. When it has, only the status is set and the Spring container is marked
 * as handled, so no body conversion or view follows. GloopRestOperation calls handleResponse only
 * after supportsResponse returns true.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.object.property.GloopModel;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Simple output handler that looks for {@code $requestHandled} being true on the model to skip processing & handling of
 * the response, and configure the {@link ModelAndViewContainer} to indicate the response has already been handled
 */
final class GloopRestOperationAlreadyHandledOutputHandler implements GloopRestOperationOutputHandler {

    private static final Logger logger =
        LoggerFactory.getLogger(GloopRestOperationAlreadyHandledOutputHandler.class);

    /**
     * Accepts a Boolean true, or a String that Boolean.valueOf reads as true, case ignored (for
     * example "TRUE"). A missing value, "yes" or any other type gives false, and the other types
     * also log a warning.
     */
    @Override
    public boolean supportsResponse(OperationResponse response, int actualResponseCode, GloopModel outputModel) {
        Object requestHandled = outputModel.get("$requestHandled");
        if (requestHandled == null) {
            return false;
        }
        if (requestHandled instanceof Boolean) {
            return (Boolean) requestHandled;
        }
        if (requestHandled instanceof String) {
            return Boolean.valueOf((String) requestHandled);
        }
        logger.warn("Found property '{}' from output model, but was not a boolean so was skipped",
            "$requestHandled");
        return false;
    }

    @Override
    public void handleResponse(OperationResponse schema, NativeWebRequest webRequest, GloopModel outputModel,
            ModelAndViewContainer mavContainer) throws Exception {
        HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
        // For an exact or default mapping, this code equals the one resolved from the output
        // model.
        response.setStatus(schema.getCode());
        // Without this flag Spring would go on to render a view for a response that is already
        // written.
        mavContainer.setRequestHandled(true);
    }

}
