// Stand-in for Minecraft's Rarity (not served here): the item rarity tiers.
package net.minecraft.world.item;

/**
 * Lacks Minecraft's UNCOMMON.
 */
public enum Rarity {
    COMMON, RARE, EPIC
}
