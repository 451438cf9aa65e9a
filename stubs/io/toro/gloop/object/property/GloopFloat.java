// Stand-in for the engine's property types (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.property;

public class GloopFloat extends GloopNumber<Float> {

    public GloopFloat(String name) { super(name); }

    @Override
    Float fromNumber(Number n) { return n.floatValue(); }
}
