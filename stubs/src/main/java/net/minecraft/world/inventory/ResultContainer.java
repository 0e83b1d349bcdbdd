// Stand-in for Minecraft's ResultContainer (not served here): the single crafting result slot.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class ResultContainer {
    private ItemStack result = ItemStack.EMPTY;

    /**
     * Minecraft treats any index as slot 0.
     */
    public ItemStack getItem(int slot) {
        return slot == 0 ? result : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot == 0) {
            result = stack;
        }
    }
}
