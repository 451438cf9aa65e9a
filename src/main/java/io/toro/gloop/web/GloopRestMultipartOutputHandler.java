/*
 * Writes a REST operation's output as a raw file download instead of a serialized body.
 * supportsResponse selects this handler only when the response's body property holds a model whose
 * reference equals the configured name. handleResponse fetches that model and converts it to a
 * MultipartFile. doHandleResponse then negotiates a content type against the Accept header, sets
 * headers and status, and streams the file bytes. It marks the request handled so Spring renders
 * no view.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationResponse;
import io.toro.gloop.object.converter.GloopObjectConverterManager;
import io.toro.gloop.object.property.GloopModel;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.multipart.MultipartFile;

final class GloopRestMultipartOutputHandler implements GloopRestOperationOutputHandler {
	/**
	 * Compared by exact string equality with the body model's reference.
	 */
	private final String qualifiedReferenceName;

	GloopRestMultipartOutputHandler(final String qualifiedReferenceName) {
		this.qualifiedReferenceName = qualifiedReferenceName;
	}

	@Override public boolean supportsResponse(final OperationResponse response, final int actualResponseCode,
			final GloopModel outputModel) {
		// The schema's body names a property of the output model, whose value is checked here.
		final Object body = outputModel.get(response.getBody());
		if (!(body instanceof GloopModel)) return false;
		return qualifiedReferenceName.equals(((GloopModel) body).getReference());
	}

	@Override public void handleResponse(final OperationResponse schema, final NativeWebRequest webRequest,
			final GloopModel outputModel, final ModelAndViewContainer mavContainer) throws Exception {
		final String name = schema.getBody();
		// Each early return leaves the container unmarked and writes nothing.
		if (name == null) return;

		final Object object = outputModel.get(name);
		if (!(object instanceof GloopModel)) return;

		final GloopModel model = (GloopModel) object;
		final MultipartFile file = GloopObjectConverterManager.convert(model, MultipartFile.class);
		// A model the converter cannot turn into a file produces no output.
		if (file == null) return;

		doHandleResponse(schema, webRequest, mavContainer, file);
	}

	void doHandleResponse(final OperationResponse schema, final NativeWebRequest webRequest,
			final ModelAndViewContainer mavContainer, final MultipartFile file)
			throws Exception {
		final HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
		final HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
		final MediaType mediaType = selectMediaType(file, request);
		response.setContentType(mediaType.toString());
		// Octet-stream responses become downloads; a file without an original name is sent as
		// "attachment; filename=unnamed".
		if (MediaType.APPLICATION_OCTET_STREAM.isCompatibleWith(mediaType)) {
			String filename = file.getOriginalFilename();
			if (filename == null) filename = "unnamed";
			response.setHeader("Content-Disposition", "attachment; filename=" + filename);
		}
		// A zero size leaves Content-Length unset instead of declaring an empty body.
		if (file.getSize() != 0) {
			response.setContentLengthLong(file.getSize());
		}
		// The status goes out with the headers, so it is set before the body commits them.
		response.setStatus(schema.getCode());
		// Try-with-resources closes both streams even if copying fails midway.
		try (final InputStream inputStream = file.getInputStream();
				final ServletOutputStream outputStream = response.getOutputStream()) {
			if (inputStream != null) {
				// Bytes are copied in 1024-byte chunks, so a 2500-byte file is written as 1024,
				// 1024 and 452.
				final byte[] buffer = new byte[1024];
				int n;
				while (-1 != (n = inputStream.read(buffer))) {
					outputStream.write(buffer, 0, n);
				}
			}
		}
		// Tells Spring MVC the response is complete, so no view or message converter runs
		// afterwards.
		mavContainer.setRequestHandled(true);
	}

	// Picks the first concrete media type that the client accepts and that is compatible with the file's type
	private MediaType selectMediaType(final MultipartFile multipartFile, final HttpServletRequest request)
			throws HttpMediaTypeNotAcceptableException {

		final MediaType producibleType = detectContentType(multipartFile);
		final List<MediaType> requestedMediaTypes = getAcceptableMediaTypes(request);
		final Set<MediaType> compatibleMediaTypes = new LinkedHashSet<>();
		for (final MediaType requestedType : requestedMediaTypes) {
			if (requestedType.isCompatibleWith(producibleType)) {
				compatibleMediaTypes.add(getMostSpecificMediaType(requestedType, producibleType));
			}
		}
		// Nothing in Accept fits the file's type, so the exception carries the file's type as the
		// only producible one.
		if (compatibleMediaTypes.isEmpty()) {
			throw new HttpMediaTypeNotAcceptableException(Collections.singletonList(producibleType));
		}
		MediaType selectedMediaType = null;
		for (final MediaType mediaType : compatibleMediaTypes) {
			if (mediaType.isConcrete()) {
				selectedMediaType = mediaType;
				break;
			}
			if (mediaType.equals(MediaType.ALL)) {
				selectedMediaType = MediaType.APPLICATION_OCTET_STREAM;
				break;
			}
		}

		if (selectedMediaType == null) {
			throw new HttpMediaTypeNotAcceptableException(Collections.singletonList(producibleType));
		}
		return selectedMediaType;
	}

	private MediaType detectContentType(final MultipartFile file) {
		final String fileType = file.getContentType();
		// A file with no declared content type is treated as application/octet-stream.
		if (fileType == null || fileType.isEmpty()) return MediaType.APPLICATION_OCTET_STREAM;
		return MediaType.parseMediaType(fileType);
	}

	private List<MediaType> getAcceptableMediaTypes(final HttpServletRequest request) {
		final String headerValues = request.getHeader("Accept");
		final List<MediaType> mediaTypes = MediaType.parseMediaTypes(headerValues);
		return mediaTypes.isEmpty() ? Collections.singletonList(MediaType.ALL) : mediaTypes;
	}

	private MediaType getMostSpecificMediaType(final MediaType acceptType, final MediaType produceType) {
		final MediaType produceTypeToUse = produceType.copyQualityValue(acceptType);
		return (MediaType.SPECIFICITY_COMPARATOR.compare(acceptType, produceTypeToUse) <= 0 ? acceptType
				: produceTypeToUse);
	}
}
