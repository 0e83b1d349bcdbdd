// Stand-in for Minecraft's CompoundTag (not served here): a map of named ints, longs, strings and int arrays.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public int getIntOr(String key, int fallback) {
        // Only an Integer is read here, while Minecraft converts any numeric tag, so a long stored
        // under this key gives the fallback only in this stub.
        return values.get(key) instanceof Integer i ? i : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return values.get(key) instanceof Long l ? l : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String s ? s : fallback;
    }

    public Optional<int[]> getIntArray(String key) {
        return values.get(key) instanceof int[] a ? Optional.of(a.clone()) : Optional.empty();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
