package com.talmemex.mysticalterrain.mixin;

import com.talmemex.mysticalterrain.boss.dragon.DragonFx;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.AbstractDragonSittingPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonSittingFlamingPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Restyles the sitting dragon's flame breath.
 *
 * <p>On the server the flame cloud's particle is swapped for {@link DragonFx#POOL}. On the client the whole
 * tick is cancelled and replaced by DragonFx's bursts and stream, keeping vanilla's timing.
 */
@Mixin(DragonSittingFlamingPhase.class)
public abstract class DragonSittingFlamingPhaseMixin extends AbstractDragonSittingPhase {

	@Shadow
	private int flameTicks;

	protected DragonSittingFlamingPhaseMixin(EnderDragon dragon) {
		super(dragon);
	}

	/** Swaps the flame cloud's particle for DragonFx.POOL. */
	@ModifyArg(method = "doServerTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/AreaEffectCloud;setCustomParticle(Lnet/minecraft/core/particles/ParticleOptions;)V"),
			require = 0)
	private ParticleOptions mysticalterrain$monoFlame(ParticleOptions original) {
		// With require = 0, the mixin still applies if this call isn't found; the cloud then keeps
		// its vanilla particle.
		return DragonFx.POOL;
	}

	@Inject(method = "doClientTick", at = @At("HEAD"), cancellable = true)
	private void mysticalterrain$monoBreath(CallbackInfo ci) {
		ci.cancel();
		// The vanilla tick is cancelled, so the counter has to advance here or the timing stalls.
		// Bursts fire on ticks 2, 4, 6 and 8, with only tick 2 flagged. The stream runs every
		// third tick from 12 to 198, and tick 10 plays nothing.
		++this.flameTicks;
		if (this.flameTicks % 2 == 0 && this.flameTicks < 10) {
			DragonFx.breathBurst(this.dragon, this.flameTicks == 2);
		} else if (this.flameTicks > 10 && this.flameTicks < 200 && this.flameTicks % 3 == 0) {
			DragonFx.breathStream(this.dragon);
		}
	}
}
