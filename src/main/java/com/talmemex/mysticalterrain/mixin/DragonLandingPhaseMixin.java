/*
 * Mixes into the dragon's landing phase: on each client tick, vanilla's client tick body is
 * skipped and the phase's dragon is handed to DragonFx instead, while the server tick is left
 * untouched.
 */
package com.talmemex.mysticalterrain.mixin;

import com.talmemex.mysticalterrain.boss.dragon.DragonFx;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.AbstractDragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonLandingPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the landing phase's client-side breath with the trail from {@link DragonFx#breathTrail}.
 */
@Mixin(DragonLandingPhase.class)
public abstract class DragonLandingPhaseMixin extends AbstractDragonPhaseInstance {

	protected DragonLandingPhaseMixin(EnderDragon dragon) {
		super(dragon);
	}

	@Inject(method = "doClientTick", at = @At("HEAD"), cancellable = true)
	private void mysticalterrain$monoBreath(CallbackInfo ci) {
		// Cancelling before anything else runs means no part of vanilla's client tick executes, so
		// only the new trail is drawn.
		ci.cancel();
		DragonFx.breathTrail(this.dragon);
	}
}
