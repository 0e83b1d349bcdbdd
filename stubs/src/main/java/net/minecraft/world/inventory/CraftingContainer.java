// Stand-in for Minecraft's CraftingContainer (not served here): the crafting grid, handed to a recipe to assemble.
package net.minecraft.world.inventory;

/**
 * Empty; Minecraft's extends Container.
 */
public interface CraftingContainer {
}
