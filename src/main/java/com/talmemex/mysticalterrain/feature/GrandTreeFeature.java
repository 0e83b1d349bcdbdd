package com.talmemex.mysticalterrain.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

/**
 * A Grand Tree as a registered feature. It only carries its configuration, which
 * GrandTreeStructure reads.
 */
public class GrandTreeFeature extends Feature<GrandTreeConfiguration> {

    private final GrandTreeConfiguration config;

    public GrandTreeFeature(GrandTreeConfiguration config) {
        super(Codec.unit(config));
        this.config = config;
    }

    public GrandTreeConfiguration config() {
        return config;
    }

    /** Places nothing on its own: GrandTreeStructure's piece places the tree. */
    @Override
    public boolean place(FeaturePlaceContext<GrandTreeConfiguration> context) {
        return false;
    }

}
