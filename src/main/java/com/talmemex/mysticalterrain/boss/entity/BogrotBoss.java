/*
 * Runs a swamp-hag boss on the server. defineActions registers a table of BossAction moves. Their
 * start, tick, hit and end callbacks pick victims with the geometry helpers (arc, line, ringHit,
 * column, swept) and hurt them through deal and smite, which add the hex bonus and knockback. Most
 * landed hits call rot, which builds per-player stacks and schedules a bloom once a threshold is
 * met. Projectiles (globs), ground pools, rot stacks, hex expiries and a held grab victim live in
 * fields advanced each tick from customServerAiStep. Phase changes set the synced FORM value that
 * picks the additive animation layer and unlock timed hazards and heavier moves.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMob;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Bogrot, a swamp-hag boss. Her hits stack rot on players that blooms under
 * them once enough builds up; she leaves poison and black pools she heals in,
 * grabs and slams, submerges to erupt under a target, and adds timed hazards
 * as her phases advance.
 */
public class BogrotBoss extends MysticalBoss {

    // ── Config ───────────────────────────────────────────────────────────────

    @Override protected boolean v2() { return true; }

    /**
     * Sound set looked up by the "bogrot" key; the four sound overrides at the end of the class
     * read their events from it.
     */
    private static final BossSounds SOUNDS = BossSounds.of("bogrot");

    // ── Tuning ───────────────────────────────────────────────────────────────

    @Override public int bossLevel() { return 64; }
    /**
     * Three health fractions. Elsewhere this class reads phase() as 0 to 3, with 3 gating the last
     * ultimates, faster rot blooms and the frenzy bias.
     */
    @Override protected float[] phaseThresholds() { return new float[] { 0.75f, 0.5f, 0.25f }; }
    /**
     * Poise scales with max health and shrinks once phase() reaches 2. With 1000 max health that
     * is 140 poise before phase 2 and 100 from then on.
     */
    @Override public float poiseMax() { return getMaxHealth() * (phase() >= 2 ? 0.10f : 0.14f); }
    @Override public int enrageTicks() { return 7200; }
    @Override protected double runSpeed() { return 1.55; }
    @Override protected double preferredDistance() { return 5.0; }
    @Override protected boolean canDodge() { return true; }
    @Override protected boolean preferBlink() { return true; }
    /**
     * Immunity follows the dive flag. submerged is raised during mire_dive and cleared by the
     * dive's end, phase changes and clearFight, and hurtServer also refuses damage while it is
     * set.
     */
    @Override protected boolean immune() { return submerged; }
    @Override public int introTicks() { return 140; }
    @Override public int deathTicks() { return 150; }

    // ── Model + geometry ────────────────────────────────────────────────────

    public static final float WIDTH = 2.6f;
    public static final float HEIGHT = 4.8f;
    public static final boolean FIRE_IMMUNE = false;

    public static AttributeSupplier.Builder attributes() {
        return bossAttributes(980, 16, 0.22, 16);
    }

