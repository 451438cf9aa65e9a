/*
 * Spring MVC adapter and exception resolver for SOAP endpoints. supports accepts HandlerMethods
 * whose bean is a GloopSoapOperation, plus GloopSoapExceptionHandlerMethod placeholders. handle
 * throws a placeholder's stored exception at once. For a real operation it runs
 * WebContentGenerator's request checks, invokes a per-request copy that writes the response
 * itself, and applies cache headers afterwards. resolveException turns exceptions from these
 * handlers into a SOAP Fault envelope with status 500. The static envelope helpers are shared with
 * GloopSoapOperation for both reading and writing.
 */
package io.toro.gloop.web;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.builder.GloopStringBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.HandlerAdapter;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.WebContentGenerator;

final class GloopSoapOperationHandlerAdapter extends WebContentGenerator
    implements HandlerAdapter, Ordered, HandlerExceptionResolver {

  /**
   * Sits 2000 steps above the lowest precedence, so Spring consults it before components left at
   * the lowest precedence.
   */
  private int order = Ordered.LOWEST_PRECEDENCE - 2000;
  /**
   * Written as faultactor in every fault envelope.
   */
  private String actorValue = "Martini";

  public void setOrder(int order) {
    this.order = order;
  }

  public void setActorValue(String actorValue) {
    this.actorValue = actorValue;
  }

  public int getOrder() {
    return this.order;
  }

  public boolean supports(Object handler) {
    if (!(handler instanceof HandlerMethod)) {
      return false;
    }

    HandlerMethod hm = (HandlerMethod) handler;
    return (hm.getBean() instanceof GloopSoapOperation || hm instanceof GloopSoapExceptionHandlerMethod);
  }

  public ModelAndView handle(HttpServletRequest request, HttpServletResponse response, Object handler)
      throws Exception {
    if (handler instanceof GloopSoapExceptionHandlerMethod) {
      throw ((GloopSoapExceptionHandlerMethod) handler).getException();
    }

    HandlerMethod hm = (HandlerMethod) handler;
    GloopSoapOperation operation = (GloopSoapOperation) hm.getBean();

    checkRequest(request);

    ModelAndView mav = invokeHandlerMethod(request, response, operation);
    // The configured cache settings apply only if the operation did not already set Cache-Control.
    if (!response.containsHeader(HEADER_CACHE_CONTROL)) {
      prepareResponse(response);
    }

    return mav;
  }

  private ModelAndView invokeHandlerMethod(HttpServletRequest request, HttpServletResponse response, GloopSoapOperation handler)
      throws Exception {
    ServletWebRequest webRequest = new ServletWebRequest(request, response);
    try {
      ModelAndViewContainer mavContainer = new ModelAndViewContainer();
      // A fresh copy per request keeps the invocation separate from the registered handler while
      // sharing its service.
      final GloopSoapOperation op = new GloopSoapOperation(handler);
      op.invoke(webRequest, mavContainer);

      // The body is already written and the request marked handled, so there is no view to return.
      return null;
    } finally {
      webRequest.requestCompleted();
    }
  }

  /**
   * -1 reports that last-modified checks are not supported.
   */
  public long getLastModified(HttpServletRequest request, Object handler) {
    return -1L;
  }

  public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
    // Returning null lets other resolvers handle exceptions from non-SOAP handlers.
    if (!supports(handler)) {
      return null;
    }

    try {
      writeBody(response, ex);
    } catch (IOException e) {
      throw new AssertionError(e);
    }

    ModelAndView mav = new ModelAndView();
    mav.setStatus(HttpStatus.INTERNAL_SERVER_ERROR);
    return mav;
  }

  private void writeBody(HttpServletResponse response, Exception ex) throws IOException {
    // Fault code choice: generic server error by default, else the SoapException's own code. Any
    // exception whose class name contains AccessDenied becomes Server.Unauthorized, overriding
    // both; for example, a client fault from a class named AccessDeniedClientException would still
    // be reported as Unauthorized.
    String faultCode = "SOAP-ENV:Server.GenericError";
    if (ex instanceof GloopSoapOperation.SoapException) {
      GloopSoapOperation.SoapException se = (GloopSoapOperation.SoapException) ex;
      faultCode = se.getFaultCode();
    }

    if (ex.getClass().getSimpleName().contains("AccessDenied")) {
      faultCode = "SOAP-ENV:Server.Unauthorized";
    }

    final GloopModel faultModel = GloopModelBuilder.New("Fault")
        .property(GloopStringBuilder.New("faultcode").value(faultCode))
        .property(GloopStringBuilder.New("faultstring").value(ex.getMessage()))
        .property(GloopStringBuilder.New("faultactor").value(actorValue))
        .namespaceUri(GloopSoapOperation.SOAP_NAMESPACE)
        .build();

    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    writeEnvelopedBody(response, faultModel);
  }

  /**
   * Builds a fresh envelope, appends the body under its Body child, and writes it as text/xml. The
   * writer is closed afterwards, which commits the response.
   */
  static void writeEnvelopedBody(HttpServletResponse response, GloopModel body) throws IOException {
    final GloopModel envelopeModel = createEnvelopeModel();
    // Fetches the Body child that createEnvelopeModel added, by its property key.
    final GloopModel bodyModel = (GloopModel) envelopeModel.get("soapenv_Body$Gloop");
    bodyModel.addChild(body);

    response.setContentType("text/xml");
    try (Writer writer = response.getWriter()) {
      envelopeModel.asXml(writer, true);
    }
  }

  /**
   * Header and Body are both marked required and carry the SOAP 1.1 namespace. They are added in
   * that order, matching the order the SOAP envelope expects, and Header is left empty.
   */
  static GloopModel createEnvelopeModel() {
    final GloopModel header = new GloopModel("soapenv:Header", true);
    header.setRequired(true);
    header.setNamespaceUri(GloopSoapOperation.SOAP_NAMESPACE);

    final GloopModel body = new GloopModel("soapenv:Body", true);
    body.setRequired(true);
    body.setNamespaceUri(GloopSoapOperation.SOAP_NAMESPACE);

    final GloopModel envelope = new GloopModel("soapenv:Envelope", true);
    envelope.setNamespaceUri(GloopSoapOperation.SOAP_NAMESPACE);
    envelope.setRequired(true);

    envelope.addChild(header);
    envelope.addChild(body);
    return envelope;
  }

}
