/*
 * Registers every arsenal's gear as items and adds a Void Essence drop to the ender dragon's loot.
 * The essence item registers as soon as the class loads, through its static field. register() must
 * then run once: it walks Arsenals.all() twice, first building one sword or axe per WeaponKit,
 * then four armor pieces per arsenal, and fills WEAPONS and ARMOR as it goes. Each item is
 * registered under a key built with MysticalTerrain.id and added to the creative tab through
 * MysticalBosses.addToTab.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;

import org.jspecify.annotations.Nullable;

/**
 * The generic gear arsenal: turns every {@code Arsenal} entry into registered weapon and
 * armor items, and adds the essence drop to the ender dragon's loot.
 */
public final class MysticGear {

    /** Dropped 8-12 at a time by the ender dragon. */
    public static final Item VOID_ESSENCE = register("ender_dragon_essence",
            new Item.Properties().rarity(Rarity.EPIC).fireResistant());

    /** Every registered weapon by id. */
    public static final Map<String, MysticWeapon> WEAPONS = new LinkedHashMap<>();

    /** Every registered armor piece by its owning boss (head/chest/legs/boots). */
    public static final Map<String, List<MysticArmor>> ARMOR = new LinkedHashMap<>();

    private MysticGear() {}

    /** The armor model name a boss's arsenal entry declares, or {@code null} if the boss has
     *  no arsenal entry. */
    public static @Nullable String armorModel(String boss) {
        Arsenal arsenal = Arsenals.of(boss);
        return arsenal == null ? null : arsenal.armorModel();
    }

    /** The armor model name without a trailing {@code "_armor"}; used as the item-id prefix. */
    public static String prefix(String armorModel) {
        // Strips only a trailing "_armor" suffix, so "storm_armor" has 11 chars and becomes
        // substring(0, 5) = "storm", while "storm" is returned unchanged.
        return armorModel.endsWith("_armor") ? armorModel.substring(0, armorModel.length() - "_armor".length())
                : armorModel;
    }

    /* ---- Registration ----------------------------------------------------------------------- */

