package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared helpers for gear abilities: targeting, damage, movement, effects and
 * sounds.
 */
public final class GearKit {

    private GearKit() {
    }

    // === Where things are =====================================================

    /**
     * Hostiles to the player within {@code radius} of a point; delegates to
     * {@link BossFx#enemies}.
     */
    public static List<LivingEntity> enemies(ServerLevel level,
                                             Player p, Vec3 at, double radius) {
        return BossFx.enemies(level, p, at, radius);
    }

    /** Where the player's eyes are — ray origin, mostly. */
    public static Vec3 eye(Player p) {
        return p.getEyePosition();
    }

    /** The look direction projected flat, for abilities that shouldn't follow the eyes up. */
    public static Vec3 flatLook(Player p) {
        Vec3 l = p.getLookAngle();
        Vec3 f = new Vec3(l.x, 0, l.z);
        // Looking straight up or down leaves almost no horizontal part (under 0.01 long). In that
        // case it falls back to +Z instead of normalizing a near-zero vector.
        return f.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /**
     * The nearest hostile the player is aiming at within {@code range}, if any —
     * a narrow cone test with line of sight.
     */
    public static @Nullable LivingEntity lookTarget(ServerLevel level,
                                                    Player p, double range) {
        Vec3 eye = eye(p);
        Vec3 look = p.getLookAngle();
        LivingEntity best = null;
        // Distances are compared squared, starting at range², so only targets closer than range
        // can win.
        double bestD = range * range;
        // The search sphere is centred halfway along the ray with radius range/2 + 2. For example,
        // range 20 gives a centre 10 blocks ahead and a radius of 12.
        for (LivingEntity e : enemies(level, p, eye.add(look.scale(range / 2)), range / 2 + 2)) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.lengthSqr();
            // A dot product above 0.96 with the unit look vector is a cone of about 16°
            // half-angle.
            if (d < bestD && to.normalize().dot(look) > 0.96 && p.hasLineOfSight(e)) {
                best = e;
                bestD = d;
            }
        }
        return best;
    }

    /** The block point under the look ray, for placing things where the player aims. */
    public static Vec3 lookPoint(ServerLevel level, Player p, double range) {
        Vec3 from = eye(p);
        Vec3 to = from.add(p.getLookAngle().scale(range));
        BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // On a miss, the location is the ray's end point at full range.
        return hit.getLocation();
    }

    /**
     * Hostiles inside a beam — {@code length} long, {@code width} wide, from
     * {@code from} along {@code dir}.
     */
    public static List<LivingEntity> alongLine(ServerLevel level,
                                               Player p, Vec3 from, Vec3 dir,
                                               double length, double width) {
        // dir should be a unit vector, so that along is a distance in blocks. The search sphere
        // must enclose the whole beam.
        return enemies(level, p, from.add(dir.scale(length / 2)), length / 2 + width).stream()
                .filter(e -> {
                    Vec3 c = e.getBoundingBox().getCenter();
                    double along = c.subtract(from).dot(dir);
                    // Keeps targets strictly between the start and the end, and within width plus
                    // half the target's width of the axis.
                    return along > 0 && along < length
                            && c.distanceTo(from.add(dir.scale(along))) < width + e.getBbWidth() / 2;
                })
                .toList();
    }

    // === Doing things =========================================================

    /** A physical blow, read as the player's. */
    public static void strike(ServerLevel level, Player p,
                              LivingEntity e, float damage) {
        e.hurtServer(level, p.damageSources().playerAttack(p), damage);
    }

    /** Magic damage, with the player as the cause. */
    public static void magic(ServerLevel level, Player p,
                             LivingEntity e, float damage) {
        // The player is both the direct and the causing entity.
        e.hurtServer(level, p.damageSources().indirectMagic(p, p), damage);
    }

    /**
     * Loose a bolt along the look ray, spawned just ahead of and below the eye
     * with the look direction applied directly.
     */
    public static BossBolt bolt(ServerLevel level, Player p,
                                BossBolt.Style style, double speed, float damage) {
        // Starts 0.8 blocks along the look and 0.2 below the eye.
        Vec3 from = eye(p).add(p.getLookAngle().scale(0.8)).add(0, -0.2, 0);
        return BossBolt.shoot(level, p, style, from, p.getLookAngle().scale(speed), damage);
    }

    /** A lunge along the flat look. */
    public static void dash(Player p, double speed, double lift) {
        Vec3 f = flatLook(p).scale(speed);
        // lift replaces the vertical velocity instead of adding to it.
        p.setDeltaMovement(f.x, lift, f.z);
        p.syncVelocity = true;
    }

    /** A knock away from a point. */
    public static void knockAway(LivingEntity e, Vec3 from, double strength, double lift) {
        // A target standing exactly at from normalizes to zero, so it gets only the lift.
        Vec3 away = e.position().subtract(from).normalize();
        e.push(away.x * strength, lift, away.z * strength);
        e.syncVelocity = true;
    }

