// Stand-in for Minecraft's IntProviders (not served here): a codec for a constant or a uniform range, within bounds.
package net.minecraft.util.valueproviders;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;


public final class IntProviders {
    private IntProviders() {
    }

    public static Codec<IntProvider> codec(int min, int max) {
        return Codec.of(p -> {
            if (p.getMinValue() == p.getMaxValue()) {
                return p.getMinValue();
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("min_inclusive", p.getMinValue());
            out.put("max_inclusive", p.getMaxValue());
            return out;
        }, o -> {
            IntProvider p = o instanceof Number n ? range(n.intValue(), n.intValue())
                    : range(((Number) ((Map<?, ?>) o).get("min_inclusive")).intValue(),
                            ((Number) ((Map<?, ?>) o).get("max_inclusive")).intValue());
            if (p.getMinValue() < min || p.getMaxValue() > max) {
                // Throws here, where Minecraft's range-checked codec returns an error result
                // instead.
                throw new IllegalArgumentException("Value provider out of range [" + min + ", " + max + "]");
            }
            return p;
        });
    }

    private static IntProvider range(int lo, int hi) {
        return lo == hi ? ConstantInt.of(lo) : UniformInt.of(lo, hi);
    }
}
