// Stand-in for Minecraft's BiomeSource (not served here): one biome everywhere.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public class BiomeSource {
    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    public BiomeResolver createUncachedResolver(RandomState randomState) {
        // The random state is ignored and every position gives the one biome, unlike Minecraft,
        // which samples the climate through it.
        return (x, y, z) -> biome;
    }
}
