/*
 * Server-side behaviour for a hovering boss. defineActions builds a table of timed attacks: their
 * tick callbacks telegraph and pick positions during the windup, and their hit callbacks resolve
 * damage. Each hit therefore reads fields such as spot, points, spots, plan, aimDir, nightCenter
 * and verdictCells, written by an earlier tick of the same action. Lasting effects (cells, chain
 * lanes, pyre zones, tethers, delayed strikes, the hook landing and piercing bolts) live in fields
 * that customServerAiStep advances every tick after the superclass step. Phase changes telegraph
 * in onPhaseChange, then phaseBurst switches the synced form that drives the looping animation and
 * spawns adds, each spawn path limited by a fresh countMinions scan against MAX_ADDS. clearHazards
 * wipes cells, tethers, lanes, strikes and timers on phase change, stagger, after 100 ticks
 * without a target and on the first death tick.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossEntities;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMob;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Hollow Warden — a hovering jailer boss (level 64) with melee, ranged, summon and ultimate
 * actions across four phases.
 */
public class HollowWardenBoss extends MysticalBoss {

    // ------------------------------------------------------------------ spot data

    private record Spot(Vec3 at, double r, boolean major) {
    }

    /**
     * A chain lane from a to b, where born and until are tickCount values. Planned lanes in plan
     * carry 0 for both. chains copies each one into lines with born set to the hit tick and until
     * 100 ticks later, which tickLines uses to redraw the lane every 20 ticks and to expire it.
     */
    private record Line(Vec3 a, Vec3 b, int born, int until) {
    }

    /**
     * A delayed phase-3 strike. tickRestless queues one at a predicted floor point with when set
     * 30 ticks ahead, then fires restlessStrike there and removes it once tickCount reaches when.
     */
    private record Strike(Vec3 at, int when) {
    }

    /**
     * One imprisonment made by penance. tickCells removes it at tick until, or earlier when its
     * captive dies, is removed or leaves the level. While the captive is more than 2.2 m from
     * center, tickCells presses it back.
     */
    private static final class Cell {
        final Vec3 center;
        final LivingEntity who;
        final int until;
        /**
         * Counts only the ticks the captive spends outside the 2.2 m radius and is never reset, so
         * every tenth such tick deals escape damage even if the captive steps in and out between
         * them.
         */
        int tries;

        Cell(Vec3 center, LivingEntity who, int until) {
            this.center = center;
            this.who = who;
            this.until = until;
        }
    }

    // ------------------------------------------------------------------ presentation

    private static final BossSounds SOUNDS = BossSounds.of("hollow_warden");
    /** Main body palette. */
    private static final Vfx.Palette PAL = Vfx.Palette.SHADOW;
    private static final Vfx.Palette SOUL = new Vfx.Palette(0xE6FFFF, 0x5CE0FF, 0x14202C)
            .withDebris(Vfx.Debris.ASH);
    private static final Vfx.Palette VIOLET = new Vfx.Palette(0xF6E8FF, 0xA070FF, 0x1A1030)
            .withDebris(Vfx.Debris.ASH);
    /** Iron grey used for metal shards. */
    private static final int IRON = 0x5A5864;
    /** Hard cap on live adds (shades + realm adds). */
    private static final int MAX_ADDS = 6;
    /** Telegraph lead before a phase burst. */
    private static final int PHASE_LEAD = 27;

    /** Actions whose remaining cooldown is halved on enrage. */
    private static final String[] ENRAGE_HASTE = {"soul_volley", "grasping_dark", "soul_pyre", "penance"};

    /** Synced visual form (0..3), follows the phase. */
    private static final EntityDataAccessor<Integer> FORM =
            SynchedEntityData.defineId(HollowWardenBoss.class, EntityDataSerializers.INT);
    /** Looping idle animation per form. */
    private static final RawAnimation[] FORMS = new RawAnimation[4];

    static {
        for (int i = 0; i < 4; i++) {
            // Builds one looping clip per form index 0 to 3; setForm and the animation controller
            // both clamp to this range, so the array is never indexed out of bounds.
            FORMS[i] = RawAnimation.begin().thenLoop("animation.hollow_warden.form_" + i);
        }
    }

    // ------------------------------------------------------------------ base

    public static AttributeSupplier.Builder attributes() {
        return bossAttributes(780.0, 14.0, 0.30, 6.0);
    }

    @Override
    public float defense() {
        return 0.42f;
    }

    public static final float WIDTH = 1.4F;
    public static final float HEIGHT = 4.2F;
    public static final boolean FIRE_IMMUNE = false;

    // ---- fight state ----

    private final List<Spot> spots = new ArrayList<>();
    /**
     * Planned positions shared by three actions. The rollcall tick at t=12, planPenance and
     * planPyre each clear and refill it, and the matching hit (rollcall, penance or the soul_pyre
     * hit) reads it and clears it again.
     */
    private final List<Vec3> points = new ArrayList<>();
    /**
     * Active penance cells, advanced by tickCells; penance adds at most one per captive because it
     * checks imprisoned first.
     */
    private final List<Cell> cells = new ArrayList<>();
    /**
     * Life Sentence tethers keyed by UUID, so hurtServer can drop an attacker's tether with one
     * removal. Sentence hit 0 fills it, haul drags its entries and sentence hit 1 punishes them.
     */
    private final Map<UUID, LivingEntity> tethers = new HashMap<>();
    /**
     * Lanes planned by planChains at t=4, then resolved and cleared by chains.
     */
    private final List<Line> plan = new ArrayList<>();
    /**
     * Chain lanes left on the ground after chains, each with a 100-tick life.
     */
    private final List<Line> lines = new ArrayList<>();
    private final List<Strike> restless = new ArrayList<>();
    /**
     * Soul Pyre burning zones. clearHazards leaves these alone, so they run until their own until
     * tick; only the first death tick clears them early.
     */
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Last tick at which each player triggered Iron Vigil thorns, which gives hurtServer its
     * 10-tick per-attacker limit; cleared when a vigil starts and when it ends.
     */
    private final Map<UUID, Integer> thornsAt = new HashMap<>();
    /**
     * The four safe cell floors chosen by planVerdict and checked by verdict hit 2.
     */
    private final List<Vec3> verdictCells = new ArrayList<>();
    /** Bolts whose path clears the victims' invulnerability frames. */
    private final List<BossBolt> piercing = new ArrayList<>();

    /**
     * Single target point shared by lock_breaker, false_lock, condemn, gloom_step and
     * headsmans_drop. Each writes it during its windup, and each reader falls back to a nearby
     * floor point when it is null.
     */
    private @Nullable Vec3 spot;
    /**
     * Player picked by condemn's start callback; condemn clears it after the strike.
     */
    private @Nullable LivingEntity condemned;
    /**
     * Entity yanked by hook, watched by tickHook from hookStart until it lands or 30 ticks pass.
     */
    private @Nullable LivingEntity hooked;
    private int hookStart;

    /**
     * Lane origin and flat direction, captured once during the windup of shackle_lash and
     * phantom_passage, so the hit follows the telegraphed line rather than the target's later
     * position.
     */
    private Vec3 aimFrom = Vec3.ZERO;
    private Vec3 aimDir = new Vec3(0, 0, 1);
    /**
     * Dash length for phantom_passage: the target's distance plus 4 m, clamped to 6..18.
     */
    private double passLen;
    /**
     * Where the passage blink started and ended. Passage hit 0 writes both and hit 1 reads them
     * for the eruption; both equal the start point when the blink fails.
     */
    private Vec3 passStart = Vec3.ZERO;
    private Vec3 passEnd = Vec3.ZERO;
    /**
     * Floor under the boss on the_long_night's first tick; all its hits and the later sink measure
     * from it.
     */
    private Vec3 nightCenter = Vec3.ZERO;
    private Vec3 verdictCenter = Vec3.ZERO;
    /**
     * Random spoke rotation in degrees, shared by the t=42 telegraph, the spoke hit and the cell
     * angles so all three line up.
     */
    private double verdictRot;
    /**
     * Random 0..45° offset picked when phase 2 is telegraphed in onPhaseChange and reused by
     * phaseBurst, so the damage lines match the drawn ones.
     */
    private double burstAngle;

    /**
     * Starts far in the past so ultGate returns 1 from the first tick: tickCount minus -100000 is
     * at least 400 right away.
     */
    private int lastUlt = -100000;
    /**
     * Ticks until the next phase-3 restless strike. 0 means unseeded, and tickRestless seeds it
     * with the interval on its next call.
     */
    private int restlessTimer;
    /**
     * Remaining Iron Vigil ticks; tickVigil counts down while the ward holds and slams when it
     * reaches 0.
     */
    private int vigilTicks;
    /**
     * Gloom Step blink immunity in ticks, decremented once per server step.
     */
    private int immuneTicks;
    /**
     * Set when desperation fires during a phase clip; customServerAiStep forces the verdict once
     * the clip is over.
     */
    private boolean verdictPending;
    /**
     * Cached add count. Each countMinions scan rewrites it, and each spawn path raises it by the
     * number of spawns attempted, so minions() sees fresh spawns between rescans.
     */
    private int minionCount;
    /**
     * Tick of the last scan; -1000 makes the first minions() call rescan.
     */
    private int minionsAt = -1000;
    /**
     * Consecutive ticks without a target; hazards clear when it reaches 100.
     */
    private int lonely;
    /**
     * This flag holds the previous tick's dodging state, which dodgeWake uses to catch the first
     * tick of a dodge.
     */
    private boolean wasDodging;
    private int dodgeWake;
    private Vec3 dodgeFrom = Vec3.ZERO;

