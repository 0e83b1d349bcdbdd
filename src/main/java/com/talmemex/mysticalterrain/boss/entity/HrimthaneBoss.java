/*
 * Implements a frost boss on top of MysticalBoss: stat overrides, a table of BossAction moves, and
 * per-tick upkeep for queued falling icicles, a storm, temporary ice cages, an underground burrow
 * chase and a hunter's mark. Each move's tick, hit, start and end callbacks aim, telegraph and
 * deal damage. Moves share mutable fields such as lockedYaw, moveSpot, the flight endpoints,
 * lanceAim and spikeDirs: a tick callback fills them on its lock tick and the hit callback reads
 * them later, with fallbacks when they are unset. While burrowed the boss is invisible and refuses
 * damage not tagged to bypass invulnerability, and ownCourse steers it until it forces the erupt
 * action. Phase changes, staggers and death end any flight or burrow; saved data keeps the storm,
 * desperation and cage blocks but does not resume a burrow.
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
import com.talmemex.mysticalterrain.boss.ai.BossContext;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Hrimthane (level 62), a frost boss. Effects come from {@link BossFx} and {@link Vfx}.
 */
public class HrimthaneBoss extends MysticalBoss {

    /**
     * Sound set looked up once by the boss id; the roar, ambient, hurt and death overrides below
     * all read from it.
     */
    private static final BossSounds SOUNDS = BossSounds.of("hrimthane");
    /**
     * Short alias for the frost palette handed to the Vfx calls throughout.
     */
    private static final Vfx.Palette FROST = Vfx.Palette.FROST;
    /**
     * Colour argument passed to radialFlash and impactFrame.
     */
    private static final int PALE = 0xE8F8FF;

    public static final float WIDTH = 3.0F;
    public static final float HEIGHT = 4.0F;
    public static final boolean FIRE_IMMUNE = false;

    public static AttributeSupplier.Builder attributes() {
        return MysticalBoss.bossAttributes(960, 14, 0.28, 14);
    }

