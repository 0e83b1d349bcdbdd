/*
 * Server and client logic for the Astrael boss, a hovering spear fighter whose moves are declared
 * as BossAction entries in defineActions. Each move wires start, tick, hit and end callbacks that
 * pass data through the per-move fields: a spot is usually locked in tick, struck in hit and
 * cleared in end. Damage shapes are built from foes, foesOn and inArc, then applied by spearArc,
 * spearLine, blast, wave and zone, with delayed effects queued through schedule. Every server AI
 * step runs the Aegis countdown, the phase hazards and healer marking, then calls flushPulls,
 * which applies the pull requests gathered earlier in that same tick. Phase changes raise the
 * synced look index, build the beam nodes and summon adds; desperation forces Last Light, and
 * breaking its shield early diverts into Fading Light.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Extends MysticalBoss and relies on its phase, shield, cooldown, schedule and forceAction
 * machinery; all state below is server-side except the LOOK value, which is synced to clients for
 * the animation controller.
 */
public class AstraelBoss extends MysticalBoss {

    /**
     * Sound set keyed by "astrael", supplying the roar, ambient, hurt and death sounds overridden
     * below.
     */
    private static final BossSounds SOUNDS = BossSounds.of("astrael");
    /**
     * Short alias for the star palette, which most moves use; HOLY and VOID mark Judgment, Last
     * Light and the phase-3 effects.
     */
    private static final Vfx.Palette S = Vfx.Palette.STAR;
    private static final Vfx.Palette HOLY = Vfx.Palette.HOLY;
    private static final Vfx.Palette VOID = Vfx.Palette.VOID;
    /**
     * Packed RGB colours passed to glint, flare, shards, debris and impact-frame effects.
     */
    private static final int WHITE = 0xFFFFFF;
    private static final int STAR_WHITE = 0xFFF6D6;
    private static final int WHITE_GOLD = 0xEEE8DE;
    private static final int GOLD = 0xDEB454;
    private static final int GLOW_GOLD = 0xFFD870;
    private static final int FEATHER = 0xFFFBF0;
    private static final int VOID_FLASH = 0xB040FF;

    /**
     * Names checked by lockout; each must equal the name string of the matching BossAction, or its
     * cooldown is not touched.
     */
    private static final String[] ULTIMATES = {"supernova", "singularity", "last_light"};

    /** Body animation index, synced to clients. */
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(AstraelBoss.class, EntityDataSerializers.INT);
    /**
     * One looping animation per look index 0 to 4, so every value setLook can store has an entry.
     */
    private static final RawAnimation[] LOOKS = new RawAnimation[5];
    static {
        // Builds the names "animation.astrael.look_0" through "look_4" from the array length.
        for (int i = 0; i < LOOKS.length; i++) {
            LOOKS[i] = RawAnimation.begin().thenLoop("animation.astrael.look_" + i);
        }
    }

    public static final float WIDTH = 1.2f;
    public static final float HEIGHT = 3.6f;
    public static final boolean FIRE_IMMUNE = false;

    /** Five beam nodes around the arena, built from phase 1. */
    private final List<Vec3> nodes = new ArrayList<>();
    /**
     * Ticks left before the next node beam; hazards counts it down from phase 1 and refills it to
     * 160, 120 or 100, scaled down when enraged.
     */
    private int nodeTimer = 100;
    /**
     * Ticks left before the next ambient star volley from phase 2; onEnrage caps it and node timer
     * at 40.
     */
    private int starTimer = 80;
    /**
     * Earliest tickCount at which markHealer may mark again; it is pushed 200 ticks ahead after
     * each mark.
     */
    private int healerMarkReady;

    /** Cached count of summoned minions nearby, refreshed at most once a second. */
    private int minionCache;
    /**
     * Starting far in the past makes the first minionCount call recount, because tickCount minus
     * -1000 is already at least 20; writing -1000 again forces the next call to recount.
     */
    private int minionCheckedAt = -1000;

    /** The Aegis: expiry tick, and the point its closing nova erupts from. */
    private int aegisUntil = -1;
    /**
     * Earliest tickCount for the next reflected bolt, so the Aegis returns at most one bolt per 10
     * ticks however many projectiles arrive.
     */
    private int reflectReady;
    /**
     * Set 20 ticks before the Aegis runs out so the nova lands on the ring that was shown, even if
     * she has moved since.
     */
    private @Nullable Vec3 aegisNovaAt;

    /** Whether the Last Light shield is still up. */
    private boolean lightWard;
    /** Last Light was requested while busy; fire it as soon as she is free. */
    private boolean pendingLight;
    /**
     * Fixed center of Last Light, taken from home or her position at the start, so her perch, the
     * sanctuaries and the final blast share one point.
     */
    private Vec3 lightCenter = Vec3.ZERO;
    /**
     * Safe circles for Last Light; foes within 2.2 blocks horizontally of one take no final-blast
     * damage, and meteorWave avoids them.
     */
    private final List<Vec3> sanctuaries = new ArrayList<>();

    /** Per-move state shared between start, tick and hit callbacks. */
    private Vec3 lanceFrom = Vec3.ZERO;
    /**
     * Zenith Cleave and Zenith Feint lock this at a telegraph tick; cleave falls back to a spot 3
     * blocks ahead when it is null.
     */
    private @Nullable Vec3 cleaveAt;
    /**
     * Meridian Dance plunge point, locked at tick 26 and cleared in end.
     */
    private @Nullable Vec3 plungeAt;
    /**
     * Comet Dive target, locked at tick 19; the dive velocity is computed from it each tick until
     * landing.
     */
    private @Nullable Vec3 diveAt;
    /**
     * True only when the dive aimed at an airborne main target, which adds a second blast at the
     * air point.
     */
    private boolean diveAir;
    /**
     * Locked aims for the three Astral Volley bolts, indexed by hit index; a null slot makes that
     * bolt fall back to the target's eyes.
     */
    private final Vec3[] volleyAims = new Vec3[3];
    /**
     * The first, led aim is kept so the third bolt can mirror it around the target.
     */
    private Vec3 volleyLead = Vec3.ZERO;
    /**
     * Meteor Lance landing spot, cleared once fired so the bolt leaves only once.
     */
    private @Nullable Vec3 meteorAt;
    /**
     * Estimated flight ticks, used to time the impact effects after launch.
     */
    private int meteorTravel;
    /**
     * Judgment marks for the current cast; filled in start, moved in tick, struck in hit and
     * cleared in end.
     */
    private final List<Sentence> sentences = new ArrayList<>();
    /**
     * First Gravity Well center; the pull in tick only runs while it is set.
     */
    private @Nullable Vec3 well;
    /**
     * Second well, placed only in phase 3.
     */
    private @Nullable Vec3 well2;
    /**
     * Constellation stars in groups of five; the outer ring always fills indices 0 to 4 and the
     * phase-2 inner ring 5 to 9.
     */
    private final List<Vec3> conStars = new ArrayList<>();
    /**
     * Summon points chosen at Choir tick 8 and consumed at the hit.
     */
    private final List<Vec3> choirSpots = new ArrayList<>();
    /**
     * Supernova safe spots, chosen at tick 1 and cleared in end.
     */
    private final List<Vec3> shelters = new ArrayList<>();
    /**
     * Singularity center, fixed at tick 1 so the beams, rings and pull ignore her later drift.
     */
    private Vec3 singAt = Vec3.ZERO;
    /**
     * Yaw in degrees added to both Singularity beam crosses; the same value drives telegraph and
     * hit, so the beams land where they were drawn.
     */
    private float singTheta;
    /**
     * Radiance blast center, fixed at tick 1.
     */
    private Vec3 radianceAt = Vec3.ZERO;
    /**
     * Fading Light landing spot; she descends onto it and the blast uses it.
     */
    private Vec3 fadeAt = Vec3.ZERO;
    /**
     * Floor height captured on the first death tick, the target of the descent.
     */
    private double deathFloor;

    /** Minimum accumulated pull per tick before a tug is applied. */
    private static final double TUG = 0.36;

    /** Pull demand gathered per entity over this tick, applied once in flushPulls. */
    private final Map<LivingEntity, Vec3> pulls = new HashMap<>();
    /**
     * Entities that received a pull this tick; flushPulls drops every other entry, so pulls never
     * outlive their source.
     */
    private final Set<LivingEntity> pulledNow = new HashSet<>();

    public static AttributeSupplier.Builder attributes() {
        return bossAttributes(960, 14.0, 0.34, 14);
    }

