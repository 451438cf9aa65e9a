/*
 * Resolves path parameters from Spring's URI template variables. A parameter qualifies by having
 * the PATH type or a name starting with $path_; that prefix is stripped to find the template
 * variable, so a parameter named either id or $path_id can read the {id} segment.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.api.rest.OperationParameterType;
import io.toro.gloop.object.property.GloopObject;

import java.util.Map;

import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.servlet.HandlerMapping;

final class GloopRestOperationPathInputHandler extends GloopRestOperationBaseInputHandler {

	private static final String KEY_PATH = "$path_";

	/**
	 * Handles:
	 * - any operation parameter with a type set to "path"
	 * - any operation parameter with a name that starts with $path_
	 */
	@Override
	public boolean supportsParameter(OperationParameter parameter) {
		if (parameter.getType() == OperationParameterType.PATH) {
			return true;
		}
		String paramName = parameter.getName();
		return paramName != null && paramName.startsWith(KEY_PATH);
	}

	@Override
	Object resolve(OperationParameter parameter, GloopObject field, NativeWebRequest request) {
		String paramName = parameter.getName();
		if (paramName.startsWith(KEY_PATH)) {
			// replace removes every occurrence of the prefix, not just the leading one.
			paramName = paramName.replace(KEY_PATH, "");
		}

		@SuppressWarnings("unchecked")
		Map<String, String> uriTemplateVars = (Map<String, String>) request.getAttribute(
			HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST
		);
		// Null when the handler mapping stored no variables or the name is not among them.
		return uriTemplateVars != null ? uriTemplateVars.get(paramName) : null;
	}

}
