/*
 * Drives a sphinx boss built on MysticalBoss. It registers a table of BossAction entries. Each
 * action's tick callback telegraphs its attack and fixes strike points into shared scratch fields.
 * Its hit callback resolves the damage, and its end callback clears the scratch state. A per-tick
 * server step runs arena hazards whose tier follows the boss phase: quicksand pits, meteors and
 * their scorches, soul vents, orbiting sun shafts, a tier-3 sandstorm, a guardian buff and a
 * pulsing ward. The phase, stagger, desperation, intro and death hooks adjust that hazard state,
 * and geometry helpers for floors, cones, lines, columns, segments and sight decide who each
 * strike touches.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Sekhmar, the sphinx boss: melee, mobility, ranged and summon moves, arena
 * hazards that grow with each phase, and the Eclipse finisher on desperation.
 */
public class SekhmarBoss extends MysticalBoss {

    private static final BossSounds SOUNDS = BossSounds.of("sekhmar");
    /** Sand palette. */
    private static final Vfx.Palette P = Vfx.Palette.SAND;
    /** The solar palette the sun disc and beams use. */
    private static final Vfx.Palette SUN = new Vfx.Palette(0xFFFFF0, 0xFFC840, 0xC8A870)
            .withDebris(Vfx.Debris.FEATHER);
    /** The soul palette wisps, vents and curses use. */
    private static final Vfx.Palette SOUL = new Vfx.Palette(0xE0FFFF, 0x40D8F0, 0x1A2A3A)
            .withDebris(Vfx.Debris.ASH);
    /** The Eclipse finisher's palette. */
    private static final Vfx.Palette ECLIPSE = new Vfx.Palette(0xFFF0C0, 0xFF7A1A, 0x0C0806)
            .withDebris(Vfx.Debris.ASH);

    private static final int GOLD = 0xE8B640;
    private static final int SAND_COLOR = 0xD8B878;
    private static final DustParticleOptions DUST = new DustParticleOptions(0xE2C27E, 1.6F);

    /**
     * Synced to clients. It is set true when the Eclipse starts and false when it ends, and the
     * aspect animation controller reads it to switch looks. defineSynchedData registers it with a
     * default of false.
     */
    private static final EntityDataAccessor<Boolean> ECLIPSED = SynchedEntityData.defineId(SekhmarBoss.class, EntityDataSerializers.BOOLEAN);

    /** Vent offsets around the arena anchor. */
    private static final int[][] VENTS = {{10, 0}, {0, 10}, {-10, 0}, {0, -10}};

    public static final float WIDTH = 2.4F;
    public static final float HEIGHT = 4.0F;
    public static final boolean FIRE_IMMUNE = false;

    /** Whether the regalia follow-up is the delayed verdict instead of the swift one. */
    private boolean feint;
    /** Burrowed: immune to damage until the resurface strike. */
    private boolean burrowed;
    /**
     * Floor point the boss blinked to on the first burrow hit. The eruption strikes here, or at
     * the current position if it is null.
     */
    private @Nullable Vec3 burrowAt;
    /** Pounce direction. */
    private @Nullable Vec3 pounceDir;
    /** The landing spot the pounce was aimed at. */
    private @Nullable Vec3 pounceLand;
    /**
     * Where the pounce dash began. It is captured when the direction locks, so the trail can be
     * drawn from it once the dash ends.
     */
    private Vec3 pounceFrom = Vec3.ZERO;
    /**
     * Horizontal speed forced each dash tick, derived from the distance to the landing point.
     */
    private double pounceSpeed;
    /** Scratch strike points (set during windups, read on the strike frame). */
    private @Nullable Vec3 strikeAt;
    /** Punish targets held between windup and strike. */
    private @Nullable LivingEntity curseVictim;
    /**
     * Victim chosen at the spit windup. The hit uses it only if it is still alive within 32
     * blocks, and otherwise falls back to the current target.
     */
    private @Nullable LivingEntity spitVictim;
    /** Sunbeam sweep state. */
    private float beamCenter, beamYaw0, beamYaw1, beamPitch;
    /**
     * Index of the last sunbeam damage window. The value -1 makes the first sweep tick open a
     * fresh window and clear beamHit.
     */
    private int beamWindow = -1;
    /**
     * Entity ids already struck in the current sunbeam window, cleared whenever the window index
     * changes.
     */
    private final Set<Integer> beamHit = new HashSet<>();
    /** Obelisk lanes. */
    private @Nullable Vec3 laneFrom;
    /**
     * Horizontal unit directions of the fissure lanes. The windup fills them and the hit fans
     * spikes out from laneFrom along each one.
     */
    private final List<Vec3> lanes = new ArrayList<>();
    /** Solar pillar points. */
    private final List<Vec3> waveA = new ArrayList<>(), waveB = new ArrayList<>();
    /** Wrath of Ra shade points. */
    private Vec3[] shade = new Vec3[0];
    /**
     * Random start angle of the four Eclipse rays, from 0 to 90 degrees. Because the rays sit 90
     * degrees apart, that range covers every orientation.
     */
    private float eclipseOffset;
    /**
     * Sweep direction of the Eclipse rays, either +1 or -1.
     */
    private int eclipseSign = 1;
    /**
     * Latched true on the first Eclipse tick with no shield left. It halves the final burst and
     * allows the stagger in the end callback.
     */
    private boolean eclipseWardBroken;

    // ---- level hazards ------------------------------------------------------
    private final List<Pit> pits = new ArrayList<>();
    /**
     * Orbiting sun shafts. The list is rebuilt from scratch whenever the wanted count for the tier
     * or enrage state changes.
     */
    private final List<Shaft> shafts = new ArrayList<>();
    /**
     * Pending Sunfall meteors. tickMeteors lands each one at its scheduled tick, even after the
     * action has ended.
     */
    private final List<Meteor> meteors = new ArrayList<>();
    /**
     * Burning patches where meteors landed, each removed 80 ticks after it appears.
     */
    private final List<Scorch> scorches = new ArrayList<>();
    /** Guardians close to the boss (rebuilt each scan). */
    private final List<RealmMob> oath = new ArrayList<>();
    /**
     * Current hazard tier, -1 until the first step. It follows phase(), but waits while a phase_
     * move plays, and phaseBurst sets it directly.
     */
    private int hazardLevel = -1;
    /**
     * Countdown to the next vent eruption. It starts at 0, so the first step at tier 1 erupts at
     * once.
     */
    private int ventTimer;
    /**
     * Sandstorm clock, counted only at tier 3 while there is a target. The tier-3 phase burst
     * resets it.
     */
    private int veilTimer;
    /**
     * shaftGrace keeps new shafts harmless for 30 ticks while their circles show. shaftPause, set
     * by a stagger, suspends shaft damage for 60 ticks.
     */
    private int shaftGrace, shaftPause;
    /**
     * Remaining ward ticks: 200 when cast, zeroed early if the shield breaks. The heal fires only
     * when the count reaches zero.
     */
    private int ankhTicks;
    /** Sight-line break clock (ticks counted by the 5-tick probe). */
    private int losBlockedTicks;
    /** Ticks during which the guardians' oath buff is suppressed. */
    private int extinguished;
    /** Minion census (scan-refreshed). */
    private int scarabCount, guardianCount;
    /** The arena center captured at fight start. */
    private @Nullable Vec3 fightOrigin;

    public static AttributeSupplier.Builder attributes() {
        return MysticalBoss.bossAttributes(1000.0, 16.0, 0.22, 14.0);
    }

