package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.NativeWebRequest;

/**
 * Common input handler behaviour that handles field names with dots in them, and differentiating between
 * user-configured properties and field not declared in the model
 *
 */
abstract class GloopRestOperationBaseInputHandler implements GloopRestOperationInputHandler {

    /**
     * String.split takes a regex, so the dot has to be quoted or it would match any character.
     */
    private static final String DOT = Pattern.quote(".");

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public final void handleParameter(OperationParameter parameter, GloopModel model, NativeWebRequest webRequest)
            throws Exception {
        String paramName = parameter.getName();

        /*
         * If the name has a dot in it, then the left side references nested objects. If a nested field is not a model,
         * the parameter is skipped; otherwise the parameter is populated on the innermost model based on the right
         * side's name.
         */
        String[] names = paramName.split(DOT);
        // For "a.b.c" the code walks into field "a", then "b", and sets "c" on model "b". Any
        // non-model step along the way skips the parameter with a warning.
        if (names.length > 1) {
            Deque<String> segments = new LinkedList<>();
            Collections.addAll(segments, names);
            paramName = segments.removeLast();
            while (!segments.isEmpty()) {
                String next = segments.remove();
                GloopObject obj = resolveField(next, model);
                if (!(obj instanceof GloopModel)) {
                    logger.warn(
                            "It's not possible to populate the parameter '{}' because the field '{}' is not a GloopModel, but a {}",
                            paramName, next, obj == null ? "null" : obj.getClass().getSimpleName());
                    return;
                }
                model = (GloopModel) obj;
            }
        }

        doHandleParameter(paramName, parameter, model, webRequest);
    }

    private void doHandleParameter(String paramName, OperationParameter parameter, GloopModel model,
            NativeWebRequest webRequest) throws Exception {
        // The field is null when it is undeclared and the model allows extra properties. In that
        // case resolve must cope with a null field.
        GloopObject field = resolveField(paramName, model);
        Object value = resolve(parameter, field, webRequest);
        // A null from resolve leaves any existing value in the model as it is.
        if (value != null) {
            model.put(paramName, value);
        }
    }

    /**
     * Try to find the field in the model, but if not found, try again with the sanitised field name, and if still not
     * found and the model does not allow extra properties, then throw an error.
     */
    private GloopObject resolveField(String fieldName, GloopModel model) {
        GloopObject field = (GloopObject) model.get(fieldName + "$Gloop");
        if (field == null) {
            // The sanitised name is tried only after the literal name misses.
            field = (GloopObject) model.get(GloopObjectUtils.sanitiseObjectName(fieldName) + "$Gloop");
        }
        if (field == null && !model.getAllowExtraProperties()) {
            throw new IllegalArgumentException("A parameter named '" + fieldName + "' is defined, but the property "
                    + "is not declared in the provided gloop model '" + model.getName() + "'");
        }
        return field;
    }

    /**
     * Get the value to set the parameter to, or {@code null} to not set the value (for example, an optional query
     * parameter that is not specified in the request).
     *
     */
    abstract Object resolve(OperationParameter parameter, GloopObject field, NativeWebRequest webRequest) throws Exception;

}
