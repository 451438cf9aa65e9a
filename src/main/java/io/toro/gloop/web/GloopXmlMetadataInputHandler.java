/*
 * Fills the reserved $rootElementName input parameter of a REST operation from the request-scoped
 * attribute $GLOOP_BODY_NAME; any other parameter is left to other input handlers.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.object.property.GloopModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;

final class GloopXmlMetadataInputHandler implements GloopRestOperationInputHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(GloopXmlMetadataInputHandler.class);
    private static final String KEY_ROOT_NAME = "$rootElementName";

    @Override
    public boolean supportsParameter(OperationParameter parameter) {
        // Matching is an exact, case-sensitive comparison on the parameter name.
        return KEY_ROOT_NAME.equals(parameter.getName());
    }

    @Override
    public void handleParameter(OperationParameter parameter, GloopModel inputModel, NativeWebRequest webRequest)
            throws Exception {
        Object bodyName = webRequest.getAttribute(
                "$GLOOP_BODY_NAME",
                RequestAttributes.SCOPE_REQUEST);
        // A missing or non-string attribute only logs a warning and leaves the input model
        // unchanged, so the parameter stays unset instead of failing the request.
        if (!(bodyName instanceof String)) {
            LOGGER.warn(
                    "Could not populate the value for '{}' because the model name is not found in the attributes. Is"
                            + " a model declared in your service input?",
                    parameter.getName());
            return;
        }

        inputModel.put(parameter.getName(), bodyName);
    }
}
