/*
 * Registered as a feature only to hold a BuildingConfiguration under a registry id. BuildingPiece
 * looks the feature up by that id when a saved piece loads.
 */
package com.talmemex.mysticalterrain.feature;

import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * A building as a registered feature. It only carries its configuration, which
 * BuildingStructure and LairPlacer read.
 */
public class BuildingFeature extends Feature<BuildingConfiguration> {

    private final BuildingConfiguration config;

    public BuildingFeature(BuildingConfiguration config) {
        this.config = config;
    }

    public BuildingConfiguration config() {
        return config;
    }

}
