// Stand-in for Minecraft's Items (not served here): the few vanilla items the mod names, registered by id.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item.Properties().durability(64));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item.Properties());
    /**
     * Mace keeps only durability and rarity; Minecraft's also has attack attributes, tool rules
     * and repair material.
     */
    public static final Item MACE = register("mace", new Item.Properties().durability(500).rarity(Rarity.EPIC));
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties().rarity(Rarity.RARE));

    private Items() {
    }

    private static Item register(String name, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
    }
}
