/*
 * Unchecked, so code that raises it needs no throws clause. Both constructors pass the message,
 * and the cause where given, to RuntimeException.
 */
package io.toro.gloop.web.api;

/**
 * Unchecked failure raised when an API definition names a service, property or location that does
 * not resolve.
 */
public final class InvalidMappingException extends RuntimeException {

    public InvalidMappingException(String message) {
        super(message);
    }

    public InvalidMappingException(String message, Throwable cause) {
        super(message, cause);
    }
}
