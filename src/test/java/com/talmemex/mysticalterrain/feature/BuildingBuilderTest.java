/*
 * Checks that the same params build an equal blueprint each time and that changing only the seed
 * changes the parts. It also pins the height and two cells of the shell for one set of params.
 */
package com.talmemex.mysticalterrain.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.talmemex.mysticalterrain.building.Blueprint;
import com.talmemex.mysticalterrain.building.BuildingBuilder;
import com.talmemex.mysticalterrain.building.BuildingParams;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class BuildingBuilderTest {
    @Test
    void sameParamsGiveTheSameBlueprint() {
        Blueprint plan = BuildingBuilder.build(new BuildingParams(42L, 8, 3));
        // Equal blueprints show that building draws no randomness beyond the seed.
        assertEquals(plan, BuildingBuilder.build(new BuildingParams(42L, 8, 3)));
        // Only the seed differs: the windows move, the shell stays.
        Blueprint other = BuildingBuilder.build(new BuildingParams(43L, 8, 3));
        assertNotEquals(plan.parts(), other.parts());
        assertEquals(13, plan.height());
        // One interior cell just above the floor and one wall cell, pinned for params (42, 8, 3).
        assertEquals(Blueprint.Part.INTERIOR, plan.parts().get(new BlockPos(0, 1, -8)));
        assertEquals(Blueprint.Part.WALL, plan.parts().get(new BlockPos(8, 6, 8)));
    }
}
