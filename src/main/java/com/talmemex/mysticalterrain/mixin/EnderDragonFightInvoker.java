/*
 * Mixin invoker which, cast onto an EnderDragonFight, lets callers run its private crystal recount
 * on demand.
 */
package com.talmemex.mysticalterrain.mixin;

import net.minecraft.world.level.dimension.end.EnderDragonFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the fight's private crystal recount. */
@Mixin(EnderDragonFight.class)
public interface EnderDragonFightInvoker {

	@Invoker("updateCrystalCount")
	void mysticalterrain$updateCrystalCount();
}