    private static Item register(String name, Item.Properties props) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, MysticalTerrain.id(name));
        // The properties carry the same key the item is registered under, so the item and its
        // registry entry agree on the id.
        Item item = Registry.register(BuiltInRegistries.ITEM, key, new Item(props.setId(key)));
        MysticalBosses.addToTab(item);
        return item;
    }

    /** The repair-ingredient tag for a boss's gear. */
    private static TagKey<Item> repairs(String boss) {
        // All gear of one boss shares this tag, so weapons and armor of that boss repair with the
        // same ingredients.
        return TagKey.create(Registries.ITEM, MysticalTerrain.id("repairs/" + boss));
    }

    public static void register() {
        // Runs before any arsenal is read, so whatever it prepares exists when the items are
        // built.
        GearSystem.init();

        // --- Weapons: one per WeaponKit of each arsenal entry.
        for (Arsenal arsenal : Arsenals.all()) {
            for (WeaponKit kit : arsenal.weaponKits()) {
                // Each kit gets its own material with 2400 durability, mining speed 9, a zero
                // attack bonus and enchantability 18. The zero bonus means only kit.damage() sets
                // the hit damage.
                ToolMaterial material = new ToolMaterial(BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
                        2400 /* durability */, 9.0F, 0.0F, 18,
                        repairs(arsenal.boss()));

                ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, MysticalTerrain.id(kit.id()));
                Item.Properties props = new Item.Properties().setId(key).rarity(Rarity.EPIC).fireResistant();
                // The kit chooses axe or sword properties; both take the same material, damage and
                // speed.
                props = kit.isAxe()
                        ? props.axe(material, kit.damage(), kit.speed())
                        : props.sword(material, kit.damage(), kit.speed());

                MysticWeapon weapon = Registry.register(BuiltInRegistries.ITEM, key, new MysticWeapon(props, kit));
                // Keyed by kit id, so a second kit with the same id would replace the earlier map
                // entry.
                WEAPONS.put(kit.id(), weapon);
                MysticalBosses.addToTab(weapon);
            }
        }

        // --- Armor: four pieces per arsenal entry, sharing the arsenal's armor model.
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        // These arrays are parallel to slots and share its HEAD, CHEST, LEGS, FEET order. That
        // order matches the slot order MysticArmor checks, so index i always names one piece.
        String[] pieces = {"helmet", "chestplate", "leggings", "boots"};
        int[] protection = {3, 8, 6, 3}; // netherite head/chest/legs/boots baselines
        int[] durability = {481, 592, 555, 518};

        for (Arsenal arsenal : Arsenals.all()) {
            String boss = arsenal.boss();
            String armorModel = arsenal.armorModel();
            ArmorKit armor = arsenal.armorKit();
            List<MysticArmor> pieceItems = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // The id uses the stripped prefix, so "storm_armor" with index 0 gives the item id
                // "storm_helmet".
                String id = prefix(armorModel) + "_" + pieces[i];
                ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, MysticalTerrain.id(id));
                EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(slots[i]);

                // All three modifiers of one piece share one id but apply to different attributes,
                // and the group limits them to that piece's slot. The chestplate, for example,
                // adds 8 armor plus the arsenal's toughness and knockback values.
                ItemAttributeModifiers attributes = ItemAttributeModifiers.builder()
                        .add(Attributes.ARMOR, new AttributeModifier(
                                MysticalTerrain.id("armor." + pieces[i]), protection[i],
                                AttributeModifier.Operation.ADD_VALUE), group)
                        .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(
                                MysticalTerrain.id("armor." + pieces[i]), armor.toughness(),
                                AttributeModifier.Operation.ADD_VALUE), group)
                        .add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(
                                MysticalTerrain.id("armor." + pieces[i]), armor.knockback(),
                                AttributeModifier.Operation.ADD_VALUE), group)
                        .build();

                // The equipment asset takes the unstripped armorModel, while the item id above
                // takes the prefix. Durability comes from the same index i as protection.
                Item.Properties props = new Item.Properties().setId(key).rarity(Rarity.EPIC).fireResistant()
                        .durability(durability[i]).repairable(repairs(boss)).enchantable(18)
                        .attributes(attributes)
                        .component(DataComponents.EQUIPPABLE, Equippable.builder(slots[i])
                                .setEquipSound(SoundEvents.ARMOR_EQUIP_NETHERITE)
                                .setAsset(ResourceKey.create(EquipmentAssets.ROOT_ID, MysticalTerrain.id(armorModel)))
                                .build());

                // The piece records the boss as its set name, which is what MysticArmor.pieces
                // compares when counting worn set pieces.
                MysticArmor piece = Registry.register(BuiltInRegistries.ITEM, key,
                        new MysticArmor(props, boss, armorModel, slots[i]));
                pieceItems.add(piece);
                MysticalBosses.addToTab(piece);
            }
            // Each list holds helmet, chestplate, leggings and boots in that order; an arsenal
            // repeating a boss replaces the earlier list.
            ARMOR.put(boss, pieceItems);
        }

        // The ender dragon drops 8-12 essence.
        LootTableEvents.MODIFY.register((key, table, source, registries) -> {
            // The callback sees every loot table being loaded, and only the vanilla ender dragon
            // table gets the extra pool.
            if (key.identifier().equals(Identifier.withDefaultNamespace("entities/ender_dragon"))) {
                // One added pool with a single entry, dropping between 8 and 12 essence inclusive.
                table.withPool(LootPool.lootPool()
                        .add(LootItem.lootTableItem(VOID_ESSENCE)
                                .apply(SetItemCountFunction.setCount(ContextIntProviders.between(8, 12)))));
            }
        });
    }
}
