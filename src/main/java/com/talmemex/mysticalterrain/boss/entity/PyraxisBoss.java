/*
 * Runs a fire boss on top of MysticalBoss. defineActions registers a moveset of BossAction
 * builders, and their start, tick, hit and end callbacks aim the body, draw telegraphs, deal
 * damage through BossFx and write move-carried fields such as slamAt, leapAt and the arc state.
 * Longer-lived effects sit in three lists (meteors, shots, hazards), which customServerAiStep
 * advances every server tick along with the daze, submerge and carapace timers. A server-driven
 * arc carries the boss along a parabola by setting its velocity each tick between startArc and
 * endArc. hurtServer adds submerged immunity, carapace thorns and a breakable shell for the forced
 * final eruption, and the look animation follows the current phase.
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Pyraxis, a fire boss with meteors, fissures, lava hazards, an obsidian carapace
 * and a forced desperation eruption in its last phase.
 */
public class PyraxisBoss extends MysticalBoss {

    // ------------------------------------------------------------------
    // Identity & palettes
    // ------------------------------------------------------------------

    private static final BossSounds SOUNDS = BossSounds.of("pyraxis");

    /** Fire by default, white-hot in the last phase or when enraged, obsidian for the carapace. */
    private static final Vfx.Palette FIRE = Vfx.Palette.FIRE;
    private static final Vfx.Palette WHITE_HOT = new Vfx.Palette(
            0xFFFFF4, 0xFFC860, 0x2A1A14).withDebris(Vfx.Debris.ASH);
    private static final Vfx.Palette OBSIDIAN = new Vfx.Palette(
            0xD8C8F0, 0x6A4A8A, 0x141018).withDebris(Vfx.Debris.ASH);
    /**
     * CRUST colours the shards of the carapace, the phase 1 burst and the death; ASH colours the
     * debris in the intro and death sequences.
     */
    private static final int CRUST = 0x2A2228;
    private static final int ASH = 0x3A3232;

    /** Meteors called per volley, indexed by phase. */
    private static final int[] CALLS = {3, 4, 5, 5};

    // ------------------------------------------------------------------
    // Hazard kinds & limits
    // ------------------------------------------------------------------

    private static final int POOL = 0, SEAM = 1, BURN = 2, STEP = 3;
    /**
     * Shared hazard cap: once 24 are live, addHazard drops index 0, the oldest entry, so a new
     * hazard always gets in.
     */
    private static final int MAX_HAZARDS = 24;
    /**
     * Separate cap for footstep hazards. At 8 live STEP entries the oldest STEP is removed first,
     * so a trail of steps cannot push pools and seams out of the shared list.
     */
    private static final int MAX_STEPS = 8;
    /**
     * meteor() ignores new requests while 40 are falling; it does not evict an older one.
     */
    private static final int MAX_METEORS = 40;
    /**
     * Upper bound that summonAdds fills toward, counted over every living RealmMob within 32
     * blocks.
     */
    private static final int MAX_MINIONS = 6;

    // ------------------------------------------------------------------
    // Animation — shared look under a held action clip
    // ------------------------------------------------------------------

    private static final RawAnimation LOOK_SUMMON =
            RawAnimation.begin().thenPlayAndHold("animation.pyraxis.look_summon");
    private static final RawAnimation LOOK_DEATH =
            RawAnimation.begin().thenPlayAndHold("animation.pyraxis.look_death");
    /**
     * LOOK holds the looping look for each of the four phases, and LOOK_IN holds the same loop
     * preceded by a one-shot transition clip; lookAnim chooses between them.
     */
    private static final RawAnimation[] LOOK = new RawAnimation[4];
    private static final RawAnimation[] LOOK_IN = new RawAnimation[4];

    static {
        for (int n = 0; n < 4; n++) {
            LOOK[n] = RawAnimation.begin().thenLoop("animation.pyraxis.look_" + n);
            // Phase 0 has no transition clip, so LOOK_IN[0] reuses the plain loop.
            LOOK_IN[n] = n == 0 ? LOOK[0]
                    : RawAnimation.begin().thenPlay("animation.pyraxis.look_" + n + "_in")
                    .thenLoop("animation.pyraxis.look_" + n);
        }
    }

    // ------------------------------------------------------------------
    // Combat surface (MysticalBoss contract)
    // ------------------------------------------------------------------

    public static final float WIDTH = 2.4f, HEIGHT = 5.0f;
    public static final boolean FIRE_IMMUNE = true;

    public static AttributeSupplier.Builder attributes() {
        return MysticalBoss.bossAttributes(1000.0, 16.0, 0.25, 16.0);
    }

