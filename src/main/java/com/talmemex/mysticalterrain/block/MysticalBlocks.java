/*
 * Declares two blocks through MysticalBosses.block, both without occlusion, so the faces of
 * neighbouring blocks behind them still render. The static fields do the registering, so
 * register() only forces the class to load.
 */
package com.talmemex.mysticalterrain.block;

import com.talmemex.mysticalterrain.boss.MysticalBosses;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The mod's plain blocks: the moonpetal (Lirael's offering) and the grand trees' leaves. */
public final class MysticalBlocks {
    public static final Block MOONPETAL = MysticalBosses.block("moonpetal", Block::new,
            BlockBehaviour.Properties.of().noOcclusion());
    public static final Block MYSTICAL_LEAVES = MysticalBosses.block("mystical_leaves", MysticalLeavesBlock::new,
            BlockBehaviour.Properties.of().noOcclusion());

    private MysticalBlocks() {
    }

    /** Loading the class registers the blocks. */
    public static void register() {
    }
}
