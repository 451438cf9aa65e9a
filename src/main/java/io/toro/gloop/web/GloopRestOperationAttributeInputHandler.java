package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.NativeWebRequest;

/**
 * Looks for keys of the form {@code $requestAttributes} to convert all of the {@link HttpServletRequest} attributes for
 * the request into a gloop map, and {@code $attribute_<key>} to get the specific request attribute for a key
 *
 */
final class GloopRestOperationAttributeInputHandler extends GloopRestOperationBaseInputHandler {

    /** Marker field key that when found will become a map of the native request's attributes */
    private static final String KEY_ATTRIBUTES = "$requestAttributes";

    /** Marker field key prefix that when found will be populated with the value of the named request attribute */
    private static final String KEY_ATTRIBUTE = "$attribute_";

    @Override
    public boolean supportsParameter(OperationParameter parameter) {
        String paramName = parameter.getName();
        if (paramName == null || paramName.isEmpty()) {
            return false;
        }
        // "$requestAttributes" must match exactly, while any name starting with "$attribute_" is
        // accepted.
        return KEY_ATTRIBUTES.equals(paramName) || paramName.startsWith(KEY_ATTRIBUTE);
    }

    @Override
    Object resolve(OperationParameter parameter, GloopObject field, NativeWebRequest webRequest) throws Exception {
        HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
        if (KEY_ATTRIBUTES.equals(parameter.getName())) {
            return buildAttributesModel(field, request);
        }
        // Every occurrence of the prefix is removed. For example, "$attribute_user" reads the
        // request attribute "user".
        String paramName = parameter.getName().replace(KEY_ATTRIBUTE, "");
        return request.getAttribute(paramName);
    }

    private Object buildAttributesModel(GloopObject field, HttpServletRequest request) {
        // A field that is not a model gets null back, which leaves it unpopulated.
        if (!(field instanceof GloopModel)) {
            return null;
        }
        GloopModel attributesModel = (GloopModel) field;
        Enumeration<String> attributes = request.getAttributeNames();
        while (attributes.hasMoreElements()) {
            String attribute = attributes.nextElement();
            // Request attributes are copied into the existing field model, not into a new one.
            attributesModel.put(attribute, request.getAttribute(attribute));
        }
        return attributesModel;
    }

}
