/*
 * Tests offerings thrown into a one-block pool of fluid near their ritual altar. On the item's
 * tenth tick, the right item in the right fluid and within reach starts the summoning (stage 6)
 * and uses one item from the stack. A busy altar, the wrong fluid, the wrong item, or a pool nine
 * blocks away start nothing and leave the stacks whole. The level is ticked by hand, and the
 * altar's STAGE value is what the tests watch.
 */
package com.talmemex.mysticalterrain.boss.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.boss.MysticalBosses;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Offerings thrown into a fluid near their altar, seen by the item's tick through ItemEntityMixin. */
class ThrownOfferingTest {
    private final ServerLevel level = TestHost.overworld();
    private final BlockPos altar = TestHost.area();

    private void place(BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** A stack dropped into a pool of the given fluid at the offset from the altar, added to the level. */
    private ItemEntity throwInto(Block fluid, int dx, Item item, int count) {
        // The pool lies dx blocks along x from the altar, on the altar's own row; the fluid
        // replaces whatever block was there.
        BlockPos pool = altar.offset(dx, 0, 0);
        place(pool, fluid);
        // The item spawns at the pool's centre, so it sits in the fluid from its first tick.
        ItemEntity thrown = new ItemEntity(level, pool.getX() + 0.5, pool.getY() + 0.5, pool.getZ() + 0.5,
                new ItemStack(item, count));
        level.addFreshEntity(thrown);
        return thrown;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tick();
        }
    }

    private int stage() {
        return level.getBlockState(altar).getValue(RitualAltarBlock.STAGE);
    }

    @Test
    void aCinderHeartInLavaStartsPyraxisOnTheItemsTenthTick() {
        place(altar, MysticalBosses.ALTARS.get(Ritual.PYRAXIS));
        ItemEntity heart = throwInto(Blocks.LAVA, 3, MysticalBosses.CINDER_HEART, 1);
        // Nothing happens for nine ticks; the tenth tick turns the offering into stage 6.
        tick(9);
        assertEquals(0, stage());
        tick(1);
        assertEquals(6, stage());
        // The heart's only item was used, so the entity is gone.
        assertTrue(heart.isRemoved());
    }

    @Test
    void aDrownedIdolInWaterStartsBogrotUsingOneOfTheStack() {
        place(altar, MysticalBosses.ALTARS.get(Ritual.BOGROT));
        ItemEntity idols = throwInto(Blocks.WATER, -3, MysticalBosses.DROWNED_IDOL, 2);
        tick(10);
        assertEquals(6, stage());
        // Only one idol of the two is taken; the entity stays with the remaining one.
        assertFalse(idols.isRemoved());
        assertEquals(1, idols.getItem().getCount());
        // Ten ticks later the item is checked again, but the altar is already summoning.
        tick(10);
        assertEquals(1, idols.getItem().getCount(), "a busy altar refuses the throw and the item keeps its stack");
    }

    @Test
    void offeringsInTheWrongFluidOrOutOfReachStartNothing() {
        place(altar, MysticalBosses.ALTARS.get(Ritual.PYRAXIS));
        ItemEntity wet = throwInto(Blocks.WATER, 3, MysticalBosses.CINDER_HEART, 1);
        // The same item in lava nine blocks away is out of reach, while three blocks counts as
        // near.
        ItemEntity far = throwInto(Blocks.LAVA, 9, MysticalBosses.CINDER_HEART, 1);
        // The idol belongs to another ritual, so lava near the Pyraxis altar does nothing with it.
        ItemEntity idol = throwInto(Blocks.LAVA, -3, MysticalBosses.DROWNED_IDOL, 1);
        tick(20);
        assertEquals(0, stage());
        for (ItemEntity item : new ItemEntity[] {wet, far, idol}) {
            assertFalse(item.isRemoved());
            assertEquals(1, item.getItem().getCount());
        }
    }
}
