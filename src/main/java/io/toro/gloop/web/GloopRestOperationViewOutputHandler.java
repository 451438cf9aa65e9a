/*
 * Renders an operation's output through a named view instead of a serialized body. A response
 * qualifies only if the parent handler accepts it and the output model has a $gloopView property
 * holding a CharSequence. handleResponse sets the schema's status code and lets the parent handle
 * headers. It then hands the view name and the output model's contents, as a Map, to the
 * ModelAndViewContainer for the view to render.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

final class GloopRestOperationViewOutputHandler extends GloopRestOperationHeaderWritingOutputHandler {

  static final String KEY_GLOOP_VIEW = "$gloopView";

  @Override
  public boolean supportsResponse(OperationResponse response, int actualResponseCode, GloopModel outputModel) {
    boolean supported = super.supportsResponse(response, actualResponseCode, outputModel);
    if (!supported) {
      return false;
    }

    if (!outputModel.hasProperty(KEY_GLOOP_VIEW)) {
      return false;
    }

    // A $gloopView property that exists but is not text is logged and the response is refused
    // rather than failing later.
    supported = outputModel.get(KEY_GLOOP_VIEW) instanceof CharSequence;
    if (!supported) {
      logger.warn("Found {} from output model, but was not a CharSequence (got {})",
                  KEY_GLOOP_VIEW, outputModel.get(KEY_GLOOP_VIEW + "$Gloop"));

    }
    return supported;
  }

  @Override
  public void handleResponse(OperationResponse schema, NativeWebRequest webRequest, GloopModel outputModel,
      ModelAndViewContainer mavContainer) throws Exception {
    final HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
    // The status comes from the code declared in the OperationResponse, not the code actually
    // produced.
    response.setStatus(schema.getCode());
    super.handleResponse(schema, webRequest, outputModel, mavContainer);

    String viewName = outputModel.get(KEY_GLOOP_VIEW).toString();
    @SuppressWarnings("unchecked")
    Map<String, ?> o = (Map<String, ?>) outputModel.getValue(Map.class);
    mavContainer.setViewName(viewName);
    mavContainer.getModel().addAllAttributes(o);
  }

  /**
   * Writes nothing, since this handler's output is the view named in handleResponse.
   */
  @Override
  void doHandleResponseBody(OperationResponse schema, GloopObject returnValue, NativeWebRequest webRequest,
      ModelAndViewContainer mavContainer) throws Exception {
    // Do nothing
  }

}
