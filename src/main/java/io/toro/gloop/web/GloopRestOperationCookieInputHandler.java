/*
 * Resolves REST operation inputs from request cookies. A parameter is handled when its type is
 * COOKIE, its name starts with "$cookie_", or its name is exactly "$cookies". For "$cookies",
 * resolve fills the field model with every cookie. Otherwise it looks up one cookie by name and
 * returns its value, splitting it when the field is an array.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.api.rest.OperationParameterType;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.util.WebUtils;

final class GloopRestOperationCookieInputHandler
    extends GloopRestOperationBaseInputHandler {
  private static final String KEY_COOKIE  = "$cookie_";
  private static final String KEY_COOKIES = "$cookies";

  @Override
  public boolean supportsParameter(OperationParameter parameter) {
    if (parameter.getType() == OperationParameterType.COOKIE) return true;

    final String paramName = parameter.getName();
    if (paramName == null || paramName.isEmpty()) return false;

    // This lets parameters of any type reach this handler by name alone, e.g. "$cookie_sid" or
    // "$cookies".
    return paramName.startsWith(KEY_COOKIE) || KEY_COOKIES.equals(paramName);
  }

  @Override
  Object resolve(OperationParameter parameter,
                 GloopObject        field,
                 NativeWebRequest   webRequest) throws Exception
  {
    final HttpServletRequest req =
        webRequest.getNativeRequest(HttpServletRequest.class);
    if (req == null) return null;

    // The whole-jar case is checked first, so "$cookies" is never looked up as a single cookie.
    if (KEY_COOKIES.equals(parameter.getName())) return buildCookiesModel(field, req);

    String paramName = parameter.getName();
    // String.replace removes the marker text, so "$cookie_sid" is looked up as the cookie "sid".
    if (paramName.startsWith(KEY_COOKIE)) paramName = paramName.replace(KEY_COOKIE, "");

    final Cookie cookie = WebUtils.getCookie(req, paramName);
    if (cookie == null) return null;

    final String value = cookie.getValue();
    // The pattern splits on a comma followed by any number of spaces, so "a, b,c" becomes ["a",
    // "b", "c"]. A null value skips the split and returns null.
    if (field.isArray() && value != null) return value.split(", *");

    return value;
  }

  /**
   * This writes into the field object passed in and returns it. It returns null when the field is
   * not a model or when the request carries no cookies.
   */
  private Object buildCookiesModel(GloopObject field, HttpServletRequest req) {
    if (!(field instanceof GloopModel)) return null;

    final GloopModel cookiesModel = (GloopModel) field;
    final Cookie[]   cookies      = req.getCookies();
    if (cookies == null) return null;

    for (final Cookie cookie : cookies) {
      cookiesModel.put(cookie.getName(), cookie.getValue());
    }

    return cookiesModel;
  }
}
