// Stand-in for Minecraft's Container (not served here): numbered item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default boolean stillValid(Player player) {
        return true;
    }
}
