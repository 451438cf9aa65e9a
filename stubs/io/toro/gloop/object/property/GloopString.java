// Stand-in for the engine's property types (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.property;

public class GloopString extends GloopObject<String> {

    private Integer minLength;
    private Integer maxLength;

    public GloopString(String name) { super(name); }

    public GloopString(String name, String value) {
        super(name);
        setValue(value);
    }

    @Override
    Object convert(Object raw) { return raw.toString(); }

    public Integer getMinLength() { return minLength; }

    public void setMinLength(Integer minLength) { this.minLength = minLength; }

    public Integer getMaxLength() { return maxLength; }

    public void setMaxLength(Integer maxLength) { this.maxLength = maxLength; }
}
