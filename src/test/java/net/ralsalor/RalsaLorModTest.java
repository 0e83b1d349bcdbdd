/*
 * Checks that server start also registers a second mod's content under RalsaLorMod ids: five
 * anchor blocks, each with a block item for that block, four plain items, and a menu type. It then
 * builds that menu for a joined player's inventory and checks that the client screen registry
 * makes the matching screen for it. The second test checks that two items render with the
 * enchantment glint.
 */
package net.ralsalor;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.talmemex.mysticalterrain.TestHost;

import net.ralsalor.block.ModBlocks;
import net.ralsalor.item.ModItems;
import net.ralsalor.screen.DustSmelterMk2Screen;
import net.ralsalor.screen.DustSmelterMk2ScreenHandler;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

class RalsaLorModTest {
    @Test
    void startRegistersAnchorsItemsMenuAndItsScreen() {
        TestHost.server();
        Map<String, Block> anchors = Map.of("atmospheric_anchor", ModBlocks.ATMOSPHERIC_ANCHOR,
                "kinetic_anchor", ModBlocks.KINETIC_ANCHOR, "thermal_anchor", ModBlocks.THERMAL_ANCHOR,
                "metallurgical_anchor", ModBlocks.METALLURGICAL_ANCHOR, "plasma_anchor", ModBlocks.PLASMA_ANCHOR);
        anchors.forEach((name, block) -> {
            // The block found by id must be the very instance held in the static field.
            assertSame(block, BuiltInRegistries.BLOCK.getOptional(RalsaLorMod.id(name)).orElseThrow());
            Item item = BuiltInRegistries.ITEM.getOptional(RalsaLorMod.id(name)).orElseThrow();
            // assertInstanceOf returns the item as a BlockItem, so its block can be compared
            // directly.
            assertSame(block, assertInstanceOf(BlockItem.class, item).getBlock());
        });
        Map.of("atv", ModItems.ATV_ITEM, "manyullyn_ingot", ModItems.MANYULLYN_INGOT,
                "enchanted_redstone", ModItems.ENCHANTED_REDSTONE,
                "enchanted_cobblestone_armor", ModItems.ENCHANTED_COBBLESTONE_ARMOR).forEach((name, item) ->
                assertSame(item, BuiltInRegistries.ITEM.getOptional(RalsaLorMod.id(name)).orElseThrow()));

        MenuType<?> type = BuiltInRegistries.MENU.getOptional(RalsaLorMod.id("dust_smelter_mk2")).orElseThrow();
        assertSame(DustSmelterMk2ScreenHandler.MENU_TYPE, type);
        // A player is joined only to supply an inventory; it is not removed afterwards.
        Inventory inventory = TestHost.player("ralsalor_menu", 0, 64, 0).getInventory();
        // Builds the menu with container id 1 over that inventory.
        DustSmelterMk2ScreenHandler menu = DustSmelterMk2ScreenHandler.MENU_TYPE.create(1, inventory);
        assertInstanceOf(DustSmelterMk2Screen.class,
                MenuScreens.create(DustSmelterMk2ScreenHandler.MENU_TYPE, menu, inventory, Component.literal("Smelter")));
    }

    @Test
    void enchantedRedstoneAndArmorGlint() {
        TestHost.server();
        for (String name : new String[] {"enchanted_redstone", "enchanted_cobblestone_armor"}) {
            Item item = BuiltInRegistries.ITEM.getOptional(RalsaLorMod.id(name)).orElseThrow();
            // isFoil returning true means the stack is drawn with the glint.
            assertTrue(item.isFoil(new ItemStack(item)), name);
        }
    }
}
