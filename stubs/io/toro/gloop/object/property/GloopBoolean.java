// Stand-in for the engine's property types (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.property;

public class GloopBoolean extends GloopObject<Boolean> {

    public GloopBoolean(String name) { super(name); }

    public GloopBoolean(String name, Boolean value) {
        super(name);
        setValue(value);
    }

    @Override
    Object convert(Object raw) { return raw instanceof Boolean ? raw : Boolean.valueOf(raw.toString().trim()); }
}
