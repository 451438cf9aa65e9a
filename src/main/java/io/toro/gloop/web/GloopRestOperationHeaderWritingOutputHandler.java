package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopNumber;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopString;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Base for output handlers that write the declared header model as HTTP headers and pass the body
 * field on to doHandleResponseBody. Each property becomes headers named by its alias.
 */
abstract class GloopRestOperationHeaderWritingOutputHandler implements GloopRestOperationOutputHandler {

	final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Subclasses must implement this to handle the actual body of the response.
	 */
	abstract void doHandleResponseBody(OperationResponse schema, GloopObject field, NativeWebRequest webRequest, ModelAndViewContainer mavContainer) throws Exception;

	/**
	 * Sets response headers based on {@code field} and store them in the http response.
	 *
	 * <p>NOTE: Unsupported field types are skipped with a warning.</p>
	 */
	void doHandleResponseHeaders(OperationResponse schema, GloopModel field, NativeWebRequest webRequest) throws Exception {
		HttpServletResponse resp = webRequest.getNativeResponse(HttpServletResponse.class);
		if (resp == null) {
			// A missing servlet response is treated as a programming error, not as a request
			// failure.
			throw new AssertionError("null HttpServletResponse from: " + webRequest);
		}
		for (GloopObject header : field.getGloopProperties()) {
			String headerName = header.getAlias();
			// A collection value adds one header per element under the same name. Integers go
			// through addIntHeader, and dates go through addDateHeader as epoch milliseconds.
			// Big integers, which may not fit an int, are written in full as text below.
			if (header instanceof GloopInteger) {
				Collection<Integer> values = getValueCollection(header);
				values.forEach(v -> resp.addIntHeader(headerName, v));
			} else if (header instanceof GloopDate) {
				Collection<Date> values = getValueCollection(header);
				values.forEach(v -> resp.addDateHeader(headerName, v.getTime()));
			} else if (header instanceof GloopNumber || header instanceof GloopString || header instanceof GloopBoolean) {
				// Other numbers, strings and booleans are written in their toString form, e.g.
				// Boolean true becomes "true".
				Collection<String> values = getValueCollection(header, Object::toString);

				/*
				 * {@link HttpServletResponse#addHeader(String, String)} does not overwrite the key, so
				 * if you add duplicate keys, multiple values are stored for the same key.
				 */
				values.forEach(v -> resp.addHeader(headerName, v));
			} else {
				logger.warn("The response header model {} contains a property called {} which is a {}. "
					+ "Only Strings, Numbers, Dates and Booleans are supported. This header will not appear in the http response",
					schema.getHeaders(), headerName, header.getType());
			}
		}
	}

	@Override
	public boolean supportsResponse(OperationResponse response, int actualResponseCode, GloopModel outputModel) {
		// This handler applies only when the declared code equals the actual code.
		return response.getCode() == actualResponseCode;
	}

	@Override
	public void handleResponse(OperationResponse schema, NativeWebRequest webRequest, GloopModel outputModel, ModelAndViewContainer mavContainer) throws Exception {
		HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
		// The status is set before the null check, so a reply without an output model still
		// carries the declared code.
		response.setStatus(schema.getCode());

		if (outputModel == null) {
			return;
		}

		mavContainer.setStatus(HttpStatus.valueOf(schema.getCode()));

		// Headers go out before the body because headers added after the response is committed are
		// ignored.
		handleResponseHeaders(schema, outputModel, webRequest);
		handleResponseBody(schema, outputModel, webRequest, mavContainer);
	}

	private void handleResponseHeaders(OperationResponse response, GloopModel outputModel, NativeWebRequest webRequest) throws Exception {

		String fieldName = (response).getHeaders();
		// A null or empty header field name means the schema declares no headers.
		if (fieldName == null || fieldName.isEmpty()) {
			return;
		}

		if (!outputModel.hasProperty(fieldName)) {
			logger.warn("The response schema declares a header field of '{}', but found none in the output model", fieldName);
			return;
		}

		GloopObject field = (GloopObject) outputModel.get(fieldName);
		if (!(field instanceof GloopModel)) {
			logger.warn("Expecting a GloopModel to set output headers to '{}', but got '{}' instead", fieldName,
					field == null ? "null" : field.getClass());
			return;
		}

		doHandleResponseHeaders(response, (GloopModel) field, webRequest);
	}

	private void handleResponseBody(OperationResponse response, GloopModel outputModel, NativeWebRequest webRequest, ModelAndViewContainer mavContainer) throws Exception {

		String fieldName = response.getBody();
		// A mocked response with no body name falls back to the output property "response".
		if (fieldName == null && response instanceof MockedOperationResponse) {
			fieldName = "response";
		}

		if (fieldName == null || fieldName.isEmpty()) {
			return;
		}

		if (!outputModel.hasProperty(fieldName)) {
			logger.warn("The response schema declares a body field of '{}', but found none in the output model", fieldName);
			return;
		}

		// The presence check uses the plain name, but the object handed on is looked up under that
		// name with "$Gloop" appended.
		GloopObject field = (GloopObject) outputModel.get(fieldName + "$Gloop");
		doHandleResponseBody(response, field, webRequest, mavContainer);
	}

	private static <T> Collection<T> getValueCollection(GloopObject obj) {
		return getValueCollection(obj, o -> (T) o);
	}

	private static <T> Collection<T> getValueCollection(GloopObject obj, Function<Object, T> fn) {
		Object value = obj.getValue();
		// A null value yields no header, and a single value is wrapped as a one-element list.
		// Collection elements each go through fn.
		if (value == null) {
			return Collections.emptyList();
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().map(fn).collect(Collectors.toList());
		}
		return Collections.singletonList(fn.apply(value));
	}

}
