/*
 * Defines a hovering duelist boss on top of MysticalBoss. The base-class overrides set its stats,
 * and defineActions registers named BossAction builders whose start, tick, hit and end lambdas
 * call the private move bodies below. Those lambdas hand data through shared scratch fields such
 * as spots, moveCenter, lineFrom and waves, so a move's start or tick fills what its hit later
 * reads. customServerAiStep runs each server tick after the base step and drives the guard timers,
 * queued last bloom, thorn patches, moonfall timer and thorn cage. hurtServer gates incoming
 * damage, and hazardEpoch lets clearHazards cancel strikes already handed to schedule.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Lirael, a hovering fae duelist boss. Her move list grows with each phase:
 * court moves from the start, briar moves from phase 1, moon moves from phase 2
 * and hunt moves from phase 3, backed by lingering thorn patches, a moonfall
 * timer and a shrinking thorn cage.
 */
public class LiraelBoss extends MysticalBoss {

    /**
     * Sound set keyed by the same id passed to the constructor; the four sound overrides at the
     * end read from it.
     */
    private static final BossSounds SOUNDS = BossSounds.of("lirael");

    public static final float WIDTH = 1.2f;
    public static final float HEIGHT = 3.4f;
    /** She is not immune to fire. */
    public static final boolean FIRE_IMMUNE = false;

    // ---------- palette ----------
    private static final Vfx.Palette FAE = Vfx.Palette.FAE;
    /**
     * Palettes handed to Vfx calls: MOON marks the moon moves, THORN the briar hazards and cage,
     * ECLIPSE the eclipse ultimate and phase-3 ambience.
     */
    private static final Vfx.Palette MOON = new Vfx.Palette(0xFFFFFF, 0xB8CCFF, 0x6070A0);
    /**
     * Adding leaf debris to the palette means every Vfx effect drawn with THORN can also scatter
     * leaves.
     */
    private static final Vfx.Palette THORN =
        new Vfx.Palette(0xFFE4EC, 0xD8285A, 0x26341E).withDebris(Vfx.Debris.LEAF);
    /**
     * Petal debris is added the same way for the eclipse visuals.
     */
    private static final Vfx.Palette ECLIPSE =
        new Vfx.Palette(0xF4E8FF, 0x9A5CFF, 0x120A1E).withDebris(Vfx.Debris.PETAL);

    /**
     * Plain packed colours for Vfx calls that take an int instead of a palette, such as debris,
     * shards, sparks and embers.
     */
    private static final int PETAL = 0xFF7EC4, LEAF = 0x5A9A48, PINK = 0xFFB8E0, CRIMSON = 0xD8285A;

    // ---------- state ----------
    private boolean vanished;           // glamour ambush: invisible and immune
    /**
     * Set to 5 on tick 5 of fae_step and counted down once per server tick in customServerAiStep;
     * hurtServer refuses damage while it is above zero. Phase change, stagger, and fae_step ending
     * with index -2 all reset it to 0.
     */
    private int stepGuard;              // while >0 she takes no damage
    /**
     * Ticks left on the rosebud ward visuals; set to 200 to match the ward's shield duration and
     * zeroed early by tickWardFx once warded() turns false.
     */
    private int wardFx;                 // rosebud ward vfx tail
    /**
     * Last tick's dodging() value, kept so tickDodgeFlair reacts only on the tick a dodge begins.
     */
    private boolean wasDodging;
    // where the current dodge started, so the trail can be drawn once it settles
    private Vec3 dodgeFrom = Vec3.ZERO;
    /**
     * Countdown to drawing the dodge trail; the trail is drawn on the tick it reaches 0.
     */
    private int dodgeTrail;

    /**
     * Lingering thorn patches; addPatch keeps at most six, tickPatches ages and applies them, and
     * clearHazards empties the list.
     */
    private final List<Patch> patches = new ArrayList<>();
    /**
     * Ticks until the next ambient moonfall column. It starts at 140, is set to 100 on entering
     * phase 2, and is refilled by tickMoonfall after each strike.
     */
    private int moonfallTimer = 140;

    /**
     * Centre of the phase-3 thorn cage; null until phase 3 and cleared again by clearHazards.
     */
    private @Nullable Vec3 cageCenter;
    /**
     * Current cage radius. raiseCage resets it to 22 and tickCage shrinks it by 0.005 a tick to a
     * floor of 13, which takes (22 - 13) / 0.005 = 1800 ticks.
     */
    private double cageRadius = 22;
    /**
     * Angle offset in radians that cageFx advances on each redraw, so the cage pillars turn.
     */
    private double cageSpin;
    /**
     * cageUp means the cage is active. cagePending holds tickCage back from raising it on its own
     * between onPhaseChange picking a centre and phaseBurst calling raiseCage.
     */
    private boolean cageUp;
    private boolean cagePending;
    // Bumped whenever every hazard is cleared at once. A delayed strike queued before
    // the wipe checks it and bails out.
    private int hazardEpoch;
    // Ticks with nobody engaged; hazards are cleared once it reaches 200.
    private int emptyTicks;

    // ---------- last bloom ----------
    private boolean bloomPending;
    /**
     * True only from sealBud until the bloom fires or the seal shield breaks; bloom() does nothing
     * unless this is set.
     */
    private boolean bloomArmed;
    /**
     * Move tick at which bloomTick draws the next heartbeat pulse.
     */
    private int nextBeat;

    /**
     * Ticks left to ease her down after a stagger; onStagger sets it to 24.
     */
    private int staggerDrop;               // ticks left to settle her down after a stagger

    // move scratch
    private @Nullable Vec3 moveCenter;
    /**
     * Ground points shared between a move's start or tick and its hit. grasping_briars,
     * garden_of_thorns and moonfall each clear it before refilling, and moonfall's hit indexes it
     * by hit number.
     */
    private final List<Vec3> spots = new ArrayList<>();
    /**
     * One list of strike points per eclipse wave; list n belongs to hit n, so eclipseWave adds a
     * list even when it is empty.
     */
    private final List<List<Vec3>> waves = new ArrayList<>();
    /**
     * Eclipse safe spots that totality checks; cleared when the move ends and by clearHazards.
     */
    private final List<Vec3> sanctuaries = new ArrayList<>();
    /**
     * Decoy ambush spots, with trueSpot holding the real one; both are filled by vanish and
     * emptied when glamour_ambush ends.
     */
    private final List<Vec3> decoys = new ArrayList<>();
    private @Nullable Vec3 trueSpot;
    /**
     * Landing point of the current wild_hunt leap. While it is null the dive is skipped and
     * huntStrike returns early.
     */
    private @Nullable Vec3 huntLand;
    /**
     * Charm victim fixed on tick 3 of bewitching_charm, so gaze judges that same entity even if
     * the target changes; gaze and the move's end both clear it.
     */
    private @Nullable LivingEntity charmVictim;
    /**
     * Ground line used by strangling_briar's lance and the crescent_waltz finisher; a null
     * lineFrom means no line is set and the line part is skipped.
     */
    private @Nullable Vec3 lineFrom;
    private Vec3 lineDir = Vec3.ZERO;
    private double lineLen;
    /**
     * Her yaw when the moonbeam began; the sweep is centred on it.
     */
    private float beamYaw0;
    /**
     * Sweep direction, +1 or -1; flipped at each moonbeam start so successive beams sweep opposite
     * ways.
     */
    private int beamDir = 1;
    /**
     * Downward pitch of the beam in degrees (positive pitch points down in directionFromRotation);
     * 9 is the default with no target.
     */
    private float beamPitch = 9f;
    /**
     * sweepBeam runs only while this is set; the move's end, onPhaseChange and onStagger clear it
     * so an interrupted beam stops turning her.
     */
    private boolean beaming;
    // last beam hit tick per entity id, so the sweep hits each victim repeatedly but spaced out
    private final Map<Integer, Integer> beamHits = new HashMap<>();
    /**
     * Last thorns retaliation tick per attacker id, used to throttle retaliation and pruned inside
     * thorns().
     */
    private final Map<Integer, Integer> thornsHit = new HashMap<>();

    /**
     * One hold animation per phase 0 to 3, filled in registerControllers and picked each frame by
     * the additive look controller.
     */
    private final RawAnimation[] looks = new RawAnimation[4];

    public static AttributeSupplier.Builder attributes() {
        return bossAttributes(840, 10.0, 0.30, 10.0);
    }

