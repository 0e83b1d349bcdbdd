/*
 * Plain item that changes one thing from Item: it overrides isFoil, so every stack is drawn with
 * the glint whatever its contents.
 */
package net.ralsalor.item.custom;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class EnchantedRedstoneItem extends Item {
    public EnchantedRedstoneItem(Properties settings) {
        super(settings);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Always render the enchantment glint
        return true;
    }
}