    /**
     * Registers under the id "hrimthane", the same id SOUNDS is looked up with, and picks a blue
     * boss bar.
     */
    public HrimthaneBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level, "hrimthane", BossEvent.BossBarColor.BLUE);
    }

    @Override protected boolean v2() { return true; }
    @Override public float defense() { return 0.42F; }
    @Override public int bossLevel() { return 62; }
    @Override public float poiseMax() { return 150F; }
    @Override public int enrageTicks() { return 9600; }
    @Override protected double runSpeed() { return 1.6; }
    @Override protected double preferredDistance() { return 5.5D; }
    @Override protected boolean canDodge() { return true; }
    @Override protected boolean preferBlink() { return false; }
    /**
     * Three thresholds, matching the phase values 0 to 3 that the moves' phase gates, lookAnim and
     * the phase() checks below compare against.
     */
    @Override protected float[] phaseThresholds() { return new float[]{0.75F, 0.50F, 0.25F}; }
    /**
     * onIntroTick turns its remaining count into elapsed ticks as 140 minus left; its last
     * scripted effect fires at 100 elapsed, leaving 40 quiet ticks.
     */
    @Override public int introTicks() { return 140; }
    /**
     * The scripted bursts in onDeathTick run up to tick 146, and the mist repeats every 4 ticks
     * after that, all inside this length.
     */
    @Override public int deathTicks() { return 160; }

    // ----- state -----
    private int burrowTicks;
    /**
     * Eruption spot, fixed once the remaining burrow time falls to 16 or the prey is reached;
     * while it is null ownCourse keeps moving the boss underground, and once set the boss stays
     * put.
     */
    private @Nullable Vec3 burrowLock;
    /**
     * Player picked by dive; hunted() resolves it against the engaged players each tick and falls
     * back to the current target when that player is gone.
     */
    private @Nullable UUID burrowHunt;
    /**
     * Extra dives chained after an erupt; erupt's end callback increments it on a chain and resets
     * it to 0 when the chain stops.
     */
    private int diveChain;
    /**
     * Remaining storm ticks from Eternal Winter; while above 0 that move cannot be cast again and
     * the phase-2 falling-ice timer is paused. It is saved and restored.
     */
    private int stormTicks;
    /**
     * Countdown to the next phase-2 icicle volley; 0 means unarmed, so the next AI step reloads it
     * from iceInterval instead of dropping ice.
     */
    private int nextFallingIce;
    /**
     * One queued icicle: its ground spot, the base damage handed to BossFx.hurt, and the tickCount
     * at which it lands.
     */
    private static final class Ice {
        final Vec3 spot; final float base; final int hitAt;
        Ice(Vec3 spot, float base, int hitAt) { this.spot = spot; this.base = base; this.hitAt = hitAt; }
    }
    /**
     * Pending icicles, capped at 32 by fallingIce and drained by tickIce each AI step; death
     * clears it.
     */
    private final List<Ice> ice = new ArrayList<>();
    /**
     * Ticks before huntersMark may pick again; set to 600 on a mark and decremented once per AI
     * step, so marks are at least 600 ticks apart.
     */
    private int markCooldown;
    /**
     * Player marked by huntersMark; farMarked only honours it until tickCount reaches
     * huntMarkUntil.
     */
    private @Nullable UUID huntMark;
    private int huntMarkUntil;
    /**
     * Set by desperation; it unlocks absolute_zero's when check and raises the erupt dive-chain
     * cap from 2 to 3. Saved with the entity.
     */
    private boolean desperate;
    /**
     * Absolute Zero requested by desperation while the boss was busy; customServerAiStep casts it
     * once no move, burrow or leap is running.
     */
    private boolean pendingZero;

    /** Yaw locked at the commit tick of the current action. */
    private float lockedYaw;
    /**
     * Centre of the frost breath sweep, copied from lockedYaw on the commit tick; the visual sweep
     * and every breath hit measure their yaw from it.
     */
    private float breathBaseYaw;
    /** Spot chosen by the current move (crush centre, spike origin, prison, absolute zero). */
    private @Nullable Vec3 moveSpot;
    /** Skyfall flight endpoints. */
    private @Nullable Vec3 flightFrom;
    /**
     * Landing point chosen by takeOff; flightStep steers toward it and skyfall snaps the boss onto
     * it if the box fits.
     */
    private @Nullable Vec3 flightTo;
    /** Hoarfrost lance aim point. */
    private @Nullable Vec3 lanceAim;
    /** Glacial lunge: dash start, direction, speed and entities already rammed. */
    private @Nullable Vec3 dashStart;
    /**
     * Set from the facing on glacial_lunge's commit tick 4 and read when the dash starts at tick
     * 15 and throughout the ram window.
     */
    private Vec3 lungeDir = Vec3.ZERO;
    /**
     * Dash speed, recomputed on each lunge's commit tick from the target distance by the clamp in
     * that callback.
     */
    private double lungeSpeed = 1.3D;
    /**
     * Entity ids already rammed by the current lunge; cleared in the move's start callback, and
     * Set.add returning false skips a second ram of the same entity.
     */
    private final Set<Integer> rammed = new HashSet<>();
    /** Rime spike line directions. */
    private final List<Vec3> spikeDirs = new ArrayList<>();
    /** Frozen prison ice blocks and the tick they melt. */
    private final List<BlockPos> prisonBlocks = new ArrayList<>();
    /**
     * tickCount at which customServerAiStep melts any cage blocks still standing; loading sets it
     * to 0 so restored blocks melt on the first AI step.
     */
    private int prisonRelease;
    /**
     * Cached count of living realm minions within 32 blocks, refreshed every 20 ticks and after
     * each summon; call_of_the_rime's utility drops to 0 at 4 or more.
     */
    private int minionCount;
    /**
     * One cached looping animation per phase index 0 to 3, filled lazily by lookAnim.
     */
    private final RawAnimation[] looks = new RawAnimation[4];

    /** Glacial scythe: chop line (start, length, half width) and reap fan (aim, reach, height). */
    private static final double CHOP_FROM   = 1.5D;
    /**
     * The chop line starts CHOP_FROM ahead of the boss and runs CHOP_LEN further, covering 1.5 to
     * 6 blocks out; the telegraph draws it CHOP_HALF times 2, 3.6 blocks, wide.
     */
    private static final double CHOP_LEN    = 4.5D;
    private static final double CHOP_HALF   = 1.8D;
    /**
     * The reap fan is centred at lockedYaw plus REAP_AIM with REAP_AIM as its half angle, so it
     * spans from straight ahead to 90 degrees on the boss's right.
     */
    private static final float  REAP_AIM    = 45F;
    private static final double REAP_REACH  = 5.8D;
    private static final double REAP_TOP    = 1.9D;

    /** Death shatter bursts: {tick, forward offset, left offset, height}. */
    private static final double[][] SHATTER = {
            {112, 0.80, 0.00, 6.2}, {113, 0.26, 0.00, 5.4}, {114, 0.00, 0.00, 5.05},
            {116, -0.30, 0.00, 4.7}, {117, -0.67, 0.0, 4.2}, {118, -1.03, 0.0, 3.7},
            {116, -3.00, 3.8, 3.9}, {117, -3.00, -3.8, 3.9},
            {119, -2.20, 1.35, 3.00}, {120, -2.20, -1.35, 3.00},
            {114, -9.00, 0.00, 0.4}, {116, -8.20, 0.00, 0.5}, {118, -7.60, 0.00, 0.5},
            {120, -7.10, 0.00, 0.6}, {122, -6.50, 0.00, 0.6}, {124, -5.95, 0.00, 0.7},
            {126, -5.40, 0.00, 0.8}, {128, -4.75, 0.00, 0.8}, {130, -4.10, 0.00, 0.9},
            {132, -3.50, 0.00, 1.0}, {133, -2.80, 0.80, 0.4}, {133, -2.80, -0.80, 0.4},
            {134, -2.80, 0.00, 1.1}, {136, -2.10, 0.00, 1.3}, {138, -1.40, 0.00, 1.5},
            {139, 0.80, 1.15, 3.2}, {140, 0.80, -1.15, 3.2}
    };

    // ========================================================================
    // Animation plumbing
    // ========================================================================

    @Override
    protected boolean isHeld(String anim) { return anim.equals("frost_burrow"); }
    /** Immune while burrowed. */
    @Override protected boolean immune() { return burrowTicks > 0; }

    @Override protected SoundEvent roarSound() { return SOUNDS.roar(); }
    @Override protected SoundEvent getAmbientSound() { return SOUNDS.ambient(); }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SOUNDS.hurt(); }
    @Override protected SoundEvent getDeathSound() { return SOUNDS.death(); }

    /** Looping per-phase look animation (look_0..look_3). */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A second controller named "look" with a 10-tick transition; each frame it continues the
        // current phase's loop, and Math.min caps the index at 3, the last slot of looks.
        controllers.add(new AnimationController<>("look", 10,
                t -> t.setAndContinue(lookAnim(Math.min(3, phase())))));
        super.registerControllers(controllers);
    }

    private RawAnimation lookAnim(int i) {
        RawAnimation r = looks[i];
        // Built on first request by loopAnim and stored, so later frames reuse the same
        // RawAnimation.
        if (r == null) { r = loopAnim("look_" + i); looks[i] = r; }
        return r;
    }

    // ========================================================================
    // Geometry
    // ========================================================================

    private Vec3 fwd() { return Vec3.directionFromRotation(0F, getYRot()); }

    /**
     * When BossFx.ground finds nothing the input point is returned unchanged, so callers get a
     * non-null spot, which may then be in the air.
     */
    private Vec3 groundAt(ServerLevel level, Vec3 p) {
        Vec3 g = BossFx.ground(level, p.x, p.y, p.z);
        return g != null ? g : p;
    }

    /**
     * Ground point d blocks ahead along the flat facing.
     */
    private Vec3 front(ServerLevel level, double d) { return groundAt(level, position().add(fwd().scale(d))); }
    /** Head height, used as the lance telegraph origin. */
    private Vec3 mouth() { return position().add(fwd().scale(4.4D)).add(0, 3.9D, 0); }
    /** Low bite point. */
    private Vec3 mouthLow() { return position().add(fwd().scale(5.8D)).add(0, 0.9D, 0); }
    /**
     * Takes an explicit yaw instead of the body facing, so the breath visuals can swing the mouth
     * point with the sweep while the body stays locked.
     */
    private Vec3 breathMouth(float yaw) {
        return position().add(Vec3.directionFromRotation(0F, yaw).scale(4.0D)).add(0, 3.6D, 0);
    }
    /** Tail tip. */
    private Vec3 tailTip() { return position().subtract(fwd().scale(9.6D)).add(0, 0.3D, 0); }
    /** Lance beam origin. */
    private Vec3 lanceMouth() { return position().add(fwd().scale(3.3D)).add(0, 4.15D, 0); }
    /** Icicle barrage origin. */
    private Vec3 spitMouth() { return position().add(fwd().scale(3.9D)).add(0, 3.4D, 0); }
    /** Winter's Crown bolt origin. */
    private Vec3 crown() { return position().add(fwd().scale(1.1D)).add(0, 5.75D, 0); }

    /** Point at the same flat distance as @p at, rotated by @p deg around the boss. */
    private Vec3 turned(Vec3 at, float deg) {
        // The point's yaw is atan2 in degrees minus 90, the Minecraft convention where yaw 0 faces
        // +z; the same flat distance is then laid out at that yaw plus deg. Example: a point 5
        // blocks along +x has yaw -90; with deg -30 the result sits at yaw -120, about (4.33, 0,
        // -2.5) from the boss, at the boss's own height.
        double dx = at.x - getX();
        double dz = at.z - getZ();
        float yaw = (float) (Mth.atan2(dz, dx) * (180D / Math.PI)) - 90F + deg;
        return position().add(Vec3.directionFromRotation(0F, yaw)
                .scale(Math.sqrt(dx * dx + dz * dz)));
    }

    /**
     * Horizontal distance only; height differences are ignored.
     */
    private double flatDist(Vec3 p) {
        double dx = p.x - getX();
        double dz = p.z - getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Tail reaper reach: 10, or 11 from phase 2. */
    private double reaperReach() {
        return phase() >= 2 ? 11.0D : 10.0D;
    }

    /** Turns toward @p at by at most @p maxTurn degrees. */
    private void facePoint(Vec3 at, float maxTurn) {
        // A point within 0.01 blocks of the boss horizontally gives no usable direction, so the
        // facing is left alone. Otherwise approachDegrees moves at most maxTurn degrees per call:
        // facing 0 with the point at 90 and maxTurn 20 gives 20 this tick and 40 the next.
        double dx = at.x - getX();
        double dz = at.z - getZ();
        if (dx * dx + dz * dz < 1.0E-4D) return;
        float want = (float) (Mth.atan2(dz, dx) * (180D / Math.PI)) - 90F;
        float yaw = Mth.approachDegrees(getYRot(), want, maxTurn);
        // Body and head get the same value so the model, the hit shapes and fwd() agree.
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /**
     * Re-applied every tick after a lock so navigation or look control cannot drift the facing
     * that telegraphs and hits use.
     */
    private void keepYaw() {
        setYRot(lockedYaw);
        setYBodyRot(lockedYaw);
        setYHeadRot(lockedYaw);
    }

    /**
     * Tracks @p aim until tick @p at, locks the yaw on that tick (returning true) and holds
     * the locked yaw afterwards.
     */
    private boolean commitAt(int t, int at, @Nullable Vec3 aim, float maxTurn) {
        // Before tick at it tracks the aim; on tick at it makes one last turn, stores lockedYaw
        // and returns true that one time; after at it only holds the lock. With at 4 and maxTurn
        // 20, ticks 0 to 4 can turn up to 100 degrees in total. Callers draw their telegraph on
        // the true tick.
        if (t > at) { keepYaw(); return false; }
        if (aim != null) facePoint(aim, maxTurn);
        if (t < at) return false;
        lockedYaw = getYRot();
        return true;
    }

    private boolean commit(int t, int at, @Nullable LivingEntity target, float maxTurn) {
        // Passes the target's current position only while tracking; after the lock the aim is
        // null, which the t > at branch ignores anyway.
        return commitAt(t, at, target != null && t <= at ? target.position() : null, maxTurn);
    }

    // ========================================================================
    // Victim shapes
    // ========================================================================

    /** Entities in a flat cone; anything within 1 block of the origin counts too. */
    private List<LivingEntity> inCone(ServerLevel level, Vec3 origin, float yaw,
                                      double range, float halfDeg) {
        // The dot of the flat offset with the facing, divided by the flat distance, is the cosine
        // of the angle off the axis, compared with cos(halfDeg). With halfDeg 100, as for the tail
        // reaper, the limit is about -0.17, so a 200-degree arc counts. Height is bounded only by
        // the BossFx.victims radius, and the 1-block rule also keeps the division away from zero.
        Vec3 f = Vec3.directionFromRotation(0F, yaw);
        double cos = Math.cos(Math.toRadians(halfDeg));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : BossFx.victims(level, this, origin, range)) {
            double dx = e.getX() - origin.x;
            double dz = e.getZ() - origin.z;
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h < 1.0D || (dx * f.x + dz * f.z) / h >= cos) out.add(e);
        }
        return out;
    }

    /** Entities within @p halfWidth of a flat line segment. */
    private List<LivingEntity> alongLine(ServerLevel level, Vec3 from, Vec3 dir,
                                         double len, double halfWidth) {
        // A direction with no flat part falls back to the facing.
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        d = d.lengthSqr() < 1.0E-4D ? fwd() : d.normalize();
        List<LivingEntity> out = new ArrayList<>();
        // The search sphere sits at the segment's midpoint with radius half the length plus the
        // half width plus 1, enough to reach both ends and the corners before the exact test
        // below.
        for (LivingEntity e : BossFx.victims(level, this, from.add(d.scale(len * 0.5D)),
                len * 0.5D + halfWidth + 1.0D)) {
            double rx = e.getX() - from.x;
            double rz = e.getZ() - from.z;
            // With d a unit vector, along is the projection onto the line and side the
            // perpendicular distance from it, the flat cross product. The half width widens both
            // limits: for the scythe chop (length 4.5, half width 1.8) a 0.6-wide player counts
            // with along from -0.3 to 4.8 and side up to 2.1.
            double along = rx * d.x + rz * d.z;
            double side = Math.abs(rx * d.z - rz * d.x);
            double r = e.getBbWidth() * 0.5D;
            if (along >= -r && along <= len + r && side <= halfWidth + r) out.add(e);
        }
        return out;
    }

    /**
     * Entities touching a flat fan sector (half angle @p halfDeg, radius @p range) within a
     * height band of @p top above the origin; the hitbox half width counts as reach.
     */
    private List<LivingEntity> onFan(ServerLevel level, Vec3 origin, float yaw,
                                     float halfDeg, double range, double top) {
        // Each entity's flat angle from the axis, minus the half angle, becomes off; the nearest
        // distance from its centre to the sector is then found case by case and compared with its
        // half width.
        Vec3 f = Vec3.directionFromRotation(0F, yaw);
        double half = Math.toRadians(halfDeg);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : BossFx.victims(level, this, origin, range + 2.0D)) {
            // Height band: skipped if its feet are more than top above the origin or its head is
            // below the origin.
            if (e.getY() - origin.y > top || e.getY() + e.getBbHeight() < origin.y) continue;
            double dx = e.getX() - origin.x;
            double dz = e.getZ() - origin.z;
            double h = Math.sqrt(dx * dx + dz * dz);
            // Clamping keeps acos defined when rounding pushes the cosine slightly past 1 or -1;
            // an entity on the hub counts as inside the angle.
            double off = h < 1.0E-4D ? 0 : Math.acos(Mth.clamp((dx * f.x + dz * f.z) / h, -1, 1)) - half;
            double gap;
            if (off <= 0) {
                gap = h - range;                       // inside the angle: distance past the arc
            } else if (off >= Math.PI * 0.5D) {
                gap = h;                               // behind the edge: distance to the hub
            } else if (h * Math.cos(off) <= range) {
                gap = h * Math.sin(off);               // distance to the edge line
            } else {
                // Past the end of the edge line the nearest point is the edge's outer corner, and
                // the law of cosines gives that distance.
                gap = Math.sqrt(h * h + range * range - 2.0D * h * range * Math.cos(off));
            }
            // Example with range 5.8: a 0.6-wide entity inside the angle at 6.0 blocks has gap
            // 0.2, not above 0.3, so it is hit; at 6.2 the gap of 0.4 misses.
            if (gap <= e.getBbWidth() * 0.5D) out.add(e);
        }
        return out;
    }

    /** Living non-boss entities in a box, skipping creative and spectator players. */
    private List<LivingEntity> victimsIn(ServerLevel level, AABB box) {
        // Box-shaped victim search for the lance and the eruption column; other bosses, dead
        // entities, creative and spectator players are left out.
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> e != this
                && e.isAlive() && !(e instanceof MysticalBoss)
                && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())));
    }

    /**
     * Elytra flight, or off the ground and more than 1.5 blocks above it as BossContext measures.
     */
    private static boolean airborne(ServerLevel level, LivingEntity e) {
        return e.isFallFlying() || (!e.onGround()
                && BossContext.heightAboveGround(level, e) > 1.5D);
    }

    /**
     * Drawing a bow or crossbow or readying a trident; huntersMark treats this as reason enough to
     * mark a distant player.
     */
    private static boolean aiming(Player p) {
        if (!p.isUsingItem()) return false;
        var u = p.getUseItem().getUseAnimation();
        return u == ItemUseAnimation.BOW || u == ItemUseAnimation.CROSSBOW
                || u == ItemUseAnimation.TRIDENT;
    }

    /** Adds freeze ticks, capped at 160 past the freezing threshold. */
    private static void frostbite(LivingEntity e, int ticks) {
        // Never lowers the frozen ticks and never raises them past the cap. Example with a
        // threshold of 140: 200 frozen plus 100 gives 300, exactly the cap; 280 plus 60 stops at
        // 300. A value already at or above the cap, as absoluteZero sets, is kept by the outer
        // max.
        int cap = e.getTicksRequiredToFreeze() + 160;
        e.setTicksFrozen(Math.max(e.getTicksFrozen(), Math.min(cap, e.getTicksFrozen() + ticks)));
    }

    private void slow(LivingEntity e, int ticks, int amplifier) {
        // The amplifier is zero-based, so amplifier 1 gives Slowness II; the boss is passed as the
        // effect's source.
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, amplifier), this);
    }

    private static void shove(LivingEntity e, Vec3 from, double push, double up) {
        // Flat direction from the source point to the entity; an entity standing right on the
        // point is pushed along +x instead of by a zero vector.
        Vec3 away = new Vec3(e.getX() - from.x, 0, e.getZ() - from.z);
        away = away.lengthSqr() < 1.0E-4D ? new Vec3(1, 0, 0) : away.normalize();
        e.push(away.x * push, up, away.z * push);
        e.syncVelocity = true;
    }

    private static void breakGuard(LivingEntity e) {
        // Only a blocking player is affected: the blocking item gets a 100-tick cooldown and its
        // use stops. crush runs this on its victims before the slam.
        if (e instanceof Player p) {
            var s = p.getItemBlockingWith();
            if (s != null) { p.getCooldowns().addCooldown(s, 100); p.stopUsingItem(); }
        }
    }

    /** Snow block particles for ground waves. */
    private static BlockParticleOption snowBlock() {
        // Snow block particle option handed to BossFx.wave by crush and avalanche.
        return new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SNOW_BLOCK.defaultBlockState());
    }

    /** Block-particle burst of the given state. */
    private static void blockBurst(ServerLevel level, Vec3 at, BlockState state,
                                   int count, double spread, double speed) {
        // Vertical spread is half the horizontal spread, so the burst is flatter than it is wide.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), at.x, at.y, at.z,
                count, spread, spread * 0.5D, spread, speed);
    }

    private int countMinions(ServerLevel level) {
        // Counts every living realm mob within 32 blocks of the boss box, not only ones this boss
        // summoned.
        return level.getEntitiesOfClass(RealmMob.class, getBoundingBox().inflate(32.0D),
                LivingEntity::isAlive).size();
    }

    /** Summons up to @p n minions of {@link RealmMobs} id @p kind, keeping at most 5 nearby. */
    private void summon(ServerLevel level, String kind, int n) {
        // Tops up to at most 5 nearby: with n 3 and 4 already around only 1 is summoned, and at 5
        // or more none. The recount afterwards refreshes minionCount for call_of_the_rime's
        // utility.
        int count = Math.min(n, 5 - countMinions(level));
        if (count > 0) {
            BossFx.summonMinions(level, this, RealmMobs.type(kind), count, 8.0D, null, m -> { });
        }
        minionCount = countMinions(level);
    }

    /** Queues a telegraphed falling icicle at @p spot (at most 32 pending). */
    private void fallingIce(ServerLevel level, Vec3 spot, float base, int warn) {
        // Beyond 32 pending icicles new ones are dropped; the telegraph circle lasts exactly the
        // warning time, which ends when the icicle lands.
        if (ice.size() < 32) {
            Vfx.telegraphCircle(level, spot, 2.0D, warn, FROST);
            ice.add(new Ice(spot, base, tickCount + warn));
        }
    }

    /**
     * Runs every AI step, including intro and death ticks, because customServerAiStep calls it
     * before those checks.
     */
    private void tickIce(ServerLevel level) {
        if (ice.isEmpty()) return;
        Iterator<Ice> it = ice.iterator();
        while (it.hasNext()) {
            Ice c = it.next();
            int left = c.hitAt - tickCount;
            if (left > 0) {
                // During the last 16 ticks a trail falls from 14 blocks: 14 times left over 16, so
                // at 8 ticks left it is 7 blocks up.
                if (left <= 16) Vfx.meteorTrail(level, c.spot.add(0, 14.0D * left / 16.0D, 0),
                        new Vec3(0, -0.9D, 0), FROST);
                continue;
            }
            // Removal goes through the iterator so the list can shrink mid-loop; the icicle then
            // hits a 2-block radius with its base damage and Slowness II for 60 ticks.
            it.remove();
            BossFx.hurt(level, this, c.spot, 2.0D, c.base,
                    new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
            Vfx.heavyImpact(level, c.spot, FROST, 0.6D);
            Vfx.pillar(level, c.spot, FROST, 3.0D, 0.8D);
            Vfx.shards(level, c.spot.add(0, 0.5D, 0), FROST.core(), 10, 0.5D);
        }
    }

    /** Random ground spot within @p r of @p at. */
    private Vec3 spotNear(ServerLevel level, Vec3 at, double r) {
        // Uniform angle and uniform distance up to r, so spots cluster toward the centre; the
        // result is snapped to ground from the centre's height.
        double a = random.nextDouble() * Math.PI * 2.0D;
        double d = random.nextDouble() * r;
        return groundAt(level, new Vec3(at.x + Math.cos(a) * d, at.y, at.z + Math.sin(a) * d));
    }

    /** Ring of telegraphed ice pillars around @p c. */
    private void iceRing(ServerLevel level, Vec3 c, int count, double r, int warn, float base) {
        for (int k = 0; k < count; k++) {
            // Evenly spaced: 6 pillars at 7 blocks gives one every 60 degrees. Each spot is
            // captured by its own scheduled closure, which fires after warn ticks.
            double a = k * Math.PI * 2.0D / count;
            Vec3 spot = groundAt(level, c.add(Math.cos(a) * r, 0, Math.sin(a) * r));
            Vfx.telegraphCircle(level, spot, 1.5D, warn, FROST);
            schedule(warn, () -> {
                BossFx.hurt(level, this, spot, 1.5D, base,
                        new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
                Vfx.pillar(level, spot, FROST, 4.0D, 0.9D);
                Vfx.shards(level, spot.add(0, 0.5D, 0), FROST.core(), 6, 0.4D);
            });
        }
    }

    // ========================================================================
    // Move table
    // ========================================================================

    @Override
    protected void defineActions(List<BossAction> out) {
        huntMoves(out);             // rime_fang, shatter_claws, glacier_crush(_feint), tail_reaper
        rangedMoves(out);           // frost_breath, icicle_barrage, rime_spikes, glacial_lunge, hoarfrost_lance, frozen_prison, call_of_the_rime
        burrowMoves(out);           // frost_burrow, erupt
        wingMoves(out);             // skyfall_crash, gale_of_ruin, rime_bulwark, avalanche
        carapaceMoves(out);         // glacial_scythe, maelstrom_coil, eternal_winter
        crownMoves(out);            // winters_crown, absolute_zero
    }

    // ----- hunt moves -----

    private void huntMoves(List<BossAction> out) {
        // Rime Fang: quick frontal bite that slows and frostbites.
        out.add(BossAction.of("rime_fang", 1.1, 0.55)
                .range(0, 7.0D).cooldown(50).weight(14).tags("melee")
                .lockFacing().telegraph(0.2, 0.55).advance(0.4, 0.55, 0.3)
                .combo("shatter_claws", 0.25F).combo("tail_reaper", 0.15F)
                .tick((b, level, target, t) -> {
                    // Aim tracks the target up to 20 degrees a tick and locks on tick 4; the
                    // 7-tick cone ends on tick 11, the 0.55 hit time at 20 ticks per second. The
                    // same rule, draw tick plus duration equal to the hit tick, holds for the
                    // telegraphs in the tick callbacks below.
                    if (commit(t, 4, target, 20)) {
                        Vfx.telegraphCone(level, front(level, 1.5D), lockedYaw, 28.0F, 7.5D, 7, FROST);
                    }
                })
                .hit((b, level, target, i) -> {
                    // The cone call repeats the strike's 7-block, 30-degree shape only to add
                    // Slowness II for 60 ticks and 60 frozen ticks.
                    BossFx.strike(level, this, 7.0D, 30F, 20.0F, 0.9D);
                    BossFx.cone(level, this, 7.0D, 30F, e -> {
                        slow(e, 60, 1);
                        frostbite(e, 60);
                    });
                    Vec3 m = mouthLow();
                    Vfx.slashArc(level, m, lockedYaw, 25.0F, 90.0F, 3.0D, FROST, 120.0F);
                    Vfx.impact(level, m, FROST, 0.9D);
                    Vfx.shards(level, m, FROST.core(), 8, 0.4D);
                }));

        // Shatter Claws: two claw swipes, re-aimed before the second.
        out.add(BossAction.of("shatter_claws", 1.5, 0.45, 0.85)
                .range(0, 5.5D).cooldown(70).weight(12).tags("melee")
                .lockFacing().telegraph(0.15, 0.85).advance(0.3, 0.8, 0.12)
                .combo("glacier_crush", 0.25F).combo("glacier_crush_feint", 0.15F)
                .tick((b, level, target, t) -> {
                    // Second swipe: one turn of up to 30 degrees at tick 10 and a fresh lock,
                    // tested before commit so that tick does not just hold the old yaw; later
                    // ticks hold the new lock through commit's t > 3 branch. The 7-tick cone ends
                    // at tick 17, the 0.85 hit.
                    if (t == 10) {
                        if (target != null) facePoint(target.position(), 30);
                        lockedYaw = getYRot();
                        Vfx.telegraphCone(level, position(), lockedYaw, 55F, 5.5D, 7, FROST);
                    } else if (commit(t, 3, target, 20)) {
                        Vfx.telegraphCone(level, position(), lockedYaw, 55F, 5.5D, 6, FROST);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vec3 at = position().add(fwd().scale(2.0D)).add(0, 1.6D, 0);
                    // Hit index 0 is the 0.45 swipe, index 1 the 0.85 swipe, which hits harder and
                    // also slows.
                    if (i == 0) {
                        BossFx.strike(level, this, 5.5D, 55F, 16.0F, 0.6D);
                        Vfx.claw(level, at, lockedYaw, 25F, 4.5D, FROST);
                    } else {
                        BossFx.strike(level, this, 5.5D, 55F, 18.0F, 1.1D);
                        BossFx.cone(level, this, 5.5D, 55F, e -> slow(e, 40, 0));
                        Vfx.slashArc(level, at, lockedYaw, 25F, -40.0F, 4.5D, FROST, 120.0F);
                    }
                    Vfx.shards(level, at, FROST.core(), 6, 0.4D);
                }));

        // Glacier Crush: guard-breaking stomp 3.5 blocks ahead, favoured against blocking targets.
        out.add(BossAction.of("glacier_crush", 1.9, 0.95)
                .range(0, 7.0D).cooldown(160).weight(9).tags("melee aoe guard_break")
                .superArmor().lockFacing().telegraph(0.3, 0.95)
                .utility((b, t, c) -> c.targetBlocking ? 1.5F : 1.0F)
                .tick((b, level, target, t) -> {
                    // The stomp centre is fixed 3.5 blocks ahead at the lock, so leaving the
                    // 5.5-block circle drawn here avoids crush, which reads moveSpot.
                    if (commit(t, 6, target, 20)) {
                        moveSpot = front(level, 3.5D);
                        Vfx.telegraphCircle(level, moveSpot, 5.5D, 13, FROST);
                    }
                })
                .hit((b, level, target, i) -> crush(level, 34.0F, 1.8D)));

        // Feinted Crush (phase 1+): a fake lift, then a later, harder stomp. Only chained from shatter_claws.
        out.add(BossAction.of("glacier_crush_feint", 2.4, 1.45)
                .range(0, 7.0D).cooldown(160).weight(1).phase(1)
                .tags("melee aoe guard_break").superArmor()
                .lockFacing().telegraph(0.3, 1.45).utility((b, t, c) -> 0.0F)
                .tick((b, level, target, t) -> {
                    // The longer 23-tick circle ends at tick 29 for the 1.45 hit, ten ticks later
                    // than the plain crush.
                    if (commit(t, 6, target, 20)) {
                        moveSpot = front(level, 3.5D);
                        Vfx.telegraphCircle(level, moveSpot, 5.5D, 23, FROST);
                    } else if (t == 18 && moveSpot != null) {
                        // the feint: snow puff where the stomp will land
                        Vfx.debris(level, moveSpot, Vfx.Debris.SNOW, FROST.core(), 10, 0.3D);
                        Vfx.shards(level, moveSpot.add(0, 0.5D, 0), FROST.core(), 6, 0.3D);
                    }
                })
                .hit((b, level, target, i) -> crush(level, 38.0F, 2.0D)));

        // Tail Reaper: wide tail sweep behind the boss, used when the target is behind or she is surrounded.
        out.add(BossAction.of("tail_reaper", 1.4, 0.7)
                .range(0, 10.0D).cooldown(80).weight(10).tags("melee behind aoe")
                .lockFacing().telegraph(0.1, 0.7)
                .when((b, t) -> b.ctx().targetBehind || b.ctx().surroundCount >= 2)
                .combo("rime_fang", 0.2F).combo("maelstrom_coil", 0.1F)
                .start((b, level, target, i) -> lockedYaw = getYRot())
                .tick((b, level, target, t) -> {
                    // No tracking: the yaw captured in start is held, and the sweep aims straight
                    // behind at lockedYaw plus 180.
                    keepYaw();
                    if (t == 2) {
                        Vfx.telegraphCone(level, position(), lockedYaw + 180F, 100F, reaperReach(), 12, FROST);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vec3 pos = position();
                    var src = damageSources().mobAttack(this);
                    // Base damage rises from 22 to 26 from phase 2, as the reach rises from 10 to
                    // 11.
                    float base = phase() >= 2 ? 26.0F : 22.0F;
                    // A 100-degree half angle behind the boss covers a 200-degree arc, so the
                    // sides are hit as well as the back.
                    for (LivingEntity e : inCone(level, pos, lockedYaw + 180F, reaperReach(), 100F)) {
                        e.hurtServer(level, src, dmg(base));
                        shove(e, pos, 1.6D, 0.4D);
                        slow(e, 40, 1);
                        frostbite(e, 60);
                    }
                    Vfx.slashArc(level, pos.subtract(fwd().scale(3.0D)).add(0, 1.0D, 0),
                            lockedYaw + 180F, 0.0F, 0.0F, 7.0D, FROST, -200.0F);
                    Vfx.streaks(level, tailTip(), Vec3.directionFromRotation(0F, lockedYaw - 90F)
                            .scale(4.0D), FROST, 12);
                    Vfx.debris(level, tailTip(), Vfx.Debris.SNOW, FROST.core(), 12, 0.4D);
                }));
    }

    /** Crush payload: guard break, slam, frostbite, and from phase 2 a ground wave. */
    private void crush(ServerLevel level, float base, double push) {
        // moveSpot from the commit tick is used, or a fresh point 3.5 ahead if none was set.
        Vec3 c = moveSpot != null ? moveSpot : front(level, 3.5D);
        // Victims are gathered once before the slam, so the guard break and the frostbite reach
        // the same entities even if the slam moves them.
        List<LivingEntity> hit = BossFx.victims(level, this, c, 5.5D);
        for (LivingEntity e : hit) breakGuard(e);
        BossFx.slam(level, this, c, 5.5D, base, push);
        for (LivingEntity e : hit) frostbite(e, 80);
        Vfx.heavyImpact(level, c, FROST, 1.2D);
        Vfx.groundCrack(level, c, 5.5D, FROST);
        Vfx.debris(level, c, Vfx.Debris.SNOW, FROST.core(), 20, 0.5D);
        for (int k = 0; k < 6; k++) {
            // Six pillars 60 degrees apart on a 5-block ring, rotated by the locked yaw.
            double a = k * Math.PI / 3.0D + Math.toRadians(lockedYaw);
            Vfx.pillar(level, groundAt(level, c.add(Math.cos(a) * 5.0D, 0, Math.sin(a) * 5.0D)),
                    FROST, 1.8D, 0.6D);
        }
        Vfx.shards(level, c.add(0, 0.5D, 0), FROST.core(), 14, 0.7D);
        if (phase() >= 2) {
            BossFx.wave(level, this, c, 10.0D, 12, 14.0F, snowBlock(), 1.2D, true);
        }
    }

    // ----- ranged moves -----

    private void rangedMoves(List<BossAction> out) {
        // Frost Breath: five cone hits sweeping 40 degrees across the aim locked at tick 4.
        out.add(BossAction.of("frost_breath", 3.0, 0.9, 1.3, 1.7, 2.1, 2.5)
                .range(3, 15.0D).cooldown(200).weight(10).tags("ranged aoe")
                .lockFacing().telegraph(0.2, 0.9)
                .tick((b, level, target, t) -> {
                    // The aim is the target predicted 20 ticks ahead, tracked at up to 30 degrees
                    // a tick until tick 4.
                    if (commitAt(t, 4, t <= 4 && target != null
                            ? predict(target, 20.0D) : null, 30.0F)) {
                        breathBaseYaw = lockedYaw;
                        Vfx.telegraphCone(level, front(level, 2.0D), breathBaseYaw,
                                40.0F, 15.0D, 14, FROST);
                    }
                    // visible breath sweep
                    if (t >= 17 && t <= 51 && (t % 2) == 1) {
                        // Odd ticks 17 to 51 draw the sweep: (t - 18)/32 runs 0 to 1 across ticks
                        // 18 to 50, the first and last hit times, so the yaw moves from -20 to +20
                        // degrees off the base. At tick 35 it is -20 + 40 * 17/32, about +1.25.
                        // Pitch 12 tilts the breath downward.
                        float yaw = breathBaseYaw
                                + (float) (-20.0D + 40.0D * Mth.clamp((t - 18) / 32.0D, 0, 1));
                        Vec3 dir = Vec3.directionFromRotation(12F, yaw);
                        Vec3 m = breathMouth(yaw);
                        Vfx.streaks(level, m, dir.scale(12.0D), FROST, 10);
                        Vfx.smoke(level, m.add(dir.scale(8.0D)), FROST.smoke(), 3, 1.4D, 1.6D);
                        Vfx.debris(level, m.add(dir.scale(6.0D)), Vfx.Debris.SNOW, FROST.core(), 4, 0.3D);
                        if (t % 6 == 5) Vfx.shards(level, m.add(dir.scale(13.0D)), FROST.core(), 6, 0.4D);
                    }
                })
                .hit((b, level, target, i) -> {
                    // Hit i points at -20, -10, 0, 10 and 20 degrees off the base, where the
                    // visible sweep is at that moment. Each cone is 36 degrees wide, so in phases
                    // 0 to 2 a still target on the base line is caught by the cones at -10, 0 and
                    // 10 and takes three hits; the 44-degree phase-3 cones catch it five times.
                    float yaw = breathBaseYaw - 20.0F + 10 * i;
                    Vec3 origin = front(level, 1.5D);
                    var src = damageSources().freeze();
                    for (LivingEntity e : inCone(level, origin, yaw, 15.0D, phase() >= 3 ? 22.0F : 18.0F)) {
                        e.hurtServer(level, src, dmg(9.0F));
                        slow(e, 60, 1);
                        frostbite(e, 40);
                    }
                    // From phase 1, hits 0, 2 and 4 leave a lingering slowing zone 8 blocks along
                    // that hit's direction.
                    if (phase() >= 1 && i % 2 == 0) {
                        Vec3 spot = groundAt(level, origin.add(Vec3.directionFromRotation(0F, yaw).scale(8.0D)));
                        BossFx.zone(level, this, spot, 2.5D, 100, ParticleTypes.SNOWFLAKE, dmg(1.0F),
                                new MobEffectInstance(MobEffects.SLOWNESS, 30, 1));
                    }
                }));

        // Icicle Barrage: three fans of icicles; the first two lead the target, the last aims where it stands.
        out.add(BossAction.of("icicle_barrage", 1.8, 0.6, 0.95, 1.3)
                .range(5, 28.0D).cooldown(100).weight(10).tags("ranged")
                .start((b, level, target, i) -> Vfx.chargeUp(level, spitMouth(), FROST, 12))
                .hit((b, level, target, i) -> {
                    if (target == null) return;
                    Vec3 m = spitMouth();
                    // Lead time in ticks for a 1.4 blocks-per-tick bolt: 14 blocks away gives 10
                    // ticks, and the second volley leads 20 percent more, 12.
                    double lead = m.distanceTo(target.position()) / 1.4D;
                    Vec3 aim = i == 2 ? target.position()
                            : predict(target, lead * (i == 1 ? 1.2D : 1.0D));
                    // Aim one block above the feet; a zero direction returns without firing.
                    Vec3 dir = aim.add(0, 1.0D, 0).subtract(m);
                    if (dir.lengthSqr() < 1.0E-4D) return;
                    dir = dir.normalize();
                    // A fan of 5 bolts, 7 from phase 3, spaced 0.1 radian (about 5.7 degrees) by
                    // yRot; from phase 1 each one homes weakly on the target.
                    int half = phase() >= 3 ? 3 : 2;
                    for (int k = -half; k <= half; k++) {
                        BossBolt bolt = BossBolt.shoot(level, this, BossBolt.Style.ICE, m,
                                dir.yRot(k * 0.1F).scale(1.4D), dmg(11.0F))
                                .effect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0));
                        if (phase() >= 1) bolt.homing(target, 0.03D);
                    }
                    Vfx.flare(level, m, FROST.core(), 1.6D, 5);
                    Vfx.glint(level, m, FROST.core(), 1.2D);
                }));

        // Rime Spikes: a line of ice spikes toward the predicted target; three lines from phase 2.
        out.add(BossAction.of("rime_spikes", 2.0, 0.9)
                .range(4, 22.0D).cooldown(140).weight(9).tags("ranged aoe")
                .lockFacing().telegraph(0.3, 0.9)
                .tick((b, level, target, t) -> {
                    // The prediction 18 ticks ahead is only sampled until the lock on tick 6.
                    Vec3 want = t <= 6 && target != null ? predict(target, 18.0D) : null;
                    if (commitAt(t, 6, want, 20)) {
                        // The line runs straight from the boss to the predicted point rather than
                        // along the body facing, which may still lag behind by the 20-degree turn
                        // limit; a point right on the boss falls back to the facing.
                        Vec3 d = want != null
                                ? new Vec3(want.x - getX(), 0, want.z - getZ()) : fwd();
                        d = d.lengthSqr() < 1.0E-4D ? fwd() : d.normalize();
                        // Lines start 2.5 blocks out; from phase 2 two more fan out 25 degrees to
                        // each side. spikes() reads moveSpot and spikeDirs at the hit.
                        moveSpot = groundAt(level, position().add(d.scale(2.5D)));
                        spikeDirs.clear();
                        spikeDirs.add(d);
                        if (phase() >= 2) {
                            spikeDirs.add(d.yRot((float) Math.toRadians(25D)));
                            spikeDirs.add(d.yRot((float) Math.toRadians(-25D)));
                        }
                        for (Vec3 s : spikeDirs) {
                            Vfx.telegraphLine(level, moveSpot, s, 21.0D, 2.2D, 12, FROST);
                        }
                    }
                })
                .hit((b, level, target, i) -> spikes(level)));

        // Glacial Lunge: gap-closing dash along a locked line, ramming everything once; favoured when kited.
        out.add(BossAction.of("glacial_lunge", 1.9, 1.25)
                .range(8, 20.0D).cooldown(150).weight(9).tags("melee gap_closer")
                .lockFacing().telegraph(0.2, 1.25)
                .combo("rime_fang", 0.2F)
                .utility((b, t, c) -> c.kitingTicks > 40 ? 2.0F : 1.0F)
                .start((b, level, target, i) -> rammed.clear())
                .tick((b, level, target, t) -> {
                    if (commitAt(t, 4, t <= 4 && target != null
                            ? predict(target, 22.0D) : null, 30.0F)) {
                        lungeDir = fwd();
                        // The distance, capped at 20, or 10 with no target, sets the speed as
                        // clamp((reach - 5.5)/6.75, 0.9, 2.2). At 14 blocks this is about 1.26; at
                        // 8 the raw 0.37 is raised to 0.9.
                        double reach = target != null
                                ? Math.min(20.0D, flatDist(target.position())) : 10.0D;
                        lungeSpeed = Mth.clamp((reach - 5.5D) / 6.75D, 0.9D, 2.2D);
                        Vfx.telegraphLine(level, position(), lungeDir,
                                Math.min(reach + 2.0D, 20.0D), 3.0D, 21, FROST);
                    }
                    // The dash starts at tick 15 along the locked direction; dashStart feeds the
                    // trail drawn at the hit.
                    if (t == 15) {
                        dashStart = position();
                        dash(lungeDir, lungeSpeed, 9);
                    }
                    // Ticks 15 to 25 check a 2.6-block sphere 2.5 blocks ahead each tick; the
                    // rammed set lets each entity take the 20 damage and the shove once per lunge.
                    // Tick 25 is also the 1.25 hit time.
                    if (t >= 15 && t <= 25) {
                        Vec3 d = lungeDir;
                        var src = damageSources().mobAttack(this);
                        for (LivingEntity e : BossFx.victims(level, this,
                                position().add(d.scale(2.5D)), 2.6D)) {
                            if (rammed.add(e.getId())) {
                                e.hurtServer(level, src, dmg(20.0F));
                                e.push(d.x * 1.6D, 0.5D, d.z * 1.6D);
                                e.syncVelocity = true;
                            }
                        }
                        Vfx.streaks(level, position().add(0, 1.0D, 0), d.scale(3.0D), FROST, 4);
                        if (t % 2 == 0) Vfx.debris(level, position(), Vfx.Debris.SNOW, FROST.core(), 4, 0.3D);
                    }
                })
                .hit((b, level, target, i) -> {
                    BossFx.strike(level, this, 6.5D, 30F, 26.0F, 1.2D);       // arrival bite
                    Vfx.heavyImpact(level, mouthLow(), FROST, 0.8D);
                    if (dashStart != null) Vfx.dashTrail(level, dashStart, position(), FROST);
                }));

        // Hoarfrost Lance: beam at the predicted target that grounds fliers; favoured against aiming or airborne targets.
        out.add(BossAction.of("hoarfrost_lance", 1.5, 0.85)
                .range(6, 32.0D).cooldown(140).weight(7)
                .tags("ranged punish anti_air").lockFacing().telegraph(0.15, 0.85)
                .combo("icicle_barrage", 0.2F)
                .utility((b, t, c) -> (!c.targetAiming && !c.targetFlying && !c.targetAirborne)
                        ? 0.5F : 2.0F)
                .tick((b, level, target, t) -> {
                    if (commit(t, 3, target, 30)) {
                        Vec3 m = mouth();
                        // The aim is fixed at the lock: the target predicted 14 ticks ahead and
                        // raised 1 block, or 20 blocks straight ahead without a target; lance()
                        // fires at lanceAim.
                        Vec3 aim = target != null ? predict(target, 14.0D).add(0, 1.0D, 0)
                                : m.add(fwd().scale(20.0D));
                        lanceAim = aim;
                        Vfx.beam(level, m, aim, FROST, 0.12D, 14);
                        // The ground line follows the flat part of the aim, 2 blocks longer than
                        // it and capped at 32, the beam's length.
                        Vec3 flat = new Vec3(aim.x - m.x, 0, aim.z - m.z);
                        Vfx.telegraphLine(level, groundAt(level, m),
                                flat.lengthSqr() < 1.0E-4D ? fwd() : flat.normalize(),
                                Math.min(32.0D, flat.length() + 2.0D), 1.4D, 14, FROST);
                    }
                })
                .hit((b, level, target, i) -> lance(level)));

        // Frozen Prison: encases the target in packed ice, then shatters it; favoured against healing targets.
        out.add(BossAction.of("frozen_prison", 2.0, 1.0)
                .range(0, 26.0D).cooldown(360).weight(5).tags("ranged punish")
                .telegraph(0.5, 1.0)
                .utility((b, t, c) -> c.targetHealing ? 2.0F : c.targetAiming ? 0.5F : 0.3F)
                .tick((b, level, target, t) -> {
                    if (target == null) return;
                    // The rune appears under the target's current position at tick 2; at tick 10
                    // the cage spot is fixed where the target is predicted 10 ticks later, which
                    // is when the hit lands at tick 20.
                    if (t == 2) {
                        Vfx.runeCircle(level, target.position(), 1.8D, FROST, 18, 0.06F, Vfx.Rune.GLYPH);
                    } else if (t == 10) {
                        moveSpot = groundAt(level, predict(target, 10.0D));
                        Vfx.telegraphCircle(level, moveSpot, 1.6D, 10, FROST);
                    }
                })
                .hit((b, level, target, i) -> prison(level, target)));

        // Call of the Rime: summons minions by phase; not used with 4 or more minions around.
        out.add(BossAction.of("call_of_the_rime", 2.2, 1.3)
                .range(0, 40.0D).cooldown(800).weight(5).tags("summon").anyTarget()
                .utility((b, t, c) -> minionCount >= 4 ? 0.0F : 1.0F)
                .tick((b, level, target, t) -> {
                    if (t == 4) Vfx.runeCircle(level, position(), 5.0D, FROST, 40, 0.05F, Vfx.Rune.GLYPH);
                })
                .hit((b, level, target, i) -> {
                    Vfx.nova(level, position(), FROST, 8.0D);
                    // Phase 0 asks for 3 wisps, phase 1 for 2 wisps and 1 stalker, later phases
                    // for 2 stalkers and 2 wisps; summon trims each request to keep at most 5
                    // around.
                    int p = phase();
                    if (p == 0)      summon(level, "frost_wisp", 3);
                    else if (p == 1) { summon(level, "frost_wisp", 2); summon(level, "rime_stalker", 1); }
                    else             { summon(level, "rime_stalker", 2); summon(level, "frost_wisp", 2); }
                }));
    }

    // ----- ranged payloads -----

    private void spikes(ServerLevel level) {
        // Falls back to 2.5 blocks ahead and the facing if the tick callback never set a spot or
        // directions.
        Vec3 from = moveSpot != null ? moveSpot : front(level, 2.5D);
        // copyOf snapshots the directions, so a later cast clearing spikeDirs cannot change bursts
        // already scheduled.
        List<Vec3> dirs = spikeDirs.isEmpty() ? List.of(fwd()) : List.copyOf(spikeDirs);
        Vfx.heavyImpact(level, front(level, 2.0D), FROST, 0.8D);
        for (Vec3 d : dirs) Vfx.telegraphLine(level, from, d, 21.0D, 2.2D, 14, FROST);
        // Shared by all 14 bursts and all lines, so each entity is hurt once per cast however many
        // spikes reach it.
        Set<Integer> struck = new HashSet<>();
        // Burst k lands k ticks after the hit, 1.5k blocks along each line: 0 at once, 7.5 blocks
        // at tick 5, 19.5 at tick 13, inside the 21-block telegraph.
        for (int k = 0; k < 14; k++) {
            double reach = 1.5D * k;
            Runnable burst = () -> {
                for (Vec3 d : dirs) spike(level, from.add(d.scale(reach)), struck);
            };
            if (k == 0) burst.run(); else schedule(k, burst);
        }
    }

    private void spike(ServerLevel level, Vec3 p, Set<Integer> struck) {
        Vec3 at = BossFx.ground(level, p.x, p.y, p.z);
        // No ground under the point means no spike there, though later bursts on the line still
        // run.
        if (at == null) return;
        Vfx.pillar(level, at, FROST, 2.8D, 0.7D);
        Vfx.shards(level, at.add(0, 0.6D, 0), FROST.core(), 6, 0.5D);
        var src = damageSources().mobAttack(this);
        // 1.4-block radius around each spike; the upward push of 0.8 lifts each entity on its
        // first hit.
        for (LivingEntity e : BossFx.victims(level, this, at, 1.4D)) {
            if (struck.add(e.getId())) {
                e.hurtServer(level, src, dmg(18.0F));
                slow(e, 60, 1);
                e.push(0, 0.8D, 0);
                e.syncVelocity = true;
            }
        }
    }

    /** Lance beam: stops at blocks, hits everything along it and impacts at the nearest victim. */
    private void lance(ServerLevel level) {
        // Direction from the lance mouth to the aim stored at the lock; the beam then runs a fixed
        // 32 blocks along it.
        Vec3 m = lanceMouth();
        Vec3 aim = lanceAim != null ? lanceAim : m.add(fwd().scale(20.0D));
        Vec3 dir = aim.subtract(m);
        dir = dir.lengthSqr() < 1.0E-4D ? fwd() : dir.normalize();
        Vec3 end = m.add(dir.scale(32.0D));
        // Block colliders stop it, fluids do not; a block hit shortens end to the hit point.
        var hit = level.clip(new ClipContext(m, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
        double len = end.distanceTo(m);
        var src = damageSources().mobAttack(this);
        Vec3 first = null;
        double firstAlong = Double.MAX_VALUE;
        // The box between the ends, grown by 1.6, is a coarse filter. Each entity's mid-height
        // point is projected onto the beam, clamped to its ends, and counts within 1.2 blocks plus
        // its half width, 1.5 for a 0.6-wide player.
        for (LivingEntity e : victimsIn(level, new AABB(m, end).inflate(1.6D))) {
            Vec3 c = e.position().add(0, e.getBbHeight() * 0.5D, 0);
            double along = Mth.clamp(c.subtract(m).dot(dir), 0.0D, len);
            if (c.distanceTo(m.add(dir.scale(along))) > 1.2D + e.getBbWidth() * 0.5D) continue;
            e.hurtServer(level, src, dmg(28.0F));
            slow(e, 60, 2);
            frostbite(e, 100);
            // Hit fliers lose elytra flight and are pushed down; firstAlong tracks the victim
            // nearest the mouth for the impact effect.
            e.stopFallFlying();
            e.push(0, -0.8D, 0);
            e.syncVelocity = true;
            if (along < firstAlong) { firstAlong = along; first = c; }
        }
        Vfx.beam(level, m, end, FROST, 0.6D, 6);
        // A small shard burst every 3 blocks along the visible length.
        for (double s = 3.0D; s < len; s += 3.0D) {
            Vfx.shards(level, m.add(dir.scale(s)), FROST.core(), 3, 0.25D);
        }
        Vfx.impact(level, first != null ? first : end, FROST, 1.0D);
        Vfx.streaks(level, m, dir.scale(6.0D), FROST, 10);
    }

    /** Cages the target if it is still within 1.8 blocks of the marked spot, then shatters the cage 40 ticks later. */
    private void prison(ServerLevel level, @Nullable LivingEntity target) {
        // The spot captured here is also used by the delayed closure, so a later cast changing
        // moveSpot does not move it.
        Vec3 spot = moveSpot;
        if (spot == null) return;
        Vfx.pillar(level, spot, FROST, 4.0D, 1.2D);
        Vfx.shards(level, spot.add(0, 1.0D, 0), FROST.core(), 12, 0.5D);
        if (target == null || !target.isAlive()) return;
        double dx = target.getX() - spot.x;
        double dz = target.getZ() - spot.z;
        // 3.24 is 1.8 squared: a target more than 1.8 blocks away, flat, from the marked spot
        // escapes the cage and its damage.
        if (dx * dx + dz * dz > 3.24D) return; // the target moved away
        placePrison(level, target.blockPosition());
        target.hurtServer(level, damageSources().freeze(), dmg(14.0F));
        frostbite(target, 140);
        slow(target, 60, 3);
        // 40 ticks later the cage melts and the burst hits the target for 20 more only if it is
        // alive and within 2.5 blocks (6.25 squared, now counting height).
        schedule(40, () -> {
            releasePrison(level);
            Vfx.explosion(level, spot.add(0, 1.0D, 0), FROST, 1.8D);
            if (!target.isAlive() || target.position().distanceToSqr(spot) > 6.25D) return;
            target.hurtServer(level, damageSources().mobAttack(this), dmg(20.0F));
        });
    }

    private void placePrison(ServerLevel level, BlockPos c) {
        // Any earlier cage is removed first, so only one is tracked at a time.
        releasePrison(level);
        BlockState state = Blocks.PACKED_ICE.defaultBlockState();
        AABB self = getBoundingBox();
        // Covers a 3 by 4 by 3 box from one block below the feet to two above; minus the victim's
        // own two column blocks that leaves 34 candidates, and only air that does not overlap the
        // boss becomes ice.
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-1, -1, -1), c.offset(1, 2, 1))) {
            boolean inside = p.getX() == c.getX() && p.getZ() == c.getZ()
                    && p.getY() >= c.getY() && p.getY() <= c.getY() + 1;
            if (inside) continue; // the victim's own two blocks stay open
            if (!level.getBlockState(p).isAir() || self.intersects(new AABB(p))) continue;
            level.setBlockAndUpdate(p, state);
            // betweenClosed reuses one mutable position, so an immutable copy is stored. Only
            // blocks actually placed are listed, so release touches nothing else.
            prisonBlocks.add(p.immutable());
        }
        prisonRelease = tickCount + 60; // fallback melt if the scheduled release never runs
    }

    private void releasePrison(ServerLevel level) {
        if (prisonBlocks.isEmpty()) return;
        BlockParticleOption shard = new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.PACKED_ICE.defaultBlockState());
        for (BlockPos p : prisonBlocks) {
            // A position whose block is no longer packed ice, or that is unloaded, is left as it
            // is; clear() then forgets every entry either way.
            if (!level.isLoaded(p) || !level.getBlockState(p).is(Blocks.PACKED_ICE)) continue;
            level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            level.sendParticles(shard, p.getX() + 0.5D, p.getY() + 0.5D, p.getZ() + 0.5D,
                    6, 0.3D, 0.3D, 0.3D, 0.05D);
        }
        prisonBlocks.clear();
    }

    // ----- burrow -----

    private void burrowMoves(List<BossAction> out) {
        // Frost Burrow: dives underground, hunts a player below the surface, then erupts.
        out.add(BossAction.of("frost_burrow", 1.6, 1.2)
                .range(0, 48.0D).cooldown(380).weight(7)
                .tags("mobility gap_closer").anyTarget()
                .telegraph(0.5, 1.2)
                .utility((b, t, c) -> (c.targetUnreachable && c.unreachableTicks > 40)
                        || farMarked() != null ? 3.0F : c.kitingTicks > 80 ? 3.0F
                        : c.dist > 14.0D ? 1.5F : c.dist < 10.0D ? 0.4F : 1.0F)
                .tick((b, level, target, t) -> {
                    // The circle drawn at tick 10 lasts 14 ticks, ending at the 1.2 dive.
                    if (t == 10) Vfx.telegraphCircle(level, position(), 4.0D, 14, FROST);
                })
                .hit((b, level, target, i) -> dive(level, target))
                .end((b, level, target, i) -> {
                    // Only the end call with index -2 surfaces the boss here; on other end calls
                    // an active burrow is left for ownCourse to finish.
                    if (i == -2 && burrowTicks > 0) surface();
                }));

        // Erupt: only forced at the end of a burrow; may chain into another burrow from phase 2.
        out.add(BossAction.of("erupt", 1.7, 0.3)
                .range(0, 64.0D).cooldown(0).weight(1).tags("melee aoe anti_air").anyTarget()
                .utility((b, t, c) -> 0.0F).combo("rime_fang", 0.25F).combo("tail_reaper", 0.15F)
                .start((b, level, target, i) -> setInvisible(false))
                .hit((b, level, target, i) -> erupt(level))
                .end((b, level, target, i) -> {
                    // chain up to 2 extra dives, 3 when desperate or in phase 3
                    if (i == -1 && phase() >= 2
                            && diveChain < (!desperate && phase() < 3 ? 2 : 3)
                            && random.nextFloat() < (phase() >= 3 ? 0.60F : 0.45F)) {
                        // From phase 2, up to 2 extra dives follow an erupt, 3 when desperate or
                        // in phase 3, each with a 45 percent chance, 60 in phase 3. Example in
                        // phase 2: after two chained dives diveChain is 2, the check fails and the
                        // counter resets.
                        diveChain++;
                        forceAction(level, "frost_burrow");
                    } else {
                        diveChain = 0;
                    }
                }));
    }

    private void dive(ServerLevel level, @Nullable LivingEntity target) {
        // The dive slams where the boss stands, then hides it for 40 ticks plus 4 per phase: 40 in
        // phase 0, 52 in phase 3.
        Vec3 c = position();
        BossFx.slam(level, this, c, 4.0D, 12.0F, 1.2D);
        Vfx.heavyImpact(level, c, FROST, 1.0D);
        Vfx.groundCrack(level, c, 4.0D, FROST);
        Vfx.debris(level, c, Vfx.Debris.SNOW, FROST.core(), 16, 0.5D);
        blockBurst(level, c.add(0, 0.5D, 0), Blocks.PACKED_ICE.defaultBlockState(), 60, 1.5D, 0.3D);
        setInvisible(true);
        burrowTicks = 40 + 4 * phase();
        // burrowLock is cleared so ownCourse starts hunting instead of holding an old eruption
        // spot.
        burrowLock = null;
        // hunt the marked player, else the highest-threat player over 10 blocks away, else the target
        ServerPlayer mark = farMarked();
        UUID hunt = mark != null ? mark.getUUID() : null;
        // Without a far mark, the highest-threat engaged player more than 10 blocks away (100 is
        // 10 squared) is chosen; best starts at -1 so a threat of 0 still qualifies.
        if (hunt == null) {
            float best = -1.0F;
            for (ServerPlayer p : engaged()) {
                float th = threat().get(p);
                if (p.distanceToSqr(this) > 100.0D && th > best) { best = th; hunt = p.getUUID(); }
            }
        }
        // Falls back to the current target; with none, burrowHunt stays null and hunted() returns
        // whatever target ownCourse receives.
        if (hunt == null && target != null) hunt = target.getUUID();
        burrowHunt = hunt;
    }

    private void surface() {
        // Ends a burrow early: visible again, no locked spot, and ownCourse no longer takes over.
        burrowTicks = 0;
        burrowLock = null;
        setInvisible(false);
    }

    private void erupt(ServerLevel level) {
        Vec3 c = position();
        // Ground victims are gathered before the slam and launch so the frostbite reaches the same
        // entities.
        List<LivingEntity> hit = BossFx.victims(level, this, c, 4.5D);
        BossFx.slam(level, this, c, 4.5D, 36.0F, 1.2D);
        BossFx.launch(level, this, c, 4.5D, 1.1D);
        for (LivingEntity e : hit) frostbite(e, 100);
        var src = damageSources().mobAttack(this);
        // A 5 by 5 column from the feet up 10 blocks; only entities more than 2 blocks above the
        // boss take the extra 30 damage, lose elytra flight and are slowed.
        for (LivingEntity e : victimsIn(level, new AABB(c.x - 2.5D, c.y, c.z - 2.5D,
                c.x + 2.5D, c.y + 10.0D, c.z + 2.5D))) {
            if (e.getY() > c.y + 2.0D) {
                e.hurtServer(level, src, dmg(30.0F)); // entities hovering above the eruption
                e.stopFallFlying();
                slow(e, 60, 1);
            }
        }
        Vfx.explosion(level, c.add(0, 1.0D, 0), FROST, 3.5D);
        Vfx.pillar(level, c, FROST, 10.0D, 1.8D);
        Vfx.heavyImpact(level, c, FROST, 1.4D);
        Vfx.debris(level, c, Vfx.Debris.SNOW, FROST.core(), 24, 0.6D);
        blockBurst(level, c.add(0, 0.5D, 0), Blocks.PACKED_ICE.defaultBlockState(), 100, 2.0D, 0.5D);
        Vfx.shards(level, c.add(0, 1.0D, 0), FROST.core(), 26, 0.9D);
        if (phase() >= 1) {
            // lingering frost zone at the eruption
            BossFx.zone(level, this, c, 3.2D, 100, ParticleTypes.SNOWFLAKE, dmg(2.0F),
                    new MobEffectInstance(MobEffects.SLOWNESS, 30, 1));
        }
    }

    // ----- wing moves (phase 1+) -----

    private void wingMoves(List<BossAction> out) {
        // Skyfall Crash: leaps in an arc to the predicted target position and crashes down.
        out.add(BossAction.of("skyfall_crash", 2.6, 1.7)
                .range(7, 26.0D).cooldown(260).weight(8).phase(1)
                .tags("gap_closer mobility aoe").superArmor()
                .lockFacing().telegraph(0.55, 1.7)
                .tick((b, level, target, t) -> {
                    // Ticks 0 to 10 face the target, tick 11 picks the landing and lifts off,
                    // ticks 12 to 33 fly, and the hit at tick 34 (1.7) crashes down.
                    if (t < 11) {
                        if (target != null) facePoint(target.position(), 20);
                    } else if (t == 11) {
                        takeOff(level, target);
                    } else if (t < 34) {
                        flightStep(level, t);
                    }
                })
                .hit((b, level, target, i) -> skyfall(level))
                .end((b, level, target, i) -> setNoGravity(false)));

        // Gale of Ruin: two wing gusts in a wide cone that push away and slam fliers down.
        out.add(BossAction.of("gale_of_ruin", 2.2, 0.9, 1.3)
                .range(0, 24.0D).cooldown(220).weight(7).phase(1).tags("anti_air aoe ranged")
                .lockFacing().telegraph(0.2, 1.3).combo("frost_breath", 0.3F)
                .utility((b, t, c) -> c.surroundCount >= 2 ? 1.5F : 1.0F)
                .tick((b, level, target, t) -> {
                    // The first cone, locked at tick 4, lasts until the first gust at tick 18; the
                    // second, drawn at tick 19, lasts until the second gust at tick 26.
                    if (commit(t, 4, target, 20)) {
                        Vfx.telegraphCone(level, position(), lockedYaw, 70.0F, 16.0D, 14, FROST);
                    } else if (t == 19) {
                        Vfx.telegraphCone(level, position(), lockedYaw, 70.0F, 16.0D, 7, FROST);
                    }
                })
                .hit((b, level, target, i) -> gale(level, i)));

        // Rime Bulwark: absorption shield and a knockback slam; favoured when surrounded or taking damage.
        out.add(BossAction.of("rime_bulwark", 2.0, 0.9)
                .range(0, 40.0D).cooldown(640).weight(6).phase(1).tags("defensive").anyTarget()
                .superArmor().telegraph(0.3, 0.9)
                .utility((b, t, c) -> {
                    if (b.warded()) return 0.0F;       // already shielded
                    // Favoured at 2 when two or more foes surround the boss or recentDamage
                    // exceeds 0.08.
                    return c.surroundCount >= 2 || c.recentDamage > 0.08F ? 2.0F : 1.0F;
                })
                .tick((b, level, target, t) -> {
                    if (t == 6) Vfx.telegraphCircle(level, position(), 5.0D, 12, FROST);
                })
                .hit((b, level, target, i) -> {
                    Vec3 pos = position();
                    // The shield is 6 percent of max health, 8 from phase 2, for 200 ticks: a max
                    // health of 500 gives 30, or 40. The bubble visual lasts the same 200 ticks.
                    shield(getMaxHealth() * (phase() >= 2 ? 0.08F : 0.06F), 200);
                    Vfx.shieldBubble(level, pos.add(0, 1.5D, 0), 4.0D, FROST, 200);
                    BossFx.slam(level, this, pos, 5.0D, 10.0F, 1.4D);
                    Vfx.nova(level, pos, FROST, 5.0D);
                }));

        // Avalanche: big slam, a snow wave and falling ice on the players.
        out.add(BossAction.of("avalanche", 3.4, 1.6)
                .range(0, 20.0D).cooldown(720).weight(6).phase(1).tags("ultimate aoe").anyTarget()
                .superArmor().telegraph(0.3, 1.6)
                .tick((b, level, target, t) -> {
                    // The 26-tick circle from tick 6 ends at the tick 32 slam, the 1.6 hit.
                    if (t == 6) {
                        Vfx.telegraphCircle(level, position(), 8.0D, 26, FROST);
                        Vfx.chargeUp(level, position().add(0, 6.0D, 0), FROST, 26);
                    }
                })
                .hit((b, level, target, i) -> avalanche(level)));
    }

    /** Picks the landing spot (predicted target ground if safe and free, else the take-off spot) and lifts off. */
    private void takeOff(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 from = position();
        Vec3 to = from;
        if (target != null) {
            // The target is predicted 23 ticks ahead, the flight's length, so the landing meets
            // where it is heading.
            Vec3 want = predict(target, 23.0D);
            Vec3 g = BossFx.ground(level, want.x, want.y, want.z);
            // The landing is used only if ground exists there, passes BossFx.safeGround within 3
            // blocks and fits the boss box; otherwise the boss comes down where it took off.
            if (g != null && BossFx.safeGround(level, g, 3.0D)
                    && level.noCollision(this, getBoundingBox().move(g.subtract(from)))) {
                to = g;
            }
        }
        flightFrom = from;
        flightTo = to;
        setNoGravity(true);
        // Turning only when the landing is more than 0.5 blocks away flat avoids spinning on a hop
        // in place; 180 lets it face the spot in one tick.
        if (to.subtract(from).horizontalDistanceSqr() > 0.25D) facePoint(to, 180);
        // flightStep holds this yaw with keepYaw for the whole flight.
        lockedYaw = getYRot();
        Vfx.telegraphCircle(level, to, 5.5D, 23, FROST);
        Vfx.debris(level, from, Vfx.Debris.SNOW, FROST.core(), 16, 0.5D);
        Vfx.streaks(level, from.add(0, 1.0D, 0), new Vec3(0, 3.0D, 0), FROST, 8);
    }

    /** Parabolic flight over 23 ticks, peaking 7 blocks up; speed capped at 3 blocks per tick. */
    private void flightStep(ServerLevel level, int t) {
        if (flightFrom == null || flightTo == null) return;
        // u runs 1/23 to 22/23 over ticks 12 to 33. The height 28u(1-u) peaks at 7 blocks when u
        // is 0.5; at tick 23, u is 12/23 and the arc is about 6.99 blocks up.
        double u = (t - 11) / 23.0D;
        Vec3 p = flightFrom.lerp(flightTo, u).add(0, 28.0D * u * (1.0D - u), 0);
        Vec3 v = p.subtract(position());
        // Velocity is set to cover the whole gap to this tick's point, capped at 3 blocks a tick
        // (9 is 3 squared).
        if (v.lengthSqr() > 9.0D) v = v.normalize().scale(3.0D);
        setDeltaMovement(v);
        keepYaw();
        if (t % 2 == 0 && v.lengthSqr() > 1.0E-4D) {
            Vfx.streaks(level, position().add(0, 2.0D, 0), v.normalize().scale(3.0D), FROST, 6);
        }
        if (t == 16 || t == 24) Vfx.debris(level, position().add(0, 2.5D, 0), Vfx.Debris.SNOW,
                FROST.core(), 12, 0.5D);
    }

    private void skyfall(ServerLevel level) {
        Vec3 c = flightTo != null ? flightTo : position();
        // Snaps onto the landing point when the box fits there, then clears velocity and restores
        // gravity.
        if (level.noCollision(this, getBoundingBox().move(c.subtract(position())))) {
            setPos(c.x, c.y, c.z);
        }
        setDeltaMovement(Vec3.ZERO);
        setNoGravity(false);
        // Victims gathered before the slam get the frostbite.
        List<LivingEntity> hit = BossFx.victims(level, this, c, 5.5D);
        BossFx.slam(level, this, c, 5.5D, 38.0F, 1.6D);
        for (LivingEntity e : hit) frostbite(e, 80);
        Vfx.heavyImpact(level, c, FROST, 1.6D);
        Vfx.groundCrack(level, c, 5.5D, FROST);
        Vfx.nova(level, c, FROST, 5.5D);
        if (phase() >= 2) {
            // From phase 2, six pillars on a 7-block ring rise 8 ticks later.
            iceRing(level, c, 6, 7.0D, 8, 18.0F);
        }
    }

    /** Gust in the facing cone: push, and airborne victims lose elytra flight and fall; the second gust also strips slow falling and levitation. */
    private void gale(ServerLevel level, int i) {
        Vec3 pos = position();
        Vec3 f = fwd();
        // The second gust, index 1, hits harder and pushes further: 14 instead of 12 damage, push
        // 2.4 instead of 2.0.
        float base = i == 0 ? 12.0F : 14.0F;
        double push = i == 0 ? 2.0D : 2.4D;
        var src = damageSources().mobAttack(this);
        List<LivingEntity> hit = inCone(level, pos, lockedYaw, 16.0D, 70F);
        for (LivingEntity e : hit) {
            // Airborne state is read before this gust's push and damage.
            boolean air = airborne(level, e);
            e.hurtServer(level, src, dmg(base));
            e.push(f.x * push, 0.3D, f.z * push);
            if (air) {
                e.stopFallFlying();
                Vec3 v = e.getDeltaMovement();
                // A downward speed of -1 replaces the vertical part the push gave.
                e.setDeltaMovement(v.x, -1.0D, v.z);
                if (i == 1) {
                    e.removeEffect(MobEffects.SLOW_FALLING);
                    e.removeEffect(MobEffects.LEVITATION);
                }
            }
            e.syncVelocity = true;
            slow(e, 60, 1);
        }
        for (ServerPlayer p : engaged()) { // airborne players outside the cone within 24 blocks are pulled down
            // 576 is 24 squared; the contains check keeps players already hit in the cone from a
            // second pull.
            if (!hit.contains(p) && p.distanceToSqr(this) <= 576.0D && airborne(level, p)) {
                p.push(0, -0.6D, 0);
                p.syncVelocity = true;
            }
        }
        Vfx.streaks(level, pos.add(0, 2.0D, 0), f.scale(6.0D), FROST, 16);
        Vfx.debris(level, pos.add(f.scale(6.0D)), Vfx.Debris.SNOW, FROST.core(), 24, 0.8D);
        Vfx.smoke(level, pos.add(f.scale(5.0D)), FROST.smoke(), 10, 4.0D, 2.0D);
        Vec3 side = Vec3.directionFromRotation(0F, lockedYaw - 90F).scale(4.0D);
        Vfx.vortex(level, pos.add(side).add(0, 3.0D, 0), 1.5D, 2.0D, FROST, 10);
        Vfx.vortex(level, pos.subtract(side).add(0, 3.0D, 0), 1.5D, 2.0D, FROST, 10);
    }

    private void avalanche(ServerLevel level) {
        Vec3 c = position();
        BossFx.slam(level, this, c, 8.0D, 52.0F, 2.2D);
        BossFx.wave(level, this, c, 20.0D, 20, 30.0F, snowBlock(), 1.4D, true);
        // 8 falling icicles: one per engaged player, the rest scattered around the boss
        int n = 0;
        for (ServerPlayer p : engaged()) {
            if (n >= 8) break;
            // Each of the first 8 engaged players gets an icicle near their spot predicted 20
            // ticks ahead; fallingIce's 32 cap can still drop some.
            fallingIce(level, spotNear(level, predict(p, 20.0D), 2.0D), 18.0F, 20);
            n++;
        }
        // The rest of the 8 fall around the boss.
        while (n < 8) {
            fallingIce(level, BossFx.around(level, this, c, 6.0D, 18.0D), 18.0F, 20);
            n++;
        }
        Vfx.heavyImpact(level, c, FROST, 2.5D);
        Vfx.groundCrack(level, c, 8.0D, FROST);
        Vfx.nova(level, c, FROST, 8.0D);
        Vfx.debris(level, c, Vfx.Debris.SNOW, FROST.core(), 30, 1.0D);
    }

    // ----- carapace moves (phase 2+) -----

    private void carapaceMoves(List<BossAction> out) {
        // Glacial Scythe: an overhead chop along a line, then a sideways reap across a fan.
        out.add(BossAction.of("glacial_scythe", 2.0, 0.75, 1.35)
                .range(0, 7.0D).cooldown(150).weight(11).phase(2)
                .tags("melee aoe").lockFacing().telegraph(0.2, 1.35)
                .combo("maelstrom_coil", 0.2F)
                .tick((b, level, target, t) -> {
                    // Reap at tick 17: one turn of up to 25 degrees toward the target's direction
                    // turned 45 degrees left, so the fan centred 45 degrees right of the new
                    // facing points at the target. Tested before commitAt so this tick re-locks
                    // instead of holding.
                    if (t == 17) {
                        // reap: turn so the target sits in the middle of the fan
                        if (target != null) facePoint(turned(target.position(), -REAP_AIM), 25F);
                        lockedYaw = getYRot();
                        Vfx.telegraphCone(level, position(), lockedYaw + REAP_AIM, REAP_AIM,
                                REAP_REACH, 10, FROST);
                    } else if (commitAt(t, 4, t <= 4 && target != null
                            ? turned(target.position(), -30.0F) : null, 20)) {
                        // chop: the line runs 30 degrees off the facing
                        Vec3 chop = Vec3.directionFromRotation(0F, lockedYaw + 30.0F);
                        Vfx.telegraphLine(level, groundAt(level, position().add(chop.scale(CHOP_FROM))),
                                chop, CHOP_LEN, CHOP_HALF * 2, 11, FROST);
                    }
                })
                .hit((b, level, target, i) -> scythe(level, i)));

        // Maelstrom Coil: two spinning sweeps around the boss; favoured when surrounded or flanked.
        out.add(BossAction.of("maelstrom_coil", 2.4, 0.8, 1.4)
                .range(0, 9.0D).cooldown(200).weight(8).phase(2)
                .tags("melee aoe").superArmor().lockFacing().telegraph(0.1, 1.4)
                .utility((b, t, c) -> (c.surroundCount >= 2 || c.targetBehind) ? 2.0F : 1.0F)
                .start((b, level, target, i) -> lockedYaw = getYRot())
                .tick((b, level, target, t) -> {
                    keepYaw();
                    // The circles end at the hits: tick 2 plus 14 is the 0.8 spin, tick 18 plus 10
                    // the 1.4 spin.
                    if (t == 2) Vfx.telegraphCircle(level, position(), 8.5D, 14, FROST);
                    else if (t == 18) Vfx.telegraphCircle(level, position(), 9.5D, 10, FROST);
                })
                .hit((b, level, target, i) -> {
                    Vec3 pos = position();
                    if (i == 0) {
                        BossFx.slam(level, this, pos, 8.5D, 24.0F, 1.4D);
                        Vfx.slashArc(level, pos.add(0, 1.0D, 0), lockedYaw + 180F, 0, 0, 8.0D, FROST, 330.0F);
                    } else {
                        // Victims gathered before the larger slam get Slowness II for 60 ticks.
                        List<LivingEntity> hit = BossFx.victims(level, this, pos, 9.5D);
                        BossFx.slam(level, this, pos, 9.5D, 28.0F, 2.0D);
                        for (LivingEntity e : hit) slow(e, 60, 1);
                        Vfx.slashArc(level, pos.add(0, 0.8D, 0), lockedYaw, 0, 0, 9.0D, FROST, -330.0F);
                        Vfx.vortex(level, pos, 8.0D, 3.0D, FROST, 16);
                        Vfx.debris(level, pos, Vfx.Debris.SNOW, FROST.core(), 20, 0.8D);
                    }
                }));

        // Eternal Winter: huge freezing slam that starts a 300-tick storm (see tickStorm).
        out.add(BossAction.of("eternal_winter", 4.0, 2.0)
                .range(0, 40.0D).cooldown(1000).weight(6).phase(2)
                .tags("ultimate aoe ranged").anyTarget().superArmor().telegraph(0.5, 2.0)
                .when((b, t) -> stormTicks <= 0)
                .tick((b, level, target, t) -> {
                    // The 30-tick circle drawn at tick 10 ends at the tick 40 hit, 2.0 seconds.
                    if (t == 10) {
                        Vec3 pos = position();
                        Vfx.telegraphCircle(level, pos, 26.0D, 30, FROST);
                        Vfx.chargeUp(level, pos.add(0, 6.0D, 0), FROST, 30);
                        Vfx.vortex(level, pos, 26.0D, 12.0D, FROST, 30);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vec3 pos = position();
                    List<LivingEntity> hit = BossFx.victims(level, this, pos, 26.0D);
                    BossFx.slam(level, this, pos, 26.0D, 55.0F, 1.0D);
                    for (LivingEntity e : hit) {
                        frostbite(e, 100);
                        slow(e, 100, 1);
                    }
                    Vfx.nova(level, pos, FROST, 26.0D);
                    Vfx.radialFlash(level, pos, 40.0D, PALE, 0.7F);
                    Vfx.debris(level, pos, Vfx.Debris.SNOW, FROST.core(), 30, 1.2D);
                    // Starts tickStorm's 300-tick countdown; the when check keeps this move out
                    // until it has run down.
                    stormTicks = 300;
                    Vfx.vortex(level, pos, 26.0D, 14.0D, FROST, 300);
                }));
    }

    /** Scythe hits: i0 is the chop along the locked line, i1 the reap across the fan. */
    private void scythe(ServerLevel level, int i) {
        // Index 0 chops: victims along the 1.5-to-6-block line take 32 and a slightly downward
        // shove away from the boss. Index 1 reaps: victims in the fan take 28 and are pushed to
        // the boss's left.
        Vec3 pos = position();
        Vec3 f = fwd();
        var src = damageSources().mobAttack(this);
        if (i == 0) {
            Vec3 chop = Vec3.directionFromRotation(0F, lockedYaw + 30.0F);
            for (LivingEntity e : alongLine(level, pos.add(chop.scale(CHOP_FROM)),
                    chop, CHOP_LEN, CHOP_HALF)) {
                e.hurtServer(level, src, dmg(32.0F));
                shove(e, pos, 1.0D, -0.2D);
                frostbite(e, 80);
            }
            Vfx.slashArc(level, pos.add(chop.scale(4.3D)).add(0, 2.0D, 0),
                    lockedYaw + 30.0F, 60.0F, 90.0F, 2.0D, FROST, 150.0F);
            for (double d : new double[]{3.0D, 4.5D, 6.0D}) {
                Vfx.groundCrack(level, groundAt(level, pos.add(chop.scale(d))), 1.5D, FROST);
            }
            Vfx.heavyImpact(level, groundAt(level, pos.add(chop.scale(4.5D))), FROST, 1.0D);
        } else {
            Vec3 left = Vec3.directionFromRotation(0F, lockedYaw - 90F);
            for (LivingEntity e : onFan(level, pos, lockedYaw + REAP_AIM, REAP_AIM,
                    REAP_REACH, REAP_TOP)) {
                e.hurtServer(level, src, dmg(28.0F));
                e.push(left.x * 1.6D, 0.3D, left.z * 1.6D);
                e.syncVelocity = true;
            }
            Vfx.slashArc(level, pos.add(0, 1.0D, 0), lockedYaw + REAP_AIM, 0, 0, REAP_REACH,
                    FROST, 90.0F);
            Vfx.streaks(level, pos.add(f.scale(REAP_REACH - 1.0D)).add(0, 1.0D, 0),
                    left.scale(4.0D), FROST, 12);
        }
    }

    // ----- crown moves (phase 3) -----

    private void crownMoves(List<BossAction> out) {
        // Winter's Crown: three volleys of homing ice bolts, one per engaged player (up to 4).
        out.add(BossAction.of("winters_crown", 2.2, 1.0, 1.3, 1.6)
                .range(4, 40.0D).cooldown(180).weight(10).phase(3)
                .tags("ranged anti_air").telegraph(0.2, 1.0)
                .tick((b, level, target, t) -> {
                    if (t == 4) {
                        Vfx.chargeUp(level, crown(), FROST, 16);
                        // rune circle under every engaged player
                        for (ServerPlayer p : engaged()) {
                            Vfx.runeCircle(level, p.position(), 1.2D, FROST, 16, 0.08F, Vfx.Rune.GLYPH);
                        }
                    }
                })
                .hit((b, level, target, i) -> {
                    Vec3 from = crown();
                    // The third volley is faster, 1.2 against 0.9; the lead below is computed for
                    // 0.9 blocks a tick in every volley.
                    double speed = i == 2 ? 1.2D : 0.9D;
                    int n = 0;
                    for (ServerPlayer p : engaged()) {
                        // Only the first 4 engaged players get a bolt each volley.
                        if (n >= 4) break;
                        // Lead in ticks: 18 blocks away at 0.9 a tick gives 20 ticks of
                        // prediction; bolts aim one block above the feet.
                        double ticks = from.distanceTo(p.position()) / 0.9D;
                        Vec3 dir = predict(p, ticks).add(0, 1.0D, 0).subtract(from);
                        if (dir.lengthSqr() < 1.0E-4D) continue;
                        BossBolt.shoot(level, this, BossBolt.Style.ICE, from,
                                dir.normalize().scale(speed), dmg(14.0F))
                                .homing(p, 0.08D)
                                .aoe(1.5D)
                                .effect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
                        n++;
                    }
                    Vfx.glint(level, from, FROST.core(), 1.5D);
                    Vfx.flare(level, from, FROST.glow(), 2.0D, 5);
                }));

        // Absolute Zero: desperation ultimate; hits everything within 26 blocks except those
        // in the safe circle 5 blocks around the cast spot, which itself ticks freeze damage.
        out.add(BossAction.of("absolute_zero", 5.0, 3.6)
                .range(0, 40.0D).cooldown(900).weight(5).phase(3).tags("ultimate aoe")
                .anyTarget().superArmor().telegraph(0.4, 3.6)
                .when((b, t) -> desperate)
                .tick((b, level, target, t) -> {
                    // Tick 8 fixes the cast spot at the boss; the 64-tick circle ends at the tick
                    // 72 detonation, 3.6 seconds.
                    if (t == 8) {
                        Vec3 pos = position();
                        moveSpot = pos;
                        Vfx.telegraphCircle(level, pos, 26.0D, 64, FROST);
                        Vfx.runeCircle(level, pos, 5.0D, FROST, 64, 0.03F, Vfx.Rune.GLYPH);
                        Vfx.chargeUp(level, pos.add(0, 2.0D, 0), FROST, 64);
                        Vfx.vortex(level, pos, 26.0D, 8.0D, FROST, 64);
                    } else if (t >= 16 && t <= 68 && (t - 16) % 20 == 0 && moveSpot != null) {
                        // freeze damage inside the safe circle once per second
                        var src = damageSources().freeze();
                        // Pulses land at ticks 16, 36 and 56, each 4 damage and 20 frozen ticks
                        // inside the 5-block circle.
                        for (LivingEntity e : BossFx.victims(level, this, moveSpot, 5.0D)) {
                            e.hurtServer(level, src, dmg(4.0F));
                            frostbite(e, 20);
                        }
                    }
                })
                .hit((b, level, target, i) -> absoluteZero(level))
                .end((b, level, target, i) -> {
                    if (i == -1) buff(60, 1.25F, 1.0F);
                }));
    }

    /** Absolute Zero detonation: everything outside the safe circle is hit and fully frozen. */
    private void absoluteZero(ServerLevel level) {
        Vec3 c = moveSpot != null ? moveSpot : position();
        var src = damageSources().mobAttack(this);
        for (LivingEntity e : BossFx.victims(level, this, c, 26.0D)) {
            double dx = e.getX() - c.x;
            double dz = e.getZ() - c.z;
            // Spared only within 5 blocks flat (25 is 5 squared) and less than 4 blocks vertically
            // from the spot; everyone else within 26 takes 68 and is frozen to at least the
            // threshold plus 160, the frostbite cap.
            if (dx * dx + dz * dz <= 25.0D && Math.abs(e.getY() - c.y) < 4.0D) continue;
            e.hurtServer(level, src, dmg(68.0F));
            e.setTicksFrozen(Math.max(e.getTicksFrozen(), e.getTicksRequiredToFreeze() + 160));
            slow(e, 80, 3);
        }
        Vfx.nova(level, c, FROST, 26.0D);
        Vfx.impactFrame(level, c, 40.0D, PALE, 1.0F);
        Vfx.heavyImpact(level, c, FROST, 3.0D);
        Vfx.debris(level, c, Vfx.Debris.SNOW, FROST.core(), 30, 1.4D);
    }

    // ========================================================================
    // Burrow pursuit, hunter's mark
    // ========================================================================

    /** The player picked at dive time if still engaged, else the current target. */
    private @Nullable LivingEntity hunted(@Nullable LivingEntity target) {
        // UUIDs are matched against engaged players, so a player who left the fight is not chased.
        if (burrowHunt != null) {
            for (ServerPlayer p : engaged()) {
                if (p.getUUID().equals(burrowHunt)) return p;
            }
        }
        return target;
    }

    @Override
    protected boolean ownCourse(ServerLevel level, @Nullable LivingEntity target) {
        // When not burrowed nothing happens and false is returned; otherwise each call counts one
        // burrow tick down, stops navigation, cancels horizontal and upward motion while keeping
        // any fall, and returns true.
        if (burrowTicks <= 0) return false;
        BossFx.current(this);
        burrowTicks--;
        getNavigation().stop();
        setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
        if (burrowLock == null) {
            LivingEntity prey = hunted(target);
            boolean close = false;
            // Hunting continues while more than 16 ticks remain, toward the prey predicted 10
            // ticks ahead.
            if (prey != null && burrowTicks > 16) {
                // move underground toward the prey's predicted spot
                Vec3 want = predict(prey, 10.0D);
                Vec3 d = new Vec3(want.x - getX(), 0, want.z - getZ());
                double len = d.length();
                if (len <= 1.5D) {
                    close = true;
                } else {
                    // Step speed is 0.70, 0.78 and 0.86 blocks a tick in phases 0 to 2 and 0.95 in
                    // phase 3; the min with len - 1 stops one block short of the point, so at 1.6
                    // blocks the step is 0.6.
                    double speed = phase() >= 3 ? 0.95D : 0.70D + 0.08D * phase();
                    Vec3 step = d.scale(Math.min(speed, len - 1.0D) / len);
                    Vec3 at = BossFx.ground(level, getX() + step.x, getY(), getZ() + step.z);
                    // only step onto safe, unobstructed ground within 2.5 blocks of the current height
                    if (at != null && Math.abs(at.y - getY()) <= 2.5D
                            && BossFx.safeGround(level, at, 3.0D)
                            && level.noCollision(this, getBoundingBox().move(
                                    at.subtract(position())))) {
                        // A step onto ground that fails safeGround, is blocked, or changes height
                        // by more than 2.5 is skipped, but the boss still turns toward the point.
                        setPos(at.x, at.y, at.z);
                    }
                    facePoint(want, 30);
                }
                // Every 2 ticks cracks and shards mark the underground path, with particles of the
                // block beneath; every 8 a step sound plays.
                if (burrowTicks % 2 == 0) {
                    Vec3 at = position();
                    Vfx.groundCrack(level, at, 1.2D, FROST);
                    Vfx.shards(level, at.add(0, 0.2D, 0), FROST.core(), 3, 0.3D);
                    BlockState below = level.getBlockState(blockPosition().below());
                    if (!below.isAir()) {
                        blockBurst(level, at.add(0, 0.2D, 0), below, 10, 0.6D, 0.1D);
                    }
                }
                if (burrowTicks % 8 == 0) voice(level, "step", 2.0F);
            }
            // Locking clamps the remainder to 16, so the eruption follows within 16 ticks; the
            // circle lasts that remainder plus 6. Example: a 40-tick phase 0 dive hunts for 23
            // calls and locks on the 24th, leaving 16.
            if (burrowTicks <= 16 || close) {
                // lock the eruption spot and telegraph it
                burrowTicks = Math.min(burrowTicks, 16);
                burrowLock = position();
                Vfx.telegraphCircle(level, burrowLock, 4.5D, burrowTicks + 6, FROST);
                Vfx.groundCrack(level, burrowLock, 4.5D, FROST);
            }
        }
        // On reaching 0 the boss becomes visible and erupt is forced where it now stands; the next
        // call returns false.
        if (burrowTicks <= 0) {
            burrowLock = null;
            setInvisible(false);
            forceAction(level, "erupt");
        }
        return true;
    }

    /** The marked player, while the mark lasts and they are more than 16 blocks away. */
    private @Nullable ServerPlayer farMarked() {
        // 256 is 16 squared; a marked player within 16 blocks is not treated as far.
        if (huntMark == null || tickCount >= huntMarkUntil) return null;
        for (ServerPlayer p : engaged()) {
            if (p.getUUID().equals(huntMark) && p.distanceToSqr(this) > 256.0D) return p;
        }
        return null;
    }

    /** From phase 1 with 2+ players: marks a distant high-threat or aiming player for 120 ticks. */
    private void huntersMark() {
        List<ServerPlayer> players = engaged();
        // Needs phase 1 or later, no cooldown and at least two engaged players.
        if (phase() < 1 || markCooldown > 0 || players.size() < 2) return;
        float top = 0.0F;
        for (ServerPlayer p : players) top = Math.max(top, threat().get(p));
        for (ServerPlayer p : players) {
            boolean close = p.distanceToSqr(this) <= 256.0D;
            // Among players more than 16 blocks away, the first in engaged order is marked if
            // their threat reaches 80 percent of the top while the top exceeds 0.5, or if they are
            // aiming. Example: a top of 0.9 sets a bar of 0.72.
            if (!close && ((top > 0.5F && threat().get(p) >= top * 0.8F) || aiming(p))) {
                markTarget(p, 120);
                huntMark = p.getUUID();
                huntMarkUntil = tickCount + 120;
                markCooldown = 600;
                return;
            }
        }
    }

    // ========================================================================
    // Per-tick
    // ========================================================================

    @Override
    protected void customServerAiStep(ServerLevel world) {
        super.customServerAiStep(world);
        BossFx.current(this);
        // Icicles and cage melting advance before the intro and death check, so they keep working
        // during those sequences.
        tickIce(world);
        if (!prisonBlocks.isEmpty() && tickCount >= prisonRelease) releasePrison(world);
        if (inIntro() || isDeadOrDying()) return;
        if (tickCount % 20 == 0) minionCount = countMinions(world);
        if (markCooldown > 0) markCooldown--;
        // absolute zero deferred by desperation fires once the boss is free
        if (pendingZero && currentMove() == null && burrowTicks <= 0 && !leaping()) {
            // Cleared before forcing so it fires once; the cooldown matches the action's own 900.
            pendingZero = false;
            forceAction(world, "absolute_zero");
            setCooldown("absolute_zero", 900);
        }
        tickStorm(world);
        if (getTarget() == null) return;
        List<ServerPlayer> players = engaged();
        if (phase() >= 2 && stormTicks <= 0) {
            // Phase 2 on and outside the storm: a count of 0 arms the timer, otherwise each AI
            // step counts down, and at 0 every engaged player gets an icicle, two from phase 3 led
            // 20 and 34 ticks, before re-arming.
            if (nextFallingIce <= 0) {
                nextFallingIce = iceInterval();
            } else if (--nextFallingIce <= 0) {
                for (ServerPlayer p : players) {
                    fallingIce(world, spotNear(world, predict(p, 20.0D), 1.5D), 22.0F, 24);
                    if (phase() >= 3) fallingIce(world, spotNear(world, predict(p, 34.0D), 2.5D), 22.0F, 24);
                }
                nextFallingIce = iceInterval();
            }
        }
        if (enraged()) {
            // enraged: falling ice on every engaged player every 100 ticks
            if (tickCount % 100 == 0) {
                for (ServerPlayer p : players) {
                    fallingIce(world, spotNear(world, predict(p, 20.0D), 1.5D), 20.0F, 20);
                }
            }
            if (tickCount % 200 == 0) Vfx.vortex(world, position(), 24.0D, 12.0D, FROST, 200);
        }
        // In phase 3, every 10 ticks 24 snowflakes spread 14 blocks wide drift 9 blocks above the
        // boss.
        if (phase() >= 3 && tickCount % 10 == 0) {
            world.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 9.0D, getZ(),
                    24, 14.0D, 2.0D, 14.0D, 0.01D);
        }
        // markCooldown drops every AI step, so its 600 means at least 30 seconds between marks,
        // checked once a second.
        if (tickCount % 20 == 0) huntersMark();
    }

    private int iceInterval() {
        // 160 to 200 ticks in phase 3, 280 to 360 otherwise; nextInt's bound is exclusive.
        return phase() >= 3 ? 160 + random.nextInt(41) : 280 + random.nextInt(81);
    }

    /** Eternal Winter storm: falling ice on a random player every 8 ticks, and every 20 ticks
     *  frostbite plus a push circling the boss for players within 30 blocks. */
    private void tickStorm(ServerLevel level) {
        if (stormTicks <= 0) return;
        // Decrements first, so a 300 storm runs 299 down to 0: icicles on multiples of 8 from 296,
        // 38 in all, and pushes on multiples of 20 from 280.
        stormTicks--;
        List<ServerPlayer> players = engaged();
        if (players.isEmpty()) return;
        if (stormTicks % 8 == 0) {
            // One random engaged player per drop, targeted 16 ticks ahead with a 16-tick warning.
            ServerPlayer p = players.get(random.nextInt(players.size()));
            fallingIce(level, spotNear(level, predict(p, 16.0D), 3.0D), 16.0F, 16);
        }
        if (stormTicks % 20 == 0) {
            for (ServerPlayer p : players) {
                double dx = p.getX() - getX();
                double dz = p.getZ() - getZ();
                double d2 = dx * dx + dz * dz;
                // Players beyond 30 blocks, or within 0.1 blocks where d would be near zero, are
                // skipped.
                if (d2 > 30.0D * 30.0D || d2 < 0.01D) continue;
                double d = Math.sqrt(d2);
                frostbite(p, 30);
                // (-dz, dx) over d is perpendicular to the line from the boss, so the 0.25 push
                // moves players around it rather than toward or away.
                p.push(-dz / d * 0.25D, 0, dx / d * 0.25D);
                p.syncVelocity = true;
                Vfx.debris(level, p.position().add(0, 1.5D, 0), Vfx.Debris.SNOW, FROST.core(), 6, 0.3D);
            }
        }
    }

    /** Immune while burrowed. While warded, a player's direct hit from within 6 blocks is
     *  answered with freeze damage and slowness. */
    @Override
    public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        // Damage types tagged as bypassing invulnerability still land on a burrowed boss; all
        // other damage is refused.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (burrowTicks > 0 && !bypass) return false;
        // Thorns damage is excluded, and the ward is sampled before super.hurtServer runs, so the
        // answer depends on the ward as it was when the hit arrived.
        boolean thorns = !bypass && warded()
                && !source.is(DamageTypes.THORNS);
        boolean hurt = super.hurtServer(world, source, amount);
        // Answered only when the damage went through, came directly from a non-creative player
        // rather than a projectile, and that player is within 6 blocks (36 is 6 squared).
        if (hurt && thorns && source.getEntity() instanceof ServerPlayer p
                && source.getDirectEntity() == p && !p.isCreative()
                && p.distanceToSqr(this) <= 36.0D) {
            p.hurtServer(world, damageSources().freeze(), dmg(4.0F));
            slow(p, 40, 0);
            Vfx.glint(world, p.position().add(0, p.getBbHeight() * 0.6D, 0), FROST.core(), 1.0D);
        }
        return hurt;
    }

    /** While invisible (burrowed): not pickable, pushable, hittable by projectiles, and pushes nothing. */
    @Override public boolean isPickable() { return super.isPickable() && !isInvisible(); }
    @Override public boolean isPushable() { return super.isPushable() && !isInvisible(); }
    @Override public boolean canBeHitByProjectile() { return super.canBeHitByProjectile() && !isInvisible(); }
    @Override protected void pushEntities() { if (!isInvisible()) super.pushEntities(); }

    /** Invisibility follows the burrow state. */
    @Override
    protected void updateInvisibilityStatus() {
        super.updateInvisibilityStatus();
        // The base update sets invisibility from effects; overwriting it straight after keeps it
        // equal to whether a burrow is running.
        setInvisible(burrowTicks > 0);
    }

    // ========================================================================
    // Lifecycle
    // ========================================================================

    @Override
    public void die(DamageSource damageSource) {
        // Storm, deferred Absolute Zero and queued icicles are cleared and any burrow ends before
        // super.die; gravity is then restored in case death came mid-flight, and cage blocks are
        // removed.
        stormTicks = 0;
        pendingZero = false;
        ice.clear();
        if (burrowTicks > 0) surface();
        super.die(damageSource);
        setNoGravity(false);
        if (level() instanceof ServerLevel level) releasePrison(level);
    }

    @Override
    protected void onPhaseChange(ServerLevel level, int phase) {
        // A phase change ends any burrow or flight first; phases 2 and 3 also restart the
        // falling-ice countdown with the same ranges as iceInterval.
        BossFx.current(this);
        if (burrowTicks > 0) surface();
        setNoGravity(false);
        Vfx.telegraphCircle(level, position(), phase >= 3 ? 9.0D : phase == 2 ? 8.0D : 7.0D, 28, FROST);
        if (phase == 1)      summon(level, "frost_wisp", 2);
        else if (phase == 2) { summon(level, "rime_stalker", 2); nextFallingIce = 280 + random.nextInt(81); }
        else                 { summon(level, "frost_wisp", 3); nextFallingIce = 160 + random.nextInt(41); }
    }

    /** Phase transition burst, different for each phase. */
    @Override
    protected void phaseBurst(ServerLevel level, int phase) {
        BossFx.current(this);
        Vec3 pos = position();
        if (phase <= 1) {
            Vfx.explosion(level, pos.add(0, 3.0D, 0), FROST, 4.0D);
            Vfx.shards(level, pos.add(0, 3.0D, 0), FROST.core(), 40, 1.0D);
            Vfx.debris(level, pos, Vfx.Debris.SNOW, FROST.core(), 30, 1.0D);
            BossFx.slam(level, this, pos, 7.0D, 10.0F, 1.4D);
            BossFx.knockback(level, this, pos, 9.0D, 1.6D);
            // streaks flung out to both sides
            Vec3 left = Vec3.directionFromRotation(0F, getYRot() - 90F);
            Vfx.streaks(level, pos.add(left.scale(1.2D)).add(0, 2.8D, 0), left.scale(5.0D), FROST, 12);
            Vfx.streaks(level, pos.subtract(left.scale(1.2D)).add(0, 2.8D, 0), left.scale(-5.0D), FROST, 12);
            Vfx.nova(level, pos, FROST, 9.0D);
        } else if (phase == 2) {
            // ring of 12 arcing ice bolts
            Vec3 from = pos.add(0, 3.0D, 0);
            // Twelve bolts 30 degrees apart, spawned 1.2 blocks off centre and launched 0.6 out
            // and 0.4 up, with gravity 0.04 so they arc down around the boss.
            for (int k = 0; k < 12; k++) {
                double a = k * Math.PI * 2.0D / 12;
                Vec3 v = new Vec3(Math.cos(a) * 0.6D, 0.4D, Math.sin(a) * 0.6D);
                BossBolt.shoot(level, this, BossBolt.Style.ICE, from.add(v.x * 2.0D, 0, v.z * 2.0D),
                        v, dmg(12.0F)).gravity(0.04D).aoe(1.5D);
            }
            BossFx.slam(level, this, pos, 8.0D, 14.0F, 1.6D);
            Vfx.nova(level, pos, FROST, 8.0D);
            Vfx.groundCrack(level, pos, 9.0D, FROST);
        } else { // 3
            Vfx.impactFrame(level, pos, 40, PALE, 0.8F);
            Vfx.nova(level, pos, FROST, 12.0D);
            Vfx.pillar(level, pos, FROST, 14.0D, 2.4D);
            BossFx.slam(level, this, pos, 9.0D, 16.0F, 2.0D);
            // Phase 3 ends with 8 pillars on a 10-block ring after a 10-tick warning.
            iceRing(level, pos, 8, 10.0D, 10, 18.0F);
        }
    }

    /** A stagger ends any flight or burrow. */
    @Override
    protected void onStagger(ServerLevel level) {
        setNoGravity(false);
        if (burrowTicks > 0) surface();
        Vec3 at = front(level, 3.0D);
        Vfx.heavyImpact(level, at, FROST, 0.8D);
        Vfx.debris(level, at, Vfx.Debris.SNOW, FROST.core(), 16, 0.5D);
        Vfx.shards(level, position().add(0, 2.0D, 0), FROST.core(), 12, 0.5D);
    }

    @Override
    protected void onEnrage(ServerLevel level) {
        BossFx.current(this);
        Vfx.vortex(level, position(), 24.0D, 12.0D, FROST, 200);
        summon(level, "rime_stalker", 2);
    }

    /** Desperation: casts Absolute Zero at once, or defers it while a phase or stagger move,
     *  a leap or a burrow is running. */
    @Override
    protected void desperation(ServerLevel level) {
        // desperate also raises the erupt chain cap and unlocks absolute_zero's when check.
        desperate = true;
        Vfx.auraRing(level, position(), FROST, 6.0D);
        BossAction a = currentMove();
        // A running phase-transition or stagger move, a leap or a burrow defers the cast to
        // customServerAiStep through pendingZero.
        boolean held = a != null && (a.anim().startsWith("phase_") || a.anim().equals("stagger"));
        if (held || leaping() || burrowTicks > 0) {
            pendingZero = true;
        } else {
            forceAction(level, "absolute_zero");
            // The cooldown matches the action's own 900 ticks.
            setCooldown("absolute_zero", 900);
        }
    }

    @Override
    protected void onLand(ServerLevel level) {
        Vfx.groundCrack(level, position(), 3.0D, FROST);
        Vfx.shards(level, position().add(0, 0.5D, 0), FROST.core(), 10, 0.5D);
    }

    /** Intro: ground cracks, an icy eruption, swirling shards, wisps and a final nova. */
    @Override
    protected void onIntroTick(ServerLevel level, int left) {
        // e counts elapsed ticks. Every 4 ticks up to 20 the crack grows from 2 to 5 blocks, 2
        // plus 20 times 0.15.
        int e = introTicks() - left;
        Vec3 pos = position();
        if (e <= 20 && e % 4 == 0) {
            Vfx.groundCrack(level, pos, 2.0D + e * 0.15D, FROST);
            Vfx.shards(level, pos.add(0, 0.3D, 0), FROST.core(), 6, 0.4D);
            Vfx.shake(level, pos, 24.0D, 0.4D, 6);
        }
        if (e == 20) {
            Vfx.explosion(level, pos.add(0, 2.0D, 0), FROST, 3.0D);
            Vfx.pillar(level, pos, FROST, 8.0D, 1.6D);
            Vfx.debris(level, pos, Vfx.Debris.SNOW, FROST.core(), 30, 0.8D);
            blockBurst(level, pos.add(0, 0.5D, 0), Blocks.PACKED_ICE.defaultBlockState(), 80, 1.5D, 0.4D);
        }
        if (e > 20 && e <= 64 && e % 3 == 0) {
            // Ticks 21 to 64, every third, place shards on a spiral: angle 0.35 radian per tick,
            // radius growing from 3 to 5. At e 42, a is 14.7 and r is 4.
            double a = e * 0.35D;
            double r = 3.0D + (e - 20) / 44.0D * 2.0D;
            Vec3 p = pos.add(Math.cos(a) * r, 0.4D, Math.sin(a) * r);
            Vfx.shards(level, p, FROST.core(), 3, 0.3D);
            Vfx.debris(level, p, Vfx.Debris.SNOW, FROST.core(), 3, 0.2D);
        }
        if (e == 64) Vfx.wisps(level, pos.add(0, 2.0D, 0), FROST, 8, 4.0D, 40);
        if (e == 84) Vfx.auraRing(level, pos, FROST, 6.0D);
        if (e == 100) {
            Vfx.nova(level, pos, FROST, 12.0D);
            Vfx.radialFlash(level, pos, 40.0D, PALE, 0.6F);
            Vfx.shake(level, pos, 40.0D, 1.4D, 30);
            Vfx.debris(level, pos, Vfx.Debris.SNOW, FROST.core(), 30, 1.0D);
        }
    }

    /**
     * Death sequence: clears the prison, storm and falling ice, then shards fly off along the
     * body, the body shatters piece by piece (see {@link #SHATTER}), the head bursts, and a
     * final chest explosion and mist end it.
     */
    @Override
    protected void onDeathTick(ServerLevel level, int tick) {
        Vec3 pos = position();
        Vec3 f = fwd();
        Vec3 left = Vec3.directionFromRotation(0F, getYRot() - 90F);

        // Tick 1 clears the cage, storm and icicles and makes sure a burrowed boss shows.
        if (tick == 1) {
            releasePrison(level);
            stormTicks = 0;
            ice.clear();
            if (isInvisible()) setInvisible(false);
        }
        // shards flaking off along the body and tail
        if (tick <= 28 && tick % 4 == 0) {
            // Up to tick 28, every 4 ticks, at a random point up to 9 blocks behind along the
            // body.
            Vec3 p = pos.subtract(f.scale(random.nextDouble() * 9.0D)).add(0, 0.8D, 0);
            Vfx.debris(level, p, Vfx.Debris.SNOW, FROST.core(), 6, 0.3D);
            Vfx.shards(level, p, FROST.core(), 5, 0.4D);
        }
        if (tick == 8 || tick == 18) {     // crack under the tail
            Vfx.groundCrack(level, groundAt(level, pos.subtract(f.scale(8.0D))), 1.5D, FROST);
        }
        if (tick == 34) {
            Vfx.heavyImpact(level, front(level, 3.0D), FROST, 0.8D);
        }
        if (tick == 56) {
            Vfx.nova(level, pos, FROST, 8.0D);
            Vfx.shake(level, pos, 32.0D, 0.9D, 16);
        }
        if (tick >= 68 && tick <= 110 && (tick - 68) % 6 == 0) {   // glints along the body
            // Ticks 68 to 110, every 6, a glint at a random point from 3.5 ahead to 9 behind, 0.6
            // to 2.6 blocks up.
            Vec3 p = pos.add(f.scale(3.5D - random.nextDouble() * 12.5D))
                    .add(0, 0.6D + random.nextDouble() * 2.0D, 0);
            Vfx.glint(level, p, FROST.core(), 1.0D);
        }

        // --- the body shatters ---
        for (double[] s : SHATTER) {
            // Each row fires on the tick in its first column, offset forward, left and up by the
            // others; several rows can share a tick. Row {116, -3.00, 3.8, 3.9} bursts at tick
            // 116, 3 blocks behind, 3.8 to the left and 3.9 up.
            if ((int) s[0] != tick) continue;
            Vec3 p = pos.add(f.scale(s[1])).add(left.scale(s[2])).add(0, s[3], 0);
            Vfx.shards(level, p, FROST.core(), 10, 0.6D);
            Vfx.debris(level, p, Vfx.Debris.SNOW, FROST.core(), 6, 0.4D);
        }
        if (tick == 112) {                 // head burst
            Vec3 head = pos.add(f.scale(0.8D)).add(0, 6.2D, 0);
            Vfx.explosion(level, head, FROST, 1.5D);
            Vfx.shards(level, head, FROST.core(), 20, 0.7D);
        }

        // --- heart glow, then the chest explodes ---
        if (tick == 142) {
            Vec3 heart = pos.add(f.scale(-0.4D)).add(0, 3.45D, 0);
            Vfx.glint(level, heart, FROST.core(), 2.2D);
            Vfx.flare(level, heart, FROST.glow(), 3.0D, 8);
        }
        if (tick == 144) {
            Vec3 chest = pos.add(f.scale(-0.9D)).add(0, 2.7D, 0);
            Vfx.explosion(level, chest, FROST, 3.5D);
            Vfx.shards(level, chest, FROST.core(), 50, 1.1D);
            blockBurst(level, chest, Blocks.BLUE_ICE.defaultBlockState(), 160, 2.5D, 0.4D);
            Vfx.impactFrame(level, pos, 32.0D, PALE, 0.6F);
        }

        // --- final nova and lingering mist ---
        if (tick == 146) {
            Vfx.nova(level, pos, FROST, 10.0D);
        }
        // From tick 146, every fourth tick (146, 150 and so on), for as long as death ticks keep
        // coming.
        if (tick >= 146 && tick % 4 == 2) {
            Vfx.smoke(level, pos.add(0, 0.8D, 0), FROST.smoke(), 6, 3.5D, 2.0D);
        }
    }

    // ========================================================================
    // Persistence
    // ========================================================================

    @Override
    protected void addAdditionalSaveData(ValueOutput view) {
        super.addAdditionalSaveData(view);
        // Burrow ticks are written so loading can clear an invisible flag left by a burrow.
        view.putInt("HrimBurrow", burrowTicks);
        view.putInt("HrimStorm", stormTicks);
        view.putBoolean("HrimDesperate", desperate);
        if (!prisonBlocks.isEmpty()) {
            // Cage blocks are flattened into x, y, z triples.
            int[] a = new int[prisonBlocks.size() * 3];
            for (int k = 0; k < prisonBlocks.size(); k++) {
                BlockPos p = prisonBlocks.get(k);
                a[k * 3] = p.getX();
                a[k * 3 + 1] = p.getY();
                a[k * 3 + 2] = p.getZ();
            }
            view.putIntArray("HrimPrison", a);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput view) {
        super.readAdditionalSaveData(view);
        // a saved burrow is not resumed: come back visible
        if (view.getIntOr("HrimBurrow", 0) > 0) setInvisible(false);
        burrowTicks = 0;
        burrowLock = null;
        // Math.max keeps a negative stored value from becoming a storm count.
        stormTicks = Math.max(0, view.getIntOr("HrimStorm", 0));
        desperate = view.getBooleanOr("HrimDesperate", false);
        prisonBlocks.clear();
        view.getIntArray("HrimPrison").ifPresent(a -> {
            // Only whole triples are read; trailing values short of three are ignored.
            for (int k = 0; k + 2 < a.length; k += 3) {
                prisonBlocks.add(new BlockPos(a[k], a[k + 1], a[k + 2]));
            }
        });
        prisonRelease = 0; // saved prison blocks melt on the next tick
    }
}
