/*
 * Adds up whichever integer inputs arrive and returns the total as sum. The constructor declares
 * inputs a and b and the output sum, and invokeService reads the inputs back.
 */
package example;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

/** Adds two integers: a and b in, sum out. */
public class SumService extends io.toro.gloop.service.AbstractGloopService {

    public SumService() {
        setInput(GloopModelBuilder.New("input").property(new GloopInteger("a")).property(new GloopInteger("b")).build());
        setOutput(GloopModelBuilder.New("output").property(new GloopInteger("sum")).build());
    }

    @Override
    public GloopModel invokeService(GloopExecutionContext context) {
        // Each non-null input value is cast to Integer and added. So a=2 with b missing gives 2,
        // and no inputs at all give 0.
        int sum = 0;
        for (GloopObject input : context.getGloopProperties()) {
            if (input.getValue() != null) sum += (Integer) input.getValue();
        }
        GloopModel output = buildOutputModel();
        output.put("sum", sum);
        return output;
    }
}
