// Stand-in for the engine's property types (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.property;

public class GloopDouble extends GloopNumber<Double> {

    public GloopDouble(String name) { super(name); }

    @Override
    Double fromNumber(Number n) { return n.doubleValue(); }
}
