package net.ralsalor.item.custom;

import net.minecraft.world.item.Item;

/**
 * The common superclass of the enchanted armor pieces.
 */
public class EnchantedArmorItem extends Item {
    public EnchantedArmorItem(Item.Properties settings) {
        super(settings);
    }
}
