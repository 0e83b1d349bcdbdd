// Stand-in for Minecraft's ItemUseAnimation (not served here): the pose of an item held in use.
package net.minecraft.world.item;

/**
 * Minecraft's has more values.
 */
public enum ItemUseAnimation {
    NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, TRIDENT
}
