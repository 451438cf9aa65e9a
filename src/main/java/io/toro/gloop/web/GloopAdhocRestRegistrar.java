/*
 * Contract for turning a service into request mappings, each handed with its REST operation to the
 * given consumer.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.Operation;
import io.toro.gloop.service.AbstractGloopService;

import java.util.function.BiConsumer;

import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

public interface GloopAdhocRestRegistrar {
  void register(AbstractGloopService service,
                BiConsumer<RequestMappingInfo, Operation> mappingConsumer);

}
