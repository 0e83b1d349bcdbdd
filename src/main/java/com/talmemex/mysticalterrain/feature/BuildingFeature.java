package com.talmemex.mysticalterrain.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

/**
 * A building as a registered feature. It only carries its configuration, which
 * BuildingStructure and LairPlacer read.
 */
public class BuildingFeature extends Feature<BuildingConfiguration> {

    private final BuildingConfiguration config;

    public BuildingFeature(BuildingConfiguration config) {
        super(Codec.unit(config));
        this.config = config;
    }

    public BuildingConfiguration config() {
        return config;
    }

    /** Places nothing on its own: BuildingStructure's piece places the building. */
    @Override
    public boolean place(FeaturePlaceContext<BuildingConfiguration> context) {
        return false;
    }

}