    public SekhmarBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level, "sekhmar", BossEvent.BossBarColor.YELLOW);
    }

    @Override
    protected boolean v2() { return true; }
    @Override
    public float defense() { return 0.4F; }
    @Override
    public int bossLevel() { return 68; }
    @Override
    protected float[] phaseThresholds() { return new float[]{0.75F, 0.5F, 0.25F}; }
    /**
     * Poise scales with max health; a max health of 1000 gives 140.
     */
    @Override
    public float poiseMax() { return getMaxHealth() * 0.14F; }
    @Override
    public int enrageTicks() { return 7200; }
    @Override
    protected double runSpeed() { return 1.7; }
    /**
     * 4.0 normally, 5.0 in phase 2 and 4.5 in phase 3.
     */
    @Override
    protected double preferredDistance() { return phase() == 2 ? 5.0 : phase() == 3 ? 4.5 : 4.0; }
    @Override
    protected boolean canDodge() { return true; }
    @Override
    protected boolean preferBlink() { return true; }
    /**
     * Reports the burrow state. hurtServer separately refuses damage while burrowed.
     */
    @Override
    protected boolean immune() { return burrowed; }
    @Override
    public int introTicks() { return 140; }
    @Override
    public int deathTicks() { return 160; }

    // ---- coordinate helpers -------------------------------------------------

    private Vec3 look() { return Vec3.directionFromRotation(0.0F, getYRot()); }
    /** Point offset along facing (+ahead/-behind) and up from the feet. */
    private Vec3 front(double fwd, double up) { return position().add(look().scale(fwd)).add(0.0, up, 0.0); }
    /**
     * Horizontal offset perpendicular to facing, at yaw plus 90 degrees. Negative distances give
     * the other side, which flailTip and the wing streaks rely on.
     */
    private Vec3 right(double dist) { return Vec3.directionFromRotation(0.0F, getYRot() + 90.0F).scale(dist); }
    /** Crook tip. */
    private Vec3 crookTip() { return front(1.1, 3.9).add(right(1.0)); }
    /** Crook blade, where the sunbeam starts. */
    private Vec3 crookBlade() { return front(1.8, 3.1).add(right(0.8)); }
    /** Flail-hand point. */
    private Vec3 flailTip() { return front(0.9, 3.8).subtract(right(1.0)); }
    /** The uraeus head, where the spit comes from. */
    private Vec3 uraeusPos() { return front(1.3, 4.35); }
    /** The sun disc, slightly behind and above the head. */
    private Vec3 sunDisc() { return front(-0.3, 4.8); }
    private Vec3 chest() { return front(0.9, 3.0); }
    private Vec3 eyes() { return front(0.9, 4.1); }

    /** The arena center: home if set, otherwise where the fight started. */
    private Vec3 anchor() {
        // The home block comes first, then the point captured when the fight began, then the
        // current position. Once either of the first two exists, vents and shafts stay put.
        BlockPos home = home();
        if (home != null) return Vec3.atBottomCenterOf(home);
        return fightOrigin != null ? fightOrigin : position();
    }

    // =================================================================
    // Actions
    // =================================================================

    @Override
    protected void defineActions(List<BossAction> out) {
        defineMelee(out);
        defineMobility(out);
        defineRanged(out);
        defineSummons(out);
        defineUltimates(out);
    }

    private void defineMelee(List<BossAction> out) {
        // Two claw rakes slanted 15 degrees to each side. Utility is 1.3 when c.dist is under 4.5
        // and 1.0 otherwise.
        out.add(BossAction.of("sphinx_rake", 1.3, 0.45, 0.85).range(0.0, 5.0).cooldown(50).weight(14).tags("melee")
                .telegraph(0.15, 0.85).advance(0.15, 0.45, 0.22)
                .combo("crook_reap", 0.35F).combo("flail_lash", 0.2F)
                .utility((b, t, c) -> c.dist < 4.5 ? 1.3F : 1.0F)
                .tick((b, level, target, t) -> {
                    // The telegraph cones use offsets of +15 and -15, the same offsets the first
                    // and second hits pass to cleave.
                    if (t == 3) Vfx.telegraphCone(level, position(), getYRot() + 15.0F, 40.0F, 5.0, 6, P);
                    else if (t == 11) Vfx.telegraphCone(level, position(), getYRot() - 15.0F, 40.0F, 5.0, 6, P);
                })
                .hit((b, level, target, i) -> {
                    // Double clawed raking swing.
                    List<LivingEntity> hit = cleave(level, 5.0, 45.0F, i == 0 ? 15.0F : -15.0F, 16.0F, 0.6);
                    // Mirrored hits get mirrored slants.
                    Vfx.claw(level, front(1.3, 1.3), getYRot() + (i == 0 ? 20 : -20), 15.0F, 4.2, P);
                    Vfx.sparks(level, front(2.5, 0.5), P.glow(), 10, 0.35, 0.18);
                    // Only the second rake adds 40 ticks of slowness, and only to those it
                    // actually hurt.
                    if (i == 1) for (LivingEntity e : hit)
                        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0), this);
                }));

        // Utility favours midrange: 1.6 when c.dist is over 3.5, otherwise 0.9.
        out.add(BossAction.of("crook_reap", 1.5, 0.8).range(0.0, 6.5).cooldown(90).weight(12).tags("melee")
                .telegraph(0.3, 0.8).advance(0.3, 0.6, 0.15)
                .combo("flail_lash", 0.4F).combo("sphinx_rake", 0.2F)
                .utility((b, t, c) -> c.dist > 3.5 ? 1.6F : 0.9F)
                .tick((b, level, target, t) -> {
                    if (t == 6) Vfx.telegraphCone(level, position(), getYRot(), 110.0F, 6.5, 10, P);
                })
                .hit((b, level, target, i) -> {
                    // Wide hooking sweep that drags those it hits toward the boss.
                    Vec3 pull = front(2.0, 0.0);
                    // The cone's half angle is 110 degrees, so the sweep reaches behind the boss's
                    // flanks. Damage is checked first, so only hurt targets are dragged or shoved.
                    for (LivingEntity e : inCone(level, position(), getYRot(), 110.0F, 6.5, 4.5)) {
                        if (hurt(level, e, 20.0F, false, true)) {
                            Vec3 to = pull.subtract(e.position());
                            // Drag only from midrange; point-blank victims get a shove instead.
                            if (hDist(e.position()) > 3.0 && to.horizontalDistanceSqr() > 0.25) {
                                // The velocity is replaced rather than added: 1.1 toward a point 2
                                // blocks ahead, with a 0.25 hop. Targets within 3 blocks, or
                                // within 0.5 of that point (0.25 squared), are shoved outward
                                // instead.
                                Vec3 d = flat(to).scale(1.1);
                                e.setDeltaMovement(d.x, 0.25, d.z);
                                e.syncVelocity = true;
                                Vfx.streaks(level, e.position().add(0.0, 1.0, 0.0),
                                        flat(to).scale(3.0), P, 6);
                            } else shove(e, flat(e.position().subtract(position())), 0.5, 0.25);
                        }
                    }
                    Vfx.slashArc(level, chest(), getYRot(), 5.0F, 0.0F, 6.0, P, 220.0F);
                    Vfx.debris(level, front(3.0, 0.4), Vfx.Debris.ASH, SAND_COLOR, 14, 0.35);
                }));

        // Three lashes down a narrow 35-degree half-angle cone. Utility drops to 0.6 against a
        // blocking target.
        out.add(BossAction.of("flail_lash", 1.7, 0.6, 0.85, 1.1).range(0.0, 5.5).cooldown(80).weight(12).tags("melee")
                .telegraph(0.2, 1.1).advance(0.4, 1.1, 0.1)
                .combo("sphinx_rake", 0.15F)
                .utility((b, t, c) -> c.targetBlocking ? 0.6F : 1.0F)
                .tick((b, level, target, t) -> {
                    // One telegraph per lash.
                    if (t == 4) Vfx.telegraphCone(level, position(), getYRot(), 35.0F, 5.5, 8, P);
                    else if (t == 12 || t == 17)
                        Vfx.telegraphCone(level, position(), getYRot(), 35.0F, 5.5, 5, P);
                })
                .hit((b, level, target, i) -> {
                    // Every lash deals 14 damage with a light 0.3 shove. The returned list feeds
                    // the third lash's debuffs.
                    List<LivingEntity> hit = cleave(level, 5.5, 35.0F, 0.0F, 14.0F, 0.3);
                    // Each lash gets its own arc roll.
                    float roll = i == 0 ? 45.0F : i == 1 ? -45.0F : 90.0F;
                    Vfx.slashArc(level, chest(), getYRot(), 10.0F, roll, 5.5, P, 150.0F);
                    Vfx.sparks(level, front(3.0, 1.0), GOLD, 8, 0.4, 0.16);
                    if (i == 2) {
                        for (LivingEntity e : hit) {
                            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), this);
                            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0), this);
                        }
                        Vfx.groundCrack(level, groundAt(level, front(3.5, 0.0)), 1.6, P);
                    }
                }));

        // A phase-1 combo: a straight thrust, then a crusher slam, with the two verdicts as
        // follow-ups. Utility is 1.8 against a blocking target.
        out.add(BossAction.of("regalia_combo", 1.4, 0.45, 0.9).phase(1).range(0.0, 6.5).cooldown(150).weight(12).tags("melee")
                .telegraph(0.1, 0.9).advance(0.2, 0.45, 0.25)
                .combo("verdict_swift", 0.8F).combo("verdict_delayed", 0.8F)
                .utility((b, t, c) -> c.targetBlocking ? 1.8F : 1.0F)
                .tick((b, level, target, t) -> {
                    if (t == 2) Vfx.telegraphLine(level, groundAt(level, front(1.0, 0.0)), look(), 6.5, 1.4, 7, P);
                    else if (t == 10) {
                        // Fix the crusher's strike point the moment it commits.
                        strikeAt = groundAt(level, front(3.0, 0.0));
                        // strikeAt is fixed on this windup tick, 3 blocks ahead on the floor, so
                        // the slam lands inside the shown circle even if the boss turns.
                        Vfx.telegraphCircle(level, strikeAt, 2.5, 8, P);
                    }
                })
                .hit((b, level, target, i) -> {
                    // The first hit is the thrust along a 6.5-long line of half-width 0.9, shoving
                    // hurt targets along the facing. It returns before the slam code runs.
                    if (i == 0) {
                        // A straight driving thrust.
                        Vec3 f = look();
                        for (LivingEntity e : inLine(level, front(0.8, 0.0), f, 6.5, 0.9, 3.0))
                            if (hurt(level, e, 18.0F, false, true)) shove(e, f, 0.5, 0.2);
                        Vfx.slashArc(level, chest(), getYRot(), 0.0F, 0.0F, 6.5, P, 50.0F);
                        Vfx.streaks(level, chest(), f.scale(6.0), P, 8);
                        return;
                    }
                    // Falls back to a fresh point 3 ahead when the windup tick that sets strikeAt
                    // never ran.
                    Vec3 at = strikeAt != null ? strikeAt : groundAt(level, front(3.0, 0.0));
                    BossFx.slam(level, this, at, 2.5, 20.0F, 0.8);
                    Vfx.heavyImpact(level, at, P, 0.7);
                })
                .end((b, l, t, i) -> {
                    // feint decides which verdict's when-gate passes. It becomes true only when
                    // the end index is -1, with chance 0.35 plus 0.1 per phase: 0.45 in phase 1,
                    // 0.65 in phase 3. Any other end sets it false.
                    strikeAt = null;
                    // Pick the follow-up: the delayed verdict gets likelier in later phases.
                    feint = i == -1 && random.nextFloat() < 0.35F + 0.1F * phase();
                }));

        // The verdict follow-ups: swift unless the combo chose the delayed feint.
        out.add(BossAction.of("verdict_swift", 1.1, 0.4).phase(1).range(0.0, 7.5).cooldown(20).weight(0)
                .tags("melee aoe guard_break").superArmor().telegraph(0.05, 0.4)
                .advance(0.05, 0.35, 0.25).when((b, t) -> !feint)
                .tick((b, level, target, t) -> {
                    // Both verdicts have weight 0 and are gated on feint, so regalia_combo's
                    // combos are what lead to them. The swift one strikes 3.2 ahead plus up to
                    // 1.75 of advance toward the target.
                    if (t == 1) {
                        strikeAt = lead(level, target, 3.2, 1.75);
                        Vfx.telegraphCircle(level, strikeAt, 3.5, 7, P);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vec3 at = strikeAt != null ? strikeAt : groundAt(level, front(3.2, 0.0));
                    // Radius 3.5, 30 damage, push 1.2 and no extra lift, so the shove's vertical
                    // part is the base 0.3.
                    verdict(level, at, 3.5, 30.0F, 1.2, 0.0);
                    Vfx.heavyImpact(level, at, P, 1.2);
                    Vfx.groundCrack(level, at, 3.5, P);
                    Vfx.slashArc(level, chest(), getYRot(), 0.0F, 90.0F, 4.0, SUN, 120.0F);
                })
                .end((b, l, t, i) -> strikeAt = null));
        out.add(BossAction.of("verdict_delayed", 1.7, 1.0).phase(1).range(0.0, 7.5).cooldown(20).weight(0)
                .tags("melee aoe guard_break").superArmor().telegraph(0.05, 1.0)
                .advance(0.75, 0.95, 0.3).when((b, t) -> feint)
                .tick((b, level, target, t) -> {
                    if (t == 1) {
                        // Reaches further, at 3.8 plus up to 1.5, and shows its 4-radius circle
                        // for 19 ticks. On t of 5, 8, 11 and 14, light gathers at the crook tip.
                        strikeAt = lead(level, target, 3.8, 1.5);
                        Vfx.telegraphCircle(level, strikeAt, 4.0, 19, P);
                    } else if (t >= 5 && t <= 16 && (t - 5) % 3 == 0) {
                        Vfx.gather(level, crookTip(), SUN, 1.6, 6);
                        Vfx.smoke(level, crookTip().add(0.0, -0.6, 0.0), P.smoke(), 3, 0.3, 0.8);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vec3 at = strikeAt != null ? strikeAt : groundAt(level, front(3.8, 0.0));
                    // A heavier hit with a softer shove: 34 damage, push 0.4, lift 0.6, for a
                    // vertical of 0.3 + 0.6 * 0.2 = 0.42 before the launch.
                    verdict(level, at, 4.0, 34.0F, 0.4, 0.6);
                    BossFx.launch(level, this, at, 4.0, 0.6);
                    Vfx.heavyImpact(level, at, P, 1.5);
                    Vfx.groundCrack(level, at, 4.2, P);
                })
                .end((b, l, t, i) -> strikeAt = null));

        // Facing is locked, so the rear cone stays where it was telegraphed. The action is allowed
        // only when the context marks the target behind, or any foe stands in the 80-degree
        // half-angle rear cone within 6.
        out.add(BossAction.of("tail_scourge", 1.2, 0.5).range(0.0, 6.5).cooldown(70).weight(10).tags("melee behind")
                .lockFacing().telegraph(0.05, 0.5)
                .when((b, t) -> ctx().targetBehind || anyoneBehind(6.0))
                .tick((b, level, target, t) -> {
                    if (t == 1) Vfx.telegraphCone(level, position(), getYRot() + 180.0F, 80.0F, 6.0, 9, P);
                })
                .hit((b, level, target, i) -> {
                    for (LivingEntity e : inCone(level, position(), getYRot() + 180.0F, 80.0F, 6.0, 4.0)) {
                        if (hurt(level, e, 22.0F, false, true)) {
                            shove(e, flat(e.position().subtract(position())), 1.6, 0.4);
                            // From phase 2, hurt targets also burn for 3 seconds.
                            if (phase() >= 2) e.igniteForSeconds(3.0F);
                        }
                    }
                    // A big arc behind, low and level
                    Vec3 f = look();
                    Vfx.slashArc(level, position().add(0.0, 1.2, 0.0).subtract(f.scale(1.5)),
                            getYRot() + 180.0F, 0.0F, 0.0F, 5.5, P, 160.0F);
                    Vfx.streaks(level, position().add(0.0, 0.8, 0.0).subtract(f.scale(2.0)), f.scale(-4.0), P, 10);
                }));

        // The utility factors multiply: 1.8 with two or more surrounding foes and 1.5 against a
        // blocker, so 2.7 when both apply.
        out.add(BossAction.of("colossus_stomp", 2.2, 1.3).range(0.0, 6.0).cooldown(170).weight(9)
                .tags("melee aoe guard_break").superArmor().telegraph(0.4, 1.3).combo("obelisk_fissure", 0.25F)
                .utility((b, t, c) -> (c.surroundCount >= 2 ? 1.8F : 1.0F) * (c.targetBlocking ? 1.5F : 1.0F))
                .tick((b, level, target, t) -> {
                    if (t == 8) {
                        // At t 8 the stomp point is fixed 2.2 ahead on the floor, with its 5.5
                        // circle and the charge-up.
                        strikeAt = groundAt(level, front(2.2, 0.0));
                        Vfx.telegraphCircle(level, strikeAt, 5.5, 18, P);
                        Vfx.chargeUp(level, front(1.5, 4.5), P, 18);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vec3 at = strikeAt != null ? strikeAt : groundAt(level, front(2.2, 0.0));
                    // Guards are broken in the same 5.5 radius before the slam runs.
                    for (LivingEntity e : column(level, at, 5.5, 4.0)) guardBreak(level, e);
                    BossFx.slam(level, this, at, 5.5, 38.0F, 1.4);
                    BossFx.launch(level, this, at, 5.5, 0.5);
                    Vfx.heavyImpact(level, at, P, 1.4);
                    Vfx.groundCrack(level, at, 5.5, P);
                    // From phase 2 a radius-9 ground wave follows the slam.
                    if (phase() >= 2) BossFx.wave(level, this, at, 9.0, 10, 12.0F, DUST, 1.0, true);
                })
                .end((b, l, t, i) -> strikeAt = null));
    }

    private void defineMobility(List<BossAction> out) {
        // Utility is 0.2 against a flying target, 1.5 once c.kitingTicks passes 40, and 1.0
        // otherwise.
        out.add(BossAction.of("sphinx_pounce", 1.7, 1.1).range(6.0, 20.0).cooldown(120).weight(10)
                .tags("gap_closer melee").lockFacing().telegraph(0.2, 1.1)
                .combo("sphinx_rake", 0.3F).combo("crook_reap", 0.25F)
                // Rarely against flyers, favoured against kiters.
                .utility((b, t, c) -> c.targetFlying ? 0.2F : (c.kitingTicks > 40 ? 1.5F : 1.0F))
                .tick((b, level, target, t) -> {
                    // Facing tracks the target only before t 10, when the dash direction locks.
                    if (t < 10 && target != null) faceTarget(target, 14.0F);
                    // At t 4 the landing is predicted and telegraphed. The line stops 1.5 short of
                    // the landing and is kept between 1 and 12 long.
                    if (t == 4) {
                        Vec3 land = target != null ? groundUnder(level, predict(target, 18.0))
                                : groundAt(level, front(8.0, 0.0));
                        // Cap the landing to the pounce's reach.
                        double reach = 15.95;
                        // Landings beyond 15.95 horizontal blocks are pulled back along the same
                        // direction to exactly that reach.
                        if (hDist(land) > reach) {
                            Vec3 at = position().add(flat(land.subtract(position())).scale(reach));
                            // The floor search restarts one block above the higher of the boss's
                            // feet and the old landing height, so it finds floor at the capped
                            // spot.
                            land = groundUnder(level, new Vec3(at.x, Math.max(getY(), land.y) + 1.0, at.z));
                        }
                        pounceLand = land;
                        double len = Math.max(1.0, Math.min(hDist(land) - 1.5, 12.0));
                        Vfx.telegraphLine(level, position(), flat(land.subtract(position())), len, 2.6, 18, P);
                        Vfx.telegraphCircle(level, land, 3.8, 18, P);
                    } else if (t == 10 && pounceLand != null) {
                        pounceFrom = position();
                        pounceDir = flat(pounceLand.subtract(position()));
                        // Speed grows with distance and is clamped to 0.35–1.25. At 13.2 blocks,
                        // (13.2 - 2.2) / 11 = 1.0; at 5 blocks it is about 0.25, raised to 0.35;
                        // at 16 it is capped at 1.25.
                        pounceSpeed = Mth.clamp((hDist(pounceLand) - 2.2) / 11.0, 0.35, 1.25);
                        face(yawTo(pounceLand));
                    }
                    // Horizontal velocity is forced on each of the twelve ticks from t 10 to 21,
                    // while vertical velocity is kept, so gravity still acts.
                    if (t >= 10 && t <= 21 && pounceDir != null)
                        setDeltaMovement(pounceDir.x * pounceSpeed, getDeltaMovement().y, pounceDir.z * pounceSpeed);
                    // The trail is drawn once, from the saved start to wherever the dash ended.
                    if (t == 21)
                        Vfx.dashTrail(level, pounceFrom.add(0.0, 1.5, 0.0), position().add(0.0, 1.5, 0.0), P);
                })
                .hit((b, level, target, i) -> {
                    BossFx.slam(level, this, position().add(look().scale(1.5)), 3.8, 26.0F, 1.0);
                    Vfx.heavyImpact(level, position(), P, 1.1);
                    Vfx.claw(level, front(1.5, 1.2), getYRot(), 20.0F, 3.5, P);
                })
                .end((b, l, t, i) -> {
                    // Cleared on every end, so a later pounce never dashes with a stale direction.
                    pounceDir = null;
                    pounceLand = null;
                }));

        // Burrow under the target and erupt; immune to damage while underground.
        out.add(BossAction.of("tomb_burrow", 2.2, 0.6, 1.5).phase(1).range(5.0, 32.0).cooldown(280).weight(8)
                .tags("mobility gap_closer").superArmor().telegraph(0.6, 1.5).combo("crook_reap", 0.45F)
                .combo("tail_scourge", 0.3F)
                .utility((b, t, c) -> (!c.targetUnreachable && losBlockedTicks <= 60) ? (c.kitingTicks > 60 ? 1.5F : (c.dist < 9.0 ? 0.3F : 1.0F)) : 3.0F)
                .start((b, level, target, i) -> {
                    // Utility is 3.0 when the target is unreachable or the sun disc has lost sight
                    // of it for over 60 ticks. Otherwise it is 1.5 against long kiting, 0.3 within
                    // 9 blocks, and 1.0 else.
                    Vfx.vortex(level, position(), 2.5, 3.0, P, 14);
                    Vfx.groundCrack(level, position(), 3.0, P);
                })
                .tick((b, level, target, t) -> {
                    // The tells run only while burrowed, on t of 13, 16, 19, 22, 25 and 28, at the
                    // burrow point.
                    if (burrowed && burrowAt != null && t > 12 && t < 30 && t % 3 == 1) {
                        Vfx.debris(level, burrowAt.add(0.0, 0.2, 0.0), Vfx.Debris.ASH, SAND_COLOR, 8, 0.3);
                        Vfx.smoke(level, burrowAt, P.smoke(), 4, 1.4, 1.2);
                        Vfx.shake(level, burrowAt, 8.0, 0.3, 3);
                    }
                })
                .hit((b, level, target, i) -> {
                    // The first hit submerges the boss: it becomes immune, blinks to the floor
                    // under the target's predicted spot, and records that spot as the eruption
                    // point.
                    if (i == 0) {
                        burrowed = true;
                        Vec3 to = target != null ? groundUnder(level, predict(target, 18.0)) : position();
                        blinkTo(to);
                        burrowAt = position();
                        Vfx.telegraphCircle(level, burrowAt, 3.0, 18, P);
                    } else {
                        // The second hit ends immunity before the eruption deals 30 in a column of
                        // radius 3 and height 7, with an upward push of 1.1.
                        burrowed = false;
                        Vec3 at = burrowAt != null ? burrowAt : position();
                        for (LivingEntity e : column(level, at, 3.0, 7.0)) {
                            if (hurt(level, e, 30.0F, false, true)) {
                                e.push(0.0, 1.1, 0.0);
                                e.syncVelocity = true;
                            }
                        }
                        Vfx.pillar(level, at, P, 7.0, 1.6);
                        Vfx.heavyImpact(level, at, P, 1.2);
                    }
                })
                .end((b, l, t, i) -> {
                    // Clearing here means an interrupted burrow cannot leave the boss immune.
                    // onPhaseChange and die also clear the flag.
                    burrowed = false;
                    burrowAt = null;
                }));

        // Wing buffet: close-range cone that slams airborne targets down and shoves grounded ones away.
        out.add(BossAction.of("wing_buffet", 1.4, 0.65).phase(2).range(0.0, 9.0).cooldown(160).weight(9)
                .tags("aoe anti_air").telegraph(0.2, 0.65)
                .combo("sandspear_volley", 0.45F).combo("sphinx_pounce", 0.3F)
                .utility((b, t, c) -> (c.surroundCount >= 2 ? 1.8F : 1.0F) * (c.dist < 3.5 ? 1.4F : 1.0F))
                .tick((b, level, target, t) -> {
                    // A phase-2 wing buffet. Utility is 1.8 with two or more surrounding foes and
                    // 1.4 within 3.5 blocks, and the two multiply.
                    if (t == 4) Vfx.telegraphCone(level, position(), getYRot(), 60.0F, 9.0, 9, P);
                })
                .hit((b, level, target, i) -> {
                    Vec3 f = look();
                    for (LivingEntity e : inCone(level, position(), getYRot(), 60.0F, 9.0, 6.0)) {
                        // A target counts as airborne only when off the ground and more than 1.5
                        // above it, so small hops count as grounded.
                        boolean air = !e.onGround() && BossContext.heightAboveGround(level, e) > 1.5;
                        // Knockback and blindness apply whether or not the damage landed; only the
                        // airborne slowness depends on it.
                        boolean landed = hurt(level, e, 14.0F, false, true);
                        Vec3 away = flat(e.position().subtract(position()));
                        // Airborne targets are driven down; grounded ones are pushed away.
                        if (air) {
                            // Airborne velocity is overwritten with a 1.2 downward drive and a
                            // reduced outward drift. Grounded targets get an added outward push of
                            // 2.0 with a 0.3 lift.
                            e.setDeltaMovement(away.x * 0.4, -1.2, away.z * 0.4);
                            if (landed) e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 1), this);
                        } else e.push(away.x * 2.0, 0.3, away.z * 2.0);
                        e.syncVelocity = true;
                        e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0), this);
                    }
                    // One sand sweep per wing
                    Vfx.streaks(level, chest().add(right(2.0)), f.scale(6.0), P, 16);
                    Vfx.streaks(level, chest().add(right(-2.0)), f.scale(6.0), P, 16);
                    Vfx.smoke(level, front(4.0, 1.0), P.smoke(), 14, 3.0, 2.2);
                    Vfx.debris(level, front(2.0, 2.5), Vfx.Debris.FEATHER, 0xF0C660, 14, 0.4);
                }));
    }

    private void defineRanged(List<BossAction> out) {
        // Three spears, one per hit. Utility is 1.6 when c.kitingTicks is over 40, 1.3 beyond 12
        // blocks, and 1.0 otherwise.
        out.add(BossAction.of("sandspear_volley", 1.5, 0.55, 0.8, 1.05).range(5.0, 32.0).cooldown(90).weight(10)
                .tags("ranged").telegraph(0.1, 1.05).utility((b, t, c) -> c.kitingTicks > 40 ? 1.6F : (c.dist > 12.0 ? 1.3F : 1.0F))
                .tick((b, level, target, t) -> {
                    if (t == 2) Vfx.chargeUp(level, flailTip(), P, 9);
                })
                .hit((b, level, target, i) -> {
                    if (target == null) return;
                    Vec3 from = flailTip();
                    double dist = from.distanceTo(target.position());
                    // The lead time is the distance divided by 1.3, the bolt speed sandspear sets.
                    // The aim rises to 60% of the target's height.
                    Vec3 aim = predict(target, dist / 1.3).add(0.0, target.getBbHeight() * 0.6, 0.0);
                    // The horizontal aim direction turned a quarter turn (pi/2 radians). The
                    // spread and the twin spears step along this axis.
                    Vec3 side = flat(aim.subtract(from)).yRot(1.5707964F);
                    // First spear at the aim point, the next two to either side.
                    Vec3 a = i == 0 ? aim : aim.add(side.scale(i == 1 ? 2.2 : -2.2));
                    // From phase 2 each spear becomes a pair 1.1 to either side, so the third hit
                    // fires at -1.1 and -3.3 from the aim.
                    if (phase() >= 2) {
                        // Twin spears from phase 2
                        sandspear(level, from, a.add(side.scale(1.1)));
                        sandspear(level, from, a.add(side.scale(-1.1)));
                    } else sandspear(level, from, a);
                    Vfx.flare(level, from, P.glow(), 1.6, 6);
                }));

        // Utility is 0.3 once sight has been blocked for over 40 ticks, 1.5 against a healing or
        // aiming target, and 1.0 otherwise.
        out.add(BossAction.of("soul_curse", 1.6, 0.9).range(0.0, 26.0).cooldown(180).weight(8)
                .tags("ranged punish").telegraph(0.3, 0.9)
                // Favoured against healing or aiming targets, rare while sight is blocked.
                .utility((b, t, c) -> losBlockedTicks > 40 ? 0.3F
                        : (c.targetHealing || c.targetAiming) ? 1.5F : 1.0F)
                .tick((b, level, target, t) -> {
                    if (t == 6) {
                        // At t 6 the victim is chosen, preferring anyone using an item within 26
                        // blocks. A rune circle and a mark show who it is.
                        LivingEntity v = punishTarget(target, 26.0);
                        curseVictim = v;
                        if (v != null) {
                            Vfx.runeCircle(level, groundAt(level, v.position()), 1.6, SOUL, 12, 0.08F, Vfx.Rune.GLYPH);
                            // Mark the victim so everyone sees who is cursed.
                            BossFx.markTarget(level, this, v, 12);
                        }
                        Vfx.gather(level, crookTip(), SOUL, 1.8, 8);
                    }
                })
                .hit((b, level, target, i) -> {
                    // The chosen victim is used only if still alive within 30 blocks; otherwise
                    // the current target is used. The field is cleared before curse runs.
                    LivingEntity v = alive(curseVictim, 30.0) ? curseVictim : target;
                    curseVictim = null;
                    if (v != null) curse(level, v);
                })
                .end((b, l, t, i) -> curseVictim = null));

        // Utility is 2.5 against a healing or aiming target and 0.5 otherwise.
        out.add(BossAction.of("uraeus_spit", 0.9, 0.4).range(4.0, 28.0).cooldown(100).weight(5)
                .tags("ranged punish").telegraph(0.05, 0.4).utility((b, t, c) -> (c.targetHealing || c.targetAiming) ? 2.5F : 0.5F)
                .tick((b, level, target, t) -> {
                    if (t == 1) {
                        // At t 1 the victim is chosen within 28 blocks. The telegraph line is at
                        // least 2 long.
                        LivingEntity v = punishTarget(target, 28.0);
                        spitVictim = v;
                        Vfx.glint(level, uraeusPos(), 0xFF7A40, 1.2);
                        if (v != null) Vfx.telegraphLine(level, position(), flat(v.position().subtract(position())),
                                Math.max(2.0, hDist(v.position())), 0.8, 7, SUN);
                    }
                })
                .hit((b, level, target, i) -> {
                    LivingEntity v = alive(spitVictim, 32.0) ? spitVictim : target;
                    spitVictim = null;
                    if (v == null) return;
                    Vec3 from = uraeusPos();
                    double dist = from.distanceTo(v.getEyePosition());
                    // The lead time is the distance over 2.4, the spit speed set on the next line.
                    Vec3 aim = predict(v, dist / 2.4).add(0.0, v.getBbHeight() * 0.6, 0.0);
                    Vec3 vel = aim.subtract(from).normalize().scale(2.4);
                    spit(level, from, vel);
                    // A fan of three when the victim is using an item (eating, drinking, drawing a bow).
                    if (usingItem(v)) {
                        // The side spits turn the velocity 0.14 radians each way about the
                        // vertical axis.
                        spit(level, from, vel.yRot(0.14F));
                        spit(level, from, vel.yRot(-0.14F));
                    }
                    Vfx.flare(level, from, SUN.glow(), 1.2, 5);
                })
                .end((b, l, t, i) -> spitVictim = null));

        // Utility is 1.0 while neither kiting nor blocked sight has passed 40 ticks, and 1.5
        // otherwise.
        out.add(BossAction.of("obelisk_fissure", 1.8, 0.9).range(3.0, 22.0).cooldown(130).weight(10)
                .tags("ranged aoe").telegraph(0.3, 0.9).utility((b, t, c) -> c.kitingTicks <= 40 && losBlockedTicks <= 40 ? 1.0F : 1.5F)
                .tick((b, level, target, t) -> {
                    if (t == 6) {
                        // The fan centres on the target's predicted spot, flattened to a
                        // horizontal unit direction. Without a target it centres on the facing.
                        Vec3 base = target != null ? flat(predict(target, 12.0).subtract(position())) : look();
                        // Three lanes by default, five from phase 2.
                        float[] fan = phase() >= 2 ? new float[]{-28.0F, -14.0F, 0.0F, 14.0F, 28.0F}
                                                   : new float[]{-14.0F, 0.0F, 14.0F};
                        // Shared origin 2 blocks ahead. The lanes list is rebuilt, so the hit sees
                        // only this cast's fan.
                        laneFrom = groundAt(level, front(2.0, 0.0));
                        lanes.clear();
                        for (float a : fan) {
                            // Each lane is the base direction rotated by its fan angle, converted
                            // to radians.
                            Vec3 d = base.yRot(a * Mth.DEG_TO_RAD);
                            lanes.add(d);
                            Vfx.telegraphLine(level, laneFrom, d, 16.0, 1.6, 12, P);
                        }
                    }
                })
                .hit((b, level, target, i) -> {
                    Vec3 o = laneFrom != null ? laneFrom : position();
                    // One hit set shared by every lane and every delayed spike of this cast, so
                    // overlapping lanes damage an entity once.
                    Set<Integer> hit = new HashSet<>();
                    // Each lane gets 10 spikes spaced 1.6 apart, starting 0.8 out; the last stands
                    // at 0.8 + 9 * 1.6 = 15.2. copyOf takes a snapshot of the lanes.
                    for (Vec3 d : List.copyOf(lanes)) for (int k = 0; k < 10; k++) {
                        Vec3 p = o.add(d.scale(0.8 + k * 1.6));
                        // Spikes take laneFrom's height, and obelisk searches for the floor from 2
                        // above it.
                        Vec3 spot = new Vec3(p.x, o.y, p.z);
                        // Only the sixth spike of each lane plays the sound. Later spikes are
                        // delayed 2 ticks per step, so the tenth comes 18 ticks after the first.
                        boolean sound = k == 5;
                        if (k == 0) obelisk(level, spot, hit, sound);
                        else schedule(k * 2, () -> obelisk(level, spot, hit, sound));
                    }
                }));

        // Utility is 0 once the pit cap is reached, 1.4 against kiting, and 1.0 otherwise.
        out.add(BossAction.of("quicksand_maw", 1.9, 1.0).phase(1).range(0.0, 24.0).cooldown(240).weight(8)
                .tags("ranged aoe").telegraph(0.4, 1.0).utility((b, t, c) -> pits.size() >= maxPits() ? 0.0F : (c.kitingTicks > 40 ? 1.4F : 1.0F))
                .tick((b, level, target, t) -> {
                    if (t == 8) {
                        strikeAt = target != null ? groundUnder(level, predict(target, 12.0))
                                : groundAt(level, front(5.0, 0.0));
                        Vfx.telegraphCircle(level, strikeAt, 3.5, 12, P);
                    }
                })
                .hit((b, level, target, i) -> {
                    // The loop above the add drops the oldest pits first, so the new one never
                    // pushes the count past maxPits.
                    Vec3 c = strikeAt != null ? strikeAt : groundAt(level, front(5.0, 0.0));
                    while (pits.size() >= maxPits()) pits.remove(0);
                    pits.add(new Pit(c));
                    Vfx.vortex(level, c, 3.5, 1.2, P, 160);
                    Vfx.groundCrack(level, c, 3.5, P);
                    Vfx.shockwave(level, c, P, 3.5);
                })
                .end((b, l, t, i) -> strikeAt = null));

        // A phase-2 sweeping beam. Utility is 1.5 beyond 8 blocks, else 0.8, times 1.3 with two or
        // more surrounding foes.
        out.add(BossAction.of("ra_sunbeam", 3.4, 1.3, 1.6, 1.9, 2.2, 2.5).phase(2).range(4.0, 26.0).cooldown(260).weight(8)
                .tags("ranged").superArmor().lockFacing().telegraph(0.45, 2.5)
                .utility((b, t, c) -> (c.dist > 8.0 ? 1.5F : 0.8F) * (c.surroundCount >= 2 ? 1.3F : 1.0F))
                .start((b, level, target, i) -> {
                    float sign = random.nextBoolean() ? 1.0F : -1.0F;
                    // Sweep 55 degrees to either side of the target's predicted bearing, in a random direction.
                    beamCenter = target != null ? yawTo(predict(target, 10.0)) : getYRot();
                    // The sweep spans 110 degrees across the predicted bearing, and sign picks the
                    // end it starts from. With centre 0 and sign -1 it runs from 55 to -55.
                    beamYaw0 = beamCenter - 55.0F * sign;
                    beamYaw1 = beamCenter + 55.0F * sign;
                    beamPitch = 0.0F;
                    beamWindow = -1;
                    beamHit.clear();
                })
                .tick((b, level, target, t) -> {
                    // Telegraph the fan and charge the sun disc, then turn to the sweep start
                    if (t == 9) {
                        Vfx.telegraphCone(level, position(), beamCenter, 55.0F, 24.0, 17, SUN);
                        Vfx.chargeUp(level, sunDisc(), SUN, 17);
                    }
                    // From t 9 to 25 the boss turns toward the sweep start by at most 9 degrees
                    // per tick, then snaps to it at t 26.
                    if (t >= 9 && t <= 25) face(Mth.approachDegrees(getYRot(), beamYaw0, 9.0F));
                    if (t == 26) {
                        face(beamYaw0);
                        // The pitch aims from the blade to 60% of the target's height, is clamped
                        // to 15 degrees either way, and holds for the whole sweep.
                        beamPitch = target != null
                                ? Mth.clamp(pitchTo(crookBlade(), target.position().add(0.0, target.getBbHeight() * 0.6, 0.0)),
                                -15.0F, 15.0F) : 0.0F;
                    }
                    // These ticks are the range sunbeam's fraction expects: t 26 maps to the start
                    // yaw and t 50 to the end.
                    if (t >= 26 && t <= 50) sunbeam(level, t);
                })
                .end((b, l, t, i) -> {
                    // Reset so the next cast opens a fresh window.
                    beamWindow = -1;
                    beamHit.clear();
                }));

        // Solar pillars: a cluster around the target, and from phase 2 a second
        // wave aimed at the other engaged players.
        out.add(BossAction.of("solar_pillars", 2.2, 1.3, 1.8).phase(1).range(0.0, 32.0).cooldown(220).weight(9)
                .tags("ranged aoe anti_air").telegraph(0.5, 1.8)
                .utility((b, t, c) -> c.targetUnreachable ? 2.0F : 1.0F)
                .tick((b, level, target, t) -> {
                    // At t 10 the first wave is the predicted target spot plus three random points
                    // 1.5 to 5 blocks from it.
                    if (t == 10) {
                        waveA.clear();
                        waveB.clear();
                        Vec3 a = target != null ? groundUnder(level, predict(target, 16.0))
                                : groundAt(level, front(6.0, 0.0));
                        waveA.add(a);
                        for (int k = 0; k < 3; k++) waveA.add(near(level, a, 1.5, 5.0));
                        for (Vec3 p : waveA) Vfx.telegraphCircle(level, p, 1.8, 16, SUN);
                        // Phase 2 adds a second wave on up to three other engaged players within
                        // 32 blocks (1024 is 32 squared). Random points 3 to 7 blocks from the
                        // target fill any gap.
                        if (phase() >= 2) {
                            for (ServerPlayer p : engaged())
                                if (p != target && waveB.size() < 3 && p.distanceToSqr(this) < 1024) waveB.add(groundUnder(level, predict(p, 26.0)));
                            Vec3 c = target != null ? target.position() : position();
                            while (waveB.size() < 3) waveB.add(near(level, c, 3.0, 7.0));
                            for (Vec3 p : waveB) Vfx.telegraphCircle(level, p, 1.8, 26, SUN);
                        }
                    }
                })
                .hit((b, level, target, i) -> {
                    // Before phase 2, waveB stays empty after the t-10 clear, so the second hit
                    // only flares.
                    if (i == 1 && waveB.isEmpty()) {
                        // No second wave before phase 2: just a flare
                        Vfx.flare(level, flailTip(), SUN.glow(), 1.6, 6);
                        return;
                    }
                    // The first hit fires waveA and the second fires waveB. copyOf iterates a
                    // snapshot of the list.
                    for (Vec3 p : List.copyOf(i == 0 ? waveA : waveB)) sunColumn(level, p);
                }));
    }

    private void defineSummons(List<BossAction> out) {
        // Summons are capped: 10 scarabs, 3 guardians.
        out.add(BossAction.of("scarab_tide", 2.0, 1.1).range(0.0, 32.0).cooldown(380).weight(6).tags("summon")
                .anyTarget().utility((b, t, c) -> scarabCount >= 10 ? 0.0F : 1.0F)
                .tick((b, level, target, t) -> {
                    // Utility is 0 once the census holds 10 scarabs. Light gathers on t of 4, 7,
                    // 10, 13 and 16.
                    if (t >= 4 && t <= 16 && t % 3 == 1) {
                        Vfx.gather(level, flailTip(), P, 2.2, 7);
                    }
                    if (t == 12) {
                        strikeAt = groundAt(level, front(1.5, 0.0));
                        Vfx.telegraphCircle(level, strikeAt, 3.0, 10, P);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vec3 at = strikeAt != null ? strikeAt : groundAt(level, front(1.5, 0.0));
                    Vfx.shockwave(level, at, P, 4.5);
                    Vfx.groundCrack(level, at, 3.0, P);
                    BossFx.slam(level, this, at, 3.0, 4.0F, 0.6);
                    // Asks for 4 + 2 per phase, capped by a live recount against 10. In phase 3
                    // that is 10 minus the scarabs already alive.
                    summon(level, "scarab", Math.min(4 + 2 * phase(), 10 - count(level, "scarab")), 6.0);
                })
                .end((b, l, t, i) -> strikeAt = null));

        out.add(BossAction.of("tomb_legion", 2.6, 1.5).phase(1).range(0.0, 32.0).cooldown(640).weight(6).tags("summon")
                .anyTarget().superArmor().utility((b, t, c) -> guardianCount >= 3 ? 0.0F : 1.0F)
                .tick((b, level, target, t) -> {
                    if (t == 6) Vfx.runeCircle(level, position(), 7.0, P, 24, 0.04F, Vfx.Rune.GLYPH);
                })
                .hit((b, level, target, i) -> {
                    // Summons two guardians, or three from phase 3, never past three alive by a
                    // live recount.
                    summon(level, "tomb_guardian", Math.min(phase() >= 3 ? 3 : 2, 3 - count(level, "tomb_guardian")), 7.0);
                    Vfx.heavyImpact(level, groundAt(level, front(2.0, 0.0)), P, 0.9);
                }));

        // Utility is 0 while any shield remains, 1.2 below 90% health, and 0.5 otherwise.
        out.add(BossAction.of("ankh_ward", 1.8, 0.9).range(0.0, 40.0).cooldown(600).weight(6).tags("defensive")
                .anyTarget().utility((b, t, c) -> shield() > 0.0F ? 0.0F : (getHealth() / getMaxHealth() < 0.9F ? 1.2F : 0.5F))
                .tick((b, level, target, t) -> {
                    if (t == 2) Vfx.runeCircle(level, position(), 3.5, SUN, 20, 0.05F, Vfx.Rune.SOLAR);
                })
                .hit((b, level, target, i) -> {
                    // A shield of 12% of max health, or 16% from phase 3, given 200 as its
                    // duration, the same length ankhTicks gets.
                    shield(getMaxHealth() * (phase() >= 3 ? 0.16F : 0.12F), 200);
                    Vfx.ward(level, position(), 3.2, SUN, 200);
                    // While the ward stands it pulses; if it lasts it heals.
                    ankhTicks = 200;
                }));
    }

    private void defineUltimates(List<BossAction> out) {
        // ===== Ultimates =====

        // Wrath of Ra: a solar blast; only the shade points or cover protect.
        out.add(BossAction.of("wrath_of_ra", 4.6, 2.6, 3.4).phase(2).range(0.0, 40.0).cooldown(1000).weight(6)
                .tags("aoe ultimate").anyTarget().superArmor().telegraph(0.4, 2.6)
                .utility((b, t, c) -> c.engagedPlayers >= 2 ? 1.4F : 1.0F)
                .tick((b, level, target, t) -> {
                    // At t 8 the shade points are rolled and warded for 44 ticks. Only these spots
                    // and cover protect from the blast.
                    if (t == 8) {
                        Vfx.chargeUp(level, sunDisc(), SUN, 44);
                        Vfx.runeCircle(level, position(), 14.0, SUN, 60, 0.03F, Vfx.Rune.SOLAR);
                        Vfx.telegraphCircle(level, position(), 14.0, 44, SUN);
                        shade = shadePoints(level);
                        for (Vec3 s : shade) Vfx.ward(level, s, 2.2, SOUL, 44);
                    }
                })
                .hit((b, level, target, i) -> {
                    Vec3 at = position();
                    // The second hit is only a radius-16 ground wave; the blast is the first hit.
                    if (i == 1) {
                        // The second beat: a ground wave to jump.
                        BossFx.wave(level, this, at, 16.0, 14, 22.0F, DUST, 1.2, true);
                        return;
                    }
                    Vfx.nova(level, at, SUN, 14.0);
                    Vfx.impactFrame(level, at, 32.0, 0xFFF4C0, 0.8F);
                    Vfx.heavyImpact(level, at, SUN, 2.5);
                    Vec3 sun = sunDisc();
                    for (LivingEntity e : column(level, at, 14.0, 6.0)) {
                        // Foes in the radius-14 column take 55 and burn for 6 seconds, unless they
                        // stand in shade or the sun disc cannot see their eyes.
                        if (!inShade(e) && sees(level, sun, e)) {
                            if (hurt(level, e, 55.0F, false, true)) e.igniteForSeconds(6.0F);
                        } else Vfx.glint(level, e.getEyePosition(), SOUL.glow(), 0.8);
                    }
                })
                .end((b, l, t, i) -> shade = new Vec3[0]));

        // Sunfall: meteor waves aimed at the engaged players plus one random point near the boss.
        out.add(BossAction.of("sunfall", 5.0, 1.5, 2.0, 2.5, 3.0, 3.5, 4.0).phase(3).range(0.0, 40.0).cooldown(720).weight(7)
                .tags("ranged aoe ultimate").anyTarget().superArmor().telegraph(0.5, 4.0)
                .tick((b, level, target, t) -> {
                    // A wave every 10 ticks.
                    if (t >= 14 && t <= 64 && (t - 14) % 10 == 0) {
                        // Six waves, at t of 14, 24, 34, 44, 54 and 64.
                        List<Vec3> pts = new ArrayList<>();
                        // Up to four engaged players within 40 blocks (1600 is 40 squared), or the
                        // target if none qualify, plus one random point 4 to 12 blocks from the
                        // boss: at most five meteors a wave.
                        for (ServerPlayer p : engaged())
                            if (pts.size() < 4 && p.distanceToSqr(this) < 1600) pts.add(groundUnder(level, predict(p, 16.0)));
                        if (pts.isEmpty() && target != null) pts.add(groundUnder(level, predict(target, 16.0)));
                        pts.add(near(level, position(), 4.0, 12.0));
                        for (Vec3 pt : pts) {
                            Vfx.telegraphCircle(level, pt, 2.6, 16, SUN);
                            // The meteor starts below the ceiling, slightly off to the side.
                            double h = ceilingAbove(level, pt, 14);
                            // Each meteor starts 2 blocks sideways at a random angle and at least
                            // 2 up, 0.6 under the open height found up to 14. It lands 16 ticks
                            // later through tickMeteors, even if the action is cut short.
                            double a = random.nextDouble() * Math.PI * 2;
                            meteors.add(new Meteor(pt.add(Math.cos(a) * 2.0, Math.max(2.0, h - 0.6), Math.sin(a) * 2.0),
                                    pt, tickCount + 16, 16));
                        }
                    }
                })
                .hit((b, level, target, i) -> Vfx.flare(level, crookTip(), SUN.glow(), 1.6, 5)));

        // Eclipse: the desperation finisher - four sweeping rays, then a burst
        // everywhere but the center; breaking the ward halves the burst.
        out.add(BossAction.of("eclipse", 8.0, 2.0, 3.0, 4.0, 5.0, 6.8).phase(3).range(0.0, 60.0).cooldown(99999).weight(0)
                .tags("aoe ultimate").anyTarget().superArmor().lockFacing().telegraph(5.2, 6.8)
                .start((b, level, target, i) -> {
                    // The synced flag switches the aspect look. Breaking the 15% shield during the
                    // cast halves the burst and staggers the boss at the end.
                    entityData.set(ECLIPSED, true);
                    shield(getMaxHealth() * 0.15F, 160);
                    eclipseWardBroken = false;
                    // Random ray offset from 0 to 90 degrees, plus a random sweep sign.
                    eclipseOffset = random.nextFloat() * 90.0F;
                    eclipseSign = random.nextBoolean() ? 1 : -1;
                    // Darkness for 200 ticks on every engaged player.
                    for (ServerPlayer p : engaged()) p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 0), this);
                    Vfx.radialFlash(level, position(), 40.0, 0x1A0C04, 0.6F);
                    Vfx.runeCircle(level, position(), 18.0, ECLIPSE, 160, -0.03F, Vfx.Rune.SOLAR);
                })
                .tick((b, level, target, t) -> eclipseTick(level, t))
                .hit((b, level, target, i) -> {
                    Vec3 c = position();
                    // Hits with i of 0 to 3 are flashes and shakes only; the burst is the hit with
                    // i 4.
                    if (i < 4) {
                        Vfx.flash(level, c, 24.0, 0xFF7A1A, 0.25F);
                        Vfx.shake(level, c, 24.0, 0.4, 6);
                        return;
                    }
                    Vfx.nova(level, c, ECLIPSE, 18.0);
                    Vfx.impactFrame(level, c, 40.0, 0xFFF0C0, 1.0F);
                    Vfx.heavyImpact(level, c, ECLIPSE, 3.0);
                    // The burst deals 70, or 35 if the ward broke. Foes within 3.5 horizontal
                    // blocks are skipped entirely, and all others are shoved outward even when the
                    // damage fails.
                    float base = eclipseWardBroken ? 35.0F : 70.0F;
                    for (LivingEntity e : column(level, c, 18.0, 8.0)) {
                        if (hDist(e.position()) <= 3.5) continue; // the center is safe
                        if (hurt(level, e, base, false, true)) e.igniteForSeconds(8.0F);
                        shove(e, flat(e.position().subtract(c)), 1.8, 0.5);
                    }
                })
                .end((b, l, t, i) -> {
                    // The flag clears on every end. The stagger needs an end index of -1 and a
                    // broken ward; extinguished then blocks the guardian buff for 100 ticks.
                    entityData.set(ECLIPSED, false);
                    // Breaking the ward during the cast leaves him extinguished and staggered.
                    if (i == -1 && eclipseWardBroken) {
                        extinguished = 100;
                        buff(100, 1.5F, 1.0F);
                        BossFx.staggerBurst(l, this);
                    }
                }));
    }

    // =================================================================
    // Strike helpers
    // =================================================================

    /** Cone swing in front of the boss: damages, shoves and returns who was hit. */
    private List<LivingEntity> cleave(ServerLevel level, double reach, float halfAngle, float yawOffset,
                                      float base, double push) {
        // Only targets actually hurt are returned, so callers add debuffs only where hits landed.
        // The cone reaches 4.5 above the boss.
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : inCone(level, position(), getYRot() + yawOffset, halfAngle, reach, 4.5)) {
            if (hurt(level, e, base, false, true)) {
                // Lift grows with push: a push of 0.6 gives 0.25 + 0.09 = 0.34.
                shove(e, flat(e.position().subtract(position())), push, 0.25 + push * 0.15);
                Vfx.impact(level, e.position().add(0.0, e.getBbHeight() * 0.5, 0.0), P, 0.7);
                out.add(e);
            }
        }
        return out;
    }

    /** Column finisher: guard break plus damage. */
    private void verdict(ServerLevel level, Vec3 at, double radius, float base, double push, double up) {
        // The column is 4 high. Each victim's guard breaks before its damage, and only damaged
        // victims are shoved.
        for (LivingEntity e : column(level, at, radius, 4.0)) {
            guardBreak(level, e);
            if (hurt(level, e, base, false, true))
                shove(e, flat(e.position().subtract(at)), push, 0.3 + up * 0.2);
        }
    }

    /** Strike point ahead of the boss, advanced toward the target up to maxAdvance. */
    private Vec3 lead(ServerLevel level, @Nullable LivingEntity target, double reach, double maxAdvance) {
        Vec3 dir = look();
        double adv = maxAdvance;
        if (target != null) {
            dir = flat(target.position().subtract(position()));
            // The advance is the gap between the bounding boxes minus 0.6, clamped to [0,
            // maxAdvance]. For boss width 2.4 and a 0.6-wide player 3.0 away: 3.0 - (1.2 + 0.3 +
            // 0.6) = 0.9.
            adv = Mth.clamp(hDist(target.position()) - (getBbWidth() * 0.5 + target.getBbWidth() * 0.5 + 0.6),
                    0.0, maxAdvance);
        }
        // Without a target, the point is placed at reach plus the full maxAdvance along the
        // facing.
        return groundAt(level, position().add(dir.scale(reach + adv)));
    }

    // ---- projectile helpers -------------------------------------------------

    private void sandspear(ServerLevel level, Vec3 from, Vec3 aim) {
        // Bolt speed 1.3, 12 scaled damage, a 1.2 splash and 40 ticks of slowness.
        BossBolt.shoot(level, this, BossBolt.Style.SAND, from, aim.subtract(from).normalize().scale(1.3), dmg(12.0F))
                .aoe(1.2).effect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0));
    }

    private void spit(ServerLevel level, Vec3 from, Vec3 velocity) {
        // Poison II for 80 ticks. The velocity is passed in, so the fan can rotate it.
        BossBolt.shoot(level, this, BossBolt.Style.STAR, from, velocity, dmg(14.0F)).aoe(0.8)
                .effect(new MobEffectInstance(MobEffects.POISON, 80, 1));
    }

    private void curse(ServerLevel level, LivingEntity v) {
        Vec3 from = crookTip();
        Vec3 eye = v.getEyePosition();
        // Terrain between the crook tip and the eyes stops the curse with visuals only. Fluids are
        // ignored.
        BlockHitResult r = level.clip(new ClipContext(from, eye,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (r.getType() != HitResult.Type.MISS) {
            // Blocked by terrain: the beam stops at the wall and does nothing.
            Vfx.beam(level, from, r.getLocation(), SOUL, 0.6, 6);
            Vfx.impact(level, r.getLocation(), SOUL, 0.6);
            return;
        }
        Vfx.beam(level, from, eye, SOUL, 0.6, 6);
        Vfx.flare(level, eye, SOUL.glow(), 2.8, 10);
        // Interrupting an item in use adds damage.
        float base = 16.0F;
        // Interrupting an item raises the base from 16 to 24. hurt then deals magic damage with
        // invulnerability frames cleared.
        if (v.isUsingItem()) { v.stopUsingItem(); base += 8.0F; }
        if (hurt(level, v, base, true, true)) {
            v.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1), this);
            v.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0), this);
        }
        // The chain starts with the beam's two ends. The size check at 4 allows at most two extra
        // players, each within 8 blocks (64 is 8 squared) and visible from the victim's eyes.
        if (phase() >= 1) {
            // Chain to up to two more players within 8 blocks of the victim and in its sight.
            List<Vec3> points = new ArrayList<>();
            points.add(from);
            points.add(eye);
            for (ServerPlayer p : engaged()) {
                if (points.size() >= 4) break;
                if (p != v && p.distanceToSqr(v) <= 64.0 && sees(level, eye, p)) {
                    points.add(p.getEyePosition());
                    if (hurt(level, p, 10.0F, true, true)) p.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0), this);
                }
            }
            if (points.size() > 2) Vfx.chainLightning(level, points, SOUL);
        }
    }

    /** One fissure spike; each entity is hit at most once per cast. */
    private void obelisk(ServerLevel level, Vec3 p, Set<Integer> hit, boolean sound) {
        // The floor search starts 2 above the spike point and drops up to 5 cells. No floor means
        // no spike.
        Vec3 g = floorBelow(level, p.add(0.0, 2.0, 0.0), 5);
        if (g == null) return;
        Vfx.pillar(level, g, P, 2.5, 0.8);
        Vfx.shards(level, g, P.core(), 5, 0.45);
        if (sound) BossSounds.play(level, g, "boss.sekhmar.obelisk_fissure.hit", 1.2F, 1.1F);
        for (LivingEntity e : column(level, g, 1.1, 3.0)) {
            // hit.add runs first and returns false for a repeat id, so anything already struck by
            // a spike of this cast is skipped.
            if (hit.add(e.getId()) && hurt(level, e, 18.0F, false, true)) {
                e.push(0.0, 0.7, 0.0);
                e.syncVelocity = true;
            }
        }
    }

    // ---- beam machinery -----------------------------------------------------

    private void sunbeam(ServerLevel level, int t) {
        // frac runs from 0 to 1 over t 26 to 50; at t 38 it is 0.5, the middle of the sweep.
        float frac = (t - 26) / 24.0F;
        float yaw = Mth.lerp(frac, beamYaw0, beamYaw1);
        face(yaw);
        Vec3 from = crookBlade();
        Vec3 dir = Vec3.directionFromRotation(beamPitch, yaw);
        // The 24-block ray is cut at the first solid block, so walls stop both the beam and its
        // hits.
        Vec3 end = clipEnd(level, from, from.add(dir.scale(24.0)));
        Vfx.beam(level, from, end, SUN, 0.8);
        // Every 4 ticks the ground cracks just short of the beam end.
        if ((t - 26) % 4 == 0) {
            Vec3 g = floorBelow(level, end.subtract(dir.scale(0.4)), 6);
            if (g != null) Vfx.groundCrack(level, g, 1.2, SUN);
        }
        // Five damage windows; each entity can be hit once per window.
        int window = Math.min(4, (t - 26) / 6);
        // The window is (t - 26) / 6, capped at 4. Ticks 26–31 form window 0, 44–49 window 3, and
        // t 50 alone window 4. A new window forgets who was hit.
        if (window != beamWindow) {
            beamWindow = window;
            beamHit.clear();
        }
        // A box around the clipped segment, inflated by 2.5, then the segment-cylinder test with
        // radius 1.0 and vertical 2.2. Sight from the blade is also required.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(2.5),
                x -> foe(x) && touches(x, from, end, 1.0, 2.2))) {
            if (beamHit.contains(e.getId()) || !sees(level, from, e)) continue;
            beamHit.add(e.getId());
            if (hurt(level, e, 16.0F, false, true)) e.igniteForSeconds(4.0F);
        }
    }

    /** One solar column: beam, pillar and burning damage. */
    private void sunColumn(ServerLevel level, Vec3 p) {
        // The height is the open air above, up to 14, so the pillar and its hit column end at a
        // ceiling.
        double h = ceilingAbove(level, p, 14);
        Vfx.beam(level, p.add(0.0, h, 0.0), p, SUN, 1.8, 10);
        Vfx.pillar(level, p, SUN, h, 1.8);
        Vfx.heavyImpact(level, p, SUN, 0.6);
        for (LivingEntity e : column(level, p, 1.8, h))
            if (hurt(level, e, 26.0F, false, true)) e.igniteForSeconds(5.0F);
    }

    // ---- eclipse ------------------------------------------------------------

    private Vec3[] shadePoints(ServerLevel level) {
        // Three shade points 120 degrees apart, from a random start angle.
        List<Vec3> out = new ArrayList<>();
        double off = random.nextDouble() * Math.PI * 2;
        for (int k = 0; k < 3; k++) {
            double a = off + k * Math.PI * 2 / 3;
            // Each direction tries radius 10, 9, 8, then 7. It keeps the first floor within 3 of
            // the boss's height that has two open blocks; a direction with none adds no point, so
            // fewer than three may result.
            for (double r = 10.0; r >= 7.0; r -= 1.0) {
                Vec3 g = floorBelow(level, new Vec3(getX() + Math.cos(a) * r, getY() + 1.5,
                        getZ() + Math.sin(a) * r), 5);
                if (g != null && Math.abs(g.y - getY()) < 3.0 && open(level, g)) {
                    out.add(g);
                    break;
                }
            }
        }
        return out.toArray(new Vec3[0]);
    }

    private boolean inShade(LivingEntity e) {
        for (Vec3 s : shade) {
            double dx = e.getX() - s.x;
            double dz = e.getZ() - s.z;
            // A horizontal test only: within 2.2 of any shade point, the radius of the wards drawn
            // there.
            if (dx * dx + dz * dz <= 2.2 * 2.2) return true;
        }
        return false;
    }

    /**
     * The Eclipse's choreography: four rays are telegraphed, then sweep a quarter
     * turn around the boss, and finally the burst is charged.
     */
    private void eclipseTick(ServerLevel level, int t) {
        // Checked every cast tick and latched once, so the ward-break nova plays a single time.
        if (!eclipseWardBroken && shield() <= 0.0F) {
            eclipseWardBroken = true;
            Vfx.nova(level, chest(), SUN, 4.0); // the ward breaks
        }
        Vec3 c = position();
        if (t == 16) {
            // Telegraph the rays' starting positions.
            for (int k = 0; k < 4; k++) {
                Vfx.telegraphLine(level, c,
                        Vec3.directionFromRotation(0.0F, eclipseOffset + k * 90), 20.0, 1.6, 24, ECLIPSE);
            }
        }
        if (t >= 40 && t <= 100) {
            // The rays turn 90 degrees over t 40 to 100. At t 70 they sit 45 degrees from the
            // offset, in the sweep direction.
            float angle = eclipseOffset + eclipseSign * 90.0F * (t - 40) / 60.0F;
            Vec3 from = c.add(0.0, 1.0, 0.0);
            Vec3[] ends = new Vec3[4];
            for (int k = 0; k < 4; k++) {
                ends[k] = clipEnd(level, from, from.add(
                        Vec3.directionFromRotation(0.0F, angle + k * 90).scale(20.0)));
                Vfx.beam(level, from, ends[k], ECLIPSE, 1.0);
            }
            // Damage comes every 5 ticks, 13 pulses from t 40 to 100, in a 20.5 radius. The break
            // limits each foe to one hit per pulse, however many rays touch it.
            if ((t - 40) % 5 == 0) for (LivingEntity e : column(level, c, 20.5, 3.5)) {
                for (Vec3 end : ends) if (touches(e, from, end, 1.3, 2.5)) {
                    if (hurt(level, e, 12.0F, true, true))
                        e.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0), this);
                    break;
                }
            }
        }
        // At t 100 the burst charge and its 18-radius circle begin, with the safe centre warded.
        if (t == 100) {
            Vfx.chargeUp(level, sunDisc(), ECLIPSE, 36);
            Vfx.telegraphCircle(level, c, 18.0, 36, ECLIPSE);
            Vfx.ward(level, c, 3.5, SOUL, 36);
        }
    }

    /**
     * The pit cap read by quicksand_maw's utility and its eviction loop.
     */
    private int maxPits() { return phase() >= 3 ? 3 : 2; }

    // ---- summon & hazard plumbing -------------------------------------------

    private void summon(ServerLevel level, String kind, int n, double radius) {
        EntityType<RealmMob> type = RealmMobs.type(kind);
        // Zero or negative counts do nothing, which is what the capped callers pass when the cap
        // is full.
        if (n <= 0 || type == null) return;
        BossFx.summonMinions(level, this, type, n, radius, null,
                m -> Vfx.groundCrack(level, m.position(), 1.6, P));
        // Raises the census by the requested count at once; any kind other than scarab counts as a
        // guardian. scanMinions later replaces both with live counts.
        if (kind.equals("scarab")) scarabCount += n; else guardianCount += n;
    }

    private void spawnAt(ServerLevel level, String kind, Vec3 at) {
        EntityType<RealmMob> type = RealmMobs.type(kind);
        if (type == null) return;
        // Spawns one mob at an exact point with a random yaw. The sandstorm uses it.
        RealmMob mob = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (mob == null) return;
        mob.snapTo(at.x, at.y, at.z, random.nextFloat() * 360.0F, 0.0F);
        // The new mob takes the boss's current target when there is one.
        if (getTarget() != null) mob.setTarget(getTarget());
        level.addFreshEntity(mob);
        Vfx.pillar(level, at, P, 2.5, 0.7);
        Vfx.smoke(level, at, P.smoke(), 6, 0.6, 1.0);
    }

    // =================================================================
    // Tick plumbing
    // =================================================================

    @Override
    protected void customServerAiStep(ServerLevel world) {
        super.customServerAiStep(world);
        // Hazards run only after the intro and while alive.
        if (inIntro() || !isAlive()) return;
        tickSekhmar(world);
    }

    private void tickSekhmar(ServerLevel level) {
        BossFx.current(this);
        LivingEntity target = getTarget();
        boolean fighting = target != null;
        // Captured once, on the first step with a target when no home is set. anchor uses it for
        // the vents, shafts and veil.
        if (fighting && home() == null && fightOrigin == null) fightOrigin = position();

        // Hazard tier follows the phase, but does not rise while a phase
        // transition move is still playing (phaseBurst raises it at the end).
        BossAction move = currentMove();
        boolean transition = move != null && move.anim().startsWith("phase_");
        // The tier drops at once when it is above the phase, and rises only when no phase_ move is
        // playing. phaseBurst raises it during a transition instead.
        if (hazardLevel < 0 || hazardLevel > phase()
                || (hazardLevel < phase() && !transition)) {
            hazardLevel = phase();
        }
        // Countdowns for the stagger's shaft pause and for the guardian-buff suppression.
        if (shaftPause > 0) shaftPause--;
        if (extinguished > 0) extinguished--;

        // Pits, meteors, scorches and the ward tick even with no target, so placed hazards run
        // out. Vents, shafts and the veil need a target.
        tickPits(level);
        tickMeteors(level);
        tickScorches(level);
        tickAnkh(level);
        // The census and the guardian buff refresh every 20 ticks.
        if (tickCount % 20 == 0) {
            scanMinions(level);
            oathbound(level);
        }
        if (fighting) {
            tickVents(level);
            tickShafts(level);
            tickVeil(level);
        }

        // Tier tells: embers that grow with the hazard tier.
        if (hazardLevel >= 1 && tickCount % 20 == 0)
            Vfx.embers(level, eyes(), SOUL.glow(), 2, 0.4);
        if (hazardLevel >= 2 && tickCount % 12 == 0)
            Vfx.embers(level, sunDisc(), SUN.glow(), 3, 0.9);
        if (hazardLevel >= 3 && tickCount % 10 == 0)
            Vfx.embers(level, chest(), SUN.core(), 4, 1.6);

        // Count how long the target has been out of the sun disc's sight.
        if (tickCount % 5 == 0) {
            // Probed every 5 ticks, so it grows by 5 each time. After 13 blocked probes it reads
            // 65, past tomb_burrow's 60. A clear probe, or no target, resets it to 0.
            losBlockedTicks = (target != null && !sees(level, sunDisc(), target)) ? losBlockedTicks + 5 : 0;
        }
    }

    /** Quicksand pits: pull toward the center, slow, and pulse damage. */
    private void tickPits(ServerLevel level) {
        Iterator<Pit> it = pits.iterator();
        while (it.hasNext()) {
            Pit p = it.next();
            // Age is raised before the check, so effects run at ages 1 to 159 and the pit smokes
            // out at 160.
            if (++p.age >= 160) {
                Vfx.smoke(level, p.c, P.smoke(), 8, 2.2, 1.4);
                it.remove();
                continue;
            }
            // Pulses fall on ages 20, 40 and so on up to 140: seven in all.
            boolean pulse = p.age % 20 == 0;
            for (LivingEntity e : column(level, p.c, 3.5, 3.0)) {
                // The pull is horizontal only.
                double dx = p.c.x - e.getX();
                double dz = p.c.z - e.getZ();
                double d = Math.sqrt(dx * dx + dz * dz);
                // Every 4 ticks a 0.24 push draws the entity toward the centre. Within 0.3 the
                // pull stops, which also avoids dividing by a near-zero distance.
                if (p.age % 4 == 0 && d > 0.3) {
                    e.push(dx / d * 0.24, 0.0, dz / d * 0.24);
                    e.syncVelocity = true;
                }
                // Slowness III lasts 12 ticks and is renewed every 5, so it never lapses inside
                // the pit.
                if (p.age % 5 == 0)
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 12, 2), this);
                if (pulse) {
                    // The center hits hard and pins; the rest of the pit only chips.
                    if (d <= 1.2 + e.getBbWidth() * 0.5) {
                        // The centre reaches 1.2 plus half the entity's width, so a 0.6-wide
                        // player counts within 1.5. Pit damage is magic and keeps invulnerability
                        // frames.
                        hurt(level, e, 14.0F, true, false);
                        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 4), this);
                    } else hurt(level, e, 3.0F, true, false);
                }
            }
            if (pulse) {
                Vfx.ring(level, p.c, P.glow(), 3.5, 12);
                Vfx.smoke(level, p.c, P.smoke(), 4, 2.0, 1.2);
            }
        }
    }

    /** Meteors: draw the trail while falling, land when due. */
    private void tickMeteors(ServerLevel level) {
        Iterator<Meteor> it = meteors.iterator();
        // Landed meteors are taken out through the iterator and resolved after the loop.
        List<Meteor> landed = new ArrayList<>();
        while (it.hasNext()) {
            Meteor m = it.next();
            if (tickCount >= m.land()) {
                it.remove();
                landed.add(m);
                continue;
            }
            // Fraction of the fall completed.
            double s = 1.0 - (m.land() - tickCount) / (double) m.life();
            // s is the fraction of the fall done: with a life of 16, eight ticks before landing it
            // is 0.5. vel is the per-tick step the trail uses.
            Vec3 vel = m.to().subtract(m.from()).scale(1.0 / m.life());
            Vfx.meteorTrail(level, m.from().lerp(m.to(), Mth.clamp(s, 0.0, 1.0)), vel, SUN);
        }
        for (Meteor m : landed) landMeteor(level, m);
    }

    private void landMeteor(ServerLevel level, Meteor m) {
        Vec3 at = m.to();
        Vfx.heavyImpact(level, at, SUN, 1.3);
        Vfx.groundCrack(level, at, 2.0, SUN);
        for (LivingEntity e : column(level, at, 2.6, 4.0)) {
            if (hurt(level, e, 34.0F, false, true)) {
                e.igniteForSeconds(5.0F);
                e.push(0.0, 0.4, 0.0);
                e.syncVelocity = true;
            }
        }
        // Each landing leaves a scorch stamped with this tick.
        scorches.add(new Scorch(at, tickCount));
    }

    private void tickScorches(ServerLevel level) {
        Iterator<Scorch> it = scorches.iterator();
        while (it.hasNext()) {
            Scorch s = it.next();
            int age = tickCount - s.born();
            // A scorch lasts 80 ticks: embers at ages 5, 15 and so on to 75, and 4 magic damage at
            // ages 10, 30, 50 and 70.
            if (age >= 80) { it.remove(); continue; }
            if (age % 10 == 5) Vfx.embers(level, s.at().add(0.0, 0.2, 0.0), SUN.glow(), 3, 1.2);
            // Lingering burn: a small hit every 20 ticks.
            if (age % 20 == 10) {
                for (LivingEntity e : column(level, s.at(), 2.0, 2.5))
                    hurt(level, e, 4.0F, true, false);
            }
        }
    }

    /**
     * Runs only while ankhTicks is positive. If the shield is gone, the counter is zeroed and the
     * heal is lost.
     */
    private void tickAnkh(ServerLevel level) {
        if (ankhTicks <= 0) return;
        // A broken ward ends without the heal.
        if (shield() <= 0.0F) { ankhTicks = 0; return; }
        ankhTicks--;
        // Pulses at 160, 120, 80 and 40 ticks remaining: four 8-damage slams of radius 5.
        if (ankhTicks > 0 && ankhTicks % 40 == 0) {
            Vfx.nova(level, position(), SUN, 5.0);
            BossFx.slam(level, this, position(), 5.0, 8.0F, 0.8);
        }
        // On reaching zero, heals 4% of max health.
        if (ankhTicks == 0) {
            heal(getMaxHealth() * 0.04F);
            Vfx.auraRing(level, position(), SUN, 2.5);
        }
    }

    /** Rebuild the census (counts + guardians close enough to buff the boss). */
    private void scanMinions(ServerLevel level) {
        // Counts living realm mobs within 32 blocks. Guardians within 12 blocks (144 is 12
        // squared) also join the oath list.
        EntityType<RealmMob> scarab = RealmMobs.type("scarab");
        EntityType<RealmMob> guardian = RealmMobs.type("tomb_guardian");
        int s = 0, g = 0;
        oath.clear();
        for (RealmMob mob : level.getEntitiesOfClass(RealmMob.class,
                getBoundingBox().inflate(32.0), LivingEntity::isAlive)) {
            if (mob.getType() == scarab) s++;
            else if (mob.getType() == guardian) {
                g++;
                if (mob.distanceToSqr(this) <= 144.0) oath.add(mob);
            }
        }
        // The live counts replace whatever summon and the veil added.
        scarabCount = s;
        guardianCount = g;
    }

    /** Guardians close to the boss buff him and are tethered to his chest. */
    private void oathbound(ServerLevel level) {
        // Dead guardians are dropped again here, since they can die between scans.
        oath.removeIf(gx -> !gx.isAlive());
        // extinguished withholds the buff after a broken Eclipse ward.
        if (oath.isEmpty() || extinguished > 0) return;
        buff(25, 0.8F, 1.0F);
        for (RealmMob g : oath)
            Vfx.beam(level, g.getEyePosition(), chest(), P, 0.25, 20);
    }

    // ---- vents: soul pillars around the arena --------------------------------

    /** Erupts one vent (two from tier 3) on a timer that shortens with tier and enrage. */
    private void tickVents(ServerLevel level) {
        // Nothing happens below tier 1. The counter is decremented first, so a value of 1 or less
        // erupts on this call.
        if (hazardLevel < 1 || --ventTimer > 0) return;
        // The interval is 160, 120 at tier 2 and 100 at tier 3; enrage halves it, so tier 2
        // enraged gives 60.
        int interval = hazardLevel >= 3 ? 100 : hazardLevel == 2 ? 120 : 160;
        ventTimer = enraged() ? interval / 2 : interval;
        Vec3[] vs = vents(level);
        int first = random.nextInt(4);
        int n = hazardLevel >= 3 ? 2 : 1;
        for (int k = 0; k < n; k++) {
            // With two vents, (first + 2) % 4 picks the opposite offset: a first of 3 gives vents
            // 3 and 1. A vent with no floor is skipped.
            Vec3 v = vs[(first + k * 2) % 4];
            if (v == null) continue;
            Vfx.telegraphCircle(level, v, 2.5, 20, SOUL);
            // The burst follows 20 ticks after the circle, matching the circle's duration.
            schedule(20, () -> ventBurst(level, v));
        }
    }

    /**
     * 16 magic damage that clears invulnerability frames, plus Wither for 60 ticks on a hit.
     */
    private void ventBurst(ServerLevel level, Vec3 v) {
        Vfx.pillar(level, v, SOUL, 6.0, 1.6);
        BossSounds.play(level, v, "boss.sekhmar.soul_curse.hit", 2.0F, 0.8F);
        for (LivingEntity e : column(level, v, 2.5, 4.0))
            if (hurt(level, e, 16.0F, true, true))
                e.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0), this);
    }

    /** Vent positions around the anchor, dropped to the floor; null where no floor is found. */
    private Vec3[] vents(Level level) {
        Vec3 a = anchor();
        Vec3[] out = new Vec3[4];
        for (int k = 0; k < 4; k++) {
            double x = a.x + VENTS[k][0];
            double z = a.z + VENTS[k][1];
            // Solid block under the anchor height: use it directly, otherwise search down.
            BlockPos floor = BlockPos.containing(x, a.y - 0.5, z);
            // Solid collision just below the anchor height keeps the vent at that height.
            // Otherwise the floor is searched from 2 above, down up to 6 cells, and the result can
            // be null.
            out[k] = !level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()
                    ? new Vec3(x, a.y, z)
                    : floorBelow(level, new Vec3(x, a.y + 2.0, z), 6);
        }
        return out;
    }

    // ---- shafts: sun columns orbiting the anchor ------------------------------

    private void tickShafts(ServerLevel level) {
        // Wanted shafts: none below tier 2, two at tier 2, three at tier 3, and one more when
        // enraged.
        int want = hazardLevel < 2 ? 0 : (hazardLevel >= 3 ? 3 : 2) + (enraged() ? 1 : 0);
        if (want != shafts.size()) {
            shafts.clear();
            double off = random.nextDouble() * Math.PI * 2;
            // New shafts are spaced evenly from a random start, so three sit 120 degrees apart.
            for (int k = 0; k < want; k++) shafts.add(new Shaft(off + k * Math.PI * 2 / want));
            shaftGrace = 30;
            for (Shaft s : shafts) {
                Vec3 p = shaftPoint(level, s);
                if (p != null) Vfx.telegraphCircle(level, p, 1.6, 30, SUN);
            }
        }
        if (shafts.isEmpty()) return;
        // Angles advance every call, even during grace or pause: 0.012 radians a tick, or 0.02 at
        // tier 3.
        double speed = hazardLevel >= 3 ? 0.02 : 0.012;
        for (Shaft s : shafts) s.angle += speed;
        if (shaftGrace > 0) { shaftGrace--; return; }
        // Damage comes every 10 ticks: 6 physical damage that keeps invulnerability frames, and 3
        // seconds of fire on a hit.
        if (shaftPause > 0 || tickCount % 10 != 0) return;
        for (Shaft s : shafts) {
            Vec3 p = shaftPoint(level, s);
            if (p == null) continue;
            double h = ceilingAbove(level, p, 14);
            Vfx.beam(level, p.add(0.0, h, 0.0), p, SUN, 1.4, 12);
            Vfx.ring(level, p, SUN.glow(), 1.6, 10);
            for (LivingEntity e : column(level, p, 1.6, h))
                if (hurt(level, e, 6.0F, false, false)) e.igniteForSeconds(3.0F);
        }
    }

    @Nullable
    private Vec3 shaftPoint(Level level, Shaft s) {
        Vec3 a = anchor();
        // From tier 3 the orbit radius oscillates between 5 and 9.
        double r = hazardLevel >= 3 ? 5.0 + 4.0 * Math.abs(Math.sin(s.angle * 1.5)) : 7.0;
        // At tier 3 the radius swings between 5 and 9: at an angle of pi/3, sin(pi/2) = 1 gives 9.
        // Below tier 3 it stays 7.
        Vec3 g = floorBelow(level, new Vec3(a.x + Math.cos(s.angle) * r, a.y + 1.5,
                a.z + Math.sin(s.angle) * r), 5);
        // Ignore floors too far above or below the anchor.
        return g != null && Math.abs(g.y - a.y) < 3.0 ? g : null;
    }

    // ---- veil: tier 3 sandstorm -------------------------------------------

    private void tickVeil(ServerLevel level) {
        // Runs only at tier 3, and only while fighting, since tickSekhmar calls it only with a
        // target.
        if (hazardLevel < 3) return;
        veilTimer++;
        // The 200-tick vortex is renewed at 1, 201, 401 and so on.
        if (veilTimer % 200 == 1) Vfx.vortex(level, anchor(), 14.0, 8.0, P, 200);
        if (veilTimer % 20 == 0) {
            for (ServerPlayer p : engaged()) {
                // Players farther than 12 blocks are blinded, chipped and pulled in.
                if (p.distanceToSqr(this) <= 144.0) continue;
                // Every 20 ticks, engaged players more than 12 blocks away are blinded, chipped
                // for 2 magic damage and pulled 0.3 toward the boss.
                p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0), this);
                hurt(level, p, 2.0F, true, false);
                Vec3 to = flat(position().subtract(p.position()));
                p.push(to.x * 0.3, 0.05, to.z * 0.3);
                p.syncVelocity = true;
                Vfx.streaks(level, p.position().add(0.0, 1.0, 0.0), to.scale(3.0), P, 5);
            }
        }
        // At 200, 600 and so on, two scarabs spawn 9 to 11 blocks from the anchor if the census is
        // under 10. The census rises by 2 before the next scan recounts.
        if (veilTimer % 400 == 200 && scarabCount < 10) {
            Vec3 a = anchor();
            for (int k = 0; k < 2; k++) spawnAt(level, "scarab", near(level, a, 9.0, 11.0));
            scarabCount += 2;
        }
    }

    // =================================================================
    // Phases, finale
    // =================================================================

    @Override
    protected void onPhaseChange(ServerLevel level, int phase) {
        BossFx.current(this);
        // A phase change always ends burrow immunity.
        burrowed = false;
        if (phase == 1) {
            schedule(10, () -> Vfx.shards(level, front(1.1, 4.2), GOLD, 14, 0.35));
            Vfx.chargeUp(level, eyes(), SOUL, 28);
        } else if (phase == 2) {
            Vfx.chargeUp(level, sunDisc(), SUN, 28);
            Vfx.runeCircle(level, position(), 8.0, SUN, 60, 0.05F, Vfx.Rune.SOLAR);
            // Wrath of Ra waits 200 ticks after phase 2 opens; Sunfall likewise waits 160 in phase
            // 3.
            setCooldown("wrath_of_ra", 200);
        } else {
            // Embers rising up the body in staggered bursts.
            for (int k = 0; k < 7; k++) {
                schedule(k * 4, () -> Vfx.embers(level,
                        position().add(0.0, 1.0 + random.nextDouble() * 2.8, 0.0), SUN.glow(), 6, 1.4));
            }
            setCooldown("sunfall", 160);
        }
    }

    @Override
    protected void phaseBurst(ServerLevel level, int phase) {
        BossFx.current(this);
        Vec3 at = position();
        // Sets the tier at once, releasing the hold tickSekhmar keeps during phase_ moves.
        hazardLevel = phase;
        if (phase == 1) {
            Vfx.nova(level, at, SOUL, 9.0);
            Vfx.heavyImpact(level, at, SOUL, 1.2);
            // Victims are gathered before the slam, and those gathered get Wither for 60 ticks.
            List<LivingEntity> hit = BossFx.victims(level, this, at, 8.0);
            BossFx.slam(level, this, at, 8.0, 10.0F, 1.6);
            for (LivingEntity e : hit) {
                e.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0), this);
            }
            summon(level, "scarab", Math.min(4, 10 - count(level, "scarab")), 6.0);
            // The first tier-1 vent fires 60 ticks in.
            ventTimer = 60; // first vent of the new tier comes fast
        } else if (phase == 2) {
            Vfx.nova(level, at, SUN, 11.0);
            Vfx.pillar(level, at, SUN, ceilingAbove(level, at, 14), 2.4);
            Vfx.heavyImpact(level, at, SUN, 1.6);
            List<LivingEntity> hit = BossFx.victims(level, this, at, 10.0);
            BossFx.slam(level, this, at, 10.0, 14.0F, 1.8);
            for (LivingEntity e : hit) {
                e.igniteForSeconds(4.0F);
            }
        } else {
            Vfx.nova(level, at, SUN, 13.0);
            Vfx.impactFrame(level, at, 36.0, 0xFFE8A0, 0.9F);
            Vfx.heavyImpact(level, at, SUN, 2.2);
            BossFx.slam(level, this, at, 12.0, 18.0F, 2.0);
            // Grants a 10% max-health shield and up to two guardians within the cap of three. It
            // also restarts the veil cycle, so the vortex plays at 1 and scarabs come at 200.
            shield(getMaxHealth() * 0.1F, 300);
            summon(level, "tomb_guardian", Math.min(2, 3 - count(level, "tomb_guardian")), 7.0);
            veilTimer = 0;
        }
    }

    @Override
    protected void onStagger(ServerLevel level) {
        // Stagger removes every pit with a smoke puff and pauses shaft damage for 60 ticks. The
        // shafts keep turning meanwhile.
        for (Pit p : pits) Vfx.smoke(level, p.c, P.smoke(), 10, 2.5, 1.6);
        pits.clear(); // staggering clears all pits
        shaftPause = 60; // and pauses the sun shafts
        Vfx.flash(level, position(), 16.0, 0x3A2A10, 0.2F);
    }

    @Override
    protected void onEnrage(ServerLevel level) {
        Vfx.nova(level, position(), SUN, 12.0);
    }

    @Override
    protected void desperation(ServerLevel level) {
        // Force Eclipse, but wait for a running phase transition to finish first.
        BossAction move = currentMove();
        // With no move, or a move not named phase_, Eclipse is forced now. Otherwise it is
        // scheduled for the remaining length plus 2 ticks, at least 2, and fires only if the boss
        // is still alive.
        if (move == null || !move.anim().startsWith("phase_")) {
            forceAction(level, "eclipse");
        } else {
            schedule(Math.max(2, move.length() - actionTick() + 2),
                    () -> { if (isAlive()) forceAction(level, "eclipse"); });
        }
    }

    @Override
    protected void onIntroTick(ServerLevel level, int left) {
        // e is introTicks() minus the ticks left.
        int e = introTicks() - left;
        Vec3 at = position();
        if (e == 1) {
            Vfx.vortex(level, at, 4.0, 5.0, P, 70);
            Vfx.groundCrack(level, at, 5.0, P);
            Vfx.runeCircle(level, at, 6.0, P, 140, 0.02F, Vfx.Rune.GLYPH);
        }
        // Smoke every 4 ticks before 70, rising 0.03 per tick; at e 68 it is 2.34 up.
        if (e < 70 && e % 4 == 0)
            // Rising sand smoke, a little higher each time.
            Vfx.smoke(level, at.add(0.0, 0.3 + e * 0.03, 0.0), P.smoke(), 5, 1.8, 1.6);
        if (e == 30) {
            for (Vec3 v : vents(level)) if (v != null) Vfx.pillar(level, v, SOUL, 4.0, 0.8);
        }
        if (e == 64) {
            Vfx.shockwave(level, at, P, 5.0);
            BossFx.knockback(level, this, at, 6.0, 1.0);
        }
        if (e == 84) Vfx.flare(level, eyes(), SOUL.glow(), 1.4, 20);
        if (e == 112) {
            Vfx.pillar(level, at, SUN, ceilingAbove(level, at, 14), 2.0);
            Vfx.radialFlash(level, at, 40.0, 0xFFF4C0, 0.5F);
            Vfx.nova(level, at, P, 8.0);
        }
    }

    @Override
    protected void onDeathTick(ServerLevel level, int tick) {
        Vec3 at = position();
        // Wisps every 8 ticks, up to tick 40.
        if (tick <= 40 && tick % 8 == 0) {
            Vfx.wisps(level, front(0.9, 4.0), SOUL, 3);
        }
        if (tick == 36) Vfx.heavyImpact(level, groundAt(level, front(1.5, 0.0)), P, 0.8);
        if (tick == 44) Vfx.shards(level, crookTip(), GOLD, 10, 0.3);
        if (tick == 60) {
            // A column of light rising from the head
            Vec3 from = front(0.5, 4.2);
            Vfx.beam(level, from, from.add(0.0, ceilingAbove(level, from, 14), 0.0), SUN, 0.6, 24);
        }
        if (tick == 84) Vfx.nova(level, at, ECLIPSE, 6.0);
        // From tick 100 to 150 the smoke sinks from 4.2 to the floor; at 125 it is 2.1 up.
        if (tick >= 100 && tick <= 150 && tick % 4 == 0) {
            // Sand smoke sinking from head height to the floor.
            Vec3 p = at.add(0.0, 4.2 * (1.0 - (tick - 100) / 50.0), 0.0);
            Vfx.smoke(level, p, P.smoke(), 5, 1.2, 1.6);
            Vfx.debris(level, p, Vfx.Debris.ASH, SAND_COLOR, 8, 0.2);
        }
        if (tick == 150) {
            Vfx.explosion(level, at.add(0.0, 1.0, 0.0), P, 2.5);
            Vfx.wisps(level, at.add(0.0, 1.5, 0.0), SOUL, 12, 3.0, 60);
            for (Vec3 v : vents(level)) if (v != null) Vfx.pillar(level, v, SOUL, 5.0, 0.9);
        }
    }

    // =================================================================
    // Overrides
    // =================================================================

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // While burrowed, damage is refused unless the source bypasses invulnerability.
        if (burrowed && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    public void die(DamageSource damageSource) {
        // Clears the burrow and all hazard state before the superclass death handling. The server
        // step already stops hazards once the boss is not alive.
        burrowed = false;
        pits.clear();
        shafts.clear();
        meteors.clear();
        scorches.clear();
        oath.clear();
        ankhTicks = 0;
        super.die(damageSource);
    }

    // ---- sounds -------------------------------------------------------------

    @Override protected SoundEvent roarSound() { return SOUNDS.roar(); }
    @Override protected SoundEvent getAmbientSound() { return SOUNDS.ambient(); }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SOUNDS.hurt(); }
    @Override protected SoundEvent getDeathSound() { return SOUNDS.death(); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ECLIPSED, false);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // Looks for phases 0 to 3, with the eclipse look at index 4.
        final RawAnimation[] looks = {loopAnim("aspect_0"), loopAnim("aspect_1"),
                loopAnim("aspect_2"), loopAnim("aspect_3"), loopAnim("aspect_eclipse")};
        controllers.add(new AnimationController<>("aspect", 28, test -> {
            // No blending for the first 20 ticks of life, so a freshly loaded boss shows its look
            // at once; 28 ticks of blending after that.
            test.controller().setTransitionTicks(tickCount < 20 ? 0 : 28);
            // The eclipse look while the flag is set, otherwise the phase clamped to 0–3.
            return test.setAndContinue(looks[entityData.get(ECLIPSED) ? 4 : Mth.clamp(phase(), 0, 3)]);
        }));
    }

    // =================================================================
    // Local helpers
    // =================================================================

    private boolean foe(LivingEntity e) {
        // Excludes the boss itself, dead entities, any MysticalBoss, and creative or spectator
        // players. column, inLine, inCone and the sunbeam query all filter through this.
        return e != this && e.isAlive() && !(e instanceof MysticalBoss)
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    /**
     * Range is compared squared, which avoids a square root.
     */
    private boolean alive(@Nullable LivingEntity e, double range) {
        return e != null && e.isAlive() && e.distanceToSqr(this) <= range * range;
    }

    /** Deals dmg(base) as magic or melee damage; pierce clears invulnerability frames first. */
    private boolean hurt(ServerLevel level, LivingEntity e, float base, boolean magic, boolean pierce) {
        // Clearing invulnerability time lets rapid multi-hits land back to back.
        if (pierce) e.setInvulnerableTime(0);
        DamageSource src = magic ? damageSources().indirectMagic(this, this) : damageSources().mobAttack(this);
        // Damage is scaled by dmg, and the hurtServer result is returned so callers can gate
        // follow-up effects on it.
        return e.hurtServer(level, src, dmg(base));
    }

    // horizontal shove + vertical
    private static void shove(LivingEntity e, Vec3 dir, double push, double up) {
        // Added to the current motion; syncVelocity sends it to the client.
        e.push(dir.x * push, up, dir.z * push);
        e.syncVelocity = true;
    }

    /** GUARD BREAK: a blocking entity drops its guard; players get a shield cooldown. */
    private void guardBreak(ServerLevel level, LivingEntity e) {
        // Acts only on a blocking entity. Players also get a 100-tick cooldown on the item they
        // were blocking with.
        ItemStack s = e.getItemBlockingWith();
        if (s != null) {
            if (e instanceof Player p) p.getCooldowns().addCooldown(s, 100);
            e.stopUsingItem();
            Vec3 at = e.position().add(0.0, e.getBbHeight() * 0.6, 0.0);
            Vfx.shards(level, at, 0xFFFFFF, 10, 0.35);
            Vfx.glint(level, at, GOLD, 1.2);
        }
    }

    /** Using an item (food, potion, bow) but NOT blocking - the punish window. */
    private static boolean usingItem(LivingEntity e) {
        // Items with the BLOCKS_ATTACKS component are excluded, so raising a shield is not a
        // punish window.
        return e.isUsingItem() && !e.getUseItem().has(DataComponents.BLOCKS_ATTACKS);
    }

    /** Prefer a target caught using an item; otherwise the current target. */
    @Nullable
    private LivingEntity punishTarget(@Nullable LivingEntity target, double range) {
        if (target != null && usingItem(target)) return target;
        // The first engaged player in range who is using an item, in engaged() order.
        for (ServerPlayer p : engaged()) if (usingItem(p) && p.distanceToSqr(this) <= range * range) return p;
        return target;
    }

    /**
     * The same rear cone tail_scourge hits: an 80-degree half angle, 4 high.
     */
    private boolean anyoneBehind(double range) {
        return !inCone(level(), position(), getYRot() + 180.0F, 80.0F, range, 4.0).isEmpty();
    }

    private int count(ServerLevel level, String kind) {
        EntityType<RealmMob> type = RealmMobs.type(kind);
        if (type == null) return 0;
        // A live recount within 32 blocks, used for exact caps at summon time, unlike the 20-tick
        // census.
        return level.getEntities(type, getBoundingBox().inflate(32.0), LivingEntity::isAlive).size();
    }

    private Vec3 flat(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0.0, v.z);
        // A near-zero horizontal vector falls back to the facing, so the direction to a point
        // directly under the boss stays defined.
        return h.lengthSqr() < 1.0E-6 ? look() : h.normalize();
    }

    private double hDist(Vec3 p) {
        double dx = p.x - getX();
        double dz = p.z - getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private float yawTo(Vec3 p) {
        // Minecraft yaw faces +Z at 0. A point due +Z gives atan2(1, 0) = 90, and 90 - 90 = 0.
        return (float) (Mth.atan2(p.z - getZ(), p.x - getX()) * 180.0 / Mth.PI) - 90.0F;
    }

    private static float pitchTo(Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        // Negative for targets above, matching Minecraft pitch, where negative looks up.
        return (float) -(Mth.atan2(d.y, d.horizontalDistance()) * 180.0 / Mth.PI);
    }

    /**
     * Sets yaw, body and head together, so look() and the model agree at once.
     */
    private void face(float yaw) {
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    @Nullable
    private static Vec3 floorBelow(Level level, Vec3 p, int drop) {
        // Starts at the block containing y + 0.5 and walks down drop + 1 cells. It returns the
        // first empty cell over a solid one, keeping x and z and taking that block's integer y.
        BlockPos.MutableBlockPos m = BlockPos.containing(p.x, p.y + 0.5, p.z).mutable();
        for (int i = 0; i <= drop; i++) {
            BlockPos below = m.below();
            if (level.getBlockState(m).getCollisionShape(level, m).isEmpty()
                    && !level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                return new Vec3(p.x, m.getY(), p.z);
            }
            m.move(0, -1, 0);
        }
        return null;
    }

    /**
     * Falls back to the input point when no floor turns up within 12.
     */
    private static Vec3 groundAt(Level level, Vec3 p) {
        Vec3 g = floorBelow(level, p, 12);
        return g != null ? g : p;
    }

    /** Floor under a point, searching from no higher than 4 blocks above the boss's feet first. */
    private Vec3 groundUnder(Level level, Vec3 p) {
        // The first search starts no higher than 4 above the boss's feet, so an airborne target
        // maps to floor near the boss's level. The second search starts from the point itself.
        Vec3 g = floorBelow(level, new Vec3(p.x, Math.min(p.y, getY() + 4.0), p.z), 14);
        if (g == null) g = floorBelow(level, p, 14);
        return g != null ? g : p;
    }

    private Vec3 near(Level level, Vec3 center, double minR, double maxR) {
        // Eight random tries in the ring; each floor must be within 3 of the centre's height, or
        // the centre's own ground is used.
        for (int i = 0; i < 8; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = minR + random.nextDouble() * (maxR - minR);
            // Random point in the ring, accepted only if its floor is near the center's height.
            Vec3 g = floorBelow(level, new Vec3(center.x + Math.cos(a) * r, center.y + 1.5,
                    center.z + Math.sin(a) * r), 5);
            if (g != null && Math.abs(g.y - center.y) < 3.0) return g;
        }
        return groundAt(level, center);
    }

    private static boolean open(Level level, Vec3 at) {
        // Checks that two stacked cells have no collision shape.
        BlockPos p = BlockPos.containing(at.x, at.y + 0.1, at.z);
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty();
    }

    /** Blocks of open air above a point, up to max. */
    private static double ceilingAbove(Level level, Vec3 p, int max) {
        // Walks up at most max cells and returns the distance to the first solid one, at least 1.
        // From a floor at y 64, a block at 70 gives 6.
        BlockPos.MutableBlockPos m = BlockPos.containing(p.x, p.y + 0.1, p.z).mutable();
        for (int i = 0; i < max; i++) {
            if (!level.getBlockState(m).getCollisionShape(level, m).isEmpty())
                return Math.max(1.0, m.getY() - p.y);
            m.move(0, 1, 0);
        }
        return max;
    }

    /** Line of sight from a point to the entity's eyes. */
    private boolean sees(Level level, Vec3 from, LivingEntity e) {
        // Only collider blocks count and fluids are ignored; the boss is the clip's entity.
        return level.clip(new ClipContext(from, e.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /** Beam end: solid blocks shorten the ray. */
    private Vec3 clipEnd(Level level, Vec3 from, Vec3 to) {
        BlockHitResult r = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // Returns the target point when the ray is clear.
        return r.getType() == HitResult.Type.MISS ? to : r.getLocation();
    }

    private List<LivingEntity> column(Level level, Vec3 base, double r, double h) {
        // A box from half a block below the base to h above, then a circle test widened by half
        // the entity's width.
        AABB box = new AABB(base.x - r, base.y - 0.5, base.z - r, base.x + r, base.y + h, base.z + r);
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> {
            if (!foe(e)) return false;
            double dx = e.getX() - base.x;
            double dz = e.getZ() - base.z;
            double rr = r + e.getBbWidth() * 0.5;
            return dx * dx + dz * dz <= rr * rr;
        });
    }

    private List<LivingEntity> inLine(Level level, Vec3 from, Vec3 dir, double len, double halfWidth, double h) {
        Vec3 d = flat(dir);
        Vec3 to = from.add(d.scale(len));
        // The axis-aligned bounds of the segment, widened by halfWidth plus 1 horizontally.
        AABB box = new AABB(Math.min(from.x, to.x), from.y - 1.0, Math.min(from.z, to.z),
                Math.max(from.x, to.x), from.y + h, Math.max(from.z, to.z)).inflate(halfWidth + 1.0, 0.0, halfWidth + 1.0);
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> {
            if (!foe(e)) return false;
            double rx = e.getX() - from.x;
            double rz = e.getZ() - from.z;
            // along is the projection onto the direction, and perp is the cross-product distance
            // from the line.
            double along = rx * d.x + rz * d.z;
            double perp = Math.abs(rx * d.z - rz * d.x);
            // Allows 0.5 behind the start and half the entity's width past the end and the sides.
            return along >= -0.5 && along <= len + e.getBbWidth() * 0.5 && perp <= halfWidth + e.getBbWidth() * 0.5;
        });
    }

    /** Horizontal cone around an explicit yaw; anything within 1.5 blocks always counts. */
    private List<LivingEntity> inCone(Level level, Vec3 origin, float yaw, float halfAngle, double range, double height) {
        Vec3 f = Vec3.directionFromRotation(0.0F, yaw);
        // The box covers range plus 1 horizontally, from 1.5 below the origin up to height above
        // it.
        AABB box = new AABB(origin.x - range - 1.0, origin.y - 1.5, origin.z - range - 1.0,
                origin.x + range + 1.0, origin.y + height, origin.z + range + 1.0);
        return level.getEntitiesOfClass(LivingEntity.class, box, e -> {
            if (!foe(e)) return false;
            double dx = e.getX() - origin.x;
            double dz = e.getZ() - origin.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > range + e.getBbWidth() * 0.5) return false;
            // Anything within 1.5 blocks counts in any direction, which also avoids dividing by a
            // tiny distance.
            if (d < 1.5) return true;
            double cos = (dx * f.x + dz * f.z) / d;
            // The angle comes from acos of the clamped cosine. halfAngle is measured from the
            // centre line, so 60 makes a 120-degree fan.
            return Math.toDegrees(Math.acos(Mth.clamp(cos, -1.0, 1.0))) <= halfAngle;
        });
    }

    /** Segment-vs-cylinder test for beams. */
    private static boolean touches(LivingEntity e, Vec3 from, Vec3 to, double radius, double vertical) {
        Vec3 d = to.subtract(from);
        double len2 = d.lengthSqr();
        Vec3 c = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0);
        // s is the clamped projection of the entity's middle onto the segment; a zero-length
        // segment uses its start.
        double s = len2 < 1.0E-6 ? 0.0 : Mth.clamp(c.subtract(from).dot(d) / len2, 0.0, 1.0);
        Vec3 q = from.add(d.scale(s));
        double dx = c.x - q.x;
        double dz = c.z - q.z;
        double r = radius + e.getBbWidth() * 0.5;
        // Hits when the horizontal distance to that closest point is within radius plus half the
        // entity's width, and the vertical gap is within the limit.
        return dx * dx + dz * dz <= r * r && Math.abs(c.y - q.y) <= vertical;
    }

    // =================================================================
    // Records
    // =================================================================

    private record Meteor(Vec3 from, Vec3 to, int land, int life) {}

    /**
     * A quicksand pit: its centre and its age in ticks, advanced by tickPits.
     */
    private static final class Pit {
        final Vec3 c;
        int age;
        Pit(Vec3 c) { this.c = c; }
    }

    /** A burning patch left where a meteor landed. */
    private record Scorch(Vec3 at, int born) {}

    /** A sun shaft orbiting the arena anchor. */
    private static final class Shaft {
        /**
         * Angle in radians around the anchor, advanced on every tickShafts call once shafts exist.
         */
        double angle;
        Shaft(double angle) { this.angle = angle; }
    }
}
