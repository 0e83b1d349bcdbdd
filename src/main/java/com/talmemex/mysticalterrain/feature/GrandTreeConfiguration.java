/*
 * Settings for one kind of grand tree. sample turns them into TreeParams whose trunk and crown fit
 * into the vertical room it is given.
 */
package com.talmemex.mysticalterrain.feature;

import com.talmemex.mysticalterrain.tree.TreeParams;

import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * A Grand Tree's settings: whether it may grow under water, its horizontal reach (the crown's
 * radius), the trunk's height range and the trunk's block. The leaves are always mystical leaves.
 */
public record GrandTreeConfiguration(boolean aquatic, int reach, IntProvider height, BlockState log) implements FeatureConfiguration {

    /**
     * {@code room} is the space from the floor to the build limit; the crown's top stays within it.
     * For example, a room of 16 caps the crown at 5 and the trunk at 11.
     */
    public TreeParams sample(RandomSource random, int reach, int room) {
        // The reach argument, not the record's reach field, caps the crown. At most a third of the
        // room goes to the crown, because the piece's box reaches height + crown above the base.
        int crown = Math.min(reach, room / 3);
        // Trunk and crown together never exceed room.
        int trunkHeight = Math.min(height.sample(random), room - crown);
        // Wider crowns get thicker trunks: a crown of 8 gets a trunk 5 blocks across.
        return new TreeParams(trunkHeight, crown / 4, crown);
    }

}
