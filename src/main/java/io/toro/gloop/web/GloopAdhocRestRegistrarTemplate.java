/*
 * Turns one service into ad hoc REST mappings, one per declared path, for the subclass registrars
 * to specialise. For each path it builds path, body and then query parameter maps from a clone of
 * the service input model. Path and body are built first so their labels can be excluded from the
 * query parameters. The subclass then shapes the Spring mapping and the operation description, and
 * each finished pair goes to the caller's callback. An IllegalArgumentException from parameter
 * building or mapping configuration drops only that path, with a debug log, and the loop
 * continues.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.Operation;
import io.toro.gloop.api.rest.OperationBuilder;
import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.api.rest.OperationParameterType;
import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.AbstractGloopService;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * The template class for {@link GloopAdhocRestRegistrar} with common logic.
 *
 */
abstract class GloopAdhocRestRegistrarTemplate implements GloopAdhocRestRegistrar {

    /**
     * Both constants are taken once from their suppliers at class load; only their names are used,
     * as response code fields in createOperation.
     */
    static final GloopObject RESP_NO_CONTENT = GloopWebConstant.RESP_NO_CONTENT_SUPPLIER.get();
    static final GloopObject RESP_OK = GloopWebConstant.RESP_OK_SUPPLIER.get();

    /**
     * Built from getClass(), so log lines carry the concrete subclass name rather than this
     * template's.
     */
    final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Used only to pull template variable names out of a path.
     */
    private final AntPathMatcher pathMatcher = new AntPathMatcher();

    /**
     * Returns without calling the callback when the service has no paths or none of its methods
     * survive the subclass filter; otherwise the callback runs at most once per path, in path
     * order.
     */
    @Override
    public final void register(final AbstractGloopService service,
                               final BiConsumer<RequestMappingInfo, Operation> callback) {
        if (!hasPaths(service)) return;
        // A HashSet copy drops duplicate methods and gives filterSupportedMethods a set it can
        // remove from without touching the service's own list.
        Set<RequestMethod> requestMethods = new HashSet<>(service.getMethods());
        filterSupportedMethods(requestMethods);
        if (requestMethods.isEmpty()) return;
        RequestMethod[] methods = requestMethods.toArray(new RequestMethod[0]);

        // The clones are made once and shared by every path iteration, so parameter lookups for
        // all paths read the same snapshot.
        final GloopModel input = (GloopModel) service.getInput().clone();
        final GloopModel output = (GloopModel) service.getOutput().clone();
        List<String> paths = service.getPaths();

        Map<Label, OperationParameter> pathParams;
        Map<Label, OperationParameter> queryParams;
        Map<Label, OperationParameter> bodyParams;

        for (String path : paths) {
            // Trimming keeps surrounding whitespace out of both the variable extraction and the
            // registered pattern.
            path = path.trim();
            try {
                pathParams = createPathParams(input, path);
                bodyParams = createBodyParams(input, service.getBodyParameter());
                // The exclusion set compares Label keys, which match only when both name and
                // optional flag are equal.
                Set<Label> excluding = new HashSet<>(pathParams.keySet());
                excluding.addAll(bodyParams.keySet());
                queryParams = createQueryParams(input, excluding);
            } catch (IllegalArgumentException e) {
                logger.debug("The adhoc mapping '[{}] {}' for service '{}' is skipped because {}",
                        methods, path, service.getName(), e.getMessage());
                continue;
            }

            RequestMappingInfo.Builder infoBuilder =
                RequestMappingInfo.paths(path)
                                  .methods(methods);

            // Subclasses signal an unusable combination here by throwing IllegalArgumentException,
            // which skips the path like a parameter error does.
            try {
                configureMappingInfo(infoBuilder, pathParams, queryParams, bodyParams);
            } catch (IllegalArgumentException e) {
                logger.debug("The adhoc mapping '[{}] {}' for service '{}' is skipped because {}",
                        methods, path, service.getName(), e.getMessage());
                continue;
            }

            RequestMappingInfo mappingInfo = infoBuilder.build();
            Operation operation = createOperation(service.getName(),
                    pathParams, queryParams, bodyParams, createOperationResponse(output));

            callback.accept(mappingInfo, operation);
        }
    }

