package io.toro.gloop.web;

import io.toro.gloop.api.rest.OperationParameter;
import io.toro.gloop.object.property.GloopByteArray;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpMethod;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.util.StreamUtils;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.context.request.NativeWebRequest;

/**
 * Converts the {@link HttpServletRequest#getInputStream() request input stream} into a
 * field, based on the defined field type, and the {@linkplain HttpServletRequest#getContentType() request
 * content type}. A {@link GloopString} field receives the entire body as a single string with no further
 * processing. Model fields are converted from JSON, YAML or XML according to the content type.
 *
 */
final class GloopRestOperationBodyInputHandler extends GloopRestOperationBaseInputHandler {

    private static final Logger logger =
        LoggerFactory.getLogger(GloopRestOperationBodyInputHandler.class);

    /**
     * These methods must carry a readable body when one is sent. Other methods may omit it
     * silently.
     */
    private static final Set<HttpMethod> SUPPORTED_METHODS =
        EnumSet.of(HttpMethod.POST, HttpMethod.PUT, HttpMethod.PATCH);

    /** A non-null marker object for indicating no value was populated */
    private static final Object NO_VALUE = new Object();

    /**
     * Request attribute name used to keep track of the name of the object name for the body
     */
    static final String ATTR_BODY_NAME = "$GLOOP_BODY_NAME";

    private final List<MediaType> allSupportedMediaTypes;

    public GloopRestOperationBodyInputHandler() {
        allSupportedMediaTypes = GloopMediaType.supportedMediaTypes();
    }

    @Override
    public boolean supportsParameter(OperationParameter parameter) {
        // Parameters with a declared type belong to other handlers. An unnamed parameter is taken
        // to be the body, and "$" names are left to marker handlers.
        if (parameter.getType() != null) {
            return false;
        }
        if (parameter.getName() == null || parameter.getName().isEmpty()) {
            return true;
        }
        return !parameter.getName().startsWith("$");
    }

    @Override
    Object resolve(OperationParameter parameter, GloopObject field, NativeWebRequest webRequest)
            throws Exception {
        final HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
        final boolean noContentType;
        Optional<MediaType> selected = selectMediaType(request);
        if (!selected.isPresent()) {
            noContentType = true;
            // A request without a content type is read as octet-stream.
            selected = Optional.of(MediaType.APPLICATION_OCTET_STREAM);
        } else {
            noContentType = false;
        }
        final MediaType contentType = selected.get();

        /*
         * Read & convert the request into the body, according to the field type
         */
        Object body = NO_VALUE;
        EmptyBodyCheckingHttpInputMessage message;
        try {
            message = new EmptyBodyCheckingHttpInputMessage(new ServletServerHttpRequest(request));
            if (message.hasBody()) {
                body = readBody(field, contentType, message);
            }
        } catch (IOException e) {
            throw new HttpMessageNotReadableException("I/O error while reading request body", e);
        }
        if (body == NO_VALUE) {
            HttpMethod method = HttpMethod.resolve(request.getMethod());
            // POST, PUT or PATCH fails with 415 when either a content type was sent or a body
            // exists that could not be read. A bodiless request with no content type returns null
            // instead.
            if (SUPPORTED_METHODS.contains(method) &&
                    (!noContentType || message.hasBody())) {
                throw new HttpMediaTypeNotSupportedException(contentType, allSupportedMediaTypes);
            }
            /*
             * Do not populate, but do not flag the request as failed
             */
            return null;
        } else if (body instanceof GloopModel) {
            // The body model's name is recorded as a request attribute under ATTR_BODY_NAME.
            request.setAttribute(ATTR_BODY_NAME, ((GloopModel) body).getName());
        }
        return body;
    }

