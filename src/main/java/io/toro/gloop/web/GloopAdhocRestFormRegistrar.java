/*
 * Builds REST mappings for form-style POST, PUT and PATCH requests. It narrows the supported
 * methods to those three and turns each flat input property not already covered into a query
 * parameter. It expands the body parameter's model into dotted form parameters and requires the
 * non-optional body names as request params. Each method overrides a hook of the registrar
 * template.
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
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * Implementation to create Gloop web mapping for Rest POST / PUT / PATCH requests.
 */
final class GloopAdhocRestFormRegistrar
    extends GloopAdhocRestRegistrarTemplate {

  private static final List<RequestMethod> METHODS = Arrays.asList(RequestMethod.POST,
                                                                   RequestMethod.PUT,
                                                                   RequestMethod.PATCH);

  @Override
  void filterSupportedMethods(Set<RequestMethod> requestMethods) {
    // Removes in place, so the caller's own set shrinks; for example {GET, POST} becomes {POST}.
    requestMethods.removeIf(m -> !METHODS.contains(m));
  }

  @Override
  void configureMappingInfo(RequestMappingInfo.Builder infoBuilder,
                            Map<Label, OperationParameter> pathParams,
                            Map<Label, OperationParameter> queryParams,
                            Map<Label, OperationParameter> bodyParams) {
    // A LinkedHashSet keeps body order and drops names that collide once the prefix is cut.
    final Set<String> normalizedParams = new LinkedHashSet<>();
    for (Label label : bodyParams.keySet()) {
      // Optional fields are not demanded, so a request lacking them still matches.
      if (label.optional) {
        continue;
      }
      String key = label.name;
      // Only the text after the first dot is kept: 'user.address.city' becomes 'address.city',
      // while a name without a dot stays whole.
      if (key.contains(".")) {
        key = key.substring(key.indexOf('.') + 1);
      }

      normalizedParams.add(key);
    }

    infoBuilder.params(normalizedParams.toArray(new String[0]));
  }

  @Override
  void configureOperation(OperationBuilder builder,
                          Map<Label, OperationParameter> pathParams,
                          Map<Label, OperationParameter> queryParams,
                          Map<Label, OperationParameter> bodyParams) {
    // Parameters go to the builder path first, then query, then body.
    final List<OperationParameter> parameters = new LinkedList<>();
    parameters.addAll(pathParams.values());
    parameters.addAll(queryParams.values());
    parameters.addAll(bodyParams.values());

    builder.parameters(parameters);
  }

  @Override
  Map<Label, OperationParameter> createQueryParams(GloopModel model, Set<Label> excluding) {
    // Non-model properties not covered elsewhere become query parameters...
    final Map<Label, OperationParameter> params = new LinkedHashMap<>();
    // Only names are compared, so an excluded label matches a property whatever its optional flag.
    final Set<String> names = excluding.stream()
                                       .map(it -> it.name)
                                       .collect(Collectors.toSet());
    for (GloopObject prop : model.getGloopProperties(false)) {
      // Skip properties that we're already covering in another section...
      String name = prop.getAlias();
      // Nested models never become query parameters; only flat properties do.
      if (names.contains(name) || prop instanceof GloopModel) {
        continue;
      }

      // The label is optional exactly when the property is not required.
      Label label = new Label(name, !prop.isRequired());
      params.put(label, new OperationParameter(name, OperationParameterType.QUERY, prop.getComments()));
    }

    return params;
  }

  @Override
  Map<Label, OperationParameter> createBodyParams(GloopModel input, String bodyParameter) {
    // A null or empty body parameter yields no form parameters at all.
    if (bodyParameter == null || bodyParameter.isEmpty()) {
      return Collections.emptyMap();
    }

    // The body parameter's definition is looked up in the input model as '<name>$Gloop'
    final GloopObject obj = (GloopObject) input.get(bodyParameter + "$Gloop");
    if (obj == null) {
      return Collections.emptyMap();
    }

    // A non-model definition yields one form parameter named by its own alias, with no prefix.
    if (!(obj instanceof GloopModel)) {
      // Must be a simple param?
      final String name = obj.getAlias();
      final Label label = new Label(name, !obj.isRequired());
      return Collections.singletonMap(label, new OperationParameter(name, OperationParameterType.FORM, obj.getComments()));
    }

    final Map<Label, OperationParameter> params = new LinkedHashMap<>();
    final GloopModel model = (GloopModel) obj;
    for (GloopObject prop : model.getGloopProperties(false)) {
      // Each field is prefixed with the body parameter; body 'user' with field 'email' gives
      // 'user.email'.
      final String name = bodyParameter + "." + prop.getAlias();
      final Label label = new Label(name, !prop.isRequired());
      final OperationParameter param = new OperationParameter(name, OperationParameterType.FORM, prop.getComments());

      params.put(label, param);
    }

    return params;
  }
}
