/*
 * Checks that starting the test server registers each arsenal's weapons and four armor pieces
 * under the mod's ids, plus the essence item. It also checks that each arsenal's server-stopped
 * hook is added only once, even when the arsenal is constructed a second time. The loot test hands
 * blank builders for the dragon and for a zombie to the loot-table modify event, then compares the
 * pools each builder ends up with.
 */
package com.talmemex.mysticalterrain.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

import java.lang.reflect.Field;
import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;

import org.junit.jupiter.api.Test;

class GearRegistrationTest {
    @Test
    void bootRegistersEveryWeaponArmorPieceAndTheEssenceAndHooksEachArsenalOnce() throws Exception {
        // Bringing the server up is what fills the registries, so it must come before any lookup.
        TestHost.server();
        int weapons = 0;
        for (Arsenal arsenal : Arsenals.all()) {
            for (WeaponKit kit : arsenal.weaponKits()) {
                var item = BuiltInRegistries.ITEM.getOptional(MysticalTerrain.id(kit.id())).orElseThrow();
                // The registered item must be a MysticWeapon that holds this very kit instance,
                // not an equal copy.
                assertSame(kit, ((MysticWeapon) item).kit());
                weapons++;
            }
            // Armor ids are the model prefix, an underscore and the piece name; slots and names
            // are parallel arrays matched by index.
            String prefix = MysticGear.prefix(arsenal.armorModel());
            EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
            String[] names = {"helmet", "chestplate", "leggings", "boots"};
            for (int i = 0; i < 4; i++) {
                var piece = (MysticArmor) BuiltInRegistries.ITEM.getOptional(MysticalTerrain.id(prefix + "_" + names[i]))
                        .orElseThrow();
                assertEquals(arsenal.boss(), piece.set());
                assertEquals(slots[i], piece.slot());
            }
        }
        // Counting kits and counting the WEAPONS map must agree, at 33. ARMOR holds 11 entries,
        // one list per set.
        assertEquals(33, weapons);
        assertEquals(33, MysticGear.WEAPONS.size());
        assertEquals(11, MysticGear.ARMOR.size());
        assertSame(MysticGear.VOID_ESSENCE,
                BuiltInRegistries.ITEM.getOptional(MysticalTerrain.id("ender_dragon_essence")).orElseThrow());

        // A second instance of each arsenal (as a second build would make) adds no hooks: one stop hook each.
        for (Arsenal arsenal : Arsenals.all()) {
            // The new instance is thrown away; only the event registrations its constructor might
            // make matter here.
            arsenal.getClass().getDeclaredConstructor().newInstance();
        }
        // Reads the private listeners list of Fabric's Event by reflection, so this depends on
        // that field's name.
        Field field = Event.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> stopped = (List<?>) field.get(ServerLifecycleEvents.SERVER_STOPPED);
        for (Arsenal arsenal : Arsenals.all()) {
            // The JVM names lambda classes after the declaring class followed by $$Lambda, so this
            // prefix matches the listeners created inside that arsenal's class.
            String host = arsenal.getClass().getName() + "$$Lambda";
            assertEquals(1, stopped.stream().filter(l -> l.getClass().getName().startsWith(host)).count(),
                    arsenal.boss());
        }
    }

    @Test
    void theEnderDragonsLootTableGainsTheEssencePool() {
        TestHost.server();
        var lootTables = ResourceKey.<LootTable>createRegistryKey(Identifier.withDefaultNamespace("loot_table"));
        LootTable.Builder dragon = LootTable.lootTable();
        // Invokes every registered MODIFY listener directly with a vanilla source and the built-in
        // registry access; no loot data is loaded.
        LootTableEvents.MODIFY.invoker().modifyLootTable(ResourceKey.create(lootTables,
                Identifier.withDefaultNamespace("entities/ender_dragon")), dragon, LootTableSource.VANILLA, RegistryAccess.BUILTIN);
        // Expects exactly one added pool with a single essence entry whose count is drawn from 8
        // to 12.
        assertEquals(List.of(new LootPool(List.of(new LootItem(MysticGear.VOID_ESSENCE,
                List.of(SetItemCountFunction.setCount(ContextIntProviders.between(8, 12))))))), dragon.build().pools());

        LootTable.Builder zombie = LootTable.lootTable();
        LootTableEvents.MODIFY.invoker().modifyLootTable(ResourceKey.create(lootTables,
                Identifier.withDefaultNamespace("entities/zombie")), zombie, LootTableSource.VANILLA, RegistryAccess.BUILTIN);
        // The zombie table gains nothing, so the hook acts only on the dragon's key.
        assertTrue(zombie.build().pools().isEmpty());
    }
}
