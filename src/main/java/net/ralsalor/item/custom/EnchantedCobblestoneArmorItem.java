/*
 * Armor item that inherits all behavior from EnchantedArmorItem unchanged.
 */
package net.ralsalor.item.custom;

import net.minecraft.world.item.Item;

public class EnchantedCobblestoneArmorItem extends EnchantedArmorItem {
    public EnchantedCobblestoneArmorItem(Item.Properties settings) {
        super(settings);
    }
}
