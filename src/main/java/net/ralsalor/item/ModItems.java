/*
 * Registers four ralsalor items through static field initializers, each under its own ralsalor id.
 * Loading the class, which the empty register() forces, is what runs these registrations.
 */
package net.ralsalor.item;

import java.util.function.Function;

import net.ralsalor.RalsaLorMod;
import net.ralsalor.item.custom.EnchantedCobblestoneArmorItem;
import net.ralsalor.item.custom.EnchantedRedstoneItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/**
 * The items of the ralsalor part. ConvergenceSpawnEggItem is not registered: its entity type is not part of the code.
 */
public final class ModItems {
    /**
     * The ATV and the cobblestone armor stack to one; the other items keep the default stack size.
     */
    public static final Item ATV_ITEM = item("atv", Item::new, new Item.Properties().stacksTo(1));
    public static final Item MANYULLYN_INGOT = item("manyullyn_ingot", Item::new, new Item.Properties());
    public static final Item ENCHANTED_REDSTONE = item("enchanted_redstone", EnchantedRedstoneItem::new,
            new Item.Properties());
    public static final Item ENCHANTED_COBBLESTONE_ARMOR = item("enchanted_cobblestone_armor",
            EnchantedCobblestoneArmorItem::new, new Item.Properties().stacksTo(1));

    private ModItems() {
    }

    /** Loading the class registers the items. */
    public static void register() {
    }

    private static <T extends Item> T item(String name, Function<Item.Properties, T> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, RalsaLorMod.id(name));
        // The key goes onto the properties before the factory builds the item, and the registered
        // instance is what the field receives.
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
