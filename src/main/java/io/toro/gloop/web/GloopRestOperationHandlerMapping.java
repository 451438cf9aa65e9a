/*
 * Builds Spring MVC request mappings for REST API definitions. For each path, each GET, POST, PUT,
 * PATCH, DELETE and OPTIONS operation is resolved to a backing service or wrapped in a mock. Each
 * one is turned into a RequestMappingInfo and checked by the mapping validator. It is then
 * combined with an API-level info carrying the base path and media types, and registered with a
 * GloopRestOperation handler. Non-nullable query and form inputs become required request
 * parameters, and non-nullable header inputs become required headers. The setters must be called
 * before afterPropertiesSet, which captures them into the shared builder configuration.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.Operation;
import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.api.rest.OperationParameterType;
import io.toro.gloop.api.rest.Path;
import io.toro.gloop.api.rest.RestApi;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.util.Assert;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

final class GloopRestOperationHandlerMapping extends GloopOperationHandlerMapping<RestApi> {
  /**
   * This turns an operation's location string into the service that runs it. Failures are logged
   * and that operation is skipped.
   */
  private final GloopServiceResolver resolver;

  private ContentNegotiationManager contentNegotiationManager
      = new ContentNegotiationManager();
  /**
   * Every RequestMappingInfo built here uses this configuration. It is replaced in
   * afterPropertiesSet.
   */
  private RequestMappingInfo.BuilderConfiguration config =
      new RequestMappingInfo.BuilderConfiguration();

  private boolean useSuffixPatternMatch;
  private boolean useTrailingSlashMatch;
  private boolean useRegisteredSuffixPatternMatch;
  private Predicate<RequestMappingInfo> mappingValidator;

  GloopRestOperationHandlerMapping() {
    // Defaults to resolving services from the classpath, with an empty base path prefix.
    this(new GloopClasspathServiceResolver());
  }

  GloopRestOperationHandlerMapping(final GloopServiceResolver resolver) {
    this("", resolver);
  }

  GloopRestOperationHandlerMapping(final String           basePath,
                                   final GloopResolver       resolver)
  {
    this(basePath, new GloopServiceResolverAdapter(resolver));
  }

  GloopRestOperationHandlerMapping(final String                  basePath,
                                   final GloopServiceResolver    resolver)
  {
    super(basePath);
    this.resolver      = Objects.requireNonNull(resolver, "null resolver");
    // Every mapping is accepted until setMappingValidator installs a filter.
    this.mappingValidator = p -> true;
  }

  public void setMappingValidator(final Predicate<RequestMappingInfo> mappingValidator) {
    this.mappingValidator = mappingValidator;
  }

  public void setContentNegotiationManager(final ContentNegotiationManager manager) {
    Assert.notNull(manager, "ContentNegotiationManager must not be null");
    this.contentNegotiationManager = manager;
  }

  public void setUseSuffixPatternMatch(final boolean useSuffixPatternMatch) {
    this.useSuffixPatternMatch = useSuffixPatternMatch;
  }

  public void setUseRegisteredSuffixPatternMatch(final boolean useRegSuffixPatternMatch) {
		this.useRegisteredSuffixPatternMatch = useRegSuffixPatternMatch;
		// Enabling registered suffix matching also enables suffix matching. Disabling it leaves
		// suffix matching as it was.
		this.useSuffixPatternMatch = (useRegSuffixPatternMatch || this.useSuffixPatternMatch);
	}

	public void setUseTrailingSlashMatch(final boolean useTrailingSlashMatch) {
    this.useTrailingSlashMatch = useTrailingSlashMatch;
  }

  @Override
  public void afterPropertiesSet() {
    // The configuration is rebuilt from the current flags, manager, path helper and matcher.
    // Setters called after this point do not reach it.
    config = new RequestMappingInfo.BuilderConfiguration();
    config.setUrlPathHelper(getUrlPathHelper());
    config.setPathMatcher(getPathMatcher());
    config.setSuffixPatternMatch(useSuffixPatternMatch);
		config.setTrailingSlashMatch(useTrailingSlashMatch);
		config.setRegisteredSuffixPatternMatch(useRegisteredSuffixPatternMatch);
    config.setContentNegotiationManager(contentNegotiationManager);

    super.afterPropertiesSet();
  }

  @Override
  void detectHandlerMethods(String namespace, RestApi api) {
    // The API-level info holds the prefixed base path plus the API's consumes and produces. Each
    // operation info is combined with it, so operation paths are appended to the base path.
    final RequestMappingInfo typeInfo = createRequestMappingInfo(api);

    for (final Path entry : api.getPaths()) {
      final String path = entry.getPath();

      final Operation getOp = entry.getGet();
      // The same steps repeat for each HTTP method. When no service resolves, only that method of
      // the path is skipped.
      if (getOp != null) {
        resolveService(namespace, getOp).ifPresent(service -> {
          final RequestMappingInfo info =
              createRequestMappingInfo(path, RequestMethod.GET, getOp, service);
          // The validator sees only the operation-level info, before the API base path and media
          // types are combined into it.
          if (mappingValidator.test(info)) {
            registerHandlerMethod(namespace, service, getOp, typeInfo.combine(info), api);
          }
        });
      }

      final Operation postOp = entry.getPost();
      if (postOp != null) {
        resolveService(namespace, postOp).ifPresent(service -> {
          final RequestMappingInfo info =
              createRequestMappingInfo(path, RequestMethod.POST, postOp, service);
          if (mappingValidator.test(info)) {
            registerHandlerMethod(namespace, service, postOp, typeInfo.combine(info), api);
          }
        });
      }

      final Operation putOp = entry.getPut();
      if (putOp != null) {
        resolveService(namespace, putOp).ifPresent(service -> {
          final RequestMappingInfo info =
              createRequestMappingInfo(path, RequestMethod.PUT, putOp, service);
          if (mappingValidator.test(info)) {
            registerHandlerMethod(namespace, service, putOp, typeInfo.combine(info), api);
          }
        });
      }

      final Operation patchOp = entry.getPatch();
      if (patchOp != null) {
        resolveService(namespace, patchOp).ifPresent(service -> {
          final RequestMappingInfo info =
              createRequestMappingInfo(path, RequestMethod.PATCH, patchOp, service);
          if (mappingValidator.test(info)) {
            registerHandlerMethod(namespace, service, patchOp, typeInfo.combine(info), api);
          }
        });
      }

      final Operation deleteOp = entry.getDelete();
      if (deleteOp != null) {
        resolveService(namespace, deleteOp).ifPresent(service -> {
          final RequestMappingInfo info =
              createRequestMappingInfo(path, RequestMethod.DELETE, deleteOp, service);
          if (mappingValidator.test(info)) {
            registerHandlerMethod(namespace, service, deleteOp, typeInfo.combine(info), api);
          }
        });
      }

      final Operation optionsOp = entry.getOptions();
      if (optionsOp != null) {
        resolveService(namespace, optionsOp).ifPresent(service -> {
          final RequestMappingInfo info =
              createRequestMappingInfo(path, RequestMethod.OPTIONS, optionsOp, service);
          if (mappingValidator.test(info)) {
            registerHandlerMethod(namespace, service, optionsOp, typeInfo.combine(info), api);
          }
        });
      }
    }
  }

  private void registerHandlerMethod(
      final String                groupName,
      final AbstractGloopService  service,
      final Operation             operation,
      final RequestMappingInfo    mapping,
      final RestApi               api)
  {
    // Disabled operations are dropped here, after the service has been resolved and the validator
    // has already run.
    if (!operation.isEnabled()) return;

    final GloopRestOperation op = new GloopRestOperation(service, operation);

    // The combined mapping is recorded under the namespace before registration.
    activeMappings.put(groupName, mapping);
    // The handler bean is a GloopRestOperation, which is what
    // GloopRestOperationHandlerAdapter.supports accepts.
    registerHandlerMethod(op, GloopRestOperation.INVOKE_METHOD, mapping, api);
  }

  private Optional<AbstractGloopService> resolveService(
      final String namespace, final Operation operation) {
    AbstractGloopService service = null;

    final String location = operation.getOperationLocation();
    // A missing or empty location yields no service, so the operation is registered only if it is
    // a mock.
    if (location != null && !location.isEmpty()) {
      try {
        service = resolver.resolve(location);
      } catch (GloopServiceResolutionException e) {
        // A resolution failure is logged and treated like a missing service rather than aborting
        // detection of the other operations.
        logger.warn("Not registering '"
            + location
            + "' for '"
            + namespace
            + "' because: "
            + e.getMessage());
      }
    }

    // A mock wraps whatever service was resolved, possibly null. It takes that service's output,
    // or a fresh model named "output" when none exists.
    if (operation.isMock()) {
      final MockOperationGloopService mockService =
          new MockOperationGloopService(operation, service);
      mockService.setOutput(service == null ? new GloopModel("output") : service.getOutput());

      String name = "mock";
      // A null location names the mock "mock"; otherwise the location itself becomes the name.
      if (location != null) name = location;
      mockService.setName(name);

      service = mockService;
    }

    return Optional.ofNullable(service);
  }

  private RequestMappingInfo createRequestMappingInfo(final RestApi api) {
    final String       mappingName = api.getName();
    final List<String> consumes    = api.getConsumes();
    final List<String> produces    = api.getProduces();
    // A leading slash is added when missing. With basePath "/gloop", both "v1" and "/v1" give the
    // prefix "/gloop/v1".
    final String       apiBasePath =
        api.getBasePath().startsWith("/") ? api.getBasePath() : "/" + api.getBasePath();

    final String pathToUse = basePath + apiBasePath;

    // Null consumes or produces lists become empty arrays, which add no media type condition.
    return RequestMappingInfo.paths(pathToUse)
        .consumes(consumes == null ? new String[0] : consumes.toArray(new String[0]))
        .produces(produces == null ? new String[0] : produces.toArray(new String[0]))
        .mappingName(mappingName)
        .options(this.config)
        .build();
  }

  private RequestMappingInfo createRequestMappingInfo(final String          path,
                                                      final RequestMethod   method,
                                                      final Operation       operation,
                                                      final AbstractGloopService service)
  {
    final String       mappingName = operation.getOperationId();
    final List<String> consumes    = operation.getConsumes();
    final List<String> produces    = operation.getProduces();

    return RequestMappingInfo.paths(path)
        .methods(method)
        .customCondition(new CombinedParamsRequestCondition(paramsFrom(operation, service)))
        .headers(headersFrom(operation, service))
        .consumes(consumes == null ? new String[0] : consumes.toArray(new String[0]))
        .produces(produces == null ? new String[0] : produces.toArray(new String[0]))
        .mappingName(mappingName)
        .options(this.config)
        .build();
  }

  private String[] paramsFrom(final Operation operation, final AbstractGloopService service) {
    final GloopModel inputModel = service.getInput();
    final List<String> params = new ArrayList<>();
    for (final OperationParameter parameter : operation.getParameters()) {
      // Only QUERY and FORM parameters become request-parameter conditions. All other types are
      // skipped here.
      if (parameter.getType() != OperationParameterType.QUERY
          && parameter.getType() != OperationParameterType.FORM) continue;

      final String paramName = declaredInputNameOf(operation, parameter, inputModel);
      if (paramName == null) continue;

      params.add(paramName);
    }

    return params.toArray(new String[0]);
  }

  private String[] headersFrom(final Operation operation, final AbstractGloopService service) {
    final GloopModel inputModel = service.getInput();
    final List<String> params = new ArrayList<>();
    for (final OperationParameter parameter : operation.getParameters()) {
      // Only HEADER parameters become header conditions.
      if (parameter.getType() != OperationParameterType.HEADER) continue;

      final String paramName = declaredInputNameOf(operation, parameter, inputModel);
      if (paramName == null) continue;

      params.add(paramName);
    }

    return params.toArray(new String[0]);
  }

  private String declaredInputNameOf(final Operation op,
                                     final OperationParameter p,
                                     final GloopModel      on) {
    final String paramName = p.getName();

    // Service inputs are stored under the parameter name plus "$Gloop", so the parameter "id" is
    // looked up as "id$Gloop".
    final String propName  = paramName + "$Gloop";
    final GloopObject prop = (GloopObject) on.get(propName);

    // An undeclared input is logged and left out. The mapping is still registered, just without
    // that condition.
    if (prop == null) {
      logger.warn("A " +
          p.getType() +
          " parameter named '" +
          paramName +
          "' is declared in '" +
          op.getOperationId() +
          "', but does " +
          "not exist as an input in the service '" +
          op.getOperationLocation() +
          "'. As a result, this" +
          " parameter is not registered on the request mapping");

      return null;
    };

    // Nullable inputs are not required on the request mapping
    if (prop.isAllowNull()) return null;

    // The alias, not the parameter name, is what the request must carry. This matches the form
    // handler, which reads parameters by alias.
    return prop.getAlias();
  }
}
