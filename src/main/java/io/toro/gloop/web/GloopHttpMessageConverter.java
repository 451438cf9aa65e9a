package io.toro.gloop.web;

import io.toro.gloop.object.property.GloopObject;

import org.springframework.http.converter.AbstractHttpMessageConverter;

/**
 * The base class for all {@link GloopObject} supported message converters
 * for a media type.
 *
 */
abstract class GloopHttpMessageConverter extends AbstractHttpMessageConverter<GloopObject<?>> {

    /**
     * Accepts any GloopObject subtype. Being final, subclasses differ only in media types and in
     * reading and writing.
     */
    @Override
    protected final boolean supports(Class<?> clazz) {
        return GloopObject.class.isAssignableFrom(clazz);
    }
}
