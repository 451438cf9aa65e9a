// Stand-in for the engine's resolver provider (stubs/): the engine itself can't be had here.
package io.toro.gloop.resolver;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.exception.GloopServiceNotFoundException;
import io.toro.gloop.service.AbstractGloopService;

/**
 * Resolves a service name as the name of a class on the classpath that extends
 * AbstractGloopService, and answers a new instance of it.
 */
public final class GloopResolverProvider {

    private static final GloopResolver CLASSPATH = GloopResolverProvider::resolve;

    private GloopResolverProvider() {
    }

    public static GloopResolver get() {
        return CLASSPATH;
    }

    private static AbstractGloopService resolve(String name) throws GloopException {
        final Class<?> type;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            type = Class.forName(name, true, loader != null ? loader : GloopResolverProvider.class.getClassLoader());
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            throw new GloopServiceNotFoundException("No service named '" + name + "' found in classpath");
        }
        if (!AbstractGloopService.class.isAssignableFrom(type)) {
            throw new GloopServiceNotFoundException("'" + name + "' is not a service");
        }
        try {
            AbstractGloopService service = (AbstractGloopService) type.getDeclaredConstructor().newInstance();
            if (service.getName() == null) service.setName(name);
            return service;
        } catch (ReflectiveOperationException e) {
            throw new GloopException("Cannot create the service '" + name + "'", e);
        }
    }
}
