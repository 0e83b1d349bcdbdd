package net.ralsalor.energy;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * Per-side energy access. Callers must handle a null storage.
 */
public interface EnergyProvider {
    /**
     * @param side The side being queried, or null
     * @return EnergyStorage for the given side
     */
    @Nullable
    EnergyStorage getEnergyStorage(@Nullable Direction side);
}
