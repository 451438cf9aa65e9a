/*
 * Writes a Gloop value as the response body. The media type comes from the shared non-model
 * handler's negotiation for the value's runtime class. The first converter that can write that
 * class in that type then writes it straight to the servlet response. handleResponse lets the
 * superclass run first, and marks the request handled only after it returns.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Writes a model body through the Gloop converters, in the media type that the Accept header and
 * the operation's produces agree on (JSON when anything goes), as the non-model handler negotiates
 * it. The superclass writes the headers.
 */
final class GloopRestOperationModelOutputHandler extends GloopRestOperationHeaderWritingOutputHandler {

	/**
	 * Used here only for selectMediaType, so this handler and the non-model handler pick the same
	 * type for a request.
	 */
	private final GloopRestOperationNonModelOutputHandler negotiation;

	/**
	 * Tried in list order, and the first converter that can write wins. So when several accept a
	 * type, the earlier one takes precedence.
	 */
	private final List<HttpMessageConverter<?>> messageConverters;

	GloopRestOperationModelOutputHandler(GloopRestOperationNonModelOutputHandler negotiation,
										 List<HttpMessageConverter<?>> messageConverters) {
		this.negotiation = Objects.requireNonNull(negotiation, "null negotiation");
		this.messageConverters = messageConverters;
	}

	/**
	 * The response is complete once headers and body are written, or when the output has no body,
	 * so no view is looked up for it.
	 */
	@Override
	public void handleResponse(OperationResponse schema, NativeWebRequest webRequest, GloopModel outputModel,
			ModelAndViewContainer mavContainer) throws Exception {
		super.handleResponse(schema, webRequest, outputModel, mavContainer);
		// Reached only if the superclass returned without throwing.
		mavContainer.setRequestHandled(true);
	}

	@Override
	@SuppressWarnings("unchecked")
	void doHandleResponseBody(OperationResponse schema, GloopObject field, NativeWebRequest webRequest,
			ModelAndViewContainer mavContainer) throws Exception {
		// The runtime class of the field is passed, so the chosen type can depend on the concrete
		// value being written.
		MediaType mediaType = negotiation.selectMediaType(webRequest.getNativeRequest(HttpServletRequest.class), field.getClass());
		for (HttpMessageConverter messageConverter : messageConverters) {
			if (messageConverter.canWrite(field.getClass(), mediaType)) {
				// The native response is wrapped so the converter writes its headers and body
				// directly to the servlet output.
				messageConverter.write(field, mediaType,
						new ServletServerHttpResponse(webRequest.getNativeResponse(HttpServletResponse.class)));
				return;
			}
		}
		// No converter accepted this class in the chosen type, so the client is told which media
		// types are supported.
		throw new HttpMediaTypeNotAcceptableException(GloopMediaType.supportedMediaTypes());
	}
}