    /**
     * Passes the "astrael" id and a white boss bar to the shared boss base.
     */
    public AstraelBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level, "astrael", BossEvent.BossBarColor.WHITE);
    }

    @Override protected boolean v2() { return true; }
    @Override public float defense() { return 0.40f; }
    @Override public int bossLevel() { return 78; }
    @Override public float poiseMax() { return 105; }
    /**
     * 7200 ticks, six minutes at 20 ticks per second.
     */
    @Override public int enrageTicks() { return 20 * 360; }
    @Override protected double runSpeed() { return 1.45; }
    @Override protected boolean canDodge() { return true; }
    @Override protected boolean preferBlink() { return true; }
    @Override protected boolean hovers() { return true; }
    @Override protected double hoverHeight() { return 1.8; }
    @Override protected double preferredDistance() { return 6.5; }

    @Override public int introTicks() { return 140; }
    @Override public int deathTicks() { return 140; }
    /**
     * Three thresholds, so phase() runs from 0 to 3, the range every phase check in this class
     * tests.
     */
    @Override protected float[] phaseThresholds() { return new float[]{0.75f, 0.50f, 0.25f}; }

    @Override protected SoundEvent roarSound() { return SOUNDS.roar(); }
    @Override protected SoundEvent getAmbientSound() { return SOUNDS.ambient(); }
    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SOUNDS.hurt(); }
    @Override protected SoundEvent getDeathSound() { return SOUNDS.death(); }

    /* ------------------------ look animation ------------------------ */

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts at look 0, the pose used before any phase change.
        builder.define(LOOK, 0);
    }

    private int look() { return entityData.get(LOOK); }

    private void setLook(int look) {
        // Clamping keeps the stored index inside the five LOOKS entries even when a phase number
        // or saved value is larger.
        entityData.set(LOOK, Mth.clamp(look, 0, 4));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        controllers.add(new AnimationController<>("look", 0, test -> {
            // No blend on the very first look; later changes blend over 6 ticks.
            test.controller().setTransitionTicks(test.controller().getCurrentRawAnimation() == null ? 0 : 6);
            // Clamped again on the client because the value arrives through entity sync.
            return test.setAndContinue(LOOKS[Mth.clamp(look(), 0, 4)]);
        }));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput view) {
        super.addAdditionalSaveData(view);
        // The look index is saved so a reloaded boss keeps the pose it had reached.
        view.putInt("AstraelLook", look());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput view) {
        super.readAdditionalSaveData(view);
        // Capped at 3, so pose 4, which only Last Light sets, is never restored from a save.
        setLook(Math.min(3, view.getIntOr("AstraelLook", 0)));
        // Re-applies the boss bar effects that onPhaseChange turns on for phases 2 and 3, so a
        // reloaded fight keeps its darkened screen and fog.
        if (phase() >= 2) bar.setDarkenScreen(true);
        if (phase() >= 3) bar.setCreateWorldFog(true);
    }

    /* ----------------------------- roster ----------------------------- */

    @Override
    protected void defineActions(List<BossAction> out) {
        // The names given to BossAction.of in these builders are the strings that combo,
        // forceAction, isCurrent and lockout look up.
        out.add(dawnLance());
        out.add(crescentSweep());
        out.add(zenithCleave());
        out.add(zenithFeint());
        out.add(aegisBreaker());
        out.add(orbitRend());
        out.add(meridianDance());
        out.add(cometDive());
        out.add(starstep());
        out.add(astralVolley());
        out.add(haloBlades());
        out.add(meteorLance());
        out.add(judgment());
        out.add(heavensTether());
        out.add(starfall());
        out.add(gravityWell());
        out.add(constellation());
        out.add(radiance());
        out.add(aegisOfStars());
        out.add(choirOfStars());
        out.add(supernova());
        out.add(singularity());
        out.add(lastLight());
        out.add(fadingLight());
    }

    /* -------------------- melee -------------------- */

    private BossAction dawnLance() {
        // A lunging spear thrust from up to 10 blocks away; its combo links may chain into
        // Crescent Sweep or Orbit Rend.
        return BossAction.of("dawn_lance", 1.2, 0.55).range(0, 10).cooldown(50).weight(14)
                .tags("melee gap_closer").lockFacing()
                .telegraph(0.30, 0.55).advance(0.30, 0.55, 0.75)
                .combo("crescent_sweep", 0.45f).combo("orbit_rend", 0.15f)
                .start((b, level, t, i) -> {
                    // Snaps to face the target fully at the start, since facing is then locked for
                    // the move.
                    if (t != null) faceTarget(t, 180f);
                })
                .tick((b, level, t, tick) -> {
                    // Eases her hover height toward the target's height over the first six ticks
                    // so the thrust lands at their level.
                    if (tick <= 6) sink(level, t, 0.30);
                    if (tick == 6) {
                        // Re-aims at where the target will be five ticks later, just before the
                        // lunge.
                        if (t != null) turnTo(predict(t, 5));
                        Vec3 f = facing();
                        // A flat lunge along her facing at 0.75 blocks per tick, keeping her
                        // current vertical speed.
                        setDeltaMovement(f.x * 0.75, getDeltaMovement().y, f.z * 0.75);
                        // The thrust line starts from here, so the hit covers the whole distance
                        // she lunged plus the reach.
                        lanceFrom = position();
                        // The telegraph is drawn from her floor point, not her hovering position.
                        Vfx.telegraphLine(level, floor(level, position()), f, 10, 1.6, 5, S);
                    }
                })
                .hit((b, level, t, i) -> {
                    Vec3 f = facing();
                    // Damages along the lunge path from lanceFrom to 5.5 blocks past her body,
                    // pushing victims along the thrust.
                    spearLine(level, lanceFrom.add(0, 1.8, 0), mid().add(f.scale(5.5)), 1.2, 18, 1.0);
                    Vec3 tip = tip();
                    Vfx.beam(level, tip, tip.add(f.scale(5.5)), S, 0.35, 4);
                    Vfx.streaks(level, mid(), f, S, 12);
                    Vfx.glint(level, tip.add(f.scale(5.5)), WHITE, 1.6);
                });
    }

    private BossAction crescentSweep() {
        // A wide sweep that may chain into Zenith Cleave or its feint.
        return BossAction.of("crescent_sweep", 1.3, 0.6).range(0, 5.5).cooldown(60).weight(12).tags("melee")
                .telegraph(0.25, 0.6).advance(0.35, 0.6, 0.25)
                .combo("zenith_cleave", 0.35f).combo("zenith_feint", 0.25f)
                .tick((b, level, t, tick) -> {
                    // Stays near target height through the whole swing.
                    if (tick <= 12) sink(level, t, 0.30);
                    // A half-angle of 105 degrees covers a 210-degree arc, the same spread
                    // spearArc and the slash effect use.
                    if (tick == 5) Vfx.telegraphCone(level, floor(level, position()), getYRot(), 105, 5.2, 7, S);
                })
                .hit((b, level, t, i) -> {
                    // Passing right() as the shove sends everyone hit sideways in one direction
                    // instead of outward from her.
                    spearArc(level, 5.2, 105, 16, 1.2, right(), null, false);
                    Vfx.slashArc(level, chest(), getYRot(), 0, 0, 5.2, S, -210);
                    Vfx.debris(level, chest(), Vfx.Debris.FEATHER, FEATHER, 6, 0.30);
                });
    }

    private BossAction zenithCleave() {
        // An overhead slam on a point 3 blocks ahead that also breaks shields.
        return BossAction.of("zenith_cleave", 1.6, 0.80).range(0, 6).cooldown(110)
                .weight(9).tags("melee aoe guard_break").telegraph(0.30, 0.80).advance(0.50, 0.75, 0.20)
                .tick((b, level, t, tick) -> {
                    // A short hop for eight ticks, then a descent toward target height through
                    // tick 16.
                    if (tick < 9) rise(0.08);
                    else if (tick <= 16) sink(level, t, 0.35);
                    if (tick == 6) {
                        // Locking the impact point here keeps the hit on the circle players were
                        // shown, even if she drifts.
                        cleaveAt = floor(level, position().add(facing().scale(3.0)));
                        Vfx.telegraphCircle(level, cleaveAt, 2.5, 10, S);
                    }
                })
                .hit((b, level, t, i) -> cleave(level, cleaveAt, 26f))
                .end((b, level, t, i) -> cleaveAt = null);
    }

    private BossAction zenithFeint() {
        // The same hop as Zenith Cleave with a late real slam; its utility function returns 0
        // before phase 2 and 1 from then on.
        return BossAction.of("zenith_feint", 2.0, 1.45).range(0, 6.5).cooldown(140).weight(4).phase(1)
                .tags("melee aoe guard_break")
                .telegraph(0.95, 1.45).advance(1.2, 1.4, 0.25)
                .utility((b, t, c) -> b.phase() >= 2 ? 1f : 0f)
                .tick((b, level, t, tick) -> {
                    // Until tick 20 no descent is applied after the hop, so she hangs in the air
                    // through the false start.
                    if (tick < 9) rise(0.08);                                // the same hop as the Zenith Cleave
                    else if (tick >= 20 && tick <= 29) sink(level, t, 0.35); // the real slam comes later
                    if (tick == 6) {
                        // The first circle is the feint and is not stored; only the second one at
                        // tick 19 sets cleaveAt.
                        Vfx.telegraphCircle(level, floor(level, position().add(facing().scale(3.0))), 2.5, 10, S);
                    } else if (tick == 16) {
                        // A flash from the spear tip as the pause ends, before the real slam.
                        Vfx.glint(level, tip(), WHITE, 1.8);
                        Vfx.flare(level, tip(), GLOW_GOLD, 1.6, 6);
                    } else if (tick == 19) {
                        // Recomputed from her current position and facing, so the real slam lands
                        // where she faces after the pause.
                        cleaveAt = floor(level, position().add(facing().scale(3.0)));
                        Vfx.telegraphCircle(level, cleaveAt, 2.5, 10, S);
                    }
                })
                .hit((b, level, t, i) -> cleave(level, cleaveAt, 28f))
                .end((b, level, t, i) -> cleaveAt = null);
    }

    private BossAction aegisBreaker() {
        // A short-range shield breaker that may chain into Zenith Cleave; its utility rises from
        // 1.0 to 1.5 once the target has gone more than 100 ticks without being hit.
        return BossAction.of("aegis_breaker", 1.0, 0.45).range(0, 4.5).cooldown(90).weight(8)
                .tags("melee guard_break")
                .telegraph(0.15, 0.45).advance(0.25, 0.45, 0.45).combo("zenith_cleave", 0.4f)
                .utility((b, t, c) -> c.ticksSinceHitTarget > 100 ? 1.5f : 1.0f)
                .tick((b, level, t, tick) -> {
                    // Keeps her at target height through the strike.
                    if (tick <= 9) sink(level, t, 0.30);
                    // A 40-degree half-angle cone, while the hit uses 45 degrees, so the hit
                    // reaches a little past the drawn edges.
                    if (tick == 3) Vfx.telegraphCone(level, floor(level, position()), getYRot(), 40, 4, 6, S);
                })
                .hit((b, level, t, i) -> {
                    DamageSource src = damageSources().mobAttack(this);
                    Vec3 f = facing();
                    // The foes box covers 3.5 below and 7.5 above her, and inArc then narrows it
                    // to 4 blocks and 45 degrees either side.
                    for (LivingEntity e : foes(level, position(), 4.5, 3.5, 7.5)) {
                        if (inArc(e, 4.0, 45)) {
                            // The guard is broken before the damage, so a blocking player has
                            // lowered the shield when the hit is applied.
                            breakGuard(level, e, 100);
                            if (e.hurtServer(level, src, dmg(15))) {
                                // Pushes straight away from her; flatDir falls back to her facing
                                // when the victim stands on her exact spot.
                                Vec3 away = flatDir(e.position().subtract(position()), f);
                                e.push(away.x * 1.8, 0.4, away.z * 1.8);
                                e.syncVelocity = true;
                                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
                            }
                        }
                    }
                    // Effects appear 1.6 blocks in front at chest height.
                    Vec3 front = position().add(0, 1.6, 0).add(f.scale(1.6));
                    Vfx.impact(level, front, S, 0.8);
                    Vfx.shards(level, front, STAR_WHITE, 16, 0.5);
                    Vfx.ring(level, front, S.glow(), 2.5, 8);
                    Vfx.shake(level, position(), 16, 0.4, 6);
                });
    }

    private BossAction orbitRend() {
        // A full spin; its tags include "behind".
        return BossAction.of("orbit_rend", 1.4, 0.60).range(0, 5.5).cooldown(80).weight(10)
                .tags("melee aoe behind").telegraph(0.20, 0.60)
                .tick((b, level, t, tick) -> {
                    // Stays at target height through the spin.
                    if (tick <= 12) sink(level, t, 0.30);
                    if (tick == 4) Vfx.telegraphCircle(level, floor(level, position()), 5.2, 8, S);
                })
                .hit((b, level, t, i) -> {
                    // A half-angle of 180 makes inArc accept everyone within reach, so this hits
                    // all around her.
                    spearArc(level, 5.2, 180, 17, 1.5, null, null, false);
                    Vec3 c = chest();
                    Vfx.slashArc(level, c, getYRot(), 0, 0, 5.2, S, 360);
                    Vfx.debris(level, c, Vfx.Debris.FEATHER, FEATHER, 12, 0.40);
                    // Four streaks at 90-degree steps, each drawn tangent to the spin 3 blocks
                    // out.
                    for (int k = 0; k < 4; k++) {
                        Vec3 out = Vec3.directionFromRotation(0, getYRot() + k * 90);
                        Vfx.streaks(level, c.add(out.scale(3.0)),
                                Vec3.directionFromRotation(0, getYRot() + k * 90 + 90), S, 6);
                    }
                });
    }

    private BossAction meridianDance() {
        // Three sweeps, then a plunge.
        return BossAction.of("meridian_dance", 2.4, 0.45, 0.85, 1.25, 1.90)
                .range(0, 6.5).cooldown(170).weight(11).phase(2).tags("melee aoe")
                .telegraph(0.20, 1.90).advance(0.25, 0.45, 0.35).advance(0.65, 0.85, 0.30)
                .advance(1.05, 1.25, 0.30).advance(1.60, 1.90, 0.25)
                .tick((b, level, t, tick) -> {
                    // Ticks 26 to 31 lift her for the plunge; ticks 0 to 25 and 32 to 38 pull her
                    // toward target height.
                    if (tick > 25 && tick < 32) rise(0.06);
                    else if (tick <= 38) sink(level, t, 0.30);
                    // A cone ahead of each of the three sweeps.
                    if (tick == 4 || tick == 12 || tick == 20) {
                        Vfx.telegraphCone(level, floor(level, position()), getYRot(), 60, 5.0, 5, S);
                    } else if (tick == 26) {
                        // The plunge point is locked 2.5 blocks ahead while she rises.
                        plungeAt = floor(level, position().add(facing().scale(2.5)));
                        Vfx.telegraphCircle(level, plungeAt, 3.0, 12, S);
                    }
                })
                .hit((b, level, t, i) -> {
                    Vec3 c = chest();
                    float yaw = getYRot();
                    // Hit indices 0 to 3 map to the sweeps and the plunge in order.
                    if (i == 0) {
                        // The first sweep hits normally, so foes still carry invulnerability time
                        // when the second one arrives.
                        spearArc(level, 5.0, 60, 14, 0.8, null, null, false);
                        Vfx.slashArc(level, c, yaw, 0, 40, 5.0, S, 170);
                    } else if (i == 1) {
                        // The second and third sweeps pierce, clearing invulnerability so the
                        // close-following hits are not ignored.
                        spearArc(level, 5.0, 60, 14, 0.8, null, null, true);
                        Vfx.slashArc(level, c, yaw, 0, -40, 5.0, S, -170);
                    } else if (i == 2) {
                        // A rising sweep that lifts whoever it hits.
                        for (LivingEntity e : spearArc(level, 5.0, 70, 16, 0.4, null, null, true)) {
                            // Lifts each foe the third sweep damaged.
                            Vec3 v = e.getDeltaMovement();
                            // Math.max keeps a victim's own upward speed if it is already higher
                            // than 0.90.
                            e.setDeltaMovement(v.x, Math.max(v.y, 0.90), v.z);
                            e.syncVelocity = true;
                        }
                        Vfx.slashArc(level, c, yaw, -10, -90, 5.0, S, 200);
                    } else {
                        // Falls back to a fresh point when plungeAt was never set.
                        Vec3 p = plungeAt != null ? plungeAt : floor(level, position().add(facing().scale(2.5)));
                        // A falloff blast with shove, then ground effects at the same point.
                        blast(level, p, 3.0, 24, 1.6, true);
                        Vfx.heavyImpact(level, p, S, 1.0);
                        Vfx.groundCrack(level, p, 3.0, S);
                    }
                })
                .end((b, level, t, i) -> plungeAt = null);
    }

    private BossAction cometDive() {
        // A climb-and-dive from 6 to 26 blocks away that also hits airborne targets; super armor
        // is set on the action.
        return BossAction.of("comet_dive", 2.4, 1.40).range(6, 26).cooldown(180).weight(9)
                .tags("gap_closer aoe anti_air").lockFacing().superArmor().telegraph(0.95, 1.40)
                .tick((b, level, t, tick) -> {
                    // Climbs 0.85 blocks per tick from tick 5 to 16, checking the box one step
                    // higher so she halts under a ceiling.
                    if (tick >= 5 && tick <= 16) {
                        // Climb, stopping under ceilings.
                        boolean free = level.noCollision(this, getBoundingBox().move(0, 0.85, 0));
                        setDeltaMovement(0, free ? 0.85 : 0, 0);
                        // A trail on every second tick of the climb.
                        if (tick % 2 == 0) Vfx.trail(level, mid(), S, 1.0);
                    } else if (tick == 19) {
                        // An air dive only when aiming at the current context target and that
                        // target is airborne; other targets always get a floored aim.
                        diveAir = t != null && t == ctx().target && ctx().targetAirborne;
                        // Aims nine ticks ahead, or at her own spot without a target.
                        Vec3 aim = t != null ? predict(t, 9) : position();
                        diveAt = diveAir ? aim : floor(level, aim);
                        // Turns toward the mark even with facing locked, so the dive and its
                        // effects point at it.
                        turnTo(diveAt);
                        // The circle is always drawn on the floor below the aim, including for an
                        // air dive.
                        Vfx.telegraphCircle(level, floor(level, diveAt), 4.5, 9, S);
                        Vfx.chargeUp(level, mid(), S, 9);
                    } else if (tick >= 20 && tick < 28 && diveAt != null) {
                        // Moves the remaining distance divided by the ticks left, e.g. 8 ticks
                        // left at tick 20 and 1 at tick 27, so she arrives exactly at the mark.
                        Vec3 v = diveAt.subtract(position()).scale(1.0 / (28 - tick)); // arrives at the mark on tick 28
                        setDeltaMovement(v);
                        Vfx.meteorTrail(level, mid(), v, S);
                        // A single dash trail from her position to the mark on the first dive
                        // tick.
                        if (tick == 20) Vfx.dashTrail(level, mid(), diveAt.add(0, 1.8, 0), S);
                    } else if (tick == 28) {
                        // Stops dead on landing.
                        setDeltaMovement(Vec3.ZERO);
                    } else if (tick >= 36 && tick <= 46) {
                        // Ticks 36 to 46 lift her back up after the impact.
                        rise(0.12);                                        // climb back after the landing
                    }
                })
                .hit((b, level, t, i) -> {
                    // Uses her own position if the dive mark was never set.
                    Vec3 at = diveAt != null ? diveAt : position();
                    Vec3 g = floor(level, at);
                    if (diveAir) {
                        // Extra blast at the airborne aim point.
                        blast(level, at.add(0, -3.5, 0), 3.5, 30, 1.2, false, 7.0, null);
                    }
                    // The ground blast always fires, at the floor below the mark.
                    blast(level, g, 4.5, 34, 1.8, true);
                    Vfx.heavyImpact(level, g, S, 1.6);
                    Vfx.groundCrack(level, g, 4.0, S);
                    Vfx.nova(level, g.add(0, 1, 0), S, 5.0);
                    // From phase 2 a burning zone lingers for 60 ticks.
                    if (phase() >= 2) {
                        Vfx.runeCircle(level, g, 3.0, S, 60, 0.04f, Vfx.Rune.SOLAR);
                        zone(level, g, 3.0, 60, 5f, null);
                    }
                    // From phase 3 a ground wave rolls out to 9 blocks over 12 ticks.
                    if (phase() >= 3) wave(level, g, 9.0, 12, 12f, 1.0);
                })
                .end((b, level, t, i) -> {
                    // For an end index of -2 her velocity is also cleared; diveAt is cleared on
                    // every end.
                    if (i == -2) setDeltaMovement(Vec3.ZERO);
                    diveAt = null;
                });
    }

    private BossAction starstep() {
        // Up to three blinks around the target, which may chain into Orbit Rend or Dawn Lance.
        return BossAction.of("starstep", 1.2, 0.20, 0.55, 0.90).range(0, 24).cooldown(140).weight(7)
                .tags("mobility gap_closer").combo("orbit_rend", 0.5f).combo("dawn_lance", 0.4f)
                .utility((b, t, c) -> {
                    // Utility rises to 2.5 when the target kites over 40 ticks or is unreachable,
                    // and doubles again when they block, up to 5.
                    float apply = c.kitingTicks > 40 || c.targetUnreachable ? 2.5f : 1f;
                    return apply * (c.targetBlocking ? 2f : 1f);
                })
                .hit((b, level, t, i) -> {
                    // The second blink only happens from phase 1 on.
                    if (t == null || (i == 1 && phase() < 1)) return;
                    // Positions are taken from the target's yaw, not hers, so they follow where
                    // the target is facing.
                    float ly = t.getYRot();                 // relative to where the target is looking
                    Vec3 look = Vec3.directionFromRotation(0, ly);
                    Vec3 side = Vec3.directionFromRotation(0, ly - 90);
                    // Blink 0 lands 5 blocks to one side of the target, blink 1 5 blocks to the
                    // other side, and the last 2.8 blocks behind their view.
                    Vec3 vec = switch (i) {
                        case 0 -> t.position().add(side.scale(5.0));
                        case 1 -> t.position().subtract(side.scale(5.0));
                        default -> t.position().subtract(look.scale(2.8));
                    };
                    final Vec3 to = vec;
                    Vec3 from = position();
                    // She blinks to hover height above the chosen spot; if blinkTo returns false,
                    // nothing else happens for that blink.
                    if (blinkTo(to.add(0, hoverHeight(), 0))) {
                        // Turns to the target at once so the follow-up faces them.
                        faceTarget(t, 180);
                        // The trail runs from where she stood to where she arrived.
                        Vfx.dashTrail(level, from.add(0, 1.8, 0), mid(), S);
                        Vfx.debris(level, mid(), Vfx.Debris.FEATHER, FEATHER, 8, 0.30);
                        // Phase 2+: the spot she left erupts shortly after.
                        if (phase() >= 2) afterimage(level, floor(level, from));
                    }
                });
    }

    /* -------------------- ranged -------------------- */

    private BossAction astralVolley() {
        // Three aimed bolts from 5 to 32 blocks; utility is 1.8 while kiting over 40 ticks and
        // halved within 5 blocks.
        return BossAction.of("astral_volley", 1.6, 0.60, 0.85, 1.10).range(5, 32)
                .cooldown(90).weight(10).tags("ranged").combo("judgment", 0.3f)
                .utility((b, t, c) -> (c.kitingTicks > 40 ? 1.8f : 1f) * (c.dist < 5 ? 0.5f : 1f))
                .start((b, level, t, tick) -> Arrays.fill(volleyAims, null))
                // Each bolt's aim is locked a few ticks before it is fired.
                .tick((b, level, t, tick) -> {
                    // Ticks 8, 13 and 18 lock the aims of bolts 0, 1 and 2; all other ticks do
                    // nothing.
                    int k = tick == 8 ? 0 : tick == 13 ? 1 : tick == 18 ? 2 : -1;
                    if (k < 0 || t == null) return;
                    Vec3 from = volleyFrom();
                    // Aims at the middle of the target's body height.
                    Vec3 body = new Vec3(0, t.getBbHeight() * 0.5, 0);
                    if (k == 0) {
                        // Led shot: where the target will be when the bolt arrives.
                        volleyLead = predict(t, from.distanceTo(t.position()) / volleySpeed());
                        // The lead time is distance over bolt speed, e.g. 16 blocks at speed 1.6
                        // predicts 10 ticks ahead.
                        volleyAims[0] = volleyLead.add(body);
                    } else if (k == 1) {
                        // The second bolt aims where the target stands now.
                        volleyAims[1] = t.position().add(body);
                    } else {
                        // Mirror of the lead around the current position, covering the opposite dodge.
                        volleyAims[2] = t.position().scale(2).subtract(volleyLead).add(body);
                    }
                    // A glint and thin beam show each locked line before that bolt fires.
                    Vfx.glint(level, from, WHITE, 1.2);
                    Vfx.beam(level, from, volleyAims[k], S, 0.08, 4);
                })
                .hit((b, level, t, i) -> {
                    // Each hit fires the bolt whose aim was locked for the same index.
                    Vec3 aim = volleyAims[i];
                    if (aim == null) {                          // no aim was locked for this bolt
                        if (t == null) return;
                        // Without a locked aim, aims at the target's eyes, or fires nothing when
                        // there is no target.
                        aim = t.getEyePosition();
                    }
                    Vec3 from = volleyFrom();
                    // The bolt flies from volleyFrom toward the aim at volleySpeed.
                    Vec3 dir = aim.subtract(from).normalize();
                    // From phase 3 the bolts switch to the void style.
                    boolean dark = phase() >= 3;
                    BossBolt.Style style = dark ? BossBolt.Style.VOID : BossBolt.Style.STAR;
                    double speed = volleySpeed();
                    // A 1.5-block splash and a 60-tick life on each bolt.
                    BossBolt.shoot(level, this, style, from, dir.scale(speed), dmg(12)).aoe(1.5).life(60);
                    if (phase() >= 2) {
                        // From phase 2 two more bolts fan out 8 degrees to either side of the aim.
                        float off = (float) Math.toRadians(8);
                        BossBolt.shoot(level, this, style, from, dir.yRot(off).scale(speed), dmg(12)).aoe(1.5).life(60);
                        BossBolt.shoot(level, this, style, from, dir.yRot(-off).scale(speed), dmg(12)).aoe(1.5).life(60);
                    }
                    Vfx.flare(level, from, dark ? VOID.glow() : S.glow(), 1.2, 4);
                    // Clears the slot so a repeated hit index cannot fire on a stale aim.
                    volleyAims[i] = null;
                });
    }

    private BossAction haloBlades() {
        // Homing blades thrown four times, from 4 to 28 blocks; maxPhase(2) is set on the action.
        return BossAction.of("halo_blades", 2.4, 0.80, 1.20, 1.60, 2.00).range(4, 28)
                .cooldown(150).weight(8).maxPhase(2).tags("ranged")
                .tick((b, level, t, tick) -> {
                    // One glint at the blade origin for each of the four throws, ahead of it.
                    if (tick == 13 || tick == 21 || tick == 29 || tick == 37) {
                        Vfx.glint(level, bladeFrom(), WHITE, 1.4);
                    }
                })
                .hit((b, level, t, i) -> {
                    Vec3 from = bladeFrom();
                    // Two blades per throw in phase 0, three from phase 1.
                    int n = phase() >= 1 ? 3 : 2;
                    for (int k = 0; k < n; k++) {
                        // With three blades the offsets are -60, 0 and 60 degrees from her facing;
                        // with two, -60 and 60.
                        float off = n == 3 ? (k - 1) * 60f : k == 0 ? -60f : 60f;
                        // A slow 0.45 throw with 0.3 upward lift, left to the homing to steer.
                        Vec3 v = Vec3.directionFromRotation(0, getYRot() + off).scale(0.45).add(0, 0.30, 0);
                        // Homes on the target passed to hit with strength 0.06 and lives 80 ticks.
                        BossBolt.shoot(level, this, BossBolt.Style.STAR, from, v, dmg(9)).homing(t, 0.06).life(80);
                    }
                    Vfx.ring(level, from, S.glow(), 1.8, 6);
                    Vfx.flare(level, from, S.core(), 1.8, 5);
                });
    }

    private BossAction meteorLance() {
        // A thrown lance from 8 to 36 blocks; utility is 1.5 while kiting over 40 ticks.
        return BossAction.of("meteor_lance", 2.2, 1.20).range(8, 36).cooldown(160).weight(8)
                .tags("ranged punish").telegraph(0.70, 1.20)
                .utility((b, t, c) -> c.kitingTicks > 40 ? 1.5f : 1f)
                .tick((b, level, t, tick) -> {
                    // The landing spot is locked once at tick 14, and only with a target.
                    if (tick == 14 && t != null) {
                        Vec3 from = lanceHead();
                        // Estimate the flight time, aim ahead by windup plus flight, then re-measure.
                        int travel = (int) Math.round(from.distanceTo(t.position()) / 2.4);
                        // Predicts 10 windup ticks plus the flight, then floors it; e.g. 24 blocks
                        // at speed 2.4 gives 10 flight ticks and a prediction 20 ticks ahead.
                        Vec3 a = floor(level, predict(t, 10 + travel));
                        // Re-measured to the predicted spot itself, e.g. 28.8 blocks becomes 12
                        // ticks, and never below 1.
                        travel = Math.max(1, (int) Math.round(from.distanceTo(a) / 2.4));
                        meteorAt = a;
                        meteorTravel = travel;
                        Vec3 base = floor(level, position());
                        // The line is drawn from her floor point 2 blocks past the mark.
                        Vfx.telegraphLine(level, base, a.subtract(base), flatDist(base, a) + 2, 1.4, 10, S);
                        // The circle lasts the windup plus the flight, so it fades about when the
                        // lance lands.
                        Vfx.telegraphCircle(level, a, 3.5, 10 + travel, S);
                        Vfx.chargeUp(level, from, S, 10);
                    }
                })
                .hit((b, level, t, i) -> {
                    Vec3 a = meteorAt;
                    // With no locked spot (no target at tick 14) nothing is thrown.
                    if (a == null) return;
                    // Cleared before firing so the lance leaves only once per lock.
                    meteorAt = null;
                    Vec3 from = lanceHead();
                    BossBolt.shoot(level, this, BossBolt.Style.STAR, from,
                            a.add(0, 0.3, 0).subtract(from).normalize().scale(2.4), dmg(24)).aoe(3.5).life(40);
                    Vfx.flare(level, from, S.core(), 2.2, 5);
                    // Captured at launch, so a phase change during flight does not change whether
                    // the zone appears.
                    boolean brand = phase() >= 1;
                    // Runs meteorTravel ticks after the throw, the estimated arrival time.
                    schedule(meteorTravel, () -> {              // impact effects when the bolt should land
                        Vfx.heavyImpact(level, a, S, 1.0);
                        Vfx.groundCrack(level, a, 3.0, S);
                        if (brand) {
                            // Phase 1+: a lingering slowing zone at the impact.
                            Vfx.runeCircle(level, a, 2.5, S, 60, 0.03f, Vfx.Rune.ASTRAL);
                            // The zone re-applies a short slowness each pulse to those inside.
                            zone(level, a, 2.5, 60, 5f, new MobEffectInstance(MobEffects.SLOWNESS, 30, 0));
                        }
                    });
                });
    }

    private BossAction judgment() {
        // Holy strikes on marked players from up to 40 blocks; utility triples when the target is
        // unreachable.
        return BossAction.of("judgment", 2.6, 1.60).range(0, 40).cooldown(200).weight(7)
                .tags("ranged punish anti_air").telegraph(0.40, 1.60)
                .utility((b, t, c) -> c.targetUnreachable ? 3f : 1f)
                .start((b, level, t, i) -> {
                    // Starts empty so marks from an interrupted cast are dropped.
                    sentences.clear();
                    // The main target is sentenced with the healing flag the context holds for
                    // them.
                    if (t != null) sentences.add(new Sentence(t, ctx().targetHealing));
                    // A second sentence needs phase 2 and at least two engaged players.
                    if (phase() >= 2 && engaged().size() >= 2) {
                        // Phase 2+: also sentence the highest-threat other player.
                        ServerPlayer second = null;
                        // Starting at -1 lets any threat value of 0 or more be picked.
                        float best = -1;
                        for (ServerPlayer p : engaged()) {
                            float th = threat().get(p);
                            // Skips the main target so the second sentence always falls on another
                            // player.
                            if (p != t && th > best) { best = th; second = p; }
                        }
                        // The second player's healing flag comes from whether they are eating or
                        // drinking right now.
                        if (second != null) sentences.add(new Sentence(second, healing(second)));
                    }
                })
                .tick((b, level, t, tick) -> {
                    // The marks follow their players until tick 26, then stay put.
                    if (tick == 8 || tick == 14 || tick == 20 || tick == 26) {
                        // Ticks 8, 14, 20 and 26 move each mark to its player's floor.
                        for (Sentence s : sentences) {
                            // Dead players keep their last spot; one never updated stays null and
                            // is skipped at the hit.
                            if (!s.who.isAlive()) continue;
                            s.spot = floor(level, s.who.position());
                            // Each circle lasts 32 minus the tick, so the four redrawn circles all
                            // expire at tick 32.
                            Vfx.telegraphCircle(level, s.spot, 2.4, 32 - tick, HOLY);
                            // The player is marked only once, on the first update.
                            if (tick == 8) BossFx.markTarget(level, this, s.who, 24);
                        }
                    }
                })
                .hit((b, level, t, i) -> {
                    DamageSource src = damageSources().mobAttack(this);
                    for (Sentence s : sentences) {
                        // A sentence that never got a spot strikes nothing.
                        if (s.spot == null) continue;
                        Vfx.beam(level, s.spot.add(0, 30, 0), s.spot, HOLY, 1.2, 8);
                        Vfx.pillar(level, s.spot, HOLY, 26, 2.4);
                        Vfx.heavyImpact(level, s.spot, HOLY, 0.8);
                        // A 2.4-block column from 1 below to 31 above the spot, so players flying
                        // over the mark are caught too.
                        for (LivingEntity e : foes(level, s.spot, 2.4, 1.0, 31)) {
                            if (e.hurtServer(level, src, dmg(26))) {
                                // Glowing and slowness only when the damage lands.
                                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0), this);
                                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
                                // A sentenced player caught healing is also weakened.
                                if (s.healing && e == s.who) {
                                    // Weakness applies only to the sentenced player, not to others
                                    // standing in the column.
                                    e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0), this);
                                }
                            }
                        }
                    }
                })
                .end((b, level, t, i) -> sentences.clear());
    }

    private BossAction heavensTether() {
        // A chain bolt that needs a target in line of sight when chosen; utility doubles while
        // kiting over 60 ticks.
        return BossAction.of("heavens_tether", 1.4, 0.70).range(3, 30).cooldown(160).weight(5)
                .tags("ranged anti_air").when((b, t) -> t != null && b.hasLineOfSight(t))
                .utility((b, t, c) -> c.kitingTicks > 60 ? 2f : 1f)
                .tick((b, level, t, tick) -> {
                    // A charge and thin beam at tick 6 show the tether line.
                    if (tick == 6 && t != null) {
                        Vfx.chargeUp(level, tip(), HOLY, 8);
                        Vfx.beam(level, tip(), t.getEyePosition(), HOLY, 0.06, 8);
                    }
                })
                .hit((b, level, t, i) -> {
                    // Rechecks line of sight at the hit.
                    if (t == null || !hasLineOfSight(t)) return; // line of sight lost: no hit
                    Vfx.lightning(level, tip(), t.getEyePosition(), HOLY, 3);
                    DamageSource src = damageSources().mobAttack(this);
                    // Airborne means gliding, or off the ground, out of water and more than 2.5
                    // blocks above the ground.
                    boolean air = t.isFallFlying()
                            || (!t.onGround() && !t.isInWater()
                                && BossContext.heightAboveGround(level, t) > 2.5);
                    if (air) {
                        // Airborne: cancel gliding and slow fall, then slam downward.
                        t.stopFallFlying();
                        // Removing slow falling lets the downward slam actually carry them down.
                        t.removeEffect(MobEffects.SLOW_FALLING);
                        t.hurtServer(level, src, dmg(14));
                        Vec3 v = t.getDeltaMovement();
                        // Most horizontal speed is removed and they are driven down at 1.8 blocks
                        // per tick.
                        t.setDeltaMovement(v.x * 0.2, -1.8, v.z * 0.2);
                        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), this);
                    } else {
                        // Grounded targets take slightly less damage and are pulled instead.
                        t.hurtServer(level, src, dmg(12));
                        // Grounded: yank toward her, stronger the farther away they are.
                        Vec3 to = flatDir(position().subtract(t.position()), Vec3.ZERO);
                        // Pull strength grows with flat distance beyond 3 blocks: 10 blocks gives
                        // (10 - 3) / 7.2 ≈ 0.97, with a floor of 0.35 and a cap of 1.3.
                        double s = Mth.clamp((flatDist(position(), t.position()) - 3.0) / 7.2, 0.35, 1.3);
                        // Sets their velocity outright with a 0.30 lift, replacing their own
                        // movement.
                        t.setDeltaMovement(to.x * s, 0.30, to.z * s);
                    }
                    // Flags the changed velocity to be sent to the client in both branches.
                    t.syncVelocity = true;
                });
    }

    /* ------------------------- area verbs ------------------------- */

    private BossAction starfall() {
        // Five waves of falling stars over 36 blocks, from phase 1; it can run without a target.
        return BossAction.of("starfall", 3.2, 1.10, 1.50, 1.90, 2.30, 2.70).range(0, 36)
                .cooldown(220).weight(8).phase(1).anyTarget()
                .tags("ranged aoe anti_air").telegraph(0.10, 2.70)
                .tick((b, level, t, tick) -> {
                    // Ticks 2, 10, 18, 26 and 34 each call one wave; other ticks return early.
                    if (tick < 2 || tick > 34 || (tick - 2) % 8 != 0) return;
                    // With no target, picks a random engaged player.
                    LivingEntity aim = t != null ? t : otherPlayer(null);
                    if (aim == null) {                                          // nobody to aim at: scatter around her
                        // With nobody to aim at, drops a single star 2 to 8 blocks around her.
                        fallingStar(level, BossFx.around(level, this, position(), 2, 8), 20, 2.6, 16);
                        return;
                    }
                    // Predicts 20 ticks ahead to match the 20-tick fall, so a player moving
                    // steadily meets the star.
                    fallingStar(level, floor(level, predict(aim, 20)), 20, 2.6, 16);
                    // From phase 2 another star lands 1.5 to 6 blocks around the aimed player's
                    // current spot.
                    if (phase() >= 2) fallingStar(level, BossFx.around(level, this, aim.position(), 1.5, 6), 20, 2.6, 16);
                    // With two or more engaged players a further star targets a different random
                    // player.
                    if (engaged().size() >= 2) {                                // with company, one more star on another player
                        ServerPlayer other = otherPlayer(aim);
                        if (other != null) fallingStar(level, floor(level, predict(other, 20)), 20, 2.6, 16);
                    }
                })
                .hit((b, level, t, i) -> {
                    Vec3 h = halo();
                    Vfx.flare(level, h, GLOW_GOLD, 2.0, 6);
                    Vfx.glint(level, h, WHITE, 1.6);
                });
    }

    private BossAction gravityWell() {
        // Two hits: the first places the wells, the second collapses them; the pull runs in
        // between.
        return BossAction.of("gravity_well", 2.5, 0.80, 2.0).range(0, 22).cooldown(220).weight(8)
                .phase(1).tags("ranged aoe").telegraph(0.80, 2.0)
                .tick((b, level, t, tick) -> {
                    // The pull runs on ticks 17 to 39 only, and only while a well exists.
                    if (tick <= 16 || tick >= 40 || well == null) return;
                    // Phase 3 pulls harder: 0.100 instead of 0.085 per tick.
                    double pull = phase() >= 3 ? 0.100 : 0.085;
                    // Pulls only engaged players; other foes are not dragged.
                    for (ServerPlayer p : engaged()) {
                        Vec3 w = well;                            // each player is pulled toward the nearer well
                        // A player closer to the second well is pulled toward that one.
                        if (well2 != null && flatDist(p.position(), well2) < flatDist(p.position(), w)) {
                            w = well2;
                        }
                        // Weak pull once inside the well's radius, full pull outside it.
                        pullToward(p, w, 10, flatDist(p.position(), w) <= 4.5 ? 0.030 : pull);
                    }
                })
                .hit((b, level, t, i) -> {
                    // Index 0 places the wells; any other index collapses them.
                    if (i == 0) {                 // place the wells
                        // The first well lands 12 ticks ahead of the target, or under her without
                        // one.
                        well = floor(level, t != null ? predict(t, 12) : position());
                        well2 = null;
                        // From phase 3 the second well aims at another player, or the same target
                        // when there is no other.
                        if (phase() >= 3) {       // phase 3: a second well on another player
                            LivingEntity other = otherPlayer(t);
                            LivingEntity aim = other != null ? other : t;
                            // Predicted further ahead, 18 ticks, than the first well.
                            Vec3 w2 = floor(level, aim != null ? predict(aim, 18) : position());
                            Vec3 off = w2.subtract(well);
                            // Wells closer than 7 blocks apart are respaced along the line between
                            // them, or in a random direction if they coincide.
                            if (flatDist(w2, well) < 7) {
                                // Keep the two wells at least 7 blocks apart.
                                Vec3 d = flatDir(off, Vec3.directionFromRotation(0,
                                        getRandom().nextFloat() * 360));
                                // Exactly 7 blocks from the first well, then floored.
                                w2 = floor(level, well.add(d.scale(7)));
                            }
                            well2 = w2;
                        }
                        // Draws both wells through the same list wells() builds.
                        for (Vec3 w : wells()) {
                            Vfx.vortex(level, w, 4.5, 4.0, VOID, 24);
                            Vfx.telegraphCircle(level, w, 4.5, 24, S);
                        }
                    } else {                      // collapse: every well erupts
                        for (Vec3 w : wells()) {
                            // A fresh set per well; blast fills it with everyone it damaged.
                            Set<Integer> hit = new HashSet<>();
                            blast(level, w, 4.5, 30, 2.2, true, 4.0, hit);
                            // Only foes the collapse damaged in this well get the extra 0.8 upward
                            // push.
                            for (LivingEntity e : foes(level, w, 4.5, 1.5, 4)) {
                                if (hit.contains(e.getId())) {
                                    e.push(0, 0.8, 0);
                                    e.syncVelocity = true;
                                }
                            }
                            Vfx.nova(level, w.add(0, 1, 0), S, 5.0);
                            Vfx.explosion(level, w.add(0, 0.5, 0), S, 3);
                            Vfx.heavyImpact(level, w, S, 1.0);
                        }
                    }
                })
                .end((b, level, t, i) -> { well = null; well2 = null; });
    }

    private BossAction constellation() {
        // Pentagram beams around the target: stars are placed at the first hit and fire at the
        // second.
        return BossAction.of("constellation", 3.0, 1.00, 2.5).range(0, 26).cooldown(240).weight(7)
                .phase(1).tags("ranged aoe").telegraph(1.00, 2.5)
                .hit((b, level, t, i) -> {
                    // Index 0 lays out the stars; any other index fires the beams.
                    if (i == 0) {
                        conStars.clear();
                        // Centered 20 ticks ahead of the target.
                        Vec3 c = floor(level, t != null ? predict(t, 20) : position());
                        // A random turn in radians, so the star pattern differs each cast.
                        double rot = getRandom().nextDouble() * Math.PI * 2;     // random orientation each cast
                        addStars(level, c, 6.0, rot);
                        // The inner ring is turned by pi/5, half the 72-degree spacing, so its
                        // points fall between the outer ones.
                        if (phase() >= 2) addStars(level, c, 3.5, rot + Math.PI / 5);             // the inner ring
                        // Each star draws a line to conEnd, the star two steps ahead in its ring.
                        for (int k = 0; k < conStars.size(); k++) {
                            Vec3 s = conStars.get(k);
                            Vec3 e = conEnd(k);
                            Vfx.glint(level, s.add(0, 0.8, 0), STAR_WHITE, 1.2);
                            Vfx.wisps(level, s.add(0, 0.6, 0), S, 3, 0.6, 30);
                            // Line width 2.4 matches the 1.2 half-width used at the hit.
                            Vfx.telegraphLine(level, s, e.subtract(s), flatDist(s, e), 2.4, 30, S);
                        }
                    } else {
                        DamageSource src = damageSources().mobAttack(this);
                        // One set across all beams, so a foe crossing several lines is damaged
                        // only once.
                        Set<Integer> hit = new HashSet<>();
                        for (int k = 0; k < conStars.size(); k++) {
                            Vec3 s = conStars.get(k);
                            Vec3 e = conEnd(k);
                            Vfx.beam(level, s.add(0, 0.6, 0), e.add(0, 0.6, 0), S, 0.5, 8);
                            // A foe counts when within 1.2 blocks of the line, from 3 below to 3
                            // above.
                            for (LivingEntity v : foesOn(level, s, e, 1.2, 3, 3)) {
                                // The id is recorded before the damage, so a foe whose hurt fails
                                // is still skipped on later beams.
                                if (hit.add(v.getId()) && v.hurtServer(level, src, dmg(22))) {
                                    v.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), this);
                                }
                            }
                            // Outer-ring stars (indices 0 to 4) get heavier impacts than the inner
                            // ring.
                            if (k < 5) Vfx.heavyImpact(level, s, S, 0.5); else Vfx.impact(level, s.add(0, 0.4, 0), S, 0.5);
                        }
                        // Cleared after firing; end clears it again if the cast is cut short.
                        conStars.clear();
                    }
                })
                .end((b, level, t, i) -> conStars.clear());
    }

    private BossAction radiance() {
        // A blinding burst around her that can run without a target.
        return BossAction.of("radiance", 2.0, 1.00).range(0, 9).cooldown(180).weight(7)
                .anyTarget().tags("aoe punish").telegraph(0.10, 1.00)
                .tick((b, level, t, tick) -> {
                    if (tick == 1) {
                        // Locks the blast center on tick 1 so the 8-block circle matches the hit.
                        radianceAt = floor(level, position());
                        Vfx.telegraphCircle(level, radianceAt, 8.0, 19, S);
                        Vfx.chargeUp(level, core(), S, 19);
                    }
                })
                .hit((b, level, t, i) -> {
                    // A falloff blast, harder near the center.
                    blast(level, radianceAt, 8.0, 20, 1.4, true);
                    Vec3 eye = core();
                    Vfx.nova(level, eye, S, 8);
                    Vfx.radialFlash(level, position(), 24, STAR_WHITE, 0.6f);
                    // Players looking at her are blinded longer; those close by but looking away briefly.
                    for (ServerPlayer p : engaged()) {
                        // Players more than 16 blocks away are ignored.
                        double d = p.distanceTo(this);
                        if (d > 16) continue;
                        Vec3 toBoss = eye.subtract(p.getEyePosition()).normalize();
                        // A dot above 0.5 means she is within about 60 degrees of their view,
                        // giving longer blindness plus darkness.
                        if (p.getViewVector(1f).dot(toBoss) > 0.5) {
                            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0), this);
                            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0), this);
                        } else if (d <= 12) {
                            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0), this);
                        }
                    }
                });
    }

    private BossAction aegisOfStars() {
        // A shield from anywhere within 40 blocks on a 520 cooldown; utility drops to 0 while she
        // is already warded.
        return BossAction.of("aegis_of_stars", 1.6, 0.80).range(0, 40).cooldown(520)
                .weight(6).anyTarget().tags("defensive")
                .utility((b, t, c) -> b.warded() ? 0f : 1f)
                .hit((b, level, t, i) -> {
                    // Shields 10 percent of max health, or 14 percent from phase 2, for 200 ticks.
                    shield(getMaxHealth() * (phase() >= 2 ? 0.14f : 0.10f), 200);
                    Vfx.ward(level, floor(level, position()), 3.0, S, 60);
                    // Matches the 200-tick shield so tickAegis and hurtServer know the Aegis is
                    // live.
                    aegisUntil = tickCount + 200;
                    // Cleared so tickAegis picks a fresh nova point 20 ticks before expiry.
                    aegisNovaAt = null;
                });
    }

    private BossAction choirOfStars() {
        // Summons adds only while fewer than 6 are counted nearby.
        return BossAction.of("choir_of_stars", 2.2, 1.40).range(0, 40).cooldown(600).weight(5)
                .anyTarget().tags("summon").when((b, t) -> minionCount() < 6)
                .tick((b, level, t, tick) -> {
                    if (tick == 8) {
                        // Spots are picked at tick 8 so the telegraphs show before the summon.
                        choirSpots.clear();
                        // At most 3, and no more than the room left under 6; e.g. 5 minions leaves
                        // room for 1.
                        int n = Math.min(3, 6 - minionCount());
                        for (int k = 0; k < n; k++) {
                            Vec3 p = BossFx.around(level, this, position(), 3, 7);
                            choirSpots.add(p);
                            Vfx.telegraphCircle(level, p, 1.2, 20, S);
                            Vfx.pillar(level, p, S, 1.5, 0.4);
                        }
                    }
                })
                .hit((b, level, t, i) -> {
                    // Later phases replace starlings with sentinels.
                    int p = phase();
                    // Phase 3 makes 2 of the spots sentinels, phase 2 makes 1, earlier phases
                    // none.
                    int sentinels = p >= 3 ? 2 : p == 2 ? 1 : 0;
                    for (int k = 0; k < choirSpots.size(); k++) {
                        // Sentinels take the first spots and starlings the rest.
                        spawnMinion(level, k < sentinels ? "astral_sentinel" : "starling", choirSpots.get(k), t);
                    }
                    choirSpots.clear();
                    // Forces a recount so the new minions are seen by the next check.
                    minionCheckedAt = -1000;                   // recount on the next check
                })
                .end((b, level, t, i) -> choirSpots.clear());
    }

    /* ============================ the ultimates ============================ */

    private BossAction supernova() {
        // The phase-2 ultimate: an 18-block burst with shelter spots, with super armor set.
        return BossAction.of("supernova", 4.0, 2.80).range(0, 24).cooldown(900)
                .weight(6).phase(2).anyTarget().tags("aoe ultimate").superArmor()
                .telegraph(0.10, 2.80)
                .tick((b, level, t, tick) -> {
                    // Everything is set up on tick 1: the ring, the charge and the shelters.
                    if (tick == 1) {
                        Vec3 g = floor(level, position());
                        Vfx.telegraphCircle(level, g, 18.0, 55, S);
                        Vfx.chargeUp(level, core(), S, 55);
                        // Shelters: spots inside the blast where it does no damage.
                        shelters.clear();
                        // Phase 3 leaves only two shelters instead of three.
                        int n = phase() >= 3 ? 2 : 3;
                        // A random starting angle for the shelter ring.
                        double base = getRandom().nextDouble() * Math.PI * 2;
                        for (int k = 0; k < n; k++) {     // evenly spaced with some jitter
                            // Even spacing plus jitter of up to ±0.25 radians with three shelters
                            // or ±0.45 with two.
                            double a = base + k * (Math.PI * 2 / n)
                                    + (getRandom().nextDouble() - 0.5) * (n == 3 ? 0.5 : 0.9);
                            // Each shelter sits 8 to 12 blocks out, inside the 18-block blast.
                            double r = 8.0 + getRandom().nextDouble() * 4.0;
                            Vec3 p = floor(level, new Vec3(g.x + Math.cos(a) * r, g.y, g.z + Math.sin(a) * r));
                            shelters.add(p);
                            // Each shelter's rune circle radius of 2.2 matches the shelter test at
                            // the hit.
                            Vfx.runeCircle(level, p, 2.2, VOID, 60, -0.04f, Vfx.Rune.ASTRAL);
                            Vfx.vortex(level, p, 1.8, 3, VOID, 56);
                        }
                    } else if (tick == 20) Vfx.shake(level, position(), 40, 0.3, 36);
                })
                .hit((b, level, t, i) -> {
                    Vec3 g = floor(level, position());
                    DamageSource src = damageSources().mobAttack(this);
                    // The cylinder search is cut down to an 18-block sphere by the check below.
                    for (LivingEntity e : foes(level, position(), 18, 18, 18)) {
                        if (e.distanceTo(this) > 18) continue;
                        // Within 2.2 blocks horizontally of any shelter means no damage, only a
                        // bubble effect.
                        if (sheltered(e.position(), shelters, 2.2)) {
                            Vfx.shieldBubble(level, e.position(), 1.2, VOID, 10);
                            continue;
                        }
                        // Guards are broken before the damage so blocking does not reduce it.
                        breakGuard(level, e, 60);
                        if (e.hurtServer(level, src, dmg(55))) {
                            // Knocks victims outward from her, falling back to her facing.
                            Vec3 away = flatDir(e.position().subtract(position()), facing());
                            e.push(away.x * 2.5, 0.6, away.z * 2.5);
                            e.syncVelocity = true;
                            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0), this);
                        }
                    }
                    Vfx.nova(level, core(), S, 18);
                    Vfx.impactFrame(level, position(), 40, WHITE, 1.0f);
                    Vfx.pillar(level, g, S, 30, 3.5);
                    Vfx.heavyImpact(level, g, S, 2.5);
                    Vfx.debris(level, core(), Vfx.Debris.FEATHER, FEATHER, 30, 0.6);
                })
                .end((b, level, t, i) -> {
                    // Pushes the other two ultimates to at least 300 ticks of cooldown.
                    lockout("supernova");
                    shelters.clear();
                });
    }

    private BossAction singularity() {
        // The phase-3 ultimate: two beam crosses and a final burst, with a growing pull between
        // them.
        return BossAction.of("singularity", 5.0, 2.0, 2.8, 4.2).range(0, 28).cooldown(1000)
                .weight(6).phase(3).anyTarget().tags("aoe ultimate").superArmor()
                .telegraph(0.10, 4.2)
                .tick((b, level, t, tick) -> {
                    if (tick == 1) {
                        // Center and beam rotation are fixed on tick 1 and reused by every later
                        // step.
                        singAt = floor(level, position());
                        // Random up to 90 degrees; four beams 90 degrees apart look the same under
                        // any larger turn.
                        singTheta = getRandom().nextFloat() * 90f;     // random rotation of the cross beams
                        // The 7-block inner ring marks the heavy-damage zone; the 16-block outer
                        // ring marks the edge of the final burst.
                        Vfx.telegraphCircle(level, singAt, 7.0, 83, S);        // inner ring
                        Vfx.telegraphCircle(level, singAt, 16.0, 83, S);       // outer ring
                    }
                    // Rises 0.15 per tick until tick 20, halted under a ceiling.
                    if (tick <= 20) {
                        // Rise slowly, stopping under ceilings.
                        boolean free = level.noCollision(this, getBoundingBox().move(0, 0.15, 0));
                        setDeltaMovement(0, free ? 0.15 : 0, 0);
                    } else if (tick > 84 && tick <= 100) {
                        // Ticks 85 to 100 lower her again at 0.20 per tick, halted by the floor.
                        boolean free = level.noCollision(this, getBoundingBox().move(0, -0.20, 0));
                        setDeltaMovement(0, free ? -0.20 : 0, 0);
                    }
                    if (tick == 20) Vfx.vortex(level, singAt, 16.0, 6, VOID, 64);
                    // Ticks 16 and 32 telegraph the first and second cross; hit indices 0 and 1
                    // fire them with the same rotation.
                    if (tick == 16 || tick == 32) {                       // the two beam crosses, the second rotated 45°
                        float base = singTheta + (tick == 32 ? 45 : 0);
                        for (int k = 0; k < 4; k++) {
                            Vfx.telegraphLine(level, singAt,
                                    Vec3.directionFromRotation(0, base + k * 90), 18, 2.0, 24, S);
                        }
                    }
                    // The pull runs on ticks 20 to 83 for engaged players within 24 blocks.
                    if (tick >= 20 && tick < 84) {
                        // Grows linearly from 0.060 at tick 20 to 0.090 at tick 83, where (83 -
                        // 20) / 63 = 1.
                        double pull = 0.060 + 0.030 * (tick - 20) / 63.0;  // the pull strengthens over time
                        for (ServerPlayer p : engaged()) pullToward(p, singAt, 24, pull);
                    }
                })
                .hit((b, level, t, i) -> {
                    DamageSource src = damageSources().mobAttack(this);
                    Vec3 g = singAt;
                    // Index 2 and above is the final burst; 0 and 1 are the crosses.
                    if (i >= 2) {                              // final burst: heavy inside the inner ring
                        // Reaches 16 blocks out, 3 below and 10 above the center.
                        for (LivingEntity e : foes(level, g, 16, 3, 10)) {
                            // Inside 7 blocks the burst breaks guards and deals 60, outside 22.
                            boolean inner = flatDist(e.position(), g) <= 7;
                            if (inner) breakGuard(level, e, 60);
                            // Everyone in range is pushed out whether or not the hurt call
                            // succeeds.
                            e.hurtServer(level, src, dmg(inner ? 60 : 22));
                            Vec3 away = flatDir(e.position().subtract(g), facing());
                            e.push(away.x * 3.0, 0.8, away.z * 3.0);
                            e.syncVelocity = true;
                        }
                        Vfx.nova(level, g.add(0, 1, 0), VOID, 16);
                        Vfx.impactFrame(level, position(), 40, VOID_FLASH, 1.0f);
                        Vfx.heavyImpact(level, g, VOID, 3.0);
                        Vfx.explosion(level, g.add(0, 1, 0), S, 5);
                    } else {                                   // the beam crosses
                        // The second cross is turned 45 degrees, matching its telegraph.
                        float base = singTheta + (i == 1 ? 45 : 0);
                        // One set per cross, so a foe on two arms of it is hit once.
                        Set<Integer> hit = new HashSet<>();
                        for (int k = 0; k < 4; k++) {
                            Vec3 end = g.add(Vec3.directionFromRotation(0, base + k * 90).scale(18));
                            Vfx.beam(level, g.add(0, 1, 0), end.add(0, 1, 0), VOID, 0.8, 6);
                            // Each arm runs 18 blocks from the center with a 1.0 half-width.
                            for (LivingEntity e : foesOn(level, g, end, 1.0, 1.5, 3)) {
                                if (hit.add(e.getId())) e.hurtServer(level, src, dmg(20));
                            }
                        }
                    }
                })
                .end((b, level, t, i) -> {
                    lockout("singularity");
                    // Keeps 30 percent of her speed as the rise and fall motion ends.
                    setDeltaMovement(getDeltaMovement().scale(0.3));
                });
    }

    private BossAction lastLight() {
        // The phase-3 desperation move across 64 blocks; weight 0 here, and this class starts it
        // only through forceAction from desperation or the pendingLight check.
        return BossAction.of("last_light", 8.0, 2.4, 3.6, 4.8, 7.0).range(0, 64)
                .cooldown(20).weight(0).phase(3).anyTarget().tags("aoe ultimate")
                .telegraph(0.10, 7.0)
                .start((b, level, t, i) -> {
                    // Switches to look 4 for the duration; end sets it back to 3.
                    setLook(4);
                    BlockPos home = home();
                    // Centered on home when there is one, so the arena stays fixed.
                    lightCenter = floor(level, home != null ? Vec3.atBottomCenterOf(home) : position());
                    sanctuaries.clear();
                    // A 20 percent max-health shield for 170 ticks; breaking it before tick 138
                    // ends the move.
                    shield(getMaxHealth() * 0.20f, 170);
                    // Marks the ward as up so the break check fires only once.
                    lightWard = true;
                })
                .tick((b, level, t, tick) -> {
                    // Breaking the shield before the end cancels into Fading Light.
                    if (tick < 138 && lightWard && shield() <= 0) {
                        // Cleared first so the check cannot fire again on a later tick.
                        lightWard = false;
                        forceAction(level, "fading_light");
                        // Stops this tick's work after switching moves.
                        return;
                    }
                    // All positions this move uses derive from this center.
                    Vec3 c = lightCenter;
                    // Hold high above the center, then drop back to hover height.
                    Vec3 perch = tick <= 140 ? c.add(0, 7.0, 0) : c.add(0, hoverHeight(), 0);
                    // Closes a fraction of the gap to her perch each tick: 0.12 until tick 24,
                    // 0.10 until 140, then 0.08; e.g. a 7-block gap at 0.12 moves her 0.84.
                    setDeltaMovement(perch.subtract(position())
                            .scale(tick <= 24 ? 0.12 : tick <= 140 ? 0.10 : 0.08));
                    // A 30-block circle shown for 139 ticks, the span until the final blast.
                    if (tick == 1) Vfx.telegraphCircle(level, c, 30, 139, S);
                    else if (tick == 20) {
                        // Four sanctuaries around the center, safe from the final blast.
                        double rot = getRandom().nextDouble() * Math.PI * 2;
                        // Four sanctuaries 90 degrees apart from a random start.
                        for (int k = 0; k < 4; k++) {
                            double a = rot + k * (Math.PI / 2);
                            // Each lies 8 to 13 blocks from the center.
                            double r = 8.0 + getRandom().nextDouble() * 5.0;
                            Vec3 p = floor(level, new Vec3(c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r));
                            sanctuaries.add(p);
                            // Rune circle radius 2.0, a little under the 2.2 sheltered test the
                            // hit uses.
                            Vfx.runeCircle(level, p, 2.0, HOLY, 125, 0.03f, Vfx.Rune.SOLAR);
                            Vfx.pillar(level, p, HOLY, 6.0, 0.6);
                            Vfx.wisps(level, p.add(0, 0.8, 0), HOLY, 4, 1.2, 120);
                        }
                    } else if (tick == 80) {
                        // Renews the sanctuary wisps partway through, since the first set lasts
                        // 120 ticks.
                        for (Vec3 p : sanctuaries) Vfx.wisps(level, p.add(0, 0.8, 0), HOLY, 4, 1.2, 120);
                    }
                    // Three waves of falling stars at ticks 24, 48 and 72, then a charge at tick
                    // 100.
                    if (tick == 24 || tick == 48 || tick == 72) meteorWave(level, c);
                    else if (tick == 100) Vfx.chargeUp(level, core(), HOLY, 40);
                })
                .hit((b, level, t, i) -> {
                    // Only the last hit deals damage.
                    if (i < 3) return;
                    // The blast is centered on lightCenter, not on her.
                    Vec3 c = lightCenter;
                    DamageSource src = damageSources().mobAttack(this);
                    // Reaches 40 blocks out, 12 below and 40 above the center.
                    for (LivingEntity e : foes(level, c, 40, 12, 40)) {
                        // Standing within 2.2 blocks horizontally of a sanctuary avoids the damage
                        // entirely.
                        if (sheltered(e.position(), sanctuaries, 2.2)) {
                            Vfx.shieldBubble(level, e.position(), 1.2, HOLY, 12);
                            continue;
                        }
                        // Guards are broken before the 65 damage.
                        breakGuard(level, e, 60);
                        if (e.hurtServer(level, src, dmg(65))) {
                            Vec3 away = flatDir(e.position().subtract(c), facing());
                            e.push(away.x * 1.6, 0.5, away.z * 1.6);
                            e.syncVelocity = true;
                        }
                    }
                    Vfx.impactFrame(level, position(), 64, WHITE, 1.0f);
                    Vfx.nova(level, c.add(0, 1, 0), HOLY, 30);
                    Vfx.heavyImpact(level, c, S, 3);
                    Vfx.pillar(level, c, HOLY, 40, 5.0);
                })
                .end((b, level, t, i) -> {
                    // Clears the ward flag whether the move finished or was cut short.
                    lightWard = false;
                    setLook(3);
                    // Pushes Supernova and Singularity to at least 300 ticks of cooldown.
                    lockout("last_light");
                });
    }

    private BossAction fadingLight() {
        // The stunned fall after the Last Light shield breaks; weight 0 here, entered through
        // forceAction.
        return BossAction.of("fading_light", 3.0, 0.50).range(0, 64).cooldown(20)
                .weight(0).phase(3).anyTarget().tags("aoe")
                .start((b, level, t, i) -> {
                    // Gravity is turned on so she falls while exposed.
                    setNoGravity(false);
                    buff(60, 1.5f, 1.0f);
                    // The landing spot is her floor at the start.
                    fadeAt = floor(level, position());
                    Vec3 m = mid();
                    Vfx.shards(level, m, S.core(), 26, 0.7);
                    Vfx.shards(level, m, HOLY.glow(), 14, 0.5);
                    Vfx.flare(level, m, WHITE, 3.0, 5);
                    Vfx.debris(level, m, Vfx.Debris.FEATHER, FEATHER, 20, 0.5);
                })
                .tick((b, level, t, tick) -> {
                    // A 4-block ring shown for 9 ticks.
                    if (tick == 1) Vfx.telegraphCircle(level, fadeAt, 4.0, 9, S);
                    // Drop to the floor over the first ten ticks.
                    if (tick <= 10) setDeltaMovement(0, Math.min(0, (fadeAt.y - getY()) / (11 - tick)), 0);
                    // Tick 48 sets no gravity again, and end repeats it if the move ends sooner.
                    if (tick == 48) setNoGravity(true);
                })
                .hit((b, level, t, i) -> {
                    // A light falloff blast where she lands.
                    blast(level, fadeAt, 4.0, 8, 1.0, true);
                    Vfx.heavyImpact(level, fadeAt, S, 0.8);
                    Vfx.groundCrack(level, fadeAt, 4.0, S);
                })
                .end((b, level, t, i) -> setNoGravity(true));
    }

    /* ------------------------ helpers ------------------------ */

    private void cleave(ServerLevel level, @Nullable Vec3 at, float base) {
        // Falls back to 3 blocks ahead when no spot was locked.
        Vec3 c = at != null ? at : floor(level, position().add(facing().scale(3.0)));
        // Checks everyone within 7 blocks for a guard break before any damage.
        for (LivingEntity e : foes(level, position(), 7, 4, 8)) {
            // Break the guard of anyone under the impact ring or in the swing arc.
            if ((flatDist(e.position(), c) <= 2.5 + e.getBbWidth() * 0.5 && Math.abs(e.getY() - c.y) <= 3)
                    || inArc(e, 4.5, 35)) {
                // Breaks guards of foes within 2.5 blocks plus half their width of the impact and
                // within 3 in height, or inside a 35-degree arc within 4.5.
                breakGuard(level, e, 100);
            }
        }
        // One set shared by blast and spearArc, so a foe under both the ring and the arc is
        // damaged once.
        Set<Integer> hit = new HashSet<>();
        // No falloff, with damage reaching 3 blocks up.
        blast(level, c, 2.5, base, 1.4, false, 3, hit);
        spearArc(level, 4.5, 35, base, 1.4, null, hit, false);
        Vfx.slashArc(level, chest(), getYRot(), 20, 90, 5.0, S, 160);
        Vfx.heavyImpact(level, c, S, 1.2);
        Vfx.groundCrack(level, c, 3.0, S);
        // A line of pillars follows from the impact in her facing direction.
        fissure(level, c, facing());
    }

    /** A 9-block line of pillars that erupts from the impact after a short warning. */
    private void fissure(ServerLevel level, Vec3 from, Vec3 dir) {
        // The direction is flattened, falling back to her yaw when it has no horizontal part.
        Vec3 d = flatDir(dir, Vec3.directionFromRotation(0, getYRot()));
        Vec3 end = from.add(d.scale(9.0));
        // The 16-tick warning matches the scheduled eruption.
        Vfx.telegraphLine(level, from, d, 9.0, 2.2, 16, S);
        schedule(16, () -> {
            // Pillars at 0.75, 2.25 and so on up to 8.25, six in all, 1.5 blocks apart.
            for (double s = 0.75; s <= 9.0; s += 1.5) {
                Vfx.pillar(level, floor(level, from.add(d.scale(s))), S, 4, 0.8);
            }
            DamageSource src = damageSources().mobAttack(this);
            // Hits foes within 1.1 blocks of the line, 1.5 below to 3 above.
            for (LivingEntity e : foesOn(level, from, end, 1.1, 1.5, 3)) {
                if (e.hurtServer(level, src, dmg(14))) {
                    Vec3 v = e.getDeltaMovement();
                    // Successful hits launch victims upward at 0.70, keeping horizontal motion.
                    e.setDeltaMovement(v.x, 0.70, v.z);
                    e.syncVelocity = true;
                }
            }
        });
    }

    /** A small delayed blast at the spot she blinked away from. */
    private void afterimage(ServerLevel level, Vec3 at) {
        // A 10-tick warning matching the delay below.
        Vfx.telegraphCircle(level, at, 2.0, 10, S);
        schedule(10, () -> {
            // A small fixed-damage blast with no falloff.
            blast(level, at, 2.0, 10, 0.6, false, 3, null);
            Vfx.impact(level, at.add(0, 0.5, 0), S, 0.7);
        });
    }

    /** A telegraphed star that falls onto a ground point after a delay. */
    private void fallingStar(ServerLevel level, Vec3 ground, int delay, double r, float base) {
        // The warning circle lasts exactly the delay.
        Vfx.telegraphCircle(level, ground, r, delay, S);
        // The trail comes in at an angle over the last 8 ticks.
        Vec3 top = ground.add(2.5, 22, -2.5);
        // Eight equal steps from the sky point down to the ground.
        Vec3 step = ground.subtract(top).scale(1.0 / 8);
        for (int j = 0; j < 8; j++) {
            // Trail ticks run delay - 8 to delay - 1; with delay 20 they are ticks 12 to 19.
            int at = delay - 8 + j;
            // Steps that would fall at tick 0 or earlier are skipped, so delays under 9 show a
            // shorter trail.
            if (at >= 1) {
                // The last head sits one step above the ground as the blast fires.
                Vec3 head = top.add(step.scale(j));
                schedule(at, () -> Vfx.meteorTrail(level, head, step, S));
            }
        }
        schedule(delay, () -> {
            // No falloff, reaching 12 blocks up, so flyers above the mark are hit too.
            blast(level, ground, r, base, 1.0, false, 12, null);
            Vfx.heavyImpact(level, ground, S, 0.6);
            BossSounds.play(level, ground, "boss.astrael.starfall.hit", 2.5f, 1.1f);
        });
    }

    /** One wave of Last Light stars: one on each player, plus two random ones, none inside a sanctuary. */
    private void meteorWave(ServerLevel level, Vec3 c) {
        // A star for each engaged player.
        for (ServerPlayer p : engaged()) {
            // Predicts 24 ticks ahead to match the 24-tick fall.
            Vec3 at = floor(level, predict(p, 24));
            // Stars predicted within 3 blocks of a sanctuary are not dropped.
            if (!sheltered(at, sanctuaries, 3.0)) fallingStar(level, at, 24, 3.0, 18f);
        }
        // Two more random stars within 10 blocks of the center.
        for (int k = 0; k < 2; k++) {
            // Up to six tries per star to find a spot outside the sanctuaries; if none succeeds,
            // that star is not dropped.
            for (int tries = 0; tries < 6; tries++) {
                Vec3 at = BossFx.around(level, this, c, 0, 10);
                if (!sheltered(at, sanctuaries, 3.0)) {
                    fallingStar(level, at, 24, 3.0, 18f);
                    break;
                }
            }
        }
    }

    /** Adds five stars evenly spaced on a circle. */
    private void addStars(ServerLevel level, Vec3 c, double radius, double rot) {
        for (int k = 0; k < 5; k++) {
            // Five points 72 degrees apart starting at rot radians.
            double a = rot + k * (Math.PI * 2 / 5);
            conStars.add(floor(level, new Vec3(c.x + Math.cos(a) * radius, c.y, c.z + Math.sin(a) * radius)));
        }
    }

    /** The star two steps further within the same group of five, tracing a pentagram. */
    private Vec3 conEnd(int k) {
        // Rounds k down to the start of its group of five, e.g. k = 7 gives 5.
        int group = k / 5 * 5;
        // Two steps ahead within the group: k = 7 gives index 9, k = 3 wraps to index 0.
        return conStars.get(group + (k % 5 + 2) % 5);
    }

    private List<Vec3> wells() {
        // Holds zero, one or two wells depending on which are set.
        List<Vec3> out = new ArrayList<>(2);
        if (well != null) out.add(well);
        if (well2 != null) out.add(well2);
        return out;
    }

    /** Puts the other ultimates on at least a 300-tick cooldown. */
    private void lockout(String self) {
        for (String a : ULTIMATES) {
            // Max keeps a longer cooldown already running; the named ultimate is skipped.
            if (!a.equals(self)) setCooldown(a, Math.max(cooldownLeft(a), 300));
        }
    }

    private void spawnMinion(ServerLevel level, String kind, Vec3 at, @Nullable LivingEntity target) {
        EntityType<RealmMob> type = RealmMobs.type(kind);
        // An unknown kind spawns nothing.
        if (type == null) return;
        // A failed create also spawns nothing.
        RealmMob mob = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (mob == null) return;
        // Placed at the spot with a random yaw and level pitch.
        mob.snapTo(at.x, at.y, at.z, getRandom().nextFloat() * 360f, 0);
        // Targets the given entity, else her own current target.
        LivingEntity aim = target != null ? target : getTarget();
        if (aim != null) mob.setTarget(aim);
        // Effects show only after the add call.
        level.addFreshEntity(mob);
        Vfx.pillar(level, at, S, 2.5, 0.7);
    }

    /** Phase-change reinforcements, sentinels first, capped at 6 minions. */
    private void spawnAdds(ServerLevel level, int starlings, int sentinels) {
        // Runs 40 ticks after a phase change, so she may already be dead.
        if (!isAlive()) return;
        // Forces a fresh count before computing room.
        minionCheckedAt = -1000;
        // Room left under 6; e.g. 5 minions allows 1.
        int room = 6 - minionCount();
        int k = 0;
        // k is shared by both loops, so room caps the total and sentinels take it first.
        for (; k < sentinels && k < room; k++) {
            spawnMinion(level, "astral_sentinel", BossFx.around(level, this, position(), 3, 7), getTarget());
        }
        // Starlings fill what is left; e.g. room 2 with 1 sentinel and 2 starlings gives 1 of
        // each.
        for (; k < sentinels + starlings && k < room; k++) {
            spawnMinion(level, "starling", BossFx.around(level, this, position(), 3, 7), getTarget());
        }
        // Forces a recount again so the new spawns are counted.
        minionCheckedAt = -1000;
    }

    /** Nearby live starlings and sentinels, recounted at most once a second. */
    private int minionCount() {
        // Recounts only when 20 ticks have passed since the last count.
        if (tickCount - minionCheckedAt >= 20) {
            minionCheckedAt = tickCount;
            // Counts living starlings and sentinels within 32 blocks of her bounding box.
            minionCache = level().getEntitiesOfClass(RealmMob.class, getBoundingBox().inflate(32),
                    m -> m.isAlive() && ("starling".equals(m.bossId()) || "astral_sentinel".equals(m.bossId()))).size();
        }
        return minionCache;
    }

    /* ------------------------ geometry ------------------------ */

    private Vec3 facing() { return Vec3.directionFromRotation(0, getYRot()); }
    /**
     * Yaw plus 90 degrees, the side used for the spear tip and launch points.
     */
    private Vec3 right() { return Vec3.directionFromRotation(0, getYRot() + 90); }

    private Vec3 mid() { return position().add(0, 1.8, 0); }
    private Vec3 chest() { return position().add(0, 2.5, 0); }
    private Vec3 head() { return position().add(0, 3.15, 0); }
    /**
     * Slightly ahead of her chest, the origin for charges and novas.
     */
    private Vec3 core() { return position().add(0, 2.45, 0).add(facing().scale(0.25)); }
    private Vec3 halo() { return position().add(0, 3.4, 0).subtract(facing().scale(0.4)); }
    /** The spear tip. */
    private Vec3 tip() { return position().add(0, 3.3, 0).add(facing().scale(1.2)).add(right().scale(0.4)); }
    /**
     * Raised on her right side, where Meteor Lance leaves from.
     */
    private Vec3 lanceHead() { return position().add(0, 3.2, 0).add(right().scale(0.7)); }
    /** Where Astral Volley bolts leave from. */
    private Vec3 volleyFrom() { return position().add(0, 2.6, 0).subtract(right().scale(0.8)); }
    /**
     * Phase 3 speeds bolts from 1.6 to 1.9, which also shortens the lead used for aiming.
     */
    private double volleySpeed() { return phase() >= 3 ? 1.9 : 1.6; }
    /** Where Halo Blades leave from. */
    private Vec3 bladeFrom() { return position().add(0, 3.6, 0).subtract(facing().scale(0.4)); }

    private static Vec3 floor(ServerLevel level, Vec3 at) {
        // Falls back to the given point when BossFx.ground finds no floor.
        Vec3 g = BossFx.ground(level, at.x, at.y, at.z);
        return g != null ? g : at;
    }

    private void turnTo(Vec3 at) {
        double dx = at.x - getX(), dz = at.z - getZ();
        // Under 0.01 blocks away the direction is meaningless, so her facing is left as it was.
        if (dx * dx + dz * dz < 1.0e-4) return;       // too close to tell: keep the current facing
        // Converts the flat direction to Minecraft yaw, where 0 faces +Z; e.g. dx = 0, dz = 1
        // gives 90 - 90 = 0.
        float yaw = (float) (Mth.atan2(dz, dx) * 180.0 / (float) Math.PI) - 90f;
        // Body and head are turned too so all three agree.
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /** Glides vertically toward just above the target's (or the floor's) height. */
    private void sink(ServerLevel level, @Nullable LivingEntity t, double k) {
        // Aims 0.3 above the target's feet, or above the floor without a target.
        double want = (t != null ? t.getY() : floor(level, position()).y) + 0.3;
        Vec3 v = getDeltaMovement();
        // A fraction k of the height gap per tick, capped at 0.6; e.g. 2 blocks too high with k
        // 0.3 gives -0.6.
        setDeltaMovement(v.x, Mth.clamp((want - getY()) * k, -0.6, 0.6), v.z);
    }

    private void rise(double dy) {
        Vec3 v = getDeltaMovement();
        // Sets vertical speed directly while keeping horizontal motion.
        setDeltaMovement(v.x, dy, v.z);
    }

    private boolean isCurrent(String anim) {
        BossAction a = currentMove();
        // Compares against the anim name of the running move, false when idle.
        return a != null && a.anim().equals(anim);
    }

    private boolean transitioning() {
        BossAction a = currentMove();
        // Phase transitions run as moves whose anim starts with "phase_".
        return a != null && a.anim().startsWith("phase_");
    }

    private static boolean healing(LivingEntity e) {
        // Only an item in use counts.
        if (!e.isUsingItem()) return false;
        ItemUseAnimation use = e.getUseItem().getUseAnimation();
        // Eating or drinking counts as healing; other uses do not.
        return use == ItemUseAnimation.EAT || use == ItemUseAnimation.DRINK;
    }

    /** A random engaged player that is not {@code not}; null if there is none. */
    private @Nullable ServerPlayer otherPlayer(@Nullable LivingEntity not) {
        // Works on the engaged list; returns null when it is empty.
        List<ServerPlayer> list = engaged();
        int n = list.size();
        if (n == 0) return null;
        // Start at a random index so the same player is not always picked.
        int start = getRandom().nextInt(n);
        // Walks the whole list once, wrapping around from the random start.
        for (int k = 0; k < n; k++) {
            ServerPlayer p = list.get((start + k) % n);
            if (p != not) return p;
        }
        // Reached only when the sole engaged player is the excluded one.
        return null;
    }

    /** Horizontal distance, ignoring Y. */
    private static double flatDist(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        // Ignores height, so vertical gaps never affect these radius checks.
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static Vec3 flatDir(Vec3 v, Vec3 fallback) {
        Vec3 h = new Vec3(v.x, 0, v.z);
        // Below a tiny length the direction is undefined, so the fallback is returned as given,
        // which may itself be zero.
        return h.lengthSqr() > 1.0e-6 ? h.normalize() : fallback;
    }

    /** Fraction along segment A→B (horizontally) of the closest point to P. */
    private static double segT(Vec3 p, Vec3 a, Vec3 b) {
        double dx = b.x - a.x, dz = b.z - a.z;
        double len2 = dx * dx + dz * dz;
        // Projects onto the segment and clamps to 0 to 1; a zero-length segment returns 0. E.g. A
        // = (0,0), B = (10,0), P = (4,3) gives 0.4.
        return len2 < 1.0e-6 ? 0 : Mth.clamp(((p.x - a.x) * dx + (p.z - a.z) * dz) / len2, 0, 1);
    }

    private static double segDist(Vec3 p, Vec3 a, Vec3 b) {
        double t = segT(p, a, b);
        // The horizontal gap to that closest point; the same example gives 3.
        double x = a.x + (b.x - a.x) * t - p.x, z = a.z + (b.z - a.z) * t - p.z;
        return Math.sqrt(x * x + z * z);
    }

    private static boolean sheltered(Vec3 p, List<Vec3> spots, double r) {
        for (Vec3 s : spots) {
            // Any spot within r horizontally counts.
            if (flatDist(p, s) <= r) return true;
        }
        return false;
    }

    /** Living non-boss entities (excluding creative and spectator players) within a cylinder. */
    private List<LivingEntity> foes(ServerLevel level, Vec3 c, double r, double down, double up) {
        // The box adds 1 block of margin so wide entities at the edge are still found before the
        // exact check.
        AABB box = new AABB(c.x - r - 1, c.y - down, c.z - r - 1, c.x + r + 1, c.y + up, c.z + r + 1);
        // Excludes herself, any MysticalBoss, dead entities, and creative or spectator players;
        // the final test uses the edge of each entity's width.
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> e != this && e.isAlive()
                && !(e instanceof MysticalBoss)
                && (!(e instanceof Player p) || !p.isCreative() && !p.isSpectator())
                && flatDist(e.position(), c) <= r + e.getBbWidth() * 0.5);
    }

    /** Foes within {@code half} of the segment A→B, within the given height band. */
    private List<LivingEntity> foesOn(ServerLevel level, Vec3 a, Vec3 b, double half, double below, double above) {
        // Searches around the segment's midpoint.
        Vec3 m = a.add(b).scale(0.5);
        // Half the height difference of the ends, added to the search band.
        double dy = Math.abs(b.y - a.y) * 0.5;
        List<LivingEntity> out = new ArrayList<>();
        // The search radius is half the segment length plus the half-width, enough to cover both
        // ends.
        for (LivingEntity e : foes(level, m, flatDist(a, b) * 0.5 + half, below + dy + 1, above + dy + 1)) {
            double t = segT(e.position(), a, b);
            // Height relative to the segment at the closest point, so sloped segments follow their
            // own height.
            double h = e.getY() - (a.y + (b.y - a.y) * t);
            // Within the height band and within half plus half the entity's width of the segment.
            if (h >= -below && h <= above && segDist(e.position(), a, b) <= half + e.getBbWidth() * 0.5) {
                out.add(e);
            }
        }
        return out;
    }

    /** Whether an entity is within reach and within halfAngle of her facing. */
    private boolean inArc(LivingEntity e, double reach, double halfAngle) {
        // Horizontal offset from her to the entity.
        double dx = e.getX() - getX(), dz = e.getZ() - getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Out of reach, counting half its width, or more than 3.5 blocks apart in height, means
        // outside.
        if (d > reach + e.getBbWidth() * 0.5 || Math.abs(e.getY() - getY()) > 3.5) return false;
        // Inside 1 block, or with a half-angle of 180 or more, any direction counts.
        if (d < 1 || halfAngle >= 180) return true;
        Vec3 f = facing();
        // The angle between her facing and the direction to the entity, compared with halfAngle.
        return Math.toDegrees(Math.acos(Mth.clamp((dx * f.x + dz * f.z) / d, -1, 1))) <= halfAngle;
    }

    /** Spear-arc hit with a knockback shove; returns the entities that were damaged. */
    private List<LivingEntity> spearArc(ServerLevel level, double reach, float halfAngle, float base,
            double push, @Nullable Vec3 shove, @Nullable Set<Integer> hit, boolean pierce) {
        // Only entities whose hurt call succeeded are returned, so callers like the rising sweep
        // lift only those.
        List<LivingEntity> out = new ArrayList<>();
        DamageSource src = damageSources().mobAttack(this);
        Vec3 f = facing();
        // Searches 3.5 below to 7.5 above her.
        for (LivingEntity e : foes(level, position(), reach, 3.5, 7.5)) {
            // A shared hit set skips ids already used by another shape in the same attack.
            if (!inArc(e, reach, halfAngle) || hit != null && !hit.add(e.getId())) continue;
            // Piercing hits ignore invulnerability frames from the previous hit.
            if (pierce) e.setInvulnerableTime(0);
            // Successful hits get a shove with 0.25 lift and an impact effect at mid-body.
            if (e.hurtServer(level, src, dmg(base))) {
                // Pushes along shove when given, otherwise away from her with her facing as
                // fallback.
                Vec3 dir = shove != null ? shove : flatDir(e.position().subtract(position()), f);
                e.push(dir.x * push, 0.25, dir.z * push);
                e.syncVelocity = true;
                Vfx.impact(level, e.position().add(0, e.getBbHeight() * 0.5, 0), S, 0.6);
                out.add(e);
            }
        }
        return out;
    }

    /** Damages everyone along a line, shoving them along it. */
    private void spearLine(ServerLevel level, Vec3 a, Vec3 b, double radius, float base, double push) {
        DamageSource src = damageSources().mobAttack(this);
        // Every victim is pushed along the line's flat direction.
        Vec3 dir = flatDir(b.subtract(a), facing());
        // A foe is on the line when within radius, from 3.5 below to 2 above.
        for (LivingEntity e : foesOn(level, a, b, radius, 3.5, 2)) {
            if (e.hurtServer(level, src, dmg(base))) {
                e.push(dir.x * push, 0.25, dir.z * push);
                e.syncVelocity = true;
                Vfx.impact(level, e.position().add(0, e.getBbHeight() * 0.5, 0), S, 0.6);
            }
        }
    }

    private void blast(ServerLevel level, Vec3 c, double r, float base, double push, boolean falloff) {
        // No shared hit set, reaching 3.5 blocks up.
        blast(level, c, r, base, push, falloff, 3.5, null);
    }

    /** Damage + shove out from a point, optionally linear-falloff, optionally dedup-set. */
    private void blast(ServerLevel level, Vec3 c, double r, float base, double push, boolean falloff,
            double up, @Nullable Set<Integer> hit) {
        DamageSource src = damageSources().mobAttack(this);
        Vec3 f = facing();
        // Searches 1.5 below to up above the center.
        for (LivingEntity e : foes(level, c, r, 1.5, up)) {
            // Skips ids another shape already damaged.
            if (hit != null && !hit.add(e.getId())) continue;
            // k runs from 1 at the center to 0 at the edge, or stays 1 without falloff.
            double k = falloff ? Mth.clamp(1 - flatDist(e.position(), c) / r, 0, 1) : 1;
            // With falloff, damage scales from 40 percent at the edge to 100 percent at the
            // center; e.g. halfway out gives k 0.5 and 70 percent.
            float amount = dmg(base) * (float) (falloff ? 0.4 + 0.6 * k : 1);
            if (e.hurtServer(level, src, amount)) {
                Vec3 away = flatDir(e.position().subtract(c), f);
                // The horizontal shove scales from 0.5 to 1.5 times push with falloff.
                double s = falloff ? 0.5 + k : 1;
                // Lift rises from 0.30 at the edge to 0.60 at the center; without falloff it is
                // always 0.60.
                e.push(away.x * push * s, 0.30 + 0.30 * k, away.z * push * s);
                e.syncVelocity = true;
            }
        }
    }

    /** An expanding ground ring that hits each grounded entity once as its front passes. */
    private void wave(ServerLevel level, Vec3 c, double maxR, int ticks, float base, double push) {
        // One set for the whole wave, so each entity is hit at most once.
        Set<Integer> hit = new HashSet<>();
        // A faint full-size ring lasts 1.3 times the spread.
        Vfx.ring(level, c, S.glow(), maxR, (int) (ticks * 1.3));
        for (int t = 1; t <= ticks; t++) {
            // The radius grows linearly; e.g. 9 blocks over 12 ticks adds 0.75 per tick.
            double r = maxR * t / ticks;
            // The front ring is drawn on every second tick.
            boolean draw = t % 2 == 0;
            schedule(t, () -> {
                if (draw) Vfx.ring(level, c, S.core(), r, 4);
                DamageSource src = damageSources().mobAttack(this);
                for (LivingEntity e : foes(level, c, r + 1, 1, 2)) {
                    // Only entities on the ground and within 1 block of the current front are hit,
                    // so jumping over it avoids it.
                    if (Math.abs(flatDist(e.position(), c) - r) < 1 && e.onGround() && hit.add(e.getId())
                            && e.hurtServer(level, src, dmg(base))) {
                        Vec3 away = flatDir(e.position().subtract(c), facing());
                        e.push(away.x * push, 0.4, away.z * push);
                        e.syncVelocity = true;
                    }
                }
            });
        }
    }

    /** Lingering ground damage from a fixed center, once a second. */
    private void zone(ServerLevel level, Vec3 c, double r, int ticks, float perSecond,
            @Nullable MobEffectInstance effect) {
        // Pulses at ticks 10, 30, 50 and so on while below ticks; 60 ticks gives three.
        for (int t = 10; t < ticks; t += 20) {
            schedule(t, () -> {
                Vfx.embers(level, c.add(0, 0.3, 0), GLOW_GOLD, 6, r * 0.7);
                // Indirect magic damage, unlike the melee-attack source of direct hits.
                DamageSource src = damageSources().indirectMagic(this, this);
                for (LivingEntity e : foes(level, c, r, 1, 3)) {
                    // Hurts everyone inside each pulse, 1 below to 3 above.
                    e.hurtServer(level, src, dmg(perSecond));
                    // A new copy of the effect instance is made for each application.
                    if (effect != null) e.addEffect(new MobEffectInstance(effect), this);
                }
            });
        }
    }

    /** Puts a blocking player's shield on cooldown and lowers it. */
    private void breakGuard(ServerLevel level, LivingEntity e, int ticks) {
        // Null when the entity is not blocking.
        ItemStack s = e.getItemBlockingWith();
        // Only players have item cooldowns, so blocking mobs are left alone.
        if (s != null && e instanceof Player p) {
            // The shield item goes on cooldown for the given ticks.
            p.getCooldowns().addCooldown(s, ticks);
            // Lowers the shield so the next hit is not blocked.
            p.stopUsingItem();
            Vec3 m = e.position().add(0, e.getBbHeight() * 0.5, 0);
            Vfx.shards(level, m, STAR_WHITE, 14, 0.5);
            Vfx.glint(level, m, WHITE, 1.4);
        }
    }

    /** Queues a horizontal pull toward a point; applied later in flushPulls. */
    private void pullToward(LivingEntity e, Vec3 c, double radius, double strength) {
        // Flat offset from the entity to the pull center.
        double dx = c.x - e.getX(), dz = c.z - e.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Ignores entities outside the radius and those within 0.8 blocks, which also avoids
        // dividing by a zero distance.
        if (d > radius || d <= 0.8) return;
        // merge adds pulls from several sources in one tick into one demand.
        pulls.merge(e, new Vec3(dx / d * strength, 0, dz / d * strength), Vec3::add);
        // Marks the entity as pulled this tick so flushPulls keeps its entry.
        pulledNow.add(e);
    }

    /** Applies accumulated pulls once they reach the TUG threshold. */
    private void flushPulls(ServerLevel level) {
        // Nothing to do when no pull has been queued.
        if (pulls.isEmpty()) return;
        // Drop pulls that were not fed this tick.
        pulls.keySet().retainAll(pulledNow);
        // Reset for the next tick's requests.
        pulledNow.clear();
        for (Map.Entry<LivingEntity, Vec3> e : pulls.entrySet()) {
            Vec3 k = e.getValue();
            // Demands below TUG carry over to the next tick; e.g. a 0.06 pull builds for about six
            // ticks before one tug.
            if (k.lengthSqr() < TUG * TUG || !e.getKey().isAlive()) continue;
            // Applies the whole accumulated demand at once.
            tug(level, e.getKey(), k);
            // Zeroes after applying so the next tug starts from nothing.
            e.setValue(Vec3.ZERO);
        }
    }

    private void tug(ServerLevel level, LivingEntity e, Vec3 kick) {
        // Only the horizontal parts of the demand are used.
        double x = kick.x, z = kick.z;
        if (e instanceof ServerPlayer sp) {
            // Riders, spectators and players in creative-style flight are not moved.
            if (sp.isPassenger() || sp.isSpectator() || sp.getAbilities().flying) return;
            // Full strength on the ground, weaker in water and in the air.
            boolean ground = sp.onGround();
            // Water takes 0.6 and the air 0.4 of the pull.
            boolean water = sp.isInWater();
            double s = ground ? 1.0 : water ? 0.6 : 0.4;
            x *= s;
            z *= s;
            // A velocity update is already pending this tick: add to it.
            if (sp.syncVelocity) {
                // Adds to the pending velocity and stops here.
                sp.setDeltaMovement(sp.getDeltaMovement().add(x, 0, z));
                return;
            }
            // Otherwise rebuild the velocity from the client's last known movement with
            // the usual per-tick friction and gravity, then add the pull.
            Vec3 k = sp.getKnownMovement();
            // Horizontal friction per tick: 0.99 gliding, 0.8 in water, 0.546 on the ground, 0.91
            // in the air.
            double f = sp.isFallFlying() ? 0.99 : water ? 0.8 : (ground ? 0.546 : 0.91);
            // On the ground, vertical speed is set to -0.0784, which is 0.08 gravity times 0.98
            // drag; in the air, gravity and drag are applied to the known vertical speed.
            double y = ground ? -0.0784
                    : (sp.isFallFlying() ? k.y * 0.98 : (water ? k.y * 0.8 : (k.y - 0.08) * 0.98));
            // The rebuilt velocity plus the pull replaces the player's motion.
            sp.setDeltaMovement(k.x * f + x, y, k.z * f + z);
            // Streaks show the pull direction.
            Vfx.streaks(level, sp.position().add(0, 1.0, 0), new Vec3(x, 0, z).normalize().scale(1.6), VOID, 3);
        } else {
            // Non-players are pushed directly.
            e.push(x, 0, z);
        }
        // Sends the new velocity to the client.
        e.syncVelocity = true;
    }

    /* --------------------------- core & life --------------------------- */

    /** While the Aegis holds, projectile hits fire a star bolt back at the shooter (at most every 10 ticks). */
    @Override
    public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        // Reflects only while the Aegis is active with shield left, the cooldown has passed and a
        // living shooter other than herself fired a projectile.
        if (aegisUntil > tickCount && shield() > 0
                && tickCount >= reflectReady
                && source.getDirectEntity() instanceof Projectile
                && source.getEntity() instanceof LivingEntity shooter
                && shooter != this && shooter.isAlive()) {
            // The next reflection cannot come for 10 ticks.
            reflectReady = tickCount + 10;
            Vec3 m = mid();
            Vec3 dir = shooter.getEyePosition().subtract(m).normalize();
            // Spawned one block toward the shooter so it leaves clear of her body.
            BossBolt.shoot(world, this, BossBolt.Style.STAR, m.add(dir), dir.scale(1.4), dmg(8));
            Vfx.glint(world, m.add(dir), WHITE, 1.6);
        }
        // The damage still goes through the base handling in every case.
        return super.hurtServer(world, source, amount);
    }

    @Override
    protected void customServerAiStep(ServerLevel world) {
        // Base AI runs first, so a move it advances this tick can queue pulls before the flush
        // below.
        super.customServerAiStep(world);
        // Dead or in the intro: pending pulls are dropped and nothing else runs.
        if (!isAlive() || inIntro()) {
            pulls.clear();
            pulledNow.clear();
            return;
        }
        // She flies, except while staggered or during Fading Light.
        if (!isNoGravity() && !staggered() && !isCurrent("fading_light")) {
            // Restores flight whenever gravity was left on outside a stagger or Fading Light.
            setNoGravity(true);
        }
        // Fires a queued Last Light as soon as she is free.
        if (pendingLight && !busy()) {
            pendingLight = false;
            forceAction(world, "last_light");
        }
        // Lifts her for the first 24 ticks of the phase-3 transition.
        if (isCurrent("phase_3") && actionTick() <= 24) {
            rise(0.07);
        } else if (isCurrent("stagger") && actionTick() <= 18) {
            // Staggered: descend to the floor over the first 18 ticks.
            Vec3 v = getDeltaMovement();
            // Closes the gap to the floor over the ticks left to 18, never upward; on tick 18 the
            // full remaining gap.
            setDeltaMovement(v.x, Math.min(0, (floor(world, position()).y - getY()) / (19 - actionTick())), v.z);
        }
        // Once a second while idle, raises the look to the current phase; the look is never
        // lowered here.
        if (tickCount % 20 == 0 && !busy() && look() < phase()) setLook(phase());

        // Runs every tick, even without a target.
        tickAegis(world);
        if (getTarget() != null) {
            // Hazards pause during phase transitions and need a target.
            if (!transitioning()) hazards(world);
            markHealer();
        }
        // Embers twice as often when enraged.
        int every = enraged() ? 5 : 10;
        if (tickCount % every == 0) Vfx.embers(world, mid(), phase() >= 3 ? VOID.glow() : S.core(), 3, 1.0);
        if (tickCount % 30 == 0) Vfx.glint(world, halo(), WHITE, 1.0);

        // Flushed last so every pull queued this tick is collected before it is applied.
        flushPulls(world);
    }

    /** Aegis countdown: a warning ring one second before expiry, then a nova. */
    private void tickAegis(ServerLevel level) {
        // -1 means no Aegis.
        if (aegisUntil < 0) return;
        // A broken shield or an expired timer ends the Aegis without a nova.
        if (shield() <= 0 || aegisUntil <= tickCount) { aegisUntil = -1; return; }
        int left = aegisUntil - tickCount;
        // Twenty ticks out, the nova point is locked and a 19-tick warning ring is drawn.
        if (left == 20) {
            aegisNovaAt = floor(level, position());
            Vfx.telegraphCircle(level, aegisNovaAt, 6, 19, S);
        } else if (left == 1) {
            Vec3 c = aegisNovaAt != null ? aegisNovaAt : floor(level, position());
            // A 6-block falloff blast from the locked point.
            blast(level, c, 6, 18, 1.8, true);
            Vfx.nova(level, c.add(0, 1, 0), S, 6.0);
            BossSounds.play(level, c, "boss.astrael.radiance.hit", 3.0f, 1.2f);
            aegisUntil = -1;
            return;
        }
        // Bubbles every 20 ticks, each lasting 21 so they overlap.
        if (left % 20 == 0) Vfx.shieldBubble(level, mid(), 2.6, S, 21);
    }

    /** Ambient phase hazards: node beams from phase 1, falling stars from 2, the event horizon at 3. */
    private void hazards(ServerLevel level) {
        int p = phase();
        // Node beams and ambient stars pause while any of the three ultimates runs.
        boolean ultimate = isCurrent("supernova") || isCurrent("singularity") || isCurrent("last_light");

        // Node beams pause during ultimates.
        if (p >= 1) {
            // Builds nodes lazily if phaseBurst has not.
            if (nodes.isEmpty()) buildNodes(level);
            // The nodes glow every 40 ticks even during ultimates.
            if (tickCount % 40 == 0) {
                for (Vec3 n : nodes) {
                    Vfx.glint(level, n.add(0, 1.2, 0), STAR_WHITE, 1.2);
                    Vfx.wisps(level, n.add(0, 1.0, 0), S, 3, 0.6, 40);
                }
            }
            // The timer only counts down outside ultimates.
            if (!ultimate && --nodeTimer <= 0) {
                // Phase 1 waits 160 ticks, phase 2 120, phase 3 100, times 0.7 when enraged; e.g.
                // enraged in phase 3 gives 70.
                nodeTimer = (int) ((p >= 3 ? 100 : p == 2 ? 120 : 160) * (enraged() ? 0.7f : 1f));
                nodeBeam(level);
            }
        }
        if (p >= 2) {
            // Same idea for stars from phase 2.
            if (!ultimate && --starTimer <= 0) {
                // 110 ticks in phase 2 and 80 in phase 3, times 0.6 when enraged; e.g. enraged in
                // phase 2 gives 66.
                starTimer = (int) ((p >= 3 ? 80 : 110) * (enraged() ? 0.6f : 1f));
                List<ServerPlayer> list = new ArrayList<>(engaged());
                // Removing each pick from a copy keeps the three targets distinct.
                for (int n = 0; n < 3 && !list.isEmpty(); n++) {        // up to three distinct players
                    ServerPlayer pl = list.remove(getRandom().nextInt(list.size()));
                    // Predicts 24 ticks ahead to match the 24-tick fall.
                    fallingStar(level, floor(level, predict(pl, 24)), 24, 2.5, 14);
                }
            }
        }
        // Phase 3 adds the event horizon every tick.
        if (p >= 3) eventHorizon(level);
    }

    /** The five nodes, on a circle of radius 11 around home (or her position). */
    private void buildNodes(ServerLevel level) {
        // Replaces any previous nodes.
        nodes.clear();
        BlockPos home = home();
        // Centered on home, or on her position without one.
        Vec3 c = home != null ? Vec3.atBottomCenterOf(home) : position();
        double rot = getRandom().nextDouble() * Math.PI * 2;
        for (int k = 0; k < 5; k++) {
            double a = rot + k * (Math.PI * 2 / 5);
            // Five nodes 72 degrees apart, 11 blocks out, floored.
            nodes.add(floor(level, new Vec3(c.x + Math.cos(a) * 11, c.y, c.z + Math.sin(a) * 11)));
        }
    }

    /** A beam between a random node and the next one (or, from phase 2, sometimes the one after). */
    private void nodeBeam(ServerLevel level) {
        // A random starting node.
        int k = getRandom().nextInt(5);
        // From phase 2, half the beams skip a node and cross the pentagon; otherwise they join
        // neighbours.
        int j = phase() >= 2 && getRandom().nextBoolean() ? (k + 2) % 5 : (k + 1) % 5;
        Vec3 a = nodes.get(k), b = nodes.get(j);
        // The 24-tick warning matches the scheduled beam.
        Vfx.telegraphLine(level, a, b.subtract(a), flatDist(a, b), 1.6, 24, S);
        schedule(24, () -> {
            Vfx.beam(level, a.add(0, 1, 0), b.add(0, 1, 0), S, 0.6, 8);
            DamageSource src = damageSources().indirectMagic(this, this);
            // A vector perpendicular to the beam, used when a foe stands exactly on the line.
            Vec3 side = new Vec3(-(b.z - a.z), 0, b.x - a.x);
            // Foes within 0.9 of the line, 0.5 below to 3 above.
            for (LivingEntity e : foesOn(level, a, b, 0.9, 0.5, 3)) {
                // Damage is applied without checking the result; the push follows regardless.
                e.hurtServer(level, src, dmg(10));
                // Push sideways off the beam line.
                Vec3 on = a.add(b.subtract(a).scale(segT(e.position(), a, b)));
                // Pushes away from the closest point on the beam.
                Vec3 off = flatDir(e.position().subtract(on), flatDir(side, Vec3.ZERO));
                e.push(off.x * 0.8, 0.20, off.z * 0.8);
                e.syncVelocity = true;
            }
            BossSounds.play(level, a.add(b).scale(0.5), "boss.astrael.constellation.hit", 2.0f, 1.0f);
        });
    }

    /** Phase 3: a constant pull toward her and a damaging pulse around her every second. */
    private void eventHorizon(ServerLevel level) {
        // The pull stops during Fading Light and staggers; the pulse does not.
        boolean pull = !isCurrent("fading_light") && !staggered();
        // One pulse every 20 ticks.
        boolean pulse = tickCount % 20 == 0;
        if (pull || pulse) {
            Vec3 c = floor(level, position());
            // A weak 0.03 pull within 22 blocks, released through flushPulls in tugs.
            if (pull) for (ServerPlayer p : engaged()) pullToward(p, c, 22, 0.03);
            if (pulse) {
                Vfx.auraRing(level, c, VOID, 3.5);
                DamageSource src = damageSources().indirectMagic(this, this);
                // Pulse damage within 3.5 blocks, 1 below to 4 above.
                for (LivingEntity e : foes(level, c, 3.5, 1, 4)) e.hurtServer(level, src, dmg(4));
                // The sound plays on every second pulse.
                if (tickCount % 40 == 0) BossSounds.play(level, c, "boss.astrael.gravity_well.hit", 0.6f, 0.6f);
            }
        }
    }

    /** Phase 1+: marks a nearby non-target player who is eating or drinking. */
    private void markHealer() {
        // Checks once a second, from phase 1, after the cooldown.
        if (phase() < 1 || tickCount % 20 != 0 || tickCount < healerMarkReady) return;
        LivingEntity t = getTarget();
        for (ServerPlayer p : engaged()) {
            // Skips the current target and anyone beyond 28 blocks, compared squared.
            if (p == t || p.distanceToSqr(this) > 28 * 28) continue;
            if (healing(p)) {
                // Marks the first healer found for 100 ticks, then waits 200 ticks before marking
                // again.
                markTarget(p, 100);
                healerMarkReady = tickCount + 200;
                return;
            }
        }
    }

    @Override
    protected void onPhaseChange(ServerLevel level, int phase) {
        // Star palette for phase 1, holy for 2, void for 3.
        Vfx.Palette p = phase >= 3 ? VOID : phase == 2 ? HOLY : S;
        // The ring grows with the phase, e.g. 10 blocks for phase 2.
        Vfx.telegraphCircle(level, floor(level, position()), 8 + phase, 27, p);
        Vfx.chargeUp(level, core(), p, 27);
        // These flags are not cleared until the death sequence.
        if (phase >= 2) bar.setDarkenScreen(true);
        if (phase >= 3) bar.setCreateWorldFog(true);
        // Phases 1 and 2 add two starlings; phase 3 adds none.
        int starlings = phase >= 3 ? 0 : 2;
        // Phase 2 adds one sentinel and phase 3 two.
        int sentinels = phase >= 3 ? 2 : phase == 2 ? 1 : 0;
        // The adds arrive 40 ticks later; spawnAdds checks she is still alive.
        schedule(40, () -> spawnAdds(level, starlings, sentinels));
    }

    @Override
    protected void phaseBurst(ServerLevel level, int phase) {
        Vec3 g = floor(level, position());
        Vec3 m = mid();
        // Caps at 3 so the burst never sets the Last Light pose.
        setLook(Math.min(3, phase));
        // The beam nodes appear from phase 1.
        if (phase >= 1 && nodes.isEmpty()) {
            // Nodes appear with pillars on the first burst that needs them.
            buildNodes(level);
            for (Vec3 n : nodes) Vfx.pillar(level, n, S, 8, 0.8);
        }
        // Phases 0 and 1 share the star-themed burst.
        if (phase <= 1) {
            Vfx.nova(level, m, S, 10.0);
            Vfx.heavyImpact(level, g, S, 1.5);
            Vfx.shards(level, halo(), GLOW_GOLD, 24, 0.6);
            Vfx.debris(level, m, Vfx.Debris.FEATHER, FEATHER, 20, 0.5);
            Vfx.shockwave(level, g, S, 8);
            // Each burst also knocks back with a growing falloff blast: 8 blocks here, 9 in phase
            // 2, 10 in phase 3.
            blast(level, g, 8, 10, 1.6, true);
        } else if (phase == 2) {
            Vfx.nova(level, m, HOLY, 14.0);
            Vfx.impactFrame(level, position(), 48, WHITE, 0.8f);
            Vfx.shards(level, chest(), WHITE_GOLD, 30, 0.7);
            Vfx.shards(level, head(), GOLD, 10, 0.5);
            Vfx.shockwave(level, g, HOLY, 9);
            Vfx.runeCircle(level, g, 12, S, 60, 0.05f, Vfx.Rune.SOLAR);
            blast(level, g, 9, 14, 2.0, true);
        } else {
            Vfx.nova(level, m, VOID, 16.0);
            Vfx.impactFrame(level, position(), 48, VOID_FLASH, 1.0f);
            Vfx.vortex(level, g, 12, 6, VOID, 60);
            Vfx.shockwave(level, g, VOID, 10);
            blast(level, g, 10, 16, 2.2, true);
        }
    }

    @Override
    protected void onStagger(ServerLevel level) {
        // Fall while staggered, then fly again.
        setNoGravity(false);
        // Flight returns 58 ticks later unless she died or is in Fading Light.
        schedule(58, () -> {
            if (isAlive() && !isCurrent("fading_light")) setNoGravity(true);
        });
        // A stagger ends the Aegis without its nova.
        aegisUntil = -1;                            // a stagger ends the Aegis
        Vec3 h = halo();
        Vfx.shards(level, h, GLOW_GOLD, 12, 0.5);
        Vfx.glint(level, h, WHITE, 1.6);
    }

    @Override
    protected void onEnrage(ServerLevel level) {
        Vfx.nova(level, mid(), HOLY, 12.0);
        Vfx.auraRing(level, floor(level, position()), S, 3.0);
        // Brings the next node beam and star volley to within 40 ticks.
        nodeTimer = Math.min(nodeTimer, 40);
        starTimer = Math.min(starTimer, 40);
    }

    @Override
    protected void desperation(ServerLevel level) {
        // During a phase transition or stagger, queue Last Light instead of forcing it now.
        if (transitioning() || isCurrent("stagger")) pendingLight = true;
        else forceAction(level, "last_light");
    }

    /* --------------------------- cinematics --------------------------- */

    /** Intro: she falls as a star, lands, then gathers her halo and spear. */
    @Override
    protected void onIntroTick(ServerLevel level, int left) {
        // Counts up from 0; left starts at introTicks() - 1, so t runs 0 to 139.
        int t = introTicks() - 1 - left;
        Vec3 pos = position();
        Vec3 g = floor(level, pos);
        // For the first 30 ticks a trail falls from 16.5 to 1.5 blocks above her.
        if (t < 30) {                            // the drop
            double s = t / 30.0;
            // Height falls with the square of progress; e.g. t = 15 gives s 0.5 and y = 12.75.
            double y = 1.5 + 15 * (1 - s * s);
            Vfx.meteorTrail(level, pos.add(0, y, 0), new Vec3(0, -Math.max(0.4, s), 0), S);
        } else if (t == 30) {
            // The landing burst on tick 30 knocks players back 6 blocks.
            Vfx.heavyImpact(level, g, S, 2.0);
            Vfx.nova(level, g.add(0, 1, 0), S, 8.0);
            Vfx.groundCrack(level, g, 5.0, S);
            BossFx.knockback(level, this, pos, 6.0, 1.4);
            Vfx.radialFlash(level, pos, 40, WHITE, 0.5f);
        } else if (t <= 60) {
            // Embers every 4 ticks until tick 60.
            if (t % 4 == 0) Vfx.embers(level, pos.add(0, 0.6, 0), S.core(), 4, 1.2);
            if (t == 32) Vfx.runeCircle(level, g, 5, S, 60, 0.02f, Vfx.Rune.ASTRAL);
            else if (t == 60) {
                Vfx.debris(level, mid(), Vfx.Debris.FEATHER, FEATHER, 24, 0.5);
                for (int k = 0; k < 8; k++) {
                    Vec3 d = Vec3.directionFromRotation(0, k * 45);
                    Vfx.streaks(level, mid().add(d.scale(1.5)), d, S, 4);
                }
            }
        } else if (t >= 84 && t <= 105 && (t - 84) % 3 == 0) {     // glints tracing the halo
            // The integer step from 0 to 7 times 45 degrees traces a full circle around the halo.
            double a = Math.toRadians((t - 84) / 3 * 45);
            Vec3 point = halo().add(right().scale(Math.cos(a) * 0.55))
                    .add(0, Math.sin(a) * 0.55, 0);
            Vfx.glint(level, point, GLOW_GOLD, 0.7);
        } else if (t >= 108 && t <= 118) {      // light gathers in her hand
            // A point at her right hand.
            Vec3 hand = pos.add(0, 1.9, 0).add(right().scale(0.5));
            // Gathers every second tick, then a flare on tick 118.
            if (t % 2 == 0) Vfx.gather(level, hand, S, 1.5, 10);
            if (t == 118) Vfx.flare(level, hand, S.core(), 2.0, 6);
        } else if (t == 124) {
            // A flare at the spear tip closes the intro.
            Vfx.flare(level, tip(), S.core(), 2.5, 8);
            Vfx.radialFlash(level, pos, 40, S.glow(), 0.4f);
        }
    }

    @Override
    protected void onDeathTick(ServerLevel level, int tick) {
        Vec3 pos = position();
        if (tick == 1) {
            // The floor is measured once, so later descent ticks aim at one fixed height.
            deathFloor = floor(level, pos).y;
            Vfx.flare(level, core(), WHITE, 2.5, 8);
        }
        if (tick >= 12 && tick < 32) {           // descend to the floor by tick 32
            // Closes the gap over the ticks left to 32, never upward.
            setDeltaMovement(0, Math.min(0, (deathFloor - getY()) / (32 - tick)), 0);
        } else if (tick == 32) {
            setDeltaMovement(Vec3.ZERO);
            // Gravity returns when she lands.
            setNoGravity(false);
            Vfx.heavyImpact(level, floor(level, pos), S, 0.8);
        }
        // Sparks every 3 ticks through tick 12.
        if (tick <= 12 && tick % 3 == 0) {
            Vfx.sparks(level, core(), S.core(), 5, 0.3, 0.20);
        }
        if (tick >= 20 && tick <= 44 && tick % 4 == 0) {
            // Halo shards drift down 0.04 per tick from tick 20 to 44.
            Vfx.shards(level, halo().add(0, -(tick - 20) * 0.04, 0), GLOW_GOLD, 5, 0.15);
        }
        if (tick >= 48 && tick <= 60 && tick % 3 == 0) {
            // s runs 0 to 1 over ticks 48 to 60.
            double s = (tick - 48) / 12.0;
            // Glints move forward and down her right side as s grows.
            Vfx.glint(level, pos.add(right().scale(0.45)).add(facing().scale(0.4 + s * 1.4))
                    .add(0, 1.4 - s * 1.2, 0), WHITE, 0.8);
        }
        if (tick == 72) Vfx.chargeUp(level, core(), S, 30);
        // Five pillars at ticks 100, 106, 112, 118 and 124.
        if (tick >= 100 && tick <= 128 && (tick - 100) % 6 == 0) { // growing pillars
            int k = tick - 100;
            // Height grows from 4 to 18.4 blocks and width from 0.6 to 1.32.
            Vfx.pillar(level, floor(level, pos), S, 4.0 + k * 0.6, 0.6 + k * 0.03);
            Vfx.debris(level, mid(), Vfx.Debris.FEATHER, FEATHER, 6, 0.25);
            Vfx.wisps(level, mid(), S, 4, 1.2, 30);
        }
        // The final flash on tick 136 also clears the boss bar's darkening and fog.
        if (tick == 136) {
            Vfx.flare(level, pos.add(0, 6, 0), WHITE, 3.0, 20);
            Vfx.nova(level, mid(), S, 10.0);
            Vfx.radialFlash(level, pos, 48, WHITE, 0.6f);
            bar.setDarkenScreen(false);
            bar.setCreateWorldFog(false);
        }
    }

    /** One Judgment mark: the player, whether they were healing, and where the strike lands. */
    private static final class Sentence {
        /**
         * The sentenced entity, followed by the marks until tick 26.
         */
        final LivingEntity who;
        /**
         * Captured at cast start and not updated later.
         */
        final boolean healing;
        /**
         * Null until a tick update finds the player alive.
         */
        @Nullable Vec3 spot;

        Sentence(LivingEntity who, boolean healing) {
            this.who = who;
            this.healing = healing;
        }
    }
}
