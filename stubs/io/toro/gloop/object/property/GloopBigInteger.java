// Stand-in for the engine's property types (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.property;

public class GloopBigInteger extends GloopNumber<java.math.BigInteger> {

    public GloopBigInteger(String name) { super(name); }

    @Override
    java.math.BigInteger fromNumber(Number n) { return n instanceof java.math.BigInteger ? (java.math.BigInteger) n : new java.math.BigDecimal(n.toString()).toBigInteger(); }
}
