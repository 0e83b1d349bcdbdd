/*
 * Runs a reworked ender dragon fight on the server, one instance per dragon, driven by tick(level)
 * once per server tick. Each tick refreshes the portal point, cooldowns, player sensing, fight
 * rules and hazards, tracks vanilla's phase changes, and then dispatches on the current state id
 * to a per-move tick method. The state id, fight phase, enrage bit and a start serial are packed
 * into one int on the dragon holder, which is republished every tick along with a boss bar
 * payload. Incoming damage goes through hurt(), which applies part multipliers, shields, poise
 * loss and a per-phase health floor before the real hurt is called. Moves start through start() or
 * begin(), sometimes after a travel state, and end through finishAir, finishPerch or takeoff,
 * which return to NORMAL and set a rest delay. save and load persist only the fight-level fields.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.boss.net.BossNet;
import com.talmemex.mysticalterrain.boss.net.BossStatePayload;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;
import com.talmemex.mysticalterrain.mixin.EnderDragonFightAccessor;
import com.talmemex.mysticalterrain.mixin.EnderDragonFightInvoker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonChargePlayerPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonStrafePlayerPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndSpikeFeature;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Combat AI for the reworked ender dragon fight, one instance per {@link EnderDragon}.
 *
 * <p>The fight has three phases after the opening: the first starts once every crystal is
 * gone, the next two at 40% and 15% health. Each phase keeps a health floor so damage can
 * never skip a transition.
 */
public class DragonRework {
    // ---- dragon state ids ----
    public static final int NORMAL = 0, SUMMONING = 1;
    /**
     * Every state id must fit in the low 8 bits of the packed holder int, because state() masks
     * with 0xFF. tick, tickMove and syncBar all switch on these values, so a new id needs a case
     * in each of them that should handle it.
     */
    public static final int SWEEP = 2, CHANNEL = 3, DIVE = 4, SLAM = 5, ROAR = 6, STUNNED = 7;
    public static final int PLUNGE = 8, FIREBALL = 9, STRAFE_BREATH = 10, RAKE_DIVE = 11;
    public static final int TALON_RAPTURE = 12, WING_WARD = 13, VOID_BEAM = 14, GRAVITY_WELL = 15;
    public static final int METEOR_RAIN = 16, SHATTERDIVE = 17, OBLIVION_NOVA = 18;
    public static final int TAIL_SWEEP = 19, RENDING_BITE = 20, VOID_FISSURE = 21;
    public static final int WING_STORM = 22, POUNCE = 23, CRASH = 24, STAGGER = 25, RECOVER = 26;
    /** Phase-transition clips and the two travel states. */
    public static final int PHASE_1 = 27, PHASE_2 = 28, PHASE_3 = 29, APPROACH = 30, RELOCATE = 31;

    /**
     * On its first tick the AI rescales vanilla's max health to this value and keeps the current
     * fraction. beginSummon sets it directly instead.
     */
    public static final float MAX_HEALTH = 800;
    /**
     * Multiplies every non-admin hit in hurt, together with the part multiplier and multiplayer().
     * For example, a 20-damage body hit in flight with one engaged player becomes 20 × 0.6 × 0.5 =
     * 6.
     */
    public static final float DEFENSE = 0.5f;
    /**
     * Sent unchanged as the level field of every BossStatePayload that syncBar builds.
     */
    public static final int LEVEL = 80;
    /**
     * Full poise. losePoise drains it, idle regeneration and tickRecover refill it, and syncBar
     * shows poise divided by this value as the bar fraction.
     */
    public static final float POISE_MAX = 160f;
    /**
     * SUMMON_TICKS is the length of tickSummon's rise and health fill. DEATH_TICKS is the
     * dragonDeathTime at which customDeath awards experience and removes the dragon.
     */
    public static final int SUMMON_TICKS = 160, DEATH_TICKS = 200;
    /** Health fractions that bound the fight phases. */
    private static final float[] THRESHOLDS = {0.70f, 0.40f, 0.15f};
    /**
     * Holds the same three fractions as THRESHOLDS, built once for the boss bar payload, so the
     * two lists must be kept in step when tuning.
     */
    private static final List<Float> BAR_THRESHOLDS = BossStatePayload.thresholds(0.70f, 0.40f, 0.15f);
    /**
     * 15 minutes at 1200 ticks a minute. Once combatTicks reaches it, outgoing damage is ×1.35,
     * rests and cooldowns are ×0.7, and the enrage bit is set.
     */
    private static final int SOFT_ENRAGE_TICKS = 15 * 1200;
    /**
     * 90 seconds at 20 ticks per second with no engaged players; then resetFight heals the dragon
     * to the top of its current band.
     */
    private static final int RESET_TICKS = 90 * 20;
    /**
     * Actual health lost while perched; reaching it makes tickPerch force a takeoff in any fight
     * phase.
     */
    private static final float PERCH_BUDGET = 96f;

    // ---- rest tuning: {min, max} ticks per fight phase ----
    private static final int[][] AIR_REST = {{100, 160}, {80, 120}, {60, 90}, {40, 70}};
    /**
     * Rows are indexed by fightPhase clamped to 0..3, and restFor draws uniformly in the inclusive
     * {min, max}. For example, the phase two air rest is 80..120 ticks.
     */
    private static final int[][] PERCH_REST = {{30, 50}, {26, 40}, {20, 32}, {14, 24}};

    /**
     * Shared palette passed to every Vfx call in this class.
     */
    private static final Vfx.Palette V = DragonFx.V;
    /**
     * Colour used for flashes, shards, glints and impact frames.
     */
    private static final int WHITE = 0xFFFFFF;

    /** Ticks the jaw tracks lag behind the state clock. */
    private static final int CLIP_LAG = 2;

    // ---- jaw tracks as {t in seconds, fwd, up, right} ----
    private static final double[][] SWEEP_JAW = {
        {0.00, 4.17, 3.61, -0.01}, {0.25, 2.21, 6.10, 0.00}, {0.45, 1.64, 6.35, 0.00},
        {0.50, 1.71, 6.29, 0.12}, {0.55, 2.82, 5.59, -0.61}, {0.65, 4.32, 1.72, -1.38},
        {0.70, 4.40, 1.34, -1.51}, {1.30, 4.63, 1.62, -0.85}, {1.90, 4.63, 1.58, 0.83},
        {2.45, 4.43, 1.44, 1.47}, {2.65, 4.39, 1.68, 1.34}, {2.90, 4.24, 3.47, 0.19},
        {3.00, 4.17, 3.61, -0.01},
    };
    /**
     * Void beam jaw track, 3.5 seconds long. Sampling past the last key holds the final pose,
     * because jawAt clamps its blend factor.
     */
    private static final double[][] BEAM_JAW = {
        {0.00, 4.87, 2.27, 0}, {0.30, 4.85, 2.61, 0}, {0.85, 3.87, 5.32, 0}, {1.35, 2.78, 6.26, 0},
        {1.45, 3.29, 5.84, 0}, {1.50, 4.63, 3.70, 0}, {1.55, 4.89, 2.09, 0}, {1.85, 4.60, 1.66, 0.32},
        {2.70, 4.70, 2.24, -0.33}, {3.50, 4.87, 2.27, 0},
    };
    /**
     * Gravity well jaw track, four seconds long. tickGravityWell samples it for the charge-up
     * point and for the origin of the pull beam.
     */
    private static final double[][] WELL_JAW = {
        {0.00, 4.87, 2.27, 0}, {0.20, 4.84, 2.54, 0}, {0.45, 4.40, 4.67, 0}, {0.75, 2.28, 6.97, 0},
        {1.05, 1.12, 7.42, 0.01}, {1.15, 2.43, 6.90, 0}, {1.20, 4.16, 5.27, 0}, {1.25, 4.72, 3.65, 0},
        {1.30, 4.64, 3.30, 0}, {2.20, 4.59, 2.67, 0.11}, {2.95, 4.57, 3.44, -0.02}, {3.10, 4.52, 3.77, 0},
        {3.15, 4.33, 4.35, 0}, {3.20, 3.59, 5.78, 0}, {3.30, 3.04, 6.50, 0}, {3.35, 3.78, 5.78, 0},
        {3.40, 5.15, 2.29, 0.15}, {3.45, 5.14, 2.41, -0.08}, {3.50, 4.96, 0.97, 0.07}, {4.00, 4.87, 2.27, 0},
    };
    /** Talon strike point in dragon-local {fwd, up}. */
    private static final double[] TALON_STRIKE = {-0.75, -0.80};
    /** Jaw offset in dragon-local {fwd, up}, used to keep the jaw clear of the ground on a grab. */
    private static final double[] TALON_JAW = {4.40, 2.70};
    /** Jaw track for the oblivion nova, {t in seconds, fwd, up, right}. */
    private static final double[][] NOVA_JAW = {
        {0.00, 4.87, 2.27, 0.00}, {0.80, 3.69, -0.72, 0.00}, {1.40, 3.27, -1.18, 0.00},
        {2.20, 3.85, -0.73, 0.01}, {2.60, 4.53, 0.35, -0.01}, {3.00, 4.58, 0.16, 0.00},
        {3.35, 5.02, 1.74, -0.01}, {3.85, 5.09, 1.56, 0.02}, {4.15, 5.05, 3.04, -0.02},
        {4.25, 5.12, 2.56, -0.02}, {4.40, 4.57, 0.13, 0.01}, {4.55, 4.32, -0.26, 0.00},
        {4.65, 4.48, 0.14, 0.00}, {4.70, 4.76, 0.98, 0.00}, {4.75, 4.90, 2.92, 0.00},
        {4.80, 3.41, 6.10, 0.04},
    };

    /**
     * The dragon this AI drives. The code casts it to DragonReworkHolder and DragonAccess, so the
     * entity must implement both.
     */
    private final EnderDragon dragon;
    /**
     * Supplies the engaged players, the current target, the threat table and the behaviour flags
     * that utility() weighs. It is ticked only while the dragon is not summoning.
     */
    private final DragonSense sense = new DragonSense();
    /**
     * Owns the crystal list and the edge, rift, meteor and shroud hazards. It is ticked every
     * tick, and is passed an inactive flag during the summon or a phase transition.
     */
    private final DragonHazards hazards = new DragonHazards(this);
    /**
     * Receives the payload built by syncBar on every tick, together with the dragon's tick count
     * and the marked player.
     */
    private final BossNet.Sync sync = new BossNet.Sync();
    /** Move cooldowns, indexed by ordinal. */
    private final int[] cooldowns = new int[DragonMove.values().length];
    /** Moves queued to start next, first in, first out. */
    private final Deque<DragonMove> forced = new ArrayDeque<>();
    /**
     * Projectiles caught by the wing ward in hurt(). tickReflections turns them toward their
     * owners on the next fight tick and then empties the list.
     */
    private final List<Reflect> reflected = new ArrayList<>();
    /** Fissure line directions for the current move. */
    private final List<Vec3> lines = new ArrayList<>();
    /**
     * Empty spikes chosen at the start of a crystal recall. They are rebuilt when the channel
     * completes, and the list is cleared then.
     */
    private final List<EndSpikeFeature.EndSpike> recall = new ArrayList<>();

    // ---- fight state ----
    private boolean initialized;
    /**
     * Ticks since the last setState. tick increments it before the state dispatch, so a state
     * entered mid-tick first sees 1 on the next tick, unless it is run right away as begin does,
     * which gives it a tick at 0.
     */
    private int stateTicks;
    /**
     * Sub-step within a move, reset by setState. The talon rapture uses 1 for a grab, 2 for a miss
     * and 3 for a break-free; the plunge uses 1 once its slam sound has played.
     */
    private int stage;
    /**
     * Top of the fight-origin column, recomputed at the start of every tick. Many moves aim
     * relative to it.
     */
    private Vec3 portal = Vec3.ZERO;
    /**
     * The move whose state is running. tickMove plays its hit sound, and syncBar shows its cast,
     * only while move.state equals the current state.
     */
    private @Nullable DragonMove move;
    /**
     * The last two moves started. pick() scales their weights by 0.25 and 0.6 to discourage
     * repeats.
     */
    private @Nullable DragonMove last1, last2;
    /**
     * Target fixed when a move starts. Most moves check isAlive before aiming at it again.
     */
    private @Nullable ServerPlayer victim;
    /**
     * Idle ticks tickNormal waits before picking the next move; restFor sets it after a move ends.
     */
    private int rest = 120;
    /**
     * Set when a perch move is forced while flying or chained from a slam. finishPerch then takes
     * off instead of staying perched.
     */
    private boolean takeoffAfter;
    /** Per-move scratch points and directions. */
    private Vec3 pa = Vec3.ZERO, pb = Vec3.ZERO, pc = Vec3.ZERO;
    /**
     * Per-move scratch value. It is a step length in blocks per tick, except in the strafe breath,
     * where it holds the cruise altitude.
     */
    private double speed;
    /**
     * Current rake pass and the number of passes the rake runs.
     */
    private int pass, passes;
    /**
     * Pre-multiplier damage taken during a crystal recall. Past 40, or 55 from phase two, the
     * channel breaks into a crash.
     */
    private float channelDamage;
    /**
     * Recall duration in ticks, set when the recall starts (140, or 120 from phase two). It is
     * also the cast bar length.
     */
    private int channelLength = 140;
    /**
     * Dragon tick count when the shatterdive climb began. The cast bar measures from it across the
     * climb, apex and plunge states.
     */
    private int shatterStart;
    /**
     * Expected total shatterdive cast length. It is estimated when the climb starts and re-timed
     * when the apex is reached.
     */
    private int shatterLength;
    /**
     * End point of the summon rise. tickSummon falls back to 28 blocks above the portal when this
     * is null.
     */
    private @Nullable Vec3 hoverAt;
    /**
     * Health the summon fills from. It is persisted so that a reloaded summon resumes the same
     * lerp.
     */
    private float summonStartHealth = 1;

    // ---- travel ----
    private @Nullable Vec3 travelTo;
    /**
     * Step per tick passed to flyTo or steerTo during a travel.
     */
    private double travelSpeed;
    /**
     * Tick limit for the travel. A loop travel always runs to this limit; other travels end here
     * if they have not arrived yet.
     */
    private int travelMax;
    /**
     * Turning travels use flyTo for their first 60 ticks, and loop travels always use it. Abort
     * travels end the move if they time out, and phase travels enter a phase clip on arrival.
     */
    private boolean travelTurning, travelLoop, travelAbort, travelPhase;
    /**
     * Move begun on arrival; when null, the travel ends in finishAir.
     */
    private @Nullable DragonMove travelThen;

    // ---- fight rules ----
    private int fightPhase;
    /**
     * Phase whose transition has not finished yet, or -1 if none. While it is set, blocked() is
     * true, so non-admin damage is refused and hazards run inactive.
     */
    private int pendingPhase = -1;
    /**
     * True once beginTransition has run for pendingPhase. It is not persisted, so after a load
     * checkPhases runs beginTransition again.
     */
    private boolean transitioning;
    /**
     * Set once at 5% health in phase three, so the final move sequence is queued only once.
     */
    private boolean lastLight;
    /**
     * Counts ticks with at least one engaged player. resetFight and the summon set it back to
     * zero.
     */
    private int combatTicks;

    // ---- poise ----
    private float poise = POISE_MAX;
    /**
     * poiseIdle counts ticks since the last poise loss, and regeneration starts after 80.
     * poiseImmune blocks all poise loss for 400 ticks after a recovery.
     */
    private int poiseIdle, poiseImmune;
    /**
     * breakPending waits until canBreak() allows the break. staggered lasts from the break until
     * tickRecover finishes, and it stops both poise regeneration and further poise loss.
     */
    private boolean breakPending, staggered;
    /**
     * Ticks tickStunned waits before recovering: 120 after a broken channel, otherwise 100, or 80
     * in phase three.
     */
    private int groundedFor = 100;

    // ---- aegis and obsidian ----
    private float aegis, aegisCap;
    /**
     * aegisIdle counts ticks since the last hit. aegisMessage limits the shield overlay message to
     * one every 40 ticks.
     */
    private int aegisIdle, aegisMessage;
    /**
     * Wing ward shield of 48 points, soaked before aegis. It is zeroed when obsidianTicks runs
     * out.
     */
    private float obsidian;
    private int obsidianTicks;
    /**
     * While positive, projectile hits in hurt are caught and reflected instead of dealing damage.
     */
    private int reflectTicks;
    /**
     * Ticks after a missed talon grab during which the dragon takes ×1.2 damage.
     */
    private int overextended;

    // ---- one hit per damage source per tick ----
    private @Nullable DamageSource lastSource;
    private int lastSourceTick;

    // ---- perch tracking off the vanilla clock ----
    private int perchTicks;
    /**
     * Health actually lost while perched. Reaching PERCH_BUDGET forces a takeoff.
     */
    private float perchDamage;
    /**
     * Countdown, run in the holding pattern from phase one, to the next vanilla landing approach.
     * It is persisted.
     */
    private int landingTimer = 900;
    /**
     * Vanilla phase seen on the previous tick, used to detect phase changes.
     */
    private @Nullable EnderDragonPhase<?> lastPhase;
    /** Ticks spent in the current vanilla phase. */
    private int vanillaTicks;

    // ---- turn governor ----
    private float lastYaw = Float.NaN;
    /**
     * Dragon position at the end of the previous tick. The carry uses the difference from it as
     * the dragon's velocity.
     */
    private Vec3 lastPos = Vec3.ZERO;

    // ---- talon carry and throw ----
    private @Nullable ServerPlayer carried;
    /**
     * Damage the carried player dealt, and damage others dealt, during the carry. Reaching 14 or
     * 40 respectively breaks the grip.
     */
    private float carriedOwn, carriedOthers;
    /** The player thrown by the talon rapture, until they land. */
    private @Nullable ServerPlayer thrown;
    /**
     * Ticks since the throw. Tracking stops after 60 ticks or when the player lands.
     */
    private int thrownTicks;

    /** Set when a fireball is fired; the extra orbs fan out on the next tick. */
    private boolean orbFan;

    /**
     * Only stores the dragon; the health rescale and the crystal scan wait for the first tick.
     */
    public DragonRework(EnderDragon dragon) {
        this.dragon = dragon;
    }

    // ========================================================================
    // State ownership. The holder's int packs the state, fight phase, enrage flag and a
    // serial that changes with every state start.
    // ========================================================================

    private int state() {
        // The low byte of the holder int is the state id.
        return ((DragonReworkHolder) dragon).mysticalterrain$state() & 0xFF;
    }

    /** Enters a state and resets its clock; any state but normal bumps the serial. */
    private void setState(int state) {
        DragonReworkHolder holder = (DragonReworkHolder) dragon;
        int raw = holder.mysticalterrain$state();
        // The serial sits in bits 16 to 23 and wraps at 256, so 255 + 1 becomes 0.
        int serial = (raw >>> 16) & 0xFF;
        if (state != NORMAL) {
            serial = (serial + 1) & 0xFF;
        }
        // The phase and enrage bits are recomputed from the current fields. Resetting stage means
        // every state starts at its first sub-step.
        holder.mysticalterrain$setState(bits(state, serial));
        stateTicks = 0;
        stage = 0;
    }

