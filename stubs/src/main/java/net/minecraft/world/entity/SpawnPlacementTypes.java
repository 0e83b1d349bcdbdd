// Stand-in for Minecraft's SpawnPlacementTypes (not served here): where natural spawns may stand.
package net.minecraft.world.entity;

public interface SpawnPlacementTypes {
    /**
     * Lacks Minecraft's IN_WATER and IN_LAVA.
     */
    SpawnPlacementType ON_GROUND = new SpawnPlacementType("on_ground");
    SpawnPlacementType NO_RESTRICTIONS = new SpawnPlacementType("no_restrictions");
}
