/*
 * Feature settings for one kind of building, read by the pieces and placers through the feature
 * that holds them. sample draws one building's seed and sizes from the given random source in a
 * fixed order. The resulting params feed BuildingBuilder and BuildingPiece.
 */
package com.talmemex.mysticalterrain.feature;

import com.talmemex.mysticalterrain.building.BuildingParams;

import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * Where a building stands, how large it may be and which blocks it is made of.
 * {@code elevation} is only sampled for {@link Anchor#FLOOR}, as the height the search for a
 * cave floor starts from.
 */
public record BuildingConfiguration(Anchor anchor, IntProvider elevation, IntProvider reach, IntProvider storeys,
                                    BlockState wall, BlockState floor, BlockState roof) implements FeatureConfiguration {

    /** SURFACE: dry land; SEABED: the bottom of a body of water; FLOOR: a cave floor. */
    public enum Anchor {
        SURFACE, SEABED, FLOOR
    }

    /** Draws the seed first, then the reach, then the storeys. */
    public BuildingParams sample(RandomSource random) {
        // The seed comes first, so its value does not depend on what the reach or storeys
        // providers draw.
        long seed = random.nextLong();
        int size = reach.sample(random);
        // With MysticalFeatures' lair settings, this gives a reach of 6 to 10 and 2 or 3 storeys.
        return new BuildingParams(seed, size, storeys.sample(random));
    }

}
