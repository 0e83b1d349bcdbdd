/*
 * Boots the host and checks that the boss content is registered under mysticalterrain ids: ritual
 * items, and decorative and altar blocks with their block items. It also checks the altar block
 * entity; boss, realm mob and shade types with default attributes; each boss's essence, sounds and
 * spawn egg; the boss bolt; and the armor and weapons. Every item collected along the way must
 * then appear in the bosses creative tab.
 */
package com.talmemex.mysticalterrain.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.boss.ritual.Ritual;
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticGear;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

class BossRegistrationTest {
    private static <T> T entry(Registry<T> registry, String path) {
        // Fails with the missing path rather than an empty-Optional error, so a broken
        // registration names itself.
        return registry.getOptional(MysticalTerrain.id(path)).orElseThrow(() -> new AssertionError("not registered: " + path));
    }

    @Test
    void bootRegistersTheBossContentByIdIntoTheRegistriesAndTheTab() throws IOException {
        TestHost.server();
        List<Item> items = new ArrayList<>();
        for (String path : List.of("eye_of_the_void", "cinder_heart", "primal_egg", "drowned_idol", "jackal_canopic_jar",
                "falcon_canopic_jar", "baboon_canopic_jar", "human_canopic_jar", "spore_heart", "starlight_vial")) {
            items.add(entry(BuiltInRegistries.ITEM, path));
        }
        List<String> blocks = new ArrayList<>(List.of("frost_bell", "gloom_brazier", "rune_pillar", "void_pedestal",
                "moonpetal", "mystical_leaves"));
        for (Ritual ritual : Ritual.values()) {
            blocks.add(ritual.id() + "_altar");
        }
        // Six fixed blocks plus one altar per Ritual, so the count of 16 holds only with ten
        // rituals.
        assertEquals(16, blocks.size());
        for (String path : blocks) {
            Block block = entry(BuiltInRegistries.BLOCK, path);
            // The cast fails if the item under a block's id is not a BlockItem, and assertSame
            // ties the item to that very block.
            BlockItem item = (BlockItem) entry(BuiltInRegistries.ITEM, path);
            assertSame(block, item.getBlock());
            items.add(item);
        }
        assertSame(MysticalBosses.ALTAR_ENTITY, entry(BuiltInRegistries.BLOCK_ENTITY_TYPE, "ritual_altar"));

        assertEquals(10, BossEntities.BOSSES.size());
        assertEquals(20, RealmMobs.TYPES.size());
        List<String> living = new ArrayList<>(BossEntities.BOSSES.keySet());
        living.addAll(RealmMobs.TYPES.keySet());
        living.add("warden_shade");
        // Ten bosses, twenty realm mobs and the shade all need default attributes that include
        // attack damage.
        for (String path : living) {
            EntityType<?> type = entry(BuiltInRegistries.ENTITY_TYPE, path);
            AttributeSupplier attributes = FabricDefaultAttributeRegistry.get(type);
            assertNotNull(attributes, path);
            assertTrue(attributes.hasAttribute(Attributes.ATTACK_DAMAGE), path);
            if (BossEntities.BOSSES.containsKey(path)) {
                // Bosses alone also need at least 780 base max health, an essence item and the
                // four sound events.
                assertTrue(attributes.getBaseValue(Attributes.MAX_HEALTH) >= 780, path);
                items.add(entry(BuiltInRegistries.ITEM, path + "_essence"));
                for (String kind : List.of("roar", "ambient", "hurt", "death")) {
                    entry(BuiltInRegistries.SOUND_EVENT, "boss." + path + "." + kind);
                }
            }
            // Every living type except the shade has a spawn egg.
            if (!path.equals("warden_shade")) {
                items.add(entry(BuiltInRegistries.ITEM, path + "_spawn_egg"));
            }
        }
        entry(BuiltInRegistries.ENTITY_TYPE, "boss_bolt");

        assertEquals(11, MysticGear.ARMOR.size());
        // There may be more than eleven weapons, but each must be the registry entry under its own
        // id; the armor must be eleven sets of four pieces.
        assertTrue(MysticGear.WEAPONS.size() >= 11);
        MysticGear.WEAPONS.forEach((id, weapon) -> assertSame(weapon, entry(BuiltInRegistries.ITEM, id)));
        for (List<MysticArmor> set : MysticGear.ARMOR.values()) {
            assertEquals(4, set.size());
            items.addAll(set);
        }
        items.addAll(MysticGear.WEAPONS.values());

        // Each non-blank line of the bundled sound list, trimmed, must resolve to the same event
        // both through BossSounds and through the registry.
        try (InputStream in = BossSounds.class.getResourceAsStream("/mysticalterrain_sounds.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isBlank()) {
                    assertSame(entry(BuiltInRegistries.SOUND_EVENT, line.trim()), BossSounds.event(line.trim()));
                }
            }
        }
        List<Item> tab = entry(BuiltInRegistries.CREATIVE_MODE_TAB, "bosses").getDisplayItems();
        // Checking item by item means the failure message names the first missing item's registry
        // key.
        for (Item item : items) {
            assertTrue(tab.contains(item), () -> "not in the tab: " + BuiltInRegistries.ITEM.getKey(item));
        }
    }
}
