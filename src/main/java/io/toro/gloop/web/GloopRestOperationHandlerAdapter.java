/*
 * A Spring MVC HandlerAdapter for handler methods whose bean is a GloopRestOperation. handle
 * validates the request against the WebContentGenerator settings, then clones the operation. The
 * clone gets this adapter's input handlers, output handlers and execution context attribute name,
 * and is invoked against a ModelAndViewContainer. The container is then converted into a
 * ModelAndView, or null when the operation wrote the response itself. The setters must run before
 * afterPropertiesSet, which requires at least one output handler.
 */
package io.toro.gloop.web;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.ui.ModelMap;
import org.springframework.util.Assert;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.HandlerAdapter;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.servlet.support.WebContentGenerator;

final class GloopRestOperationHandlerAdapter
    extends WebContentGenerator implements InitializingBean, HandlerAdapter, Ordered {
  /**
   * Under Ordered, lower values take precedence, so adapters with smaller order values are
   * consulted before this one.
   */
  private int order = Integer.MAX_VALUE - 2000;

  /**
   * Both lists start empty and are handed unchanged to every operation clone.
   */
  private List<GloopRestOperationOutputHandler> outputHandlers = Collections.emptyList();
  private List<GloopRestOperationInputHandler>  inputHandlers  = Collections.emptyList();

  /**
   * This name is not used by the adapter itself; it is only forwarded to each operation clone.
   */
  private String executionContextAttributeName;

  void setExecutionContextAttributeName(final String attributeName) {
    this.executionContextAttributeName = attributeName;
  }

  void setInputHandlers(final List<GloopRestOperationInputHandler> handlers) {
    this.inputHandlers = handlers;
  }

  void setOutputHandlers(final List<GloopRestOperationOutputHandler> handlers) {
    this.outputHandlers = handlers;
  }

  public void setOrder(final int order) {
    this.order = order;
  }

  public int getOrder() { return this.order; }

  public void afterPropertiesSet() {
    // Startup fails with IllegalStateException if setOutputHandlers was never called with a
    // non-empty list.
    Assert.state(!outputHandlers.isEmpty(), "empty return value handlers");
  }

  public boolean supports(Object handler) {
    if (!(handler instanceof HandlerMethod)) return false;

    final HandlerMethod hm = (HandlerMethod) handler;
    // Any other handler, including HandlerMethods on ordinary controllers, is left to other
    // adapters.
    return hm.getBean() instanceof GloopRestOperation;
  }

  public ModelAndView handle(HttpServletRequest  request,
                             HttpServletResponse response,
                             Object              handler)
      throws Exception
  {
    final HandlerMethod     hm = (HandlerMethod) handler;
    final GloopRestOperation operation = (GloopRestOperation) hm.getBean();

    // WebContentGenerator.checkRequest throws when the HTTP method is not among the supported
    // ones, or when a session is required and missing.
    checkRequest(request);

    final ModelAndView mav = invokeHandlerMethod(request, response, operation);
    // The configured cache headers are applied only when the operation has not already set
    // Cache-Control, so its own value is kept.
    if (!response.containsHeader("Cache-Control")) prepareResponse(response);

    return mav;
  }

  private ModelAndView invokeHandlerMethod(final HttpServletRequest  request,
                                           final HttpServletResponse response,
                                           final GloopRestOperation  operation)
      throws Exception
  {
    final ServletWebRequest webRequest = new ServletWebRequest(request, response);
    try {
      final ModelAndViewContainer mavContainer = new ModelAndViewContainer();

      // The registered operation bean is shared by every request on its mapping. Per-request
      // handler wiring is therefore set on a clone, not on the bean.
      final GloopRestOperation op = operation.clone();
      op.setExecutionContextAttributeName(executionContextAttributeName);
      op.setInputHandlers(inputHandlers);
      op.setOutputHandlers(outputHandlers);

      op.invoke(webRequest, mavContainer);

      return getModelAndView(mavContainer, webRequest);
    } finally {
      // This runs request destruction callbacks and marks the request attributes finished, even
      // when invoke or view building throws.
      webRequest.requestCompleted();
    }
  }

  /**
   * -1 tells Spring that Last-Modified is not supported, so no conditional-GET short-circuit
   * happens.
   */
  public long getLastModified(HttpServletRequest request,
                              Object             handler) { return -1L; }

  private ModelAndView getModelAndView(ModelAndViewContainer mavContainer,
                                       NativeWebRequest     webRequest)
      throws Exception
  {
    // A handled request has already written its response. Returning null stops Spring from
    // rendering a view.
    if (mavContainer.isRequestHandled()) return null;

    final ModelMap      model = mavContainer.getModel();
    final ModelAndView  mav =
        new ModelAndView(mavContainer.getViewName(), model, mavContainer.getStatus());
    // When the container holds a View instance rather than a view name, it must be set on the
    // ModelAndView explicitly.
    if (!mavContainer.isViewReference()) mav.setView((View) mavContainer.getView());

    // Flash attributes are copied into the output flash map so they survive a redirect to the next
    // request.
    if (model instanceof RedirectAttributes) {
      final Map<String, ?>     flashAttributes =
          ((RedirectAttributes) model).getFlashAttributes();
      final HttpServletRequest request =
          webRequest.getNativeRequest(HttpServletRequest.class);
      if (request != null) {
        RequestContextUtils.getOutputFlashMap(request).putAll(flashAttributes);
      }
    }

    return mav;
  }
}
