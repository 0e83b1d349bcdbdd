/*
 * Turns a Blueprint into blocks. For each part it rotates the x/z offset by the seed's quarter
 * turns and skips positions outside the given box. It maps the part to the configuration's wall,
 * floor or roof state, or to air or water inside, and sets the block.
 */
package com.talmemex.mysticalterrain.feature;

import com.talmemex.mysticalterrain.building.Blueprint;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Writes a blueprint's blocks into the level around a base position.
 */
public final class BuildingPlacer {

    private BuildingPlacer() {
    }

    /**
     * Places the blueprint turned a quarter turn 0 to 3 times around {@code at}, as the seed
     * chooses. Positions outside {@code bounds} are skipped, so a structure piece can place
     * itself one chunk at a time.
     */
    public static void place(WorldGenLevel level, BuildingConfiguration config, Blueprint blueprint, BlockPos at,
                             long seed, BoundingBox bounds) {
        // floorMod keeps negative seeds in 0..3. A seed of -3 gives 1 turn, where % would give -3
        // and the loop would not run.
        int turns = (int) Math.floorMod(seed, 4L);
        // A seabed building stays flooded inside instead of holding an air pocket.
        BlockState interior = (config.anchor() == BuildingConfiguration.Anchor.SEABED ? Blocks.WATER : Blocks.AIR)
                .defaultBlockState();
        for (Map.Entry<BlockPos, Blueprint.Part> entry : blueprint.parts().entrySet()) {
            int dx = entry.getKey().getX();
            int dz = entry.getKey().getZ();
            // Each pass maps (x, z) to (-z, x): (3, 0) becomes (0, 3) after one turn and (-3, 0)
            // after two. The door at (0, -reach) turns too, so it can face any side.
            for (int i = 0; i < turns; i++) {
                int x = dx;
                dx = -dz;
                dz = x;
            }
            // Height is never rotated.
            BlockPos pos = at.offset(dx, entry.getKey().getY(), dz);
            if (!bounds.isInside(pos)) {
                continue;
            }
            BlockState state = switch (entry.getValue()) {
                case WALL -> config.wall();
                case FLOOR -> config.floor();
                case ROOF -> config.roof();
                case INTERIOR -> interior;
            };
            // Flag 2: tell clients, without neighbour updates, as world generation does.
            level.setBlock(pos, state, 2);
        }
    }

}
