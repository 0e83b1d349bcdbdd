/*
 * Declares a leaves block that always uses the no-ambient-sound leaves sound player, with two
 * constructors for building it from block properties.
 */
package com.talmemex.mysticalterrain.block;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class MysticalLeavesBlock extends LeavesBlock {
    public MysticalLeavesBlock(float leafParticleChance, BlockBehaviour.Properties settings) {
        super(AmbientLeavesBlockSoundPlayer.noAmbientSound(), settings);
    }

    /**
     * Chains to the two-argument constructor with a fixed chance of 0.01, so callers only need to
     * supply properties.
     */
    public MysticalLeavesBlock(BlockBehaviour.Properties settings) {
        this(0.01f, settings);
    }
}
