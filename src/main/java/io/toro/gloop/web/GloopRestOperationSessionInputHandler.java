/*
 * Resolves session data for parameters named $session, $sessionId, $sessionCreationTime or
 * starting with $sessionAtt_. Each lookup uses the existing HTTP session only, so every value is
 * null for a request without one. $session copies all attributes into the target model field.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.NativeWebRequest;

final class GloopRestOperationSessionInputHandler extends GloopRestOperationBaseInputHandler {

	private static final String KEY_SESSION = "$session";
	private static final String KEY_SESSION_ATTRIBUTE = "$sessionAtt_";
	private static final String KEY_SESSION_ID = "$sessionId";
	private static final String KEY_SESSION_CREATION_TIME = "$sessionCreationTime";

	@Override
	public boolean supportsParameter(OperationParameter parameter) {
		String paramName = parameter.getName();
		if (paramName == null || paramName.isEmpty()) {
			return false;
		}
		return KEY_SESSION.equals(paramName)
			|| KEY_SESSION_ID.equals(paramName)
			|| KEY_SESSION_CREATION_TIME.equals(paramName)
			|| paramName.startsWith(KEY_SESSION_ATTRIBUTE);
	}

	@Override
	Object resolve(OperationParameter parameter, GloopObject field, NativeWebRequest webRequest) throws Exception {
		HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
		// Passing false never creates a session as a side effect of reading one.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		if (KEY_SESSION.equals(parameter.getName())) {
			return buildSessionModel(field, session);
		}
		if (KEY_SESSION_ID.equals(parameter.getName())) {
			return session.getId();
		}
		if (KEY_SESSION_CREATION_TIME.equals(parameter.getName())) {
			// Creation time in milliseconds since the epoch, as a long.
			return session.getCreationTime();
		}
		// Any remaining name carries the attribute prefix, e.g. $sessionAtt_user reads attribute
		// user; a missing attribute yields null.
		String paramName = parameter.getName().replace(KEY_SESSION_ATTRIBUTE, "");
		return session.getAttribute(paramName);
	}

	/**
	 * Fills the given model in place with every session attribute under its own name and returns
	 * that same instance; a field that is not a GloopModel yields null.
	 */
	private Object buildSessionModel(GloopObject field, HttpSession session) {
		if (!(field instanceof GloopModel)) {
			// only a GloopModel can hold the session attributes
			return null;
		}
		GloopModel sessionModel = (GloopModel) field;
		Enumeration<String> sessionAttributes = session.getAttributeNames();
		while (sessionAttributes.hasMoreElements()) {
			String sessionAttribute = sessionAttributes.nextElement();
			sessionModel.put(sessionAttribute, session.getAttribute(sessionAttribute));
		}
		return sessionModel;
	}
}
