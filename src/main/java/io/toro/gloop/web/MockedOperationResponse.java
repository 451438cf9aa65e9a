/*
 * Wraps an existing OperationResponse and forwards every overridden accessor, the Groovy
 * meta-object methods, and the equals, hashCode and toString methods to it. Because every getter
 * and setter goes to the wrapped object, the fields inherited from OperationResponse are not used
 * by these methods. Writes through the wrapper therefore change the wrapped response.
 */
package io.toro.gloop.web;

import groovy.lang.MetaClass;

import io.toro.gloop.api.rest.MockData;
import io.toro.gloop.api.rest.OperationResponse;

/**
 * An {@link OperationResponse} that delegates every call to the wrapped operation response.
 */
final class MockedOperationResponse extends OperationResponse {

    private final OperationResponse delegate;

    MockedOperationResponse(OperationResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    public OperationResponse clone() throws CloneNotSupportedException {
        // Returns a clone of the wrapped response, not a new wrapper around it.
        return delegate.clone();
    }

    @Override
    public MetaClass getMetaClass() {
        return delegate.getMetaClass();
    }

    @Override
    public void setMetaClass(MetaClass metaClass) {
        delegate.setMetaClass(metaClass);
    }

    @Override
    public Object invokeMethod(String name, Object args) {
        // Dynamic Groovy calls and property access also go to the wrapped response.
        return delegate.invokeMethod(name, args);
    }

    @Override
    public Object getProperty(String property) {
        return delegate.getProperty(property);
    }

    @Override
    public void setProperty(String property, Object newValue) {
        delegate.setProperty(property, newValue);
    }

    @Override
    public String getBody() {
        return delegate.getBody();
    }

    @Override
    public void setBody(String body) {
        delegate.setBody(body);
    }

    @Override
    public String getDescription() {
        return delegate.getDescription();
    }

    @Override
    public void setDescription(String description) {
        delegate.setDescription(description);
    }

    @Override
    public String getHeaders() {
        return delegate.getHeaders();
    }

    @Override
    public void setHeaders(String headers) {
        delegate.setHeaders(headers);
    }

    @Override
    public int getCode() {
        return delegate.getCode();
    }

    @Override
    public void setCode(int code) {
        delegate.setCode(code);
    }

    @Override
    public MockData getResponseBodyMockData() {
        return delegate.getResponseBodyMockData();
    }

    @Override
    public void setResponseBodyMockData(MockData mockData) {
        delegate.setResponseBodyMockData(mockData);
    }

    @Override
    public MockData getHeadersMockData() {
        return delegate.getHeadersMockData();
    }

    @Override
    public void setHeadersMockData(MockData mockData) {
        delegate.setHeadersMockData(mockData);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is the wrapped response's equality, applied to obj.
        return delegate.equals(obj);
    }
}
