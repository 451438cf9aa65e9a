/*
 * Maps services declared for GET, HEAD, OPTIONS or TRACE, where no body is read. Every input
 * property not excluded as a path parameter becomes a query parameter. Required ones are added to
 * the mapping's params condition, so requests lacking them do not match. Any body map reaching
 * configureOperation is treated as an assertion failure.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationBuilder;
import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.api.rest.OperationParameterType;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * Adhoc rest mapping registrar for HEAD/GET/TRACE/OPTIONS methods. There will
 * be no body parameter for any of the non-path parameters, thus they will be
 * treated as query parameters.
 *
 */
final class GloopAdhocRestSimpleRegistrar extends GloopAdhocRestRegistrarTemplate {

    private static final List<RequestMethod> BODILESS_REQUEST_METHODS =
            Arrays.asList(RequestMethod.GET, RequestMethod.HEAD,
                          RequestMethod.OPTIONS, RequestMethod.TRACE);

    @Override
    void filterSupportedMethods(Set<RequestMethod> requestMethods) {
        // Body-bearing methods are removed here; if none remain, register stops before reading
        // paths.
        requestMethods.removeIf(m -> !BODILESS_REQUEST_METHODS.contains(m));
    }

    @Override
    void configureMappingInfo(RequestMappingInfo.Builder infoBuilder,
                              Map<Label, OperationParameter> pathParams,
                              Map<Label, OperationParameter> queryParams,
                              Map<Label, OperationParameter> bodyParams) {
        // Only required query parameters constrain matching. With required "q" and optional
        // "page", only "q" is passed to params(), so "/search?page=2" does not match but
        // "/search?q=x" does. The LinkedHashSet keeps model order and collapses repeated names.
        Set<String> params = new LinkedHashSet<>();
        for (Label param : queryParams.keySet()) {
            if (param.optional) continue;
            params.add(param.name);
        }
        infoBuilder.params(params.toArray(new String[0]));
    }

    @Override
    void configureOperation(OperationBuilder builder,
                            Map<Label, OperationParameter> pathParams,
                            Map<Label, OperationParameter> queryParams,
                            Map<Label, OperationParameter> bodyParams) {
        // createBodyParams below always returns an empty map, so reaching this branch means the
        // two methods disagree.
        if (!bodyParams.isEmpty()) throw new AssertionError("Unexpected body: " + bodyParams);
        List<OperationParameter> parameters = new LinkedList<>(); // for ordered parameters
        parameters.addAll(pathParams.values());
        parameters.addAll(queryParams.values());
        builder.parameters(parameters);
    }

    @Override
    Map<Label, OperationParameter> createQueryParams(GloopModel model, Set<Label> excluding) {
        Map<Label, OperationParameter> params = new LinkedHashMap<>();
        List<GloopObject> props = model.getGloopProperties(false);

        // Each property is keyed by its alias and is optional when not required.
        for (GloopObject prop : props) {
            String name = prop.getAlias();
            Label label = new Label(name, !prop.isRequired());
            // A property is skipped only when its label equals an excluded one in both name and
            // optional flag.
            if (excluding.contains(label)) continue;

            OperationParameter param =
                new OperationParameter(name, OperationParameterType.QUERY, prop.getComments());
            params.put(label, param);
        }

        return params;
    }

    @Override
    Map<Label, OperationParameter> createBodyParams(GloopModel model, String bodyParameter) {
        // Bodiless methods never carry a body parameter, and the empty map is what
        // configureOperation asserts.
        return Collections.emptyMap();
    }
}
