// Stand-in for Minecraft's Heightmap (not served here): only the heightmap kinds.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG,
        OCEAN_FLOOR_WG,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES
    }
}
