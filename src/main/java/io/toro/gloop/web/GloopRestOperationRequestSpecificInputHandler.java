/*
 * Resolves four request-level values for parameters matched by exact name: the request URI, HTTP
 * method, raw query string and content type, each read from the underlying HttpServletRequest. Any
 * other name is rejected by supportsParameter and fails resolve with an AssertionError.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.object.property.GloopObject;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.NativeWebRequest;

/**
 * Extracts specific information about the input request:
 * the requested path, http method used, query string and content type.
 */
final class GloopRestOperationRequestSpecificInputHandler extends GloopRestOperationBaseInputHandler {

    private static final String KEY_PATH = "$path";
    private static final String KEY_METHOD = "$method";
    private static final String KEY_QUERY_STRING = "$queryString";
    private static final String KEY_CONTENT_TYPE = "$contentType";

    @Override
    public boolean supportsParameter(OperationParameter parameter) {
        return KEY_PATH.equals(parameter.getName()) 
        	|| KEY_METHOD.equals(parameter.getName())
        	|| KEY_QUERY_STRING.equals(parameter.getName())
        	|| KEY_CONTENT_TYPE.equals(parameter.getName());
    }

    @Override
    Object resolve(OperationParameter parameter, GloopObject field, NativeWebRequest webRequest) throws Exception {
    	HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);

        if (KEY_PATH.equals(parameter.getName())) {
            // getRequestURI holds the path without the query string, which is served separately
            // under $queryString.
            return request.getRequestURI();
        }

        if (KEY_METHOD.equals(parameter.getName())) {
            return request.getMethod();
        }

        if (KEY_QUERY_STRING.equals(parameter.getName())) {
            // Null when the request URL has no query string.
            return request.getQueryString();
        }

        if (KEY_CONTENT_TYPE.equals(parameter.getName())) {
            // Null when the request declares no content type.
            return request.getContentType();
        }

        // Reachable only if resolve is called with a parameter that supportsParameter would
        // reject.
        throw new AssertionError("was supportsParameter(parameter) checked before calling this?");
    }

}
