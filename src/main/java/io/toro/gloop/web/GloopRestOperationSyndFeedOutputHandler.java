/*
 * Serves an operation's output as an RSS or Atom feed. supportsResponse accepts only when the
 * output model's body property is itself a GloopModel whose reference equals the name given at
 * construction. handleResponse converts that same property to a SyndFeed through
 * GloopObjectConverterManager and writes it as XML straight to the servlet response. It then marks
 * the request handled, so no view is rendered.
 */
package io.toro.gloop.web;

import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedOutput;

import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.object.converter.GloopObjectConverterManager;
import io.toro.gloop.object.property.GloopModel;

import java.io.PrintWriter;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

final class GloopRestOperationSyndFeedOutputHandler implements GloopRestOperationOutputHandler {

  private static final String DEFAULT_FEED_TYPE = "rss_2.0";

  private final String qualifiedReferenceName;

  /**
   * Read on every write, so a supplier set through setPrettyPrint can change the setting between
   * requests; it starts as always false.
   */
  private BooleanSupplier prettyPrint;

  GloopRestOperationSyndFeedOutputHandler(String qualifiedReferenceName) {
    this.qualifiedReferenceName = Objects.requireNonNull(qualifiedReferenceName, "null qualified reference name");
    this.prettyPrint = () -> false;
  }

  void setPrettyPrint(BooleanSupplier prettyPrint) {
    this.prettyPrint = prettyPrint;
  }

  @Override
  public boolean supportsResponse(OperationResponse response, int actualResponseCode, GloopModel outputModel) {
    // The body property is looked up by the name the OperationResponse declares; a missing
    // property or a non-model value means this handler declines.
    final Object output = outputModel.get(response.getBody());
    if (!(output instanceof GloopModel)) {
      return false;
    }

    return qualifiedReferenceName.equals(((GloopModel) output).getReference());
  }

  @Override
  public void handleResponse(OperationResponse schema, NativeWebRequest webRequest, GloopModel outputModel,
      ModelAndViewContainer mavContainer) throws Exception {
    final HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
    final Object output = outputModel.get(schema.getBody());
    final SyndFeed feed = (SyndFeed) GloopObjectConverterManager.convert(output, SyndFeed.class);
    // A feed left without a type by the converter gets RSS 2.0, because SyndFeedOutput needs a
    // type to choose its output format.
    if (feed.getFeedType() == null) {
      feed.setFeedType(DEFAULT_FEED_TYPE);
    }

    // Must be set before the body is written and the response committed
    response.setContentType("application/xml");
    try (final PrintWriter writer = response.getWriter()) {
      final SyndFeedOutput feedOutput = new SyndFeedOutput();
      feedOutput.output(feed, writer, prettyPrint.getAsBoolean());
    }

    mavContainer.setRequestHandled(true);
  }

}