    /**
     * A blink behind a target.
     *
     * <p>Checks the destination against the player's own collision box, smokes
     * at the origin, draws a beam to the destination, and turns the player to
     * face the target.</p>
     *
     * @return whether a safe slot was found
     */
    public static boolean teleportBehind(ServerLevel level,
                                         Player p, LivingEntity target) {
        // Yaw only, with pitch 0, so the slot is 1.6 blocks behind the target's facing at its foot
        // level.
        Vec3 back = Vec3.directionFromRotation(0, target.getYRot()).scale(-1.6);
        Vec3 at = target.position().add(back);
        // Tests the player's own box moved to the destination. On a collision, nothing happens: no
        // effects and no teleport.
        if (!level.noCollision(p, p.getBoundingBox().move(at.subtract(p.position())))) {
            return false;
        }
        level.sendParticles(ParticleTypes.LARGE_SMOKE, p.getX(), p.getY() + 1.0, p.getZ(),
                20, 0.3, 0.6, 0.3, 0.02);
        Vfx.smoke(level, p.position().add(0, 0.6, 0), 0x1C1428, 6, 0.5, 1.3);
        // Captured before the teleport, so the beam runs from the old spot to the new one.
        Vec3 from = p.position().add(0, 1.0, 0);
        p.teleportTo(at.x, at.y, at.z);
        Vfx.beam(level, from, at.add(0, 1.0, 0), Vfx.Palette.SHADOW, 0.35);
        // Converts atan2 degrees to yaw, where 0 faces +Z. For example, a target straight along +Z
        // gives 90 − 90 = 0.
        float yaw = (float) (Mth.atan2(target.getZ() - at.z, target.getX() - at.x)
                * 180.0 / Mth.PI) - 90.0F;
        p.setYRot(yaw);
        p.setYHeadRot(yaw);
        return true;
    }

    /** A shrinking effect cloud at a point, owned by the player. */
    public static void cloud(ServerLevel level, Player p, Vec3 at,
                             float radius, int duration, ParticleOptions particle,
                             MobEffectInstance effect) {
        AreaEffectCloud cloud = new AreaEffectCloud(level, at.x, at.y, at.z);
        cloud.setOwner(p);
        cloud.setRadius(radius);
        cloud.setDuration(duration);
        // Effects start applying only after 5 ticks.
        cloud.setWaitTime(5);
        // The cloud loses 30% of its radius over its lifetime. For example, radius 4 over 100
        // ticks shrinks by 0.012 per tick, 1.2 in total.
        cloud.setRadiusPerTick(-radius / duration * 0.3f);
        cloud.setCustomParticle(particle);
        cloud.addEffect(effect);
        level.addFreshEntity(cloud);
    }

    /** Refreshes an effect when it is missing, weaker, or about to run out. */
    public static void keep(Player p, Holder<MobEffect> effect, int amplifier) {
        MobEffectInstance cur = p.getEffect(effect);
        // An existing stronger effect with 40 or more ticks left is left alone.
        if (cur == null || cur.getAmplifier() < amplifier
                || (!cur.isInfiniteDuration() && cur.getDuration() < 40)) {
            // Reapplied for 70 ticks as ambient, without particles but with an icon. Calling at
            // least every 30 ticks keeps it from lapsing.
            p.addEffect(new MobEffectInstance(effect, 70, amplifier, true, false, true));
        }
    }

    /** A short screen shake around the player. */
    public static void kick(ServerLevel level, Player p, double strength) {
        Vfx.shake(level, p.position(), 12, strength, 8);
    }

    /** A muzzle flash at the weapon tip. */
    public static void muzzle(ServerLevel level, Player p,
                              Vfx.Palette pal, double size) {
        Vec3 at = tip(p);
        Vfx.flare(level, at, pal.glow(), size * 1.8, 7);
        Vfx.flare(level, at, pal.core(), size, 4);
        Vfx.sparks(level, at, pal.core(), 5, 0.2, 0.16);
    }

    /** The weapon tip — where the charge and the muzzle live. */
    public static Vec3 tip(Player p) {
        // 1.1 blocks along the look and 0.25 below the eye. muzzle and chargeLevel both use this
        // point.
        return eye(p).add(p.getLookAngle().scale(1.1)).add(0, -0.25, 0);
    }

