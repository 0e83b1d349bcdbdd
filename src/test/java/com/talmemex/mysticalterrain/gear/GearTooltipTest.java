/*
 * Collects an item's hover text as plain strings by calling appendHoverText with empty context and
 * flag implementations, then compares it line by line. Weapon lines depend only on the item. Armor
 * lines depend on what the client's player wears, so that test equips pieces on the server and
 * runs a client tick before reading.
 */
package com.talmemex.mysticalterrain.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talmemex.mysticalterrain.TestHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.junit.jupiter.api.Test;

/** Tooltip lines from the test language file (src/test/resources), which names only some of the keys. */
class GearTooltipTest {
    private static List<String> tooltip(Item item) {
        List<String> lines = new ArrayList<>();
        // Empty anonymous implementations leave every context and flag method at its interface
        // default.
        item.appendHoverText(new ItemStack(item), new Item.TooltipContext() {
        }, new TooltipDisplay(), line -> lines.add(line.getString()), new TooltipFlag() {
        });
        return lines;
    }

    @Test
    void aWeaponListsItsNamedAbilitiesWithCooldownsAndCosts() {
        TestHost.server();
        assertEquals(List.of(
                "Use: Cinder Rush  5 s",
                "  Dash through the foes ahead.",
                "  Empowered: 30 resonance",
                "Hold: Flashpoint  14 s  3 levels",
                "  Empowered: 50 resonance",
                "Hits build resonance"), tooltip(MysticGear.WEAPONS.get("cinderfang")));
    }

    /** The viewer is the local client's player, which wears what its server player wears. */
    @Test
    void anArmorPieceListsItsSetWithThePiecesTheViewerWears() {
        List<MysticArmor> set = MysticGear.ARMOR.get("pyraxis");
        try (GearTests.Arena arena = GearTests.Arena.client()) {
            arena.player().setItemSlot(set.get(0).slot(), new ItemStack(set.get(0)));
            arena.player().setItemSlot(set.get(1).slot(), new ItemStack(set.get(1)));
            // The client tick carries the equipped pieces to the client's player. The third
            // piece's tooltip then reads 2/4, although that piece itself is not worn.
            TestHost.clientTick();
            assertEquals(List.of(
                    "Molten Set (2/4)",
                    "2 pieces: Fire resistance",
                    "4 pieces: Obsidian crust",
                    "[key.mysticalterrain.set_ability] Heart of the Volcano  30 s"), tooltip(set.get(2)));
        }
    }
}
