package io.toro.gloop.web;

import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

/**
 * YAML flavor of a GloopHttpMessageConverter.
 *
 */
public final class GloopYamlHttpMessageConverter extends GloopHttpMessageConverter {

    /**
     * Creates a new instance.
     */
    public GloopYamlHttpMessageConverter() {
        // Only the media types listed by GloopMediaType.YAML are accepted for reading and writing.
        setSupportedMediaTypes(GloopMediaType.YAML.mediaTypes());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected GloopObject<?> readInternal(Class<? extends GloopObject<?>> clazz, HttpInputMessage inputMessage)
            throws IOException, HttpMessageNotReadableException {
        try (InputStream src = inputMessage.getBody()) {
            // The requested class is ignored; the YAML content alone determines the returned
            // object.
            return GloopObject.fromYaml(src);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeInternal(GloopObject<?> gloopObject, HttpOutputMessage outputMessage)
            throws IOException, HttpMessageNotWritableException {
        // Written in UTF-8, the charset of the supported media types. Closing the writer flushes
        // it and closes the response body.
        try (Writer writer = new OutputStreamWriter(outputMessage.getBody(), StandardCharsets.UTF_8)) {
            gloopObject.asYaml(writer);
        }
    }

}
