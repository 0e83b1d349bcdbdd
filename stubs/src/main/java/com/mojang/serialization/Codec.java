// Stand-in for DataFixerUpper's Codec (not served here): encodes a value to plain Java data (numbers, strings, maps) and back.
package com.mojang.serialization;

import java.util.Map;
import java.util.function.Function;

/**
 * Codecs here map straight to plain Java objects and throw on bad input, unlike DataFixerUpper's,
 * which return DataResult.
 */
public interface Codec<A> {
    Codec<Integer> INT = of(v -> v, o -> ((Number) o).intValue());
    Codec<Float> FLOAT = of(v -> v, o -> ((Number) o).floatValue());
    Codec<Boolean> BOOL = of(v -> v, o -> (Boolean) o);

    Object encode(A value);

    A decode(Object input);

    static <A> Codec<A> of(Function<? super A, Object> encoder, Function<Object, ? extends A> decoder) {
        return new Codec<>() {
            @Override
            public Object encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(Object input) {
                return decoder.apply(input);
            }
        };
    }

    static <A> Codec<A> unit(A value) {
        return of(v -> Map.of(), o -> value);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, false, null);
    }

    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        return MapCodec.field(name, this, true, fallback);
    }
}
