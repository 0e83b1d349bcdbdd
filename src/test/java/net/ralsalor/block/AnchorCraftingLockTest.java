/*
 * Checks that the five anomaly anchors cannot be crafted until the player has the matching unlock
 * tag or carries an unlocking item, and that other recipes are left alone. Each test drives a
 * crafting-grid change through craft. craft builds a one-off recipe whose result is the requested
 * item and returns whatever lands in the result slot, so an empty stack means the craft was
 * refused. A refusal also sends the player a chat message, which lastMessage reads back. The
 * player field is shared by every step of a test, so tags and inventory set earlier in a test
 * carry into the crafts that follow.
 */
package net.ralsalor.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;

import java.util.List;

import net.ralsalor.item.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/** The host's grid change in a crafting table, with a recipe for the given output, seen through CraftingMenuMixin. */
class AnchorCraftingLockTest {
    private final ServerPlayer player = TestHost.player("Crafter", 0.5, 64, 0.5);

    private ItemStack craft(Item output) {
        ResultContainer result = new ResultContainer();
        // The recipe ignores the grid's contents and builds one stack of the output, so an empty
        // grid is enough to test it.
        RecipeHolder<CraftingRecipe> recipe = new RecipeHolder<>(grid -> new ItemStack(output));
        CraftingMenu.slotChangedCraftingGrid(new CraftingMenu(1), TestHost.overworld(), player, new CraftingContainer() {
        }, result, recipe);
        return result.getItem(0);
    }

    private String lastMessage() {
        // Reads the newest chat message, so call it only after a refusal has sent one.
        return player.receivedMessages.getLast().getString();
    }

    @Test
    void eachAnchorIsLockedUntilItsUnlockTagIsAdded() {
        List<Item> anchors = List.of(ModBlocks.ATMOSPHERIC_ANCHOR.asItem(), ModBlocks.KINETIC_ANCHOR.asItem(),
                ModBlocks.THERMAL_ANCHOR.asItem(), ModBlocks.METALLURGICAL_ANCHOR.asItem(), ModBlocks.PLASMA_ANCHOR.asItem());
        List<String> tags = List.of("unlocked_atmospheric_anchor", "unlocked_kinetic_anchor", "unlocked_thermal_anchor",
                "unlocked_metallurgical_anchor", "unlocked_plasma_anchor");
        // Anchor i is keystone i + 1 and is unlocked by tags[i], so the two lists must stay in the
        // same order. For example, the thermal anchor at index 2 must report Keystone #3.
        for (int i = 0; i < anchors.size(); i++) {
            assertTrue(craft(anchors.get(i)).isEmpty());
            assertTrue(lastMessage().contains("Anomaly Keystone #" + (i + 1) + " is locked"), lastMessage());
            player.entityTags().add(tags.get(i));
            // The message count is taken before the unlocked craft so the next assertion proves a
            // successful craft sends no message.
            int messages = player.receivedMessages.size();
            assertSame(anchors.get(i), craft(anchors.get(i)).getItem());
            assertEquals(messages, player.receivedMessages.size());
        }
    }

    @Test
    void carryingTheUnlockingItemIsEnoughAndOtherRecipesAreLeftAlone() {
        // Carrying these three items is enough for the kinetic, metallurgical and plasma anchors
        // but not for the thermal one.
        player.getInventory().setItem(0, new ItemStack(ModItems.ATV_ITEM));
        player.getInventory().setItem(1, new ItemStack(ModItems.MANYULLYN_INGOT));
        player.getInventory().setItem(2, new ItemStack(Items.NETHER_STAR));
        for (Block anchor : List.of(ModBlocks.KINETIC_ANCHOR, ModBlocks.METALLURGICAL_ANCHOR, ModBlocks.PLASMA_ANCHOR)) {
            assertSame(anchor.asItem(), craft(anchor.asItem()).getItem());
        }
        assertTrue(craft(ModBlocks.THERMAL_ANCHOR.asItem()).isEmpty());
        // With slot 2 emptied, the sd_anomaly_plasma tag alone must keep the plasma anchor
        // craftable.
        player.getInventory().setItem(2, ItemStack.EMPTY);
        player.entityTags().add("sd_anomaly_plasma");
        assertSame(ModBlocks.PLASMA_ANCHOR.asItem(), craft(ModBlocks.PLASMA_ANCHOR.asItem()).getItem());
        // Clearing first makes the emptiness check below cover only the lapis craft, which must
        // add no message because it is not an anchor.
        player.receivedMessages.clear();
        assertSame(Items.LAPIS_LAZULI, craft(Items.LAPIS_LAZULI).getItem());
        assertTrue(player.receivedMessages.isEmpty());
    }
}
