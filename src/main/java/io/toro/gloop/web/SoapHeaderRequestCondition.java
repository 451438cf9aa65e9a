/*
 * Spring MVC request condition that matches a request only when its SOAPAction header equals the
 * configured action exactly, so case matters and a missing header does not match. A match returns
 * this condition. When several conditions match, they are ordered by comparing their action
 * strings lexicographically. Combining two conditions is not supported and throws.
 */
package io.toro.gloop.web;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.condition.RequestCondition;

final class SoapHeaderRequestCondition
        implements RequestCondition<SoapHeaderRequestCondition> {

    private static final String HEADER = "SOAPAction";

    private final String action;

    SoapHeaderRequestCondition(String action) {
        this.action = Objects.requireNonNull(action, "null SOAPAction");
    }

    @Override
    public SoapHeaderRequestCondition combine(SoapHeaderRequestCondition other) {
        throw new UnsupportedOperationException("Combining does not make sense");
    }

    @Override
    public SoapHeaderRequestCondition getMatchingCondition(HttpServletRequest request) {
        String value = request.getHeader(HEADER);
        return action.equals(value) ? this : null;
    }

    @Override
    public int compareTo(SoapHeaderRequestCondition other, HttpServletRequest request) {
        return action.compareTo(other.action);
    }

    @Override
    public String toString() {
        return "header{" + HEADER + '=' + action + '}';
    }
}
