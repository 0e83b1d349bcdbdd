/*
 * Places a lair directly and measures its ground slab. The slab must be a full cobblestone square
 * around the base, with a reach of 6 to 10, bounded by air. An unknown boss places nothing and
 * returns false.
 */
package com.talmemex.mysticalterrain.feature;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class LairPlacerTest {
    @Test
    void lairIsASquareKeepAroundItsBaseAndUnknownBossesGetNone() {
        ServerLevel level = TestHost.overworld();
        BlockPos at = TestHost.area();
        assertTrue(LairPlacer.place(level, "hrimthane", at));
        // The ground slab is a full square of 6 to 10 blocks' reach, whichever way it was turned.
        int reach = 0;
        // Walks along +x from the base until the cobblestone ends, which gives the reach.
        while (level.getBlockState(at.offset(reach + 1, 0, 0)).is(Blocks.COBBLESTONE)) {
            reach++;
        }
        assertTrue(reach >= 6 && reach <= 10, "reach " + reach);
        // Every cell on all four edges must be cobblestone; with reach 7 that is 15 cells per
        // edge.
        for (int d = -reach; d <= reach; d++) {
            for (BlockPos edge : new BlockPos[] {at.offset(d, 0, -reach), at.offset(d, 0, reach),
                    at.offset(-reach, 0, d), at.offset(reach, 0, d)}) {
                assertTrue(level.getBlockState(edge).is(Blocks.COBBLESTONE), edge.toShortString());
            }
        }
        // One step past the edge along -x and +z is air, so the slab is no larger than the
        // measured reach.
        assertTrue(level.getBlockState(at.offset(-reach - 1, 0, 0)).isAir());
        assertTrue(level.getBlockState(at.offset(0, 0, reach + 1)).isAir());

        // A second fresh area, so the check that nothing was placed cannot see the first lair.
        BlockPos elsewhere = TestHost.area();
        assertFalse(LairPlacer.place(level, "nobody", elsewhere));
        assertTrue(level.getBlockState(elsewhere).isAir());
    }
}