    public LiraelBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level, "lirael", BossEvent.BossBarColor.PINK);
    }

    @Override protected boolean v2() { return true; }
    @Override public float defense() { return 0.42f; }
    @Override public int bossLevel() { return 62; }
    /**
     * Poise scales with max health, so it stays at a tenth of whatever max health the attributes
     * give her.
     */
    @Override public float poiseMax() { return getMaxHealth() * 0.10f; }
    @Override public int enrageTicks() { return 7200; }
    @Override protected double runSpeed() { return 1.6; }
    @Override protected boolean canDodge() { return true; }
    @Override protected boolean preferBlink() { return true; }
    @Override protected boolean hovers() { return true; }
    @Override protected double hoverHeight() { return 1.6; }
    /**
     * Phase is capped at 3, so her preferred fighting range shrinks as phases advance: for example
     * 7.5 blocks in phase 0 and 5.5 from phase 3 on.
     */
    @Override protected double preferredDistance() {
        return switch (Math.min(3, phase())) {
            case 0 -> 7.5;
            case 1 -> 7.0;
            case 2 -> 6.5;
            default -> 5.5;
        };
    }
    /**
     * Three descending health fractions; the rest of the class handles phases 0 through 3.
     */
    @Override protected float[] phaseThresholds() { return new float[]{ 0.75f, 0.5f, 0.25f }; }
    @Override public int introTicks() { return 140; }
    @Override public int deathTicks() { return 140; }
    /**
     * immune() follows vanished, and hurtServer also refuses non-bypassing damage while vanished.
     */
    @Override protected boolean immune() { return vanished; }

    // ---------- frame helpers ----------

    /** Horizontal forward of her body. */
    private Vec3 fwd() {
        // Pitch 0 gives a unit vector with no vertical part, so it can be scaled directly along
        // the ground.
        return Vec3.directionFromRotation(0, getYRot());
    }

    /** body-frame coords: right / up / forward (feet level). */
    private Vec3 local(double right, double up, double forward) {
        // f is her forward and r, at yaw + 90, her right; both are horizontal unit vectors, while
        // up is added to her feet height unrotated. For example local(0, 2.3, 0) is always 2.3
        // blocks above her feet whatever her facing.
        Vec3 f = fwd();
        Vec3 r = Vec3.directionFromRotation(0, getYRot() + 90);
        return new Vec3(getX() + f.x * forward + r.x * right, getY() + up,
            getZ() + f.z * forward + r.z * right);
    }

    /** rapier tip, resting along her right side */
    private Vec3 tip() {
        // The named body points below are fixed body-frame offsets through local(), so they turn
        // with her yaw; the thrust tip sits 4.1 blocks ahead at 1.9 high.
        return local(0.20, 3.75, 0.63);
    }

    /** the thrusting point, fully forward along the held blade */
    private Vec3 thrustTip() {
        return local(0, 1.9, 4.1);
    }

    /** where the moonbeam starts */
    private Vec3 beamFrom() {
        return local(-0.17, 1.82, 2.82);
    }

    private Vec3 chest() {
        return local(0, 2.3, 0);
    }

    /** the gaze point */
    private Vec3 eyes() {
        return local(0, 3.13, 0);
    }

    /** above her head */
    private Vec3 crown() {
        return local(0, 3.9, 0);
    }

    private Vec3 waist() {
        return local(0, 1.75, 0);
    }

    /** the brooch that seals the bloom */
    private Vec3 brooch() {
        return local(0, 2.28, 0.17);
    }

    /** the ground under her, or her position if none is found */
    private Vec3 feet(ServerLevel level) {
        // The scan starts half a block above her position and checks 9 blocks downward, enough to
        // find the floor under her 1.6-block hover.
        Vec3 g = groundBelow(level, getX(), getY() + 0.5, getZ(), 8);
        return g != null ? g : position();
    }

    /** Topmost solid - or fluid - surface below (x, y), or null. */
    private static @Nullable Vec3 groundBelow(ServerLevel level, double x, double y, double z, int depth) {
        // Checks depth + 1 blocks from the block holding (x, y, z) downward. A block with a
        // collision shape returns the top of that shape, for example a half-height block at y 64
        // gives 64.5. The shape is tested before fluid, so a fluid-filled block that also has a
        // shape uses the shape's top; a plain fluid block gives y + 0.9.
        BlockPos.MutableBlockPos p = BlockPos.containing(x, y, z).mutable();
        for (int i = 0; i <= depth; i++) {
            BlockState s = level.getBlockState(p);
            VoxelShape shape = s.getCollisionShape(level, p);
            if (!shape.isEmpty()) {
                return new Vec3(x, p.getY() + shape.max(Direction.Axis.Y), z);
            }
            if (!s.getFluidState().isEmpty()) {
                return new Vec3(x, p.getY() + 0.9, z);
            }
            // One block down per pass; null is returned once depth + 1 blocks have been checked
            // without a hit.
            p.move(0, -1, 0);
        }
        return null;
    }

    /** A spot pinned to the ground below it. */
    private Vec3 spotGround(ServerLevel level, Vec3 p) {
        // Searches from one block above p through 11 blocks, then tries BossFx.ground, and keeps p
        // unchanged if both find nothing.
        Vec3 g = groundBelow(level, p.x, p.y + 1, p.z, 10);
        if (g == null) g = BossFx.ground(level, p.x, p.y, p.z);
        return g != null ? g : p;
    }

    /** the ground at an angle and radius around a centre */
    private Vec3 ringPoint(ServerLevel level, Vec3 c, double radius, double angle) {
        // The angle is in radians, measured from +x toward +z around the centre.
        double x = c.x + Math.cos(angle) * radius;
        double z = c.z + Math.sin(angle) * radius;
        // Searching from 4 above the centre over 13 blocks covers ground from c.y + 4 down to c.y
        // - 8; otherwise the point keeps the centre's height.
        Vec3 g = groundBelow(level, x, c.y + 4, z, 12);
        return g != null ? g : new Vec3(x, c.y, z);
    }

    private float yawTo(double x, double z) {
        // Converts a ground direction to Minecraft yaw, where yaw 0 faces +z: a point straight
        // along +z gives atan2(1, 0) = 90 degrees, minus 90 = 0.
        return (float) (Mth.atan2(z - getZ(), x - getX()) * 180.0 / Mth.PI) - 90f;
    }

    private static float yawOf(Vec3 dir) {
        return (float) (Mth.atan2(dir.z, dir.x) * 180.0 / Mth.PI) - 90f;
    }

    // ---------- shared physics ----------

    private static double flat(LivingEntity e, Vec3 c) {
        // Horizontal distance only; height is handled separately by callers.
        double dx = e.getX() - c.x, dz = e.getZ() - c.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * The ring is half-open, r0 <= h < r1, so neighbouring bands such as 0 to 6.5 and 6.5 to 12.5
     * in bloomRing never both catch the same entity.
     */
    private static boolean inBand(Vec3 c, LivingEntity e, double r0, double r1, double dy) {
        double h = flat(e, c);
        return h >= r0 && h < r1 && Math.abs(e.getY() - c.y) <= dy;
    }

    /** Living targets in a forward cone. */
    private List<LivingEntity> cone(ServerLevel level, double range, float halfAngle) {
        // Candidates come from a box padded by 5 blocks, then get exact filters. Horizontal reach
        // is extended by half the victim's width, and height must lie between 5 below her feet and
        // the top of her hitbox. The angle test is skipped within 1 block so point-blank targets
        // always count. A half angle of 180 accepts every direction, which briar_lash uses as a
        // full circle.
        List<LivingEntity> out = new ArrayList<>();
        Vec3 f = fwd();
        for (LivingEntity e : BossFx.victims(level, this, position(), range + 5)) {
            double dx = e.getX() - getX(), dz = e.getZ() - getZ();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h > range + e.getBbWidth() * 0.5) continue;
            if (e.getY() < getY() - 5 || e.getY() > getY() + getBbHeight()) continue;
            // The angle comes from acos of the dot product between her forward and the unit
            // offset; the clamp guards acos against rounding just outside -1..1. An entity 45
            // degrees off her facing passes a 70-degree half angle but not a 28-degree one.
            if (h > 1 && Math.toDegrees(Math.acos(Mth.clamp((f.x * dx + f.z * dz) / h, -1, 1)))
                > halfAngle) continue;
            out.add(e);
        }
        return out;
    }

    /** Physical hit on a forward cone: impact + knockback. Returns who was struck. */
    private List<LivingEntity> strike(ServerLevel level, double range, float halfAngle,
                                      float base, double push, Vfx.Palette p) {
        // Knockback and impact visuals go only to entities whose hurtServer returned true, and
        // only those are returned, so callers can add effects just to real hits.
        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity e : cone(level, range, halfAngle)) {
            if (phys(level, e, base)) {
                hit.add(e);
                Vfx.impact(level, e.position().add(0, e.getBbHeight() * 0.5, 0), p, 0.7);
                Vec3 away = new Vec3(e.getX() - getX(), 0, e.getZ() - getZ());
                // Falls back to her forward when the victim stands on her exact position, where
                // normalize would have no direction.
                away = away.lengthSqr() < 1.0e-4 ? fwd() : away.normalize();
                // The lift grows with the push: push 0.9 gives 0.25 + 0.135 = 0.385 upward.
                e.push(away.x * push, 0.25 + push * 0.15, away.z * push);
                // Flags the new velocity to be sent to the victim's client.
                e.syncVelocity = true;
            }
        }
        return hit;
    }

    /** Living targets inside a disc around a point, within a vertical tolerance. */
    private List<LivingEntity> around(ServerLevel level, Vec3 c, double r, double dy) {
        List<LivingEntity> out = new ArrayList<>();
        // The query radius r + dy + 1 is only a loose box; inBand does the exact disc and height
        // test, widening r by half the victim's width.
        for (LivingEntity e : BossFx.victims(level, this, c, r + dy + 1)) {
            if (inBand(c, e, 0, r + e.getBbWidth() * 0.5, dy)) out.add(e);
        }
        return out;
    }

    /** Living targets inside a pillar standing on a point. */
    private List<LivingEntity> column(ServerLevel level, Vec3 pt, double r, double height) {
        List<LivingEntity> out = new ArrayList<>();
        // The query is centred at mid-height so a tall pillar still finds everything along it.
        // Victims count from half a block below the base up to the full height.
        for (LivingEntity e : BossFx.victims(level, this, pt.add(0, height * 0.5, 0), height * 0.5 + r + 2)) {
            double dy = e.getY() - pt.y;
            if (flat(e, pt) <= r + e.getBbWidth() * 0.5 && dy >= -0.5 && dy <= height) out.add(e);
        }
        return out;
    }

    /** The shared magic hit, scaled through dmg(). */
    private boolean magic(ServerLevel level, LivingEntity e, float base) {
        // Damage comes through indirectMagic with her as both source entities and is scaled by
        // dmg(); the boolean says whether it landed and gates follow-up effects in callers.
        return e.hurtServer(level, damageSources().indirectMagic(this, this), dmg(base));
    }

    private boolean phys(ServerLevel level, LivingEntity e, float base) {
        // Melee-type counterpart of magic(), also scaled by dmg().
        return e.hurtServer(level, damageSources().mobAttack(this), dmg(base));
    }

    private void effect(LivingEntity e, Holder<MobEffect> effect, int ticks, int amp) {
        // She is passed as the effect source.
        e.addEffect(new MobEffectInstance(effect, ticks, amp), this);
    }

    /** Guard break: drops a raised shield, puts it on cooldown, shows a shatter. */
    private void guardBreak(ServerLevel level, LivingEntity e, int ticks) {
        // Does nothing to an entity that is not blocking.
        if (!e.isBlocking()) return;
        // The raised item is read before stopUsingItem so the cooldown goes on that item; only
        // players get a cooldown, other blockers just lower it.
        ItemStack s = e.getUseItem();
        e.stopUsingItem();
        if (e instanceof Player p && !s.isEmpty()) {
            p.getCooldowns().addCooldown(s, ticks);
        }
        // The shatter is drawn half a block in front of the victim's eyes and 0.4 lower, roughly
        // where a raised shield sits.
        Vec3 at = e.getEyePosition().add(e.getViewVector(1).scale(0.5)).add(0, -0.4, 0);
        Vfx.shards(level, at, PINK, 14, 0.45);
        Vfx.glint(level, at, 0xFFFFFF, 1.4);
    }

    /** Ease her height toward her target's for a melee window. */
    private void duelHeight(@Nullable LivingEntity t) {
        if (t == null) return;
        Vec3 v = getDeltaMovement();
        // Vertical speed is 0.35 of the height gap to 0.1 above the target, clamped to
        // -0.35..0.25, and horizontal speed is kept. Hovering 2 blocks above: (-1.9) * 0.35 =
        // -0.665, clamped to -0.35.
        setDeltaMovement(v.x, Mth.clamp((t.getY() + 0.1 - getY()) * 0.35, -0.35, 0.25), v.z);
    }

    private void petals(ServerLevel level, Vec3 at, int count, double speed) {
        Vfx.debris(level, at, Vfx.Debris.PETAL, PETAL, count, speed);
    }

    private void leaves(ServerLevel level, Vec3 at, int count, double speed) {
        Vfx.debris(level, at, Vfx.Debris.LEAF, LEAF, count, speed);
    }

    /** Her living court minions nearby. */
    private List<RealmMob> myMinions(ServerLevel level, double r) {
        // Counts every living RealmMob with either court id inside her inflated box, not only ones
        // she spawned herself.
        return level.getEntitiesOfClass(RealmMob.class, getBoundingBox().inflate(r),
            m -> m.isAlive() && (m.bossId().equals("thorn_sprite") || m.bossId().equals("briar_knight")));
    }

    /** Spawn her court around herself, capped at eight minions nearby; knights first. */
    private void summonCourt(ServerLevel level, int sprites, int knights, boolean glyphs) {
        // Room is 8 minus the court already within 32 blocks; knights take room first and sprites
        // get what is left. With 5 nearby and a request for 4 sprites and 2 knights: room 3,
        // knights 2, sprites 1.
        int room = Math.max(0, 8 - myMinions(level, 32).size());
        int k = Math.min(knights, room);
        int s = Math.min(sprites, room - k);
        // Read once so every knight of this summon gets Strength from phase 2 on.
        boolean strong = phase() >= 2;
        EntityType<RealmMob> knight = RealmMobs.type("briar_knight");
        // A null entity type skips that kind of minion entirely.
        if (k > 0 && knight != null) {
            BossFx.summonMinions(level, this, knight, k, 5.0,
                null,
                m -> {
                    m.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 6000, 0), this);
                    if (strong) m.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 6000, 0), this);
                    if (glyphs) Vfx.runeCircle(level, m.position(), 1.2, FAE, 30, 0.05f, Vfx.Rune.GLYPH);
                });
        }
        EntityType<RealmMob> sprite = RealmMobs.type("thorn_sprite");
        if (s > 0 && sprite != null) {
            BossFx.summonMinions(level, this, sprite, s, 4.0,
                null,
                m -> {
                    m.addEffect(new MobEffectInstance(MobEffects.SPEED, 6000, 0), this);
                    if (glyphs) Vfx.runeCircle(level, m.position(), 1.2, FAE, 30, 0.05f, Vfx.Rune.GLYPH);
                });
        }
    }

    // ---------- the moves ----------

    @Override
    protected void defineActions(List<BossAction> out) {
        // All four move groups are registered together; per-move phase and maxPhase settings
        // decide which are usable, so waltz_cut and petal_gale drop out after phase 1.
        courtMoves(out);
        briarMoves(out);
        moonMoves(out);
        huntMoves(out);
    }

    // -------- the court moves --------

    private void courtMoves(List<BossAction> out) {
        // rapier thrust with a forward lunge; from phase 3 it also fires a short thorn bolt
        out.add(BossAction.of("thornsong_thrust", 1.10, 0.5)
            .range(2, 9).cooldown(70).weight(14).tags("melee gap_closer")
            .telegraph(0.10, 0.5).advance(0.30, 0.50, 0.75)
            .combo("waltz_cut", 0.35f).combo("crescent_waltz", 0.35f).combo("courtly_feint", 0.20f)
            .utility((b, t, c) -> (c.kitingTicks > 40 ? 1.5f : 1.0f) * (c.dist > 6 ? 1.3f : 1.0f))
            .tick((b, l, t, k) -> {
                // Matches height to the target during the lunge window, then draws the line tell
                // and tip glint on tick 2.
                if (k <= 10) duelHeight(t);
                if (k == 2) {
                    Vfx.telegraphLine(l, feet(l), fwd(), 7.5, 1.6, 8, FAE);
                    Vfx.glint(l, tip(), FAE.core(), 0.8);
                }
            })
            .hit((b, l, t, i) -> {
                // A narrow 28-degree cone reaching 4.4 blocks.
                strike(l, 4.4, 28, 20f, 0.9, FAE);
                Vfx.slashArc(l, chest(), getYRot(), 0, 4.4, FAE, 40f);
                Vfx.streaks(l, chest(), fwd(), FAE, 8);
                Vfx.glint(l, thrustTip(), FAE.core(), 1.2);
                // From phase 3 a short-lived thorn bolt follows the thrust, aimed at 60% of the
                // target's height from the thrust tip; with no target, or a target on the tip
                // itself, it flies straight ahead.
                if (phase() >= 3) {
                    Vec3 from = thrustTip();
                    Vec3 dir = t != null ? t.position().add(0, t.getBbHeight() * 0.6, 0).subtract(from) : fwd();
                    dir = dir.lengthSqr() < 1.0e-4 ? fwd() : dir.normalize();
                    BossBolt.shoot(l, this, BossBolt.Style.THORN, from, dir.scale(1.3),
                        dmg(12f)).life(10);
                }
            }));

        // two cone slashes, then a full spin
        out.add(BossAction.of("waltz_cut", 1.80, 0.4, 0.85, 1.35)
            .range(0, 5.5).cooldown(110).weight(12).maxPhase(1).tags("melee")
            .telegraph(0.10, 1.35).advance(0.20, 0.40, 0.25).advance(0.65, 0.85, 0.25)
            .advance(1.10, 1.35, 0.30)
            .combo("courtly_feint", 0.2f).combo("fae_step", 0.2f)
            .tick((b, l, t, k) -> {
                // Two cone tells on ticks 2 and 11 for the slashes, then a 5-block circle on tick
                // 18 for the spin.
                if (k <= 27) duelHeight(t);
                if (k == 2 || k == 11) Vfx.telegraphCone(l, feet(l), getYRot(), 70, 4.6, 6, FAE);
                else if (k == 18) Vfx.telegraphCircle(l, feet(l), 5.0, 9, FAE);
            })
            .hit((b, l, t, i) -> {
                // Hit indices 0 and 1 are 70-degree cone slashes sweeping in opposite directions;
                // any later hit is the spin, a 180-degree half angle that reaches all around.
                if (i < 2) {
                    strike(l, 4.6, 70, 15f, 0.5, FAE);
                    Vfx.slashArc(l, chest(), getYRot(), 5f, i == 0 ? 0f : 35f,
                        4.6, FAE, i == 0 ? -160f : 160f);
                } else {
                    strike(l, 5.0, 180, 22f, 1.2, FAE);
                    Vfx.slashArc(l, waist(), getYRot(), 0, 0, 5, FAE, 360f);
                    petals(l, waist(), 16, 0.45);
                }
            }));

        // a delayed thrust that breaks guards
        out.add(BossAction.of("courtly_feint", 1.60, 1.15)
            .range(0, 6).cooldown(170).weight(7).tags("melee guard_break")
            .telegraph(0.85, 1.15).advance(0.90, 1.15, 0.50)
            // favoured against a blocking target
            .utility((b, t, c) -> (c.targetBlocking ? 2.0f : 1.0f)
                * (c.ticksSinceHurt < 20 ? 1.3f : 1.0f))
            .tick((b, l, t, k) -> {
                // Holds her height during the real thrust window; the glints on ticks 5, 7 and 9
                // grow from 0.6 to 1.0 as the feint's tell.
                if (k >= 12 && k <= 23) duelHeight(t);
                if (k >= 5 && k <= 9 && k % 2 == 1) Vfx.glint(l, tip(), FAE.core(), 0.6 + (k - 5) * 0.1);
                else if (k == 17) {
                    Vfx.telegraphLine(l, feet(l), fwd(), 6, 1.4, 6, FAE);
                    Vfx.chargeUp(l, tip(), FAE, 6);
                }
            })
            .hit((b, l, t, i) -> {
                // Guards in the cone are broken before the strike, so the thrust meets a lowered
                // shield.
                for (LivingEntity e : cone(l, 4.8, 25)) guardBreak(l, e, 100);
                strike(l, 4.8, 25, 26f, 1.0, FAE);
                Vfx.slashArc(l, chest(), getYRot(), 0, 4.8, FAE, 30f);
                // Impact shards show at the target's mid-height, or at the thrust tip with no
                // target.
                Vec3 at = t != null ? t.position().add(0, t.getBbHeight() * 0.5, 0) : thrustTip();
                Vfx.impact(l, at, FAE, 1.0);
                Vfx.shards(l, at, PINK, 12, 0.45);
                Vfx.glint(l, thrustTip(), 0xFFFFFF, 2.0);
            }));

        // a homing thorn fan, then a star fan
        out.add(BossAction.of("moonlit_volley", 1.30, 0.55, 0.80)
            .range(5, 34).cooldown(50).weight(13).tags("ranged")
            .telegraph(0.1, 0.55)
            // favoured against kiting or unreachable targets, less so in phase 3 or against a blocker
            .utility((b, t, c) -> (c.kitingTicks <= 40 && !c.targetUnreachable ? 1.0f : 1.5f)
                * (phase() == 3 ? 0.7f : 1.0f)
                * (c.targetBlocking ? 0.6f : 1.0f))
            .tick((b, l, t, k) -> { if (k == 1) Vfx.chargeUp(l, tip(), MOON, 10); })
            .hit((b, l, t, i) -> {
                // Needs a target for aim. The spawn point moves ahead by the distance minus 1.5,
                // clamped to 0..4.2: a target 3 blocks away gets bolts spawned 1.5 blocks in
                // front, and never more than 4.2.
                if (t == null) return;
                double f = Mth.clamp(distanceTo(t) - 1.5, 0, 4.2);
                // Bolt counts grow with phase: in phase 2 the homing poison fan has 5 thorns and
                // the non-homing glowing fan 4 stars.
                if (i == 0) {
                    fan(l, t, local(0, 2.25, f), BossBolt.Style.THORN, 3 + phase(), 9f, 0.90,
                        dmg(11f), new MobEffectInstance(MobEffects.POISON, 60), true);
                } else {
                    fan(l, t, local(0.80, 3.6, f), BossBolt.Style.STAR, 2 + phase(), 6f, 1.05,
                        dmg(12f), new MobEffectInstance(MobEffects.GLOWING, 100), false);
                }
            }));

        // bewitching charm - punishes using an item while meeting her gaze
        out.add(BossAction.of("bewitching_charm", 1.50, 0.85)
            .range(5, 24).cooldown(260).weight(5).tags("ranged punish")
            .telegraph(0.15, 0.85)
            .utility((b, t, c) -> !c.targetHealing && !c.targetAiming ? 0.6f : 3.0f)
            .tick((b, l, t, k) -> {
                // The victim is chosen once on tick 3 and stored, and a rune marks the ground
                // under them.
                if (k == 3) {
                    LivingEntity v = charmTarget(t);
                    charmVictim = v;
                    Vfx.chargeUp(l, eyes(), FAE, 14);
                    if (v != null) Vfx.runeCircle(l, spotGround(l, v.position()), 1.3, FAE, 14, 0.08f, Vfx.Rune.GLYPH);
                }
            })
            .hit((b, l, t, i) -> gaze(l))
            .end((b, l, t, i) -> charmVictim = null));

        // fae step: a blink to the target's flank or back
        out.add(BossAction.of("fae_step", 0.90, 0.3)
            .range(0, 28).cooldown(100).weight(8).tags("mobility gap_closer")
            .combo("thornsong_thrust", 0.45f).combo("briar_lash", 0.30f)
            .utility((b, t, c) -> (c.targetBehind ? 2.5f : 1.0f)
                * (c.surroundCount >= 2 ? 2.0f : 1.0f)
                * (c.dist > 12 ? 2.0f : 1.0f) * (c.ticksSinceHurt < 20 ? 1.5f : 1.0f))
            .tick((b, l, t, k) -> { if (k == 5) stepGuard = 5; })
            .hit((b, l, t, i) -> petalStep(l, t))
            .end((b, l, t, i) -> { if (i == -2) stepGuard = 0; }));

        // rosebud ward - a damage shield
        out.add(BossAction.of("rosebud_ward", 1.60, 0.8)
            .range(0, 40).anyTarget().cooldown(560).weight(6).tags("defensive")
            .utility((b, t, c) -> warded() ? 0.0f : (c.recentDamage > 0.08f ? 2.0f : 1.0f)
                * (phase() >= 2 ? 1.4f : 1.0f))
            .start((b, l, t, i) -> Vfx.gather(l, chest(), FAE, 2.5, 16))
            .hit((b, l, t, i) -> {
                // Shield strength is 14% of max health plus 2% per phase, so 18% in phase 2;
                // wardFx is set to the same 200 ticks so the bubble is redrawn while it lasts.
                shield(getMaxHealth() * (0.14f + 0.02f * phase()), 200);
                wardFx = 200;
                Vfx.shieldBubble(l, chest(), 2.2, FAE, 24);
                Vfx.runeCircle(l, feet(l), 2.4, FAE, 60, 0.03f, Vfx.Rune.ARCANE);
                petals(l, chest(), 14, 0.35);
            }));

        // summons sprites, and knights from phase 1
        out.add(BossAction.of("call_the_court", 2.0, 1.1)
            .range(0, 40).anyTarget().cooldown(640).weight(6).tags("summon")
            // not while five or more minions are already around
            .utility((b, t, c) -> {
                // Utility lambdas get no level, so the current level is read here; the weight
                // drops to 0 once five court minions are within 32 blocks.
                Level current = level();
                return current instanceof ServerLevel sl && myMinions(sl, 32).size() >= 5 ? 0f
                    : c.engagedPlayers >= 2 ? 1.5f : 1.0f;
            })
            .tick((b, l, t, k) -> {
                if (k >= 4 && k <= 20 && k % 4 == 0) Vfx.gather(l, crown(), FAE, 3.0, 8);
            })
            .hit((b, l, t, i) -> {
                int p = phase();
                // Before the eight-minion cap: phase 0 calls 2 sprites and no knights, phases 1
                // and 2 add 1 knight, phase 3 calls 5 sprites and 2 knights.
                summonCourt(l, 2 + p, p >= 1 ? (p >= 3 ? 2 : 1) : 0, true);
                Vec3 g = feet(l);
                Vfx.nova(l, g, FAE, 3.5);
                Vfx.auraRing(l, g, FAE, 2.5);
            }));

        // petal gale - a proximity burst around her
        out.add(BossAction.of("petal_gale", 1.40, 0.75)
            .range(0, 6).cooldown(140).weight(8).maxPhase(1).tags("aoe behind")
            .utility((b, t, c) -> (1.0f + 0.5f * c.surroundCount)
                * (c.ticksSinceHurt < 30 && c.dist < 4 ? 2.0f : 1.0f))
            .tick((b, l, t, k) -> {
                // The burst centre is fixed on tick 2 so it lands where it was shown even if she
                // drifts.
                if (k == 2) {
                    moveCenter = feet(l);
                    Vfx.telegraphCircle(l, moveCenter, 6.0, 13, FAE);
                }
            })
            .hit((b, l, t, i) -> {
                // Falls back to her current feet if the tick that sets the centre never ran.
                Vec3 g = moveCenter != null ? moveCenter : feet(l);
                BossFx.slam(l, this, g, 6.0, 16f, 1.8);
                BossFx.effect(l, this, g, 6.0, new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
                Vfx.nova(l, g.add(0, 0.5, 0), FAE, 6.0);
                petals(l, chest(), 30, 0.7);
                // Six streaks 60 degrees apart, starting from her facing.
                for (int n = 0; n < 6; n++) {
                    Vec3 d = Vec3.directionFromRotation(0, getYRot() + n * 60);
                    Vfx.streaks(l, g.add(0, 1.0, 0).add(d.scale(1.5)), d.scale(2.5), FAE, 3);
                }
            }));

        // grasping briars - thickets erupt at predicted spots
        out.add(BossAction.of("grasping_briars", 1.40, 0.9)
            .range(4, 26).cooldown(120).weight(10).tags("ranged")
            .utility((b, t, c) -> (c.kitingTicks > 40 ? 2.0f : 1.0f)
                * (t != null && t.onGround() ? 1.2f : 1.0f)
                * (c.targetFlying ? 0.2f : 1.0f))
            .start((b, l, t, i) -> {
                // spots is cleared first so thickets from an earlier move never return; with no
                // target it stays empty and the hit does nothing.
                spots.clear();
                if (t != null) {
                    // The first thicket goes on the target's predicted position 18 ahead.
                    spots.add(spotGround(l, predict(t, 18.0)));
                    if (phase() >= 2) {
                        // two more thickets flanking a further prediction of their path
                        Vec3 far = predict(t, 30.0);
                        // side is perpendicular to the line from her to the target, so the two
                        // extra thickets bracket a second prediction 30 ahead, 3 blocks to each
                        // side; with no horizontal offset her right is used instead.
                        Vec3 d = t.position().subtract(position()).horizontal();
                        Vec3 side = d.lengthSqr() < 1.0e-4
                            ? Vec3.directionFromRotation(0, getYRot() + 90)
                            : new Vec3(-d.z, 0, d.x).normalize();
                        spots.add(spotGround(l, far.add(side.scale(3.0))));
                        spots.add(spotGround(l, far.subtract(side.scale(3.0))));
                    }
                    for (Vec3 s : spots) Vfx.telegraphCircle(l, s, 3.0, 18, THORN);
                }
            })
            .hit((b, l, t, i) -> {
                // Each victim is hit at most once per cast even where thickets overlap, while
                // visuals and patches still come for every spot.
                Set<Integer> hit = new HashSet<>();
                for (Vec3 s : spots) {
                    for (LivingEntity e : around(l, s, 3.0, 3.0)) {
                        if (hit.add(e.getId()) && phys(l, e, 18f)) {
                            // Slowness amplifier 6, close to rooting, for 30 ticks.
                            effect(e, MobEffects.SLOWNESS, 30, 6);   // near-root
                            effect(e, MobEffects.POISON, 60, 0);
                        }
                    }
                    Vfx.groundCrack(l, s, 3.0, THORN);
                    Vfx.pillar(l, s, THORN, 2.5, 0.8);
                    Vfx.shards(l, s.add(0, 0.5, 0), LEAF, 8, 0.4);
                    leaves(l, s.add(0, 0.6, 0), 8, 0.35);
                    // From phase 1 each thicket also leaves a lingering patch.
                    if (phase() >= 1) addPatch(l, s, 2.5, 240);
                }
            }));

        // heavenward thorns (anti-air) - only against flying, airborne, high or unreachable targets
        out.add(BossAction.of("heavenward_thorns", 1.20, 0.6)
            .range(0, 44).cooldown(90).weight(6).tags("ranged anti_air")
            .when((b, t) -> { BossContext c = b.ctx(); return c.targetFlying || c.targetAirborne || c.heightDiff > 3.5 || c.targetUnreachable; })
            .utility((b, t, c) -> c.targetFlying ? 2.0f : 1.0f)
            .start((b, l, t, i) -> {
                // Cleared so that with no target the hit finds no point and does nothing.
                moveCenter = null;
                if (t != null) {
                    // The gliding lead uses the tracked context velocity, so it applies only when
                    // t is the context's target.
                    boolean gliding = t.isFallFlying() && t == ctx().target;
                    // a gliding target is led along its tracked velocity
                    Vec3 p = gliding ? t.position().add(ctx().targetVelocity.scale(12.0))
                        : predict(t, 12.0);
                    moveCenter = p;
                    Vfx.chargeUp(l, p.add(0, 0.9, 0), MOON, 12);
                    // The ground search reaches 30 blocks down for a high target; the ground
                    // circle is drawn only if ground is found.
                    Vec3 g = groundBelow(l, p.x, p.y + 0.5, p.z, 30);
                    if (g != null) Vfx.telegraphCircle(l, g, 2.0, 12, MOON);
                }
            })
            .hit((b, l, t, i) -> {
                Vec3 p = moveCenter;
                if (p == null) return;
                Vfx.lightning(l, p.add(0, 16, 0), p, MOON, 3);
                Vfx.impact(l, p, MOON, 1.2);
                // the strike grounds whoever it catches
                for (LivingEntity e : BossFx.victims(l, this, p.add(0, 0.9, 0), 2.4)) {
                    magic(l, e, 22f);
                    if (e.isFallFlying()) e.stopFallFlying();
                    e.removeEffect(MobEffects.SLOW_FALLING);
                    e.removeEffect(MobEffects.LEVITATION);
                    Vec3 v = e.getDeltaMovement();
                    e.setDeltaMovement(v.x * 0.2, -1.6, v.z * 0.2);
                    e.syncVelocity = true;
                    effect(e, MobEffects.SLOWNESS, 40, 0);
                }
            }));
    }

    // -------- briar moves (phase 1+) --------

    private void briarMoves(List<BossAction> out) {
        // a thorn whip all around her
        out.add(BossAction.of("briar_lash", 1.20, 0.55)
            .range(0, 6.5).cooldown(90).weight(10).phase(1).tags("melee aoe behind")
            .utility((b, t, c) -> c.surroundCount >= 2 ? 2.0f : 1.0f)
            .tick((b, l, t, k) -> { if (k == 2) Vfx.telegraphCircle(l, feet(l), 6.0, 9, THORN); })
            .hit((b, l, t, i) -> {
                // With a 180-degree half angle the cone covers everyone within 6 blocks around
                // her.
                for (LivingEntity e : cone(l, 6.0, 180)) {
                    if (phys(l, e, 20f)) {
                        effect(e, MobEffects.POISON, 60, 0);
                        Vec3 away = new Vec3(e.getX() - getX(), 0, e.getZ() - getZ());
                        away = away.lengthSqr() < 1.0e-4 ? fwd() : away.normalize();
                        e.push(away.x * 1.2, 0.3, away.z * 1.2);
                        e.syncVelocity = true;
                        // The claw is drawn at each struck victim, oriented along the yaw from her
                        // to them.
                        Vfx.claw(l, e.position().add(0, e.getBbHeight() * 0.6, 0),
                            yawTo(e.getX(), e.getZ()), 0f, 1.2, THORN);
                    }
                }
                Vfx.slashArc(l, waist(), getYRot(), 0, 0, 6, THORN, 360f);
                leaves(l, waist(), 16, 0.5);
            }));

        // a briar lance along a line that hooks the nearest victim and pulls them in
        out.add(BossAction.of("strangling_briar", 1.40, 0.7)
            .range(4, 18).cooldown(220).weight(7).phase(1).tags("ranged punish")
            .combo("waltz_cut", 0.5f).combo("crescent_waltz", 0.5f).combo("thornsong_thrust", 0.3f)
            .utility((b, t, c) -> (!c.targetAiming && !c.targetHealing ? 1.0f : 3.0f)
                * (c.targetUnreachable ? 2.0f : 1.0f))
            .tick((b, l, t, k) -> {
                // On tick 2 the line is fixed from her feet toward the target's predicted
                // position, flattened to the ground. Its length is the distance plus 2, capped at
                // 18: a target 9 blocks away gives 11.
                if (k == 2) {
                    Vec3 f = feet(l);
                    Vec3 d = (t != null ? predict(t, 12.0) : f.add(fwd())).subtract(f).horizontal();
                    lineDir = d.lengthSqr() < 1.0e-4 ? fwd() : d.normalize();
                    lineFrom = f;
                    lineLen = Math.min(18, (t != null ? distanceTo(t) : 10) + 2);
                    Vfx.telegraphLine(l, f, lineDir, lineLen, 1.4, 12, THORN);
                }
            })
            .hit((b, l, t, i) -> lance(l))
            .end((b, l, t, i) -> lineFrom = null));

        // thorn pillars under up to four engaged players, plus two near the target
        out.add(BossAction.of("garden_of_thorns", 2.20, 1.2)
            .range(0, 30).anyTarget().cooldown(340).weight(7).phase(1)
            .tags("ranged aoe")
            .start((b, l, t, i) -> {
                // spots is cleared first, then filled with the predicted positions of up to four
                // engaged players.
                spots.clear();
                for (ServerPlayer p : engaged()) {
                    if (spots.size() >= 4) break;
                    spots.add(spotGround(l, predict(p, 24.0)));
                }
                // With no target the first engaged player anchors the extra pillars, and with
                // nobody engaged her own feet do.
                LivingEntity anchor = t != null ? t :
                    engaged().isEmpty() ? null : engaged().get(0);
                Vec3 base = anchor != null ? anchor.position() : feet(l);
                // At most four players were added, so the size < 6 check always allows both extra
                // pillars.
                for (int n = 0; n < 2 && spots.size() < 6; n++)
                    spots.add(BossFx.around(l, this, base, 3.0, 5.0));
                for (Vec3 s : spots) Vfx.telegraphCircle(l, s, 2.8, 24, THORN);
            })
            .hit((b, l, t, i) -> {
                // Overlapping pillars hit each victim once, but every pillar leaves its own patch,
                // which addPatch caps at six overall.
                Set<Integer> hit = new HashSet<>();
                for (Vec3 s : spots) {
                    for (LivingEntity e : around(l, s, 2.8, 3.0)) {
                        if (hit.add(e.getId()) && phys(l, e, 24f)) {
                            effect(e, MobEffects.POISON, 80, 0);
                            e.push(0, 0.5, 0);
                            e.syncVelocity = true;
                        }
                    }
                    Vfx.pillar(l, s, THORN, 3.5, 1.2);
                    Vfx.groundCrack(l, s, 2.8, THORN);
                    leaves(l, s.add(0, 0.8, 0), 10, 0.4);
                    addPatch(l, s, 2.6, 240);
                }
            }));

        // a rising, then crashing guard-breaking slam
        out.add(BossAction.of("queens_verdict", 2.40, 1.3)
            .range(0, 8).cooldown(260).weight(9).phase(1)
            .superArmor()
            .tags("melee aoe guard_break").telegraph(0.2, 1.3)
            .utility((b, t, c) -> (c.targetBlocking ? 2.0f : 1.0f)
                * (c.surroundCount >= 2 ? 1.5f : 1.0f))
            .tick((b, l, t, k) -> {
                // The slam point is fixed on tick 4, where it is telegraphed.
                if (k == 4) {
                    moveCenter = feet(l);
                    Vfx.telegraphCircle(l, moveCenter, 7.0, 22, FAE);
                    Vfx.chargeUp(l, tip(), FAE, 18);
                }
                // she rises during the wind-up, then drops back onto the marked ground
                if (k >= 4 && k <= 17) setDeltaMovement(0, 0.2, 0);
                else if (k >= 22 && k <= 36) {
                    // From tick 22 she falls toward 0.75 above the marked ground, capped at -1.3
                    // per tick through tick 25 and -0.5 after; the upper clamp of 0 keeps her from
                    // rising back up.
                    double dy = (moveCenter != null ? moveCenter.y : feet(l).y) + 0.75 - getY();
                    setDeltaMovement(0, k <= 25 ? Mth.clamp(dy, -1.3, 0) : Mth.clamp(dy, -0.5, 0), 0);
                }
            })
            .hit((b, l, t, i) -> {
                Vec3 g = moveCenter != null ? moveCenter : feet(l);
                // Guards within 7 blocks are broken before the slam damage.
                for (LivingEntity e : BossFx.victims(l, this, g, 7.0)) guardBreak(l, e, 100);
                BossFx.slam(l, this, g, 7.0, 36f, 1.6);
                BossFx.launch(l, this, g, 7.0, 0.5);
                Vfx.heavyImpact(l, g, FAE, 1.6);
                Vfx.groundCrack(l, g, 7.0, THORN);
                Vfx.nova(l, g, MOON, 7.0);
                // From phase 2 the slam also sends out a wide cherry-leaf wave.
                if (phase() >= 2) BossFx.wave(l, this, g, 12.0, 12, 14f, ParticleTypes.CHERRY_LEAVES, 0.9, true);
            }));
    }

    // -------- moon moves (phase 2+) --------

    private void moonMoves(List<BossAction> out) {
        // moonfall - five columns placed one after another on predicted spots
        out.add(BossAction.of("moonfall", 2.00, 1.0, 1.2, 1.4, 1.6, 1.8).range(6, 40).cooldown(220).weight(9).phase(2)
            .tags("ranged aoe")
            .telegraph(0.0, 1.8)
            .utility((b, t, c) -> c.kitingTicks > 40 ? 1.6f : 1.0f)
            .start((b, l, t, i) -> { spots.clear(); moonColumn(l, t, 0); })
            .tick((b, l, t, k) -> { if (k > 0 && k <= 16 && k % 4 == 0) moonColumn(l, t, k / 4); })
            .hit((b, l, t, i) -> {
                // Start places column 0 and ticks 4, 8, 12 and 16 place columns 1 to 4 (k / 4), so
                // hit n strikes column n; the size check skips a hit whose column was never
                // placed.
                if (i >= spots.size()) return;
                Vec3 pt = spots.get(i);
                for (LivingEntity e : column(l, pt, 2.6, 10)) {
                    if (magic(l, e, 24f)) effect(e, MobEffects.GLOWING, 100, 0);
                }
                Vfx.pillar(l, pt, MOON, 12.0, 1.4);
                Vfx.impact(l, pt, MOON, 1.0);
                Vfx.glint(l, pt.add(0, 1.2, 0), MOON.core(), 1.2);
            }));

        // a four-stroke combo; tells match each stroke's reach
        out.add(BossAction.of("crescent_waltz", 2.00, 0.35, 0.70, 1.05, 1.55)
            .range(0, 6).cooldown(120).weight(12).phase(2).tags("melee")
            .telegraph(0.1, 1.55).advance(0.15, 0.35, 0.30).advance(0.50, 0.70, 0.30)
            .advance(0.85, 1.05, 0.30).advance(1.30, 1.55, 0.35)
            .combo("lunar_scythe", 0.3f)
            .tick((b, l, t, k) -> {
                // Each stroke gets its own cone tell: a narrow thrust on tick 1, wide arcs on 8
                // and 15.
                if (k <= 31) duelHeight(t);
                switch (k) {
                    case 1 -> Vfx.telegraphCone(l, feet(l), getYRot(), 30, 4.8, 6, FAE);
                    case 8 -> Vfx.telegraphCone(l, feet(l), getYRot(), 80, 4.8, 6, MOON);
                    case 15 -> Vfx.telegraphCone(l, feet(l), getYRot(), 80, 4.8, 6, FAE);
                    case 21 -> {   // the finisher also reaches along a line ahead
                        Vec3 f = feet(l);
                        // On tick 21 the line ahead is stored for the finisher, which crescentCut
                        // reads.
                        lineFrom = f;
                        lineDir = fwd();
                        Vfx.telegraphLine(l, f, lineDir, 10, 2.0, 10, MOON);
                        Vfx.telegraphCone(l, f, getYRot(), 90, 5, 10, MOON);
                    }
                    default -> {}
                }
            })
            .hit((b, l, t, i) -> crescentCut(l, i))
            .end((b, l, t, i) -> lineFrom = null));

        // the scythe: a long, wide reaping arc
        out.add(BossAction.of("lunar_scythe", 1.60, 0.95)
            .range(0, 9).cooldown(170).weight(9).phase(2).tags("melee aoe")
            .superArmor().lockFacing()
            .telegraph(0.1, 0.95)
            .start((b, l, t, i) -> {
                // She turns fully toward the target before lockFacing holds her facing.
                if (t != null) faceTarget(t, 360);
            })
            .tick((b, l, t, k) -> {
                if (k <= 19) duelHeight(t);
                if (k == 2) Vfx.telegraphCone(l, feet(l), getYRot(), 75, 9.0, 17, MOON);
            })
            .hit((b, l, t, i) -> {
                // The cone is read before strike, so everyone in it gets Slowness even if strike's
                // damage did not land on them.
                List<LivingEntity> reaped = cone(l, 9.0, 75);
                strike(l, 9.0, 75, 30f, 1.4, MOON);
                for (LivingEntity e : reaped) effect(e, MobEffects.SLOWNESS, 40, 0);
                Vfx.slashArc(l, chest(), getYRot(), 8, 0, 9, MOON, 200f);
                Vfx.streaks(l, chest(), fwd(), MOON, 10);
                Vfx.glint(l, local(0, 1.6, 2.2), MOON.core(), 1.4);
            }));

        // moonbeam: a beam swept across a 110 degree arc
        out.add(BossAction.of("moonbeam", 3.40, 1.2, 1.6, 2.0, 2.4, 2.8)
            .range(6, 30).cooldown(280).weight(7).phase(2).lockFacing().tags("ranged")
            .telegraph(0.0, 1.2)
            .utility((b, t, c) -> (c.kitingTicks > 40 ? 1.5f : 1.0f)
                * (c.dist > 12 ? 1.3f : 1.0f))
            .start((b, l, t, i) -> {
                // She turns to the target first so the sweep centres on them.
                if (t != null) faceTarget(t, 360);
                beamYaw0 = getYRot();
                // Alternates sides between uses.
                beamDir = -beamDir;                  // alternate sides between uses
                beaming = true;
                beamHits.clear();
                // pitch the beam down toward the target's height, clamped to 4..24 degrees
                beamPitch = 9;
                // Pitch is the angle from the beam origin down to one block above the target's
                // feet, clamped to 4..24 degrees; the horizontal distance is floored at 1 to avoid
                // a steep angle point-blank. Origin 4 blocks higher at 10 blocks away: atan(0.4)
                // is about 21.8 degrees.
                if (t != null) {
                    Vec3 from = beamFrom();
                    double hd = Math.max(1, flat(t, from));
                    beamPitch = (float) Mth.clamp(Math.toDegrees(Math.atan2(
                        from.y - (t.getY() + 1), hd)), 4, 24);
                }
                Vfx.telegraphCone(l, feet(l), beamYaw0, 55, 28.0, 24, MOON);
                Vfx.chargeUp(l, tip(), MOON, 22);
            })
            .tick((b, l, t, k) -> sweepBeam(l, k))
            .end((b, l, t, i) -> { beaming = false; beamHits.clear(); }));

        // eclipse - three shard waves, then a blast that only the sanctuaries escape
        out.add(BossAction.of("eclipse", 5.5, 2.2, 2.8, 3.4, 4.6).range(0, 40).anyTarget()
            .cooldown(1400).weight(6).phase(2).superArmor().lockFacing().tags("ranged aoe ultimate")
            .telegraph(0.2, 4.6)
            .start((b, l, t, i) -> {
                // The centre is fixed at start; sanctuaries and waves are emptied so the ticks
                // refill them.
                Vec3 c = feet(l);
                moveCenter = c;
                sanctuaries.clear();
                waves.clear();
                Vfx.chargeUp(l, crown(), ECLIPSE, 44);
                Vfx.runeCircle(l, c, 6, ECLIPSE, 110, 0.04f, Vfx.Rune.ASTRAL);
                Vfx.screen(l, c, 48, 0.15, 30, 0x120A1E, 0.45f);
                // She rises during the charge, and the tick keeps this up through tick 16.
                setDeltaMovement(0, 0.15, 0);   // she rises during the charge
            })
            .tick((b, l, t, k) -> {
                // Nothing runs without a centre from start.
                Vec3 c = moveCenter;
                if (c == null) return;
                if (k <= 16) setDeltaMovement(0, 0.15, 0);
                if (k == 16) {
                    // Sanctuaries appear on tick 16, before any wave is marked.
                    placeSanctuaries(l, c);
                }
                else if (k == 18 || k == 30 || k == 42) eclipseWave(l);
                else if (k == 48) Vfx.telegraphCircle(l, c, 18.0, 44, ECLIPSE);
            })
            .hit((b, l, t, i) -> {
                // Hits 0 to 2 resolve the three marked waves; the last hit is the totality blast.
                if (i < 3) eclipseShards(l, i);
                else totality(l);
            })
            .end((b, l, t, i) -> { sanctuaries.clear(); waves.clear(); }));
    }

    // -------- hunt moves (phase 3) --------

    private void huntMoves(List<BossAction> out) {
        // wild hunt: three blinks above a quarry, each followed by a diving slam
        out.add(BossAction.of("wild_hunt", 3.30, 0.8, 1.7, 2.6).range(5, 32).cooldown(260).weight(10).phase(3)
            .tags("melee gap_closer mobility")
            .superArmor().lockFacing()
            .telegraph(0.2, 2.6)
            .utility((b, t, c) -> (c.kitingTicks > 40 ? 2.0f : 1.0f) * (c.dist > 12 ? 1.5f : 1.0f))
            .tick((b, l, t, k) -> {
                // Blinks on ticks 4, 22 and 40, and (k - 4) / 18 numbers them 0, 1, 2.
                if (k == 4 || k == 22 || k == 40) huntBlink(l, t, (k - 4) / 18);
                else {
                    // The dive runs 9 ticks after each blink: ticks 13 to 15, 31 to 33 and 49 to
                    // 51. Below tick 13 Java's remainder is negative, so the d >= 0 test leaves
                    // those ticks out.
                    int d = (k - 13) % 18;   // the dive right before each strike

                    // Skipped after a blink that found no quarry, because huntLand is null then.
                    if (k >= 13 && k <= 51 && d >= 0 && d <= 2 && huntLand != null) {
                        setDeltaMovement(0, -1.8, 0);
                        if (d == 0) Vfx.dashTrail(l, position().add(0, 2, 0),
                            huntLand.add(0, 1, 0), FAE);
                    }
                }
            })
            .hit((b, l, t, i) -> huntStrike(l, i))
            .end((b, l, t, i) -> huntLand = null));

        // glamour ambush: vanish, show three spots around the target (one real), strike from the real one
        out.add(BossAction.of("glamour_ambush", 2.20, 1.5).range(3, 24).cooldown(280).weight(8).phase(3)
            .tags("melee mobility gap_closer")
            .telegraph(0.95, 1.5)
            .tick((b, l, t, k) -> {
                // Sequence: vanish on tick 7, show the three spots on 19, blink on 25, reappear on
                // 26, then match height through tick 30.
                if (k == 7) vanish(l, t);
                else if (k == 19) ambushTells(l, t);
                else if (k == 25) {
                    ambushBlink(l, t);
                } else if (k == 26) clearVanish();
                if (k >= 26 && k <= 30) duelHeight(t);
            })
            .hit((b, l, t, i) -> {
                // Only victims actually struck get the extra Slowness.
                for (LivingEntity e : strike(l, 4.6, 30, 28f, 1.0, FAE))
                    effect(e, MobEffects.SLOWNESS, 40, 1);
                Vfx.slashArc(l, chest(), getYRot(), 0, 4.6, FAE, 40f);
                Vfx.glint(l, thrustTip(), FAE.core(), 1.4);
                // Each decoy bursts into petals, then the list is emptied so the end hook has
                // nothing left.
                for (Vec3 d : decoys) {
                    petals(l, d.add(0, 1.2, 0), 16, 0.4);
                    Vfx.smoke(l, d.add(0, 1.0, 0), PINK, 6, 0.6, 1.2);
                }
                decoys.clear();
            })
            // always drop the veil when the move ends, however it ends
            .end((b, l, t, i) -> { clearVanish(); trueSpot = null; decoys.clear(); }));

        // cataclysm - thorn rings erupting band by band outward, then the centre again
        out.add(BossAction.of("thornbloom_cataclysm", 5.60, 2.4, 3.2, 4.0, 4.8).range(0, 24).anyTarget()
            .cooldown(1600).weight(6).phase(3).superArmor().lockFacing().tags("aoe ultimate")
            .telegraph(0.4, 4.8)
            .start((b, l, t, i) -> {
                // The centre is fixed at start; every ring and band below is measured from it.
                Vec3 c = feet(l);
                moveCenter = c;
                Vfx.runeCircle(l, c, 4.0, THORN, 112, 0.05f, Vfx.Rune.GLYPH);
                Vfx.chargeUp(l, chest(), THORN, 40);
            })
            .tick((b, l, t, k) -> {
                // Tells on tick 18 (inner disc), 34 (16 circles at 9.5), 50 (22 circles at 15.5)
                // and 66 (inner disc again), each matching the band bloomRing strikes next.
                Vec3 c = moveCenter;
                if (c == null) return;
                if (k == 18 || k == 66) Vfx.telegraphCircle(l, c, 6.5, 30, THORN);
                else if (k == 34) ringTelegraph(l, c, 16, 9.5, 2.4, 30);
                else if (k == 50) ringTelegraph(l, c, 22, 15.5, 2.6, 30);
            })
            .hit((b, l, t, i) -> bloomRing(l, i)));

        // last bloom - forced on desperation only. She seals herself in a shield; if it
        // holds until the bloom, everyone nearby is blasted and she heals
        out.add(BossAction.of("last_bloom", 7.5, 1.0, 7.0).range(0, 64).anyTarget()
            .cooldown(0).weight(1).phase(3).when((b, t) -> false).superArmor().lockFacing().tags("aoe defensive ultimate")
            .telegraph(1.0, 7.0)
            .start((b, l, t, i) -> {
                    // Its when condition is always false, so normal selection never picks this
                    // move; it runs only through forceAction in customServerAiStep. The bloom is
                    // disarmed until sealBud arms it.
                    moveCenter = feet(l);
                    bloomArmed = false;
                    Vfx.screen(l, position(), 48, 0.2, 30, 0x1A0A14, 0.45f);
                    Vfx.chargeUp(l, chest(), THORN, 20);
                })
            .tick((b, l, t, k) -> bloomTick(l, k))
            .hit((b, l, t, i) -> {
                // Hit 0 seals her in the shield; the later hit fires the bloom if the seal held.
                if (i == 0) sealBud(l);
                else bloom(l);
            })
            .end((b, l, t, i) -> bloomArmed = false));
    }

    // ---------- move bodies ----------

    private void fan(ServerLevel level, LivingEntity target, Vec3 from, BossBolt.Style style,
                     int count, float spread, double speed, float damage,
                     MobEffectInstance effect, boolean homing) {
        // aim at where the target will be after the bolts' flight time
        double ticks = from.distanceTo(target.getEyePosition()) / speed;
        // Lead time in ticks is the flight distance over bolt speed: 9 blocks at speed 0.9 gives a
        // 10-tick prediction, aimed at eye height.
        Vec3 aim = predict(target, ticks).add(0, target.getEyeHeight(), 0).subtract(from);
        aim = aim.lengthSqr() < 1.0e-4 ? fwd() : aim.normalize();
        for (int n = 0; n < count; n++) {
            // Angles centre on the aim: 4 bolts with spread 9 go at -13.5, -4.5, 4.5 and 13.5
            // degrees, turned about the vertical axis.
            float a = (n - (count - 1) / 2f) * spread;
            BossBolt bolt = BossBolt.shoot(level, this, style, from,
                aim.yRot(a * (float) (Math.PI / 180)).scale(speed), damage)
                .life(60).effect(new MobEffectInstance(effect));
            if (homing) bolt.homing(target, 0.025);
        }
        Vfx.flare(level, from, style == BossBolt.Style.THORN ? FAE.glow() : MOON.glow(), 1.8, 6);
        Vfx.flare(level, from, 0xFFFFFF, 0.9, 4);
        Vfx.sparks(level, from, MOON.core(), 8, 0.3, 0.2);
    }

    /** The nearest engaged player using an item, within 24 blocks and in sight; else the target. */
    private @Nullable LivingEntity charmTarget(@Nullable LivingEntity target) {
        // bestD starts at 24 squared, so only players within 24 blocks qualify; with <= an equally
        // close later player replaces the earlier one.
        ServerPlayer best = null;
        double bestD = 24.0 * 24.0;
        for (ServerPlayer p : engaged()) {
            double d = p.distanceToSqr(this);
            if (p.isUsingItem() && d <= bestD && hasLineOfSight(p)) {
                best = p;
                bestD = d;
            }
        }
        return best != null ? best : target;
    }

    /** The charm lands only on a victim looking at her; otherwise they are just marked. */
    private void gaze(ServerLevel e) {
        // The stored victim is taken and cleared in one step, so a later hit cannot reuse it.
        LivingEntity v = charmVictim;
        charmVictim = null;
        if (v == null || !v.isAlive()) return;
        Vec3 eyes = eyes();
        Vec3 toHer = eyes.subtract(v.getEyePosition());
        // Looking means the view vector is within about 63 degrees of her eyes (dot above 0.45)
        // with a clear line of sight.
        boolean looking = toHer.lengthSqr() > 1.0e-4
            && v.getViewVector(1).dot(toHer.normalize()) > 0.45 && v.hasLineOfSight(this);
        if (!looking) {
            effect(v, MobEffects.GLOWING, 60, 0);
            Vfx.glint(e, eyes, FAE.glow(), 0.9);
            Vfx.smoke(e, eyes, PINK, 4, 0.3, 0.6);
            return;
        }
        // A victim meeting her gaze loses the item in use, then takes damage, debuffs and a pull.
        v.stopUsingItem();
        magic(e, v, 8f);
        effect(v, MobEffects.SLOWNESS, 60, 1);
        effect(v, MobEffects.WEAKNESS, 100, 0);
        effect(v, MobEffects.NAUSEA, 60, 0);
        // pull the victim toward a point in front of her
        Vec3 pull = local(0, 0, 2.5).subtract(v.position()).horizontal();
        if (pull.lengthSqr() > 1.0e-4) {
            pull = pull.normalize().scale(1.4);
            v.push(pull.x, 0.35, pull.z);
            v.syncVelocity = true;
        }
        Vfx.beam(e, eyes, v.getEyePosition(), FAE, 0.35, 8);
        petals(e, v.getEyePosition(), 12, 0.3);
        Vfx.flare(e, v.getEyePosition(), FAE.glow(), 1.6, 8);
    }

    private void petalStep(ServerLevel level, @Nullable LivingEntity target) {
        if (target == null) return;
        Vec3 from = position();
        Vec3 tp = target.position();
        Vec3 dest;
        // Beyond 10 blocks she lands 3.2 blocks short of the target on her own side; closer in,
        // 3.2 blocks behind where the target is looking.
        if (distanceTo(target) > 10f) {
            // far away: land 3.2 blocks short of the target, on her side
            Vec3 toMe = from.subtract(tp).horizontal();
            dest = toMe.lengthSqr() > 1.0e-4 ? tp.add(toMe.normalize().scale(3.2)) : tp;
        } else {
            // close: land 3.2 blocks behind the target's facing
            Vec3 look = target.getLookAngle().horizontal();
            // When the target looks straight up or down the look vector has no horizontal part, so
            // its body yaw is used instead.
            if (look.lengthSqr() < 1.0e-4)
                look = Vec3.directionFromRotation(0, target.getYRot());
            dest = tp.subtract(look.normalize().scale(3.2));
        }
        // Blinks at hover height; if that spot is refused, a free spot 3 to 5 blocks around the
        // target is tried, and its result is not checked.
        if (!blinkTo(dest.add(0, hoverHeight(), 0))) {
            // the chosen spot is blocked - fall back to any free spot around them
            blinkTo(BossFx.around(level, this, tp, 3.0, 5.0).add(0, hoverHeight(), 0));
        }
        faceTarget(target, 360);
        Vfx.dashTrail(level, from.add(0, 1.7, 0), position().add(0, 1.7, 0), FAE);
        petals(level, from.add(0, 1.7, 0), 12, 0.35);
        petals(level, position().add(0, 1.7, 0), 12, 0.35);
        // From phase 2 a delayed 2.5-block burst goes off where she stood, 20 ticks later.
        if (phase() >= 2) {
            // from phase 2 she leaves a delayed burst where she stood
            Vec3 mine = spotGround(level, from.subtract(0, 1, 0));
            Vfx.telegraphCircle(level, mine, 2.5, 20, MOON);
            // The epoch is captured now; if clearHazards runs before the burst fires, the counts
            // differ and the burst is dropped.
            int epoch = hazardEpoch;
            schedule(20, () -> {
                if (epoch != hazardEpoch || !isAlive()) return;
                for (LivingEntity e : around(level, mine, 2.5, 3)) magic(level, e, 16f);
                Vfx.nova(level, mine, MOON, 2.5);
            });
        }
    }

    private void lance(ServerLevel level) {
        Vec3 f = lineFrom;
        if (f == null) return;
        // The line runs one block above the stored ground start, roughly at body height.
        Vec3 a = f.add(0, 1, 0);
        Vec3 dir = lineDir;
        double len = lineLen;
        LivingEntity best = null;
        double bestAlong = Double.MAX_VALUE;
        // The query is centred on the line's midpoint, so half its length plus 3 covers the whole
        // line.
        for (LivingEntity e : BossFx.victims(level, this, a.add(dir.scale(len * 0.5)), len * 0.5 + 3)) {
            // the victim closest to her along the line is the one hooked
            Vec3 rel = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(a);
            // along is the horizontal projection onto the line; the victim must lie between 0 and
            // the line's length, within 1.3 plus half their width sideways, and within 2.5
            // vertically.
            double along = rel.x * dir.x + rel.z * dir.z;
            if (along < 0 || along > len) continue;
            double ox = rel.x - dir.x * along, oz = rel.z - dir.z * along;
            if (Math.sqrt(ox * ox + oz * oz) > 1.3 + e.getBbWidth() * 0.5 || Math.abs(rel.y) > 2.5) continue;
            // The smallest along wins, so only the victim closest to her is hooked.
            if (along < bestAlong) {
                best = e;
                bestAlong = along;
            }
        }
        // With nobody on the line, only a crack at its far end shows.
        if (best == null) {
            Vfx.groundCrack(level, f.add(dir.scale(len)), 1.5, THORN);
            return;
        }
        Vec3 chestAt = best.position().add(0, best.getBbHeight() * 0.6, 0);
        best.stopUsingItem();
        phys(level, best, 12f);
        effect(best, MobEffects.SLOWNESS, 30, 3);
        Vec3 pt = local(0, 0, 2.6);
        // Launch speed is 32% of the offset to a point 2.6 blocks ahead of her, capped at 2.2: a
        // victim 10 blocks away gets 3.2, cut to 2.2, plus 0.35 upward.
        Vec3 v = pt.subtract(best.position()).scale(0.32);
        if (v.length() > 2.2) v = v.normalize().scale(2.2);
        // a single launch toward the spot in front of her
        best.setDeltaMovement(v.x, v.y + 0.35, v.z);
        best.syncVelocity = true;
        Vfx.beam(level, chest(), chestAt, THORN, 0.3, 10);
        Vfx.dashTrail(level, chestAt, pt, THORN);
        Vfx.claw(level, chestAt, yawTo(best.getX(), best.getZ()), 0, 1.2, THORN);
    }

    /** moonfall spot #k: cycles through the target and the other engaged players; near her if nobody */
    private void moonColumn(ServerLevel level, @Nullable LivingEntity target, int k) {
        // The target comes first, then the other engaged players. k cycles through them: with two
        // entries the five columns go target, other, target, other, target.
        List<LivingEntity> order = new ArrayList<>();
        if (target != null) order.add(target);
        for (ServerPlayer p : engaged())
            if (p != target) order.add(p);
        Vec3 pt;
        // With nobody to aim at, columns land at random spots near her.
        if (order.isEmpty()) pt = BossFx.around(level, this, feet(level), 3.0, 8.0);
        else pt = spotGround(level, predict(order.get(k % order.size()), 20.0));
        spots.add(pt);
        Vfx.telegraphCircle(level, pt, 2.6, 20, MOON);
    }

    /** crescent waltz strokes: thrust, arc, counter-arc, then a crossed finisher */
    private void crescentCut(ServerLevel level, int i) {
        // Hits 0 to 2 are single strokes; every later index falls to the finisher.
        float yaw = getYRot();
        switch (i) {
            case 0 -> {
                strike(level, 4.8, 30, 14f, 0.6, FAE);
                Vfx.streaks(level, chest(), fwd(), FAE, 6);
                Vfx.glint(level, thrustTip(), FAE.core(), 1.0);
            }
            case 1 -> {
                strike(level, 4.8, 80, 16f, 0.7, MOON);
                Vfx.slashArc(level, chest(), yaw, 5, 30, 4.8, MOON, 170f);
            }
            case 2 -> {
                strike(level, 4.8, 80, 16f, 0.7, FAE);
                Vfx.slashArc(level, chest(), yaw, 5, -30, 4.8, FAE, -170f);
            }
            default -> {
                strike(level, 5.0, 90, 24f, 1.2, MOON);
                Vfx.slashArc(level, chest(), yaw, 5, 45, 5, MOON, 200f);
                Vfx.slashArc(level, chest(), yaw, 5, -45, 5, FAE, -200f);
                // the finisher also hits 5 to 10 blocks ahead along the telegraphed line
                Vec3 f = lineFrom;
                // break leaves the switch, so without a stored line the finisher keeps its melee
                // part and skips the line.
                if (f == null) break;
                Vec3 dir = lineDir;
                // A query of radius 6 around 7.5 along the line covers the 5-to-10 segment; the
                // side test widens by half the victim's width.
                for (LivingEntity e : BossFx.victims(level, this, f.add(dir.scale(7.5)), 6.0)) {
                    double rx = e.getX() - f.x, rz = e.getZ() - f.z;
                    double along = rx * dir.x + rz * dir.z;
                    double side = Math.abs(rx * dir.z - rz * dir.x);
                    if (along >= 5 && along <= 10 && side <= 1.0 + e.getBbWidth() * 0.5
                        && Math.abs(e.getY() - f.y) <= 3.0
                    ) phys(level, e, 18f);
                }
                Vfx.slashArc(level, f.add(dir.scale(7.0)).add(0, 1.2, 0), yawOf(dir), 0, 3, MOON, 160f);
            }
        }
    }

    /** moonbeam: turns her through the sweep and draws the beam up to the first block */
    private void sweepBeam(ServerLevel level, int k) {
        // Active only from tick 22 through 58 and while beaming.
        if (!beaming || k < 22 || k > 58) return;
        // Over 36 ticks yaw runs from 55 degrees on one side of the start yaw to 55 on the other:
        // at k 22 it is beamYaw0 - 55 * dir, at 40 the start yaw, at 58 beamYaw0 + 55 * dir.
        float yaw = beamYaw0 - 55 * beamDir + 110 * beamDir * (k - 22) / 36f;
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        Vec3 from = beamFrom();
        Vec3 to = from.add(Vec3.directionFromRotation(beamPitch, yaw).scale(28.0));
        // The beam stops at the first colliding block; fluids are ignored.
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, this));
        boolean blocked = hit.getType() != HitResult.Type.MISS;
        Vec3 end = blocked ? hit.getLocation() : to;
        // Beam drawn every other tick and scorch marks every sixth on a block hit; damage starts
        // on tick 24.
        if (k % 2 == 0) Vfx.beam(level, from, end, MOON, 0.7);
        if (k % 6 == 0 && blocked) Vfx.groundCrack(level, end, 1.4, MOON);
        if (k >= 24) beamDamage(level, from, end, k);
    }

    /** Beam damage per victim, at most once every 8 ticks each. */
    private void beamDamage(ServerLevel level, Vec3 from, Vec3 end, int k) {
        // The query circle covers the whole beam from its midpoint.
        Vec3 mid = from.add(end).scale(0.5);
        for (LivingEntity e : BossFx.victims(level, this, mid, from.distanceTo(end) * 0.5 + 3)) {
            Integer last = beamHits.get(e.getId());
            // Each victim is hit at most once every 8 ticks, keyed by entity id.
            if (last != null && k - last < 8) continue;
            AABB box = e.getBoundingBox().inflate(1.3);
            // The victim's box is grown by 1.3 blocks; a hit counts if the beam origin is inside
            // it or the beam segment crosses it.
            if (!(box.contains(from) || box.clip(from, end).isPresent())) continue;
            // The time is recorded only when damage lands, so a refused hit can be tried again
            // next tick.
            if (!magic(level, e, 13f)) continue;
            beamHits.put(e.getId(), k);
            effect(e, MobEffects.GLOWING, 100, 0);
            effect(e, MobEffects.WEAKNESS, 60, 0);
            Vfx.impact(level, e.position().add(0, e.getBbHeight() * 0.5, 0), MOON, 0.6);
        }
    }

    /** eclipse: three safe spots roughly a third of a circle apart */
    private void placeSanctuaries(ServerLevel level, Vec3 c) {
        sanctuaries.clear();
        // Three base angles 120 degrees apart from a random start.
        double a0 = random.nextDouble() * Math.PI * 2;
        for (int n = 0; n < 3; n++) {
            double a = a0 + n * Math.PI * 2 / 3;
            // try a few angles for safe ground, else fall back to the plain third
            Vec3 spot = null;
            // Up to six tries per sanctuary, each at a random radius of 9 to 12 and turned a
            // further 20 degrees, so a found spot can be up to 100 degrees past its base angle.
            for (int tries = 0; tries < 6 && spot == null; tries++) {
                Vec3 p = ringPoint(level, c, 9 + random.nextDouble() * 3, a);
                if (BossFx.safeGround(level, p, 2.0)) spot = p;
                a += Math.toRadians(20);
            }
            // If no try found safe ground, the base angle at radius 10 is used anyway.
            if (spot == null) spot = ringPoint(level, c, 10, a0 + n * Math.PI * 2 / 3);
            sanctuaries.add(spot);
            Vfx.runeCircle(level, spot, 2.2, MOON, 80, 0.03f, Vfx.Rune.ASTRAL);
            Vfx.wisps(level, spot.add(0, 0.5, 0), MOON, 5, 1.8, 76);
            Vfx.pillar(level, spot, MOON, 6.0, 0.6);
        }
    }

    private void eclipseWave(ServerLevel level) {
        // Up to four engaged players are marked at their predicted positions 26 ahead.
        List<Vec3> wave = new ArrayList<>();
        for (ServerPlayer p : engaged()) {
            if (wave.size() >= 4) break;
            Vec3 pt = spotGround(level, predict(p, 26.0));
            wave.add(pt);
            Vfx.telegraphCircle(level, pt, 3.0, 26, ECLIPSE);
        }
        // The list is added even when empty, so wave n always matches hit n.
        waves.add(wave);
    }

    private void eclipseShards(ServerLevel level, int i) {
        // A hit whose wave was never marked does nothing.
        if (i >= waves.size()) return;
        // Overlapping marks hit each victim once per wave.
        Set<Integer> hit = new HashSet<>();
        for (Vec3 pt : waves.get(i)) {
            Vfx.lightning(level, pt.add(0, 18, 0), pt, ECLIPSE, 2);
            Vfx.heavyImpact(level, pt, ECLIPSE, 1.2);
            for (LivingEntity e : around(level, pt, 3.0, 4.0)) {
                if (hit.add(e.getId()) && magic(level, e, 30f))
                    effect(e, MobEffects.SLOWNESS, 40, 1);
            }
        }
    }

    /** totality: everyone within range and outside a sanctuary takes the full blast */
    private void totality(ServerLevel level) {
        // Falls back to her current feet when no centre was fixed.
        Vec3 c = moveCenter != null ? moveCenter : feet(level);
        for (LivingEntity e : BossFx.victims(level, this, c, 20.0)) {
            boolean safe = false;
            for (Vec3 s : sanctuaries) {
                // A victim counts as sheltered within 2.4 blocks horizontally and less than 4
                // vertically of any sanctuary.
                if (flat(e, s) <= 2.4 && Math.abs(e.getY() - s.y) < 4) {
                    safe = true;
                    break;
                }
            }
            if (safe) {
                Vfx.shieldBubble(level, e.position().add(0, 0.9, 0), 1.2, MOON, 16);
                Vfx.glint(level, e.getEyePosition(), MOON.core(), 1.0);
                continue;
            }
            // Wither and knockback from the centre go only to victims the blast actually damaged.
            if (magic(level, e, 58f)) {
                effect(e, MobEffects.WITHER, 60, 0);
                Vec3 away = new Vec3(e.getX() - c.x, 0, e.getZ() - c.z);
                away = away.lengthSqr() < 1.0e-4 ? fwd() : away.normalize();
                e.push(away.x * 1.2, 0.4, away.z * 1.2);
                e.syncVelocity = true;
            }
        }
        Vfx.nova(level, c, ECLIPSE, 18.0);
        Vfx.impactFrame(level, c, 40.0, 0xE8D8FF, 0.8f);
        Vfx.radialFlash(level, c, 40.0, 0xFFFFFF, 0.6f);
        Vfx.explosion(level, chest(), ECLIPSE, 3.0);
    }

    /** wild hunt: blink above the quarry - the weakest player on the second leap, else the target */
    private void huntBlink(ServerLevel level, @Nullable LivingEntity target, int k) {
        // On the second leap (k 1) the lowest-health engaged player within 24 blocks is hunted,
        // otherwise the target.
        LivingEntity quarry = k == 1 ? weakest(24) : null;
        if (quarry == null) quarry = target;
        // With no quarry huntLand is cleared, which also disables that leap's dive and slam.
        if (quarry == null) {
            huntLand = null;
            return;
        }
        Vec3 land = spotGround(level, predict(quarry, 12.0));
        // Blinks 5.5 blocks above the predicted landing; if refused, a free spot 2 to 4 blocks
        // around the quarry is used and its blink result is not checked.
        if (!blinkTo(land.add(0, 5.5, 0))) {
            // blocked: land next to them instead
            land = BossFx.around(level, this, quarry.position(), 2.0, 4.0);
            blinkTo(land.add(0, 5.5, 0));
        }
        faceTarget(quarry, 360);
        huntLand = land;
        // The final leap shows a larger 4-block circle, matching its larger slam.
        Vfx.telegraphCircle(level, land, k == 2 ? 4.0 : 3.0, 12, MOON);
        petals(level, position().add(0, 1.7, 0), 12, 0.35);
    }

    private void huntStrike(ServerLevel level, int k) {
        Vec3 land = huntLand;
        // Nothing happens without a landing point from huntBlink.
        if (land == null) return;
        // snap onto the landing spot if it is free, then slam there
        if (level.noCollision(this, getBoundingBox().move(
            land.x - getX(), land.y + 0.1 - getY(), land.z - getZ())))
            teleportTo(land.x, land.y + 0.1, land.z);
        // She is moved onto the landing spot only if her box fits there; the slam hits the landing
        // spot either way, harder and wider on the last leap.
        boolean last = k == 2;
        BossFx.slam(level, this, land, last ? 4.0 : 3.0, last ? 30f : 24f, 1.0);
        Vfx.heavyImpact(level, land, FAE, last ? 1.6 : 1.0);
        Vfx.groundCrack(level, land, 3.0, THORN);
    }

    private @Nullable ServerPlayer weakest(double r) {
        // Lowest health within r wins; on equal health the first one found stays.
        ServerPlayer best = null;
        for (ServerPlayer p : engaged()) {
            if (p.distanceToSqr(this) > r * r) continue;
            if (best == null || p.getHealth() < best.getHealth()) best = p;
        }
        return best;
    }

    /** invisible and immune; picks three spots around the target, one of them real */
    private void vanish(ServerLevel level, @Nullable LivingEntity target) {
        // She turns invisible and immune, and the earlier spots are dropped before new ones are
        // chosen.
        vanished = true;
        setInvisible(true);
        BossFx.blink(level, this, position());
        petals(level, position().add(0, 1.7, 0), 20, 0.4);
        decoys.clear();
        trueSpot = null;
        // Without a target she stays hidden but no spots are placed.
        if (target == null) return;
        // spots at 120 degree steps starting behind the target; the one behind is real 60% of the time
        float back = target.getYRot() + 180;
        // Spot 0 (behind the target) is chosen outright 60% of the time, otherwise any of the
        // three at random, so behind is real with 0.6 + 0.4 / 3, about 73%.
        int real = random.nextFloat() < 0.6f ? 0 : random.nextInt(3);
        for (int n = 0; n < 3; n++) {
            // The spots stand 4 blocks from the target at 120-degree steps starting from behind
            // them.
            Vec3 s = spotGround(level,
                target.position().add(Vec3.directionFromRotation(0, back + 120 * n).scale(4)));
            Vfx.vortex(level, s, 1.0, 3.0, FAE, 23);
            if (n == real) trueSpot = s;
            else decoys.add(s);
        }
    }

    /** the real spot gets a moon charge and a line toward the target; decoys a fae charge */
    private void ambushTells(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 s = trueSpot;
        if (s != null) {
            Vfx.chargeUp(level, s.add(0, 1.6, 0), MOON, 11);
            // The real spot's tell is a line toward the target, 2.5 blocks longer than the
            // distance; with no target it points along her facing.
            Vec3 d = (target != null ? target.position() : s.add(fwd())).subtract(s).horizontal();
            Vfx.telegraphLine(level, s, d.lengthSqr() > 1.0e-4 ? d.normalize() : fwd(),
                d.length() + 2.5, 1.6, 11, MOON);
        }
        for (Vec3 d : decoys) Vfx.chargeUp(level, d.add(0, 1.6, 0), FAE, 11);
    }

    /** Blink to the real spot, or next to the target if it is blocked, and face the target. */
    private void ambushBlink(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 s = trueSpot;
        // If the real spot is refused and there is a target, a free spot 3 to 5 blocks around the
        // target is used; the blink is 0.6 blocks above ground.
        if (s != null && !blinkTo(s.add(0, 0.6, 0)) && target != null)
            blinkTo(BossFx.around(level, this, target.position(), 3.0, 5.0).add(0, 0.6, 0));
        if (target != null) faceTarget(target, 360);
    }

    private void clearVanish() {
        // Returns early when she is neither vanished nor invisible, so repeated calls from end
        // hooks and resets change nothing.
        if (!vanished && !isInvisible()) return;
        vanished = false;
        setInvisible(false);
    }

    private void ringTelegraph(ServerLevel level, Vec3 c, int count, double radius, double r, int ticks) {
        // Count circles spaced evenly around the centre from a random start angle.
        double a0 = random.nextDouble() * Math.PI * 2;
        for (int n = 0; n < count; n++)
            Vfx.telegraphCircle(level, ringPoint(level, c, radius, a0 + n * Math.PI * 2 / count), r, ticks, THORN);
    }

    /** i=0 inner disc, 1 middle band, 2 outer band, 3 inner disc again with the finale */
    private void bloomRing(ServerLevel level, int i) {
        Vec3 c = moveCenter;
        if (c == null) return;
        // Bands by hit index: 0 is the disc 0 to 6.5, 1 is 6.5 to 12.5, 2 is 12.5 to 18.5, and 3
        // falls back to the inner disc.
        double r0 = i == 1 ? 6.5 : i == 2 ? 12.5 : 0;
        double r1 = i == 1 ? 12.5 : i == 2 ? 18.5 : 6.5;
        // The query is 4 blocks wider than the band's outer edge; inBand does the exact ring test.
        for (LivingEntity e : BossFx.victims(level, this, c, r1 + 4)) {
            if (inBand(c, e, r0, r1, 4) && phys(level, e, 46f)) {
                effect(e, MobEffects.POISON, 80, 1);
                e.push(0, 0.7, 0);
                e.syncVelocity = true;
            }
        }
        // 8 pillars for the inner disc, 12 for the middle band and 16 for the outer, placed at the
        // band's middle radius: index 2 gives (12.5 + 18.5) / 2 = 15.5, where the tick 50 tells
        // went.
        int n = i == 1 ? 12 : i == 2 ? 16 : 8;
        double mid = (r0 + r1) * 0.5;
        double a0 = random.nextDouble() * Math.PI * 2;
        for (int p = 0; p < n; p++) {
            Vec3 at = ringPoint(level, c, mid, a0 + p * Math.PI * 2 / n);
            Vfx.pillar(level, at, THORN, 4.0, 1.0);
            if (p % 2 == 0) Vfx.groundCrack(level, at, 2.0, THORN);
        }
        // The last hit adds the finale and three lingering patches at 7 to 12 blocks out.
        if (i == 3) {
            Vfx.explosion(level, c.add(0, 1, 0), THORN, 6.0);
            Vfx.impactFrame(level, c, 40.0, 0xFFB8E0, 0.9f);
            petals(level, chest(), 30, 0.8);
            // three lingering patches scattered around the middle band
            for (int p = 0; p < 3; p++) addPatch(level,
                ringPoint(level, c, 7 + random.nextDouble() * 5, random.nextDouble() * Math.PI * 2),
                2.5, 240);
        }
    }

    /**
     * Seals her in a shield and arms the bloom; breaking the shield before the
     * bloom cancels it.
     */
    private void sealBud(ServerLevel level) {
        Vec3 g = moveCenter != null ? moveCenter : feet(level);
        // The seal is a shield worth 30% of max health for 122 ticks; bloomTick watches it from
        // tick 21.
        shield(getMaxHealth() * 0.30f, 122);
        Vfx.shieldBubble(level, chest(), 2.6, THORN, 130);
        Vfx.ward(level, g, 3.0, FAE, 130);
        Vfx.telegraphCircle(level, g, 26.0, 120, THORN);
        summonCourt(level, 4, 0, false);
        bloomArmed = true;
        // The first heartbeat is due on tick 21, the first tick bloomTick acts on.
        nextBeat = 21;
    }

    private void bloomTick(ServerLevel level, int k) {
        // Works only while armed and from tick 21 through 139.
        if (!bloomArmed || k <= 20 || k >= 140) return;
        // A broken shield disarms the bloom, so bloom() later does nothing; she gets the buff,
        // stagger voice and cancelled move.
        if (!warded()) {
            // shield broken: the bloom is cancelled and she is left exposed
            bloomArmed = false;
            Vfx.explosion(level, chest(), FAE, 3.0);
            petals(level, chest(), 30, 0.8);
            Vfx.impactFrame(level, chest(), 32.0, 0xFFFFFF, 0.6f);
            buff(160, 1.5f, 0.6f);
            voice(level, "stagger", 4.0f);
            stopTriggeredAnim("action", "last_bloom");
            cancelMove(level, 30);
            return;
        }
        if (k >= nextBeat) {
            Vec3 g = moveCenter != null ? moveCenter : feet(level);
            Vfx.auraRing(level, g, THORN, 2.0);
            Vfx.flare(level, brooch(), THORN.glow(), 1.4, 6);
            Vfx.flare(level, brooch(), 0xFFFFFF, 0.6, 4);
            // The gap between beats shrinks from 16 toward a floor of 6: at tick 21 (1 * 10 / 120
            // = 0 in integer maths) it is 16, at 80 it is 11, at 139 it is 7.
            nextBeat = k + Math.max(6, 16 - (k - 20) * 10 / 120);   // beats quicken
        }
    }

    private void bloom(ServerLevel level) {
        // Disarmed first so the bloom cannot fire twice.
        if (!bloomArmed) return;
        bloomArmed = false;
        Set<LivingEntity> hit = new LinkedHashSet<>();
        // Engaged players within 48 blocks are added first, then every victim within 32; the set
        // keeps each entity once in that order.
        for (ServerPlayer p : engaged()) if (p.distanceToSqr(this) <= 48 * 48) hit.add(p);
        hit.addAll(BossFx.victims(level, this, position(), 32));
        for (LivingEntity e : hit) {
            if (magic(level, e, 62f)) {
                effect(e, MobEffects.WITHER, 100, 1);
                effect(e, MobEffects.WEAKNESS, 200, 1);
            }
        }
        // She heals a tenth of her max health whether or not anyone was hit.
        heal(getMaxHealth() * 0.10f);
        Vec3 g = moveCenter != null ? moveCenter : feet(level);
        Vfx.nova(level, g, THORN, 30.0);
        Vfx.impactFrame(level, g, 64.0, 0xFFB8E0, 1.0f);
        Vfx.explosion(level, chest(), FAE, 5.0);
        petals(level, chest(), 30, 0.9);
    }

    // ---------- sustained hazards ----------

    private static final class Patch {
        /**
         * A patch's ground centre, radius, and remaining lifetime in ticks.
         */
        final Vec3 c;
        final double r;
        int left;

        Patch(Vec3 c, double r, int left) {
            this.c = c;
            this.r = r;
            this.left = left;
        }
    }

    private void addPatch(ServerLevel level, Vec3 c, double r, int life) {
        while (patches.size() >= 6) patches.remove(0);   // at most six patches, oldest dropped
        // Any patch beyond six has already pushed out the oldest, since the list is kept in
        // insertion order.
        patches.add(new Patch(c, r, life));
        Vfx.groundCrack(level, c, r, THORN);
        Vfx.runeCircle(level, c, r, THORN, life, 0.01f, Vfx.Rune.GLYPH);
    }

    private void tickPatches(ServerLevel level) {
        if (patches.isEmpty()) return;
        // Damage every 10 ticks, particles every 40, cracks every 60, all timed off her tick
        // count.
        boolean hurt = tickCount % 10 == 0;
        boolean fx = tickCount % 40 == 0;
        boolean crack = tickCount % 60 == 0;
        Iterator<Patch> it = patches.iterator();
        while (it.hasNext()) {
            Patch p = it.next();
            // The lifetime counts down before anything else, so a patch made with life 240 acts
            // for 239 ticks.
            if (--p.left <= 0) {
                it.remove();
                continue;
            }
            if (hurt) {
                for (ServerPlayer pl : engaged()) {
                    // Only engaged players are hurt, within the radius plus 0.3 and 2 blocks
                    // vertically.
                    if (inBand(p.c, pl, 0, p.r + 0.3, 2) && magic(level, pl, 3f)) {
                        effect(pl, MobEffects.SLOWNESS, 30, 1);
                        // Poison is added only if missing, so standing in a patch does not keep
                        // restarting it.
                        if (!pl.hasEffect(MobEffects.POISON))
                            effect(pl, MobEffects.POISON, 40, 0);
                    }
                }
            }
            if (fx) {
                leaves(level, p.c.add(0, 0.4, 0), 4, 0.2);
                Vfx.sparks(level, p.c.add(0, 0.3, 0), CRIMSON, 4, 0.15, 0.15);
            }
            if (crack) Vfx.groundCrack(level, p.c, p.r, THORN);
        }
    }

    private void tickMoonfall(ServerLevel level) {
        // No ambient moonfall before phase 2, with nobody engaged, or while she is staggered or
        // invulnerable.
        if (phase() < 2 || engaged().isEmpty() || staggered() || invulnerableNow()) return;
        BossAction cur = currentMove();
        // During eclipse and last_bloom it returns before the countdown, so the timer pauses
        // rather than fires.
        if (cur != null && (cur.anim().equals("eclipse") || cur.anim().equals("last_bloom"))) return;
        if (--moonfallTimer > 0) return;
        // Refills to 100 ticks in phase 3 and 140 before; when enraged, 60% of that, for example
        // 140 becomes 84.
        int base = phase() >= 3 ? 100 : 140;
        moonfallTimer = enraged() ? Math.round(base * 0.6f) : base;
        // A random engaged player is aimed at, at their predicted position 30 ahead.
        ServerPlayer p = engaged().get(random.nextInt(engaged().size()));
        Vec3 pt = spotGround(level, predict(p, 30.0));
        Vfx.telegraphCircle(level, pt, 2.5, 30, MOON);
        // The column fires 30 ticks later unless clearHazards has bumped the epoch.
        int epoch = hazardEpoch;
        schedule(30, () -> {
            if (epoch != hazardEpoch || !isAlive()) return;
            for (LivingEntity e : column(level, pt, 2.5, 10)) {
                if (magic(level, e, 18f)) effect(e, MobEffects.GLOWING, 60, 0);
            }
            Vfx.pillar(level, pt, MOON, 14.0, 1.2);
            Vfx.impact(level, pt, MOON, 0.9);
        });
    }

    private Vec3 pickCageCenter(ServerLevel level) {
        // Her home is used if it is within 24 blocks, pinned to the ground below it when ground is
        // found; otherwise the ground under her.
        BlockPos h = home();
        if (h != null) {
            Vec3 hc = Vec3.atBottomCenterOf(h);
            if (hc.distanceTo(position()) <= 24)
                return groundBelow(level, hc.x, hc.y + 2, hc.z, 8) != null
                    ? groundBelow(level, hc.x, hc.y + 2, hc.z, 8) : hc;
        }
        return feet(level);
    }

    private void raiseCage(ServerLevel level) {
        // An existing centre is kept; radius goes back to 22 and the pending flag is cleared.
        Vec3 c = cageCenter != null ? cageCenter : pickCageCenter(level);
        cageCenter = c;
        cageRadius = 22;
        cageUp = true;
        cagePending = false;
        for (int n = 0; n < 16; n++)
            Vfx.groundCrack(level, ringPoint(level, c, cageRadius, n * Math.PI * 2 / 16), 2.2, THORN);
        cageFx(level, c);
    }

    private void tickCage(ServerLevel level) {
        if (phase() < 3) return;
        // Once phase 3 has started and the cage is down with nothing pending, anyone engaging
        // raises it again here, for example after clearHazards.
        if (!cageUp) {
            if (!cagePending && !engaged().isEmpty()) {
                cageCenter = pickCageCenter(level);
                raiseCage(level);
            }
            return;
        }
        Vec3 c = cageCenter;
        // A lost centre takes the cage down.
        if (c == null) {
            cageUp = false;
            return;
        }
        // Shrinks by 0.005 a tick and stops at 13.
        if (cageRadius > 13) cageRadius = Math.max(13, cageRadius - 0.005);
        if (tickCount % 10 == 0) {
            // players outside the cage are hurt and pushed back toward the centre
            for (ServerPlayer p : engaged()) {
                // Every 10 ticks each engaged player beyond the radius is hurt, slowed, poisoned
                // if not already, and pushed 0.6 back toward the centre.
                double dx = p.getX() - c.x, dz = p.getZ() - c.z;
                double h = Math.sqrt(dx * dx + dz * dz);
                if (h <= cageRadius) continue;
                magic(level, p, 4f);
                effect(p, MobEffects.SLOWNESS, 30, 2);
                if (!p.hasEffect(MobEffects.POISON))
                    effect(p, MobEffects.POISON, 40, 0);
                if (h > 0.001) p.push(-dx / h * 0.6, 0.2, -dz / h * 0.6);
                p.syncVelocity = true;
            }
        }
        if (tickCount % 40 == 0) cageFx(level, c);
    }

    private void cageFx(ServerLevel level, Vec3 c) {
        Vfx.ring(level, c.add(0, 0.2, 0), THORN.glow(), cageRadius, 40);
        // The pillar ring turns 0.26 radians on each redraw.
        cageSpin += 0.26;
        for (int n = 0; n < 12; n++) {
            Vec3 p = ringPoint(level, c, cageRadius, cageSpin + n * Math.PI * 2 / 12);
            Vfx.pillar(level, p, THORN, 2.2, 0.5);
            if (n % 2 == 0) leaves(level, p.add(0, 1, 0), 3, 0.25);
        }
    }

    /** Clears every persistent hazard at once. The epoch bump cancels any delayed
     *  strike still pending. */
    private void clearHazards() {
        // Drops patches, eclipse scratch and the cage, resets the moonfall timer to 140, and bumps
        // the epoch so delayed strikes already scheduled do nothing. cagePending is left as it is.
        patches.clear();
        sanctuaries.clear();
        waves.clear();
        cageUp = false;
        cageCenter = null;
        moonfallTimer = 140;
        hazardEpoch++;
    }

    // ---------- tick + ambience ----------

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // The base step runs first; nothing here runs while she is dead or in the intro.
        super.customServerAiStep(level);
        if (!isAlive() || inIntro()) return;
        if (stepGuard > 0) stepGuard--;
        // invisibility only while vanished
        if (!vanished && isInvisible()) setInvisible(false);
        // desperation() only sets the flag; the forced last_bloom waits here until she is neither
        // staggered nor invulnerable.
        if (bloomPending && !staggered() && !invulnerableNow()) {   // queued until she can act
            bloomPending = false;
            forceAction(level, "last_bloom");
        }
        tickStaggerDrop(level);
        tickWardFx(level);
        tickDodgeFlair(level);
        // The == test clears hazards once on reaching 200; later idle ticks keep counting without
        // clearing again, and any engaged player resets the count.
        if (engaged().isEmpty()) {
            // after 200 ticks with nobody engaged, clear all hazards
            if (++emptyTicks == 200) clearHazards();
        } else emptyTicks = 0;
        // Hazards tick after the timers and visuals above.
        tickPatches(level);
        tickMoonfall(level);
        tickCage(level);
        ambient(level);
    }

    /** While staggered, ease her down to just above the ground. */
    private void tickStaggerDrop(ServerLevel level) {
        // Stops as soon as the stagger ends.
        if (staggerDrop <= 0) return;
        if (!staggered()) {
            staggerDrop = 0;
            return;
        }
        Vec3 v = getDeltaMovement();
        Vec3 g = groundBelow(level, getX(), getY() + 0.5, getZ(), 8);
        // Aims for 0.8 above the ground, or holds height if none is found within range.
        double dy = g != null ? g.y + 0.8 - getY() : 0;
        // Ends when within 0.05 of that height or when the counter runs out, with a landing burst;
        // otherwise vertical speed is clamped to -0.35..0.2 while horizontal speed halves each
        // tick.
        if (Math.abs(dy) <= 0.05 || --staggerDrop <= 0) {
            staggerDrop = 0;
            setDeltaMovement(v.x * 0.5, 0, v.z * 0.5);
            Vec3 at = g != null ? g : position();
            petals(level, at.add(0, 0.6, 0), 24, 0.5);
            Vfx.impact(level, at, FAE, 0.8);
        } else setDeltaMovement(v.x * 0.5, Mth.clamp(dy, -0.35, 0.2), v.z * 0.5);
    }

    private void tickWardFx(ServerLevel level) {
        if (wardFx <= 0) return;
        if (!warded()) {   // the shield ended early
            wardFx = 0;
            return;
        }
        // Bubbles are redrawn at 180, 160, ... down to 20 remaining, but not at 0.
        wardFx--;
        if (wardFx % 20 == 0 && wardFx > 0)
            Vfx.shieldBubble(level, chest(), 2.2, FAE, 24);
    }

    /** petals when a dodge starts, and a trail once it settles */
    private void tickDodgeFlair(ServerLevel level) {
        // Petals and the trail start only on the tick dodging() first turns true.
        boolean d = dodging();
        if (d && !wasDodging) {
            dodgeFrom = position();
            dodgeTrail = 7;
            petals(level, position().add(0, 1.7, 0), 10, 0.35);
        }
        wasDodging = d;
        // the trail is drawn 7 ticks after the dodge started
        if (dodgeTrail > 0 && --dodgeTrail == 0)
            Vfx.dashTrail(level, dodgeFrom.add(0, 1.7, 0), position().add(0, 1.7, 0), FAE);
    }

    private void ambient(ServerLevel level) {
        // No ambient particles while invisible, so a vanish is not given away.
        if (isInvisible()) return;
        int t = tickCount;
        if (t % 10 == 0) petals(level, local(0, 0.3, 0), 2, 0.12);
        if (t % 50 == 0) Vfx.wisps(level, chest(), FAE, 3);
        // From phase 1, every 16 ticks a small ember and leaf puff appears at a random side, high
        // or low.
        if (phase() >= 1 && t % 16 == 0) {
            // embers at a random side, high or low
            double side = random.nextBoolean() ? 0.82 : -0.82;
            Vec3 tipAt = random.nextBoolean() ? local(side, 3.44, 0.52) : local(side * 0.56, 0.7, -1.56);
            Vfx.embers(level, tipAt, CRIMSON, 2, 0.15);
            leaves(level, tipAt, 1, 0.1);
        }
        // Phase 2 adds moon wisps offset from the fae wisps and a glint every 12 ticks; phase 3
        // adds a thorn ring and eclipse embers every 40.
        if (phase() >= 2) {
            if (t % 50 == 25) Vfx.wisps(level, chest(), MOON, 5, 2.0, 50);
            if (t % 12 == 0) Vfx.glint(level, local(0, 3.69, -0.33), MOON.core(), 0.5);
        }
        if (phase() >= 3 && t % 40 == 0) {
            Vfx.auraRing(level, feet(level), THORN, 2.0);
            Vfx.embers(level, chest(), ECLIPSE.glow(), 4, 1.0);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage types that bypass invulnerability ignore the vanish and step guards.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (!bypass && (vanished || stepGuard > 0)) return false;
        // a close melee attacker striking her ward gets thorns back
        LivingEntity attacker = null;
        // Thorns answer only a living melee attacker: she is warded, the hit is not thorns or a
        // projectile, the attacker is the direct source, and it is within 5 blocks (25 squared).
        if (!bypass && warded() && !source.is(DamageTypes.THORNS)
            && !source.is(DamageTypeTags.IS_PROJECTILE)
            && source.getEntity() instanceof LivingEntity a
            && source.getDirectEntity() == a && a.distanceToSqr(this) <= 25)
            attacker = a;
        // Thorns fire only if the base class let the damage land.
        boolean landed = super.hurtServer(level, source, amount);
        if (landed && attacker != null && attacker.isAlive()) thorns(level, attacker);
        return landed;
    }

    /** Ward retaliation, at most once every 10 ticks per attacker. */
    private void thorns(ServerLevel level, LivingEntity a) {
        // Each attacker is answered at most once every 10 ticks.
        int now = tickCount;
        Integer last = thornsHit.get(a.getId());
        if (last != null && now - last < 10) return;
        thornsHit.put(a.getId(), now);
        // prune stale entries once the map grows
        if (thornsHit.size() > 32) thornsHit.entrySet().removeIf(e -> now - e.getValue() > 200);
        // Her retaliation uses the thorns damage type, which her own hurtServer excludes from
        // triggering thorns.
        a.hurtServer(level, damageSources().thorns(this), dmg(5f));
        effect(a, MobEffects.POISON, 60, 0);
        // a light push away from her
        Vec3 away = a.position().subtract(position()).horizontal();
        if (away.lengthSqr() > 1.0e-4) {
            away = away.normalize().scale(0.5);
            a.push(away.x, 0.15, away.z);
            a.syncVelocity = true;
        }
        Vfx.claw(level, a.position().add(0, a.getBbHeight() * 0.6, 0),
            yawTo(a.getX(), a.getZ()), 0f, 1.2, THORN);
    }

    // ---------- lifecycle hooks ----------

    @Override
    protected void onPhaseChange(ServerLevel level, int phase) {
        // Transient move states are reset so a move cut off by the phase change leaves no veil,
        // guard or beam.
        clearVanish();
        stepGuard = 0;
        beaming = false;
        Vfx.chargeUp(level, chest(), phase == 1 ? THORN : phase == 2 ? MOON : ECLIPSE, 28);
        // Entering phase 2 puts eclipse on a 300 cooldown and the first ambient moonfall 100 ticks
        // out.
        if (phase == 2) {
            setCooldown("eclipse", 300);
            moonfallTimer = 100;
            Vfx.embers(level, local(0, 3.3, 0.3), MOON.glow(), 20, 0.6);
        } else if (phase >= 3) {
            setCooldown("thornbloom_cataclysm", 400);
            setCooldown("wild_hunt", 60);
            cageCenter = pickCageCenter(level);
            cagePending = true;
        }
    }

    @Override
    protected void phaseBurst(ServerLevel level, int phase) {
        // Each phase opens with its own burst, centred on the ground under her.
        Vec3 g = feet(level);
        if (phase == 1) {
            BossFx.slam(level, this, g, 7.0, 10f, 1.6);
            Vfx.explosion(level, chest(), THORN, 3.5);
            Vfx.groundCrack(level, g, 8.0, THORN);
            petals(level, waist(), 30, 0.8);
            // Four patches at 45, 135, 225 and 315 degrees, 7 to 11 blocks out.
            for (int n = 0; n < 4; n++)   // four patches around her
                addPatch(level, ringPoint(level, g, 7 + random.nextDouble() * 4,
                    Math.toRadians(45 + 90 * n)), 2.5, 240);
            summonCourt(level, 2, 2, false);
            Vfx.shake(level, position(), 40.0, 1.0, 16);
        } else if (phase == 2) {
            BossFx.knockback(level, this, g, 8.0, 1.4);
            Vfx.nova(level, chest(), MOON, 10.0);
            Vfx.pillar(level, g, MOON, 24.0, 1.6);
            Vfx.radialFlash(level, chest(), 40.0, 0xFFFFFF, 0.5f);
            summonCourt(level, 4, 0, false);
        } else {
            BossFx.slam(level, this, g, 8.0, 14f, 2.0);
            Vfx.heavyImpact(level, g, ECLIPSE, 2.0);
            Vfx.impactFrame(level, chest(), 40.0, 0xFFB8E0, 0.8f);
            // Raises the cage, reusing the centre picked in onPhaseChange if one is set.
            raiseCage(level);
            summonCourt(level, 3, 2, false);
        }
    }

    @Override
    protected void onStagger(ServerLevel level) {
        // Hovering bosses are eased down by tickStaggerDrop over up to 24 ticks; move states are
        // reset as on phase change.
        staggerDrop = 24;   // she hovers, so a stagger brings her down
        clearVanish();
        stepGuard = 0;
        beaming = false;
    }

    @Override
    protected void onEnrage(ServerLevel level) {
        Vfx.auraRing(level, feet(level), THORN, 3.0);
        Vfx.nova(level, chest(), THORN, 5.0);
        summonCourt(level, 0, 1, false);
    }

    @Override
    protected void desperation(ServerLevel level) {
        // Only queues the bloom; customServerAiStep forces it when she can act.
        bloomPending = true;
    }

    // ---------- intro ----------

    @Override
    protected void onIntroTick(ServerLevel level, int left) {
        // Turns the remaining count into elapsed ticks: left 139 gives t 0, left 0 gives 139.
        int t = introTicks() - 1 - left;
        if (t == 0) {
            Vfx.runeCircle(level, feet(level), 5.0, FAE, 140, 0.02f, Vfx.Rune.ARCANE);
            // a moonbeam comes down onto her
            Vfx.beam(level, position().add(0, 28, 0), position().add(0, 1, 0), MOON, 1.0, 60);
        }
        // Petals every 4 ticks for the first 60, and a ring every 20; the rest are one-off beats
        // at 24, 60, 84, 108 and 120.
        if (t < 60 && t % 4 == 0) petals(level, local(0, 1.2, 0), 3, 0.25);
        if (t % 20 == 0) Vfx.auraRing(level, feet(level), FAE, 2.0);
        if (t == 24) Vfx.wisps(level, chest(), MOON, 6, 2.0, 60);
        else if (t == 60) {
            Vfx.nova(level, chest(), FAE, 4.0);
            petals(level, chest(), 30, 0.7);
            Vfx.flash(level, position(), 32.0, 0xFFE0F4, 0.35f);
        } else if (t == 84) {
            Vec3 right = Vec3.directionFromRotation(0, getYRot() + 90);
            Vfx.streaks(level, chest(), right.scale(2.5), FAE, 8);
            Vfx.streaks(level, chest(), right.scale(-2.5), FAE, 8);
            Vfx.wisps(level, chest(), FAE, 8, 2.5, 50);
        } else if (t == 108) Vfx.glint(level, eyes(), FAE.core(), 1.0);
        else if (t == 120) {
            Vec3 g = feet(level);
            Vfx.shockwave(level, g, FAE, 6.0);
            // The intro ends by knocking nearby entities back from her.
            BossFx.knockback(level, this, g, 6.0, 1.0);
            Vfx.runeCircle(level, g, 3, MOON, 30, 0.08f, Vfx.Rune.ASTRAL);
            Vfx.shake(level, position(), 40.0, 0.6, 12);
        }
    }

    // ---------- death ----------

    @Override
    protected void onDeathTick(ServerLevel level, int tick) {
        // On the first death tick hazards are cleared and every court minion within 40 blocks is
        // removed.
        int t = tick - 1;
        if (t == 0) {
            clearHazards();
            for (RealmMob m : myMinions(level, 40)) {   // her court fades with her
                petals(level, m.position().add(0, m.getBbHeight() * 0.5, 0), 8, 0.3);
                Vfx.smoke(level, m.position().add(0, 0.5, 0), PINK, 4, 0.4, 0.8);
                m.discard();
            }
            Vfx.impactFrame(level, chest(), 40.0, 0xFFD0F0, 0.7f);
        }
        Vec3 v = getDeltaMovement();
        // for the first 50 ticks, settle slowly toward just above the ground
        Vec3 floor = groundBelow(level, getX(), getY() + 0.5, getZ(), 8);
        // For 50 ticks she settles toward 0.9 above the floor at most 0.09 a tick, then stops
        // moving vertically; horizontal speed halves each tick.
        double dy = floor != null && t < 50 ? floor.y + 0.9 - getY() : 0;
        setDeltaMovement(v.x * 0.5, Mth.clamp(dy, -0.09, 0.09), v.z * 0.5);
        // Scripted beats by elapsed tick: sparks 6 to 24, a ground impact at 40, petals 24 to 52,
        // wisps 52 to 80, fading 80 to 124, and the final pillar and flashes at 132 and 138.
        if (t >= 6 && t <= 24 && t % 3 == 0) {
            Vfx.sparks(level, chest(), FAE.glow(), 6, 0.3, 0.18);
            Vfx.shards(level, chest(), PINK, 6, 0.35);
        }
        if (t == 40) Vfx.impact(level, spotGround(level, local(0.25, 0, 1.35)), FAE, 0.8);
        if (t >= 24 && t <= 52 && t % 4 == 0) {
            petals(level, local(1.2, 3.0, -0.3), 3, 0.20);
            petals(level, local(-1.2, 3.0, -0.3), 3, 0.20);
        }
        if (t >= 52 && t <= 80 && t % 6 == 0) {
            Vfx.wisps(level, chest(), MOON, 3, 1.2, 40);
        }
        if (t >= 80 && t <= 124 && t % 3 == 0) {
            petals(level, local(0, 1.4, 0), 6, 0.35);
            Vfx.smoke(level, local(0, 1.2, 0), PINK, 3, 0.6, 1.0);
        }
        if (t == 132) {
            Vfx.pillar(level, feet(level), MOON, 24.0, 1.4);
            Vfx.nova(level, chest(), FAE, 5.0);
            Vfx.radialFlash(level, chest(), 40.0, 0xFFE8F6, 0.5f);
        } else if (t == 138) Vfx.flash(level, position(), 40.0, 0xFFFFFF, 0.4f);
    }

    // ---------- animation wiring ----------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // The four look animations are created after the base controllers, one per phase.
        for (int n = 0; n < 4; n++) {
            looks[n] = holdAnim("look_" + n);
        }
        // An additive controller that always plays the look for her phase, clamped to 0..3.
        controllers.add(new AnimationController<>("look", 0,
            test -> test.setAndContinue(looks[Mth.clamp(phase(), 0, 3)])).additiveAnimations());
    }

    @Override
    protected SoundEvent roarSound() {
        // All four sound hooks return entries from the boss's own sound set.
        return SOUNDS.roar();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SOUNDS.ambient();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SOUNDS.hurt();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SOUNDS.death();
    }
}
