/*
 * Wraps the strafe phase's server-side entity spawn. The rework is told of each entity spawned
 * there. A dragon fireball is then moved and re-aimed before the original spawn call goes ahead
 * with the same level and entity. The shadowed attack target is the phase's own field, read at
 * spawn time.
 */
package com.talmemex.mysticalterrain.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.talmemex.mysticalterrain.boss.dragon.DragonPose;
import com.talmemex.mysticalterrain.boss.dragon.DragonReworkHolder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.AbstractDragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonStrafePlayerPhase;
import net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reports each strafe fireball to the rework, moves it to the dragon's mouth from {@link DragonPose} and
 * aims it straight at the target's middle.
 */
@Mixin(DragonStrafePlayerPhase.class)
public abstract class DragonStrafePlayerPhaseMixin extends AbstractDragonPhaseInstance {

	@Shadow
	private @Nullable LivingEntity attackTarget;

	protected DragonStrafePlayerPhaseMixin(EnderDragon dragon) {
		super(dragon);
	}

	@WrapOperation(method = "doServerTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
	private boolean mysticalterrain$spit(ServerLevel level, Entity entity, Operation<Boolean> original) {
		((DragonReworkHolder) this.dragon).mysticalterrain$rework().onFireball();
		// Only a dragon fireball is moved; any other spawned entity passes through unchanged apart
		// from the rework notice.
		if (entity instanceof DragonFireball orb) {
			Vec3 mouth = DragonPose.mouth(this.dragon, 1.0F);
			orb.snapTo(mouth.x, mouth.y, mouth.z, 0.0F, 0.0F);
			if (this.attackTarget != null) {
				// Aims from the mouth to half the target's bounding-box height above its position,
				// e.g. a target 1.8 tall is aimed at 0.9 up.
				Vec3 aim = this.attackTarget.position()
						.add(0.0, this.attackTarget.getBbHeight() * 0.5, 0.0)
						.subtract(mouth);
				// A near-zero vector cannot be normalized usefully, so a target at the mouth
				// leaves the fireball's motion as vanilla set it.
				if (aim.lengthSqr() > 0.0001) {
					orb.setDeltaMovement(aim.normalize().scale(orb.accelerationPower));
				}
			}
		}
		return original.call(level, entity);
	}
}
