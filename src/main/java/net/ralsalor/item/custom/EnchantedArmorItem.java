/*
 * Base item whose isFoil answers true for every stack, so each piece draws the enchantment glint
 * even with no enchantments on it.
 */
package net.ralsalor.item.custom;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The common superclass of the enchanted armor pieces: each glints always.
 */
public class EnchantedArmorItem extends Item {
    public EnchantedArmorItem(Item.Properties settings) {
        super(settings);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
