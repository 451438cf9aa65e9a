// Stand-in for the engine's execution context (stubs/): the engine itself can't be had here.
package io.toro.gloop.engine;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

/** A stack of variable contexts; a service reads its inputs from the top one. */
public class GloopExecutionContext {

    private final Deque<GloopModel> variableContexts = new ArrayDeque<>();

    public GloopExecutionContext() {
        this(new GloopModel("input"));
    }

    public GloopExecutionContext(GloopModel input) {
        variableContexts.push(input);
    }

    public void pushVariableContext(GloopModel variables) {
        variableContexts.push(variables);
    }

    public GloopModel popVariableContext() {
        return variableContexts.poll();
    }

    /** The properties of the top variable context; none once it is closed. */
    public LinkedList<GloopObject> getGloopProperties() {
        GloopModel top = variableContexts.peek();
        return top == null ? new LinkedList<>() : top.getGloopProperties();
    }

    public void close() {
        variableContexts.clear();
    }
}
