/*
 * Writes an output value that is not a model straight into the HTTP body through Spring message
 * converters, for URLs that return text, images and the like. supportsResponse accepts a response
 * only when the schema's body field holds a non-null value that is not a GloopModel.
 * handleResponse then negotiates a media type by crossing the request's acceptable types with what
 * the converters can produce for the value's class, sets content type and status, and writes with
 * the first converter that accepts that pair. The set of media types gathered at construction
 * decides how producible types are found and fills error messages.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.object.property.GloopModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.converter.GenericHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.util.CollectionUtils;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Handler for "response" types of output, i.e. when a URL returns an image, some text, etc.
 */
final class GloopRestOperationNonModelOutputHandler implements GloopRestOperationOutputHandler {

	private static final Logger logger = LoggerFactory.getLogger(GloopRestOperationNonModelOutputHandler.class);

	private final ContentNegotiationManager contentNegotiationManager;

	private final List<HttpMessageConverter<?>> messageConverters;

	private static final MediaType MEDIA_TYPE_APPLICATION = new MediaType("application");

	private Set<MediaType> allSupportedMediaTypes;

	GloopRestOperationNonModelOutputHandler(ContentNegotiationManager contentNegotiationManager,
											List<HttpMessageConverter<?>> messageConverters) {
		this.contentNegotiationManager = contentNegotiationManager;
		this.messageConverters = messageConverters;
		Set<MediaType> acceptable = new LinkedHashSet<>();
		for (HttpMessageConverter messageConverter : messageConverters) {
			acceptable.addAll(messageConverter.getSupportedMediaTypes());
		}
		this.allSupportedMediaTypes = acceptable;
	}

	/**
	 * Replacing this set changes only the producible-type fallback and error messages; which
	 * converter writes is still decided by messageConverters.
	 */
	void setAllSupportedMediaTypes(Set<MediaType> allSupportedMediaTypes) {
		this.allSupportedMediaTypes = allSupportedMediaTypes;
	}

	@Override
	public boolean supportsResponse(OperationResponse response, int actualResponseCode, GloopModel outputModel) {
		// Model outputs are not handled here, so this returns false both for a missing value and
		// for a nested GloopModel.
		Object output = outputModel.get(response.getBody());
		return output != null && !(output instanceof GloopModel);
	}

	@Override
	public void handleResponse(OperationResponse schema, NativeWebRequest webRequest, GloopModel outputModel, ModelAndViewContainer mavContainer) throws Exception {
		HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
		HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
		// The body is written directly below, so the request is marked handled and Spring MVC
		// renders no view.
		mavContainer.setRequestHandled(true);
		ServletServerHttpResponse httpResponse = new ServletServerHttpResponse(response);

		Object returnValue = outputModel.get(schema.getBody());

		// Relies on supportsResponse having returned true; a null returnValue would fail here with
		// a NullPointerException.
		MediaType mediaType = selectMediaType(request, returnValue.getClass());

		response.setContentType(mediaType.toString());
		// A schema code of -1 becomes 200 through getCodeFromSchema.
		response.setStatus(getCodeFromSchema(schema));
		// Converter order matters: the first converter that can write this class with the chosen
		// type wins and the rest are ignored; flush commits the written body.
		for (HttpMessageConverter messageConverter : messageConverters) {
			if (messageConverter.canWrite(returnValue.getClass(), mediaType)) {
				messageConverter.write(returnValue, mediaType, httpResponse);
				httpResponse.flush();
				return;
			}
		}
		// Reached only when no converter accepts the class together with the negotiated media
		// type.
		throw new AssertionError("Expecting any of '"+allSupportedMediaTypes+"' but got '"+mediaType+"'.");
	}

