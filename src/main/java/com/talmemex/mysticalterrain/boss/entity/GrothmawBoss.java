/*
 * Runs a large multi-phase boss mob whose attacks are built as a table in defineActions, each
 * pairing telegraph visuals in its start or tick callback with a damage step that fires at a
 * staged moment. Shared fields such as spot, lines, lineFrom, lineDir, arc, grabbed, trampled and
 * charges carry positions and state from a move's start or tick step to its hit step, so those
 * steps must run in that order within one move. customServerAiStep adds timed hazards on top of
 * the chosen moves: egg hatching, periodic rockfall, multiplayer target switching, the grip-break
 * recoil and the deferred last stand. hurtServer feeds the grip-break counter and the warded
 * thorns. Geometry helpers turn forward, left and up offsets relative to the current yaw into
 * world points, and the gathering helpers pick living targets by cone, circle or strip before the
 * shared damage routine applies hits.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMob;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Most behaviour is supplied through MysticalBoss hooks: the move table, phase and stagger
 * callbacks, intro and death ticks, and the per-tick AI step. The fields below the move table hold
 * state for single moves, so anything that resets a move early (stagger, phase change, forced
 * actions) must leave those fields in a state the next move can start from.
 */
public class GrothmawBoss extends MysticalBoss {

    /**
     * The four values go to the shared bossAttributes builder, which defines what each one means.
     */
    public static AttributeSupplier.Builder attributes() {
        return bossAttributes(1000.0, 20.0, 0.28, 12.0);
    }

    /**
     * WIDTH, HEIGHT and FIRE_IMMUNE are public constants that nothing inside this class reads.
     */
    public static final float WIDTH = 3.2f;
    public static final float HEIGHT = 4.5f;
    public static final boolean FIRE_IMMUNE = false;

    /**
     * The sound set is keyed by the boss id. roar, ambient, hurt and death sounds further down all
     * come from this one lookup.
     */
    private static final BossSounds SOUNDS = BossSounds.of("grothmaw");
    /**
     * The palette passed to nearly every Vfx call, so the whole boss shares one set of colours
     * through PAL.core(), PAL.glow() and PAL.smoke().
     */
    private static final Vfx.Palette PAL = Vfx.Palette.PRIMAL;
    /**
     * Passed where other calls pass PAL.core(), so bone debris and shards get this fixed tint
     * instead of a palette colour.
     */
    private static final int BONE = 0xE8DCC0;

    /** Yaw offsets of the tail club during tail_reaver, one per two ticks. */
    private static final float[] REAVER_CLUB = { 149.0f, 171.0f, 216.0f, 293.0f, 429.0f, 466.0f, 485.0f };

    /** worldeater_maw jaw keyframes: (seconds, forward, left, up). */
    private static final double[][] MAW = {
            { 0.9, 6.2, 0.0, 2.0 }, { 1.2, 5.0, 0.0, 4.2 }, { 1.5, 4.4, 0.8, 6.0 },
            { 1.7, 4.4, -0.8, 6.0 }, { 1.9, 4.6, 2.8, 0.6 }, { 2.25, 4.4, 0.0, 5.0 }, { 2.6, 4.6, -2.8, 0.6 },
            { 3.0, 3.0, 1.5, 5.6 }, { 3.3, 6.0, 0.0, 4.6 } };

    @Override protected boolean v2() { return true; }

    /**
     * Poise scales with max health and shrinks as the boss moves through phases. The index is
     * clamped, so a phase above 3 reuses 0.10 and a negative one uses 0.16. Example: 1000 max
     * health in phase 2 gives 1000 × 0.12 = 120 poise.
     */
    private static final float[] POISE = { 0.16f, 0.14f, 0.12f, 0.10f };
    @Override public float poiseMax() { return getMaxHealth() * POISE[Math.clamp(phase(), 0, POISE.length - 1)]; }
    @Override public int enrageTicks() { return 7200; }

