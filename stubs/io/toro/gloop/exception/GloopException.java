// Stand-in for the engine's checked failure (stubs/): the engine itself can't be had here.
package io.toro.gloop.exception;

public class GloopException extends Exception {

    public GloopException(String message) {
        super(message);
    }

    public GloopException(String message, Throwable cause) {
        super(message, cause);
    }
}
