/*
 * Resolves FORM-type operation parameters from request parameters or uploaded multipart files.
 * resolve first checks the request's content type: it must match form-urlencoded or multipart, or
 * be absent on a bodiless method. It then fills either a copied model, property by property, or a
 * single value. Every lookup uses a field's alias against the parameter map first and the
 * multipart file map second.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.api.rest.OperationParameterType;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

final class GloopRestOperationFormInputHandler
    extends GloopRestOperationBaseInputHandler {
  private static final List<MediaType> SUPPORTED_MEDIA_TYPES = Arrays.asList(
      MediaType.MULTIPART_FORM_DATA,
      MediaType.APPLICATION_FORM_URLENCODED);

  private static final List<String> BODILESS_REQUEST_METHODS = Arrays.asList(
      "GET", "HEAD", "OPTIONS", "TRACE");

  /**
   * A model field with this reference is treated as one uploaded file, not as a model to fill
   * property by property.
   */
  static final String MULTIPART_FILE_REFERENCE =
      "io.toro.martini.http.MultipartFile";

  @Override
  Object resolve(OperationParameter parameter,
                 GloopObject        field,
                 NativeWebRequest   webRequest) throws Exception
  {
    final HttpServletRequest servletRequest =
        webRequest.getNativeRequest(HttpServletRequest.class);

    final String contentType = servletRequest.getContentType();
    final String requestMethod = servletRequest.getMethod();
    if (!isSupportedMediaType(contentType, requestMethod)) {
      // When the content type does not fit, a nullable field resolves to null instead of failing
      // the whole request.
      if (field.isAllowNull()) return null;

      throw new HttpMediaTypeNotSupportedException(
          "Expecting one of supported content types '" +
          SUPPORTED_MEDIA_TYPES +
          "' for an operation with parameter of type '" +
          parameter.getType() +
          "' on a '" +
          requestMethod +
          "' request, but instead got '" +
          contentType +
          "'");
    }

    if (field instanceof GloopModel) return resolveObject((GloopModel) field, webRequest);
    return resolveSimple(field, webRequest);
  }

  @Override
  public boolean supportsParameter(OperationParameter parameter) {
    return parameter.getType() == OperationParameterType.FORM;
  }

  private Object resolveObject(GloopModel field, NativeWebRequest webRequest) {
    // A multipart file reference is resolved as a single value under the model's own alias.
    if (MULTIPART_FILE_REFERENCE.equals(field.getReference())) {
      return resolveSimple((GloopObject) field, webRequest);
    }

    // Properties are written into a clone, not into the field passed in. Each property is resolved
    // by its own alias.
    final GloopModel model = (GloopModel) field.clone();
    for (final GloopObject prop : model.getGloopProperties(false)) {
      final Object value = resolveSimple(prop, webRequest);
      model.put(prop.getName(), value);
    }

    return model;
  }

  private Object resolveSimple(GloopObject field, NativeWebRequest webRequest) {
    final String paramName = field.getAlias();
    final Map<String, String[]> params = webRequest.getParameterMap();
    final String[] value = params.get(paramName);
    // Request parameters take precedence over files of the same name. The result is the full
    // String[] of values, even when only one was sent.
    if (value != null) return value;

    final MultipartHttpServletRequest multipartRequest =
        webRequest.getNativeRequest(MultipartHttpServletRequest.class);
    // Requests that are not multipart have no file map, so a name absent from the parameters
    // resolves to null.
    if (multipartRequest == null) return null;

    final Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
    return fileMap.get(paramName);
  }

  private boolean isSupportedMediaType(String contentType, String method) {
    if (contentType == null || contentType.isEmpty()) {
      // A missing content type is accepted only for GET, HEAD, OPTIONS and TRACE. Upper-casing
      // lets "get" match, while a POST without a Content-Type is rejected.
      return BODILESS_REQUEST_METHODS.contains(method.toUpperCase());
    };

    // MediaType.valueOf throws on a malformed header. isCompatibleWith ignores parameters, so
    // "multipart/form-data; boundary=x" matches.
    final MediaType mediaType = MediaType.valueOf(contentType);
    return SUPPORTED_MEDIA_TYPES.stream()
                                .anyMatch(supportedType ->
                                    supportedType.isCompatibleWith(mediaType)
                                );
  }
}
