package io.toro.gloop.web;

import io.toro.gloop.api.soap.SoapApi;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.ConsumesRequestCondition;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestMethodsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * Contains logic to process exposed SOAP operations, resolve them to the proper method and expose them to the outside
 * world.
 *
 */
final class GloopSoapOperationHandlerMapping
        extends GloopOperationHandlerMapping<SoapApi> {

    private final GloopServiceResolver resolver;
    private Predicate<RequestMappingInfo> mappingValidator;
    private Supplier<String> documentation;

    /**
     * Creates a new instance.
     */
    GloopSoapOperationHandlerMapping () {
        this(new GloopClasspathServiceResolver());
    }

    /**
     * Creates a new instance.
     *
     * @param resolver the resolver used to find and call service implementations
     */
    GloopSoapOperationHandlerMapping (GloopServiceResolver resolver) {
        // The default base path is the empty string, so an API named "orders" is served at
        // "/orders".
        this("", resolver);
    }

    /**
     * Creates a new instance.
     *
     * @param basePath the basePath where to expose this mapping
     * @param resolver the resolver used to find and call service implementations
     */
    GloopSoapOperationHandlerMapping (String basePath, GloopResolver resolver) {
        // Wraps the plain GloopResolver so that the rest of the class only deals with
        // GloopServiceResolver.
        this(basePath, new GloopServiceResolverAdapter(resolver) );
    }

    /**
     * Creates a new instance.
     *
     * @param basePath the basePath where to expose this mapping
     * @param resolver the resolver used to find and call service implementations
     */
    GloopSoapOperationHandlerMapping (String basePath, GloopServiceResolver resolver) {
        super(basePath);
        this.resolver = Objects.requireNonNull(resolver, "null service resolver");
        // By default there is no documentation (the supplier returns null) and every operation
        // mapping is accepted.
        this.documentation = () -> null;
        this.mappingValidator = p -> true;
    }

    /**
     * Must not be null, because detectHandlerMethods calls the validator once for each operation.
     */
    void setMappingValidator(Predicate<RequestMappingInfo> mappingValidator) {
        this.mappingValidator = mappingValidator;
    }

    /**
     * Sets the documentation supplier.
     *
     * @param documentation the documentation to include in the WSDL
     */
    void setDocumentation(Supplier<String> documentation) {
        // Each WSDL handler receives this supplier and reads it on every WSDL request, so the text
        // can change after registration.
        this.documentation = documentation;
    }

    /**
     * Adds the handler methods registered under the specified namespace.
     *
     * @param namespace the namespace of the methods
     * @param api the SOAP API details
     */
    @Override
    void detectHandlerMethods(String namespace, SoapApi api) {
        List<String> operations = api.getOperations();

        // An API without operations also gets no WSDL endpoint, since this return skips the WSDL
        // registration below.
        if ((operations == null) || (operations.isEmpty())) {
            return;
        }

        // The type-level info supplies the path basePath/apiName and produces text/xml. Each
        // operation adds POST, a text/xml consumes condition and its SOAPAction condition through
        // combine.
        RequestMappingInfo typeInfo = createRequestMappingInfo(api);
        for (String operation : operations) {
            RequestMappingInfo info = createRequestMappingInfo(operation);
            // A rejected operation gets no endpoint, but the WSDL handler still lists it if it
            // resolves, because that handler does not apply this validator.
            if (!mappingValidator.test(info)) {
                continue;
            }

            registerHandlerMethod(namespace, operation, typeInfo.combine(info), api);
        }

        // The WSDL endpoint is registered even if every operation was rejected or failed to
        // resolve.
        RequestMappingInfo info = createWsdlRequestMappingInfo();
        registerWsdlDefinitionHandlerMethod(namespace, api, typeInfo.combine(info));
    }

    /**
     * This method is mainly used only for unmatched handlers to be able to respond with a HttpStatus that makes
     * sense.
     *
     * @param mappings the mappings that exist
     * @param lookupPath the path for lookup
     * @param request the HTTP servlet request
     * @return a matching {@link HandlerMethod}
     * @throws Exception when things go wrong
     */
    @Override
    protected HandlerMethod handleNoMatch(Set<RequestMappingInfo> mappings, String lookupPath,
                                          HttpServletRequest request) throws Exception {

        // Paths outside this mapping's base path fall back to the default no-match handling.
        if (!lookupPath.startsWith(basePath)) {
            return super.handleNoMatch(mappings, lookupPath, request);
        }

        // Only a mapping whose path and HTTP method both match is inspected, so the reply can name
        // the narrower cause: content type or SOAPAction.
        RequestMappingInfo mapping = getAppropriateMapping(request, mappings);
        if (mapping == null) {
            return null;
        }

        ConsumesRequestCondition expectedContentType = mapping.getConsumesCondition().getMatchingCondition(request);
        if (expectedContentType == null) {
            // The content type is checked before SOAPAction, so a wrong content type is reported
            // even when the action is wrong too.
            return new GloopSoapExceptionHandlerMethod("Expecting a content type of text/xml, but instead got "
                    + request.getContentType());
        }

        RequestCondition<?> condition = mapping.getCustomCondition();
        // The WSDL mapping has no custom condition, so only operation mappings reach the
        // SOAPAction check.
        if (condition != null) {
            Object expectedAction = condition.getMatchingCondition(request);
            if (expectedAction == null) {
                return new GloopSoapExceptionHandlerMethod("Cannot resolve SOAPAction "
                        + request.getHeader("SOAPAction"));
            }
        }

        // Returning null leaves the request to later handler mappings in the chain.
        return null;
    }

    private RequestMappingInfo getAppropriateMapping(HttpServletRequest request, Set<RequestMappingInfo> mappings) {
        if ((mappings == null) || (mappings.isEmpty())) {
            return null;
        }

        // All operations of one API share the same path and POST method, so any of them may be
        // returned here. Which one depends on the set's iteration order.
        return mappings
                .stream()
                .filter(mapping -> {
                    PatternsRequestCondition pattern = mapping.getPatternsCondition().getMatchingCondition(request);
                    RequestMethodsRequestCondition method = mapping.getMethodsCondition().getMatchingCondition(request);
                    return pattern != null && method != null;
                } )
                .findFirst()
                .orElse(null);
    }

    private void registerHandlerMethod(String groupName, String operation, RequestMappingInfo mapping, SoapApi api) {
        AbstractGloopService service;
        try {
            // A service that fails to resolve is logged and left unmapped, and the remaining
            // operations are still registered.
            service = resolver.resolve(operation);
        } catch (GloopServiceResolutionException e) {
            logger.warn("Not registering '" + operation + "' for '" + groupName + "' because: " + e.getMessage());
            return;
        }

        GloopSoapOperation op = new GloopSoapOperation(service);
        activeMappings.put(groupName, mapping);
        registerHandlerMethod(op, GloopSoapOperation.INVOKE_METHOD, mapping, api);
    }

    private void registerWsdlDefinitionHandlerMethod(String groupName, SoapApi api, RequestMappingInfo mapping) {
        activeMappings.put(groupName, mapping);

        GloopSoapWsdlDefinitionHandler handler = new GloopSoapWsdlDefinitionHandler(api, resolver);
        handler.setDocumentation(documentation);

        registerHandlerMethod(
                handler,
                GloopSoapWsdlDefinitionHandler.GENERATE_WSDL,
                mapping,
                api);
    }

    private RequestMappingInfo createRequestMappingInfo(SoapApi api) {
        // For example, basePath "/soap" and API "orders" give "/soap/orders", which is also used
        // as the mapping name.
        String mappingName = basePath + "/" + api.getName();
        // There is no consumes condition at type level, so the WSDL GET is not bound to a content
        // type. Operations add text/xml themselves.
        String[] consumes = new String[0];
        String[] produces = new String[] { "text/xml" };

        return RequestMappingInfo.paths(mappingName)
                .consumes(consumes)
                .produces(produces)
                .mappingName(mappingName)
                .build();
    }

    private RequestMappingInfo createRequestMappingInfo(String operation) {
        String quotedOperation = enquote(operation);

        // The empty path makes combine keep the type-level path unchanged.
        return RequestMappingInfo.paths("")
                .consumes("text/xml")
                .methods(RequestMethod.POST)
                .customCondition(new SoapHeaderRequestCondition(quotedOperation))
                .build();
    }

    private RequestMappingInfo createWsdlRequestMappingInfo() {
        return RequestMappingInfo.paths("")
                .params("wsdl")
                .methods(RequestMethod.GET)
                .build();
    }

    /**
     * Adds only the missing quotes: a becomes "a", and "a becomes "a". Null, empty, and a lone
     * quote character are returned unchanged.
     */
    private static String enquote(String str) {
        String quoted = str;
        if (quoted == null || quoted.isEmpty()) {
            return quoted;
        }

        if (!quoted.startsWith("\"")) {
            quoted = "\"" + quoted;
        }

        if (!quoted.endsWith("\"")) {
            quoted += "\"";
        }

        return quoted;
    }
}
