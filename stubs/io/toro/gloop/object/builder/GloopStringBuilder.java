// Stand-in for the engine's string property builder (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopString;

public final class GloopStringBuilder {

    private final GloopString string;

    private GloopStringBuilder(String name) {
        this.string = new GloopString(name);
    }

    public static GloopStringBuilder New(String name) {
        return new GloopStringBuilder(name);
    }

    public GloopStringBuilder value(String value) {
        string.setValue(value);
        return this;
    }

    public GloopString build() {
        return string;
    }
}
