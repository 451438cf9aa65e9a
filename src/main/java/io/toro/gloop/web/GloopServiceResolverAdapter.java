/*
 * Adapts a GloopResolver to GloopServiceResolver, turning its checked GloopExceptions into
 * unchecked GloopServiceResolutionExceptions with the cause kept.
 */
package io.toro.gloop.web;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.exception.GloopServiceNotFoundException;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;

import java.util.Objects;

final class GloopServiceResolverAdapter implements GloopServiceResolver {

  private final GloopResolver resolver;

  GloopServiceResolverAdapter(GloopResolver resolver) {
    this.resolver = Objects.requireNonNull(resolver, "null resolver");
  }

  @Override
  public AbstractGloopService resolve(String name) {
    try {
      return resolver.resolveService(name);
    } catch (GloopServiceNotFoundException e) {
      throw new GloopServiceResolutionException(e.getMessage(), e);
    } catch (GloopException e) {
      throw new GloopServiceResolutionException("Could not resolve service with name: " + name, e);
    }
  }

}
