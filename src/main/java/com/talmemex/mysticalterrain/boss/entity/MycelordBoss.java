/*
 * Implements a fungal boss whose attacks are declared once in defineActions as chains of start,
 * tick, hit and end callbacks; many of them leave timed hazards (patches, mines, strips, fog) in
 * lists that customServerAiStep advances every server tick through tickHazards. Every start
 * callback calls begin() and every end calls guard(i), so payloads delayed through later() can
 * check their cast's sequence number and stay silent once that cast is hard-cancelled or the boss
 * dies. Players collect spore stacks through infest(), which bursts at five, and tickSpores decays
 * them once a second. While burrowed, ownCourse owns movement until the timer runs out and
 * rhizome_emerge is forced. The geometry helpers column, sector and rect choose who each attack
 * hits.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Mycelord: a fungal boss that leaves spore hazards (blight patches, spore mines,
 * rot strips, fog) behind its attacks, infests players with spore stacks that burst
 * at five, and burrows to resurface under its target.
 */
public class MycelordBoss extends MysticalBoss {

    /**
     * Sound set looked up under the boss id; the roar, ambient, hurt and death overrides near the
     * end each return one of its entries.
     */
    private static final BossSounds SOUNDS = BossSounds.of("mycelord");

    /**
     * P is the default palette and palette() switches to ROT from phase 3, but several effects
     * name P or ROT directly whatever the phase: the nova's safe circles, spore wisps on carriers,
     * the intro, the death and the phase bursts.
     */
    private static final Vfx.Palette P   = Vfx.Palette.SPORE.withDebris(Vfx.Debris.ASH);
    private static final Vfx.Palette ROT = new Vfx.Palette(0xF2E0FF, 0xC04AE8, 0x2A1A2E).withDebris(Vfx.Debris.ASH);
    private static final int VIOLET = 0xC04AE8;                      // the screen colour for the ultimate impact frame
    private static final int TEAL = 0x40E8C8;

    /**
     * The four hyphal_impale tables share an index: lance k starts at IMPALE_AT[k] (forward, left)
     * from the feet, turns IMPALE_YAW[k] degrees off the cast yaw, runs IMPALE_LEN[k] blocks and
     * telegraphs for IMPALE_TICK[k] ticks, and the hit index picks the lance.
     */
    private static final float[] IMPALE_YAW = {-30f, 30f, -12f, 12f};
    private static final int[]  IMPALE_TICK = {16, 20, 24, 28};      // staggered lances
    private static final double[][] IMPALE_AT = {{0.3, 2.8}, {0.3, -2.8}, {-1.5, 1.5}, {-1.5, -1.5}};
    private static final double[]  IMPALE_LEN = {16, 16, 18, 18};
    private static final int EMERGE_DRAW = 16, EMERGE_FILL = 21;
    /**
     * addPatch, addMine and addStrip drop the oldest entry once their list reaches its cap, and
     * brood summons at most MAX_SPORELINGS minus the sporelings already within 24 blocks.
     */
    private static final int MAX_PATCHES = 8, MAX_MINES = 10, MAX_STRIPS = 8, MAX_SPORELINGS = 8;

    /** ground speed (blocks/s) at which the walk and run loops play at normal rate */
    private static final double WALK_FEET = 1.68, RUN_FEET = 3.88;

    public static final float WIDTH = 3.0f;
    public static final float HEIGHT = 6.0f;
    public static final boolean FIRE_IMMUNE = false;

    /** per-player infestation: [stacks 0-5, last-stack tick]; gone when it rots out */
    private final Map<UUID, int[]> spores = new HashMap<>();

    // ── cast lifecycle ──────────────────────────────────────────
    private int castSeq;                                 // begin() bumps; delayed effects check it
    /**
     * later() consults this set before running a payload, and begin() trims it once it holds more
     * than 64 ids.
     */
    private final Set<Integer> deadCasts = new HashSet<>(); // hard-cancelled casts
    /**
     * Starts at -100 so the feint's condition tickCount - chainTick <= 1 fails until a rake has
     * finished; after that it holds only on that tick and the next one.
     */
    private int chainTick = -100;                        // tick the rake last finished — opens the feint window

    // ── terrain hazards ─────────────────────────────────────────
    private final List<Patch> patches = new ArrayList<>();
    private final List<Mine> mines = new ArrayList<>();
    private final List<Strip> strips = new ArrayList<>();
    private final List<Vec3> rings = new ArrayList<>();      // safe circles of the nova and the last bloom
    /**
     * Overwritten by placeRings; inRing adds 0.3, so with 2.2 a centre within 2.5 blocks
     * horizontally counts as inside.
     */
    private double ringRadius = 2.2;                          // radius of the current safe circles
    private @Nullable Vec3 fogAt;                             // stillfog origin
    private List<Vec3> fogRings = List.of();                  // circles exempt from the fog damage
    private double fogRingRadius = 2.2;                       // exempt radius
    /**
     * tickFog clears the fog on this tick and pulses whenever the ticks left are a multiple of 20.
     */
    private int fogUntil;
    /**
     * stormNext of -1 means not yet scheduled, so tickStorm's first phase-3 tick sets it 60 ticks
     * ahead; vortexNext limits the storm vortex to once per 100 ticks.
     */
    private int stormNext = -1, vortexNext;
    /**
     * Ticks left in the shelfshell ward's pulse: set to 240 by the ward hit, counted down by
     * tickWard, and zeroed early once the shield is gone.
     */
    private int wardPulse;

    // ── marks threaded through the action lambdas ───────────────
    /** origin and facing of the current attack */
    private Vec3 anchor = Vec3.ZERO;
    /**
     * The cast's start callback fixes these, and its hits read them back, so the hit lands on the
     * telegraphed shape even if the boss turns in between.
     */
    private float anchorYaw;
    /**
     * Filled for all four lances at impale start; the hit with index k reads entry k.
     */
    private final Vec3[] impaleFrom = new Vec3[4];   // ground start of each lance
    private final List<Vec3> blightSpots = new ArrayList<>();
    /**
     * Held from rot_grasp's first hit to its release; releaseGrab, called from the grasp's start
     * and end, the stagger and a fight reset, is the only way it goes back to null.
     */
    private @Nullable LivingEntity grabbed;
    private Vec3 grabSpot = Vec3.ZERO;
    /**
     * Set by vaultLaunch and cleared on landing, at the end and on a stagger; the vault tick
     * steers only while it is true.
     */
    private boolean vaulting;
    private Vec3 vaultFrom = Vec3.ZERO, vaultTo = Vec3.ZERO;
    /**
     * Height of the arc above the straight line from vaultFrom to vaultTo at the midpoint, where
     * apex * 4 * s * (1 - s) peaks at s = 0.5.
     */
    private double vaultApex = 3;
    /**
     * Marks picked by a start or an early tick and read by a later hit; the snare, bolt, geyser
     * and crown marks are reset to null at cast start, so a hit without its mark does nothing.
     */
    private @Nullable Vec3 snareAt;
    private @Nullable Vec3 boltAim;
    private @Nullable Vec3 geyserNext;
    private @Nullable Vec3 crownAt;
    private @Nullable LivingEntity sporefallMark;

    // ── torrent cone geometry (wider + longer in phase 3) ──
    private float torrentHalf = 30f;
    /**
     * Set at gill_torrent start and read by every one of its hits, so a single cast keeps one cone
     * size throughout.
     */
    private double torrentRange = 12;

    // ── rhizome dive ────────────────────────────────────────────
    private boolean underground;
    /**
     * Set by the dive hit and counted down once per tick in ownCourse; the emerge spot is
     * committed when it reaches 16 and the boss surfaces at 0.
     */
    private int burrowTicks;
    /**
     * Null until committed, and while it is null ownCourse steers toward the target's predicted
     * position.
     */
    private @Nullable Vec3 emergeAt;

    // ── brains ──────────────────────────────────────────────────
    private boolean pendingDesperation;
    /**
     * Highest phase reached; onPhaseChange compares against it to tell whether an ultimate has
     * just been unlocked.
     */
    private int phaseSeen;
    /**
     * Consecutive server ticks without a target; reaching 600 resets the fight once.
     */
    private int lonely;
    /**
     * sporelingsNear caches its count for the tick stored in countTick; setting countTick to -1
     * forces a recount after a summon.
     */
    private int countTick = -1, sporelingCount;
    /**
     * Starts at -1 so the first look plays with no transition.
     */
    private int lookShown = -1;        // phase look currently shown
    private double gaitSpeed;          // smoothed ground speed (client side), drives the gait rate

    public static AttributeSupplier.Builder attributes() {
        return MysticalBoss.bossAttributes(960, 16, 0.22, 12);
    }

