/*
 * Test service whose constructor declares an input model holding a text string and a times
 * integer, and an output model holding one text string; invokeService reads both inputs from the
 * context to fill that output.
 */
package io.toro.gloop.web;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.service.AbstractGloopService;

/** A SOAP operation of test-settings.yaml: upper-cases its text a number of times, and fails on "fail". */
public class UpperService extends AbstractGloopService {

    public UpperService() {
        setInput(TestServices.model("input", TestServices.string("text"), new GloopInteger("times")));
        setOutput(TestServices.model("output", TestServices.string("text")));
    }

    @Override
    public GloopModel invokeService(GloopExecutionContext context) {
        Object text = TestServices.in(context, "text");
        if ("fail".equals(text)) throw new IllegalStateException("the service failed");
        GloopModel output = buildOutputModel();
        // Text "ab" with times 2 gives "ABAB"; times 0 gives an empty string.
        output.put("text", text.toString().toUpperCase().repeat((Integer) TestServices.in(context, "times")));
        return output;
    }
}
