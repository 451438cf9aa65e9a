/*
 * Serves GET /hello/{name} with one greeting. The constructor declares the name and greeting
 * string inputs and an output model, message, that holds text. invokeService fills that text from
 * whichever inputs arrived. Missing or null inputs keep the defaults, so a call with no inputs
 * gives "Hello, world!".
 */
package example;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.builder.GloopStringBuilder;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.List;

/** Greets a name: {"message": {"text": "Hello, Ada!"}}; the greeting word may be given too. */
public class HelloService extends io.toro.gloop.service.AbstractGloopService {

    public HelloService() {
        setInput(GloopModelBuilder.New("input")
                .property(GloopStringBuilder.New("name"))
                .property(GloopStringBuilder.New("greeting"))
                .build());
        setOutput(GloopModelBuilder.New("output")
                .property(GloopModelBuilder.New("message").property(GloopStringBuilder.New("text")).build())
                .build());
        setPaths(List.of("/hello/{name}"));
        setMethods("GET");
    }

    @Override
    public GloopModel invokeService(GloopExecutionContext context) {
        // These defaults stay when the matching input is absent or null. For example, name=Ada
        // alone gives "Hello, Ada!".
        String name = "world";
        String greeting = "Hello";
        // Inputs are matched by name, so an input with any other name has no effect.
        for (GloopObject input : context.getGloopProperties()) {
            if (input.getValue() == null) continue;
            if (input.getName().equals("name")) name = input.getValue().toString();
            if (input.getName().equals("greeting")) greeting = input.getValue().toString();
        }
        GloopModel output = buildOutputModel();
        ((GloopModel) output.get("message")).put("text", greeting + ", " + name + "!");
        // A responseCode child of 200 is added beside message, outside the properties the
        // constructor declares for the output.
        output.addChild(new GloopInteger("responseCode", 200));
        return output;
    }
}
