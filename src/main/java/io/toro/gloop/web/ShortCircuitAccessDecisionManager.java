/*
 * Combines several Spring Security access decision managers so that every one of them must allow
 * access. decide asks each manager in the collection's iteration order, and the first
 * AccessDeniedException or InsufficientAuthenticationException stops the loop and propagates. An
 * empty collection lets decide pass without checks, while both supports methods then return false.
 * An attribute or secured class is supported when at least one manager supports it.
 */
package io.toro.gloop.web;

import java.util.Collection;

import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;

/**
 * The {@code ShortCircuitAccessDecisionManager} is an {@link AccessDecisionManager} that will
 * use all of the supplied access decision managers without using any voting mechanism.
 *
 */
public final class ShortCircuitAccessDecisionManager implements AccessDecisionManager {

    private final Collection<AccessDecisionManager> accessDecisionManagers;

    public ShortCircuitAccessDecisionManager(
            Collection<AccessDecisionManager> accessDecisionManagers) {
        this.accessDecisionManagers = accessDecisionManagers;
    }

    @Override
    public void decide(Authentication authentication, Object object,
            Collection<ConfigAttribute> configAttributes)
            throws AccessDeniedException, InsufficientAuthenticationException {
        // There is no voting: a manager that returns normally counts as allowing access, and only
        // an exception denies it.
        for (AccessDecisionManager accessDecisionManager : accessDecisionManagers) {
            accessDecisionManager.decide(authentication, object, configAttributes);
        }
    }

    @Override
    public boolean supports(ConfigAttribute attribute) {
        for (AccessDecisionManager accessDecisionManager : accessDecisionManagers) {
            if (accessDecisionManager.supports(attribute)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        for (AccessDecisionManager accessDecisionManager : accessDecisionManagers) {
            if (accessDecisionManager.supports(clazz)) {
                return true;
            }
        }
        return false;
    }
}
