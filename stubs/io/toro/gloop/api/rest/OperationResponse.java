// Stand-in for the engine's API definition beans (stubs/): the engine itself can't be had here.
package io.toro.gloop.api.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;

import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * One declared response: its code (-1 for the default), the output properties holding its body
 * and headers, and mock data for each.
 */
public class OperationResponse implements GroovyObject, Cloneable {

    private int code;
    private String body;
    private String headers;
    private String description;
    private MockData responseBodyMockData;
    private MockData headersMockData;
    private transient MetaClass metaClass;

    public static Builder builder() { return new Builder(); }

    @Override
    public OperationResponse clone() throws CloneNotSupportedException {
        return (OperationResponse) super.clone();
    }

    public int getCode() { return code; }

    public void setCode(int code) { this.code = code; }

    public String getBody() { return body; }

    public void setBody(String body) { this.body = body; }

    public String getHeaders() { return headers; }

    public void setHeaders(String headers) { this.headers = headers; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public MockData getResponseBodyMockData() { return responseBodyMockData; }

    public void setResponseBodyMockData(MockData mockData) { this.responseBodyMockData = mockData; }

    public MockData getHeadersMockData() { return headersMockData; }

    public void setHeadersMockData(MockData mockData) { this.headersMockData = mockData; }

    @JsonIgnore
    @Override
    public MetaClass getMetaClass() {
        if (metaClass == null) metaClass = InvokerHelper.getMetaClass(getClass());
        return metaClass;
    }

    @JsonIgnore
    @Override
    public void setMetaClass(MetaClass metaClass) { this.metaClass = metaClass; }

    @Override
    public Object invokeMethod(String name, Object args) { return getMetaClass().invokeMethod(this, name, args); }

    @Override
    public Object getProperty(String property) { return getMetaClass().getProperty(this, property); }

    @Override
    public void setProperty(String property, Object newValue) { getMetaClass().setProperty(this, property, newValue); }

    @Override
    public String toString() { return "response " + code + " body=" + body + " headers=" + headers; }

    public static final class Builder {

        private final OperationResponse response = new OperationResponse();

        private Builder() {
        }

        public Builder code(int code) {
            response.setCode(code);
            return this;
        }

        public Builder body(String body) {
            response.setBody(body);
            return this;
        }

        public Builder headers(String headers) {
            response.setHeaders(headers);
            return this;
        }

        public Builder description(String description) {
            response.setDescription(description);
            return this;
        }

        public Builder responseBodyMockData(MockData mockData) {
            response.setResponseBodyMockData(mockData);
            return this;
        }

        public Builder headersMockData(MockData mockData) {
            response.setHeadersMockData(mockData);
            return this;
        }

        public OperationResponse build() {
            return response;
        }
    }
}