    /** Republishes the fight phase and enrage bits, keeping the state and serial. */
    private void syncBits() {
        DragonReworkHolder holder = (DragonReworkHolder) dragon;
        int raw = holder.mysticalterrain$state();
        // Rebuilds the int from the stored state and serial with the current fightPhase and
        // enraged(), and writes it only on a change, for example on the tick combatTicks first
        // reaches SOFT_ENRAGE_TICKS.
        int bits = bits(raw & 0xFF, (raw >>> 16) & 0xFF);
        if (bits != raw) {
            holder.mysticalterrain$setState(bits);
        }
    }

    /**
     * Layout: bits 0–7 state, bits 8–9 fight phase, bit 10 enrage, bits 16–23 serial. For example,
     * state 14 in phase 2, enraged, with serial 5 gives 0xE | 0x200 | 0x400 | 0x50000 = 0x5060E.
     */
    private int bits(int state, int serial) {
        return state & 0xFF
            | (fightPhase & 3) << 8
            | (enraged() ? 1 << 10 : 0)
            | (serial & 0xFF) << 16;
    }

    /**
     * FIREBALL only layers effects onto vanilla's own fireball, so it counts as unsteered like
     * NORMAL.
     */
    public boolean steering() {
        int s = state();
        return s != NORMAL && s != FIREBALL;
    }

    /** Same as {@link #steering}. */
    public boolean holdsPhase() {
        return steering();
    }

    public boolean summoning() {
        return state() == SUMMONING;
    }

    public int fightPhase() {
        return fightPhase;
    }

    public int stateForTest() {
        return state();
    }

    EnderDragon dragon() {
        return dragon;
    }

    List<ServerPlayer> engaged() {
        return sense.engaged;
    }

    /**
     * Phase two and later count as enraged, as does the soft enrage; syncBits and the bar flags
     * read this.
     */
    private boolean enraged() {
        return fightPhase >= 2 || combatTicks >= SOFT_ENRAGE_TICKS;
    }

    /** Scales outgoing damage by fight phase and soft enrage. */
    float dmg(float base) {
        // The multipliers stack. In phase two after 15 minutes, base 10 gives 10 × 1.25 × 1.35 ≈
        // 16.9.
        if (fightPhase >= 2) base *= 1.25f;
        if (combatTicks >= SOFT_ENRAGE_TICKS) base *= 1.35f;
        return base;
    }

    /** Called when the dragon fires a fireball. */
    public void onFireball() {
        // orbFan is consumed on the next tick, where fanOrbs handles the fresh fireball. The
        // FIREBALL state starts only from NORMAL, so it never cuts into a move.
        orbFan = true;
        if (state() == NORMAL) {
            move = DragonMove.FIREBALL;
            setState(FIREBALL);
        }
    }

    // ========================================================================
    // The tick
    // ========================================================================

