// Stand-in for Minecraft's CraftingMenu (not served here): only the grid-changed step that fills the result slot (a mixin target).
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Its grid step ignores level and player; Minecraft's also looks up the recipe and sends the
 * result slot.
 */
public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int containerId) {
        super(null, containerId);
    }

    public static void slotChangedCraftingGrid(AbstractContainerMenu menu, ServerLevel level, Player player,
            CraftingContainer craftSlots, ResultContainer resultSlots, RecipeHolder<CraftingRecipe> recipe) {
        ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.value().assemble(craftSlots);
        resultSlots.setItem(0, result);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
