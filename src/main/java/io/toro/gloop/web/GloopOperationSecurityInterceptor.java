/*
 * Runs Spring Security authorization as a Spring MVC handler interceptor. A request dispatched to
 * a GloopOperationHandler and not excluded goes through beforeInvocation in preHandle, using the
 * attributes from the metadata source. That call may throw to deny access, and its status token is
 * kept per thread. afterCompletion picks the token up again to close the invocation, so the two
 * must run on the same thread.
 */
package io.toro.gloop.web;

import io.toro.gloop.web.GloopOperationSecurityMetadataSource.GloopInvocation;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.SecurityMetadataSource;
import org.springframework.security.access.intercept.AbstractSecurityInterceptor;
import org.springframework.security.access.intercept.InterceptorStatusToken;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public final class GloopOperationSecurityInterceptor extends AbstractSecurityInterceptor implements HandlerInterceptor {
	/**
	 * Static and thread-local because one instance serves every request at once; the token belongs
	 * to the request on the current thread.
	 */
	private static final ThreadLocal<InterceptorStatusToken> TOKEN = new ThreadLocal<>();
	private final GloopOperationSecurityMetadataSource source;
	private RequestMatcher exclusionMatcher;

	public GloopOperationSecurityInterceptor(final GloopOperationSecurityMetadataSource source) {
		this.source = Objects.requireNonNull(source, "null source");
		// The default matcher excludes nothing.
		this.exclusionMatcher = request -> false;
	}

	public void setExclusionMatcher(final RequestMatcher exclusionMatcher) {
		this.exclusionMatcher = exclusionMatcher;
	}
	
	@Override public Class<?> getSecureObjectClass() {
		return GloopInvocation.class;
	}

	@Override public SecurityMetadataSource obtainSecurityMetadataSource() {
		return source;
	}

	@Override public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
			final Object handler) {
		if (handler instanceof GloopOperationHandler) {
			// Excluded requests skip authorization and store no token, so afterCompletion does
			// nothing for them.
			if (exclusionMatcher.matches(request)) {
				return true;
			}
			final InterceptorStatusToken token = super.beforeInvocation(
					new GloopInvocation(request, response, (GloopOperationHandler) handler));
			TOKEN.set(token);
		}
		return true;
	}

	@Override public void postHandle(final HttpServletRequest request, final HttpServletResponse response,
			final Object handler, final ModelAndView modelAndView) {
	}

	@Override public void afterCompletion(final HttpServletRequest request, final HttpServletResponse response,
			final Object handler, final Exception ex) throws Exception {
		final InterceptorStatusToken token = TOKEN.get();
		// No token means preHandle skipped this request or the handler was not a Gloop operation.
		if (token == null) return;
		// finallyInvocation always runs, while afterInvocation runs only when the handler finished
		// without an exception, with no returned object to check.
		super.finallyInvocation(token);
		if (ex == null) {
			super.afterInvocation(token, null);
		}
		// Removed so a pooled thread does not carry this token into its next request.
		TOKEN.remove();
	}
}