    /** A beam in the palette, plus a particle every {@code spacing} blocks along it. */
    public static void beamLine(ServerLevel level, Vec3 from, Vec3 to,
                                Vfx.Palette pal, double width, ParticleOptions particle,
                                double spacing) {
        Vfx.beam(level, from, to, pal, width);
        Vec3 d = to.subtract(from);
        double len = d.length();
        // A zero-length line skips the loop, so t/len never divides by zero. spacing must be
        // positive or the loop never ends.
        for (double t = 0; t < len; t += spacing) {
            Vec3 q = from.add(d.scale(t / len));
            level.sendParticles(particle, q.x, q.y, q.z, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    /** A trail along a path, one block above it. */
    public static void dashTrail(ServerLevel level, Vec3 start, Vec3 dir,
                                 double length, Vfx.Palette pal) {
        // 1.5 points per block, both ends included. For example, length 4 gives k = 0..6, which is
        // 7 points with the last 4 blocks out.
        for (int k = 0; k <= (int) (length * 1.5); k++) {
            Vfx.trail(level, start.add(0, 1, 0).add(dir.scale(k / 1.5)), pal, 0.6);
        }
    }

    /** A landed-hit stamp. */
    public static void hitSpark(ServerLevel level, LivingEntity t,
                                Vfx.Palette pal) {
        Vec3 c = t.getBoundingBox().getCenter();
        Vfx.flare(level, c, pal.glow(), 1.1, 5);
        Vfx.sparks(level, c, pal.core(), 4, 0.22, 0.16);
    }

    /** The on-proc stamp — bigger than a plain hit. */
    public static void proc(ServerLevel level, LivingEntity attacker,
                            Vfx.Palette pal) {
        Vec3 c = attacker.getBoundingBox().getCenter();
        Vfx.flare(level, c, pal.glow(), 1.3, 6);
        Vfx.sparks(level, c, pal.core(), 6, 0.25, 0.18);
    }

    /** The empower switch flipping. */
    public static void empowerFlourish(ServerLevel level, Player p,
                                       Vfx.Palette pal) {
        Vfx.ring(level, p.position(), pal.core(), 2.4, 12);
        Vfx.flare(level, p.position().add(0, 1, 0), pal.core(), 2.4, 8);
        Vfx.sparks(level, p.position().add(0, 1, 0), pal.glow(), 12, 0.35, 0.2);
    }

    /**
     * Bloom per charge level — higher levels grow larger, and MAX flips to the
     * core tone. Suited to a {@link Charge} {@code reached} handler.
     */
    public static void chargeLevel(ServerLevel level, Player p,
                                   Vfx.Palette pal, int charge, boolean max) {
        Vec3 at = tip(p);
        // Sizes grow with charge. For example, charge 2 gives ring 1.8, flare 1.6 and 7 sparks.
        Vfx.ring(level, p.position(), pal.glow(), 0.8 + 0.5 * charge, 8);
        Vfx.flare(level, at, max ? pal.core() : pal.glow(), 0.9 + 0.35 * charge, 6);
        Vfx.sparks(level, at, pal.core(), 3 + charge * 2, 0.18, 0.14);
        if (max) {
            Vfx.gather(level, at, pal, 1.2, 8);
        }
    }

    /**
     * Play the first keyed sound that is registered, falling back down the list.
     */
    public static void sound(ServerLevel level, Player p,
                             float volume, float pitch, String... keys) {
        // Only the first registered key plays. If none are registered, it stays silent.
        for (String key : keys) {
            SoundEvent e = BossSounds.event(key);
            if (e != null) {
                level.playSound(null, p.getX(), p.getY(), p.getZ(), e,
                        SoundSource.PLAYERS, volume, pitch);
                return;
            }
        }
    }

    /**
     * The on-proc sound at a target, keyed {@code weapon.<id>.proc}, if registered.
     */
    public static void procSound(ServerLevel level, LivingEntity at, String weapon) {
        SoundEvent e = BossSounds.event("weapon." + weapon + ".proc");
        if (e != null) {
            // Pitch varies between 0.95 and 1.05 so repeated procs don't sound identical.
            level.playSound(null, at.getX(), at.getY(), at.getZ(), e,
                    SoundSource.PLAYERS, 0.9f, 0.95f + level.getRandom().nextFloat() * 0.1f);
        }
    }

    // === A whole attack =======================================================

    /**
     * A radial surge: hurts and knocks back the hostiles around the player,
     * then plays the palette's shockwave, a flare at the centre and an aura.
     */
    public static boolean surge(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vfx.Palette pal = u.palette();
        // The hit radius matches the shockwave's 5 blocks. Each enemy takes 6 magic damage through
        // GearUse.
        for (LivingEntity e : enemies(level, p, p.position(), 5.0)) {
            u.magic(e, 6.0f);
            knockAway(e, p.position(), 1.3, 0.45);
            Vfx.impact(level, e.getBoundingBox().getCenter(), pal, 0.5);
        }
        Vfx.shockwave(level, p.position(), pal, 5.0);
        Vfx.flare(level, p.position().add(0, 1, 0), pal.glow(), 2.6, 8);
        Vfx.aura(level, p.position(), pal, 1.6);
        kick(level, p, 0.3);
        // Returns true even when nothing was in range.
        return true;
    }

}
