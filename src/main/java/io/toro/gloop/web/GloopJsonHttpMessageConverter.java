package io.toro.gloop.web;

import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

/**
 * The message converter class for json format.
 *
 */
public final class GloopJsonHttpMessageConverter extends GloopHttpMessageConverter {

    /**
     * Consulted on every write, so the choice can change at runtime without a new converter.
     */
    private BooleanSupplier prettyPrint;

    /**
     * Same as {@link GloopJsonHttpMessageConverter#GloopJsonHttpMessageConverter(BooleanSupplier)}
     * with prettyPrint true.
     */
    public GloopJsonHttpMessageConverter() {
        this(() -> Boolean.TRUE);
    }

    /**
     * Create an instance of {@link GloopJsonHttpMessageConverter} with the
     * given function of {@link BooleanSupplier} that determines whether to
     * pretty print the serialized json.
     *
     * @param prettyPrint supplier deciding whether to pretty print
     */
    public GloopJsonHttpMessageConverter(BooleanSupplier prettyPrint) {
        this.prettyPrint = Objects.requireNonNull(prettyPrint);
        // Only the JSON media types are registered, so this converter handles no XML or YAML.
        setSupportedMediaTypes(GloopMediaType.JSON.mediaTypes());
    }

    @Override
    protected GloopObject<?> readInternal(Class<? extends GloopObject<?>> clazz, HttpInputMessage inputMessage)
            throws IOException, HttpMessageNotReadableException {
        // The request body stream is closed once parsing ends, including when parsing throws.
        try (InputStream src = inputMessage.getBody()) {
            return GloopObject.fromJson(src);
        }
    }

    @Override
    protected void writeInternal(GloopObject<?> gloopObject, HttpOutputMessage outputMessage)
            throws IOException, HttpMessageNotWritableException {
        // Closing the writer flushes it and closes the response body stream.
        try (Writer writer = new OutputStreamWriter(outputMessage.getBody(), StandardCharsets.UTF_8)) {
            gloopObject.asJson(writer, prettyPrint.getAsBoolean(), false, false);
        }
    }
}
