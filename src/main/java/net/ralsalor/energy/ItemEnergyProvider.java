package net.ralsalor.energy;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Energy access for items, looked up by ItemStack instead of by side.
 */
public interface ItemEnergyProvider {
    /**
     * Callers must handle null for stacks without storage.
     */
    @Nullable
    EnergyStorage getEnergyStorage(ItemStack stack);
}
