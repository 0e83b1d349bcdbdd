// Stand-in for DataFixerUpper's MapCodec (not served here): encodes a value as named fields of a Map.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec<A> {
    public abstract A decode(Map<String, Object> input);

    public abstract void encode(A value, Map<String, Object> output);

    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    @SuppressWarnings("unchecked")
    public Codec<A> codec() {
        return Codec.of(v -> {
            Map<String, Object> out = new LinkedHashMap<>();
            encode(v, out);
            return out;
        }, o -> decode((Map<String, Object>) o));
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec, boolean optional, A fallback) {
        return new MapCodec<>() {
            @Override
            public A decode(Map<String, Object> input) {
                Object raw = input.get(name);
                if (raw == null) {
                    if (optional) {
                        return fallback;
                    }
                    // A missing required key throws here, unlike DataFixerUpper, which reports it
                    // as an error result instead of throwing.
                    throw new IllegalArgumentException("No key " + name + " in " + input);
                }
                return codec.decode(raw);
            }

            @Override
            public void encode(A value, Map<String, Object> output) {
                if (!optional || value == null || !value.equals(fallback)) {
                    output.put(name, codec.encode(value));
                }
            }
        };
    }
}