    abstract void filterSupportedMethods(Set<RequestMethod> requestMethods);

    abstract void configureMappingInfo(RequestMappingInfo.Builder infoBuilder,
                                       Map<Label, OperationParameter> pathParams,
                                       Map<Label, OperationParameter> queryParams,
                                       Map<Label, OperationParameter> bodyParams);

    /**
     * Matching the path against itself makes every template variable match its own placeholder, so
     * the key set is just the variable names; "/users/{id}" yields "id". Each name must exist in
     * the model under name + "$Gloop", or an IllegalArgumentException skips the path. The
     * LinkedHashMap keeps the variables in path order, and every label is created with the
     * optional flag set.
     */
    Map<Label, OperationParameter> createPathParams(GloopModel model, String path) {
        Map<Label, OperationParameter> params = new LinkedHashMap<>();
        Set<String> uriVars = pathMatcher.extractUriTemplateVariables(path, path).keySet();

        for (String uriVar : uriVars) {
            GloopObject field = (GloopObject) model.get(uriVar + "$Gloop");
            if (field == null)
                throw new IllegalArgumentException("the required path variable '" + uriVar + "' is missing");

            Label label = new Label(uriVar, true);
            OperationParameter param = new OperationParameter(uriVar, OperationParameterType.PATH, field.getComments());
            params.put(label, param);
        }

        return params;
    }

    abstract Map<Label, OperationParameter> createQueryParams(GloopModel model, Set<Label> excluding);

    abstract Map<Label, OperationParameter> createBodyParams(GloopModel model, String bodyParameter);

    /**
     * Builds an operation located by the service name with the single response given, then lets
     * the subclass attach parameters and body before building.
     */
    Operation createOperation(String name, Map<Label, OperationParameter> pathParams,
                              Map<Label, OperationParameter> queryParams,
                              Map<Label, OperationParameter> bodyParams,
                              OperationResponse response) {
        OperationBuilder builder =
            Operation.builder()
                     .operationLocation(name)
                     .responseCodeField(RESP_OK.getName())
                     .responses(Collections.singletonList(response))
                     .responseCodeField(RESP_NO_CONTENT.getName());

        configureOperation(builder, pathParams, queryParams, bodyParams);
        return builder.build();
    }

    abstract void configureOperation(OperationBuilder builder,
                                     Map<Label, OperationParameter> pathParams,
                                     Map<Label, OperationParameter> queryParams,
                                     Map<Label, OperationParameter> bodyParams);

    /**
     * With no properties and no extra properties allowed, the result is 204 with no body. One
     * property names the body after that property: an output model with only "user" gives 200 with
     * body "user". Any other case, zero properties with extras allowed or two or more properties,
     * gives 200 with the model's own name.
     */
    OperationResponse createOperationResponse(GloopModel outputModel) {
        LinkedList<GloopObject> modelProperties = outputModel.getGloopProperties();

        if (modelProperties.size() == 0 && !outputModel.getAllowExtraProperties()) {
            return OperationResponse.builder().code(204).build();
        }

        String responseModelName = outputModel.getName();

        if (modelProperties.size() == 1) {
            responseModelName = modelProperties.get(0).getName();
        }

        return OperationResponse.builder()
                                .code(200)
                                .body(responseModelName)
                                .build();
    }

    /**
     * A null list and an empty list both count as having no paths.
     */
    private boolean hasPaths(AbstractGloopService service) {
        List<String> paths = service.getPaths();
        return paths != null && !paths.isEmpty();
    }

    /**
     * Key type for the parameter maps. Equality and hash cover both name and optional, so the same
     * name with different flags gives two distinct keys; a null name is rejected at construction.
     */
    static class Label {

        final String name;
        final boolean optional;

        Label(String name, boolean optional) {
            this.name = Objects.requireNonNull(name, "null name");
            this.optional = optional;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Label label = (Label) o;
            return optional == label.optional &&
                    Objects.equals(name, label.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, optional);
        }
    }
}
