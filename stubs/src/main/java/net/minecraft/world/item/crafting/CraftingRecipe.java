// Stand-in for Minecraft's CraftingRecipe (not served here): turns a crafting grid into a result stack.
package net.minecraft.world.item.crafting;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe {
    /**
     * Minecraft's assembles from a CraftingInput.
     */
    ItemStack assemble(CraftingContainer grid);
}