    /**
     * Registers the boss with the shared base under the id "grothmaw" and a green boss bar.
     */
    public GrothmawBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level, "grothmaw", BossEvent.BossBarColor.GREEN);
    }

    // ==================================================================
    // Movement — the faster gait from phase 2 plays as "run_fast".
    // ==================================================================

    @Override public float defense() { return 0.40f; }
    @Override public int bossLevel() { return 62; }
    /**
     * Enrage adds 0.15 to the running speed, so the value is 1.6 normally and 1.75 while enraged.
     */
    @Override protected double runSpeed() { return 1.6 + (enraged() ? 0.15 : 0.0); }
    /**
     * Only a running boss in phase 2 or later swaps to the faster clip. Walking, and every phase
     * below 2, keep whatever the base class picks.
     */
    @Override protected String moveAnim() {
        return running() && phase() >= 2 ? "run_fast" : super.moveAnim();
    }
    @Override public double renderReach() { return 8.5; }
    /**
     * Spacing the base movement tries to hold from the target. Many melee cones reach 7–9 blocks,
     * so this distance keeps the target inside them.
     */
    @Override protected double preferredDistance() { return 4.5; }
    @Override protected boolean canDodge() { return true; }
    @Override protected boolean preferBlink() { return false; }
    /**
     * Returns zero for every position, so vanilla stroll goals that rank blocks by this value see
     * no block as better than another.
     */
    @Override public float getWalkTargetValue(BlockPos pos, LevelReader world) { return 0.0f; }
    /**
     * Three health fractions split the fight into up to four phases. That matches the four POISE
     * entries and the four look_N clips registered in registerControllers.
     */
    @Override protected float[] phaseThresholds() { return new float[]{ 0.75f, 0.50f, 0.25f }; }
    /**
     * The intro and death hooks further down schedule their effects up to tick 136, so both fit
     * inside this 140-tick window.
     */
    @Override public int introTicks() { return 140; }
    @Override public int deathTicks() { return 140; }

    // ==================================================================
    // Geometry — at(): forward/left metres at a chosen height above the
    // feet. heart() is the origin of the novas.
    // ==================================================================

    private Vec3 fwd() { return Vec3.directionFromRotation(0f, getYRot()); }
    /**
     * Yaw minus 90 gives the left-hand direction. At yaw 0, fwd() is (0,0,1) and left() is
     * (1,0,0), so a boss facing +Z has +X on its left.
     */
    private Vec3 left() { return Vec3.directionFromRotation(0f, getYRot() - 90f); }

    /**
     * Forward and left offsets are rotated by the current yaw, but the up offset is added to y
     * unchanged. Example: at yaw 0, at(2, 1, 3) returns position + (1, 3, 2).
     */
    private Vec3 at(double f, double l, double u) {
        Vec3 fw = fwd(), lf = left();
        return position().add(fw.x * f + lf.x * l, u, fw.z * f + lf.z * l);
    }

    /** A point straight ahead at the given height. */
    private Vec3 snout(double f, double u) { return at(f, 0.0, u); }

    /**
     * Point 1.7 blocks ahead and 3.2 up. Novas start here, and so do the ultimate charge-ups and
     * the phase-2 stagger flare.
     */
    private Vec3 heart() { return at(1.7, 0.0, 3.2); }

    /**
     * Half the bounding-box height. Impact effects are placed here so they appear on the body, not
     * at the feet.
     */
    private static Vec3 mid(LivingEntity e) {
        return e.position().add(0.0, e.getBbHeight() * 0.5, 0.0);
    }

    /**
     * Passes a height 3.5 below p to BossFx.ground. If that returns null, p is used unchanged, so
     * callers always get a non-null point even over a void or a tall drop.
     */
    private Vec3 groundAt(ServerLevel level, Vec3 p) {
        Vec3 g = BossFx.ground(level, p.x, p.y - 3.5, p.z);
        return g != null ? g : p;
    }

    /** A random grounded point around `center` at distance r..r2. */
    private Vec3 near(ServerLevel level, Vec3 center, double r, double r2) {
        // The angle is uniform and the distance is uniform between r and r2. Because the ring's
        // area grows with distance, points cluster toward the inner radius. Example: r 2.5 and r2
        // 4.0 give a distance from 2.5 to 4.0.
        double a = random.nextDouble() * Math.PI * 2.0;
        double d = r + random.nextDouble() * (r2 - r);
        return groundAt(level, center.add(Math.cos(a) * d, 0.0, Math.sin(a) * d));
    }

    /**
     * Samples the block half a block under the point. Air gives plain cloud particles; any other
     * block gives block-break particles of that block's state, so dust matches the floor the boss
     * stands on.
     */
    private static ParticleOptions dust(ServerLevel level, Vec3 at) {
        BlockState state = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        return state.isAir() ? ParticleTypes.CLOUD
                : new BlockParticleOption(ParticleTypes.BLOCK, state);
    }

    /** Keep body, head and yaw in sync. */
    private void setFacing(float yaw) { setYRot(yaw); setYBodyRot(yaw); setYHeadRot(yaw); }

    /** Face a world point, rate-limited per call. */
    private void aimAt(Vec3 p, float degPerTick) {
        // Horizontal offsets under 0.5 blocks (0.25 squared) are ignored. atan2 on such a tiny
        // vector swings wildly and would spin the boss in place.
        double dx = p.x - getX(), dz = p.z - getZ();
        if (dx * dx + dz * dz < 0.25) {
            return;
        }
        // atan2 gives the maths angle from +X; subtracting 90 converts it to Minecraft yaw.
        // Example: a point straight along +Z gives atan2(1, 0) = 90°, so yaw 0, which faces +Z.
        float want = (float) (Mth.atan2(dz, dx) * 180.0 / Mth.PI) - 90.0f;
        setFacing(Mth.approachDegrees(getYRot(), want, degPerTick));
    }

    /** Turn toward the target's predicted position. */
    private void snapAim(@Nullable LivingEntity target, double ticksAhead, float maxTurn) {
        // With no target the call does nothing and the current facing stays.
        if (target != null) {
            aimAt(predict(target, ticksAhead), maxTurn);
        }
    }

    /** Track the target until `snapAt`, then snap; true on the snap tick. */
    private boolean aim(@Nullable LivingEntity target, int tick, int snapAt, double ticksAhead) {
        // Once the tick passes snapAt, aim neither turns nor reports, so lockFacing moves stop
        // tracking after the snap. Before it, faceTarget turns up to 10° per tick. On the snap
        // tick a further turn of up to 25° points at the predicted position. The result is true
        // exactly once, even without a target, and callers use it to draw their telegraph a single
        // time. Example: aim(t, local, 2, 5) tracks on ticks 0–2 and snaps on tick 2 toward where
        // t will be 5 ticks later.
        if (tick > snapAt) {
            return false;
        }
        if (target != null) {
            faceTarget(target, 10.0f);
            if (tick == snapAt) {
                snapAim(target, ticksAhead, 25.0f);
            }
        }
        return tick == snapAt;
    }

    /** Where a leap may land: clamped to `max`, grounded, with headroom —
     *  falling back to the target's own spot, then to the current position. */
    private Vec3 landing(ServerLevel level, Vec3 want, double max, @Nullable LivingEntity target) {
        // Clamps only the horizontal distance and keeps the direction and the wanted y. Example: a
        // point 30 blocks due east with max 22 becomes 22 blocks east.
        double dx = want.x - getX(), dz = want.z - getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len > max) {
            want = new Vec3(getX() + dx / len * max, want.y, getZ() + dz / len * max);
        }
        // The grounded point must pass BossFx.safeGround with 3.0. The boss's box is then tried at
        // ground level and one and two blocks higher; if any of those fits, the ground point
        // itself is returned, not the raised one.
        Vec3 g = BossFx.ground(level, want.x, want.y - 3.5, want.z);
        if (g != null && BossFx.safeGround(level, g, 3.0)) {
            for (int up = 0; up <= 2; up++) {
                Vec3 p = g.add(0.0, up, 0.0);
                if (level.noCollision(this, getBoundingBox().move(p.x - getX(), p.y - getY(), p.z - getZ()))) {
                    return g;
                }
            }
        }
        // First fallback: the target's own spot, grounded from its own height rather than 3.5
        // below it. If that finds nothing, the raw target position is used.
        if (target != null) {
            Vec3 t = target.position();
            Vec3 tg = BossFx.ground(level, t.x, t.y, t.z);
            return tg != null ? tg : t;
        }
        // Last fallback: with no target, the current position is returned, so the leap becomes a
        // hop in place.
        return position();
    }

    // ==================================================================
    // Target gathering.
    // ==================================================================

    private List<LivingEntity> targets(ServerLevel level, AABB box) {
        // Excludes the boss itself, the dead, every MysticalBoss including other bosses, and
        // players in creative or spectator mode. Every hit helper draws its victims from this
        // list.
        return level.getEntitiesOfClass(LivingEntity.class, box, e ->
                e != this && e.isAlive() && !(e instanceof MysticalBoss)
                        && !(e instanceof Player p && (p.isCreative() || p.isSpectator())));
    }

    /** Cone around a heading: range + half-angle, plus a near-contact disc. */
    private List<LivingEntity> cone(ServerLevel level, Vec3 o, float headingDeg,
                                    float halfAngle, double range) {
        // Candidates come from a box reaching range + 1 sideways and from 2 below to 5 above the
        // origin. Anything outside that height band is never tested.
        List<LivingEntity> out = new ArrayList<>();
        Vec3 d = Vec3.directionFromRotation(0f, headingDeg);
        AABB box = new AABB(o.x - range - 1, o.y - 2, o.z - range - 1,
                o.x + range + 1, o.y + 5, o.z + range + 1);
        for (LivingEntity e : targets(level, box)) {
            double dx = e.getX() - o.x, dz = e.getZ() - o.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // The range is stretched by half the victim's width, so a wide mob whose edge touches
            // the cone still counts.
            if (dist > range + e.getBbWidth() * 0.5) {
                continue;
            }
            // Within one block of the origin the angle test is skipped. This is the near-contact
            // disc, and it also avoids dividing by a near-zero distance. The cosine is clamped
            // before acos to absorb rounding. Example: a victim 5 blocks straight to the side is
            // 90° off the heading, so a 40° half-angle excludes it.
            if (dist > 1.0 && Math.toDegrees(Math.acos(Mth.clamp(
                    (dx * d.x + dz * d.z) / dist, -1.0, 1.0))) > halfAngle) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    /**
     * A vertical band from 2 below to 4 above the centre, with a horizontal radius padded by each
     * victim's half-width. Example: r 3.2 and a 0.6-wide player gives a 3.5 limit.
     */
    private List<LivingEntity> inCircle(ServerLevel level, Vec3 c, double r) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : targets(level,
                new AABB(c.x - r - 1, c.y - 2, c.z - r - 1, c.x + r + 1, c.y + 4, c.z + r + 1))) {
            double dx = e.getX() - c.x, dz = e.getZ() - c.z;
            double rr = r + e.getBbWidth() * 0.5;
            if (dx * dx + dz * dz <= rr * rr) {
                out.add(e);
            }
        }
        return out;
    }

    /** Horizontal kick away from a point. */
    private static void shove(LivingEntity e, Vec3 from, double h, double up) {
        // With no horizontal or upward force the push is skipped entirely. A victim standing
        // exactly on `from` has no direction away, so only the upward part applies. syncVelocity
        // flags the new velocity for sending to the client, which player knockback needs.
        if (h <= 0.0 && up <= 0.0) {
            return;
        }
        Vec3 away = new Vec3(e.getX() - from.x, 0.0, e.getZ() - from.z);
        away = away.lengthSqr() < 1.0e-4 ? Vec3.ZERO : away.normalize();
        e.push(away.x * h, up, away.z * h);
        e.syncVelocity = true;
    }

    /** Damage a set of victims, optionally breaking guards first. */
    private List<LivingEntity> hurtAll(ServerLevel level, List<LivingEntity> victims, Vec3 from,
                                       float damage, double kb, double up,
                                       @Nullable MobEffectInstance effect, float guardBreak) {
        // The scaled damage is computed once for all victims. Guard breaking runs before each
        // hurt, so a raised shield is already disabled when the hit lands, and it applies to every
        // victim whether or not the damage then goes through. Only entities whose hurtServer
        // returns true get knockback, an effect and a place in the returned list. Each gets its
        // own copy of the effect instance.
        List<LivingEntity> hit = new ArrayList<>();
        DamageSource src = damageSources().mobAttack(this);
        float amt = dmg(damage);
        for (LivingEntity e : victims) {
            if (guardBreak > 0f) {
                breakGuard(level, e, guardBreak);
            }
            if (e.hurtServer(level, src, amt)) {
                hit.add(e);
                shove(e, from, kb, up);
                if (effect != null) {
                    e.addEffect(new MobEffectInstance(effect), this);
                }
            }
        }
        return hit;
    }

    /**
     * Cone attack with no guard breaking. Knockback is pushed away from the cone's origin.
     */
    private List<LivingEntity> coneHit(ServerLevel level, Vec3 o, float heading,
                                       float angle, double range, float damage, double kb, double up,
                                       @Nullable MobEffectInstance effect) {
        return hurtAll(level, cone(level, o, heading, angle, range), o, damage, kb, up, effect, 0f);
    }

    /**
     * Circle attack with no guard breaking. Knockback is pushed away from the circle's centre.
     */
    private List<LivingEntity> circleHit(ServerLevel level, Vec3 c, double r, float damage,
                                         double kb, double up, @Nullable MobEffectInstance effect) {
        return hurtAll(level, inCircle(level, c, r), c, damage, kb, up, effect, 0f);
    }

    /**
     * Strip attack with no horizontal knockback; only the upward pop applies. Used by the
     * bone_quake lines and the continental_breaker fissures.
     */
    private List<LivingEntity> lineHit(ServerLevel level, Vec3 from, Vec3 dir,
                                       double len, double width, float damage, double up) {
        return hurtAll(level, strip(level, from, dir, len, width), from, damage, 0.0, up, null, 0f);
    }

    /** Everyone inside a strip along a ground line. */
    private List<LivingEntity> strip(ServerLevel level, Vec3 from, Vec3 dir,
                                     double len, double width) {
        // The direction is flattened to the ground before normalising, so a pitched or vertical
        // input still gives a horizontal strip. The half-width gets 0.4 of padding. Example: width
        // 3.4 gives 2.1 on each side of the line.
        Vec3 d = new Vec3(dir.x, 0.0, dir.z).normalize();
        Vec3 end = from.add(d.scale(len));
        double half = width * 0.5 + 0.4;
        AABB box = new AABB(Math.min(from.x, end.x) - half, from.y - 3, Math.min(from.z, end.z) - half,
                Math.max(from.x, end.x) + half, from.y + 4, Math.max(from.z, end.z) + half);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : targets(level, box)) {
            double rx = e.getX() - from.x, rz = e.getZ() - from.z;
            // s is the distance along the line; half a block of slack at both ends catches victims
            // standing just behind the origin or just past the tip.
            double s = rx * d.x + rz * d.z;
            if (s < -0.5 || s > len + 0.5) {
                continue;
            }
            // The 2D cross product gives the sideways distance from the line, compared against the
            // padded half-width.
            if (Math.abs(rx * d.z - rz * d.x) > half) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    /** Disable the blocking item of an entity for `seconds`. */
    private void breakGuard(ServerLevel level, LivingEntity e, float seconds) {
        // getItemBlockingWith returns null when the entity isn't blocking, so idle shields are
        // left alone.
        ItemStack shield = e.getItemBlockingWith();
        if (shield == null) {
            return;
        }
        // Only items carrying the BLOCKS_ATTACKS component can be disabled. The shard burst at eye
        // level shows the guard breaking.
        BlocksAttacks block = shield.get(DataComponents.BLOCKS_ATTACKS);
        if (block != null) {
            block.disable(level, e, seconds, shield);
            Vfx.shards(level, e.getEyePosition(), 0xFFFFFF, 10, 0.4);
        }
    }

    // ==================================================================
    // Leap arc — an authored ballistic path; gravity is off while it runs.
    // ==================================================================

    private record Arc(Vec3 from, Vec3 to, int start, int len, double apex) {
        /**
         * Linear travel from `from` to `to`, plus a parabola 4·s·(1−s)·apex that is zero at both
         * ends and peaks at apex when s is 0.5. Example: apex 6 at s 0.25 adds 4 × 0.25 × 0.75 × 6
         * = 4.5 blocks.
         */
        Vec3 point(double s) {
            return from.lerp(to, s).add(0.0, apex * 4.0 * s * (1.0 - s), 0.0);
        }
    }

    /**
     * The leap in progress. It is null when none runs, which makes tickArc and endArc do nothing.
     */
    @Nullable private Arc arc;
    /**
     * Target point written by the start or tick step of skull_breaker, sky_bite, heel_stomp,
     * crater_leap, continental_breaker and worldeater_maw, and read by their hit steps. The null
     * fallbacks there only apply before any of these has stored a point.
     */
    @Nullable private Vec3 spot;

    /**
     * Ticks up to and including the arc's start do nothing; from start + len the arc is finished.
     * s = (tick − start) / (len − 1), so the last active tick reaches s = 1. Example for
     * crater_leap (start 12, len 24): tick 13 gives s = 1/23, tick 35 gives s = 1, and tick 36
     * ends the arc.
     */
    private void tickArc(int tick) {
        Arc a = arc;
        if (a == null || tick <= a.start) {
            return;
        }
        if (tick >= a.start + a.len) {
            endArc();
            return;
        }
        double s = Math.min(1.0, (tick - a.start) / (double) (a.len - 1));
        // Gravity is switched off every tick of the flight, so vanilla gravity can't pull the boss
        // below the authored curve.
        setNoGravity(true);
        Vec3 v = a.point(s).subtract(position());
        // The velocity is the gap to the curve point, capped at 3 blocks per tick, so a blocked
        // boss doesn't lunge far to catch up after an obstacle.
        if (v.lengthSqr() > 9.0) {
            v = v.normalize().scale(3.0);
        }
        setDeltaMovement(v);
    }

    /**
     * arc is cleared before anything else, so a second call from the move's end callback does
     * nothing. Gravity is always restored, including when the move is cut short.
     */
    private void endArc() {
        Arc a = arc;
        arc = null;
        setNoGravity(false);
        if (a != null) {
            Vec3 gap = a.to.subtract(position());
            // Snaps onto the exact landing point when it is within 1.5 blocks (2.25 squared) and
            // the box fits there.
            if (gap.lengthSqr() < 2.25 && level().noCollision(this, getBoundingBox().move(gap))) {
                setPos(a.to.x, a.to.y, a.to.z);
            }
            // Horizontal motion is dropped and only downward vertical motion is kept, so the boss
            // doesn't slide or bounce after touching down.
            setDeltaMovement(0.0, Math.min(0.0, getDeltaMovement().y), 0.0);
            // If the landing left the boss inside blocks, it is lifted to the first free height
            // from 1 to 4 blocks up. If none is free, it stays where it is.
            if (!level().noCollision(this, getBoundingBox())) {
                for (int up = 1; up <= 4; up++) {
                    if (level().noCollision(this, getBoundingBox().move(0.0, up, 0.0))) {
                        setPos(getX(), getY() + up, getZ());
                        return;
                    }
                }
            }
        }
    }

    // ==================================================================
    // The move table.
    // ==================================================================

    @Override
    protected void defineActions(List<BossAction> moves) {

        // ---------------- melee ----------------

        moves.add(BossAction.of("rending_bite", 1.1, 0.50).range(0, 7).cooldown(40)
                .weight(14).tags("melee").lockFacing()
                .combo("crushing_jaws", 0.35f).combo("feint_snap", 0.20f)
                .advance(0.30, 0.50, 0.35)
                .telegraph(0.10, 0.50)
                .utility((b, t, c) -> c.dist < 5 ? 1.3f : 1.0f)
                .tick((b, level, t, local) -> {
                    // Snaps on tick 2 toward the position 5 ticks ahead. The cone telegraph is
                    // drawn at 8.4 blocks, longer than the 7-block hit, and jaws receives only the
                    // entities actually damaged.
                    if (aim(t, local, 2, 5)) {
                        Vfx.telegraphCone(level, position(), getYRot(), 40f, 8.4, 8, PAL);
                    }
                })
                .hit((b, level, t, s) -> jaws(level,
                        coneHit(level, position(), getYRot(), 40f, 7.0, 18f, 1.0, 0.3, null), 0.8)));

        // A delayed bite: the snap waits until tick 7 and predicts 7 ticks ahead, and the utility
        // rises to 1.5 when the boss was hurt within the last 40 ticks.
        moves.add(BossAction.of("feint_snap", 1.6, 0.95).range(0, 8).cooldown(90).phase(1)
                .weight(8).tags("melee").lockFacing()
                .combo("tail_reaver", 0.2f).advance(0.75, 0.95, 0.45)
                .telegraph(0.35, 0.95)
                .utility((b, t, c) -> c.ticksSinceHurt < 40 ? 1.5f : 1.0f)
                .tick((b, level, t, local) -> {
                    if (aim(t, local, 7, 7)) {
                        Vfx.telegraphCone(level, position(), getYRot(), 45f, 9.8, 12, PAL);
                    }
                    // Glow flares at the snout on ticks 6, 10 and 14, where (local − 6) is a
                    // multiple of 4.
                    if (local >= 6 && local <= 14 && (local - 6) % 4 == 0) {
                        Vfx.flare(level, snout(4.4, 6.3), PAL.glow(), 1.2, 5);
                    }
                })
                .hit((b, level, t, s) -> jaws(level,
                        coneHit(level, position(), getYRot(), 45f, 8.0, 22f, 1.2, 0.35, null), 0.9)));

        // Two hit stages. The second telegraph at tick 12 previews the narrower 30° cone of the
        // second stage.
        moves.add(BossAction.of("crushing_jaws", 1.5, 0.55, 1.05).range(0, 7).cooldown(70)
                .weight(11).tags("melee").lockFacing()
                .combo("tail_reaver", 0.30f)
                .advance(0.35, 0.55, 0.30)
                .telegraph(0.05, 1.05)
                .tick((b, level, t, local) -> {
                    if (aim(t, local, 1, 6)) {
                        Vfx.telegraphCone(level, position(), getYRot(), 45f, 8.2, 10, PAL);
                    }
                    if (local == 12) {
                        Vfx.telegraphCone(level, position(), getYRot(), 30f, 7.5, 9, PAL);
                    }
                })
                .hit((b, level, t, stage) -> {
                    // The first stage slows without any knockback, keeping victims in place. The
                    // second stage lifts them with 0.90 upward, pushes them 0.40 away and applies
                    // wither.
                    if (stage == 0) {
                        coneHit(level, position(), getYRot(), 45f, 7.0, 16f, 0.0, 0.0,
                                new MobEffectInstance(MobEffects.SLOWNESS, 20, 1));
                        Vfx.impact(level, snout(6, 2), PAL, 0.7);
                    } else {
                        coneHit(level, position(), getYRot(), 30f, 7.5, 20f, 0.40, 0.90,
                                new MobEffectInstance(MobEffects.WITHER, 40, 0));
                        Vfx.slashArc(level, snout(4, 3), getYRot(), -20f, -90f, 3.5, PAL, 140f);
                        Vfx.debris(level, snout(5, 3), Vfx.Debris.BONE, PAL.core(), 8, 0.3);
                    }
                }));

        // The only move that passes a guard-break time into hurtAll, so blockers in the circle
        // lose their shield for 5 seconds before the 30 damage lands. Its utility prefers targets
        // that are blocking.
        moves.add(BossAction.of("skull_breaker", 1.7, 0.85).range(0, 8).cooldown(110)
                .weight(10).tags("melee guard_break").superArmor().lockFacing()
                .combo("heel_stomp", 0.35f).advance(0.60, 0.85, 0.20)
                .telegraph(0.0, 0.85)
                .utility((b, t, c) -> c.targetBlocking ? 1.0f : 0.8f)
                .start((b, level, t, s) -> {
                    // The turn comes first so the spot 7 blocks ahead is placed along the new
                    // heading. The circle is fixed from this point and doesn't follow the target
                    // afterwards.
                    snapAim(t, 10, 25f);
                    spot = groundAt(level, at(7.0, 0, 0));
                    Vfx.telegraphCircle(level, spot, 3.2, 17, PAL);
                })
                .hit((b, level, t, s) -> {
                    Vec3 g = spot != null ? spot : groundAt(level, at(7.0, 0, 0));
                    hurtAll(level, inCircle(level, g, 3.2), g, 30f, 1.40, 0.60, null, 5f);
                    Vfx.heavyImpact(level, g, PAL, 1.2);
                    Vfx.groundCrack(level, g, 3.5, PAL);
                }));

        // ---------------- anti-air ----------------

        moves.add(BossAction.of("sky_bite", 1.5, 0.70).range(0, 12).cooldown(90)
                .weight(6).tags("melee anti_air").lockFacing()
                .telegraph(0.0, 0.70)
                .utility((b, t, c) -> (c.targetFlying || c.targetAirborne || c.heightDiff > 2) ? 1.0f : 0.0f)
                .start((b, level, t, s) -> {
                    // The strike column is placed under the target's position 14 ticks ahead, or 4
                    // blocks ahead without a target. The utility is zero unless the target is
                    // flying, airborne or more than 2 blocks higher.
                    Vfx.chargeUp(level, snout(3, 5), PAL, 14);
                    spot = groundAt(level, t != null ? predict(t, 14) : at(4, 0, 0));
                    Vfx.telegraphCircle(level, spot, 3.0, 14, PAL);
                })
                .tick((b, level, t, local) -> {
                    // The facing snaps on tick 8 using a 4-tick prediction. On tick 20 a 4-block
                    // knockback ring clears anyone standing against the body.
                    aim(t, local, 8, 4);
                    if (local == 20) {
                        BossFx.knockback(level, this, position(), 4.0, 1.0);
                        Vfx.shockwave(level, position(), PAL, 4.0);
                    }
                })
                .hit((b, level, t, s) -> skyBite(level)));

        // ---------------- AoEs ----------------

        moves.add(BossAction.of("tail_reaver", 1.8, 0.90).range(0, 8.5).cooldown(90)
                .weight(10).tags("melee aoe").lockFacing()
                .telegraph(0.10, 0.90)
                .utility((b, t, c) -> c.targetBehind ? 1.5f : 1.0f)
                .tick((b, level, t, local) -> {
                    // The circle matches the 8.5-block hit radius and is drawn on tick 2.
                    if (local == 2) {
                        Vfx.telegraphCircle(level, groundAt(level, position()), 8.5, 16, PAL);
                    }
                    // The tail club sweeping around the body.
                    if (local >= 8 && local <= 20 && local % 2 == 0) {
                        // Ticks 8 to 20 in steps of 2 give indices 0 to 6, one per REAVER_CLUB
                        // entry. The offsets run from 149° to 485°, so the tip sweeps 336° around
                        // the body at 7 blocks out and 2 up, with ground dust sampled 2 blocks
                        // below the tip.
                        Vec3 tip = position().add(
                                Vec3.directionFromRotation(0f, getYRot() + REAVER_CLUB[(local - 8) / 2]).scale(7.0))
                                .add(0, 2.0, 0);
                        Vfx.trail(level, tip, PAL, 1.2);
                        level.sendParticles(dust(level, tip.add(0, -2, 0)),
                                tip.x, tip.y - 1.8, tip.z, 3, 0.4, 0.1, 0.4, 0.05);
                    }
                    // From phase 2, a flame wave spreading to 9 blocks starts on tick 22.
                    if (local == 22 && phase() >= 2) {
                        Vec3 g = groundAt(level, position());
                        BossFx.wave(level, this, g, 9.0, 10, 14f, ParticleTypes.FLAME, 1.0, true);
                    }
                })
                .hit((b, level, t, s) -> {
                    Vec3 c = position();
                    // Circle hit around the body with strong knockback (2.2). Only entities
                    // actually damaged get an impact burst.
                    List<LivingEntity> caught = circleHit(level, c, 8.5, 28f, 2.2, 0.50, null);
                    for (LivingEntity e : caught) {
                        Vfx.heavyImpact(level, mid(e), PAL, 0.6);
                    }
                    Vfx.slashArc(level, c.add(0, 1.4, 0), getYRot(), 0f, 0f, 8.5, PAL, -330f);
                    if (phase() >= 2) {
                        Vfx.groundCrack(level, c, 9, PAL);
                    }
                }));

        moves.add(BossAction.of("club_backswing", 1.0, 0.40).range(0, 9).cooldown(50)
                .weight(10).tags("melee behind").lockFacing()
                .combo("tail_reaver", 0.3f)
                .telegraph(0.05, 0.40)
                .tick((b, level, t, local) -> {
                    // Everything in this move is mirrored behind the boss by adding 180° to the
                    // yaw. The 75° half-angle covers a 150° arc behind it.
                    if (local == 1) {
                        Vfx.telegraphCone(level, position(), getYRot() + 180f, 75f, 9.0, 7, PAL);
                    }
                })
                .hit((b, level, t, s) -> {
                    coneHit(level, position(), getYRot() + 180f, 75f, 9.0, 24f, 2.0, 0.40, null);
                    Vfx.slashArc(level, position().add(0, 1.2, 0), getYRot() + 180f,
                            0f, 0f, 8.5, PAL, 160f);
                }));

        moves.add(BossAction.of("heel_stomp", 1.2, 0.60).range(0, 6).cooldown(60)
                .weight(10).tags("melee aoe").lockFacing()
                .combo("tectonic_stomp", 0.3f).telegraph(0.10, 0.60)
                .utility((b, t, c) -> c.dist < 3.5 ? 2.5f : 1.0f)
                .tick((b, level, t, local) -> {
                    // The snap on tick 2 predicts 6 ticks ahead. The stomp spot is then fixed 2.5
                    // blocks forward and 1.2 to the left, where that foot lands.
                    if (aim(t, local, 2, 6)) {
                        spot = groundAt(level, at(2.5, 1.2, 0));
                        Vfx.telegraphCircle(level, spot, 3.8, 10, PAL);
                    }
                })
                .hit((b, level, t, s) -> {
                    // The slam and the slowness use the same spot and the same 3.8 radius as the
                    // telegraph.
                    Vec3 g = spot != null ? spot : groundAt(level, at(2.5, 1.2, 0));
                    BossFx.slam(level, this, g, 3.8, 20f, 1.0);
                    BossFx.effect(level, this, g, 3.8, new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                    Vfx.heavyImpact(level, g, PAL, 0.9);
                    Vfx.groundCrack(level, g, 3.5, PAL);
                }));

        // Has no lockFacing. The telegraph radii of 4.5 at start and 5.0 on tick 18 match the slam
        // radii of the two stages in tectonic().
        moves.add(BossAction.of("tectonic_stomp", 2.2, 0.80, 1.5).range(0, 12).cooldown(140)
                .weight(9).tags("aoe").superArmor()
                .telegraph(0.0, 1.5)
                .utility((b, t, c) -> engaged().size() >= 2 ? 1.3f : 1.0f)
                .start((b, level, t, s) ->
                        Vfx.telegraphCircle(level, groundAt(level, position()), 4.5, 16, PAL))
                .tick((b, level, t, local) -> {
                    if (local == 18) {
                        Vfx.telegraphCircle(level, groundAt(level, position()), 5.0, 12, PAL);
                    }
                })
                .hit((b, level, t, stage) -> tectonic(level, stage)));

        moves.add(BossAction.of("bone_quake", 2.0, 1.0).range(4, 20).cooldown(120)
                .weight(10).tags("ranged aoe").lockFacing()
                .telegraph(0.30, 1.0)
                .utility((b, t, c) -> c.dist > 7 ? 1.5f : 0.6f)
                .tick((b, level, t, local) -> {
                    // On the snap tick (6, predicting 14 ahead) the list of lines is rebuilt from
                    // scratch. From phase 2 there are three lines at 0°, +22° and −22°. boneQuake
                    // later erupts exactly these lines from lineFrom.
                    if (aim(t, local, 6, 14)) {
                        lines.clear();
                        lineFrom = groundAt(level, at(2.5, 0, 0));
                        int count = phase() >= 2 ? 3 : 1;
                        for (int i = 0; i < count; i++) {
                            float a = i == 0 ? 0f : i == 1 ? 22f : -22f;
                            Vec3 dir = Vec3.directionFromRotation(0f, getYRot() + a);
                            lines.add(dir);
                            Vfx.telegraphLine(level, lineFrom, dir, 20.0, 2.6, 14, PAL);
                        }
                    }
                })
                .hit((b, level, t, s) -> boneQuake(level)));

        // ---------------- charges ----------------

        moves.add(BossAction.of("stampede", 2.6, 0.80).range(7, 26).cooldown(160)
                .weight(11).tags("gap_closer").superArmor().lockFacing()
                .combo("stampede_turn", 0.35f).combo("tail_reaver", 0.20f)
                .advance(0.80, 1.90, 0.95).telegraph(0.05, 0.80)
                .utility((b, t, c) -> c.targetUnreachable ? 0.2f : (c.kitingTicks > 40 ? 1.5f : 1.0f))
                .start((b, level, t, s) -> {
                    // Starts a charge sequence. trampled is cleared so each victim can be hit once
                    // more, and charges goes back to 0 so stampede_turn's when() allows the
                    // follow-up turns again.
                    snapAim(t, 16, 60f);
                    trampled.clear();
                    charges = 0;
                })
                .tick((b, level, t, local) -> {
                    // The telegraph line is 25 blocks long along the heading chosen at start.
                    // Pawing dust falls on ticks 4 and 9.
                    if (local == 1) {
                        Vfx.telegraphLine(level, groundAt(level, position()), fwd(), 25, 3.6, 15, PAL);
                    }
                    if (local == 4 || local == 9) {
                        paw(level);
                    }
                    // The charge runs on ticks 17 to 38, and wall hits count from tick 18. The hit
                    // step (launch) falls at 0.80 s, which at 20 ticks per second is tick 16, just
                    // before the window opens.
                    charge(level, local, 17, 38, 18, 32f);
                })
                .hit((b, level, t, s) -> launch(level)));

        // Gated by charges: the start step increments it, so phase 2 allows one turn per stampede
        // and phase 3 allows two. charges is reset by stampede's start, by phase changes and by
        // stagger.
        moves.add(BossAction.of("stampede_turn", 1.8, 0.60).range(4, 24).cooldown(200)
                .phase(2).weight(0).tags("gap_closer").superArmor().lockFacing()
                .combo("stampede_turn", 0.10f).combo("tail_reaver", 0.25f)
                .advance(0.60, 1.50, 1.00).telegraph(0.10, 0.60)
                .when((b, c) -> charges < (phase() >= 3 ? 2 : 1))
                .start((b, level, t, s) -> {
                    charges++;
                    trampled.clear();
                    chargeYaw = getYRot();
                })
                .tick((b, level, t, local) -> {
                    // The new heading is taken on tick 2 toward the target's position 10 ticks
                    // ahead. Without a target, or when the offset is near zero, the current
                    // forward direction is used.
                    if (local == 2) {
                        Vec3 to = t != null ? predict(t, 10).subtract(position()) : fwd();
                        Vec3 dir = new Vec3(to.x, 0, to.z);
                        dir = dir.lengthSqr() < 1.0e-4 ? fwd() : dir.normalize();
                        chargeYaw = (float) (Mth.atan2(dir.z, dir.x) * 180.0 / Mth.PI) - 90.0f;
                        Vfx.telegraphLine(level, groundAt(level, position()), dir, 22.5, 3.6, 10, PAL);
                    }
                    // Ticks 2 to 10 turn up to 25° per tick toward the chosen yaw, which covers up
                    // to 225°. Tick 11 snaps exactly onto it, since the turning can stop short.
                    if (local >= 2 && local <= 10) {
                        setFacing(Mth.approachDegrees(getYRot(), chargeYaw, 25f));
                    } else if (local == 11) {
                        setFacing(chargeYaw);
                    }
                    // The charge runs on ticks 13 to 30 with wall hits from tick 14. The 0.60 s
                    // hit step is tick 12, so launch again comes just before.
                    charge(level, local, 13, 30, 14, 28f);
                })
                .hit((b, level, t, s) -> launch(level)));

        // Utility 1.3 when the target is 4 to 9 blocks away. Combos lead into the bites.
        moves.add(BossAction.of("shoulder_check", 1.2, 0.55).range(3.5, 11).cooldown(80)
                .weight(9).tags("gap_closer punish melee").lockFacing()
                .combo("rending_bite", 0.3f).combo("feint_snap", 0.2f)
                .advance(0.25, 0.55, 0.55).telegraph(0.05, 0.55)
                .utility((b, t, c) -> (c.dist >= 4 && c.dist <= 9) ? 1.3f : 1.0f)
                .tick((b, level, t, local) -> {
                    // On the snap tick the strip origin and direction are stored. The hit step
                    // uses these stored values, not the boss's later position, so damage lands
                    // exactly where the line was drawn. lineFrom is shared with bone_quake.
                    if (aim(t, local, 1, 8)) {
                        lineFrom = groundAt(level, position());
                        lineDir = fwd();
                        Vfx.telegraphLine(level, lineFrom, lineDir, 9, 3.4, 10, PAL);
                    }
                    // Forward streaks on ticks 5 to 11, and ground dust on the odd ticks among
                    // them.
                    if (local >= 5 && local <= 11) {
                        Vfx.streaks(level, position().add(0, 2, 0), fwd(), PAL, 4);
                        if (local % 2 == 1) {
                            level.sendParticles(dust(level, position()),
                                    getX(), getY() + 0.2, getZ(), 8, 1.0, 0.1, 1.0, 0.1);
                        }
                    }
                })
                .hit((b, level, t, s) -> {
                    hurtAll(level, strip(level, lineFrom, lineDir, 9.0, 3.4),
                            lineFrom, 22f, 2.60, 0.60, null, 0f);
                    Vfx.heavyImpact(level, at(3.5, 0, 0), PAL, 0.7);
                }));

        // The landing spot is committed on tick 12 and the arc takes 24 ticks, so it lands on tick
        // 36, which is 1.80 s, the time of the hit step. The end callback calls endArc so an
        // interrupted leap still turns gravity back on.
        moves.add(BossAction.of("crater_leap", 2.6, 1.80).range(8, 24).cooldown(180)
                .weight(10).tags("gap_closer aoe").superArmor().lockFacing()
                .telegraph(0.60, 1.80)
                .utility((b, t, c) -> c.targetUnreachable ? 0.3f : (c.dist > 12 ? 1.5f : 1.0f))
                .tick((b, level, t, local) -> {
                    // Turns toward the target at up to 10° per tick until the jump commits.
                    if (local < 12 && t != null) {
                        faceTarget(t, 10f);
                    }
                    if (local == 4) {
                        Vfx.chargeUp(level, position().add(0, 1, 0), PAL, 8);
                    }
                    if (local == 12) {
                        // Commit to a predicted landing spot and start the arc.
                        Vec3 want = landing(level, t != null ? predict(t, 24) : at(12, 0, 0), 22.0, t);
                        aimAt(want, 60f);
                        spot = want;
                        arc = new Arc(position(), want, 12, 24, 6.0);
                        Vfx.telegraphCircle(level, want, 7.0, 24, PAL);
                        Vfx.shockwave(level, position(), PAL, 4.0);
                        level.sendParticles(dust(level, position()),
                                getX(), getY() + 0.2, getZ(), 30, 1.5, 0.2, 1.5, 0.2);
                    }
                    // Flies the arc from tick 13 on. The trail is drawn on even ticks before 36.
                    if (local > 12) {
                        tickArc(local);
                        if (local < 36 && local % 2 == 0) {
                            Vfx.trail(level, position().add(0, 2.5, 0), PAL, 1.6);
                        }
                    }
                })
                .hit((b, level, t, s) -> {
                    // The slam is centred on the committed landing point. From phase 2, a dust
                    // wave spreading to 12 blocks follows.
                    Vec3 g = spot != null ? spot : position();
                    BossFx.slam(level, this, g, 7.0, 38f, 1.8);
                    Vfx.heavyImpact(level, g, PAL, 1.6);
                    Vfx.groundCrack(level, g, 6.0, PAL);
                    if (phase() >= 2) {
                        BossFx.wave(level, this, g, 12.0, 14, 16f, dust(level, g), 1.0, true);
                    }
                })
                .end((b, level, t, s) -> endArc()));

        // ---------------- mobility / ranged ----------------

        moves.add(BossAction.of("tail_vault", 1.2, 0.45).range(0, 7).cooldown(180)
                .phase(1).weight(6).tags("mobility aoe")
                .combo("boulder_hurl", 0.4f).combo("stampede", 0.35f)
                .utility((b, t, c) -> c.surroundCount >= 2 ? 3.0f
                        : (c.targetBehind && c.dist < 4 ? 1.5f : 0.5f))
                .start((b, level, t, s) ->
                        Vfx.telegraphCircle(level, groundAt(level, position()), 3.5, 9, PAL))
                .hit((b, level, t, s) -> {
                    // A 3.5-block slam clears anyone close, then vault hops away. The utility
                    // strongly prefers this when two or more enemies surround the boss.
                    BossFx.slam(level, this, position(), 3.5, 10f, 1.4);
                    vault(level);
                }));

        moves.add(BossAction.of("boulder_hurl", 2.0, 1.10).range(6, 30).cooldown(110)
                .weight(10).tags("ranged").telegraph(0.40, 1.10)
                .utility((b, t, c) -> (c.targetUnreachable ? 3.0f : 1.0f) * (c.targetFlying ? 1.5f : 1.0f))
                .tick((b, level, t, local) -> {
                    // The boulder is dug out of the ground 5 blocks ahead on tick 7. Dust
                    // particles take the texture of the floor there.
                    if (local == 7) {
                        Vec3 dig = snout(5, 0.2);
                        Vfx.impact(level, dig, PAL, 0.9);
                        Vfx.shards(level, dig, PAL.smoke(), 14, 0.5);
                        level.sendParticles(dust(level, dig),
                                dig.x, dig.y + 0.2, dig.z, 16, 0.6, 0.2, 0.6, 0.15);
                    }
                    // Gathering effects at the snout on ticks 8, 11, 14, 17 and 20.
                    if (local >= 8 && local <= 20 && (local - 8) % 3 == 0) {
                        Vfx.gather(level, snout(4.0, 3.5), PAL, 2.5, 8);
                    }
                })
                .hit((b, level, t, s) -> hurl(level, t)));

        // A quick ranged punish. Its cooldown can be reset to zero by apexInstinct when a
        // non-target player starts eating or drinking.
        moves.add(BossAction.of("amber_spit", 1.0, 0.45).range(4, 26).cooldown(70)
                .phase(1).weight(9).tags("ranged punish").telegraph(0.0, 0.45)
                .start((b, level, t, s) -> Vfx.chargeUp(level, snout(5.6, 3.1), PAL, 9))
                .hit((b, level, t, s) -> spit(level, t)));

        moves.add(BossAction.of("terror_roar", 2.4, 1.0).range(0, 16).cooldown(260)
                .phase(1).weight(7).anyTarget().tags("aoe").superArmor().lockFacing()
                .telegraph(0.10, 1.0)
                .utility((b, t, c) -> (engaged().size() >= 2 ? 1.5f : 1.0f)
                        * (c.targetBlocking ? 1.5f : 1.0f))
                .tick((b, level, t, local) -> {
                    // The snap on tick 2 predicts 10 ticks ahead. The 70° cone, 16 blocks long, is
                    // the same cone roar() damages.
                    if (aim(t, local, 2, 10)) {
                        Vfx.telegraphCone(level, position(), getYRot(), 70f, 16, 18, PAL);
                    }
                    if (local >= 4 && local <= 18 && (local - 4) % 3 == 0) {
                        Vfx.gather(level, snout(4, 4), PAL, 3, 8);
                    }
                })
                .hit((b, level, t, s) -> roar(level)));

        // ---------------- defensive ----------------

        moves.add(BossAction.of("bone_bulwark", 2.2, 0.50, 1.6).range(0, 40).cooldown(480)
                .weight(6).anyTarget().tags("defensive aoe").superArmor()
                .telegraph(0.50, 1.6)
                .utility((b, t, c) -> shield() > 0 ? 0.0f : 1.0f)
                .tick((b, level, t, local) -> {
                    // The utility is zero while a shield is still up. The circle on tick 10
                    // previews the 5.5-block slam of the second stage.
                    if (local == 10) {
                        Vfx.telegraphCircle(level, groundAt(level, position()), 5.5, 22, PAL);
                    }
                })
                .hit((b, level, t, stage) -> {
                    Vec3 g = position();
                    if (stage == 0) {
                        // The first stage grants a shield of 12% of max health, or 10% from phase
                        // 2, with 200 passed as its duration. Example: 1000 max health gives 120,
                        // or 100 in phase 2.
                        shield(getMaxHealth() * (phase() >= 2 ? 0.10f : 0.12f), 200);
                        Vfx.shieldBubble(level, g.add(0, 2.2, 0), 3.4, PAL, 200);
                    } else {
                        BossFx.slam(level, this, g, 5.5, 18f, 1.8);
                        Vfx.debris(level, g.add(0, 3, 0), Vfx.Debris.BONE, BONE, 24, 0.6);
                        Vfx.shards(level, g.add(0, 3, 0), PAL.core(), 20, 0.7);
                        Vfx.nova(level, g, PAL, 5.5);
                    }
                }));

        // ---------------- summon ----------------

        moves.add(BossAction.of("raptor_brood", 2.2, 1.20).range(0, 30).cooldown(600)
                .phase(1).weight(7).anyTarget().tags("summon")
                .utility((b, t, c) -> minions(level()) >= 4 ? 0.0f : 1.0f)
                .tick((b, level, t, local) -> {
                    // The utility drops to zero once four or more live realm mobs are near. Flares
                    // at the brow mark ticks 18 and 21.
                    if (local == 18 || local == 21) {
                        Vec3 m = snout(5.0, 5.9);
                        Vfx.flare(level, m, PAL.glow(), 1.0, 5);
                        Vfx.sparks(level, m, PAL.core(), 6, 0.25, 0.15);
                    }
                })
                .hit((b, level, t, s) -> brood(level)));

        // ---------------- forced reactions ----------------

        moves.add(BossAction.of("wall_crash", 2.5, 0.15).range(0, 64).cooldown(0)
                .weight(0).anyTarget().tags("aoe").lockFacing().when((b, c) -> false)
                .start((b, level, t, s) -> {
                    // Its when() always returns false, so the normal picker never chooses it. It
                    // runs only through forceAction, from a late wall hit during a charge or from
                    // a broken grip. The start recoils the boss 0.4 backward while keeping its
                    // vertical speed.
                    buff(50, 1.5f, 1.0f);
                    Vfx.explosion(level, snout(3, 2.5), PAL, 3.0);
                    Vfx.shake(level, position(), 24.0, 1.0, 12);
                    Vec3 h = fwd().scale(-0.4);
                    setDeltaMovement(h.x, getDeltaMovement().y, h.z);
                })
                .tick((b, level, t, local) -> {
                    // Wisps rise from the head on ticks 12, 20, 28 and 36.
                    if (local >= 12 && local <= 40 && (local - 12) % 8 == 0) {
                        Vfx.wisps(level, at(3.5, 0, 4.5), PAL, 4, 1.2, 10);
                    }
                })
                .hit((b, level, t, s) -> {
                    // The wall impact point 3 blocks ahead knocks back anyone at the crash site.
                    Vec3 front = at(3.0, 0, 0);
                    BossFx.knockback(level, this, front, 3.0, 1.0);
                    Vfx.debris(level, front.add(0, 2.5, 0), Vfx.Debris.BONE, BONE, 12, 0.5);
                    level.sendParticles(dust(level, front),
                            front.x, front.y + 0.3, front.z, 20, 1.2, 0.3, 1.2, 0.15);
                }));

        // ---------------- ultimates ----------------

        moves.add(BossAction.of("continental_breaker", 4.5, 2.0, 2.6, 3.2).range(0, 26)
                .cooldown(900).phase(2).weight(8).anyTarget().tags("aoe ultimate")
                .superArmor().lockFacing().telegraph(0.10, 3.20)
                .utility((b, t, c) -> c.surroundCount >= 2 ? 1.5f : 1.0f)
                .start((b, level, t, s) -> {
                    // A rune circle and a charge-up at heart() mark the windup. The leap commits
                    // on tick 18.
                    Vfx.chargeUp(level, heart(), PAL, 18);
                    Vfx.runeCircle(level, groundAt(level, position()), 6.0, PAL, 40, 0.05f, Vfx.Rune.GLYPH);
                })
                .tick((b, level, t, local) -> {
                    // Turns at up to 10° per tick until the commit.
                    if (local < 18 && t != null) {
                        faceTarget(t, 10f);
                    }
                    if (local == 18) {
                        // Lands within 14 blocks. The arc starts on tick 18 and lasts 22 ticks,
                        // landing on tick 40, which is 2.0 s, the first hit stage handled by
                        // breaker(). The apex of 9 makes it higher than crater_leap's 6.
                        Vec3 want = landing(level, t != null ? predict(t, 22) : at(8, 0, 0), 14.0, t);
                        aimAt(want, 60f);
                        spot = want;
                        arc = new Arc(position(), want, 18, 22, 9.0);
                        Vfx.telegraphCircle(level, want, 7.0, 22, PAL);
                        Vfx.heavyImpact(level, position(), PAL, 1.0);
                    }
                    if (local > 18) {
                        tickArc(local);
                        if (local < 40) {
                            if (local % 2 == 0) {
                                Vfx.trail(level, position().add(0, 2.5, 0), PAL, 2.0);
                            }
                            // During the last ten ticks of the flight, 30 to 39, a meteor trail
                            // follows the current velocity.
                            if (local >= 30) {
                                Vfx.meteorTrail(level, position().add(0, 2.0, 0),
                                        getDeltaMovement(), PAL);
                            }
                        }
                    }
                })
                .hit((b, level, t, s) -> breaker(level, s))
                .end((b, level, t, s) -> endArc()));

        // The hit stages line up with the MAW keyframes: bite at 0.9 s, slams at 1.9 and 2.6 s,
        // throw at 3.3 s. The end callback always releases the grip, so an interrupted move never
        // leaves a player pinned in the jaw.
        moves.add(BossAction.of("worldeater_maw", 4.0, 0.90, 1.9, 2.6, 3.3).range(0, 9)
                .cooldown(700).phase(3).weight(9).tags("melee ultimate").lockFacing()
                .advance(0.70, 0.90, 0.55).telegraph(0.0, 0.90)
                .utility((b, t, c) -> c.targetAirborne ? 0.0f : (c.targetHealth < 0.5f ? 2.0f : 1.0f))
                .start((b, level, t, s) -> {
                    // The grab state is cleared at start so a grip from an earlier use can't carry
                    // over.
                    grabbed = null;
                    gripBroken = false;
                    gripDamage = 0f;
                    Vfx.chargeUp(level, snout(4.4, 1.0), PAL, 18);
                })
                .tick((b, level, t, local) -> {
                    // Snaps on tick 4 with an 8-tick prediction. Flares at the snout on ticks 4,
                    // 8, 12 and 16.
                    if (aim(t, local, 4, 8)) {
                        Vfx.telegraphCone(level, position(), getYRot(), 30f, 11.7, 14, PAL);
                    }
                    if (local >= 4 && local <= 16 && local % 4 == 0) {
                        Vfx.flare(level, snout(4.4, 1.0), PAL.glow(), 1.5, 5);
                    }
                    // On tick 26 the slam spot is marked on the left and on tick 40 on the right.
                    // Each 12-tick telegraph ends on tick 38 (1.9 s) or tick 52 (2.6 s), the times
                    // of the two slam stages that read spot.
                    if (local == 26 || local == 40) {
                        spot = groundAt(level, at(4.6, local == 26 ? 2.8 : -2.8, 0));
                        Vfx.telegraphCircle(level, spot, 3.0, 12, PAL);
                    }
                    // Runs every tick and moves the held entity along the keyframed jaw path.
                    carry(level, local);
                })
                .hit((b, level, t, s) -> maw(level, s))
                .end((b, level, t, s) -> releaseGrab()));

        // Available only while lastStand is true, which desperation sets and which survives
        // reloads. Stages 0 to 3 are meteor volleys and stage 4 is the nova.
        moves.add(BossAction.of("extinction_event", 7.0, 1.5, 2.3, 3.1, 3.9, 6.0).range(0, 40)
                .cooldown(1200).phase(3).weight(20).anyTarget().tags("aoe ultimate")
                .superArmor().lockFacing().telegraph(0.0, 6.0)
                .when((b, c) -> lastStand)
                .start((b, level, t, s) -> extinctionStart(level))
                .tick((b, level, t, local) -> {
                    // On tick 90 the 18-block circle previews the nova's radius.
                    if (local == 90) {
                        Vfx.telegraphCircle(level, groundAt(level, position()), 18, 30, PAL);
                        Vfx.chargeUp(level, heart(), PAL, 30);
                    }
                })
                .hit((b, level, t, stage) -> {
                    if (stage < 4) {
                        meteorVolley(level);
                    } else {
                        primordialNova(level);
                    }
                })
                .end((b, level, t, s) -> {
                    // When the end callback receives −1 the boss is buffed and wreathed in smoke.
                    // The hollows are cleared in every case, so later rockfall volleys no longer
                    // avoid them.
                    if (s == -1) {
                        buff(100, 1.25f, 1.0f);
                        Vfx.smoke(level, position(), PAL.smoke(), 16, 3.0, 2.5);
                    }
                    hollows.clear();
                }));
    }

    // ==================================================================
    // Move bodies the table calls.
    // ==================================================================

    /** Jaw slash effects plus impacts on up to four of the bitten. */
    private void jaws(ServerLevel level, List<LivingEntity> hit, double shake) {
        // Two slash arcs mirrored at +90° and −90° leave the snout. maw() calls this with an empty
        // list to get only the slashes.
        Vec3 o = snout(3.5, 3.2);
        Vfx.slashArc(level, o, getYRot(), 10f, 90f, 3, PAL, 120f);
        Vfx.slashArc(level, o, getYRot(), 10f, -90f, 3, PAL, 120f);
        int n = 0;
        for (LivingEntity e : hit) {
            // Only the first four entities in list order get an impact burst; the fifth ends the
            // loop.
            if (n++ >= 4) { break; }
            Vfx.impact(level, mid(e), PAL, shake);
        }
    }

    /** sky_bite strike — hits the raised head area and the marked column,
     *  slamming anything airborne back down. */
    private void skyBite(ServerLevel level) {
        // Two hit zones: a 4.5-block sphere around the raised head, 4 ahead and 7 up, and a column
        // of radius 3 rising 9 blocks from the marked spot. The candidate box is the union of both
        // through minmax.
        Vec3 head = at(4.0, 0, 7.0);
        Vec3 col = spot != null ? spot : groundAt(level, at(4.0, 0, 0));
        AABB colBox = new AABB(col.x - 3.5, col.y - 0.5, col.z - 3.5,
                col.x + 3.5, col.y + 9.0, col.z + 3.5);
        AABB box = new AABB(head, head).inflate(4.5).minmax(colBox);
        List<LivingEntity> caught = new ArrayList<>();
        for (LivingEntity e : targets(level, box)) {
            double cx = e.getX() - col.x, cz = e.getZ() - col.z;
            double rr = 3.0 + e.getBbWidth() * 0.5;
            // The column test pads the radius by half the victim's width and measures height from
            // the feet, from 0.5 below the spot to 9 above it.
            boolean inCol = cx * cx + cz * cz <= rr * rr
                    && e.getY() >= col.y - 0.5 && e.getY() <= col.y + 9.0;
            boolean inHead = mid(e).distanceToSqr(head) <= 4.5 * 4.5;
            if (inCol || inHead) {
                caught.add(e);
            }
        }
        // Damage comes without knockback. Every entity hit loses elytra flight and slow falling
        // and is driven down at −1.4 with 20% of its horizontal speed kept.
        for (LivingEntity e : hurtAll(level, caught, position(), 26f, 0, 0, null, 0f)) {
            e.stopFallFlying();
            e.removeEffect(MobEffects.SLOW_FALLING);
            Vec3 v = e.getDeltaMovement();
            e.setDeltaMovement(v.x * 0.2, -1.4, v.z * 0.2);
            e.syncVelocity = true;
        }
        Vfx.slashArc(level, at(4, 0, 6), getYRot(), -70f, -90f, 3.5, PAL, 150f);
        Vfx.impact(level, head, PAL, 0.9);
    }

    /** bone_quake strike — the telegraphed lines erupt; P3 repeats them
     *  and leaves tar pools. */
    private void boneQuake(ServerLevel level) {
        // If the snap tick never filled the lines, one line straight ahead from a fresh origin is
        // used, so the strike always has something to erupt.
        Vec3 from = lineFrom;
        if (lines.isEmpty()) {
            from = groundAt(level, at(2.5, 0, 0));
            lines.add(fwd());
        }
        // An immutable copy, so the scheduled phase-3 eruption isn't affected when the next
        // bone_quake clears and refills lines.
        List<Vec3> dirs = List.copyOf(lines);
        Vec3 start = from;
        for (Vec3 dir : dirs) {
            lineHit(level, start, dir, 20.0, 2.6, 26f, 0.9);
            // Spikes are spaced every third step with three lines and every second step with one,
            // which keeps the count of effects down when three lines fire.
            spikes(level, start, dir, 20.0, dirs.size() > 1 ? 3 : 2);
        }
        if (phase() >= 3) {
            for (Vec3 dir : dirs) {
                Vfx.telegraphLine(level, start, dir, 20.0, 2.6, 24, PAL);
            }
            // In phase 3 the same lines are telegraphed again for 24 ticks, then erupt a second
            // time for less damage. A tar pool is left 10 blocks along each line.
            schedule(24, () -> {
                for (Vec3 dir : dirs) {
                    lineHit(level, start, dir, 20.0, 2.6, 18f, 0.6);
                    spikes(level, start, dir, 20.0, 3);
                    tarPool(level, groundAt(level, start.add(new Vec3(dir.x, 0, dir.z).normalize().scale(10.0))));
                }
            });
        }
    }

    /** Bone spikes along a ground line, one every `every` steps of 1.2 m. */
    private void spikes(ServerLevel level, Vec3 from, Vec3 dir, double len, int every) {
        // n is the number of whole 1.2-block steps in the length. Example: len 20 gives 16 steps.
        // With every 3, spikes rise at steps 3, 6, 9, 12 and 15, and cracks at 6 and 12 where k /
        // every is even. With every 2, eight spikes at 2 to 16 with cracks at 4, 8, 12 and 16.
        Vec3 d = new Vec3(dir.x, 0, dir.z).normalize();
        int n = (int) (len / 1.2);
        for (int k = every; k <= n; k += every) {
            Vec3 p = groundAt(level, from.add(d.scale(k * 1.2)));
            Vfx.pillar(level, p, PAL, 2.5, 0.6);
            Vfx.debris(level, p, Vfx.Debris.BONE, BONE, 3, 0.4);
            if (k / every % 2 == 0) {
                Vfx.groundCrack(level, p, 1.2 * every, PAL);
            }
        }
    }

    /** Five damaging fissure lines, 72° apart. */
    private void fissures(ServerLevel level, Vec3 from, float base) {
        // Five strips spaced 72° apart, each 16 blocks long and 2.8 wide. breaker() fires a second
        // set shifted by 36°, which lands halfway between the first.
        for (int i = 0; i < 5; i++) {
            Vec3 dir = Vec3.directionFromRotation(0f, base + i * 72f);
            lineHit(level, from, dir, 16, 2.8, 42f, 1.00);
            spikes(level, from, dir, 16, 3);
        }
    }

    /**
     * Telegraph-only twin of fissures with the same five headings, length and width, shown for 12
     * ticks.
     */
    private void fissureLines(ServerLevel level, Vec3 from, float base) {
        for (int i = 0; i < 5; i++) {
            Vfx.telegraphLine(level, from, Vec3.directionFromRotation(0f, base + i * 72f),
                    16, 2.8, 12, PAL);
        }
    }

    /** Pawing dust before a charge. */
    private void paw(ServerLevel level) {
        // A foot point 0.8 forward and 1.2 to the right, where the negative left offset places it.
        Vec3 foot = at(0.8, -1.2, 0);
        level.sendParticles(dust(level, foot), foot.x, foot.y + 0.2, foot.z, 14, 0.5, 0.1, 0.5, 0.12);
        Vfx.smoke(level, foot, PAL.smoke(), 3, 0.6, 1.2);
        Vfx.shake(level, position(), 16.0, 0.3, 6);
    }

    /** Charge start: burst effects and reset the dash-trail anchor. */
    private void launch(ServerLevel level) {
        // The burst appears just behind the body. lastPos is reset so the first dash-trail segment
        // drawn by charge starts here instead of at an old anchor.
        Vfx.heavyImpact(level, at(-1.0, 0, 0), PAL, 0.6);
        Vfx.streaks(level, position().add(0, 2, 0), fwd(), PAL, 10);
        lastPos = position();
    }

    /**
     * A charge tick: trample everything in front (once each per charge),
     * dash trail and footfalls; hitting a wall late in the charge forces
     * wall_crash. Shared by stampede and stampede_turn.
     */
    private void charge(ServerLevel level, int tick, int start, int end,
                        int wallLate, float basePower) {
        // Outside the active window nothing happens, so the tick callbacks can call this every
        // tick.
        if (tick < start || tick > end) {
            return;
        }
        // Hitting a wall before wallLate is ignored. From then on, a horizontal collision forces
        // wall_crash and ends this tick's trample.
        if (horizontalCollision && tick >= wallLate) {
            forceAction(level, "wall_crash");
            return;
        }
        // The contact disc has radius 2 and is centred 2 blocks ahead, so it covers roughly from
        // the chest to 4 blocks in front.
        Vec3 c = at(2.0, 0, 0);
        double r = 2.0;
        Vec3 f = fwd();
        DamageSource src = damageSources().mobAttack(this);
        List<LivingEntity> caught = targets(level, new AABB(c.x - r - 1, c.y - 1, c.z - r - 1,
                c.x + r + 1, c.y + 3.5, c.z + r + 1));
        for (LivingEntity e : caught) {
            double dx = e.getX() - c.x, dz = e.getZ() - c.z;
            double rr = r + e.getBbWidth() * 0.5;
            if (dx * dx + dz * dz > rr * rr) {
                continue;
            }
            // The id is recorded even when the hurt then fails, so a victim that blocked or was
            // immune isn't tried again during the same charge.
            if (!trampled.add(e.getId())) {
                continue;
            }
            if (e.hurtServer(level, src, dmg(basePower))) {
                // Knockback follows the charge heading, not the direction from the boss, so
                // victims are thrown along the run.
                e.push(f.x * 2.6, 0.9, f.z * 2.6);
                e.syncVelocity = true;
                Vfx.heavyImpact(level, mid(e), PAL, 0.8);
            }
        }
        // Every second tick extends the dash trail from the previous anchor and moves the anchor
        // to the current position.
        if (tick % 2 == 0) {
            Vfx.dashTrail(level, lastPos, position(), PAL);
            level.sendParticles(dust(level, position()),
                    getX(), getY() + 0.2, getZ(), 10, 1.2, 0.1, 1.2, 0.15);
            lastPos = position();
        }
        // Every fifth tick shakes the camera and plays a footstep.
        if (tick % 5 == 0) {
            Vfx.shake(level, position(), 20.0, 0.4, 5);
            voice(level, "step", 2.0f);
        }
    }

    /** Hop backward along the clear direction farthest from the players. */
    private void vault(ServerLevel level) {
        // bestScore starts at −1, so any clear candidate beats it. If all three directions are
        // blocked, the boss doesn't move.
        Vec3 best = null;
        double bestScore = -1.0;
        // Candidates are straight back and 35° to either side of it, each 8 blocks out.
        for (float off : new float[]{ 0f, 35f, -35f }) {
            Vec3 dir = Vec3.directionFromRotation(0f, getYRot() + 180f + off);
            Vec3 dest = position().add(dir.scale(8.0));
            boolean ok = BossFx.safeGround(level, dest, 3.0);
            // The path must stay clear at 2, 4, 6 and 8 blocks, tested with the box raised 0.6 so
            // small steps don't block it.
            for (int c = 2; ok && c <= 8; c += 2) {
                ok = level.noCollision(this, getBoundingBox().move(dir.x * c, 0.6, dir.z * c));
            }
            if (!ok) {
                continue;
            }
            // The score is the summed distance from the landing point to every engaged player,
            // plus 0.5 for straight back so it wins ties. With no players, straight back scores
            // 0.5 against 0 and is taken if clear.
            double score = off == 0f ? 0.5 : 0.0;
            for (ServerPlayer p : engaged()) {
                score += Math.sqrt(p.distanceToSqr(dest));
            }
            if (score > bestScore) {
                bestScore = score;
                best = dir;
            }
        }
        if (best != null) {
            dash(best, 1.25, 9);
            setDeltaMovement(getDeltaMovement().x, 0.30, getDeltaMovement().z);
            Vfx.dashTrail(level, position(), position().add(best.scale(8)), PAL);
        }
    }

    /** boulder_hurl — a lobbed boulder at the predicted position; P2 adds
     *  follow-up debris strikes around the landing. */
    private void hurl(ServerLevel level, @Nullable LivingEntity t) {
        // Without a target the boulder aims 16 blocks ahead. A grounded target's predicted point
        // is moved to the ground, while an airborne target keeps its mid-air point.
        Vec3 from = snout(6, 3.6);
        Vec3 land = t != null ? predict(t, 20) : groundAt(level, at(16, 0, 0));
        if (t != null && t.onGround()) {
            land = groundAt(level, land);
        }
        double g = 0.06;
        int flight = 20;
        Vec3 d = land.subtract(from);
        // Horizontal speed covers the distance in 20 ticks. The extra vertical speed
        // g·(flight+1)/2 = 0.06 × 21 × 0.5 = 0.63 offsets a total drop of g·n(n+1)/2 over n ticks,
        // which matches a bolt that subtracts g before each move.
        Vec3 v = new Vec3(d.x / flight, d.y / flight + g * (flight + 1) * 0.5, d.z / flight);
        BossBolt.shoot(level, this, BossBolt.Style.SAND, from, v, dmg(24f))
                .gravity(g).aoe(3.2).life(flight + 20);
        Vfx.telegraphCircle(level, land, 3.2, flight, PAL);
        Vfx.flare(level, from, PAL.core(), 2.5, 6);
        // From phase 2, once the flight time has passed, three points 2.5 to 4 blocks around the
        // landing are telegraphed for 12 ticks and then struck with small 1.8-block hits.
        if (phase() >= 2) {
            // The landing point is copied into a final local so the scheduled lambdas can capture
            // it.
            Vec3 at = land;
            schedule(flight, () -> {
                for (int i = 0; i < 3; i++) {
                    Vec3 p = near(level, at, 2.5, 4.0);
                    Vfx.telegraphCircle(level, p, 1.8, 12, PAL);
                    schedule(12, () -> {
                        circleHit(level, p, 1.8, 12f, 0.5, 0.30, null);
                        Vfx.impact(level, p, PAL, 0.6);
                        Vfx.debris(level, p, Vfx.Debris.BONE, BONE, 6, 0.4);
                    });
                }
            });
        }
    }

    /** amber_spit — a slowing glob at the target; P3 sprays three, P2+
     *  leaves a tar pool where it lands. */
    private void spit(ServerLevel level, @Nullable LivingEntity t) {
        Vec3 from = snout(5.8, 2.9);
        double flight;
        Vec3 aim;
        if (t != null) {
            // The flight time is the distance divided by the bolt speed of 1.6, at least 1 tick,
            // and the aim is predicted that far ahead at mid-body. Example: 16 blocks gives 10
            // ticks.
            flight = Math.max(1, from.distanceTo(t.position()) / 1.6);
            aim = predict(t, flight).add(0, t.getBbHeight() * 0.5, 0);
        } else {
            // Without a target the glob flies 16 blocks ahead, 1 block up. The flight value only
            // matters for the pool, which needs a target anyway.
            flight = 8.0;
            aim = at(16, 0, 1);
        }
        Vec3 dir = aim.subtract(from).normalize();
        int count = phase() >= 3 ? 3 : 1;
        for (int i = 0; i < count; i++) {
            // Phase 3 adds two more shots at ±12°, rotated about the vertical axis, all at the
            // same speed of 1.6.
            float off = i == 0 ? 0f : (i == 1 ? 12f : -12f);
            Vec3 v = dir.yRot((float) Math.toRadians(off)).scale(1.6);
            BossBolt.shoot(level, this, BossBolt.Style.SAND, from, v, dmg(14f))
                    .aoe(1.8).effect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 2))
                    .life(40);
        }
        Vfx.flare(level, from, PAL.glow(), 1.8, 5);
        // From phase 2 a tar pool forms under the aim point once the rounded flight time has
        // passed.
        if (phase() >= 2 && t != null) {
            Vec3 pool = groundAt(level, aim);
            schedule((int) Math.round(flight), () -> tarPool(level, pool));
        }
    }

    /**
     * A 2.6-block zone lasting 120, dealing small damage with slowness. A crack of the same radius
     * marks its edge.
     */
    private void tarPool(ServerLevel level, Vec3 at) {
        BossFx.zone(level, this, at, 2.6, 120, ParticleTypes.LANDING_HONEY, dmg(3f),
                new MobEffectInstance(MobEffects.SLOWNESS, 30, 1));
        Vfx.groundCrack(level, at, 2.6, PAL);
    }

    /**
     * terror_roar — a forward cone that breaks guards, damages with distance
     * falloff and weakens, then a knockback burst. P2 adds a buff, P3 a
     * rockfall volley.
     */
    private void roar(ServerLevel level) {
        // The roar is played at volume 6, so it is heard far beyond the cone it damages.
        Vec3 c = position();
        level.playSound(null, getX(), getY(), getZ(), roarSound(), SoundSource.HOSTILE, 6.0f, 0.75f);
        DamageSource src = damageSources().mobAttack(this);
        for (LivingEntity e : cone(level, c, getYRot(), 70f, 16)) {
            breakGuard(level, e, 3f);
            double dx = e.getX() - c.x, dz = e.getZ() - c.z;
            // Damage falls off linearly from full at the boss to half at 16 blocks. Example: a
            // victim 8 blocks away gets 1 − 0.5 × 0.5 = 0.75 of the scaled 16. Guards are broken
            // for 3 seconds before the hit, whatever the distance.
            float falloff = (float) (1.0 - 0.5 * Math.min(1.0, Math.sqrt(dx * dx + dz * dz) / 16));
            if (e.hurtServer(level, src, dmg(16f) * falloff)) {
                shove(e, c, 2.4, 0.5);
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 160, 0), this);
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), this);
            }
        }
        // A separate knockback burst reaching 7 blocks follows the cone, catching anyone standing
        // beside or behind the boss as well.
        BossFx.knockback(level, this, c, 7.0, 1.4);
        Vfx.streaks(level, snout(5.2, 6.0), fwd(), PAL, 16);
        Vfx.radialFlash(level, c, 24.0, PAL.glow(), 0.35f);
        Vfx.shockwave(level, snout(5.2, 6.0), PAL, 6.0);
        Vfx.shake(level, c, 28.0, 1.0, 20);
        if (phase() >= 2) {
            buff(200, 0.85f, 1.2f);
            Vfx.auraRing(level, c, PAL, 3.5);
            Vfx.embers(level, c.add(0, 2.5, 0), PAL.glow(), 16, 2.0);
        }
        if (phase() >= 3) {
            // In phase 3 a rockfall volley of volleySize() (4) follows the roar.
            rockfall(level, volleySize());
        }
    }

    // ==================================================================
    // Minion cap — live realm mobs within 32 blocks.
    // ==================================================================

    private int minions(Level level) {
        // Counts every live RealmMob within 32 blocks of the boss's box, including ones this boss
        // didn't spawn.
        return level.getEntitiesOfClass(RealmMob.class,
                getBoundingBox().inflate(32), LivingEntity::isAlive).size();
    }

    // ==================================================================
    // The brood: eggs are lobbed out, can be crushed, and hatch raptors.
    // ==================================================================

    private final List<Egg> eggs = new ArrayList<>();

    private void brood(ServerLevel level) {
        // Live minions and laid eggs share the cap.
        int live = minions(level) + eggs.size();
        // Live minions and pending eggs share a cap of 6. Example: 4 already live in phase 2 gives
        // min(3, 2) = 2 eggs. At 6 or more, n is zero or less and no egg is thrown.
        int n = Math.min(phase() >= 2 ? 3 : 2, 6 - live);
        Vec3 brow = snout(5.1, 5.6);
        Vfx.flare(level, brow, PAL.glow(), 1.4, 6);
        for (int i = 0; i < n; i++) {
            Vec3 egg = BossFx.around(level, this, position(), 5.0, 11.0);
            // The egg lobs up and arcs down onto its spot.
            for (int s = 2; s <= 12; s += 2) {
                Vec3 p = eggArc(brow, egg, s / 12.0);
                Vec3 v = eggArc(brow, egg, (s + 1) / 12.0).subtract(p);
                schedule(s, () -> Vfx.meteorTrail(level, p, v, PAL));
            }
            schedule(12, () -> layEgg(level, egg));
        }
        // P3: one shellback joins while the cap allows it.
        EntityType<RealmMob> shellback = RealmMobs.type("shellback");
        // The shellback check uses the count taken before the new eggs exist, plus n, so it only
        // joins when eggs and minions stay under the cap. If the shellback type isn't registered,
        // it is skipped.
        if (phase() >= 3 && live + n < 6 && shellback != null) {
            BossFx.summonMinions(level, this, shellback, 1, 6.0,
                    null, m -> Vfx.groundCrack(level, m.position(), 2.0, PAL));
        }
    }

    /** The egg's lob: a parabola from the snout to the egg spot. */
    private static Vec3 eggArc(Vec3 from, Vec3 to, double s) {
        // The parabola adds 12·s·(1−s), peaking 3 blocks above the straight line at s 0.5.
        return from.lerp(to, s).add(0.0, 12.0 * s * (1.0 - s), 0.0);
    }

    /** A laid egg: telegraphed while it develops — crush it early. */
    private void layEgg(ServerLevel level, Vec3 at) {
        // The 60-tick countdown matches the 60-tick telegraph, so the circle fades just as the
        // raptor hatches.
        eggs.add(new Egg(at, 60));
        Vfx.telegraphCircle(level, at, 1.3, 60, PAL);
        Vfx.runeCircle(level, at, 1.0, PAL, 60, 0.05f, Vfx.Rune.GLYPH);
        Vfx.impact(level, at, PAL, 0.4);
    }

    /** Egg development: crush checks always, hatch countdown unless held. */
    private void tickEggs(ServerLevel level, boolean hold) {
        // The crush check runs even while hazards are paused, so players can still smash eggs
        // during ultimates. Only the hatch countdown is held.
        if (eggs.isEmpty()) {
            return;
        }
        Iterator<Egg> it = eggs.iterator();
        while (it.hasNext()) {
            Egg egg = it.next();
            if (crushed(egg)) {
                Vfx.debris(level, egg.at, Vfx.Debris.BONE, BONE, 14, 0.4);
                Vfx.impact(level, egg.at, PAL, 0.5);
                // The iterator's remove is used because the list changes during the loop.
                it.remove();
                continue;
            }
            if (hold) {
                continue;
            }
            // At zero the egg is removed before hatching. Every 10 remaining ticks, shell
            // particles and a glow show it developing.
            if (--egg.left <= 0) {
                it.remove();
                hatch(level, egg.at);
            } else if (egg.left % 10 == 0) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.TURTLE_EGG.defaultBlockState()),
                        egg.at.x, egg.at.y + 0.3, egg.at.z, 4, 0.25, 0.15, 0.25, 0.05);
                Vfx.flare(level, egg.at.add(0, 0.4, 0), PAL.glow(), 0.8, 8);
            }
        }
    }

    /**
     * Only engaged players crush eggs. They must be within 1.3 blocks horizontally and within 1.5
     * blocks vertically, so jumping high over an egg doesn't count.
     */
    private boolean crushed(Egg egg) {
        for (ServerPlayer p : engaged()) {
            double dx = p.getX() - egg.at.x, dz = p.getZ() - egg.at.z;
            if (dx * dx + dz * dz <= 1.3 * 1.3 && Math.abs(p.getY() - egg.at.y) < 1.5) {
                return true;
            }
        }
        return false;
    }

    /** A raptor hatches, already targeting the boss's target. */
    private void hatch(ServerLevel level, Vec3 at) {
        // If the raptor type isn't registered or creation returns null, nothing spawns. The egg
        // has already been removed, so it simply disappears.
        RealmMob raptor = RealmMobs.type("primal_raptor") == null ? null
                : RealmMobs.type("primal_raptor").create(level, EntitySpawnReason.MOB_SUMMONED);
        if (raptor != null) {
            raptor.snapTo(at.x, at.y, at.z,
                    random.nextFloat() * 360f, 0f);
            // The raptor copies the boss's target and gets speed for 1200 ticks before it is added
            // to the world.
            if (getTarget() != null) {
                raptor.setTarget(getTarget());
            }
            raptor.addEffect(new MobEffectInstance(MobEffects.SPEED, 1200, 0));
            level.addFreshEntity(raptor);
            Vfx.pillar(level, at, PAL, 2.5, 0.7);
            Vfx.debris(level, at.add(0, 0.5, 0), Vfx.Debris.BONE, BONE, 10, 0.3);
        }
    }

    // ==================================================================
    // Ground strikes.
    // ==================================================================

    /** tectonic_stomp strike: two stomps with waves; P3 adds an echo wave. */
    private void tectonic(ServerLevel level, int stage) {
        // The dust particle is chosen once from the floor and captured by the delayed echo wave,
        // which also keeps the original centre g even if the boss moves.
        Vec3 c = position();
        Vec3 g = groundAt(level, c);
        ParticleOptions dustFx = dust(level, g);
        // The first stomp falls on the left foot (1.2) and the second on the right (−1.2). The
        // second has a wider slam and a wave reaching 13 blocks instead of 11.
        if (stage == 0) {
            BossFx.slam(level, this, c, 4.5, 18f, 1.2);
            BossFx.wave(level, this, g, 11.0, 14, 14f, dustFx, 0.8, true);
            Vfx.heavyImpact(level, at(1.5, 1.2, 0), PAL, 1.0);
        } else {
            BossFx.slam(level, this, c, 5.0, 20f, 1.4);
            BossFx.wave(level, this, g, 13.0, 16, 16f, dustFx, 0.9, true);
            Vfx.heavyImpact(level, at(1.5, -1.2, 0), PAL, 1.2);
            if (phase() >= 3) {
                Vfx.shockwave(level, c, PAL, 3.0);
                // In phase 3 an echo wave reaching 15 blocks spreads 10 ticks after the second
                // stomp.
                schedule(10, () -> BossFx.wave(level, this, g, 15.0, 18, 16f, dustFx, 1.0, true));
            }
        }
        if (phase() >= 2) {
            Vfx.groundCrack(level, c, 8, PAL);
        }
    }

    /** continental_breaker stages: landing slam and telegraphs, the first
     *  five fissures, then the offset five with a closing wave. */
    private void breaker(ServerLevel level, int stage) {
        // The leap's landing point is the centre of all three stages. The stage times of 2.0, 2.6
        // and 3.2 s are 12 ticks apart, the same as the telegraph time in fissureLines.
        Vec3 g = spot != null ? spot : position();
        if (stage == 0) {
            BossFx.slam(level, this, g, 7.0, 50f, 2.2);
            Vfx.heavyImpact(level, g, PAL, 2.5);
            Vfx.impactFrame(level, g, 24, PAL.glow(), 0.8f);
            Vfx.groundCrack(level, g, 8, PAL);
            // The yaw is stored at landing so both sets of fissures keep the directions they were
            // telegraphed with, even if the boss turns between stages.
            breakerYaw = getYRot();
            fissureLines(level, g, breakerYaw);
        } else if (stage == 1) {
            fissures(level, g, breakerYaw);
            fissureLines(level, g, breakerYaw + 36f);
            Vfx.telegraphCircle(level, g, 5.0, 12, PAL);
        } else {
            // The last stage fires the shifted set, then a slam and a wave reaching 16 blocks.
            fissures(level, g, breakerYaw + 36f);
            BossFx.slam(level, this, g, 5.0, 30f, 1.6);
            BossFx.wave(level, this, g, 16, 20, 30f, dust(level, g), 1.2, true);
            Vfx.nova(level, g, PAL, 10);
        }
    }

    /** extinction_event volley: two rocks per player plus two random ones. */
    private void meteorVolley(ServerLevel level) {
        // Two rocks per engaged player: one at the position predicted 20 ticks ahead and one 1.5
        // to 4 blocks from it. Then two random rocks 4 to 14 blocks around the boss. Example:
        // three players give 8 rocks, fewer if hollows cause skips.
        for (ServerPlayer p : engaged()) {
            Vec3 spot = groundAt(level, predict(p, 20));
            dropRock(level, spot, 20, 20f, 2.6);
            dropRock(level, near(level, spot, 1.5, 4.0), 20, 20f, 2.6);
        }
        for (int i = 0; i < 2; i++) {
            dropRock(level, BossFx.around(level, this, position(), 4.0, 14.0), 20, 20f, 2.6);
        }
        Vfx.radialFlash(level, position(), 32, PAL.glow(), 0.25f);
    }

    // ==================================================================
    // The maw grab.
    // ==================================================================

    @Nullable private LivingEntity grabbed;
    /**
     * Damage from anyone but the held entity, added up while the grip lasts. releaseGrab and a new
     * grab reset it.
     */
    private float gripDamage;
    /**
     * Set by hurtServer and consumed by customServerAiStep on the next AI tick.
     */
    private boolean gripBroken;

    /** Interpolates the MAW keyframes into a world point for the jaw. */
    private Vec3 mawPoint(double s) {
        // Piecewise-linear interpolation between the keyframes. Times before the first or after
        // the last key are held at the end keyframes. Example: s 1.35 lies halfway between 1.2 and
        // 1.5, giving forward 4.7, left 0.4, up 5.1.
        double[] a = MAW[0];
        if (s <= a[0]) {
            return at(a[1], a[2], a[3]);
        }
        for (int i = 1; i < MAW.length; i++) {
            double[] b = MAW[i];
            if (s <= b[0]) {
                double f = (s - a[0]) / (b[0] - a[0]);
                return at(Mth.lerp(f, a[1], b[1]), Mth.lerp(f, a[2], b[2]), Mth.lerp(f, a[3], b[3]));
            }
            a = b;
        }
        return at(a[1], a[2], a[3]);
    }

    /** Hold the grabbed entity in the jaw, following the keyframes. */
    private void carry(ServerLevel level, int tick) {
        // Nothing is carried before tick 18, which is 0.9 s, the bite stage where the grab
        // happens.
        LivingEntity v = grabbed;
        if (v == null || tick <= 18) {
            return;
        }
        // A victim that died, was removed, changed dimension or switched to creative or spectator
        // mode is dropped from the grip.
        if (!v.isAlive() || v.isRemoved() || v.level() != level
                || (v instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            grabbed = null;
            return;
        }
        Vec3 jaw = mawPoint(tick / 20.0);
        // The victim hangs 0.9 below the jaw point but is never put below the ground found under
        // it.
        double y = jaw.y - 0.9;
        Vec3 g = BossFx.ground(level, jaw.x, jaw.y, jaw.z);
        if (g != null && y < g.y) {
            y = g.y;
        }
        // The victim is moved only if its box fits at the new point. Its velocity and fall
        // distance are cleared every tick either way, so it neither drifts nor takes fall damage
        // when released.
        if (level.noCollision(v, v.getBoundingBox().move(jaw.x - v.getX(), y - v.getY(), jaw.z - v.getZ()))) {
            v.teleportTo(jaw.x, y, jaw.z);
        }
        v.setDeltaMovement(Vec3.ZERO);
        v.resetFallDistance();
        v.syncVelocity = true;
    }

    /** Maw stages: 0 bite and grab the nearest player, 1 and 2 slam the
     *  held one onto the marked spots, 3 throw them forward. */
    private void maw(ServerLevel level, int stage) {
        DamageSource src = damageSources().mobAttack(this);
        if (stage == 0) {
            // The bite cone is 9.5 blocks, and the nearest player in it by squared distance
            // becomes the prey. Non-players in the cone are damaged but never grabbed.
            List<LivingEntity> caught = cone(level, position(), getYRot(), 30f, 9.5);
            ServerPlayer prey = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : caught) {
                if (e instanceof ServerPlayer p && p.distanceToSqr(this) < best) {
                    best = p.distanceToSqr(this);
                    prey = p;
                }
            }
            hurtAll(level, caught, position(), 16f, 0, 0, null, 0f);
            jaws(level, List.of(), 1.0);
            // A prey that survives the bite is grabbed and pulled off mounts and out of elytra
            // flight. If no player was caught or the prey died, the boss is buffed instead.
            if (prey != null && prey.isAlive()) {
                grabbed = prey;
                gripDamage = 0f;
                gripBroken = false;
                prey.stopRiding();
                prey.stopFallFlying();
                Vfx.impact(level, mid(prey), PAL, 1.1);
            } else {
                buff(60, 1.3f, 1.0f);
            }
        } else if (stage == 1 || stage == 2) {
            // The held victim takes direct damage with no knockback. Everyone else within 3 blocks
            // of the marked spot takes splash damage, with the victim taken out of that list so it
            // isn't hit twice.
            Vec3 g = spot != null ? spot : groundAt(level, at(4.6, stage == 1 ? 2.8 : -2.8, 0));
            LivingEntity v = grabbed;
            if (v != null) {
                v.hurtServer(level, src, dmg(14f));
            }
            List<LivingEntity> around = inCircle(level, g, 3.0);
            around.remove(v);
            hurtAll(level, around, g, 18f, 1.0, 0.4, null, 0f);
            Vfx.heavyImpact(level, g, PAL, 1.2);
            Vfx.groundCrack(level, g, 3.0, PAL);
        } else {
            // The grip is cleared before the throw, so the next ticks of carry leave the victim
            // free in the air.
            LivingEntity v = grabbed;
            grabbed = null;
            if (v != null && v.isAlive()) {
                Vec3 from = mid(v);
                Vec3 f = fwd();
                v.hurtServer(level, src, dmg(18f));
                v.resetFallDistance();
                // The victim is thrown along the facing at 2.2 horizontal and 1.0 up, with fall
                // distance reset first.
                v.setDeltaMovement(f.x * 2.2, 1.0, f.z * 2.2);
                v.syncVelocity = true;
                Vfx.dashTrail(level, from, from.add(f.scale(6)).add(0, 2, 0), PAL);
                Vfx.impactFrame(level, from, 16, PAL.glow(), 0.6f);
            }
        }
    }

    /** Let go of the grabbed entity, if any. */
    private void releaseGrab() {
        // grabbed is cleared before the victim is touched. gripBroken isn't reset here, because
        // customServerAiStep consumes it.
        LivingEntity v = grabbed;
        grabbed = null;
        gripDamage = 0f;
        if (v != null && v.isAlive()) {
            v.setDeltaMovement(Vec3.ZERO);
            v.resetFallDistance();
            v.syncVelocity = true;
        }
    }

    // ==================================================================
    // Extinction event — up to three warded hollows shelter from the
    // meteors and the nova.
    // ==================================================================

    private void extinctionStart(ServerLevel level) {
        // If no cooldown is counting down, 1200 is set here, so a start also leaves
        // extinction_event on its cooldown.
        if (cooldownLeft("extinction_event") <= 0) {
            setCooldown("extinction_event", 1200);
        }
        hollows.clear();
        // Up to 20 tries to place three hollows. Each must be at least 7 blocks from the boss (49
        // squared), pass BossFx.safeGround and be 6 or more blocks from the others (36 squared).
        // When the tries run out, fewer than three may exist.
        for (int tries = 0; tries < 20 && hollows.size() < 3; tries++) {
            Vec3 p = BossFx.around(level, this, position(), 8.0, 13.0);
            double dx = p.x - getX(), dz = p.z - getZ();
            if (dx * dx + dz * dz < 49.0 || !BossFx.safeGround(level, p, 3.0)) {
                continue;
            }
            boolean spaced = true;
            for (Vec3 h : hollows) {
                spaced &= h.distanceToSqr(p) >= 36.0;
            }
            if (spaced) {
                hollows.add(p);
                Vfx.ward(level, p, 2.0, PAL, 125);
                Vfx.runeCircle(level, p, 2.0, PAL, 125, 0.03f, Vfx.Rune.GLYPH);
            }
        }
        Vfx.screen(level, position(), 48.0, 0.6, 30, 2101256, 0.35f);
        Vfx.chargeUp(level, heart(), PAL, 30);
        Vfx.vortex(level, position(), 5.0, 10.0, PAL, 140);
    }

    /**
     * Shelter centres for the current extinction_event. They are cleared at its start and end, so
     * outside it inHollow is always false.
     */
    private final List<Vec3> hollows = new ArrayList<>();

    /**
     * The hollow radius of 2 is widened by the margin. dropRock passes the rock's own radius, so
     * any rock whose circle would touch a hollow counts. Example: radius 2.6 gives 4.6.
     */
    private boolean inHollow(Vec3 p, double margin) {
        double r = 2.0 + margin;
        for (Vec3 h : hollows) {
            double dx = p.x - h.x, dz = p.z - h.z;
            if (dx * dx + dz * dz < r * r) {
                return true;
            }
        }
        return false;
    }

    /** The final nova: 18-block radius; entities inside a hollow take a
     *  fifth of the damage and are not knocked back. */
    private void primordialNova(ServerLevel level) {
        Vec3 c = position();
        DamageSource src = damageSources().mobAttack(this);
        float full = dmg(70f);
        // Candidates come from a box reaching 19 blocks sideways and 8 up or down, then are cut to
        // an 18-block horizontal circle.
        for (LivingEntity e : targets(level, new AABB(c, c).inflate(19, 8, 19))) {
            double dx = e.getX() - c.x, dz = e.getZ() - c.z;
            if (dx * dx + dz * dz > 18 * 18) {
                continue;
            }
            // Standing within 2.3 blocks of a hollow centre cuts the damage to a fifth, for
            // example 14 out of a scaled 70. Only unwarded victims who were actually damaged are
            // shoved.
            boolean warded = inHollow(e.position(), 0.3);
            if (e.hurtServer(level, src, warded ? full * 0.2f : full) && !warded) {
                shove(e, c, 3.0, 1.0);
            }
        }
        Vfx.nova(level, c, PAL, 18);
        Vfx.impactFrame(level, c, 40, PAL.glow(), 1.0f);
        Vfx.heavyImpact(level, c, PAL, 3.0);
        Vfx.pillar(level, c, PAL, 20, 2.5);
    }

    // ==================================================================
    // Falling rocks.
    // ==================================================================

    /** A falling rock: tell, a trail over the last ticks of the drop, then
     *  the impact. */
    private void rock(ServerLevel level, Vec3 at, int warn, float damage, double radius) {
        // The rock is visible as smoke 18 blocks above the spot while the circle warns on the
        // ground.
        Vfx.telegraphCircle(level, at, radius, warn, PAL);
        Vfx.smoke(level, at.add(0, 18, 0), PAL.smoke(), 6, 1.5, 2.5);
        // The trail covers the last ten ticks of the warning, fewer when the warning is shorter,
        // and descends from 18 blocks up. Example: warn 20 gives ticks 10 to 19 at heights 18 down
        // to 1.8. A warning of 1 gives no trail and no division by zero.
        int fall = Math.min(10, warn - 1);
        for (int i = warn - fall; i < warn; i++) {
            Vec3 high = at.add(0, 18.0 * (warn - i) / fall, 0);
            schedule(i, () -> Vfx.meteorTrail(level, high, new Vec3(0, -1.8, 0), PAL));
        }
        // Impact on the warning's last tick, with mild knockback and brief slowness.
        schedule(warn, () -> {
            circleHit(level, at, radius, damage, 0.80, 0.30,
                    new MobEffectInstance(MobEffects.SLOWNESS, 40, 0));
            Vfx.heavyImpact(level, at, PAL, 0.8);
            Vfx.shards(level, at, PAL.smoke(), 10, 0.5);
            level.sendParticles(dust(level, at),
                    at.x, at.y + 0.2, at.z, 16, radius * 0.4, 0.1, radius * 0.4, 0.15);
        });
    }

    /** Drop a rock, rerolling up to four times away from hollows; skipped
     *  if it still lands in one. */
    private void dropRock(ServerLevel level, Vec3 at, int warn, float damage, double radius) {
        // Up to four rerolls 3 to 6 blocks from the original point. A rock still overlapping a
        // hollow is dropped silently.
        Vec3 spotFinal = at;
        for (int tries = 0; tries < 4 && inHollow(spotFinal, radius); tries++) {
            spotFinal = near(level, at, 3.0, 6.0);
        }
        if (!inHollow(spotFinal, radius)) {
            rock(level, spotFinal, warn, damage, radius);
        }
    }

    /**
     * Directions chosen on bone_quake's snap tick and read by boneQuake.
     */
    private final List<Vec3> lines = new ArrayList<>();
    /**
     * Entity ids already trampled in the current charge; cleared at the start of each stampede and
     * stampede_turn.
     */
    private final Set<Integer> trampled = new HashSet<>();
    /**
     * Ground origin shared by bone_quake's lines and shoulder_check's strip; each sets it on its
     * own snap tick.
     */
    private Vec3 lineFrom = Vec3.ZERO;
    private Vec3 lineDir = new Vec3(0, 0, 1);
    /**
     * Start point of the next dash-trail segment; set by launch and advanced by charge.
     */
    private Vec3 lastPos = Vec3.ZERO;
    /**
     * Heading chosen on stampede_turn's tick 2 and approached until tick 11.
     */
    private float chargeYaw;
    private float breakerYaw;
    /**
     * Turns used since the last stampede start; gates stampede_turn.
     */
    private int charges;
    /**
     * Ticks until the next rockfall volley, starting at 200. It only counts down from phase 1 and
     * while there is a target.
     */
    private int rockfallTimer = 200;

    /**
     * Needs at least one engaged player and a positive count.
     */
    private void rockfall(ServerLevel level, int count) {
        List<ServerPlayer> prey = engaged();
        if (prey.isEmpty() || count <= 0) {
            return;
        }
        // The first rock leads a random player; the rest either lead another
        // random player or land near the first.
        Vec3 lead = groundAt(level, predict(prey.get(random.nextInt(prey.size())), 30));
        dropRock(level, lead, 30, 16f, 2.4);
        for (int i = 1; i < count; i++) {
            // With more than one player, each extra rock has an even chance of leading a random
            // player, who may repeat, or landing near the first rock. A lone player gets every
            // extra rock clustered around the first.
            Vec3 at = prey.size() > 1 && random.nextBoolean()
                    ? groundAt(level, predict(prey.get(random.nextInt(prey.size())), 30))
                    : near(level, lead, 1.5, 4.0);
            dropRock(level, at, 30, 16f, 2.4);
        }
    }

    /**
     * Rocks per volley: 1 in phase 0, 2 in phase 1, 3 in phase 2 and 4 from phase 3.
     */
    private int volleySize() {
        return phase() >= 3 ? 4 : phase() + 1;
    }

    /**
     * Without a target or before phase 1 the timer doesn't count down, so no volley arrives from
     * an idle boss.
     */
    private void tickRockfall(ServerLevel level) {
        if (phase() < 1 || getTarget() == null) {
            return;
        }
        if (--rockfallTimer > 0) {
            return;
        }
        // Each phase shortens the interval; enrage cuts it further.
        int p = Math.min(phase(), 3);
        int interval = p == 1 ? 220 + random.nextInt(81)
                : p == 2 ? 180 + random.nextInt(61)
                : 120 + random.nextInt(41);
        rockfallTimer = enraged() ? Math.round(interval * 0.6f) : interval;
        rockfall(level, volleySize());
    }

    /** Hazards pause during phase clips and the three ultimates. */
    private boolean hazardsPaused() {
        // With no current move, hazards run normally.
        BossAction m = currentMove();
        if (m == null) {
            return false;
        }
        // A move counts by its animation name: any phase_ clip, or one of the three ultimates.
        String a = m.anim();
        return a.startsWith("phase_") || a.equals("continental_breaker")
                || a.equals("worldeater_maw") || a.equals("extinction_event");
    }

    /**
     * Used to hold back the last stand until a phase transition clip has finished.
     */
    private boolean inPhaseClip() {
        BossAction m = currentMove();
        return m != null && m.anim().startsWith("phase_");
    }

    // ==================================================================
    // Apex Instinct — target switches in multiplayer fights.
    // ==================================================================

    private int cullCooldown;
    /**
     * Minimum gap between skull_breaker cooldown resets triggered by blocking.
     */
    private int guardClearCooldown;
    /**
     * Consecutive ticks the target has spent blocking; it drops to zero on any tick without
     * blocking.
     */
    private int blockingTicks;
    /**
     * Ticks until the next apexInstinct check; reset to 40 after each check.
     */
    private int instinctTimer = 40;
    /**
     * Persisted in save data; gates extinction_event through its when() check.
     */
    private boolean lastStand;
    /**
     * Set by desperation and cleared once extinction_event is forced. It isn't saved.
     */
    private boolean lastStandPending;

    /**
     * With two or more players: may mark a non-target player who is eating
     * or drinking nearby (and ready amber_spit), or, on a cooldown, a
     * non-target player below 30% health.
     */
    private void apexInstinct() {
        // The whole routine needs at least two engaged players; alone there is nobody to switch
        // to.
        List<ServerPlayer> prey = engaged();
        if (prey.size() < 2) {
            return;
        }
        LivingEntity tgt = getTarget();
        // Each non-target player within 24 blocks who is eating or drinking gets a 35% roll. The
        // first success marks them for 100 and clears amber_spit's cooldown so the boss can punish
        // right away.
        for (ServerPlayer p : prey) {
            if (p == tgt || p.distanceToSqr(this) > 24 * 24 || !p.isUsingItem()) {
                continue;
            }
            ItemUseAnimation use = p.getUseItem().getUseAnimation();
            boolean food = use == ItemUseAnimation.EAT || use == ItemUseAnimation.DRINK;
            if (food && random.nextFloat() < 0.35f) {
                markTarget(p, 100);
                setCooldown("amber_spit", 0);
                return;
            }
        }
        // Otherwise, off cooldown, a non-target player within 16 blocks below 30% health gets a
        // 25% roll. Success marks them for 80 and blocks further culls for 600 ticks.
        if (cullCooldown <= 0) {
            for (ServerPlayer p : prey) {
                if (p == tgt || p.distanceToSqr(this) > 16 * 16) {
                    continue;
                }
                if (p.getHealth() < p.getMaxHealth() * 0.30f && random.nextFloat() < 0.25f) {
                    markTarget(p, 80);
                    cullCooldown = 600;
                    return;
                }
            }
        }
    }

    /** Fire the pending last stand once no phase clip is playing. */
    private void tryLastStand(ServerLevel level) {
        // While a phase clip plays the request stays pending. The call every AI tick fires it once
        // the clip has ended.
        if (!lastStandPending || inPhaseClip()) {
            return;
        }
        lastStandPending = false;
        forceAction(level, "extinction_event");
    }

    /**
     * Runs after the base AI each tick. Nothing here happens while the boss is dead or in its
     * intro.
     */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (!isAlive() || inIntro()) {
            return;
        }
        // The flag is consumed first. If a victim is still held, the boss lets go and is forced
        // into the wall_crash recoil.
        if (gripBroken) {
            gripBroken = false;
            if (grabbed != null) {
                releaseGrab();
                Vfx.shards(level, snout(4, 4), BONE, 12, 0.5);
                forceAction(level, "wall_crash");
            }
        }
        tryLastStand(level);
        // Paused ticks still run the egg crush checks but skip the hatch countdown, the rockfall
        // timer and the phase-3 running quake.
        boolean hot = hazardsPaused();
        tickEggs(level, hot);
        if (!hot) {
            tickRockfall(level);
            // In phase 3, while running on the ground, a small 5-block wave spreads every 12
            // ticks.
            if (phase() >= 3 && running() && onGround() && tickCount % 12 == 0) {
                BossFx.wave(level, this, position(), 5.0, 8, 8f, ParticleTypes.CLOUD, 0.6, true);
                Vfx.shockwave(level, position(), PAL, 2.5);
            }
        }
        // The cooldowns count down even during paused hazards.
        if (cullCooldown > 0) {
            cullCooldown--;
        }
        if (guardClearCooldown > 0) {
            guardClearCooldown--;
        }
        // apexInstinct is checked every 40 ticks from phase 1.
        if (phase() >= 1 && --instinctTimer <= 0) {
            instinctTimer = 40;
            apexInstinct();
        }
        // A target that keeps blocking for 30 ticks resets skull_breaker's
        // cooldown (at most once every 200 ticks).
        blockingTicks = ctx().targetBlocking ? blockingTicks + 1 : 0;
        if (blockingTicks >= 30 && guardClearCooldown <= 0
                && cooldownLeft("skull_breaker") > 0) {
            setCooldown("skull_breaker", 0);
            guardClearCooldown = 200;
        }
        // While buffed, embers rise every 6 ticks.
        if (buffed() && tickCount % 6 == 0) {
            Vfx.embers(level, position().add(0, 3, 0), 0xFFB040, 5, 2.0);
        }
    }

    /** Grip-break tracking and thorns while warded. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The ward state is read before super.hurtServer, so the thorns check uses the state at
        // the moment of the hit even if handling it changes that state.
        boolean wardUp = warded();
        if (!super.hurtServer(level, source, amount)) {
            return false;
        }
        // Hits from anyone but the held victim add their raw amount to the grip counter. Reaching
        // 4% of max health, for example 40 of 1000, breaks the grip.
        if (grabbed != null && source.getEntity() != grabbed) {
            gripDamage += amount;
            if (gripDamage >= getMaxHealth() * 0.04f) {
                gripBroken = true;
            }
        }
        // Thorns answer only when the source and the direct entity are the same living attacker,
        // as with melee, and only within 8 blocks. Projectile hits therefore never reflect.
        if (wardUp && source.getEntity() instanceof LivingEntity attacker
                && source.getDirectEntity() == attacker
                && attacker != this && attacker.isAlive()
                && attacker.distanceToSqr(this) < 8.0 * 8.0) {
            attacker.hurtServer(level, damageSources().thorns(this), dmg(6f));
            shove(attacker, position(), 0.6, 0.2);
            Vfx.shards(level, attacker.getEyePosition(), PAL.core(), 6, 0.3);
        }
        return true;
    }

    /**
     * A new phase resets the turn count and brings the first volley after 60 ticks.
     */
    @Override
    protected void onPhaseChange(ServerLevel level, int phase) {
        charges = 0;
        rockfallTimer = 60;   // the new phase's first volley comes quickly
        if (phase >= 3) {
            Vfx.screen(level, position(), 48.0, 0.8, 30, 0x301404, 0.30f);
        }
    }

    /**
     * Volley size at each transition: 2 rocks in phase 1 or lower, 4 in phase 2 and 5 above that.
     * Each burst also knocks back nearby players.
     */
    @Override
    protected void phaseBurst(ServerLevel level, int phase) {
        Vec3 c = position();
        if (phase <= 1) {
            Vfx.debris(level, at(0, 1.2, 4), Vfx.Debris.BONE, BONE, 24, 0.7);
            Vfx.debris(level, at(0, -1.2, 4), Vfx.Debris.BONE, BONE, 24, 0.7);
            Vfx.heavyImpact(level, c, PAL, 1.5);
            Vfx.nova(level, c, PAL, 8);
            BossFx.slam(level, this, c, 7.0, 8f, 1.6);
            BossFx.knockback(level, this, c, 9.0, 1.4);
            rockfall(level, 2);
        } else if (phase == 2) {
            Vfx.nova(level, heart(), PAL, 10);
            Vfx.pillar(level, c, PAL, 12, 2.0);
            Vfx.groundCrack(level, c, 10, PAL);
            BossFx.slam(level, this, c, 8.0, 10f, 1.8);
            rockfall(level, 4);
        } else {
            Vfx.explosion(level, c.add(0, 4, 0), PAL, 5.0);
            Vfx.impactFrame(level, c, 32, PAL.glow(), 0.9f);
            Vfx.nova(level, c, PAL, 14);
            Vfx.debris(level, c.add(0, 4.5, 0), Vfx.Debris.BONE, BONE, 30, 1.0);
            BossFx.slam(level, this, c, 9.0, 12f, 2.0);
            rockfall(level, 5);
        }
    }

    /**
     * A stagger drops any held victim and resets the turn count, so a staggered stampede can't
     * chain turns.
     */
    @Override
    protected void onStagger(ServerLevel level) {
        releaseGrab();
        charges = 0;
        Vfx.debris(level, position().add(0, 3.5, 0), Vfx.Debris.BONE, BONE, 16, 0.5);
        if (phase() >= 2) {
            Vfx.flare(level, heart(), PAL.glow(), 3.0, 10);
        }
    }

    @Override
    protected void onEnrage(ServerLevel level) {
        Vfx.flare(level, snout(4.2, 4.8), 0xFFD060, 2.5, 20);
        Vfx.auraRing(level, position(), PAL, 4.0);
        Vfx.nova(level, position(), PAL, 8.0);
    }

    /**
     * Marks the last stand and tries to fire extinction_event right away; if a phase clip is
     * playing it waits.
     */
    @Override
    protected void desperation(ServerLevel level) {
        lastStand = true;
        lastStandPending = true;
        tryLastStand(level);
    }

    @Override
    protected void onLand(ServerLevel level) {
        Vfx.groundCrack(level, position(), 4, PAL);
    }

    // Intro (140 ticks): shell burst, stomps, gathering and the roar.
    @Override
    protected void onIntroTick(ServerLevel level, int left) {
        // e counts ticks elapsed since the intro began. Shell shards burst on ticks 0, 6, 12 and
        // 18, before the hatching burst on tick 20.
        int e = introTicks() - left;
        Vec3 c = position();
        if (e < 20 && e % 6 == 0) {
            Vfx.shards(level, c.add(0, 1.5, 0), BONE, 6, 0.3);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.TURTLE_EGG.defaultBlockState()),
                    c.x, c.y + 1.5, c.z, 12, 0.9, 0.8, 0.9, 0.15);
        }
        switch (e) {
            case 20 -> {
                Vfx.debris(level, c.add(0, 1.5, 0), Vfx.Debris.BONE, BONE, 30, 0.7);
                Vfx.shards(level, c.add(0, 1.5, 0), BONE, 20, 0.6);
                Vfx.impact(level, c, PAL, 1.0);
                Vfx.flare(level, c.add(0, 1.5, 0), PAL.glow(), 4.0, 10);
            }
            case 40, 58 -> {
                Vfx.shockwave(level, c, PAL, 4.0);
                Vfx.auraRing(level, c, PAL, 3.0);
            }
            case 74, 82 -> {
                // Two stomps: the left foot on tick 74 and the right on tick 82.
                Vec3 h = at(0.5, e == 74 ? 1.2 : -1.2, 0);
                Vfx.heavyImpact(level, h, PAL, 0.6);
                Vfx.shake(level, c, 24.0, 0.5, 8);
                level.sendParticles(dust(level, h),
                        h.x, h.y + 0.2, h.z, 14, 0.6, 0.1, 0.6, 0.12);
            }
            case 98, 101, 104 -> Vfx.gather(level, snout(4.0, 4.0), PAL, 3.0, 8);
            // The roar on tick 106 knocks back everyone within 10 blocks and sends streaks in four
            // directions, 90° apart.
            case 106 -> {
                level.playSound(null, getX(), getY(), getZ(), roarSound(), SoundSource.HOSTILE, 6.0f, 0.7f);
                Vfx.screen(level, c, 40.0, 1.2, 30, PAL.glow(), 0.25f, 1);
                Vfx.nova(level, c, PAL, 12);
                for (int i = 0; i < 4; i++) {
                    Vfx.streaks(level, c.add(0, 2.0, 0),
                            Vec3.directionFromRotation(0f, getYRot() + i * 90f), PAL, 8);
                }
                BossFx.knockback(level, this, c, 10.0, 1.4);
            }
            case 136 -> level.sendParticles(dust(level, c),
                    c.x, c.y + 0.2, c.z, 24, 1.6, 0.1, 1.6, 0.12);
            default -> {
            }
        }
    }

    // Death (140 ticks): impact, dust, roar, collapse, fading wisps.
    @Override
    protected void onDeathTick(ServerLevel level, int tick) {
        Vec3 c = position();
        // The death tick is used directly as the elapsed count. The collapse on tick 88 carries
        // the only knockback of the death sequence.
        switch (tick) {
            case 8 -> Vfx.impact(level, c.add(0, 3, 0), PAL, 1.0);
            case 28 -> {
                level.sendParticles(dust(level, c),
                        c.x, c.y + 0.2, c.z, 20, 1.4, 0.1, 1.4, 0.10);
                Vfx.shake(level, c, 20.0, 0.5, 8);
            }
            case 44 -> level.playSound(null, getX(), getY(), getZ(), roarSound(), SoundSource.HOSTILE, 4.0f, 0.6f);
            case 60 -> Vfx.flare(level, heart(), PAL.glow(), 3.0, 12);
            case 88 -> {
                // The collapse: knockback sweeps whatever stands close.
                Vfx.heavyImpact(level, c, PAL, 1.4);
                Vfx.groundCrack(level, c, 6, PAL);
                Vfx.shake(level, c, 32.0, 1.2, 20);
                BossFx.knockback(level, this, c, 6.0, 0.8);
                BossFx.ring(level, c.add(0, 0.2, 0), 4, 24, dust(level, c), 2);
            }
            case 112, 124 -> {
                Vfx.wisps(level, at(1.7, 0, 1.5), PAL, 8, 2.0, 40);
                Vfx.embers(level, at(1.7, 0, 1.5), PAL.glow(), 8, 2.0);
            }
            case 136 -> {
                Vfx.nova(level, c, PAL, 6);
                Vfx.debris(level, c.add(0, 2.0, 0), Vfx.Debris.BONE, BONE, 20, 0.4);
            }
            default -> {
            }
        }
    }

    // ==================================================================
    // Rendering — per-phase look controller.
    // ==================================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One looping look clip per phase. The controller picks by the clamped phase every frame,
        // so phases past 3 keep look_3.
        RawAnimation[] look = new RawAnimation[4];
        for (int i = 0; i < look.length; i++) {
            look[i] = loopAnim("look_" + i);
        }
        controllers.add(new AnimationController<>("look", 0,
                t -> t.setAndContinue(look[Math.clamp(phase(), 0, look.length - 1)])));
        super.registerControllers(controllers);
    }

    // ==================================================================
    // Sound.
    // ==================================================================

    @Override protected SoundEvent roarSound() { return SOUNDS.roar(); }

    /**
     * Each sound comes from the shared SOUNDS set.
     */
    @Override protected SoundEvent getAmbientSound() { return SOUNDS.ambient(); }

    @Override protected SoundEvent getHurtSound(DamageSource source) { return SOUNDS.hurt(); }

    @Override protected SoundEvent getDeathSound() { return SOUNDS.death(); }

    /**
     * Only lastStand is stored. lastStandPending isn't, so after a reload extinction_event depends
     * on the picker's when() check rather than a forced start.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput view) {
        super.addAdditionalSaveData(view);
        view.putBoolean("GrothmawLastStand", lastStand);
    }

    /**
     * Defaults to false when the key is absent.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput view) {
        super.readAdditionalSaveData(view);
        lastStand = view.getBooleanOr("GrothmawLastStand", false);
    }

    /**
     * An egg on the ground. Its position is fixed, and its countdown is decremented by tickEggs.
     */
    private static final class Egg {
        final Vec3 at;
        /**
         * Ticks left until hatching; starts at 60.
         */
        int left;

        Egg(Vec3 at, int left) {
            this.at = at;
            this.left = left;
        }
    }
}
