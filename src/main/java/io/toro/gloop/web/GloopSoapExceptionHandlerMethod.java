/*
 * Placeholder HandlerMethod that carries a SOAP client fault in place of a real handler. It is
 * bound to a dummy object and Object.toString, so GloopSoapOperationHandlerAdapter.handle throws
 * its stored exception instead of invoking anything.
 */
package io.toro.gloop.web;

import java.lang.reflect.Method;

import org.springframework.util.ReflectionUtils;
import org.springframework.web.method.HandlerMethod;

final class GloopSoapExceptionHandlerMethod extends HandlerMethod {

  private static final Object HANDLER = new Object();

  private static final Method METHOD = ReflectionUtils.findMethod(Object.class, "toString");

  private final GloopSoapOperation.SoapException exception;

  GloopSoapExceptionHandlerMethod(String exceptionMessage) {
    super(HANDLER, METHOD);
    exception = new GloopSoapOperation.SoapClientException(exceptionMessage);
  }

  @Override
  public HandlerMethod createWithResolvedBean() {
    return this;
  }

  GloopSoapOperation.SoapException getException() {
    return exception;
  }

}
