// Stand-in for Mojang DataFixerUpper (not served): a codec of the fields of a map (plain: nothing is encoded here).
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {

    /**
     * Decodes and encodes nothing, unlike DataFixerUpper, whose unit codec decodes to the supplied
     * value.
     */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public String toString() { return "UnitMapCodec[" + value.get() + "]"; }
        };
    }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }
}
