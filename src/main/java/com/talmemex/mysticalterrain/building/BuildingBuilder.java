/*
 * Gives every position in the box from -reach to reach on x and z, and from 0 to height-1 on y, a
 * part. The top layer is roof, every fourth layer inside the walls is a floor slab, and the
 * square's edges are wall with random windows. The door is cut last, over whatever the loop put
 * there, and the result goes into a Blueprint.
 */
package com.talmemex.mysticalterrain.building;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/**
 * Plans a square tower from its parameters. All randomness comes from the params' seed, so the
 * same params always give the same building.
 */
public final class BuildingBuilder {

    /** Each storey is a floor slab plus three blocks of room. */
    private static final int STOREY = 4;

    private BuildingBuilder() {
    }

    public static Blueprint build(BuildingParams params) {
        // A fresh source for each call, seeded from the params, so BuildingPiece can rebuild the
        // same plan after loading or for each chunk.
        RandomSource random = RandomSource.create(params.seed());
        int reach = params.reach();
        // One extra layer on top for the roof: 2 storeys give a height of 9.
        int height = params.storeys() * STOREY + 1;
        Map<BlockPos, Blueprint.Part> parts = new HashMap<>();
        // The loops always run in the same order, so the window draws are the same for a seed.
        for (int dy = 0; dy < height; dy++) {
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    parts.put(new BlockPos(dx, dy, dz), part(random, reach, height, dx, dy, dz));
                }
            }
        }
        // The door: two blocks high in the middle of the north wall, above the ground slab.
        parts.put(new BlockPos(0, 1, -reach), Blueprint.Part.INTERIOR);
        parts.put(new BlockPos(0, 2, -reach), Blueprint.Part.INTERIOR);
        return new Blueprint(reach, height, parts);
    }

    private static Blueprint.Part part(RandomSource random, int reach, int height, int dx, int dy, int dz) {
        // Corners have both flags set, and the other wall blocks have exactly one.
        boolean edgeX = Math.abs(dx) == reach;
        boolean edgeZ = Math.abs(dz) == reach;
        // The whole top layer is roof, the walls' tops included, so it is tested before the edges.
        if (dy == height - 1) {
            return Blueprint.Part.ROOF;
        }
        // Inside the walls, layers 0, 4, 8 and so on are floor slabs. With 2 storeys the height is
        // 9, so layers 0 and 4 are floors and layer 8 is roof.
        if (!edgeX && !edgeZ) {
            return dy % STOREY == 0 ? Blueprint.Part.FLOOR : Blueprint.Part.INTERIOR;
        }
        // One wall block in four at eye level of each storey is a window; corners never are.
        if (dy % STOREY == 2 && edgeX != edgeZ && random.nextInt(4) == 0) {
            return Blueprint.Part.INTERIOR;
        }
        return Blueprint.Part.WALL;
    }

}
