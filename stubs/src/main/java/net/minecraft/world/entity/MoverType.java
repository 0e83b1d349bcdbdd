// Stand-in for Minecraft's MoverType (not served here): who moves an entity.
package net.minecraft.world.entity;

public enum MoverType {
    /**
     * Lacks Minecraft's PISTON, SHULKER_BOX and SHULKER movers.
     */
    SELF, PLAYER
}