    public HollowWardenBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level, "hollow_warden", BossEvent.BossBarColor.PURPLE);
    }

    // ------------------------------------------------------------------ config

    @Override
    protected boolean v2() {
        return true;
    }

    @Override
    public int bossLevel() {
        return 64;
    }

    @Override
    public float poiseMax() {
        // Poise is a tenth of max health, for example 78 when max health is 780.
        return getMaxHealth() * 0.10f;
    }

    @Override
    public int enrageTicks() {
        return 7200;
    }

    // ---- movement profile ----

    @Override
    protected double runSpeed() {
        return 1.50;
    }

    @Override
    protected boolean canDodge() {
        return true;
    }

    @Override
    protected boolean preferBlink() {
        return true;
    }

    @Override
    protected boolean hovers() {
        return true;
    }

    @Override
    protected double hoverHeight() {
        return 0.6;
    }

    @Override
    protected double preferredDistance() {
        return 4.5;
    }

    @Override
    public int introTicks() {
        return 140;
    }

    @Override
    public int deathTicks() {
        return 140;
    }

    @Override
    protected float[] phaseThresholds() {
        // Three thresholds; the code below checks phases from 0 up to 3, one more than the number
        // of thresholds, and the form follows the same range.
        return new float[]{0.70f, 0.45f, 0.20f};
    }

    /** True during a short blink window set by Gloom Step. */
    @Override
    protected boolean immune() {
        return immuneTicks > 0;
    }

    /** Runs when moving fast, walks otherwise. */
    @Override
    protected String moveAnim() {
        // 0.09 is a squared speed, so the run clip plays above 0.3 blocks per tick of horizontal
        // movement.
        return getDeltaMovement().horizontalDistanceSqr() > 0.09D ? "run" : "walk";
    }

    /** Also counts live shades near the boss. */
    @Override
    protected boolean minionsAlive(ServerLevel level) {
        // The superclass check comes first. Shades are then found separately within 24 blocks of
        // the boss's box and count only while alive.
        if (super.minionsAlive(level)) {
            return true;
        }
        return !level.getEntitiesOfClass(WardenShade.class, getBoundingBox().inflate(24.0),
                LivingEntity::isAlive).isEmpty();
    }

    // ---- sounds ----

    @Override
    protected SoundEvent roarSound() {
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

    // ------------------------------------------------------------------ data

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FORM, 0);
    }

    /** Current visual form (0..3). */
    public int form() {
        return entityData.get(FORM);
    }

    /**
     * Clamps to 0..3 and writes only when the value differs; customServerAiStep may call it every
     * tick.
     */
    private void setForm(int f) {
        int n = Mth.clamp(f, 0, 3);
        if (n != form()) {
            entityData.set(FORM, n);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // The controller loops the clip of the current synced form, clamped so an out-of-range
        // value still picks a valid clip.
        controllers.add(new AnimationController<>("form", 8,
                test -> test.setAndContinue(FORMS[Mth.clamp(form(), 0, 3)])));
    }

    // ------------------------------------------------------------------ action library

    @Override
    protected void defineActions(List<BossAction> out) {
        // Three-hit sweep.
        out.add(BossAction.of("flurry", 1.6, 0.50, 0.80, 1.10)
                .range(0, 5.5).cooldown(50).weight(14).tags("melee")
                .advance(0.15, 1.0, 0.10)
                .telegraph(0.10, 1.10).combo("key_cleave", 0.30f)
                .tick((b, level, target, t) -> {
                    // During the first 10 ticks the boss sinks toward just above the target,
                    // spreading the drop over the ticks left before t=10.
                    if (t <= 10) descend(target, 10 - t);
                    // Cone telegraphs for the three sweeps, 70° half-angle and 5 m. They end on
                    // ticks 10, 16 and 22 (2+8, 11+5, 17+5).
                    if (t == 2) cone(level, 0, 70, 5.0, 8);
                    else if (t == 11) cone(level, 0, 70, 5.0, 5);
                    else if (t == 17) cone(level, 0, 70, 5.0, 5);
                })
                .hit((b, level, target, i) -> {
                    // Each landed sweep applies Wither for 40 ticks. pierce is true for i > 0, so
                    // the second and third sweeps clear the hurt frames left by the sweep before.
                    rake(level, 5.0, 70, 0, 14f, 0.5,
                            new MobEffectInstance(MobEffects.WITHER, 40, 0), i > 0);
                    // The arc tilts by hit index: 45, then -45, then 90 for the final sweep.
                    Vfx.slashArc(level, chest(), getYRot(), 10, i == 0 ? 45 : i == 1 ? -45 : 90, 4.6, PAL, 150);
                    if (i == 2) Vfx.claw(level, chest(), getYRot(), 20f, 4.2, PAL);
                }));

        // Wide single cleave.
        out.add(BossAction.of("key_cleave", 1.5, 0.75)
                .range(0, 6.0).cooldown(70).weight(12).tags("melee")
                .advance(0.45, 0.75, 0.16)
                .telegraph(0.15, 0.75).combo("false_lock", 0.15f).combo("gloomwing_rend", 0.30f)
                .combo("lock_breaker", 0.35f)
                .tick((b, level, target, t) -> {
                    // The sink is spread over 15 ticks here, longer than flurry's 10.
                    if (t <= 15) descend(target, 15 - t);
                    if (t == 3) cone(level, 0, 100, 5.8, 12);
                    else if (t == 11) Vfx.glint(level, at(-0.85, -2.35, 3.2), SOUL.core(), 1.2);
                })
                .hit((b, level, target, i) -> {
                    rake(level, 5.8, 100, 0, 22f, 1.1, null, false);
                    Vfx.slashArc(level, chest(), getYRot(), 5, 0, 5.8, PAL, 210);
                    Vfx.sparks(level, at(5.0, -0.7, 2.5), SOUL.glow(), 10, 0.35, 0.18);
                    // A second glint 4 ticks after the hit, at a fixed offset from the boss.
                    schedule(4, () -> {
                        Vec3 g = at(1.35, 2.9, 2.3);
                        Vfx.glint(level, g, SOUL.core(), 1.4);
                        Vfx.sparks(level, g, SOUL.core(), 8, 0.25, 0.16);
                    });
                }));

        // Ground slam that breaks shields of nearby players.
        out.add(BossAction.of("lock_breaker", 1.8, 0.95)
                .range(0, 6.0).cooldown(140).weight(9).tags("melee aoe guard_break").superArmor()
                .advance(0.6, 0.9, 0.12)
                .telegraph(0.30, 0.95)
                .utility((b, t, c) -> c.targetBlocking ? 1.6f : 1.0f) // favoured against a blocking target
                .tick((b, level, target, t) -> {
                    if (t <= 19) descend(target, 19 - t);
                    // At t=6 the slam point 4 m ahead is fixed and telegraphed for 13 ticks;
                    // lockSlam reads spot instead of recomputing it.
                    if (t == 6) {
                        spot = floor(level, at(4.0, -0.3, 0));
                        tele(level, spot, 4.0, 13, PAL);
                        Vfx.chargeUp(level, keyRaised(), SOUL, 13);
                    }
                })
                .hit((b, level, target, i) -> lockSlam(level, 32f, 1.4, false)));

        // 360° spin, favoured when surrounded.
        out.add(BossAction.of("censer_spin", 2.0, 0.70, 1.0, 1.3)
                .range(0, 5.5).cooldown(120).weight(9).tags("melee aoe")
                .telegraph(0.0, 1.3)
                .utility((b, t, c) -> (1.0f + 0.6f * Math.max(0, c.surroundCount - 1))
                        * (c.dist > 4.0 ? 0.5f : 1.0f))
                .tick((b, level, target, t) -> {
                    // Ring telegraphs under the boss before each of the three spins. The utility
                    // scales with surrounding foes and halves beyond 4 m: with 3 around at 3 m it
                    // is 1 + 0.6 × 2 = 2.2, and at 5 m it is 1.1.
                    if (t == 1) tele(level, floor(level, position()), 5.0, 13, SOUL);
                    else if (t == 15) tele(level, floor(level, position()), 5.0, 5, SOUL);
                    else if (t == 21) tele(level, floor(level, position()), 5.0, 5, SOUL);
                })
                .hit((b, level, target, i) -> {
                    rake(level, 5.0, 180, 0, 16f, 0.9,
                            new MobEffectInstance(MobEffects.WITHER, 40, 0), i > 0);
                    // Each spin's arc starts 120° further round, so the three hits cover the full
                    // circle.
                    Vfx.slashArc(level, at(0, 0, 2.2), getYRot() + 120 * i, 0, 5.0, SOUL, 360);
                    if (i == 2) Vfx.wisps(level, position(), SOUL, 4);
                }));

        // Backhand: punishes standing behind.
        out.add(BossAction.of("backhand_rake", 1.3, 0.55)
                .range(0, 5.0).cooldown(60).weight(10).tags("melee behind")
                .lockFacing()
                .telegraph(0.10, 0.55)
                .utility((b, t, c) -> c.targetBehind ? 1.5f : 0f)
                .combo("flurry", 0.25f)
                .tick((b, level, target, t) -> {
                    // Telegraphs the 80° half-angle cone behind the boss (yaw offset 180), the
                    // same area rake checks on the hit.
                    if (t == 2) cone(level, 180, 80, 5.0, 9);
                })
                .hit((b, level, target, i) -> {
                    rake(level, 5.0, 80, 180, 20f, 1.3, null, false);
                    Vfx.slashArc(level, chest(), getYRot() + 180f, 10, 30, 4.8, PAL, 170);
                }));

        // Chain lash that pulls the first foe in the lane.
        out.add(BossAction.of("shackle_lash", 1.6, 0.7)
                .range(4.0, 16.0).cooldown(110).weight(11).tags("ranged gap_closer")
                .telegraph(0.20, 0.7)
                .utility((b, t, c) -> c.targetFlying ? 0f
                        : (c.kitingTicks > 40 || c.dist > 9.0) ? 2.0f : 0.8f)
                .combo("flurry", 0.45f).combo("key_cleave", 0.35f)
                .tick((b, level, target, t) -> {
                    if (t == 4) {
                        // The lane is fixed at t=4, aimed where the target is predicted to be in
                        // 10 ticks; shackle later casts along exactly this lane.
                        aimFrom = chest();
                        aimDir = target != null
                                ? flatDir(predict(target, 10).subtract(position())) : facing();
                        Vfx.telegraphLine(level, floor(level, position()), aimDir, 16, 1.4, 10, SOUL);
                    }
                    // The gathering effect plays on t = 4, 7, 10 and 13, the ticks in the window
                    // where t % 3 == 1.
                    if (t >= 4 && t <= 13 && t % 3 == 1) {
                        Vfx.gather(level, at(-0.3, -1.3, 1.65), SOUL, 1.4, 6);
                    }
                })
                .hit((b, level, target, i) -> shackle(level)));

        // Salvo of soul bolts; side shots from phase 2, an extra shot when enraged.
        out.add(BossAction.of("soul_volley", 1.8, 0.6, 0.9, 1.2)
                .range(5.0, 32.0).cooldown(70).weight(12).tags("ranged")
                .telegraph(0.30, 1.2)
                .combo("shackle_lash", 0.20f)
                .tick((b, level, target, t) -> {
                    if (t == 6 || t == 12 || t == 18) {
                        // At t = 6, 12 and 18, t / 6 - 1 gives hand indices 0, 1 and 2, charging
                        // the hands used by volley shots 0, 1 and 2.
                        Vfx.chargeUp(level, volleyHand(t / 6 - 1), SOUL, 6);
                    }
                })
                .hit((b, level, target, i) -> volley(level, target, i)));

        // Condemn: punish a player who is eating, drinking or aiming.
        out.add(BossAction.of("condemn", 1.2, 0.55)
                .range(3.0, 36.0).cooldown(90).weight(6).tags("ranged punish")
                .telegraph(0.05, 0.55)
                .utility((b, t, c) -> (c.targetHealing || c.targetAiming || anyUsing()) ? 1.5f : 0.3f)
                .start((b, level, target, i) -> {
                    // The start callback picks an eating or drinking player first, then an aiming
                    // one, else the current target. A null result leaves the mark off.
                    condemned = pickCondemned(target);
                    if (condemned != null) BossFx.markTarget(level, this, condemned, 12);
                })
                .tick((b, level, target, t) -> {
                    if (t == 1) {
                        // If the condemned entity died before t=1 the current target is used; with
                        // neither, a point 6 m ahead is struck.
                        LivingEntity c = condemned != null && condemned.isAlive() ? condemned : target;
                        // Predicting 10 ticks ahead matches the 10-tick telegraph, and the 2 m
                        // ring is the radius condemn uses for its hits.
                        spot = floor(level, c != null ? predict(c, 10) : at(6, 0, 0));
                        tele(level, spot, 2.0, 10, SOUL);
                        Vfx.chargeUp(level, spot.add(0, 2.5, 0), SOUL, 10);
                    }
                })
                .hit((b, level, target, i) -> condemn(level)));

        // Gallows Hook: pulls airborne or unreachable targets down.
        out.add(BossAction.of("gallows_hook", 1.7, 0.8)
                .range(3.0, 28.0).cooldown(140).weight(4).tags("ranged anti_air")
                .telegraph(0.20, 0.8)
                .utility((b, t, c) -> (c.targetFlying || c.targetAirborne || c.unreachableTicks > 40)
                        ? 2.0f : 0.15f)
                .tick((b, level, target, t) -> {
                    if (t == 4) {
                        // The target is marked at t=4 for 12 ticks while the hook hand charges.
                        if (target != null) BossFx.markTarget(level, this, target, 12);
                        Vfx.chargeUp(level, hookHand(), SOUL, 12);
                    }
                })
                .hit((b, level, target, i) -> hook(level, target)));

        // Ground rings under the players that erupt.
        out.add(BossAction.of("grasping_dark", 2.2, 1.1)
                .range(3.0, 22.0).cooldown(130).weight(10).tags("ranged aoe")
                .telegraph(0.20, 1.1)
                .combo("headsmans_drop", 0.30f)
                .utility((b, t, c) -> c.targetAirborne ? 0.3f : 1.0f)
                .tick((b, level, target, t) -> {
                    // Rings are chosen and telegraphed at t=4; grasp reads spots on the hit and
                    // then clears them.
                    if (t == 4) planGrasp(level, target);
                })
                .hit((b, level, target, i) -> grasp(level)));

        // Short blink to the target's flank.
        out.add(BossAction.of("gloom_step", 1.0, 0.45)
                .range(3.0, 26.0).cooldown(160).weight(8).tags("mobility gap_closer")
                .telegraph(0.05, 0.45)
                .utility((b, t, c) -> (c.kitingTicks <= 40 && c.unreachableTicks <= 20 && !(c.recentDamage > 0.05f))
                        ? 0.7f : 1.8f)
                .combo("flurry", 0.45f).combo("key_cleave", 0.30f)
                .tick((b, level, target, t) -> {
                    // The destination is chosen and telegraphed at t=1, before the boss leaves.
                    if (t == 1) {
                        spot = flankSpot(level, target);
                        tele(level, spot, 1.4, 8, PAL);
                    } else if (t == 5) {
                        // At t=5 six ticks of immunity begin. customServerAiStep counts them down,
                        // and meanwhile hurtServer rejects any damage without the bypass tag.
                        immuneTicks = 6;
                        Vfx.smoke(level, position().add(0, 0.2, 0), PAL.smoke(), 10, 1.0, 1.6);
                    }
                })
                .hit((b, level, target, i) -> {
                    // The 0.6 lift above the ground point matches hoverHeight. When blinkTo fails
                    // the boss stays put and no trail is drawn.
                    Vec3 dest = spot != null ? spot : floor(level, at(4.0, 0, 0));
                    Vec3 from = position();
                    if (blinkTo(dest.add(0, 0.6, 0))) {
                        if (target != null) faceTarget(target, 360);
                        Vfx.dashTrail(level, from.add(0, 1.4, 0), position().add(0, 1.4, 0), PAL);
                    }
                }));

        // Shield with thorns, ending in a slam.
        out.add(BossAction.of("iron_vigil", 2.0, 0.9)
                .range(0, 40.0).cooldown(600).weight(6).maxPhase(2).tags("defensive").superArmor()
                .anyTarget()
                .utility((b, t, c) -> b.warded() ? 0f : 1.0f)
                .hit((b, level, target, i) -> {
                    // A shield of 14% of max health for 200 ticks, paired with a 200-tick vigil.
                    // tickVigil ends the vigil early if the ward breaks, else it slams when the
                    // count runs out. Clearing thornsAt lets every attacker trigger thorns at
                    // once.
                    shield(getMaxHealth() * 0.14f, 200);
                    vigilTicks = 200;
                    thornsAt.clear();
                    vigilFx(level);
                }));

        // Summons adds around the target.
        out.add(BossAction.of("rollcall", 2.4, 1.3)
                .range(0, 30.0).cooldown(700).weight(7).tags("summon").anyTarget()
                .telegraph(0.60, 1.3)
                .when((b, t) -> minions() < Math.min(MAX_ADDS, 3 + engaged().size()))
                .tick((b, level, target, t) -> {
                    // The when gate allows the summon only while cached adds are below min(6, 3 +
                    // engaged players), for example 5 with two players. The spawn points are then
                    // planned at t=12.
                    if (t == 12) {
                        points.clear();
                        // Room is 6 minus the adds counted now within 32 blocks, capped by the
                        // phase size: phase 1 with 4 adds gives min(2, 3) = 2. A zero or negative
                        // value leaves points empty.
                        int n = Math.min(MAX_ADDS - countMinions(level), rollcallSize());
                        Vec3 around = target != null ? target.position() : position();
                        for (int k = 0; k < n; k++) {
                            // Spawn points are picked around the target and telegraphed 14 ticks
                            // ahead; rollcall spawns at these same points.
                            Vec3 s = BossFx.around(level, this, around, 4.0, 7.0);
                            points.add(s);
                            tele(level, s, 1.2, 14, PAL);
                        }
                    }
                })
                .hit((b, level, target, i) -> rollcall(level, target)));

        // ==================================================================== PHASE 2

        // Delayed slam with a following wave; only reached through combos.
        out.add(BossAction.of("false_lock", 2.3, 1.45)
                .range(0, 6.5).cooldown(160).weight(0).phase(1)
                .tags("melee aoe guard_break").superArmor()
                .advance(1.2, 1.4, 0.12)
                .telegraph(0.3, 1.45)
                .tick((b, level, target, t) -> {
                    // Sinks over 29 ticks, the longest windup among the slams.
                    if (t <= 29) descend(target, 29 - t);
                    if (t == 6) {
                        spot = floor(level, at(4.0, -0.3, 0));
                        tele(level, spot, 4.0, 23, PAL);
                        Vfx.chargeUp(level, keyRaised(), SOUL, 13);
                    } else if (t == 19) {
                        // A flash at t=19 marks the false start before the delayed slam.
                        Vec3 key = at(0.5, -0.3, 5.0);
                        Vfx.sparks(level, key, SOUL.core(), 10, 0.3, 0.16);
                        Vfx.flare(level, key, SOUL.glow(), 1.2, 4);
                    }
                })
                .hit((b, level, target, i) -> lockSlam(level, 34f, 1.5, true)));

        // Leap onto the target's predicted position.
        out.add(BossAction.of("headsmans_drop", 2.4, 1.5)
                .range(7.0, 26.0).cooldown(200).weight(9).phase(1)
                .tags("gap_closer aoe").superArmor()
                .telegraph(0.2, 1.5)
                .combo("key_cleave", 0.30f)
                .utility((b, t, c) -> c.targetAirborne ? 0.4f : (c.dist > 9.0 ? 1.4f : 1.0f))
                .start((b, level, target, i) -> spot = null)
                .tick((b, level, target, t) -> {
                    if (spot != null || t < 4 || t > 16) return; // landing spot already chosen
                    // left is the number of ticks until t=30, taken as the landing tick; it is
                    // both the prediction horizon and the telegraph length.
                    int left = 30 - t;
                    Vec3 land = floor(level, target != null
                            ? predict(target, left) : at(8, 0, 0));
                    Vec3 dir = flatDir(land.subtract(position()));
                    // The body lands short of the impact point.
                    double hd = land.subtract(position()).horizontalDistance();
                    // The body stops up to 4.2 m short of the impact and never behind its start:
                    // hd 10 gives 4.2 m short, hd 3 gives 1 m short.
                    Vec3 body = floor(level,
                            land.subtract(dir.scale(Math.min(4.2, Math.max(0, hd - 2.0)))));
                    // Leap once its flight time no longer fits the remaining windup.
                    int len = Mth.clamp((int) Math.round(12 + body.subtract(position()).horizontalDistance() * 0.6), 14, 26);
                    // t=16 forces the leap on the window's last tick if it has not happened yet.
                    if (len > left || t == 16) {
                        spot = land;
                        tele(level, land, 4.5, left, PAL);
                        leapTo(body, 6.0);
                    }
                })
                .hit((b, level, target, i) -> {
                    // If no leap was planned, the blast lands under the boss.
                    Vec3 land = spot != null ? spot : floor(level, position());
                    blast(level, land, 4.5, 38f, 1.5, true, null);
                    Vfx.heavyImpact(level, land, PAL, 1.5);
                    Vfx.groundCrack(level, land, 4.5, PAL);
                }));

        // Penance: cells around up to 1 + phase engaged players.
        out.add(BossAction.of("penance", 2.6, 1.4)
                .range(0, 28.0).cooldown(260).weight(8).phase(1).tags("ranged aoe").anyTarget()
                .telegraph(0.4, 1.4)
                .utility((b, t, c) -> c.engagedPlayers >= 2 ? 1.4f : 1.0f)
                .combo("headsmans_drop", 0.35f).combo("grasping_dark", 0.30f)
                .tick((b, level, target, t) -> {
                    // Cells are placed at t=8 with a 20-tick lead.
                    if (t == 8) planPenance(level, target);
                })
                .hit((b, level, target, i) -> penance(level)));

        // Soul pillars at predicted spots that leave burning zones.
        out.add(BossAction.of("soul_pyre", 2.0, 1.0)
                .range(0, 22.0).cooldown(220).weight(9).phase(1).tags("ranged aoe").anyTarget()
                .telegraph(0.3, 1.0)
                .tick((b, level, target, t) -> {
                    // Pillar points are placed at t=6 with a 14-tick telegraph.
                    if (t == 6) planPyre(level, target);
                })
                .hit((b, level, target, i) -> {
                    Vec3 lantern = at(2.6, 1.1, 0.65);
                    // Each pillar blasts 2.2 m without falloff and leaves a zone of the same
                    // radius for 100 ticks, which tickZones burns.
                    for (Vec3 p : points) {
                        Vfx.beam(level, lantern, p, SOUL, 0.35, 6);
                        Vfx.pillar(level, p, SOUL, 3.0, 0.9);
                        blast(level, p, 2.2, 16f, 0.3, false, null);
                        zones.add(new Zone(p, 2.2, tickCount + 100));
                    }
                    points.clear();
                }));

        // The Long Night: hits everyone outside the centre ring, then the ring, then bolt rings.
        out.add(BossAction.of("the_long_night", 4.4, 2.0, 2.9, 3.4)
                .range(0, 30.0).cooldown(900).weight(5).phase(1)
                .tags("ranged aoe ultimate").superArmor().anyTarget()
                .telegraph(0.05, 3.4)
                .utility((b, t, c) -> ultGate())
                .start((b, level, target, i) -> lastUlt = tickCount)
                .tick((b, level, target, t) -> {
                    // The boss rises at 0.09 per tick for the first 28 ticks, then from t=70 to 88
                    // sinks back to 1.2 above nightCenter.
                    if (t <= 28) rise(0.090);
                    else if (t >= 70 && t <= 88) sink(nightCenter.y + 1.2, 88 - t);
                    if (t == 1) {
                        // nightCenter is fixed here. The 5.5 m ward drawn on it is the safe ring
                        // for hit 0, whose damage starts beyond 5.5 m.
                        nightCenter = floor(level, position());
                        Vfx.chargeUp(level, chest(), SOUL, 39);
                        Vfx.ward(level, nightCenter, 5.5, SOUL, 40);
                        Vfx.runeCircle(level, nightCenter, 5.5, SOUL, 40, 0.05f, Vfx.Rune.SOLAR);
                        tele(level, nightCenter, 24.0, 39, PAL);
                    } else if (t == 30) {
                        Vfx.screen(level, position(), 32.0, 0.6, 10, 0x0A0612, 0.4f);
                    } else if (t == 41) {
                        // The 5.5 m inner ring is telegraphed again at t=41 ahead of hit 1, which
                        // strikes inside it.
                        tele(level, nightCenter, 5.5, 17, PAL);
                    } else if (t == 62) {
                        Vfx.chargeUp(level, chest(), SOUL, 6);
                    }
                })
                .hit((b, level, target, i) -> longNight(level, i)));

        // Phantom Passage: a dash through the target that leaves a damaging trail.
        out.add(BossAction.of("phantom_passage", 1.5, 0.6, 1.1)
                .range(4.0, 18.0).cooldown(180).weight(9).phase(2)
                .tags("mobility gap_closer melee").lockFacing()
                .telegraph(0.10, 1.1)
                .utility((b, t, c) -> c.kitingTicks > 40 ? 1.5f : 1.0f)
                .combo("backhand_rake", 0.55f)
                .tick((b, level, target, t) -> {
                    if (t == 2) {
                        // The dash line is fixed at t=2, starting from the boss's feet.
                        aimFrom = position();
                        aimDir = target != null
                                ? flatDir(predict(target, 10).subtract(aimFrom)) : facing();
                        // Dash length is the target's horizontal distance plus 4 m, clamped to
                        // 6..18: 5 m gives 9 and 16 m gives 18, so the dash carries past the
                        // target.
                        passLen = Mth.clamp(ctx().hDist + 4.0, 6.0, 18.0);
                        float yaw = yawOf(aimDir); // face down the dash line
                        // Body, head and entity yaw are all turned down the dash line so the boss
                        // faces its path.
                        setYRot(yaw);
                        setYBodyRot(yaw);
                        setYHeadRot(yaw);
                        Vfx.telegraphLine(level, floor(level, aimFrom), aimDir, passLen, 2.4, 10, PAL);
                    }
                })
                .hit((b, level, target, i) -> passage(level, i)));

        // Radial chain lanes that linger as hazards.
        out.add(BossAction.of("hall_of_chains", 3.0, 1.6)
                .range(0, 24.0).cooldown(320).weight(7).phase(2)
                .tags("ranged aoe").superArmor().anyTarget()
                .telegraph(0.2, 1.6)
                .utility((b, t, c) -> 1.0f + 0.3f * Math.max(0, c.engagedPlayers - 1))
                .tick((b, level, target, t) -> {
                    if (t == 4) planChains(level, target);
                })
                .hit((b, level, target, i) -> chains(level)));

        // Two wide diagonal rakes with 8 m reach and 60° half-angle, the first turned 20° to one
        // side and the second 20° to the other, each telegraphed by a cone with the same offset.
        out.add(BossAction.of("gloomwing_rend", 1.8, 0.8, 1.2)
                .range(0, 8.0).cooldown(140).weight(10).phase(2).tags("melee aoe")
                .advance(0.5, 1.2, 0.12)
                .telegraph(0.2, 1.2)
                .tick((b, level, target, t) -> {
                    if (t <= 16) descend(target, 16 - t);
                    if (t == 4) cone(level, -20, 60, 8.0, 12);
                    else if (t == 17) cone(level, 20, 60, 8.0, 7);
                })
                .hit((b, level, target, i) -> {
                    // The second rake clears hurt frames so it lands right after the first.
                    rake(level, 8.0, 60, i == 0 ? -20 : 20, 24f, 1.4, null, i > 0);
                    Vfx.slashArc(level, at(0, 0, 3.2), getYRot(), 20, i == 0 ? 50 : -50, 8.0, PAL, 160);
                    Vfx.streaks(level, at(1.5, 0, 1.6), facing(), PAL, 10);
                }));

        // Life Sentence: tethers engaged players, hauls them in, then a heavy hit.
        out.add(BossAction.of("life_sentence", 5.0, 1.2, 4.0)
                .range(0, 24.0).cooldown(1100).weight(5).phase(2)
                .tags("aoe ultimate").superArmor().anyTarget()
                .telegraph(0.05, 4.0)
                .utility((b, t, c) -> ultGate() * (c.engagedPlayers >= 2 ? 1.3f : 1.0f))
                .start((b, level, target, i) -> {
                    lastUlt = tickCount;
                    // Tethers are emptied at start, so haul does nothing until sentence hit 0
                    // fills them.
                    tethers.clear();
                })
                .tick((b, level, target, t) -> {
                    if (t == 1) {
                        Vfx.chargeUp(level, chest(), SOUL, 23);
                        Vec3 f = floor(level, position());
                        // At t=1 lines are drawn to each engaged player between 0.5 and 24 m away,
                        // the range hit 0 uses to tether.
                        for (ServerPlayer p : engaged()) {
                            double d = flatDist(p.position(), f);
                            if (d <= 24.0 && d > 0.5) {
                                Vfx.telegraphLine(level, f, p.position().subtract(f), d, 0.8, 23, SOUL);
                            }
                        }
                    } else if (t == 50) {
                        // The 6 m ring at t=50 shows the close-range area of hit 1.
                        tele(level, floor(level, position()), 6.0, 30, SOUL);
                    }
                    // Hauling runs from t=25 to 79 and returns early until hit 0 has filled the
                    // tethers.
                    if (t >= 25 && t <= 79) haul(level, t);
                })
                .hit((b, level, target, i) -> sentence(level, i))
                .end((b, level, target, i) -> tethers.clear()));

        // Hollow Verdict: only ever forced (see desperation); the four cells are the safe spots.
        out.add(BossAction.of("hollow_verdict", 6.0, 2.0, 3.0, 4.2, 5.0)
                .range(0, 40.0).cooldown(20).weight(0).phase(3)
                .tags("aoe ultimate").superArmor().anyTarget().when((b, t) -> false)
                .telegraph(0.05, 5.0)
                .start((b, level, target, i) -> lastUlt = tickCount)
                .tick((b, level, target, t) -> {
                    // Rises for 20 ticks, then sinks from t=88 to 99 toward 0.6 above
                    // verdictCenter.
                    if (t <= 20) rise(0.120);
                    else if (t >= 88 && t <= 99) sink(verdictCenter.y + 0.6, 99 - t);
                    if (t == 1) {
                        planVerdict(level);
                    } else if (t == 42) {
                        // The eight spoke telegraphs use the same angles and 20 m length as
                        // verdict hit 1.
                        for (int k = 0; k < 8; k++) {
                            Vfx.telegraphLine(level, verdictCenter, ray(verdictRot + 45 * k),
                                    20, 1.6, 18, PAL);
                        }
                    } else if (t == 86) {
                        // The 7 m ring at t=86 warns of the final slam, which uses radius 7.
                        tele(level, verdictCenter, 7.0, 14, SOUL);
                    }
                })
                .hit((b, level, target, i) -> verdict(level, i)));
    }

    // ------------------------------------------------------------------ action plumbing

    /**
     * Slam at the key tip: guard-breaks players within 7 m, then a falloff blast.
     *
     * @param feint true for False Lock — no Slowness, but adds a ground wave and a screen shake
     */
    private void lockSlam(ServerLevel level, float base, double push, boolean feint) {
        // spot is the point fixed at t=6 of the slam action; if unset, the slam falls back to 4 m
        // ahead.
        Vec3 tip = spot != null ? spot : floor(level, at(4.0, -0.3, 0));
        // Guard break measures 7 m from the boss itself, not from the slam point.
        for (ServerPlayer p : engaged()) {
            if (flatDist(p.position(), position()) <= 7.0) {
                guardBreak(level, p, 100);
            }
        }
        blast(level, tip, 4.0, base, push, true, null);
        if (!feint) {
            // Slowness II for 40 ticks on foes at the tip; the feint skips it.
            for (LivingEntity e : foes(level, tip, 4.0, 1.5, 3.0)) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
            }
        }
        Vfx.heavyImpact(level, tip, PAL, feint ? 1.4 : 1.2);
        Vfx.groundCrack(level, tip, 4.5, PAL);
        Vfx.runeCircle(level, tip, 2.0, SOUL, 40, 0.06f, Vfx.Rune.GLYPH);
        if (feint) {
            // The feint adds an 8 m wave from under the boss, growing over 10 ticks, plus a shake.
            wave(level, floor(level, position()), 8.0, 10, 16f, 1.0, SOUL);
            Vfx.shake(level, tip, 20.0, 0.5, 8);
        }
    }

    /** Chain lash: nearest foe on a 16 m lane gets hit and pulled in. */
    private void shackle(ServerLevel level) {
        Vec3 a = aimFrom;
        Vec3 end = a.add(aimDir.scale(16.0));
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        // Candidates are foes within 1.3 m of the 16 m lane whose feet lie between 3.5 m below the
        // boss and its top; the one nearest aimFrom horizontally wins.
        for (LivingEntity e : foesOnSegment(level, a, end, 1.3, getY() - 3.5, getY() + getBbHeight())) {
            double d = flatDist(e.position(), a);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        Vec3 hand = at(2.5, 0.2, 2.25);
        // With nothing on the lane, the chain is drawn to its full end and nothing is hit.
        if (best == null) {
            Vfx.beam(level, hand, end, SOUL, 0.35, 8);
            Vfx.sparks(level, end, SOUL.core(), 8, 0.3, 0.16);
            return;
        }
        Vec3 m = mid(best);
        Vfx.beam(level, hand, m, SOUL, 0.35, 8);
        Vfx.impact(level, m, SOUL, 0.8);
        if (best.hurtServer(level, damageSources().mobAttack(this), dmg(14f))) {
            // The pull is 0.16 of the flat gap, capped at 2.2: a foe 10 m away gets 1.6, while 15
            // m would give 2.4 and is capped. It applies only if the damage landed.
            Vec3 pull = position().subtract(best.position()).horizontal().scale(0.16);
            if (pull.length() > 2.2) {
                pull = pull.normalize().scale(2.2);
            }
            best.setDeltaMovement(pull.x, 0.35, pull.z);
            best.syncVelocity = true;
            best.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1), this);
            // The length check avoids normalizing a zero vector when the foe is already at the
            // boss.
            if (pull.lengthSqr() > 1e-4) {
                Vfx.streaks(level, m, pull.normalize(), SOUL, 10);
            }
        }
    }

    /**
     * One volley shot aimed at the target's predicted position; from phase 2 two side bolts
     * join it, and an extra offset bolt when enraged.
     */
    private void volley(ServerLevel level, @Nullable LivingEntity target, int i) {
        Vec3 from = volleyHand(i);
        Vec3 dir;
        if (target != null) {
            // Flight time in ticks at the bolt speed of 0.8 per tick: 16 m gives 20 ticks, which
            // is fed to predict for the lead.
            double flight = from.distanceTo(target.getEyePosition()) / 0.8;
            // Aiming 1.1 above the predicted position targets the body rather than the feet.
            dir = predict(target, flight).add(0, 1.1, 0).subtract(from).normalize();
        } else {
            dir = facing();
        }
        Vfx.flare(level, from, SOUL.glow(), 1.4, 5);
        pierce(BossBolt.shoot(level, this, BossBolt.Style.SHADOW, from, dir.scale(0.8), dmg(9f))
                .homing(target, 0.03)
                .effect(new MobEffectInstance(MobEffects.WITHER, 60, 0))
                .life(80));
        // From phase 2, two extra bolts fly 8° to each side; unlike the centre bolt they do not
        // home.
        if (phase() >= 2) {
            for (int s = -1; s <= 1; s += 2) {
                pierce(BossBolt.shoot(level, this, BossBolt.Style.SHADOW, from,
                        rotY(dir, 8 * s).scale(0.8), dmg(9f))
                        .effect(new MobEffectInstance(MobEffects.WITHER, 60, 0))
                        .life(80));
            }
        }
        if (enraged()) {
            // When enraged, one more bolt flies 4° off, alternating sides with the shot index.
            pierce(BossBolt.shoot(level, this, BossBolt.Style.SHADOW, from,
                    rotY(dir, i % 2 == 0 ? 4 : -4).scale(0.8), dmg(9f))
                    .effect(new MobEffectInstance(MobEffects.WITHER, 60, 0))
                    .life(80));
        }
    }

    /** Tracks a bolt for {@link #tickPiercing}. */
    private void pierce(BossBolt bolt) {
        piercing.add(bolt);
    }

    /**
     * For each tracked bolt, clears the invulnerability frames of foes on its next step so
     * consecutive bolts can all land.
     */
    private void tickPiercing(ServerLevel level) {
        if (piercing.isEmpty()) {
            return;
        }
        Iterator<BossBolt> it = piercing.iterator();
        while (it.hasNext()) {
            BossBolt bolt = it.next();
            // Stale bolts leave the list here, so it only ever holds live bolts in this level.
            if (bolt.isRemoved() || bolt.level() != level) {
                it.remove();
                continue;
            }
            Vec3 from = bolt.position();
            // Looks 1.2 steps ahead along the bolt's current velocity, a little past its next
            // move.
            Vec3 to = from.add(bolt.getDeltaMovement().scale(1.2));
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(from, to).inflate(1.0), this::foe)) {
                // Only reset when the bolt's path actually crosses the entity.
                if (e.getInvulnerableTime() > 10) {
                    // Only foes still holding more than 10 frames are checked. The padded box
                    // catches a bolt already inside it or one whose step crosses it.
                    AABB box = e.getBoundingBox().inflate(0.35);
                    if (box.contains(from) || box.clip(from, to).isPresent()) {
                        e.setInvulnerableTime(0);
                    }
                }
            }
        }
    }

    /** Condemn: lightning strike at the marked spot, interrupting item use. */
    private void condemn(ServerLevel level) {
        Vec3 s = spot != null ? spot : floor(level, at(6, 0, 0));
        // The bolt is drawn from 11 m above the spot.
        Vfx.lightning(level, s.add(0, 11, 0), s, SOUL, 3);
        Vfx.impact(level, s, SOUL, 1.0);
        DamageSource src = damageSources().indirectMagic(this, this);
        for (LivingEntity e : foes(level, s, 2.0, 1.5, 3.0)) {
            e.hurtServer(level, src, dmg(12f));
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 2), this);
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0), this);
            // Each foe in the 2 m ring is hurt, heavily slowed and weakened, and any eating,
            // drinking or aiming is stopped; those are the states condemn chooses its victim by.
            e.stopUsingItem();
        }
        condemned = null;
    }

    /** Hook: hits the target and yanks it down toward the boss; the landing is handled in {@link #tickHook}. */
    private void hook(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 hand = hookHand();
        // A target beyond 28 m (784 squared), out of line of sight, dead or missing only gets
        // effects, with no damage or pull.
        if (target == null || !target.isAlive() || distanceToSqr(target) > 28 * 28
                || !hasLineOfSight(target)) {
            Vfx.sparks(level, hand.add(facing().scale(2.0)), SOUL.core(), 10, 0.35, 0.16);
            Vfx.flare(level, hand, SOUL.glow(), 1.0, 4);
            return;
        }
        Vec3 m = mid(target);
        Vfx.beam(level, hand, m, SOUL, 0.4, 10);
        Vfx.impact(level, m, SOUL, 0.8);
        target.hurtServer(level, damageSources().indirectMagic(this, this), dmg(12f));
        if (target.isFallFlying()) {
            target.stopFallFlying(); // yank them out of the sky
        }
        // The pull is 0.12 of the flat gap, capped at 1.6: 10 m gives 1.2, and 20 m would give 2.4
        // and is capped to 1.6.
        Vec3 h = position().subtract(target.position()).horizontal().scale(0.12);
        if (h.length() > 1.6) {
            h = h.normalize().scale(1.6);
        }
        // Horizontal pull plus a fixed downward velocity.
        target.setDeltaMovement(h.x, -1.4, h.z);
        target.syncVelocity = true;
        // Recording the hooked entity hands the landing over to tickHook.
        hooked = target;
        hookStart = tickCount;
    }

    /** Grasping Dark: a ring on the target, two echoes from phase 1, one ring per other player (max 3). */
    private void planGrasp(ServerLevel level, @Nullable LivingEntity target) {
        spots.clear();
        // Rings aim where each player is predicted 18 ticks ahead, the telegraph length.
        Vec3 c0 = floor(level, target != null ? predict(target, 18) : at(5, 0, 0));
        spots.add(new Spot(c0, 2.6, true));
        // From phase 1, two smaller echo rings land 2.5 to 4.5 m around the main ring.
        if (phase() >= 1) {
            for (int k = 0; k < 2; k++) {
                spots.add(new Spot(BossFx.around(level, this, c0, 2.5, 4.5), 2.0, false));
            }
        }
        int extra = 0;
        for (ServerPlayer p : engaged()) {
            // The target already has a ring; at most three other players get one and later ones
            // are skipped.
            if (p == target || extra >= 3) {
                continue;
            }
            spots.add(new Spot(floor(level, predict(p, 18)), 2.0, true));
            extra++;
        }
        for (Spot s : spots) {
            tele(level, s.at(), s.r(), 18, PAL);
            Vfx.runeCircle(level, s.at(), s.r(), PAL, 18, 0.05f, Vfx.Rune.GLYPH);
        }
    }

    private void grasp(ServerLevel level) {
        DamageSource src = damageSources().mobAttack(this);
        // Rings can overlap, so recording entity ids in hit makes each foe take only one ring.
        Set<Integer> hit = new HashSet<>();
        for (Spot s : spots) {
            for (LivingEntity e : foes(level, s.at(), s.r(), 1.5, 3.0)) {
                if (!hit.add(e.getId())) {
                    continue;
                }
                // The upward pop only follows landed damage, while Slowness IV (amplifier 3) is
                // applied either way.
                if (e.hurtServer(level, src, dmg(22f))) {
                    e.push(0, 0.6, 0);
                    e.syncVelocity = true;
                }
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 3), this);
            }
            if (s.major()) {
                Vfx.heavyImpact(level, s.at(), PAL, 0.8);
            } else {
                Vfx.impact(level, s.at().add(0, 0.3, 0), PAL, 0.8);
            }
            Vfx.pillar(level, s.at(), PAL, 3.5, 0.9);
            Vfx.claw(level, s.at().add(0, 0.5, 0), getYRot(), -60f, 2.5, PAL);
        }
        spots.clear();
    }

    /** Gloom Step destination: behind the target, else either side, else in front. */
    private Vec3 flankSpot(ServerLevel level, @Nullable LivingEntity target) {
        if (target == null) {
            return floor(level, at(4.0, 0, 0));
        }
        // Offsets use the target's yaw: 3.5 m behind first, then left, then right, each kept only
        // if safeGround accepts it.
        Vec3 facing = Vec3.directionFromRotation(0, target.getYRot());
        Vec3 left = Vec3.directionFromRotation(0, target.getYRot() - 90);
        Vec3[] tries = {facing.scale(-3.5), left.scale(3.5), left.scale(-3.5)};
        for (Vec3 off : tries) {
            Vec3 p = target.position().add(off);
            if (BossFx.safeGround(level, p, 3.0)) {
                return floor(level, p);
            }
        }
        // If all three fail, 3.5 m in front of the target is used without a ground check.
        return floor(level, target.position().add(facing.scale(3.5)));
    }

    /** Iron Vigil shield visuals. */
    private void vigilFx(ServerLevel level) {
        Vfx.shieldBubble(level, chest(), 2.2, PAL, 40);
        Vfx.ward(level, floor(level, position()), 2.5, SOUL, 40);
    }

    /** Adds per roll-call by phase. */
    private int rollcallSize() {
        return switch (phase()) {
            case 0 -> 2;
            case 1 -> 3;
            default -> 4;
        };
    }

    private void rollcall(ServerLevel level, @Nullable LivingEntity target) {
        // Room is rechecked at the hit, since adds may have spawned or died since the telegraph;
        // points beyond the room are dropped.
        int room = MAX_ADDS - countMinions(level);
        int n = Math.min(room, points.size());
        int p = phase();
        for (int k = 0; k < n; k++) {
            Vec3 at = points.get(k);
            // Phase 0 spawns only shades, phases 1 and 2 spawn two shades then gloom hounds, and
            // phase 3 spawns three shades then shade wraiths. Phase 2 with four points gives
            // shade, shade, hound, hound.
            if (p == 0 || (p < 3 && k < 2) || (p >= 3 && k < 3)) {
                spawnShade(level, at, target);
            } else {
                spawnRealm(level, p >= 3 ? "shade_wraith" : "gloom_hound", at, target);
            }
        }
        // Adds the attempted count to the cache so minions() reflects these spawns before the next
        // scan.
        minionCount += Math.max(0, n);
        points.clear();
        // With several players engaged, mark one other than the current target.
        if (engaged().size() >= 2) {
            List<ServerPlayer> others = new ArrayList<>();
            for (ServerPlayer sp : engaged()) {
                if (sp != target) {
                    others.add(sp);
                }
            }
            if (!others.isEmpty()) {
                // One other player, chosen at random, is marked for 100 ticks.
                markTarget(others.get(getRandom().nextInt(others.size())), 100);
            }
        }
        Vfx.nova(level, chest(), SOUL, 6.0);
        Vfx.wisps(level, position(), SOUL, 8);
    }

    /** Penance: one cell per player, up to 1 + phase, starting with the target. */
    private void planPenance(ServerLevel level, @Nullable LivingEntity target) {
        points.clear();
        // One cell per engaged player, at least one, capped at 1 + phase: four players in phase 1
        // give two cells.
        int n = Math.min(Math.max(1, engaged().size()), 1 + phase());
        List<LivingEntity> who = new ArrayList<>();
        // The target comes first even if it is not an engaged player; engaged players then fill
        // the list up to n.
        if (target != null) {
            who.add(target);
        }
        for (ServerPlayer p : engaged()) {
            if (p != target && who.size() < n) {
                who.add(p);
            }
        }
        for (LivingEntity p : who) {
            // Each cell sits at a 20-tick prediction, the same lead as its telegraph.
            Vec3 c = floor(level, predict(p, 20));
            points.add(c);
            tele(level, c, 2.2, 20, PAL);
            Vfx.runeCircle(level, c, 2.2, PAL, 20, 0.05f, Vfx.Rune.GLYPH);
        }
    }

    private void penance(ServerLevel level) {
        DamageSource src = damageSources().mobAttack(this);
        for (Vec3 c : points) {
            for (LivingEntity e : foes(level, c, 2.2, 1.5, 3.0)) {
                e.hurtServer(level, src, dmg(18f));
                // Foes that survive and are not already imprisoned get a cell lasting 60 ticks,
                // centred on the cell floor.
                if (e.isAlive() && !imprisoned(e)) {
                    cells.add(new Cell(c, e, tickCount + 60));
                }
            }
            // bars around the cell for 3 s
            for (int k = 0; k < 10; k++) {
                // Ten bars at 36° steps on the 2.2 m edge, each drawn for 60 ticks like the cell.
                double a = k * Math.PI * 2 / 10;
                Vec3 bar = c.add(Math.cos(a) * 2.2, 0, Math.sin(a) * 2.2);
                Vfx.beam(level, bar, bar.add(0, 3.2, 0), PAL, 0.18, 60);
            }
            Vfx.runeCircle(level, c, 2.2, PAL, 60, 0.02f, Vfx.Rune.GLYPH);
            Vfx.impact(level, c.add(0, 0.4, 0), PAL, 0.8);
        }
        points.clear();
    }

    /**
     * Identity scan over the active cells.
     */
    private boolean imprisoned(LivingEntity e) {
        for (Cell c : cells) {
            if (c.who == e) {
                return true;
            }
        }
        return false;
    }

    /** Soul Pyre: 4 pillars, 6 from phase 2 plus one per other player (max 3). */
    private void planPyre(ServerLevel level, @Nullable LivingEntity target) {
        points.clear();
        // The first pillar sits on the target's 14-tick prediction. The rest (3 more before phase
        // 2, 5 from phase 2) scatter 3 to 6 m around it.
        Vec3 c0 = floor(level, target != null ? predict(target, 14) : at(5, 0, 0));
        points.add(c0);
        int total = phase() >= 2 ? 6 : 4;
        for (int k = 1; k < total; k++) {
            points.add(BossFx.around(level, this, c0, 3.0, 6.0));
        }
        // From phase 2, up to three other engaged players each get a pillar of their own.
        if (phase() >= 2) {
            int extra = 0;
            for (ServerPlayer p : engaged()) {
                if (p != target && extra < 3) {
                    points.add(floor(level, predict(p, 14)));
                    extra++;
                }
            }
        }
        for (Vec3 p : points) {
            tele(level, p, 2.2, 14, SOUL);
        }
    }

    /** Long Night hits: 0 everyone outside the centre · 1 the centre · 2 bolt rings. */
    private void longNight(ServerLevel level, int i) {
        Vec3 c = nightCenter;
        DamageSource src = damageSources().mobAttack(this);
        if (i == 0) {
            for (ServerPlayer p : engaged()) {
                double d = flatDist(p.position(), c);
                // Hit 0 spares the centre: only engaged players between 5.5 and 32 m away are
                // guard-broken, hurt and given Darkness and Wither.
                if (d > 5.5 && d <= 32.0) {
                    guardBreak(level, p, 100);
                    p.hurtServer(level, src, dmg(52f));
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 160, 0), this);
                    p.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0), this);
                }
            }
            Vfx.nova(level, chest(), PAL, 24.0);
            Vfx.screen(level, position(), 32.0, 0.8, 14, 0x0A0612, 0.7f);
            return;
        }
        if (i == 1) {
            // Hit 1 then strikes inside the centre ring, pushing foes it damages outward by 1.8.
            for (LivingEntity e : foes(level, c, 5.5, 1.5, 5.0)) {
                if (e.hurtServer(level, src, dmg(34f))) {
                    Vec3 away = flatDir(e.position().subtract(c));
                    e.push(away.x * 1.8, 0.4, away.z * 1.8);
                    e.syncVelocity = true;
                }
            }
            Vfx.heavyImpact(level, c, SOUL, 1.5);
            return;
        }
        // 16 bolts before phase 2; from phase 2 two staggered rings of 12 plus shades.
        boolean late = phase() >= 2;
        // Before phase 2, one ring of 16 bolts 22.5° apart. From phase 2, two rings of 12 bolts
        // 30° apart, the second fired 3 ticks later and turned 15° so it fills the gaps.
        nightBolts(level, c, late ? 12 : 16, 0);
        if (late) {
            schedule(3, () -> nightBolts(level, c, 12, 15));
            shades(level, 2, getTarget());
        }
        Vfx.flare(level, chest(), SOUL.glow(), 3.0, 8);
        Vfx.nova(level, c.add(0, 1.2, 0), PAL, 4.0);
    }

    /** A ring of {@code n} outward bolts around {@code c}, rotated by {@code offsetDeg}. */
    private void nightBolts(ServerLevel level, Vec3 c, int n, double offsetDeg) {
        // The delayed second ring checks that the boss is still alive before firing.
        if (!isAlive()) {
            return;
        }
        for (int k = 0; k < n; k++) {
            Vec3 d = ray(offsetDeg + k * 360.0 / n);
            // Bolts start 1.6 m out from the centre and 1.3 m up, flying outward at 0.7 per tick
            // for 40 ticks.
            Vec3 from = c.add(d.scale(1.6)).add(0, 1.3, 0);
            pierce(BossBolt.shoot(level, this, BossBolt.Style.SHADOW, from, d.scale(0.7), dmg(8f))
                    .effect(new MobEffectInstance(MobEffects.WITHER, 40, 0))
                    .life(40));
        }
    }

    /**
     * Phantom Passage. Hit 0 blinks along the aim line and damages foes on the path;
     * hit 1 erupts along the same path.
     */
    private void passage(ServerLevel level, int i) {
        if (i == 0) {
            Vec3 from = aimFrom;
            Vec3 dest = from.add(aimDir.scale(passLen));
            // The end point is lifted to 0.6 above ground when ground is found there.
            Vec3 g = BossFx.ground(level, dest.x, dest.y, dest.z);
            if (g != null) {
                dest = new Vec3(dest.x, g.y + 0.6, dest.z);
            }
            Vec3 start = position();
            passStart = start;
            // On a failed blink passEnd is the start, so both hits see a zero-length path and
            // stop.
            passEnd = blinkTo(dest) ? position() : start;
            double travelled = flatDist(start, passEnd);
            if (travelled < 1.0) {
                return; // blink failed or too short
            }
            Vfx.dashTrail(level, start.add(0, 1.4, 0), passEnd.add(0, 1.4, 0), PAL);
            Vfx.streaks(level, start.lerp(passEnd, 0.5).add(0, 1.4, 0), aimDir, PAL, 12);
            DamageSource src = damageSources().mobAttack(this);
            // The height band spans both ends, from 3.5 below the lower one to the boss's height
            // above the higher one.
            double lo = Math.min(start.y, passEnd.y) - 3.5;
            double hi = Math.max(start.y, passEnd.y) + getBbHeight();
            for (LivingEntity e : foesOnSegment(level, start, passEnd, 1.6, lo, hi)) {
                e.hurtServer(level, src, dmg(20f));
                e.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 1), this);
            }
            Vfx.telegraphLine(level, floor(level, start), aimDir, travelled, 2.0, 10, PAL);
        } else {
            Vec3 a = floor(level, passStart);
            Vec3 b = floor(level, passEnd);
            // Mirrors the hit-0 length check. Hit 1 erupts along the same floored path with a
            // narrower 1.2 m width.
            if (flatDist(a, b) < 1.0) {
                return;
            }
            DamageSource src = damageSources().mobAttack(this);
            for (LivingEntity e : foesOnSegment(level, a, b, 1.2, Math.min(a.y, b.y) - 1.5, Math.max(a.y, b.y) + 3.0)) {
                if (e.hurtServer(level, src, dmg(14f))) {
                    e.push(0, 0.7, 0);
                    e.syncVelocity = true;
                }
            }
            for (int k = 0; k < 3; k++) {
                // Cracks are placed at 1/6, 1/2 and 5/6 of the path.
                Vec3 crack = a.lerp(b, (k + 0.5) / 3.0);
                Vfx.groundCrack(level, floor(level, crack), 1.6, PAL);
            }
            Vfx.explosion(level, a.lerp(b, 0.5).add(0, 0.6, 0), PAL, 2.0);
        }
    }

    /** Hall of Chains: 6 lanes, 8 in phase 3. */
    private void planChains(ServerLevel level, @Nullable LivingEntity target) {
        plan.clear();
        Vec3 c = floor(level, position());
        // Six lanes, or eight in phase 3, spaced 60° or 45° apart and all starting from the floor
        // under the boss.
        int n = phase() >= 3 ? 8 : 6;
        // Offset the first lane to one side of the target so a lane passes close to it.
        double base;
        if (target != null) {
            double dx = target.getX() - c.x;
            double dz = target.getZ() - c.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // off is the angle at which the lane passes 1.5 m from the target: 3 m away gives
            // asin(0.5) = 30°. At 1.6 m or closer a fixed 0.5 rad is used instead.
            double off = d > 1.6 ? Math.asin(Math.min(1.0, 1.5 / d)) : 0.5;
            // The side is chosen at random, so the nearest lane passes either left or right of the
            // target.
            base = Math.atan2(dz, dx) + (getRandom().nextBoolean() ? off : -off);
        } else {
            base = getRandom().nextDouble() * Math.PI * 2;
        }
        for (int k = 0; k < n; k++) {
            double a = base + k * Math.PI * 2 / n;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            plan.add(new Line(c, c.add(dir.scale(18.0)), 0, 0));
            Vfx.telegraphLine(level, c, dir, 18.0, 1.4, 28, PAL);
        }
    }

    private void chains(ServerLevel level) {
        DamageSource src = damageSources().mobAttack(this);
        Set<Integer> hit = new HashSet<>();
        Vec3 chest = chest();
        for (Line l : plan) {
            // Lanes are 0.6 m wide; the id set limits a foe standing where lanes meet to one hit.
            for (LivingEntity e : foesOnSegment(level, l.a(), l.b(), 0.6, l.a().y - 1.5, l.a().y + 3.0)) {
                if (hit.add(e.getId())) {
                    e.hurtServer(level, src, dmg(22f));
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
                }
            }
            // the lane stays as a hazard for 5 s
            lines.add(new Line(l.a(), l.b(), tickCount, tickCount + 100));
            Vfx.beam(level, chest, l.b().add(0, 0.4, 0), PAL, 0.30, 8);
            Vfx.beam(level, l.a().add(0, 0.3, 0), l.b().add(0, 0.3, 0), PAL, 0.25, 22);
            Vfx.sparks(level, l.b().add(0, 0.3, 0), PAL.core(), 8, 0.3, 0.16);
            Vfx.groundCrack(level, l.b(), 1.5, PAL);
        }
        plan.clear();
    }

    /** Life Sentence windup: drags tethered entities toward the boss; drops the ones out of reach. */
    private void haul(ServerLevel level, int t) {
        if (tethers.isEmpty()) {
            return;
        }
        Vec3 chest = chest();
        Iterator<LivingEntity> it = tethers.values().iterator();
        while (it.hasNext()) {
            LivingEntity e = it.next();
            // A tether drops when its entity dies, is removed, changes level or is beyond 40 m
            // (1600 squared).
            if (!e.isAlive() || e.isRemoved() || e.level() != level || distanceToSqr(e) > 1600.0) {
                it.remove();
                continue;
            }
            if (t % 2 == 1) {
                Vfx.beam(level, chest, mid(e), SOUL, 0.3);
            }
            Vec3 to = position().subtract(e.position()).horizontal();
            double d = to.length();
            // A pull of 0.07 per tick toward the boss, stopping inside 1.5 m.
            if (d > 1.5) {
                drag(e, to.x / d * 0.07, to.z / d * 0.07);
            }
            // Slowness refreshes at t = 25, 35, ..., 75 and lasts 20 ticks each time, so it stays
            // on through the haul.
            if (t % 10 == 5) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 0), this);
            }
        }
    }

    /** Life Sentence: hit 0 tethers players within 24 m, hit 1 punishes the tethered and the close. */
    private void sentence(ServerLevel level, int i) {
        Vec3 chest = chest();
        if (i == 0) {
            // Hit 0 rebuilds the tethers from engaged players within 24 m, each taking light magic
            // damage.
            tethers.clear();
            DamageSource magic = damageSources().indirectMagic(this, this);
            for (ServerPlayer p : engaged()) {
                if (flatDist(p.position(), position()) > 24.0) {
                    continue;
                }
                p.hurtServer(level, magic, dmg(10f));
                tethers.put(p.getUUID(), p);
                Vfx.beam(level, chest, mid(p), SOUL, 0.4, 6);
                Vfx.impact(level, mid(p), SOUL, 0.6);
            }
            return;
        }
        DamageSource src = damageSources().mobAttack(this);
        // Iterates a copy of the tethered entities.
        for (LivingEntity e : new ArrayList<>(tethers.values())) {
            if (!e.isAlive()) {
                continue;
            }
            if (e instanceof Player pl) {
                guardBreak(level, pl, 100);
            }
            e.hurtServer(level, src, dmg(58f));
            Vec3 to = position().subtract(e.position()).horizontal();
            // Tethered foes are flung toward the boss at 1.6, or only upward if they are right on
            // top of it.
            Vec3 v = to.lengthSqr() > 1e-4 ? to.normalize().scale(1.6) : Vec3.ZERO;
            e.setDeltaMovement(v.x, 0.3, v.z);
            e.syncVelocity = true;
            e.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 1), this);
            Vfx.beam(level, chest, mid(e), SOUL, 0.5, 6);
        }
        Vec3 f = floor(level, position());
        // Foes within 6 m that were not tethered take a smaller hit and are pushed away.
        for (LivingEntity e : foes(level, f, 6.0, 1.5, 6.0)) {
            if (tethers.containsKey(e.getUUID())) {
                continue;
            }
            if (e.hurtServer(level, src, dmg(30f))) {
                Vec3 away = flatDir(e.position().subtract(f));
                e.push(away.x * 1.6, 0.4, away.z * 1.6);
                e.syncVelocity = true;
            }
        }
        Vfx.impactFrame(level, chest, 24.0, 0x9CEFFF, 0.8f);
        Vfx.nova(level, chest, SOUL, 8.0);
        Vfx.heavyImpact(level, f, PAL, 2.0);
        tethers.clear();
    }

    /** Hollow Verdict setup: four safe cells 9-11 m out, between the spoke lines. */
    private void planVerdict(ServerLevel level) {
        verdictCenter = floor(level, position());
        verdictRot = getRandom().nextDouble() * 360.0;
        verdictCells.clear();
        for (int k = 0; k < 4; k++) {
            // Cells sit at verdictRot + 22.5 + 90k, halfway between two 45° spokes, and 9 to 11 m
            // out; with verdictRot 0 they lie at 22.5°, 112.5°, 202.5° and 292.5°.
            Vec3 p = verdictCenter.add(ray(verdictRot + 22.5 + 90 * k).scale(9.0 + getRandom().nextDouble() * 2.0));
            Vec3 cell = floor(level, p);
            verdictCells.add(cell);
            Vfx.ward(level, cell, 2.0, SOUL, 100);
            Vfx.runeCircle(level, cell, 2.0, SOUL, 100, 0.04f, Vfx.Rune.GLYPH);
        }
        tele(level, verdictCenter, 22.0, 83, PAL);
        Vfx.chargeUp(level, chest(), SOUL, 39);
    }

    private void verdict(ServerLevel level, int i) {
        Vec3 c = verdictCenter;
        DamageSource src = damageSources().mobAttack(this);
        switch (i) {
            case 0 -> { // expanding wave
                // Hit 0 is a 20 m ring that grows over 16 ticks from the centre, hitting each
                // grounded foe once.
                wave(level, c, 20.0, 16, 26f, 1.2, PAL);
                Vfx.nova(level, c, PAL, 6.0);
            }
            case 1 -> { // 8 spokes
                Set<Integer> hit = new HashSet<>();
                Vec3 chest = chest();
                for (int k = 0; k < 8; k++) {
                    Vec3 end = c.add(ray(verdictRot + 45 * k).scale(20.0));
                    // Same spokes as the t=42 telegraph, 0.8 m wide; a foe where spokes cross is
                    // hit only once.
                    for (LivingEntity e : foesOnSegment(level, c, end, 0.8, c.y - 1.5, c.y + 3.0)) {
                        if (hit.add(e.getId())) {
                            e.hurtServer(level, src, dmg(30f));
                        }
                    }
                    Vfx.beam(level, chest, end.add(0, 0.3, 0), PAL, 0.35, 10);
                }
            }
            case 2 -> { // the verdict: every engaged player within 32 m outside the cells
                for (ServerPlayer p : engaged()) {
                    if (flatDist(p.position(), c) > 32.0) {
                        continue;
                    }
                    boolean spared = false;
                    for (Vec3 cell : verdictCells) {
                        // A player counts as inside a cell within 2 m flat and 3 m vertically.
                        if (flatDist(p.position(), cell) <= 2.0 && Math.abs(p.getY() - cell.y) <= 3.0) {
                            spared = true;
                            break;
                        }
                    }
                    if (spared) {
                        Vfx.glint(level, mid(p), SOUL.core(), 1.4);
                        Vfx.auraRing(level, p.position(), SOUL);
                        continue;
                    }
                    guardBreak(level, p, 100);
                    p.hurtServer(level, src, dmg(66f));
                    p.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1), this);
                    Vfx.lightning(level, p.position().add(0, 12, 0), p.position(), SOUL, 4);
                }
                Vfx.impactFrame(level, c, 32.0, 0xE8D8FF, 0.9f);
                Vfx.heavyImpact(level, c, PAL, 2.5);
            }
            // Hit 3, and any later index, ends with a 7 m falloff slam.
            default -> {
                slam(level, c, 7.0, 30f, 2.0);
                Vfx.nova(level, chest(), SOUL, 7.0);
            }
        }
    }

    // ------------------------------------------------------------------ phases

    @Override
    protected void onPhaseChange(ServerLevel level, int phase) {
        clearHazards(); // ongoing field effects end on transition
        BossFx.current(this);
        Vec3 f = floor(level, position());
        if (phase <= 1) {
            Vfx.chargeUp(level, chest(), SOUL, 27);
            tele(level, f, 7.0, PHASE_LEAD, SOUL);
        } else if (phase == 2) {
            burstAngle = getRandom().nextDouble() * 45.0;
            for (int k = 0; k < 8; k++) {
                Vfx.telegraphLine(level, f, ray(burstAngle + 45 * k), 14, 1.4, PHASE_LEAD, PAL);
            }
        } else {
            Vfx.chargeUp(level, head(), VIOLET, PHASE_LEAD);
            Vfx.runeCircle(level, f, 10.0, VIOLET, 60, 0.03f, Vfx.Rune.ASTRAL);
            tele(level, f, 10.0, PHASE_LEAD, VIOLET);
        }
    }

    @Override
    protected void phaseBurst(ServerLevel level, int phase) {
        // The synced form switches at the burst; outside phase clips, customServerAiStep also
        // pulls it back in line with phase().
        setForm(phase);
        BossFx.current(this);
        Vec3 f = floor(level, position());
        Vec3 c = chest();
        if (phase <= 1) {
            Vfx.nova(level, c, SOUL, 7.0);
            // This burst is a 7 m falloff blast under the boss, plus two shades.
            blast(level, f, 7.0, 12f, 1.6, true, null);
            Vfx.shards(level, head(), IRON, 16, 0.5);
            Vfx.debris(level, head(), Vfx.Debris.ASH, PAL.smoke(), 12, 0.3);
            Vfx.heavyImpact(level, f, PAL, 1.2);
            shades(level, 2, getTarget());
        } else if (phase == 2) {
            Vfx.shards(level, c.add(0, 0.6, 0), IRON, 24, 0.6);
            Vfx.debris(level, c, Vfx.Debris.ASH, PAL.smoke(), 20, 0.4);
            DamageSource src = damageSources().mobAttack(this);
            Set<Integer> hit = new HashSet<>();
            // The phase 2 burst fires eight 14 m lines at burstAngle + 45k, the angles telegraphed
            // in onPhaseChange. They are 0.7 m wide, and each foe is hit once and pushed along its
            // line.
            for (int k = 0; k < 8; k++) {
                Vec3 dir = ray(burstAngle + 45 * k);
                Vec3 end = f.add(dir.scale(14.0));
                for (LivingEntity e : foesOnSegment(level, f, end, 0.7, f.y - 1.5, f.y + 3.0)) {
                    if (hit.add(e.getId()) && e.hurtServer(level, src, dmg(20f))) {
                        e.push(dir.x * 1.2, 0.35, dir.z * 1.2);
                        e.syncVelocity = true;
                    }
                }
                Vfx.beam(level, c, end.add(0, 0.4, 0), PAL, 0.30, 8);
            }
            Vec3 back = facing().scale(-1);
            Vec3 left = left();
            Vfx.streaks(level, c, back.add(left).normalize(), PAL, 12);
            Vfx.streaks(level, c, back.subtract(left).normalize(), PAL, 12);
            spawnRealms(level, "gloom_hound", 2, getTarget());
        } else {
            Vfx.impactFrame(level, c, 24.0, 0xE8D8FF, 0.6f);
            Vfx.nova(level, c, VIOLET, 10.0);
            // The phase 3 burst is a 10 m slam, Darkness on engaged players and two shade wraiths.
            slam(level, f, 10.0, 16f, 2.0);
            for (ServerPlayer p : engaged()) {
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0), this);
            }
            spawnRealms(level, "shade_wraith", 2, getTarget());
            // Primes the restless cycle so the first strikes are telegraphed after 100 unpaused
            // ticks rather than a full interval.
            restlessTimer = 100;
        }
    }

    /** A stagger clears all lingering hazards. */
    @Override
    protected void onStagger(ServerLevel level) {
        clearHazards();
        Vfx.flare(level, chest(), SOUL.glow(), 1.0, 6);
        Vfx.debris(level, chest(), Vfx.Debris.ASH, PAL.smoke(), 10, 0.25);
    }

    @Override
    protected void onEnrage(ServerLevel level) {
        Vfx.auraRing(level, position(), PAL, 3.5);
        Vfx.wisps(level, chest(), SOUL, 8);
        // Enrage also calls two shades, within the add cap.
        shades(level, 2, getTarget());
        for (String a : ENRAGE_HASTE) {
            setCooldown(a, cooldownLeft(a) / 2);
        }
    }

    /**
     * During a phase clip the verdict is queued for after the clip; otherwise shields 8% of max
     * health and forces Hollow Verdict.
     */
    @Override
    protected void desperation(ServerLevel level) {
        BossAction m = currentMove();
        if (m != null && m.anim().startsWith("phase_")) {
            verdictPending = true;
        } else {
            // Outside a phase clip the shield and forced verdict happen at once, the same pair
            // customServerAiStep runs for a deferred verdict.
            shield(getMaxHealth() * 0.08f, 140);
            forceAction(level, "hollow_verdict");
        }
    }

    /**
     * Resets lingering field effects and the blink and vigil timers. Pyre zones, the hook and
     * verdictPending are not touched here; the first death tick clears those separately.
     */
    private void clearHazards() {
        cells.clear();
        tethers.clear();
        lines.clear();
        restless.clear();
        restlessTimer = 0;
        vigilTicks = 0;
        immuneTicks = 0;
        thornsAt.clear();
    }

    // ------------------------------------------------------------------ hooks

    @Override
    public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        // Blink immunity ignores everything except invulnerability-bypassing damage.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (immuneTicks > 0 && !bypass) {
            return false;
        }
        boolean thorns = vigilTicks > 0 && warded(); // checked before the hit can break the ward
        boolean hit = super.hurtServer(world, source, amount);
        if (!hit) {
            return false;
        }
        // Only attacks traced to a living entity other than the boss can break tethers or trigger
        // thorns.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            // hitting the warden breaks that attacker's tether
            if (tethers.remove(attacker.getUUID()) != null) {
                Vec3 m = chest().lerp(mid(attacker), 0.5);
                Vfx.shards(world, m, SOUL.glow(), 14, 0.45);
                Vfx.flare(world, m, SOUL.glow(), 1.6, 6);
            }
            // Iron Vigil thorns: close player attackers only, at most once per 10 ticks each.
            if (thorns && attacker instanceof Player p && !p.isCreative() && !p.isSpectator()
                    && flatDist(p.position(), position()) <= 4.5 + getBbWidth() * 0.5) {
                // The -100 default lets a first hit always pass the 10-tick check. Thorns reach
                // 4.5 m plus half the boss's width, measured from its centre.
                int last = thornsAt.getOrDefault(p.getUUID(), -100);
                if (tickCount - last >= 10) {
                    thornsAt.put(p.getUUID(), tickCount);
                    p.hurtServer(world, damageSources().indirectMagic(this, this), dmg(6f));
                    Vec3 away = flatDir(p.position().subtract(position()));
                    p.push(away.x, 0.3, away.z);
                    p.syncVelocity = true;
                    Vfx.sparks(world, mid(p), SOUL.core(), 8, 0.3, 0.16);
                }
            }
        }
        return true;
    }

    // ---- per-tick hazards ----

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Nothing below runs while the boss is dead or during the intro.
        if (!isAlive() || inIntro()) {
            return;
        }
        BossFx.current(this);
        if (immuneTicks > 0) {
            immuneTicks--;
        }
        BossAction move = currentMove();
        // Phase clips are recognised by the anim name prefix; form updates and a pending verdict
        // wait until the clip ends.
        boolean phaseClip = move != null && move.anim().startsWith("phase_");
        // Keep the form in step with the phase outside phase clips.
        if (form() != phase() && !phaseClip) {
            setForm(phase());
        }
        if (verdictPending && !phaseClip) {
            verdictPending = false;
            shield(getMaxHealth() * 0.08f, 140);
            forceAction(level, "hollow_verdict");
            // move is re-read so tickRestless sees the forced verdict and pauses.
            move = currentMove();
        }
        // Each ticker returns early when its state is empty.
        tickCells(level);
        tickLines(level);
        tickZones(level);
        tickRestless(level, move, phaseClip);
        tickHook(level);
        tickPiercing(level);
        tickVigil(level);
        ambient(level);
        dodgeWake(level);

        // Clear hazards after 100 ticks without a target.
        if (getTarget() == null) {
            // The pre-increment clears hazards once, on exactly the 100th tick without a target;
            // lonely keeps counting after that until a target returns.
            if (++lonely == 100) {
                clearHazards();
            }
        } else {
            lonely = 0;
        }
    }

    /** Imprisoned entities: pulled back into the cell, damaged every 10 escape ticks. */
    private void tickCells(ServerLevel level) {
        if (cells.isEmpty()) {
            return;
        }
        Iterator<Cell> it = cells.iterator();
        while (it.hasNext()) {
            Cell c = it.next();
            LivingEntity e = c.who;
            // Shards mark only a cell that timed out, not one whose captive died or left.
            if (tickCount >= c.until || !e.isAlive() || e.isRemoved() || e.level() != level) {
                it.remove();
                if (tickCount >= c.until) {
                    Vfx.shards(level, c.center.add(0, 1.2, 0), PAL.glow(), 14, 0.45);
                }
                continue;
            }
            double d = flatDist(e.position(), c.center);
            if (d > 2.2) {
                // press them back toward the centre, capping upward velocity
                Vec3 to = new Vec3(c.center.x - e.getX(), 0, c.center.z - e.getZ()).scale(0.6 / d);
                // Scaling by 0.6 / d gives a horizontal speed of 0.6 toward the centre whatever
                // the distance, and the vertical speed is capped at 0.1 so the captive cannot
                // climb out.
                e.setDeltaMovement(to.x, Math.min(0.1, known(e).y), to.z);
                e.syncVelocity = true;
                // Escape damage lands on every tenth tick spent outside.
                if (++c.tries % 10 == 0) {
                    e.hurtServer(level, damageSources().indirectMagic(this, this), dmg(4f));
                    sound(level, c.center, "penance.hit", 2.0f);
                    Vfx.sparks(level, mid(e), PAL.core(), 8, 0.3, 0.16);
                }
            } else if (tickCount % 10 == 0) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 15, 0), this);
            }
        }
    }

    /** Lingering chain lanes: redrawn every second, damage engaged players on them every 10 ticks. */
    private void tickLines(ServerLevel level) {
        if (lines.isEmpty()) {
            return;
        }
        // Expired lanes are dropped first.
        lines.removeIf(l -> tickCount >= l.until());
        for (Line l : lines) {
            int age = tickCount - l.born();
            // Redrawn every 20 ticks of age with a 22-tick beam, so successive beams overlap.
            if (age > 0 && age % 20 == 0) {
                Vfx.beam(level, l.a().add(0, 0.3, 0), l.b().add(0, 0.3, 0), PAL, 0.25, 22);
            }
        }
        // Damage pulses every 10 ticks within 0.8 m of a lane and 2.5 m of its height. The break
        // means a player standing on several lanes still takes one pulse.
        if (tickCount % 10 != 0 || lines.isEmpty()) {
            return;
        }
        DamageSource magic = damageSources().indirectMagic(this, this);
        for (ServerPlayer p : engaged()) {
            for (Line l : lines) {
                if (Math.abs(p.getY() - l.a().y) <= 2.5 && segDist(p.position(), l.a(), l.b()) <= 0.8) {
                    p.hurtServer(level, magic, dmg(6f));
                    p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 0), this);
                    break;
                }
            }
        }
    }

    /** Soul Pyre zones: damage + wither every second while lit. */
    private void tickZones(ServerLevel level) {
        if (zones.isEmpty()) {
            return;
        }
        DamageSource magic = damageSources().indirectMagic(this, this);
        Iterator<Zone> it = zones.iterator();
        while (it.hasNext()) {
            Zone z = it.next();
            int left = z.until() - tickCount;
            if (left <= 0) {
                it.remove();
                continue;
            }
            // Flames every 5 ticks, spread over 60% of the radius.
            if (tickCount % 5 == 0) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, z.at().x, z.at().y + 0.3, z.at().z,
                        5, z.r() * 0.6, 0.15, z.r() * 0.6, 0.01);
            }
            // A zone made with until 100 ticks ahead pulses at left 90, 70, 50, 30 and 10, giving
            // five burns.
            if (left % 20 == 10) {
                Vfx.aura(level, z.at(), SOUL, z.r());
                for (LivingEntity e : foes(level, z.at(), z.r(), 1.0, 3.0)) {
                    e.hurtServer(level, magic, dmg(4f));
                    e.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0), this);
                }
            }
        }
    }

    /** Phase 3: periodic strikes under up to three engaged players, 30 ticks after the telegraph. */
    private void tickRestless(ServerLevel level, @Nullable BossAction move, boolean phaseClip) {
        if (!restless.isEmpty()) {
            // Every strike that is due fires this tick, and one sound plays at the last of them.
            Vec3 struck = null;
            Iterator<Strike> it = restless.iterator();
            while (it.hasNext()) {
                Strike s = it.next();
                if (tickCount >= s.when()) {
                    it.remove();
                    restlessStrike(level, s.at());
                    struck = s.at();
                }
            }
            if (struck != null) {
                sound(level, struck, "grasping_dark.hit", 3f);
            }
        }
        // Below phase 3 the timer stays at 0, so entering phase 3 starts a fresh cycle.
        if (phase() < 3) {
            restlessTimer = 0;
            return;
        }
        int interval = enraged() ? 100 : 140;
        // An unseeded timer is set to the interval here, and the countdown begins on the next
        // call.
        if (restlessTimer <= 0) {
            restlessTimer = interval;
            return;
        }
        // The countdown freezes during phase clips, staggers and the verdict.
        boolean paused = phaseClip || staggered()
            || move != null && move.anim().equals("hollow_verdict");
        if (paused || --restlessTimer > 0) {
            return;
        }
        restlessTimer = interval;
        int n = 0;
        for (ServerPlayer p : engaged()) {
            // At most the first three engaged players get a strike.
            if (n++ >= 3) {
                break;
            }
            // Each strike lands 30 ticks later, at the point the player is predicted to reach by
            // then.
            Vec3 s = floor(level, predict(p, 30));
            tele(level, s, 2.0, 30, PAL);
            restless.add(new Strike(s, tickCount + 30));
        }
    }

    private void restlessStrike(ServerLevel level, Vec3 s) {
        DamageSource src = damageSources().mobAttack(this);
        for (LivingEntity e : foes(level, s, 2.0, 1.5, 3.0)) {
            if (e.hurtServer(level, src, dmg(16f))) {
                e.push(0, 0.5, 0);
                e.syncVelocity = true;
            }
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
        }
        Vfx.pillar(level, s, PAL, 4.0, 0.8);
        Vfx.groundCrack(level, s, 2.0, PAL);
    }

    /** Hooked target: after a 2-tick grace, a blast where it lands; gives up after 30 ticks. */
    private void tickHook(ServerLevel level) {
        LivingEntity e = hooked;
        if (e == null) {
            return;
        }
        // The hook state is dropped if the entity dies, is removed, changes level, or if 30 ticks
        // pass without a landing.
        if (!e.isAlive() || e.isRemoved() || e.level() != level || tickCount > hookStart + 30) {
            hooked = null;
            return;
        }
        // A 2-tick grace skips the ticks right after the yank; after that the blast waits for the
        // entity to touch ground.
        if (tickCount < hookStart + 2 || !e.onGround()) {
            return;
        }
        hooked = null;
        Vec3 land = floor(level, e.position());
        // Hurt frames from the hook's own damage are cleared so the landing blast can hurt the
        // entity too.
        e.setInvulnerableTime(0);
        blast(level, land, 2.5, 20f, 0.8, true, null);
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
        Vfx.heavyImpact(level, land, PAL, 1.0);
        sound(level, land, "headsmans_drop.hit", 3f);
    }

    /**
     * Runs the Iron Vigil countdown started by the iron_vigil hit.
     */
    private void tickVigil(ServerLevel level) {
        if (vigilTicks <= 0) {
            return;
        }
        if (!warded()) {
            vigilTicks = 0; // the ward broke, the vigil ends
            return;
        }
        vigilTicks--;
        // A 30-tick ring warns of the closing slam.
        if (vigilTicks == 30) {
            tele(level, floor(level, position()), 7.0, 30, SOUL);
        }
        if (vigilTicks == 0) {
            Vec3 f = floor(level, position());
            slam(level, f, 7.0, 26f, 1.6);
            Vfx.nova(level, chest(), SOUL, 7.0);
            thornsAt.clear();
        } else if (vigilTicks % 40 == 0) {
            vigilFx(level);
        }
    }

    private void ambient(ServerLevel level) {
        int t = tickCount;
        // Base smoke and embers always play; further effects switch on as the form rises.
        if (t % 4 == 0) {
            Vfx.smoke(level, position().add(0, 0.2, 0), PAL.smoke(), 2, 0.6, 1.4);
        }
        if (t % 20 == 0) {
            Vfx.embers(level, position().add(0, 1.5, 0), PAL.glow(), 3, 0.9);
        }
        // Extra effects build up with the form.
        int f = form();
        if (f >= 1 && t % 10 == 0) {
            Vfx.flare(level, chest(), SOUL.glow(), 0.8, 5);
        }
        if (f >= 2 && t % 8 == 0) { // alternating sides
            Vfx.smoke(level, at(-0.4, t % 16 == 0 ? 1.3 : -1.3, 3.2), PAL.smoke(), 2, 0.4, 1.0);
        }
        if (f >= 3 && t % 6 == 0) {
            Vfx.embers(level, head(), VIOLET.glow(), 2, 0.6);
        }
    }

    /** Dash trails 5 and 8 ticks into a dodge. */
    private void dodgeWake(ServerLevel level) {
        boolean d = dodging();
        // On the first dodging tick the trail start and the counter reset.
        if (d && !wasDodging) {
            dodgeFrom = position();
            dodgeWake = 0;
        }
        wasDodging = d;
        // dodgeWake increments on every dodging tick before the comparison, so trails draw at
        // exactly 5 and 8, each from where the previous one ended.
        if (d && (++dodgeWake == 5 || dodgeWake == 8)) {
            Vfx.dashTrail(level, dodgeFrom.add(0, 1.6, 0), position().add(0, 1.6, 0), PAL);
            dodgeFrom = position();
        }
    }

    // ------------------------------------------------------------------ cinematics

    @Override
    protected void onIntroTick(ServerLevel level, int left) {
        BossFx.current(this);
        Vec3 f = floor(level, position());
        // left counts down; at 139 the form is reset and the 140-tick rune circle and vortex
        // start, and other ticks are keyed to their own effects.
        switch (left) {
            case 14 -> {
                Vfx.nova(level, chest(), PAL, 6.0);
                Vfx.runeCircle(level, at(4.4, 0.9, 3.3), 0.9, SOUL, 20, 0.1f, Vfx.Rune.GLYPH);
                Vfx.shake(level, position(), 24.0, 0.35, 8);
            }
            case 44 -> Vfx.glint(level, at(1.5, -1.55, 1.8), SOUL.core(), 1.6);
            case 64 -> Vfx.wisps(level, chest(), SOUL, 8);
            case 72 -> Vfx.flare(level, head(), SOUL.core(), 2.2, 8);
            case 116 -> {
                for (int k = 0; k < 4; k++) {
                    Vec3 p = f.add(ray(45 + 90 * k).scale(3.0));
                    Vfx.beam(level, p, p.add(0, 5, 0), SOUL, 0.3, 50);
                }
            }
            default -> {
                if (left == 139) {
                    setForm(0);
                    Vfx.runeCircle(level, f, 4.0, PAL, 140, 0.03f, Vfx.Rune.GLYPH);
                    Vfx.vortex(level, f, 2.5, 4.0, PAL, 60);
                } else if (left > 0 && left % 10 == 0) {
                    if (left % 40 == 0) {
                        Vfx.wisps(level, f.add(0, 0.6, 0), SOUL, 3, 1.4, 30);
                    } else {
                        Vfx.smoke(level, f.add(0, 0.2, 0), PAL.smoke(), 6, 1.6, 1.8);
                    }
                }
            }
        }
    }

    @Override
    protected void onDeathTick(ServerLevel level, int tick) {
        BossFx.current(this);
        // settle to the ground over the first 60 ticks
        if (tick <= 60) {
            Vec3 g = BossFx.ground(level, getX(), getY(), getZ());
            // Sinks only when ground is found no higher than 0.5 above the boss, spreading the
            // move over at least 2 ticks.
            if (g != null && g.y <= getY() + 0.5) {
                sink(g.y + hoverHeight(), Math.max(2, 30 - tick));
            }
        }
        switch (tick) {
            case 1 -> {
                // Tick 1 clears everything, including zones, the hook and a pending verdict, which
                // clearHazards leaves alone.
                clearHazards();
                zones.clear();
                hooked = null;
                verdictPending = false;
                Vfx.flare(level, head(), SOUL.core(), 2.5, 8);
            }
            case 14, 20, 26 -> {
                Vec3 p = tick == 14 ? at(-0.8, 0.5, 1.4) : tick == 20 ? at(-0.8, -0.5, 1.4) : at(0.5, 0.7, 1.1);
                Vfx.sparks(level, p, SOUL.core(), 10, 0.35, 0.16);
                Vfx.shards(level, p, IRON, 8, 0.4);
            }
            case 48 -> {
                Vec3 l = at(-0.35, 0.4, 0);
                Vfx.explosion(level, l, SOUL, 1.5);
                Vfx.debris(level, l, Vfx.Debris.ASH, SOUL.glow(), 12, 0.35);
            }
            case 60 -> {
                Vec3 tip = floor(level, at(2.75, -0.85, 0));
                Vfx.heavyImpact(level, tip, PAL, 0.8);
                Vfx.groundCrack(level, tip, 2.0, PAL);
            }
            case 104 -> {
                Vec3 c = chest();
                Vfx.wisps(level, c, SOUL, 12, 3.0, 80);
                Vfx.nova(level, c, SOUL, 5.0);
                Vfx.pillar(level, position(), SOUL, 8.0, 1.2);
                Vfx.radialFlash(level, c, 24.0, 0x9CEFFF, 0.5f);
            }
            default -> {
                // && binds tighter than ||, so smoke plays at 80, 86, 92 and 98, then every 5
                // ticks from 120.
                if (tick >= 80 && tick <= 100 && tick % 6 == 2 || tick >= 120 && tick % 5 == 0) {
                    Vfx.smoke(level, position().add(0, 0.4, 0), PAL.smoke(), 6, 1.2, 1.6);
                }
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    /** True if {@code e} is one of the warden's own live adds (shade or realm add). */
    private static boolean isAdd(LivingEntity e) {
        if (!e.isAlive()) {
            return false;
        }
        // Adds are shades, or realm mobs whose id is shade_wraith or gloom_hound, the two realm
        // ids this class spawns.
        return e instanceof WardenShade
            || e instanceof RealmMob m
            && ("shade_wraith".equals(m.bossId()) || "gloom_hound".equals(m.bossId()));
    }

    /** Counts live adds within 32 blocks and refreshes the cache. */
    private int countMinions(ServerLevel level) {
        // Scans 32 blocks around the box; the result feeds both the cap and the cache.
        minionCount = level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(32.0), HollowWardenBoss::isAdd).size();
        minionsAt = tickCount;
        return minionCount;
    }

    /** Cached add count, rescanned at most once per second. */
    private int minions() {
        // Rescans only when the cache is 20 or more ticks old and the boss is on a server level;
        // otherwise it returns the cached count.
        if (tickCount - minionsAt >= 20 && level() instanceof ServerLevel level) {
            return countMinions(level);
        }
        return minionCount;
    }

    private void shades(ServerLevel level, int n, @Nullable LivingEntity target) {
        // k is zero or negative when the area already holds 6 adds, so nothing spawns and the
        // cache is not lowered.
        int k = Math.min(n, MAX_ADDS - countMinions(level));
        for (int i = 0; i < k; i++) {
            spawnShade(level, BossFx.around(level, this, position(), 3.0, 6.0), target);
        }
        minionCount += Math.max(0, k);
    }

    private void spawnRealms(ServerLevel level, String id, int n, @Nullable LivingEntity target) {
        int k = Math.min(n, MAX_ADDS - countMinions(level));
        for (int i = 0; i < k; i++) {
            spawnRealm(level, id, BossFx.around(level, this, position(), 3.0, 7.0), target);
        }
        minionCount += Math.max(0, k);
    }

    private void spawnShade(ServerLevel level, Vec3 at, @Nullable LivingEntity target) {
        // create can return null, in which case no shade spawns.
        WardenShade shade = BossEntities.WARDEN_SHADE.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (shade == null) {
            return;
        }
        // Spawned 0.6 above the point, facing the boss's yaw.
        shade.snapTo(at.x, at.y + 0.6, at.z, getYRot(), 0);
        if (target != null) {
            shade.setTarget(target);
        }
        level.addFreshEntity(shade);
        Vfx.pillar(level, at, PAL, 4.0, 0.9);
        Vfx.smoke(level, at.add(0, 1.0, 0), PAL.smoke(), 6, 0.8, 2.0);
    }

    private void spawnRealm(ServerLevel level, String id, Vec3 at, @Nullable LivingEntity target) {
        EntityType<RealmMob> type = RealmMobs.type(id);
        // An unknown id yields no type and no spawn.
        if (type == null) {
            return;
        }
        RealmMob mob = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (mob == null) {
            return;
        }
        double up = "shade_wraith".equals(id) ? 1.5 : 0.0; // wraiths spawn raised
        mob.snapTo(at.x, at.y + up, at.z, getRandom().nextFloat() * 360.0f, 0);
        if (target != null) {
            mob.setTarget(target);
        }
        level.addFreshEntity(mob);
        Vfx.pillar(level, at, PAL, 3.0, 0.8);
        Vfx.smoke(level, at.add(0, 0.8, 0), PAL.smoke(), 5, 0.6, 1.6);
    }

    /** Ultimates are blocked for 400 ticks after the last one. */
    private float ultGate() {
        // Both ultimates that use this gate set lastUlt at start, so either one gets utility 0
        // within 400 ticks of the last ultimate.
        return tickCount - lastUlt < 400 ? 0f : 1f;
    }

    /** 2 while eating or drinking, 1 while aiming a ranged weapon, 0 otherwise. */
    private static int usingKind(LivingEntity e) {
        if (!e.isUsingItem()) {
            return 0;
        }
        ItemUseAnimation u = e.getUseItem().getUseAnimation();
        if (u == ItemUseAnimation.EAT || u == ItemUseAnimation.DRINK) {
            return 2;
        }
        if (u == ItemUseAnimation.BOW || u == ItemUseAnimation.CROSSBOW
            || u == ItemUseAnimation.TRIDENT || u == ItemUseAnimation.SPEAR) {
            return 1;
        }
        return 0;
    }

    private boolean anyUsing() {
        // Any engaged player who is eating, drinking or aiming raises condemn's utility.
        for (ServerPlayer p : engaged()) {
            if (usingKind(p) > 0) {
                return true;
            }
        }
        return false;
    }

    /** First eating/drinking player, else the first aiming one, else the target. */
    private @Nullable LivingEntity pickCondemned(@Nullable LivingEntity target) {
        // An eater or drinker returns at once; the first aiming player is kept as the fallback.
        LivingEntity aiming = null;
        for (ServerPlayer p : engaged()) {
            int k = usingKind(p);
            if (k == 2) {
                return p;
            }
            if (k == 1 && aiming == null) {
                aiming = p;
            }
        }
        return aiming != null ? aiming : target;
    }

    /** Puts the player's blocking item on cooldown and stops the block. */
    private void guardBreak(ServerLevel level, Player p, int ticks) {
        ItemStack s = p.getItemBlockingWith(); // null while not blocking
        if (s != null) {
            // The cooldown goes on the blocking item itself and the block stops; a player who is
            // not blocking is untouched.
            p.getCooldowns().addCooldown(s, ticks);
            p.stopUsingItem();
            Vec3 m = mid(p).add(Vec3.directionFromRotation(0, p.getYRot()).scale(0.4));
            Vfx.shards(level, m, IRON, 12, 0.45);
            Vfx.sparks(level, m, SOUL.core(), 10, 0.35, 0.16);
        }
    }

    /**
     * Point {@code fwd} m along facing + {@code left} m to the left + {@code up} m, relative to the
     * boss's yaw and feet.
     */
    private Vec3 at(double fwd, double left, double up) {
        Vec3 f = facing();
        Vec3 l = left();
        // At yaw 0 facing is +Z and left is +X, so at(2, 1, 0) is position plus (1, 0, 2).
        return position().add(f.x * fwd + l.x * left, up, f.z * fwd + l.z * left);
    }

    private Vec3 facing() {
        return Vec3.directionFromRotation(0, getYRot());
    }

    private Vec3 left() {
        // Yaw minus 90° is the boss's left; at yaw 0 that is +X.
        return Vec3.directionFromRotation(0, getYRot() - 90f);
    }

    private Vec3 chest() {
        return at(0.1, 0, 2.7);
    }

    private Vec3 head() {
        return at(0.35, 0, 3.6);
    }

    /** Raised key, used for slam telegraphs. */
    private Vec3 keyRaised() {
        return at(1.0, -0.2, 4.6);
    }

    /** Hook origin. */
    private Vec3 hookHand() {
        return at(1.2, -0.4, 4.4);
    }

    /** Origin of each volley shot. */
    private Vec3 volleyHand(int i) {
        return switch (i) {
            case 0 -> at(2.2, 1.1, 2.45);
            case 1 -> at(2.3, -1.1, 2.45);
            default -> at(2.0, 0, 2.5);
        };
    }

    private static Vec3 mid(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    private static Vec3 floor(ServerLevel level, Vec3 p) {
        Vec3 g = BossFx.ground(level, p.x, p.y, p.z);
        // Uses the ground below the point when found, else the point itself.
        return g != null ? g : p;
    }

    /** Horizontal ray at {@code deg} (0 = +X). */
    private static Vec3 ray(double deg) {
        double a = Math.toRadians(deg);
        // 90° is +Z. Used to lay out rings, spokes and cells.
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    /** {@link Vec3#yRot} with degrees. */
    private static Vec3 rotY(Vec3 v, double deg) {
        return v.yRot((float) Math.toRadians(deg));
    }

    /** Horizontal unit vector of {@code v}; falls back to facing for near-vertical input. */
    private Vec3 flatDir(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0, v.z);
        // Horizontal lengths under 0.001 fall back to facing, so normalize never sees a zero
        // vector.
        return h.lengthSqr() < 1.0E-6 ? facing() : h.normalize();
    }

    /** Yaw (°) pointing down a horizontal direction vector. */
    private static float yawOf(Vec3 dir) {
        // Inverse of the facing vectors: (0,0,1) gives 90° minus 90 = 0 and (1,0,0) gives -90. The
        // constant is π at float precision.
        return (float) (Mth.atan2(dir.z, dir.x) * 180.0 / 3.1415927410125732) - 90f;
    }

    /** Horizontal distance between two points. */
    private static double flatDist(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Horizontal distance from {@code p} to the segment {@code a→b}. */
    private static double segDist(Vec3 p, Vec3 a, Vec3 b) {
        double abx = b.x - a.x, abz = b.z - a.z;
        double len2 = abx * abx + abz * abz;
        // Projects p onto the line, clamps the projection to the segment and measures the flat
        // gap; a degenerate segment measures from a.
        double s = len2 < 1.0e-6 ? 0 : Mth.clamp(((p.x - a.x) * abx + (p.z - a.z) * abz) / len2, 0, 1);
        double dx = p.x - (a.x + abx * s), dz = p.z - (a.z + abz * s);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Known movement for server players, else current movement. */
    private static Vec3 known(LivingEntity e) {
        return e instanceof ServerPlayer sp ? sp.getKnownMovement() : e.getDeltaMovement();
    }

    /**
     * Adds a horizontal pull. For players it is applied on top of their known movement with
     * approximate vanilla friction and gravity; other entities are simply pushed.
     */
    private static void drag(LivingEntity e, double x, double z) {
        if (e instanceof ServerPlayer sp) {
            // Players who are riding are not dragged.
            if (sp.isPassenger()) {
                return;
            }
            Vec3 k = sp.getKnownMovement();
            // Friction per movement state, 0.546 on the ground: a known x of 0.2 becomes 0.2 ×
            // 0.546 + x.
            double f = sp.isFallFlying() ? 0.99 : sp.isInWater() ? 0.8
                : sp.onGround() ? 0.546 : 0.91;
            // Grounded players get the constant settle speed -0.0784; airborne ones get gravity
            // and then air drag.
            double y = sp.onGround() ? -0.0784
                : sp.isFallFlying() ? k.y * 0.98 : (k.y - 0.08) * 0.98;
            sp.setDeltaMovement(k.x * f + x, y, k.z * f + z);
        } else {
            e.push(x, 0, z);
        }
        e.syncVelocity = true;
    }

    /** Sets the vertical velocity to {@code vy}, keeping horizontal movement. */
    private void rise(double vy) {
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, vy, v.z);
    }

    /** Spread the remaining descent to {@code y} over {@code ticksLeft}. */
    private void sink(double y, int ticksLeft) {
        Vec3 v = getDeltaMovement();
        // Velocity is the gap divided by the remaining ticks (at least 2), clamped to -0.35..0.2:
        // 3 m above the goal with 10 ticks left gives -0.3, and 10 m above with 4 left is clamped
        // to -0.35.
        setDeltaMovement(v.x, Mth.clamp((y - getY()) / Math.max(2, ticksLeft), -0.35, 0.2), v.z);
    }

    /** Sinks toward just above the target's height. */
    private void descend(@Nullable LivingEntity target, int ticksLeft) {
        if (target != null) {
            sink(target.getY() + 0.3, ticksLeft);
        }
    }

    private record Zone(Vec3 at, double r, int until) {
    }

    // ---- telegraph and sound wrappers ----

    private static void tele(ServerLevel level, Vec3 c, double r, int ticks, Vfx.Palette p) {
        // Durations are raised to at least 1 tick.
        Vfx.telegraphCircle(level, c, r, Math.max(1, ticks), p);
    }

    /** Cone telegraph from the floor under the boss; {@code yawOffset} 0 = facing. */
    private void cone(ServerLevel level, float yawOffset, float halfAngle, double range, int ticks) {
        Vfx.telegraphCone(level, floor(level, position()), getYRot() + yawOffset, halfAngle, range, ticks, PAL);
    }

    private static void sound(ServerLevel level, Vec3 at, String key, float volume) {
        // Pitch varies between 0.94 and 1.06.
        BossSounds.play(level, at, "boss.hollow_warden." + key, volume,
                0.94f + level.getRandom().nextFloat() * 0.12f);
    }

    // ---- hit helpers ----

    /** Valid target: alive, not a boss or shade, not a creative/spectator player. */
    private boolean foe(LivingEntity e) {
        // The boss's attacks never count other bosses, its shades, or creative and spectator
        // players as foes.
        return e != this && e.isAlive() && !(e instanceof MysticalBoss)
        && !(e instanceof WardenShade)
        && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    private List<LivingEntity> foes(ServerLevel level, Vec3 c, double r, double below, double above) {
        // The query box is padded by 1 m; the filter then keeps foes whose feet are in the
        // vertical band and whose flat distance is within r plus half their width.
        return level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c.x - r - 1, c.y - below, c.z - r - 1, c.x + r + 1, c.y + above, c.z + r + 1),
                e -> foe(e) && e.getY() >= c.y - below && e.getY() <= c.y + above
                && flatDist(e.position(), c) <= r + e.getBbWidth() * 0.5);
    }

    private List<LivingEntity> foesOnSegment(ServerLevel level, Vec3 a, Vec3 b, double width,
            double yLo, double yHi) {
        // Same padding and filter against the segment; the box top gets 0.1 extra past yHi.
        AABB box = new AABB(Math.min(a.x, b.x) - width - 1, yLo, Math.min(a.z, b.z) - width - 1,
                Math.max(a.x, b.x) + width + 1, yHi + 0.1, Math.max(a.z, b.z) + width + 1);
        return level.getEntitiesOfClass(LivingEntity.class, box,
                e -> foe(e) && e.getY() >= yLo && e.getY() <= yHi
                && segDist(e.position(), a, b) <= width + e.getBbWidth() * 0.5);
    }

    /**
     * Arc sweep around the boss.
     *
     * @param reach     sweep distance (m)
     * @param halfAngle cone half-width (°)
     * @param yawOffset direction relative to facing
     * @param base      damage base
     * @param push      horizontal knockback magnitude
     * @param fx        effect applied on hit, or null
     * @param pierce    clear the target's invulnerability frames first
     */
    private void rake(ServerLevel level, double reach, float halfAngle, float yawOffset, float base,
            double push, @Nullable MobEffectInstance fx, boolean pierce) {
        DamageSource src = damageSources().mobAttack(this);
        // f is the sweep's centre direction after yawOffset.
        Vec3 f = Vec3.directionFromRotation(0, getYRot() + yawOffset);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(reach, 4, reach), this::foe)) {
            // Feet must lie between 3.5 m below the boss and its top.
            if (e.getY() < getY() - 3.5 || e.getY() > getY() + getBbHeight()) {
                continue;
            }
            double dx = e.getX() - getX(), dz = e.getZ() - getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > reach + e.getBbWidth() * 0.5) {
                continue;
            }
            // The angle test is skipped within 1.2 m and for halfAngle 180 (censer_spin), so those
            // cases hit all around. A foe 45° off a 70° sweep passes.
            if (d > 1.2 && halfAngle < 180f
            && Math.toDegrees(Math.acos(Mth.clamp((dx * f.x + dz * f.z) / d, -1, 1))) > halfAngle) {
                continue;
            }
            if (pierce) {
                e.setInvulnerableTime(0); // follow-up hits of a combo must land
            }
            if (e.hurtServer(level, src, dmg(base))) {
                // The push points away from the boss, or along f if the foe sits on its centre.
                Vec3 away = d > 1.0E-3 ? new Vec3(dx / d, 0, dz / d) : f;
                e.push(away.x * push, 0.25, away.z * push);
                e.syncVelocity = true;
                Vfx.impact(level, mid(e), PAL, 0.6);
                if (fx != null) {
                    // A fresh effect instance is built from fx for each entity.
                    e.addEffect(new MobEffectInstance(fx), this);
                }
            }
        }
    }

    /**
     * Round blast; with {@code falloff} damage and knockback scale with nearness to the centre.
     */
    private void blast(ServerLevel level, Vec3 c, double r, float base, double push, boolean falloff,
            @Nullable MobEffectInstance fx) {
        DamageSource src = damageSources().mobAttack(this);
        for (LivingEntity e : foes(level, c, r, 1.5, 3.5)) {
            // k runs from 1 at the centre to 0 at the edge; the damage factor is 0.4 + 0.6k and
            // the push 0.5 + k. With r 4.5 and a foe 1.5 m out, k ≈ 0.67, giving 0.8 of base
            // damage, 1.17 × push and a lift of 0.5.
            double k = falloff ? Mth.clamp(1.0 - flatDist(e.position(), c) / r, 0, 1) : 1.0;
            if (e.hurtServer(level, src, dmg(base) * (float) (falloff ? 0.4 + 0.6 * k : 1.0))) {
                Vec3 away = flatDir(e.position().subtract(c));
                double s = push * (falloff ? 0.5 + k : 1.0);
                e.push(away.x * s, 0.3 + 0.3 * k, away.z * s);
                e.syncVelocity = true;
            }
            // The effect is applied even when the damage did not land.
            if (fx != null) {
                e.addEffect(new MobEffectInstance(fx), this);
            }
        }
    }

    /** Falloff blast plus shockwave visual. */
    private void slam(ServerLevel level, Vec3 c, double r, float base, double push) {
        blast(level, c, r, base, push, true, null);
        Vfx.shockwave(level, c, PAL, r);
    }

    /** Expanding ring over {@code ticks} ticks; hits each grounded foe once. */
    private void wave(ServerLevel level, Vec3 c, double maxR, int ticks, float base, double push,
            Vfx.Palette p) {
        Set<Integer> hit = new HashSet<>();
        // The outer ring lasts 1.3 × ticks, so 16 ticks gives 20.
        Vfx.ring(level, c, p.glow(), maxR, (int) (ticks * 1.3));
        Vfx.flare(level, c.add(0, 0.4, 0), p.core(), 2.5, 6);
        // One scheduled step per tick, with the ring at maxR × t / ticks at step t: 1.25 m per
        // tick for 20 m over 16 ticks. The shared hit set makes each foe take the wave once.
        for (int t = 1; t <= ticks; t++) {
            double r = maxR * t / ticks;
            boolean draw = t % 2 == 0;
            schedule(t, () -> {
                if (!isAlive()) {
                    return;
                }
                if (draw) {
                    Vfx.ring(level, c, p.core(), r, 4);
                }
                DamageSource src = damageSources().mobAttack(this);
                for (LivingEntity e : foes(level, c, r + 1, 1.0, 2.0)) {
                    // Only grounded foes within 1 m of the current radius are hit, so jumping as
                    // the ring passes avoids it.
                    if (Math.abs(flatDist(e.position(), c) - r) < 1.0 && e.onGround()
                    && hit.add(e.getId()) && e.hurtServer(level, src, dmg(base))) {
                        Vec3 away = flatDir(e.position().subtract(c));
                        e.push(away.x * push, 0.4, away.z * push);
                        e.syncVelocity = true;
                    }
                }
            });
        }
    }
}
