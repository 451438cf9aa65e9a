// Stand-in for the engine's property types (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.property;

public class GloopLong extends GloopNumber<Long> {

    public GloopLong(String name) { super(name); }

    @Override
    Long fromNumber(Number n) { return n.longValue(); }
}
