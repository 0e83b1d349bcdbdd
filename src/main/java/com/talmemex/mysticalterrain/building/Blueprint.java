/*
 * A plan handed from BuildingBuilder to BuildingPlacer, which turns each part into a block from
 * the building's configuration.
 */
package com.talmemex.mysticalterrain.building;

import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * A planned building: each part keyed by its offset from the base, the center of the ground
 * floor. Offsets stay within {@code reach} on x and z and within {@code 0..height-1} on y.
 */
public record Blueprint(int reach, int height, Map<BlockPos, Part> parts) {

    /** What fills a position; the placer picks the block for each part from the configuration. */
    public enum Part {
        /**
         * INTERIOR marks rooms and also openings such as the door and the windows.
         */
        WALL, FLOOR, ROOF, INTERIOR
    }

}
