package com.talmemex.mysticalterrain.boss.ritual;

import com.talmemex.mysticalterrain.boss.MysticalBosses;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jspecify.annotations.Nullable;

/** Shared helpers for rituals: fixture scanning, thrown-item interception, and altar discovery. */
public final class RitualFixtures {
    /**
     * Horizontal half-width of the fixture box. Vertically the box runs 6 below to 10 above the
     * altar, so each scan covers 49 x 17 x 49 = 40,817 positions.
     */
    static final int REACH = 24;

    private RitualFixtures() {}

    /** Counts blocks of {@code block} with the given BooleanProperty true near the altar. */
    public static int count(ServerLevel level, BlockPos altar, Block block, BooleanProperty on) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(altar.offset(-REACH, -6, -REACH), altar.offset(REACH, 10, REACH))) {
            BlockState s = level.getBlockState(p);
            // The block check comes first, so getValue is only read on the given block. The caller
            // must pass a property that block actually has.
            if (s.is(block) && s.getValue(on)) {
                n++;
            }
        }
        return n;
    }

    /** Unlights all gloom braziers and discharges all rune pillars near the altar. */
    static void resetAll(ServerLevel level, BlockPos altar) {
        for (BlockPos p : BlockPos.betweenClosed(altar.offset(-REACH, -6, -REACH), altar.offset(REACH, 10, REACH))) {
            BlockState s = level.getBlockState(p);
            if (s.is(MysticalBosses.GLOOM_BRAZIER) && s.getValue(GloomBrazierBlock.LIT)) {
                level.setBlock(p, s.setValue(GloomBrazierBlock.LIT, false), 3);
            } else if (s.is(MysticalBosses.RUNE_PILLAR) && s.getValue(RunePillarBlock.CHARGED)) {
                level.setBlock(p, s.setValue(RunePillarBlock.CHARGED, false), 3);
            }
        }
    }

    /** The first ritual altar of this type found around the position, or null. */
    public static @Nullable RitualAltarBlockEntity findAltar(ServerLevel level, BlockPos near, Ritual ritual, int reach) {
        // Vertical reach is half the horizontal reach, rounded down. Reach 8 scans 17 x 9 x 17
        // blocks. The first match in iteration order wins.
        for (BlockPos p : BlockPos.betweenClosed(near.offset(-reach, -reach / 2, -reach), near.offset(reach, reach / 2, reach))) {
            if (level.getBlockState(p).getBlock() instanceof RitualAltarBlock altar && altar.ritual() == ritual
                    && level.getBlockEntity(p) instanceof RitualAltarBlockEntity be) {
                return be;
            }
        }
        return null;
    }

    /** Consumes cinder hearts thrown into lava and drowned idols thrown into water near a matching altar. */
    public static void itemTick(ItemEntity item) {
        // Runs on the server only, and only every 10th tick of the item, to limit the altar scans.
        if (!(item.level() instanceof ServerLevel level) || item.tickCount % 10 != 0) {
            return;
        }
        Ritual ritual;
        if (item.getItem().is(MysticalBosses.CINDER_HEART) && item.isInLava()) {
            ritual = Ritual.PYRAXIS;
        } else if (item.getItem().is(MysticalBosses.DROWNED_IDOL) && item.isInWater()) {
            ritual = Ritual.BOGROT;
        } else {
            return;
        }
        RitualAltarBlockEntity altar = findAltar(level, item.blockPosition(), ritual, 8);
        // The stack shrinks only when the altar accepts it, so a refused throw keeps the item. One
        // item is used per accepted throw.
        if (altar != null && altar.acceptThrown(level)) {
            item.getItem().shrink(1);
            if (item.getItem().isEmpty()) {
                item.discard();
            }
        }
    }
}
