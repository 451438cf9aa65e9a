// Stand-in for the engine's property types (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.property;

public class GloopInteger extends GloopNumber<Integer> {

    public GloopInteger(String name) { super(name); }

    public GloopInteger(String name, Integer value) {
        super(name);
        setValue(value);
    }

    @Override
    Integer fromNumber(Number n) { return n.intValue(); }
}
