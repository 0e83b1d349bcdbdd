/*
 * Registered as a feature only to hold a GrandTreeConfiguration. GrandTreePiece looks it up by
 * registry id to get the configuration back when a saved piece loads.
 */
package com.talmemex.mysticalterrain.feature;

import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * A Grand Tree as a registered feature. It only carries its configuration, which
 * GrandTreeStructure reads.
 */
public class GrandTreeFeature extends Feature<GrandTreeConfiguration> {

    private final GrandTreeConfiguration config;

    public GrandTreeFeature(GrandTreeConfiguration config) {
        this.config = config;
    }

    public GrandTreeConfiguration config() {
        return config;
    }

}
