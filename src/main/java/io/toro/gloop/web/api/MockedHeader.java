/*
 * Produces a header value for a requested name from the content held by a MockData. The base
 * forName hands that content to the subclass's serialize and reads the named property from the
 * parsed object. Subclasses parse the content as JSON, XML or YAML. Others skip parsing by
 * overriding forName: one evaluates the content as a script, one returns a random UUID, and one
 * returns the raw text. Content is re-read and re-parsed on every call; nothing is cached.
 */
package io.toro.gloop.web.api;

import io.toro.gloop.api.rest.MockData;
import io.toro.gloop.api.rest.Operation;
import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.step.StepUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public abstract class MockedHeader {

    /**
     * Never null once constructed, because the constructor rejects a null MockData.
     */
    final MockData meta;

    /**
     * @param content the mocked data
     * @return the {@code GloopObject}
     */
    abstract GloopObject serialize(String content);

    MockedHeader(MockData meta) {
        this.meta = Objects.requireNonNull(meta, "null MockData");
    }

    /**
     * @param headerName for which to look for in the mocked data;
     * @return the {@code headerName}'s value
     */
    public String forName(String headerName) {
        if (headerName == null) {
            throw new IllegalArgumentException("null headerName");
        }
        // Each call parses the content afresh in the subclass's format, and a null parse result
        // means no header, so null is returned.
        GloopObject obj = serialize(meta.getMockData());
        if (obj == null) {
            return null;
        }

        String value = null;

        // Only a model is searched by name, and a missing property leaves the result null. Any
        // other object yields its whole value whatever name is asked; for example, JSON
        // {"X-Id":"7"} asked for "X-Id" gives "7".
        if (obj instanceof GloopModel) {
            GloopModel gm = (GloopModel) obj;
            if (gm.hasProperty(headerName)) {
                // The null default keeps a property that is present but null as null rather than
                // the text "null".
                value = Objects.toString(gm.get(headerName), null);
            }
        } else {
            value = obj.getValue().toString();
        }
        return value;
    }

    static class GloovyMockedHeader extends MockedHeader {

        private final OperationResponse response;
        private final Operation operation;

        GloovyMockedHeader(MockData meta, Operation operation, OperationResponse response) {
            super(meta);
            this.response = response;
            this.operation = operation;
        }

        @Override
        GloopObject serialize(String content) {
            // unused
            return null;
        }

        @Override
        public String forName(String headerName) {
            // These three keys are the variables the mock script can refer to when computing the
            // value.
            Map<String, Object> map = new HashMap<>();
            map.put("headerName", headerName);
            map.put("operationResponse", response);
            map.put("operation", operation);
            // The mock content itself is the script source given to StepUtils.eval with the
            // bindings above; a non-null result is converted with toString, and null passes
            // through.
            Object evaluated = StepUtils.eval(map, meta.getMockData());
            if (evaluated != null) {
                return evaluated.toString();
            }
            return null;
        }
    }

    static class JsonMockedHeader extends MockedHeader {

        JsonMockedHeader(MockData meta) {
            super(meta);
        }

        @Override
        GloopObject serialize(String content) {
            return GloopObject.fromJson(content);
        }
    }

    static class RandomizedMockHeader extends MockedHeader {

        RandomizedMockHeader(MockData meta) {
            super(meta);
        }

        @Override
        GloopObject serialize(String content) {
            return null; // unused
        }


        @Override
        public String forName(String headerName) {
            // The name is ignored, so each call returns a new value even for the same header.
            return UUID.randomUUID().toString();
        }
    }

    static class TextMockedHeader extends MockedHeader {

        TextMockedHeader(MockData meta) {
            super(meta);
        }

        @Override
        GloopObject serialize(String content) {
            return null; // unused
        }

        @Override
        public String forName(String headerName) {
            // The whole mock text is the value for every header name.
            return meta.getMockData(); // unused headerName
        }
    }

    static class XmlMockedHeader extends MockedHeader {

        XmlMockedHeader(MockData meta) {
            super(meta);
        }

        @Override
        GloopObject serialize(String content) {
            return GloopObject.fromXml(content);
        }
    }

    static class YamlMockedHeader extends MockedHeader {

        YamlMockedHeader(MockData meta) {
            super(meta);
        }

        @Override
        GloopObject serialize(String content) {
            return GloopObject.fromYaml(content);
        }
    }
}
