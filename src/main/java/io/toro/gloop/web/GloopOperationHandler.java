package io.toro.gloop.web;

import io.toro.gloop.api.Api;

import java.util.Objects;

import org.springframework.web.method.HandlerMethod;

/**
 * A wrapper for {@link HandlerMethod} that allows holding a reference to
 * the {@link Api} container.
 *
 */
final class GloopOperationHandler extends HandlerMethod {

    private final Api api;

    GloopOperationHandler(HandlerMethod handlerMethod, Api api) {
        super(handlerMethod);
        // The api is required, so getContainer never returns null.
        this.api = Objects.requireNonNull(api, "null api");
    }

    Api getContainer(){
        return api;
    }

    /**
     * Overriding the {@link HandlerMethod#createWithResolvedBean()} to skip
     * bean resolution, hence we just return this.
     *
     * @return this {@link HandlerMethod} as is
     */
    @Override
    public HandlerMethod createWithResolvedBean() {
        // The base version may build a plain HandlerMethod, which would drop the api reference.
        return this;
    }

    @Override
    public String toString() {
        // Describes the handler by its bean alone.
        return getBean().toString();
    }
}
