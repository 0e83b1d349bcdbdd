/*
 * Holds the settings for a spire: block providers for the core and the shell, sampled ranges for
 * height and radius, and a hanging flag. The codec limits height to 3–128 and radius to 1–10 when
 * it decodes. A missing "hanging" field becomes false.
 */
package com.talmemex.mysticalterrain.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviders;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Parameters for a spire feature; {@code hanging} defaults to false.
 */
public record SpireConfiguration(BlockStateProvider core, BlockStateProvider shell,
                                 IntProvider height, IntProvider radius, boolean hanging) {

    public static final Codec<SpireConfiguration> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BlockStateProvider.DIRECT_CODEC.fieldOf("core").forGetter(SpireConfiguration::core),
            BlockStateProvider.DIRECT_CODEC.fieldOf("shell").forGetter(SpireConfiguration::shell),
            IntProviders.codec(3, 128).fieldOf("height").forGetter(SpireConfiguration::height),
            IntProviders.codec(1, 10).fieldOf("radius").forGetter(SpireConfiguration::radius),
            Codec.BOOL.optionalFieldOf("hanging", false).forGetter(SpireConfiguration::hanging)
    ).apply(instance, SpireConfiguration::new));

}
