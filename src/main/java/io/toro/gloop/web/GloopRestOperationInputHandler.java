package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.object.property.GloopModel;

import org.springframework.web.context.request.NativeWebRequest;

/**
 * Each handler claims parameters through supportsParameter, by parameter type or by a reserved
 * name.
 */
public interface GloopRestOperationInputHandler {

	boolean supportsParameter(OperationParameter parameter);

	/**
	 * It is the responsibility of subclasses to set handled values in the relevant {@code GloopModel}
	 */
	void handleParameter(OperationParameter parameter, GloopModel targetModel, NativeWebRequest webRequest) throws Exception;

}
