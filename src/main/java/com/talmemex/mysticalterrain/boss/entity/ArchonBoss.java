/*
 * A hovering boss. defineActions builds her moves as BossAction builders whose callbacks keep
 * mid-move state in fields, so a value fixed in one callback of a move (an aim, a slam point, a
 * beam end) is read back by a later callback of the same move. Each server tick,
 * customServerAiStep locates the arena pillars once, then advances the lingering star and cages,
 * refreshes the eye tether, forces a pending collapse and runs phase-gated passives. Delayed
 * effects go through later, which compares the epoch captured when the task was queued with the
 * current one, so any epoch bump cancels queued blasts, scars and sentry beams. Shared helpers
 * select victims by horizontal circles, arcs, lines and ground strips, and deal damage through
 * magic, phys and physMagic.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.boss.RealmMob;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.ai.BossContext;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A hovering arcane boss that fights around the five rune pillars of her arena, with a heart-core
 * from which most of her beams are cast.
 */
public class ArchonBoss extends MysticalBoss {

    /**
     * Sound set looked up under the same "archon" key that is passed to the constructor. roarSound
     * and the three sound overrides below read from it; sentry beams instead play a sound by its
     * full id.
     */
    private static final BossSounds SOUNDS = BossSounds.of("archon");
    /**
     * Palette handed to every Vfx call in this class. Its glow, core and smoke members supply the
     * colours for flares, sparks, shards and smoke.
     */
    private static final Vfx.Palette P = Vfx.Palette.ARCANE;
    /**
     * Plain RGB white, used where a flash should stand apart from the palette: the fracture shards
     * and the eye flares of the intro and death sequences.
     */
    private static final int WHITE = 0xFFFFFF;

    /** Minimum distance from any player for a freshly spawned construct. */
    private static final double EYE_CLEAR = 4.0;
    /**
     * Player clearance for golem spots, half of the clearance for eyes. clearSpot uses it when
     * placing a golem spot, and playerNear uses it when re-checking one.
     */
    private static final double GOLEM_CLEAR = 2.0;

    /**
     * One looping animation per model form. The form controller indexes this array with form(),
     * which clamps to 0..3, so the array must keep four entries.
     */
    private static final RawAnimation[] FORMS = new RawAnimation[4];
    private static final RawAnimation SPIN;
    static {
        // Builds the ids animation.archon.form_0 to form_3, one for each phase the model can show.
        for (int i = 0; i < 4; i++) FORMS[i] = RawAnimation.begin().thenLoop("animation.archon.form_" + i);
        SPIN = RawAnimation.begin().thenLoop("animation.archon.spin");
    }

    public static final float WIDTH = 2.2f;
    public static final float HEIGHT = 5.0f;
    public static final boolean FIRE_IMMUNE = false;

    // ---- terrain --------------------------------------------------------

    private @Nullable Vec3 anchorAt;
    /**
     * Holds five star points once ensureArena has run, ordered by angle around the anchor in both
     * of its branches. latticePoints and nodesAround return this list itself rather than a copy,
     * and their callers only read it.
     */
    private final List<Node> pillars = new ArrayList<>();
    /** Bumped on phase change, stagger, death and de-aggro: delayed tasks from an older epoch are dropped. */
    private int epoch;
    /**
     * Counts consecutive server ticks without a target and resets whenever there is one. The purge
     * fires on the tick the count reaches exactly 100, so it runs once per target-less stretch
     * even though the count keeps rising.
     */
    private int lonely;

    // ---- passives -------------------------------------------------------

    private int sentryTimer = 128;
    /**
     * Ticks until the next gravity pulse. It only counts down from phase 3. It is reset to 200
     * when phase 3 is first reached and each time a pulse fires.
     */
    private int pulseTimer = 200;
    /**
     * Number of arcane eyes, counted by tether every 20 ticks, so it can lag by up to 20 ticks.
     * hurtServer reads it and die resets it to 0.
     */
    private int linkedEyes;
    /** Cached count of nearby constructs, refreshed at most every 20 ticks. */
    private int constructs;
    /**
     * Tick of the last construct recount. Starting at -1000 makes the first constructsNear call
     * recount. callConstructs resets it after spawning so the new constructs are counted at the
     * next check.
     */
    private int constructsAt = -1000;
    /** Highest phase the passives have been arranged for. */
    private int phaseSeen;

    // ---- the form (see {@link #form}) -----------------------------------

    private int formShown = -1;
    /**
     * Form the model is waiting to switch to, or -1 before any change has been seen.
     */
    private int formWant = -1;
    /**
     * Tick from which formWant may be shown: 28 ticks after that change was first seen.
     */
    private int formAt;

    // ---- mid-move state -------------------------------------------------

    /** Where the crush lands, fixed when its telegraph is drawn. */
    private @Nullable Vec3 slamAt;
    /**
     * Current heart-beam direction, turned a little toward the target on every beam tick. It is
     * null outside the move, so it also marks whether a beam is live.
     */
    private @Nullable Vec3 beamDir;
    /**
     * End of the main heart beam as last traced. The hit damages along the line from the heart to
     * this point, so each hit uses wherever the beam pointed on that tick.
     */
    private Vec3 beamEnd = Vec3.ZERO;
    /**
     * Ends of the two phase-3 side beams. Both are set to null at the start of each heart beam, so
     * a hit before they are traced skips them.
     */
    private final Vec3[] sideEnds = new Vec3[2];

    /**
     * Origin of the prism lance, fixed at start so the hit fires from where the line was
     * telegraphed even if she has moved since.
     */
    private Vec3 lanceFrom = Vec3.ZERO;
    /**
     * End of the lance line. The hit sets it back to null, so a second hit of the same cast, or a
     * hit with no start, does nothing.
     */
    private @Nullable Vec3 lanceEnd;

    /**
     * Centre of the gravity well. The tick and hit callbacks return early while it is null, and
     * the hit clears it.
     */
    private @Nullable Vec3 wellAt;
    /**
     * Well radius: 4, or 5 from phase 2. The pull reaches 2 blocks beyond it.
     */
    private double wellR = 4.0;

    /**
     * Landing point chosen by planStep, height offset included. The phase-step hit blinks there
     * and end clears it.
     */
    private @Nullable Vec3 stepDest;
    /** Whether the planned step closes in on the target rather than escaping. */
    private boolean stepAmbush;

    /**
     * Cage centre, fixed at start from the target's predicted position. The hit consumes it and
     * clears it.
     */
    private @Nullable Vec3 cageAt;
    /**
     * Flat unit direction of the comet dash, re-aimed on tick 7.
     */
    private Vec3 driveDir = Vec3.ZERO;
    /**
     * Point the dash is aimed at; its height steers the dash's vertical speed.
     */
    private Vec3 driveAim = Vec3.ZERO;
    /**
     * Heart position on the previous dash tick, so the trail can be drawn one segment per tick.
     */
    private Vec3 drivePrev = Vec3.ZERO;
    /**
     * Total horizontal distance the dash covers, spread evenly over its seven moving ticks.
     */
    private double driveTravel;
    /**
     * Latches once she runs into a wall, so the rest of the dash stays stopped.
     */
    private boolean driveStopped;
    /**
     * Entity ids already run over in this dash, so each entity is struck at most once.
     */
    private final Set<Integer> driveHit = new HashSet<>();
    /**
     * Ground start of the chop strips. runeblade_rend and false_edge share it, and each fixes it
     * at its start.
     */
    private Vec3 rendG0 = Vec3.ZERO;
    /**
     * Flat direction of those strips, fixed at start together with rendG0.
     */
    private Vec3 rendDir = Vec3.ZERO;
    /**
     * Re-aimed thrust direction of false_edge, set on tick 14 and read by its hit.
     */
    private Vec3 thrustDir = Vec3.ZERO;
    /**
     * Ground point the overload blast is centred on. It is fixed at start so the 13-block damage
     * circle matches the telegraph.
     */
    private Vec3 overloadAt = Vec3.ZERO;
    /**
     * Landing points of the four monoliths, indexed by placement order; each entry is null until
     * that monolith is placed.
     */
    private final Vec3[] monoliths = new Vec3[4];
    /**
     * Centre of the sigil pattern, fixed at start. She blinks above it on tick 2.
     */
    private Vec3 sigilC = Vec3.ZERO;
    /**
     * Safe nodes for the sigil's final beat: the arena pillars, or a pentagon around sigilC.
     */
    private List<Node> sigilNodes = List.of();
    /**
     * Golem spots chosen at start and re-checked at the hit. Both spot lists are cleared after
     * spawning.
     */
    private final List<Vec3> golemSpots = new ArrayList<>();
    /**
     * Eye spots, handled the same way as golem spots but with the wider eye clearance.
     */
    private final List<Vec3> eyeSpots = new ArrayList<>();

    // ---- the prism fan --------------------------------------------------

    private Vec3 prismFrom = Vec3.ZERO;
    /**
     * Beam ends of the first prism fan, traced on tick 8.
     */
    private final List<Vec3> prismEnds = new ArrayList<>();
    /**
     * Yaw of the fan's centre line, in the same degrees that directionFromRotation takes.
     */
    private float prismYaw;
    /**
     * Pitch of the centre line; every beam of both fans shares it.
     */
    private float prismPitch;
    /**
     * Yaw spacing between neighbouring beams: 22 degrees, or 18 from phase 3.
     */
    private float prismStep;
    /**
     * Number of beams in the first fan: 3, or 5 from phase 3. It stays 0 until the first fan is
     * built, and the second-fan guard in the hit relies on that.
     */
    private int prismCount;

    // ---- the pentagram (see {@link Node}) -------------------------------

    private List<Node> latticeNodes = List.of();

    /**
     * The star currently live, or null. tickLattice drops it once its epoch is stale or it is
     * older than 80 ticks.
     */
    private @Nullable Lattice lattice;
    /**
     * Tick until which pentagram_lattice's utility returns 0. It is set to 80 ticks after a star
     * is placed, which matches the star's lifetime.
     */
    private int latticeUntil;

    // ---- the caging (see {@link Prison}) --------------------------------

    private final List<Prison> prisons = new ArrayList<>();

    // ---- the collapse (see {@link #heartcoreCollapse}) ------------------

    private Vec3 collapseC = Vec3.ZERO;
    /**
     * Her health when the collapse began. The cast fractures once she has lost 3% of max health
     * from this value.
     */
    private float collapseStart;
    /**
     * Set by desperation or restored from a save. The AI step forces the collapse and clears this
     * flag once nothing blocks it.
     */
    private boolean collapsePending;
    /**
     * Set at most once, by fracture. It is saved, and it stops a second fracture.
     */
    private boolean fractured;
    /**
     * Zeroes the utility of arcane_overload and sigil_of_unmaking. Only fracture sets it; loading
     * copies it from fractured.
     */
    private boolean noUltimates;

    public static AttributeSupplier.Builder attributes() {
        return MysticalBoss.bossAttributes(960, 12, 0.25, 8);
    }

