/*
 * Runs one Gloop service as a SOAP 1.1 endpoint. The request body is parsed as an Envelope. Its
 * namespace and element name are checked, and the first model inside Body fills the service's
 * input model. The service then runs in a new execution context, and its output is written back
 * inside a fresh envelope by GloopSoapOperationHandlerAdapter. Failures surface as SoapException
 * subclasses whose fault code tells the adapter which SOAP fault to write.
 */
package io.toro.gloop.web;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.AbstractGloopService;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

final class GloopSoapOperation {

  private static final Logger logger = LoggerFactory.getLogger(GloopSoapOperation.class);

  static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

  // Reflective handle to the two-argument invoke method
  static final Method INVOKE_METHOD = ReflectionUtils.findMethod(GloopSoapOperation.class, "invoke",
      ServletWebRequest.class, ModelAndViewContainer.class);

  private final AbstractGloopService service;

  GloopSoapOperation(AbstractGloopService service) {
    this.service = Objects.requireNonNull(service, "null service");
  }

  /**
   * The copy shares the same service instance; the adapter makes one per request.
   */
  GloopSoapOperation(GloopSoapOperation from) {
    this(from.service);
  }

  /**
   * Parsing happens outside the next overload's try block, so client and version faults reach the
   * caller unwrapped.
   */
  void invoke(ServletWebRequest webRequest, ModelAndViewContainer mavContainer) throws Exception {
    final GloopModel input = readEnvelopedBody(webRequest, service.buildInputModel());

    final GloopExecutionContext context = new GloopExecutionContext(input);
    invoke(webRequest, mavContainer, context);
  }

  /**
   * Any failure here, including an unacceptable Accept header, is rethrown as a server fault. The
   * finally block closes the context and marks the request handled even on error, so Spring never
   * looks for a view.
   */
  void invoke(ServletWebRequest webRequest, ModelAndViewContainer mavContainer, GloopExecutionContext context)
      throws Exception {
    try {
      final HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
      final HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);

      MediaType acceptType = findAcceptableMediaType(request);
      response.setContentType(acceptType.toString());

      final GloopModel output = service.invokeService(context);
      output.setName(service.getSimpleName() + "Output");

      writeBody(response, output);
    } catch (Exception ex) {
      throw new SoapServerException(ex.getMessage(), ex);
    } finally {
      context.close();
      mavContainer.setRequestHandled(true);
    }
  }

  private MediaType findAcceptableMediaType(HttpServletRequest request) throws HttpMediaTypeNotSupportedException {
    final String acceptHeader = request.getHeader("Accept");
    if (acceptHeader == null || acceptHeader.isEmpty()) {
      return MediaType.TEXT_XML;
    }

    final List<MediaType> mediaTypes = MediaType.parseMediaTypes(acceptHeader);
    return mediaTypes.stream()
        .filter(MediaType.TEXT_XML::isCompatibleWith)
        .findFirst()
        .orElseThrow(() -> new HttpMediaTypeNotSupportedException("Expecting an 'Accept' header that is compatible with '"
            + MediaType.TEXT_XML + "', but instead got '" + mediaTypes + "'."));
  }

  private void writeBody(HttpServletResponse response, GloopModel body) throws IOException {
    response.setStatus(HttpServletResponse.SC_OK);
    GloopSoapOperationHandlerAdapter.writeEnvelopedBody(response, body);
  }

  /**
   * The returned model is the service's input model filled from the first child of Body, but only
   * when Body has a first property that is a model. Otherwise it is an empty new GloopModel. SOAP
   * exceptions keep their own fault code, and any other parsing error becomes a client fault.
   */
  private GloopModel readEnvelopedBody(ServletWebRequest webRequest, GloopModel inputModel) throws Exception {
    GloopModel inputToUse = new GloopModel();
    try {
      final GloopModel envelope = envelopeFrom(webRequest);

      GloopModel envelopeModel = GloopSoapOperationHandlerAdapter.createEnvelopeModel();
      envelopeModel.setValue(envelope);

      GloopModel bodyModel = (GloopModel) envelope.get("Body");
      if (bodyModel != null) {
        final LinkedList<GloopObject> props = bodyModel.getGloopProperties();
        if (!props.isEmpty() && props.get(0) instanceof GloopModel) {
          inputToUse = (GloopModel) props.get(0);
          inputModel.setValue(inputToUse);
          inputToUse = inputModel;
        }
      }

      return inputToUse;
    } catch (Exception ex) {
      if (ex instanceof SoapException) {
        throw ex;
      }

      throw new SoapClientException(ex.getMessage(), ex);
    }
  }

  /**
   * The namespace is checked before the element name, so a wrong namespace reports VersionMismatch
   * even if the name is also wrong.
   */
  private GloopModel envelopeFrom(ServletWebRequest webRequest) throws Exception {
    final HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);

    final GloopModel envelope;
    try (Reader reader = request.getReader()) {
      envelope = (GloopModel) GloopObjectUtils.buildGloopObjectFromXml(reader);
    }

    if (!SOAP_NAMESPACE.equals(envelope.getNamespaceUri())) {
      throw new SoapVersionMismatchException("Envelope namespace isn't SOAP 1.1 compliant");
    }

    if (!"Envelope".equals(envelope.getName())) {
      throw new SoapClientException("Envelope element name isn't SOAP 1.1 compliant");
    }

    return envelope;
  }

  @Override
  public String toString() {
    return String.format("gloop:%s/%s", service.getName(), service.getName());
  }

  /**
   * Base of the faults thrown here. getFaultCode supplies the faultcode that
   * GloopSoapOperationHandlerAdapter writes.
   */
  abstract static class SoapException extends SOAPException {

    private static final long serialVersionUID = -3737256446662414914L;

    SoapException(String reason) {
      super(reason);
    }

    SoapException(String reason, Throwable cause) {
      super(reason, cause);
    }

    abstract String getFaultCode();

  }

  /**
   * Fault for malformed or invalid request content.
   */
  static class SoapClientException extends SoapException {

    SoapClientException(String reason) {
      super(reason);
    }

    SoapClientException(String reason, Throwable cause) {
      super(reason, cause);
    }

    @Override
    String getFaultCode() {
      return "SOAP-ENV:Client";
    }

  }

  /**
   * Fault for an envelope outside the SOAP 1.1 namespace.
   */
  private static class SoapVersionMismatchException extends SoapException {

    SoapVersionMismatchException(String reason) {
      super(reason);
    }

    @Override
    String getFaultCode() {
      return "SOAP-ENV:VersionMismatch";
    }

  }

  /**
   * Fault for any failure while running the service or writing its output.
   */
  private static class SoapServerException extends SoapException {

    SoapServerException(String reason, Throwable cause) {
      super(reason, cause);
    }

    @Override
    String getFaultCode() {
      return "SOAP-ENV:Server";
    }

  }

}
