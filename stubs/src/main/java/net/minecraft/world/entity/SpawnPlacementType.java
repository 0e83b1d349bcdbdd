// Stand-in for Minecraft's SpawnPlacementType (not served here): a named spawn placement rule.
package net.minecraft.world.entity;

/**
 * A name-only record here; Minecraft's is an interface that checks spawn positions.
 */
public record SpawnPlacementType(String name) {
}
