/*
 * Serves the WSDL of one SOAP API on request. It resolves each of the API's listed operations to a
 * service, skipping any that fail to resolve, and passes them to the WSDL generator together with
 * the request's absolute URL and the optional documentation. The result is written as text/xml.
 * GENERATE_WSDL is the reflective handle to invoke that a handler mapping registers against an
 * instance.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.soap.SoapApi;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.soap.GloopServicesToWSDL;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

/**
 * Handles requests for the WSDL definition of a SOAP API, generated from the services it exposes.
 *
 */
final class GloopSoapWsdlDefinitionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(GloopSoapWsdlDefinitionHandler.class);
    /**
     * ReflectionUtils.findMethod also searches declared non-public methods, so the package-private
     * invoke is found; it yields null if that signature changes.
     */
    static final Method GENERATE_WSDL = ReflectionUtils.findMethod(GloopSoapWsdlDefinitionHandler.class, "invoke",
            HttpServletRequest.class, HttpServletResponse.class);

    private final SoapApi api;
    private final GloopServiceResolver resolver;
    private Supplier<String> documentation;

    GloopSoapWsdlDefinitionHandler(SoapApi api, GloopServiceResolver resolver) {
        this.api = api;
        this.resolver = resolver;
        this.documentation = () -> null;
    }

    void setDocumentation(Supplier<String> documentation) {
        this.documentation = documentation;
    }

    void invoke(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String basePath = getRequestBasePath(request);
        List<AbstractGloopService> services = new LinkedList<>();
        for (String operation: api.getOperations()) {
            try {
                services.add(resolver.resolve(operation));
            } catch (GloopServiceResolutionException e) {
                LOGGER.warn("Skipping operation '{}' because: {}", operation, e.getMessage());
            }
        }
        GloopServicesToWSDL wsdlGenerator = new GloopServicesToWSDL(api);

        response.setContentType("text/xml");
        try (PrintWriter writer = response.getWriter()) {
            writer.write(wsdlGenerator.getWsdl(basePath + request.getRequestURI(), services, documentation.get()));
        }
    }

    @Override
    public String toString() {
        return "Operation[" + api.getName() + ".wsdl]";
    }

    private String getRequestBasePath(HttpServletRequest req) {
        String uri = req.isSecure() ? "https://" : "http://";

        uri += req.getServerName();

        // do not print the port if it's the default one for that protocol
        if ((req.isSecure() && req.getServerPort() != 443) || (!req.isSecure() && req.getServerPort() != 80)) {
            uri += ":" + req.getServerPort();
        }

        return uri;
    }

}
