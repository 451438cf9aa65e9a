// Stand-in for the engine's service resolver (stubs/): the engine itself can't be had here.
package io.toro.gloop.resolver;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.AbstractGloopService;

public interface GloopResolver {

    AbstractGloopService resolveService(String name) throws GloopException;
}
