// Stand-in for Minecraft's MobCategory (not served here): spawn categories.
package net.minecraft.world.entity;

public enum MobCategory {
    /**
     * Only three of Minecraft's categories; CREATURE and the water categories are absent.
     */
    MONSTER, AMBIENT, MISC
}
