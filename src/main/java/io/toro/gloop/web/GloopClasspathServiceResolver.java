/*
 * Looks a service up by name through the global resolver provider, reporting both a missing
 * service and a GloopException as GloopServiceResolutionException.
 */
package io.toro.gloop.web;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.resolver.GloopResolverProvider;
import io.toro.gloop.service.AbstractGloopService;

/**
 * The {@link GloopServiceResolver} that resolves services in classpath.
 *
 */
final class GloopClasspathServiceResolver implements GloopServiceResolver {

    @Override
    public AbstractGloopService resolve(String name) {
        try {
            AbstractGloopService service = GloopResolverProvider.get().resolveService(name);
            if (service == null)
                throw new GloopServiceResolutionException("No service with '" + name + "' found in classpath");
            return service;
        } catch (GloopException e) {
            // Only the original message is kept in the new exception; the caught exception is not
            // passed along.
            throw new GloopServiceResolutionException(e.getMessage());
        }
    }
}
