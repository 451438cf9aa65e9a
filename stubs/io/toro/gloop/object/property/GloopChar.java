// Stand-in for the engine's property types (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.property;

public class GloopChar extends GloopObject<Character> {

    public GloopChar(String name) { super(name); }

    @Override
    Object convert(Object raw) {
        if (raw instanceof Character) return raw;
        String text = raw.toString();
        return text.isEmpty() ? null : text.charAt(0);
    }
}
