/*
 * Adds a check to the end of CraftingMenu's crafting-grid update that empties the result slot when
 * the output is one of five anchor blocks and the player has not met its unlock condition. Because
 * the injection runs at TAIL, vanilla has already placed the matched recipe's output in slot 0, so
 * this code reads that computed result and can overwrite it. Each anchor is unlocked by an entity
 * tag; the second, fourth and fifth also accept an inventory item or an extra tag instead.
 */
package net.ralsalor.mixin;

import net.ralsalor.block.ModBlocks;
import net.ralsalor.item.ModItems;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CraftingMenu.class)
public abstract class CraftingMenuMixin {

    /**
     * Hooks into vanilla's CraftingMenu.slotChangedCraftingGrid and clears the
     * crafting result when the player has not yet unlocked the anomaly keystone.
     */
    @Inject(method = "slotChangedCraftingGrid", at = @At("TAIL"))
    private static void enforceAnomalyKeystoneCraftingLocks(
            AbstractContainerMenu menu, ServerLevel level, Player player, CraftingContainer craftSlots, ResultContainer resultSlots, RecipeHolder<CraftingRecipe> recipe, CallbackInfo ci) {
            
        // Without a player there are no tags or inventory to test, so the vanilla result is left
        // untouched.
        if (player == null) return;
        
        ItemStack result = resultSlots.getItem(0);
        // An empty grid or a grid with no matching recipe leaves slot 0 empty, so there is nothing
        // to gate and the anchor checks are skipped.
        if (result.isEmpty()) return;
        
        // 1. Atmospheric Anchor
        if (result.is(ModBlocks.ATMOSPHERIC_ANCHOR.asItem())) {
            // The branches form an else-if chain, so a single result runs at most one check. For
            // this first anchor only the entity tag unlocks the craft, and no inventory item
            // counts as a substitute.
            if (!player.entityTags().contains("unlocked_atmospheric_anchor")) {
                resultSlots.setItem(0, ItemStack.EMPTY); // Instantly destroy the result
                // The result is cleared and this message is sent again on every grid change while
                // the lock holds, for example each time an ingredient is moved.
                player.sendOverlayMessage(Component.literal("§c🔒 Anomaly Keystone #1 is locked! Explore ocean depths in Scuba Gear first."));
            }
        }
        // 2. Kinetic Anchor
        else if (result.is(ModBlocks.KINETIC_ANCHOR.asItem())) {
            // Either the tag or an ATV item carried anywhere in the inventory lets the crafted
            // anchor stay in the result slot.
            boolean hasUnlockedAtv = player.entityTags().contains("unlocked_kinetic_anchor") || player.getInventory().contains(new ItemStack(ModItems.ATV_ITEM));
            if (!hasUnlockedAtv) {
                resultSlots.setItem(0, ItemStack.EMPTY);
                player.sendOverlayMessage(Component.literal("§c🔒 Anomaly Keystone #2 is locked! Build and ride an ATV first."));
            }
        }
        // 3. Thermal Anchor
        else if (result.is(ModBlocks.THERMAL_ANCHOR.asItem())) {
            // As with the first anchor, only the entity tag unlocks this one.
            if (!player.entityTags().contains("unlocked_thermal_anchor")) {
                resultSlots.setItem(0, ItemStack.EMPTY);
                player.sendOverlayMessage(Component.literal("§c🔒 Anomaly Keystone #3 is locked! Forge a Fire Crystal and bring it into the Nether first."));
            }
        }
        // 4. Metallurgical Anchor
        else if (result.is(ModBlocks.METALLURGICAL_ANCHOR.asItem())) {
            // Holding a Manyullyn ingot counts as proof of the alloy step even when the tag is
            // absent.
            boolean hasUnlockedManyullyn = player.entityTags().contains("unlocked_metallurgical_anchor") || player.getInventory().contains(new ItemStack(ModItems.MANYULLYN_INGOT));
            if (!hasUnlockedManyullyn) {
                resultSlots.setItem(0, ItemStack.EMPTY);
                player.sendOverlayMessage(Component.literal("§c🔒 Anomaly Keystone #4 is locked! Smelt Cobalt and Ardite into Manyullyn Alloy first."));
            }
        }
        // 5. Plasma Anchor
        else if (result.is(ModBlocks.PLASMA_ANCHOR.asItem())) {
            // Three routes unlock this anchor: either of two entity tags, or a Nether Star
            // anywhere in the inventory. The player is blocked only when all three are false.
            boolean hasUnlockedPlasma = player.entityTags().contains("unlocked_plasma_anchor") || player.entityTags().contains("sd_anomaly_plasma") || player.getInventory().contains(new ItemStack(Items.NETHER_STAR));
            if (!hasUnlockedPlasma) {
                resultSlots.setItem(0, ItemStack.EMPTY);
                player.sendOverlayMessage(Component.literal("§c🔒 Anomaly Keystone #5 is locked! Harness energized Solar Plasma in the Nether first."));
            }
        }
    }
}
