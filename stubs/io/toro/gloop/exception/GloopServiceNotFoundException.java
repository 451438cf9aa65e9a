// Stand-in for the engine's unknown-service failure (stubs/): the engine itself can't be had here.
package io.toro.gloop.exception;

public class GloopServiceNotFoundException extends GloopException {

    public GloopServiceNotFoundException(String message) {
        super(message);
    }
}
