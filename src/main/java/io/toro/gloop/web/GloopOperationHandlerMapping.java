/*
 * Spring MVC handler mapping whose routes are added and removed at runtime under string keys, not
 * found by scanning beans at startup. register clears whatever the key held and, for an enabled
 * api only, hands off to the subclass's detectHandlerMethods(key, api). That method builds
 * mappings and passes them to registerHandlerMethod, which wraps each method in a
 * GloopOperationHandler tied to its api. activeMappings is shared per-key state: unregister reads
 * it to remove a key's mappings from the parent registry. At request time handleMatch recomputes
 * the matched pattern and URI variables as request attributes.
 */
package io.toro.gloop.web;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import io.toro.gloop.api.Api;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.handler.AbstractHandlerMethodMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

abstract class GloopOperationHandlerMapping<A extends Api> extends AbstractHandlerMethodMapping<RequestMappingInfo> {
	/**
	 * Synchronized list multimap, so concurrent register and unregister calls see consistent
	 * per-key lists; one key may own several mappings.
	 */
	final Multimap<String,RequestMappingInfo> activeMappings;
	final String basePath;

	GloopOperationHandlerMapping() {
		this("");
	}

	GloopOperationHandlerMapping(final String basePath) {
		// A null base path fails here; the no-argument constructor uses the empty string instead.
		this.basePath = Objects.requireNonNull(basePath, "null base path");
		this.activeMappings = Multimaps.synchronizedListMultimap(ArrayListMultimap.create());
	}

	/**
	 * Left empty so no beans are scanned at startup; mappings appear only through register.
	 */
	@Override protected final void initHandlerMethods() {}

	/**
	 * Object-based detection is closed off; detection goes through the key and api overload only.
	 */
	@Override protected final void detectHandlerMethods(final Object handler) {
		throw new UnsupportedOperationException();
	}

	abstract void detectHandlerMethods(final String key, final A api);

	/**
	 * Clearing the key first makes re-registration replace the old mappings instead of piling up,
	 * and a disabled api leaves the key with none.
	 */
	final void register(final String key, final A api) {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("Key is required");
		}
		unregister(key);
		if (!api.isEnabled()) {
			logger.debug("The provided api '" + api + "' (" + key + ") is disabled, "
					+ "so no operation was registered");
			return;
		}
		detectHandlerMethods(key, api);
	}

	final void unregister(final String key) {
		if (key == null) return;
		// The key's entries leave the multimap before the registry removals, so it no longer lists
		// them.
		final Collection<RequestMappingInfo> found = this.activeMappings.removeAll(key);
		if (found == null || found.isEmpty()) return;
		found.forEach(this::unregisterMapping);
	}

	/**
	 * The wrapped handler goes to the parent with a null method; the createHandlerMethod override
	 * below then returns it as is instead of building a new one.
	 */
	final void registerHandlerMethod(final Object handler, final Method method, final RequestMappingInfo mapping,
			final Api api) {
		HandlerMethod handlerMethod = super.createHandlerMethod(handler, method);
		handlerMethod = new GloopOperationHandler(handlerMethod, api);
		super.registerHandlerMethod(handlerMethod, null, mapping);
	}

	@Override protected final HandlerMethod createHandlerMethod(final Object handler, final Method method) {
		if (handler instanceof GloopOperationHandler) return (HandlerMethod) handler;
		return super.createHandlerMethod(handler, method);
	}

	/**
	 * The parent's attributes are overwritten using the mapping's first pattern; for pattern
	 * "/orders/{id}" and lookup path "/orders/42" the variables become {id=42}, decoded per the
	 * URL path helper.
	 */
	@Override protected void handleMatch(final RequestMappingInfo info, final String lookupPath,
			final HttpServletRequest request) {
		super.handleMatch(info, lookupPath, request);

		final String bestPattern;
		final Map<String,String> decodedUriVariables;

		final Set<String> patterns = info.getPatternsCondition().getPatterns();
		// A mapping without patterns reports the lookup path itself as the best pattern, with no
		// URI variables.
		if (patterns.isEmpty()) {
			bestPattern = lookupPath;
			decodedUriVariables = Collections.emptyMap();
		} else {
			bestPattern = patterns.iterator().next();
			final Map<String,String> uriVariables = getPathMatcher().extractUriTemplateVariables(bestPattern, lookupPath);
			decodedUriVariables = getUrlPathHelper().decodePathVariables(request, uriVariables);
		}

		request.setAttribute(BEST_MATCHING_PATTERN_ATTRIBUTE, bestPattern);
		request.setAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE, decodedUriVariables);
		// Producible media types are set only when the mapping declares some.
		if (!info.getProducesCondition().getProducibleMediaTypes().isEmpty()) {
			final Set<MediaType> mediaTypes = info.getProducesCondition().getProducibleMediaTypes();
			request.setAttribute(PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE, mediaTypes);
		}
	}

	/**
	 * Unsupported because no bean types are ever introspected here.
	 */
	@Override protected boolean isHandler(final Class<?> beanType) {
		throw new UnsupportedOperationException("Intentionally unimplemented");
	}

	@Override protected RequestMappingInfo getMappingForMethod(final Method method,
			final Class<?> handlerType) {
		throw new UnsupportedOperationException("Intentionally unimplemented");
	}

	@Override protected Set<String> getMappingPathPatterns(final RequestMappingInfo mapping) {
		return mapping.getPatternsCondition().getPatterns();
	}

	@Override protected RequestMappingInfo getMatchingMapping(final RequestMappingInfo mapping,
			final HttpServletRequest request) {
		return mapping.getMatchingCondition(request);
	}

	/**
	 * Delegates to RequestMappingInfo.compareTo with the request, so the more specific of two
	 * matching mappings sorts first.
	 */
	@Override protected Comparator<RequestMappingInfo> getMappingComparator(final HttpServletRequest request) {
		return (left, right) -> left.compareTo(right, request);
	}
}
