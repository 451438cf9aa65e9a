// Stand-in for the engine's script step support (stubs/): the engine itself can't be had here.
package io.toro.gloop.service.step;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.Map;

public final class StepUtils {

    private StepUtils() {
    }

    /** Evaluates a Groovy script with the given bindings and answers its result. */
    public static Object eval(Map bindings, String script) {
        return new GroovyShell(new Binding(bindings)).evaluate(script);
    }
}