    public BogrotBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level, "bogrot", BossEvent.BossBarColor.GREEN);
    }

    // ── Synced state ─────────────────────────────────────────────────────────

    private static final EntityDataAccessor<Integer> FORM =
            SynchedEntityData.defineId(BogrotBoss.class, EntityDataSerializers.INT);
    /**
     * FORM values. BILE is the starting form, and BLACK doubles as the pool kind for black pools,
     * while poison pools are created with kind 0.
     */
    private static final int BILE = 0, BLACK = 1;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The synced form starts at BILE (0). phaseBurst and loading later raise it to min(3,
        // phase).
        builder.define(FORM, BILE);
    }

    // ── Animation ────────────────────────────────────────────────────────────
    // Additive controller that layers the loop for the current form (0..3).

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // One looping animation per form, "form_0" to "form_3", built once at registration; the
        // controller lambda then only indexes this array.
        RawAnimation[] form = new RawAnimation[4];
        for (int i = 0; i < 4; i++) form[i] = loopAnim("form_" + i);
        // Each time the controller runs it reads the synced FORM and clamps it into 0..3, so a
        // stray value can never index past the array. additiveAnimations layers this loop over the
        // controllers added by super.
        controllers.add(new AnimationController<>("form", 6,
                t -> t.setAndContinue(form[Mth.clamp(entityData.get(FORM), 0, 3)])
        ).additiveAnimations());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput view) {
        super.readAdditionalSaveData(view);
        // FORM is not read back from the save here, so the look is rebuilt from phase() capped at
        // 3, the same rule phaseBurst applies.
        entityData.set(FORM, Math.min(3, phase()));        // re-derive appearance from phase
    }

    // ── Math + point helpers ─────────────────────────────────────────────────

    private Vec3 facing() { return Vec3.directionFromRotation(0, getYRot()); }
    /**
     * Horizontal unit vector for a yaw in degrees with zero pitch: yaw 0 gives (0, 0, 1) and yaw
     * 90 gives (-1, 0, 0).
     */
    private static Vec3 dirOf(float yRot) { return Vec3.directionFromRotation(0, yRot); }

    /**
     * Point dist blocks ahead along her yaw and yOff above her feet. The body anchors below are
     * fixed offsets built from this.
     */
    private Vec3 front(double dist, double yOff) {
        return position().add(facing().scale(dist)).add(0, yOff, 0);
    }
    /**
     * Offsets sideways along the yaw+90 direction (positive is right), then forward along her
     * facing, then up. For example, lantern uses ±0.75 right, 0.65 forward and 4.7 up.
     */
    private Vec3 side(double right, double fwd, double yOff) {
        return position().add(dirOf(getYRot() + 90).scale(right)).add(facing().scale(fwd)).add(0, yOff, 0);
    }
    /**
     * Fixed body anchors used as effect and projectile origins: mouth for spit, retch and belch;
     * eyes for the intro and enrage flares; maw for the embrace and death effects; vineRoot for
     * death smoke and phase-2 streaks.
     */
    private Vec3 mouth() { return front(1.4, 3.25); }
    private Vec3 eyes() { return front(1.45, 3.65); }
    private Vec3 maw() { return front(0.8, 2.7); }
    private Vec3 vineRoot() { return front(0.2, 3.4); }
    /** One of the two wisp lanterns near the top of her body. */
    private Vec3 lantern(boolean left) { return side(left ? -0.75 : 0.75, 0.65, 4.7); }

    /**
     * Middle of an entity's bounding-box height, the usual point for impact effects on victims.
     */
    private static Vec3 mid(LivingEntity e) { return e.position().add(0, e.getBbHeight() * 0.5, 0); }
    /**
     * Snaps a point to the ground through BossFx.ground. When that returns null the point is kept
     * as is, so callers always get a position.
     */
    private static Vec3 onGround(ServerLevel level, Vec3 pos) {
        Vec3 g = BossFx.ground(level, pos.x, pos.y, pos.z);
        return g != null ? g : pos;
    }
    /**
     * Distance on the XZ plane only. Height is ignored, which is why ringHit, mend and tickPools
     * check the Y gap separately.
     */
    private static double flatDist(Vec3 a, Vec3 b) {
        double dx = b.x - a.x, dz = b.z - a.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
    /**
     * Horizontal unit direction from a to b, or ZERO when the two are closer than about 0.001
     * horizontally, so normalize never runs on a zero vector.
     */
    private static Vec3 flat(Vec3 a, Vec3 b) {
        Vec3 d = new Vec3(b.x - a.x, 0, b.z - a.z);
        return d.lengthSqr() < 1.0e-6 ? Vec3.ZERO : d.normalize();
    }
    /**
     * Outward push direction from a point to an entity. An entity standing exactly on the point is
     * pushed along her facing instead of getting no knockback.
     */
    private Vec3 away(Vec3 from, LivingEntity e) {
        Vec3 d = flat(from, e.position());
        return d.lengthSqr() < 1.0e-6 ? facing() : d;
    }
    /**
     * Converts a flat offset into a Minecraft yaw. atan2 measures from +X, and subtracting 90 puts
     * +Z at yaw 0. A target due +Z gives atan2(1, 0) = 90 degrees, so yaw 0, which matches
     * dirOf(0).
     */
    private static float yawTo(Vec3 from, Vec3 to) {
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 180.0 / Mth.PI) - 90;
    }
    private void faceTo(Vec3 at) {
        // Points within 0.01 blocks horizontally are ignored, because atan2 of a near-zero offset
        // yields an arbitrary angle that would snap her facing.
        if (flatDist(position(), at) < 0.01) return;
        float yaw = yawTo(position(), at);
        setYRot(yaw); setYBodyRot(yaw); setYHeadRot(yaw);
    }
    /** Commit the body to the facing sampled at {@code from}, across tick ({@code from},{@code to}]. */
    private void commitYaw(int t, int from, int to) {
        // Samples her yaw on tick from, then forces yaw, body and head back to it on every later
        // tick up to to. The swing therefore lands where the telegraph was drawn, even if steering
        // turns her. twin_rake opens two windows, 3..9 and 13..19.
        if (t == from) committedYaw = getYRot();
        else if (t > from && t <= to) { setYRot(committedYaw); setYBodyRot(committedYaw); setYHeadRot(committedYaw); }
    }
    /**
     * Yaw held by commitYaw. Every move that uses it resamples on its own start tick, so a stale
     * value from an earlier move is overwritten before it is applied.
     */
    private float committedYaw;

    /** Phase-3 utility bias: melee moves weighted up, ranged moves down. */
    private float frenzy(boolean melee) { return phase() == 3 ? (melee ? 1.3f : 0.8f) : 1.0f; }
    /**
     * Applies an effect with her as the source entity. amp is the zero-based amplifier, so 1 means
     * level II.
     */
    private void afflict(LivingEntity e, Holder<MobEffect> eff, int ticks, int amp) {
        e.addEffect(new MobEffectInstance(eff, ticks, amp), this);
    }
    /**
     * Copies the engaged list before sorting it by squared distance, then returns at most max
     * players, closest first; the sublist is a view of that private copy.
     */
    private List<ServerPlayer> nearest(int max) {
        List<ServerPlayer> players = new ArrayList<>(engaged());
        players.sort((a, b) -> Double.compare(a.distanceToSqr(this), b.distanceToSqr(this)));
        return players.size() > max ? players.subList(0, max) : players;
    }
    /** True while the hex from her hex glob is still on the target. */
    private boolean hexed(LivingEntity e) {
        // Null for a player never hexed. An expired entry also reads false, because the stored
        // tick must be strictly greater than tickCount.
        Integer until = hexedUntil.get(e.getUUID());
        return until != null && until > tickCount;
    }
    /**
     * Base damage passes through dmg first, then a hexed target takes 20% more: base 16 on a hexed
     * player becomes dmg(16) × 1.2.
     */
    private float hit(LivingEntity e, float base) { return dmg(base) * (hexed(e) ? 1.2f : 1.0f); }
    /** Deal damage, then knock; false if it did not land. */
    private boolean smite(ServerLevel level, LivingEntity e, float amount, Vec3 pushH, double up) {
        // Knockback only follows a hit that lands; a rejected hurtServer returns false, and
        // callers then skip their poison and rot. A zero horizontal push with no lift skips push
        // entirely.
        if (!e.hurtServer(level, damageSources().mobAttack(this), amount)) return false;
        if (pushH.lengthSqr() > 1.0e-6 || up > 0) { e.push(pushH.x, up, pushH.z); e.syncVelocity = true; }
        return true;
    }
    /** Scaled damage with the hex bonus, plus knockback. */
    private boolean deal(ServerLevel level, LivingEntity e, float base, Vec3 pushH, double up) {
        return smite(level, e, hit(e, base), pushH, up);
    }
    /** Breaks a raised shield and puts it on cooldown. */
    private void guardBreak(ServerLevel level, LivingEntity e, int cooldownTicks) {
        // Does nothing unless the entity is actively blocking. A player's blocking item also gets
        // cooldownTicks of cooldown; other mobs only lose the raised block.
        if (!e.isBlocking()) return;
        ItemStack using = e.getItemBlockingWith();
        if (using != null && e instanceof Player player) player.getCooldowns().addCooldown(using, cooldownTicks);
        e.stopUsingItem();
        Vfx.shards(level, e.getEyePosition(), 0xFFFFFF, 12, 0.5);
        Vfx.glint(level, e.getEyePosition(), P.core(), 1.6);
    }
    /**
     * Shared target filter behind every geometry query. It drops herself, dead entities, any
     * MysticalBoss, and creative or spectator players; other living mobs stay valid targets.
     */
    private List<LivingEntity> near(ServerLevel level, AABB box) {
        return level.getEntitiesOfClass(LivingEntity.class, box, e ->
                e != this && e.isAlive() && !(e instanceof MysticalBoss)
                        && (!(e instanceof Player pl) || (!pl.isCreative() && !pl.isSpectator())));
    }

    /** Living targets inside a horizontal cone (swipes, belches). */
    private List<LivingEntity> arc(ServerLevel level, float yaw, double length, float halfAngleDeg) {
        // The broad box spans length+1 around her feet horizontally and runs from 2 below to 5.5
        // above; the exact test afterwards is on the XZ plane only.
        Vec3 o = position();
        Vec3 f = dirOf(yaw);
        double cosA = Math.cos(Math.toRadians(halfAngleDeg));
        List<LivingEntity> out = new ArrayList<>();
        AABB box = new AABB(o, o).inflate(length + 1, 0, length + 1)
                .expandTowards(0, 5.5, 0).expandTowards(0, -2, 0);
        for (LivingEntity e : near(level, box)) {
            double dx = e.getX() - o.x, dz = e.getZ() - o.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Adding half the victim's width lets a wide body whose edge reaches the cone still
            // count.
            if (d > length + e.getBbWidth() * 0.5) continue;
            // Anything within one block is hit at any angle. Otherwise the cosine of the angle
            // between the offset and the cone axis must be at least cos(halfAngle). With 65
            // degrees that limit is about 0.42, so a target 60 degrees off-axis (cosine 0.5) is
            // inside.
            if (d < 1.0 || (dx * f.x + dz * f.z) / d >= cosA) out.add(e);
        }
        return out;
    }

    /** Living targets within a line of a given width (verdicts, grasp, lashes). */
    private List<LivingEntity> line(ServerLevel level, Vec3 start, Vec3 dir, double length, double halfWidth) {
        // The direction is flattened and normalized; a zero vector falls back to her facing, so
        // the line always has a heading.
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        d = d.lengthSqr() < 1.0e-6 ? facing() : d.normalize();
        Vec3 end = start.add(d.scale(length));
        AABB box = new AABB(start, end).inflate(halfWidth + 1, 0, halfWidth + 1)
                .expandTowards(0, 5, 0).expandTowards(0, -2, 0);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : near(level, box)) {
            double rx = e.getX() - start.x, rz = e.getZ() - start.z;
            // s is the signed distance along the line and off the sideways distance, from the 2D
            // cross product. A target is kept when s lies between -0.5 and length+0.3 and off is
            // within halfWidth plus half its width.
            double s = rx * d.x + rz * d.z;
            if (s < -0.5 || s > length + 0.3) continue;
            double off = Math.abs(rx * d.z - rz * d.x);
            if (off <= halfWidth + e.getBbWidth() * 0.5) out.add(e);
        }
        return out;
    }

    /** Living targets in a flat ring between two radii (ripples, booms). */
    private List<LivingEntity> ringHit(ServerLevel level, Vec3 center, double r0, double r1) {
        // Annulus test on the XZ plane, inclusive at both radii; victims 2.5 or more blocks above
        // or below the center are skipped. With r0 at 0 it is a filled disc.
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : near(level, new AABB(center, center).inflate(r1 + 1, 2.5, r1 + 1))) {
            double d = flatDist(center, e.position());
            if (d < r0 || d > r1 || Math.abs(e.getY() - center.y) >= 2.5) continue;
            out.add(e);
        }
        return out;
    }

    /** Living targets in a vertical column (strangling vines). */
    private List<LivingEntity> column(ServerLevel level, Vec3 base, double r, double height) {
        // Vertical cylinder from one block below base up to height above it; only the horizontal
        // distance is tested, with 0.3 of slack.
        List<LivingEntity> out = new ArrayList<>();
        AABB box = new AABB(base, base).inflate(r + 1, 0, r + 1)
                .expandTowards(0, height, 0).expandTowards(0, -1, 0);
        for (LivingEntity e : near(level, box)) {
            if (flatDist(base, e.position()) <= r + 0.3) out.add(e);
        }
        return out;
    }

    /** Living targets touched by a sphere of radius r swept along a segment. */
    private List<LivingEntity> swept(ServerLevel level, Vec3 a, Vec3 b, double r) {
        // Exact sweep test for each candidate in the inflated segment box; sweepT returns -1 for a
        // miss.
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : near(level, new AABB(a, b).inflate(r))) {
            if (sweepT(a, b, e.getBoundingBox(), r) >= 0) out.add(e);
        }
        return out;
    }

    /** Fraction along a->b at which {@code box} first gets within r of the point, or -1 (convex, ternary). */
    private static double sweepT(Vec3 a, Vec3 b, AABB box, double r) {
        // Already within r at the start point counts as contact at fraction 0.
        double r2 = r * r;
        if (box.distanceToSqr(a) <= r2) return 0;
        double lo = 0, hi = 1;
        // The distance from a fixed box to a point moving along a segment is convex in the
        // fraction. So 24 ternary-search steps, each keeping two thirds of the interval, close in
        // on the point of closest approach.
        for (int i = 0; i < 24; i++) {
            double m1 = lo + (hi - lo) / 3, m2 = hi - (hi - lo) / 3;
            if (box.distanceToSqr(a.lerp(b, m1)) < box.distanceToSqr(a.lerp(b, m2))) hi = m2;
            else lo = m1;
        }
        double mid = (lo + hi) / 2;
        // If even the closest point stays beyond r, the segment never touches the box.
        if (box.distanceToSqr(a.lerp(b, mid)) > r2) return -1;
        // Bisects between the start, which is outside, and the closest point, which is inside, for
        // the first fraction within r. Sixteen halvings pin it to about 1/65536 of the segment,
        // and hi always stays on the inside.
        lo = 0; hi = mid;
        for (int i = 0; i < 16; i++) {
            double m = (lo + hi) / 2;
            if (box.distanceToSqr(a.lerp(b, m)) <= r2) hi = m; else lo = m;
        }
        return hi;
    }

    /** Drags everything within radius toward her; returns who was pulled. */
    private List<LivingEntity> pull(ServerLevel level, double radius, double strength, int t, Vfx.Palette pal) {
        // Called once per tick by its move. The gather effect plays on even ticks, with its count
        // argument capped at 30.
        Vec3 center = position();
        if (t % 2 == 0) Vfx.gather(level, center.add(0, 0.8, 0), pal, radius, (int) Math.min(30, radius * 3));
        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity e : near(level, new AABB(center, center).inflate(radius, 4.0, radius))) {
            if (flatDist(center, e.position()) > radius) continue;
            hit.add(e);
            Vec3 tow = center.subtract(e.position());
            // Entities within one block of her are left alone, so the pull does not shove a victim
            // standing on her. Others are pushed toward her at the given strength, with at least
            // 0.05 upward.
            if (tow.lengthSqr() > 1.0) {
                Vec3 v = tow.normalize().scale(strength);
                e.push(v.x, Math.max(0.05, v.y), v.z);
                e.syncVelocity = true;
            }
        }
        return hit;
    }

    // ── State ────────────────────────────────────────────────────────────────

    private final List<Glob> globs = new ArrayList<>();
    private final List<Pool> pools = new ArrayList<>();
    /**
     * An int array per player, so the stack count and last-dose tick are changed in place without
     * reinserting the entry.
     */
    private final Map<UUID, int[]> rotStacks = new HashMap<>();      // {stacks, lastExposureTick}
    private final Map<UUID, Integer> hexedUntil = new HashMap<>();   // player -> hex expiry tick
    /**
     * Entity ids already trampled during the current drowned_lunge. Cleared when the lunge starts,
     * so each entity takes the trample hit once.
     */
    private final Set<Integer> trampled = new HashSet<>();

    /** Lash directions and retch aims, sampled during the wind-up. */
    private final Vec3[] lashDirs = new Vec3[4];
    /**
     * Indexed by lash or shot number. thornlash_flurry fills lashDirs[0..3] at ticks 6, 12, 18 and
     * 24; retch_barrage fills retchAims[0..2] at ticks 6, 13 and 20.
     */
    private final Vec3[] retchAims = new Vec3[3];

    /** Shared position memos for the many-target attacks. */
    private final List<Vec3> geysers = new ArrayList<>();
    /**
     * Spots drawn by rippleMarks and reused by ripple, so pillars rise where the tells were. hands
     * keeps one list per wave of the last drowning.
     */
    private final List<Vec3> rippleMid = new ArrayList<>(), rippleOuter = new ArrayList<>();
    private final List<List<Vec3>> hands = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    /**
     * Points captured during a wind-up and read by later hits: lungeFrom is the dash-trail start,
     * diveAt the eruption point, strangleAt the vine column base.
     */
    private Vec3 rippleCenter = Vec3.ZERO, lungeFrom = Vec3.ZERO, diveAt = Vec3.ZERO, strangleAt = Vec3.ZERO;

    /** Dive, pounce and grab state. */
    private boolean submerged, pouncing;
    /**
     * The entity held by hag_grasp. grasp sets it; graspSlam and releaseGrab clear it; tickGrab
     * drops it if the move is no longer running.
     */
    private @Nullable LivingEntity grabbed;
    /**
     * Health plus shield she has lost while holding someone; reaching 5% of max health makes
     * hurtServer break the hold.
     */
    private float grabDamage;

    /**
     * Ward state from the previous tick, compared in customServerAiStep to catch the tick the
     * shroud drops.
     */
    private boolean wasWarded;
    /**
     * Countdowns for the phase hazards, reduced by hazards each tick (faster when enraged). Their
     * starting values only matter for the first firing once each phase is reached.
     */
    private float bloomTimer = 300, tideTimer = 400, wispTimer = 160;
    /**
     * Ever-growing counter that hands witchfire wisps to engaged players in turn.
     */
    private int wispRobin;
    /**
     * lonely counts ticks with no target. minionCheck is the tick of the last minion count and
     * starts at -100, so the first count runs at once. thralls and leeches hold that count.
     */
    private int lonely, minionCheck = -100, thralls, leeches;

    /**
     * Glob kinds. tickGlobs picks trails by kind, globHit picks effects, and palOf picks colors.
     */
    private static final int G_BILE = 0, G_WISP = 1, G_HEX = 2, G_MARSH = 3, G_RETCH = 4;
    /**
     * Yaw offsets in degrees for the four thornlash aims: the outer pair at ±18 first, then the
     * inner pair at ±6.
     */
    private static final float[] LASH_YAW = { -18f, 18f, -6f, 6f };
    /**
     * Retch offsets: the first shot on the aim line, the next two rotated 2.5 degrees one way and
     * the other.
     */
    private static final float[] RETCH_YAW = { 0f, -2.5f, 2.5f };
    private static final Vfx.Palette P = Vfx.Palette.MIRE;
    private static final Vfx.Palette TOX = Vfx.Palette.TOXIC;
    private static final Vfx.Palette HEX = new Vfx.Palette(0xF2E0FF, 0xA45CFF, 0x24142E).withDebris(Vfx.Debris.LEAF);
    private static final Vfx.Palette WISP = new Vfx.Palette(0xFFFBD0, 0xC8F040, 0x2A3418).withDebris(Vfx.Debris.ASH);
    private static final BlockParticleOption MUD = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MUD.defaultBlockState());
    private static final BlockParticleOption ROOTS = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MANGROVE_ROOTS.defaultBlockState());
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ── Moves ────────────────────────────────────────────────────────────────

    @Override
    protected void defineActions(List<BossAction> out) {
        // Each helper appends its moves to out. The number of values after a move's first number
        // matches the hit indices its hit callback handles: willow_lash has one, twin_rake two (i
        // 0 and 1).
        cronesMoves(out);
        huntingMoves(out);
        rangedMoves(out);
        areaMoves(out);
        utilityMoves(out);
        vineMoves(out);
        ultimates(out);
    }

    // THE CRONES (melee) ──────────────────────────────────────────────────────

    private void cronesMoves(List<BossAction> out) {
        out.add(BossAction.of("willow_lash", 1.2, 0.5)
                .range(0, 6).cooldown(50).weight(14).tags("melee")
                .advance(0.30, 0.50, 0.10)
                .combo("twin_rake", 0.3f)
                .utility((b, t, c) -> frenzy(true))
                .tick((b, level, t, tick) -> {
                    // Gather effects at ticks 2, 4, 6 and 8 at her right side. The cone is drawn
                    // on tick 4, the same tick commitYaw samples her facing, so the drawn cone and
                    // the swing share one yaw.
                    if (tick >= 2 && tick <= 8 && tick % 2 == 0) Vfx.gather(level, side(1.1, 0.4, 2.8), P, 1.2, 4);
                    commitYaw(tick, 4, 10);
                    if (tick == 4) Vfx.telegraphCone(level, position(), getYRot(), 65, 5.5, 6, P);
                })
                .hit((b, level, t, i) -> {
                    // Victims are pushed toward her left (yaw − 90), a sideways swat rather than
                    // straight back.
                    float yaw = getYRot();
                    Vec3 left = dirOf(yaw - 90);
                    for (LivingEntity e : arc(level, yaw, 5.5, 65)) {
                        // Poison and one rot stack are added only when the hit lands; the impact
                        // effect plays either way.
                        if (deal(level, e, 16.0f, left.scale(0.8), 0.25)) {
                            afflict(e, MobEffects.POISON, 60, 0);
                            rot(level, e, 1);
                        }
                        Vfx.impact(level, mid(e), P, 0.5);
                    }
                    Vfx.slashArc(level, front(0.4, 3.0), yaw, 10, 25, 5.5, P, 200);
                }));

        out.add(BossAction.of("twin_rake", 1.5, 0.45, 0.95)
                .range(0, 5.5).cooldown(70).weight(12).tags("melee")
                .advance(0.25, 0.45, 0.16).advance(0.75, 0.95, 0.14)
                .combo("rending_feint", 0.25f).combo("rending_verdict", 0.35f)
                .utility((b, t, c) -> frenzy(true))
                .tick((b, level, t, tick) -> {
                    // Two separate facing locks, one per swing; each samples afresh, so she may
                    // turn between the rakes.
                    commitYaw(tick, 3, 9);
                    commitYaw(tick, 13, 19);
                    if (tick == 3) Vfx.telegraphCone(level, position(), getYRot() - 12, 55, 5.0, 6, P);
                    else if (tick == 13) Vfx.telegraphCone(level, position(), getYRot() + 12, 55, 5.0, 6, P);
                })
                .hit((b, level, t, i) -> {
                    // Hit 0 swings 12 degrees to one side and hit 1 to the other, matching the
                    // cones drawn at ticks 3 and 13. Only the second rake poisons.
                    float s = i == 0 ? -1 : 1;
                    float yaw = getYRot() + 12 * s;
                    Vec3 fwd = facing();
                    for (LivingEntity e : arc(level, yaw, 5.0, 55)) {
                        if (deal(level, e, 18.0f, fwd.scale(0.5), 0.2)) {
                            rot(level, e, 1);
                            if (i == 1) afflict(e, MobEffects.POISON, 40, 1);
                        }
                        Vfx.impact(level, mid(e), P, 0.5);
                    }
                    Vfx.claw(level, front(0.5, 3.0), yaw, 15, 5.0, P);
                    Vfx.slashArc(level, front(0.5, 3.0), getYRot(), 15, -45 * s, 5.0, P, -150 * s);
                }));

        out.add(BossAction.of("rending_verdict", 1.1, 0.4)
                .range(0, 5.5).cooldown(140).weight(6).tags("melee guard_break")
                .advance(0.15, 0.35, 0.12)
                .combo("weeping_lash", 0.25f)
                .utility((b, t, c) -> frenzy(true))
                .tick((b, level, t, tick) -> {
                    // Facing is sampled on tick 2 and held through tick 8, so the line drawn that
                    // tick is where the verdict strikes.
                    commitYaw(tick, 2, 8);
                    if (tick == 2) Vfx.telegraphLine(level, position(), facing(), 5.5, 2.8, 6, P);
                    // Gather effects on odd ticks up to 7 at a point high above her.
                    if (tick <= 7 && tick % 2 == 1) Vfx.gather(level, front(0.2, 5.2), P, 1.5, 5);
                })
                .hit((b, level, t, i) -> verdict(level, 5.5, 28.0f)));

        // With weight 0 the feint has no weight of its own; the code here reaches it through
        // twin_rake's combo link. It holds its facing from tick 2 through 20 with an 18-tick
        // telegraph, against 6 for the verdict, and strikes with reach 6 and base 30 instead of
        // 5.5 and 28.
        out.add(BossAction.of("rending_feint", 1.7, 1.0)
                .range(0, 5.5).cooldown(140).weight(0).tags("melee guard_break")
                .advance(0.70, 0.95, 0.14)
                .combo("weeping_lash", 0.25f)
                .tick((b, level, t, tick) -> {
                    commitYaw(tick, 2, 20);
                    if (tick == 2) Vfx.telegraphLine(level, position(), facing(), 6.0, 2.8, 18, P);
                    if (tick >= 6 && tick <= 16 && tick % 4 == 2) Vfx.embers(level, front(0.2, 5.2), HEX.glow(), 3, 0.6);
                })
                .hit((b, level, t, i) -> verdict(level, 6.0, 30.0f)));

        // Utility multiplies its factors. A blocking target below 40% health in phase 3 scores 2 ×
        // 1.5 × 1.3 = 3.9. The first hit grabs and the second slams. The end callback tosses the
        // victim only when it receives -2.
        out.add(BossAction.of("hag_grasp", 2.4, 0.7, 1.75)
                .range(2.5, 9).cooldown(240).phase(1).weight(8).tags("melee punish")
                .lockFacing()
                .utility((b, t, c) -> (c.targetBlocking ? 2f : 1f) * (c.targetHealth < 0.4f ? 1.5f : 1f) * (c.targetHealing ? 1.5f : 1f) * frenzy(true))
                .start((b, level, t, ph) -> {
                    // Clears any stale victim before a new grab attempt.
                    grabbed = null;
                    // Turns to the point predict returns for the target with 14, then draws the
                    // 9-block grab line from one block ahead.
                    if (t != null) faceTo(predict(t, 14));
                    Vfx.telegraphLine(level, front(1.0, 0), facing(), 9.0, 1.8, 14, P);
                })
                .tick((b, level, t, tick) -> {
                    // The slam circle appears on tick 15; from then through tick 34, holdGrab
                    // drags the held victim every tick.
                    if (tick == 15) Vfx.telegraphCircle(level, onGround(level, front(3, 0)), 2.5, 20, P);
                    if (tick >= 15 && tick <= 34) holdGrab(level, tick);
                })
                .hit((b, level, t, i) -> { if (i == 0) grasp(level); else graspSlam(level); })
                .end((b, level, t, i) -> releaseGrab(level, i == -2)));

        // A point-blank stomp that chains into the rear lash or the opening swing.
        out.add(BossAction.of("rootbound_stomp", 1.4, 0.75)
                .range(0, 5).cooldown(110).weight(9).tags("melee aoe")
                .combo("weeping_lash", 0.35f)
                .combo("willow_lash", 0.2f)
                .utility((b, t, c) -> frenzy(true))
                .tick((b, level, t, tick) -> {
                    // The tick-4 circle has the same 5.5 radius the hit uses.
                    if (tick == 4) Vfx.telegraphCircle(level, onGround(level, position()), 5.5, 11, P);
                })
                .hit((b, level, t, i) -> {
                    Vec3 c = onGround(level, position());
                    for (LivingEntity e : ringHit(level, c, 0, 5.5)) {
                        double d = flatDist(c, e.position());
                        // Damage falls off with distance: the factor is 0.4 + 0.6 × (1 − d/5.5).
                        // That gives full damage at the center, 0.7 at 2.75 blocks and 0.4 at the
                        // rim.
                        if (smite(level, e, hit(e, 32.0f) * (float) (0.4 + 0.6 * (1 - d / 5.5)),
                                away(c, e).scale(1.4), 0.35)) {
                            afflict(e, MobEffects.SLOWNESS, 30, 3);
                            rot(level, e, 1);
                        }
                    }
                    Vfx.heavyImpact(level, c, P, 1.2);
                    Vfx.groundCrack(level, c, 5.5, P);
                    BossFx.ring(level, c.add(0, 0.2, 0), 4.5, 40, ROOTS, 2);
                }));

        // Offered only when the ctx reports the target behind her. Facing stays locked, so the
        // cone is measured from her back.
        out.add(BossAction.of("weeping_lash", 1.3, 0.55)
                .range(0, 7).cooldown(90).weight(10).tags("melee behind")
                .lockFacing()
                .when((b, t) -> ctx().targetBehind)
                .tick((b, level, t, tick) -> {
                    // Cone pointing behind her (yaw + 180), 75 degrees each side and 6.5 blocks
                    // long, matching the hit.
                    if (tick == 3) Vfx.telegraphCone(level, position(), getYRot() + 180, 75, 6.5, 8, P);
                })
                .hit((b, level, t, i) -> {
                    float yaw = getYRot() + 180;
                    for (LivingEntity e : arc(level, yaw, 6.5, 75)) {
                        if (deal(level, e, 20.0f, away(position(), e).scale(1.6), 0.35)) {
                            afflict(e, MobEffects.POISON, 60, 0);
                            rot(level, e, 1);
                        }
                        Vfx.impact(level, mid(e), P, 0.5);
                    }
                    Vfx.slashArc(level, side(0, -0.6, 3.2), yaw, 10, 0, 6.5, P, 220);
                    Vfx.debris(level, side(0, -2, 2.5), Vfx.Debris.LEAF, P.glow(), 20, 0.5);
                    Vfx.streaks(level, side(0, -1, 2.5), dirOf(yaw), P, 10);
                }));
    }

    /** Shared strike for the verdict and its feint: breaks guards along a forward line. */
    private void verdict(ServerLevel level, double reach, float base) {
        // guardBreak runs before deal, so a shield raised at the moment of the strike is lowered
        // and the same strike is not taken on it.
        Vec3 fwd = facing();
        for (LivingEntity e : line(level, position(), fwd, reach, 1.4)) {
            guardBreak(level, e, 100);
            if (deal(level, e, base, fwd, 0.1)) {
                afflict(e, MobEffects.SLOWNESS, 30, 1);
                rot(level, e, 1);
            }
        }
        // Ground effects land reach − 2 blocks ahead, near the far end of the struck line.
        Vec3 g = onGround(level, front(reach - 2, 0));
        Vfx.slashArc(level, front(0.3, 3.2), getYRot(), 0, 90, reach - 0.5, P, 160);
        Vfx.heavyImpact(level, g, P, 1.0);
        Vfx.groundCrack(level, g, 2.5, P);
    }

    // THE HUNT (mobility + the dive) ─────────────────────────────────────────

    private void huntingMoves(List<BossAction> out) {
        // Gap closer for 7 to 16 blocks. Utility rises by half once the target has kited for more
        // than 40 ticks.
        out.add(BossAction.of("drowned_lunge", 1.6, 0.9)
                .range(7, 16).cooldown(140).weight(10).tags("gap_closer melee")
                .lockFacing()
                .advance(0.35, 0.90, 0.70)
                .combo("twin_rake", 0.35f)
                .utility((b, t, c) -> (c.kitingTicks > 40 ? 1.5f : 1f) * frenzy(true))
                .start((b, level, t, ph) -> {
                    // Fresh trample memory for this lunge.
                    trampled.clear();
                    // Faces the point predict returns for the target with 18 and records where the
                    // dash began, for the trail drawn on hit.
                    if (t != null) faceTo(predict(t, 18));
                    lungeFrom = position();
                    // Telegraph length is the horizontal distance plus 2, clamped to 8..14: 5
                    // blocks gives 8, 10 gives 12, 20 gives 14.
                    Vfx.telegraphLine(level, position(), facing(), Mth.clamp(ctx().hDist + 2, 8, 14), 2.6, 18, P);
                })
                .tick((b, level, t, tick) -> {
                    // Trample runs on ticks 7 to 17 while she moves.
                    if (tick >= 7 && tick <= 17) trample(level, tick);
                    // Once the target is within her half-width plus 1.4 blocks, horizontal motion
                    // is zeroed and vertical motion kept.
                    if (tick >= 7 && tick <= 18 && t != null
                            && flatDist(position(), t.position()) < getBbWidth() * 0.5 + 1.4)
                        setDeltaMovement(0, getDeltaMovement().y, 0);   // stop inside the hit
                })
                .hit((b, level, t, i) -> {
                    float yaw = getYRot();
                    Vec3 fwd = facing();
                    for (LivingEntity e : arc(level, yaw, 5.0, 70)) {
                        // One rot stack only when the claw lands; knockback follows her facing.
                        if (deal(level, e, 24.0f, fwd.scale(1.2), 0.3)) rot(level, e, 1);
                        Vfx.impact(level, mid(e), P, 0.6);
                    }
                    Vfx.claw(level, front(0.5, 2.2), yaw, 20, 4.5, P);
                    Vfx.heavyImpact(level, onGround(level, front(2.8, 0)), P, 0.8);
                    Vfx.dashTrail(level, lungeFrom.add(0, 1.2, 0), position().add(0, 1.2, 0), P);
                }));

        // Long-range reposition. Utility is 1.8 when the target has kited over 60 ticks or is
        // unreachable. Hit 0 blinks under the target and hit 1 erupts; the end callback always
        // surfaces her.
        out.add(BossAction.of("mire_dive", 2.6, 0.8, 2.0)
                .range(7, 28).cooldown(300).phase(1).weight(7).tags("mobility gap_closer aoe")
                .lockFacing()
                .combo("willow_lash", 0.4f)
                .utility((b, t, c) -> c.kitingTicks > 60 || c.targetUnreachable ? 1.8f : 1f)
                .tick((b, level, t, tick) -> {
                    // Tick 2 cracks the ground where she sinks.
                    if (tick == 2) Vfx.groundCrack(level, onGround(level, position()), 3.0, P);
                    // Every third tick from 2 to 14, mud and a widening ring play: radius 2.2 at
                    // tick 2 up to 3.4 at tick 14.
                    if (tick >= 2 && tick <= 15 && tick % 3 == 2) {
                        level.sendParticles(MUD, getX(), getY() + 0.3, getZ(), 16, 1.2, 0.2, 1.2, 0.12);
                        Vfx.ring(level, position(), P.glow(), 2.0 + tick * 0.1, 8);
                    }
                    // From tick 12 she is immune through immune() and hurtServer.
                    if (tick == 12) submerged = true;
                    // Bubbles mark diveAt every fourth tick from 17 to 37, after diveUnder has set
                    // it.
                    if (tick >= 17 && tick <= 39 && tick % 4 == 1) {
                        Vec3 e = diveAt;
                        Vfx.smoke(level, e, P.smoke(), 3, 1.2, 1.0);
                        level.sendParticles(ParticleTypes.BUBBLE_POP, e.x, e.y + 0.2, e.z, 12, 1.0, 0.1, 1.0, 0.02);
                    }
                    // Surfaces at tick 36 even if the eruption hit has not cleared the flag.
                    if (tick == 36) submerged = false;
                })
                .hit((b, level, t, i) -> { if (i == 0) diveUnder(level, t); else diveErupt(level); })
                .end((b, level, t, i) -> submerged = false));

        // Leap for 8 to 14 blocks, favored when the target stands over 2 blocks higher and is
        // unreachable. The damage comes from onLand, not from a hit callback.
        out.add(BossAction.of("hag_pounce", 2.2, 0.6, 1.5)
                .range(8, 14).cooldown(220).phase(1).weight(8).tags("gap_closer aoe")
                .lockFacing()
                .utility((b, t, c) -> c.targetUnreachable && c.heightDiff > 2 ? 1.5f : 1f)
                .start((b, level, t, ph) -> {
                    // Clears a flag left over from an interrupted pounce, so only this leap's
                    // landing can hit.
                    pouncing = false;
                    if (t != null) faceTo(predict(t, 30));
                })
                .hit((b, level, t, i) -> {
                    // Only the first hit index launches; other indices do nothing.
                    if (i == 0 && t != null) {
                        Vec3 l = onGround(level, predict(t, 18));
                        // Circle duration grows with distance as round(12 + dist × 0.6), clamped
                        // to 14..26: 10 blocks gives 18, and 2 blocks gives 13, raised to 14.
                        int n = Mth.clamp((int) Math.round(12 + flatDist(position(), l) * 0.6), 14, 26);
                        Vfx.telegraphCircle(level, l, 4, n, P);
                        Vec3 from = position();
                        // The height argument is at least 5 and at least 4 above the landing's
                        // height relative to her feet.
                        leapTo(l, Math.max(5.0, l.y - getY() + 4.0));
                        // Set right after the leap so onLand knows this landing ends a pounce.
                        pouncing = true;
                        Vfx.dashTrail(level, from, from.add(0, 2, 0), P);
                        Vfx.streaks(level, from, UP, P, 8);
                    }
                })
                .end((b, level, t, i) -> { if (i == -2) pouncing = false; }));
    }

    private void trample(ServerLevel level, int tick) {
        Vec3 right = dirOf(getYRot() + 90);
        for (LivingEntity e : near(level, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
            // Contact radius is 1.8 blocks plus half the victim's width.
            if (flatDist(position(), e.position()) > 1.8 + e.getBbWidth() * 0.5) continue;
            // Set.add returns false for an id already present, which is what limits each victim to
            // one hit.
            if (!trampled.add(e.getId())) continue;                 // once per lunge
            Vec3 rel = e.position().subtract(position());
            // The sign of the victim's offset along her right vector picks the side it is shoved
            // to, so it is knocked out of her path.
            Vec3 aside = (rel.x * right.x + rel.z * right.z) >= 0 ? right : right.scale(-1);
            deal(level, e, 10.0f, aside.scale(0.9), 0.3);
        }
        // Trail and mud on odd ticks only.
        if (tick % 2 == 1) {
            Vfx.dashTrail(level, position().subtract(facing().scale(1.6)).add(0, 1.2, 0), position().add(0, 1.2, 0), P);
            level.sendParticles(MUD, getX(), getY() + 0.2, getZ(), 10, 1.0, 0.1, 1.0, 0.1);
        }
    }

    private void diveUnder(ServerLevel level, @Nullable LivingEntity t) {
        // No target: the dive ends at once and the move is cancelled with 10.
        if (t == null) { submerged = false; cancelMove(level, 10); return; }
        Vec3 ahead = predict(t, 24);
        // The target's horizontal look direction. Looking straight up or down leaves almost
        // nothing, so the direction from her to the target is used instead.
        Vec3 look = t.getLookAngle().horizontal();
        if (look.lengthSqr() < 1.0e-4) look = flat(position(), t.position());
        // Aims 2.5 blocks back from the predicted point along the target's look, opposite the way
        // it faces. If that ground fails BossFx.safeGround, the predicted point itself is used.
        Vec3 e = onGround(level, ahead.subtract(look.normalize().scale(2.5)));
        if (!BossFx.safeGround(level, e, 3)) e = onGround(level, ahead);
        // A failed blink ends the dive instead of erupting from where she sank.
        if (!blinkTo(e)) { submerged = false; cancelMove(level, 10); return; }
        faceTo(t.position());
        // Eruption center, also read by the bubble effects during the dive.
        diveAt = onGround(level, position());
        Vfx.telegraphCircle(level, diveAt, 3.5, 24, P);
    }

    private void diveErupt(ServerLevel level) {
        // Surfaces before dealing damage, so she is no longer immune from this tick on.
        submerged = false;
        Vec3 c = diveAt;
        for (LivingEntity e : ringHit(level, c, 0, 3.5)) {
            // 3.5-radius burst at diveAt with 0.9 upward launch and outward push; poison and rot
            // only on a landed hit.
            if (deal(level, e, 30.0f, away(c, e), 0.9)) {
                afflict(e, MobEffects.POISON, 60, 1);
                rot(level, e, 1);
            }
        }
        Vfx.heavyImpact(level, c, P, 1.5);
        Vfx.pillar(level, c, TOX, 6, 1.4);
        Vfx.groundCrack(level, c, 3.5, P);
        Vfx.debris(level, c.add(0, 1.0, 0), Vfx.Debris.LEAF, P.glow(), 20, 0.5);
    }

    // ── Landing hook: the pounce ─────────────────────────────────────────────

    @Override
    protected void onLand(ServerLevel level) {
        // Only a landing after the pounce leap does damage; the flag is cleared first, so one
        // landing hits once.
        if (!pouncing) return;
        pouncing = false;
        Vec3 c = position();
        for (LivingEntity e : ringHit(level, c, 0, 4)) {
            double d = flatDist(c, e.position());
            // Falloff is 0.5 + 0.5 × (1 − d/4): full at the center, 0.75 at 2 blocks, half at the
            // 4-block rim.
            if (smite(level, e, hit(e, 36.0f) * (float) (0.5 + 0.5 * (1 - d / 4)), away(c, e).scale(1.5), 0.4)) {
                afflict(e, MobEffects.SLOWNESS, 40, 1);
                rot(level, e, 1);
            }
        }
        Vfx.heavyImpact(level, c, P, 1.6);
        Vfx.groundCrack(level, c, 4, P);
        Vfx.debris(level, c.add(0, 1.0, 0), Vfx.Debris.LEAF, P.glow(), 20, 0.5);
    }

    // RANGED (the bile) ───────────────────────────────────────────────────────

    private void rangedMoves(List<BossAction> out) {
        // Favored at 6 to 26 blocks and more so against kiting; frenzy lowers it in phase 3.
        out.add(BossAction.of("bile_spit", 1.3, 0.6)
                .range(6, 26).cooldown(60).weight(11).tags("ranged")
                .utility((b, t, c) -> (c.kitingTicks > 40 ? 1.6f : 1f) * frenzy(false))
                .tick((b, level, t, tick) -> {
                    // Gather effects at the mouth on even ticks 4 to 10.
                    if (tick >= 4 && tick <= 11 && tick % 2 == 0) Vfx.gather(level, mouth(), TOX, 1.4, 5);
                })
                .hit((b, level, t, i) -> { if (t != null) spit(level, t); }));

        // Three shots, one per hit index; each uses the aim sampled during the wind-up.
        out.add(BossAction.of("retch_barrage", 1.8, 0.55, 0.9, 1.25)
                .range(5, 26).cooldown(120).weight(8).tags("ranged punish")
                .utility((b, t, c) -> (c.targetAiming ? 1.5f : 1f) * (c.kitingTicks > 40 ? 1.6f : 1f) * frenzy(false))
                .start((b, level, t, ph) -> Arrays.fill(retchAims, null))
                .tick((b, level, t, tick) -> {
                    // (tick − 6) / 7 maps ticks 6, 13 and 20 to aims 0, 1 and 2.
                    if (t != null && (tick == 6 || tick == 13 || tick == 20)) retchAim(level, t, (tick - 6) / 7);
                })
                .hit((b, level, t, i) -> retch(level, t, i)));

        // Usable at any range up to 28; the wisps home, so it also reaches targets in the air.
        out.add(BossAction.of("witchfire_wisps", 1.6, 0.8)
                .range(0, 28).cooldown(160).weight(5).tags("ranged anti_air")
                .start((b, level, t, ph) -> Vfx.chargeUp(level, front(0.2, 5.4), WISP, 16))
                .hit((b, level, t, i) -> witchfire(level, t)));

        // Long cooldown. Utility rises by half past 10 blocks, and the rune circle marks the
        // target before the cast.
        out.add(BossAction.of("hex_of_the_crone", 1.8, 0.9)
                .range(4, 24).cooldown(320).weight(6).tags("ranged punish")
                .utility((b, t, c) -> (c.dist > 10 ? 1.5f : 1f) * frenzy(false))
                .start((b, level, t, ph) -> {
                    Vfx.chargeUp(level, front(2.4, 3.2), HEX, 18);
                    if (t != null) Vfx.runeCircle(level, onGround(level, t.position()), 1.8, HEX, 18, 0.06f, Vfx.Rune.GLYPH);
                })
                .hit((b, level, t, i) -> {
                    if (t == null) return;
                    // Launch point left of center, 4.2 blocks ahead. The glob starts at 0.8 toward
                    // the target's eyes, homes at 0.18 and lives 50 ticks.
                    Vec3 from = side(-0.9, 4.2, 2.3);
                    Glob g = new Glob(G_HEX, from, t.getEyePosition().subtract(from).normalize().scale(0.8), 50);
                    g.target = t; g.homing = 0.18; g.speed = 0.8; g.radius = 1.2;
                    addGlob(g);
                    Vfx.flare(level, from, HEX.glow(), 1.8, 6);
                }));
    }

    private void spit(ServerLevel level, LivingEntity target) {
        // Flight time n is the horizontal distance × 1.1, rounded and clamped to 14..26 ticks: 10
        // blocks gives 11, raised to 14; 20 blocks gives 22.
        int n = Mth.clamp((int) Math.round(flatDist(position(), target.position()) * 1.1), 14, 26);
        // One glob in phase 0, three in phase 1, five from phase 2.
        int count = phase() == 0 ? 1 : phase() == 1 ? 3 : 5;
        Vec3 from = mouth();
        Vec3 aim = predict(target, n);
        Vec3 dir = flat(position(), aim);
        // Horizontal unit vector across the aim line, used to spread the globs side by side.
        Vec3 perp = new Vec3(-dir.z, 0, dir.x);
        for (int k = 0; k < count; k++) {
            // Offsets are (k − (count − 1)/2) × 2.8 blocks. Three globs land at −2.8, 0 and 2.8;
            // five span −5.6 to 5.6.
            Vec3 l = onGround(level, aim.add(perp.scale((k - (count - 1) / 2.0) * 2.8)));
            // tickGlobs applies gravity before moving. After n steps the vertical travel is n·vy −
            // 0.05·n(n+1)/2, and with vy = dy/n + 0.025(n+1) that equals dy exactly. Horizontal
            // travel is n steps of 1/n of the gap, so the glob reaches l on step n, when its age
            // equals life.
            Vec3 v = l.subtract(from).scale(1.0 / n).add(0, 0.025 * (n + 1), 0);   // lift cancels n ticks of gravity
            Glob g = new Glob(G_BILE, from, v, n);
            // A landing point makes tickGlobs skip walls and bodies; the glob only lands, at age
            // n, through bileLand.
            g.gravity = 0.05; g.landing = l; g.radius = 2.4;
            addGlob(g);
            // The warning circle lasts n ticks, the same as the flight.
            Vfx.telegraphCircle(level, l, 2.4, n, TOX);
        }
        Vfx.flare(level, from, TOX.glow(), 2.0, 6);
        Vfx.sparks(level, from, TOX.core(), 8, 0.3, 0.18);
    }

    private void retchAim(ServerLevel level, LivingEntity t, int k) {
        double dist = Math.sqrt(this.distanceToSqr(t));
        // dist / 1.5 is the number of ticks a retch glob needs to cover dist at its 1.5 speed: 12
        // blocks gives 8.
        Vec3 a = predict(t, dist / 1.5).add(0, 1.0, 0);
        Vec3 m = mouth();
        // The aim offset is turned about the vertical axis by this shot's RETCH_YAW angle, keeping
        // its length.
        Vec3 d = a.subtract(m).yRot(-RETCH_YAW[k] * Mth.DEG_TO_RAD);
        retchAims[k] = m.add(d);
        // The telegraph runs from the ground under her toward the turned aim, as long as the
        // mouth-to-aim distance.
        Vfx.telegraphLine(level, onGround(level, position()), retchAims[k].subtract(position()), d.length(), 0.9, 5, TOX);
    }

    private void retch(ServerLevel level, @Nullable LivingEntity t, int k) {
        // An index outside 0..2 or a missing sample falls back to the live target's eyes; with no
        // target there is no shot.
        Vec3 aim = k >= 0 && k < 3 ? retchAims[k] : null;
        if (aim == null) { if (t == null) return; aim = t.getEyePosition(); }
        Vec3 m = mouth();
        Vec3 dir = aim.subtract(m).normalize();
        // Straight shot: speed 1.5, life 40, no gravity or homing, and a small 0.7 hit radius.
        Glob g = new Glob(G_RETCH, m, dir.scale(1.5), 40);
        g.radius = 0.7;
        addGlob(g);
        BossSounds.play(level, m, "bolt.spore.launch", 1.4f, 1.0f);
        Vfx.flare(level, m, TOX.glow(), 1.6, 5);
        Vfx.streaks(level, m, dir, TOX, 5);
    }

    private void witchfire(ServerLevel level, @Nullable LivingEntity t) {
        // Three wisps in phase 0, four in phase 1, five from phase 2.
        int count = 3 + Math.min(2, phase());
        Vec3 from = side(-0.65, 2.5, 4.9);
        List<ServerPlayer> pool = engaged();
        for (int k = 0; k < count; k++) {
            LivingEntity to = t;
            // With more than one engaged player, wisps go round-robin through the list; floorMod
            // keeps the index non-negative even after the counter overflows. Otherwise each wisp
            // goes to the current target, and without one it is skipped.
            if (pool.size() > 1) to = pool.get(Math.floorMod(wispRobin++, pool.size()));
            if (to == null) continue;
            // Each wisp starts moving 0.3 outward at an even angle around her (k × 360 / count),
            // plus 0.3 up. Homing at 0.12 then bends it toward its target at speed 0.55.
            Vec3 spread = dirOf(getYRot() + k * 360f / count).scale(0.3);
            Glob g = new Glob(G_WISP, from, spread.add(0, 0.3, 0), 80);
            g.target = to; g.homing = 0.12; g.speed = 0.55; g.radius = 1.0;
            addGlob(g);
        }
        Vfx.flare(level, from, WISP.glow(), 2.2, 8);
        Vfx.sparks(level, from, WISP.core(), 10, 0.3, 0.2);
    }

    // AREA ────────────────────────────────────────────────────────────────────

    private void areaMoves(List<BossAction> out) {
        // Mid-range pull that ends in a point-blank burst and often chains into the stomp.
        out.add(BossAction.of("mires_hunger", 2.0, 0.6, 1.5)
                .range(6, 16).cooldown(260).weight(7).tags("aoe gap_closer")
                .combo("rootbound_stomp", 0.55f)
                .combo("twin_rake", 0.2f)
                .start((b, level, t, ph) -> Vfx.runeCircle(level, onGround(level, position()), 14, P, 40, -0.05f, Vfx.Rune.GLYPH))
                .tick((b, level, t, tick) -> {
                    // Pulls within 14 blocks at strength 0.16 from tick 12 to tick 29.
                    if (tick >= 12 && tick <= 29) {
                        List<LivingEntity> pulled = pull(level, 14, 0.16, tick, P);
                        // Every fifth tick, pulled victims get a short slowness.
                        if (tick % 5 == 0) for (LivingEntity e : pulled) afflict(e, MobEffects.SLOWNESS, 10, 0);
                        if (tick % 4 == 0) {
                            // The ring shrinks as the pull goes on: 14 blocks at tick 12, 5.2 at
                            // tick 28.
                            Vfx.ring(level, position(), P.glow(), 14 - (tick - 12) * 0.55, 8);
                            level.sendParticles(MUD, getX(), getY() + 0.3, getZ(), 20, 4.0, 0.1, 4.0, 0.1);
                        }
                    }
                })
                .hit((b, level, t, i) -> {
                    Vec3 c = onGround(level, position());
                    // The first hit only marks the 4.5 circle; the second deals the damage inside
                    // it.
                    if (i == 0) {
                        Vfx.telegraphCircle(level, c, 4.5, 18, P);
                        Vfx.impact(level, front(2.5, 0), P, 0.8);
                    } else {
                        for (LivingEntity e : ringHit(level, c, 0, 4.5)) {
                            if (deal(level, e, 12.0f, Vec3.ZERO, 0)) {
                                afflict(e, MobEffects.SLOWNESS, 40, 2);
                                rot(level, e, 1);
                            }
                        }
                        Vfx.impact(level, c, P, 1.2);
                        Vfx.groundCrack(level, c, 4.5, P);
                    }
                }));

        // Three expanding rings around the center chosen on tick 4. Hit i covers radii 4i to 4i +
        // 4, so 0..4, then 4..8, then 8..12; superArmor and anyTarget let it run through pressure
        // with no single target.
        out.add(BossAction.of("festering_ripples", 2.8, 1.2, 1.8, 2.4)
                .range(0, 12).cooldown(280).phase(1).weight(7).tags("aoe")
                .anyTarget().superArmor()
                .tick((b, level, t, tick) -> { if (tick == 4) rippleMarks(level); })
                .hit((b, level, t, i) -> ripple(level, i)));

        out.add(BossAction.of("marshfire_belch", 2.6, 1.0, 1.9)
                .range(0, 11).cooldown(220).phase(1).weight(8).tags("ranged aoe")
                .tick((b, level, t, tick) -> {
                    // Gather at the mouth on odd ticks up to 19.
                    if (tick <= 19 && tick % 2 == 1) Vfx.gather(level, mouth(), TOX, 3.0, 8);
                    // Facing is sampled on tick 8 and held through tick 52, so the gas and the
                    // fire share one cone.
                    commitYaw(tick, 8, 52);
                })
                .hit((b, level, t, i) -> { if (i == 0) belchGas(level); else belchFire(level); }));
    }

    private void rippleMarks(ServerLevel level) {
        Vec3 c = onGround(level, position());
        // Stored so all three ripple hits center on these tells even if she moves.
        rippleCenter = c;
        rippleMid.clear(); rippleOuter.clear();
        Vfx.telegraphCircle(level, c, 4, 20, TOX);
        // Eight spots at radius 6, every 45 degrees, for the middle ring; their telegraphs last 32
        // ticks.
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            Vec3 s = onGround(level, c.add(Math.cos(a) * 6, 0, Math.sin(a) * 6)); rippleMid.add(s);
            Vfx.telegraphCircle(level, s, 2, 32, TOX);
        }
        Vfx.ring(level, c, TOX.glow(), 8, 32);
        // Twelve spots at radius 10, every 30 degrees, for the outer ring, lasting 44 ticks; the
        // staggered 20, 32 and 44 show the order the rings hit.
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6;
            Vec3 s = onGround(level, c.add(Math.cos(a) * 10, 0, Math.sin(a) * 10)); rippleOuter.add(s);
            Vfx.telegraphCircle(level, s, 2, 44, TOX);
        }
        Vfx.ring(level, c, TOX.glow(), 12, 44);
    }

    private void ripple(ServerLevel level, int i) {
        double r0 = i * 4.0, r1 = r0 + 4.0;
        Vec3 c = rippleCenter;          // centered where the tells were drawn
        for (LivingEntity e : ringHit(level, c, r0, r1)) {
            if (deal(level, e, 24.0f, Vec3.ZERO, 0.6)) {
                afflict(e, MobEffects.POISON, 60, 0);
                rot(level, e, 1);
            }
        }
        if (i == 0) {
            Vfx.heavyImpact(level, c, TOX, 1.0);
            Vfx.groundCrack(level, c, 4.0, TOX);
        } else {
            // The middle ring's pillars stand at radius 6, inside 4..8, and the outer ring's at
            // radius 10, inside 8..12.
            for (Vec3 s : i == 1 ? rippleMid : rippleOuter) Vfx.pillar(level, s, TOX, 3, 0.8);
            Vfx.shockwave(level, c, TOX, r1);
        }
    }

    private void belchGas(ServerLevel level) {
        float yaw = getYRot();
        // The gas does no damage, only nausea and poison in the same 11-block, 40-degree cone the
        // fire uses.
        for (LivingEntity e : arc(level, yaw, 11, 40)) {
            afflict(e, MobEffects.NAUSEA, 60, 0);
            afflict(e, MobEffects.POISON, 40, 0);
        }
        Vec3 m = mouth();
        Vec3 f = facing();
        for (int k = 0; k < 6; k++)
            Vfx.smoke(level, m.add(f.scale(1.5 + k * 1.6)), TOX.smoke(), 4, 0.8 + k * 0.25, 2.0);
        Vfx.telegraphCone(level, position(), yaw, 40, 11, 18, WISP);
    }

    private void belchFire(ServerLevel level) {
        float yaw = getYRot();
        for (LivingEntity e : arc(level, yaw, 11, 40)) {
            // Burning and a rot stack follow only a landed fire hit.
            if (deal(level, e, 34.0f, away(position(), e).scale(0.8), 0.4)) {
                e.igniteForSeconds(4);
                rot(level, e, 1);
            }
        }
        // Five explosions 2 blocks apart, from 2 to 10 ahead. The first plays now; the rest are
        // passed to schedule with k, so they ripple outward.
        for (int k = 0; k < 5; k++) {
            Vec3 at = onGround(level, front(2 + k * 2, 0)).add(0, 0.6, 0);
            if (k == 0) Vfx.explosion(level, at, WISP, 2.0);
            else schedule(k, () -> Vfx.explosion(level, at, WISP, 2.0));
        }
        Vfx.shake(level, position(), 20, 0.8, 10);
    }

    // UTILITY ─────────────────────────────────────────────────────────────────

    private void utilityMoves(List<BossAction> out) {
        out.add(BossAction.of("willow_shroud", 1.8, 0.9)
                .range(0, 40).cooldown(700).weight(5).tags("defensive")
                .anyTarget()
                .utility((b, t, c) -> warded() ? 0f : (c.surroundCount >= 2 ? 1.5f : 1f))
                .tick((b, level, t, tick) -> {
                    if (tick >= 2 && tick <= 17 && tick % 3 == 2)
                        Vfx.debris(level, position().add(0, 3.0, 0), Vfx.Debris.LEAF, P.glow(), 6, 0.25);
                })
                .hit((b, level, t, i) -> {
                    // Shield worth 10% of max health, with 200 passed for its duration.
                    shield(getMaxHealth() * 0.10f, 200);
                    Vfx.shieldBubble(level, position().add(0, 2.2, 0), 3.2, P, 200);
                    // Records the ward as up, so its loss shows as a drop in customServerAiStep.
                    wasWarded = true;
                }));

        out.add(BossAction.of("call_of_the_drowned", 2.6, 1.5)
                .range(0, 40).cooldown(600).phase(1).weight(6).tags("summon")
                .anyTarget()
                // thrall cap preserved
                .utility((b, t, c) -> thrallCount() >= 4 ? 0f : 1f)
                .start((b, level, t, ph) -> {
                    Vfx.runeCircle(level, onGround(level, position()), 6, P, 30, 0.08f, Vfx.Rune.GLYPH);
                    Vfx.vortex(level, position(), 4, 5, P, 30);
                })
                .hit((b, level, t, i) -> callDrowned(level)));
    }

    private void callDrowned(ServerLevel level) {
        // Resetting the throttle forces a fresh count before deciding how many to call.
        minionCheck = -100;
        countMinions(level);
        // Example: phase 1 with 2 thralls gives min(2, 2) = 2; phase 3 with 3 gives 1. With more
        // than 4 the value goes negative and the want > 0 check skips the call.
        int want = Math.min(1 + phase(), 4 - thralls);          // at most 4 live thralls
        if (want > 0)
            BossFx.summonMinions(level, this, RealmMobs.type("bog_thrall"), want, 6, null, s -> { });
        // Two leeches, or three from phase 2.
        if (leeches < 6)                                        // no new leeches once 6 are alive
            BossFx.summonMinions(level, this, RealmMobs.type("bog_leech"), phase() >= 2 ? 3 : 2, 4, null, s -> { });
        Vfx.nova(level, position().add(0, 1, 0), P, 6);
        // From phase 2, a thrall also erupts under each of the two nearest players once schedule
        // runs with 20.
        if (phase() >= 2)
            for (ServerPlayer pl : nearest(2)) {
                Vec3 s = onGround(level, pl.position());
                Vfx.telegraphCircle(level, s, 1.8, 20, P);
                schedule(20, () -> erupt(level, s, pl));
            }
    }

    private void erupt(ServerLevel level, Vec3 s, ServerPlayer pl) {
        // A scheduled eruption does nothing if she died in the meantime.
        if (!isAlive()) return;
        RealmMob m = (RealmMob) RealmMobs.type("bog_thrall").create(level, EntitySpawnReason.MOB_SUMMONED);
        if (m != null) {
            // Spawns at the marked spot facing a random way and targets the player only while that
            // player is alive.
            m.snapTo(s.x, s.y, s.z, random.nextFloat() * 360, 0);
            if (pl.isAlive()) m.setTarget(pl);
            level.addFreshEntity(m);
        }
        // Anyone within 1.8 of the spot takes base 16 and a 0.7 lift.
        for (LivingEntity e : ringHit(level, s, 0, 1.8))
            if (deal(level, e, 16.0f, Vec3.ZERO, 0.7)) rot(level, e, 1);
        Vfx.pillar(level, s, P, 2.5, 0.8);
        level.sendParticles(MUD, s.x, s.y + 0.4, s.z, 30, 0.6, 0.5, 0.6, 0.15);
    }

    // THE VINE (P2 sky + snare) ───────────────────────────────────────────────

    private void vineMoves(List<BossAction> out) {
        // Four forward lashes; each is aimed while the previous ones play out and can chain into
        // the grasp or the stomp.
        out.add(BossAction.of("thornlash_flurry", 2.2, 0.6, 0.9, 1.2, 1.5)
                .range(3, 10).cooldown(110).phase(2).weight(11).tags("melee")
                .advance(0.50, 1.50, 0.06)
                .combo("hag_grasp", 0.30f)
                .combo("rootbound_stomp", 0.25f)
                .utility((b, t, c) -> frenzy(true))
                .tick((b, level, t, tick) -> {
                    // Ticks 6, 12, 18 and 24 give k = tick/6 − 1 = 0..3. Each lash aims at the
                    // point predict returns with 6, plus that lash's LASH_YAW offset.
                    if (tick >= 6 && tick <= 24 && tick % 6 == 0) {
                        int k = tick / 6 - 1;
                        float base = t != null ? yawTo(position(), predict(t, 6)) : getYRot();
                        Vec3 dir = dirOf(base + LASH_YAW[k]);
                        lashDirs[k] = dir;
                        Vfx.telegraphLine(level, onGround(level, position()), dir, 10, 1.8, 6, P);
                    }
                })
                .hit((b, level, t, i) -> thornLash(level, i)));

        out.add(BossAction.of("strangling_vines", 1.8, 1.0)
                .range(0, 30).cooldown(180).phase(2).weight(5).tags("ranged anti_air")
                .tick((b, level, t, tick) -> {
                    if (tick == 4) {
                        // The target is chosen on tick 4 at the point predict returns with 16, or
                        // 6 blocks ahead when there is none.
                        Vec3 a = t != null ? predict(t, 16) : front(6, 0);
                        Vec3 g = BossFx.ground(level, a.x, a.y, a.z);
                        // With no ground found, the column base drops 8 below the aim point.
                        strangleAt = g != null ? g : a.add(0, -8, 0);
                        Vfx.telegraphCircle(level, strangleAt, 2.2, 16, P);
                    }
                })
                .hit((b, level, t, i) -> strangle(level)));
    }

    private void thornLash(ServerLevel level, int k) {
        // Falls back to her facing if the index is out of range or the direction was never
        // sampled.
        Vec3 dir = k >= 0 && k < 4 && lashDirs[k] != null ? lashDirs[k] : facing();
        Vec3 feet = position();
        for (LivingEntity e : line(level, feet, dir, 10, 0.9)) {
            // Victims more than 3 blocks above her feet are out of the lash's reach.
            if (e.getY() > feet.y + 3) continue;
            e.setInvulnerableTime(0);                           // each lash lands despite hurt cooldown
            if (deal(level, e, 16.0f, dir.scale(0.6), 0.2)) {
                afflict(e, MobEffects.POISON, 40, 0);
                rot(level, e, 1);
            }
            Vfx.impact(level, mid(e), TOX, 0.5);
        }
        // Effect points along the lash: the start 1.6 out, the slam at 4.5 and the end at 10, each
        // snapped to the ground.
        Vec3 slam = onGround(level, feet.add(dir.scale(4.5)).add(0, 1, 0));
        Vec3 end = onGround(level, feet.add(dir.scale(10.0)).add(0, 1, 0));
        Vec3 start = onGround(level, feet.add(dir.scale(1.6)).add(0, 1, 0));
        Vfx.beam(level, start.add(0, 0.7, 0), end.add(0, 0.6, 0), TOX, 0.35, 4);
        Vfx.impact(level, slam.add(0, 0.2, 0), P, 0.6);
        Vfx.streaks(level, slam.add(0, 0.5, 0), dir, P, 10);
        Vfx.debris(level, slam.add(0, 0.3, 0), Vfx.Debris.LEAF, P.glow(), 8, 0.3);
    }

    private void strangle(ServerLevel level) {
        Vec3 g = strangleAt;
        // Column of radius 2.2 rising 16 blocks, so it catches targets high in the air.
        for (LivingEntity e : column(level, g, 2.2, 16)) {
            e.stopFallFlying();                                 // drag fliers down
            // Motion is replaced with a straight 2.2 downward drop, horizontal speed included.
            e.setDeltaMovement(0, -2.2, 0);
            e.syncVelocity = true;
            if (deal(level, e, 26.0f, Vec3.ZERO, 0)) {
                afflict(e, MobEffects.SLOWNESS, 60, 2);
                // Two rot stacks on a landed hit, against the one most attacks give.
                rot(level, e, 2);
            }
            Vfx.debris(level, mid(e), Vfx.Debris.LEAF, P.glow(), 10, 0.4);
        }
        Vfx.pillar(level, g, P, 16, 1.2);
        Vfx.streaks(level, g, UP, P, 12);
    }

    // ULTIMATES ───────────────────────────────────────────────────────────────

    private void ultimates(List<BossAction> out) {
        // Ultimate: the first three hits send ground waves, the fourth bursts the geysers marked
        // on tick 56.
        out.add(BossAction.of("black_tide", 5.0, 1.8, 2.4, 3.0, 3.8)
                .range(0, 24).cooldown(900).phase(2).weight(6).tags("aoe ultimate")
                .anyTarget().superArmor()
                .telegraph(0, 3.8)
                .start((b, level, t, ph) -> {
                    // Charge and rune effects at the start only; all damage comes from the hits.
                    Vfx.chargeUp(level, front(0.5, 3.0), P, 36);
                    Vfx.runeCircle(level, onGround(level, position()), 16, P, 100, 0.03f, Vfx.Rune.GLYPH);
                })
                .tick((b, level, t, tick) -> { if (tick == 56) geyserMarks(level); })
                .hit((b, level, t, i) -> {
                    // Waves for hit indices 0 to 2; only the first adds the radial flash.
                    if (i < 3) {
                        Vec3 c = onGround(level, position());
                        BossFx.wave(level, this, c, 16, 20, 26, MUD, 1.2, true);
                        Vfx.groundCrack(level, c, 4, P);
                        if (i == 0) Vfx.radialFlash(level, c, 24, P.glow(), 0.35f);
                    } else {
                        geyserBurst(level);
                    }
                }));

        // Phase-3 ultimate: a long pull, a point-blank chomp, then a wide exhale.
        out.add(BossAction.of("rot_mothers_embrace", 5.0, 3.2, 3.9)
                .range(0, 14).cooldown(1000).phase(3).weight(6).tags("aoe ultimate")
                .anyTarget().superArmor()
                .telegraph(0, 3.9)
                .start((b, level, t, ph) -> {
                    Vec3 c = onGround(level, position());
                    Vfx.telegraphCircle(level, c, 4.5, 64, Vfx.Palette.BLOOD);
                    Vfx.runeCircle(level, c, 18, HEX, 64, -0.06f, Vfx.Rune.GLYPH);
                })
                .tick((b, level, t, tick) -> {
                    // Vortex on tick 16, when the pull begins.
                    if (tick == 16) Vfx.vortex(level, position(), 6, 5, TOX, 48);
                    // Pull strength ramps from 0.07 at tick 16 to 0.15 at tick 60 over 18 blocks:
                    // at tick 38 it is 0.07 + 0.08 × 22/44 = 0.11.
                    if (tick >= 16 && tick <= 60) pull(level, 18, 0.07 + 0.08 * (tick - 16) / 44.0, tick, TOX);
                    // Gather at the maw every fourth tick before 64.
                    if (tick < 64 && tick % 4 == 0) Vfx.gather(level, maw(), TOX, 4.0, 8);
                })
                .hit((b, level, t, i) -> { if (i == 0) chomp(level); else exhale(level); }));

        // when always returns false and the weight is 0; in this class it starts only from drown,
        // through forceAction.
        out.add(BossAction.of("the_last_drowning", 6.5, 1.6, 2.4, 3.2, 4.0, 5.6)
                .range(0, 64).cooldown(0).phase(3).weight(0).tags("aoe ultimate")   // desperation only
                .anyTarget().superArmor()
                .telegraph(0, 5.6)
                .when((b, t) -> false)
                .start((b, level, t, ph) -> {
                    // Clears every wave's spots from an earlier cast.
                    for (List<Vec3> h : hands) h.clear();
                    Vfx.runeCircle(level, onGround(level, position()), 20, P, 130, 0.02f, Vfx.Rune.GLYPH);
                    Vfx.vortex(level, position(), 14, 3, P, 130);
                    Vfx.flash(level, position(), 48, TOX.glow(), 0.35f);
                })
                .tick((b, level, t, tick) -> {
                    // Ticks 16, 32, 48 and 64 give waves k = 0..3, each marked where the players
                    // are at that moment.
                    if (tick >= 16 && tick <= 64 && tick % 16 == 0) handMarks(level, tick / 16 - 1);
                    // Tick 68 draws the 13-block circle the final hit uses.
                    if (tick == 68) {
                        Vfx.telegraphCircle(level, onGround(level, position()), 13, 44, TOX);
                        Vfx.chargeUp(level, maw(), TOX, 44);
                    }
                }).hit((b, level, t, i) -> {
                    // Hits 0 to 3 close the hands marked for those waves; hit 4 is the final
                    // blast. The end callback always runs exhausted.
                    if (i < 4) drownedHands(level, i);
                    else lastDrowning(level);
                })
                .end((b, level, t, i) -> exhausted(level)));
    }

    private void geyserMarks(ServerLevel level) {
        geysers.clear();
        // Up to three spots where the nearest players are heading, then random spots 4 to 14
        // blocks around her until six are marked.
        for (ServerPlayer pl : nearest(3)) geysers.add(onGround(level, predict(pl, 20)));
        while (geysers.size() < 6) geysers.add(BossFx.around(level, this, position(), 4, 14));
        for (Vec3 s : geysers) Vfx.telegraphCircle(level, s, 2.8, 20, TOX);
    }

    private void geyserBurst(ServerLevel level) {
        for (Vec3 s : geysers) {
            for (LivingEntity e : ringHit(level, s, 0, 2.8)) {
                // 40 base with a 1.0 launch at each geyser; poison and rot only on a landed hit.
                if (deal(level, e, 40.0f, Vec3.ZERO, 1.0)) {
                    afflict(e, MobEffects.POISON, 80, 1);
                    rot(level, e, 1);
                }
            }
            Vfx.pillar(level, s, TOX, 9, 1.6);
            Vfx.heavyImpact(level, s, P, 1.2);
            // Each geyser leaves a black pool of radius 2.6 for 160 ticks, extended when enraged.
            pool(level, s, 2.6, 160, BLACK);
        }
        // Emptied after the burst; geyserMarks fills it again on the next cast.
        geysers.clear();
    }

    private void chomp(ServerLevel level) {
        Vec3 c = onGround(level, position());
        // Counts victims the chomp actually hurt.
        int fed = 0;
        for (LivingEntity e : ringHit(level, c, 0, 4.5)) {
            if (deal(level, e, 60.0f, Vec3.ZERO, 0)) {
                afflict(e, MobEffects.WITHER, 80, 1);
                rot(level, e, 2);
                fed++;
            }
        }
        if (fed > 0) {
            // Heals 1.5% of max health per victim, counting at most three: two victims give 3%,
            // five give 4.5%.
            heal(getMaxHealth() * 0.015f * Math.min(3, fed));
            Vfx.impactFrame(level, position(), 20, TOX.glow(), 0.8f);
        }
        Vfx.heavyImpact(level, maw(), Vfx.Palette.BLOOD, 2.0);
        Vfx.telegraphCircle(level, c, 10, 14, TOX);
    }

    private void exhale(ServerLevel level) {
        Vec3 c = onGround(level, position());
        for (LivingEntity e : ringHit(level, c, 0, 10)) {
            double d = flatDist(c, e.position());
            // Falloff is 0.4 + 0.6 × (1 − d/10) over 10 blocks, with a strong outward push; no rot
            // is added.
            if (smite(level, e, hit(e, 38.0f) * (float) (0.4 + 0.6 * (1 - d / 10)), away(c, e).scale(1.6), 0.4)) {
                afflict(e, MobEffects.POISON, 100, 1);
                afflict(e, MobEffects.NAUSEA, 80, 0);
            }
        }
        Vfx.nova(level, position().add(0, 2, 0), TOX, 10);
        Vfx.radialFlash(level, position(), 30, TOX.glow(), 0.5f);
    }

    private void handMarks(ServerLevel level, int k) {
        List<Vec3> spots = hands.get(k);
        spots.clear();
        // Up to four of the nearest players, each marked at the point predict returns with 16.
        for (ServerPlayer pl : nearest(4)) {
            Vec3 s = onGround(level, predict(pl, 16));
            spots.add(s);
            Vfx.telegraphCircle(level, s, 2.6, 16, P);
        }
    }

    private void drownedHands(ServerLevel level, int k) {
        for (Vec3 s : hands.get(k)) {
            for (LivingEntity e : ringHit(level, s, 0, 2.6))
                if (deal(level, e, 30.0f, flat(e.position(), position()).scale(0.4), 0.6)) {
                    afflict(e, MobEffects.SLOWNESS, 30, 2);
                    rot(level, e, 1);
                }
            Vfx.pillar(level, s, P, 4, 1.0);
            level.sendParticles(MUD, s.x, s.y + 0.3, s.z, 24, 0.8, 0.3, 0.8, 0.15);
            Vfx.claw(level, s.add(0, 1, 0), random.nextFloat() * 360, -60, 2.0, P);
        }
    }

    private void lastDrowning(ServerLevel level) {
        Vec3 c = onGround(level, position());
        for (LivingEntity e : ringHit(level, c, 0, 13)) {
            double d = flatDist(c, e.position());
            // Falloff over 13 blocks: 70 base is full at the center, 0.7 of it at 6.5 and 0.4 at
            // the rim.
            if (smite(level, e, hit(e, 70.0f) * (float) (0.4 + 0.6 * (1 - d / 13)), away(c, e).scale(2.0), 0.5))
                afflict(e, MobEffects.WITHER, 100, 1);
        }
        Vfx.impactFrame(level, position(), 30, TOX.glow(), 1.0f);
        Vfx.heavyImpact(level, c, P, 3.0);
        Vfx.nova(level, position().add(0, 1, 0), TOX, 13);
        Vfx.groundCrack(level, c, 13, P);
    }

    private void exhausted(ServerLevel level) {
        // Skipped if she died during the ultimate.
        if (!isAlive()) return;
        buff(100, 1.35f, 1);
        // The embrace's cooldown is raised to at least 300: 120 left becomes 300, while 500 left
        // stays 500.
        setCooldown("rot_mothers_embrace", Math.max(cooldownLeft("rot_mothers_embrace"), 300));
        Vfx.smoke(level, position(), P.smoke(), 12, 1.5, 2.0);
        Vfx.glint(level, maw(), TOX.core(), 2.0);
    }

    // ── Server tick ──────────────────────────────────────────────────────────

    @Override
    protected void customServerAiStep(ServerLevel world) {
        // Base AI runs first; the fight state below is not advanced while she is dead or in the
        // intro.
        super.customServerAiStep(world);
        if (!isAlive() || inIntro()) return;
        BossFx.current(this);
        // Projectiles, pools, rot and hex, then the grab check, each advanced once per server
        // tick.
        tickGlobs(world);
        tickPools(world);
        tickRot(world);
        tickGrab(world);

        boolean ward = warded();
        // A ward present last tick and gone now, whether broken or expired, triggers the burst
        // once.
        if (wasWarded && !ward) shroudBurst(world);
        wasWarded = ward;

        mend(world);
        hazards(world);
        lookFx(world);
        // Only the tick where lonely reaches exactly 600 clears the fight. The counter keeps
        // climbing, so it does not clear again until a target is found and then lost.
        if (getTarget() == null) { if (++lonely == 600) clearFight(world); }
        else lonely = 0;
    }

    private void shroudBurst(ServerLevel level) {
        Vec3 c = position();
        for (LivingEntity e : ringHit(level, c, 0, 5))
            deal(level, e, 14.0f, away(c, e).scale(1.6), 0.4);
        Vfx.nova(level, c.add(0, 2, 0), P, 5);
        Vfx.debris(level, c.add(0, 2.5, 0), Vfx.Debris.LEAF, P.glow(), 24, 0.5);
    }

    /** Heals while she stands in water or one of her pools; black pools double it. */
    private void mend(ServerLevel level) {
        // Checked every 20 ticks, and never at full health.
        if (tickCount % 20 != 0 || getHealth() >= getMaxHealth()) return;
        boolean in = isInWater();
        boolean black = false;
        for (Pool p : pools) {
            // Inside a pool means horizontally within its radius and less than 3 blocks above or
            // below its center.
            if (flatDist(position(), p.at) < p.r && Math.abs(getY() - p.at.y) < 3) {
                in = true;
                black |= p.kind == BLACK;
            }
        }
        if (!in) return;
        // Heals 0.25% of max health per check (0.35% in phase 3), doubled in a black pool; phase 3
        // in a black pool gives 0.7%.
        heal(getMaxHealth() * (phase() == 3 ? 0.0035f : 0.0025f) * (black ? 2 : 1));
        Vfx.auraRing(level, position(), P, 1.6);
    }

    /** Phase-gated timed hazards, paused during phase transitions. */
    private void hazards(ServerLevel level) {
        // Timers freeze while there is no target.
        if (getTarget() == null) return;
        BossAction cur = currentMove();
        // Moves whose animation starts with "phase_" are phase transitions; the timers hold still
        // during them.
        if (cur != null && cur.anim().startsWith("phase_")) return;
        // Enraged steps of 1.67 make a 300-tick timer fire after about 180 ticks.
        float step = enraged() ? 1.67f : 1f;
        int p = phase();

        // Blooms unlock in phase 1, black water in phase 2 and marsh wisps in phase 3.
        if (p >= 1 && (bloomTimer -= step) <= 0) {
            // The bloom interval shortens with phase: 300, then 240, then 180.
            bloomTimer = p == 1 ? 300 : p == 2 ? 240 : 180;
            rotBlooms(level);
        }
        if (p >= 2 && (tideTimer -= step) <= 0) {
            tideTimer = 400;
            blackWater(level);
        }
        if (p >= 3 && (wispTimer -= step) <= 0) {
            wispTimer = 160;
            marshWisps(level);
        }
    }

    /** Delayed blooms where the nearest players are heading; each leaves a poison pool. */
    private void rotBlooms(ServerLevel level) {
        // Up to three of the nearest players, each marked at the point predict returns with 20.
        for (ServerPlayer pl : nearest(3)) {
            Vec3 s = onGround(level, predict(pl, 20));
            Vfx.telegraphCircle(level, s, 2.5, 30, TOX);
            // Queued through schedule with 30. If she is still alive, it hits within 2.5 and
            // leaves a poison pool of radius 2 lasting 100.
            schedule(30, () -> {
                if (!isAlive()) return;
                for (LivingEntity e : ringHit(level, s, 0, 2.5))
                    if (deal(level, e, 18.0f, Vec3.ZERO, 0.4)) {
                        afflict(e, MobEffects.POISON, 60, 1);
                        rot(level, e, 1);
                    }
                Vfx.explosion(level, s, TOX, 2.5);
                Vfx.debris(level, s.add(0, 1.0, 0), Vfx.Debris.LEAF, TOX.glow(), 14, 0.4);
                pool(level, s, 2.0, 100, 0);
            });
        }
    }

    /** Three black pools around her after a short warning. */
    private void blackWater(ServerLevel level) {
        // Three random spots 5 to 12 blocks around her; each turns into a 3.5-radius black pool
        // lasting 240 once schedule runs with 30.
        for (int k = 0; k < 3; k++) {
            Vec3 s = BossFx.around(level, this, position(), 5, 12);
            Vfx.telegraphCircle(level, s, 3.5, 30, P);
            schedule(30, () -> { if (isAlive()) pool(level, s, 3.5, 240, BLACK); });
        }
    }

    /** Slow homing wisps from her lanterns at the two nearest players. */
    private void marshWisps(ServerLevel level) {
        List<ServerPlayer> near = nearest(2);
        // No engaged players means no wisps.
        if (near.isEmpty()) return;
        for (int k = 0; k < 2; k++) {
            // With a single player, min(k, size − 1) sends both wisps to that player.
            ServerPlayer pl = near.get(Math.min(k, near.size() - 1));
            Vec3 from = lantern(k == 0);
            // Very slow, long-lived globs: speed 0.16, homing 0.06, life 200.
            Glob g = new Glob(G_MARSH, from, pl.getEyePosition().subtract(from).normalize().scale(0.16), 200);
            g.target = pl; g.homing = 0.06; g.speed = 0.16; g.radius = 1.2;
            addGlob(g);
            Vfx.flare(level, from, WISP.glow(), 1.4, 8);
        }
    }

    /** Adds rot stacks to a player; enough stacks trigger a bloom on them. */
    private void rot(ServerLevel level, LivingEntity target, int add) {
        // Only living server players count, not creative or spectator; other mobs gather no rot.
        if (!(target instanceof ServerPlayer pl) || add <= 0) return;
        if (!pl.isAlive() || pl.isCreative() || pl.isSpectator()) return;
        int[] s = rotStacks.computeIfAbsent(pl.getUUID(), k -> new int[] { 0, 0 });
        s[0] += add;
        // Recording the tick of this dose restarts the 80-tick decay clock in tickRot.
        s[1] = tickCount;
        int bloomAt = phase() >= 3 ? 4 : 5;   // the killing cadence quickens, not the damage
        if (s[0] >= bloomAt) {
            // Stacks reset to 0 and any surplus is dropped: 4 stacks plus 2 reach 6, which is at
            // least 5, so the count goes back to 0. The bloom itself waits until schedule runs
            // with 11.
            s[0] = 0;
            Vfx.flare(level, pl.getEyePosition(), TOX.core(), 1.6, 12);
            Vfx.gather(level, mid(pl), TOX, 1.2, 6);
            schedule(11, () -> bloom(level, pl));
        }
    }

    private void bloom(ServerLevel level, ServerPlayer pl) {
        // Skipped if she died, the player died, or the player changed dimension before it fired.
        if (!isAlive() || !pl.isAlive() || pl.level() != level) return;
        DamageSource src = damageSources().indirectMagic(this, this);
        // Direct indirect-magic damage, not through deal, so no hex bonus and no knockback.
        pl.hurtServer(level, src, dmg(14.0f));
        afflict(pl, MobEffects.POISON, 100, 1);
        afflict(pl, MobEffects.SLOWNESS, 20, 3);
        // Splashes only other players within 3 blocks of the victim, for dmg(8).
        for (LivingEntity e : ringHit(level, pl.position(), 0, 3))
            if (e != pl && e instanceof Player && e.hurtServer(level, src, dmg(8.0f)))
                afflict(e, MobEffects.POISON, 60, 0);
        Vec3 eye = pl.getEyePosition();
        Vfx.nova(level, pl.position().add(0, 1, 0), TOX, 2.5);
        Vfx.debris(level, eye, Vfx.Debris.LEAF, TOX.glow(), 14, 0.35);
        Vfx.flare(level, eye, TOX.core(), 2.0, 8);
    }

    private void tickRot(ServerLevel level) {
        // Every 10 ticks, hex entries for absent, dead or expired players are removed; the rest
        // get a ring effect.
        if (tickCount % 10 == 0 && !hexedUntil.isEmpty()) {
            Iterator<Map.Entry<UUID, Integer>> it = hexedUntil.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> en = it.next();
                Player pl = level.getPlayerByUUID(en.getKey());
                if (pl == null || !pl.isAlive() || en.getValue() <= tickCount) { it.remove(); continue; }
                Vfx.ring(level, pl.position(), HEX.glow(), 1.0, 10);
            }
        }
        // Rot is reviewed every 20 ticks, so decay can trail the 80-tick mark by up to 19 ticks.
        if (tickCount % 20 != 0 || rotStacks.isEmpty()) return;
        Iterator<Map.Entry<UUID, int[]>> it = rotStacks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, int[]> en = it.next();
            Player pl = level.getPlayerByUUID(en.getKey());
            int[] s = en.getValue();
            // Players not found in this level, or dead, lose their stacks at once.
            if (pl == null || !pl.isAlive()) { it.remove(); continue; }
            // one stack decays for every 80 ticks without a new dose
            if (tickCount - s[1] >= 80) { s[0]--; s[1] = tickCount; }
            if (pl.isInWater()) s[0]--;            // water washes a stack off
            // Example: 3 stacks with the last dose at tick 100; at tick 180 the gap is 80, so
            // stacks drop to 2 and the clock restarts at 180. Standing in water takes a further
            // stack each check, and at 0 the entry is removed.
            if (s[0] <= 0) { it.remove(); continue; }
            // The number of wisps shown equals the current stack count.
            Vfx.wisps(level, pl.getEyePosition().add(0, 0.6, 0), TOX, s[0], 0.7, 22);
        }
    }

    private void lookFx(ServerLevel level) {
        int f = entityData.get(FORM);
        // Effects build up with form: embers from form 1, maw smoke from form 2, and lantern
        // flares and an aura from form 3.
        if (f >= 1 && tickCount % 10 == 0) Vfx.embers(level, side(0, -0.4, 3.4), TOX.glow(), 2, 0.8);
        if (f >= 2 && tickCount % 14 == 0) Vfx.smoke(level, maw(), TOX.smoke(), 1, 0.3, 0.8);
        if (f >= 3) {
            // tickCount % 12 < 6 alternates the flare between the two lanterns every 6 ticks.
            if (tickCount % 6 == 0) Vfx.flare(level, lantern(tickCount % 12 < 6), WISP.glow(), 0.9, 6);
            if (tickCount % 40 == 0) Vfx.auraRing(level, position(), WISP);
        }
    }

    // ── Globs: every projectile she throws ──────────────────────────────────

    private static final class Glob {
        final int kind;
        /**
         * Position and velocity change each tick in tickGlobs; velocity holds blocks per tick.
         */
        Vec3 pos, vel;
        /**
         * Lifetime measured in age, so a glob moves for at most life steps.
         */
        final int life;
        /**
         * gravity is taken off the vertical velocity each tick. homing is the blend factor toward
         * the target, and speed is the speed homing steers to.
         */
        double gravity, homing, speed;
        /**
         * Sweep radius for contact; bile globs ignore it because they only land.
         */
        double radius = 1.0;
        /**
         * age counts movement steps. born is the tick it was added, so it does not move on that
         * tick.
         */
        int age, born;
        /**
         * Homing target. It is ignored once dead or in another level, and the glob then keeps its
         * velocity.
         */
        @Nullable LivingEntity target;
        /**
         * When set, the glob passes through walls and bodies and calls bileLand here once age
         * reaches life.
         */
        @Nullable Vec3 landing;
        Glob(int kind, Vec3 pos, Vec3 vel, int life) { this.kind = kind; this.pos = pos; this.vel = vel; this.life = life; }
    }
    /**
     * end is an absolute tickCount, not a duration; kind is 0 for poison, BLACK for black.
     */
    private record Pool(Vec3 at, double r, int kind, int end) { }

    private void addGlob(Glob g) {
        // Stamped so tickGlobs skips it this tick.
        g.born = tickCount;
        // At most 24 globs; the oldest is dropped, without effect, to make room.
        if (globs.size() >= 24) globs.remove(0);
        globs.add(g);
    }

    private static Vfx.Palette palOf(Glob g) {
        return switch (g.kind) {
            // Retch and bile share the toxic palette; marsh and witchfire wisps fall to the
            // default.
            case G_BILE, G_RETCH -> TOX;
            case G_HEX -> HEX;
            default -> WISP;
        };
    }

    private void tickGlobs(ServerLevel level) {
        if (globs.isEmpty()) return;
        // Iterates over a copy so globs can be removed from the live list mid-loop.
        for (Glob g : new ArrayList<>(globs)) {
            // A glob therefore moves first on the tick after launch, and its age counts whole
            // steps.
            if (g.born == tickCount) continue;   // skip globs added this tick
            g.age++;
            // Each tick the velocity is blended toward the target's eyes at speed: with homing
            // 0.18, 18% of the gap between the current and the wanted velocity is closed.
            if (g.homing > 0 && g.target != null && g.target.isAlive() && g.target.level() == level) {
                Vec3 to = g.target.getEyePosition().subtract(g.pos);
                if (to.lengthSqr() > 1.0e-4) g.vel = g.vel.lerp(to.normalize().scale(g.speed), g.homing);
            }
            Vec3 from = g.pos;
            // Gravity applies before the move, the order the bile arc in spit is solved for.
            g.vel = g.vel.add(0, -g.gravity, 0);
            g.pos = g.pos.add(g.vel);
            switch (g.kind) {
                case G_BILE -> Vfx.meteorTrail(level, g.pos, g.vel, TOX);
                case G_HEX -> { Vfx.trail(level, g.pos, HEX, 0.6); if (g.age % 3 == 0) Vfx.streaks(level, g.pos, g.vel.scale(-1), HEX, 3); }
                case G_RETCH -> Vfx.trail(level, g.pos, TOX, 0.5);
                default -> Vfx.trail(level, g.pos, WISP, 0.55);
            }
            if (g.landing == null) {
                BlockPos bp = BlockPos.containing(g.pos);
                // This path covers globs without a landing point.
                if (!level.isLoaded(bp)) { globs.remove(g); continue; }   // drop globs leaving loaded chunks
                // Cut this tick's step at the first solid block.
                BlockHitResult wall = level.clip(new ClipContext(from, g.pos,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                // Shortens this tick's travel to the wall hit, so the body sweep stops there too.
                boolean blocked = wall.getType() != HitResult.Type.MISS;
                Vec3 end = blocked ? wall.getLocation() : g.pos;
                List<LivingEntity> hit = swept(level, from, end, g.radius);
                if (!hit.isEmpty()) {
                    globs.remove(g);
                    // Splat right at the body, not a tick of motion early.
                    double first = 1.0;
                    // The earliest contact fraction among the swept bodies sets where the splat
                    // appears. Every body in the sweep is still hit, not only the first.
                    for (LivingEntity e : hit) first = Math.min(first, sweepT(from, end, e.getBoundingBox(), g.radius));
                    g.pos = from.lerp(end, first);
                    for (LivingEntity e : hit) globHit(level, g, e);
                } else if (blocked) {
                    // Wall hit: removed with an impact at the wall point.
                    globs.remove(g);
                    g.pos = end;
                    Vfx.impact(level, g.pos, palOf(g), 0.4);
                    Vfx.sparks(level, g.pos, palOf(g).glow(), 6, 0.25, 0.16);
                } else if (g.age >= g.life) {
                    // Out of life without hitting anything: fizzles into smoke.
                    globs.remove(g);
                    Vfx.smoke(level, g.pos, palOf(g).smoke(), 3, 0.3, 0.8);
                }
            } else if (g.age >= g.life) {
                // Landing globs ignore contact and walls and only resolve through bileLand at end
                // of life.
                globs.remove(g);
                bileLand(level, g.landing);
            }
        }
    }

    private void globHit(ServerLevel level, Glob g, LivingEntity e) {
        e.setInvulnerableTime(0);                                // hurt cooldown must not eat a barrage
        switch (g.kind) {
            case G_BILE -> { }                                   // bile globs land instead of hitting
            case G_WISP -> {
                // Gliding or airborne victims are stopped mid-air; horizontal speed is cut to 30%,
                // they are sent down at 1.4 and slowed.
                if (e.isFallFlying() || !e.onGround()) {
                    // knock fliers and jumpers down
                    e.stopFallFlying();
                    Vec3 v = e.getDeltaMovement();
                    e.setDeltaMovement(v.x * 0.3, -1.4, v.z * 0.3);
                    e.syncVelocity = true;
                    afflict(e, MobEffects.SLOWNESS, 40, 1);
                }
                if (deal(level, e, 10.0f, Vec3.ZERO, 0)) afflict(e, MobEffects.POISON, 40, 0);
                Vfx.impact(level, g.pos, WISP, 0.8);
            }
            case G_HEX -> {
                // The hex bonus in deal is checked before hexedUntil is set, so it applies only to
                // a target hexed earlier. Weakness, slowness and two rot stacks follow whether or
                // not the damage landed.
                deal(level, e, 8.0f, Vec3.ZERO, 0);
                afflict(e, MobEffects.WEAKNESS, 160, 0);
                afflict(e, MobEffects.SLOWNESS, 160, 0);
                rot(level, e, 2);
                // The hex lasts 160 ticks from now, and a later hex glob restarts it.
                hexedUntil.put(e.getUUID(), tickCount + 160);
                if (e instanceof ServerPlayer sp) markTarget(sp, 160);
                Vfx.nova(level, mid(e), HEX, 2.0);
                Vfx.runeCircle(level, onGround(level, e.position()), 1.6, HEX, 40, 0.08f, Vfx.Rune.GLYPH);
                Vfx.flare(level, e.getEyePosition(), HEX.glow(), 2.4, 8);
            }
            case G_MARSH -> {
                // 14 base with a 0.3 lift; poison and one rot stack on a landed hit.
                if (deal(level, e, 14.0f, Vec3.ZERO, 0.3)) {
                    afflict(e, MobEffects.POISON, 40, 0);
                    rot(level, e, 1);
                }
                Vfx.impact(level, g.pos, WISP, 1.0);
            }
            case G_RETCH -> {
                // Each retch shot poisons on a landed hit but adds no rot.
                if (deal(level, e, 12.0f, Vec3.ZERO, 0)) afflict(e, MobEffects.POISON, 60, 0);
                Vfx.impact(level, g.pos, TOX, 0.6);
                BossSounds.play(level, g.pos, "bolt.spore.impact", 1.6f, 1.0f);
            }
            default -> { }
        }
    }

    private void bileLand(ServerLevel level, Vec3 at) {
        // The 2.4 radius matches the warning circle drawn in spit.
        for (LivingEntity e : ringHit(level, at, 0, 2.4)) {
            if (deal(level, e, 16.0f, away(at, e).scale(0.5), 0.3)) {
                afflict(e, MobEffects.POISON, 80, 0);
                rot(level, e, 1);
            }
        }
        // Each landing leaves a poison pool, 2.2 across in early phases and 2.6 from phase 2.
        pool(level, at, phase() >= 2 ? 2.6 : 2.2, 120, 0);
        Vfx.explosion(level, at, TOX, 2.2);
    }

    private void pool(ServerLevel level, Vec3 at, double r, int ticks, int kind) {
        // Enraged pools last half again as long: 160 ticks becomes 240.
        int life = enraged() ? ticks * 3 / 2 : ticks;
        // At most 10 pools; the oldest is dropped silently to make room.
        if (pools.size() >= 10) pools.remove(0);
        pools.add(new Pool(at, r, kind, tickCount + life));
        Vfx.groundCrack(level, at, r, kind == 0 ? TOX : P);
    }

    /** Pools expire, show their effects, and hurt engaged players standing in them. */
    private void tickPools(ServerLevel level) {
        if (pools.isEmpty()) return;
        // Visuals every 20 ticks and damage every 10.
        boolean fx = tickCount % 20 == 0, sting = tickCount % 10 == 0;
        Iterator<Pool> it = pools.iterator();
        while (it.hasNext()) {
            Pool p = it.next();
            Vfx.Palette pal = p.kind == 0 ? TOX : P;
            // A pool that reached its end tick vanishes with a final puff and does no more damage.
            if (tickCount >= p.end) {
                Vfx.smoke(level, p.at, pal.smoke(), 6, p.r * 0.7, 1.2);
                it.remove();
                continue;
            }
            if (fx) {
                Vfx.aura(level, p.at, pal, p.r);
                Vfx.smoke(level, p.at, pal.smoke(), 3, p.r * 0.6, 1.0);
            }
            if (!sting) continue;
            for (ServerPlayer pl : engaged()) {
                // Standing in a pool means horizontally strictly inside its radius and no more
                // than 2 blocks above or below its center.
                if (flatDist(p.at, pl.position()) >= p.r || Math.abs(pl.getY() - p.at.y) > 2) continue;
                // Pool damage skips deal, so there is no hex bonus and no knockback.
                DamageSource src = damageSources().indirectMagic(this, this);
                if (p.kind == 0) {
                    pl.hurtServer(level, src, dmg(2.0f));
                    afflict(pl, MobEffects.POISON, 40, 0);
                    // Stings come every 10 ticks, so this rot lands on every fourth sting.
                    if (tickCount % 40 == 0) rot(level, pl, 1);      // long soaks still tick the rot
                } else {
                    // Black pools sting less and slow instead of poisoning.
                    pl.hurtServer(level, src, dmg(1.5f));
                    afflict(pl, MobEffects.SLOWNESS, 30, 1);
                }
            }
        }
    }

    // ── Grab and slam ────────────────────────────────────────────────────────

    private void grasp(ServerLevel level) {
        // Grab reach starts one block ahead of her feet and runs 9 blocks with a 1.0 half-width.
        Vec3 from = front(1.0, 0);
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : line(level, from, facing(), 9, 1.0)) {
            // The closest victim on the line by straight-line distance is the one grabbed.
            double d = e.distanceToSqr(this);
            if (d < bestD) { best = e; bestD = d; }
        }
        Vfx.claw(level, front(1.5, 2.6), getYRot(), 0, 7, P);
        if (best != null) {
            // The guard is broken with a 40-tick cooldown; the grab damage follows whether or not
            // the guard was up.
            guardBreak(level, best, 40);
            deal(level, best, 8.0f, Vec3.ZERO, 0);
            // Only a victim that survived the grab hit is held; grab damage restarts at 0 for this
            // hold.
            if (best.isAlive()) {
                grabbed = best;
                grabDamage = 0;
                Vfx.dashTrail(level, front(1.0, 2.6), mid(best), P);
            }
        }
    }

    /** Drags the held target to her hold point and poisons it; lets go if it slips away. */
    private void holdGrab(ServerLevel level, int tick) {
        LivingEntity e = grabbed;
        if (e == null) return;
        // Hold point 2.6 blocks ahead and 3.2 up, level with her hands.
        Vec3 holdAt = front(2.6, 3.2);
        // The 5-block leash from the hold point only applies after tick 18, so the first few ticks
        // can drag a victim in from range. Death, creative or spectator ends the hold at once.
        if (!e.isAlive() || (tick > 18 && e.position().distanceTo(holdAt) > 5)
                || (e instanceof Player pl && (pl.isCreative() || pl.isSpectator()))) {
            releaseGrab(level, false);
            return;
        }
        // Each tick the victim moves 55% of the way to the hold point, capped at 2 blocks: a
        // 6-block gap asks for 3.3 and gets 2.
        Vec3 v = holdAt.subtract(e.position()).scale(0.55);      // eased drag, never a snap
        if (v.lengthSqr() > 4.0) v = v.normalize().scale(2.0);
        e.setDeltaMovement(v);
        e.syncVelocity = true;
        e.fallDistance = 0;                                      // no fall damage from the carry
        // Every 10 ticks held, the victim is poisoned and gains one rot stack.
        if (tick % 10 == 0) { afflict(e, MobEffects.POISON, 40, 0); rot(level, e, 1); }
        if (tick % 4 == 0) Vfx.gather(level, holdAt, P, 1.0, 4);
    }

    /** Slams the held target down, or hits the ground in front if nothing is held. */
    private void graspSlam(ServerLevel level) {
        Vec3 g = onGround(level, front(3, 0));
        LivingEntity e = grabbed;
        // Cleared before the slam, so tickGrab and hurtServer no longer treat the victim as held.
        grabbed = null;
        if (e != null && e.isAlive()) {
            guardBreak(level, e, 40);
            // Driven straight down, so knockback adds only the horizontal shove.
            e.setDeltaMovement(0, -1.5, 0);
            e.syncVelocity = true;
            if (deal(level, e, 30.0f, facing().scale(1.2), 0)) {
                afflict(e, MobEffects.SLOWNESS, 40, 2);
                afflict(e, MobEffects.NAUSEA, 60, 0);
                rot(level, e, 2);
            }
        } else {
            // With no one held, the slam still hits anyone within 2.5 of the impact point for 14.
            for (LivingEntity v : ringHit(level, g, 0, 2.5)) deal(level, v, 14.0f, Vec3.ZERO, 0);
        }
        Vfx.heavyImpact(level, g, P, 1.2);
        Vfx.groundCrack(level, g, 2.5, P);
        Vfx.debris(level, g, Vfx.Debris.LEAF, P.glow(), 16, 0.4);
    }

    private void releaseGrab(ServerLevel level, boolean dropped) {
        LivingEntity e = grabbed;
        grabbed = null;
        // Only a drop, not a quiet release, throws a living victim off: half-strength outward and
        // 0.5 down.
        if (e == null || !dropped || !e.isAlive()) return;
        Vec3 a = away(position(), e).scale(0.5);
        e.setDeltaMovement(a.x, -0.5, a.z);
        e.syncVelocity = true;
        Vfx.impact(level, mid(e), P, 0.6);
        Vfx.debris(level, mid(e), Vfx.Debris.LEAF, P.glow(), 10, 0.3);
    }

    private void tickGrab(ServerLevel level) {
        BossAction cur = currentMove();
        // A victim left over from an interrupted or finished grasp is let go quietly.
        if (grabbed != null && (cur == null || !cur.anim().equals("hag_grasp"))) releaseGrab(level, false);
    }

    /** Counts live thralls and leeches within 32 blocks, at most once every 10 ticks. */
    private void countMinions(ServerLevel level) {
        // Throttled to one scan per 10 ticks; callers between scans read the stored counts.
        if (tickCount - minionCheck < 10) return;
        minionCheck = tickCount;
        int t = 0, l = 0;
        // Counts living RealmMobs within 32 blocks of her box by bossId; other ids are ignored.
        for (RealmMob m : level.getEntitiesOfClass(RealmMob.class, getBoundingBox().inflate(32),
                LivingEntity::isAlive)) {
            if (m.bossId().equals("bog_thrall")) t++;
            else if (m.bossId().equals("bog_leech")) l++;
        }
        thralls = t;
        leeches = l;
    }

    private int thrallCount() {
        // Refreshes through the throttle when the level is a server level, otherwise returns the
        // last count.
        if (level() instanceof ServerLevel level) countMinions(level);
        return thralls;
    }

    // ── Lifecycle hooks ──────────────────────────────────────────────────────

    @Override public float defense() { return 0.42f; }

    @Override public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        // While submerged, only damage tagged to bypass invulnerability gets through; false tells
        // the attacker the hit failed.
        if (submerged && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;   // under the tide
        // count shield loss as well as health loss
        float before = getHealth() + shield();
        // The ward is sampled before the hit, so the blow that breaks it still reflects.
        boolean wardUp = warded();
        if (!super.hurtServer(world, source, amount)) return false;
        if (grabbed != null) {
            // Loss counts health and shield together: a 30-point hit that takes 20 shield and 10
            // health adds 30.
            grabDamage += Math.max(0, before - getHealth() - shield());
            // Once the total reaches 5% of max health, the victim is dropped.
            if (grabDamage >= getMaxHealth() * 0.05f) releaseGrab(world, true);
        }
        // reflect onto melee attackers while warded; thorns damage is excluded so it cannot recurse
        if (wardUp && !source.is(DamageTypes.THORNS) && source.getEntity() instanceof LivingEntity att
                && source.getDirectEntity() == att && att != this && att.isAlive()
                && att.distanceToSqr(this) < 36) {
            // Reflection needs the attacker to be the direct source, so projectile hits do not
            // reflect, and needs it within 6 blocks (36 squared). Thorns damage is itself
            // excluded.
            att.hurtServer(world, damageSources().thorns(this), dmg(4.0f));
            afflict(att, MobEffects.POISON, 40, 0);
            Vfx.sparks(world, att.getEyePosition(), P.glow(), 6, 0.3, 0.18);
        }
        return true;
    }

    @Override
    public void die(DamageSource damageSource) {
        super.die(damageSource);
        // Projectiles, pools, rot, hex and any hold are dropped with her.
        if (level() instanceof ServerLevel level) clearFight(level);
    }

    private void clearFight(ServerLevel level) {
        // A quiet release, so the victim is not thrown.
        releaseGrab(level, false);
        globs.clear();
        pools.clear();
        rotStacks.clear();
        hexedUntil.clear();
        submerged = false;
        pouncing = false;
    }

    // ── Phase beats ──────────────────────────────────────────────────────────

    @Override
    protected void onPhaseChange(ServerLevel level, int phase) {
        // A phase change throws off any held victim and ends a dive or pounce in progress.
        releaseGrab(level, true);
        submerged = false;
        pouncing = false;
    }

    @Override
    protected void phaseBurst(ServerLevel level, int phase) {
        // The new form syncs to clients and switches the additive loop.
        entityData.set(FORM, Math.min(3, phase));
        Vec3 c = onGround(level, position());
        // Every phase burst hits within 7 blocks for 12 with a 1.6 shove and 0.5 lift.
        for (LivingEntity e : ringHit(level, c, 0, 7))
            deal(level, e, 12.0f, away(c, e).scale(1.6), 0.5);
        BossFx.knockback(level, this, c, 9, 1.2);
        Vfx.nova(level, position().add(0, 2, 0), TOX, 9);
        Vfx.heavyImpact(level, c, P, 1.5);
        Vfx.shake(level, c, 40, 1.0, 20);
        if (phase == 1) {
            Vec3 hump = position().add(0, 3.4, 0);
            Vfx.shards(level, hump, 0x4E3E2E, 24, 0.6);
            Vfx.debris(level, hump, Vfx.Debris.LEAF, P.glow(), 24, 0.5);
            BossFx.burst(level, hump, ROOTS, 60, 1.2, 0.3);
            // On reaching phase 1, four poison pools appear 4 to 9 blocks around her once schedule
            // runs with 20.
            for (int k = 0; k < 4; k++) {
                Vec3 s = BossFx.around(level, this, position(), 4, 9);
                Vfx.telegraphCircle(level, s, 2.2, 20, TOX);
                schedule(20, () -> { if (isAlive()) pool(level, s, 2.2, 160, 0); });
            }
        } else if (phase == 2) {
            Vfx.explosion(level, maw(), TOX, 3.0);
            Vfx.streaks(level, vineRoot(), UP, P, 16);
            Vfx.groundCrack(level, c, 10, P);
            // Phase 2 opens with black water and two thralls.
            blackWater(level);
            BossFx.summonMinions(level, this, RealmMobs.type("bog_thrall"), 2, 6, null, s -> { });
            tideTimer = 100;        // next black tide comes sooner
        } else if (phase >= 3) {
            Vfx.pillar(level, position(), WISP, 10, 1.4);
            Vfx.runeCircle(level, c, 12, HEX, 60, 0.05f, Vfx.Rune.GLYPH);
            Vfx.radialFlash(level, position(), 40, WISP.glow(), 0.6f);
            Vfx.glint(level, maw(), TOX.core(), 2.5);
            // The first marsh wisps come after 60 instead of the usual 160.
            wispTimer = 60;
        }
    }

    @Override
    protected void onStagger(ServerLevel level) {
        // A stagger throws off any held victim.
        releaseGrab(level, true);
        // Stagger effects build with form, like lookFx.
        int f = entityData.get(FORM);
        if (f >= 1) {
            Vec3 sacs = side(0, -0.4, 3.4);
            Vfx.debris(level, sacs, Vfx.Debris.LEAF, TOX.glow(), 16, 0.4);
            Vfx.smoke(level, sacs, TOX.smoke(), 6, 1.0, 1.4);
        }
        if (f >= 2) Vfx.glint(level, maw(), TOX.core(), 2.0);
    }

    @Override
    protected void onEnrage(ServerLevel level) {
        Vfx.auraRing(level, position(), WISP, 3.5);
        Vfx.nova(level, position().add(0, 2, 0), WISP, 6);
        Vfx.flare(level, eyes(), WISP.glow(), 3.0, 12);
    }

    @Override
    protected void desperation(ServerLevel level) {
        BossAction cur = currentMove();
        // During a phase transition the last drowning is deferred until it ends: with length 60 at
        // action tick 20, schedule gets 41. It is never less than 1.
        if (cur != null && cur.anim().startsWith("phase_")) {
            // wait for the phase transition to finish
            schedule(Math.max(1, cur.length() - actionTick() + 1), () -> drown(level));
        } else {
            drown(level);
        }
    }

    private void drown(ServerLevel level) {
        if (!isAlive()) return;
        // Forces the otherwise unselectable finale.
        forceAction(level, "the_last_drowning");
        Vfx.impactFrame(level, position(), 40, TOX.glow(), 0.7f);
        voice(level, "enrage", 4);
    }

    // ── Intro + death FX ─────────────────────────────────────────────────────

    @Override
    protected void onIntroTick(ServerLevel level, int ticksLeft) {
        // t rises as ticksLeft falls, so the beats at 1, 16, 24, 44, 92 and 104 are counted from
        // the start of the intro.
        int t = introTicks() - ticksLeft;
        if (t == 1) {
            Vec3 c = onGround(level, position());
            Vfx.runeCircle(level, c, 8, HEX, 140, 0.03f, Vfx.Rune.GLYPH);
            Vfx.groundCrack(level, c, 5, P);
        }
        // Swamp bubbling every third tick for the whole intro.
        if (t % 3 == 0) {   // the swamp boils up around her feet
            level.sendParticles(MUD, getX(), getY() + 0.3, getZ(), 10, 1.25, 0.2, 1.25, 0.08);
            level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.3, getZ(), 20, 1.25, 0.2, 1.25, 0.2);
            level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + 0.2, getZ(), 8, 1.25, 0.1, 1.25, 0.02);
        }
        if (t == 16) {
            Vfx.debris(level, position().add(0, 0.6, 0), Vfx.Debris.LEAF, P.glow(), 16, 0.4);
            Vfx.smoke(level, position(), P.smoke(), 6, 1.6, 1.6);
        }
        // Tick 24 plants the right hand, tick 44 the left.
        if (t == 24 || t == 44) {   // splayed hands
            Vec3 hand = side(t == 24 ? 1.4 : -1.4, 1.2, 0.3);
            Vfx.impact(level, hand, P, 0.8);
            level.sendParticles(MUD, hand.x, hand.y, hand.z, 20, 0.4, 0.2, 0.4, 0.15);
        }
        if (t >= 44 && t <= 80 && t % 6 == 2)
            Vfx.smoke(level, position(), P.smoke(), 6, 2.5, 2.0);
        if (t == 92) {              // the eyes light
            Vfx.flare(level, eyes(), P.glow(), 2.4, 10);
            Vfx.glint(level, eyes(), P.core(), 1.5);
        }
        // The intro ends with a knockback burst that clears the arena around her.
        if (t == 104) {
            Vfx.nova(level, position().add(0, 2, 0), P, 10);
            BossFx.knockback(level, this, position(), 8, 1.2);
            Vfx.radialFlash(level, position(), 30, P.glow(), 0.5f);
            Vfx.shake(level, position(), 30, 0.9, 20);
            Vfx.wisps(level, position().add(0, 3.0, 0), TOX, 8, 3.0, 40);
        }
    }

    @Override
    protected void onDeathTick(ServerLevel level, int tick) {
        // Death beats: maw sparks to tick 24, vine smoke to 48, lanterns at 48, eyes at 66,
        // falling leaves from 84 and sinking from 104 to 146.
        if (tick <= 24) {
            if (tick % 3 == 0) Vfx.sparks(level, maw(), TOX.core(), 6, 0.3, 0.2);
            if (tick % 6 == 0) Vfx.glint(level, maw(), TOX.core(), 1.2);
        }
        if (tick >= 24 && tick <= 48 && tick % 4 == 0) {
            Vfx.smoke(level, vineRoot(), 0x2A2A1A, 3, 1.0, 1.2);
        }
        if (tick == 48)
            for (boolean left : new boolean[] { true, false }) {
                Vfx.flare(level, lantern(left), WISP.glow(), 1.6, 8);
                Vfx.embers(level, lantern(left), WISP.core(), 6, 0.5);
            }
        if (tick == 66) Vfx.flare(level, eyes(), P.glow(), 1.2, 6);
        if (tick >= 84 && tick <= 104 && tick % 5 == 4) {
            Vfx.debris(level, position().add(0, 3.0, 0), Vfx.Debris.LEAF, P.glow(), 10, 0.3);
            Vfx.smoke(level, position().add(0, 2.5, 0), P.smoke(), 3, 1.2, 1.4);
        }
        // Mud and splash every third tick while she sinks.
        if (tick >= 104 && tick <= 146 && tick % 3 == 2) {   // the sinking
            level.sendParticles(MUD, getX(), getY() + 0.3, getZ(), 10, 1.2, 0.2, 1.2, 0.08);
            level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.3, getZ(), 16, 1.2, 0.2, 1.2, 0.2);
        }
        if (tick == 120) Vfx.groundCrack(level, onGround(level, position()), 4, P);
        if (tick == 144) {
            Vfx.pillar(level, position(), TOX, 8, 1.4);
            Vfx.nova(level, position(), TOX, 6);
        }
    }

    // ── Sounds ───────────────────────────────────────────────────────────────

    @Override protected SoundEvent roarSound() { return SOUNDS.roar(); }
    /**
     * Ambient, hurt and death sounds come from the same "bogrot" set.
     */
    @Override protected SoundEvent getAmbientSound() { return SOUNDS.ambient(); }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SOUNDS.hurt(); }
    @Override protected SoundEvent getDeathSound() { return SOUNDS.death(); }
}
