package com.talmemex.mysticalterrain.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.talmemex.mysticalterrain.boss.dragon.DragonAccess;
import com.talmemex.mysticalterrain.boss.dragon.DragonRework;
import com.talmemex.mysticalterrain.boss.dragon.DragonReworkHolder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the ender dragon into its {@link DragonRework}: steering, phase holding, sparing entities from knock
 * back and bites, damage, crystal loss, the death sequence and saving all go through the rework, and a synced
 * state value is added for the client.
 */
@Mixin(EnderDragon.class)
public abstract class EnderDragonMixin extends Mob implements DragonReworkHolder, DragonAccess
{

	/** A synced state value shared with the client. */
	@Unique
	private static final EntityDataAccessor<Integer> MYSTICALTERRAIN_STATE = SynchedEntityData.defineId(EnderDragon.class, EntityDataSerializers.INT);

	@Unique
	private DragonRework mysticalterrain$rework;

	protected EnderDragonMixin(EntityType<? extends Mob> type, Level level)
	{
		super(type, level);
	}

	@Shadow
	protected abstract void reallyHurt(ServerLevel level, DamageSource source, float amount);

	@Inject(method = "defineSynchedData", at = @At("TAIL"))
	private void mysticalterrain$defineState(SynchedEntityData.Builder builder, CallbackInfo ci)
	{
		// New dragons start in state 0.
		builder.define(MYSTICALTERRAIN_STATE, 0);
	}

	@Override
	public DragonRework mysticalterrain$rework()
	{
		// Created on first use. Every hook goes through this getter, so the rework exists
		// whichever hook runs first, including load.
		if (this.mysticalterrain$rework == null)
		{
			this.mysticalterrain$rework = new DragonRework((EnderDragon) (Object) this);
		}
		return this.mysticalterrain$rework;
	}

	@Override
	public int mysticalterrain$state()
	{
		return this.entityData.get(MYSTICALTERRAIN_STATE);
	}

	@Override
	public void mysticalterrain$setState(int state)
	{
		// Set on the server; SynchedEntityData carries the value to the client.
		this.entityData.set(MYSTICALTERRAIN_STATE, state);
	}

	@Override
	public void mysticalterrain$reallyHurt(ServerLevel level, DamageSource source, float amount)
	{
		// Gives outside code a way to reach the protected reallyHurt.
		this.reallyHurt(level, source, amount);
	}

