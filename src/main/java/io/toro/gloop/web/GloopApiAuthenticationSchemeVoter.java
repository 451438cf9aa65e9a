/*
 * Spring Security voter that checks the request's Authorization header against AuthTypeAttribute
 * values. It abstains whenever a session already exists or no such attribute applies. Otherwise a
 * "basic " prefix maps to BASIC and a "bearer" prefix to OAUTH2, and it grants when that scheme is
 * among the attribute types and denies otherwise.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.ApiAuthType;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;

/**
 * The voter for granting access to only those users with acceptable authentication
 * mechanism specified with the {@link AuthTypeAttribute} metadata. For any user
 * authenticated by session, the voter abstains.
 *
 */
public final class GloopApiAuthenticationSchemeVoter implements AccessDecisionVoter<Object> {

    @Override
    public boolean supports(ConfigAttribute attribute) {
        return attribute instanceof AuthTypeAttribute;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        // Limited to GloopInvocation, because vote casts the secured object to that type.
        return GloopOperationSecurityMetadataSource.GloopInvocation.class.isAssignableFrom(clazz);
    }

    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
        GloopOperationSecurityMetadataSource.GloopInvocation invocation =
                (GloopOperationSecurityMetadataSource.GloopInvocation) object;

        HttpServletRequest request = invocation.getRequest();

        // abstain in case of session authentication
        if (request.getSession(false) != null) return ACCESS_ABSTAIN;

        // identify the current authentication scheme, if any
        String header = request.getHeader("Authorization");
        // A missing header is treated as empty, which matches neither prefix and leaves the scheme
        // null.
        if (header == null) header = "";
        // Lowercasing makes the prefix checks case-insensitive; "Bearer abc" becomes "bearer abc".
        header = header.toLowerCase();

        ApiAuthType currentAuthScheme = null;
        // The basic check needs the trailing space, while the bearer check matches any header
        // starting with "bearer".
        if (header.startsWith("basic ")) currentAuthScheme = ApiAuthType.BASIC;
        else if (header.startsWith("bearer")) currentAuthScheme = ApiAuthType.OAUTH2;

        // Attributes of other types are ignored, and repeated auth types collapse in the set.
        Set<ApiAuthType> authTypeAttributes = attributes
            .stream()
            .filter(attribute -> attribute instanceof AuthTypeAttribute)
            .map(attribute -> ((AuthTypeAttribute) attribute).getAuthType())
            .collect(Collectors.toSet());

        if (authTypeAttributes.isEmpty()) return ACCESS_ABSTAIN;
        if (authTypeAttributes.contains(currentAuthScheme)) return ACCESS_GRANTED;
        return ACCESS_DENIED;
    }
}
