// Stand-in for Minecraft's ValueInput (not served here): named values read on load (see MapValues).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

public interface ValueInput {
    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    boolean getBooleanOr(String key, boolean fallback);

    double getDoubleOr(String key, double fallback);

    String getStringOr(String key, String fallback);

    Optional<int[]> getIntArray(String key);

    <T> Optional<T> read(String key, Codec<T> codec);
}
