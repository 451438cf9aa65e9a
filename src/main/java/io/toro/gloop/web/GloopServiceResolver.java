/*
 * Single-method lookup from a service name to its service.
 */
package io.toro.gloop.web;

import io.toro.gloop.service.AbstractGloopService;

@FunctionalInterface
interface GloopServiceResolver {

  AbstractGloopService resolve(String serviceName);

}