    public MycelordBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level, "mycelord", BossEvent.BossBarColor.BLUE);
    }

    @Override protected boolean v2() { return true; }

    @Override public float defense() { return 0.42f; }

    @Override public int bossLevel() { return 66; }

    @Override public float poiseMax() { return 150; }

    @Override public int enrageTicks() { return 7200; }

    @Override protected double runSpeed() { return 1.35; }

    @Override protected double preferredDistance() { return 5; }

    @Override protected boolean canDodge() { return true; }

    @Override protected boolean preferBlink() { return false; }

    @Override
    protected float[] phaseThresholds() {
        return new float[]{0.75f, 0.5f, 0.25f};
    }

    /**
     * onIntroTick and onDeathTick time their effects against these tick counts, for example the
     * intro explosion at 110 ticks left.
     */
    @Override public int introTicks() { return 140; }

    @Override public int deathTicks() { return 150; }

    /** spore palette, the rot palette from phase 3 */
    @Override
    public Vfx.Palette palette() {
        return phase() >= 3 ? ROT : P;
    }

    /** shorthand for {@link #palette()} */
    private Vfx.Palette pal() {
        return palette();
    }

    /** only the dive animation is held */
    @Override
    protected boolean isHeld(String anim) {
        return "rhizome_dive".equals(anim);
    }

    /** immune while burrowed */
    @Override
    protected boolean immune() {
        // hurtServer separately refuses all damage that does not bypass invulnerability while
        // underground.
        return underground;
    }

    /**
     * Registers every move in list order. A hit index picks the beat within a multi-hit move, and
     * an end index of -2 marks a hard cancel for guard().
     */
    @Override
    protected void defineActions(List<BossAction> out) {

        // The cone is fixed at start with its apex 2 blocks ahead of the feet, and the hit reuses
        // that same cone; utility drops to 0.6 while the target blocks.
        out.add(BossAction.of("shelf_cleave", 1.4, 0.6).range(0, 6.5).cooldown(50).weight(14)
                .tags("melee").lockFacing()
                .advance(0.35, 0.6, 0.2)
                .telegraph(0, 0.6)
                .combo("rootgrasp_rake", 0.35f)
                .utility((b, t, c) -> c.targetBlocking ? 0.6f : 1f)
                .start((b, level, t, i) -> {
                    begin();
                    // A 180-degree turn limit lets the boss face the predict() point for a 6-tick
                    // lead in a single step.
                    aim(t, 6, 180);
                    setAnchor(level, 2.0);
                    Vfx.telegraphCone(level, anchor, anchorYaw, 65f, 6.5, 12, pal());
                })
                .hit((b, level, t, i) -> {
                    for (LivingEntity e : sector(level, anchor, anchorYaw, 65f, 6.5)) {
                        physical(level, e, 18f);
                        shove(e, position(), 1.1, 0.35);
                        Vfx.impact(level, mid(e), pal(), 0.7);
                    }
                    Vfx.slashArc(level, local(0.4, 2.4, 0), anchorYaw, 0, 8f, 6, pal(), 210f);
                })
                .end((b, level, t, i) -> guard(i)));

        out.add(BossAction.of("rootgrasp_rake", 1.25, 0.5).range(0, 6).cooldown(60).weight(11)
                .tags("melee").lockFacing()
                .advance(0.15, 0.5, 0.15)
                .telegraph(0, 0.5)
                .combo("cap_crash_feint", 0.15f)
                .combo("cap_crash", 0.25f)
                .start((b, level, t, i) -> {
                    begin();
                    aim(t, 6, 90);
                    setAnchor(level, 2.05);
                    Vfx.telegraphCone(level, anchor, anchorYaw, 45f, 6, 10, pal());
                })
                .hit((b, level, t, i) -> {
                    Vec3 hand = local(1.2, 1.8, 1.0);
                    for (LivingEntity e : sector(level, anchor, anchorYaw, 45f, 6)) {
                        // Blocking is read before damage is applied, so a guarded target still
                        // takes the hit but skips the wither and the spore stack.
                        boolean guarded = e.getItemBlockingWith() != null;
                        physical(level, e, 16f);
                        if (!guarded) {
                            afflict(e, MobEffects.WITHER, 60, 0);
                            infest(level, e, 1);
                        }
                        // A negative push strength drags the target toward the boss, and only
                        // targets more than 2.5 blocks out are dragged.
                        if (e.position().subtract(position()).horizontalDistance() > 2.5) shove(e, position(), -0.9, 0.15);
                    }
                    Vfx.claw(level, hand, anchorYaw, 20f, 5.5, pal());
                    Vfx.debris(level, hand, Vfx.Debris.ASH, pal().glow(), 8, 0.2);
                })
                .end((b, level, t, i) -> {
                    guard(i);
                    if (i == -1) chainTick = tickCount; // opens the cap_crash_feint window
                }));

        // Telegraphs an 8-block line from an anchor half a block ahead and breaks guards through
        // capCrash; utility rises to 1.5 when the target is under 35% health.
        out.add(BossAction.of("cap_crash", 2.0, 0.95).range(0, 8.5).cooldown(140).weight(12)
                .tags("melee aoe guard_break").lockFacing()
                .superArmor()
                .telegraph(0, 0.95)
                .utility((b, t, c) -> c.targetHealth < 0.35f ? 1.5f : 1f)
                .start((b, level, t, i) -> {
                    begin();
                    aim(t, 10, 90);
                    setAnchor(level, 0.5);
                    Vfx.telegraphLine(level, anchor, dirOf(anchorYaw), 8, 3.6, 19, pal());
                })
                .tick((b, level, t, tick) -> {
                    // Gathers above the head every other tick from 8 to 18 as the wind-up tell.
                    if (tick >= 8 && tick <= 18 && tick % 2 == 0)
                        Vfx.gather(level, local(0, 5.2, 0), pal(), 3, 8);
                })
                .hit((b, level, t, i) -> capCrash(level, 2.1, 32f, 1.4))
                .end((b, level, t, i) -> guard(i)));

        // Only eligible from phase 2 and within a tick of a rake finishing (see chainTick). It
        // shares capCrash with cap_crash but has a longer wind-up, a 2.5 half width and 36 base
        // damage.
        out.add(BossAction.of("cap_crash_feint", 2.6, 1.45).range(0, 8.5).cooldown(160).phase(2).weight(6)
                .tags("melee aoe guard_break").lockFacing()
                .superArmor()
                .telegraph(0, 1.45)
                .when((b, t) -> tickCount - chainTick <= 1)
                .start((b, level, t, i) -> {
                    begin();
                    aim(t, 12, 90);
                    setAnchor(level, 0.5);
                    Vfx.telegraphLine(level, anchor, dirOf(anchorYaw), 8, 4.4, 29, pal());
                })
                .tick((b, level, t, tick) -> {
                    if (tick == 19) {
                        // the feint: a fake slam before the real crash
                        Vfx.smoke(level, local(2.5, 0.3, 0), pal().smoke(), 6, 1.2, 0.8);
                        Vfx.shake(level, position(), 16, 0.25, 4);
                    } else if (tick >= 20 && tick <= 28 && tick % 2 == 0)
                        Vfx.gather(level, local(0, 5.2, 0), pal(), 3, 8);
                })
                .hit((b, level, t, i) -> capCrash(level, 2.5, 36f, 1.7))
                .end((b, level, t, i) -> guard(i)));

        // Utility is 1.8 with two or more nearby targets, 1.2 under 4 blocks and 0.7 otherwise.
        out.add(BossAction.of("rootquake_stomp", 1.8, 0.7, 1.2).range(0, 6.5).cooldown(100).weight(9)
                .tags("melee aoe").superArmor()
                .telegraph(0, 1.2)
                .combo("rot_grasp", 0.25f)
                .utility((b, t, c) -> c.surroundCount >= 2 ? 1.8f : c.dist < 4 ? 1.2f : 0.7f)
                .start((b, level, t, i) -> {
                    begin();
                    Vfx.telegraphCircle(level, feet(level), 5, 14, pal());
                })
                .hit((b, level, t, i) -> {
                    Vec3 f = feet(level);
                    // Hit 0 slams a 5-block circle and telegraphs the next beat: 9 blocks from
                    // phase 2, 4 before. Later hits send a 9-block wave from phase 2, or a small
                    // 4-block slam earlier.
                    if (i == 0) {
                        BossFx.slam(level, this, f, 5, 22f, 1.2);
                        Vfx.heavyImpact(level, f, pal(), 1.0);
                        Vfx.groundCrack(level, f, 5, pal());
                        Vfx.telegraphCircle(level, f, phase() >= 2 ? 9 : 4, 10, pal());
                    } else if (phase() >= 2) {
                        // Grows to radius 9 over 12 ticks, hitting each grounded entity once as
                        // the ring passes it.
                        wave(level, f, 9, 12, 20f, 1.0);
                        Vfx.heavyImpact(level, f, pal(), 1.2);
                    } else {
                        BossFx.slam(level, this, f, 4, 10f, 0.8);
                        Vfx.shockwave(level, f, pal(), 4);
                    }
                })
                .end((b, level, t, i) -> guard(i)));

        out.add(BossAction.of("sporeback_eruption", 1.1, 0.45).range(0, 7).cooldown(80).weight(10)
                .tags("melee aoe behind").lockFacing()
                .telegraph(0, 0.45)
                .combo("shelf_cleave", 0.35f)
                .start((b, level, t, i) -> {
                    begin();
                    // Centred on the feet rather than an offset point, so the rear cone begins at
                    // the boss itself.
                    anchor = feet(level);
                    anchorYaw = getYRot() + 180f;       // behind us
                    Vfx.telegraphCone(level, anchor, anchorYaw, 70f, 7, 9, pal());
                    Vfx.chargeUp(level, sacs(), pal(), 9);
                })
                .hit((b, level, t, i) -> {
                    Vec3 sacs = local(0.2, 4.0, 0);
                    for (LivingEntity e : sector(level, anchor, anchorYaw, 70f, 7)) {
                        magic(level, e, 20f);
                        afflict(e, MobEffects.POISON, 60, 1);
                        infest(level, e, 2);
                        shove(e, position(), 1.3, 0.4);
                    }
                    Vfx.explosion(level, sacs, pal(), 2);
                    Vfx.streaks(level, sacs, fwd().scale(-1), pal(), 12);
                    Vfx.smoke(level, sacs, pal().smoke(), 12, 2.0, 2.0);
                })
                .end((b, level, t, i) -> guard(i)));

        // Hit 0 grabs the player nearest the attack line; the tick reels them up to the hand from
        // tick 12 to 31, and the second hit slams them at grabSpot. Utility is 0 against flying
        // targets.
        out.add(BossAction.of("rot_grasp", 2.4, 0.55, 1.6).range(0, 6.5).cooldown(220).phase(2).weight(9)
                .tags("melee guard_break").lockFacing().superArmor()
                .advance(0.4, 0.55, 0.25)
                .telegraph(0, 1.6)
                .utility((b, t, c) -> c.targetFlying ? 0f : c.dist < 5 ? 1.3f : 1f)
                .start((b, level, t, i) -> {
                    begin();
                    releaseGrab();
                    aim(t, 8, 90);
                    setAnchor(level, 1.5);
                    Vfx.telegraphCone(level, anchor, anchorYaw, 30f, 6.5, 11, pal());
                    // The slam spot is fixed 3.5 blocks ahead at start and telegraphed for 32
                    // ticks, so the landing is visible before the grab.
                    grabSpot = groundAt(level, feet(level).add(dirOf(anchorYaw).scale(3.5)), 6);
                    Vfx.telegraphCircle(level, grabSpot, 3.5, 32, pal());
                })
                .tick((b, level, t, tick) -> {
                    LivingEntity g = grabbed;
                    // Ticks outside 12 to 31 leave the held entity alone.
                    if (g == null || tick < 12 || tick > 31) return;
                    // Lets go if the target died, changed level or drifted beyond 12 blocks (144
                    // is 12 squared).
                    if (!g.isAlive() || g.level() != level() || g.distanceToSqr(this) > 144) { releaseGrab(); return; }
                    // k rises from 0 at tick 11 to 1 at tick 24; at tick 17, k ≈ 0.46 puts the
                    // hand about 2.7 forward and 2.4 up, and velocity set to 60% of the gap pulls
                    // the target toward it.
                    double k = Math.min(1, (tick - 11) / 13.0);
                    Vec3 hand = local(3.6 - 2.0 * k, 0.9 + 3.3 * k, 0.6);
                    g.setDeltaMovement(hand.subtract(g.position()).scale(0.6));
                    g.syncVelocity = true;
                    // Clearing fall distance every tick keeps height gained while held from
                    // counting as a fall.
                    g.resetFallDistance();
                    if (tick % 10 == 0) {
                        afflict(g, MobEffects.WITHER, 40, 1);
                        infest(level, g, 1);
                    }
                    if (tick % 3 == 0) Vfx.sparks(level, hand, pal().glow(), 6, 0.2, 0.14);
                })
                .hit((b, level, t, i) -> {
                    if (i == 0) {
                        grab(level);
                    } else {
                        LivingEntity g = grabbed;
                        Vec3 at = grabSpot;
                        if (g != null && g.isAlive()) {
                            g.teleportTo(at.x, at.y + 0.1, at.z);     // slammed down at the marked spot
                            g.setDeltaMovement(Vec3.ZERO);
                            physical(level, g, 28f);
                            afflict(g, MobEffects.SLOWNESS, 40, 2);
                            infest(level, g, 2);
                        }
                        for (LivingEntity e : column(level, at, 3.5, 1.5, 3)) {
                            // The grabbed target is skipped because it already took the 28-damage
                            // slam above.
                            if (e != g) physical(level, e, 14f);
                        }
                        // Released before the knock-up so no later reel tick can overwrite its
                        // velocity.
                        releaseGrab();
                        if (g != null && g.isAlive()) shove(g, position(), 0.4, 0.8);
                        Vfx.heavyImpact(level, at, pal(), 1.3);
                        Vfx.groundCrack(level, at, 3.5, pal());
                    }
                })
                .end((b, level, t, i) -> {
                    guard(i);
                    // Releasing here again makes sure a cancelled or interrupted grasp never
                    // leaves a target held.
                    releaseGrab();
                }));

        out.add(BossAction.of("puffball_vault", 2.4, 0.5, 1.5).range(7, 24).cooldown(200).weight(9)
                .tags("gap_closer aoe").lockFacing().superArmor()
                .telegraph(0.5, 1.5)
                .utility((b, t, c) -> vaultScore(t, c))
                .start((b, level, t, i) -> {
                    begin();
                    // Cleared at start so the tick does no steering before vaultLaunch has set up
                    // an arc.
                    vaulting = false;
                    aim(t, 20, 180);
                })
                .tick((b, level, t, tick) -> {
                    // windup gather, then steer along the arc set up by vaultLaunch
                    if (tick < 10) {
                        if (tick % 3 == 0) Vfx.gather(level, feet(level), pal(), 2.5, 6);
                        return;
                    }
                    // Steering covers ticks 11 to 30 and only after hit 0 has launched the vault.
                    if (tick <= 10 || tick > 30 || !vaulting) return;
                    // s runs from 0.05 to 1.0 over the 20 steered ticks; with apex 5 the lift
                    // above the line is 3.75 at s 0.25 and 5 at s 0.5.
                    double s = (tick - 10) / 20.0;
                    Vec3 p = vaultFrom.lerp(vaultTo, s).add(0, vaultApex * 4 * s * (1 - s), 0);
                    Vec3 v = p.subtract(position());
                    if (v.lengthSqr() > 9) v = v.normalize().scale(3.0); // cap the motion at 3 blocks a tick
                    setDeltaMovement(v);
                    // Faces the direction of travel unless horizontal speed is below 0.05 blocks a
                    // tick (0.0025 squared), which keeps the yaw steady near the peak.
                    if (v.horizontalDistanceSqr() > 0.0025)
                        face((float) (Mth.atan2(v.z, v.x) * 180.0 / (float) Math.PI) - 90);
                    if (tick % 2 == 0) Vfx.trail(level, local(0, 3.0, 0), pal(), 1.2);
                })
                .hit((b, level, t, i) -> {
                    // Hit 0 launches and any later hit lands.
                    if (i == 0) vaultLaunch(level, t);
                    else vaultLand(level);
                })
                .end((b, level, t, i) -> {
                    guard(i);
                    // Gravity is restored if the vault is still airborne or the cast was
                    // hard-cancelled, so a vault cut off mid-arc cannot leave the boss floating.
                    if (vaulting || i == -2) setNoGravity(false);
                    vaulting = false;
                }));

        // Utility is 0 when canBurrow fails, doubled against an unreachable target and raised a
        // further 1.5 times once kiting passes 60 ticks.
        out.add(BossAction.of("rhizome_dive", 1.6, 1.1).range(6, 32).cooldown(320).phase(1).weight(8)
                .tags("mobility gap_closer").lockFacing().superArmor()
                .utility((b, t, c) -> !canBurrow() ? 0f
                        : (c.targetUnreachable ? 2f : 1f) * (c.kitingTicks > 60 ? 1.5f : 1f))
                .start((b, level, t, i) -> {
                    begin();
                    Vfx.groundCrack(level, feet(level), 3.5, pal());
                })
                // dirt thrown up while it digs in
                .tick((b, level, t, tick) -> {
                    if (tick >= 4 && tick <= 22 && tick % 4 == 0) {
                        Vec3 f = feet(level);
                        Vfx.debris(level, f, Vfx.Debris.ASH, pal().smoke(), 8, 0.2);
                        Vfx.smoke(level, f, pal().smoke(), 4, 1.5, 0.6);
                    }
                    // The boss turns invisible at tick 25 only if the hit has already set
                    // underground.
                    if (tick == 25 && underground) setInvisible(true);
                })
                .hit((b, level, t, i) -> {
                    // From here ownCourse drives movement. The burrow lasts 44 ticks in phases 0
                    // and 1, 36 in phase 2 and 28 in phase 3.
                    underground = true;
                    // shorter burrow in later phases
                    burrowTicks = 44 - 8 * Math.max(0, phase() - 1);
                    emergeAt = null;
                    Vfx.explosion(level, feet(level), pal(), 1.4);
                })
                .end((b, level, t, i) -> {
                    guard(i);
                    // A hard cancel brings it up at once without forcing the emerge attack.
                    if (i == -2) surface(level, false);
                }));

        // Reachable only through forceAction from ownCourse or surface(level, true); its combos
        // can lead straight into a cleave or a grasp.
        out.add(BossAction.of("rhizome_emerge", 1.8, 0.25).range(0, 64).cooldown(0).weight(1)
                .tags("aoe gap_closer").anyTarget().superArmor()
                .when((b, t) -> false)        // the dive brings it back; never a roster pick
                .combo("shelf_cleave", 0.4f)
                .combo("rot_grasp", 0.2f)
                .start((b, level, t, i) -> {
                    begin();
                })
                .hit((b, level, t, i) -> {
                    Vec3 f = feet(level);
                    for (LivingEntity e : column(level, f, 4.5, 1.5, 4)) physical(level, e, 30f);
                    BossFx.launch(level, this, f, 4.5, 1.0);
                    Vfx.heavyImpact(level, f, pal(), 1.6);
                    Vfx.pillar(level, f, pal(), 9, 1.4);
                    Vfx.groundCrack(level, f, 4.5, pal());
                    Vfx.debris(level, f, Vfx.Debris.ASH, pal().glow(), 24, 0.4);
                    if (phase() >= 2) {
                        // a ring of spikes around the emerge point
                        for (int k = 0; k < 6; k++) {
                            // Six spikes 60 degrees apart with up to 0.3 radians of jitter, 6
                            // blocks out, each striking 8 ticks after its circle appears.
                            double a = k * Math.PI / 3 + getRandom().nextDouble() * 0.3;
                            Vec3 s = groundAt(level, f.add(Math.cos(a) * 6, 0, Math.sin(a) * 6), 6);
                            Vfx.telegraphCircle(level, s, 1.3, 8, pal());
                            later(8, () -> {
                                for (LivingEntity e : column(level, s, 1.3, 1.0, 3)) physical(level, e, 12f);
                                Vfx.pillar(level, s, pal(), 3, 0.6);
                                Vfx.shards(level, s.add(0, 0.5, 0), pal().glow(), 8, 0.35);
                            });
                        }
                    }
                })
                .end((b, level, t, i) -> guard(i)));

        out.add(BossAction.of("rhizome_snare", 1.6, 0.85).range(8, 26).cooldown(240).phase(1).weight(8)
                .tags("ranged gap_closer punish")
                .telegraph(0.15, 0.85)
                .combo("rot_grasp", 0.35f)
                .combo("shelf_cleave", 0.3f)
                .utility((b, t, c) -> (c.kitingTicks > 60 ? 1.5f : 1f) * (c.targetFlying ? 1.5f : 1f))
                .start((b, level, t, i) -> {
                    begin();
                    snareAt = null;
                })
                // the snare spot is marked before it strikes
                .tick((b, level, t, tick) -> {
                    // The spot comes from predict(t, 14) on tick 3, so a target that keeps moving
                    // walks into it.
                    if (tick != 3 || t == null) return;
                    Vec3 at = groundAt(level, predict(t, 14), 40);
                    snareAt = at;
                    Vfx.telegraphCircle(level, at, 2.2, 14, pal());
                    // line from the boss to the snare
                    Vec3 f = feet(level);
                    Vec3 d = at.subtract(f).horizontal();
                    if (d.lengthSqr() > 0.01)
                        Vfx.telegraphLine(level, f, d.normalize(), d.length(), 1.2, 14, pal());
                })
                .hit((b, level, t, i) -> {
                    Vec3 at = snareAt;
                    // Null when there was no target on tick 3.
                    if (at == null) return;
                    for (LivingEntity e : column(level, at, 2.2, 1.0, 8)) {
                        magic(level, e, 14f);
                        afflict(e, MobEffects.SLOWNESS, 25, 6);
                        infest(level, e, 1);
                        if (e.isFallFlying()) e.stopFallFlying();
                        Vfx.beam(level, local(0.6, 1.5, 1.5), e.position().add(0, 1.0, 0), pal(), 0.35, 12);
                        for (int k = 1; k <= 8; k++)                 // dragged in, stopping within 3.5 blocks
                            later(k, () -> {
                                // Each of the eight pulls checks the gap first, so a target
                                // already within 3.5 blocks is left alone; that check also keeps
                                // normalize() from ever seeing a zero vector.
                                if (!e.isAlive() || e.position().subtract(position()).horizontalDistance() <= 3.5) return;
                                Vec3 v = position().subtract(e.position()).horizontal().normalize().scale(0.9);
                                // set, not added: the pull overrides the target's own motion
                                e.setDeltaMovement(v.x, 0.12, v.z);
                                e.syncVelocity = true;
                            });
                    }
                    Vfx.pillar(level, at, pal(), 3, 0.8);
                    Vfx.groundCrack(level, at, 2.2, pal());
                })
                .end((b, level, t, i) -> guard(i)));

        out.add(BossAction.of("puffball_barrage", 2.2, 0.7, 1.05, 1.4).range(5, 30).cooldown(110).weight(11)
                .tags("ranged")
                .utility((b, t, c) -> c.dist > 10 ? 1.3f : 1f)
                .start((b, level, t, i) -> {
                    begin();
                })
                .hit((b, level, t, i) -> {
                    if (t == null) return;
                    // Blob count: 1 in phase 0, 2 from phase 1, plus one while enraged, so an
                    // enraged phase-2 barrage throws three.
                    int n = (phase() == 0 ? 1 : 2) + (enraged() ? 1 : 0);
                    Vec3 first = groundAt(level, predict(t, 20), 24);
                    Vec3 from = local(3.3, 2.2, 0.15);
                    // Only the first blob lands on the predicted spot; the rest land at points
                    // BossFx.around picks near it. From phase 2, blobs 0, 2 and so on plant a mine
                    // at tick 21, one tick after lob's 20-tick flight ends.
                    for (int k = 0; k < n; k++) {
                        Vec3 at = k == 0 ? first : groundAt(level, BossFx.around(level, this, first, 2.5, 5), 6);
                        lob(level, from, at);
                        // every other blob also plants a mine
                        if (phase() >= 2 && k % 2 == 0) later(21, () -> addMine(level, at));
                    }
                    Vfx.flare(level, from, pal().glow(), 1.2, 5);
                })
                .end((b, level, t, i) -> guard(i)));

        out.add(BossAction.of("gill_torrent", 2.6, 1.0, 1.3, 1.6, 1.9).range(3, 13).cooldown(160).weight(10)
                .tags("ranged aoe").lockFacing()
                .telegraph(0, 1.0)
                .utility((b, t, c) -> c.dist >= 4 && c.dist <= 10 ? 1.3f : 1f)
                .start((b, level, t, i) -> {
                    begin();
                    aim(t, 12, 90);
                    boolean bloom = phase() >= 3;          // wider and longer cone in phase 3
                    torrentHalf = bloom ? 40f : 30f;
                    torrentRange = bloom ? 14 : 12;
                    Vfx.telegraphCone(level, feet(level), getYRot(), torrentHalf, torrentRange, 20, pal());
                })
                // slowly tracks its target while the torrent flows
                .tick((b, level, t, tick) -> {
                    // From tick 21 to 39 it re-aims at the target's current position, turning at
                    // most 3 degrees a tick (4.5 in phase 3); the hits read getYRot, so the cone
                    // follows this turn.
                    if (tick >= 21 && tick <= 39 && t != null) aim(t, 0, phase() >= 3 ? 4.5f : 3f);
                })
                .hit((b, level, t, i) -> {
                    Vec3 f = feet(level);
                    float yaw = getYRot();
                    for (LivingEntity e : sector(level, f, yaw, torrentHalf, torrentRange)) {
                        magic(level, e, 9f);
                        afflict(e, MobEffects.NAUSEA, 100, 0);
                        afflict(e, MobEffects.POISON, 40, 0);
                        infest(level, e, 1);
                    }
                    // the spray from the maw out along the cone
                    Vec3 fw = dirOf(yaw);
                    Vec3 maw = maw();
                    Vfx.streaks(level, maw, fw.add(0, -0.25, 0), pal(), 14);
                    Vfx.smoke(level, maw.add(fw.scale(torrentRange * 0.5)), pal().smoke(), 10, torrentRange * 0.35, 1.2);
                    Vfx.debris(level, maw.add(fw.scale(3.0)), Vfx.Debris.ASH, pal().glow(), 12, 0.5);
                    // spore puffs along the cone, spreading with distance
                    double spreadK = Math.tan(Math.toRadians(torrentHalf)) * 0.5;
                    // Puffs spread by along * tan(halfAngle) * 0.5, about 1.7 blocks at 6 blocks
                    // with the 30-degree cone. Dividing by 6.5 keeps the last puff short of the
                    // tip: at range 12 they sit from about 1.8 to 11.1 blocks, dropping from about
                    // 3.1 to 1.0 blocks high.
                    for (int k = 1; k <= 6; k++) {
                        double along = torrentRange * k / 6.5;
                        Vec3 p = f.add(fw.scale(along)).add(0, 1.0 + 2.5 * (1.0 - k / 6.0), 0);
                        level.sendParticles(ParticleTypes.WARPED_SPORE, p.x, p.y, p.z,
                                5, along * spreadK, 0.4, along * spreadK, 0.02);
                    }
                })
                .end((b, level, t, i) -> guard(i)));

        out.add(BossAction.of("blinding_sporebolt", 0.9, 0.35).range(6, 34).cooldown(120).weight(6)
                .tags("ranged punish")
                .combo("puffball_vault", 0.3f)
                .utility((b, t, c) -> c.targetUnreachable ? 1.5f : 1f)
                .start((b, level, t, i) -> {
                    begin();
                    Vfx.chargeUp(level, maw(), pal(), 7);
                    boltAim = null;
                    // The lead is the distance divided by 2.2, the scale given to the bolt
                    // velocity in the hit, so a target 11 blocks away gets a 5-tick lead.
                    if (t == null) return;
                    // lead the aim by the bolt's flight time
                    Vec3 aimAt = predict(t, Math.sqrt(distanceToSqr(t)) / 2.2);
                    boltAim = aimAt;
                    Vec3 f = feet(level);
                    Vec3 d = aimAt.subtract(f).horizontal();
                    if (d.lengthSqr() > 0.01)
                        Vfx.telegraphLine(level, f, d.normalize(), d.length(), 0.8, 7, pal());
                })
                .hit((b, level, t, i) -> {
                    // aimed a block above the marked ground point
                    Vec3 aimAt = boltAim;
                    // Null when there was no target at start.
                    if (aimAt == null) return;
                    Vec3 maw = maw();
                    Vec3 dir = aimAt.add(0, 1.0, 0).subtract(maw).normalize();
                    // From phase 2 the extra two bolts are turned 6 degrees to either side of the
                    // centre line.
                    int shots = phase() >= 2 ? 3 : 1;
                    for (int k = 0; k < shots; k++) {
                        Vec3 d = k == 0 ? dir : dir.yRot((float) Math.toRadians(k == 1 ? 6 : -6));
                        BossBolt.shoot(level, this, BossBolt.Style.SPORE, maw, d.scale(2.2), dmg(16f))
                                .effect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0))
                                .life(30);
                    }
                    Vfx.flare(level, maw, pal().glow(), 1.4, 5);
                })
                .end((b, level, t, i) -> guard(i)));

        out.add(BossAction.of("skyrot_geyser", 1.6, 0.9).range(0, 36).cooldown(140).weight(7)
                .tags("ranged anti_air")
                .combo("blinding_sporebolt", 0.3f)
                // favoured against flyers; against a grounded target only when it can't be reached
                .utility((b, t, c) -> !(c.targetFlying || c.targetAirborne) ? (c.targetUnreachable ? 3f : 0.35f) : 1f)
                .start((b, level, t, i) -> {
                    begin();
                    geyserNext = null;
                    // Without a target the first geyser erupts under the boss itself.
                    anchor = t != null ? groundAt(level, predict(t, 18), 40) : feet(level);
                    geyserMark(level, anchor, 18);
                })
                // the chase: follow-up geysers toward where they're going
                .tick((b, level, t, tick) -> {
                    if (phase() < 2 || t == null) return;
                    if (tick == 4) {
                        Vec3 g = groundAt(level, predict(t, 22), 40);
                        geyserNext = g;
                        geyserMark(level, g, 18);
                        // Each follow-up erupts when its 18-tick mark runs out.
                        later(18, () -> geyser(level, g));
                    } else if (tick == 8 && geyserNext != null) {
                        // prefer the context's tracked velocity for the current target
                        Vec3 v = ctx().target == t ? ctx().targetVelocity.horizontal() : t.getDeltaMovement().horizontal();
                        // The third geyser goes 4 blocks past the second along the target's
                        // horizontal velocity; if the target is still, it follows the line from
                        // the boss through the second geyser, and if that is zero too, the boss's
                        // facing.
                        Vec3 d = v.lengthSqr() > 0.001 ? v.normalize() : geyserNext.subtract(position()).horizontal();
                        d = d.lengthSqr() > 0.0001 ? d.normalize() : fwd();
                        Vec3 g = groundAt(level, geyserNext.add(d.scale(4.0)), 40);
                        geyserMark(level, g, 18);
                        later(18, () -> geyser(level, g));
                    }
                })
                .hit((b, level, t, i) -> geyser(level, anchor))
                .end((b, level, t, i) -> guard(i)));

        out.add(BossAction.of("hyphal_impale", 2.0, 0.8, 1.0, 1.2, 1.4).range(3, 18).cooldown(170).phase(2)
                .weight(10).tags("ranged aoe").lockFacing()
                .telegraph(0, 1.4)
                .utility((b, t, c) -> c.dist > 6 ? 1.3f : 0.8f)
                .start((b, level, t, i) -> {
                    begin();
                    aim(t, 12, 90);
                    anchorYaw = getYRot();
                    Vec3 f = feet(level);
                    Vec3 fw = dirOf(anchorYaw);
                    Vec3 left = dirOf(anchorYaw - 90);
                    for (int k = 0; k < 4; k++) {
                        Vec3 d = dirOf(anchorYaw + IMPALE_YAW[k]);
                        impaleFrom[k] = groundAt(level, f.add(fw.scale(IMPALE_AT[k][0])).add(left.scale(IMPALE_AT[k][1])), 4);
                        Vfx.telegraphLine(level, impaleFrom[k], d, IMPALE_LEN[k], 2.0, IMPALE_TICK[k], pal());
                    }
                })
                .hit((b, level, t, i) -> {
                    Vec3 from = impaleFrom[i];
                    float yaw = anchorYaw + IMPALE_YAW[i];
                    // an unplaced lance doesn't strike
                    if (from == null) return;
                    Vec3 d = dirOf(yaw);
                    double len = IMPALE_LEN[i];
                    for (LivingEntity e : rect(level, from, yaw, len, 1.3)) {
                        physical(level, e, 20f);
                        shove(e, position(), 0.2, 0.7);
                        infest(level, e, 1);
                    }
                    Vfx.groundCrack(level, from, 1.2, pal());
                    // One pillar every 2 blocks at odd offsets 1, 3, 5 and so on: 8 for a 16-block
                    // lance, 9 for an 18-block one.
                    for (int s = 1; s <= (int) (len / 2); s++)
                        Vfx.pillar(level, groundAt(level, from.add(d.scale(s * 2 - 1)), 4), pal(), 2.5, 0.5);
                    Vfx.shards(level, from.add(d.scale(5)).add(0, 0.6, 0), pal().glow(), 6, 0.35);
                    Vfx.shards(level, from.add(d.scale(len - 5)).add(0, 0.6, 0), pal().glow(), 6, 0.35);
                    Vfx.groundCrack(level, groundAt(level, from.add(d.scale(len / 2)), 4), 2.5, pal());
                    // In phase 3 each lance leaves a 60-tick rot strip along its length, which
                    // tickStrips damages once a second.
                    if (phase() >= 3) addStrip(from, yaw, len, 60);
                })
                .end((b, level, t, i) -> guard(i)));

        out.add(BossAction.of("spore_maelstrom", 3.0, 1.0, 1.5, 2.0, 2.5).range(0, 16).cooldown(260).phase(1)
                .weight(8).tags("aoe").anyTarget().superArmor()
                .telegraph(0, 2.5)
                .combo("rootquake_stomp", 0.5f)
                .utility((b, t, c) -> (c.engagedPlayers >= 2 ? 1.4f : 1f) * (c.dist > 8 ? 1.3f : 1f))
                .start((b, level, t, i) -> {
                    begin();
                    Vec3 f = feet(level);
                    Vfx.vortex(level, f, 16, 10, pal(), 60);
                    Vfx.runeCircle(level, f, 5, pal(), 60, 0.08f);
                })
                // pull-in cadence
                .tick((b, level, t, tick) -> {
                    // Pulls every fourth tick from 10 to 56, with strength 0.18 plus 0.03 per
                    // phase.
                    if (tick >= 10 && tick <= 56 && tick % 4 == 0)
                        BossFx.pull(level, this, feet(level), 16, 0.18 + 0.03 * phase());
                })
                .hit((b, level, t, i) -> {
                    Vec3 f = feet(level);
                    for (LivingEntity e : column(level, f, 16, 2, 5)) {
                        magic(level, e, 6f);
                        afflict(e, MobEffects.POISON, 40, 0);
                        infest(level, e, 1);
                    }
                    // The shockwave radius grows by hit, 4, 7, 10 and 13, and hit index 3 adds the
                    // 5-block implosion.
                    Vfx.shockwave(level, f, pal(), 4 + 3 * i);
                    if (i == 3) {
                        // implosion
                        for (LivingEntity e : column(level, f, 5, 2, 4)) {
                            magic(level, e, 18f);
                            afflict(e, MobEffects.SLOWNESS, 30, 1);
                        }
                    }
                })
                .end((b, level, t, i) -> guard(i)));

        // Utility is 0 while six or more patches exist, which stops the field stacking past the
        // patch cap.
        out.add(BossAction.of("blight_field", 2.2, 1.1).range(0, 30).cooldown(420).phase(1).weight(7).tags("aoe")
                .anyTarget().superArmor()
                .telegraph(0, 1.1)
                .utility((b, t, c) -> patches.size() >= 6 ? 0f : 1f)
                .start((b, level, t, i) -> {
                    begin();
                    blightSpots.clear();
                    // Wants 3 + phase spots. The first is the target's predicted point when there
                    // is a target; the rest are BossFx.around picks at least 4 apart and 3 from
                    // the boss, with 4n tries in all, so fewer than n spots can result.
                    int n = 3 + phase();
                    if (t != null) blightSpots.add(groundAt(level, predict(t, 22), 24));
                    for (int tries = 0; blightSpots.size() < n && tries < n * 4; tries++) {
                        Vec3 s = BossFx.around(level, this, position(), 5, 16);
                        if (spaced(s, blightSpots, 4) && s.subtract(position()).horizontalDistance() >= 3) blightSpots.add(s);
                    }
                    for (Vec3 s : blightSpots) Vfx.telegraphCircle(level, s, 3, 22, pal());
                })
                .hit((b, level, t, i) -> {
                    int life = patchLife();     // longer in phase 3
                    for (Vec3 s : blightSpots) {
                        for (LivingEntity e : column(level, s, 3, 1, 3)) {
                            magic(level, e, 16f);
                            infest(level, e, 1);
                        }
                        Vfx.groundCrack(level, s, 3, pal());
                        Vfx.explosion(level, s, pal(), 1.2);
                        // These patches seed: on expiry from phase 2 each leaves a mine behind.
                        addPatch(s, 3, life, true);
                    }
                    Vfx.heavyImpact(level, local(1.5, 0, 0), pal(), 0.9);
                })
                .end((b, level, t, i) -> guard(i)));

        // Utility is 0 while warded and 0.3 above 90% health. The hit raises a shield worth 12% of
        // max health for 240 ticks and starts the matching 240-tick wardPulse.
        out.add(BossAction.of("shelfshell_ward", 2.0, 0.9).range(0, 40).cooldown(600).phase(1).weight(6)
                .tags("defensive").anyTarget()
                .utility((b, t, c) -> warded() ? 0f : getHealth() / getMaxHealth() > 0.9f ? 0.3f : 1f)
                .start((b, level, t, i) -> {
                    begin();
                    Vfx.gather(level, local(0, 3, 0), pal(), 4, 16);
                })
                .hit((b, level, t, i) -> {
                    shield(getMaxHealth() * 0.12f, 240);
                    Vfx.shieldBubble(level, local(0, 3, 0), 4.5, pal(), 32);
                    wardPulse = 240;
                })
                .end((b, level, t, i) -> guard(i)));

        out.add(BossAction.of("sporeling_brood", 2.4, 1.3).range(0, 32).cooldown(500).weight(7).tags("summon")
                .anyTarget()
                .telegraph(0.6, 1.3)
                .utility((b, t, c) -> sporelingsNear() >= 6 ? 0f : 1f)   // skip while the sporelings are already out
                .start((b, level, t, i) -> begin())
                .tick((b, level, t, tick) -> {
                    if (tick >= 12 && tick <= 26 && tick % 3 == 0)
                        Vfx.flare(level, sacs(), pal().glow(), 1.0 + tick * 0.05, 6);
                })
                .hit((b, level, t, i) -> {
                    Vfx.explosion(level, sacs(), pal(), 2);
                    // Summons 2 + phase sporelings, sped up in phase 3, capped by brood; from
                    // phase 2 a shaman joins, at most two nearby.
                    brood(level, 2 + phase(), phase() >= 3);
                    if (phase() >= 2) summonShaman(level);
                })
                .end((b, level, t, i) -> guard(i)));

        out.add(BossAction.of("deathcap_nova", 4.0, 2.4).range(0, 18).cooldown(900).phase(1).weight(8)
                .tags("aoe ultimate").anyTarget().superArmor()
                .telegraph(0.2, 2.4)
                .utility((b, t, c) -> c.engagedPlayers >= 2 ? 1.3f : 1f)
                .start((b, level, t, i) -> {
                    begin();
                    // Three safe circles of radius 2.2, 8 to 13 blocks out, telegraphed for 48
                    // ticks before the 14-block blast.
                    placeRings(level, 3, 8, 13, 2.2);
                    for (Vec3 r : rings) {
                        Vfx.ward(level, r, 2.2, P, 48);
                        Vfx.runeCircle(level, r, 2.2, P, 48, 0.05f, Vfx.Rune.ARCANE);
                    }
                    Vfx.telegraphCircle(level, feet(level), 14, 48, ROT);
                    Vfx.chargeUp(level, local(0, 4.6, 0), ROT, 48);
                })
                .tick((b, level, t, tick) -> {
                    if (tick >= 8 && tick <= 46 && tick % 4 == 0)
                        Vfx.gather(level, local(0, 3.5, 0), ROT, 14 - tick * 0.2, 16);
                })
                .hit((b, level, t, i) -> {
                    Vec3 f = feet(level);
                    Vfx.nova(level, local(0, 3, 0), ROT, 14);
                    Vfx.heavyImpact(level, f, ROT, 2.5);
                    Vfx.impactFrame(level, f, 40, VIOLET, 0.6f);
                    for (LivingEntity e : column(level, f, 14, 2, 6)) {
                        // Anyone inside a circle takes no damage and loses two stacks instead of
                        // gaining three.
                        if (inRing(e, rings, ringRadius)) {
                            // standing in a safe circle sheds spores instead
                            infest(level, e, -2);
                            continue;
                        }
                        physical(level, e, 52f);
                        afflict(e, MobEffects.WITHER, 100, 1);
                        infest(level, e, 3);
                        shove(e, f, 1.6, 0.5);
                    }
                    for (Vec3 r : rings) Vfx.auraRing(level, r, P, 2.2);
                    if (phase() >= 3) {
                        // copied now: the rings are cleared when the action ends
                        List<Vec3> safe = List.copyOf(rings);
                        double rr = ringRadius;
                        later(1, () -> startFog(level, f, safe, rr));
                    }
                })
                .end((b, level, t, i) -> {
                    guard(i);
                    // Clears the circles after the cast; the phase-3 fog holds its own copy.
                    rings.clear();
                }));

        out.add(BossAction.of("sporefall", 4.2, 1.4, 1.8, 2.2, 2.6, 3.4).range(0, 32).cooldown(1000).phase(2)
                .weight(8).tags("ranged aoe anti_air ultimate").anyTarget().superArmor()
                .telegraph(0.4, 3.4)
                .start((b, level, t, i) -> {
                    begin();
                    sporefallMark = t;
                    crownAt = null;
                    if (t instanceof ServerPlayer sp) markTarget(sp, 90);
                    Vfx.chargeUp(level, local(0, 6.0, 0), ROT, 28);
                })
                .tick((b, level, t, tick) -> {
                    if (tick >= 8 && tick <= 28 && tick % 4 == 0)
                        Vfx.streaks(level, local(0, 6.0, 0), new Vec3(0, 1, 0), pal(), 10);
                })
                .hit((b, level, t, i) -> {
                    // Hits 0 to 3 each drop four motes, two within 1.5 blocks of a random engaged
                    // player's predicted spot and two around the boss; hit 2 also marks the crown,
                    // and any later hit drops it.
                    if (i < 4) {
                        List<ServerPlayer> players = engaged();
                        LivingEntity victim = !players.isEmpty() ? players.get(getRandom().nextInt(players.size())) : t;
                        for (int k = 0; k < 4; k++) {
                            Vec3 at;
                            if (k < 2 && victim != null) {
                                double a = getRandom().nextDouble() * Math.PI * 2;
                                double r = getRandom().nextDouble() * 1.5;
                                at = groundAt(level, predict(victim, 20).add(Math.cos(a) * r, 0, Math.sin(a) * r), 24);
                            } else {
                                at = BossFx.around(level, this, position(), 4, 18);
                            }
                            sporeMote(level, at);   // 1s telegraph each
                        }
                        // mark the crown on the marked target's predicted spot
                        if (i == 2) {
                            // Falls back to the current target if the marked one died or was never
                            // set.
                            LivingEntity m = sporefallMark != null && sporefallMark.isAlive() ? sporefallMark : t;
                            Vec3 c = m != null ? groundAt(level, predict(m, 24), 24) : feet(level);
                            crownAt = c;
                            Vfx.telegraphCircle(level, c, 5.5, 24, ROT);
                            Vfx.chargeUp(level, c.add(0, 12, 0), ROT, 24);
                        }
                    } else {
                        // the crown, marked on the third hit, falls
                        Vec3 c = crownAt;
                        if (c != null) {
                            BossFx.slam(level, this, c, 5.5, 48f, 1.5);
                            for (LivingEntity e : column(level, c, 5.5, 1.5, 4)) {
                                afflict(e, MobEffects.WITHER, 80, 0);
                                infest(level, e, 2);
                            }
                            Vfx.heavyImpact(level, c, ROT, 2.2);
                            Vfx.groundCrack(level, c, 5.5, ROT);
                            Vfx.nova(level, c, ROT, 6);
                        }
                    }
                })
                .end((b, level, t, i) -> {
                    guard(i);
                    crownAt = null;
                    sporefallMark = null;
                }));

        // the_last_bloom: shielded channel of expanding waves ending in a huge blast that only the
        // safe circles escape; breaking the shield before the fourth hit turns it into husk_rupture.
        out.add(BossAction.of("the_last_bloom", 7.0, 1.6, 2.6, 3.6, 4.6, 6.0).range(0, 64).cooldown(0).phase(3)
                .weight(1).tags("aoe ultimate").anyTarget().superArmor()
                .when((b, t) -> false)        // only forced by desperation
                .telegraph(0, 6.0)
                .start((b, level, t, i) -> {
                    begin();
                    surface(level, false);
                    rings.clear();
                    // shield grows with the number of engaged players
                    int extra = Math.max(0, engaged().size() - 1);
                    // The shield is 4% of max health plus 3% for each engaged player beyond the
                    // first, so three players face a 10% shield lasting 130 ticks.
                    shield(getMaxHealth() * (0.04F + 0.03F * extra), 130);
                    Vec3 f = feet(level);
                    Vfx.shieldBubble(level, local(0, 3, 0), 4.5, ROT, 32);
                    Vfx.telegraphCircle(level, f, 24, 120, ROT);
                    Vfx.vortex(level, f, 20, 16, ROT, 120);
                    Vfx.screen(level, position(), 48, 0.15, 120, ROT.smoke(), 0.3f);
                })
                .tick((b, level, t, tick) -> {
                    // The bubble is redrawn every 30 ticks before tick 130 while the shield holds.
                    if (tick % 30 == 0 && tick < 130 && shield() > 0)
                        Vfx.shieldBubble(level, local(0, 3, 0), 4.5, ROT, 32);
                })
                .hit((b, level, t, i) -> {
                    Vec3 f = feet(level);
                    // Hit 0 places the 2.5-radius safe circles and the first wave, hits 1 and 2
                    // send stronger waves, hit 3 checks the shield, and any later hit is the final
                    // 24-block blast.
                    switch (i) {
                        case 0 -> {
                            // safe circles, then the first wave
                            placeRings(level, 3, 10, 16, 2.5);
                            for (Vec3 r : rings) {
                                Vfx.ward(level, r, 2.5, P, 90);
                                Vfx.runeCircle(level, r, 2.5, P, 90, 0.04f);
                            }
                            wave(level, f, 20, 30, 12f, 0.8);
                        }
                        case 1, 2 -> wave(level, f, 20, 30, 14f, 0.8);
                        case 3 -> {
                            // shield broken in time: the husk ruptures instead of finishing the bloom
                            if (shield() <= 0) { forceAction(level, "husk_rupture"); return; }
                            wave(level, f, 20, 30, 16f, 0.8);
                            for (Vec3 r : rings) Vfx.runeCircle(level, r, 2.5, ROT, 28, 0.12f);
                        }
                        default -> {
                            for (LivingEntity e : column(level, f, 24, 3, 10)) {
                                // Standing in a safe circle sheds two stacks instead of taking the
                                // blast.
                                if (inRing(e, rings, ringRadius)) { infest(level, e, -2); continue; }
                                physical(level, e, 66f);
                                afflict(e, MobEffects.WITHER, 160, 1);
                                afflict(e, MobEffects.DARKNESS, 100, 0);
                                infest(level, e, 5);
                            }
                            Vfx.impactFrame(level, f, 64, VIOLET, 0.9f);
                            Vfx.heavyImpact(level, f, ROT, 3.0);
                            Vfx.nova(level, local(0, 3, 0), ROT, 24);
                            Vfx.pillar(level, f, ROT, 30, 3.0);
                            buff(100, 1.25f, 1.0f);
                        }
                    }
                })
                .end((b, level, t, i) -> {
                    guard(i);
                    rings.clear();
                }));

        out.add(BossAction.of("husk_rupture", 2.6, 0.4).range(0, 64).cooldown(0).phase(3)
                .weight(1).tags("aoe").anyTarget()
                .when((b, t) -> false)        // only forced by the_last_bloom when its shield breaks
                .start((b, level, t, i) -> begin())
                .hit((b, level, t, i) -> {
                    Vec3 f = feet(level);
                    BossFx.slam(level, this, f, 5, 8f, 1.4);
                    Vfx.nova(level, local(0, 3, 0), ROT, 6);
                    BossFx.wardShatter(level, this);
                    Vfx.debris(level, local(0, 3, 0), Vfx.Debris.ASH, ROT.glow(), 30, 0.4);
                    buff(160, 1.5f, 0.8f);
                })
                .end((b, level, t, i) -> guard(i)));
    }

    // ════════════════════════════════════════════════════════════
    // CAST HELPERS — one-off payloads shared by move lambdas
    // ════════════════════════════════════════════════════════════

    /** the cap crash along the anchor line, shared by cap_crash and its feint; leaves a blight patch
     *  from phase 1 and side lanes from phase 3 */
    private void capCrash(ServerLevel level, double halfWidth, float base, double power) {
        // Hits everyone in an 8-block strip along the anchor yaw with the given half width,
        // breaking blocks; the impact point sits 1.5 blocks down the line.
        Vec3 dir = dirOf(anchorYaw);
        for (LivingEntity e : rect(level, anchor, anchorYaw, 8, halfWidth)) {
            guardBreak(level, e, 100);
            physical(level, e, base);
            afflict(e, MobEffects.NAUSEA, 60, 0);
            shove(e, position(), 0.8, 0.6);
        }
        Vec3 at = groundAt(level, anchor.add(dir.scale(1.5)), 6);
        Vfx.heavyImpact(level, at, pal(), power);
        Vfx.groundCrack(level, at, 4, pal());
        Vfx.smoke(level, at, pal().smoke(), 10, 2.0, 1.5);
        if (phase() >= 1) {
            Vfx.telegraphCircle(level, at, 2.5, 20, pal());
            // 80 ticks, or 120 while enraged.
            int life = hazardLife(80);
            // schedule rather than later(), so the patch is placed without later()'s cancel and
            // alive checks once its 20-tick telegraph ends.
            schedule(20, () -> addPatch(at, 2.5, life, false));
        }
        if (phase() >= 3) {
            // s = -1 and 1 give two lanes 25 degrees either side of the crash, telegraphed at 6
            // ticks and striking at 12.
            for (int s = -1; s <= 1; s += 2) {
                float yaw = anchorYaw + 25 * s;
                Vec3 d = dirOf(yaw);
                later(6, () -> Vfx.telegraphLine(level, at, d, 8, 1.4, 6, ROT));
                later(12, () -> {
                    for (LivingEntity e : rect(level, at, yaw, 8, 1.0)) physical(level, e, 14f);
                    Vfx.groundCrack(level, groundAt(level, at.add(d.scale(4)), 4), 3, ROT);
                });
            }
        }
    }

    /** grab the player in the cone closest to the attack line */
    private void grab(ServerLevel level) {
        Vec3 hand = local(3.3, 2.35, 0.1);
        Vec3 f = dirOf(anchorYaw);
        LivingEntity best = null;
        double bestOff = Double.MAX_VALUE;
        for (LivingEntity e : sector(level, anchor, anchorYaw, 30f, 6.5)) {
            if (!(e instanceof Player)) continue;
            double dx = e.getX() - anchor.x, dz = e.getZ() - anchor.z;
            // off is the perpendicular distance from the anchor line, the cross product with the
            // unit facing; only players count, and the one nearest the line wins.
            double off = Math.abs(dx * f.z - dz * f.x);
            if (off < bestOff) {
                bestOff = off;
                best = e;
            }
        }
        // Left null when no player is in the cone; the reel then does nothing, and the slam only
        // hits whoever stands at grabSpot.
        grabbed = best;
        if (best != null) {
            Vfx.claw(level, hand, anchorYaw, 10f, 3.0, pal());
            Vfx.flare(level, hand, pal().glow(), 1.5, 6);
        } else {
            Vfx.smoke(level, hand, pal().smoke(), 8, 0.8, 1.0);
        }
    }

    /**
     * Fall distance is cleared before the reference is dropped, so height gained while held is not
     * counted.
     */
    private void releaseGrab() {
        if (grabbed != null) {
            grabbed.resetFallDistance();
            grabbed = null;
        }
    }

    /**
     * With no target, or no arc that clears, the vault lands in place with apex 3. The chosen arc
     * is stored for the vault tick; navigation stops and gravity goes off so nothing else moves
     * the body.
     */
    private void vaultLaunch(ServerLevel level, @Nullable LivingEntity t) {
        Vec3 from = position();
        Vec3 to = from;
        double apex = 3;
        if (t != null) {
            Vec3 spot = landingSpot(level, t, 20);
            double a = vaultApex(level, from, spot);
            if (a > 0) { to = spot; apex = a; }
        }
        vaultFrom = from;
        vaultTo = to;
        vaultApex = apex;
        Vfx.telegraphCircle(level, to, 6, 20, pal());
        Vec3 f = feet(level);
        BossFx.slam(level, this, f, 3.5, 10f, 1.0);   // the launch pressure: everything underfoot gets shoved
        Vfx.explosion(level, f, pal(), 2.2);
        Vfx.pillar(level, f, pal(), 4, 1.2);
        getNavigation().stop();
        // gravity off while the action's tick steers the arc
        setNoGravity(true);
        vaulting = true;
    }

    /**
     * Restores gravity first, then settles, slams and, from phase 2, rings the landing with mines.
     */
    private void vaultLand(ServerLevel level) {
        setNoGravity(false);
        vaulting = false;
        Vec3 to = vaultTo;
        // settle onto the landing spot only if the arc got close and there's room
        if (position().distanceTo(to) <= 2.5 && fitsAt(level, to)) teleportTo(to.x, to.y, to.z);
        setDeltaMovement(Vec3.ZERO);
        // The slam centres on the landing spot only if the boss ended within a block of it, and
        // otherwise on the ground beneath it.
        Vec3 land = position().distanceTo(to) <= 1.0 ? to : feet(level);
        BossFx.slam(level, this, land, 6, 36f, 1.6);
        Vfx.heavyImpact(level, land, pal(), 1.8);
        Vfx.groundCrack(level, land, 6, pal());
        if (phase() >= 2) {
            // a ring of mines around the landing
            for (int k = 0; k < 6; k++) {
                double a = k * Math.PI / 3.0;
                // Six mines, 5 blocks out, every 60 degrees; with addMine's cap of 10, older mines
                // drop off.
                addMine(level, groundAt(level, land.add(Math.cos(a) * 5, 0, Math.sin(a) * 5), 6));
            }
        }
    }

    /**
     * Scores the vault: zero unless there is a landing spot at least 3 blocks away and a clear arc to it.
     */
    private float vaultScore(@Nullable LivingEntity t, BossContext c) {
        if (t == null || !(level() instanceof ServerLevel level)) return 0;
        Vec3 spot = landingSpot(level, t, 20);
        Vec3 from = position();
        if (spot.subtract(from).horizontalDistance() < 3 || vaultApex(level, from, spot) <= 0) return 0;
        // rarely against an unreachable target, favoured against kiting
        if (c.targetUnreachable) return 0.2f;
        return c.kitingTicks > 40 ? 1.5f : 1f;
    }

    /**
     * The landing spot for a vault: the predicted target position, walked back toward the boss in
     * 1.5-block steps until it is safe ground the body fits on; the boss's own position if none is.
     */
    private Vec3 landingSpot(ServerLevel level, LivingEntity t, int lead) {
        // Distance is capped at 22; with len 10 it tests 10, 8.5, 7, 5.5, 4, 2.5 and 1 blocks out,
        // stopping at k 7 because back 10.5 exceeds len. Under half a block it returns the boss's
        // own position.
        Vec3 from = position();
        Vec3 aim = predict(t, lead);
        Vec3 d = aim.subtract(from).horizontal();
        double len = Math.min(22, d.length());
        if (len < 0.5) return from;
        Vec3 dir = d.normalize();
        for (int k = 0; k < 12; k++) {
            double back = k * 1.5;
            if (back > len) break;
            Vec3 p = from.add(dir.scale(len - back));
            // Ground is searched from the aim point's height, up to 12 blocks down.
            Vec3 g = groundAt(level, new Vec3(p.x, aim.y, p.z), 12);
            if (BossFx.safeGround(level, g, 3) && fitsAt(level, g)) return g;
        }
        return from;
    }

    /**
     * The highest apex from 7 down to 3 blocks (raised by the landing's rise) whose sampled arc to
     * {@code landing} is free of collisions, or -1 when none clears.
     */
    private double vaultApex(ServerLevel level, Vec3 from, Vec3 landing) {
        // Samples the arc at a quarter, a half and three quarters; with the landing 2 blocks
        // higher, apexes 9 down to 5 are tried. The box is shrunk by 0.1 to tolerate touching
        // walls.
        double rise = Math.max(0, landing.y - from.y);
        AABB box = getBoundingBox().deflate(0.1);
        for (int apex = 7; apex >= 3; apex--) {
            double a = apex + rise;
            boolean clear = true;
            for (int k = 1; k <= 3 && clear; k++) {
                double s = k * 0.25;
                Vec3 p = from.lerp(landing, s).add(0, a * 4 * s * (1 - s), 0);
                clear = level.noCollision(this, box.move(p.x - getX(), p.y - getY(), p.z - getZ()));
            }
            if (clear) return a;
        }
        return -1;
    }

    /** a ballistic lob that must land ON the aim point */
    private void lob(ServerLevel level, Vec3 from, Vec3 at) {
        int n = 20;
        double g = 0.05;
        // velocity that reaches the point after n ticks under gravity g, aimed slightly below it
        Vec3 aimAt = at.add(0, -0.2, 0);
        // The vertical boost g(n+1)/2 is 0.525 for n 20 and g 0.05, so a target 3 blocks lower
        // (3.2 after the -0.2 aim) gets vy = -0.16 + 0.525 = 0.365.
        Vec3 v = aimAt.subtract(from).scale(1.0 / n).add(0, g * (n + 1) / 2, 0);
        Vfx.telegraphCircle(level, at, 2.5, n, pal());
        BossBolt.shoot(level, this, BossBolt.Style.SPORE, from, v, dmg(14f))
                .gravity(g)
                .aoe(2.5)
                .effect(new MobEffectInstance(MobEffects.POISON, 80, 1))
                .life(n + 6);
        // Stacks are added at the landing after n ticks, separately from the bolt's own damage and
        // poison.
        later(n, () -> {
            for (LivingEntity e : column(level, at, 2.5, 1.5, 3)) infest(level, e, 1);
        });
    }

    private void geyserMark(ServerLevel level, Vec3 g, int ticks) {
        Vfx.telegraphCircle(level, g, 2.5, ticks, pal());
        Vfx.beam(level, g, g.add(0, 22, 0), pal(), 0.12, ticks);
    }

    /**
     * Hits a column 22 blocks tall, ends elytra flight, keeps only 20% of horizontal speed and
     * drives victims down at 1.2 blocks a tick.
     */
    private void geyser(ServerLevel level, Vec3 g) {
        for (LivingEntity e : column(level, g, 2.5, 1, 22)) {
            physical(level, e, 24f);
            if (e.isFallFlying()) e.stopFallFlying();
            Vec3 v = e.getDeltaMovement();
            e.setDeltaMovement(v.x * 0.2, -1.2, v.z * 0.2);
            e.syncVelocity = true;
            afflict(e, MobEffects.SLOWNESS, 60, 1);
            infest(level, e, 2);
        }
        Vfx.pillar(level, g, pal(), 22, 2.2);
        Vfx.heavyImpact(level, g, pal(), 1.0);
        Vfx.streaks(level, g, new Vec3(0, 1, 0), pal(), 14);
    }

    /** a falling blob: 1s telegraph, a visible fall, and a wide landing zone */
    private void sporeMote(ServerLevel level, Vec3 at) {
        Vfx.telegraphCircle(level, at, 3, 20, pal());
        for (int k = 4; k <= 19; k += 2) {
            // Trails at heights 16 down to 1 on ticks 4 to 19 (h = 20 - k), then the impact at 20;
            // all of it goes through later(), so a cancelled cast's motes vanish.
            double h = 20 - k;
            later(k, () -> Vfx.meteorTrail(level, at.add(0, h, 0), new Vec3(0, -1, 0), pal()));
        }
        later(20, () -> {
            for (LivingEntity e : column(level, at, 3, 1, 20)) {
                magic(level, e, 26f);
                afflict(e, MobEffects.POISON, 60, 1);
                infest(level, e, 1);
            }
            Vfx.heavyImpact(level, at, pal(), 0.9);
        });
    }

    /** an expanding ring wave that hits grounded entities once each */
    private void wave(ServerLevel level, Vec3 c, double maxR, int ticks, float base, double push) {
        // The hit set is shared by every scheduled step, so each entity is hurt at most once per
        // wave.
        Set<Integer> hit = new HashSet<>();
        Vfx.ring(level, c, pal().glow(), maxR, (int) (ticks * 1.3));
        Vfx.flare(level, c.add(0, 0.4, 0), pal().core(), 2.5, 6);
        for (int k = 1; k <= ticks; k++) {
            double r = maxR * k / ticks;
            int step = k;
            later(k, () -> {
                if (step % 2 == 1) Vfx.ring(level, c.add(0, 0.15, 0), pal().core(), r, 4);
                if (step % 3 == 0)
                    for (int j = 0; j < 6; j++) {
                        double a = j * Math.PI / 3.0 + step * 0.3;
                        level.sendParticles(ParticleTypes.WARPED_SPORE, c.x + Math.cos(a) * r, c.y + 0.3,
                                c.z + Math.sin(a) * r, 3, 0.3, 0.1, 0.3, 0.01);
                    }
                for (LivingEntity e : column(level, c, r + 1, 1, 3)) {
                    double d = Math.sqrt(sq(e.getX() - c.x) + sq(e.getZ() - c.z));
                    // Only grounded entities within a block of the current radius are hit; with
                    // radius 9 over 12 ticks, step 6 has r 4.5 and hits 3.5 to 5.5, so jumping
                    // over the ring avoids it.
                    if (Math.abs(d - r) < 1.0 && e.onGround() && hit.add(e.getId())) {
                        physical(level, e, base);
                        shove(e, c, push, 0.4);
                    }
                }
            });
        }
    }

    /** summon sporelings up to the crowd cap */
    private void brood(ServerLevel level, int count, boolean fast) {
        EntityType<RealmMob> type = RealmMobs.type("sporeling");
        // With 6 sporelings nearby and count 4, only two spawn; resetting countTick afterwards
        // makes the next query recount.
        int n = Math.min(count, MAX_SPORELINGS - sporelingsNear());
        if (type == null || n <= 0) return;
        BossFx.summonMinions(level, this, type, n, 6, null, m -> {
            if (fast) m.addEffect(new MobEffectInstance(MobEffects.SPEED, 600, 0));
        });
        countTick = -1;
    }

    private void summonShaman(ServerLevel level) {
        EntityType<RealmMob> type = RealmMobs.type("myconid_shaman");
        // At most two shamans within 24 blocks.
        if (type == null || countNear("myconid_shaman") >= 2) return;
        BossFx.summonMinions(level, this, type, 1, 6, null, m -> {});
    }

    /**
     * Counts at most once per tick, since several callers (utility, brood and sporeburst) may ask
     * on the same tick.
     */
    private int sporelingsNear() {
        if (countTick != tickCount) {
            countTick = tickCount;
            sporelingCount = countNear("sporeling");
        }
        return sporelingCount;
    }

    /**
     * Living RealmMobs within 24 blocks of the bounding box whose bossId matches the given kind.
     */
    private int countNear(String kind) {
        return level().getEntitiesOfClass(RealmMob.class, getBoundingBox().inflate(24),
                e -> e.isAlive() && kind.equals(e.bossId())).size();
    }

    // ════════════════════════════════════════════════════════════
    // RINGS + FOG
    // ════════════════════════════════════════════════════════════

    /** safe circles spread around the boss: at least 6 out, on safe ground, 5 apart where possible */
    private void placeRings(ServerLevel level, int count, double minR, double maxR, double radius) {
        rings.clear();
        ringRadius = radius;
        Vec3 c = position();
        double base = getRandom().nextDouble() * Math.PI * 2;
        for (int k = 0; k < count; k++) {
            Vec3 pick = null, fallback = null;
            for (int tries = 0; tries < 6 && pick == null; tries++) {
                // Ring k aims at an even share of the circle from a random base with ±20 degrees
                // of jitter and a random radius between minR and maxR. If six tries find no spot,
                // the first try's point is used, so a ring can end up close, unsafe or crowded.
                double a = base + k * Math.PI * 2 / count + Math.toRadians(getRandom().nextDouble() * 40 - 20);
                double r = minR + getRandom().nextDouble() * (maxR - minR);
                Vec3 at = groundAt(level, c.add(Math.cos(a) * r, 0, Math.sin(a) * r), 12);
                if (fallback == null) fallback = at;
                if (at.subtract(c).horizontalDistance() >= 6 && BossFx.safeGround(level, at, 3) && spaced(at, rings, 5))
                    pick = at;
            }
            Vec3 at = pick != null ? pick : fallback;
            if (at != null) rings.add(at);
        }
    }

    private static boolean inRing(LivingEntity e, List<Vec3> rings, double radius) {
        // Adds 0.3 to the radius and allows 2 blocks of height difference.
        double rr = (radius + 0.3) * (radius + 0.3);
        for (Vec3 r : rings) {
            if (sq(e.getX() - r.x) + sq(e.getZ() - r.z) <= rr && Math.abs(e.getY() - r.y) <= 2.0) return true;
        }
        return false;
    }

    /**
     * Lasts 80 ticks; tickFog poisons anyone in the 14-block column who stands outside the copied
     * safe circles.
     */
    private void startFog(ServerLevel level, Vec3 at, List<Vec3> safe, double radius) {
        fogAt = at;
        fogRings = safe;
        fogRingRadius = radius;
        fogUntil = tickCount + 80;
        Vfx.vortex(level, at, 14, 3, ROT, 80);
        Vfx.smoke(level, at.add(0, 1, 0), ROT.smoke(), 16, 8.0, 3.0);
    }

    // ════════════════════════════════════════════════════════════
    // RHIZOME DIVE — burrowing
    // ════════════════════════════════════════════════════════════

    /** only from the ground, on safe ground */
    private boolean canBurrow() {
        // Needs the boss on the ground and BossFx.safeGround at its position.
        return level() instanceof ServerLevel level && onGround() && BossFx.safeGround(level, position(), 1);
    }

    /**
     * While burrowed, moves the boss along the ground toward its target by hand, marks the emerge
     * spot 16 ticks before surfacing, then comes up there and forces rhizome_emerge.
     */
    @Override
    protected boolean ownCourse(ServerLevel level, @Nullable LivingEntity target) {
        // Returns false at once when not burrowed, leaving movement to the shared AI.
        if (!underground) return false;
        BossFx.current(this);
        getNavigation().stop();          // the shared pathing AI would fight a hand steer
        if (target == null && burrowTicks > 17) burrowTicks = 17;  // nothing to hunt — surface fast
        burrowTicks--;
        if (burrowTicks == 16) {
            // commit the emerge spot; the telegraph is the exit tell
            Vec3 at = target != null ? groundAt(level, predict(target, 21), 24) : position();
            // An emerge spot that is not safe ground or that the body does not fit falls back to
            // the boss's own position.
            if (!BossFx.safeGround(level, at, 3) || !fitsAt(level, at)) at = position();
            emergeAt = at;
            Vfx.telegraphCircle(level, at, 4.5, 21, pal());
        }
        // Before the commit it steers at predict(target, burrowTicks), which shrinks as the timer
        // runs down.
        Vec3 goal = emergeAt != null ? emergeAt
                : target != null ? predict(target, Math.max(0, burrowTicks)) : position();
        Vec3 d = goal.subtract(position()).horizontal();
        // Moves 0.55 blocks a tick plus 0.1 per phase, so 0.85 in phase 3.
        double speed = 0.55 + 0.1 * phase();
        if (d.length() > speed) d = d.normalize().scale(speed);
        if (d.lengthSqr() > 1.0E-4) {
            Vec3 g = groundAt(level, position().add(d), 3);
            // setPos moves it only if the step changes height by at most 2 blocks and the spot is
            // safe and fits; otherwise it stays put this tick.
            if (Math.abs(g.y - getY()) <= 2 && BossFx.safeGround(level, g, 1) && fitsAt(level, g))
                setPos(g.x, g.y, g.z);
        }
        setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);   // no rising while burrowed
        if (tickCount % 2 == 0) {
            Vec3 at = position();
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.MYCELIUM,
                    at.x, at.y + 0.2, at.z, 10, 0.8, 0.1, 0.8, 0.05);
            Vfx.debris(level, at, Vfx.Debris.ASH, pal().glow(), 4, 0.15);
        }
        if (tickCount % 4 == 0)
            BossFx.burst(level, position().add(0, 0.2, 0), net.minecraft.core.particles.ParticleTypes.MYCELIUM,
                    10, 0.8, 0.05);
        if (tickCount % 6 == 0) Vfx.shockwave(level, position(), pal(), 1.6);

        // At zero it surfaces at the committed spot if that still fits, or where it stands, then
        // forces rhizome_emerge.
        if (burrowTicks <= 0) {
            Vec3 at = emergeAt != null ? emergeAt : position();
            if (BossFx.safeGround(level, at, 3) && fitsAt(level, at)) teleportTo(at.x, at.y, at.z);
            underground = false;
            emergeAt = null;
            setInvisible(false);
            forceAction(level, "rhizome_emerge");
        }
        return true;   // burrowing owns movement this tick
    }

    /**
     * Does nothing unless underground, so any caller may call it; with emerge set it also forces
     * rhizome_emerge.
     */
    private void surface(ServerLevel level, boolean emerge) {
        if (!underground) return;
        underground = false;
        burrowTicks = 0;
        emergeAt = null;
        setInvisible(false);
        Vec3 f = feet(level);
        Vfx.explosion(level, f, pal(), 1.4);
        Vfx.debris(level, f, Vfx.Debris.ASH, pal().glow(), 12, 0.3);
        if (emerge) forceAction(level, "rhizome_emerge");
    }

    @Override
    public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        // underground only invulnerability-bypassing damage gets through
        if (underground && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurtServer(world, source, amount);
    }

    // ════════════════════════════════════════════════════════════
    // CAST + HAZARD BOOKKEEPING
    // ════════════════════════════════════════════════════════════

    /** new cast: bump the sequence and prune old cancelled ids */
    private void begin() {
        // Once the set passes 64 ids, those more than 16 casts old go, so at castSeq 100 every id
        // below 84 is dropped.
        castSeq++;
        if (deadCasts.size() > 64) {
            int keep = castSeq - 16;        // sequence ids never repeat —
            deadCasts.removeIf(s -> s < keep); // pruning the long tail bounds the set
        }
    }

    private void guard(int index) {
        // -2 = hard cancel: nothing scheduled by the cancelled cast may fire
        if (index == -2) deadCasts.add(castSeq);
    }

    /** a delayed payload that no-ops if its cast was cancelled or the boss died since */
    private void later(int delay, Runnable r) {
        // The sequence is captured when scheduled, so a cast started meanwhile does not change
        // which cast the payload belongs to.
        int seq = castSeq;
        schedule(delay, () -> {
            if (isAlive() && !deadCasts.contains(seq)) r.run();
        });
    }

    /** spore bookkeeping: +n stacks, negative n removes them (clamped 0-5); five stacks burst */
    private void infest(ServerLevel level, LivingEntity e, int n) {
        // only players carry spores; never acquire a mark from nothing
        if (n == 0 || !(e instanceof ServerPlayer p) || !p.isAlive() || p.isCreative() || p.isSpectator()) return;
        // Entry is [stacks, tick of last gain]; a negative change on a player without an entry
        // does nothing.
        int[] s = spores.get(p.getUUID());
        if (s == null) {
            if (n < 0) return;
            s = new int[]{0, tickCount};
            spores.put(p.getUUID(), s);
        }
        // 4 stacks plus 2 clamps to 5 and bursts, removing the entry; 1 minus 2 clamps to 0 and
        // removes it. Only gains refresh the decay timer.
        s[0] = Mth.clamp(s[0] + n, 0, 5);
        if (n > 0) s[1] = tickCount;
        if (s[0] >= 5) {
            spores.remove(p.getUUID());
            sporeburst(level, p);
        } else if (s[0] <= 0) {
            spores.remove(p.getUUID());
        }
    }

    /**
     * The burst damages and slows the carrier; from phase 2 it also spawns one sporeling on them
     * that targets them, if under the cap.
     */
    private void sporeburst(ServerLevel level, ServerPlayer p) {
        Vfx.nova(level, p.position().add(0, 1, 0), pal(), 2.5);
        p.hurtServer(level, damageSources().indirectMagic(this, this), dmg(10f));
        afflict(p, MobEffects.SLOWNESS, 30, 3);
        afflict(p, MobEffects.POISON, 60, 1);
        if (phase() >= 2 && sporelingsNear() < MAX_SPORELINGS) {
            EntityType<RealmMob> type = RealmMobs.type("sporeling");
            RealmMob m = type == null ? null
                    : type.create(level, net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED);
            if (m != null) {
                m.snapTo(p.getX(), p.getY(), p.getZ(), getRandom().nextFloat() * 360, 0);
                m.setTarget(p);
                level.addFreshEntity(m);
                countTick = -1;
            }
        }
    }

    private void addPatch(Vec3 at, double r, int life, boolean seeds) {
        // FIFO cap: at 8 patches the oldest is removed before the new one is added.
        if (patches.size() >= MAX_PATCHES) patches.remove(0);
        patches.add(new Patch(at, r, tickCount, tickCount + life, seeds));
    }

    private void addMine(ServerLevel level, Vec3 at) {
        if (mines.size() >= MAX_MINES) mines.remove(0);
        mines.add(new Mine(at, tickCount));
        Vfx.glint(level, at.add(0, 0.4, 0), pal().glow(), 0.8);
    }

    private void addStrip(Vec3 from, float yaw, double length, int life) {
        if (strips.size() >= MAX_STRIPS) strips.remove(0);
        strips.add(new Strip(from, yaw, length, tickCount, tickCount + life));
    }

    /** how long an arena hazard lingers: 1.5x while enraged */
    private int hazardLife(int base) {
        // 80 becomes 120 while enraged.
        return enraged() ? base * 3 / 2 : base;
    }

    /**
     * 240 ticks, 320 in phase 3, then 360 and 480 while enraged.
     */
    private int patchLife() {
        return hazardLife(phase() >= 3 ? 320 : 240);
    }

    // ════════════════════════════════════════════════════════════
    // PRESENCE
    // ════════════════════════════════════════════════════════════

    @Override
    protected void customServerAiStep(ServerLevel world) {
        // Runs the shared step first; nothing here runs while dying or during the intro.
        super.customServerAiStep(world);
        if (isDeadOrDying() || inIntro()) return;
        BossFx.current(this);
        // never stay invisible above ground
        if (isInvisible() && !underground) setInvisible(false);

        // highest phase reached so far
        phaseSeen = Math.max(phaseSeen, phase());

        // Desperation deferred by desperation() fires on the first tick with no phase action and
        // no stagger.
        if (pendingDesperation && !currentAction().startsWith("phase_") && !staggered()) lastBloom(world);

        // no target for 30s: reset the fight and surface
        if (getTarget() == null) {
            // ++lonely == 600 fires once per lonely stretch; the count keeps climbing without
            // repeating the reset until a target returns.
            if (++lonely == 600) {
                clearFight();
                surface(world, true);
            }
        } else {
            lonely = 0;
        }

        tickHazards(world);
    }

    /**
     * Hazards advance every tick; spore decay runs once a second, as do ambient effects, which are
     * skipped while burrowed.
     */
    private void tickHazards(ServerLevel level) {
        int now = tickCount;
        tickPatches(level, now);
        tickMines(level, now);
        tickStrips(level, now);
        tickFog(level, now);
        tickWard(level);
        tickStorm(level, now);

        if (now % 20 == 0) {
            tickSpores(level, now);
            if (!underground) ambient(level, now);
        }
    }

    /**
     * An expired patch is removed, and one with seeds plants a mine from phase 2. A live patch
     * hurts every 20 ticks of age starting at 20, cracks at ages 0, 60, 120 and so on, and puffs
     * at ages 5, 15, 25 and so on.
     */
    private void tickPatches(ServerLevel level, int now) {
        if (patches.isEmpty()) return;
        Iterator<Patch> it = patches.iterator();
        while (it.hasNext()) {
            Patch p = it.next();
            if (now >= p.until()) {
                it.remove();
                if (p.seeds() && phase() >= 2) {
                    addMine(level, p.at());
                }
                continue;
            }
            int age = now - p.born();
            if (age > 0 && age % 20 == 0) {
                for (LivingEntity e : column(level, p.at(), p.r(), 2, 2)) {
                    magic(level, e, 3f);
                    afflict(e, MobEffects.POISON, 60, 0);
                    infest(level, e, 1);
                }
            }
            if (age % 60 == 0) Vfx.groundCrack(level, p.at(), p.r(), pal());
            // ambient spores and smoke over the live patch
            if (age % 10 == 5) {
                Vec3 a = p.at();
                level.sendParticles(ParticleTypes.WARPED_SPORE, a.x, a.y + 0.3, a.z,
                        6, p.r() * 0.5, 0.2, p.r() * 0.5, 0.01);
                Vfx.smoke(level, a, pal().smoke(), 3, p.r() * 0.6, 0.6);
            }
        }
    }

    /**
     * A mine triggers at age 150, or from age 20 when an engaged player is within 1.8 blocks,
     * checked on even ticks. Triggering sets burstAt 10 ticks ahead with a telegraph; the mine is
     * removed and bursts once that tick comes.
     */
    private void tickMines(ServerLevel level, int now) {
        if (mines.isEmpty()) return;
        Iterator<Mine> it = mines.iterator();
        while (it.hasNext()) {
            Mine m = it.next();
            if (m.burstAt >= 0) {
                if (now >= m.burstAt) {
                    it.remove();
                    burstMine(level, m.at);
                }
                continue;
            }
            int age = now - m.placed;
            if (age >= 150 || age >= 20 && now % 2 == 0 && playerNear(m.at, 1.8)) {
                m.burstAt = now + 10;
                Vfx.telegraphCircle(level, m.at, 2.5, 10, pal());
            } else if (age % 30 == 0) {
                Vfx.glint(level, m.at.add(0, 0.4, 0), pal().glow(), 0.6);
                Vfx.wisps(level, m.at, pal(), 2, 0.5, 30);
            }
        }
    }

    private void burstMine(ServerLevel level, Vec3 at) {
        for (LivingEntity e : column(level, at, 2.5, 1.5, 2.5)) {
            magic(level, e, 14f);
            afflict(e, MobEffects.POISON, 60, 0);
            infest(level, e, 1);
        }
        Vfx.explosion(level, at, pal(), 1.6);
    }

    /**
     * Checks only engaged players, 2 blocks of height tolerance.
     */
    private boolean playerNear(Vec3 at, double r) {
        for (ServerPlayer p : engaged()) {
            if (sq(p.getX() - at.x) + sq(p.getZ() - at.z) <= r * r && Math.abs(p.getY() - at.y) < 2.0) return true;
        }
        return false;
    }

    /**
     * Same age rhythm as patches: poison and a stack every 20 ticks, and smoke every 10 at 1/6,
     * 1/2 and 5/6 of the length.
     */
    private void tickStrips(ServerLevel level, int now) {
        if (strips.isEmpty()) return;
        Iterator<Strip> it = strips.iterator();
        while (it.hasNext()) {
            Strip s = it.next();
            if (now >= s.until()) {
                it.remove();
                continue;
            }
            int age = now - s.born();
            if (age > 0 && age % 20 == 0) {
                for (LivingEntity e : rect(level, s.from(), s.yaw(), s.length(), 1.3)) {
                    afflict(e, MobEffects.POISON, 40, 0);
                    infest(level, e, 1);
                }
            }
            // smoke along the strip
            if (age % 10 == 0) {
                Vec3 d = dirOf(s.yaw());
                for (int k = 0; k < 3; k++)
                    Vfx.smoke(level, s.from().add(d.scale(s.length() * (k + 0.5) / 3)),
                            pal().smoke(), 3, 1.0, 0.7);
            }
        }
    }

    private void tickFog(ServerLevel level, int now) {
        Vec3 at = fogAt;
        if (at == null) return;
        if (now >= fogUntil) {
            fogAt = null;
            return;
        }
        // Pulses when the ticks left are a multiple of 20, so at most four times in an 80-tick
        // fog.
        if ((fogUntil - now) % 20 == 0) {
            for (LivingEntity e : column(level, at, 14, 2, 6)) {
                if (!inRing(e, fogRings, fogRingRadius)) afflict(e, MobEffects.POISON, 40, 0);
            }
        }
    }

    private void tickWard(ServerLevel level) {
        if (wardPulse <= 0) return;
        wardPulse--;
        // shield broken early: the shell pops
        if (shield() <= 0) {
            // The pop shows only with more than 5 pulse ticks left, so a ward whose shield lapses
            // with its pulse ends quietly.
            if (wardPulse > 5) {
                Vfx.nova(level, local(0, 3, 0), pal(), 5);
                Vfx.debris(level, local(0, 3, 0), Vfx.Debris.ASH, pal().glow(), 20, 0.35);
            }
            wardPulse = 0;
            return;
        }
        if (wardPulse % 20 == 0) {
            Vec3 f = feet(level);
            for (LivingEntity e : column(level, f, 4, 1.5, 5)) {
                magic(level, e, 4f);
                infest(level, e, 1);
            }
            Vfx.auraRing(level, f, pal(), 4);
        }
        if (wardPulse % 30 == 0) Vfx.shieldBubble(level, local(0, 3, 0), 4.5, pal(), 32);
    }

    /**
     * Phase 3 only. Every 100 ticks (60 enraged) it drops one mote on a random engaged player's
     * predicted spot and two around them. The timer is not advanced while paused for no target, a
     * burrow or a phase action, so the first eligible tick after a pause fires at once.
     */
    private void tickStorm(ServerLevel level, int now) {
        if (phase() < 3) return;
        if (stormNext < 0) stormNext = now + 60;        // the storm starts after a delay
        var target = getTarget();
        if (target == null || underground || currentAction().startsWith("phase_")) return;
        if (now >= stormNext) {
            stormNext = now + (enraged() ? 60 : 100);
            List<ServerPlayer> players = engaged();
            LivingEntity p = players.isEmpty() ? target : players.get(getRandom().nextInt(players.size()));
            stormMote(level, groundAt(level, predict(p, 24), 24));
            // two more landing around them
            for (int k = 0; k < 2; k++)
                stormMote(level, groundAt(level, BossFx.around(level, this, p.position(), 2, 7), 4));
            if (now >= vortexNext) {
                vortexNext = now + 100;
                Vfx.vortex(level, feet(level), 14, 16, ROT, 100);
            }
        }
    }

    /**
     * Uses schedule rather than later(), so storm motes ignore cast cancels. Trails fall from 14.4
     * down to 1.8 blocks over ticks 8 to 22, and the impact lands at 24.
     */
    private void stormMote(ServerLevel level, Vec3 at) {
        Vfx.telegraphCircle(level, at, 2.2, 24, ROT);
        for (int k = 8; k <= 22; k += 2) {
            double h = (24 - k) * 0.9;
            schedule(k, () -> Vfx.meteorTrail(level, at.add(0, h, 0), new Vec3(0, -0.9, 0), ROT));
        }
        schedule(24, () -> {
            for (LivingEntity e : column(level, at, 2.2, 1, 4)) {
                magic(level, e, 12f);
                infest(level, e, 1);
            }
            Vfx.heavyImpact(level, at, ROT, 0.6);
        });
    }

    /** once a second: spore decay and wisps on carriers */
    private void tickSpores(ServerLevel level, int now) {
        // Once 80 ticks have passed since the last gain, a carrier loses one stack a second, so 3
        // stacks last gained at tick T are gone about three seconds after T + 80.
        if (spores.isEmpty()) return;
        Iterator<Map.Entry<UUID, int[]>> it = spores.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, int[]> en = it.next();
            Player p = level.getPlayerByUUID(en.getKey());
            int[] s = en.getValue();
            // Entries for players that are gone, dead or more than 64 blocks away (4096 is 64
            // squared) are dropped.
            if (p == null || !p.isAlive() || p.distanceToSqr(this) > 4096) {
                it.remove();
                continue;
            }
            // decay: 4s after the last stack, lose one stack a second
            if (now - s[1] >= 80) s[0]--;
            if (s[0] <= 0) {
                it.remove();
                continue;
            }
            Vfx.wisps(level, p.position().add(0, 1, 0), P, s[0], 0.7, 22);
        }
    }

    private void ambient(ServerLevel level, int now) {
        Vec3 heart = heart();
        // Phases above 3 fall into the default look.
        switch (Math.min(3, phase())) {
            case 0 -> Vfx.wisps(level, heart, P, 2, 0.8, 24);
            case 1 -> {
                Vfx.wisps(level, heart, P, 3, 0.9, 24);
                if (now % 40 == 0) {
                    Vfx.flare(level, heart, P.glow(), 1.3, 5);
                    schedule(5, () -> Vfx.flare(level, heart(), P.glow(), 1.1, 5));
                }
            }
            case 2 -> {
                Vfx.wisps(level, heart, P, 5, 1.2, 24);
                Vfx.debris(level, local(0, 5, 0), Vfx.Debris.ASH, P.glow(), 6, 0.12);
            }
            default -> {
                Vfx.wisps(level, local(0, 4.5, 0), ROT, 6, 2.6, 24);
                if (now % 40 == 0) Vfx.auraRing(level, feet(level), ROT, 3);
            }
        }
    }

    /** reset the fight: hazards, spores and pending casts are dropped */
    private void clearFight() {
        spores.clear();
        patches.clear();
        mines.clear();
        strips.clear();
        rings.clear();
        fogAt = null;
        stormNext = -1;
        wardPulse = 0;
        // Marks the current cast dead so its pending later() payloads do nothing; the grab is also
        // dropped.
        deadCasts.add(castSeq);
        releaseGrab();
    }

    /** surface if burrowed and force the last bloom */
    private void lastBloom(ServerLevel level) {
        // The flag is cleared first so customServerAiStep does not fire the bloom again.
        pendingDesperation = false;
        surface(level, false);
        forceAction(level, "the_last_bloom");
    }

    /**
     * Horizontal unit vector for a yaw with pitch 0; yaw 0 points along +Z and yaw -90 along +X.
     */
    private static Vec3 dirOf(float yaw) {
        return Vec3.directionFromRotation(0, yaw);
    }

    /** facing direction */
    private Vec3 fwd() {
        return dirOf(getYRot());
    }

    /**
     * yaw - 90 is the left side, so facing +Z the left is +X.
     */
    private Vec3 leftDir() {
        return dirOf(getYRot() - 90f);
    }

    /** a point offset from the body: forward, up and left */
    private Vec3 local(double forward, double up, double left) {
        // maw() is local(1.4, 3.3, 0): 1.4 forward and 3.3 up along the current facing.
        return position().add(fwd().scale(forward)).add(leftDir().scale(left)).add(0, up, 0);
    }

    /** mouth point, where bolts and the torrent start */
    private Vec3 maw() {
        return local(1.4, 3.3, 0);
    }

    /** chest point for ambient effects */
    private Vec3 heart() {
        return local(0.55, 3.15, 0);
    }

    /** spore sacs on the back */
    private Vec3 sacs() {
        return local(-0.7, 4.0, 0);
    }

    private static Vec3 mid(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    private static double sq(double v) {
        return v * v;
    }

    // ════════════════════════════════════════════════════════════
    // GEOMETRY
    // ════════════════════════════════════════════════════════════

    private Vec3 feet(ServerLevel level) {
        // When airborne it searches up to 24 blocks down for the ground.
        return onGround() ? position() : groundAt(level, position(), 24);
    }

    /**
     * Steps up at most 4 blocks out of solids or fluid and returns p unchanged if still inside
     * one. It then scans down up to depth blocks for the first collision top, using the shape
     * height so a slab gives +0.5, or a fluid surface. x and z are kept, and p comes back
     * unchanged if no floor is found.
     */
    private Vec3 groundAt(ServerLevel level, Vec3 p, int depth) {
        BlockPos.MutableBlockPos m = BlockPos.containing(p.x, p.y + 0.2, p.z).mutable();
        for (int i = 0; i < 4 && solid(level, m); i++) m.move(0, 1, 0);   // never start inside a block
        if (solid(level, m)) return p;
        for (int i = 0; i < depth; i++) {
            m.move(0, -1, 0);
            BlockState s = level.getBlockState(m);
            VoxelShape shape = s.getCollisionShape(level, m);
            if (!shape.isEmpty()) return new Vec3(p.x, m.getY() + shape.max(Direction.Axis.Y), p.z);
            if (!s.getFluidState().isEmpty()) return new Vec3(p.x, m.getY() + 1, p.z); // water counts
        }
        return p;   // no floor found: keep the given point
    }

    /**
     * Fluid counts as solid, so groundAt never returns a point inside water.
     */
    private static boolean solid(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        return !s.getCollisionShape(level, p).isEmpty() || !s.getFluidState().isEmpty();
    }

    /** whether the boss's bounding box fits at {@code at} */
    private boolean fitsAt(ServerLevel level, Vec3 at) {
        // The box is shrunk by 0.05 so touching neighbouring blocks still fits.
        return level.noCollision(this,
                getBoundingBox().move(at.x - getX(), at.y - getY(), at.z - getZ()).deflate(0.05));
    }

    /**
     * Horizontal distance only; height is ignored.
     */
    private static boolean spaced(Vec3 at, List<Vec3> others, double min) {
        for (Vec3 o : others) if (sq(o.x - at.x) + sq(o.z - at.z) < min * min) return false;
        return true;
    }

    /**
     * Does nothing without a target or when the target stands within 0.01 blocks horizontally.
     */
    private void aim(@Nullable LivingEntity t, int lead, float maxTurn) {
        if (t == null) return;
        Vec3 p = lead > 0 ? predict(t, lead) : t.position();
        double dx = p.x - getX(), dz = p.z - getZ();
        if (dx * dx + dz * dz < 1.0E-4) return;
        // A target along +Z gives atan2 90 and want 0; one along +X gives want -90, matching
        // dirOf.
        float want = (float) (Mth.atan2(dz, dx) * 180.0 / (float) Math.PI) - 90f;
        face(Mth.approachDegrees(getYRot(), want, maxTurn));
    }

    /**
     * Sets body, head and entity yaw together so all three agree at once.
     */
    private void face(float yaw) {
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    /** fix the attack's origin and facing */
    private void setAnchor(ServerLevel level, double forward) {
        anchorYaw = getYRot();
        anchor = feet(level).add(dirOf(anchorYaw).scale(forward));
    }

    /**
     * Excludes the boss itself, dead entities, every MysticalBoss and creative or spectator
     * players.
     */
    private List<LivingEntity> inBox(ServerLevel level, AABB box) {
        return level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != this && e.isAlive() && !(e instanceof MysticalBoss)
                        && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())));
    }

    /** a cylinder around a center */
    private List<LivingEntity> column(ServerLevel level, Vec3 c, double r, double below, double above) {
        // The box query pads 1 block past r; the horizontal test then allows 0.3 slack, so radius
        // 3 accepts centres within 3.3. Height comes only from below and above.
        List<LivingEntity> out = new ArrayList<>();
        double rr = sq(r + 0.3);
        for (LivingEntity e : inBox(level, new AABB(c.x - r - 1, c.y - below, c.z - r - 1,
                c.x + r + 1, c.y + above, c.z + r + 1))) {
            if (sq(e.getX() - c.x) + sq(e.getZ() - c.z) <= rr) out.add(e);
        }
        return out;
    }

    /** a flat cone */
    private List<LivingEntity> sector(ServerLevel level, Vec3 c, float yaw, float halfAngle, double range) {
        // Entities within 1.2 blocks count whatever the angle; the rest pass a cosine test, such
        // as 0.707 for 45 degrees. The height band is fixed at 1.5 below to 4.5 above c.
        Vec3 f = dirOf(yaw);
        double cos = Math.cos(Math.toRadians(halfAngle));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : inBox(level, new AABB(c.x - range - 1, c.y - 1.5, c.z - range - 1,
                c.x + range + 1, c.y + 4.5, c.z + range + 1))) {
            double dx = e.getX() - c.x, dz = e.getZ() - c.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > range + 0.3) continue;
            if (d < 1.2 || (dx * f.x + dz * f.z) / d >= cos) out.add(e);
        }
        return out;
    }

    /** a lance or stem */
    private List<LivingEntity> rect(ServerLevel level, Vec3 from, float yaw, double length, double halfWidth) {
        // Counts entities from 0.5 behind the start to 0.3 past the end, within halfWidth sideways
        // with no padding, and 2 below to 4 above from.
        Vec3 f = dirOf(yaw);
        Vec3 to = from.add(f.scale(length));
        AABB box = new AABB(Math.min(from.x, to.x), from.y - 2, Math.min(from.z, to.z),
                Math.max(from.x, to.x), from.y + 4, Math.max(from.z, to.z)).inflate(halfWidth + 0.5, 0, halfWidth + 0.5);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : inBox(level, box)) {
            double dx = e.getX() - from.x, dz = e.getZ() - from.z;
            double along = dx * f.x + dz * f.z;
            double side = Math.abs(dx * f.z - dz * f.x);
            if (along >= -0.5 && along <= length + 0.3 && side <= halfWidth) out.add(e);
        }
        return out;
    }

    /**
     * Both return hurtServer's result and pass the base value through dmg().
     */
    private boolean physical(ServerLevel level, LivingEntity e, float base) {
        return e.hurtServer(level, damageSources().mobAttack(this), dmg(base));
    }

    private boolean magic(ServerLevel level, LivingEntity e, float base) {
        return e.hurtServer(level, damageSources().indirectMagic(this, this), dmg(base));
    }

    private void afflict(LivingEntity e, net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect,
                         int ticks, int amplifier) {
        // The boss is passed as the effect source.
        e.addEffect(new MobEffectInstance(effect, ticks, amplifier), this);
    }

    /**
     * Pushes along the direction away from from; a negative h pulls toward it. An entity standing
     * on from is pushed along the boss's facing.
     */
    private void shove(LivingEntity e, Vec3 from, double h, double up) {
        Vec3 away = new Vec3(e.getX() - from.x, 0, e.getZ() - from.z);
        away = away.lengthSqr() < 1.0E-4 ? fwd() : away.normalize();
        e.push(away.x * h, up, away.z * h);
        e.syncVelocity = true;
    }

    /** guard-break: a blocking player loses the block and the shield goes on cooldown */
    private void guardBreak(ServerLevel level, LivingEntity e, int ticks) {
        // Only a player who is actively blocking is affected; the cooldown goes on the item they
        // block with.
        if (!(e instanceof Player p)) return;
        ItemStack stack = p.getItemBlockingWith();
        if (stack == null) return;
        p.getCooldowns().addCooldown(stack, ticks);
        p.stopUsingItem();
        Vec3 at = p.position().add(0, p.getBbHeight() * 0.6, 0).add(p.getLookAngle().scale(0.5));
        Vfx.shards(level, at, 0xFFFFFF, 10, 0.35);
        Vfx.glint(level, at, 0xFFFFFF, 1.2);
    }

    // ════════════════════════════════════════════════════════════
    // ANIMATION
    // ════════════════════════════════════════════════════════════

    /**
     * Adds a "look" controller on top of the shared ones: it plays the phase look loop (capped at 2
     * while dying) and scales the main controller's walk and run playback to the ground speed.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        RawAnimation[] looks = new RawAnimation[4];
        for (int n = 0; n < 4; n++)
            looks[n] = loopAnim("look_" + n);
        RawAnimation walk = loopAnim("walk");
        RawAnimation run = loopAnim("run");
        controllers.add(new AnimationController("look", 0, test -> {
            AnimationController<MysticalBoss> main = (AnimationController) test.manager().getAnimationControllers()
                    .get("main");
            if (main != null) {
                RawAnimation cur = main.getCurrentRawAnimation();
                // Walk and run play at gaitRate; gaitSpeed 3.36 runs the walk at 2.0, while 1.0
                // gives 0.595, clamped to 0.75. Other animations play at 1.0.
                main.setAnimationSpeed(
                        walk.equals(cur) ? gaitRate(WALK_FEET) : run.equals(cur) ? gaitRate(RUN_FEET) : 1.0);
            }
            boolean dying = isDeadOrDying();
            // While dying the look is capped at 2.
            int want = dying ? Math.min(2, Mth.clamp(phase(), 0, 3)) : Mth.clamp(phase(), 0, 3);
            if (want != lookShown) {
                // The first look appears with no transition; later switches blend over 28 ticks,
                // or 30 while dying.
                test.controller().setTransitionTicks(lookShown < 0 ? 0 : dying ? 30 : 28);
                lookShown = want;
            }
            return test.setAndContinue(looks[want]);
        }));
    }

    /** playback rate that matches a gait loop to the current ground speed, clamped to 0.75-2.0 */
    private double gaitRate(double feet) {
        return Mth.clamp(gaitSpeed / feet, 0.75, 2.0);
    }

    @Override
    public void tick() {
        super.tick();
        // Exponential smoothing by 0.4: moving 0.2 blocks a tick (4 blocks a second) from rest
        // gives 1.6, then 2.56.
        if (level().isClientSide())     // smoothed horizontal speed in blocks per second
            gaitSpeed += (20 * Mth.length(getX() - xo, getZ() - zo) - gaitSpeed) * 0.4;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent roarSound() {
        return SOUNDS.roar();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        return SOUNDS.ambient();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return SOUNDS.hurt();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return SOUNDS.death();
    }

    @Override
    protected void onIntroTick(ServerLevel level, int left) {
        Vec3 f = feet(level);
        // left counts down from introTicks; t is seconds elapsed, so left 139 gives t 0.05 and
        // left 110 gives t 1.5, where the explosion fires.
        double t = (introTicks() - left) / 20.0;
        if (left == introTicks() - 1) {
            Vfx.runeCircle(level, f, 3, P, 140, 0.03f);
            Vfx.wisps(level, f.add(0, 1, 0), P, 8, 1.8, 60);
        }
        // fungal bed spreading, bloom gathering
        if (t < 1.5 && left % 6 == 0) {
            Vfx.gather(level, f.add(0, 0.5, 0), P, 3.0, 10);
            Vfx.flare(level, f.add(0, 0.5, 0), P.glow(), 0.8 + t * 0.3, 6);
        }
        if (left == 110) {
            Vfx.explosion(level, f.add(0, 1, 0), P, 1.5);
            Vfx.pillar(level, f, P, 6, 1.0);
            Vfx.groundCrack(level, f, 4, P);
        }
        if (t >= 1.5 && t < 3.5 && left % 6 == 0) {
            Vfx.debris(level, f.add(0, 2, 0), Vfx.Debris.ASH, P.smoke(), 6, 0.2);
            Vfx.smoke(level, f.add(0, 1, 0), P.smoke(), 4, 1.5, 1.0);
        }
        if (left == 70) {
            Vfx.nova(level, local(0, 5.5, 0), P, 6);
            Vfx.debris(level, local(0, 5, 0), Vfx.Debris.ASH, P.glow(), 30, 0.4);
        }
        if (left == 54 || left == 46)
            Vfx.groundCrack(level, local(0, 0, left == 54 ? 0.8 : -0.8), 2.5, P);
        if (left == 54 || left == 46) Vfx.shake(level, position(), 24, 0.3, 6);
        // the maw kindles
        if (left == 28) Vfx.chargeUp(level, local(0.5, 3.2, 0), P, 20);
        if (left == 8) {
            Vfx.radialFlash(level, position(), 40, 0x40E8C8, 0.4f);
            Vfx.wisps(level, local(0, 4, 0), P, 12, 3.5, 60);
        }
    }

    @Override
    protected void onDeathTick(ServerLevel level, int tick) {
        // tick counts up from the start of the death; the beats land at 28, 68, 120 and 145, with
        // flares and smoke in between.
        Vec3 f = feet(level);
        Vec3 heart = heart();
        // the last spores flaring
        if (tick <= 12 && tick % 4 == 0) {
            Vfx.flare(level, heart, P.glow(), 1.5, 6);
            Vfx.sparks(level, heart, P.core(), 8, 0.25, 0.15);
        }
        if (tick == 28) {
            Vfx.heavyImpact(level, f.add(leftDir()), P, 0.8);
            Vfx.groundCrack(level, f, 3, P);
        }
        // fading flares
        if (tick >= 40 && tick <= 64 && tick % 6 == 4)
            Vfx.flare(level, local(0.95, 1.95, 0), P.glow(), Math.max(0.4, 1.4 - (tick - 40) * 0.03), 6);
        if (tick == 68) {
            Vfx.nova(level, local(0, 5, 0), P, 10);
            Vfx.vortex(level, f, 8, 10, P, 60);
            Vfx.debris(level, local(0, 4, 0), Vfx.Debris.ASH, P.glow(), 30, 0.4);
            Vfx.smoke(level, local(0, 3, 0), P.smoke(), 20, 4.0, 3.0);
        }
        // smoke, debris and wisps as the husk breaks down
        if (tick >= 72 && tick <= 120 && tick % 5 == 2) {
            Vfx.smoke(level, local(0, 2, 0), P.smoke(), 4, 2.0, 1.5);
            Vfx.debris(level, local(0, 3, 0), Vfx.Debris.ASH, P.smoke(), 4, 0.1);
            if (tick % 10 == 2) Vfx.wisps(level, local(0, 1.5, 0), P, 3, 2.2, 40);
        }
        if (tick == 120) {
            Vfx.groundCrack(level, f, 5, P);
        }
        if (tick == 145) {
            Vfx.runeCircle(level, f, 5, P, 200, 0.01f);
            Vfx.wisps(level, f, P, 12, 5.0, 200);
        }
    }

    // ════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ════════════════════════════════════════════════════════════

    @Override
    protected void phaseBurst(ServerLevel level, int phase) {
        Vec3 f = feet(level);
        // Phase 1 or lower summons three sporelings and three seeding patches 20 ticks after their
        // telegraph. Phase 2 sends four spike lanes and a shaman. Any higher phase slams hardest,
        // summons four fast sporelings and starts the storm 60 ticks out.
        if (phase <= 1) {
            BossFx.slam(level, this, f, 7, 8f, 1.6);
            Vfx.nova(level, local(0, 3.1, 0), P, 9);
            Vfx.heavyImpact(level, f, P, 1.5);
            BossFx.knockback(level, this, f, 8, 1.4);
            brood(level, 3, false);
            int life = patchLife();
            for (int k = 0; k < 3; k++) {
                Vec3 s = BossFx.around(level, this, position(), 6, 14);
                Vfx.telegraphCircle(level, s, 3, 20, P);
                schedule(20, () -> addPatch(s, 3, life, true));
            }
        } else if (phase == 2) {
            BossFx.slam(level, this, f, 8, 10f, 1.8);
            Vfx.vortex(level, f, 9, 12, P, 50);
            Vfx.nova(level, local(0, 3.1, 0), P, 10);
            // four diagonal lanes of spikes
            for (int k = 0; k < 4; k++) {
                float yaw = getYRot() + 45f + 90 * k;
                Vec3 d = dirOf(yaw);
                Vec3 from = f.add(d.scale(1.5));
                Vfx.telegraphLine(level, from, d, 12, 1.6, 10, P);
                later(10, () -> {
                    for (LivingEntity e : rect(level, from, yaw, 12, 1.1)) physical(level, e, 12f);
                    // Pillars at 1.5, 4.5, 7.5 and 10.5 blocks along each 12-block lane.
                    for (int s = 1; s <= 4; s++)
                        Vfx.pillar(level, groundAt(level, from.add(d.scale(s * 3 - 1.5)), 4), P, 2.5, 0.5);
                });
            }
            brood(level, 2, false);
            summonShaman(level);
        } else {
            BossFx.slam(level, this, f, 9, 12f, 2.0);
            Vfx.impactFrame(level, f, 48, VIOLET, 0.7f);
            Vfx.heavyImpact(level, f, ROT, 2.5);
            Vfx.nova(level, local(0, 3, 0), ROT, 12);
            Vfx.pillar(level, f, ROT, 26, 2.4);
            brood(level, 4, true);
            stormNext = tickCount + 60;
        }
    }

    @Override
    protected void onPhaseChange(ServerLevel level, int phase) {
        // Starts a new cast sequence and brings the boss up before the phase action.
        begin();
        surface(level, false);
        releaseGrab();
        Vfx.chargeUp(level, local(0.5, 3.2, 0), phase >= 3 ? ROT : P, 28);
        // keep the newly unlocked ultimates from firing right away
        if (phaseSeen < 1 && phase >= 1) setCooldown("deathcap_nova", Math.max(cooldownLeft("deathcap_nova"), 240));
        if (phaseSeen < 2 && phase >= 2) setCooldown("sporefall", Math.max(cooldownLeft("sporefall"), 300));
        phaseSeen = phase;
    }

    @Override
    protected void onStagger(ServerLevel level) {
        // Clears the grab and the vault state so a stagger leaves the boss on the ground, under
        // gravity and holding no one.
        releaseGrab();
        setNoGravity(false);
        vaulting = false;
        // a stagger forces it out of the ground
        surface(level, false);
        Vfx.debris(level, local(0, 3, 0), Vfx.Debris.ASH, pal().smoke(), 24, 0.35);
        Vfx.smoke(level, local(0, 4, 0), pal().smoke(), 10, 2.0, 1.2);
        // the shock sheds a spore stack from every engaged player
        for (var p : engaged()) infest(level, p, -1);
    }

    @Override
    protected void onEnrage(ServerLevel level) {
        Vec3 f = feet(level);
        Vfx.vortex(level, f, 12, 14, ROT, 100);
        Vfx.auraRing(level, f, ROT, 5);
    }

    /**
     * When a phase action or a stagger is running, pendingDesperation is set and
     * customServerAiStep starts the bloom later.
     */
    @Override
    protected void desperation(ServerLevel level) {
        // during a phase action or a stagger the bloom waits until it's over
        if (currentAction().startsWith("phase_") || staggered())
            pendingDesperation = true;
        else
            lastBloom(level);
    }

    @Override
    protected void onLand(ServerLevel level) {
        Vec3 f = feet(level);
        Vfx.heavyImpact(level, f, pal(), 0.8);
        Vfx.debris(level, f, Vfx.Debris.ASH, pal().glow(), 12, 0.3);
    }

    @Override
    public void die(DamageSource damageSource) {
        // After the shared death handling, the server side clears hazards, spores and pending
        // casts and undoes any burrow or vault state, so the body is visible and under gravity.
        super.die(damageSource);
        if (level() instanceof ServerLevel) {
            clearFight();
            underground = false;
            vaulting = false;
            setInvisible(false);
            setNoGravity(false);
        }
    }

    /**
     * A class rather than a record because burstAt changes; -1 means the mine has not triggered.
     */
    private static final class Mine {
        final Vec3 at;
        final int placed;
        /**
         * Once set, tickMines waits for this tick, then removes the mine and bursts it.
         */
        int burstAt = -1;

        Mine(Vec3 at, int placed) {
            this.at = at;
            this.placed = placed;
        }
    }

    /**
     * born and until are tickCount values; seeds makes the patch leave a mine when it expires from
     * phase 2.
     */
    private record Patch(Vec3 at, double r, int born, int until, boolean seeds) {}

    /**
     * A rot strip along a lance, damaged like a patch but through rect with a 1.3 half width.
     */
    private record Strip(Vec3 from, float yaw, double length, int born, int until) {}
}
