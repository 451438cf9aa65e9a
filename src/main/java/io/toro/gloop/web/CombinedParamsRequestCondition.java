package io.toro.gloop.web;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.mvc.condition.NameValueExpression;
import org.springframework.web.servlet.mvc.condition.ParamsRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.util.WebUtils;

/**
 * <p>
 * A {@code RequestCondition} that matches request parameters the same way as
 * {@link ParamsRequestCondition}, but also accepts multipart file parts as
 * parameters.
 *
 * <p>
 * The rules for matching parameter values are the same as listed
 * see {@link ParamsRequestCondition#ParamsRequestCondition(String...)}.
 *
 * <p>
 * This request condition can match to requests using either normal or multi-part
 * file parameter values. The former are usually set as query or form parameters
 * in the URL or as body parameters. The latter are set through multi-part
 * form data.
 *
 * @see ParamsRequestCondition
 */
class CombinedParamsRequestCondition implements RequestCondition<CombinedParamsRequestCondition> {

  private final ParamsRequestCondition delegate;

  /**
   * Create a new instance from "param" or "!param" type expressions.
   *
   * @param params expressions with the syntax described in
   *               see {@link ParamsRequestCondition#ParamsRequestCondition(String...)}
   */
  CombinedParamsRequestCondition(String... params) {
    this.delegate = new ParamsRequestCondition(params);
  }

  /**
   * Returns a new condition holding the parameter names of this and the other condition.
   */
  @Override
  public CombinedParamsRequestCondition combine(CombinedParamsRequestCondition other) {
    // The expressions of both sides, negations and values included, are reparsed into a new
    // condition. Neither input is changed.
    final String[] params = Stream.concat(delegate.getExpressions().stream(),
                                          other.delegate.getExpressions().stream())
                                  .map(Object::toString)
                                  .toArray(String[]::new);
    return new CombinedParamsRequestCondition(params);
  }

  /**
   * Return a matching condition (this or {@code null}) depending on whether
   * the conditions contained in this {@code RequestCondition} match given the
   * request parameter names of the request combined with the request parameter
   * names provided through {@link MultipartHttpServletRequest#getFileMap()}.
   */
  @Override
  public CombinedParamsRequestCondition getMatchingCondition(HttpServletRequest request) {

    // Try to match parameters with HttpServletRequest#getParameterMap() first...
    final ParamsRequestCondition condition = delegate.getMatchingCondition(request);
    // The plain parameters already satisfy every expression, so the multipart parts need not be
    // checked.
    if (condition != null) {
      return this;
    }

    // Only multipart form data can supply further parameters...
    if (!StringUtils.startsWithIgnoreCase(request.getContentType(), MediaType.MULTIPART_FORM_DATA_VALUE)) {
      // A null content type also ends here, because startsWithIgnoreCase returns false for null.
      return null;
    }

    // See if the request has multi-part in it...
    request = WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class);
    // This is null when no request in the wrapper chain is multipart, for example when no
    // multipart resolver has run.
    if (request == null) {
      return null;
    }

    // Find potentially matching params by finding which ones don't match...
    final Set<String> remaining = new HashSet<>();
    // Only names are compared from here on. Value expressions get no further check against the
    // parts.
    final Set<String> paramNames = request.getParameterMap().keySet();
    final Set<NameValueExpression<String>> expressions = delegate.getExpressions();
    for (NameValueExpression<String> expression : expressions) {
      // A negated name is satisfied by its absence, so it is never looked for among the parts.
      if (!expression.isNegated() && !paramNames.contains(expression.getName())) {
        remaining.add(expression.getName());
      }
    }

    // Every name is present yet the plain match failed, so the parts can't help
    if (remaining.isEmpty()) {
      return null;
    }

    // Remove any multi-part names...
    final MultipartHttpServletRequest req = (MultipartHttpServletRequest) request;
    final Set<String> partNames = req.getFileMap().keySet();
    for (String partName : partNames) {
      // This drops each missing name that a file part supplies, e.g. remaining {file} with parts
      // {file, other} becomes empty.
      remaining.removeIf(r -> r.equals(partName));
    }

    // Still empty? Yep! We have matching params!
    if (remaining.isEmpty()) {
      return this;
    }

    // No matches.
    return null;
  }

  @Override
  public int compareTo(CombinedParamsRequestCondition other, HttpServletRequest request) {
    // More expressions rank first. For example, this with 3 and other with 1 gives 1 - 3 = -2, so
    // this sorts ahead.
    return other.delegate.getExpressions().size() - delegate.getExpressions().size();
  }

  @Override
  public String toString() {
    return "params" + delegate.toString();
  }

}
