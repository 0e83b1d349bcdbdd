/*
 * Walks the ritual from empty pedestals to a risen dragon on the shared End. It checks the
 * pedestal positions, that eyes are taken and shown on the block, and the 80-tick delay before the
 * dragon appears. It then checks that the crystals are rebuilt and the pedestals emptied, that
 * eyes are refused while a dragon lives, and how the fight handles a dragon that is discarded
 * rather than killed.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.mixin.EnderDragonFightAccessor;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.dimension.end.EnderDragonFight;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DragonRitualTest {
    @AfterEach
    void clear() {
        DragonArena.clear();
    }

    @Test
    void fourEyesOnThePedestalsRaiseTheDragonAndRebuildTheCrystals() {
        ServerLevel end = DragonArena.end();
        EnderDragonFight fight = end.getDragonFight();
        ServerPlayer player = DragonArena.player("Ritualist", 4.5, 64, 4.5);
        List<BlockPos> pedestals = DragonArena.pedestals();
        // The four pedestals stand 9 blocks from the origin along each axis.
        assertEquals(Set.of("9,0", "-9,0", "0,9", "0,-9"),
                pedestals.stream().map(p -> p.getX() + "," + p.getZ()).collect(Collectors.toSet()));
        // The crystals are broken first, so the later check that no spike is empty shows that the
        // ritual rebuilt them.
        DragonArena.crystals().forEach(c -> c.hurtServer(end, player.damageSources().playerAttack(player), 1));

        for (int i = 0; i < 4; i++) {
            ItemStack eye = DragonArena.eye();
            // Each eye succeeds, uses up its one-item stack and sets the pedestal's EYE property.
            assertEquals(InteractionResult.SUCCESS, DragonArena.use(player, eye, pedestals.get(i)));
            assertTrue(eye.isEmpty());
            assertTrue(end.getBlockState(pedestals.get(i)).getValue(VoidPedestalBlock.EYE));
        }
        // 79 ticks after the fourth eye there is no dragon. The 80th tick brings one, tied to the
        // End's existing fight and in its summoning state.
        TestHost.tick(79);
        assertTrue(end.getDragons().isEmpty());
        TestHost.tick(1);
        EnderDragon dragon = end.getDragons().get(0);
        assertSame(fight, dragon.getDragonFight());
        assertTrue(((DragonReworkHolder) dragon).mysticalterrain$rework().summoning());

        // 180 ticks more make 260 in all: every spike has its crystal again, and all four
        // pedestals have lost their eyes.
        TestHost.tick(180);
        assertTrue(DragonFx.emptySpikes(end).isEmpty());
        for (BlockPos at : pedestals) {
            assertFalse(end.getBlockState(at).getValue(VoidPedestalBlock.EYE));
        }
        // While the dragon lives an eye is refused and kept.
        ItemStack eye = DragonArena.eye();
        assertEquals(InteractionResult.FAIL, DragonArena.use(player, eye, pedestals.get(0)));
        assertEquals(1, eye.getCount());
        assertFalse(end.getBlockState(pedestals.get(0)).getValue(VoidPedestalBlock.EYE));

        // Once it is gone (not killed), the fight looks for a dragon every tick, but its gate stays shut and its
        // empty bar is hidden.
        dragon.discard();
        TestHost.tick(2);
        assertTrue(end.getDragons().isEmpty());
        // dragonEvent is the fight's boss bar, read through the mixin accessor.
        assertFalse(((EnderDragonFightAccessor) fight).mysticalterrain$dragonEvent().isVisible());
    }
}
