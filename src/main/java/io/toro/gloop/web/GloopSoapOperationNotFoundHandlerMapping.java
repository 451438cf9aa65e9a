/*
 * Resolves every request whose lookup path lies under the SOAP base path to an error handler
 * stating that no SOAP service exists at that path.
 */
package io.toro.gloop.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.handler.AbstractHandlerMapping;

final class GloopSoapOperationNotFoundHandlerMapping extends AbstractHandlerMapping {

    private final String basePath;

    GloopSoapOperationNotFoundHandlerMapping(String basePath) {
        this.basePath = basePath;
    }

    @Override
    protected Object getHandlerInternal(HttpServletRequest request) throws Exception {
        String lookupPath = getUrlPathHelper().getLookupPathForRequest(request);
        // Returning null lets other mappings handle the request; with an empty base path, every
        // request matches.
        if (!lookupPath.startsWith(basePath)) {
            return null;
        }

        return new GloopSoapExceptionHandlerMethod("No soap service at " + lookupPath + " exists.");
    }
}