    public ArchonBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level, "archon", BossEvent.BossBarColor.BLUE);
    }

    @Override protected boolean v2() { return true; }

    // ---- tuning ---------------------------------------------------------

    @Override public float defense() { return 0.42f; }
    @Override public int bossLevel() { return 72; }
    /**
     * Poise scales with max health, at 16% of it.
     */
    @Override public float poiseMax() { return getMaxHealth() * 0.16f; }

    @Override protected double runSpeed() { return 1.45; }
    @Override protected boolean canDodge() { return true; }
    @Override protected boolean preferBlink() { return true; }
    @Override protected boolean hovers() { return true; }
    @Override protected double hoverHeight() { return 1.5; }
    @Override protected double preferredDistance() { return 9.0; }
    @Override public int introTicks() { return 140; }
    @Override public int deathTicks() { return 160; }

    /**
     * Three health fractions. The rest of the class treats phase() as running from 0 to 3: form()
     * clamps to that range, and onPhaseChange arranges phases 1 to 3.
     */
    @Override protected float[] phaseThresholds() { return new float[] {0.75f, 0.5f, 0.25f}; }

    @Override protected SoundEvent roarSound() { return SOUNDS.roar(); }
    @Override protected SoundEvent getAmbientSound() { return SOUNDS.ambient(); }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SOUNDS.hurt(); }
    @Override protected SoundEvent getDeathSound() { return SOUNDS.death(); }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // Plays the loop for whatever form() returns, and form() holds a phase change back by 28
        // ticks.
        controllers.add(new AnimationController<>("form", 6, t -> t.setAndContinue(FORMS[form()])));
        // Spin stops while she is dead, dying or in the intro, and loops otherwise. The speed test
        // uses squared horizontal motion, so the 0.002 threshold is about 0.045 blocks per tick.
        controllers.add(new AnimationController<>("spin", 0, t -> {
            if (isDeadOrDying() || inIntro()) return PlayState.STOP;
            // Spins faster while she is moving.
            t.setControllerSpeed(getDeltaMovement().horizontalDistanceSqr() > 0.002 ? 2.0f : 1.0f);
            return t.setAndContinue(SPIN);
        }));
    }

    /**
     * The phase the <i>model</i> shows. A phase change is held for 28 ticks before the form
     * switches; during the intro, or before the first call, it follows the phase directly.
     */
    private int form() {
        // Example: she shows form 1 and the phase becomes 2 at tick 500. formWant becomes 2 and
        // formAt becomes 528, so form 2 appears from tick 528 on. The first call, and any call
        // during the intro, skips the delay.
        int want = Mth.clamp(phase(), 0, 3);
        if (formShown < 0 || inIntro()) {
            formShown = want;
        } else if (want != formShown) {
            // A newly wanted form restarts the 28-tick wait. Repeated calls with the same wanted
            // form keep the original deadline.
            if (want != formWant) {
                formWant = want;
                formAt = tickCount + 28;
            }
            if (tickCount >= formAt) formShown = want;
        }
        return formShown;
    }

    // =========================================================== the book

    @Override
    protected void defineActions(List<BossAction> out) {
        // The id string each move passes to BossAction.of is the name used elsewhere by combo,
        // setCooldown and forceAction. fracture and the save code compare currentMove().anim()
        // against it.
        out.add(runeJab());
        out.add(gauntletCrush());
        out.add(repulsionPulse());
        out.add(runeMissiles());
        out.add(heartBeam());
        out.add(sigilField());
        out.add(phaseStep());
        out.add(runicAegis());
        out.add(prismLance());
        out.add(gravityWell());
        out.add(manaBurn());
        out.add(callConstructs());
        out.add(prismSplit());
        out.add(runePrison());
        out.add(cometDrive());
        out.add(pentagramLattice());
        out.add(runebladeCleave());
        out.add(runebladeRend());
        out.add(falseEdge());
        out.add(runebladeWhirl());
        out.add(arcaneOverload());
        out.add(monolithRain());
        out.add(sigilOfUnmaking());
        out.add(heartcoreCollapse());
    }

    // =========================================================== tier 1

    private BossAction runeJab() {
        // Two swings. Hit index 0 is the narrow left swing; any later index is the wider right
        // swing, which also slows. Targets closer than 4 blocks make the move 1.5 times as wanted.
        return BossAction.of("rune_jab", 1.3, 0.40, 0.75)
                .range(0, 5.5).cooldown(50).maxPhase(1).weight(12).tags("melee")
                .telegraph(0.0, 0.75).advance(0.10, 0.35, 0.25)
                .combo("gauntlet_crush", 0.30f)
                .utility((b, t, c) -> c.dist < 4.0 ? 1.5f : 1.0f)
                .start((b, level, t, i) ->
                        Vfx.telegraphCone(level, floor(level, position()), getYRot(), 45, 5.5, 8, P))
                .tick((b, level, t, tick) -> {
                    // Keeps her height eased toward half a block above the target for the first 15
                    // ticks.
                    if (tick <= 15) descend(t, 0.5);
                    if (tick == 8) {
                        // A second, wider cone for the follow-up swing.
                        Vfx.telegraphCone(level, floor(level, position()), getYRot(), 55, 5.5, 7, P);
                    }
                })
                .hit((b, level, t, i) -> {
                    float yaw = getYRot();
                    if (i == 0) {
                        // Left swing. inArc takes a half angle, so 40 covers 80 degrees in front
                        // of her, out to 5 blocks.
                        Vfx.slashArc(level, local(-0.6, 1.8, 0.4), yaw, 0, -30, 4.5, P, -100);
                        for (LivingEntity e : inArc(level, 5.0, 40, yaw)) {
                            // phys returns whether hurtServer accepted the hit. The shove and
                            // impact effect follow only a landed hit.
                            if (phys(level, e, 16)) { shoveFrom(e, position(), 0.6, 0.2); hitFx(level, e, 0.6); }
                        }
                    } else {
                        Vfx.slashArc(level, local(0.6, 1.8, 0.4), yaw, 0, 30, 5.0, P, 120);
                        // Right swing: a half angle of 55 covers 110 degrees, out to 5.5 blocks.
                        for (LivingEntity e : inArc(level, 5.5, 55, yaw)) {
                            if (phys(level, e, 18)) {
                                shoveFrom(e, position(), 1.1, 0.25);
                                afflict(e, MobEffects.SLOWNESS, 20, 0);
                                hitFx(level, e, 0.7);
                            }
                        }
                    }
                });
    }

    private BossAction gauntletCrush() {
        // Slams 4.2 blocks ahead with a 3.8-block circle. Everyone in the circle has their guard
        // broken even if the damage does not land. The move is more wanted when two or more are
        // around her.
        return BossAction.of("gauntlet_crush", 1.9, 1.05)
                .range(0, 6.0).cooldown(140).weight(9).tags("melee aoe guard_break")
                .superArmor().lockFacing().telegraph(0.35, 1.05).advance(0.35, 0.90, 0.18)
                .utility((b, t, c) -> c.surroundCount >= 2 ? 1.3f : 1.0f)
                .start((b, level, t, i) -> {
                    if (t != null) faceTarget(t, 180);
                    // Cleared so that a hit arriving before tick 7 falls back to a spot 1.9 blocks
                    // ahead instead of reusing a previous cast's point.
                    slamAt = null;
                })
                .tick((b, level, t, tick) -> {
                    if (tick <= 21) descend(t, 0.5);
                    // The slam point is fixed 4.2 blocks ahead of her, not at the target.
                    if (tick == 7) {
                        Vec3 at = floor(level, position().add(facing().scale(4.2)));
                        slamAt = at;
                        Vfx.telegraphCircle(level, at, 3.8, 14, P);
                        Vfx.runeCircle(level, at, 3.8, P, 14, 0.06f, Vfx.Rune.GLYPH);
                    }
                })
                .hit((b, level, t, i) -> {
                    Vec3 at = slamAt != null ? slamAt : floor(level, position().add(facing().scale(1.9)));
                    for (LivingEntity e : inCircle(level, at, 3.8)) {
                        // The guard break runs before the damage, so a shield raised inside the
                        // circle is lowered before the hit.
                        guardBreak(level, e, 100);
                        if (phys(level, e, 32)) shoveFrom(e, at, 1.4, 0.6);
                    }
                    Vfx.heavyImpact(level, at, P, 1.2);
                    Vfx.groundCrack(level, at, 4.2, P);
                    // From phase 2 the slam also sends out a wave from the same point.
                    if (phase() >= 2) BossFx.wave(level, this, at, 8, 10, 12, ParticleTypes.ENCHANT, 1.0, true);
                });
    }

    private BossAction repulsionPulse() {
        // Hits in every direction within 2.5 blocks and behind her out to 7. The move is three
        // times as wanted when two or more are around her.
        return BossAction.of("repulsion_pulse", 1.2, 0.50)
                .range(0, 7.0).cooldown(120).weight(8).tags("melee aoe behind")
                .lockFacing().telegraph(0.0, 0.50)
                .utility((b, t, c) -> c.surroundCount >= 2 ? 3.0f : 1.0f)
                .start((b, level, t, i) -> {
                    Vec3 g = floor(level, position());
                    Vfx.telegraphCone(level, g, getYRot() + 180, 80, 7.0, 10, P);
                    // The inner ring is hit in every direction.
                    Vfx.telegraphCircle(level, g, 2.5, 10, P);
                })
                .tick((b, level, t, tick) -> {
                    if (tick <= 10) descend(t, 0.5);
                })
                .hit((b, level, t, i) -> {
                    Vec3 g = floor(level, position());
                    Vec3 f = facing();
                    for (LivingEntity e : inCircle(level, g, 7.0)) {
                        // Uses the horizontal offset only, so height differences inside the
                        // 7-block circle do not change who counts as behind.
                        Vec3 to = new Vec3(e.getX() - getX(), 0, e.getZ() - getZ());
                        double d = to.length();
                        // Everyone behind her is hit; in front only those inside the inner ring.
                        boolean behind = d > 1.0E-3
                                && Math.toDegrees(Math.acos(Mth.clamp(to.dot(f) / d, -1, 1))) > 100;
                        // More than 100 degrees off her facing counts as behind; someone directly
                        // behind her is at 180. An entity almost exactly on her centre (under
                        // 0.001) is never behind, so only the inner ring can catch it. The ring
                        // grows by half the target's width, so a 0.6-wide player is caught up to
                        // 2.8 blocks away in front.
                        if (!behind && d > 2.5 + e.getBbWidth() * 0.5) continue;
                        // Damage, shove and slowness apply without any check, unlike the melee
                        // swings, which make their effects depend on phys landing.
                        magic(level, e, 14);
                        shoveFrom(e, position(), 2.0, 0.5);
                        afflict(e, MobEffects.SLOWNESS, 40, 1);
                    }
                    Vfx.nova(level, local(0, 2.5, -0.6), P, 3.0);
                    Vfx.streaks(level, heart(), f.scale(-1), P, 12);
                    Vfx.shockwave(level, g, P, 7.0);
                });
    }

    private BossAction runeMissiles() {
        // Three volleys. Hit index 1 fires from the right hand; indexes 0 and 2 fire from the
        // left.
        return BossAction.of("rune_missiles", 1.6, 0.50, 0.80, 1.10)
                .range(5, 32).cooldown(60).weight(12).tags("ranged")
                .telegraph(0.30, 1.10)
                .utility((b, t, c) -> c.dist > 10 ? 1.3f : 1.0f)
                .tick((b, level, t, tick) -> {
                    // The hand about to fire gathers first.
                    if (tick == 3 || tick == 9 || tick == 15) {
                        // The gathering hand matches the volley: tick 9 gathers on the right,
                        // ticks 3 and 15 on the left.
                        Vfx.gather(level, local((tick == 9 ? 1 : -1) * 1.45, 3.4, 0.0), P, 1.4, 6);
                    }
                })
                .hit((b, level, t, i) -> {
                    if (t == null || !t.isAlive()) return;
                    int side = i == 1 ? 1 : -1;
                    Vec3 from = local(side * 0.95, 3.05, 2.1);
                    double dist = from.distanceTo(t.position());
                    // Lead time equals the travel time at 0.75 blocks per tick, so a target 15
                    // blocks away is predicted 20 ticks ahead. The aim point is at 60% of the
                    // target's height.
                    Vec3 aim = predict(t, dist / 0.75).add(0, t.getBbHeight() * 0.6, 0);
                    Vec3 dir = aim.subtract(from).normalize();
                    // Bolts per volley: 1, or 2 from phase 1, plus 1 while enraged, so at most 3.
                    int n = (phase() >= 1 ? 2 : 1) + (enraged() ? 1 : 0);
                    for (int k = 0; k < n; k++) {
                        // Spread over 14 degrees: two bolts fly at -7 and +7, three at -7, 0 and
                        // +7.
                        float off = n == 1 ? 0 : -7 + 14f * k / (n - 1);
                        BossBolt.shoot(level, this, BossBolt.Style.RUNE, from,
                                        dir.yRot(off * Mth.DEG_TO_RAD).scale(0.75), dmg(9))
                                .homing(t, 0.04).life(90);
                    }
                    Vfx.flare(level, from, P.glow(), 1.8, 6);
                    Vfx.sparks(level, from, P.core(), 8, 0.25, 0.18);
                    // In the last phase the third volley adds a five-bolt fan from the heart.
                    if (phase() >= 3 && i == 2) {
                        Vec3 h = heart();
                        Vec3 d0 = aim.subtract(h).normalize();
                        // Five heart bolts at -20, -10, 0, 10 and 20 degrees around the aim, with
                        // no homing set.
                        for (int k = 0; k < 5; k++) {
                            BossBolt.shoot(level, this, BossBolt.Style.RUNE, h,
                                            d0.yRot((-20 + 10 * k) * Mth.DEG_TO_RAD).scale(0.7), dmg(7))
                                    .life(60);
                        }
                        Vfx.flare(level, h, P.core(), 2.6, 6);
                    }
                });
    }

    private BossAction heartBeam() {
        // Unwanted closer than 6 blocks; twice as wanted once the target has kited for more than
        // 40 ticks.
        return BossAction.of("heart_beam", 3.4, 1.0, 1.4, 1.8, 2.2, 2.6, 3.0)
                .range(6, 26).cooldown(220).weight(9).tags("ranged")
                .telegraph(0.0, 1.0)
                .utility((b, t, c) -> c.dist < 6 ? 0.0f : c.kitingTicks > 40 ? 2.0f : 1.0f)
                .start((b, level, t, i) -> {
                    Vec3 h = heart();
                    // Initial aim, telegraphed on the ground.
                    Vec3 aim = t != null ? predict(t, 20).add(0, t.getEyeHeight(), 0)
                            : h.add(facing().scale(10)).add(0, -2, 0);
                    // With no target, the beam starts aimed 10 blocks ahead of the heart and 2
                    // blocks down.
                    beamDir = aim.subtract(h).normalize();
                    beamEnd = h;
                    sideEnds[0] = null;
                    sideEnds[1] = null;
                    Vfx.chargeUp(level, h, P, 20);
                    Vfx.telegraphLine(level, floor(level, h), flat(beamDir), 24, 1.6, 20, P);
                })
                .tick((b, level, t, tick) -> {
                    Vec3 h = heart();
                    // Ticks 0 to 19 only charge; the beam exists from tick 20 through 62.
                    if (tick < 20) {
                        if (tick % 2 == 0) Vfx.gather(level, h, P, 3.5, 8);
                    } else if (tick <= 62) {
                        // The beam turns a little toward the target every tick.
                        Vec3 dir = beamDir != null ? beamDir : facing();
                        if (t != null && t.isAlive()) {
                            Vec3 want = t.getEyePosition().subtract(h).normalize();
                            // Fraction of the turn taken each tick: 0.10, or 0.13 from phase 2,
                            // plus 0.03 while enraged. The beam is lerped by that fraction and
                            // renormalised, so it turns partway toward the target each tick
                            // instead of snapping.
                            double k = (phase() >= 2 ? 0.13 : 0.10) + (enraged() ? 0.03 : 0.0);
                            dir = dir.lerp(want, k).normalize();
                        }
                        beamDir = dir;
                        // The ray stops at the first colliding block, so cover shortens both the
                        // beam and the hit line.
                        beamEnd = rayEnd(level, h, dir, 26);
                        Vfx.beam(level, h, beamEnd, P, 0.7);
                        if (tick % 3 == 0) Vfx.impact(level, beamEnd, P, 0.4);
                        if (tick % 8 == 0) Vfx.groundCrack(level, beamEnd, 1.2, P);
                        // The flash fires only on the first live tick.
                        if (tick == 20) {
                            Vfx.flash(level, h, 28.0, P.glow(), 0.18f);
                            Vfx.flare(level, h, P.core(), 4.0, 8);
                        }
                        // From phase 3 two side beams fan out from 20 to 60 degrees.
                        if (phase() >= 3) {
                            // The side-beam angle grows from 20 to 60 degrees over ticks 20 to 62.
                            // At tick 41, prog is 0.5, which gives 40 degrees.
                            double prog = Mth.clamp((tick - 20) / 42.0, 0.0, 1.0);
                            float ang = (float) ((20.0 + 40.0 * prog) * Mth.DEG_TO_RAD);
                            for (int s = 0; s < 2; s++) {
                                sideEnds[s] = rayEnd(level, h, dir.yRot(s == 0 ? ang : -ang), 26);
                                if (tick % 2 == 0) Vfx.beam(level, h, sideEnds[s], P, 0.5, 3);
                            }
                        }
                    }
                })
                .hit((b, level, t, i) -> {
                    Vec3 h = heart();
                    // Damage follows beamEnd as it stands on the hit tick, with a half width of
                    // 1.2.
                    for (LivingEntity e : onLine(level, h, beamEnd, 1.2)) {
                        magic(level, e, 9);
                        afflict(e, MobEffects.SLOWNESS, 20, 0);
                    }
                    if (phase() >= 3) {
                        for (Vec3 end : sideEnds) {
                            // Side ends that are still null, because the hit came before tick 20
                            // or she is below phase 3, are skipped.
                            if (end == null) continue;
                            for (LivingEntity e : onLine(level, h, end, 0.5)) magic(level, e, 7);
                        }
                    }
                })
                .end((b, level, t, i) -> beamDir = null);
    }

    private BossAction sigilField() {
        // Strongly wanted against a nearly still target (horizontal velocity under 0.05), and more
        // wanted with two or more engaged players.
        return BossAction.of("sigil_field", 2.6, 1.0)
                .range(0, 28).cooldown(200).weight(10).anyTarget()
                .tags("ranged aoe")
                .telegraph(0.30, 1.0)
                .utility((b, t, c) -> c.targetVelocity.horizontalDistance() < 0.05 ? 1.5f
                        : c.engagedPlayers >= 2 ? 1.3f : 1.0f)
                .tick((b, level, t, tick) -> {
                    // Six orbiting flares, on the even ticks from 6 to 16.
                    if (tick >= 6 && tick <= 16 && tick % 2 == 0) {
                        double a = tick * 0.9;
                        Vfx.flare(level, heart().add(Math.cos(a) * 1.2, 2.6, Math.sin(a) * 1.2), P.glow(), 1.2, 10);
                    }
                })
                .hit((b, level, t, i) -> {
                    // Aimed at where the target is going to be.
                    Vec3 center = floor(level, t != null ? predict(t, 30) : position());
                    List<Vec3> pts = new ArrayList<>();
                    pts.add(center);
                    int p = phase();
                    for (int k = 0; k < 3 + 2 * p; k++) {
                        // Extra circles around the centre: 3 plus 2 per phase. That is 3 at phase
                        // 0 and 9 at phase 3, plus the centre circle itself.
                        pts.add(BossFx.around(level, this, center, 2.5, 7));
                    }
                    // From phase 2, up to three other engaged players get circles of their own.
                    if (p >= 2) {
                        int others = 0;
                        for (ServerPlayer pl : engaged()) {
                            // Skips the target and handles at most three other players. Each gets
                            // one circle on its predicted spot, plus one more near it per phase.
                            if (pl == t || others >= 3) continue;
                            others++;
                            pts.add(floor(level, predict(pl, 30)));
                            for (int k = 0; k < p; k++) {
                                pts.add(BossFx.around(level, this, pl.position(), 1.5, 4.5));
                            }
                        }
                    }
                    List<Vec3> early = new ArrayList<>();
                    List<Vec3> late = new ArrayList<>();
                    for (int k = 0; k < pts.size(); k++) {
                        Vec3 at = pts.get(k);
                        // From phase 2 every second circle lands 12 ticks later.
                        int delay = 30 + (p >= 2 && k % 2 == 1 ? 12 : 0);
                        Vfx.telegraphCircle(level, at, 2.6, delay, P);
                        Vfx.runeCircle(level, at, 2.6, P, delay, 0.06f, Vfx.Rune.ARCANE);
                        // The blast runs through later, so a phase change, stagger or death before
                        // it lands cancels it.
                        later(delay, () -> {
                            Vfx.pillar(level, at, P, 6, 1.0);
                            Vfx.impact(level, at, P, 1.0);
                            for (LivingEntity e : inCircle(level, at, 2.6)) {
                                magic(level, e, 16);
                                e.push(0, 0.7, 0);
                                e.syncVelocity = true;
                            }
                            if (p >= 2) Vfx.groundCrack(level, at, 2.2, P);
                        });
                        // Spots are sorted into early and late only from phase 2, so below that
                        // both lists stay empty and no scars are left.
                        if (p >= 2) (delay > 30 ? late : early).add(at);
                    }
                    // From phase 2 the blast spots leave slowing scars behind.
                    if (!early.isEmpty()) {
                        // Scars of radius 2.2 last 100 ticks. Each pulse deals 3 and applies 30
                        // ticks of slowness, and the first pulse comes 20 ticks after the early
                        // circles land.
                        later(30, () -> scars(level, early, 2.2, 100, 3f, MobEffects.SLOWNESS, 30, 0));
                    }
                    if (!late.isEmpty()) {
                        later(42, () -> scars(level, late, 2.2, 100, 3f, MobEffects.SLOWNESS, 30, 0));
                    }
                });
    }

    private BossAction phaseStep() {
        return BossAction.of("phase_step", 1.0, 0.45)
                .range(0, 40).cooldown(150).weight(7).anyTarget()
                .tags("mobility gap_closer")
                .combo("rune_jab", 0.35f).combo("runeblade_cleave", 0.40f).combo("prism_lance", 0.25f)
                // Strongly wanted when crowded or just hit up close, and when the target kites or is out of reach.
                .utility((b, t, c) -> {
                    // The first branch uses the same crowded or just-hit-close test that makes
                    // planStep pick an escape over an ambush.
                    if (c.surroundCount >= 2 || (c.dist < 3.5 && c.ticksSinceHurt < 20)) return 3.0f;
                    if (c.kitingTicks > 60 || c.dist > 14.0 || c.targetUnreachable) return 2.5f;
                    return 0.4f;
                })
                .start((b, level, t, i) -> planStep(level, t))
                .hit((b, level, t, i) -> {
                    // Copied to a local because end clears the field.
                    Vec3 dest = stepDest;
                    if (dest == null) return;
                    Vec3 was = heart();
                    // blinkTo reports whether the teleport happened. The trails, the facing turn
                    // and the ambush blast follow only a successful blink.
                    if (blinkTo(dest)) {
                        if (t != null) faceTarget(t, 180);
                        Vfx.dashTrail(level, was, heart(), P);
                        Vfx.lightning(level, was, heart(), P, 2);
                        // Only a closing step deals damage: 10 magic and a shove to anyone within
                        // 2 blocks of where she lands.
                        if (stepAmbush) {
                            Vec3 g = floor(level, position());
                            for (LivingEntity e : inCircle(level, g, 2.0)) {
                                magic(level, e, 10);
                                shoveFrom(e, position(), 0.8, 0.3);
                            }
                            Vfx.nova(level, heart(), P, 2.5);
                        }
                    }
                })
                .end((b, level, t, i) -> {
                    stepDest = null;
                    // From phase 2 the cooldown is overwritten with 110 ticks, or 77 while
                    // enraged, through cd.
                    if (phase() >= 2) setCooldown("phase_step", cd(110));
                });
    }

    /**
     * Chooses between escape and ambush, stores the destination and stepAmbush, and draws the
     * landing telegraph. The phase-step hit reads the stored result.
     */
    private void planStep(ServerLevel level, @Nullable LivingEntity t) {
        BossContext c = ctx();
        // A null target always means escape, so the ambush branch can rely on t being non-null.
        boolean escape = t == null || c.surroundCount >= 2
                || (c.dist < 3.5 && c.ticksSinceHurt < 20);
        Vec3 dest;
        if (escape) {
            // The candidate spot farthest from every engaged player.
            Vec3 base = t == null ? anchor(level) : anchorOrTarget(level, t);
            Vec3 best = null;
            double bestScore = -1;
            // Six candidates from BossFx.around with 8 and 12. The one kept has the largest
            // squared distance to its nearest engaged player.
            for (int k = 0; k < 6; k++) {
                Vec3 at = BossFx.around(level, this, base, 8, 12);
                double near = Double.MAX_VALUE;
                // With no engaged players, near stays at the maximum double. No later candidate
                // can beat that, so the first one is kept.
                for (ServerPlayer p : engaged()) near = Math.min(near, p.position().distanceToSqr(at));
                if (best == null || near > bestScore) {
                    best = at;
                    bestScore = near;
                }
            }
            // best is set on the first pass, so it is non-null here. The landing point is raised
            // by the hover height.
            dest = best.add(0, hoverHeight(), 0);
        } else {
            Vec3 tp = t.position();
            // Default ambush spot: 4 blocks from the target, on her side of it. flat falls back to
            // her facing when she stands right over the target.
            dest = tp.add(flat(position().subtract(tp)).scale(4));
            // From phase 1, behind the target when there is safe ground there.
            if (phase() >= 1) {
                // directionFromRotation(0, yaw) is the target's horizontal look direction, so
                // subtracting 2.8 of it lands behind the target's back.
                Vec3 behind = tp.subtract(flat(Vec3.directionFromRotation(0, t.getYRot())).scale(2.8));
                if (BossFx.safeGround(level, behind, 3.0)) dest = behind;
            }
            // The ambush point is lifted 0.8 blocks above the chosen spot.
            dest = dest.add(0, 0.8, 0);
        }
        stepAmbush = !escape;
        stepDest = dest;
        // Telegraph the landing spot.
        Vec3 g = floor(level, dest);
        Vfx.telegraphCircle(level, g, 1.8, 9, P);
        Vfx.runeCircle(level, g, 1.6, P, 12, 0.10f, Vfx.Rune.ARCANE);
        Vfx.gather(level, heart(), P, 3.0, 10);
    }

    private BossAction runicAegis() {
        // Gives a shield worth 10% of max health plus 3% per phase, passed a duration of 200. The
        // move is unwanted while any shield is up and twice as wanted when the target is aiming.
        return BossAction.of("runic_aegis", 1.8, 0.70)
                .range(0, 48).cooldown(600).weight(5).anyTarget()
                .tags("defensive")
                .telegraph(0.0, 0.70)
                .utility((b, t, c) -> shield() > 0 ? 0.0f : c.targetAiming ? 2.0f : 1.0f)
                .hit((b, level, t, i) -> {
                    // Example: at phase 3 the shield is 19% of max health.
                    shield(getMaxHealth() * (0.10f + 0.03f * phase()), 200);
                    Vec3 g = floor(level, position());
                    Vfx.shieldBubble(level, local(0, 2.5, 0), 3.4, P, 36);
                    Vfx.ward(level, g, 3.0, P, 40);
                    Vfx.runeCircle(level, g, 3.2, P, 40, 0.04f, Vfx.Rune.GLYPH);
                }).end((b, level, t, i) -> {
                    // From phase 2 the cooldown is shorter.
                    if (phase() >= 2) setCooldown("runic_aegis", cd(480));
                });
    }

    private BossAction prismLance() {
        // Favoured against a target that is aiming or more than 14 blocks away.
        return BossAction.of("prism_lance", 1.2, 0.60)
                .range(5, 40).cooldown(90).weight(6).tags("ranged punish")
                .lockFacing().telegraph(0.0, 0.60)
                .utility((b, t, c) -> c.targetAiming ? 1.5f : c.dist > 14 ? 1.2f : 1.0f)
                .start((b, level, t, i) -> {
                    if (t != null) faceTarget(t, 180);
                    Vec3 h = heart();
                    // Aims at the target's position predicted 12 ticks ahead, at 60% of its
                    // height. With no target it aims 20 blocks ahead and 3 down.
                    Vec3 aim = t != null ? predict(t, 12).add(0, t.getBbHeight() * 0.6, 0)
                            : h.add(facing().scale(20)).add(0, -3, 0);
                    Vec3 dir = aim.subtract(h).normalize();
                    lanceFrom = h;
                    lanceEnd = rayEnd(level, h, dir, 40);
                    // The telegraph length is the horizontal reach of the ray, but at least 2, so
                    // a wall right in front of her still shows a line.
                    double len = Math.max(2, hd(h, lanceEnd));
                    Vfx.telegraphLine(level, floor(level, h), flat(dir), len, 1.2, 12, P);
                    Vfx.beam(level, h, lanceEnd, P, 0.12, 12);
                }).hit((b, level, t, i) -> {
                    Vec3 end = lanceEnd;
                    if (end == null) return;
                    Vec3 from = lanceFrom;
                    for (LivingEntity e : onLine(level, from, end, 1.0)) {
                        // Interrupts item use and hits harder for it.
                        boolean using = e.isUsingItem();
                        // Any item being used is interrupted, which raises the lance damage from
                        // 18 to 24.
                        if (using) {
                            e.stopUsingItem();
                            Vfx.shards(level, e.getEyePosition(), P.core(), 10, 0.4);
                        }
                        magic(level, e, using ? 24 : 18);
                    }
                    Vfx.beam(level, from, end, P, 0.9, 5);
                    Vfx.lightning(level, from, end, P, 3);
                    Vfx.impact(level, end, P, 1.0);
                    Vfx.glint(level, end, P.core(), 1.6);
                    lanceEnd = null;
                });
    }

    private BossAction gravityWell() {
        // Scores 2 against a target flying with elytra, 1.5 against an unreachable one, 1 against
        // one that is flying or airborne, and 0.6 otherwise.
        return BossAction.of("gravity_well", 2.2, 1.2)
                .range(0, 30).cooldown(180).weight(5).tags("ranged anti_air")
                .telegraph(0.0, 1.2)
                .utility((b, t, c) -> t != null && t.isFallFlying() ? 2.0f
                        : c.targetUnreachable ? 1.5f
                        : (c.targetFlying || c.targetAirborne) ? 1.0f : 0.6f)
                .start((b, level, t, i) -> {
                    // Centred where the target is predicted to be.
                    double r = phase() >= 2 ? 5.0 : 4.0;
                    // Centred where the target will be in 24 ticks, the same length as the
                    // telegraph circle.
                    Vec3 at = floor(level, t != null ? predict(t, 24) : position());
                    wellR = r;
                    wellAt = at;
                    Vfx.telegraphCircle(level, at, r, 24, P);
                    Vfx.vortex(level, at, r, 14, P, 24);
                    Vfx.runeCircle(level, at, r, P, 24, -0.08f, Vfx.Rune.GLYPH);
                }).tick((b, level, t, tick) -> {
                    // Pulls everything near the well toward its centre and down.
                    Vec3 at = wellAt;
                    if (at == null) return;
                    // Pull window: ticks 12 to 23. It reaches 2 blocks past the radius, from 1
                    // below to 16 above the centre.
                    if (tick >= 12 && tick <= 23) {
                        for (LivingEntity e : inCircle(level, at, wellR + 2, 1.0, 16)) {
                            Vec3 to = new Vec3(at.x - e.getX(), 0, at.z - e.getZ());
                            double d = to.length();
                            // The pull is 0.12 horizontally plus 0.08 downward. Within 0.3 of the
                            // centre only the downward part applies, which keeps the scale away
                            // from a near-zero length.
                            Vec3 pull = d > 0.3 ? to.scale(0.12 / d) : Vec3.ZERO;
                            e.push(pull.x, -0.08, pull.z);
                            e.syncVelocity = true;
                        }
                    }
                }).hit((b, level, t, i) -> {
                    Vec3 at = wellAt;
                    if (at == null) return;
                    double r = wellR;
                    for (LivingEntity e : inCircle(level, at, r, 1.0, 16)) {
                        // Anyone off the ground is taken out of elytra flight and sent down at 2.4
                        // blocks per tick before taking damage.
                        if (!e.onGround()) {
                            e.stopFallFlying();
                            e.setDeltaMovement(0, -2.4, 0);
                            e.syncVelocity = true;
                        }
                        magic(level, e, 16);
                        afflict(e, MobEffects.SLOWNESS, 60, 1);
                    }
                    Vfx.nova(level, at, P, r);
                    Vfx.pillar(level, at, P, 12, 1.4);
                    Vfx.shake(level, at, 20, 0.5, 8);
                    // From phase 2 it leaves a slowing scar behind.
                    if (phase() >= 2) scars(level, List.of(at), r - 1, 80, 0f, MobEffects.SLOWNESS, 30, 2);
                    wellAt = null;
                });
    }

    private BossAction manaBurn() {
        return BossAction.of("mana_burn", 2.0, 1.0)
                .phase(1).range(0, 22).cooldown(360).weight(5).anyTarget()
                .tags("aoe punish")
                .telegraph(0.0, 1.0)
                // Favoured the more buffs the target has; unlikely when there is nothing to strip.
                .utility((b, t, c) -> {
                    // Example: 2 buffs score 1.8, and 5 or more reach the 3.0 cap. No buffs score
                    // 0.3 unless the target is healing.
                    int n = t == null ? 0 : buffs(t);
                    if (n >= 2) return Math.min(3.0f, 1.0f + 0.4f * n);
                    if (n == 0 && !c.targetHealing) return 0.3f;
                    return 1.0f;
                })
                .start((b, level, t, i) -> {
                    Vfx.chargeUp(level, heart(), P, 20);
                    Vfx.runeCircle(level, floor(level, position()), 20, P, 20, 0.05f, Vfx.Rune.GLYPH);
                }).tick((b, level, t, tick) -> {
                    if (tick >= 4 && tick < 20 && tick % 3 == 0) {
                        Vfx.flare(level, heart(), P.glow(), 2 + tick * 0.15, 5);
                    }
                }).hit((b, level, t, i) -> {
                    Vec3 h = heart();
                    int shown = 0;
                    // Strips beneficial effects from everyone in sight; each stripped effect adds damage.
                    for (LivingEntity e : BossFx.victims(level, this, h, 20)) {
                        // Only entities with a clear line from her heart to their eyes are hit.
                        if (!los(level, h, e.getEyePosition())) continue;
                        int stripped = 0;
                        // Iterates over a copy because removeEffect changes the live effect
                        // collection.
                        for (MobEffectInstance inst : new ArrayList<>(e.getActiveEffects())) {
                            if (inst.getEffect().value().isBeneficial() && !inst.isAmbient()) {
                                e.removeEffect(inst.getEffect());
                                stripped++;
                            }
                        }
                        // Example: 3 stripped effects give 6 + 15 = 21. The bonus caps at 20,
                        // which is reached with 4 stripped effects.
                        float base = 6 + Math.min(20, 5 * stripped);
                        // Eating or drinking adds 8 damage and is interrupted.
                        if (eatingOrDrinking(e)) {
                            base += 8;
                            e.stopUsingItem();
                        }
                        magic(level, e, base);
                        afflict(e, MobEffects.HUNGER, 160, 1);
                        // Lightning is drawn for at most 8 victims; the damage still applies to
                        // all of them.
                        if (shown++ < 8) Vfx.lightning(level, h, e.getEyePosition(), P, 2);
                    }
                    Vfx.explosion(level, h, P, 2.2);
                    Vfx.nova(level, h, P, 6.0);
                });
    }

    /** Live constructs within 24 blocks, recounted at most every 20 ticks. */
    private int constructsNear() {
        // Calls within 20 ticks of the last recount reuse the cached number. The count includes
        // every live RealmMob in the box, not only her own summons.
        if (tickCount - constructsAt >= 20) {
            constructsAt = tickCount;
            constructs = level().getEntitiesOfClass(RealmMob.class,
                    getBoundingBox().inflate(24), LivingEntity::isAlive).size();
        }
        return constructs;
    }

    private BossAction callConstructs() {
        return BossAction.of("call_constructs", 2.4, 1.4)
                .phase(1).range(0, 48).cooldown(700).weight(6).anyTarget()
                .tags("summon")
                .telegraph(0.0, 1.4)
                .utility((b, t, c) -> {
                    int n = constructsNear();
                    // Unwanted with 5 or more constructs nearby; 1.5 with none.
                    return n >= 5 ? 0.0f : n == 0 ? 1.5f : 1.0f;
                })
                .start((b, level, t, i) -> {
                    golemSpots.clear();
                    eyeSpots.clear();
                    // Golems are placed near the target; eyes are placed around her.
                    Vec3 near = t != null ? t.position() : position();
                    // One golem, or two from phase 2. There is one eye plus one per phase, so up
                    // to four.
                    for (int k = 0; k < (phase() >= 2 ? 2 : 1); k++) {
                        golemSpots.add(clearSpot(level, near, 2, 5, GOLEM_CLEAR));
                    }
                    for (int k = 0; k < 1 + phase(); k++) {
                        eyeSpots.add(clearSpot(level, position(), 3, 7, EYE_CLEAR));
                    }
                    for (Vec3 p : golemSpots) {
                        Vfx.runeCircle(level, p, 1.5, P, 28, 0.10f, Vfx.Rune.GLYPH);
                        Vfx.telegraphCircle(level, p, 1.2, 28, P);
                    }
                    for (Vec3 p : eyeSpots) {
                        Vfx.runeCircle(level, p, 1.5, P, 28, 0.10f, Vfx.Rune.GLYPH);
                        Vfx.telegraphCircle(level, p, 1.2, 28, P);
                    }
                }).hit((b, level, t, i) -> {
                    // A spot a player has walked into is moved before the construct appears.
                    for (Vec3 p : golemSpots) {
                        // A golem spot that now has a player within 2 blocks is re-rolled 2 to 4
                        // blocks around it. An eye spot is re-rolled around her instead and spawns
                        // lifted 1.5.
                        spawnConstruct(level, "rune_golem", playerNear(level, p, GOLEM_CLEAR)
                                ? clearSpot(level, p, 2, 4, GOLEM_CLEAR) : p, 0, t);
                    }
                    for (Vec3 p : eyeSpots) {
                        spawnConstruct(level, "arcane_eye", playerNear(level, p, EYE_CLEAR)
                                ? clearSpot(level, position(), 3, 7, EYE_CLEAR) : p, 1.5, t);
                    }
                    golemSpots.clear();
                    eyeSpots.clear();
                    // Forces a recount on the next constructsNear call so the new constructs are
                    // counted.
                    constructsAt = -1000;
                });
    }

    private BossAction prismSplit() {
        // A fan of beams from her heart, aimed on tick 8. From phase 2, a second interleaved fan
        // follows 10 ticks after the hit.
        return BossAction.of("prism_split", 2.4, 1.2)
                .phase(1).range(5, 28).cooldown(200).weight(9).tags("ranged aoe")
                .superArmor().telegraph(0.4, 1.2)
                .utility((b, t, c) -> c.engagedPlayers >= 2 ? 1.3f : 1.0f)
                .start((b, level, t, i) -> prismEnds.clear())
                .tick((b, level, t, tick) -> {
                    if (tick == 8) {
                        Vec3 h = heart();
                        // The origin is captured once, so both fans start from the same point even
                        // if she moves.
                        prismFrom = h;
                        Vec3 aim = t != null ? predict(t, 16).add(0, t.getBbHeight() * 0.6, 0)
                                : h.add(facing().scale(12)).add(0, -3, 0);
                        Vec3 to = aim.subtract(h);
                        prismYaw = yawOf(to);
                        prismPitch = pitchOf(to);
                        prismCount = phase() >= 3 ? 5 : 3;
                        prismStep = phase() >= 3 ? 18 : 22;
                        prismEnds.clear();
                        for (int k = 0; k < prismCount; k++) {
                            // Offsets centre the fan: 3 beams at -22, 0 and +22 degrees; 5 beams
                            // at -36, -18, 0, 18 and 36.
                            float yaw = prismYaw + (k - (prismCount - 1) / 2f) * prismStep;
                            Vec3 dir = Vec3.directionFromRotation(prismPitch, yaw);
                            Vec3 end = rayEnd(level, h, dir, 24);
                            prismEnds.add(end);
                            Vfx.telegraphLine(level, floor(level, h), flat(dir),
                                    Math.min(24, hd(h, end) + 1), 1.4, 16, P);
                        }
                    }
                    if (tick >= 8 && tick <= 22 && tick % 2 == 0) {
                        Vfx.gather(level, heart(), P, 3, 10);
                    }
                }).hit((b, level, t, i) -> {
                    Vec3 h = prismFrom;
                    fireBeams(level, h, prismEnds, 16);
                    // From phase 2 a second fan, offset by half a step, fires 10 ticks later.
                    if (phase() >= 2 && prismCount > 0) {
                        List<Vec3> ends = new ArrayList<>();
                        // The second fan has one more beam, shifted by half a step. With 3 beams
                        // at 22 degrees it fires at -33, -11, 11 and 33, filling the gaps of the
                        // first fan.
                        for (int k = 0; k <= prismCount; k++) {
                            float yaw = prismYaw + (k - prismCount / 2f) * prismStep;
                            Vec3 dir = Vec3.directionFromRotation(prismPitch, yaw);
                            Vec3 end = rayEnd(level, h, dir, 24);
                            ends.add(end);
                            Vfx.telegraphLine(level, floor(level, h), flat(dir),
                                    Math.min(24, hd(h, end) + 1), 1.4, 10, P);
                        }
                        // The delayed fan deals 14 instead of 16 and has its own hit set, so a
                        // target can be struck by both fans.
                        later(10, () -> fireBeams(level, h, ends, 14));
                    }
                });
    }

    /** Fires a fan of beams; each target is hit at most once per fan. */
    private void fireBeams(ServerLevel level, Vec3 from, List<Vec3> ends, float base) {
        // A fresh set per call, so beams of one fan that overlap near the origin strike each
        // entity only once.
        Set<Integer> hit = new HashSet<>();
        for (Vec3 end : ends) {
            for (LivingEntity e : onLine(level, from, end, 1.2)) {
                if (hit.add(e.getId())) magic(level, e, base);
            }
            Vfx.beam(level, from, end, P, 0.8, 8);
            Vfx.impact(level, end, P, 0.8);
            Vfx.groundCrack(level, end, 1.5, P);
        }
        Vfx.flare(level, from, P.core(), 4.0, 8);
    }

    private BossAction runePrison() {
        // The cage is placed on the target's position predicted 20 ticks ahead. The move is more
        // wanted against a target that is kiting or aiming.
        return BossAction.of("rune_prison", 2.0, 1.0)
                .phase(1).range(4, 24).cooldown(280).weight(7).tags("ranged")
                .telegraph(0.0, 1.0)
                .combo("prism_lance", 0.30f).combo("heart_beam", 0.20f)
                .utility((b, t, c) -> c.kitingTicks > 60 ? 2.5f : c.targetAiming ? 1.5f : 1.0f)
                .start((b, level, t, i) -> {
                    Vec3 at = floor(level, t != null ? predict(t, 20) : position());
                    cageAt = at;
                    Vfx.telegraphCircle(level, at, 3.2, 20, P);
                    Vfx.runeCircle(level, at, 3.2, P, 20, 0.10f, Vfx.Rune.GLYPH);
                }).hit((b, level, t, i) -> {
                    Vec3 at = cageAt;
                    if (at == null) return;
                    // The cage lasts 70 ticks, or 90 from phase 3. Caught entities also get
                    // Slowness II for that long.
                    int dur = phase() >= 3 ? 90 : 70;
                    // Only the entities inside at the hit are tracked; anyone walking in later is
                    // unaffected.
                    List<LivingEntity> caught = inCircle(level, at, 3.2);
                    Vfx.ward(level, at, 3.2, P, dur);
                    for (int k = 0; k < 6; k++) {
                        double a = k * Math.PI / 3;
                        Vfx.pillar(level, floor(level, at.add(Math.cos(a) * 3.2, 0.5, Math.sin(a) * 3.2)), P, 3.5, 0.5);
                    }
                    for (LivingEntity e : caught) afflict(e, MobEffects.SLOWNESS, dur, 1);
                    Vfx.flare(level, at.add(0, 1.2, 0), P.core(), 3.5, 8);
                    // Empty cages are not tracked; a plain nova marks their end instead. The
                    // prison stores the epoch, so a phase change or stagger removes it.
                    if (!caught.isEmpty()) prisons.add(new Prison(at, caught, tickCount + dur, epoch));
                    else later(dur, () -> Vfx.nova(level, at, P, 3.2));
                    cageAt = null;
                });
    }

    private BossAction cometDrive() {
        // A dash of up to 20 blocks that stops 1.5 short of the predicted target. It is unlikely
        // against an unreachable target.
        return BossAction.of("comet_drive", 1.8, 0.85)
                .phase(1).range(7, 22).cooldown(180).weight(8)
                .tags("melee gap_closer").superArmor().lockFacing()
                .telegraph(0.35, 0.85)
                .combo("gauntlet_crush", 0.30f).combo("runeblade_whirl", 0.30f)
                .utility((b, t, c) -> c.targetUnreachable ? 0.3f : 1.0f)
                .start((b, level, t, i) -> {
                    if (t != null) faceTarget(t, 180);
                    // Per-cast reset. With driveTravel at 0, a dash that never gets its tick-7 aim
                    // has no horizontal speed.
                    driveHit.clear();
                    driveStopped = false;
                    driveDir = facing();
                    driveAim = position().add(facing().scale(8));
                    driveTravel = 0;
                    Vfx.gather(level, heart(), P, 3, 12);
                }).tick((b, level, t, tick) -> {
                    // Keeps her height near half a block above the target until the dash starts.
                    if (tick < 10) descend(t, 0.5);
                    if (tick == 7) {
                        Vec3 aim = t != null ? predict(t, 10) : position().add(facing().scale(8));
                        driveAim = aim;
                        // The aim is re-taken on tick 7 from a 10-tick prediction. The direction
                        // is flattened, so height is handled separately through vy.
                        driveDir = flat(aim.subtract(position()));
                        face(aim);
                        // Stops 1.5 blocks short of the aim point.
                        driveTravel = Mth.clamp(hd(position(), aim) - 1.5, 0, 20);
                        Vfx.telegraphLine(level, floor(level, position()), driveDir,
                                driveTravel + 3.0, 2.6, 10, P);
                    }
                    // The moving ticks are 10 through 16, seven in all, at driveTravel / 7 per
                    // tick. For example, an aim 12.5 blocks away gives 11 blocks at about 1.57 per
                    // tick.
                    if (tick >= 10 && tick <= 16) {
                        if (tick == 10) drivePrev = heart();
                        // Tick 10 ignores the collision flag. From tick 11, touching a wall
                        // latches the stop, and vertical motion is halved on each remaining tick.
                        if (driveStopped || (tick > 10 && horizontalCollision)) {
                            driveStopped = true;
                            setDeltaMovement(0, getDeltaMovement().y * 0.5, 0);
                            return;
                        }
                        double sp = driveTravel / 7.0;
                        // Vertical speed eases toward the aim height.
                        double vy = Mth.clamp((driveAim.y + 0.5 - getY()) * 0.3, -0.6, 0.6);
                        // Vertical speed is 0.3 times the height gap to half a block above the
                        // aim, capped at ±0.6.
                        Vec3 v = new Vec3(driveDir.x * sp, vy, driveDir.z * sp);
                        setDeltaMovement(v);
                        Vec3 h = heart();
                        if (tick > 10) Vfx.dashTrail(level, drivePrev, h, P);
                        Vfx.meteorTrail(level, h, v, P);
                        drivePrev = h;
                        // Anyone run over is knocked aside, away from the lane.
                        Vec3 side = new Vec3(-driveDir.z, 0, driveDir.x);
                        // side is the perpendicular to the lane on her left. The sign of each
                        // entity's offset along it decides which way the entity is knocked, by
                        // 1.2.
                        for (LivingEntity e : inCircle(level, position(), 1.8 + getBbWidth() * 0.5, 3, 5)) {
                            // The id is recorded before phys runs, so an entity whose damage is
                            // refused is still skipped for the rest of the dash.
                            if (driveHit.add(e.getId()) && phys(level, e, 20)) {
                                double s = (e.getX() - getX()) * side.x + (e.getZ() - getZ()) * side.z;
                                Vec3 push = side.scale(s >= 0 ? 1.2 : -1.2);
                                e.push(push.x, 0.35, push.z);
                                e.syncVelocity = true;
                                hitFx(level, e, 0.7);
                            }
                        }
                    }
                }).hit((b, level, t, i) -> {
                    // The landing smash cuts her vertical motion to 30% and strikes 2.4 blocks
                    // ahead of her.
                    setDeltaMovement(0, getDeltaMovement().y * 0.3, 0);
                    Vec3 g = floor(level, position().add(facing().scale(2.4)));
                    for (LivingEntity e : inCircle(level, g, 3.5)) {
                        if (phys(level, e, 26)) shoveFrom(e, g, 1.3, 0.5);
                    }
                    Vfx.heavyImpact(level, g, P, 1.0);
                    Vfx.groundCrack(level, g, 3.5, P);
                    Vfx.shockwave(level, g, P, 3.5);
                }).end((b, level, t, i) -> {
                    // For end index -2, all of her motion is zeroed.
                    if (i == -2) setDeltaMovement(Vec3.ZERO);
                });
    }

    private BossAction pentagramLattice() {
        // Draws a five-point star over the current star points. Phase 2 adds the outer pentagon
        // and phase 3 adds rotation.
        return BossAction.of("pentagram_lattice", 2.6, 1.3)
                .phase(1).range(0, 48).cooldown(500).weight(7).anyTarget()
                .tags("ranged aoe").superArmor().telegraph(0.3, 1.3)
                .utility((b, t, c) -> latticeUntil > tickCount ? 0.0f : 1.0f)
                .start((b, level, t, i) -> {
                    // The nodes chosen at start are reused by the tick telegraph and by the hit,
                    // even if the target moves away.
                    latticeNodes = latticePoints(level, t);
                    for (Node n : latticeNodes) {
                        Vfx.chargeUp(level, n.top(), P, 26);
                        Vfx.runeCircle(level, n.ground(), 1.5, P, 106, 0.08f, Vfx.Rune.GLYPH);
                    }
                }).tick((b, level, t, tick) -> {
                    // Telegraph the star's chords.
                    if (tick == 6) {
                        List<Node> n = latticeNodes;
                        for (int k = 0; k < n.size(); k++) {
                            Vec3 a = n.get(k).ground();
                            // Linking each point to the one two places ahead draws the five chords
                            // of a pentagram.
                            Vec3 c = n.get((k + 2) % n.size()).ground();
                            Vfx.telegraphLine(level, a, c.subtract(a), hd(a, c), 1.4, 20, P);
                        }
                    }
                }).hit((b, level, t, i) -> {
                    List<Node> nodes = latticeNodes;
                    // With fewer than three points there is no star, so nothing is placed.
                    if (nodes.size() < 3) return;
                    List<Vec3> ground = new ArrayList<>();
                    List<Vec3> chain = new ArrayList<>();
                    double cx = 0, cz = 0, cy = 0;
                    for (Node n : nodes) {
                        ground.add(n.ground());
                        chain.add(n.top());
                        cx += n.ground().x;
                        cy += n.ground().y;
                        cz += n.ground().z;
                    }
                    // The rotation centre is the average of the ground points.
                    Vec3 center = new Vec3(cx / nodes.size(), cy / nodes.size(), cz / nodes.size());
                    // Phase 2 adds the outer pentagon, phase 3 makes the star rotate.
                    boolean outer = phase() >= 2;
                    boolean rotate = phase() >= 3;
                    // A snapshot of the points plus the start tick and epoch. tickLattice deals
                    // the damage and ages the star out.
                    Lattice l = new Lattice(center, List.copyOf(ground), tickCount, epoch, outer, rotate);
                    lattice = l;
                    // Matches the star's 80-tick life in tickLattice, so the move becomes wanted
                    // again when the star expires.
                    latticeUntil = tickCount + 80;
                    int s = ground.size();
                    // A still star gets its 80-tick chord beams drawn once here; a rotating star
                    // is repainted in tickLattice.
                    if (!rotate) {
                        for (int k = 0; k < s; k++) {
                            Vfx.beam(level, ground.get(k).add(0, 1, 0), ground.get((k + 2) % s).add(0, 1, 0), P, 0.6, 80);
                        }
                    }
                    // The outer pentagon goes live after 20 ticks.
                    if (outer) {
                        // For a rotating star, the outer telegraph uses the positions at age 20,
                        // when the outer edges go live.
                        List<Vec3> at = latticeAt(l, 20);
                        for (int k = 0; k < s; k++) {
                            Vec3 a = at.get(k);
                            Vec3 c = at.get((k + 1) % s);
                            Vfx.telegraphLine(level, a, c.subtract(a), hd(a, c), 1.4, 20, P);
                        }
                    }
                    chain.add(heart());
                    Vfx.chainLightning(level, chain, P);
                });
    }

    // =========================================================== tier 2

    private BossAction runebladeCleave() {
        // A 6-block sweep with a half angle of 100, covering 200 degrees, that deals physical and
        // then magic damage.
        return BossAction.of("runeblade_cleave", 1.5, 0.70)
                .phase(2).range(0, 6).cooldown(70).weight(12).tags("melee aoe")
                .telegraph(0.0, 0.70).combo("runeblade_rend", 0.35f).combo("false_edge", 0.25f)
                .start((b, level, t, i) ->
                        Vfx.telegraphCone(level, floor(level, position()), getYRot(), 100, 6.0, 14, P))
                .tick((b, level, t, tick) -> {
                    if (tick <= 14) descend(t, 0.5);
                }).hit((b, level, t, i) -> {
                    // Everyone hit is pushed to her left.
                    float yaw = getYRot();
                    Vec3 left = Vec3.directionFromRotation(0, yaw - 90);
                    for (LivingEntity e : inArc(level, 6.0, 100, yaw)) {
                        physMagic(level, e, 26, 6);
                        e.push(left.x * 1.3, 0.3, left.z * 1.3);
                        e.syncVelocity = true;
                        hitFx(level, e, 0.8);
                    }
                    Vfx.slashArc(level, local(0, 2, 0), yaw, 5, 0, 6.0, P, 200);
                    Vfx.glint(level, local(-2.1, 0.5, 5.8), P.core(), 1.4);
                });
    }

    private BossAction runebladeRend() {
        // Two beats. Index 0 chops the first 8 blocks of the line and breaks guards. Later indexes
        // run a launching strip from 5 to 15 blocks along the same line.
        return BossAction.of("runeblade_rend", 1.9, 0.65, 1.2)
                .phase(2).range(0, 8).cooldown(140).weight(9).tags("melee guard_break")
                .superArmor().lockFacing().telegraph(0.0, 1.2)
                .combo("runeblade_whirl", 0.20f)
                .start((b, level, t, i) -> {
                    if (t != null) faceTarget(t, 180);
                    // The line is fixed at start, so both beats use it even if she turns or
                    // drifts.
                    rendDir = facing();
                    rendG0 = floor(level, position());
                    Vfx.telegraphLine(level, rendG0, rendDir, 8.0, 2.2, 13, P);
                }).tick((b, level, t, tick) -> {
                    if (tick <= 24) descend(t, 0.5);
                }).hit((b, level, t, i) -> {
                    Vec3 g0 = rendG0;
                    Vec3 dir = rendDir;
                    if (i == 0) {
                        // The chop breaks guards and slams the target down.
                        for (LivingEntity e : onStrip(level, g0, g0.add(dir.scale(8)), 1.1, 1.0, 3.5)) {
                            // Every entity on the strip has its guard broken; the downward slam
                            // follows only landed physical damage.
                            guardBreak(level, e, 100);
                            if (phys(level, e, 30)) {
                                Vec3 vv = e.getDeltaMovement();
                                e.setDeltaMovement(vv.x, -0.6, vv.z);
                                e.syncVelocity = true;
                                hitFx(level, e, 0.9);
                            }
                        }
                        Vfx.slashArc(level, local(0, 3, 0.5), getYRot(), 0, 90, 7.0, P, 160);
                        Vec3 chop = floor(level, g0.add(dir.scale(5)));
                        Vfx.heavyImpact(level, chop, P, 1.2);
                        Vfx.groundCrack(level, chop, 2.5, P);
                        // Telegraph the second beat, which runs on from the chop.
                        Vfx.telegraphLine(level, chop, dir, 10.0, 2.0, 11, P);
                    } else {
                        // The second beat's strip starts at the chop point, 5 blocks out, and runs
                        // to 15, launching anyone hit upward by 0.9.
                        Vec3 a = g0.add(dir.scale(5));
                        for (LivingEntity e : onStrip(level, a, g0.add(dir.scale(15)), 1.0, 1.0, 3.5)) {
                            magic(level, e, 16);
                            e.push(0, 0.9, 0);
                            e.syncVelocity = true;
                        }
                        // Six pillars at 5, 7, 9, 11, 13 and 15 blocks, with ground cracks at 9
                        // and 13.
                        for (int s = 5; s <= 15; s += 2) {
                            Vec3 p = floor(level, g0.add(dir.scale(s)).add(0, 1, 0));
                            Vfx.pillar(level, p, P, 4.0, 0.8);
                            if (s == 9 || s == 13) Vfx.groundCrack(level, p, 2.0, P);
                        }
                    }
                });
    }

    private BossAction falseEdge() {
        // A feint along a telegraphed line, then a real thrust re-aimed on tick 14. The move is
        // less wanted against a blocking target.
        return BossAction.of("false_edge", 1.9, 1.3)
                .phase(2).range(0, 8).cooldown(160).weight(6)
                .tags("melee gap_closer").superArmor().lockFacing()
                .telegraph(0.70, 1.3).advance(1.0, 1.3, 0.5)
                .utility((b, t, c) -> c.targetBlocking ? 0.5f : 1.0f)
                .start((b, level, t, i) -> {
                    if (t != null) faceTarget(t, 180);
                    // The feint line uses rendDir and rendG0, the same fields runeblade_rend uses.
                    rendDir = facing();
                    rendG0 = floor(level, position());
                    Vfx.telegraphLine(level, rendG0, rendDir, 8.0, 2.2, 13, P);
                }).tick((b, level, t, tick) -> {
                    if (tick <= 26) descend(t, 0.5);
                    if (tick == 13) {
                        // The feint line fizzles out.
                        for (int s = 1; s <= 7; s += 2) {
                            Vec3 p = rendG0.add(rendDir.scale(s)).add(0, 0.3, 0);
                            Vfx.smoke(level, p, P.smoke(), 3, 0.5, 0.8);
                            Vfx.sparks(level, p, P.glow(), 3, 0.12, 0.12);
                        }
                    }
                    // The real thrust is re-aimed at the target.
                    if (tick == 14) {
                        // Aims with a 12-tick prediction; with no target she keeps her facing, 6
                        // blocks ahead.
                        Vec3 aim = t != null ? predict(t, 12) : position().add(facing().scale(6));
                        face(aim);
                        thrustDir = facing();
                        Vfx.telegraphLine(level, floor(level, position()), thrustDir, 12.0, 1.6, 12, P);
                    }
                }).hit((b, level, t, i) -> {
                    Vec3 g = floor(level, position());
                    Vec3 dir = thrustDir;
                    // The thrust strip runs 9 blocks from her current ground point, with a half
                    // width of 0.8.
                    for (LivingEntity e : onStrip(level, g, g.add(dir.scale(9)), 0.8, 1.0, 3.5)) {
                        if (phys(level, e, 28)) hitFx(level, e, 0.9);
                        // Three lingering magic ticks, one per second.
                        for (int k = 1; k <= 3; k++) later(20 * k, () -> {
                            // Each delayed tick checks that the victim is still alive, and later
                            // also drops it after an epoch change or her death. The ticks apply
                            // even if the thrust's physical damage was refused.
                            if (e.isAlive()) {
                                magic(level, e, 3);
                                Vfx.sparks(level, e.position().add(0, e.getBbHeight() * 0.6, 0), P.glow(), 5, 0.15, 0.12);
                            }
                        });
                    }
                    Vfx.streaks(level, local(0, 2, 1), dir, P, 12);
                    Vfx.slashArc(level, local(0, 2, 0), getYRot(), 0, 0, 7.0, P, 60);
                    Vfx.impact(level, position().add(dir.scale(7)).add(0, 1.6, 0), P, 0.9);
                });
    }

    /**
     * Two spins: a 6.5-block physical sweep, then a 7.5-block physical-plus-magic sweep. Both
     * reach from 3 below to 5 above her, so fliers close to her are caught.
     */
    private BossAction runebladeWhirl() { return BossAction.of("runeblade_whirl", 1.8, 0.70, 1.2)
            .phase(2).range(0, 7.5).cooldown(160).weight(7).tags("melee aoe behind")
            .superArmor().telegraph(0.0, 1.2)
            .utility((b, t, c) -> c.surroundCount >= 2 ? 2.0f : 1.0f)
            .start((b, level, t, i) ->
                    Vfx.telegraphCircle(level, floor(level, position()), 6.5, 14, P))
            .tick((b, level, t, tick) -> {
                if (tick <= 24) descend(t, 0.5);
                // A second, larger telegraph on tick 14 for the second spin.
                if (tick == 14) Vfx.telegraphCircle(level, floor(level, position()), 7.5, 10, P);
            }).hit((b, level, t, i) -> {
                float yaw = getYRot();
                if (i == 0) {
                    for (LivingEntity e : inCircle(level, position(), 6.5, 3, 5)) {
                        if (phys(level, e, 22)) { shoveFrom(e, position(), 1.0, 0.3); hitFx(level, e, 0.7); }
                    }
                    Vfx.slashArc(level, local(0, 2.2, 0), yaw, 0, 0, 6.5, P, -360);
                } else {
                    for (LivingEntity e : inCircle(level, position(), 7.5, 3, 5)) {
                        physMagic(level, e, 24, 8);
                        shoveFrom(e, position(), 1.5, 0.4);
                        hitFx(level, e, 0.9);
                    }
                    Vfx.slashArc(level, local(0, 2.4, 0), yaw, 0, 15, 7.5, P, -360);
                    Vfx.shockwave(level, floor(level, position()), P, 7.5);
                }
            });
    }

    private BossAction arcaneOverload() {
        // An ultimate that blasts everyone within 13 blocks who has a clear line to her heart. It
        // is unwanted once noUltimates is set.
        return BossAction.of("arcane_overload", 4.0, 2.6)
                .phase(2).range(0, 18).cooldown(700).weight(6).anyTarget()
                .tags("aoe ultimate").superArmor().telegraph(0.0, 2.6)
                .utility((b, t, c) -> noUltimates ? 0.0f : c.engagedPlayers >= 2 ? 1.3f : 1.0f)
                .start((b, level, t, i) -> {
                    Vec3 g = floor(level, position());
                    overloadAt = g;
                    Vfx.telegraphCircle(level, g, 13, 52, P);
                    Vfx.runeCircle(level, g, 13, P, 52, 0.05f, Vfx.Rune.ARCANE);
                    Vfx.chargeUp(level, heart(), P, 52);
                    Vfx.vortex(level, g, 3, 5, P, 52);
                    // Wards just outside each real pillar mark the cover from the blast.
                    for (Node n : latticePoints(level, t)) {
                        if (!n.real()) continue;
                        Vec3 away = flat(n.ground().subtract(g));
                        Vfx.ward(level, floor(level, n.ground().add(away.scale(1.5)).add(0, 1, 0)), 1.2, P, 52);
                    }
                }).tick((b, level, t, tick) -> {
                    if (tick >= 50) return;
                    Vec3 h = heart();
                    if (tick % 2 == 0) {
                        // The gather radius shrinks over time: 8 at tick 0, about 2.1 at tick 48.
                        Vfx.gather(level, h, P, 8 - tick * 0.12, 12);
                        // Pulls engaged players within 16 blocks inward by 0.06 on every other
                        // tick.
                        drawIn(h, 16, 0.06);
                    }
                    if (tick % 10 == 0) {
                        Vec3 d = new Vec3(getRandom().nextDouble() - 0.5, getRandom().nextDouble() - 0.5,
                                getRandom().nextDouble() - 0.5);
                        // Falls back to +x when the random vector is near zero, so normalize
                        // always has a direction.
                        if (d.lengthSqr() < 0.001) d = new Vec3(1, 0, 0);
                        Vfx.lightning(level, h, h.add(d.normalize().scale(3 + getRandom().nextDouble() * 3)), P, 1);
                    }
                }).hit((b, level, t, i) -> {
                    Vec3 g = overloadAt;
                    Vec3 h = heart();
                    boolean last = phase() >= 3;
                    for (LivingEntity e : inCircle(level, g, 13)) {
                        // Anyone out of her line of sight is spared.
                        if (!los(level, h, e.position().add(0, e.getBbHeight() * 0.6, 0))) {
                            // Spared entities get a glint instead of damage.
                            Vfx.glint(level, e.getEyePosition(), P.core(), 0.8);
                            continue;
                        }
                        // Deals 44 damage from phase 3, 40 before that.
                        magic(level, e, last ? 44 : 40);
                        shoveFrom(e, h, 2.2, 0.5);
                        afflict(e, MobEffects.SLOWNESS, 60, 1);
                    }
                    // A ring of 12 bolts 30 degrees apart, or 16 bolts 22.5 degrees apart from
                    // phase 3. Their starting downward speeds alternate between 0.05 and 0.15.
                    int n = last ? 16 : 12;
                    for (int k = 0; k < n; k++) {
                        double a = k * Math.PI * 2 / n;
                        double dy = k % 2 == 0 ? -0.05 : -0.15;
                        BossBolt.shoot(level, this, BossBolt.Style.RUNE, h,
                                        new Vec3(Math.cos(a) * 0.6, dy, Math.sin(a) * 0.6), dmg(8))
                                .life(40);
                    }
                    Vfx.impactFrame(level, h, 40, P.glow(), 0.8f);
                    Vfx.nova(level, h, P, 13.0);
                    Vfx.heavyImpact(level, g, P, 2.2);
                    Vfx.pillar(level, g, P, 22, 2.4);
                });
    }

    // =========================================================== tier 3

    private BossAction monolithRain() {
        // Four monoliths fall on the target, the odd-numbered ones on other players. Anyone high
        // above an impact is slammed down.
        return BossAction.of("monolith_rain", 2.8, 1.0, 1.4, 1.8, 2.2)
                .phase(3).range(0, 32).cooldown(260).weight(9).anyTarget()
                .tags("ranged aoe anti_air")
                .telegraph(0.2, 2.2)
                .utility((b, t, c) -> c.kitingTicks > 60 ? 1.5f : 1.0f)
                .start((b, level, t, i) -> {
                    for (int k = 0; k < 4; k++) {
                        // Clears earlier placements, so a hit before placement returns early.
                        monoliths[k] = null;
                    }
                }).tick((b, level, t, tick) -> {
                    for (int k = 0; k < 4; k++) {
                        // Landing ticks are 20, 28, 36 and 44. Each monolith is placed 16 ticks
                        // earlier, at ticks 4, 12, 20 and 28.
                        int hit = 20 + 8 * k;
                        // Each monolith is placed 16 ticks before it lands.
                        if (tick == hit - 16) {
                            LivingEntity v = monolithVictim(k, t);
                            Vec3 p = floor(level, v != null ? predict(v, 16) : position());
                            monoliths[k] = p;
                            Vfx.telegraphCircle(level, p, 3.0, 16, P);
                            Vfx.runeCircle(level, p, 3.0, P, 16, 0.12f, Vfx.Rune.GLYPH);
                        }
                        Vec3 p = monoliths[k];
                        if (p != null && tick >= hit - 8 && tick <= hit) {
                            // Falling trail over the last 8 ticks: height 16 at hit minus 8, down
                            // to 0, two blocks per tick.
                            Vfx.meteorTrail(level, p.add(0, 16 * (hit - tick) / 8.0, 0), new Vec3(0, -2.0, 0), P);
                        }
                    }
                }).hit((b, level, t, i) -> {
                    // Hit index i reads monolith i; an unplaced one is skipped.
                    Vec3 p = monoliths[i];
                    if (p == null) return;
                    // The circle reaches 1 block below and 14 above, so fliers over the impact are
                    // included.
                    for (LivingEntity e : inCircle(level, p, 3, 1, 14)) {
                        // More than 3 blocks above the landing point counts as high.
                        boolean high = e.getY() > p.y + 3;
                        // The damage applies whichever branch follows.
                        phys(level, e, 34);
                        if (high) {
                            // Anyone above the impact is slammed down.
                            e.stopFallFlying();
                            Vec3 vv = e.getDeltaMovement();
                            e.setDeltaMovement(vv.x, -2.0, vv.z);
                            e.syncVelocity = true;
                        } else {
                            shoveFrom(e, p, 1.2, 0.4);
                        }
                    }
                    Vfx.heavyImpact(level, p, P, 1.2);
                    Vfx.groundCrack(level, p, 3.0, P);
                    Vfx.pillar(level, p, P, 5, 1.0);
                    Vfx.shards(level, p.add(0, 1, 0), P.core(), 12, 0.5);
                });
    }

    /** Odd-numbered monoliths go to a random other engaged player when there is one. */
    private @Nullable LivingEntity monolithVictim(int k, @Nullable LivingEntity target) {
        // Monoliths 1 and 3 go to a random engaged player other than the target when at least two
        // are engaged. Monoliths 0 and 2, and every monolith in a solo fight, go to the target,
        // which may be null.
        List<ServerPlayer> e = engaged();
        if (k % 2 == 1 && e.size() >= 2) {
            List<ServerPlayer> others = new ArrayList<>();
            for (ServerPlayer p : e) if (p != target) others.add(p);
            if (!others.isEmpty()) return others.get(getRandom().nextInt(others.size()));
        }
        return target;
    }

    private BossAction sigilOfUnmaking() {
        // Four beats: an inner 6-block circle, an outer ring from 6 to 15, an inner 7-block
        // circle, then a final blast that spares anyone near a pillar node.
        return BossAction.of("sigil_of_unmaking", 5.0, 1.8, 2.6, 3.4, 4.2)
                .phase(3).range(0, 48).cooldown(900).weight(7).anyTarget()
                .tags("aoe ultimate").superArmor().telegraph(0.0, 4.2)
                .utility((b, t, c) -> noUltimates ? 0.0f : 1.0f)
                .start((b, level, t, i) -> {
                    // The centre is the anchor while the target is within 20 blocks of it, and the
                    // ground under her otherwise.
                    Vec3 c = arenaCenter(level, t);
                    sigilC = c;
                    // Uses the arena pillars when the centre is on the anchor, and a fresh
                    // pentagon around the centre otherwise.
                    sigilNodes = nodesAround(level, c);
                    Vfx.telegraphCircle(level, c, 6.0, 36, P);
                    Vfx.runeCircle(level, c, 12, P, 36, 0.03f, Vfx.Rune.GLYPH);
                }).tick((b, level, t, tick) -> {
                    Vec3 c = sigilC;
                    // Blinks above the centre on tick 2, at hover height plus 2.
                    if (tick == 2) blinkTo(c.add(0, hoverHeight() + 2, 0));
                    // Telegraphs for the beats: the outer ring on tick 36, the inner 7-block
                    // circle on 52, and the final blast with node wards on 68.
                    if (tick == 36) {
                        Vfx.telegraphCircle(level, c, 15.0, 16, P);
                        Vfx.ward(level, c, 6.0, P, 16);
                    }
                    if (tick == 52) Vfx.telegraphCircle(level, c, 7.0, 16, P);
                    if (tick == 68) {
                        Vfx.telegraphCircle(level, c, 15.0, 16, P);
                        for (Node n : sigilNodes) Vfx.ward(level, n.ground(), 2.2, P, 16);
                    }
                }).hit((b, level, t, i) -> {
                    Vec3 c = sigilC;
                    switch (i) {
                        case 0 -> {
                            for (LivingEntity e : inCircle(level, c, 6.0, 1, 4)) {
                                magic(level, e, 30);
                                afflict(e, MobEffects.SLOWNESS, 40, 1);
                            }
                            Vfx.nova(level, c, P, 6.0);
                        }
                        case 1 -> {
                            // The outer ring: everything beyond 6 blocks.
                            for (LivingEntity e : inCircle(level, c, 15, 1, 4)) {
                                // Only horizontal distances over 6 are hit, so the inner 6-block
                                // circle is safe during this beat.
                                if (hd(e.position(), c) > 6) magic(level, e, 30);
                            }
                            Vfx.shockwave(level, c, P, 15);
                            for (int k = 0; k < 8; k++) {
                                double a = k * Math.PI / 4;
                                Vfx.pillar(level, floor(level, c.add(Math.cos(a) * 11, 1, Math.sin(a) * 11)), P, 5, 1.0);
                            }
                        }
                        case 2 -> {
                            for (LivingEntity e : inCircle(level, c, 7, 1, 4)) magic(level, e, 30);
                            Vfx.nova(level, c, P, 7.0);
                        }
                        default -> {
                            // Only standing by a pillar node is safe.
                            for (LivingEntity e : inCircle(level, c, 15, 1, 4)) {
                                boolean safe = false;
                                for (Node n : sigilNodes) {
                                    // Standing within 2.2 blocks horizontally of any node's ground
                                    // point is safe, the same radius as the wards drawn on tick
                                    // 68.
                                    if (hd(e.position(), n.ground()) <= 2.2) {
                                        safe = true;
                                        break;
                                    }
                                }
                                if (!safe) {
                                    magic(level, e, 40);
                                    shoveFrom(e, c, 1.5, 0.4);
                                }
                            }
                            Vfx.impactFrame(level, heart(), 48, P.core(), 0.9f);
                            Vfx.heavyImpact(level, c, P, 2.5);
                            Vfx.nova(level, c, P, 15.0);
                        }
                    }
                });
    }

    private BossAction heartcoreCollapse() {
        return BossAction.of("heartcore_collapse", 6.0, 4.6)
                .phase(3).range(0, 64).cooldown(20).weight(0).anyTarget()
                .tags("aoe ultimate").telegraph(0.0, 4.6)
                // Never chosen by score; forced once after desperation().
                .utility((b, t, c) -> 0.0f)
                .start((b, level, t, i) -> {
                    // Her health at start is the baseline for the 3% fracture check.
                    collapseStart = getHealth();
                    Vec3 c = arenaCenter(level, t);
                    collapseC = c;
                    // Blinks 2 blocks above the arena centre, which is the anchor if the target is
                    // within 20 blocks of it.
                    blinkTo(c.add(0, 2, 0));
                    Vfx.telegraphCircle(level, c, 16, 92, P);
                    Vfx.vortex(level, c, 14, 8, P, 92);
                    Vfx.runeCircle(level, c, 15, P, 92, -0.08f, Vfx.Rune.ARCANE);
                    Vfx.chargeUp(level, heart(), P, 92);
                    Vfx.chainLightning(level, chainPoints(level), P);
                }).tick((b, level, t, tick) -> {
                    // The channel effects and the fracture check stop after tick 88.
                    if (tick > 88) return;
                    Vec3 h = heart();
                    // Pulls engaged players within 20 blocks by 0.09 on every other tick.
                    if (tick % 2 == 0) drawIn(h, 20, 0.09);
                    if (tick % 6 == 0) {
                        List<Node> nodes = latticePoints(level, t);
                        if (!nodes.isEmpty()) {
                            Vfx.lightning(level, h, nodes.get(getRandom().nextInt(nodes.size())).top(), P, 2);
                        }
                    }
                    // Losing 3% of her max health after tick 20 fractures the cast.
                    if (tick >= 20 && !fractured && collapseStart - getHealth() >= getMaxHealth() * 0.03f) {
                        // Example: with 1000 max health, dropping 30 below the start health at
                        // tick 20 or later fractures her and cancels the cast.
                        fracture(level, true);
                    }
                }).hit((b, level, t, i) -> {
                    Vec3 h = heart();
                    // The full blast hits everyone BossFx.victims returns for 16 around her heart:
                    // 48 magic, a 3-block shove and 200 ticks of weakness.
                    for (LivingEntity e : BossFx.victims(level, this, h, 16)) {
                        magic(level, e, 48);
                        shoveFrom(e, h, 3.0, 0.6);
                        afflict(e, MobEffects.WEAKNESS, 200, 0);
                    }
                    Vfx.impactFrame(level, h, 64, P.core(), 1.0f);
                    Vfx.nova(level, h, P, 16.0);
                    Vfx.heavyImpact(level, collapseC, P, 3.0);
                    Vfx.explosion(level, h, P, 4.0);
                }).end((b, level, t, i) -> {
                    // For end index -2, a cast that was not fractured still fractures her on the
                    // way out, without cancelling, so her ultimates end either way.
                    if (i == -2 && !fractured && isAlive()) fracture(level, false);
                });
    }

    /** Ends her ultimates for good; optionally cancels a collapse in progress. */
    private void fracture(ServerLevel level, boolean cancel) {
        // Runs once; later calls return here, so the burst, damage and buff cannot repeat.
        if (fractured) return;
        fractured = true;
        noUltimates = true;
        BossAction m = currentMove();
        // Only a running collapse is cancelled, recognised by comparing the current move with its
        // id string.
        if (cancel && m != null && "heartcore_collapse".equals(m.anim())) cancelMove(level, 30);
        BossFx.staggerBurst(level, this);
        BossFx.wardShatter(level, this);
        Vec3 h = heart();
        // Victims near her heart take 14 magic damage and a 1-block shove.
        for (LivingEntity e : BossFx.victims(level, this, h, 8)) {
            magic(level, e, 14);
            shoveFrom(e, h, 1.0, 0.4);
        }
        Vfx.nova(level, h, P, 8.0);
        Vfx.shards(level, h, WHITE, 20, 0.6);
        buff(160, 1.5f, 1.0f);
    }

    // =========================================================== the AI step

    @Override
    protected void customServerAiStep(ServerLevel world) {
        // Runs before super, so the pillars exist before the base step triggers any move callback
        // that reads them.
        ensureArena(world);
        super.customServerAiStep(world);
        // Everything below is skipped while she is dead, dying or in the intro.
        if (isDeadOrDying() || inIntro()) return;
        BossFx.current(this);

        LivingEntity target = getTarget();
        if (target == null) {
            // After 100 ticks without a target, everything still pending is dropped.
            if (++lonely == 100) {
                // The epoch bump cancels queued later tasks and makes tickPrisons drop every cage.
                epoch++;
                lattice = null;
                latticeUntil = 0;
                prisons.clear();
            }
        } else {
            lonely = 0;
        }

        // The forced collapse waits until no ultimate is running.
        if (collapsePending && !staggered() && !invulnerableNow()) {
            // While a stagger or invulnerability lasts, or an ultimate is running, the flag stays
            // set and is tried again on the next tick.
            BossAction m = currentMove();
            if (m == null || !m.has(BossAction.Tag.ULTIMATE)) {
                collapsePending = false;
                forceAction(world, "heartcore_collapse");
            }
        }

        // Both run every tick and remove their own expired or stale entries.
        tickLattice(world);
        tickPrisons(world);

        // The eye count and tether beams refresh every 20 ticks.
        if (tickCount % 20 == 0) tether(world);
        // While warded: a ring every 10 ticks, with a bubble on multiples of 20 and a heart flare
        // on the ticks in between.
        if (warded() && tickCount % 10 == 0) {
            Vfx.ring(world, floor(world, position()), P.glow(), 3.0, 12);
            if (tickCount % 20 == 0) Vfx.shieldBubble(world, local(0, 2.5, 0), 3.4, P, 22);
            else Vfx.flare(world, heart(), P.glow(), 3.2, 10);
        }
        ambient(world);
        // The timed passives need a target; their timers pause while there is none.
        if (target != null) hazards(world, target);
    }

    /** Timed passives: pillar sentries from phase 1, gravity pulses from phase 3. */
    private void hazards(ServerLevel level, LivingEntity target) {
        // Example of sentry timing: at phase 2 while enraged, two pillars fire every round(180 ×
        // 0.6) = 108 ticks.
        int p = phase();
        boolean free = !invulnerableNow();

        if (p >= 1) {
            if (sentryTimer > 0) sentryTimer--;
            // While she is invulnerable the timer sits at 0, so it fires on the first free tick.
            if (sentryTimer <= 0 && free) {
                int interval = p == 1 ? 240 : p == 2 ? 180 : 140;
                sentryTimer = enraged() ? Math.round(interval * 0.6f) : interval;
                // One pillar per phase, at most three.
                sentries(level, target, Math.min(3, p));
            }
        }

        // Never during an ultimate.
        if (p >= 3) {
            if (pulseTimer > 0) pulseTimer--;
            BossAction m = currentMove();
            if (pulseTimer <= 0 && free && (m == null || !m.has(BossAction.Tag.ULTIMATE))) {
                pulseTimer = 200;
                gravityPulse(level);
            }
        }
    }

    /** The nearest pillars at least 4 blocks from the target each fire a telegraphed beam at it. */
    private void sentries(ServerLevel level, LivingEntity target, int count) {
        // Pillars closer than 4 blocks to the target are skipped; the nearest of the rest fire.
        List<Node> nodes = new ArrayList<>();
        for (Node n : latticePoints(level, target)) {
            if (hd(n.ground(), target.position()) >= 4.0) nodes.add(n);
        }
        nodes.sort(Comparator.comparingDouble(n -> hd(n.ground(), target.position())));
        for (int k = 0; k < Math.min(count, nodes.size()); k++) {
            Node n = nodes.get(k);
            Vec3 top = n.top();
            // The aim is taken now, from a 30-tick prediction that matches the 30-tick delay, so a
            // target that changes course steps out of the line.
            Vec3 aim = predict(target, 30).add(0, 1.0, 0);
            Vec3 dir = aim.subtract(top);
            // Skips a pillar whose top sits on the aim point, where the direction would be
            // undefined.
            if (dir.lengthSqr() < 1.0E-3) continue;
            Vfx.chargeUp(level, top, P, 30);
            Vfx.telegraphLine(level, n.ground(), flat(dir), dir.horizontalDistance() + 6, 1.2, 30, P);
            Vec3 nd = dir.normalize();
            // The beam overshoots the aim by 6 blocks, and rayEnd still stops it at the first
            // block.
            double len = dir.length() + 6;
            later(30, () -> {
                Vec3 end = rayEnd(level, top, nd, len);
                for (LivingEntity e : onLine(level, top, end, 1.0)) {
                    magic(level, e, 12);
                    afflict(e, MobEffects.SLOWNESS, 20, 0);
                }
                Vfx.beam(level, top, end, P, 0.6, 6);
                Vfx.lightning(level, top, end, P, 2);
                Vfx.impact(level, end, P, 0.8);
                BossSounds.play(level, top, "boss.archon.prism_lance.hit", 2.0f, 1.15f);
            });
        }
    }

    private void gravityPulse(ServerLevel level) {
        // A 20-tick wind-up. The pull centre is read when the pull fires, so it follows her
        // position at that moment.
        Vfx.gather(level, heart(), P, 14, 20);
        Vfx.runeCircle(level, floor(level, position()), 14, P, 20, -0.10f, Vfx.Rune.GLYPH);
        later(20, () -> {
            BossFx.current(this);
            // Pulls toward the ground under her at the moment the pull fires.
            BossFx.pull(level, this, floor(level, position()), 14, 0.7);
        });
    }

    /**
     * Counts the arcane eyes alive within 16 blocks (each reduces damage she takes) and draws the
     * link beams of up to four of them.
     */
    private void tether(ServerLevel level) {
        // Counts only live arcane eyes within 16 blocks of her, tested as a sphere inside the
        // inflated box.
        List<RealmMob> eyes = level.getEntitiesOfClass(RealmMob.class,
                getBoundingBox().inflate(16), m ->
                m.isAlive() && "arcane_eye".equals(m.bossId()) && m.distanceToSqr(this) <= 16 * 16);
        // Every counted eye feeds hurtServer, which caps the reduction at three eyes; link beams
        // are drawn for at most four.
        linkedEyes = eyes.size();
        Vec3 h = heart();
        for (int k = 0; k < Math.min(4, eyes.size()); k++) {
            RealmMob m = eyes.get(k);
            Vfx.beam(level, m.position().add(0, m.getBbHeight() * 0.5, 0), h, P, 0.2, 16);
        }
    }

    /**
     * Cosmetic only, stepped by tickCount: heart flares from phase 1, glints and sparks from phase
     * 2, and arm lightning, embers and a rune circle every 60 ticks from phase 3.
     */
    private void ambient(ServerLevel level) {
        int p = phase();
        int t = tickCount;
        if (p >= 1 && t % 20 == 0) Vfx.flare(level, heart(), P.glow(), 1.6, 8);
        if (p >= 2) {
            if (t % 20 == 10) Vfx.glint(level, local(0, 4.5, -0.44), P.core(), 1.0);
            if (t % 10 == 0) Vfx.sparks(level, local(2.16, 1.6, -0.37), P.glow(), 3, 0.08, 0.12);
        }
        if (p >= 3) {
            if (t % 10 == 5) {
                Vfx.lightning(level, heart(), local(getRandom().nextBoolean() ? 1.22 : -1.22, 3.2, 0), P, 0);
            }
            if (t % 10 == 0) Vfx.embers(level, heart(), P.glow(), 3, 1.2);
            if (t % 60 == 0) Vfx.runeCircle(level, floor(level, position()), 3.0, P, 60, 0.03f, Vfx.Rune.GLYPH);
        }
    }

    // =========================================================== the lattice

    /** One point of the star: its ground spot, the top beams come from, and whether a pillar block backs it. */
    private record Node(Vec3 ground, Vec3 top, boolean real) {}

    /**
     * A star that stays active for 80 ticks after the cast. It is dropped when {@code epoch} no
     * longer matches; a rotating star turns around its {@code center}.
     */
    private record Lattice(Vec3 center, List<Vec3> ground, int start, int epoch,
                           boolean outer, boolean rotate) {}

    /** Five virtual points on a 9-block circle around {@code c}. */
    private List<Node> pentagon(ServerLevel level, Vec3 c) {
        // Points 72 degrees apart on a 9-block circle, starting at -90 degrees, toward negative z.
        List<Node> out = new ArrayList<>(5);
        for (int k = 0; k < 5; k++) {
            double a = k * Math.PI * 2 / 5 - Math.PI / 2;
            out.add(virtualNode(level, new Vec3(c.x + Math.cos(a) * 9, c.y, c.z + Math.sin(a) * 9)));
        }
        return out;
    }

    // =========================================================== the caging

    /**
     * A rune cage. Whoever leaves it before it ends is punished once; whoever is still inside at the
     * end takes a small hit and a brief levitation.
     */
    private static final class Prison {
        final Vec3 at;
        /**
         * Fixed at the hit; entities that enter later are not tracked.
         */
        final List<LivingEntity> caught;
        /**
         * Ids already punished for breaking out; they also skip the end hit.
         */
        final Set<Integer> broken = new HashSet<>();
        /**
         * Tick at which the cage resolves.
         */
        final int end;
        /**
         * Epoch at creation; a mismatch removes the cage without resolving it.
         */
        final int epoch;

        Prison(Vec3 at, List<LivingEntity> caught, int end, int epoch) {
            this.at = at;
            this.caught = caught;
            this.end = end;
            this.epoch = epoch;
        }
    }

    // =========================================================== events

    @Override
    protected void onPhaseChange(ServerLevel level, int phase) {
        // The epoch bump cancels queued tasks and stale cages, the star is dropped, and the sentry
        // timer restarts at 128 ticks.
        epoch++;
        lattice = null;
        latticeUntil = 0;
        sentryTimer = 128;

        // Each newly reached phase delays its own new moves once.
        for (int p = phaseSeen + 1; p <= phase; p++) {
            // Example: jumping from phase 0 straight to 2 arranges both phase 1 and phase 2.
            // Dropping back and rising again does not repeat them, because phaseSeen only grows.
            switch (p) {
                case 1 -> {
                    setCooldown("call_constructs", 200);
                    setCooldown("pentagram_lattice", 240);
                }
                case 2 -> setCooldown("arcane_overload", 400);
                case 3 -> {
                    setCooldown("sigil_of_unmaking", 160);
                    setCooldown("monolith_rain", 60);
                    // The pulse timer is reset to its full 200 when phase 3 begins.
                    pulseTimer = 200;
                }
            }
        }
        phaseSeen = Math.max(phaseSeen, phase);
    }

    @Override
    protected void phaseBurst(ServerLevel level, int phase) {
        // Every burst calls slam and knockback at her ground point. The summons grow with the
        // phase: 2 eyes; then 2 eyes and a golem; then 3 eyes and a golem.
        Vec3 g = floor(level, position());
        Vec3 h = heart();
        BossFx.slam(level, this, g, 7, 6, 1.6);
        BossFx.knockback(level, this, g, 9, 1.2);
        Vfx.shake(level, position(), 40, 1.0, 18);
        if (phase <= 1) {
            Vfx.shards(level, h, P.core(), 30, 0.7);
            Vfx.nova(level, h, P, 7.0);
            Vfx.runeCircle(level, g, 8, P, 60, 0.04f, Vfx.Rune.GLYPH);
            Vfx.chainLightning(level, chainPoints(level), P);
            summon(level, "arcane_eye", 2);
        } else if (phase == 2) {
            Vfx.radialFlash(level, h, 40, P.glow(), 0.5f);
            Vfx.slashArc(level, local(0, 2.2, 0), getYRot(), 0, 0, 6.0, P, -360);
            Vfx.glint(level, eyePos().add(0, 1, 0), P.core(), 2.5);
            summon(level, "arcane_eye", 2);
            summon(level, "rune_golem", 1);
        } else {
            Vfx.impactFrame(level, h, 48, P.glow(), 0.9f);
            Vfx.heavyImpact(level, g, P, 2.0);
            Vfx.nova(level, g, P, 9.0);
            Vfx.chainLightning(level, chainPoints(level), P);
            summon(level, "arcane_eye", 3);
            summon(level, "rune_golem", 1);
        }
    }

    private void summon(ServerLevel level, String kind, int count) {
        // Eyes use the wider clearance and spawn 1.5 blocks above their spot; golems spawn on it.
        // Each construct gets her current target.
        boolean eye = "arcane_eye".equals(kind);
        for (int k = 0; k < count; k++) {
            spawnConstruct(level, kind, clearSpot(level, position(), 2, 6, eye ? EYE_CLEAR : GOLEM_CLEAR),
                    eye ? 1.5 : 0, getTarget());
        }
    }

    /**
     * A spot at least {@code clear} from every player; falls back to the spot farthest from players
     * among those tried.
     */
    private Vec3 clearSpot(ServerLevel level, Vec3 center, double minR, double maxR, double clear) {
        // nearestPlayer never returns less than 0, so the first candidate always replaces the
        // initial -1, and the fallback is always one of the eight candidates.
        Vec3 best = center;
        double bestD = -1;
        for (int k = 0; k < 8; k++) {
            Vec3 p = BossFx.around(level, this, center, minR, maxR);
            double d = nearestPlayer(level, p);
            // The first candidate with enough clearance is returned at once.
            if (d >= clear) return p;
            if (d > bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** Whether any player is within {@code clear} of {@code p}, on a floor of the same storey. */
    private static boolean playerNear(ServerLevel level, Vec3 p, double clear) {
        return nearestPlayer(level, p) < clear;
    }

    /** The nearest horizontal distance to a player within a storey, unbounded when there is none. */
    private static double nearestPlayer(ServerLevel level, Vec3 p) {
        double best = Double.MAX_VALUE;
        // Scans every player in the level. Spectators are ignored, as are players 4 or more blocks
        // above or below the point; creative players still count.
        for (Player pl : level.players()) {
            if (pl.isSpectator() || Math.abs(pl.getY() - p.y) >= 4) continue;
            best = Math.min(best, hd(pl.position(), p));
        }
        return best;
    }

    @Override
    protected void onStagger(ServerLevel level) {
        // The same purge as a phase change; tickPrisons then drops the cages. A pending collapse
        // is kept.
        epoch++;
        lattice = null;
        latticeUntil = 0;

        Vec3 h = heart();
        for (int k = 0; k < 3; k++) {
            Vfx.lightning(level, h, BossFx.around(level, this, position(), 2, 4), P, 2);
        }
        Vfx.shards(level, h, P.core(), 20, 0.6);
    }

    @Override
    protected void onEnrage(ServerLevel level) {
        // Cosmetic only; the effect of enrage on cooldowns, bolts and steering comes from the
        // enraged() checks elsewhere in this class.
        Vfx.auraRing(level, floor(level, position()), P, 4.0);
        List<Vec3> tops = new ArrayList<>();
        for (Node n : latticePoints(level, getTarget())) tops.add(n.top());
        Vfx.chainLightning(level, tops, P);
        Vfx.radialFlash(level, heart(), 40, P.glow(), 0.5f);
    }

    @Override
    protected void desperation(ServerLevel level) {
        // Only raises the flag. The AI step forces the collapse once she is free and no ultimate
        // is running.
        collapsePending = true;
    }

    // =========================================================== passives

    @Override
    public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        // Each linked eye, up to three, cuts the damage she takes by 6%.
        if (linkedEyes > 0 && isAlive()) {
            // Example: two eyes cut 100 damage to 88; four or more eyes still cut only 18%.
            amount *= 1.0f - 0.06f * Math.min(3, linkedEyes);
        }
        return super.hurtServer(world, source, amount);
    }

    @Override
    public ProjectileDeflection deflection(Projectile projectile) {
        // While warded, projectiles are sent back.
        if (warded() && isAlive()) {
            // The effects are spawned only on the server; the reversal is returned on either side.
            if (level() instanceof ServerLevel level) {
                Vfx.glint(level, projectile.position(), P.core(), 1.2);
                Vfx.sparks(level, projectile.position(), P.glow(), 6, 0.25, 0.14);
            }
            return ProjectileDeflection.REVERSE;
        }
        return super.deflection(projectile);
    }

    @Override
    public void die(DamageSource damageSource) {
        // After the base death handling, clears every lingering hazard, the beam marker, the eye
        // count and the pending collapse.
        super.die(damageSource);
        epoch++;
        lattice = null;
        latticeUntil = 0;
        prisons.clear();
        beamDir = null;
        linkedEyes = 0;
        collapsePending = false;
    }

    // =========================================================== persistence

    @Override
    protected void addAdditionalSaveData(ValueOutput view) {
        super.addAdditionalSaveData(view);
        // A collapse in progress is saved as pending, so it is forced again after loading.
        BossAction m = currentMove();
        // A collapse running at save time is stored as pending, unless she has already fractured.
        // Loading then forces it again from the start instead of resuming it.
        boolean collapsing = m != null && "heartcore_collapse".equals(m.anim()) && !fractured;
        view.putBoolean("ArchonCollapse", collapsePending || collapsing);
        view.putBoolean("ArchonFractured", fractured);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput view) {
        super.readAdditionalSaveData(view);
        // Absent keys read as false.
        collapsePending = view.getBooleanOr("ArchonCollapse", false);
        fractured = view.getBooleanOr("ArchonFractured", false);
        // noUltimates is only ever set together with fractured, so it is rebuilt from that flag.
        noUltimates = fractured;
        // Phases already passed are not arranged again after loading.
        phaseSeen = phase();
    }

    // =========================================================== intro & death

    @Override
    protected void onIntroTick(ServerLevel level, int ticksLeft) {
        // t is the intro tick, computed as introTicks minus ticksLeft.
        int t = introTicks() - ticksLeft;
        Vec3 below = groundBelow(level, position(), 6);
        // Near the anchor, settle onto its height instead.
        Vec3 a = anchorAt;
        // Within 3 blocks of the anchor, and with the anchor no more than half a block above her
        // feet, the anchor height replaces the scanned ground.
        if (a != null && hd(a, position()) < 3.0 && a.y <= getY() + 0.5) {
            below = new Vec3(getX(), a.y, getZ());
        }
        // For the first 40 ticks she eases to 2.1 above that ground, at up to 0.12 per tick.
        if (below != null && t < 40) {
            setDeltaMovement(0, Mth.clamp((below.y + 2.1 - getY()) * 0.2, -0.12, 0.12), 0);
        }
        Vec3 g = below != null ? below : position();
        // A rune circle at the anchor that lasts 139 ticks, covering the rest of the 140-tick
        // intro.
        if (t == 1) Vfx.runeCircle(level, anchor(level), 6.0, P, 139, 0.02f, Vfx.Rune.GLYPH);
        // Pillar beams to her heart on ticks 2, 6, and so on up to 30.
        if (t >= 2 && t <= 30 && t % 4 == 2) {
            for (Node n : pillars) {
                Vfx.beam(level, n.top(), heart(), P, 0.35, 5);
            }
        }
        switch (t) {
            case 40 -> Vfx.impact(level, local(0, 1.8, 0), P, 0.8);
            case 60 -> {
                Vfx.heavyImpact(level, g, P, 0.8);
                Vfx.shake(level, position(), 20, 0.4, 8);
            }
            case 64 -> {
                Vfx.flare(level, local(-1.2, 3.2, 0), P.glow(), 1.6, 8);
                Vfx.shards(level, local(-1.2, 3.2, 0), P.core(), 8, 0.35);
            }
            case 70 -> {
                Vfx.flare(level, local(1.2, 3.2, 0), P.glow(), 1.6, 8);
                Vfx.shards(level, local(1.2, 3.2, 0), P.core(), 8, 0.35);
            }
            case 86 -> {
                Vfx.flare(level, palm(-1), P.glow(), 1.4, 8);
                Vfx.flare(level, palm(1), P.glow(), 1.4, 8);
            }
            case 100 -> {
                Vfx.glint(level, eyePos(), P.core(), 1.5);
                Vfx.ring(level, eyePos(), P.glow(), 1.2, 10);
            }
            case 104 -> {
                Vfx.nova(level, heart(), P, 6.0);
                Vfx.radialFlash(level, heart(), 32, P.glow(), 0.5f);
            }
            case 118 -> {
                Vfx.flare(level, eyePos(), WHITE, 2.2, 8);
                Vfx.shake(level, position(), 32, 0.6, 14);
                Vfx.runeCircle(level, g, 9, P, 22, 0.08f, Vfx.Rune.ARCANE);
            }
            case 130 -> Vfx.auraRing(level, g, P, 4.0);
            default -> {
            }
        }
    }

    @Override
    protected void onDeathTick(ServerLevel level, int tick) {
        // For the first 60 ticks she eases to 2.4 above the ground found within 8 blocks, at up to
        // 0.2 per tick.
        Vec3 g = groundBelow(level, position(), 8);
        if (g != null && tick <= 60) {
            setDeltaMovement(0, Mth.clamp((g.y + 2.4 - getY()) * 0.2, -0.2, 0.2), 0);
        }
        if (g == null) g = position();
        Vec3 h = heart();
        // Lightning on ticks 1, 6 and 12, scattered around the ground point.
        if (tick <= 12 && (tick == 1 || tick % 6 == 0)) {
            Vfx.lightning(level, h, floor(level, g.add(getRandom().nextGaussian() * 2.5, 0.5,
                    getRandom().nextGaussian() * 2.5)), P, 2);
        }
        if (tick == 24) {
            Vfx.impact(level, g, P, 0.8);
            Vfx.shockwave(level, g, P, 3.0);
        }
        if (tick == 26 || tick == 30) {
            Vfx.impact(level, g.add(getRandom().nextGaussian(), 0, getRandom().nextGaussian()), P, 0.6);
        }
        if (tick >= 28 && tick <= 40 && tick % 4 == 0) {
            double a = tick * 0.9;
            Vfx.impact(level, g.add(Math.cos(a) * 1.2, 0, Math.sin(a) * 1.2), P, 0.5);
        }
        // The tick-46 stab happens only if she died in phase 2 or later.
        if (tick == 46 && phase() >= 2) {
            Vec3 stab = floor(level, local(2.1, 0.5, 0));
            Vfx.heavyImpact(level, stab, P, 0.6);
            Vfx.groundCrack(level, stab, 1.5, P);
        }
        if (tick == 56 || tick == 62) Vfx.impact(level, floor(level, palm(tick == 56 ? -1 : 1)), P, 0.6);
        if (tick == 76 || tick == 82) {
            Vec3 s = local(tick == 76 ? -1.22 : 1.22, 2.0, 0);
            Vfx.impact(level, floor(level, s), P, 0.7);
            Vfx.shards(level, s, P.core(), 8, 0.35);
        }
        if (tick == 108) {
            Vfx.flare(level, eyePos(), WHITE, 1.2, 6);
            Vfx.smoke(level, eyePos(), P.smoke(), 6, 0.4, 1.0);
        }
        if (tick == 112) {
            Vfx.chargeUp(level, h, P, 24);
        }
        // Lightning every 4 ticks from 116 to 132, after the charge-up on tick 112.
        if (tick > 112 && tick < 136 && tick % 4 == 0) {
            Vfx.lightning(level, h, floor(level, g.add(getRandom().nextGaussian() * 2.0, 0.5,
                    getRandom().nextGaussian() * 2.0)), P, 2);
        }
        if (tick == 136) {
            Vfx.impactFrame(level, h, 40, P.core(), 0.8f);
            Vfx.nova(level, h, P, 10);
            Vfx.explosion(level, h, P, 3.5);
            Vfx.chainLightning(level, chainPoints(level), P);
        }
        if (tick == 148) {
            Vfx.heavyImpact(level, g, P, 1.0);
            Vfx.groundCrack(level, g, 4.0, P);
            Vfx.smoke(level, g.add(0, 0.5, 0), P.smoke(), 10, 1.5, 1.4);
        }
        if (tick == 150) {
            Vfx.runeCircle(level, g, 4.0, P, 20, -0.02f, Vfx.Rune.GLYPH);
        }
    }

    // =========================================================== the arena

    /**
     * Finds, once, the rune pillars 4 to 14 blocks around her home and picks the five closest to a
     * 9-block ring. With fewer than five, the missing points become virtual nodes on that ring.
     */
    private void ensureArena(ServerLevel level) {
        // anchorAt doubles as the done flag. It is not saved, so the scan runs again after
        // loading.
        if (anchorAt != null) return;
        BlockPos home = home();
        Vec3 base = home != null ? Vec3.atBottomCenterOf(home) : floor(level, position());
        anchorAt = base;
        BlockPos c = home != null ? home : BlockPos.containing(base);
        Map<Long, BlockPos> columns = new HashMap<>();
        // Scans a 25 × 11 × 25 box: 12 blocks around the home block, from 4 below to 6 above.
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-12, -4, -12), c.offset(12, 6, 12))) {
            if (!level.getBlockState(p).is(MysticalBosses.RUNE_PILLAR)) continue;
            double d = hd(Vec3.atBottomCenterOf(p), base);
            // Only pillars 4 to 14 blocks away horizontally count.
            if (d < 4 || d > 14) continue;
            // The key has y set to zero, which groups blocks by column, so a stacked pillar yields
            // a single entry.
            long key = BlockPos.asLong(p.getX(), 0, p.getZ());
            BlockPos had = columns.get(key);
            if (had != null && p.getY() <= had.getY()) continue;   // the TOP of each column
            columns.put(key, p.immutable());
        }
        List<BlockPos> found = new ArrayList<>(columns.values());
        // Sorted best first: closest to the 9-block ring.
        found.sort(Comparator.comparingDouble(p ->
                Math.abs(hd(Vec3.atBottomCenterOf(p), base) - 9.0)));
        pillars.clear();
        if (found.size() >= 5) {
            // The five best, ordered by angle around the centre.
            List<BlockPos> five = new ArrayList<>(found.subList(0, 5));
            // Sorted by angle, so neighbours in the list are neighbours on the ring, which the k+2
            // chords of the star rely on.
            five.sort(Comparator.comparingDouble(p ->
                    Math.atan2(p.getZ() + 0.5 - base.z, p.getX() + 0.5 - base.x)));
            for (BlockPos p : five) pillars.add(realNode(level, p, base));
        } else {
            // The ring starts at the best pillar's angle, or at -90 degrees when none was found,
            // with points 72 degrees apart.
            double a0 = found.isEmpty() ? -Math.PI / 2
                    : Math.atan2(found.get(0).getZ() + 0.5 - base.z,
                    found.get(0).getX() + 0.5 - base.x);
            for (int k = 0; k < 5; k++) {
                double a = a0 + k * Math.PI * 2 / 5;
                Vec3 v = new Vec3(base.x + Math.cos(a) * 9, base.y, base.z + Math.sin(a) * 9);
                // A found pillar within 3 blocks of the ring point takes its place.
                BlockPos near = null;
                for (BlockPos p : found) {
                    // The last match in the list wins, which is the match farthest from the
                    // 9-block ring. Ring points are about 10.6 blocks apart, so no pillar can
                    // match two of them. Only pillars between 6 and 12 blocks out can match at
                    // all.
                    if (hd(Vec3.atBottomCenterOf(p), v) < 3.0) near = p;
                }
                pillars.add(near != null ? realNode(level, near, base) : virtualNode(level, v));
            }
        }
    }

    /**
     * A node backed by a pillar block: its top is just above the pillar (up to three blocks of it),
     * its ground height is sampled 1.4 blocks from the pillar toward the centre.
     */
    private Node realNode(ServerLevel level, BlockPos p, Vec3 base) {
        // Climbs through at most three non-air blocks above the pillar top. The beam origin sits
        // at the middle of the first air block above, or of the fourth block up.
        BlockPos q = p;
        int i = 0;
        while (i < 3 && !level.getBlockState(q.above()).isAir()) {
            q = q.above();
            i++;
        }
        Vec3 top = Vec3.atBottomCenterOf(q.above()).add(0, 0.5, 0);
        double px = p.getX() + 0.5;
        double pz = p.getZ() + 0.5;
        Vec3 toward = flat(new Vec3(base.x - px, 0, base.z - pz));
        // The ground height is sampled 1.4 blocks inward from the pillar, scanning up to 8 blocks
        // down; the anchor height is used if nothing is found.
        Vec3 g = groundBelow(level, new Vec3(px + toward.x * 1.4, p.getY() + 0.5,
                pz + toward.z * 1.4), 8);
        // The node keeps the pillar's x and z; only its height comes from the sample.
        return new Node(new Vec3(px, g != null ? g.y : base.y, pz), top, true);
    }

    /** A node with no pillar behind it: its top floats 2.5 blocks above the ground. */
    private Node virtualNode(ServerLevel level, Vec3 at) {
        // Starts the floor search 1 block above the ring point, which sits at the anchor height,
        // so ground up to about 1.6 blocks higher is still found.
        Vec3 g = floor(level, at.add(0, 1, 0));
        return new Node(g, g.add(0, 2.5, 0), false);
    }

    private Vec3 anchor(ServerLevel level) {
        ensureArena(level);
        // ensureArena always sets anchorAt, so the position fallback is not reached.
        return anchorAt != null ? anchorAt : position();
    }

    /** The anchor while the target is within 16 blocks of it, the target's position otherwise. */
    private Vec3 anchorOrTarget(ServerLevel level, LivingEntity t) {
        Vec3 a = anchor(level);
        // A 16-block horizontal leash; beyond it, moves centre on the target instead of the arena.
        return hd(t.position(), a) <= 16 ? a : t.position();
    }

    /** The arena pillars when centred on the anchor, otherwise a pentagon around {@code center}. */
    private List<Node> nodesAround(ServerLevel level, Vec3 center) {
        // Within 3 blocks horizontally counts as the anchor.
        return hd(center, anchor(level)) < 3 ? pillars : pentagon(level, center);
    }

    /**
     * The arena pillars while the target is within 16 blocks of the anchor (or there is none),
     * otherwise a pentagon around the target.
     */
    private List<Node> latticePoints(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 a = anchor(level);
        // No target counts as being on the arena.
        boolean onIsland = target == null || hd(target.position(), a) <= 16;
        return onIsland ? pillars : pentagon(level, floor(level, target.position()));
    }

    /** The anchor while the target is within 20 blocks of it, otherwise the ground under her. */
    private Vec3 arenaCenter(ServerLevel level, @Nullable LivingEntity t) {
        Vec3 a = anchor(level);
        return t == null || hd(t.position(), a) <= 20 ? a : floor(level, position());
    }

    /** Her heart followed by the tops of the current star points. */
    private List<Vec3> chainPoints(ServerLevel level) {
        List<Vec3> out = new ArrayList<>();
        out.add(heart());
        for (Node n : latticePoints(level, getTarget())) out.add(n.top());
        return out;
    }

    // =========================================================== geometry kit

    /** A point in HER frame: positive right, up, forward of her. */
    private Vec3 local(double right, double up, double fwd) {
        // At yaw 0, forward is +z and right is -x. At yaw 90, forward is -x and right is -z,
        // matching Minecraft's yaw convention.
        double yaw = getYRot() * Mth.DEG_TO_RAD;
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        return new Vec3(getX() - sin * fwd - cos * right, getY() + up, getZ() + cos * fwd - sin * right);
    }

    private Vec3 heart() {
        // The heart is 2.75 up and just under half a block forward; most beams start here.
        return local(0, 2.75, 0.49);
    }

    private Vec3 eyePos() {
        return local(0, 3.9, 0.4);
    }

    private Vec3 palm(int side) {
        // side -1 gives her left hand, 1 her right.
        return local(1.63 * side, 2.1, 0.12);
    }

    private Vec3 facing() {
        return Vec3.directionFromRotation(0, getYRot());
    }

    private Vec3 flat(Vec3 v) {
        // Drops the vertical part. Vertical or zero vectors fall back to her facing.
        Vec3 h = new Vec3(v.x, 0, v.z);
        return h.lengthSqr() < 1.0E-6 ? facing() : h.normalize();
    }

    private static float yawOf(Vec3 d) {
        // The inverse of directionFromRotation's yaw: (0, 0, 1) gives atan2(1, 0) = 90, minus 90,
        // which is 0.
        return (float) (Mth.atan2(d.z, d.x) * 180.0 / Mth.PI) - 90.0f;
    }

    private static float pitchOf(Vec3 d) {
        // Upward vectors give a negative pitch, as Minecraft uses.
        return (float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * 180.0 / Mth.PI);
    }

    private void face(Vec3 at) {
        // Ignores aim points within 0.05 horizontally, where the yaw would be meaningless. Body
        // and head yaw are set together with the entity yaw.
        if (hd(at, position()) < 0.05) return;
        float yaw = yawOf(at.subtract(position()));
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    private static double hd(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        // Horizontal distance only; height never counts.
        return Math.sqrt(dx * dx + dz * dz);
    }

    private int cd(int ticks) {
        // Enraged cooldowns are 70%: 110 becomes 77.
        return enraged() ? Math.round(ticks * 0.7f) : ticks;
    }

    /** The ground below a point, or the point itself when there is none within 24 blocks. */
    private Vec3 floor(ServerLevel level, Vec3 at) {
        Vec3 g = groundBelow(level, at, 24);
        // Falls back to the point itself when no ground is found within 24 blocks.
        return g != null ? g : at;
    }

    /**
     * The top of the first colliding or fluid block at or below the point, scanning down from just
     * above it for at most {@code depth} blocks.
     */
    private @Nullable Vec3 groundBelow(ServerLevel level, Vec3 at, int depth) {
        // Starts 0.6 above the point, so a point resting on a surface, or just inside a partial
        // block, finds that surface. Example: a point at y 64.0 over a full block at 63 finds air
        // at 64, then returns 64.0.
        BlockPos.MutableBlockPos p = BlockPos.containing(at.x, at.y + 0.6, at.z).mutable();
        for (int i = 0; i <= depth; i++) {
            BlockState s = level.getBlockState(p);
            VoxelShape shape = s.getCollisionShape(level, p);
            // Any fluid counts as ground with a full-block top.
            if (!shape.isEmpty() || !s.getFluidState().isEmpty()) {
                // Partial blocks use their collision height.
                double top = shape.isEmpty() ? 1.0 : Math.min(1.0, shape.max(Direction.Axis.Y));
                return new Vec3(at.x, p.getY() + top, at.z);
            }
            p.move(0, -1, 0);
        }
        // Nothing was found within depth + 1 blocks.
        return null;
    }

    /** Where a ray stops at the first colliding block. */
    private Vec3 rayEnd(ServerLevel level, Vec3 from, Vec3 dir, double len) {
        // Blocks with collision stop the ray; fluids do not. With no hit, the full-length end is
        // returned.
        return level.clip(new ClipContext(from, from.add(dir.scale(len)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getLocation();
    }

    private boolean los(ServerLevel level, Vec3 from, Vec3 to) {
        // Clear when the block clip misses; entities never block line of sight here.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    /** Eases her height toward {@code above} blocks over the target. */
    private void descend(@Nullable LivingEntity t, double above) {
        if (t == null) return;
        Vec3 v = getDeltaMovement();
        // Vertical speed is a quarter of the height gap, capped at ±0.3; horizontal motion is
        // kept.
        setDeltaMovement(v.x, Mth.clamp((t.getY() + above - getY()) * 0.25, -0.3, 0.3), v.z);
    }

    // ---- area of effect (other bosses, creative and spectator players are excluded) ---------

    private boolean victim(LivingEntity e) {
        // Excludes herself, dead entities, any MysticalBoss, and creative or spectator players.
        return e != this && e.isAlive() && !(e instanceof MysticalBoss)
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    private List<LivingEntity> inCircle(ServerLevel level, Vec3 c, double r) {
        // Default height band: 1 below to 3.5 above the centre.
        return inCircle(level, c, r, 1.0, 3.5);
    }

    private List<LivingEntity> inCircle(ServerLevel level, Vec3 c, double r, double below, double above) {
        // The box is padded by 1, so entities whose centre lies outside r but whose body reaches
        // in are fetched.
        AABB box = new AABB(c.x - r - 1, c.y - below, c.z - r - 1,
                c.x + r + 1, c.y + above + 0.01, c.z + r + 1);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::victim)) {
            // The radius grows by half the entity's width, so a 0.6-wide player is hit up to r +
            // 0.3 away.
            double rr = r + e.getBbWidth() * 0.5;
            double dx = e.getX() - c.x;
            double dz = e.getZ() - c.z;
            if (dx * dx + dz * dz > rr * rr) continue;
            // Height is checked at the entity's feet.
            if (e.getY() < c.y - below || e.getY() > c.y + above) continue;
            out.add(e);
        }
        return out;
    }

    private List<LivingEntity> inArc(ServerLevel level, double range, float halfAngle, float yaw) {
        // Horizontal facing of the swing. Entities are checked by feet height, from 3 below to 5
        // above her.
        Vec3 f = Vec3.directionFromRotation(0, yaw);
        AABB box = new AABB(getX() - range - 1, getY() - 3, getZ() - range - 1,
                getX() + range + 1, getY() + 5, getZ() + range + 1);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::victim)) {
            if (e.getY() < getY() - 3 || e.getY() > getY() + 5) continue;   // a different storey is a different swing
            double dx = e.getX() - getX();
            double dz = e.getZ() - getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            // The distance limit grows by half the entity's width. The angle test is skipped
            // within her half width plus 0.6 (1.7 blocks if her width is 2.2), which also avoids
            // dividing by a zero distance.
            if (d > range + e.getBbWidth() * 0.5) continue;
            // Anyone right against her is hit regardless of angle.
            if (d >= getBbWidth() * 0.5 + 0.6
                    && Math.toDegrees(Math.acos(Mth.clamp((dx * f.x + dz * f.z) / d, -1, 1))) > halfAngle) continue;
            out.add(e);
        }
        return out;
    }

    private List<LivingEntity> onLine(ServerLevel level, Vec3 from, Vec3 to, double halfWidth) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(halfWidth + 1.5), this::victim)) {
            // Tests the entity's body centre against the 3D segment, adding 0.3 slack to the half
            // width. The query box is inflated by half width plus 1.5 so that it includes anyone
            // close.
            Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
            if (segDist(c, from, to) <= halfWidth + 0.3) out.add(e);
        }
        return out;
    }

    /**
     * Entities within {@code halfWidth} of the ground strip from a to b, from {@code below} under
     * the lower end to {@code above} over the higher end.
     */
    private List<LivingEntity> onStrip(ServerLevel level, Vec3 a, Vec3 b, double halfWidth, double below, double above) {
        // The vertical band runs from the lower end minus below to the higher end plus above;
        // distance to the segment is measured horizontally.
        double lo = Math.min(a.y, b.y) - below;
        double hi = Math.max(a.y, b.y) + above;
        AABB box = new AABB(Math.min(a.x, b.x) - halfWidth - 1, lo, Math.min(a.z, b.z) - halfWidth - 1,
                Math.max(a.x, b.x) + halfWidth + 1, hi + 0.01, Math.max(a.z, b.z) + halfWidth + 1);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::victim)) {
            if (e.getY() < lo || e.getY() > hi) continue;
            if (segDistH(e.getX(), e.getZ(), a, b) <= halfWidth + 0.3) out.add(e);
        }
        return out;
    }

    private static double segDist(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // Projects onto the segment and clamps to its ends; a zero-length segment measures to a.
        double t = len2 < 1.0E-6 ? 0.0 : Mth.clamp(p.subtract(a).dot(ab) / len2, 0.0, 1.0);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    // =========================================================== damage plumbing

    private boolean magic(ServerLevel level, LivingEntity e, float base) {
        // Indirect magic damage with her as both source and attacker; the amount passes through
        // dmg first.
        return e.hurtServer(level, damageSources().indirectMagic(this, this), dmg(base));
    }

    private boolean phys(ServerLevel level, LivingEntity e, float base) {
        // Mob-attack damage credited to her; the amount passes through dmg first.
        return e.hurtServer(level, damageSources().mobAttack(this), dmg(base));
    }

    /**
     * Physical then magic damage in one hit; the invulnerability time from the first is cleared so
     * the second lands too.
     */
    private void physMagic(ServerLevel level, LivingEntity e, float physBase, float magicBase) {
        phys(level, e, physBase);
        e.setInvulnerableTime(0);
        magic(level, e, magicBase);
    }

    private void afflict(LivingEntity e, Holder<MobEffect> effect, int ticks, int amplifier) {
        // Credits her as the source of the effect.
        e.addEffect(new MobEffectInstance(effect, ticks, amplifier), this);
    }

    private static void shoveFrom(LivingEntity e, Vec3 from, double horizontal, double up) {
        Vec3 away = new Vec3(e.getX() - from.x, 0, e.getZ() - from.z);
        // An entity exactly at the source is shoved along +x, so the push still has a direction.
        away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
        e.push(away.x * horizontal, up, away.z * horizontal);
        e.syncVelocity = true;
    }

    private static void hitFx(ServerLevel level, LivingEntity e, double power) {
        // The impact is drawn at 55% of the entity's height.
        Vfx.impact(level, e.position().add(0, e.getBbHeight() * 0.55, 0), P, power);
    }

    /** Breaks a raised block: puts the blocking item on cooldown for players and lowers it. */
    private void guardBreak(ServerLevel level, LivingEntity e, int ticks) {
        ItemStack s = e.getItemBlockingWith();
        // There is nothing to break unless the entity is blocking.
        if (s == null) return;
        // Only players get the item cooldown; every blocker is made to stop using the item.
        if (e instanceof Player p) p.getCooldowns().addCooldown(s, ticks);
        e.stopUsingItem();
        Vfx.shards(level, e.getEyePosition(), P.core(), 10, 0.4);
    }

    /** Pulls engaged players horizontally toward a point. */
    private void drawIn(Vec3 to, double radius, double strength) {
        for (ServerPlayer p : engaged()) {
            double d = hd(p.position(), to);
            // Players within 1 block are left alone, which keeps the division by d away from zero.
            // Outside that, each push has the given strength as its magnitude.
            if (d > radius || d < 1) continue;
            p.push((to.x - p.getX()) / d * strength, 0, (to.z - p.getZ()) / d * strength);
            p.syncVelocity = true;
        }
    }

    /** The number of beneficial, non-ambient effects on {@code e}. */
    private static int buffs(LivingEntity e) {
        int n = 0;
        for (MobEffectInstance inst : e.getActiveEffects()) {
            // The same beneficial, non-ambient filter that mana_burn strips with, so this count
            // equals the number of effects it would remove.
            if (inst.getEffect().value().isBeneficial() && !inst.isAmbient()) n++;
        }
        return n;
    }

    private static boolean eatingOrDrinking(LivingEntity e) {
        if (!e.isUsingItem()) return false;
        var use = e.getUseItem().getUseAnimation();
        return use == net.minecraft.world.item.ItemUseAnimation.EAT
                || use == net.minecraft.world.item.ItemUseAnimation.DRINK;
    }

    // =========================================================== summons

    private void spawnConstruct(ServerLevel level, String kind, Vec3 at, double lift, @Nullable LivingEntity target) {
        // An unknown kind, or a failed create, spawns nothing.
        EntityType<RealmMob> type = RealmMobs.type(kind);
        if (type == null) return;
        RealmMob m = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (m == null) return;
        // Random facing; lift is added to the spot's height.
        m.snapTo(at.x, at.y + lift, at.z, getRandom().nextFloat() * 360, 0);
        if (target != null) { m.setTarget(target);
        }
        level.addFreshEntity(m);
        Vfx.pillar(level, at, P, 3, 0.8);
        Vfx.impact(level, at, P, 0.8);
    }

    /**
     * Lingering ground circles: every 20 ticks for {@code duration}, anyone standing in one takes
     * {@code dps} and the effect.
     */
    private void scars(ServerLevel level, List<Vec3> spots, double r, int duration, float dps,
                       @Nullable Holder<MobEffect> effect, int effectTicks, int amplifier) {
        // Does nothing for an empty spot list or a non-positive radius.
        if (spots.isEmpty() || r <= 0) return;
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (Vec3 s : spots) {
            Vfx.runeCircle(level, s, r, P, duration, 0.02f, Vfx.Rune.GLYPH);
            minX = Math.min(minX, s.x);
            minY = Math.min(minY, s.y);
            minZ = Math.min(minZ, s.z);
            maxX = Math.max(maxX, s.x);
            maxY = Math.max(maxY, s.y);
            maxZ = Math.max(maxZ, s.z);
        }
        // One box covers all spots, padded by r + 1 sideways, 1 below and 2.5 above.
        AABB box = new AABB(minX - r - 1, minY - 1, minZ - r - 1, maxX + r + 1, maxY + 2.5, maxZ + r + 1);
        // Pulses at 20, 40 and so on up to duration, so 100 gives five pulses. Each pulse runs
        // through later, so an epoch bump cancels the remaining ones.
        for (int t = 20; t <= duration; t += 20) {
            later(t, () -> {
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::victim)) {
                    for (Vec3 s : spots) {
                        if (hd(e.position(), s) <= r && e.getY() >= s.y - 1.0 && e.getY() <= s.y + 2.5) {
                            if (dps > 0) magic(level, e, dps);
                            if (effect != null) afflict(e, effect, effectTicks, amplifier);
                            // An entity in two overlapping spots is hit only once per pulse.
                            break;
                        }
                    }
                }
            });
        }
    }

    // =========================================================== lattice and prison ticking

    private void tickLattice(ServerLevel level) {
        Lattice l = lattice;
        if (l == null) return;
        int age = tickCount - l.start();
        // The star lives for ages 0 through 80 and is dropped on the first tick beyond that, or
        // after an epoch change.
        if (l.epoch() != epoch || age > 80) {
            lattice = null;
            return;
        }
        int s = l.ground().size();
        // The outer pentagon edges hurt and show only from age 20.
        boolean outerLive = l.outer() && age >= 20;
        // A rotating star repaints its beams every five ticks.
        if (l.rotate() && age % 5 == 0) {
            // Rotating beams last 6 ticks and are redrawn every 5, so consecutive drawings
            // overlap.
            List<Vec3> pts = latticeAt(l, age);
            for (int k = 0; k < s; k++) {
                Vfx.beam(level, pts.get(k).add(0, 1, 0), pts.get((k + 2) % s).add(0, 1, 0), P, 0.6, 6);
                if (outerLive) Vfx.beam(level, pts.get(k).add(0, 1, 0), pts.get((k + 1) % s).add(0,
                        1, 0), P, 0.45, 6);
            }
        } else if (!l.rotate() && l.outer() && age == 20) {
            // A still star draws its outer beams once, at age 20, for 60 ticks, so they end
            // together with the star at 80.
            List<Vec3> pts = l.ground();
            for (int k = 0; k < s; k++) {
                Vfx.beam(level, pts.get(k).add(0, 1, 0), pts.get((k + 1) % s).add(0, 1, 0), P, 0.45, 60);
            }
        }
        // Edge damage every 10 ticks.
        if (age > 0 && age % 10 == 0) {
            // Damage at ages 10, 20, and so on to 80, eight pulses, using the points for that age.
            List<Vec3> pts = latticeAt(l, age);
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            double maxZ = -Double.MAX_VALUE;
            for (Vec3 v : pts) {
                minX = Math.min(minX, v.x);
                minY = Math.min(minY, v.y);
                minZ = Math.min(minZ, v.z);
                maxX = Math.max(maxX, v.x);
                maxY = Math.max(maxY, v.y);
                maxZ = Math.max(maxZ, v.z);
            }
            // The query box surrounds all points, padded by 2 sideways, 1 below and 3 above.
            AABB box = new AABB(minX - 2, minY - 1, minZ - 2, maxX + 2, maxY + 3, maxZ + 2);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, this::victim)) {
                boolean hit = false;
                for (int k = 0; k < s && !hit; k++) {
                    // Chords (k to k+2) always hurt; outer edges (k to k+1) hurt only once live.
                    // The loop stops at the first edge hit, so each pulse deals at most one hit
                    // per entity.
                    hit = onEdge(e, pts.get(k), pts.get((k + 2) % s))
                            || outerLive && onEdge(e, pts.get(k), pts.get((k + 1) % s));
                }
                if (hit) {
                    magic(level, e, 8);
                    afflict(e, MobEffects.SLOWNESS, 20, 0);
                    Vfx.sparks(level, e.position().add(0, 1, 0), P.core(), 6, 0.2, 0.14);
                }
            }
        }
    }

    /** Whether an entity stands within 1.2 blocks of the edge a-b, horizontally, at a height near its ends. */
    private static boolean onEdge(LivingEntity e, Vec3 a, Vec3 b) {
        double lo = Math.min(a.y, b.y);
        double hi = Math.max(a.y, b.y);
        // The height band runs from 0.5 below the lower end to 2.5 above the higher end.
        if (e.getY() < lo - 0.5 || e.getY() > hi + 2.5) return false;
        return segDistH(e.getX(), e.getZ(), a, b) <= 1.2;
    }

    private static double segDistH(double px, double pz, Vec3 a, Vec3 b) {
        double abx = b.x - a.x;
        double abz = b.z - a.z;
        double len2 = abx * abx + abz * abz;
        // The same projection as segDist, in x and z only.
        double t = len2 < 1.0E-6 ? 0.0 : Mth.clamp(((px - a.x) * abx + (pz - a.z) * abz) / len2, 0.0, 1.0);
        double dx = px - (a.x + abx * t);
        double dz = pz - (a.z + abz * t);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The star points at a given age; a rotating star turns 36 degrees over 80 ticks. */
    private static List<Vec3> latticeAt(Lattice l, int age) {
        if (!l.rotate()) return l.ground();
        // The angle grows linearly to 36 degrees at age 80 (18 degrees at age 40, for example) and
        // is held after that.
        float ang = 36.0f * Mth.clamp(age, 0, 80) / 80.0f * Mth.DEG_TO_RAD;
        List<Vec3> out = new ArrayList<>(l.ground().size());
        for (Vec3 g : l.ground()) {
            // Rotates each point's horizontal offset around the centre and keeps the point's own
            // height.
            Vec3 off = new Vec3(g.x - l.center().x, 0, g.z - l.center().z).yRot(ang);
            out.add(new Vec3(l.center().x + off.x, g.y, l.center().z + off.z));
        }
        return out;
    }

    private void tickPrisons(ServerLevel level) {
        if (prisons.isEmpty()) return;
        var it = prisons.iterator();
        while (it.hasNext()) {
            Prison p = it.next();
            // Stale cages are removed without punishing or resolving anyone.
            if (p.epoch != epoch) {
                it.remove();
                continue;
            }
            // Before the end tick, escapes are checked every fourth tick, counted back from the
            // end tick.
            if (tickCount < p.end) {
                // Anyone who breaks out is punished once.
                if ((p.end - tickCount) % 4 == 0) {
                    for (LivingEntity e : p.caught) {
                        if (!e.isAlive() || p.broken.contains(e.getId())) continue;
                        // 3.3 is 0.1 beyond the 3.2 cage radius, measured horizontally from the
                        // centre.
                        if (hd(e.position(), p.at) <= 3.3) continue;
                        p.broken.add(e.getId());
                        // 14 magic damage, Slowness IV for 60 ticks and an explosion effect, once
                        // per entity.
                        magic(level, e, 14);
                        afflict(e, MobEffects.SLOWNESS, 60, 3);
                        Vfx.explosion(level, e.position().add(0, 1, 0), P, 1.4);
                    }
                }
                continue;
            }
            for (LivingEntity e : p.caught) {
                // Those still inside at the end, alive and not already punished, take 6 magic
                // damage and 10 ticks of levitation.
                if (e.isAlive() && !p.broken.contains(e.getId()) && hd(e.position(), p.at) <= 3.3) {
                    magic(level, e, 6);
                    afflict(e, MobEffects.LEVITATION, 10, 0);
                }
            }
            Vfx.nova(level, p.at, P, 3.2);
            it.remove();
        }
    }

    /** Runs a task later, unless the epoch has changed or she has died by then. */
    private void later(int delay, Runnable task) {
        // The epoch is captured when the task is queued, so only bumps after this call cancel it.
        int e = epoch;
        schedule(delay, () -> {
            if (e == epoch && isAlive()) task.run();
        });
    }
}
