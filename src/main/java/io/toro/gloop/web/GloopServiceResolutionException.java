/*
 * Unchecked error thrown when a service name cannot be turned into a service.
 */
package io.toro.gloop.web;

final class GloopServiceResolutionException extends RuntimeException {

  GloopServiceResolutionException(String message) {
    super(message);
  }

  GloopServiceResolutionException(String message, Throwable cause) {
    super(message, cause);
  }

}