    /**
     * Read the body from the message, and return it as the appropriate model value based on the expected model field
     * type and the detected media type
     */
    private Object readBody(GloopObject field, MediaType contentType, HttpInputMessage message)
            throws IOException, HttpMediaTypeNotSupportedException {
        if ((field instanceof GloopByteArray) || (field instanceof GloopObjectObject)) {
            // The stream, or for an object a reader over it, is returned unclosed because it stays
            // open for the caller. A byte array gets the raw bytes; the reader decodes with the
            // platform default charset.
            return field instanceof GloopByteArray ? message.getBody()
                    : new BufferedReader(new InputStreamReader(message.getBody()));
        }
        try (InputStream src = message.getBody()) {
            if (field instanceof GloopString) {
                // The whole body, unchanged, in the content type's charset or else UTF-8.
                return StreamUtils.copyToString(src,
                        contentType.getCharset() != null ? contentType.getCharset() : StandardCharsets.UTF_8);
            } else if (field instanceof GloopModel) {
                if (GloopMediaType.JSON.supports(contentType)) {
                    GloopObject model = GloopObject.fromJson(src);
                    // The parsed model takes the field's name so that it replaces that field when
                    // put back into the model. The XML branch below does not rename its result.
                    model.setName(field.getName());
                    return model;
                } else if (GloopMediaType.YAML.supports(contentType)) {
                    GloopObject model = GloopObject.fromYaml(src);
                    model.setName(field.getName());
                    return model;
                } else if (GloopMediaType.XML.supports(contentType)) {
                    return GloopObject.fromXml(src);
                }
            }
            // An unrecognised field type or content type fails with 415 unless the field accepts
            // null. An undeclared field, which a model with extra properties lets through, is left
            // unset.
            if (field != null && !field.isAllowNull()) {
                throw new HttpMediaTypeNotSupportedException(contentType, allSupportedMediaTypes,
                        "Cannot convert '" + contentType + "' request body to an unknown gloop type '"
                                + field.getType() + "' named '" + field.getName() + "'");
            }
            return null;
        }
    }

    /**
     * Parse the {@link HttpServletRequest#getContentType() request content type}, or return empty if the request has
     * no content type
     */
    private Optional<MediaType> selectMediaType(HttpServletRequest request) throws Exception {
        MediaType contentType = null;
        try {
            String contentTypeValue = request.getContentType();
            // An empty content type header is treated as absent.
            if (contentTypeValue != null && !contentTypeValue.isEmpty()) {
                contentType = MediaType.parseMediaType(contentTypeValue);
                return Optional.of(contentType);
            }
            return Optional.empty();
        } catch (InvalidMediaTypeException ex) {
            // A malformed content type is reported as 415 rather than a parse error.
            throw new HttpMediaTypeNotSupportedException(ex.getMessage());
        }
    }

    /**
     * Wraps the input message with one that knows whether or not the request had a body, where a body with no
     * contents is treated the same as if there was no body.
     *
     */
    private static class EmptyBodyCheckingHttpInputMessage implements HttpInputMessage {

        private final HttpHeaders headers;
        private final InputStream body;

        EmptyBodyCheckingHttpInputMessage(HttpInputMessage inputMessage) throws IOException {
            this.headers = inputMessage.getHeaders();
            InputStream inputStream = inputMessage.getBody();
            // One byte is peeked to detect an empty body, and then restored so the converters
            // still see the whole stream.
            if (inputStream.markSupported()) {
                inputStream.mark(1);
                this.body = (inputStream.read() != -1 ? inputStream : null);
                inputStream.reset();
            } else {
                // A stream without mark support is wrapped, and the peeked byte is pushed back
                // into the wrapper.
                PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream);
                int b = pushbackInputStream.read();
                if (b == -1) {
                    this.body = null;
                } else {
                    this.body = pushbackInputStream;
                    pushbackInputStream.unread(b);
                }
            }
        }

        @Override
        public HttpHeaders getHeaders() {
            return headers;
        }

        @Override
        public InputStream getBody() {
            // An empty body still yields a readable, empty stream instead of null.
            return body != null ? body : StreamUtils.emptyInput();
        }

        boolean hasBody() {
            return body != null;
        }
    }

}
