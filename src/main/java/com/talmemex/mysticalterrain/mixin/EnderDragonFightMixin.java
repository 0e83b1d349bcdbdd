package com.talmemex.mysticalterrain.mixin;

import com.talmemex.mysticalterrain.boss.dragon.DragonRitual;

import java.util.UUID;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.dimension.end.DragonRespawnStage;
import net.minecraft.world.level.dimension.end.EnderDragonFight;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Holds dragon spawning shut unless {@link DragonRitual} allows it: every call to create a new dragon is
 * answered with null while the gate is closed.
 */
@Mixin(EnderDragonFight.class)
public abstract class EnderDragonFightMixin {

	@Shadow
	private @Nullable UUID dragonUUID;

	@Shadow
	@Final
	private ServerBossEvent dragonEvent;

	@Inject(method = "createNewDragon", at = @At("HEAD"), cancellable = true)
	private void mysticalterrain$waitForRitual(CallbackInfoReturnable<EnderDragon> cir) {
		if (!DragonRitual.allowsSpawn()) {
			// Setting a return value cancels the spawn, so callers of createNewDragon must handle
			// null.
			cir.setReturnValue(null);
		}
	}

	/**
	 * The crystal respawn sequence may spawn a dragon, so the gate is open while a respawn stage is being set
	 * and shut again on the way out.
	 */
	@Inject(method = "setRespawnStage", at = @At("HEAD"))
	private void mysticalterrain$crystalRespawnStart(DragonRespawnStage stage, CallbackInfo ci) {
		// HEAD opens the gate and RETURN shuts it, bracketing the call so that only a dragon
		// created inside setRespawnStage gets past.
		DragonRitual.setAllowSpawn(true);
	}

	@Inject(method = "setRespawnStage", at = @At("RETURN"))
	private void mysticalterrain$crystalRespawnEnd(DragonRespawnStage stage, CallbackInfo ci) {
		// The gate always ends closed, even if it was open before the call.
		DragonRitual.setAllowSpawn(false);
	}

	/** Hides the dragon bar while the fight tracks no dragon. */
	@Inject(method = "tick", at = @At("TAIL"))
	private void mysticalterrain$hideEmptyBar(CallbackInfo ci) {
		// Runs at TAIL, after vanilla's tick has updated the bar.
		if (this.dragonUUID == null) {
			this.dragonEvent.setVisible(false);
		}
	}
}