	MediaType selectMediaType(HttpServletRequest request, Class<?> returnType) throws Exception {
		List<MediaType> requestedMediaTypes = getAcceptableMediaTypes(request);
		Set<MediaType> producibleMediaTypes = getProducibleMediaTypes(request, returnType, returnType);
		// Empty only when no converter can write the class and the request carries no
		// producible-types attribute.
		if (producibleMediaTypes.isEmpty()) {
			throw new IllegalArgumentException(
					"No converter found for return value of type: " + returnType);
		}
		Set<MediaType> compatibleMediaTypes = new LinkedHashSet<MediaType>();
		for (MediaType requestedType : requestedMediaTypes) {
			for (MediaType producibleType : producibleMediaTypes) {
				if (requestedType.isCompatibleWith(producibleType)) {
					// Keeps the narrower of the two types, carrying the requested quality value,
					// so sorting below honours the client's q preferences.
					compatibleMediaTypes.add(getMoreSpecificMediaType(requestedType, producibleType));
				}
			}
		}
		if (compatibleMediaTypes.isEmpty()) {
			// No overlap between what the client accepts and what can be produced is reported as
			// not acceptable, listing the producible types.
			throw new HttpMediaTypeNotAcceptableException(new ArrayList<MediaType>(producibleMediaTypes));
		}
		List<MediaType> mediaTypes = new ArrayList<MediaType>(compatibleMediaTypes);
		// Sorted most specific and highest quality first, so the loop below takes the best
		// concrete candidate.
		MediaType.sortBySpecificityAndQuality(mediaTypes);

		MediaType selectedMediaType = null;
		for (MediaType mediaType : mediaTypes) {
			if (mediaType.isConcrete()) {
				selectedMediaType = mediaType;
				break;
			}
			else if (mediaType.equals(MediaType.ALL) || mediaType.equals(MEDIA_TYPE_APPLICATION)) {
				selectedMediaType = MediaType.APPLICATION_OCTET_STREAM;
				break;
			}
		}

		if (selectedMediaType == null) {
			throw new HttpMediaTypeNotAcceptableException(new ArrayList<>(allSupportedMediaTypes));
		}
		return selectedMediaType;
	}

	private MediaType getMoreSpecificMediaType(MediaType requestedType, MediaType supportedType) {
		MediaType produceTypeToUse = supportedType.copyQualityValue(requestedType);
		return (MediaType.SPECIFICITY_COMPARATOR.compare(requestedType, produceTypeToUse) <= 0 ?
				requestedType : produceTypeToUse);
	}

	@SuppressWarnings("unchecked")
	protected Set<MediaType> getProducibleMediaTypes(
			HttpServletRequest request, Class<?> valueClass, Type declaredType) {

		// A producible set stored on the request by the handler mapping takes priority and is
		// copied as it stands.
		Set<MediaType> mediaTypes =
				(Set<MediaType>) request.getAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE);
		if (!CollectionUtils.isEmpty(mediaTypes)) {
			return new LinkedHashSet<>(mediaTypes);
		}
		else if (!allSupportedMediaTypes.isEmpty()) {
			Set<MediaType> result = new LinkedHashSet<>();
			for (HttpMessageConverter<?> converter : messageConverters) {
				if (converter instanceof GenericHttpMessageConverter && declaredType != null) {
					if (((GenericHttpMessageConverter<?>) converter).canWrite(declaredType, valueClass, null)) {
						result.addAll(converter.getSupportedMediaTypes());
					}
				}
				else if (converter.canWrite(valueClass, null)) {
					result.addAll(converter.getSupportedMediaTypes());
				}
			}
			return result;
		}
		else {
			// With no converter media types at all, anything is reported producible and
			// negotiation continues.
			return Collections.singleton(MediaType.ALL);
		}
	}

	private List<MediaType> getAcceptableMediaTypes(HttpServletRequest request)
			throws HttpMediaTypeNotAcceptableException {

		List<MediaType> mediaTypes = this.contentNegotiationManager.resolveMediaTypes(new ServletWebRequest(request));
		return mediaTypes.isEmpty() ? Collections.singletonList(MediaType.ALL) : mediaTypes;
	}

	private int getCodeFromSchema(OperationResponse schema) {
		int code = schema.getCode();
		// A code of -1 is replaced by 200 with a warning; any other value passes through
		// unchanged.
		if (code == -1) {
			logger.warn("Using default response code of '200'.");
			return HttpServletResponse.SC_OK;
		}
		return code;
	}
}
