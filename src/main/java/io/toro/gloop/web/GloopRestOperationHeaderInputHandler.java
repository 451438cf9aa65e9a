/*
 * Resolves REST operation inputs from request headers. A parameter is handled when its type is
 * HEADER, its name starts with "$header_", or its name is exactly "$requestHeaders". For
 * "$requestHeaders", resolve copies every header into the field model. Otherwise it reads one
 * header and converts it by field kind: a date, an int, all values for arrays, or the first value.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.api.rest.OperationParameterType;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopNumber;
import io.toro.gloop.object.property.GloopObject;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.NativeWebRequest;

final class GloopRestOperationHeaderInputHandler
    extends GloopRestOperationBaseInputHandler {
  private static final String KEY_HEADER  = "$header_";
  private static final String KEY_HEADERS = "$requestHeaders";

  @Override
  public boolean supportsParameter(OperationParameter parameter) {
    if (parameter.getType() == OperationParameterType.HEADER) return true;

    final String paramName = parameter.getName();
    if (paramName == null || paramName.isEmpty()) return false;

    return paramName.startsWith(KEY_HEADER) || KEY_HEADERS.equals(paramName);
  }

  @Override
  Object resolve(OperationParameter parameter,
                 GloopObject field,
                 NativeWebRequest webRequest) throws Exception
  {
    final HttpServletRequest req =
        webRequest.getNativeRequest(HttpServletRequest.class);

    // The all-headers case is checked by parameter name, before any alias lookup.
    if (KEY_HEADERS.equals(parameter.getName())) return buildHeadersModel(field, req);

    String paramName = field.getAlias();
    // The single header is found by the field's alias with the marker removed, so "$header_X-Id"
    // reads the header "X-Id".
    if (paramName.startsWith(KEY_HEADER)) paramName = paramName.replace(KEY_HEADER, "");

    // A missing header gives -1 for date and number fields, not null. A value that cannot be
    // parsed makes the servlet throw IllegalArgumentException.
    if ((Object) field instanceof GloopDate)    return req.getDateHeader(paramName);
    if ((Object) field instanceof GloopNumber)  return req.getIntHeader(paramName);

    // Array fields receive every value of the header. Otherwise getHeader returns the first value,
    // or null when the header is absent.
    if (field.isArray()) return webRequest.getHeaderValues(paramName);

    return webRequest.getHeader(paramName);
  }

  private Object buildHeadersModel(GloopObject field, HttpServletRequest req) {
    // This writes into the field object itself. Each header name is mapped to its first value
    // only, because req.getHeader returns a single value.
    if (!(field instanceof GloopModel)) return null;

    final GloopModel headersModel = (GloopModel) field;
    final Enumeration<String> headers = req.getHeaderNames();

    while (headers.hasMoreElements()) {
      final String header = headers.nextElement();
      headersModel.put(header, req.getHeader(header));
    }

    return headersModel;
  }
}
