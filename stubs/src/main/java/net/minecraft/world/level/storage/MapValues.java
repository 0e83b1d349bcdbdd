// Stand-in helper (no Minecraft counterpart): the map that backs ValueOutput and ValueInput, for save then load.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class MapValues implements ValueOutput, ValueInput {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        values.put(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putIntArray(String key, int[] value) {
        values.put(key, value.clone());
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        // The codec is ignored and the object itself is kept, whereas Minecraft's ValueOutput
        // encodes the value through the codec.
        values.put(key, value);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return values.get(key) instanceof Number n ? n.intValue() : fallback;
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return values.get(key) instanceof Number n ? n.longValue() : fallback;
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return values.get(key) instanceof Number n ? n.floatValue() : fallback;
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return values.get(key) instanceof Boolean b ? b : fallback;
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return values.get(key) instanceof Number n ? n.doubleValue() : fallback;
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String s ? s : fallback;
    }

    @Override
    public Optional<int[]> getIntArray(String key) {
        return values.get(key) instanceof int[] a ? Optional.of(a.clone()) : Optional.empty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<T> read(String key, Codec<T> codec) {
        // The codec is skipped here too: the stored object comes back through an unchecked cast.
        return Optional.ofNullable((T) values.get(key));
    }
}