    public void tick(ServerLevel level) {
        // Runs on the first tick only; beginSummon sets the flag itself to skip this.
        if (!initialized) {
            initialized = true;
            // Rescale to the reworked max health, keeping the current fraction.
            float frac = dragon.getHealth() / dragon.getMaxHealth();
            // The base value is set before setHealth because setHealth clamps to the current max.
            // For example, 150 of a vanilla 200 gives a fraction of 0.75, which becomes 600 of
            // 800.
            dragon.getAttribute(Attributes.MAX_HEALTH).setBaseValue(MAX_HEALTH);
            dragon.setHealth(MAX_HEALTH * frac);
            hazards.refreshCrystals(level);
            if (state() != SUMMONING) {
                // A fight found with no crystals left starts in phase one. resetAegis fills the
                // shield only in phase 0.
                if (hazards.crystals().isEmpty()) fightPhase = Math.max(1, fightPhase);
                resetAegis();
            }
        }

        // While dying, drop any move and keep health at zero.
        if (dying()) {
            // While dying, any move is dropped once and nothing else ticks; customDeath handles
            // the death sequence.
            if (state() != NORMAL) {
                interrupt(level);
                setState(NORMAL);
            }
            if (dragon.getHealth() > 0) dragon.setHealth(0);
            return;
        }

        // portal is refreshed before anything reads it this tick.
        portal = portalTop(level);
        // stateTicks advances before the dispatch, so a state set last tick sees 1 now.
        stateTicks++;

        // Cooldowns run down even while summoning.
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) cooldowns[i]--;
        }

        // Sensing and the fight rules pause during the summon; hazards still tick, but inactive.
        boolean active = state() != SUMMONING;
        if (active) {
            sense.tick(level, dragon, portal, bar());
            tickFight(level);
        }
        hazards.tick(level, portal, active && !blocked());

        // Handled once per fireball call. fanOrbs only takes the dragon's own fireballs that are
        // at most one tick old.
        if (orbFan) {
            orbFan = false;
            fanOrbs(level);
        }
        // Runs before the dispatch so that tickNormal sees this tick's vanillaTicks and phase.
        trackVanillaPhase(level);

        switch (state()) {
            case NORMAL -> tickNormal(level);
            case SUMMONING -> tickSummon(level);
            case STUNNED -> tickStunned(level);
            case FIREBALL -> tickFireball(level);
            case CRASH -> tickCrash(level);
            // Perched poise break: the dragon holds still for 28 ticks, then is STUNNED for
            // groundedFor ticks.
            case STAGGER -> {
                hover();
                if (stateTicks >= 28) setState(STUNNED);
            }
            case RECOVER -> tickRecover(level);
            case PHASE_1, PHASE_2, PHASE_3 -> tickPhaseClip(level);
            case APPROACH, RELOCATE -> tickTravel(level);
            // Every move state falls through to tickMove, which dispatches again to the move's own
            // method.
            default -> tickMove(level);
        }

        // capTurn limits the yaw the move just set while perched or grounded; syncBits and syncBar
        // then publish this tick's result.
        capTurn();
        lastPos = dragon.position();
        syncBits();
        syncBar(level);
    }

    /**
     * True when the entity is dead or dying, or when vanilla is in its dying phase, which
     * afterHurt switches to on a lethal hit.
     */
    private boolean dying() {
        return dragon.isDeadOrDying()
            || dragon.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.DYING;
    }

    private void tickFight(ServerLevel level) {
        // idleTicks counts up only while nobody is engaged. The reset fires once, at exactly 1800,
        // and any engagement sets the count back to zero.
        if (sense.engaged.isEmpty()) {
            if (++sense.idleTicks == RESET_TICKS) resetFight();
        } else {
            sense.idleTicks = 0;
            // softEnrage fires once, on the tick combatTicks reaches 18000.
            if (++combatTicks == SOFT_ENRAGE_TICKS) softEnrage(level);
        }

        if (poiseImmune > 0) poiseImmune--;
        if (overextended > 0) overextended--;
        if (reflectTicks > 0) reflectTicks--;
        if (aegisMessage > 0) aegisMessage--;
        // Obsidian expires with its timer; aegis regenerates instead.
        if (obsidianTicks > 0 && --obsidianTicks == 0) obsidian = 0;
        // Poise regenerates after 80 ticks without poise loss and stops while staggered; at full
        // poise nothing changes.
        if (!staggered && ++poiseIdle > 4 * 20 && poise < POISE_MAX) {
            poise = Math.min(POISE_MAX, poise + 2.3999999f);
        }
        // Aegis regrows only in phase 0, after 100 ticks without a hit, by one point on every 20th
        // dragon tick, up to aegisCap.
        if (fightPhase == 0 && ++aegisIdle > 5 * 20 && dragon.tickCount % 20 == 0 && aegis < aegisCap) {
            aegis = Math.min(aegisCap, aegis + 1);
        }

        tickReflections();
        tickThrown(level);
        // checkPhases runs before the break check, so a transition, which clears breakPending,
        // wins over a poise break on the same tick.
        checkPhases(level);

        // A break queued during super armor or a blocked period waits here until canBreak allows
        // it.
        if (breakPending && canBreak()) breakPoise(level);

        // Every third tick, draws a beam from the crystal vanilla has linked to the dragon.
        EndCrystal tethered = dragon.nearestCrystal;
        if (tethered != null && !tethered.isRemoved() && dragon.tickCount % 3 == 0) {
            Vfx.beam(level, tethered.position().add(0, 1.2, 0), core(), V, 0.25, 4);
        }
    }

    /** After 90 idle seconds: heal to the top of the current band and restart the enrage clock. */
    private void resetFight() {
        sense.reset();
        // The top of the band is 1 in phase 0, otherwise the threshold that opened the phase. For
        // example, phase two heals back to 0.40 × 800 = 320. No heal happens while a transition is
        // pending.
        float max = dragon.getMaxHealth();
        float top = fightPhase == 0 ? 1 : THRESHOLDS[fightPhase - 1];
        if (pendingPhase < 0 && dragon.getHealth() < top * max) dragon.setHealth(top * max);
        combatTicks = 0;
        // The edge hazard stays on in phase three; below that it stops with the enrage clock, and
        // phase 0 also refills its aegis.
        if (fightPhase < 3) hazards.stopEdge();
        if (fightPhase == 0) resetAegis();
    }

    /** After 15 minutes of combat: enrage and start the edge hazard. */
    private void softEnrage(ServerLevel level) {
        Vec3 core = core();
        DragonFx.sound(level, core, "enrage", 10, 0.9f);
        Vfx.pillar(level, dragon.position(), V, 40, 3);
        Vfx.screen(level, core, 128, 1f, 24, WHITE, 0.4f);
        // The edge hazard is not saved, so load restarts it when combatTicks is already past the
        // limit.
        hazards.startEdge();
    }

    private void resetAegis() {
        if (fightPhase == 0) {
            // 12 aegis per tracked crystal, so ten crystals give a 120-point shield. Outside phase
            // 0 nothing changes.
            aegisCap = 12f * hazards.crystals().size();
            aegis = aegisCap;
        }
    }

    private void checkPhases(ServerLevel level) {
        // A pending transition keeps calling beginTransition until it has run once, which also
        // covers a load where transitioning starts false.
        if (pendingPhase >= 0) {
            if (!transitioning) beginTransition(level);
            return;
        }
        // Advance at most one phase at a time.
        float frac = dragon.getHealth() / dragon.getMaxHealth();
        // Phase 0 advances on crystals, not health; until then the floor holds health at 0.70 or
        // 0.40. The 0.0001 slack lets health stopped exactly at a floor still count as reaching
        // that threshold despite float rounding.
        int want = -1;
        if (fightPhase == 0 && hazards.crystals().isEmpty()) want = 1;
        else if (fightPhase == 1 && frac <= THRESHOLDS[1] + 0.0001f) want = 2;
        else if (fightPhase == 2 && frac <= THRESHOLDS[2] + 0.0001f) want = 3;
        // fightPhase updates at once, so damage scaling and the enrage bit already apply during
        // the transition.
        if (want > 0) {
            pendingPhase = want;
            fightPhase = want;
            beginTransition(level);
        } else if (fightPhase == 3 && !lastLight && frac <= 0.05f) {
            lastLight(level);
        }
    }

    /**
     * Clears queued moves and any pending break and refills poise. A grounded dragon first
     * finishes RECOVER, whose end flies to the phase hover; a flying dragon goes there now.
     */
    private void beginTransition(ServerLevel level) {
        transitioning = true;
        forced.clear();
        breakPending = false;
        poise = POISE_MAX;
        DragonFx.sound(level, dragon.position(), "phase", 8, 1f);
        if (grounded()) {
            interrupt(level);
            if (state() != RECOVER) {
                setState(RECOVER);
                DragonFx.sound(level, dragon.position(), "recover.start", 6, 1f);
            }
        } else {
            interrupt(level);
            flyToPhaseHover();
        }
    }

    private void flyToPhaseHover() {
        // HOVERING keeps vanilla from steering while the rework travels 24 blocks above the
        // portal. travelPhase is set after travel() because travel() clears it.
        dragon.getPhaseManager().setPhase(EnderDragonPhase.HOVERING);
        travel(RELOCATE, portal.add(0, 24, 0), 1.2, 100, null, false, false);
        travelPhase = true;
    }

    // ---- the phase-up clips ----

    private void tickPhaseClip(ServerLevel level) {
        // The clip lasts 60 ticks, with the burst at tick 28. It then returns to NORMAL in the
        // holding pattern with a short 20-tick rest.
        hover();
        int t = stateTicks;
        if (t == 28) phaseBurst(level, pendingPhase);
        if (t >= 60) {
            // pendingPhase is cleared only here. That ends blocked(), so damage and hazards
            // resume.
            int done = pendingPhase;
            pendingPhase = -1;
            transitioning = false;
            poise = POISE_MAX;
            setState(NORMAL);
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
            rest = 20;
            resetLanding();
            // Phases two and three open with their signature move.
            if (done == 2) forced.add(DragonMove.SHATTERDIVE);
            else if (done == 3) forced.add(DragonMove.OBLIVION_NOVA);
        }
    }

    private void phaseBurst(ServerLevel level, int phase) {
        Vec3 core = core();
        if (phase == 1) {
            // Aegis breaks, the spike tops flare, players near the portal are launched out.
            aegis = 0;
            aegisCap = 0;
            Vfx.nova(level, portal.add(0, 20, 0), V, 24);
            for (EndSpikeFeature.EndSpike s : EndSpikeFeature.getSpikesForLevel(level)) {
                Vec3 top = DragonFx.spikeTop(s).add(0, 1, 0);
                Vfx.shards(level, top, WHITE, 14, 0.6);
                Vfx.sparks(level, top, V.glow(), 10, 0.5, 0.2);
            }
            // Players within 16 of the portal are pushed outward at 1.2 horizontally and 0.4
            // upward.
            for (ServerPlayer p : DragonFx.players(level, portal, 16)) {
                Vec3 out = DragonFx.away(portal, p.position());
                DragonFx.launch(p, new Vec3(out.x * 1.2, 0.4, out.z * 1.2));
            }
        } else if (phase == 2) {
            // Rifts open and every engaged player goes dark.
            Vfx.explosion(level, core, V, 6);
            Vfx.pillar(level, portal, V, 40, 4);
            for (ServerPlayer p : sense.engaged) {
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false), dragon);
            }
            // Rifts open around the portal only at the start of phase two.
            hazards.openRifts(level, portal);
            DragonFx.sound(level, core, "enrage", 10, 1f);
        } else {
            // Impact frame, nova, and the edge hazard.
            Vfx.impactFrame(level, core, 128, WHITE, 0.8f);
            Vfx.nova(level, core, V, 64);
            hazards.startEdge();
        }
        Vfx.shake(level, core, 96, 0.8, 20);
    }

    /**
     * Queues the nova and then the shatterdive; if the nova is already running, only the
     * shatterdive is queued so it follows. Busy states (dives, slam, grounded, nova) are left to
     * finish; any other move is cut, so the queue starts on the next NORMAL tick.
     */
    private void lastLight(ServerLevel level) {
        lastLight = true;
        Vfx.flash(level, core(), 128, WHITE, 0.5f);
        DragonFx.sound(level, core(), "roar", 10, 0.7f);
        forced.clear();
        if (state() != OBLIVION_NOVA) forced.add(DragonMove.OBLIVION_NOVA); // queued, in order
        forced.add(DragonMove.SHATTERDIVE);
        int s = state();
        boolean busy = s == OBLIVION_NOVA || grounded() || s == DIVE || s == SHATTERDIVE || s == PLUNGE || s == SLAM;
        if (!busy && s != NORMAL) {
            interrupt(level);
            setState(NORMAL);
            if (!perched()) dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        }
        rest = 0;
    }

    // ---- the idle brain ----

    private void tickNormal(ServerLevel level) {
        EnderDragonPhase<?> vp = vanillaPhase();
        // Vanilla hovering serves only the rework's own states, so in NORMAL it is swapped back to
        // the holding pattern.
        if (vp == EnderDragonPhase.HOVERING) { dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN); vp = EnderDragonPhase.HOLDING_PATTERN; }
        // Effects for vanilla's perch roar and breath run on every NORMAL tick, even when a move
        // is queued.
        vanillaPerchMoves(level, vp);

        // Forced moves skip the rest, the perch budgets and the weighted pick, and start one per
        // tick.
        if (!forced.isEmpty()) {
            DragonMove m = forced.poll();
            start(level, m, sense.target());
            return;
        }

        tickPerch(vp);

        if (rest > 0) { rest--; return; }
        pick(level, vp);
    }

    /** Perch time and damage budgets, and the routine landing timer. */
    private void tickPerch(EnderDragonPhase<?> vp) {
        // Two triggers force a takeoff: perch time from phase one (400, 320 or 240 ticks), or 96
        // perch damage in any phase.
        if (perched()) {
            if ((fightPhase >= 1 && perchTicks >= perchLimit()) || perchDamage >= PERCH_BUDGET) {
                perchTicks = 0;
                perchDamage = 0;
                dragon.getPhaseManager().setPhase(EnderDragonPhase.TAKEOFF);
            }
        } else if (fightPhase >= 1 && vp == EnderDragonPhase.HOLDING_PATTERN && --landingTimer <= 0) {
            resetLanding();
            dragon.getPhaseManager().setPhase(EnderDragonPhase.LANDING_APPROACH);
        }
    }

    private int perchLimit() {
        return fightPhase >= 3 ? 240 : fightPhase == 2 ? 320 : 400;
    }

    private void resetLanding() {
        // Uniform draw in the inclusive range; phase two gives 640 + nextInt(261), i.e. 640..900
        // ticks.
        int[] range = fightPhase >= 3 ? new int[] {520, 720}
            : fightPhase == 2 ? new int[] {640, 900} : new int[] {800, 1100};
        landingTimer = range[0] + dragon.getRandom().nextInt(range[1] - range[0] + 1);
    }

    /** Picks a move at random, weighted by utility, with repeats discouraged. */
    private void pick(ServerLevel level, EnderDragonPhase<?> vp) {
        // Picks only while perched (perch moves) or in one of vanilla's three flight phases (air
        // moves), and waits during vanilla's perch roar.
        boolean perched = perched();
        boolean air = vp == EnderDragonPhase.HOLDING_PATTERN
            || vp == EnderDragonPhase.STRAFE_PLAYER || vp == EnderDragonPhase.CHARGING_PLAYER;
        if (!perched && !air || vp == EnderDragonPhase.SITTING_ATTACKING) return;
        ServerPlayer t = sense.target();
        if (t == null) return;

        // Weights are stored by ordinal so that the second loop walks them in the same order.
        DragonMove[] all = DragonMove.values();
        float[] weights = new float[all.length];
        float total = 0;
        for (DragonMove m : all) {
            // A move is skipped if it is not pickable, not yet available in this phase, cooling
            // down, on the wrong side of the perch/air split, or of zero utility.
            if (!m.pickable() || !m.available(fightPhase) || cooldowns[m.ordinal()] > 0)
                continue;
            if ((m.where == DragonMove.Where.PERCH) != perched) continue;
            float u = utility(level, m, t);
            if (u <= 0) continue;
            // Weight is base weight × utility × repeat damping. For example, base 2 with utility 3
            // on the last move used gives 2 × 3 × 0.25 = 1.5.
            float w = m.weight(fightPhase) * u
                * (m == last1 ? 0.25f : m == last2 ? 0.6f : 1f);
            weights[m.ordinal()] = w;
            total += w;
        }
        // When nothing is usable, the pick is retried in 10 ticks.
        if (total <= 0) {
            rest = 10;
            return;
        }
        // Roulette pick: r falls in [0, total), and the move whose weight takes r to 0 or below
        // wins. With weights 1 and 3 and r = 2.5, the first leaves 1.5 and the second drives it to
        // -1.5 and wins.
        float r = dragon.getRandom().nextFloat() * total;
        for (DragonMove m : all) {
            float w = weights[m.ordinal()];
            if (w <= 0) continue;
            if ((r -= w) <= 0) {
                start(level, m, t);
                return;
            }
        }
    }

    // ---- the utility curves ----

    private float utility(ServerLevel level, DragonMove m, ServerPlayer t) {
        // Utility 0 rules a move out, 1 is neutral, and larger values boost it. The int results
        // widen to float.
        DragonSense s = sense;
        double dist = t.position().distanceTo(dragon.position());
        return switch (m) {
            // The strafe needs a target on the ground within 100 flat blocks of the portal.
            case STRAFE_BREATH -> (!t.onGround() || DragonFx.flatDist(t.position(), portal) > 100) ? 0
                : s.kiting() || s.healing ? 1.5f : 1;
            case RAKE_DIVE -> dist > 110 ? 0 : s.gliding || s.pillaring ? 2f : 1;
            case ROAR -> gliderWithin(28) ? 6f : 1;
            // The talon rapture ignores targets more than 10 blocks below the portal top.
            case TALON_RAPTURE -> t.getY() < portal.y - 10 ? 0
                : s.gliding ? 3f : s.pillaring ? 2.5f : s.aiming ? 1.5f : 1;
            case WING_WARD -> s.aiming || s.projectileShare() >= 0.5f || projectileInbound(level) ? 5f : 1;
            case VOID_BEAM -> s.aiming || s.kiting() ? 2f : s.healing ? 1.5f : 1;
            case GRAVITY_WELL -> s.pillaring || s.airTicks >= 60 || s.glidingTicks >= 80 ? 8f : 1;
            case METEOR_RAIN -> t.onGround() ? 1f : 0f;
            // Recall needs at least two empty spikes, and its utility doubles in the lower half of
            // the band.
            case CRYSTAL_RECALL -> DragonFx.emptySpikes(level).size() < 2 ? 0 : belowMidBand() ? 2f : 1f;
            case SHATTERDIVE, OBLIVION_NOVA -> 1f;

            // Perch moves.
            case BREATH_SWEEP -> playersInFront(100, 22) > 0 ? 1 : 0;
            // The tail sweep is favoured six to one when someone stands behind the hips.
            case TAIL_SWEEP -> playerBehindHips() ? 6f : 1;
            case RENDING_BITE -> playerAtHead(7) ? (s.blocking ? 1.5f : 1f) : 0;
            case VOID_FISSURE -> playersInFrontBetween(6, 22) ? 1 : 0;
            case WING_STORM -> playersInFront(60, 10) < 2 && !s.hugging() ? 1 : 2f;
            // Pounce needs a target on the ground 8 to 20 blocks away with ground found under it.
            case POUNCE -> t.onGround() && dist >= 8 && dist <= 20
                && DragonFx.groundBelow(level, t.position().add(0, 1, 0)) != null
                ? (s.aiming || s.kiting() ? 2f : 1f) : 0;
            // Any move not listed gets 0 and is never picked.
            default -> 0f;
        };
    }

    /** Whether health is in the lower half of the current phase band. */
    private boolean belowMidBand() {
        // Phase one spans 0.70 down to 0.40, so it counts as below mid band under 0.55. Phase
        // three spans 0.15 to 0, with its midpoint at 0.075.
        float frac = dragon.getHealth() / dragon.getMaxHealth();
        float top = fightPhase == 0 ? 1 : THRESHOLDS[fightPhase - 1];
        float bottom = fightPhase >= 3 ? 0 : THRESHOLDS[fightPhase];
        return frac < (top + bottom) * 0.5f;
    }

    private boolean gliderWithin(double r) {
        for (ServerPlayer p : sense.engaged)
            if (p.isFallFlying() && p.distanceTo(dragon) <= r) return true;
        return false;
    }

    /**
     * Looks for a player-owned projectile within 24 of the bounding box that moves faster than 0.2
     * per tick (squared speed over 0.04) and has a positive dot product toward the core, meaning
     * it is closing in.
     */
    private boolean projectileInbound(ServerLevel level) {
        Vec3 core = core();
        AABB box = dragon.getBoundingBox().inflate(24);
        for (Projectile p : level.getEntitiesOfClass(Projectile.class, box,
                e -> e.getOwner() instanceof Player)) {
            if (p.getDeltaMovement().lengthSqr() > 0.04
                    && p.getDeltaMovement().dot(core.subtract(p.position())) > 0)
                return true;
        }
        return false;
    }

    // ---- perch geometry ----

    private int playersInFront(double halfAngle, double range) {
        // Counts engaged players within 8 blocks of height that are inside the cone from the body,
        // which gets 6.5 extra reach, and within range of the head itself.
        int n = 0;
        Vec3 head = dragon.head.position();
        for (ServerPlayer p : sense.engaged) {
            if (Math.abs(p.getY() - dragon.getY()) >= 8) continue;
            if (DragonFx.inCone(dragon.position(), fwd(), halfAngle, range + 6.5, p.position())
                    && p.position().distanceTo(head) <= range) n++;
        }
        return n;
    }

    /**
     * True if any engaged player is min..max flat blocks from the head and within 80 degrees of
     * the facing.
     */
    private boolean playersInFrontBetween(double min, double max) {
        Vec3 head = dragon.head.position();
        for (ServerPlayer p : sense.engaged) {
            double d = DragonFx.flatDist(p.position(), head);
            if (d >= min && d <= max
                    && DragonFx.angle(fwd(), p.position().subtract(dragon.position())) < 80)
                return true;
        }
        return false;
    }

    /**
     * Behind means within 12 flat blocks of the hips and more than 60 degrees off the facing.
     */
    private boolean playerBehindHips() {
        Vec3 hips = hips();
        for (ServerPlayer p : sense.engaged)
            if (DragonFx.flatDist(p.position(), hips) <= 12
                    && DragonFx.angle(fwd(), p.position().subtract(dragon.position())) > 60)
                return true;
        return false;
    }

    private boolean playerAtHead(double range) {
        Vec3 head = dragon.head.position();
        for (ServerPlayer p : sense.engaged)
            if (p.position().distanceTo(head) <= range
                    && DragonFx.angle(fwd(), p.position().subtract(dragon.position())) < 70)
                return true;
        return false;
    }

    // ---- starts ----

    private boolean blocked() {
        // True during the summon and whenever a phase transition is pending or its clip is
        // running. Damage, poise loss, hazards and forced moves all stop then.
        int s = state();
        return s == SUMMONING || pendingPhase >= 0 || s == PHASE_1 || s == PHASE_2 || s == PHASE_3;
    }

    /**
     * Perched in phase one draws 26..40. Under soft enrage, a draw of 40 becomes (int)(40 × 0.7) =
     * 28.
     */
    private int restFor(boolean perched) {
        int[] r = (perched ? PERCH_REST : AIR_REST)[Mth.clamp(fightPhase, 0, 3)];
        int v = r[0] + dragon.getRandom().nextInt(r[1] - r[0] + 1);
        return combatTicks >= SOFT_ENRAGE_TICKS ? (int) (v * 0.7f) : v;
    }

    /** Starts a move's cooldown, trimmed under soft enrage. */
    private void setCooldown(DragonMove m) {
        // A zero cooldown leaves the slot untouched. Under soft enrage, 200 becomes 140.
        int cd = m.cooldownTicks(fightPhase);
        if (cd > 0) cooldowns[m.ordinal()] =
            combatTicks >= SOFT_ENRAGE_TICKS ? (int) (cd * 0.7f) : cd;
    }

    /** A move started by the brain. Some air moves travel to a start point first. */
    private void start(ServerLevel level, DragonMove m, @Nullable ServerPlayer t) {
        // Cooldown and repeat history are set at start, so a move that travels first is already
        // cooling down during the travel.
        victim = t;
        setCooldown(m);
        last2 = last1;
        last1 = m;
        Vec3 pos = dragon.position();
        switch (m) {
            case STRAFE_BREATH -> {
                // The start point is 30 blocks behind the target along the flat line from the
                // dragon, 7 above the ground below the target. The line falls back to the facing
                // when the target is under 1 block away flat.
                Vec3 tp = t != null ? t.position() : pos.add(fwd().scale(30));
                Vec3 d = DragonFx.flat(tp.subtract(pos));
                d = d.lengthSqr() < 1 ? fwd() : d.normalize();
                Vec3 g = DragonFx.groundBelow(level, tp.add(0, 0.5, 0));
                double y = (g != null ? g.y : tp.y) + 7;
                // pb holds the strafe direction and speed the cruise altitude.
                pb = d;
                speed = y;
                // 2 × 50 = 100-tick travel limit; a turning travel banks toward the start point
                // using flyTo.
                travel(APPROACH, new Vec3(tp.x - d.x * 30, y, tp.z - d.z * 30), 1.6, 2 * 50, m, true, false);
            }
            case RAKE_DIVE -> {
                // Three passes in phase three, one or two at random in phase two, otherwise one.
                passes = fightPhase >= 3 ? 3 : fightPhase == 2 && dragon.getRandom().nextBoolean() ? 2 : 1;
                pass = 1;
                begin(level, m);
            }
            case TALON_RAPTURE -> {
                Vec3 tp = t != null ? t.position() : pos.add(fwd().scale(30));
                Vec3 d = DragonFx.flat(tp.subtract(pos));
                d = d.lengthSqr() < 1 ? fwd() : d.normalize();
                // Starts 24 blocks short of the target and 10 above it, then the talon rapture
                // begins on arrival.
                travel(APPROACH, tp.subtract(d.scale(24)).add(0, 10, 0), 1.6, 2 * 50, m, true, false);
            }
            case METEOR_RAIN -> travel(RELOCATE, portal.add(0, 28, 0), 1.2, 80, m, false, false);
            // Recall hovers 32 blocks above the portal and aborts through finishAir if it cannot
            // get there within 300 ticks.
            case CRYSTAL_RECALL -> travel(RELOCATE, portal.add(0, 32, 0), 1.0, 15 * 20, m, false, true);
            // The shatterdive skips travel; beginClimb sets move and the climb state itself.
            case SHATTERDIVE -> beginClimb(level);
            case OBLIVION_NOVA -> travel(RELOCATE, novaPoint(level), 1.3, 100, m, false, false);
            default -> begin(level, m);
        }
    }

    private void begin(ServerLevel level, DragonMove m) {
        // Hover moves switch vanilla to HOVERING so that vanilla stops steering; setState bumps
        // the serial.
        move = m;
        if (m.where == DragonMove.Where.HOVER) dragon.getPhaseManager().setPhase(EnderDragonPhase.HOVERING);
        setState(m.state);
        DragonFx.sound(level, dragon.position(), m.anim + ".start", 6, 1f);
        tickMove(level); // run the first tick immediately
    }

    // ---- travel ----

    private void travel(int state, Vec3 to, double speed, int max, @Nullable DragonMove then,
            boolean turning, boolean abort) {
        // Clearing move hides the cast bar and the hit sound during travel. travelLoop and
        // travelPhase are reset here, so callers set them after this call.
        setState(state);
        move = null;
        travelTo = to;
        travelSpeed = speed;
        travelMax = max;
        travelThen = then;
        travelTurning = turning;
        travelAbort = abort;
        travelLoop = false;
        travelPhase = false;
    }

    /**
     * A loop travel runs exactly the given number of ticks under flyTo with a 9-degree turn,
     * whether or not it arrives; the rake uses it between passes.
     */
    private void travelLoop(Vec3 to, double speed, int ticks, DragonMove then) {
        travel(APPROACH, to, speed, ticks, then, true, false);
        travelLoop = true;
    }

    private void tickTravel(ServerLevel level) {
        // With no target set, flyTo reports arrival at once.
        Vec3 to = travelTo != null ? travelTo : dragon.position();
        boolean there;
        if (travelLoop) {
            flyTo(to, travelSpeed, 9);
            there = stateTicks >= travelMax;
        } else if (travelTurning && stateTicks < 60) {
            there = flyTo(to, travelSpeed, 8);
        } else {
            there = steerTo(to, travelSpeed);
        }

        // Approach travels leave a trail every third tick.
        if (state() == APPROACH && stateTicks % 3 == 0) Vfx.trail(level, core(), V, 2);

        // On timeout, abort travels end the move, phase travels still start their clip, and the
        // rest begin their move wherever the dragon is.
        if (there || stateTicks >= travelMax) {
            if (!there && travelAbort) {
                finishAir();
            } else if (travelPhase) {
                // PHASE_1 - 1 + phase maps phases 1, 2 and 3 to 27, 28 and 29.
                setState(PHASE_1 - 1 + Mth.clamp(pendingPhase, 1, 3));
            } else {
                DragonMove next = travelThen;
                if (next == null) finishAir();
                else begin(level, next);
            }
        }
    }

    /** Flies forward while turning toward the target; true once within reach. */
    private boolean flyTo(Vec3 to, double speed, float turn) {
        // Arrival radius is at least 3 or one step. Yaw turns at most the given turn per tick, the
        // dragon steps forward along it, and it climbs 10% of the height gap capped at 60% of the
        // speed; at speed 1.6 and 30 blocks below the target, it rises 0.96 per tick.
        Vec3 pos = dragon.position();
        Vec3 d = to.subtract(pos);
        if (d.length() < Math.max(3, speed)) return true;
        Vec3 flat = DragonFx.flat(d);
        float yaw = dragon.getYRot();
        if (flat.lengthSqr() > 1e-4) {
            yaw = Mth.approachDegrees(yaw, DragonFx.dragonYaw(flat), turn);
            dragon.setYRot(yaw);
        }
        Vec3 f = DragonFx.forward(yaw);
        double climb = Mth.clamp(d.y * 0.1, -speed * 0.6, speed * 0.6);
        dragon.setPos(pos.x + f.x * speed, pos.y + climb, pos.z + f.z * speed);
        dragon.setDeltaMovement(Vec3.ZERO);
        return false;
    }

    /** Moves straight toward a point at a fixed speed; true on arrival. */
    private boolean steerTo(@Nullable Vec3 to, double blocksPerTick) {
        // Snaps onto the target within max(1, step). Otherwise it moves straight along the 3D gap
        // by one step and turns 6 degrees per tick toward it when the flat gap exceeds one block.
        if (to == null) return true;
        Vec3 pos = dragon.position();
        Vec3 d = to.subtract(pos);
        double dist = d.length();
        if (dist < Math.max(1, blocksPerTick)) {
            dragon.setPos(to.x, to.y, to.z);
            return true;
        }
        Vec3 step = d.scale(blocksPerTick / dist);
        dragon.setPos(pos.x + step.x, pos.y + step.y, pos.z + step.z);
        dragon.setDeltaMovement(Vec3.ZERO);
        if (d.horizontalDistanceSqr() > 1) {
            dragon.setYRot(Mth.approachDegrees(dragon.getYRot(),
                DragonFx.dragonYaw(d), 6));
        }
        return false;
    }

    /** Cancels velocity. */
    private void hover() {
        dragon.setDeltaMovement(Vec3.ZERO);
    }

    /** Moves forward along the current heading at constant height. */
    private void glide(double blocksPerTick) {
        Vec3 f = fwd();
        Vec3 pos = dragon.position();
        dragon.setPos(pos.x + f.x * blocksPerTick, pos.y, pos.z + f.z * blocksPerTick);
        dragon.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Ignores near-vertical or zero directions, which have no usable yaw.
     */
    private void turnToward(Vec3 dir, float maxDegrees) {
        Vec3 flat = DragonFx.flat(dir);
        if (flat.lengthSqr() > 1e-4) {
            float yaw = DragonFx.dragonYaw(flat);
            dragon.setYRot(Mth.approachDegrees(dragon.getYRot(), yaw, maxDegrees));
        }
    }

    private void faceVictim(float maxDegrees) {
        if (victim != null && victim.isAlive())
            turnToward(victim.position().subtract(dragon.position()), maxDegrees);
    }

    /**
     * Ends an air move: stops reflection, returns vanilla to the holding pattern and draws an air
     * rest.
     */
    private void finishAir() {
        move = null;
        reflectTicks = 0;
        setState(NORMAL);
        dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        rest = restFor(false);
    }

    /**
     * Ends a perch move, either by taking off or by staying perched with a perch rest.
     */
    private void finishPerch() {
        move = null;
        if (takeoffAfter) {
            takeoff();
        } else {
            setState(NORMAL);
            rest = restFor(true);
        }
    }

    /** Returns to normal and hands flight back to vanilla's takeoff. */
    private void takeoff() {
        takeoffAfter = false;
        move = null;
        setState(NORMAL);
        dragon.getPhaseManager().setPhase(EnderDragonPhase.TAKEOFF);
        rest = restFor(false);
    }

    /** Drops the current move and anything it holds. */
    private void interrupt(ServerLevel level) {
        // Leaves the state and the vanilla phase alone, so callers follow up with setState or a
        // travel. Dropping the carried player here costs no poise.
        if (carried != null) carried = null;
        reflectTicks = 0;
        move = null;
        takeoffAfter = false;
        travelThen = null;
        travelPhase = false;
        lines.clear();
    }

    // ========================================================================
    // Moves
    // ========================================================================

    private void tickMove(ServerLevel level) {
        // The hit sound plays only when move matches the running state on a hit tick, and never at
        // t = 0.
        DragonMove m = move;
        int t = stateTicks;
        if (m != null && m.state == state() && t > 0 && m.hitAt(t)) {
            DragonFx.sound(level, dragon.position(), m.anim + ".hit", 6,
                0.95f + dragon.getRandom().nextFloat() * 0.1f);
        }
        switch (state()) {
            case SWEEP -> tickBreathSweep(level);
            case CHANNEL -> tickRecall(level);
            case DIVE -> tickClimb(level);
            case SLAM -> tickSlam(level);
            case ROAR -> tickRoar(level);
            case PLUNGE -> tickPlunge(level);
            case STRAFE_BREATH -> tickStrafeBreath(level);
            case RAKE_DIVE -> tickRake(level);
            case TALON_RAPTURE -> tickTalon(level);
            case WING_WARD -> tickWingWard(level);
            case VOID_BEAM -> tickVoidBeam(level);
            case GRAVITY_WELL -> tickGravityWell(level);
            case METEOR_RAIN -> tickMeteorRain(level);
            case SHATTERDIVE -> tickApex(level);
            case OBLIVION_NOVA -> tickNova(level);
            case TAIL_SWEEP -> tickTailSweep(level);
            case RENDING_BITE -> tickBite(level);
            case VOID_FISSURE -> tickFissure(level);
            case WING_STORM -> tickWingStorm(level);
            case POUNCE -> tickPounce(level);
            // A state with no handler ends at once.
            default -> { move = null; setState(NORMAL); }
        }
    }

    private boolean hit(int t) {
        return move != null && move.hitAt(t);
    }

    /** Mouth flash for the vanilla fireball; the orb itself is vanilla's. */
    private void tickFireball(ServerLevel level) {
        // Flashes at tick 4 and returns to NORMAL after 20 ticks.
        if (stateTicks == 4) {
            Vec3 mouth = mouth();
            Vfx.flare(level, mouth, WHITE, 2.6, 5);
            Vfx.flare(level, mouth, V.glow(), 4.5, 8);
            Vfx.sparks(level, mouth, V.glow(), 10, 0.4, 0.25);
        }
        if (stateTicks > 20) { move = null; setState(NORMAL); }
    }

    /** Fans out every fresh dragon fireball near the dragon, from phase one on. */
    private void fanOrbs(ServerLevel level) {
        // Only the dragon's own fireballs within 16 blocks that are at most one tick old are
        // fanned.
        if (fightPhase < 1) return;
        AABB box = dragon.getBoundingBox().inflate(16);
        for (DragonFireball orb : level.getEntitiesOfClass(DragonFireball.class, box,
                e -> e.getOwner() == dragon && e.tickCount <= 1)) {
            onOrb(level, orb);
        }
    }

    /** Adds extra orbs beside a fresh one: two, or four in phase three. */
    public void onOrb(ServerLevel level, DragonFireball orb) {
        if (fightPhase < 1) return;
        // Extra orbs are turned about the vertical axis by these degrees from the original
        // velocity; the rotation keeps their speed.
        float[] angles = fightPhase >= 3 ? new float[] {-24, -12, 12, 24} : new float[] {-12, 12};
        Vec3 v = orb.getDeltaMovement();
        // A still orb has no direction to fan from.
        if (v.lengthSqr() < 1e-6) return;
        for (float deg : angles) {
            Vec3 dir = v.yRot(deg * Mth.DEG_TO_RAD);
            DragonFireball extra = new DragonFireball(level, dragon, dir.normalize());
            extra.snapTo(orb.getX(), orb.getY(), orb.getZ(), 0, 0);
            extra.setDeltaMovement(dir);
            level.addFreshEntity(extra);
        }
    }

    // ---- flight moves ----

    private void tickRoar(ServerLevel level) {
        // Glides slowly for 48 ticks; the blast at tick 12 reaches players within 18 of the head.
        int t = stateTicks;
        glide(0.3);
        Vec3 head = dragon.head.position();
        if (t == 0) Vfx.chargeUp(level, mouth(), V, 12);
        if (t == 12) {
            Vfx.nova(level, core(), V, 18);
            Vfx.shake(level, head, 64, 0.7, 20);
            for (ServerPlayer p : DragonFx.players(level, head, 18)) {
                Vec3 out = DragonFx.away(head, p.position());
                // Gliders with no ground below are only pushed. Over ground they are stopped, hurt
                // and driven down, and given slow falling if more than 20 above the ground.
                if (p.isFallFlying()) {
                    // Gliders over ground are knocked out of the air.
                    Vec3 g = DragonFx.ground(level, p.getX(), p.getZ());
                    if (g == null) { DragonFx.launch(p, new Vec3(out.x * 0.8, 0.2, out.z * 0.8)); continue; }
                    p.stopFallFlying();
                    DragonFx.hurt(level, dragon, p, dmg(6), false);
                    DragonFx.launch(p, new Vec3(out.x * 1.6, -0.4, out.z * 1.6));
                    if (p.getY() - g.y > 20)
                        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0), dragon);
                } else {
                    DragonFx.launch(p, new Vec3(out.x * 0.8, 0.3, out.z * 0.8));
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false), dragon);
                }
            }
        }
        if (t >= 48) finishAir();
    }

    private void tickStrafeBreath(ServerLevel level) {
        int t = stateTicks;
        Vec3 d = pb;
        turnToward(d, 8);
        // Fly straight along the strafe line, easing toward the cruise altitude.
        Vec3 pos = dragon.position();
        // The cruise altitude is approached at most 0.4 per tick. Because pb is a unit vector, the
        // dragon covers one block per tick flat.
        double y = pos.y + Mth.clamp(speed - pos.y, -0.4, 0.4);
        dragon.setPos(pos.x + d.x, y, pos.z + d.z);
        dragon.setDeltaMovement(Vec3.ZERO);
        if (t == 0) {
            Vec3 g = DragonFx.ground(level, pos.x, pos.z);
            // At the start, a 52-long telegraph is laid from the ground below, or from 7 below the
            // cruise altitude if no ground is found.
            Vfx.telegraphLine(level, g != null ? g : new Vec3(pos.x, speed - 7, pos.z), d, 52, 4, 16, V);
        }
        // The breath lands on the ground 2 blocks further along the strafe from a point 4.3
        // forward and 0.5 below the dragon's position.
        Vec3 mouth = at(4.3, -0.5);
        Vec3 g = DragonFx.ground(level, mouth.x + d.x * 2, mouth.z + d.z * 2);
        if (t >= 16 && t <= 50) {
            if (t % 2 == 0 && g != null) {
                Vfx.beam(level, mouth, g, V, 0.8);
                Vfx.smoke(level, g, V.smoke(), 3, 0.6, 1.2);
            }
        }
        // Each hit tick hurts players within 2.5 flat and 4 in height of the spot, and leaves a
        // pool lasting 140 ticks from phase two, otherwise 80.
        if (hit(t) && g != null) {
            for (ServerPlayer p : DragonFx.players(level, g, 6)) {
                if (DragonFx.flatDist(p.position(), g) <= 2.5
                        && Math.abs(p.getY() - g.y) <= 4)
                    DragonFx.hurt(level, dragon, p, dmg(7), false);
            }
            DragonFx.pool(level, dragon, g, 2.4f, fightPhase >= 2 ? 140 : 80);
            Vfx.impact(level, g, V, 0.8);
        }
        if (t >= 60) finishAir();
    }

    // ---- air moves ----

    /** Rake dive through the target's predicted position, up to three passes. */
    private void tickRake(ServerLevel level) {
        // Three stages: ticks 0 to 8 rise and turn toward the aim, 9 to 20 dive, then the dragon
        // climbs out until tick 40.
        int t = stateTicks;
        ServerPlayer tg = victim;
        Vec3 pos = dragon.position();
        if (t == 0) {
            // Aims at the target's position predicted 20 ticks ahead, or 24 ahead and 20 below the
            // dragon, then snaps the aim to the ground.
            Vec3 aim = tg != null && tg.isAlive() ? predict(tg, 20)
                : pos.add(fwd().scale(24)).add(0, -20, 0);
            Vec3 g = DragonFx.groundBelow(level, aim.add(0, 1, 0));
            pa = g != null ? g : aim;
            pc = pos; // dash-trail anchor
        }
        if (t <= 8) {
            Vec3 toP = DragonFx.flat(pa.subtract(pos));
            turnToward(toP, 8);
            Vec3 f = fwd();
            // Wind-up moves 0.5 forward and 0.375 up per tick.
            dragon.setPos(pos.x + f.x * 0.5, pos.y + 0.375, pos.z + f.z * 0.5);
            if (t == 4) {
                Vec3 g0 = DragonFx.ground(level, pos.x, pos.z);
                Vec3 from = g0 != null ? g0 : new Vec3(pos.x, pa.y, pos.z);
                Vec3 line = DragonFx.flat(pa.subtract(from));
                Vfx.telegraphLine(level, from, line.lengthSqr() > 1e-4 ? line.normalize() : f,
                    line.length() + 10, 5, 16, V);
            }
            if (t == 8) {
                Vec3 d = pa.add(0, 2.2, 0).subtract(dragon.position());
                // Dive speed covers the distance in about 12 ticks, clamped to 1.2..2.6; 24 blocks
                // gives 2.0.
                speed = Mth.clamp(d.length() / 12.0, 1.2, 2.6);
                pb = d.lengthSqr() > 1e-4 ? d.normalize() : f;
                pc = dragon.position();
            }
        } else if (t <= 20) {
            Vec3 d = pa.add(0, 2.2, 0).subtract(pos);
            // The step shrinks to the remaining distance, so the dive stops 2.2 above the aim.
            double step = Math.min(speed, d.length());
            if (step > 0.01) {
                Vec3 s = d.normalize().scale(step);
                dragon.setPos(pos.x + s.x, pos.y + s.y, pos.z + s.z);
            }
            turnToward(pb, 10);
            if (t % 2 == 0) Vfx.streaks(level, core(), pb.scale(-3), V, 4);
            if (t == 20) rakeHit(level);
        } else {
            // Climb out at 45 degrees along the dive heading.
            Vec3 h = DragonFx.flat(pb);
            h = h.lengthSqr() > 1e-4 ? h.normalize() : fwd();
            // 0.707 is cos 45°, which gives one block per tick split evenly between flat and
            // vertical.
            dragon.setPos(pos.x + h.x * 0.707, pos.y + 0.707, pos.z + h.z * 0.707);
        }
        dragon.setDeltaMovement(Vec3.ZERO);

        // Extra passes loop back for 40 ticks toward 12 above the target and restart the rake. A
        // three-pass rake in phase three chains into the shatterdive if it is off cooldown.
        if (t >= 40) {
            if (pass < passes) {
                pass++;
                Vec3 back = (tg != null && tg.isAlive() ? tg.position() : pa).add(0, 12, 0);
                travelLoop(back, 1.4, 40, DragonMove.RAKE_DIVE);
            } else if (passes >= 3 && fightPhase >= 3
                    && cooldowns[DragonMove.SHATTERDIVE.ordinal()] <= 0) {
                start(level, DragonMove.SHATTERDIVE, tg);
            } else {
                finishAir();
            }
        }
    }

    /**
     * Hits players whose centre is within 3.5 of the belly point and flings them along the dive
     * heading.
     */
    private void rakeHit(ServerLevel level) {
        Vec3 belly = grabPoint();
        Vec3 h = DragonFx.flat(pb);
        h = h.lengthSqr() > 1e-4 ? h.normalize() : fwd();
        for (ServerPlayer p : DragonFx.players(level, belly, 5)) {
            if (DragonFx.center(p).distanceTo(belly) > 3.5) continue;
            DragonFx.hurt(level, dragon, p, dmg(14), false);
            DragonFx.launch(p, new Vec3(h.x * 1.2, 0.9, h.z * 1.2));
        }
        Vfx.claw(level, belly, DragonFx.fxYaw(h), 20, 4.5, V);
        Vfx.dashTrail(level, pc, dragon.position(), V);
        Vfx.streaks(level, belly, pb.scale(4), V, 12);
        Vfx.impact(level, belly, V, 1.0);
    }

    /** Talon rapture: swoop in, grab a player, carry them around the portal and throw them. */
    private void tickTalon(ServerLevel level) {
        // Timeline: approach until tick 20, grab at 20, carry while circling until 64, throw at
        // 64, end at 80. A miss ends the move at 32.
        int t = stateTicks;
        ServerPlayer tg = victim;
        Vec3 pos = dragon.position();
        if (t == 0) {
            Vec3 at = tg != null && tg.isAlive() ? predict(tg, 20) : pos.add(fwd().scale(24)).add(0, -10, 0);
            Vec3 d = DragonFx.flat(at.subtract(pos));
            d = d.lengthSqr() < 1e-4 ? fwd() : d.normalize();
            // Places pa so the talon strike point, 0.75 back and 0.8 down in local space, lands
            // 0.9 above the target's feet.
            pa = at.add(0, 0.9 - TALON_STRIKE[1], 0).subtract(d.scale(TALON_STRIKE[0]));
            // Lift the strike point a little if the jaw would otherwise end up in the ground.
            Vec3 jaw = pa.add(d.scale(TALON_JAW[0]));
            Vec3 g = DragonFx.ground(level, jaw.x, jaw.z);
            // lift is how far the jaw sits below 0.6 above the ground. Ground at 64 with the jaw
            // at 62.7 gives 64.6 − 62.7 = 1.9, which is applied; lifts of 2.5 or more are not.
            double lift = g == null ? 0 : g.y + 0.6 - (pa.y + TALON_JAW[1]);
            if (lift > 0 && lift < 2.5) pa = pa.add(0, lift, 0);
            pb = d;
            // Pace the approach to arrive in about 20 ticks.
            speed = Mth.clamp(pa.distanceTo(pos) / 20.0, 1.2, 2.4);
            carried = null;
        }
        if (t < 20) {
            Vec3 d = pa.subtract(pos);
            double step = Math.min(speed, d.length());
            if (step > 0.01) {
                Vec3 s = d.normalize().scale(step);
                dragon.setPos(pos.x + s.x, pos.y + s.y, pos.z + s.z);
            }
            turnToward(pb, 8);
            if (t == 2) {
                Vec3 g0 = DragonFx.ground(level, pos.x, pos.z);
                Vec3 from = g0 != null ? g0 : new Vec3(pos.x, pa.y + 0.1, pos.z);
                Vfx.telegraphLine(level, from, pb, DragonFx.flatDist(from, pa) + 4, 4, 18, V);
                if (tg != null) {
                    Vec3 feet = DragonFx.groundBelow(level, tg.position().add(0, 0.5, 0));
                    if (feet != null) Vfx.telegraphCircle(level, feet, 3, 18, V);
                }
            }
            if (t % 2 == 0) Vfx.streaks(level, core(), pb.scale(-3), V, 3);
        } else if (t == 20) {
            grab(level);
        } else if (t < 64) {
            // After a miss (stage 2), the move ends at tick 32 while the overextension still runs.
            if (stage == 2 && t >= 32) { finishAir(); return; }
            // Climb while circling the portal.
            double ang = Math.atan2(pos.z - portal.z, pos.x - portal.x) + 0.05;
            // Each tick aims 0.05 radians further around a 20-block circle 14 above the portal,
            // moving one block flat and at most 0.35 vertically.
            Vec3 goal = new Vec3(portal.x + Math.cos(ang) * 20, portal.y + 14, portal.z + Math.sin(ang) * 20);
            Vec3 d = goal.subtract(pos);
            Vec3 flat = DragonFx.flat(d);
            Vec3 step = flat.length() > 1 ? flat.normalize() : flat;
            dragon.setPos(pos.x + step.x, pos.y + Mth.clamp(d.y, -0.35, 0.35), pos.z + step.z);
            turnToward(step, 8);
            carryTick(level);
        }
        // throwCarried does nothing if the player has already broken free.
        if (t == 64) throwCarried(level);
        dragon.setDeltaMovement(Vec3.ZERO);
        if (t >= 80) finishAir();
    }

    /** Grabs the victim, or else the nearest engaged player, at the talons; a miss leaves it open. */
    private void grab(ServerLevel level) {
        // The victim is taken if within 3.5 of the talons; otherwise the nearest engaged player
        // within 3.5.
        Vec3 talon = talonPoint();
        ServerPlayer best = null;
        if (victim != null && victim.isAlive()
                && DragonFx.center(victim).distanceTo(talon) <= 3.5)
            best = victim;
        else {
            double bestD = 3.5;
            for (ServerPlayer p : sense.engaged) {
                double d = DragonFx.center(p).distanceTo(talon);
                if (d <= bestD) { bestD = d; best = p; }
            }
        }
        if (best == null) {
            stage = 2; // missed: overextended
            // 40 ticks of ×1.2 incoming damage after a miss.
            overextended = 40;
            Vfx.sparks(level, talon, WHITE, 12, 0.4, 0.2);
            Vfx.claw(level, talon, DragonFx.fxYaw(fwd()), 60, 2.5, V);
        } else {
            stage = 1;
            carried = best;
            carriedOwn = 0;
            carriedOthers = 0;
            best.stopFallFlying();
            DragonFx.hurt(level, dragon, best, dmg(8), false);
            best.sendOverlayMessage(Component.translatableWithFallback(
                "message.mysticalterrain.dragon.grabbed", "Strike the dragon to break free!"));
            Vfx.impact(level, talon, V, 1.2);
            Vfx.claw(level, talon, DragonFx.fxYaw(fwd()), 60, 3, V);
        }
    }

    /** Pulls the carried player along under the talons; they break free on distance or damage. */
    private void carryTick(ServerLevel level) {
        // Each tick pulls the player 60% of the way toward a point 1.7 below the carry point, adds
        // the dragon's last-tick motion, and clears fall distance.
        ServerPlayer p = carried;
        if (p != null) {
            if (!p.isAlive() || p.isSpectator() || p.level() != level) {
                carried = null;
                return;
            }
            Vec3 talon = carryPoint();
            // The grip breaks if the player drifts more than 6 away, deals 14 themselves, or
            // others deal 40, counted from the pre-multiplier damage recorded in hurt.
            if (DragonFx.center(p).distanceTo(talon) > 6
                    || carriedOwn >= 14f || carriedOthers >= 40f) {
                breakFree(level);
                return;
            }
            Vec3 velocity = dragon.position().subtract(lastPos);
            Vec3 hang = talon.add(0, -1.7, 0);
            DragonFx.launch(p, hang.subtract(p.position()).scale(0.6).add(velocity));
            p.resetFallDistance();
            if (stateTicks % 4 == 0)
                Vfx.streaks(level, talon, velocity.scale(-4), V, 3);
        }
    }

    /** Releases the carried player and costs the dragon poise. */
    private void breakFree(ServerLevel level) {
        // stage 3 marks the break. The freed player gains 15 threat and the dragon loses 40 poise.
        ServerPlayer p = carried;
        carried = null;
        if (p != null) {
            stage = 3;
            sense.threat.add(p, 15f);
            losePoise(40f);
            Vec3 talon = carryPoint();
            Vfx.shards(level, talon, WHITE, 16, 0.5);
            Vfx.flare(level, talon, WHITE, 3, 6);
            DragonFx.sound(level, talon, "hurt", 5, 1.1f);
        }
    }

    /** Hurls the carried player down toward a point near the portal. */
    private void throwCarried(ServerLevel level) {
        // Aims 8..14 blocks from the portal on the player's side, throwing 1.8 flat toward that
        // point and 1.4 down. A player right over the portal is treated as being on its +x side.
        ServerPlayer p = carried;
        carried = null;
        if (p == null) return;
        Vec3 out = DragonFx.flat(p.position().subtract(portal));
        out = out.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : out.normalize();
        Vec3 aim = portal.add(out.scale(8 + dragon.getRandom().nextDouble() * 6));
        Vec3 d = DragonFx.flat(aim.subtract(p.position()));
        d = d.lengthSqr() > 1e-4 ? d.normalize() : out.scale(-1);
        DragonFx.launch(p, new Vec3(d.x * 1.8, -1.4, d.z * 1.8));
        // Track the throw until the player lands.
        thrown = p;
        thrownTicks = 0;
        Vfx.streaks(level, DragonFx.center(p), new Vec3(d.x * 4, -3, d.z * 4), V, 10);
    }

    /** Removes the carried and thrown players from a hit list. */
    public List<Entity> spare(List<Entity> hit) {
        // Returns the same list when nobody is carried or thrown, otherwise a copy without those
        // players.
        if (carried == null && thrown == null) return hit;
        List<Entity> out = new ArrayList<>(hit);
        out.remove(carried);
        out.remove(thrown);
        return out;
    }

    /**
     * Landing after the first two ticks deals 12 to the thrown player, and 5 plus a push to others
     * within 3. Fall distance is cleared each tick so vanilla fall damage does not stack on the
     * throw.
     */
    private void tickThrown(ServerLevel level) {
        ServerPlayer p = thrown;
        if (p == null) return;
        thrownTicks++;
        if (!p.isAlive() || p.level() != level || thrownTicks > 60) {
            thrown = null;
            return;
        }
        p.resetFallDistance();
        if (thrownTicks > 2 && p.onGround()) {
            thrown = null;
            Vec3 at = p.position();
            DragonFx.hurt(level, dragon, p, dmg(12), false);
            Vfx.heavyImpact(level, at, V, 0.8);
            DragonFx.sound(level, at, "talon_rapture.hit", 5, 0.8f);
            for (ServerPlayer o : DragonFx.players(level, at, 3)) {
                if (o == p) continue;
                DragonFx.hurt(level, dragon, o, dmg(5), false);
                Vec3 away = DragonFx.away(at, o.position());
                DragonFx.launch(o, new Vec3(away.x * 0.8, 0.3, away.z * 0.8));
            }
        }
    }

    /** Wing ward: an obsidian shield that reflects projectiles, then a push. */
    private void tickWingWard(ServerLevel level) {
        // The shield goes up at tick 8 with 48 obsidian lasting 160 ticks and 36 ticks of
        // reflection; the push comes at tick 44 and the move ends at 50.
        int t = stateTicks;
        hover();
        faceVictim(6);
        if (t == 8) {
            obsidian = 48;
            obsidianTicks = 160;
            reflectTicks = 36;
            Vfx.shieldBubble(level, core(), 5, V, 36);
            Vfx.flare(level, core(), WHITE, 5, 8);
        }
        if (t == 44) {
            Vec3 core = core();
            Vfx.shockwave(level, core, V, 8);
            Vfx.streaks(level, core, fwd().scale(4), V, 10);
            for (ServerPlayer p : DragonFx.players(level, core, 8)) {
                Vec3 out = DragonFx.away(core, p.position());
                DragonFx.launch(p, new Vec3(out.x * 0.6, 0.3, out.z * 0.6));
            }
        }
        if (t >= 50) finishAir();
    }

    /** Void beam: a beam from the jaw whose aim follows the victim at a capped rate. */
    private void tickVoidBeam(ServerLevel level) {
        // Charges until tick 30 with thin aiming beams, fires every other tick until 66, and ends
        // at 70.
        int t = stateTicks;
        ServerPlayer tg = victim;
        Vec3 pos = dragon.position();
        if (t == 0) {
            pa = tg != null ? tg.position() : pos.add(fwd().scale(20)).add(0, -18, 0);
        }
        // Hold 18 blocks above the ground below.
        hover();
        Vec3 g = DragonFx.ground(level, pos.x, pos.z);
        // Holds 18 above the ground below, changing height by at most 0.25 per tick.
        double wantY = (g != null ? g.y : pos.y - 18) + 18;
        dragon.setPos(pos.x, pos.y + Mth.clamp(wantY - pos.y, -0.25, 0.25), pos.z);
        turnToward(pa.subtract(pos), 5);
        // The aim drifts toward the victim, slower once the beam fires.
        if (tg != null && tg.isAlive()) {
            // The aim moves 0.35 per tick while charging and 0.22 while firing, and snaps onto the
            // victim once it is within that step.
            double cap = t < 30 ? 0.35 : 0.22;
            Vec3 d = tg.position().subtract(pa);
            pa = d.length() <= cap ? tg.position() : pa.add(d.normalize().scale(cap));
        }
        Vec3 mouth = jaw(BEAM_JAW, t);
        if (t == 0) {
            Vfx.chargeUp(level, jaw(BEAM_JAW, 30), V, 30);
            Vec3 g0 = g != null ? g : new Vec3(pos.x, pa.y, pos.z);
            Vec3 dir = DragonFx.flat(pa.subtract(g0));
            Vfx.telegraphLine(level, g0, dir.lengthSqr() > 1e-4 ? dir.normalize() : fwd(),
                Math.max(4, dir.length()), 2, 30, V);
        }
        if (t < 30) {
            if (t % 4 == 0) Vfx.beam(level, mouth, pa, V, 0.12, 4);
        } else if (t <= 66) {
            if (t % 2 == 0) {
                Vec3 aim = pa.subtract(mouth);
                // The beam extends 8 past the aim point and is cut short by rayEnd.
                Vec3 end = DragonFx.rayEnd(level, mouth, pa.add(aim.normalize().scale(8)), dragon);
                Vfx.beam(level, mouth, end, V, 1.2);
                if (hit(t)) {
                    for (ServerPlayer p : DragonFx.players(level, mouth, 80)) {
                        Vec3 c = DragonFx.center(p);
                        // A player is hit within 2.2 of the beam end or within 1.5 of the beam
                        // segment.
                        if (c.distanceTo(end) <= 2.2 || DragonFx.toSegment(c, mouth, end) <= 1.5)
                            DragonFx.hurt(level, dragon, p, dmg(7), false);
                    }
                    Vfx.groundCrack(level, end, 1.6, V);
                    Vfx.impact(level, end, V, 0.7);
                    // From phase two, a pool drops on hit ticks where (t − 30) % 16 == 8, such as
                    // 38 and 54.
                    if (fightPhase >= 2 && (t - 30) % 16 == 8) DragonFx.pool(level, dragon, end, 2.0f, 100);
                }
            }
        }
        if (t >= 70) finishAir();
    }

    /** Gravity well: pulls players in and down, then slams them. */
    private void tickGravityWell(ServerLevel level) {
        // Re-aims at tick 10, pulls from 24 through 67, slams at 68, and ends at 80.
        int t = stateTicks;
        ServerPlayer tg = victim;
        hover();
        faceVictim(5);
        if (t == 0) {
            Vfx.chargeUp(level, jaw(WELL_JAW, 24), V, 24);
            pa = dragon.position().add(fwd().scale(12)).add(0, -10, 0);
        }
        if (t == 10) {
            // Re-aim at the victim's predicted position.
            Vec3 at = tg != null && tg.isAlive() ? predict(tg, 10) : pa;
            pa = at.add(0, 1, 0);
            Vec3 g = DragonFx.groundBelow(level, pa);
            Vfx.telegraphCircle(level, g != null ? g : pa, 8, 22, V);
        }
        if (t == 24) Vfx.vortex(level, pa, 8, 8, V, 48);
        if (t >= 24 && t < 68) {
            if (t % 4 == 0) Vfx.beam(level, jaw(WELL_JAW, t), pa, V, 0.3);
            for (ServerPlayer p : DragonFx.players(level, pa, 8)) {
                Vec3 in = pa.subtract(p.position());
                // Players within 8 are pulled 0.09 per tick toward the centre and 0.06 per tick
                // down.
                Vec3 pull = in.lengthSqr() > 1e-4 ? in.normalize().scale(0.09) : Vec3.ZERO;
                DragonFx.nudge(p, pull.add(0, -0.06, 0)); // pull in and down
            }
            if (hit(t)) {
                for (ServerPlayer p : DragonFx.players(level, pa, 3))
                    DragonFx.hurt(level, dragon, p, dmg(5), true);
                Vfx.flare(level, pa, WHITE, 3, 6);
                Vfx.ring(level, pa, V.glow(), 3, 8);
            }
        }
        if (t == 68) {
            Vec3 g = DragonFx.groundBelow(level, pa);
            Vfx.nova(level, pa, V, 8);
            Vfx.heavyImpact(level, g != null ? g : pa, V, 1.0);
            for (ServerPlayer p : DragonFx.players(level, pa, 8)) {
                DragonFx.hurt(level, dragon, p, dmg(8), false);
                if (p.isFallFlying()) p.stopFallFlying();
                Vec3 out = DragonFx.away(pa, p.position());
                DragonFx.launch(p, new Vec3(out.x * 0.7, -1.0, out.z * 0.7));
            }
        }
        if (t >= 80) finishAir();
    }

    // ---- terrain moves ----

    private void tickMeteorRain(ServerLevel level) {
        // Meteors fall on the move's hit ticks, after a charge-up at tick 0, and the move ends at
        // 100.
        int t = stateTicks;
        hover();
        faceVictim(5);
        if (t == 0) Vfx.chargeUp(level, core(), V, 30);
        if (hit(t)) {
            List<ServerPlayer> engaged = sense.engaged;
            // Two meteors plus one per extra engaged player, capped at 5, plus one more in phase
            // three; three players in phase three give 4 + 1 = 5.
            int n = Math.min(5, 2 + Math.max(0, engaged.size() - 1))
                + (fightPhase >= 3 ? 1 : 0);
            // The volley index shifts which engaged player each meteor starts from, so successive
            // volleys rotate through the players.
            int volley = (t - 30) / 10;
            for (int i = 0; i < n; i++) {
                Vec3 at = null;
                // Every meteor but the last targets a player; the last, and any whose ground
                // lookup fails, falls on a random island spot.
                if (i < n - 1 && !engaged.isEmpty()) {
                    ServerPlayer p = engaged.get((volley + i) % engaged.size());
                    at = DragonFx.groundBelow(level, predict(p, 20).add(0, 1, 0));
                }
                if (at == null) at = randomIsland(level, 32);
                if (at != null) hazards.meteor(level, at, false);
            }
            // At tick 80 an extra meteor targets the victim.
            if (t == 80 && victim != null && victim.isAlive()) {
                Vec3 at = DragonFx.groundBelow(level, predict(victim, 20).add(0, 1, 0));
                if (at != null) hazards.meteor(level, at, true);
            }
            Vfx.flare(level, core(), WHITE, 4, 6);
        }
        if (t >= 100) finishAir();
    }

    private @Nullable Vec3 randomIsland(ServerLevel level, double radius) {
        // Makes up to 10 tries. The square root of the random radius spreads points evenly over
        // the disc, and only ground within 16 in height of the portal is accepted; otherwise it
        // returns null.
        for (int i = 0; i < 10; i++) {
            double a = dragon.getRandom().nextDouble() * Math.PI * 2;
            double r = Math.sqrt(dragon.getRandom().nextDouble()) * radius;
            Vec3 g = DragonFx.ground(level, portal.x + Math.cos(a) * r, portal.z + Math.sin(a) * r);
            if (g != null && Math.abs(g.y - portal.y) < 16) return g;
        }
        return null;
    }

    // ---- crystal recall ----

    private void tickRecall(ServerLevel level) {
        // Picks 2 random empty spikes (3 from phase two), channels until channelLength, then
        // rebuilds them. Enough damage first breaks it into a crash.
        int t = stateTicks;
        hover();
        Vec3 core = core();
        if (t == 0) {
            recall.clear();
            List<EndSpikeFeature.EndSpike> empty = new ArrayList<>(DragonFx.emptySpikes(level));
            int want = fightPhase >= 2 ? 3 : 2;
            while (!empty.isEmpty() && recall.size() < want) {
                recall.add(empty.remove(dragon.getRandom().nextInt(empty.size())));
            }
            channelDamage = 0;
            channelLength = fightPhase >= 2 ? 120 : 140;
            for (EndSpikeFeature.EndSpike spike : recall) {
                Vfx.pillar(level, DragonFx.spikeTop(spike), V, 16, 1.4);
            }
            level.playSound(null, core.x, core.y, core.z, MysticalBosses.DRAGON_CHANNEL,
                SoundSource.HOSTILE, 6, 0.8f);
        }
        // Beams from the chosen spikes to the core.
        if (t % 6 == 0) {
            for (EndSpikeFeature.EndSpike spike : recall) {
                Vfx.beam(level, DragonFx.spikeTop(spike).add(0, 1, 0), core, V, 0.45, 8);
            }
        }
        if (t % 10 == 0) {
            Vfx.flare(level, core, WHITE, 3 + t / 60.0, 12);
            Vfx.ring(level, core, V.glow(), 6, 12);
        }
        if (t > 0 && t % 20 == 0) {
            level.playSound(null, core.x, core.y, core.z, MysticalBosses.DRAGON_CHANNEL,
                SoundSource.HOSTILE, 4, 0.6f + t / 300f);
        }

        // The threshold uses pre-multiplier damage. Breaking bypasses poise and sets a 120-tick
        // stun.
        if (channelDamage >= (fightPhase >= 2 ? 55 : 40)) {
            Vfx.explosion(level, core, V, 4.5);
            DragonFx.sound(level, core, "hurt", 6, 0.6f);
            staggered = true;
            breakPending = false;
            groundedFor = 120;
            move = null;
            startCrash(level);
            return;
        }
        if (t >= channelLength) {
            boolean shroud = fightPhase >= 2;
            for (EndSpikeFeature.EndSpike spike : recall) {
                EndCrystal crystal = DragonFx.rebuildCrystal(level, spike);
                if (shroud) hazards.shroud(level, crystal, 200);
                aegis += 12; // each rebuilt crystal restores aegis
            }
            // A recall can raise aegisCap above its crystal-count value.
            aegisCap = Math.max(aegisCap, aegis);
            hazards.refreshCrystals(level);
            // Let the vanilla fight recount its crystals.
            EnderDragonFight fight = dragon.getDragonFight();
            if (fight != null)
                ((EnderDragonFightInvoker) fight).mysticalterrain$updateCrystalCount();
            recall.clear();
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
            // A completed recall goes straight into the roar.
            begin(level, DragonMove.ROAR);
        }
    }

    /** Shatterdive: picks a landing point and climbs 58 blocks above it. */
    private void beginClimb(ServerLevel level) {
        // The landing point is the portal, unless a live victim is more than 20 flat from it. Then
        // it is the victim predicted 60 ticks ahead, pulled within 36 of the portal, if the ground
        // there is within 20 in height.
        ServerPlayer t = victim;
        Vec3 p = portal;
        if (t != null && t.isAlive() && DragonFx.flatDist(t.position(), portal) > 20) {
            Vec3 pr = predict(t, 60);
            Vec3 off = new Vec3(pr.x - portal.x, 0, pr.z - portal.z);
            if (off.length() > 36) off = off.normalize().scale(36);
            Vec3 g = DragonFx.ground(level, portal.x + off.x, portal.z + off.z);
            if (g != null && Math.abs(g.y - portal.y) < 20) p = g;
        }
        pa = p;
        move = DragonMove.SHATTERDIVE;
        dragon.getPhaseManager().setPhase(EnderDragonPhase.HOVERING);
        setState(DIVE);
        shatterStart = dragon.tickCount;
        // Estimated cast length: climb ticks at 1.3 blocks per tick, plus 50 and 20. A climb of 65
        // blocks gives 50 + 50 + 20 = 120.
        shatterLength = (int) (dragon.position().distanceTo(p.add(0, 58, 0)) / 1.3) + 50 + 20;
        level.playSound(null, dragon.getX(), dragon.getY(), dragon.getZ(), MysticalBosses.DRAGON_ROAR,
            SoundSource.HOSTILE, 8, 0.7f);
    }

    private void tickClimb(ServerLevel level) {
        if (stateTicks % 2 == 0) Vfx.trail(level, core(), V, 2.5);
        // The climb ends on arriving 58 above the landing point or after 200 ticks.
        if (steerTo(pa.add(0, 58, 0), 1.3) || stateTicks > 200) {
            // Re-time the cast bar to the climb's actual length.
            shatterLength = dragon.tickCount - shatterStart + 50 + 20;
            move = DragonMove.SHATTERDIVE;
            setState(SHATTERDIVE);
            DragonFx.sound(level, dragon.position(), "shatterdive.start", 10, 1f);
            tickApex(level);
        }
    }

    /** Hangs at the top of the climb before the dive. */
    private void tickApex(ServerLevel level) {
        int t = stateTicks;
        hover();
        if (t == 0) {
            Vfx.telegraphCircle(level, pa, 14, 70, V);
            Vfx.runeCircle(level, pa, 6, V, 70, -0.05f, Vfx.Rune.ASTRAL);
        }
        if (t % 4 == 0) Vfx.gather(level, core(), V, 10, 20);
        // After 48 ticks at the apex, the plunge starts at speed 0.6.
        if (t >= 48) {
            move = DragonMove.DIVE;
            setState(PLUNGE);
            speed = 0.6;
            pc = dragon.position();
            DragonFx.sound(level, dragon.position(), "dive.start", 8, 1f);
        }
    }

    /** Accelerating dive onto the landing point. */
    private void tickPlunge(ServerLevel level) {
        // Speed grows 0.25 per tick up to 3.6. Within six ticks' travel of the landing point, the
        // slam sound plays once (stage 1).
        speed = Math.min(3.6, speed + 0.25);
        Vec3 from = dragon.position();
        if (stage == 0 && from.distanceTo(pa) < 6 * speed) {
            stage = 1;
            DragonFx.sound(level, pa, "slam.start", 8, 1f);
        }
        boolean there = steerTo(pa, speed);
        if (stateTicks % 2 == 0) {
            Vfx.dashTrail(level, from.add(0, 2, 0), dragon.position().add(0, 2, 0), V);
            Vfx.streaks(level, core(), new Vec3(0, 4, 0), V, 6);
        }
        // Landing, or a timeout past 80 ticks, makes vanilla sit and runs the slam's first tick at
        // once.
        if (there || stateTicks > 80) {
            move = DragonMove.SLAM;
            dragon.getPhaseManager().setPhase(EnderDragonPhase.SITTING_SCANNING);
            setState(SLAM);
            tickSlam(level);
        }
    }

    /** The landing: the crack, the shock ring, and the pools that outlive them. */
    private void tickSlam(ServerLevel level) {
        int t = stateTicks;
        hover();
        if (t == 2) slamImpact(level, pa);
        // After 40 ticks, phase three chains a wing storm and phase two half the time a tail
        // sweep, each with its cooldown set. takeoffAfter makes that perch move take off when it
        // ends.
        if (t >= 40) {
            move = null;
            takeoffAfter = true;
            DragonMove next = fightPhase >= 3 ? DragonMove.WING_STORM
                : fightPhase == 2 && dragon.getRandom().nextBoolean() ? DragonMove.TAIL_SWEEP : null;
            if (next != null) {
                setCooldown(next);
                begin(level, next);
            } else {
                takeoff();
            }
        }
    }

    private void slamImpact(ServerLevel level, Vec3 at) {
        Vfx.heavyImpact(level, at, V, 2.5);
        Vfx.groundCrack(level, at, 12, V);
        Vfx.impactFrame(level, at, 96, WHITE, 0.7f);
        Vfx.pillar(level, at, V, 40, 4);
        for (ServerPlayer p : DragonFx.players(level, at, 30)) {
            // falloff is 1 at the centre and 0 at 30. Fifteen away gives 0.5: dmg(16), a push of
            // 2.3 and a lift of 0.9.
            float falloff = (float) Math.max(0, 1 - p.position().distanceTo(at) / 30);
            DragonFx.hurt(level, dragon, p, dmg(6 + 20 * falloff), false);
            Vec3 out = DragonFx.away(at, p.position());
            double push = 1.2 + 2.2 * falloff;
            DragonFx.launch(p, new Vec3(out.x * push, 0.6 + 0.6 * falloff, out.z * push));
        }
        // Four pools on the diagonals.
        double r = fightPhase >= 3 ? 8 : 9;
        for (int i = 0; i < 4; i++) {
            // The angles are 45°, 135°, 225° and 315°.
            double a = Math.PI * i / 2 + Math.PI / 4;
            Vec3 g = DragonFx.ground(level, at.x + Math.cos(a) * r, at.z + Math.sin(a) * r);
            if (g != null) DragonFx.pool(level, dragon, g, 3.5f, 160);
        }
    }

    // ---- oblivion nova ----

    /** A hover point 34 blocks from the portal, near a random spike's bearing. */
    private Vec3 novaPoint(ServerLevel level) {
        // Uses the bearing of a random spike centre from the portal, plus up to ±20 degrees, or a
        // random bearing with no spikes. The point is 34 blocks out and 8 above the ground there.
        List<EndSpikeFeature.EndSpike> spikes = EndSpikeFeature.getSpikesForLevel(level);
        double ang;
        if (!spikes.isEmpty()) {
            EndSpikeFeature.EndSpike s = spikes.get(dragon.getRandom().nextInt(spikes.size()));
            ang = Math.atan2(s.getCenterZ() + 0.5 - portal.z, s.getCenterX() + 0.5 - portal.x);
        } else {
            ang = dragon.getRandom().nextDouble() * Math.PI * 2;
        }
        ang += (dragon.getRandom().nextFloat() * 40 - 20) * Mth.DEG_TO_RAD;
        double x = portal.x + Math.cos(ang) * 34, z = portal.z + Math.sin(ang) * 34;
        Vec3 g = DragonFx.ground(level, x, z);
        return new Vec3(x, (g != null ? g.y : portal.y) + 8, z);
    }

    /**
     * Charges for 96 ticks while facing the portal, blasts at 96, and ends at 120.
     */
    private void tickNova(ServerLevel level) {
        int t = stateTicks;
        hover();
        turnToward(portal.subtract(dragon.position()), 4);
        Vec3 core = core();
        if (t == 0) {
            Vfx.chargeUp(level, core, V, 96);
            Vec3 g = DragonFx.ground(level, dragon.getX(), dragon.getZ());
            Vfx.runeCircle(level, g != null ? g : dragon.position().add(0, -8, 0), 6,
                V, 96, 0.03f, Vfx.Rune.ASTRAL);
            for (ServerPlayer p : sense.engaged) {
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0, false, false), dragon);
                p.sendOverlayMessage(Component.translatableWithFallback(
                    "message.mysticalterrain.dragon.oblivion", "Break its line of sight!"));
            }
        }
        if (t < 96 && t % 8 == 0) Vfx.gather(level, core, V, 8 + t / 12.0, 16);
        // Thin beams to every player still in line of sight.
        if (t >= 10 && t < 96 && t % 10 == 0) {
            Vec3 head = jaw(NOVA_JAW, t);
            for (ServerPlayer p : sense.engaged) {
                if (DragonFx.clear(level, head, p.getEyePosition(), dragon))
                    Vfx.beam(level, head, p.getEyePosition(), V, 0.12, 10);
            }
        }
        if (t == 96) {
            // Line of sight for the blast is checked from the jaw pose at 4.8 seconds, the track's
            // last key.
            Vec3 head = jawAt(NOVA_JAW, 4.8);
            Vfx.impactFrame(level, core, 160, WHITE, 1f);
            Vfx.nova(level, core, V, 64);
            Vfx.explosion(level, core, V, 6);
            for (ServerPlayer p : sense.engaged) {
                // Only players within 96 of the core who are in line of sight take the 30 damage
                // and wither; the others just get a shake.
                if (p.position().distanceTo(core) > 96) continue;
                if (DragonFx.clear(level, head, p.getEyePosition(), dragon)) {
                    DragonFx.hurt(level, dragon, p, dmg(30), true);
                    p.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 1), dragon);
                    DragonFx.nudge(p, new Vec3(0, 0.6, 0));
                } else {
                    Vfx.shake(level, p.position(), 3, 0.3, 10);
                }
            }
        }
        if (t >= 120) finishAir();
    }

    /**
     * Charges until tick 13, sweeps from 0.65 to 2.55 seconds, and ends at 60.
     */
    private void tickBreathSweep(ServerLevel level) {
        int t = stateTicks;
        Vec3 mouth = jaw(SWEEP_JAW, t);
        if (t == 0) {
            Vfx.telegraphCone(level, headGround(level), DragonFx.fxYaw(fwd()), 70, 20, 16, V);
            Vfx.chargeUp(level, jaw(SWEEP_JAW, 11), V, 13);
        }
        if (t < 13 && t % 2 == 0) Vfx.gather(level, mouth, V, 5, 14);
        float s = t / 20f;
        if (s >= 0.65f && s <= 2.55f) {
            // Eased 100-degree sweep across the front, angled down.
            float k = (s - 0.65f) / 1.9f;
            // Cubic ease-in-out: k = 0.25 maps to 0.0625, 0.5 to 0.5, and 0.75 to 0.9375.
            k = k < 0.5f ? 4 * k * k * k : 1 - (float) Math.pow(-2 * k + 2, 3) / 2;
            // The sweep covers 50 degrees either side of the yaw, with a slight downward tilt.
            float angle = (dragon.getYRot() - 50 + 100 * k) * Mth.DEG_TO_RAD;
            Vec3 dir = new Vec3(Mth.sin(angle), -0.35, -Mth.cos(angle)).normalize();
            if (t % 2 == 0) {
                Vfx.beam(level, mouth, mouth.add(dir.scale(18)), V, 0.9);
                Vfx.emit(level, VfxOptions.of(VfxParticles.Kind.SPARK, WHITE, 0.35, 12)
                    .streak(3).gravity(0).drag(0.96f).build(), mouth, dir.scale(1.2));
                for (int i = 0; i < 5; i++)
                    Vfx.smoke(level, mouth.add(dir.scale(3 + i * 3)), 0xD8D8D8, 3, 0.4, 1.2);
            }
            if (hit(t)) {
                Vec3 flat = DragonFx.flat(dir).normalize();
                Vec3 a = mouth.add(flat.scale(3)), b = mouth.add(flat.scale(18));
                // Hits players within 8 in height and 2.5 flat of the segment 3 to 18 blocks ahead
                // of the mouth.
                for (ServerPlayer p : DragonFx.players(level, dragon.position(), 28)) {
                    if (Math.abs(p.getY() - dragon.getY()) <= 8
                            && DragonFx.toSegmentFlat(p.position(), a, b) <= 2.5)
                        DragonFx.hurt(level, dragon, p, dmg(8), false);
                }
                // Each hit leaves one pool 6 to 16 blocks along the sweep.
                double along = 6 + dragon.getRandom().nextDouble() * 10;
                Vec3 g = DragonFx.groundBelow(level, mouth.add(flat.scale(along)));
                if (g != null) DragonFx.pool(level, dragon, g, 2.6f, fightPhase >= 2 ? 160 : 100);
            }
        }
        if (t >= 60) finishPerch();
    }

    /**
     * Telegraphs at tick 0, hits at 21, and ends at 44.
     */
    private void tickTailSweep(ServerLevel level) {
        int t = stateTicks;
        Vec3 hips = hips();
        if (t == 0) {
            Vec3 g = DragonFx.groundBelow(level, hips.add(0, 1, 0));
            Vfx.telegraphCircle(level, g != null ? g : hips, 11, 21, V);
        }
        if (t == 21) {
            // Hits everyone around the hips except those in front of the body.
            Vec3 f = fwd();
            for (ServerPlayer p : DragonFx.players(level, hips, 14)) {
                if (DragonFx.flatDist(p.position(), hips) > 11) continue;
                Vec3 fromBody = p.position().subtract(dragon.position());
                // Players almost on the body's position, under one block flat, are not spared by
                // the front check.
                if (DragonFx.flat(fromBody).lengthSqr() > 1
                        && DragonFx.angle(f, fromBody) < 60) continue;
                DragonFx.hurt(level, dragon, p, dmg(14), false);
                Vec3 out = DragonFx.away(hips, p.position());
                DragonFx.launch(p, new Vec3(out.x * 1.6, 0.5, out.z * 1.6));
            }
            Vfx.slashArc(level, hips.add(0, 1.2, 0), DragonFx.fxYaw(f.scale(-1)), 0, 11, V, 240);
            Vfx.streaks(level, hips.add(0, 1, 0), right().scale(5), V, 10);
        }
        if (t >= 44) finishPerch();
    }

    /**
     * Two bites at ticks 10 and 21, each telegraphed 8 ticks before; the second reaches 8 instead
     * of 7.
     */
    private void tickBite(ServerLevel level) {
        int t = stateTicks;
        faceVictim(4);
        Vec3 f = fwd();
        if (t == 2 || t == 13) {
            Vfx.telegraphCone(level, headGround(level), DragonFx.fxYaw(f), 35,
                t == 2 ? 7 : 8, 8, V);
        }
        if (t == 10 || t == 21) {
            boolean second = t == 21;
            // Range 7 for the first bite, 8 for the second.
            double range = second ? 8 : 7;
            Vec3 head = dragon.head.position();
            Vec3 origin = head.subtract(f.scale(1.5));
            for (ServerPlayer p : DragonFx.players(level, head, range + 3)) {
                if (Math.abs(p.getY() - head.y) > 5) continue;
                if (!DragonFx.inCone(origin, f, 35, range + 1.5, p.position())) continue;
                if (second && p.isBlocking()) {
                    // The second bite disables a raised shield and deals half damage.
                    ItemStack shield = p.getUseItem();
                    // Puts the shield item on a 100-tick cooldown and lowers it.
                    p.getCooldowns().addCooldown(shield, 100);
                    p.stopUsingItem();
                    DragonFx.hurt(level, dragon, p, dmg(14) * 0.5f, false);
                    Vfx.shards(level, DragonFx.center(p), WHITE, 10, 0.4);
                    continue;
                }
                DragonFx.hurt(level, dragon, p, dmg(second ? 14 : 12), false);
                if (!second) {
                    Vec3 out = DragonFx.away(head, p.position());
                    DragonFx.launch(p, new Vec3(out.x * 0.6, 0.25, out.z * 0.6));
                }
            }
            Vec3 snap = second ? at(4.9, 2.2) : at(4.5, 3.7);
            Vfx.slashArc(level, snap, DragonFx.fxYaw(f), 25, 90, 3.5, V, 120);
            Vfx.sparks(level, snap.add(f.scale(1.5)), WHITE, 10, 0.35, 0.2);
        }
        if (t >= 32) finishPerch();
    }

    /** Void fissure: a claw strike, then eruptions along up to three lines. */
    private void tickFissure(ServerLevel level) {
        // The claw strikes at tick 14, the eruptions come at 28, and the move ends at 40.
        int t = stateTicks;
        if (t < 14) faceVictim(4);
        if (t == 14) {
            Vec3 c0 = claw();
            Vec3 g = DragonFx.groundBelow(level, c0.add(0, 1.5, 0));
            pa = g != null ? g : c0;
            // One line toward each engaged player in front, up to three.
            Vec3 f = fwd();
            lines.clear();
            for (ServerPlayer p : sense.engaged) {
                Vec3 d = DragonFx.flat(p.position().subtract(pa));
                // Draws lines toward up to three engaged players in front, within 90 degrees, who
                // are more than one block away flat.
                if (lines.size() < 3 && d.lengthSqr() > 1 && DragonFx.angle(f, d) < 90)
                    lines.add(d.normalize());
            }
            if (lines.isEmpty()) {
                // Otherwise a fan of three lines toward the victim.
                Vec3 base = victim != null ? DragonFx.flat(victim.position().subtract(pa)) : f;
                base = base.lengthSqr() > 1e-4 ? base.normalize() : f;
                // With nobody in front, the fan spreads at −25, 0 and +25 degrees.
                for (float off : new float[] {-25, 0, 25}) lines.add(base.yRot(off * Mth.DEG_TO_RAD));
            }
            for (Vec3 d : lines) Vfx.telegraphLine(level, pa, d, 22, 2.5, 14, V);
            Vfx.groundCrack(level, pa, 3, V);
            Vfx.claw(level, pa.add(0, 0.6, 0), DragonFx.fxYaw(f), 60, 2.5, V);
            for (ServerPlayer p : DragonFx.players(level, pa, 3))
                DragonFx.hurt(level, dragon, p, dmg(10), false);
        }
        if (t == 28) {
            for (Vec3 d : lines) {
                // Pillars along each line, a pool at its end from phase two.
                for (int i = 2; i <= 22; i += 2) {
                    Vec3 q = pa.add(d.scale(i));
                    Vec3 g = DragonFx.groundBelow(level, q.add(0, 3, 0));
                    if (g != null) Vfx.pillar(level, g, V, 5, 1.2);
                }
                if (fightPhase >= 2) {
                    Vec3 end = DragonFx.groundBelow(level, pa.add(d.scale(22)).add(0, 3, 0));
                    if (end != null) DragonFx.pool(level, dragon, end, 2.2f, 120);
                }
            }
            // Each player is hit at most once, by the first line within 1.6 flat and 4 in height.
            for (ServerPlayer p : DragonFx.players(level, pa, 26)) {
                for (Vec3 d : lines) {
                    if (Math.abs(p.getY() - pa.y) <= 4
                            && DragonFx.toSegmentFlat(p.position(), pa, pa.add(d.scale(22))) <= 1.6) {
                        DragonFx.hurt(level, dragon, p, dmg(11), false);
                        DragonFx.launch(p, new Vec3(0, 0.9, 0));
                        break;
                    }
                }
            }
        }
        if (t >= 40) {
            lines.clear();
            finishPerch();
        }
    }

    /** Wing storm: pushes players back and turns player projectiles around. */
    private void tickWingStorm(ServerLevel level) {
        // Hit ticks push players in a 60-degree cone out to 18 and send player projectiles back.
        int t = stateTicks;
        Vec3 f = fwd();
        Vec3 chest = chest();
        Vec3 g = DragonFx.groundBelow(level, chest);
        Vec3 cg = g != null ? g : dragon.position();
        if (t == 0) Vfx.telegraphCone(level, cg, DragonFx.fxYaw(f), 60, 18, 18, V);
        if (hit(t)) {
            for (ServerPlayer p : DragonFx.players(level, cg, 20)) {
                if (Math.abs(p.getY() - cg.y) > 6) continue;
                if (!DragonFx.inCone(cg, f, 60, 18, p.position())) continue;
                DragonFx.hurt(level, dragon, p, dmg(3), false);
                Vec3 out = DragonFx.away(cg, p.position());
                DragonFx.launch(p, new Vec3(out.x * 1.4, 0.35, out.z * 1.4));
            }
            // Player projectiles moving inside the cone are sent back.
            AABB box = new AABB(cg.x - 18, cg.y - 4, cg.z - 18, cg.x + 18, cg.y + 16, cg.z + 18);
            for (Projectile shot : level.getEntitiesOfClass(Projectile.class, box,
                    e -> e.getOwner() instanceof Player)) {
                if (!DragonFx.inCone(cg, f, 60, 18, shot.position())) continue;
                if (shot.getDeltaMovement().lengthSqr() <= 0.01) continue;
                // Reversal keeps the projectile's speed and hands its ownership to the dragon.
                shot.setDeltaMovement(shot.getDeltaMovement().scale(-1));
                shot.setOwner(dragon);
                shot.syncVelocity = true;
            }
            Vfx.streaks(level, chest, f.scale(12), V, 12);
            Vfx.smoke(level, cg.add(f.scale(4)), V.smoke(), 8, 3, 1.6);
        }
        if (t >= 52) finishPerch();
    }

    /** Pounce: leaps onto the target, then may chain into a bite or tail sweep. */
    private void tickPounce(ServerLevel level) {
        // Aims at tick 6, leaps from 14 to 22, lands at 22, and picks a follow-up at 44.
        int t = stateTicks;
        ServerPlayer tg = victim;
        if (t < 14) faceVictim(4);
        if (t == 0) pa = dragon.position();
        if (t == 6) {
            Vec3 at = tg != null && tg.isAlive() ? predict(tg, 16) : dragon.position().add(fwd().scale(12));
            Vec3 g = DragonFx.groundBelow(level, at.add(0, 2, 0));
            pa = g != null ? g : dragon.position();
            Vfx.telegraphCircle(level, pa, 5, 16, V);
        }
        if (t == 14) pc = dragon.position();
        if (t > 14 && t <= 22) {
            // k runs from 0 to 1 over eight ticks, and the arc peaks 20 × 0.25 = 5 above the
            // straight line at k = 0.5.
            float k = (t - 14) / 8f;
            Vec3 p = pc.lerp(pa, k).add(0, 20 * k * (1 - k), 0); // arc into the strike
            dragon.setPos(p.x, p.y, p.z);
            turnToward(pa.subtract(pc), 4);
        }
        if (t == 22) {
            for (ServerPlayer p : DragonFx.players(level, pa, 5)) {
                DragonFx.hurt(level, dragon, p, dmg(16), false);
                Vec3 out = DragonFx.away(pa, p.position());
                DragonFx.launch(p, new Vec3(out.x * 1.3, 0.5, out.z * 1.3));
            }
            Vfx.heavyImpact(level, pa, V, 1.2);
            Vfx.groundCrack(level, pa, 5, V);
        }
        if (t >= 44) {
            // 40% bite, 30% tail sweep, 30% nothing.
            float r = dragon.getRandom().nextFloat();
            DragonMove next = r < 0.4f ? DragonMove.RENDING_BITE : r < 0.7f ? DragonMove.TAIL_SWEEP : null;
            // A follow-up not yet available in this phase falls back to finishPerch.
            if (next != null && next.available(fightPhase)) {
                setCooldown(next);
                begin(level, next);
            } else {
                finishPerch();
            }
        }
    }

    // ========================================================================
    // The vanilla clock: breath, sitting charge, landing cadence
    // ========================================================================

    private void trackVanillaPhase(ServerLevel level) {
        // vanillaTicks counts only while NORMAL, so a rework move pauses the perch roar and breath
        // timers.
        EnderDragonPhase<?> p = vanillaPhase();
        if (p != lastPhase) {
            EnderDragonPhase<?> old = lastPhase;
            lastPhase = p;
            vanillaTicks = 0;
            onVanillaPhase(level, old, p);
        } else if (state() == NORMAL) {
            vanillaTicks++;
        }
        if (perched()) perchTicks++;
    }

    private void onVanillaPhase(ServerLevel level, @Nullable EnderDragonPhase<?> old,
            EnderDragonPhase<?> now) {
        ServerPlayer t = sense.target();
        // Points vanilla's strafe and charge phases at the sense target.
        if (now == EnderDragonPhase.STRAFE_PLAYER && t != null) {
            ((DragonStrafePlayerPhase) dragon.getPhaseManager()
                .getPhase(EnderDragonPhase.STRAFE_PLAYER)).setTarget(t);
        } else if (now == EnderDragonPhase.CHARGING_PLAYER && t != null) {
            ((DragonChargePlayerPhase) dragon.getPhaseManager()
                .getPhase(EnderDragonPhase.CHARGING_PLAYER)).setTarget(t.position());
        } else if (now == EnderDragonPhase.SITTING_ATTACKING && state() == NORMAL) {
            DragonFx.sound(level, dragon.position(), "perch_roar.start", 6, 1f);
        } else if (now == EnderDragonPhase.SITTING_FLAMING && state() == NORMAL) {
            Vfx.telegraphCone(level, headGround(level), DragonFx.fxYaw(fwd()), 25, 10, 10, V);
            DragonFx.sound(level, mouth(), "breath.start", 5, 1f);
        }

        // The perch counters reset only when sitting begins, not on changes between sitting
        // phases.
        if (isSitting(now) && (old == null || !isSitting(old))) {
            perchTicks = 0;
            perchDamage = 0;
        }
        // Every takeoff restarts the landing countdown.
        if (now == EnderDragonPhase.TAKEOFF) resetLanding();
    }

    /** Effects layered onto vanilla's perch roar and perch breath. */
    private void vanillaPerchMoves(ServerLevel level, EnderDragonPhase<?> vp) {
        // The roar effect comes at vanilla tick 15 of the sitting attack; breath beams appear
        // every 4 ticks from 10 to 199.
        if (vp == EnderDragonPhase.SITTING_ATTACKING && vanillaTicks == 15) {
            dominionRoar(level);
        } else if (vp == EnderDragonPhase.SITTING_FLAMING) {
            if (vanillaTicks == 10) DragonFx.sound(level, mouth(), "breath.hit", 5, 1f);
            if (vanillaTicks >= 10 && vanillaTicks < 200 && vanillaTicks % 4 == 0) {
                Vec3 mouth = mouth();
                Vec3 g = dropped(level, dragon.head.position().add(fwd().scale(2.5)));
                Vfx.beam(level, mouth, g, V, 0.6);
                Vfx.smoke(level, g.add(0, 0.3, 0), 0xD8D8D8, 4, 1.2, 1.4);
            }
        }
    }

    /**
     * Players within 24 get darkness. Those within 10 flat are pushed, and from phase two they are
     * also hurt and slowed.
     */
    private void dominionRoar(ServerLevel level) {
        Vec3 pos = dragon.position();
        Vfx.shockwave(level, pos, V, 10);
        DragonFx.sound(level, pos, "perch_roar.hit", 6, 1f);
        for (ServerPlayer p : DragonFx.players(level, pos, 24)) {
            if (DragonFx.flatDist(p.position(), pos) <= 10) {
                Vec3 out = DragonFx.away(pos, p.position());
                DragonFx.launch(p, new Vec3(out.x * 1.2, 0.35, out.z * 1.2));
                if (fightPhase >= 2) {
                    DragonFx.hurt(level, dragon, p, dmg(6), false);
                    p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), dragon);
                }
            }
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0, false, false), dragon);
        }
    }

    // ========================================================================
    // Poise and damage
    // ========================================================================

    private boolean grounded() {
        // In these states, hits skip vanilla's reduction and cost no poise, and the head takes
        // ×1.5.
        int s = state();
        return s == CRASH || s == STAGGER || s == STUNNED || s == RECOVER;
    }

    /**
     * Super-armored moves in these states hold off a break until they end.
     */
    private boolean canBreak() {
        if (blocked() || grounded() || staggered) return false;
        int s = state();
        DragonMove m = move;
        if (m != null && m.superArmor() && (s == METEOR_RAIN || s == OBLIVION_NOVA
            || s == DIVE || s == SHATTERDIVE || s == PLUNGE || s == SLAM)) return false;
        return true;
    }

    /** Drains poise; an empty bar queues a break. */
    private void losePoise(float amount) {
        // With 160 poise, a 40 loss leaves 120, so four such hits queue a break.
        if (poiseImmune > 0 || staggered || blocked()) return;
        poiseIdle = 0;
        poise = Math.max(0, poise - amount);
        if (poise <= 0) breakPending = true;
    }

    private void breakPoise(ServerLevel level) {
        breakPending = false;
        staggered = true;
        Vec3 core = core();
        Vfx.shards(level, core, WHITE, 24, 0.7);
        Vfx.sparks(level, core, V.glow(), 24, 0.6, 0.24);
        Vfx.flare(level, core, WHITE, 6, 6);
        Vfx.ring(level, dragon.position(), V.glow(), 10, 14);
        Vfx.shake(level, core, 32, 0.6, 10);
        // A recall broken by poise uses the longer 120-tick stun and always crashes.
        boolean recallBroken = state() == CHANNEL;
        boolean wasPerched = perched() && !recallBroken;
        interrupt(level);
        groundedFor = recallBroken ? 120 : fightPhase >= 3 ? 80 : 100;
        if (wasPerched) {
            dragon.getPhaseManager().setPhase(EnderDragonPhase.SITTING_SCANNING);
            setState(STAGGER);
            DragonFx.sound(level, core, "stagger", 8, 1f);
        } else {
            startCrash(level);
        }
    }

    /** Crashes to the ground after a poise break or a broken channel. */
    private void startCrash(ServerLevel level) {
        // Chooses a landing spot, then lerps there during tickCrash.
        Vec3 pos = dragon.position();
        Vec3 dir = DragonFx.flat(portal.subtract(pos));
        // Land straight below, else on the first ground toward the portal, else on the portal.
        Vec3 land = null;
        Vec3 below = DragonFx.ground(level, pos.x, pos.z);
        if (below != null && below.y < pos.y && DragonFx.flatDist(below, portal) <= 48)
            land = below;
        if (land == null) {
            // Searches up to min(flat distance to the portal, 33.6) blocks toward the portal, one
            // block at a time, for ground lower than the dragon within 48 of the portal.
            double max = Math.min(dir.length(), 48 * 0.7);
            Vec3 d = dir.lengthSqr() > 1e-4 ? dir.normalize() : Vec3.ZERO;
            for (double s = 1; s <= max; s += 1) {
                Vec3 q = DragonFx.ground(level, pos.x + d.x * s, pos.z + d.z * s);
                if (q != null && q.y < pos.y && DragonFx.flatDist(q, portal) <= 48) {
                    land = q;
                    break;
                }
            }
        }
        if (land == null) land = portal;
        pa = land;
        pc = pos;
        dragon.getPhaseManager().setPhase(EnderDragonPhase.SITTING_SCANNING);
        setState(CRASH);
        DragonFx.sound(level, pos, "crash.start", 8, 1f);
    }

    private void tickCrash(ServerLevel level) {
        int t = stateTicks;
        hover();
        if (t <= 24) {
            float k = t / 24f;
            // The flat lerp is linear and the vertical uses k², so the fall accelerates; at k =
            // 0.5 the dragon is halfway across but only a quarter of the way down.
            dragon.setPos(Mth.lerp(k, pc.x, pa.x), Mth.lerp(k * k, pc.y, pa.y), Mth.lerp(k, pc.z, pa.z));
            if (t % 2 == 0) Vfx.smoke(level, core(), V.smoke(), 4, 1.5, 1.6);
        }
        if (t == 24) {
            Vfx.heavyImpact(level, pa, V, 1.5);
            Vfx.groundCrack(level, pa, 6, V);
            DragonFx.sound(level, pa, "crash.hit", 8, 0.9f);
            for (ServerPlayer p : DragonFx.players(level, pa, 5)) {
                DragonFx.hurt(level, dragon, p, dmg(8), false);
                Vec3 out = DragonFx.away(pa, p.position());
                DragonFx.launch(p, new Vec3(out.x, 0.4, out.z));
            }
        }
        if (t >= 32) setState(STUNNED);
    }

    private void tickStunned(ServerLevel level) {
        int t = stateTicks;
        hover();
        Vec3 head = at(4.4, 1.2).add(right().scale(0.55));
        if (t % 5 == 0) Vfx.sparks(level, head.add(0, 1, 0), V.glow(), 6, 0.2, 0.2);
        if (t % 20 == 0) Vfx.glint(level, head.add(0, 1.6, 0), WHITE, 1.2);
        if (t >= groundedFor) {
            setState(RECOVER);
            DragonFx.sound(level, dragon.position(), "recover.start", 6, 1f);
        }
    }

    private void tickRecover(ServerLevel level) {
        hover();
        // After 36 ticks: full poise, 400 ticks of poise immunity, then the phase hover if a
        // transition waited, otherwise a takeoff.
        if (stateTicks >= 36) {
            staggered = false;
            poise = POISE_MAX;
            poiseImmune = 400;
            move = null;
            if (pendingPhase >= 0) {
                // A phase change waited for the recovery.
                flyToPhaseHover();
            } else {
                setState(NORMAL);
                dragon.getPhaseManager().setPhase(EnderDragonPhase.TAKEOFF);
                rest = restFor(false);
            }
        }
    }

    // ---- the hurt pipeline ----

    public boolean hurt(ServerLevel level, EnderDragonPart part, DamageSource source, float amount) {
        // Returns whether the hit counts as landed. The order is: admin bypass, blocked check,
        // vanilla reduction, attacker filter, per-tick dedupe, reflection, multipliers, side
        // effects on pre-multiplier damage, shields, then the floor.
        DragonPhaseInstance phase = dragon.getPhaseManager().getCurrentPhase();
        if (phase.getPhase() == EnderDragonPhase.DYING || dragon.isDeadOrDying()) return false;

        // Sources that bypass invulnerability or have no attacker at all (beds aside) skip the rework.
        Entity attacker = source.getEntity();
        // Bed explosions have no attacker but still go through the normal pipeline.
        boolean admin = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
            || attacker == null && source.getDirectEntity() == null
            && !source.is(DamageTypes.BAD_RESPAWN_POINT);
        if (admin) {
            // Admin damage applies only if tagged to bypass invulnerability or to always hurt
            // dragons, and then in full, unscaled.
            if (!source.is(DamageTypeTags.ALWAYS_HURTS_ENDER_DRAGONS)
                    && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
            ((DragonAccess) dragon).mysticalterrain$reallyHurt(level, source, amount);
            afterHurt(phase);
            return true;
        }

        // No non-admin damage lands during the summon or a transition.
        if (blocked()) return false;
        // Grounded hits skip the vanilla phase's damage reduction.
        boolean grounded = grounded();
        // Below 0.01 after vanilla's phase reduction, the hit is refused.
        float reduced = grounded ? amount : phase.onHurt(source, amount);
        if (reduced < 0.01f) return false;

        // Non-player sources are swallowed unless tagged to always hurt dragons.
        if (!(attacker instanceof Player) && !source.is(DamageTypeTags.ALWAYS_HURTS_ENDER_DRAGONS))
            return true;

        // One hit per damage source per tick, across all parts.
        if (source == lastSource && dragon.tickCount == lastSourceTick) return false;
        // The dedupe compares by reference, so one DamageSource object reaching several parts in a
        // tick counts once.
        lastSource = source;
        lastSourceTick = dragon.tickCount;

        // While the ward is up, projectiles are reflected back at their owner.
        if (reflectTicks > 0 && source.getDirectEntity() instanceof Projectile shot
                && !(shot instanceof DragonFireball)) {
            // Reflected shots deal no damage; tickReflections turns them on the next fight tick.
            reflected.add(new Reflect(shot, shot.getOwner(), shot.getDeltaMovement().length()));
            Vfx.glint(level, shot.position(), WHITE, 1.4);
            Vfx.sparks(level, shot.position(), V.glow(), 8, 0.3, 0.2);
            return false;
        }

        // Indirect damage also counts as a projectile hit, for example when the direct entity is
        // not the attacker.
        boolean projectile = source.is(DamageTypeTags.IS_PROJECTILE)
            || attacker != null && source.getDirectEntity() != attacker;
        boolean head = part == dragon.head;
        // Part multipliers: grounded, the head takes extra; in flight, every other part takes less.
        float mult;
        // In flight the neck takes 0.75, the body 0.6 and any other non-head part 0.4.
        if (grounded) mult = head ? 1.5f : 1.0f;
        else if (head) mult = 1.0f;
        else mult = switch (part.name) {
            case "neck" -> 0.75f;
            case "body" -> 0.6f;
            default -> 0.4f;
        };
        boolean bed = source.is(DamageTypes.BAD_RESPAWN_POINT);
        if (bed) mult *= 0.25f;
        if (overextended > 0) mult *= 1.2f;

        // A 20-damage body hit in flight with two engaged players: 20 × 0.6 × 0.5 × (1 / 1.5) = 4.
        float dmg = reduced * mult * DEFENSE * multiplayer();

        // Threat, poise and channel breaking use the amount before multipliers.
        if (attacker instanceof ServerPlayer sp) {
            // Projectile hits generate 1.5× threat.
            sense.threat.add(sp, reduced * (projectile ? 1.5f : 1f));
            if (sp == carried) carriedOwn += reduced;
            else if (carried != null) carriedOthers += reduced;
        }
        sense.recordDamage(reduced, projectile);
        if (state() == CHANNEL) channelDamage += reduced;
        // Bed damage and grounded hits cost no poise.
        if (!bed && !grounded) losePoise(reduced * poiseMult(source, head, projectile));
        aegisIdle = 0;

        // Obsidian soaks first, then aegis.
        float soaked = 0;
        // Obsidian soaks first, then aegis, each up to its remaining points; 30 damage against 10
        // obsidian and 12 aegis leaves 8.
        if (obsidian > 0 && dmg > 0) {
            float w = Math.min(obsidian, dmg);
            obsidian -= w;
            dmg -= w;
            soaked += w;
        }
        if (aegis > 0 && dmg > 0) {
            float w = Math.min(aegis, dmg);
            aegis -= w;
            dmg -= w;
            soaked += w;
        }
        if (soaked > 0) {
            Vec3 at = part.position().add(0, part.getBbHeight() * 0.5, 0);
            Vfx.glint(level, at, WHITE, 1.2);
            Vfx.shards(level, at, 0xD8D8D8, 6, 0.3);
            if (aegis <= 0 && obsidian <= 0) {
                // Both shield layers are gone.
                Vfx.shards(level, core(), WHITE, 20, 0.6);
                Vfx.flare(level, core(), WHITE, 4, 6);
            }
        }

        // Damage cannot push health below the current phase floor.
        float health = dragon.getHealth();
        float floor = floor() * dragon.getMaxHealth();
        // Clamps damage to the floor. In phase one with the floor at 320, 330 health and 25 damage
        // becomes 10.
        if (dmg > 0 && health - dmg < floor) dmg = Math.max(0, health - floor);
        if (dmg <= 0.001f) {
            // The shield message shows only when nothing was soaked in phase 0 with crystals
            // standing, so the floor swallowed the hit, and at most once every 40 ticks.
            if (soaked <= 0 && fightPhase == 0 && !hazards.crystals().isEmpty()
                    && attacker instanceof ServerPlayer player && aegisMessage <= 0) {
                aegisMessage = 40;
                player.sendOverlayMessage(Component.translatableWithFallback(
                    "message.mysticalterrain.dragon.aegis", "The crystals shield the Sovereign"));
                Vfx.glint(level, part.position(), WHITE, 1);
            }
            // A hit that was fully soaked still reports as landed.
            return soaked > 0;
        }

        ((DragonAccess) dragon).mysticalterrain$reallyHurt(level, source, dmg);
        // Perch damage counts the health actually lost.
        if (perched()) perchDamage += health - dragon.getHealth();
        afterHurt(phase);
        return true;
    }

    private void afterHurt(DragonPhaseInstance phase) {
        // A lethal hit outside the sitting phases switches to vanilla's dying phase at 1 health.
        if (dragon.isDeadOrDying() && !phase.isSitting()) {
            dragon.setHealth(1);
            dragon.getPhaseManager().setPhase(EnderDragonPhase.DYING);
        }
    }

    private float floor() {
        // In phase 0 the floor is 0.70 with crystals standing and 0.40 once they are gone; phase
        // three has no floor.
        if (fightPhase == 0) return hazards.crystals().isEmpty() ? THRESHOLDS[1] : THRESHOLDS[0];
        if (fightPhase == 1) return THRESHOLDS[1];
        return fightPhase == 2 ? THRESHOLDS[2] : 0;
    }

    private float multiplayer() {
        // 1 / (1 + 0.5(n − 1)): one player gives 1.0, two give 0.667, three give 0.5.
        int n = Math.max(1, sense.engaged.size());
        return 1f / (1f + 0.5f * (n - 1));
    }

    private float poiseMult(DamageSource source, boolean head, boolean projectile) {
        // Head ×1.5; an axe or mace ×1.5, or else a direct hit while falling, airborne, not
        // climbing, not in water, not riding and not sprinting ×1.5; projectiles ×0.5; super armor
        // ×0.2. A falling sword hit to the head gives 2.25.
        float f = head ? 1.5f : 1f;
        ItemStack weapon = source.getWeaponItem();
        if (weapon != null && (weapon.is(ItemTags.AXES) || weapon.is(Items.MACE))) f *= 1.5f;
        else if (source.getEntity() instanceof Player p && source.getDirectEntity() == p
            && p.fallDistance > 0 && !p.onGround() && !p.onClimbable() && !p.isInWater()
            && !p.isPassenger() && !p.isSprinting()) f *= 1.5f;
        if (projectile) f *= 0.5f;
        DragonMove m = move;
        if (m != null && m.superArmor()) f *= 0.2f;
        return f;
    }

    // ---- reflections ----

    private record Reflect(Projectile projectile, @Nullable Entity owner, double speed) {}

    /**
     * Skips removed shots and owners that are gone or dead. Each remaining shot flies at its
     * owner's eyes at 1.2× its recorded speed, with the speed raised to at least 1 first.
     */
    private void tickReflections() {
        for (Reflect r : reflected) {
            Projectile p = r.projectile();
            if (p.isRemoved() || r.owner() == null || !r.owner().isAlive()) continue;
            Vec3 to = r.owner().getEyePosition().subtract(p.position());
            if (to.lengthSqr() < 1e-4) continue;
            p.setOwner(dragon);
            p.setDeltaMovement(to.normalize().scale(Math.max(1, r.speed()) * 1.2));
            p.syncVelocity = true; // so clients see the new velocity
        }
        reflected.clear();
    }

    // ---- crystal breaks ----

    public void onCrystalDestroyed(ServerLevel level, EndCrystal crystal, DamageSource source) {
        // Each crystal lost takes 12 off the cap (in phase 0) and off the current aegis, and the
        // breaker gains 20 threat.
        hazards.refreshCrystals(level);
        if (fightPhase == 0) aegisCap = Math.max(0, aegisCap - 12);
        if (aegis > 0) {
            aegis = Math.max(0, aegis - 12);
            Vec3 core = core();
            Vfx.shards(level, core, WHITE, 18, 0.6);
            Vfx.flare(level, core, WHITE, 4, 5);
            Vfx.ring(level, dragon.position(), V.glow(), 6, 12);
        }
        if (source.getEntity() instanceof ServerPlayer p) sense.threat.add(p, 20f);
    }

    // ========================================================================
    // Summon and death
    // ========================================================================

    public void beginSummon(Vec3 hoverAt) {
        initialized = true; // skip the health rescale in tick
        dragon.getAttribute(Attributes.MAX_HEALTH).setBaseValue(MAX_HEALTH);
        summonStartHealth = 1;
        // Health starts at 1, and tickSummon fills it to MAX_HEALTH.
        dragon.setHealth(1);
        dragon.getPhaseManager().setPhase(EnderDragonPhase.HOVERING);
        fightPhase = 0;
        pendingPhase = -1;
        lastLight = false;
        combatTicks = 0;
        setState(SUMMONING);
        this.hoverAt = hoverAt;
    }

    /**
     * The summon: rises from 75 blocks below the hover point while health fills, over 160 ticks.
     */
    private void tickSummon(ServerLevel level) {
        // f runs from 0 to 1 over 160 ticks. At 80 ticks, f = 0.5 and health is 400.5 when filling
        // from 1.
        float f = Math.min(1f, stateTicks / (float) SUMMON_TICKS);
        dragon.setHealth(Mth.lerp(f, summonStartHealth, MAX_HEALTH));

        if (hoverAt == null) hoverAt = portal.add(0, 28, 0);
        // Ease-out rise.
        double e = 1 - Math.pow(1 - f, 3);
        Vec3 from = new Vec3(hoverAt.x, hoverAt.y - 75, hoverAt.z);
        // At f = 0.5 the ease gives 1 − 0.5³ = 0.875, so 87.5% of the 75-block rise is done.
        Vec3 pos = from.lerp(hoverAt, e);
        dragon.setPos(pos.x, pos.y, pos.z);
        dragon.setDeltaMovement(Vec3.ZERO);
        Vec3 mid = dragon.position().add(0, 2, 0);

        if (stateTicks % 3 == 0) {
            Vfx.gather(level, mid, V, 9, 18);
            Vfx.trail(level, mid, V, 3.5);
        }
        if (stateTicks % 20 == 0) {
            Vfx.ring(level, dragon.position().add(0, -2, 0), V.glow(), 14, 22);
            Vfx.shake(level, dragon.position(), 72, 0.25 + 0.5 * f, 20);
        }
        if (stateTicks % 4 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, mid.x, mid.y, mid.z, 24, 4, 3, 4, 0.12);
            Vfx.smoke(level, dragon.position(), V.smoke(), 8, 3, 2);
        }

        if (stateTicks >= SUMMON_TICKS) {
            Vfx.explosion(level, mid, V, 7);
            Vfx.screen(level, dragon.position(), 96, 1.6, 30, V.glow(), 0.5f);
            dragon.setHealth(MAX_HEALTH);
            hazards.refreshCrystals(level);
            // Starts in phase one straight away if no crystals are standing.
            fightPhase = hazards.crystals().isEmpty() ? 1 : 0;
            resetAegis();
            combatTicks = 0;
            poise = POISE_MAX;
            resetLanding();
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
            begin(level, DragonMove.ROAR);
        }
    }

    public void customDeath(ServerLevel level) {
        dragon.dragonDeathTime++;
        int t = dragon.dragonDeathTime;

        // Tick 1 drops any move, the queue, hazards and the thrown player.
        if (t == 1) {
            interrupt(level);
            forced.clear();
            hazards.clear();
            thrown = null;
        }

        EnderDragonFight deathFight = dragon.getDragonFight();
        if (deathFight != null) deathFight.updateDragon(dragon);

        // Sink slowly until 6 blocks above the ground.
        dragon.setDeltaMovement(Vec3.ZERO);
        // Sinks 0.06 per tick until tick 150 while more than 6 above the motion-blocking height.
        if (t < 150) {
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                dragon.getBlockX(), dragon.getBlockZ());
            if (dragon.getY() > ground + 6) dragon.setPos(dragon.getX(), dragon.getY() - 0.06, dragon.getZ());
        }

        Vec3 c = dragon.position().add(0, 2, 0);
        if (t == 1) DragonFx.sound(level, c, "death", 10, 1f);
        if (t == 20 || t == 55 || t == 90 || t == 128 || t == 152)
            DragonFx.sound(level, c, "death_crack", 8, 0.9f + t / 400f);
        if (t == 110) DragonFx.sound(level, c, "death_swell", 8, 1f);
        if (t == 178) DragonFx.sound(level, c, "death_burst", 12, 1f);

        deathEffects(level);
        syncBar(level);

        if (t >= DEATH_TICKS && !dragon.isRemoved()) {
            EnderDragonFight fight = dragon.getDragonFight();
            // 12000 experience if this fight has not killed a dragon before, 500 otherwise. The
            // isRemoved guard makes this run once.
            int xp = fight != null && !fight.hasPreviouslyKilledDragon() ? 12000 : 500;
            ExperienceOrb.award(level, dragon.position(), xp);
            if (fight != null) fight.setDragonKilled(dragon);
            dragon.remove(Entity.RemovalReason.KILLED);
            dragon.gameEvent(GameEvent.ENTITY_DIE);
        }
    }

    private void deathEffects(ServerLevel level) {
        int t = dragon.dragonDeathTime;
        Vec3 c = dragon.position().add(0, 2, 0);
        if (t % 6 == 0 && t < 178) {
            Vec3 crack = c.add((dragon.getRandom().nextDouble() - 0.5) * 8,
                (dragon.getRandom().nextDouble() - 0.3) * 4,
                (dragon.getRandom().nextDouble() - 0.5) * 8);
            Vfx.flare(level, crack, V.core(), 2 + t / 60.0, 8);
            Vfx.sparks(level, crack, V.glow(), 8, 0.35, 0.25);
        }
        if (t > 70 && t < 178 && t % 4 == 0) {
            Vfx.gather(level, c, V, 7, 12);
            Vfx.flare(level, c, V.glow(), 2 + (t - 70) / 25.0, 6);
        }
        if (t == 90 || t == 110 || t == 128 || t == 142 || t == 152)
            Vfx.shake(level, c, 96, 0.5, 10);
        if (t == 178) {
            Vfx.explosion(level, c, V, 10);
            Vfx.pillar(level, dragon.position(), V, 60, 5);
            Vfx.screen(level, c, 160, 2, 40, WHITE, 0.8f);
        }
    }

    // ========================================================================
    // Boss bar sync
    // ========================================================================

    private @Nullable ServerBossEvent bar() {
        EnderDragonFight fight = dragon.getDragonFight();
        return fight == null ? null : ((EnderDragonFightAccessor) fight).mysticalterrain$dragonEvent();
    }

    /**
     * The cast shown depends on the state. The flags are 1 enraged, 2 dead or invulnerable, 4
     * obsidian up, and 0x10 telegraphing.
     */
    private void syncBar(ServerLevel level) {
        ServerBossEvent bar = bar();
        if (bar == null) return;
        String cast = "";
        int castTick = 0, castLength = 0;
        boolean telegraph = false;
        int s = state();
        boolean dead = dragon.isDeadOrDying();

        if (!dead) switch (s) {
            case DIVE, PLUNGE, SHATTERDIVE -> {
                cast = DragonMove.SHATTERDIVE.anim;
                castTick = dragon.tickCount - shatterStart; // unclamped; the length grows to fit
                // Keeps the length at least one past the tick, so the bar never reads overfull.
                castLength = Math.max(castTick + 1, shatterLength);
                telegraph = s != DIVE;
            }
            // Summon, stun, crash, phase clips and travel states show no cast.
            case SUMMONING, STUNNED, CRASH, STAGGER, RECOVER, PHASE_1, PHASE_2, PHASE_3, APPROACH, RELOCATE -> {}
            case CHANNEL -> {
                cast = DragonMove.CRYSTAL_RECALL.anim;
                castTick = Math.min(stateTicks, channelLength);
                castLength = channelLength;
                telegraph = true;
            }
            case NORMAL -> { // vanilla perch roar and perch breath
                EnderDragonPhase<?> vp = vanillaPhase();
                if (vp == EnderDragonPhase.SITTING_ATTACKING) {
                    cast = DragonMove.PERCH_ROAR.anim;
                    castTick = Math.min(vanillaTicks, 40);
                    castLength = 40;
                    telegraph = vanillaTicks < 15;
                } else if (vp == EnderDragonPhase.SITTING_FLAMING) {
                    cast = DragonMove.BREATH.anim;
                    castTick = Math.min(vanillaTicks, 200);
                    castLength = 200;
                    telegraph = vanillaTicks < 10;
                }
            }
            default -> {
                DragonMove m = move;
                if (m != null && m.state == s) {
                    cast = m.anim;
                    castTick = Math.min(stateTicks, m.length);
                    castLength = m.length;
                    telegraph = m.telegraphing(stateTicks);
                }
            }
        }

        int flags = 0;
        if (enraged()) flags |= 1;
        if (dead || invulnerableNow()) flags |= 2;
        if (obsidianTicks > 0 && obsidian > 0) flags |= 4;
        if (telegraph) flags |= 0x10;

        float shield = aegis + obsidian;
        // The shield max adds the 48 obsidian points while its timer runs.
        float shieldMax = Math.max(aegisCap, aegis) + (obsidianTicks > 0 ? 48 : 0);
        // Poise shows empty while staggered.
        float poiseFrac = staggered ? 0 : Mth.clamp(poise / POISE_MAX, 0, 1);

        BossStatePayload payload = new BossStatePayload(bar.getId(), "ender_dragon", LEVEL,
            2.0f, Math.max(0, dragon.getHealth()), dragon.getMaxHealth(), fightPhase, BAR_THRESHOLDS,
            shield, shieldMax, poiseFrac, staggered && !dead, cast, castTick, castLength, flags);

        // Mark the sense's marked player, else the current target when several are engaged.
        UUID marked = null;
        if (sense.markTicks > 0 && sense.marked != null) marked = sense.marked.getUUID();
        else if (sense.engaged.size() >= 2 && sense.target != null) marked = sense.target.getUUID();

        sync.tick(dragon.tickCount, bar, payload, marked);
    }

    private boolean invulnerableNow() {
        if (blocked()) return true;
        // Phase 0 also reads as invulnerable when the aegis is gone and health sits at the 0.70
        // floor, within 0.5, since further hits cannot lower it.
        return fightPhase == 0 && !hazards.crystals().isEmpty() && aegis <= 0
            && dragon.getHealth() <= THRESHOLDS[0] * dragon.getMaxHealth() + 0.5f;
    }

    // ========================================================================
    // Helpers
    // ========================================================================

    private EnderDragonPhase<?> vanillaPhase() {
        return dragon.getPhaseManager().getCurrentPhase().getPhase();
    }

    private static boolean isSitting(EnderDragonPhase<?> p) {
        return p == EnderDragonPhase.SITTING_SCANNING || p == EnderDragonPhase.SITTING_ATTACKING
            || p == EnderDragonPhase.SITTING_FLAMING;
    }

    private boolean perched() {
        return isSitting(vanillaPhase());
    }

    /** Limits turning to 4 degrees per tick while perched or grounded. */
    private void capTurn() {
        // Compares against the previous tick's final yaw, so all turning this tick is held to 4
        // degrees; the body rotation follows.
        if (!Float.isNaN(lastYaw) && (perched() || grounded())) {
            float yaw = Mth.approachDegrees(lastYaw, dragon.getYRot(), 4f);
            if (yaw != dragon.getYRot()) {
                dragon.setYRot(yaw);
                dragon.yBodyRot = yaw;
            }
        }
        lastYaw = dragon.getYRot();
    }

    private Vec3 fwd() {
        return DragonFx.forward(dragon.getYRot());
    }

    private Vec3 right() {
        return DragonFx.right(dragon.getYRot());
    }

    private Vec3 at(double fwd, double up) {
        return dragon.position().add(fwd().scale(fwd)).add(0, up, 0);
    }

    private Vec3 mouth() {
        return DragonPose.mouth(dragon, 1);
    }

    /** Jaw position from a track at state tick {@code t}. */
    private Vec3 jaw(double[][] track, int t) {
        // t = 32 samples 1.5 seconds.
        return jawAt(track, (t - 2) / 20.0); // the tracks lag the state clock by two ticks
    }

    private Vec3 jawAt(double[][] track, double s) {
        // Finds the first key at or after s, or the last key, and blends from the key before it.
        // SWEEP_JAW at 0.35 s lies between 0.25 and 0.45, so u = 0.5 and fwd = 1.925.
        int i = 1;
        while (i < track.length - 1 && track[i][0] < s) i++;
        double[] a = track[i - 1];
        double[] b = track[i];
        double u = Mth.clamp((s - a[0]) / (b[0] - a[0]), 0, 1);
        return at(Mth.lerp(u, a[1], b[1]), Mth.lerp(u, a[2], b[2]))
            .add(right().scale(Mth.lerp(u, a[3], b[3])));
    }

    /**
     * Fixed offsets in dragon-local {forward, up} from the entity position.
     */
    private Vec3 core() { return at(1.1, 2.0); }
    private Vec3 grabPoint() { return at(-1, 1); }
    private Vec3 talonPoint() { return at(TALON_STRIKE[0], TALON_STRIKE[1]); }
    private Vec3 carryPoint() { return at(-3.2, 0.2); }
    private Vec3 hips() { return dragon.position().add(fwd().scale(-2)); }
    private Vec3 chest() { return dragon.position().add(fwd().scale(2)).add(0, 2, 0); }
    private Vec3 claw() {
        return at(1.5, 0).add(right().scale(0.85));
    }

    // ---- geometry for hazards and players ----

    /** The ground point below the mouth. */
    private Vec3 headGround(ServerLevel level) {
        return dropped(level, mouth());
    }

    private Vec3 dropped(ServerLevel level, Vec3 p) {
        Vec3 g = DragonFx.groundBelow(level, p);
        return g != null ? g : new Vec3(p.x, dragon.getY(), p.z);
    }

    /** Position after the given ticks of horizontal motion, leading by at most 10 blocks. */
    static Vec3 predict(ServerPlayer p, double ticks) {
        // Horizontal lead from known movement, capped at 10 blocks. 0.3 per tick over 20 ticks
        // leads 6 blocks.
        Vec3 v = p.getKnownMovement();
        Vec3 lead = new Vec3(v.x, 0, v.z).scale(ticks);
        if (lead.length() > 10) lead = lead.normalize().scale(10);
        return p.position().add(lead);
    }

    private Vec3 portalTop(ServerLevel level) {
        BlockPos origin = dragon.getFightOrigin();
        // With no fight origin, uses the column at x = 0, z = 0.
        BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            origin != null ? origin : BlockPos.ZERO);
        return Vec3.atBottomCenterOf(pos);
    }

    /** End-spike tops still lacking a crystal. */
    public List<EndSpikeFeature.EndSpike> emptySpikes(ServerLevel level) {
        return DragonFx.emptySpikes(level);
    }

    // ========================================================================
    // Forced moves
    // ========================================================================

    /** Forces the move that owns a state id; the shatterdive states all map to the shatterdive. */
    public void forceMove(ServerLevel level, int stateId) {
        // NORMAL ends the current move, the dive family maps to the shatterdive, and other ids
        // resolve through DragonMove.byState.
        switch (stateId) {
            case NORMAL -> {
                if (!blocked() && !dying()) { interrupt(level); finishAir(); }
            }
            case SWEEP -> forceMove(level, DragonMove.BREATH_SWEEP.anim);
            case CHANNEL -> forceMove(level, DragonMove.CRYSTAL_RECALL.anim);
            case DIVE, SLAM, PLUNGE, SHATTERDIVE -> forceMove(level, DragonMove.SHATTERDIVE.anim);
            default -> {
                DragonMove m = DragonMove.byState(stateId);
                if (m != null) forceMove(level, m.anim);
            }
        }
    }

    /** Forces a pickable move by its animation name, unless the dragon is busy or grounded. */
    public void forceMove(ServerLevel level, String anim) {
        DragonMove m = DragonMove.byAnim(anim);
        // Does nothing for unknown or unpickable moves, or when the dragon is blocked, dying or
        // grounded.
        if (m == null || !m.pickable() || blocked() || dying() || grounded()) return;
        interrupt(level);
        // portal is still ZERO before the first tick, so it is computed here for start() to aim
        // from.
        if (portal == Vec3.ZERO) portal = portalTop(level);
        ServerPlayer t = sense.target();
        if (t == null) {
            // With no target, takes the first player within 160 in the list DragonFx.players
            // returns.
            List<ServerPlayer> near = DragonFx.players(level, dragon.position(), 160);
            t = near.isEmpty() ? null : near.get(0);
        }
        // A perch move forced in flight sits the dragon down and sets a takeoff for its end.
        if (m.where == DragonMove.Where.PERCH && !perched()) {
            // Sit down for the perch move, then take off when it ends.
            dragon.getPhaseManager().setPhase(EnderDragonPhase.SITTING_SCANNING);
            takeoffAfter = true;
        }
        start(level, m, t);
    }

    // ========================================================================
    // Persistence
    // ========================================================================

    public void save(ValueOutput output) {
        // Only fight-level fields are written; the running move, travel, carry, cooldowns and the
        // obsidian shield are not.
        output.putBoolean("MTInit", initialized);
        output.putInt("MTFightPhase", fightPhase);
        output.putInt("MTPendingPhase", pendingPhase);
        output.putFloat("MTAegis", aegis);
        output.putFloat("MTAegisCap", aegisCap);
        output.putFloat("MTPoise", poise);
        output.putInt("MTPoiseImmune", poiseImmune);
        output.putInt("MTCombat", combatTicks);
        output.putBoolean("MTLastLight", lastLight);
        output.putInt("MTLanding", landingTimer);
        // The summon resumes where it left off.
        output.putInt("MTSummon", state() == SUMMONING ? Math.max(1, stateTicks) : 0);
        output.putFloat("MTSummonFrom", summonStartHealth);
    }

    public void load(ValueInput input) {
        initialized = input.getBooleanOr("MTInit", false);
        // pendingPhase reloads with transitioning false, so checkPhases restarts the transition.
        fightPhase = Mth.clamp(input.getIntOr("MTFightPhase", 0), 0, 3);
        pendingPhase = input.getIntOr("MTPendingPhase", -1);
        transitioning = false;
        aegis = input.getFloatOr("MTAegis", 0);
        aegisCap = input.getFloatOr("MTAegisCap", 0);
        poise = input.getFloatOr("MTPoise", POISE_MAX);
        poiseImmune = input.getIntOr("MTPoiseImmune", 0);
        combatTicks = input.getIntOr("MTCombat", 0);
        lastLight = input.getBooleanOr("MTLastLight", false);
        landingTimer = input.getIntOr("MTLanding", 900);
        summonStartHealth = input.getFloatOr("MTSummonFrom", 1);
        // The edge hazard is not saved itself, so it is restarted here from the same conditions
        // that start it.
        if (fightPhase >= 3 || combatTicks >= SOFT_ENRAGE_TICKS) hazards.startEdge();
        int summon = input.getIntOr("MTSummon", 0);
        if (summon > 0) {
            setState(SUMMONING);
            // Set after setState, which zeroes the clock, so the summon resumes at the saved tick.
            stateTicks = summon;
        }
    }
}
