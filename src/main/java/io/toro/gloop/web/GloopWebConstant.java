package io.toro.gloop.web;

import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopObject;

import java.util.function.Supplier;

/**
 * Provides constants, typically HTTP and RESTful related used by the web modules.
 *
 */
public final class GloopWebConstant {

    /**
     * Throws even when reached through reflection, so the class is only ever a holder of
     * constants.
     */
    private GloopWebConstant() {
        throw new AssertionError("Do not instantiate");
    }

    /**
     * Always returns a no content response indicator (HTTP code 204).
     */
    public static final Supplier<GloopObject> RESP_NO_CONTENT_SUPPLIER =
            () -> new GloopInteger("responseCode", 204);

    /**
     * Always returns an OK response indicator (HTTP code 200).
     */
    public static final Supplier<GloopObject> RESP_OK_SUPPLIER =
            () -> new GloopInteger("responseCode", 200);

    /**
     * Key signalling that the request has already been handled.
     */
    public static final String KEY_REQUEST_HANDLED = "$requestHandled";
}
