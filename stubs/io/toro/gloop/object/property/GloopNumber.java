// Stand-in for the engine's property types (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.property;

import java.math.BigDecimal;

/** A number property with optional bounds, which are of the property's own number type. */
public abstract class GloopNumber<N extends Number> extends GloopObject<N> {

    private N min;
    private N max;

    protected GloopNumber(String name) { super(name); }

    public N getMin() { return min; }

    public void setMin(N min) { this.min = min; }

    public N getMax() { return max; }

    public void setMax(N max) { this.max = max; }

    @Override
    Object convert(Object raw) {
        if (raw instanceof Number) return fromNumber((Number) raw);
        String text = raw.toString().trim();
        return text.isEmpty() ? null : fromNumber(new BigDecimal(text));
    }

    abstract N fromNumber(Number number);
}