    public PyraxisBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level, "pyraxis", BossEvent.BossBarColor.RED);
    }

    @Override protected boolean v2() { return true; }
    @Override public float defense() { return 0.42f; }
    @Override public int bossLevel() { return 60; }

    /**
     * The three health fractions go with the phase() checks up to 3 used throughout: CALLS, the
     * .phase(n) gates and the per-phase branches.
     */
    @Override
    protected float[] phaseThresholds() { return new float[] {0.75f, 0.50f, 0.25f}; }

    /**
     * Poise is a share of max health: 18% before phase 2 and 14% from phase 2 on. A boss with 1000
     * max health therefore has 180 poise, then 140.
     */
    @Override public float poiseMax() {
        return getMaxHealth() * (phase() >= 2 ? 0.14f : 0.18f);
    }

    @Override public int enrageTicks() { return 7200; } // 6 minutes

    @Override protected double runSpeed() { return 1.5; }
    @Override protected double preferredDistance() { return 4.5; }
    @Override protected boolean canDodge() { return true; }
    @Override protected boolean preferBlink() { return false; }
    /**
     * Reports immunity only while submerged during magma_dive; hurtServer also rejects damage in
     * that state.
     */
    @Override protected boolean immune() { return submerged; }
    @Override public int introTicks() { return 140; }
    /**
     * 150 ticks leaves room after onDeathTick's last scripted effect at tick 136.
     */
    @Override public int deathTicks() { return 150; }
    @Override public Vfx.Palette palette() { return pal(); }

    /**
     * FIRE until phase 3 or enrage, then WHITE_HOT. Most effects call this at the moment they
     * spawn, so the switch shows up at once.
     */
    private Vfx.Palette pal() {
        return phase() < 3 && !enraged() ? FIRE : WHITE_HOT;
    }

    // --- transient state -------------------------------------------------

    private final List<Meteor> meteors = new ArrayList<>();
    /**
     * Live ground hazards, appended in creation order so that index 0 is always the oldest;
     * tickHazards expires them and applies their damage.
     */
    private final List<Hazard> hazards = new ArrayList<>();
    /**
     * Bolts from slag_volley and pyroclast_flak, watched until they are removed so their last
     * position can burn nearby entities and leave hazards.
     */
    private final List<Shot> shots = new ArrayList<>();
    /**
     * Entity ids already struck during the current molten_charge or rending_fissure. Each of those
     * moves clears the set at start, so a target takes that damage once per cast.
     */
    private final Set<Integer> hitIds = new HashSet<>();

    /**
     * True between the two magma_dive hits. Damage is refused while it is set. The second hit, the
     * move's end callback, daze, death and the AI step (when another move is running) all clear
     * it.
     */
    private boolean submerged;
    /**
     * Remaining daze ticks, consumed one per tick by ownCourse. daze sets it, and the AI step
     * zeroes it whenever a move is current.
     */
    private int dazeTicks;
    /**
     * Countdown for the carapace thorns window. The AI step zeroes it early once the shield is
     * gone.
     */
    private int carapaceTicks;
    /**
     * Set while final_eruption runs. shellBroken clears it so that the move's last hit skips the
     * big blast.
     */
    private boolean finalShell;

    /**
     * Ticks until the next vent volley; it only counts down from phase 2.
     */
    private int ventTimer = 200;
    /**
     * Ticks until the next meteor-rain strike, which counts down in phase 3 or while enraged.
     */
    private int rainTimer = 60;
    /**
     * Tick of the last footstep effect, used by the 8-tick rate limit in playStepSound.
     */
    private int stepTick;
    /**
     * Tick of the last minion count. The -100 sentinel makes minionCount recount on its next call.
     */
    private int minionTick = -100;
    private int minionCache;

    // --- move-carried state ----------------------------------------------

    private Vec3 skidFrom = Vec3.ZERO;
    /**
     * Slam centre stored at the start of a slam move, so slamPoint hits the telegraphed circle
     * even after the advance windows have moved the body.
     */
    private @Nullable Vec3 slamAt;
    /**
     * Landing point picked on the leap's first hit; it is null from the move's start until then.
     */
    private @Nullable Vec3 leapAt;
    /**
     * Cataclysm landing point picked at hit index 4. While it is null, the dive and the landing
     * fall back to groundPt or the current position.
     */
    private @Nullable Vec3 landAt;
    /**
     * Surface point of magma_dive, set at the first hit and read by the warning effects and the
     * eruption.
     */
    private @Nullable Vec3 diveAt;
    /**
     * Cataclysm's ground reference: the take-off point, which also serves as the centre of the
     * scattered meteors and as the landing fallback.
     */
    private Vec3 groundPt = Vec3.ZERO;
    /**
     * Charge heading fixed at start; chargeContact uses it for the forward part of each shove.
     */
    private Vec3 chargeDir = new Vec3(0, 0, 1);
    /**
     * Last trail point. Every second tick the dash trail is drawn from here to the current
     * position, and then this point moves up.
     */
    private Vec3 chargePrev = Vec3.ZERO;
    /**
     * Allows at most one wall crash per charge.
     */
    private boolean crashed;
    /**
     * Yaw at the start of the lash. The hit uses it rather than the current yaw, which turns 180°
     * during the sweep.
     */
    private float lashYaw;
    /**
     * Turn direction for the lash, +1 or -1.
     */
    private int turnSign = 1;
    /**
     * Start point and heading captured when brand_execution starts, so the hit's line matches the
     * telegraph.
     */
    private Vec3 execFrom = Vec3.ZERO;
    private Vec3 execDir = new Vec3(0, 0, 1);
    /**
     * Beam endpoints captured at the lance's start; the hit fires along exactly this segment.
     */
    private Vec3 lanceFrom = Vec3.ZERO;
    private Vec3 lanceTo = Vec3.ZERO;
    /**
     * Origin and ray directions of the current rending_fissure, fixed at start so the stepped
     * eruption follows the telegraphed lines.
     */
    private Vec3 fissureFrom = Vec3.ZERO;
    private Vec3[] fissureDirs = new Vec3[0];

    /** The server-driven arc: Pyraxis glides a parabola instead of fighting gravity. */
    private boolean arcActive;
    /**
     * Arc endpoints. arcFrom is the boss position at the moment startArc runs.
     */
    private Vec3 arcFrom = Vec3.ZERO, arcTo = Vec3.ZERO;
    private int arcTick;
    /**
     * Kept at 1 or more, because tickArc divides by it.
     */
    private int arcLen = 1;
    private double arcApex;

    /**
     * Phase the look controller last showed. It starts at -1, so the first pick plays the plain
     * loop without a transition.
     */
    private int lookPhase = -1;
    private RawAnimation look = LOOK[0];

    // ==================================================================
    // The moveset
    // ==================================================================

    @Override
    protected void defineActions(List<BossAction> out) {
        fists(out);
        closers(out);
        ranged(out);
        area(out);
        brand(out);
        ultimates(out);
    }

    /**
     * Close-range strikes. Each start callback aims and draws a telegraph, and each hit callback
     * deals damage through BossFx and spawns effects; combo entries name follow-up actions by id.
     */
    private void fists(List<BossAction> out) {
        // Quick jab that sets its targets alight.
        out.add(BossAction.of("cinder_jab", 1.0, 0.40)
                .range(0, 5.0).cooldown(40).weight(14).tags("melee")
                .lockFacing().telegraph(0.0, 0.4)
                .advance(0.12, 0.38, 0.16)
                .combo("magma_hook", 0.55f)
                .utility((b, t, c) -> b.phase() >= 2 ? 0.6f : 1.0f)
                .start((b, l, t, i) -> {
                    // aim faces the target's position predicted 6 ticks ahead. Slower swings below
                    // use longer leads to match their longer windups.
                    aim(t, 6);
                    Vfx.telegraphCone(l, local(1, 0, 0), getYRot(), 45, 5.0, 8, pal());
                })
                .hit((b, l, t, i) -> {
                    BossFx.strike(l, this, 5.0, 45, 14, 0.9);
                    // A second cone query over the same 5-block, 45° area sets burning on whatever
                    // the strike reached.
                    BossFx.cone(l, this, 5.0, 45, e -> e.igniteForSeconds(2));
                    Vfx.impact(l, local(3.4, 2.4, 0.9), pal(), 0.6);
                    Vfx.streaks(l, local(1.5, 2.4, 0.9), ahead(), pal(), 6);
                }));

        // Rising magma hook that can chain into either crater fist.
        out.add(BossAction.of("magma_hook", 1.3, 0.55)
                .range(0, 5.5).cooldown(60).weight(12).tags("melee")
                .lockFacing().telegraph(0.1, 0.55)
                .advance(0.2, 0.5, 0.14)
                .combo("crater_fist_delayed", 0.15f).combo("crater_fist", 0.40f)
                .start((b, l, t, i) -> {
                    aim(t, 8);
                    Vfx.telegraphCone(l, local(1, 0, 0), getYRot(), 80, 5.5, 11, pal());
                })
                .hit((b, l, t, i) -> {
                    BossFx.strike(l, this, 5.5, 80, 18, 1.4);
                    BossFx.cone(l, this, 5.5, 80, e -> e.igniteForSeconds(3));
                    Vfx.slashArc(l, local(0, 3.3, 0), getYRot(), 0, 0, 5.5, pal(), -170);
                    Vfx.sparks(l, local(3.6, 3.0, 0.4), pal().core(), 12, 0.35, 0.18);
                }));

        // Overhead smash that leaves a lava pool from phase 1.
        out.add(BossAction.of("crater_fist", 1.6, 0.80)
                .range(0, 6.0).cooldown(100).weight(10).tags("melee aoe")
                .lockFacing().telegraph(0, 0.8)
                .advance(0.35, 0.75, 0.12)
                .utility((b, t, c) -> c.surroundCount >= 2 ? 1.4f : 1.0f)
                .start((b, l, t, i) -> {
                    aim(t, 10);
                    // The slam centre is grounded 3.88 blocks ahead and stored, so the hit lands
                    // on the circle drawn here.
                    slamAt = groundAt(l, local(3.88, 0, 0));
                    Vfx.telegraphCircle(l, slamAt, 3.8, 16, pal());
                })
                .tick((b, l, t, tick) -> {
                    // Even ticks 6 to 14 gather effects behind and above the body during the
                    // windup.
                    if (tick >= 6 && tick <= 14 && tick % 2 == 0)
                        Vfx.gather(l, local(-1.9, 5.4, 0), pal(), 3.0, 8);
                })
                .hit((b, l, t, i) -> {
                    // Uses the stored slamAt. The 3.9-block fallback applies only if no slam has
                    // ever been telegraphed.
                    Vec3 at = slamPoint(l, 3.9);
                    BossFx.slam(l, this, at, 3.8, 30, 1.6);
                    Vfx.heavyImpact(l, at, pal(), 1.2);
                    Vfx.groundCrack(l, at, 3.5, pal());
                    // The lava pool (radius 2.5, 120 ticks) appears only from phase 1.
                    if (phase() >= 1) addHazard(l, POOL, at, at, 2.5, 120);
                }));

        // With weight 0 this is reached through magma_hook's combo. Two gather windows are split
        // by a fist flash and screen shake at tick 16 before the slam.
        out.add(BossAction.of("crater_fist_delayed", 2.2, 1.40)
                .range(0, 6.5).cooldown(100).weight(0).phase(1).tags("melee aoe")
                .lockFacing().telegraph(0, 1.4)
                .advance(0.35, 0.75, 0.12).advance(1.15, 1.35, 0.10)
                .start((b, l, t, i) -> {
                    aim(t, 14);
                    slamAt = groundAt(l, local(4.38, 0, 0));
                    Vfx.telegraphCircle(l, slamAt, 4.2, 28, pal());
                })
                .tick((b, l, t, tick) -> {
                    if (tick >= 6 && tick <= 14 && tick % 2 == 0)
                        Vfx.gather(l, local(-1.9, 5.4, 0), pal(), 3.0, 8);
                    else if (tick == 16) {
                        // Side -1 and +1 place a flash on each fist, 1.65 blocks either side of
                        // centre.
                        for (int side = -1; side <= 1; side += 2) {
                            Vec3 fist = local(-1.1, 5.8, 1.65 * side);
                            Vfx.flare(l, fist, 0xFFFFFF, 1.6, 4);
                            Vfx.glint(l, fist, 0xFFFFFF, 1.4);
                            Vfx.sparks(l, fist, pal().core(), 10, 0.3, 0.15);
                        }
                        Vfx.shake(l, position(), 16, 0.2, 4);
                    } else if (tick >= 18 && tick <= 26 && tick % 2 == 0)
                        Vfx.gather(l, local(-2.2, 5.1, 0), pal(), 3.5, 10);
                })
                .hit((b, l, t, i) -> {
                    Vec3 at = slamPoint(l, 4.4);
                    BossFx.slam(l, this, at, 4.2, 34, 1.8);
                    Vfx.heavyImpact(l, at, pal(), 1.4);
                    Vfx.groundCrack(l, at, 4.0, pal());
                    // Always leaves a larger pool, radius 3.0 for 140 ticks; the action itself is
                    // already gated to phase 1.
                    addHazard(l, POOL, at, at, 3.0, 140);
                }));

        // Tail sweep against targets behind, turning toward the target's side.
        out.add(BossAction.of("tail_lash", 1.2, 0.50)
                .range(0, 7.0).cooldown(70).weight(16).tags("melee behind")
                .lockFacing().when((b, t) -> b.ctx().targetBehind)
                .telegraph(0, 0.5).combo("magma_hook", 0.35f)
                .start((b, l, t, i) -> {
                    // turnSign is +1 when the target is on the right (its offset's dot with the
                    // right vector is ≥ 0) or when there is no target, and -1 otherwise.
                    lashYaw = getYRot();
                    Vec3 right = Vec3.directionFromRotation(0, lashYaw + 90);
                    turnSign = t != null
                            && !((t.getX() - getX()) * right.x + (t.getZ() - getZ()) * right.z >= 0)
                            ? -1 : 1;
                    Vfx.telegraphCone(l, position(), lashYaw + 180, 100, 7.0, 10, pal());
                })
                .tick((b, l, t, tick) -> {
                    // Ticks 11 to 18 rotate 22.5° each, and 8 × 22.5 = 180°, so the boss ends
                    // facing the opposite way, turned toward the target's side.
                    if (tick >= 11 && tick <= 18) turnTo(getYRot() + 22.5f * turnSign);
                })
                .hit((b, l, t, i) -> {
                    // Rear and left come from lashYaw, the yaw before the turn, so the hit area
                    // matches the telegraphed rear cone.
                    Vec3 rear = Vec3.directionFromRotation(0, lashYaw + 180);
                    Vec3 left = Vec3.directionFromRotation(0, lashYaw - 90);
                    DamageSource src = damageSources().mobAttack(this);
                    for (LivingEntity e : BossFx.victims(l, this, position(), 7.0)) {
                        Vec3 to = new Vec3(e.getX() - getX(), 0, e.getZ() - getZ());
                        // Skips entities more than about 100° off straight behind (cos 100° ≈
                        // -0.174). Anything within 1 block of the centre is always included.
                        if (to.lengthSqr() > 1 && to.normalize().dot(rear) < -0.174) continue;
                        // The shove and the burn apply only when the damage call succeeds.
                        if (!e.hurtServer(l, src, dmg(20))) continue;
                        // Pushes victims 1.8 toward the boss's original left with a small lift;
                        // syncVelocity is set so the new velocity is sent out.
                        e.push(left.x * 1.8, 0.5, left.z * 1.8);
                        e.syncVelocity = true;
                        e.igniteForSeconds(3);
                        Vfx.impact(l, e.position().add(0, e.getBbHeight() * 0.5, 0), pal(), 0.6);
                    }
                    Vfx.slashArc(l, local(0, 1.4, 0), lashYaw + 180, 10, 0, 7.0, pal(), 200);
                    Vfx.debris(l, local(-4.0, 0.3, 0), Vfx.Debris.ASH, pal().glow(), 12, 0.3);
                }));

        // Guard-breaking slam that also slows whoever it hits.
        out.add(BossAction.of("anvil_breaker", 1.8, 0.95)
                .range(0, 5.5).cooldown(160).weight(7).tags("melee guard_break")
                .superArmor().lockFacing().telegraph(0, 0.95)
                .advance(0.55, 0.9, 0.10)
                .utility((b, t, c) -> c.targetBlocking ? 1.5f : 0.6f)
                .start((b, l, t, i) -> {
                    aim(t, 10);
                    slamAt = groundAt(l, local(4.05, 0, 0));
                    Vfx.telegraphCircle(l, slamAt, 3.2, 19, pal());
                    Vfx.chargeUp(l, local(-0.4, 5.8, 0), pal(), 19);
                })
                .hit((b, l, t, i) -> {
                    Vec3 at = slamPoint(l, 4.05);
                    // Victims are gathered before the slam, so slowness goes to exactly those who
                    // stood in the circle even if the slam throws them out.
                    List<LivingEntity> struck = BossFx.victims(l, this, at, 3.2);
                    // Guards are broken for 5 seconds before the slam is dealt, so the slam meets
                    // a lowered shield.
                    for (LivingEntity e : struck)
                        if (e.isBlocking()) breakGuard(l, e, 5);
                    BossFx.slam(l, this, at, 3.2, 28, 1.2);
                    // Only survivors get Slowness II (amplifier 1) for 40 ticks.
                    for (LivingEntity e : struck)
                        if (e.isAlive())
                            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), this);
                    Vfx.heavyImpact(l, at, pal(), 1.3);
                    Vfx.groundCrack(l, at, 3.0, pal());
                }));
    }

    private void closers(List<BossAction> out) {
        // Leap onto the target, capped at 26 blocks.
        out.add(BossAction.of("caldera_leap", 2.4, 0.6, 1.7)
                .range(7, 28).cooldown(180).weight(9).tags("gap_closer aoe mobility")
                .superArmor().lockFacing().telegraph(0, 1.7)
                .combo("hellfire_ring", 0.25f)
                .utility((b, t, c) -> c.targetFlying ? 0.2f : (c.targetUnreachable ? 1.5f : 1.0f))
                .start((b, l, t, i) -> {
                    // Uses a 34-tick lead for the facing. leapAt is cleared so a landing point
                    // from an earlier leap is not reused before the first hit picks a new one.
                    aim(t, 34);
                    leapAt = null;
                })
                .tick((b, l, t, tick) -> {
                    // Gathers at ticks 4, 7 and 10.
                    if (tick >= 4 && tick <= 10 && (tick - 4) % 3 == 0)
                        Vfx.gather(l, local(0, 1.0, 0), pal(), 3.0, 8);
                    // Ticks 13 to 33 advance the 22-tick arc 21 times. The landing hit then snaps
                    // to arcTo through endArc, which covers the final step.
                    if (tick >= 13 && tick <= 33) {
                        tickArc();
                        if (tick % 2 == 0) Vfx.trail(l, local(0, 2.5, 0), pal(), 1.4);
                    }
                })
                .hit((b, l, t, i) -> {
                    // Hit 0 picks the landing point through leapTarget (capped at 26 blocks) and
                    // launches a 22-tick arc with a 7-block apex. The other hit lands.
                    if (i == 0) {
                        Vec3 to = leapTarget(l, t);
                        Vec3 from = position();
                        leapAt = to;
                        faceAt(to);
                        startArc(to, 22, 7.0);
                        Vfx.telegraphCircle(l, to, 5.0, 22, pal());
                        Vfx.heavyImpact(l, from, pal(), 0.6);
                        // The trail runs from the feet to a point 4.5 up and 2 blocks toward the
                        // landing spot.
                        Vfx.dashTrail(l, from.add(0, 0.5, 0),
                                from.add(0, 4.5, 0).add(flat(to.subtract(from)).scale(2.0)), pal());
                    } else {
                        // Snaps onto the landing point only if the bounding box fits there, then
                        // slams at leapAt.
                        endArc(l, true);
                        Vec3 at = leapAt != null ? leapAt : position();
                        BossFx.slam(l, this, at, 5.0, 36, 1.8);
                        Vfx.heavyImpact(l, at, pal(), 1.6);
                        Vfx.groundCrack(l, at, 5.0, pal());
                        // The landing pool, radius 3.5 for 160 ticks, appears from phase 1.
                        if (phase() >= 1) addHazard(l, POOL, at, at, 3.5, 160);
                    }
                })
                .end((b, l, t, i) -> {
                    // An end index of -2 drops a running arc without snapping. In other cases the
                    // AI step ends the arc once the leap is no longer the current move.
                    if (i == -2) endArc(l, false);
                }));

        // Charge that dazes itself when it crashes into a wall.
        out.add(BossAction.of("molten_charge", 2.4, 1.5)
                .range(8, 26).cooldown(200).weight(8).phase(1)
                .tags("gap_closer melee punish").superArmor().lockFacing()
                .telegraph(0, 0.6).advance(0.6, 1.4, 0.90)
                .combo("anvil_breaker", 0.30f)
                .utility((b, t, c) -> c.targetUnreachable || c.targetFlying
                        ? 0.0f : (c.kitingTicks > 60 ? 1.5f : 1.0f))
                .start((b, l, t, i) -> {
                    aim(t, 18);
                    // The heading is frozen here, so the charge keeps its line even if the target
                    // moves aside.
                    chargeDir = ahead();
                    chargePrev = position();
                    // Clears the hit set, so each entity is struck at most once per charge.
                    hitIds.clear();
                    crashed = false;
                    Vfx.telegraphLine(l, position(), chargeDir, 15, 4.0, 12, pal());
                })
                .tick((b, l, t, tick) -> {
                    if (tick == 6) Vfx.groundCrack(l, local(0.5, 0, -0.6), 1.5, pal());
                    // Contact, trail and crash checks run only from tick 12 to tick 28.
                    if (tick < 12 || tick > 28) return;
                    chargeContact(l);
                    if (tick % 2 == 0) {
                        Vfx.dashTrail(l, chargePrev.add(0, 1.5, 0),
                                position().add(0, 1.5, 0), pal());
                        Vfx.streaks(l, local(1.5, 2.0, 0), chargeDir.scale(-1), pal(), 6);
                        chargePrev = position();
                    }
                    // A crash needs tick ≥ 14 and can happen once per charge. It slams at the nose
                    // and dazes for 50 ticks, passing 1.3 as the taken factor to buff.
                    if (!crashed && tick >= 14 && horizontalCollision) {
                        crashed = true;
                        Vfx.heavyImpact(l, local(1.8, 1.5, 0), pal(), 1.2);
                        BossFx.slam(l, this, local(1.8, 0, 0), 3.0, 20, 1.2);
                        daze(l, 50, 1.3f);
                    }
                })
                .hit((b, l, t, i) -> {
                    BossFx.strike(l, this, 4.5, 60, 28, 2.0);
                    BossFx.launch(l, this, local(2.0, 0, 0), 3.0, 0.9);
                    Vfx.slashArc(l, local(0, 4.5, 0), getYRot(), -20, -90, 4.5, pal(), 120);
                    Vfx.heavyImpact(l, local(2.5, 1.0, 0), pal(), 0.9);
                }));

        // Burrow, then erupt under the target, or away from a crowd.
        out.add(BossAction.of("magma_dive", 2.8, 0.9, 2.0)
                .range(5, 24).cooldown(240).weight(6).phase(1)
                .tags("mobility gap_closer").superArmor().lockFacing()
                .telegraph(0.9, 2.0).combo("cinder_jab", 0.35f)
                .utility((b, t, c) -> c.surroundCount >= 3 ? 2.5f
                        : (c.targetUnreachable ? 0.3f : 1.0f))
                .start((b, l, t, i) -> {
                    // Clears the old surface point, so the warning effects stay off until the
                    // first hit picks a new one.
                    diveAt = null;
                    Vfx.groundCrack(l, position(), 3.5, pal());
                })
                .tick((b, l, t, tick) -> {
                    // Ticks 2, 5, 8, 11, 14 and 17 churn embers and smoke at the dive spot.
                    if ((tick >= 2 && tick <= 18) && tick % 3 == 2) {
                        Vfx.embers(l, position().add(0, 0.3, 0), pal().glow(), 6, 1.6);
                        Vfx.smoke(l, position(), pal().smoke(), 3, 1.4, 1.2);
                    }
                    if (tick == 14) {
                        BossFx.knockback(l, this, position(), 3.5, 0.9);
                        Vfx.explosion(l, position().add(0, 0.5, 0), pal(), 2.0);
                    }
                    Vec3 at = diveAt;
                    // The surface warnings need diveAt, so they appear only between the first hit
                    // and the eruption, on ticks 19 to 39.
                    if (at != null && tick >= 19 && tick <= 39) {
                        if (tick % 4 == 3)
                            Vfx.embers(l, at.add(0, 0.2, 0), pal().glow(), 5, 1.8);
                        if (tick == 30) Vfx.chargeUp(l, at.add(0, 0.5, 0), pal(), 10);
                    }
                })
                .hit((b, l, t, i) -> {
                    if (i == 0) {
                        // Submerging makes hurtServer and immune() refuse damage until the
                        // eruption hit or the end callback clears it.
                        submerged = true;
                        Vec3 to = diveSpot(l, t);
                        diveAt = to;
                        getNavigation().stop();
                        // Moves straight to the surface point and zeroes motion with navigation
                        // stopped; the boss waits there submerged until the second hit.
                        teleportTo(to.x, to.y, to.z);
                        setDeltaMovement(Vec3.ZERO);
                        if (t != null) faceAt(t.position());
                        Vfx.groundCrack(l, to, 4.0, pal());
                        Vfx.telegraphCircle(l, to, 4.0, 22, pal());
                    } else {
                        submerged = false;
                        Vec3 at = diveAt != null ? diveAt : position();
                        // Victims are gathered before the slam and the launch, so the 5-second
                        // burn reaches those thrown clear.
                        List<LivingEntity> burnt = BossFx.victims(l, this, at, 4.0);
                        BossFx.slam(l, this, at, 4.0, 30, 1.0);
                        BossFx.launch(l, this, at, 4.0, 1.2);
                        for (LivingEntity e : burnt) e.igniteForSeconds(5);
                        Vfx.pillar(l, at, pal(), 9.0, 2.2);
                        Vfx.explosion(l, at.add(0, 1.0, 0), pal(), 3.5);
                        Vfx.heavyImpact(l, at, pal(), 1.2);
                    }
                })
                .end((b, l, t, i) -> submerged = false));
    }

    private void ranged(List<BossAction> out) {
        // Calls meteors on predicted target positions; more per volley in later phases.
        out.add(BossAction.of("meteor_call", 2.6, 0.9, 1.2, 1.5, 1.8, 2.1)
                .range(6, 40).cooldown(200).weight(8).tags("ranged aoe")
                .telegraph(0, 2.1)
                .utility((b, t, c) -> c.targetAirborne || c.targetFlying ? 0.3f : 1.0f)
                .start((b, l, t, i) -> {
                    Vfx.runeCircle(l, position(), 3.5, pal(), 52, 0.06f, Vfx.Rune.SOLAR);
                    Vfx.chargeUp(l, local(0, 6.0, 0), pal(), 18);
                })
                .hit((b, l, t, i) -> {
                    // Hits at or past CALLS for the phase return early: 3 meteor hits in phase 0,
                    // 4 in phase 1 and 5 afterwards. Math.min keeps the index within the array.
                    if (i >= CALLS[Math.min(3, phase())]) return;
                    Vec3 hand = local(0.8, 5.7, i % 2 == 0 ? 0.15 : -0.15);
                    Vfx.flare(l, hand, pal().core(), 1.4, 6);
                    Vfx.pillar(l, local(0, 5.5, 0), pal(), 10.0, 0.5);
                    // Odd hits go to a random engaged player and even hits to the current target,
                    // which is also the fallback when no player is engaged.
                    LivingEntity v = i % 2 == 1 ? randomEngaged() : t;
                    if (v == null) v = t;
                    if (v != null) {
                        // The aim point is the ground under the victim's position predicted 24
                        // ticks ahead, the same as the meteor's 24-tick fall. Hits after the first
                        // scatter up to 1.2 blocks.
                        Vec3 at = groundAt(l, predict(v, 24));
                        if (i > 0) at = jitter(l, at, 1.2);
                        // Meteors leave burn craters from phase 2, and phase 3 adds a second
                        // meteor jittered up to 2.5 blocks.
                        meteor(l, at, 24, 22, 3.0, phase() >= 2);
                        if (phase() >= 3) meteor(l, jitter(l, at, 2.5), 24, 22, 3.0, true);
                    }
                }));

        // Lobbed slag aimed at where the target will be on landing.
        out.add(BossAction.of("slag_volley", 1.8, 0.55, 0.9, 1.25)
                .range(6, 30).cooldown(110).weight(10).tags("ranged")
                .telegraph(0, 1.25)
                .utility((b, t, c) -> c.dist > 10 ? 1.3f : 1.0f)
                .hit((b, l, t, i) -> {
                    // With no target, that hit fires nothing.
                    if (t == null) return;
                    Vec3 hand = local(1.85, 4.35, i % 2 == 0 ? 1.0 : -1.0);
                    // Flight time grows at about 1.1 ticks per block of distance, clamped to
                    // 12–30. At 20 blocks it is round(22.0) = 22 ticks; at 5 blocks round(5.5) = 6
                    // clamps up to 12.
                    int flight = Mth.clamp((int) Math.round(Math.sqrt(distanceToSqr(t)) * 1.1), 12, 30);
                    Vec3 aimAt = groundAt(l, predict(t, flight));
                    if (i == 2 && phase() >= 2) { // third shot covers the opposite side of the lead
                        // The lead is the horizontal offset from the target to its predicted
                        // landing spot; from phase 2 the third shot aims at the mirrored side.
                        Vec3 lead = aimAt.subtract(t.position()).horizontal();
                        // Under 1.5 blocks of lead (2.25 = 1.5²) the target is nearly still, so a
                        // 1.5-block offset perpendicular to the boss–target line, on a random
                        // side, is used instead.
                        if (lead.lengthSqr() < 2.25) {
                            Vec3 away = flat(t.position().subtract(position()));
                            lead = new Vec3(-away.z, 0, away.x).scale(getRandom().nextBoolean() ? 1.5 : -1.5);
                        }
                        aimAt = groundAt(l, t.position().subtract(lead));
                    }
                    lob(l, hand, aimAt, flight);
                }));

        // Fanned fissures that erupt outward step by step.
        out.add(BossAction.of("rending_fissure", 2.0, 0.9)
                .range(4, 24).cooldown(150).weight(9).tags("ranged aoe")
                .lockFacing().telegraph(0, 0.9)
                .utility((b, t, c) -> c.targetAirborne || c.heightDiff > 3 ? 0.2f : 1.0f)
                .start((b, l, t, i) -> {
                    aim(t, 18);
                    int ph = phase();
                    // Ray fan by phase: one ray in phase 0, three at 0 and ±22° in phases 1–2, and
                    // five at 18° spacing in phase 3.
                    float[] offs = ph >= 3 ? new float[] {-36, -18, 0, 18, 36}
                            : ph >= 1 ? new float[] {-22, 0, 22}
                            : new float[] {0};
                    fissureFrom = groundAt(l, local(1.5, 0, 0));
                    fissureDirs = new Vec3[offs.length];
                    for (int k = 0; k < offs.length; k++) {
                        fissureDirs[k] = Vec3.directionFromRotation(0, getYRot() + offs[k]);
                        Vfx.telegraphLine(l, fissureFrom, fissureDirs[k], 22, 2.4, 18, pal());
                    }
                    // One hit per entity across all rays of a cast.
                    hitIds.clear();
                })
                .tick((b, l, t, tick) -> {
                    // Ticks 19 to 32 give steps k = 1 to 14, each 1.5 blocks further along every
                    // ray, reaching 21 blocks.
                    if (tick < 19 || tick > 32) return;
                    int k = tick - 18;
                    DamageSource src = damageSources().mobAttack(this);
                    for (Vec3 dir : fissureDirs) {
                        Vec3 p = groundAt(l, fissureFrom.add(dir.scale(1.5 * k)));
                        Vfx.impact(l, p, pal(), 0.5);
                        if (k % 2 == 0) Vfx.pillar(l, p, pal(), 3.5, 0.8);
                        for (LivingEntity e : BossFx.victims(l, this, p, 1.4)) {
                            // hitIds.add returns false for an entity already struck; a failed
                            // damage call also skips the launch and the burn.
                            if (!hitIds.add(e.getId()) || !e.hurtServer(l, src, dmg(26))) continue;
                            e.push(0, 0.8, 0); e.syncVelocity = true;
                            e.igniteForSeconds(4);
                        }
                    }
                    // On the last step, from phase 1, each ray leaves a 22-block seam hazard 0.8
                    // wide for 100 ticks.
                    if (tick == 32 && phase() >= 1)
                        for (Vec3 dir : fissureDirs)
                            addHazard(l, SEAM, fissureFrom, groundAt(l, fissureFrom.add(dir.scale(22))), 0.8, 100);
                })
                .hit((b, l, t, i) -> {
                    Vec3 foot = local(0.4, 0, -0.55);
                    Vfx.heavyImpact(l, foot, pal(), 1.0);
                    Vfx.groundCrack(l, foot, 2.5, pal());
                }));

        // Breath cone that slowly tracks the target.
        out.add(BossAction.of("furnace_breath", 2.8, 0.9, 1.2, 1.5, 1.8, 2.1)
                .range(2, 12).cooldown(160).weight(9).tags("ranged aoe")
                .lockFacing().telegraph(0, 0.9)
                .utility((b, t, c) -> c.targetBlocking ? 1.3f : 1.0f)
                .start((b, l, t, i) -> {
                    // A lead of 0 faces the target's current position; the breath then tracks on
                    // its own.
                    aim(t, 0);
                    Vfx.telegraphCone(l, position(), getYRot(), 35, 12, 18, pal());
                    Vfx.chargeUp(l, mouth(), pal(), 16);
                })
                .tick((b, l, t, tick) -> {
                    // The breath runs from tick 16 to tick 46.
                    if (tick < 16 || tick > 46) return;
                    // Turns at most 2.5° per tick toward the target, so moving sideways can outrun
                    // the cone.
                    if (t != null) turnTo(Mth.approachDegrees(getYRot(), yawTo(t.position()), 2.5f));
                    Vec3 mouth = mouth();
                    // A pitch of 20 tilts the breath downward from the mouth, following
                    // Minecraft's pitch convention.
                    Vec3 dir = Vec3.directionFromRotation(20, getYRot());
                    Vfx.streaks(l, mouth, dir, pal(), 4);
                    if (tick % 2 == 0) {
                        for (int k = 1; k <= 3; k++)
                            Vfx.embers(l, mouth.add(dir.scale(3 * k)), pal().core(), 3, 0.3 * k);
                        Vfx.smoke(l, mouth.add(dir.scale(11)), pal().smoke(), 3, 1.2, 1.4);
                    }
                    // From phase 2, every 6 ticks leaves a small burn patch on the ground 8 blocks
                    // ahead along the breath's flat heading.
                    if (phase() >= 2 && tick % 6 == 0) {
                        Vec3 p = groundAt(l, position().add(flat(dir).scale(8)));
                        addHazard(l, BURN, p, p, 1.5, 60);
                    }
                })
                .hit((b, l, t, i) -> {
                    // Each hit applies indirect magic damage and a 5-second burn to everything in
                    // a 12-block cone.
                    DamageSource magic = damageSources().indirectMagic(this, this);
                    BossFx.cone(l, this, 12, 30, e -> {
                        e.hurtServer(l, magic, dmg(9));
                        e.igniteForSeconds(5);
                    });
                }));

        // Punishes players eating, drinking, or drawing a bow, crossbow, spear or trident.
        out.add(BossAction.of("searing_lance", 1.2, 0.55)
                .range(5, 32).cooldown(100).weight(5).tags("ranged punish")
                .lockFacing().telegraph(0, 0.55)
                .utility((b, t, c) -> punishTarget() != null ? 1.2f : 0.35f)
                .start((b, l, t, i) -> {
                    // Prefers a player caught using a punishable item over the current target.
                    // With neither, both ends collapse onto the boss and the hit returns early.
                    ServerPlayer punish = punishTarget();
                    LivingEntity v = punish != null ? punish : t;
                    if (v == null) { lanceFrom = position(); lanceTo = position(); return; }
                    // Aims at 60% of the victim's height, at its position predicted 11 ticks
                    // ahead.
                    lanceTo = predict(v, 11).add(0, v.getBbHeight() * 0.6, 0);
                    faceAt(lanceTo);
                    lanceFrom = local(2.3, 4.6, -0.2);
                    Vec3 d = lanceTo.subtract(lanceFrom);
                    // The telegraph runs along the ground under the lance, 2 blocks past the aim
                    // point horizontally.
                    Vfx.telegraphLine(l, groundAt(l, lanceFrom), flat(d),
                            d.horizontalDistance() + 2, 1.2, 11, pal());
                    Vfx.chargeUp(l, core(), pal(), 11);
                })
                .hit((b, l, t, i) -> {
                    Vec3 d = lanceTo.subtract(lanceFrom);
                    // A zero-length lance does nothing.
                    if (d.lengthSqr() < 1e-4) return;
                    Vec3 dir = d.normalize();
                    // The beam extends 4 blocks past the aim point and stops at the first block
                    // collider; fluids do not stop it.
                    Vec3 end = l.clip(new ClipContext(lanceFrom, lanceFrom.add(dir.scale(d.length() + 4)),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getLocation();
                    Vfx.beam(l, lanceFrom, end, pal(), 0.55, 8);
                    Vfx.impact(l, end, pal(), 0.8);
                    DamageSource magic = damageSources().indirectMagic(this, this);
                    // The query sphere sits at the beam's midpoint with a radius of half its
                    // length plus 2, so it covers the whole segment. crosses then keeps only
                    // entities whose box, padded by 0.4, the segment enters.
                    double reach = lanceFrom.distanceTo(end) * 0.5 + 2;
                    for (LivingEntity e : BossFx.victims(l, this, lanceFrom.lerp(end, 0.5), reach)) {
                        if (!crosses(e, lanceFrom, end, 0.4)) continue;
                        // The use state is read before the damage, so the interrupt reflects what
                        // the entity was doing when struck. Interrupted players are marked for 100
                        // ticks.
                        boolean using = e.isUsingItem();
                        if (!e.hurtServer(l, magic, dmg(20))) continue;
                        if (using) {
                            e.stopUsingItem();
                            if (e instanceof ServerPlayer p) markTarget(p, 100);
                        }
                        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), this);
                        e.igniteForSeconds(4);
                    }
                }));

        // Homing anti-air bolts that knock gliding players out of the sky.
        out.add(BossAction.of("pyroclast_flak", 1.6, 0.6, 0.8, 1.0, 1.2)
                .range(0, 40).cooldown(120).weight(4).tags("ranged anti_air")
                .telegraph(0, 0.6)
                .utility((b, t, c) -> c.targetFlying || c.targetAirborne ? 1.0f : 0.1f)
                .start((b, l, t, i) -> Vfx.chargeUp(l, local(0, 5.5, 0), pal(), 12))
                .hit((b, l, t, i) -> {
                    if (t == null) return;
                    Vec3 hand = local(1.0, 5.3, i % 2 == 0 ? 1.25 : -1.25);
                    Vec3 aimAt = predict(t, 12).add(0, t.getBbHeight() * 0.5, 0);
                    Vec3 d = aimAt.subtract(hand);
                    // Falls back to straight up when the aim point coincides with the hand, to
                    // avoid normalizing a zero vector.
                    Vec3 dir = d.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : d.normalize();
                    BossBolt bolt = BossBolt.shoot(l, this, BossBolt.Style.METEOR, hand,
                                    dir.scale(1.3), dmg(12))
                            .homing(t, 0.12).aoe(2.5).life(60);
                    // Tracked as flak with radius 2.5, so tickShots can pull gliding players down
                    // near it and burn around it when it ends.
                    shots.add(new Shot(bolt, true, 2.5));
                    Vfx.flare(l, hand, pal().core(), 1.2, 5);
                    Vfx.streaks(l, hand, dir, pal(), 5);
                }));
    }

    private void area(List<BossAction> out) {
        out.add(BossAction.of("hellfire_ring", 2.6, 1.3)
                .range(0, 14).cooldown(240).weight(8).phase(1).tags("aoe")
                .superArmor().anyTarget().telegraph(0, 1.3)
                .utility((b, t, c) -> c.surroundCount >= 2 ? 1.5f : 1.0f)
                .start((b, l, t, i) -> {
                    Vfx.telegraphCircle(l, position(), 16, 26, pal());
                    Vfx.runeCircle(l, position(), 4, pal(), 26, 0.08f, Vfx.Rune.SOLAR);
                })
                .tick((b, l, t, tick) -> {
                    // Sweeping arcs on odd ticks 5 to 21, each turned 22° per tick.
                    if (tick >= 5 && tick <= 21 && tick % 2 == 1)
                        Vfx.slashArc(l, local(0, 2.5, 0), getYRot() + tick * 22,
                                0, 3.5, pal(), 90);
                })
                .hit((b, l, t, i) -> {
                    Vec3 c = position();
                    Vfx.nova(l, c, pal(), 5);
                    Vfx.heavyImpact(l, c, pal(), 1.0);
                    BossFx.wave(l, this, c, 16, 13, 30, ParticleTypes.FLAME, 1.2, true);
                    // Phase 2 repeats the wave 12 ticks later. Phase 3 adds a third wave at 24
                    // ticks, with its circle re-drawn at 12 so each wave gets 12 ticks of warning.
                    if (phase() >= 2) {
                        Vfx.telegraphCircle(l, c, 16, 12, pal());
                        schedule(12, () -> BossFx.wave(l, this, c, 16, 13, 28, ParticleTypes.FLAME, 1.2, true));
                    }
                    if (phase() >= 3) {
                        schedule(12, () -> Vfx.telegraphCircle(l, c, 16, 12, pal()));
                        schedule(24, () -> BossFx.wave(l, this, c, 16, 13, 26, ParticleTypes.FLAME, 1.2, true));
                    }
                }));

        // Defensive ward that burns nearby attackers while it holds.
        out.add(BossAction.of("obsidian_carapace", 2.0, 1.0)
                .range(0, 40).cooldown(600).weight(5).anyTarget()
                .tags("defensive").when((b, t) -> !b.warded())
                .utility((b, t, c) -> c.recentDamage > 0.04f ? 1.5f : 0.6f)
                .start((b, l, t, i) -> {
                    Vfx.gather(l, local(0.7, 3.6, 0), pal(), 4, 20);
                    Vfx.runeCircle(l, position(), 3.5, pal(), 20, -0.05f, Vfx.Rune.SOLAR);
                })
                .hit((b, l, t, i) -> {
                    // A ward worth 12% of max health for 200 ticks. carapaceTicks mirrors the
                    // duration, so thorns apply only while both the ward and the window last.
                    shield(getMaxHealth() * 0.12f, 200);
                    carapaceTicks = 200;
                    Vfx.shieldBubble(l, position().add(0, 2.5, 0), 3.4, OBSIDIAN, 200);
                    BossFx.knockback(l, this, position(), 4.5, 1.4);
                    Vfx.auraRing(l, position(), pal(), 3.5);
                    Vfx.shards(l, local(0.6, 3.6, 0), CRUST, 20, 0.3);
                }));

        out.add(BossAction.of("forge_call", 2.4, 1.2)
                .range(0, 40).cooldown(700).weight(5).phase(1).anyTarget()
                .tags("summon").when((b, t) -> b.level() instanceof ServerLevel sl && minionCount(sl) < 5)
                .start((b, l, t, i) -> Vfx.chargeUp(l, local(0.8, 3.8, 0), pal(), 24))
                .hit((b, l, t, i) -> {
                    BossFx.knockback(l, this, position(), 5.0, 1.3);
                    Vfx.nova(l, position(), pal(), 6);
                    // Phase n asks for 1 + n imps and n − 1 brutes (none before phase 2);
                    // summonAdds trims the request to the room left under MAX_MINIONS.
                    summonAdds(l, 1 + phase(), Math.max(0, phase() - 1));
                }));
    }

    /** Brand moves, available from phase 2. */
    private void brand(List<BossAction> out) {
        out.add(BossAction.of("brand_cleave", 2.0, 0.75, 1.35)
                .range(0, 7.5).cooldown(110).weight(13).phase(2)
                .tags("melee").lockFacing().telegraph(0, 1.35)
                .advance(0.45, 0.72, 0.20).advance(1.1, 1.3, 0.14)
                .combo("brand_execution", 0.35f)
                .start((b, l, t, i) -> {
                    // Uses a 15-tick lead for the first swing.
                    aim(t, 15);
                    Vec3 core = core();
                    Vfx.flare(l, core, pal().core(), 2.0, 6);
                    Vfx.sparks(l, core, pal().glow(), 12, 0.3, 0.16);
                    Vfx.telegraphCone(l, local(1.2, 0, 0), getYRot(), 85, 7.5, 15, pal());
                })
                .tick((b, l, t, tick) -> {
                    if (tick == 32) {
                        Vec3 hand = local(1.15, 4.0, -2.6);
                        Vfx.sparks(l, hand, pal().glow(), 10, 0.25, 0.15);
                        Vfx.embers(l, hand, pal().core(), 8, 0.8);
                    }
                })
                .hit((b, l, t, i) -> {
                    // The first hit cleaves, then turns up to 40° toward where the target will be
                    // 12 ticks later and re-telegraphs the second swing from the new facing.
                    if (i == 0) {
                        BossFx.strike(l, this, 7.5, 85, 26, 1.4);
                        BossFx.cone(l, this, 7.5, 85, e -> e.igniteForSeconds(4));
                        Vfx.slashArc(l, local(0, 3.2, 0), getYRot(), 0, 0, 7.5, pal(), -200);
                        if (t != null) turnTo(Mth.approachDegrees(getYRot(), yawTo(predict(t, 12)), 40));
                        Vfx.telegraphCone(l, local(0.7, 0, 0), getYRot(), 85, 7.5, 12, pal());
                    } else {
                        BossFx.strike(l, this, 7.5, 85, 24, 1.6);
                        BossFx.cone(l, this, 7.5, 85, e -> e.igniteForSeconds(4));
                        Vfx.slashArc(l, local(0, 3.0, 0), getYRot(), -10, -35, 7.5, pal(), 200);
                    }
                }));

        out.add(BossAction.of("brand_execution", 2.4, 1.1)
                .range(0, 16).cooldown(180).weight(9).phase(2)
                .tags("melee aoe").superArmor().lockFacing().telegraph(0, 1.1)
                .utility((b, t, c) -> c.targetBlocking ? 1.3f : 1.0f)
                .start((b, l, t, i) -> {
                    aim(t, 22);
                    execFrom = position();
                    execDir = ahead();
                    Vfx.telegraphLine(l, execFrom, execDir, 18, 3.0, 22, pal());
                    Vfx.chargeUp(l, local(0.2, 7.0, 0), pal(), 22);
                })
                .hit((b, l, t, i) -> {
                    // The slam lands 5 blocks ahead of the captured start point, not the current
                    // position.
                    Vec3 at = groundAt(l, execFrom.add(execDir.scale(5)));
                    List<LivingEntity> slammed = BossFx.victims(l, this, at, 3.0);
                    BossFx.slam(l, this, at, 3.0, 42, 1.4);
                    Vec3 a = execFrom.add(execDir.scale(2)), z = execFrom.add(execDir.scale(18));
                    DamageSource src = damageSources().mobAttack(this);
                    // Line damage covers 2 to 18 blocks ahead. A 10-block sphere centred 10 blocks
                    // out contains that segment, and entities must be within 1.5 blocks of it
                    // horizontally (2.25 = 1.5²) and within 3 vertically. Anyone already slammed
                    // is skipped, so no one takes both.
                    for (LivingEntity e : BossFx.victims(l, this, execFrom.add(execDir.scale(10)), 10)) {
                        if (slammed.contains(e)
                                || Math.abs(e.getY() - execFrom.y) > 3.0
                                || segDistSqr(e.getX(), e.getZ(), a, z) > 2.25) continue;
                        if (!e.hurtServer(l, src, dmg(34))) continue;
                        e.push(0, 1.0, 0); e.syncVelocity = true;
                        e.igniteForSeconds(5);
                    }
                    Vfx.heavyImpact(l, at, pal(), 1.5);
                    Vfx.groundCrack(l, at, 3.5, pal());
                    // Eight pillars at 4, 6, … 18 blocks, scheduled one tick apart so they run
                    // outward along the line.
                    for (int k = 0; k < 8; k++) {
                        Vec3 p = groundAt(l, execFrom.add(execDir.scale(4 + 2 * k)));
                        schedule(k, () -> Vfx.pillar(l, p, pal(), 5.0, 1.0));
                    }
                    // From phase 3 the line leaves a seam hazard from 2 to 18 blocks.
                    if (phase() >= 3) addHazard(l, SEAM, groundAt(l, a), groundAt(l, z), 0.8, 120);
                }));
    }

    private void ultimates(List<BossAction> out) {
        out.add(BossAction.of("cataclysm", 6.0, 1.0, 2.0, 2.5, 3.0, 3.5, 4.6)
                .range(0, 32).cooldown(900).weight(6).phase(2).anyTarget()
                .tags("ultimate aoe ranged").superArmor().lockFacing()
                .telegraph(0, 4.6)
                .utility((b, t, c) -> c.engagedPlayers >= 2 ? 1.3f : 1.0f)
                .start((b, l, t, i) -> {
                    // The take-off point, kept until hit 0 re-reads the position; clearing landAt
                    // keeps an earlier cast's landing point out of this one.
                    groundPt = position();
                    landAt = null;
                    Vfx.chargeUp(l, core(), WHITE_HOT, 20);
                    Vfx.runeCircle(l, position(), 6, pal(), 120, 0.05f, Vfx.Rune.SOLAR);
                    Vfx.telegraphCircle(l, position(), 6, 20, pal());
                })
                .tick((b, l, t, tick) -> {
                    // Ticks 21 to 83 advance the rise arc. Once s reaches 1, tickArc keeps
                    // steering toward arcTo, so the boss holds at the top.
                    if (tick >= 21 && tick <= 83) {
                        tickArc();
                        if (tick % 4 == 0) {
                            Vfx.embers(l, position().add(0, 2.5, 0), pal().core(), 6, 1.4);
                            Vfx.trail(l, position().add(0, 2.5, 0), pal(), 1.6);
                        }
                    } else if (tick == 84) { // dive
                        Vec3 to = landAt != null ? landAt : groundPt;
                        faceAt(to);
                        startArc(to, 8, 0);
                    } else if (tick >= 85 && tick <= 91) {
                        tickArc();
                        Vfx.trail(l, position().add(0, 2.5, 0), pal(), 1.8);
                    }
                })
                .hit((b, l, t, i) -> {
                    switch (i) {
                        case 0: {
                            Vec3 c = position();
                            BossFx.slam(l, this, c, 6, 20, 2.0);
                            Vfx.heavyImpact(l, c, pal(), 1.2);
                            groundPt = c;
                            int up = 0;
                            // Finds the highest clear offset up to 12 blocks, stopping at the
                            // first blocked one, so the rise never passes through a ceiling. With
                            // a ceiling 5 blocks up, the rise stops short of it.
                            for (int dy = 1; dy <= 12; dy++)
                                if (l.noCollision(this, getBoundingBox().move(0, dy, 0))) up = dy;
                                else break;
                            // A 16-tick straight rise (apex 0) to the clear height.
                            startArc(c.add(0, up, 0), 16, 0);
                            break;
                        }
                        case 5: {
                            // Hit 5 is the landing: it snaps to arcTo when the box fits, then
                            // slams at landAt.
                            endArc(l, true);
                            Vec3 at = landAt != null ? landAt : position();
                            BossFx.slam(l, this, at, 9.0, 58f, 2.6);
                            Vfx.heavyImpact(l, at, pal(), 2.5);
                            Vfx.impactFrame(l, at, 24, pal().core(), 0.8f);
                            Vfx.groundCrack(l, at, 8.0, pal());
                            Vfx.nova(l, at, pal(), 9);
                            addHazard(l, POOL, at, at, 4.0, 160);
                            break;
                        }
                        // Hits 1 to 4 drop a meteor on each engaged player's position predicted 20
                        // ticks ahead, plus 2 extra (3 in phase 3) at random points around
                        // groundPt.
                        default: { // meteors from the sky
                            for (ServerPlayer p : engaged())
                                meteor(l, groundAt(l, predict(p, 20)), 20, 26f, 3.5, true);
                            int extra = phase() >= 3 ? 3 : 2;
                            for (int k = 0; k < extra; k++)
                                meteor(l, BossFx.around(l, this, groundPt, 2.0, 14.0), 20, 26f, 3.5, true);
                            Vfx.flare(l, core(), pal().core(), 3.0, 6);
                            // Hit 4 fixes the landing point: the target's spot 22 ticks ahead,
                            // pulled in to 20 blocks from groundPt, or groundPt itself if that
                            // ground is not safe.
                            if (i == 4) {
                                Vec3 to = t != null ? groundAt(l, predict(t, 22)) : groundPt;
                                Vec3 d = to.subtract(groundPt);
                                if (d.horizontalDistance() > 20)
                                    to = groundAt(l, groundPt.add(flat(d).scale(20)));
                                if (!BossFx.safeGround(l, to, 4)) to = groundPt;
                                landAt = to;
                                Vfx.telegraphCircle(l, to, 9.0, 22, pal());
                            }
                        }
                    }
                })
                .end((b, l, t, i) -> {
                    if (i == -2) endArc(l, false);
                }));

        // Phase 3: pulls everyone in, then detonates.
        out.add(BossAction.of("heart_of_the_volcano", 4.5, 3.4)
                .range(0, 18).cooldown(800).weight(8).phase(3)
                .anyTarget().tags("ultimate aoe").superArmor().lockFacing()
                .telegraph(0, 3.4)
                .start((b, l, t, i) -> {
                    Vfx.telegraphCircle(l, position(), 16, 68, pal());
                    Vfx.chargeUp(l, core(), WHITE_HOT, 68);
                })
                .tick((b, l, t, tick) -> {
                    if (tick == 12) Vfx.vortex(l, position(), 16, 9.0, pal(), 50);
                    // Pulls every second tick from 12 to 60, 25 pulls in all.
                    if (tick >= 12 && tick <= 60 && tick % 2 == 0)
                        BossFx.pull(l, this, position(), 20.0, 0.09);
                    if (tick == 60) Vfx.flash(l, position(), 32, 0xFFF4D0, 0.3f);
                })
                .hit((b, l, t, i) -> {
                    Vec3 c = position();
                    // Victims are gathered before the 16-block slam, so the 8-second burn reaches
                    // those it throws.
                    List<LivingEntity> burnt = BossFx.victims(l, this, c, 16);
                    BossFx.slam(l, this, c, 16, 64, 2.6);
                    for (LivingEntity e : burnt) e.igniteForSeconds(8);
                    Vfx.nova(l, c, WHITE_HOT, 16);
                    Vfx.heavyImpact(l, c, pal(), 3.0);
                    Vfx.impactFrame(l, c, 32, 0xFFF4D0, 1.0f);
                    Vfx.pillar(l, c, pal(), 24.0, 3.0);
                    // Eight pools on a ring of radius 8, one every 45°.
                    for (int k = 0; k < 8; k++) {
                        double a = k * Math.PI / 4;
                        Vec3 p = groundAt(l, c.add(Math.cos(a) * 8.0, 0, Math.sin(a) * 8.0));
                        addHazard(l, POOL, p, p, 2.5, 100);
                    }
                }));

        // Desperation move, never picked on its own; breaking its shell cancels the final blast.
        out.add(BossAction.of("final_eruption", 7.0, 2.0, 3.5, 5.0, 6.0)
                .range(0, 64).cooldown(12000).weight(0).phase(3)
                .anyTarget().tags("ultimate aoe").superArmor().lockFacing()
                .telegraph(0, 6.0)
                .start((b, l, t, i) -> {
                    // Clears any pending daze and raises a breakable shell worth 6% of max health
                    // for 140 ticks; finalShell records that the shell belongs to this move.
                    dazeTicks = 0;
                    finalShell = true;
                    shield(getMaxHealth() * 0.06f, 140);
                    buff(140, 0.6f, 1.0f);
                    Vfx.telegraphCircle(l, position(), 22, 120, WHITE_HOT);
                    Vfx.runeCircle(l, position(), 8, pal(), 140, 0.1f, Vfx.Rune.SOLAR);
                    Vfx.telegraphCircle(l, position(), 8.0, 40, pal());
                })
                .tick((b, l, t, tick) -> {
                    // Gathers every 8 ticks, from tick 4 up to tick 116.
                    if (tick < 120 && tick % 8 == 4)
                        Vfx.gather(l, core(), pal(), 5.0, 12);
                })
                .hit((b, l, t, i) -> {
                    Vec3 c = position();
                    // Hits 0 to 2 are widening rings of radius 8, 10 and 12 with base damage 20,
                    // 24 and 28 (20 + 4i). The first two also telegraph the next ring 2 blocks
                    // wider.
                    if (i < 3) {
                        double r = 8 + 2.0 * i;
                        BossFx.slam(l, this, c, r, 20 + 4f * i, 1.6);
                        Vfx.nova(l, c, pal(), r);
                        if (i < 2) Vfx.telegraphCircle(l, c, r + 2, 30, pal());
                    } else if (finalShell) {
                        List<LivingEntity> burnt = BossFx.victims(l, this, c, 22);
                        BossFx.slam(l, this, c, 22, 70, 3.0);
                        for (LivingEntity e : burnt) e.igniteForSeconds(10);
                        Vfx.impactFrame(l, c, 48, 0xFFFFFF, 1.0f);
                        Vfx.nova(l, c, WHITE_HOT, 22);
                        Vfx.heavyImpact(l, c, pal(), 3.0);
                        Vfx.pillar(l, c, pal(), 30.0, 4.0);
                        // Ten pools, each radius 3.0 for 200 ticks, scattered around the centre.
                        for (int k = 0; k < 10; k++) {
                            Vec3 p = BossFx.around(l, this, c, 3.0, 16.0);
                            addHazard(l, POOL, p, p, 3.0, 200);
                        }
                    }
                })
                .end((b, l, t, i) -> finalShell = false));
    }

    // ==================================================================
    // Geometry & targeting helpers
    // ==================================================================

    private Vec3 local(double fwd, double up, double left) {
        // Converts body-relative offsets to world coordinates: fwd along the facing yaw, left
        // along yaw − 90, and up added straight. At yaw 0 the body faces +Z and left is +X, so
        // local(2, 1, 0.5) is 2 blocks +Z, 1 up and 0.5 +X.
        Vec3 f = Vec3.directionFromRotation(0, getYRot());
        Vec3 l = Vec3.directionFromRotation(0, getYRot() - 90);
        return position().add(f.x * fwd + l.x * left, up, f.z * fwd + l.z * left);
    }

    private Vec3 ahead() { return Vec3.directionFromRotation(0, getYRot()); }
    private Vec3 core() { return local(1.0, 3.3, 0); }
    private Vec3 mouth() { return local(1.8, 3.2, 0); }

    private static Vec3 groundAt(ServerLevel l, Vec3 p) {
        // Probes from 2 blocks above the point; when BossFx.ground returns null, the point is
        // returned unchanged.
        Vec3 g = BossFx.ground(l, p.x, p.y + 2.0, p.z);
        return g != null ? g : p;
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0, v.z);
        // Returns a horizontal unit vector. A zero or vertical input yields +Z instead of dividing
        // by zero.
        return h.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : h.normalize();
    }

    private Vec3 jitter(ServerLevel l, Vec3 at, double r) {
        // Applies a uniform offset inside a 2r-wide square, then grounds the result again.
        return groundAt(l, at.add((getRandom().nextDouble() * 2 - 1) * r, 0,
                (getRandom().nextDouble() * 2 - 1) * r));
    }

    private Vec3 slamPoint(ServerLevel l, double fwd) {
        return slamAt != null ? slamAt : groundAt(l, local(fwd, 0, 0));
    }

    private float yawTo(Vec3 p) {
        // Minecraft yaw: the atan2 of dz and dx in degrees, minus 90. A point straight +Z gives 0
        // and a point straight +X gives -90.
        return (float) (Mth.atan2(p.z - getZ(), p.x - getX()) * 180.0 / Mth.PI) - 90f;
    }

    private void turnTo(float yaw) {
        // Sets body and head yaw as well, so all three stay aligned while facing is locked.
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    private void faceAt(Vec3 p) {
        double dx = p.x - getX(), dz = p.z - getZ();
        // Ignores points within 0.1 blocks horizontally, where the angle would be meaningless.
        if (dx * dx + dz * dz > 1e-4) turnTo(yawTo(p));
    }

    private void aim(@Nullable LivingEntity t, double lead) {
        // lead is the number of ticks passed to predict; a null target leaves the facing alone.
        if (t != null) faceAt(predict(t, lead));
    }

    private @Nullable ServerPlayer randomEngaged() {
        List<ServerPlayer> list = engaged();
        // Uniform pick among engaged players, or null when there are none.
        return list.isEmpty() ? null : list.get(getRandom().nextInt(list.size()));
    }

    private @Nullable ServerPlayer punishTarget() {
        ServerPlayer best = null;
        // Starts at 32², so only players within 32 blocks count. Picks the nearest one in line of
        // sight that is eating, drinking or drawing one of the listed weapons.
        double bestD = 32 * 32;
        for (ServerPlayer p : engaged()) {
            if (!p.isUsingItem()) continue;
            ItemUseAnimation u = p.getUseItem().getUseAnimation();
            if (u != ItemUseAnimation.EAT && u != ItemUseAnimation.DRINK
                    && u != ItemUseAnimation.BOW && u != ItemUseAnimation.CROSSBOW
                    && u != ItemUseAnimation.SPEAR && u != ItemUseAnimation.TRIDENT) continue;
            double d = p.distanceToSqr(this);
            if (d < bestD && hasLineOfSight(p)) { best = p; bestD = d; }
        }
        return best;
    }

    private int minionCount(ServerLevel l) {
        // Recounts at most once per 20 ticks. A stamp ahead of tickCount, or the -100 sentinel,
        // forces a fresh count.
        if (tickCount - minionTick >= 20 || minionTick > tickCount) {
            minionTick = tickCount;
            // Counts every living RealmMob within 32 blocks of the bounding box, whoever summoned
            // it.
            minionCache = l.getEntitiesOfClass(RealmMob.class, getBoundingBox().inflate(32),
                    LivingEntity::isAlive).size();
        }
        return minionCache;
    }

    private void summonAdds(ServerLevel l, int imps, int brutes) {
        // Forces a fresh count before measuring the room.
        minionTick = -100;
        int room = Math.max(0, MAX_MINIONS - minionCount(l));
        // Brutes take room first and imps get the rest. With 3 live minions the room is 3, so a
        // request for 4 imps and 2 brutes yields 2 brutes and 1 imp.
        int b = Math.min(brutes, room);
        int n = Math.min(imps, room - b);
        if (b > 0) BossFx.summonMinions(l, this, RealmMobs.type("magma_brute"), b, 7.0, null, m -> {});
        if (n > 0) BossFx.summonMinions(l, this, RealmMobs.type("cinder_imp"), n, 9.0, null, m -> {});
        // Invalidates the cache again, so the next check counts the newly summoned minions.
        minionTick = -100;
    }

    /** Disables a blocker's shield for the given number of seconds. */
    private static void breakGuard(ServerLevel l, LivingEntity e, float seconds) {
        ItemStack s = e.getItemBlockingWith();
        // Nothing to break when the entity is not blocking with an item.
        if (s == null) return;
        BlocksAttacks blocks = s.get(DataComponents.BLOCKS_ATTACKS);
        // Only items carrying the blocks-attacks component get disabled through it.
        if (blocks != null) blocks.disable(l, e, seconds, s);
        // Players also get an item cooldown in ticks: 5 seconds becomes 100.
        if (e instanceof Player p) p.getCooldowns().addCooldown(s, Math.round(seconds * 20));
        if (e.isUsingItem()) e.stopUsingItem();
        Vfx.shards(l, e.position().add(0, 1.2, 0), 0xD8D8D8, 12, 0.4);
        Vfx.glint(l, e.position().add(0, 1.4, 0), 0xFFFFFF, 1.2);
    }

    /** Predicted landing spot, capped at 26 blocks; falls back to the target's position on unsafe ground. */
    private Vec3 leapTarget(ServerLevel l, @Nullable LivingEntity t) {
        if (t == null) return position();
        // Predicts 22 ticks ahead, the length of the leap arc.
        Vec3 to = groundAt(l, predict(t, 22));
        Vec3 d = to.subtract(position());
        // Landing points past 26 blocks are pulled back along the flat direction; a target 30
        // blocks away gives a point 26 blocks toward it.
        if (d.horizontalDistance() > 26) to = groundAt(l, position().add(flat(d).scale(26)));
        // Unsafe ground falls back to the target's exact current position.
        if (!BossFx.safeGround(l, to, 4)) to = t.position();
        return to;
    }

    /** When surrounded, surface away from the crowd; otherwise under or next to the target. */
    private Vec3 diveSpot(ServerLevel l, @Nullable LivingEntity t) {
        if (ctx().surroundCount >= 3) {
            Vec3 sum = Vec3.ZERO;
            int n = 0;
            // Averages the engaged players within 8 blocks (64 = 8²); with none, the boss's own
            // position is the centre.
            for (ServerPlayer p : engaged()) if (p.distanceToSqr(this) < 64) { sum = sum.add(p.position()); n++; }
            Vec3 centre = n > 0 ? sum.scale(1.0 / n) : position();
            // Tries up to six random points, accepting one only if it is 9 or more blocks (81 =
            // 9²) from the crowd centre and the boss fits there.
            for (int k = 0; k < 6; k++) {
                Vec3 p = BossFx.around(l, this, centre, 10.0, 14.0);
                if (p.distanceToSqr(centre) >= 81 && fitsAt(l, p)) return p;
            }
        } else if (t != null) {
            // Otherwise tries the ground under the target 22 ticks ahead, then four random points
            // near the target.
            Vec3 p = groundAt(l, predict(t, 22));
            if (fitsAt(l, p)) return p;
            for (int k = 0; k < 4; k++) {
                Vec3 q = BossFx.around(l, this, t.position(), 2.0, 4.5);
                if (fitsAt(l, q)) return q;
            }
        }
        // When nothing fits, the boss surfaces where it dove.
        return position();
    }

    private boolean fitsAt(ServerLevel l, Vec3 p) {
        // The box moved to p must be free of collisions, and the ground there must pass
        // BossFx.safeGround.
        return l.noCollision(this, getBoundingBox().move(p.subtract(position())))
                && BossFx.safeGround(l, p, 3.0);
    }

    /** Hits each target once per charge and shoves it aside. */
    private void chargeContact(ServerLevel l) {
        Vec3 head = local(1.6, 1.5, 0);
        // Perpendicular to the charge heading in the horizontal plane.
        Vec3 side = new Vec3(-chargeDir.z, 0, chargeDir.x);
        DamageSource src = damageSources().mobAttack(this);
        for (LivingEntity e : BossFx.victims(l, this, head, 2.4)) {
            if (!hitIds.add(e.getId()) || !e.hurtServer(l, src, dmg(24))) continue;
            // The sign depends on which side of the charge line the entity stands, so it is shoved
            // outward to that side, with a 0.6 forward part along the charge.
            double s = (e.getX() - getX()) * side.x + (e.getZ() - getZ()) * side.z >= 0 ? 1 : -1;
            e.push(side.x * 1.6 * s + chargeDir.x * 0.6, 0.6,
                    side.z * 1.6 * s + chargeDir.z * 0.6);
            e.syncVelocity = true;
            e.igniteForSeconds(4);
            Vfx.impact(l, e.position().add(0, e.getBbHeight() * 0.5, 0), pal(), 0.8);
        }
    }

    /** Lob a bolt on a parabola that lands near {@code aimAt}. */
    private void lob(ServerLevel l, Vec3 hand, Vec3 aimAt, int ticks) {
        double g = 0.05;
        // Aims 0.3 blocks below the target point.
        Vec3 d = aimAt.add(0, -0.3, 0).subtract(hand);
        // Chooses the launch velocity so that `ticks` steps cover d. Horizontal speed is d/t.
        // Vertically, losing g per step removes g·t(t+1)/2 in total, so that amount is added back.
        // With g 0.05 and t 20 it is 10.5, giving vy 0.525 for level ground.
        Vec3 v0 = new Vec3(d.x / ticks, (d.y + g * ticks * (ticks + 1) / 2.0) / ticks, d.z / ticks);
        BossBolt bolt = BossBolt.shoot(l, this, BossBolt.Style.METEOR, hand, v0, dmg(16))
                .gravity(g).aoe(2.2).life(ticks + 20);
        shots.add(new Shot(bolt, false, 2.2));
        // The landing circle lasts as long as the flight.
        Vfx.telegraphCircle(l, aimAt, 2.2, ticks, pal());
        Vfx.flare(l, hand, pal().core(), 1.3, 5);
        Vfx.sparks(l, hand, pal().glow(), 8, 0.25, 0.15);
    }

    private static boolean crosses(LivingEntity e, Vec3 a, Vec3 b, double pad) {
        AABB box = e.getBoundingBox().inflate(pad);
        // The contains check covers a segment that starts inside the box, which clip's entry test
        // does not report.
        return box.contains(a) || box.clip(a, b).isPresent();
    }

    private static double segDistSqr(double x, double z, Vec3 a, Vec3 b) {
        double vx = b.x - a.x, vz = b.z - a.z;
        double len = vx * vx + vz * vz;
        // Projects the point onto segment a–b, clamps to the ends and returns the squared
        // horizontal distance. For a = (0,0), b = (10,0) and point (5,1): s = 0.5 and the result
        // is 1. A degenerate segment measures to a.
        double s = len < 1e-6 ? 0 : Mth.clamp(((x - a.x) * vx + (z - a.z) * vz) / len, 0, 1);
        double px = a.x + vx * s - x, pz = a.z + vz * s - z;
        return px * px + pz * pz;
    }

    // ==================================================================
    // Server-driven arc
    // ==================================================================

    private void startArc(Vec3 to, int ticks, double apex) {
        arcFrom = position();
        arcTo = to;
        arcTick = 0;
        arcLen = Math.max(1, ticks);
        arcApex = apex;
        arcActive = true;
        // Turns gravity off so the per-tick velocity alone drives the motion, and stops navigation
        // so pathing does not fight the arc.
        setNoGravity(true);
        getNavigation().stop();
    }

    private void tickArc() {
        if (!arcActive) return;
        double s = Math.min(1.0, ++arcTick / (double) arcLen);
        // The height bump apex·4s(1−s) is 0 at both ends and equals apex at s = 0.5. With apex 7
        // and arcLen 22, tick 11 gives s = 0.5 and +7 blocks.
        Vec3 p = arcFrom.lerp(arcTo, s).add(0, arcApex * 4 * s * (1 - s), 0);
        Vec3 v = p.subtract(position());
        // Caps the step at 3 blocks per tick (9 = 3²), so a blocked or late arc catches up
        // gradually.
        if (v.lengthSqr() > 9) v = v.normalize().scale(3.0); // at most 3 blocks per tick
        setDeltaMovement(v);
    }

    private void endArc(ServerLevel l, boolean snap) {
        if (!arcActive) return;
        arcActive = false;
        setNoGravity(false);
        // Snaps onto arcTo only when the box fits there.
        if (snap && l.noCollision(this, getBoundingBox().move(arcTo.subtract(position()))))
            setPos(arcTo.x, arcTo.y, arcTo.z);
        Vec3 v = getDeltaMovement();
        // Keeps 20% of the horizontal speed and only the downward part of the vertical speed, so
        // the landing does not bounce or slide.
        setDeltaMovement(v.x * 0.2, Math.min(0, v.y), v.z * 0.2);
        // The arc ran with gravity off, so the accumulated fall distance is reset to keep the
        // landing from counting as a fall.
        resetFallDistance();
        // If the box ends up inside blocks, lifts it by the first clear offset of up to 4 blocks.
        if (!l.noCollision(this, getBoundingBox()))
            for (int dy = 1; dy <= 4; dy++)
                if (l.noCollision(this, getBoundingBox().move(0, dy, 0))) {
                    setPos(getX(), getY() + dy, getZ());
                    return;
                }
    }

    // ==================================================================
    // Meteors
    // ==================================================================

    private void meteor(ServerLevel l, Vec3 at, int fall, float base, double r, boolean crater) {
        // Requests past the cap are dropped without a telegraph.
        if (meteors.size() >= MAX_METEORS) return;
        Vfx.telegraphCircle(l, at, r, fall, pal());
        // Starts 28 blocks above the impact within ±6 horizontally. The flight is linear, so fall
        // is both the travel time and the arrival tick.
        Vec3 from = at.add((getRandom().nextDouble() - 0.5) * 12.0, 28.0,
                (getRandom().nextDouble() - 0.5) * 12.0);
        meteors.add(new Meteor(from, at, tickCount, fall, base, r, crater));
        BossSounds.play(l, from, "bolt.meteor.launch", 2.0f, 0.8f);
    }

    private void tickMeteors(ServerLevel l) {
        if (meteors.isEmpty()) return;
        List<Meteor> landed = null;
        // With more than 10 meteors falling, trails are drawn only on even ages.
        boolean crowded = meteors.size() > 10;
        Iterator<Meteor> it = meteors.iterator();
        while (it.hasNext()) {
            Meteor m = it.next();
            int age = tickCount - m.spawn();
            // Landed meteors are unlinked here and resolved after the loop, so meteorLands runs
            // outside the iterator.
            if (age >= m.fall()) {
                it.remove();
                if (landed == null) landed = new ArrayList<>();
                landed.add(m);
                continue;
            }
            if (crowded && age % 2 != 0) continue; // when crowded, draw trails every other tick
            // The per-tick velocity for the trail; the drawn position is the lerp at age/fall.
            Vec3 v = m.at().subtract(m.from()).scale(1.0 / m.fall());
            Vfx.meteorTrail(l, m.from().lerp(m.at(), age / (double) m.fall()), v, pal());
        }
        if (landed != null) for (Meteor m : landed) meteorLands(l, m);
    }

    private void meteorLands(ServerLevel l, Meteor m) {
        BossFx.slam(l, this, m.at(), m.r(), m.dmg(), 0.8);
        Vfx.heavyImpact(l, m.at(), pal(), 0.9);
        Vfx.groundCrack(l, m.at(), m.r() * 0.9, pal());
        BossSounds.play(l, m.at(), "bolt.meteor.impact", 2.0f, 0.9f);
        // Cratering meteors leave a burn patch, radius 2.0 for 100 ticks.
        if (m.crater()) addHazard(l, BURN, m.at(), m.at(), 2.0, 100);
    }

    /** Tracks bolts: burns around spent ones, and flak knocks gliding players down. */
    private void tickShots(ServerLevel l) {
        if (shots.isEmpty()) return;
        Iterator<Shot> it = shots.iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            // A removed bolt uses last, the position recorded on a previous tick, as its end
            // point.
            if (s.bolt.isRemoved()) {
                it.remove();
                // Burns within the shot's radius plus 0.8.
                for (LivingEntity e : BossFx.victims(l, this, s.last, s.r + 0.8))
                    e.igniteForSeconds(4);
                // From phase 2, slag (not flak) leaves a burn patch on the ground where it ended.
                if (!s.flak && phase() >= 2) {
                    Vec3 p = groundAt(l, s.last);
                    addHazard(l, BURN, p, p, 1.5, 60);
                }
                continue;
            }
            s.last = s.bolt.position();
            // Flak pulls any gliding engaged player within 3 blocks (9 = 3²) out of flight and
            // pushes them down.
            if (s.flak)
                for (ServerPlayer p : engaged())
                    if (p.isFallFlying() && p.distanceToSqr(s.last) < 9) {
                        p.stopFallFlying();
                        p.push(0, -0.6, 0);
                        p.syncVelocity = true;
                        Vfx.impact(l, p.position().add(0, 0.9, 0), pal(), 0.7);
                    }
        }
    }

    // ==================================================================
    // Hazards
    // ==================================================================

    private void addHazard(ServerLevel l, int kind, Vec3 a, Vec3 b, double r, int ticks) {
        // For footsteps, counts STEP entries and remembers the first one found, which is the
        // oldest because the list is in creation order.
        if (kind == STEP) {
            int steps = 0, oldest = -1;
            for (int k = 0; k < hazards.size(); k++)
                if (hazards.get(k).kind() == STEP) { steps++; if (oldest < 0) oldest = k; }
            if (steps >= MAX_STEPS && oldest >= 0) hazards.remove(oldest); // oldest step only
        }
        if (hazards.size() >= MAX_HAZARDS) hazards.remove(0);
        Hazard h = new Hazard(kind, a, b, r, tickCount, tickCount + ticks);
        hazards.add(h);
        // Draws the crack as soon as the hazard exists; tickHazards redraws it every 60 ticks.
        crack(l, h);
    }

    private void crack(ServerLevel l, Hazard h) {
        if (h.kind() == SEAM) {
            double len = h.a().distanceTo(h.b());
            // Seams get a crack for each 3.5 blocks, placed at segment midpoints. A 22-block seam
            // gives ceil(6.29) = 7 cracks at (k + 0.5)/7.
            int n = Math.max(1, (int) Math.ceil(len / 3.5));
            for (int k = 0; k < n; k++)
                Vfx.groundCrack(l, groundAt(l, h.a().lerp(h.b(), (k + 0.5) / n)), 1.8, pal());
        } else {
            Vfx.groundCrack(l, h.a(), h.r(), pal());
        }
    }

    private void tickHazards(ServerLevel l) {
        if (hazards.isEmpty()) return;
        int now = tickCount;
        // Expired hazards go before drawing and damage, so a hazard never acts on its last tick.
        hazards.removeIf(h -> h.until() <= now);
        Vfx.Palette pal = pal();
        // The damage source is built only on every 10th tick, and null skips the damage pass, so a
        // hazard deals dmg(2) and sets burning at most twice per 20 ticks.
        DamageSource magic = now % 10 == 0 ? damageSources().indirectMagic(this, this) : null;
        for (Hazard h : hazards) {
            int age = now - h.born();
            // age > 0 skips the creation tick, which addHazard already cracked.
            if (age > 0 && age % 60 == 0) crack(l, h); // refresh the crack visuals
            // Ambient visuals run once per 20 ticks of age, offset by 10.
            if (age % 20 == 10) {
                switch (h.kind()) {
                    case POOL -> Vfx.aura(l, h.a(), pal, h.r());
                    case SEAM -> {
                        for (int k = 0; k < 2; k++)
                            Vfx.embers(l, h.a().lerp(h.b(), getRandom().nextDouble())
                                    .add(0, 0.2, 0), pal.glow(), 3, 0.5);
                    }
                    default -> Vfx.embers(l, h.a().add(0, 0.2, 0), pal.glow(), 2, h.r() * 0.6);
                }
            }
            if (magic == null) continue;
            // Only engaged players take hazard damage; other mobs walk through unharmed.
            for (ServerPlayer p : engaged()) {
                if (!inside(h, p)) continue;
                p.hurtServer(l, magic, dmg(2));
                p.igniteForSeconds(3);
                if (h.kind() == POOL)
                    p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0), this);
            }
        }
    }

    private static boolean inside(Hazard h, LivingEntity e) {
        if (h.kind() == SEAM) {
            double vx = h.b().x - h.a().x, vz = h.b().z - h.a().z;
            double len = vx * vx + vz * vz;
            double s = len < 1e-6 ? 0 : Mth.clamp(
                    ((e.getX() - h.a().x) * vx + (e.getZ() - h.a().z) * vz) / len, 0, 1);
            // Compares against the seam's height interpolated at the closest point, so seams on
            // sloped ground still work.
            double dy = e.getY() - (h.a().y + (h.b().y - h.a().y) * s);
            // Counts an entity standing from 1 block below to 1.6 blocks above the hazard's height
            // and within r of the segment.
            return dy > -1.0 && dy < 1.6
                    && segDistSqr(e.getX(), e.getZ(), h.a(), h.b()) <= h.r() * h.r();
        }
        double dy = e.getY() - h.a().y;
        double dx = e.getX() - h.a().x, dz = e.getZ() - h.a().z;
        // Round hazards use the same vertical band with a horizontal circle of radius r.
        return dy > -1.0 && dy < 1.6 && dx * dx + dz * dz <= h.r() * h.r();
    }

    // ==================================================================
    // AI step
    // ==================================================================

    @Override
    protected void customServerAiStep(ServerLevel world) {
        // The superclass step runs first, so the move it picks is the one the cleanup below
        // checks.
        super.customServerAiStep(world);
        if (!isAlive()) return;
        BossFx.current(this);
        // Meteors, shots and hazards tick even during the intro, before the early return.
        tickMeteors(world);
        tickShots(world);
        tickHazards(world);
        // The thorns window ends when its countdown runs out or the ward is gone.
        if (carapaceTicks > 0 && (--carapaceTicks <= 0 || shield() <= 0)) carapaceTicks = 0;

        // Drop arc, daze and submerge state left over from moves that are no longer running.
        BossAction cur = currentMove();
        // A running move cancels any daze; daze cancels the current move first so that its own
        // ticks survive this check.
        if (dazeTicks > 0 && cur != null) dazeTicks = 0;
        String anim = cur == null ? "" : cur.anim();
        // Only leap and cataclysm drive the arc, so an arc left behind by a cancelled move is
        // ended without snapping.
        if (arcActive && !anim.equals("caldera_leap") && !anim.equals("cataclysm"))
            endArc(world, false);
        if (submerged && !anim.equals("magma_dive")) submerged = false;
        // During the intro there are no ambient effects and no arena hazards.
        if (inIntro()) return;
        ambient(world);
        arena(world);
    }

    /** Vents from phase 2; meteor rain from phase 3 or when enraged. */
    private void arena(ServerLevel l) {
        BossAction cur = currentMove();
        // Arena hazards pause while a phase transition move plays.
        if (cur != null && cur.anim().startsWith("phase_")) return;
        if (getTarget() == null) return;
        List<ServerPlayer> players = engaged();
        if (players.isEmpty()) return;
        // Enrage scales the vent delay to 60%.
        float pace = enraged() ? 0.6f : 1.0f;
        if (phase() >= 2 && --ventTimer <= 0) {
            // The next volley is 160 to 220 ticks away, or 96 to 132 when enraged (160 × 0.6 = 96,
            // 220 × 0.6 = 132).
            ventTimer = Math.round((160 + getRandom().nextInt(61)) * pace);
            for (ServerPlayer p : players)
                vent(l, groundAt(l, predict(p, 30)));
            if (phase() >= 3)
                vent(l, BossFx.around(l, this, position(), 3.0, 12.0));
        }
        if ((phase() >= 3 || enraged()) && --rainTimer <= 0) {
            // Rain falls every 60 ticks, or every 40 when enraged.
            rainTimer = enraged() ? 40 : 60;
            ServerPlayer p = players.get(getRandom().nextInt(players.size()));
            meteor(l, groundAt(l, predict(p, 24)), 24, 16f, 2.5, false); // impact-only
        }
    }

    private void vent(ServerLevel l, Vec3 at) {
        Vfx.telegraphCircle(l, at, 2.2, 30, pal());
        Vfx.groundCrack(l, at, 2.0, pal());
        // The blast fires 30 ticks later, when the telegraph circle expires.
        schedule(30, () -> ventBlast(l, at, 2.2, 18f));
    }

    private void ventBlast(ServerLevel l, Vec3 at, double r, float base) {
        Vfx.pillar(l, at, pal(), 8.0, 1.2);
        Vfx.explosion(l, at.add(0, 0.5, 0), pal(), 2.0);
        // Victims are gathered before the damage and the launch, so the 4-second burn reaches
        // those thrown.
        List<LivingEntity> burnt = BossFx.victims(l, this, at, r);
        BossFx.hurt(l, this, at, r, base, null);
        BossFx.launch(l, this, at, r, 1.0);
        for (LivingEntity e : burnt) e.igniteForSeconds(4);
    }

    private void ambient(ServerLevel l) {
        // All of this is cosmetic, with cadences keyed to tickCount and intensity rising with the
        // phase.
        int t = tickCount;
        int p = phase();
        Vfx.Palette pal = pal();
        if (t % 10 == 0) {
            Vfx.smoke(l, local(-0.25, 4.8, 0.5), pal.smoke(), 2, 0.2, 1.0);
            Vfx.smoke(l, local(-0.25, 4.8, -0.5), pal.smoke(), 2, 0.2, 1.0);
        }
        // Embers every 8 ticks, 4 at a time, from phase 1; before that every 16 ticks, 2 at a
        // time.
        if (t % (p >= 1 ? 8 : 16) == 0) Vfx.embers(l, core(), pal.core(), p >= 1 ? 4 : 2, 0.4);
        if (p >= 1 && t % 12 == 6) {
            Vfx.flare(l, local(-0.25, 4.95, 0.5), pal.glow(), 0.9, 6);
            Vfx.flare(l, local(-0.25, 4.95, -0.5), pal.glow(), 0.9, 6);
        }
        if (p >= 2) {
            if (t % 14 == 0) {
                Vfx.flare(l, local(0.2, 5.4, 1.4), pal.core(), 0.7, 6);
                Vfx.flare(l, local(0.2, 5.4, -1.4), pal.core(), 0.7, 6);
            }
            if (t % 10 == 5)
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 fist = local(0.0, 1.3, 1.5 * side);
                    l.sendParticles(ParticleTypes.FALLING_LAVA,
                            fist.x, fist.y, fist.z, 1, 0.2, 0.1, 0.2, 0);
                }
        }
        if (p >= 3) {
            if (t % 6 == 0) Vfx.embers(l, position().add(0, 2.5, 0), pal.core(), 5, 1.4);
            if (t % 10 == 0) {
                // The glint circles a point behind the head on a radius of 0.9 blocks.
                double a = t * 0.26;
                Vfx.glint(l, local(-0.9, 5.25 + Math.sin(a) * 0.9, Math.cos(a) * 0.9), pal.core(), 0.6);
            }
        }
        if (carapaceTicks > 0 && t % 8 == 0)
            Vfx.sparks(l, core(), OBSIDIAN.glow(), 4, 0.2, 0.12);
        // While dodging, a dash trail follows the skid every second tick; otherwise skidFrom
        // tracks the body so the next trail starts at the right place.
        if (dodging()) {
            Vfx.sparks(l, position().add(0, 0.2, 0), pal.glow(), 4, 0.3, 0.15);
            if (t % 2 == 0) {
                Vfx.dashTrail(l, skidFrom.add(0, 1, 0), position().add(0, 1, 0), pal);
                skidFrom = position();
            }
        } else {
            skidFrom = position();
        }
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        super.playStepSound(pos, state);
        // Rate-limits the step effect to one per 8 ticks; a stamp ahead of tickCount resets the
        // limit.
        if (!(level() instanceof ServerLevel l) || !isAlive() || inIntro()
                || !(tickCount - stepTick >= 8 || stepTick > tickCount)) return;
        stepTick = tickCount;
        Vfx.smoke(l, position(), pal().smoke(), 3, 0.9, 1.1);
        // In phase 3 each step leaves a 1.2-block STEP hazard for 60 ticks, with at most 8 alive.
        if (phase() >= 3) addHazard(l, STEP, position(), position(), 1.2, 60);
    }

    // ==================================================================
    // Animation
    // ==================================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // The look controller runs alongside the superclass controllers with no transition time,
        // re-asking lookAnim on each test.
        controllers.add(new AnimationController<>("look", 0, test -> test.setAndContinue(lookAnim())));
    }

    private RawAnimation lookAnim() {
        if (isDeadOrDying()) return LOOK_DEATH;
        // The intro forces lookPhase to 0, so phase 0 after the intro keeps LOOK[0] without a
        // transition.
        if (inIntro()) { lookPhase = 0; look = LOOK[0]; return LOOK_SUMMON; }
        int p = Mth.clamp(phase(), 0, 3);
        if (p != lookPhase) {
            boolean first = lookPhase < 0 || p < lookPhase; // first look, or the phase went back
            lookPhase = p;
            // Rising from phase 1 to 2 plays look_2_in and then loops look_2; falling back from 2
            // to 1 switches straight to LOOK[1].
            look = first ? LOOK[p] : LOOK_IN[p];
        }
        return look;
    }

    // ==================================================================
    // Vulnerability rules
    // ==================================================================

    private void daze(ServerLevel l, int ticks, float taken) {
        // Cancels the running move first, because the AI step drops dazeTicks while any move is
        // current.
        if (currentMove() != null) cancelMove(l, 10);
        endArc(l, false);
        submerged = false;
        getNavigation().stop();
        triggerAnim("action", "stagger");
        dazeTicks = ticks;
        // The incoming-damage factor passed as taken lasts as long as the daze.
        buff(ticks, taken, 1.0f);
        BossFx.staggerBurst(l, this);
        voice(l, "stagger", 3.5f);
    }

    @Override
    protected boolean ownCourse(ServerLevel level, @Nullable LivingEntity target) {
        // Returning true takes over the tick while dazed. Horizontal motion is cut to 30% each
        // tick while vertical motion is left alone.
        if (dazeTicks <= 0) return false;
        dazeTicks--;
        getNavigation().stop();
        setDeltaMovement(getDeltaMovement().multiply(0.3, 1, 0.3));
        if (dazeTicks % 10 == 0)
            Vfx.wisps(level, local(0, 5.4, 0), pal(), 3, 0.9, 12);
        return true;
    }

    // ==================================================================
    // Callbacks
    // ==================================================================

    @Override
    public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        // Submerged: only damage that bypasses invulnerability gets through.
        if (submerged && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // The ward value is captured before the hit, so the hit that breaks it can be told apart.
        float wardBefore = shield();
        // Thorns need both a ward up before the hit and the carapace window.
        boolean thorns = wardBefore > 0 && carapaceTicks > 0;
        boolean hurt = super.hurtServer(world, source, amount);
        // Failed or fatal hits skip thorns and ward-break handling.
        if (!hurt || !isAlive()) return hurt;
        Entity attacker = source.getEntity();
        // Thorns answer only living attackers within 6 blocks (36 = 6²), which leaves most ranged
        // hits alone.
        if (thorns && attacker instanceof LivingEntity a && a != this && a.isAlive()
                && a.distanceToSqr(this) < 36) {
            a.igniteForSeconds(4);
            a.hurtServer(world, damageSources().thorns(this), dmg(4));
            Vfx.sparks(world, a.position().add(0, a.getBbHeight() * 0.5, 0), pal().glow(), 8, 0.3, 0.16);
        }
        // The ward went from positive to empty on this hit.
        if (wardBefore > 0 && shield() <= 0) {
            BossAction cur = currentMove();
            if (finalShell && cur != null && cur.anim().equals("final_eruption"))
                shellBroken(world, attacker);
            else if (attacker instanceof ServerPlayer p)
                markTarget(p, 120); // whoever breaks the ward gets marked
        }
        return hurt;
    }

    /** Breaking the final eruption's shell cancels its last blast and dazes the boss. */
    private void shellBroken(ServerLevel l, @Nullable Entity breaker) {
        // Clearing finalShell makes final_eruption's last hit skip the big blast.
        finalShell = false;
        Vfx.explosion(l, core(), pal(), 3.0);
        BossFx.slam(l, this, position(), 6.0, 20, 1.2);
        if (breaker instanceof ServerPlayer p) markTarget(p, 100);
        // A 60-tick daze with 1.5 as the taken factor, which also cancels the eruption.
        daze(l, 60, 1.5f);
    }

    @Override
    public void die(DamageSource damageSource) {
        super.die(damageSource);
        // Drops pending meteors, hazards and shots and clears every timer, so nothing keeps acting
        // during the death sequence.
        meteors.clear();
        hazards.clear();
        shots.clear();
        submerged = false;
        dazeTicks = 0;
        carapaceTicks = 0;
        finalShell = false;
        if (level() instanceof ServerLevel l) endArc(l, false);
    }

    @Override
    protected void onPhaseChange(ServerLevel level, int phase) {
        // Two imps, plus one brute from phase 2, arrive 28 ticks after the phase change.
        int brutes = phase >= 2 ? 1 : 0;
        schedule(28, () -> summonAdds(level, 2, brutes));
        // The first vent waits at least 120 ticks after the change.
        if (phase >= 2) ventTimer = Math.max(ventTimer, 120);
    }

    @Override
    protected void phaseBurst(ServerLevel level, int phase) {
        Vec3 c = position();
        switch (phase) {
            case 1 -> {
                Vfx.explosion(level, local(0.9, 3.6, 0), pal(), 4.0);
                Vfx.shards(level, local(1.0, 3.6, 0), CRUST, 30, 0.6);
                Vfx.nova(level, c, FIRE, 10);
                BossFx.slam(level, this, c, 9.0, 14, 2.2);
            }
            case 2 -> {
                Vfx.heavyImpact(level, c, pal(), 2.0);
                Vfx.shards(level, local(0, 4.4, 1.6), OBSIDIAN.glow(), 18, 0.55);
                Vfx.shards(level, local(0, 4.4, -1.6), OBSIDIAN.glow(), 18, 0.55);
                Vfx.shards(level, local(0.8, 5.0, 0), OBSIDIAN.glow(), 12, 0.45);
                Vfx.runeCircle(level, c, 8, pal(), 60, 0.06f, Vfx.Rune.SOLAR);
                for (int k = 0; k < 8; k++) { // ring of vents around the boss
                    double a = k * Math.PI / 4;
                    Vec3 at = groundAt(level, c.add(Math.cos(a) * 7.0, 0, Math.sin(a) * 7.0));
                    Vfx.telegraphCircle(level, at, 2.0, 16, pal());
                    // Each vent in the ring blasts 16 ticks later, when its circle expires.
                    schedule(16, () -> ventBlast(level, at, 2.0, 16f));
                }
                BossFx.slam(level, this, c, 10.0, 16, 2.4);
            }
            default -> {
                Vfx.impactFrame(level, c, 40, WHITE_HOT.core(), 0.9f);
                Vfx.nova(level, c, WHITE_HOT, 14);
                Vfx.pillar(level, c, WHITE_HOT, 20.0, 2.5);
                BossFx.slam(level, this, c, 12.0, 18, 2.8);
                // The default branch, reached for phase 3, makes the meteor rain start 30 ticks
                // later.
                rainTimer = 30;
            }
        }
    }

    @Override
    protected void onStagger(ServerLevel level) {
        Vfx.explosion(level, core(), pal(), 2.0);
        Vfx.smoke(level, core(), pal().smoke(), 10, 1.0, 1.6);
        if (getLastHurtByMob() instanceof ServerPlayer p)
            markTarget(p, 160);
    }

    @Override
    protected void onEnrage(ServerLevel level) {
        Vfx.nova(level, position(), WHITE_HOT, 10);
        Vfx.auraRing(level, position(), WHITE_HOT, 4.0);
        // Brings the rain forward to at most 40 ticks and cuts the current vent wait by 40%.
        rainTimer = Math.min(rainTimer, 40);
        ventTimer = Math.round(ventTimer * 0.6f);
    }

    @Override
    protected void desperation(ServerLevel level) {
        // Let a running phase transition finish before forcing the eruption.
        BossAction cur = currentMove();
        // Waits for the transition's remaining ticks plus 2, at least 1; eruptNow checks again
        // that the boss is alive.
        if (cur != null && cur.anim().startsWith("phase_"))
            schedule(Math.max(1, cur.length() - actionTick() + 2), () -> eruptNow(level));
        else eruptNow(level);
    }

    private void eruptNow(ServerLevel level) {
        if (!isAlive()) return;
        // The eruption is forced, which bypasses its weight of 0 and its phase gating.
        forceAction(level, "final_eruption");
        Vfx.impactFrame(level, position(), 40, WHITE_HOT.core(), 0.6f);
    }

    @Override
    protected void onIntroTick(ServerLevel level, int ticksLeft) {
        // Ticks elapsed since the intro began, counting 1 up to 140.
        int e = introTicks() - ticksLeft;
        Vfx.Palette pal = pal();
        if (e == 1) {
            Vfx.runeCircle(level, position(), 6, pal, 139, 0.03f, Vfx.Rune.SOLAR);
            Vfx.groundCrack(level, position(), 5.0, pal);
        }
        if (e % 3 == 0) {
            level.sendParticles(ParticleTypes.LAVA,
                    getX(), getY() + 0.3, getZ(), 3, 1.5, 0.2, 1.5, 0.1);
            Vfx.smoke(level, position().add(0, 0.5, 0), pal.smoke(), 3, 1.6, 1.4);
        }
        if (e % 10 == 0) Vfx.embers(level, position().add(0, 0.5, 0), pal.core(), 10, 2.0);
        // Scripted beats by elapsed tick, ending with the knockback nova at 124.
        switch (e) {
            case 24 -> { Vfx.explosion(level, position(), pal, 2.0); Vfx.shake(level, position(), 32, 0.6, 12); }
            case 72 -> Vfx.heavyImpact(level, local(3.7, 0, -0.8), pal, 0.8);
            case 84 -> Vfx.heavyImpact(level, local(3.6, 0, 1.4), pal, 0.8);
            case 98 -> {
                Vfx.smoke(level, position().add(0, 1.5, 0), pal.smoke(), 10, 1.8, 2.0);
                Vfx.debris(level, position().add(0, 2.0, 0), Vfx.Debris.ASH, ASH, 16, 0.3);
            }
            case 112, 118 -> { Vfx.flare(level, core(), pal.core(), 2.2, 6); Vfx.shake(level, position(), 24, 0.35, 6); }
            case 124 -> {
                Vfx.nova(level, position(), pal, 8);
                Vfx.pillar(level, position(), pal, 14.0, 1.6);
                BossFx.knockback(level, this, position(), 6.0, 1.2);
            }
            default -> {}
        }
    }

    @Override
    protected void onDeathTick(ServerLevel level, int tick) {
        Vfx.Palette pal = pal();
        if (tick == 1) {
            Vfx.explosion(level, core(), pal, 2.0);
            Vfx.impactFrame(level, position(), 32, pal.core(), 0.7f);
        }
        // Every 4 ticks from 12 to 36, a flare at a random point on the body.
        if (tick >= 12 && tick <= 36 && tick % 4 == 0) {
            Vec3 crack = position().add((getRandom().nextDouble() - 0.5) * getBbWidth(),
                    0.5 + getRandom().nextDouble() * getBbHeight() * 0.8,
                    (getRandom().nextDouble() - 0.5) * getBbWidth());
            Vfx.flare(level, crack, 0xFFFFFF, 1.1, 6);
            Vfx.sparks(level, crack, pal.glow(), 6, 0.25, 0.18);
        }
        if (tick == 52) Vfx.heavyImpact(level, position(), pal, 0.8);
        if (tick == 64) Vfx.beam(level, core(), local(1.0, 24.0, 0), pal, 0.6, 24);
        if (tick >= 104 && tick <= 128 && tick % 4 == 0) {
            Vfx.smoke(level, position().add(0, 2.0, 0), pal.smoke(), 6, 1.2, 1.6);
            Vfx.debris(level, position().add(0, 2.5, 0), Vfx.Debris.ASH, ASH, 8, 0.2);
        }
        // The closing burst, in obsidian colours.
        if (tick == 136) {
            Vfx.explosion(level, position().add(0, 1.0, 0), OBSIDIAN, 3.0);
            Vfx.debris(level, position().add(0, 2.0, 0), Vfx.Debris.ASH, ASH, 30, 0.35);
            Vfx.shards(level, position().add(0, 2.0, 0), CRUST, 30, 0.5);
            Vfx.shake(level, position(), 32, 0.8, 16);
        }
    }

    // ==================================================================
    // State records & sounds
    // ==================================================================

    private record Meteor(Vec3 from, Vec3 at, int spawn, int fall, float dmg, double r, boolean crater) {}
    /**
     * born and until are tickCount values. a and b are the same point for pools, burns and steps,
     * and the two ends of the line for a seam.
     */
    private record Hazard(int kind, Vec3 a, Vec3 b, double r, int born, int until) {}

    /**
     * Pairs a fired bolt with its flak flag and burn radius. last is updated each tick while the
     * bolt lives, so its end point is known after removal.
     */
    private static final class Shot {
        final BossBolt bolt;
        final boolean flak;
        final double r;
        Vec3 last;

        Shot(BossBolt bolt, boolean flak, double r) {
            this.bolt = bolt;
            this.flak = flak;
            this.r = r;
            this.last = bolt.position();
        }
    }

    @Override protected SoundEvent roarSound() { return SOUNDS.roar(); }
    @Override protected SoundEvent getAmbientSound() { return SOUNDS.ambient(); }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SOUNDS.hurt(); }
    @Override protected SoundEvent getDeathSound() { return SOUNDS.death(); }
}