	/** While the rework steers, the server dragon gets no fly target from its phase. */
	@WrapOperation(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/boss/enderdragon/phases/DragonPhaseInstance;getFlyTargetLocation()Lnet/minecraft/world/phys/Vec3;"))
	private Vec3 mysticalterrain$holdCourse(DragonPhaseInstance phase, Operation<Vec3> original)
	{
		// Null stands in for the phase's target, leaving the course to the rework. Client-side
		// dragons always get the vanilla target.
		if (!this.level().isClientSide() && this.mysticalterrain$rework().steering())
		{
			return null;
		}
		return original.call(phase);
	}

	/** Skips the phase's server tick while the rework holds the phase. */
	@WrapOperation(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/boss/enderdragon/phases/DragonPhaseInstance;doServerTick(Lnet/minecraft/server/level/ServerLevel;)V"))
	private void mysticalterrain$holdPhase(DragonPhaseInstance phase, ServerLevel level, Operation<Void> original)
	{
		// While the rework holds the phase, the phase's server logic does not advance.
		if (!this.mysticalterrain$rework().holdsPhase())
		{
			original.call(phase, level);
		}
	}

	/** Entities the rework spares take no knock back. */
	@WrapOperation(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/boss/enderdragon/EnderDragon;knockBack(Lnet/minecraft/server/level/ServerLevel;Ljava/util/List;)V"), require = 0)
	private void mysticalterrain$spareKnockBack(EnderDragon self, ServerLevel level, List<Entity> hit, Operation<Void> original)
	{
		// Only the list returned by spare reaches vanilla. With require = 0, vanilla behaviour
		// stays if the call isn't found.
		original.call(self, level, this.mysticalterrain$rework().spare(hit));
	}

	/** Entities the rework spares take no bite. */
	@WrapOperation(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/boss/enderdragon/EnderDragon;hurt(Lnet/minecraft/server/level/ServerLevel;Ljava/util/List;)V"), require = 0)
	private void mysticalterrain$spareBite(EnderDragon self, ServerLevel level, List<Entity> hit, Operation<Void> original)
	{
		original.call(self, level, this.mysticalterrain$rework().spare(hit));
	}

	/** Replaces the death tick: the server hands it to the rework, the client counts the death time and interpolates. */
	@Inject(method = "tickDeath", at = @At("HEAD"), cancellable = true)
	private void mysticalterrain$customDeath(CallbackInfo ci)
	{
		// Cancelling at HEAD means vanilla's death tick never runs on either side, so the client
		// has to count dragonDeathTime itself.
		ci.cancel();

		if (this.level() instanceof ServerLevel server)
		{
			this.mysticalterrain$rework().customDeath(server);
		}
		else
		{
			++(((EnderDragon) (Object) this).dragonDeathTime);

			InterpolationHandler handler = this.getInterpolation();

			// getInterpolation may return null.
			if (handler != null)
			{
				handler.interpolate();
			}
		}
	}

	/** Suppresses aiStep's particles while the dragon is dead or dying. */
	@WrapOperation(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"), require = 0)
	private void mysticalterrain$noVanillaDeathParticles(Level level, ParticleOptions p, double x, double y, double z, double dx, double dy, double dz, Operation<Void> original)
	{
		// Filters every particle aiStep adds while the dragon is dead or dying, not only the death
		// ones.
		if (!((EnderDragon) (Object) this).isDeadOrDying())
		{
			original.call(level, p, x, y, z, dx, dy, dz);
		}
	}

	/** Keeps a living no-AI dragon interpolating on the client. */
	@Inject(method = "aiStep", at = @At("HEAD"))
	private void mysticalterrain$followNoAi(CallbackInfo ci)
	{
		// Only covers the living case, because a dying dragon is already interpolated in the death
		// tick, which avoids a double interpolate.
		if (this.level().isClientSide() && this.isNoAi() && !this.isDeadOrDying()) {
			InterpolationHandler handler = this.getInterpolation();

			if (handler != null)
			{
				handler.interpolate();
			}
		}
	}

	/** Ticks the rework on the server after vanilla's aiStep, unless the dragon has no AI. */
	@Inject(method = "aiStep", at = @At("TAIL"))
	private void mysticalterrain$tickRework(CallbackInfo ci)
	{
		// At TAIL, the rework sees this tick's vanilla state. No-AI dragons are never ticked by
		// the rework.
		if (this.level() instanceof ServerLevel server && !this.isNoAi())
		{
			this.mysticalterrain$rework().tick(server);
		}
	}

	/** Hands all damage to a dragon part over to the rework. */
	@Inject(method = "hurt(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/boss/enderdragon/EnderDragonPart;Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("HEAD"), cancellable = true)
	private void mysticalterrain$hurt(ServerLevel level, EnderDragonPart part, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir)
	{
		// Setting the return value cancels vanilla's part damage entirely; the rework's result is
		// what the caller gets.
		cir.setReturnValue(this.mysticalterrain$rework().hurt(level, part, source, amount));
	}

	/** Reports a destroyed crystal to the rework. */
	@Inject(method = "onCrystalDestroyed", at = @At("HEAD"))
	private void mysticalterrain$crystalDestroyed(ServerLevel level, EndCrystal crystal, BlockPos pos, DamageSource source, CallbackInfo ci)
	{
		// At HEAD, the rework hears of the loss before vanilla handles it.
		this.mysticalterrain$rework().onCrystalDestroyed(level, crystal, source);
	}

	@Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
	private void mysticalterrain$save(ValueOutput output, CallbackInfo ci)
	{
		// Written after vanilla's fields.
		this.mysticalterrain$rework().save(output);
	}

	@Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
	private void mysticalterrain$load(ValueInput input, CallbackInfo ci)
	{
		// Read after vanilla's fields. The getter creates the rework if no earlier hook did.
		this.mysticalterrain$rework().load(input);
	}
}
