/*
 * Drives a floating, gravity-free melee mob on the server tick: it trails haze, dissolves after
 * its lifetime, locks onto a nearby player and steers toward them. Attacks run on the attackTicks
 * countdown. Starting one also triggers the flurry animation by controller and animation name, and
 * the hit lands partway through the countdown. The animation controllers choose walk or idle from
 * the current horizontal velocity.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A floating shadow mob that drifts toward the nearest non-creative player, swipes at close range
 * and dissolves after a fixed lifetime.
 */
public class WardenShade extends Monster implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.hollow_warden.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.hollow_warden.walk");
    private static final RawAnimation FLURRY = RawAnimation.begin().thenPlay("animation.hollow_warden.flurry");
    private static final RawAnimation FORM_1 = RawAnimation.begin().thenLoop("animation.hollow_warden.form_1");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Attack countdown in ticks; 0 means ready to start a new attack.
     */
    private int attackTicks;

    public WardenShade(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.ATTACK_DAMAGE, 6.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FOLLOW_RANGE, 40.0D);
    }

    @Override
    protected void customServerAiStep(ServerLevel world) {
        super.customServerAiStep(world);

        // A faint shadow haze.
        if (this.tickCount % 5 == 0) {
            Vfx.smoke(world, this.position().add(0, 1.0D, 0), Vfx.Palette.SHADOW.smoke(), 1, 0.6D, 1.8D);
        }

        // Dissolve after a fixed lifetime.
        if (this.tickCount > 20 * 20) {
            Vfx.flare(world, this.position().add(0, 2.0D, 0), Vfx.Palette.SHADOW.glow(), 3.0D, 8);
            world.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY() + 2.0D, this.getZ(), 30, 0.5D, 1.5D, 0.5D, 0.02D);
            this.discard();
            return;
        }

        LivingEntity target = this.getTarget();
        // A target is only looked up again when there is none or it died. Only the nearest player
        // within 32 blocks is checked; if that player is creative or spectator, the mob stays
        // untargeted this tick even if others are near.
        if (target == null || !target.isAlive()) {
            target = world.getNearestPlayer(this, 32.0D);
            if (target instanceof Player p && (p.isCreative() || p.isSpectator())) {
                target = null;
            }
            this.setTarget(target);
        }
        if (target == null) {
            return;
        }

        Vec3 to = target.position().add(0, 0.5D, 0).subtract(this.position());
        double dist = to.length();
        // Velocity is damped by 0.7 and nudged 0.09 toward the target each tick, so it settles
        // where v = 0.7v + 0.09, that is 0.3 blocks per tick. Within 2.5 blocks no thrust is
        // added.
        if (dist > 2.5D) {
            this.setDeltaMovement(this.getDeltaMovement().scale(0.7D).add(to.normalize().scale(0.09D)));
        }
        // Yaw 0 faces +Z; a target due +X gives atan2(-1, 0) = -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        this.setYRot(yaw);
        this.setYBodyRot(yaw);

        // Started at 32, the counter hits 22 on the 10th tick, when the swing lands. Once it
        // reaches 0, the next tick may start another attack, so one lands at most every 33 ticks.
        if (attackTicks > 0) {
            attackTicks--;
            if (attackTicks == 22) {
                BossFx.current(null);
                Vfx.swing(world, this.position(), this.getYRot(), Vfx.Palette.SHADOW, 3.0D);
                BossFx.melee(world, this, 4.0D, 80.0F, 6.0F, 0.4D);
            }
        } else if (dist < 3.5D) {
            attackTicks = 32;
            this.triggerAnim("action", "flurry");
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Squared horizontal speed above 0.002 (about 0.045 blocks per tick) counts as walking.
        controllers.add(new AnimationController<>("main", 5, state ->
                state.setAndContinue(this.getDeltaMovement().horizontalDistanceSqr() > 0.002D ? WALK : IDLE)));
        // Plays nothing until the server triggers "flurry" on this controller.
        controllers.add(new AnimationController<>("action", 2, state -> PlayState.STOP)
                .triggerableAnim("flurry", FLURRY));
        controllers.add(new AnimationController<>("form", 0, state -> state.setAndContinue(FORM_1)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
