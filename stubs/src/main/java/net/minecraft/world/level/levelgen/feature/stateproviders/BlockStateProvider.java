// Stand-in for Minecraft's BlockStateProvider (not served here): picks block states for a feature; only its codec is used.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;

/**
 * Has no getState, which Minecraft's providers use to pick a state.
 */
public abstract class BlockStateProvider {
    public static final Codec<BlockStateProvider> DIRECT_CODEC = Codec.of(
            provider -> provider.getClass().getName(),
            input -> {
                throw new UnsupportedOperationException("Data pack loading is not served by the stand-in: " + input);
            });
}
