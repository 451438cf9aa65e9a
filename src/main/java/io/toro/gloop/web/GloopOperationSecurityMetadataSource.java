/*
 * Turns the Api behind a GloopInvocation into the Spring Security config attributes the security
 * interceptor checks. An api with no auth types yields an empty list, which
 * AbstractSecurityInterceptor treats as a public invocation. Otherwise there is one attribute per
 * auth type, followed by one per user and one per group. User and group names carry the
 * configurable prefixes. Other secure objects are outside supports, and getAttributes casts its
 * argument without checking.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.Api;
import io.toro.gloop.api.ApiAuthType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.SecurityMetadataSource;

public final class GloopOperationSecurityMetadataSource implements SecurityMetadataSource {
	private static final Logger logger = LoggerFactory.getLogger(GloopOperationSecurityMetadataSource.class);
	/**
	 * Prepended to each user name, e.g. prefix "USER_" and user "admin" give "USER_admin"; the
	 * empty default leaves names unchanged.
	 */
	private String userConfigPrefix;
	private String groupConfigPrefix;

	public GloopOperationSecurityMetadataSource() {
		this.userConfigPrefix = "";
		this.groupConfigPrefix = "";
	}

	public void setUserConfigPrefix(String userConfigPrefix) {
		this.userConfigPrefix = userConfigPrefix;
	}

	public void setGroupConfigPrefix(String groupConfigPrefix) {
		this.groupConfigPrefix = groupConfigPrefix;
	}

	@Override public Collection<ConfigAttribute> getAttributes(final Object object) throws IllegalArgumentException {
		// A non-GloopInvocation argument fails here with ClassCastException.
		final GloopInvocation hm = (GloopInvocation) object;
		final Api api = hm.getOperationHandler().getContainer();
		final List<ApiAuthType> authTypes = api.getAuthTypes();
		final List<ConfigAttribute> attributes = new ArrayList<>();

		if (authTypes == null || authTypes.isEmpty()) {
			return Collections.emptyList();
		}

		// One attribute per auth type, kept in the api's list order.
		authTypes.stream().map(AuthTypeAttribute::new).forEach(attributes::add);

		// Null user or group lists count as empty.
		List<String> users = api.getUsers();
		if (users == null) users = Collections.emptyList();
		List<String> groups = api.getGroups();
		if (groups == null) groups = Collections.emptyList();
		// When there are no users and no groups, the auth type attributes collected above are
		// the whole result, so any caller authenticated by one of those types is admitted.
		if (users.isEmpty() && groups.isEmpty()) {
			return Collections.unmodifiableList(attributes);
		}

		// With users [admin], groups [ops] and prefixes "USER_" and "GROUP_", the auth type
		// attributes are followed by "USER_admin" and "GROUP_ops".
		for (final String user : users) attributes.add(new UserConfigAttribute(user));
		for (final String group : groups) attributes.add(new GroupConfigAttribute(group));

		return Collections.unmodifiableList(attributes);
	}

	@Override public Collection<ConfigAttribute> getAllConfigAttributes() {
		// A null result makes AbstractSecurityInterceptor skip its startup check of the configured
		// attributes.
		return null;
	}

	@Override public boolean supports(final Class<?> clazz) {
		return GloopInvocation.class.isAssignableFrom(clazz);
	}

	/**
	 * An inner class so it reads the current prefix when built; a later setUserConfigPrefix
	 * affects only attributes created after it.
	 */
	private class UserConfigAttribute extends SecurityConfig {
		UserConfigAttribute(final String config) {
			super(GloopOperationSecurityMetadataSource.this.userConfigPrefix + config);
		}
	}

	private class GroupConfigAttribute extends SecurityConfig {
		GroupConfigAttribute(final String config) {
			super(GloopOperationSecurityMetadataSource.this.groupConfigPrefix + config);
		}
	}

	/**
	 * The secure object passed to beforeInvocation; all three parts are required and fixed at
	 * construction.
	 */
	public static final class GloopInvocation {
		private final GloopOperationHandler operationHandler;
		private final HttpServletRequest request;
		private final HttpServletResponse response;

		public GloopInvocation(final HttpServletRequest request, final HttpServletResponse response,
				final GloopOperationHandler operationHandler) {
			this.operationHandler = Objects.requireNonNull(operationHandler, "gloopOperationHandler is null");
			this.request = Objects.requireNonNull(request, "httpServletRequest is null");
			this.response = Objects.requireNonNull(response, "httpServletResponse is null");
		}
		
		public GloopOperationHandler getOperationHandler() {
			return operationHandler;
		}
		
		public HttpServletRequest getRequest() {
			return request;
		}
		
		public HttpServletResponse getResponse() {
			return response;
		}
	}
}
