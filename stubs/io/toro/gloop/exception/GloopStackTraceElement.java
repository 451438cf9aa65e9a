// Stand-in for the engine's service stack frame (stubs/): the engine itself can't be had here.
package io.toro.gloop.exception;

/** Names the service that was running. */
public final class GloopStackTraceElement {

    private final String serviceName;

    public GloopStackTraceElement(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String toString() {
        return "at " + serviceName;
    }
}
