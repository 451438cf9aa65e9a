/*
 * Maps services declared for POST, PUT or PATCH to handlers that take a serialized body. A path is
 * accepted only when the service's declared body parameter resolves to a nested model in the
 * input. The mapping then consumes every supported media type. Query parameters are never
 * produced, so the operation lists path parameters and the single body.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationBuilder;
import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.MimeType;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * Adhoc rest mapping registrar for POST/PUT/PATCH methods, with serializable body
 * like json/yaml/xml. There must be only one body property in the input model
 * that will be considered as the body.
 *
 */
final class GloopAdhocRestSerializerRegistrar extends GloopAdhocRestRegistrarTemplate {

    private static final List<RequestMethod> METHODS =
            Arrays.asList(RequestMethod.POST, RequestMethod.PUT, RequestMethod.PATCH);

    @Override
    void filterSupportedMethods(Set<RequestMethod> requestMethods) {
        // If a service declares only bodiless methods, the set ends up empty and register returns
        // before any path is processed.
        requestMethods.removeIf(m -> !METHODS.contains(m));
    }

    @Override
    void configureMappingInfo(RequestMappingInfo.Builder infoBuilder,
                              Map<Label, OperationParameter> pathParams,
                              Map<Label, OperationParameter> queryParams,
                              Map<Label, OperationParameter> bodyParams) {
        // An empty body map means createBodyParams could not resolve a model, and throwing here
        // makes register skip this path with a debug log.
        if (bodyParams.isEmpty()) throw new IllegalArgumentException(
                "for serializable bodies such as json/xml/yaml, a gloop model must correspond to the declared body parameter");
        // The consumes list is every supported media type in specificity order, rendered as
        // strings such as "application/json;charset=UTF-8".
        infoBuilder.consumes(GloopMediaType.supportedMediaTypes()
                                           .stream()
                                           .map(MimeType::toString)
                                           .toArray(String[]::new));
    }

    @Override
    void configureOperation(OperationBuilder builder,
                            Map<Label, OperationParameter> pathParams,
                            Map<Label, OperationParameter> queryParams,
                            Map<Label, OperationParameter> bodyParams) {
        // createBodyParams returns at most one entry, and configureMappingInfo has already
        // rejected an empty map, so next() below finds exactly one body.
        if (bodyParams.size() > 1) throw new AssertionError("Unexpected multiple body: " + bodyParams);
        // Path parameters come first, then the query parameters, which this registrar always
        // leaves empty.
        List<OperationParameter> parameters = new LinkedList<>(); // for ordered parameters
        parameters.addAll(pathParams.values());
        parameters.addAll(queryParams.values());
        builder.parameters(parameters);
        OperationParameter body = bodyParams.values().iterator().next();
        builder.bodyParameter(body);
    }

    @Override
    Map<Label, OperationParameter> createQueryParams(GloopModel model, Set<Label> excluding) {
        return Collections.emptyMap();
    }

    @Override
    Map<Label, OperationParameter> createBodyParams(GloopModel input, String bodyParameter) {
        // A null or empty body name yields no body. The entry is looked up under name + "$Gloop"
        // and must be a GloopModel. The parameter is named by the alias and is optional when the
        // model is not required.
        if (bodyParameter == null || bodyParameter.isEmpty()) return Collections.emptyMap();
        GloopObject obj = (GloopObject) input.get(bodyParameter + "$Gloop");
        if (!(obj instanceof GloopModel)) return Collections.emptyMap();

        String name = obj.getAlias();
        Label label = new Label(name, !obj.isRequired());
        return Collections.singletonMap(label, new OperationParameter(name, obj.getComments()));
    }
}
