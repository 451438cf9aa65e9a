// Stand-in for the engine's property types (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.property;

/** Holds any object as it is, a GloopObject included. */
public class GloopObjectObject extends GloopObject<Object> {

    public GloopObjectObject(String name) { super(name); }

    @Override
    Object convertElement(Object element) { return element; }

    @Override
    Object convert(Object raw) { return raw; }
}
