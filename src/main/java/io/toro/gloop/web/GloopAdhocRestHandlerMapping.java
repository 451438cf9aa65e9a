package io.toro.gloop.web;

import io.toro.gloop.api.rest.Operation;
import io.toro.gloop.api.rest.RestApi;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.OutputDuplicatingAbstractGloopService;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * Represents a dynamic Handler Mapping for Gloop Rest requests in the
 * Spring MVC framework. Allows for the dynamic registration of Handler Mappings / Rest Paths
 * within the Spring MVC world for incoming requests from within application space.
 */
public class GloopAdhocRestHandlerMapping
    extends GloopOperationHandlerMapping<RestApi> {

  private final String basePath;
  private final List<GloopAdhocRestRegistrar> registrars;

  private Predicate<RequestMappingInfo> mappingValidator;

  public GloopAdhocRestHandlerMapping(String basePath) {
    // All mappings are prefixed with this path, so it must be present.
    this.basePath = Objects.requireNonNull(basePath, "null basePath");
    this.registrars = new LinkedList<>();
    this.registrars.add(new GloopAdhocRestSimpleRegistrar());
    this.registrars.add(new GloopAdhocRestSerializerRegistrar());
    this.registrars.add(new GloopAdhocRestFormRegistrar());

    // By default every mapping is accepted until setMappingValidator replaces the validator.
    this.mappingValidator = p -> true;
  }

  public void setMappingValidator(Predicate<RequestMappingInfo> mappingValidator) {
    this.mappingValidator = mappingValidator;
  }

  @Override
  void detectHandlerMethods(String namespace, RestApi handler) {
    // Handlers are registered explicitly through register(...)
  }

  /**
   * Builds a mapping for the specified service.
   *
   * @param namespace The namespace we're registering with.
   * @param service   The service to register.
   */
  public void register(String namespace, AbstractGloopService service) {
    // The name is checked before unregistering, so a rejected service leaves the existing mappings
    // in place.
    if (service.getName() == null || service.getName().isEmpty()) {
      throw new IllegalArgumentException(
          "Expecting service '" + service + "' to contain a name, but didn't.");
    }

    // Unregistering happens before the path check, so re-registering a service with no paths still
    // clears its old mappings.
    unregister(namespace);

    // Services without paths get no REST mapping
    if (service.getPaths().isEmpty()) {
      return;
    }

    final RequestMappingInfo baseMappingInfo = baseMappingInfo();

    for (GloopAdhocRestRegistrar registrar : registrars) {
      registrar.register(service, (info, operation) -> {
        // The base path is prefixed to each mapping that a registrar produces.
        info = baseMappingInfo.combine(info);
        // A mapping that the validator rejects is skipped without an error.
        if (mappingValidator.test(info)) {
          final GloopRestOperation gro = createRestOperation(service, operation);
          registerHandlerMethod(gro, GloopRestOperation.INVOKE_METHOD, info, new RestApi());
          activeMappings.put(namespace, info);
        }
      });
    }

  }

  protected GloopRestOperation createRestOperation(AbstractGloopService service,
                                                   Operation operation) {
    // Each operation gets its own decorator around the same service, so responses always carry a
    // status.
    final OutputDuplicatingAbstractGloopService decorator = new OutputDuplicatingAbstractGloopService(
        service);
    return new GloopRestOperation(decorator, operation);
  }

  protected RequestMappingInfo baseMappingInfo() {
    return RequestMappingInfo.paths(basePath).build();
  }

}
