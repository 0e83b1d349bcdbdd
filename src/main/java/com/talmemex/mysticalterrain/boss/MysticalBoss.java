package com.talmemex.mysticalterrain.boss;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.ai.BossContext;
import com.talmemex.mysticalterrain.boss.ai.ThreatTable;
import com.talmemex.mysticalterrain.boss.net.BossNet;
import com.talmemex.mysticalterrain.boss.net.BossStatePayload;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Base class for bosses.
 *
 * <p>Subclasses describe their attacks as data in {@link #defineActions}; this class does the
 * selection, timing and dispatch. {@code isV2()} switches on the extended layer: poise and
 * stagger, utility scoring by tags, reactive dodges, ward shields, combos, marks and enrage.
 */
public abstract class MysticalBoss extends Monster implements GeoEntity {
    /* ---- Synced state: the client needs to know WHAT the boss is doing, not just where it is. ---- */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(MysticalBoss.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> INTRO = SynchedEntityData.defineId(MysticalBoss.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(MysticalBoss.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STATE = SynchedEntityData.defineId(MysticalBoss.class, EntityDataSerializers.INT);
    private static final int S_RUNNING = 1, S_STAGGERED = 2, S_ENRAGED = 4, S_WARDED = 8, S_DODGING = 16;
    /** Action kinds: a regular move, a phase transition, a stagger or a dodge roll. */
    private static final int K_MOVE = 0, K_PHASE = 1, K_STAGGER = 2, K_DODGE = 3;
    private static final Identifier PHASE_SPEED = MysticalTerrain.id("boss_phase_speed");
    /** Tags a dodged telegraph most wants a RESPONSE to (the counter-decision). */
    private static final Set<BossAction.Tag> COUNTER_TAGS = Collections.unmodifiableSet(
            EnumSet.of(BossAction.Tag.MELEE, BossAction.Tag.GAP_CLOSER));
    /** Dodge move anims in direction order {back, left, right} — clips ship as animation.<id>.dodge_*. */
    private static final String[] DODGES = {"dodge_back", "dodge_left", "dodge_right"};

    protected final ServerBossEvent bar;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /* ---- Move state ---- */
    private final List<BossAction> actions = new ArrayList<>();
    private final BossAction phaseAction, staggerMove;
    /** One move per phase, used by v2 bosses instead of the generic roar. */
    private final BossAction[] phaseMoves = new BossAction[3];
    /** Three dodge rolls in back/left/right order. */
    private final BossAction[] dodgeMoves = new BossAction[3];
    private final int[] cooldowns;
    private String id;
    private @Nullable BossAction current;
    private int currentKind, actionTicks, restTicks = 40, lonelyTicks;
    private @Nullable BlockPos home;
    /** Stashed by {@link #dropAllDeathLoot}, replayed when the death window ends. */
    private @Nullable DamageSource deathSource;
    private boolean playerKill;
    private final List<Scheduled> scheduled = new ArrayList<>();

    /** Buff/debuff multipliers consumed by {@link #dmg} and {@link #hurtServer}; reset when {@code buffTicks} runs out. */
    private float damageTaken = 1, damageDealt = 1;
    private int buffTicks;

    /* ---- v2 state ---- */
    /** Cached {@link #phaseThresholds()}: read every tick, so don't re-allocate. */
    private float[] thresholdCache;
    private @Nullable List<Float> thresholdList;
    private final BossContext ctx = new BossContext();
    private final ThreatTable threat = new ThreatTable();
    private final BossNet.Sync sync = new BossNet.Sync();
    private List<ServerPlayer> engaged = List.of();
    private float cooldownCarry;
    /** The two most recent picks, damped to avoid repeats. */
    private int lastPick = -1, prevPick = -1;
    private String lastPicked = "-";
    private final Map<String, Float> lastScores = new LinkedHashMap<>();
    /** Poise: -1 until it is first filled. */
    private float poise = -1;
    private int poiseIdle, staggerImmune;
    private boolean poiseBroken;
    /** Ward shield: absorbs incoming damage before it reaches health. */
    private float ward, wardMax;
    private int wardTicks;
    /** Enrage: the "can't wait them out" clock. */
    private int combatTicks, lastPhaseTicks;
    private boolean desperate;
    private int appliedSpeedPhase = -1;
    /** Dodge rolls (timings in server ticks). */
    private int dodgeCooldown, dodgeFrames, lastDodgedProjectile = -1;
    private @Nullable Vec3 dodgeDir;
    /** Dodge queued by {@link #evadeMelee}, started on the next think tick. */
    private int pendingDodge = -1;
    /** Scan window: true on the think tick between moves (pauses are the reaction windows). */
    private boolean freeToDodge;
    /** Mark: an occasional second target the boss turns on. */
    private int markTimer = 400, markTicks;
    private @Nullable UUID marked;
    /** Grounded strafing: a direction flipped on timers and on walls, never per tick (no jitter). */
    private int strafeDir = 1, strafeTimer, strafeFlipGuard;
    private boolean strafedNow;
    /** Hover: orbit direction and a periodic sideways dart. */
    private int orbitDir = 1, orbitTimer, dartTimer = 80;
    /** Hover: scheduled tighten-in — drift close to a ready melee bite, then back off. */
    private int closeInTimer = 100, closeInTicks;
    private double closeRadius = 3.0;
    /** Recovery: a target the boss can see but cannot path to. */
    private int unreachableFor, recoverCooldown, recoverTicks;
    private @Nullable Vec3 recoverAt;
    private boolean recoverBlink;
    /** Body mobility. Leap and dash are integrated in {@link #tickMobility}, not by navigation. */
    private int leapTick, leapLength;
    private Vec3 leapFrom = Vec3.ZERO, leapTarget = Vec3.ZERO;
    private double leapApex;
    private int dashTicks, dashLength;
    private Vec3 dashDir = Vec3.ZERO;
    private double dashSpeed;

    /**
     * Inverse of the damage scale applied in {@link #hurtServer}, set for the duration of that call
     * so {@link #actuallyHurt} can recover the unscaled amount.
     */
    private float hitScale = 1;

    protected MysticalBoss(EntityType<? extends Monster> type, Level level, String id, BossEvent.BossBarColor color) {
        super(type, level);
        this.id = id;
        setNoGravity(hovers());
        // 400 experience for full bosses, 8 for lesser mobs.
        this.xpReward = isBoss() ? 400 : 8;
        this.bar = new ServerBossEvent(getUUID(), getDisplayName(), color, BossEvent.BossBarOverlay.PROGRESS);
        bar.setPlayBossMusic(true);
        // Called from this constructor before any subclass field initializers run, so
        // defineActions must not rely on subclass fields.
        defineActions(actions);
        // phaseSeconds() is read once here; changing it later has no effect.
        phaseAction = BossAction.of("phase", phaseSeconds(), phaseSeconds() * 0.4)
                .anyTarget().hit(this::onPhaseRoar);
        // The burst reads phase() when the hit lands, not when the move is built.
        for (int i = 0; i < 3; i++)
            phaseMoves[i] = BossAction.of("phase_" + (i + 1), 3.0, 1.4).anyTarget()
                    .hit((b, l, t, i2) -> phaseBurst(l, phase()));
        staggerMove = BossAction.of("stagger", 3.0).anyTarget().lockFacing();
        for (int i = 0; i < 3; i++)
            dodgeMoves[i] = BossAction.of(DODGES[i], 0.8, 0.15).anyTarget().lockFacing()
                    .hit((b, l, t, i2) -> dodgeHop(l));
        // Sized after defineActions. Cooldown slots follow the order of the action list, so moves
        // must not be added later.
        this.cooldowns = new int[actions.size()];
        // Full bosses are marked persistent so they are never removed for being idle.
        if (isBoss()) setPersistenceRequired();
    }

    /** This boss's fixed {@link Vfx.Palette}, read by every accent FX they cast. */
    public Vfx.Palette palette() {
        return BossFx.paletteFor(id);
    }

    /* ---- Configuration points ---- */

    /** True for full bosses (bar, persistence, voice); false for lesser mobs using this base. */
    public boolean isBoss() { return true; }

    /** How far boss targeting reaches (blocks). */
    protected double targetRange() { return 40; }

    public static AttributeSupplier.Builder bossAttributes(double hp, double damage, double speed, double armor) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, hp).add(Attributes.ATTACK_DAMAGE, damage)
                .add(Attributes.MOVEMENT_SPEED, speed).add(Attributes.ARMOR, armor)
                .add(Attributes.ARMOR_TOUGHNESS, 6).add(Attributes.KNOCKBACK_RESISTANCE, 1)
                .add(Attributes.FOLLOW_RANGE, 48)
                .add(Attributes.STEP_HEIGHT, 1.6).add(Attributes.SAFE_FALL_DISTANCE, 64);
    }

    /** Populate {@code out} with attacks. */
    protected abstract void defineActions(List<BossAction> out);

    /** Health fractions (descending) at which the phase ticks over. Empty = single phase. */
    protected abstract float[] phaseThresholds();

    protected abstract SoundEvent roarSound();

    /** Length of the classic phase action in seconds. */
    protected double phaseSeconds() { return 2.5; }

    /** Intro length in ticks. */
    public int introTicks() { return 100; }

    /** Death window in ticks; on expiry loot drops and the boss is removed. */
    public int deathTicks() { return 100; }

    /** Distance the boss tries to keep from its target. */
    protected double preferredDistance() { return 3; }

    /** Whether this boss flies/hovers: ignores gravity and walk animations. */
    protected boolean hovers() { return false; }

    /** Extra reach used by the renderer; only full bosses get one. */
    public double renderReach() {
        return isBoss() ? 2.5 : 0;
    }

    /** Hover cruise above the target's feet. */
    protected double hoverHeight() { return 2.5; }

    protected void onPhaseChange(ServerLevel level, int newPhase) {}

    /**
     * Returning true means the boss owns its course for this think tick: move-picking and
     * movement are skipped. Mobility still ticks.
     */
    protected boolean ownCourse(ServerLevel level, @Nullable LivingEntity target) { return false; }

    protected void onIntroTick(ServerLevel level, int ticksLeft) {}

    /** Death-window hook. Runs every tick of the window before loot. */
    protected void onDeathTick(ServerLevel level, int tick) {}

    /* ---- v2 layer configuration ---- */

    /**
     * Opt into the extended layer: poise break, tag-aware utility scoring, dodge rolls, ward
     * shields, combos, marks and enrage. Default off.
     */
    protected boolean v2() { return false; }

    public final boolean isV2() { return isBoss() && v2(); }

    /** Incoming damage multiplier for this boss (1 = unchanged). */
    public float defense() { return 1; }

    /** Level shown with the boss bar. */
    public int bossLevel() { return 50; }

    /** Poise capacity; 0 or less disables poise. */
    public float poiseMax() { return getMaxHealth() * 0.12f; }

    /** Combat-clock enrage deadline (ticks); 0 or less disables the clock. */
    public int enrageTicks() { return 8400; }

    /** Navigation speed multiplier used when running toward a distant target. */
    protected double runSpeed() { return 1.45; }

    /** Whether this boss performs reactive dodge rolls. */
    protected boolean canDodge() { return true; }

    /** Recovery preference: true = blink next to the target, false = leap toward it. */
    protected boolean preferBlink() { return hovers(); }

    /** Extra invulnerability flag reported through {@link #invulnerableNow()}. */
    protected boolean immune() { return false; }

    /** Are any realm mobs still alive near the boss? */
    protected boolean minionsAlive(ServerLevel level) {
        return !level.getEntitiesOfClass(RealmMob.class, getBoundingBox().inflate(24), LivingEntity::isAlive).isEmpty();
    }

    /** Phase-change burst: shockwave, knockback and effects around the boss. */
    protected void phaseBurst(ServerLevel level, int toPhase) {
        Vec3 at = position();
        BossFx.current(this);
        BossFx.shockwave(level, this, at, 7, 4, 1.6);
        BossFx.knockback(level, this, at, 8, 1.2);
        Vfx.explosion(level, at.add(0, getBbHeight() * 0.5, 0), palette(), 3.5);
        Vfx.pillar(level, at, palette(), getBbHeight() * 2.5, 1.6);
        Vfx.shake(level, at, 40, 1.1, 20);
    }

    /** Poise broke: the base already bursts and paints the window; queue your consequence here. */
    protected void onStagger(ServerLevel level) {}

    /** Enrage tripped. */
    protected void onEnrage(ServerLevel level) {}

    /** Last phase below 8% health: the final weapons come out. */
    protected void desperation(ServerLevel level) {}

    /** A body leap landed. */
    protected void onLand(ServerLevel level) {}

    /* ---- Entity plumbing ---- */

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PHASE, 0);
        builder.define(INTRO, 0);
        builder.define(ACTION, -1);
        builder.define(STATE, 0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    public int phase() { return entityData.get(PHASE); }
    public boolean inIntro() { return entityData.get(INTRO) > 0; }
    public boolean busy() { return current != null; }
    public boolean staggered() { return (entityData.get(STATE) & S_STAGGERED) != 0; }
    public boolean enraged() { return (entityData.get(STATE) & S_ENRAGED) != 0; }
    public boolean running() { return (entityData.get(STATE) & S_RUNNING) != 0; }
    public boolean dodging() { return (entityData.get(STATE) & S_DODGING) != 0; }
    public boolean warded() { return (entityData.get(STATE) & S_WARDED) != 0; }

    private void setState(int bit, boolean on) {
        int s = entityData.get(STATE);
        int next = on ? (s | bit) : (s & ~bit);
        // Writes only when the bit changes, so an unchanged state is not marked for resync.
        if (next != s) entityData.set(STATE, next);
    }

    /* ---- Public hooks for subclass ticks (minion commands, scripted beats) ---- */

    /** Live perception, updated every think tick for full bosses. */
    public BossContext ctx() { return ctx; }

    public ThreatTable threat() { return threat; }

    /** The current engagement set: live non-creative, non-spectator players near the boss. */
    public List<ServerPlayer> engaged() { return engaged; }

    /** The action in flight (null while choosing). */
    public @Nullable BossAction currentMove() { return current; }

    /** Ticks into the action in flight. */
    public int actionTick() { return actionTicks; }

    /** At or past the final phase? Ultimates and last-stand tells key off this. */
    public boolean isLastPhase() { return phase() >= thresholds().length; }

    /** Current poise (negative until first filled). */
    public float poise() { return poise; }

    /** Mid body-leap? */
    public boolean leaping() { return leapLength > 0; }

    /** Whether the boss currently ignores damage (intro, phase transition, dodge frames or {@link #immune()}). */
    public boolean invulnerableNow() {
        return inIntro() || current != null && currentKind == K_PHASE || dodgeFrames > 0 || immune();
    }

    private float[] thresholds() {
        // Fetched once and cached. The subclass should return a fixed array, and later edits to
        // that same array still show through.
        return thresholdCache != null ? thresholdCache : (thresholdCache = phaseThresholds());
    }

    private List<Float> thresholdList() {
        if (thresholdList == null) {
            List<Float> t = new ArrayList<>();
            for (float f : thresholds()) t.add(f);
            // An immutable boxed copy, built once for the state payload.
            thresholdList = List.copyOf(t);
        }
        return thresholdList;
    }

    /** Run {@code task} {@code ticks} server ticks from now (at least one). */
    public void schedule(int ticks, Runnable task) {
        // The floor of 1 keeps a task scheduled with 0 or negative ticks from running in the same
        // call that added it.
        scheduled.add(new Scheduled(tickCount + Math.max(1, ticks), task));
    }

    private void runScheduled() {
        if (scheduled.isEmpty()) return;
        List<Scheduled> due = new ArrayList<>();
        // All due tasks are pulled out before any runs, so a task may call schedule safely; tasks
        // added that way run on a later tick.
        scheduled.removeIf(s -> { if (s.at() <= tickCount) { due.add(s); return true; } return false; });
        for (Scheduled s : due) {
            BossFx.current(this);
            s.run().run();
        }
    }

    /** Scale incoming and outgoing damage for {@code ticks}. */
    public void buff(int ticks, float takenMul, float dealtMul) {
        buffTicks = ticks;
        damageTaken = takenMul;
        damageDealt = dealtMul;
    }

    public boolean buffed() { return buffTicks > 0; }

    /** Scale an outgoing base hit by the current buff and enrage. */
    public float dmg(float base) {
        // Example: base 8 with a 1.25 dealt buff while enraged gives 8 × 1.25 × 1.35 = 13.5.
        return base * damageDealt * (enraged() ? 1.35f : 1);
    }

    /** Raise or top up a ward shield (capped at 40% of max health). */
    public void shield(float amount, int ticks) {
        if (amount <= 0) return;
        boolean had = ward > 0;
        // Capped at 40% of max health: a 500-health boss holds at most 200 ward, however many
        // top-ups stack.
        ward = Math.min(getMaxHealth() * 0.4f, ward + amount);
        // wardMax is the full width of the bar. A fresh shield sets it to the new value and a
        // top-up only raises it, so the bar shows what is left of the largest shield in this run.
        wardMax = had ? Math.max(wardMax, ward) : ward;
        // The timer only extends; a shorter top-up never cuts an existing duration.
        wardTicks = Math.max(wardTicks, ticks);
        setState(S_WARDED, true);
        if (level() instanceof ServerLevel level) BossFx.wardUp(level, this);
    }

    public float shield() { return ward; }

    /** Fixate on a player for {@code ticks}: the marked player becomes the target while engaged. */
    public void markTarget(ServerPlayer player, int ticks) {
        marked = player.getUUID();
        // The mark lasts at least 1 tick, and its first effect shows for at most 40 ticks.
        markTicks = Math.max(1, ticks);
        if (level() instanceof ServerLevel level)
            BossFx.markTarget(level, this, player, Math.min(40, markTicks));
    }

    /** Interrupt the current action and set the rest window to {@code restTicks}. */
    protected void cancelMove(ServerLevel level, int restTicks) {
        interrupt(level);
        // Negative rest clamps to 0.
        this.restTicks = Math.max(0, restTicks);
    }

    /** Put a move on cooldown from outside the picker. Unknown anims are ignored. */
    protected void setCooldown(String anim, int ticks) {
        int i = indexOf(anim);
        // Negative ticks clamp to 0.
        if (i >= 0) cooldowns[i] = Math.max(0, ticks);
    }

    /** Ticks until {@code anim} becomes eligible again (0 = ready now, or unknown anim). */
    protected int cooldownLeft(String anim) {
        int i = indexOf(anim);
        return i >= 0 ? cooldowns[i] : 0;
    }

    public String currentAction() { return current == null ? "-" : current.anim; }
    public String bossId() { return id; }
    public void setHome(BlockPos pos) { this.home = pos; }
    public @Nullable BlockPos home() { return home; }

    /** Start the arrival sequence at {@code at}: health starts at 1 and fills during the intro. */
    public void beginIntro(BlockPos at) {
        this.home = at;
        if (level() instanceof ServerLevel level) voice(level, "summon", 6);
        entityData.set(INTRO, introTicks());
        // Health starts at 1 and customServerAiStep fills it as the intro counts down.
        setHealth(1);
    }

    /** Speak the boss: plays {@code boss.<id>.<key>} through {@link BossSounds}. */
    protected void voice(ServerLevel level, String key, float volume) {
        // Pitch varies randomly between 0.94 and 1.06.
        if (isBoss()) BossSounds.play(level, position(), "boss." + id + "." + key, volume,
                0.94f + random.nextFloat() * 0.12f);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // A null event falls back to the vanilla step sound.
        SoundEvent step = isBoss() ? BossSounds.event("boss." + id + ".step") : null;
        if (step != null) playSound(step, 1.2f, 0.9f + random.nextFloat() * 0.2f);
        else super.playStepSound(pos, state);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        runScheduled();
        // The buff ends exactly when the counter reaches 0 and both multipliers return to 1. A new
        // buff call replaces both the values and the duration.
        if (buffTicks > 0 && --buffTicks == 0) { damageTaken = 1; damageDealt = 1; }
        // Progress updates every tick; the viewer list is rebuilt only every 10 ticks.
        updateBar(level, tickCount % 10 == 0);
        int intro = entityData.get(INTRO);
        if (intro > 0) {
            entityData.set(INTRO, intro - 1);
            // Health fills linearly with the countdown. On the first tick of a 100-tick intro it
            // is set to 1% of max (intro - 1 = 99); on the last tick (intro == 1) it is set to
            // full. The floor of 1 keeps a tiny max health from rounding the boss to zero.
            setHealth(Math.max(1, getMaxHealth() * (1 - (intro - 1) / (float) introTicks())));
            getNavigation().stop();
            // Horizontal motion is zeroed. Vertical motion is zeroed only for hovering bosses, so
            // grounded ones still fall.
            setDeltaMovement(getDeltaMovement().multiply(0, hovers() ? 0 : 1, 0));
            onIntroTick(level, intro - 1);
            // intro == 1 is the final countdown tick, so the roar and shockwave fire exactly once,
            // as health reaches max.
            if (intro == 1) {
                level.playSound(null, getX(), getY(), getZ(), roarSound(), SoundSource.HOSTILE, 5, 0.9f);
                Vfx.shockwave(level, position(), palette(), 9);
                Vfx.screen(level, position(), 48, 1.2, 20, palette().glow(), 0.35f);
            }
            syncState(level);
            // Returning here means no targeting, phase check, action or mobility runs while the
            // intro counts down.
            return;
        }
        if (isV2()) tickV2(level); else tickClassic(level);
        syncState(level);
    }

    /** The classic loop: target, phase, current action or pick-and-move. */
    private void tickClassic(ServerLevel level) {
        LivingEntity target = findTarget(level);
        updateContext(level, target);
        checkPhase(level);
        if (current != null) {
            tickAction(level, target);
        } else if (!ownCourse(level, target)) {
            // Classic cooldowns only count down while no action runs. Picks happen at most every 4
            // ticks, and only after the rest has run out.
            for (int i = 0; i < cooldowns.length; i++) if (cooldowns[i] > 0) cooldowns[i]--;
            if (restTicks > 0) restTicks--;
            else if (tickCount % 4 == 0) pickAction(level, target);
            if (current == null) move(level, target);
        }
        tickMobility(level);
        if (target == null) {
            // After 600 ticks (30 seconds) without a target, heals 2% of max every 10 ticks, so
            // empty to full takes 500 more ticks.
            if (++lonelyTicks > 600 && getHealth() < getMaxHealth() && tickCount % 10 == 0) {
                heal(getMaxHealth() * 0.02f);
            }
            returnHome();
        } else lonelyTicks = 0;
    }

    /**
     * The v2 loop. Order matters: context first (everything reads it), timers before the stagger
     * check, the decision block only between moves, and mobility integration last.
     */
    private void tickV2(ServerLevel level) {
        strafedNow = false;
        LivingEntity target = selectTarget(level);
        updateContext(level, target);
        checkPhase(level);
        tickTimers(level, target);
        // Cooldowns tick faster as phases advance.
        cooldownCarry += 1 + 0.25f * phase();
        // Fractional carry: cooldowns lose 1 + 0.25 * phase per tick on average, but only whole
        // ticks are subtracted. At phase 2 the carry gains 1.5 a tick, so cooldowns drop by 1, 2,
        // 1, 2 and a 60-tick cooldown clears in about 40 ticks.
        int tick = (int) cooldownCarry; cooldownCarry -= tick;
        // Clamped at 0 because a single step can be larger than 1.
        for (int i = 0; i < cooldowns.length; i++) cooldowns[i] = Math.max(0, cooldowns[i] - tick);
        // Runs after the timers and before the action branch, so a pending break interrupts the
        // current move on this same tick.
        if (poiseBroken && canStagger()) startStagger(level, target);
        boolean wantRun = false;
        freeToDodge = false;
        if (current != null) {
            tickAction(level, target);
        } else if (recoverTicks > 0) {
            tickRecover(level, target);
        } else if (!ownCourse(level, target) && leapLength <= 0
                && !tryDodge(level, target) && !tryRecover(level, target)) {
            // The scan window: evadeMelee accepts only hits that arrive after a think tick left
            // this true.
            freeToDodge = true;
            if (restTicks > 0) restTicks--;
            else if (target != null && tickCount % 4 == 0) pickActionV2(level, target, null);
            // Re-checked: the pick above may have started an action.
            if (current == null) wantRun = moveV2(level, target);
        }
        // A queued dodge lives for one think tick. If that tick was busy and never reached
        // tryDodge, the dodge is dropped here, though its cooldown and frames still apply.
        pendingDodge = -1;
        tickMobility(level);
        // True only on ticks where moveV2 ran and reported running.
        setState(S_RUNNING, wantRun);
        // Clear sideways input on ticks without a strafe so it doesn't carry over.
        if (!strafedNow) setXxa(0);
        if (target == null) {
            lonelyTicks++;
            // Fires once, on the 600th consecutive tick without a target.
            if (lonelyTicks == 600) resetFight();
            if (lonelyTicks > 600 && getHealth() < getMaxHealth() && tickCount % 10 == 0) {
                heal(getMaxHealth() * 0.02f);
            }
            returnHome();
        } else lonelyTicks = 0;
    }

    /** Classic targeting: keep the current target unless dead, creative, spectating or too far. */
    private @Nullable LivingEntity findTarget(ServerLevel level) {
        LivingEntity target = getTarget();
        // 3136 is 56 squared: the target is dropped beyond 56 blocks.
        if (target != null && (!target.isAlive() || target.distanceToSqr(this) > 3136 // 56 blocks
                || target instanceof Player p && (p.isCreative() || p.isSpectator()))) target = null;
        // A new target is searched for only every 10 ticks.
        if (target == null && tickCount % 10 == 0) {
            target = level.getNearestPlayer(getX(), getY(), getZ(), targetRange(),
                    t -> t instanceof Player p && !p.isCreative() && !p.isSpectator() && p.isAlive());
        }
        setTarget(target);
        return target;
    }

    private @Nullable LivingEntity selectTarget(ServerLevel level) {
        updateEngaged(level);
        threat.tick(this, engaged);
        LivingEntity target = null;
        if (markTicks > 0) {
            target = markedPlayer();
            // A mark on a player who has left the engagement set ends the mark.
            if (target == null) markTicks = 0;
        }
        if (target == null) target = threat.pick(engaged, getTarget(), this);
        setTarget(target);
        return target;
    }

    private @Nullable ServerPlayer markedPlayer() {
        if (marked == null) return null;
        for (ServerPlayer p : engaged) if (p.getUUID().equals(marked)) return p;
        return null;
    }

    /**
     * The engagement set: players within 48 blocks who are either inside the target range or
     * have built up threat.
     */
    private void updateEngaged(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        double range = targetRange();
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.isCreative() || p.isSpectator()) continue;
            double d = p.distanceToSqr(this);
            if (d > 2304) continue;
            // Players outside targetRange stay engaged up to 48 blocks (2304 = 48²) while they
            // hold more than 1 threat.
            if (d <= range * range || threat.get(p) > 1) out.add(p);
        }
        engaged = out;
    }

    private void updateContext(ServerLevel level, @Nullable LivingEntity target) {
        if (!isBoss()) return;
        // v2 refreshes the engagement set in selectTarget; the classic loop does it here instead.
        if (!isV2()) updateEngaged(level);
        ctx.update(this, level, target, engaged, preferredDistance(), hovers());
    }

    /** v2 timers: poise, cooldowns, ward expiry, enrage, desperation, phase speed and marks. */
    private void tickTimers(ServerLevel level, @Nullable LivingEntity target) {
        float maxPoise = poiseMax();
        if (maxPoise > 0) {
            // -1 marks an unfilled meter. It, and any value left above a lowered maximum, snaps to
            // the maximum on the first v2 tick.
            if (poise < 0 || poise > maxPoise) poise = maxPoise;
            if (++poiseIdle > 80 && currentKind != K_STAGGER && poise < maxPoise) {
                // Regeneration starts only after 80 ticks without poise damage (each hit zeroes
                // poiseIdle) and never during a stagger. It restores 1.5% of max per tick, so an
                // empty meter refills in about 67 ticks.
                poise = Math.min(maxPoise, poise + maxPoise * 0.015f);
            }
        }
        if (staggerImmune > 0) staggerImmune--;
        if (dodgeCooldown > 0) dodgeCooldown--;
        if (dodgeFrames > 0) dodgeFrames--;
        if (recoverCooldown > 0) recoverCooldown--;
        if (strafeFlipGuard > 0) strafeFlipGuard--;
        unreachableFor = ctx.targetUnreachable ? unreachableFor + 1 : 0;
        // Expiry clears the ward with smoke only. It does not go through breakWard, so there is no
        // shatter effect and no poise penalty.
        if (wardTicks > 0 && --wardTicks == 0 && ward > 0) { // expiry isn't a shatter
            ward = 0; wardMax = 0;
            Vfx.smoke(level, position().add(0, getBbHeight() * 0.5, 0), palette().smoke(),
                    6, getBbWidth() * 0.5 + 0.5, 1.2);
        }
        setState(S_WARDED, ward > 0);
        if (target != null) {
            combatTicks++;
            if (isLastPhase()) lastPhaseTicks++;
        }
        // Enrage trips once, and only while there is a target. Either clock can trip it: the
        // combat clock (8400 ticks by default, seven minutes at 20 ticks per second) or 1800 ticks
        // (90 seconds) in the last phase. The length check keeps a single-phase boss, which is
        // always in its last phase, off the second clock.
        if (!enraged() && target != null && (enrageTicks() > 0 && combatTicks >= enrageTicks()
                || thresholds().length > 0 && isLastPhase() && lastPhaseTicks >= 1800)) enrage(level);
        if (enraged() && tickCount % 12 == 0) {
            Vfx.embers(level, position().add(0, getBbHeight() * 0.5, 0),
                    palette().glow(), 4, getBbWidth() * 0.6 + 0.4);
        }
        if (!desperate && isLastPhase() && getHealth() <= getMaxHealth() * 0.08f) {
            desperate = true;
            desperation(level);
        }
        // Applied only when the phase differs from the last applied one; the -1 start forces a
        // first application.
        if (appliedSpeedPhase != phase()) applyPhaseSpeed();
        tickMark(level, target);
    }

    /** The mark: held and periodically refreshed; else occasionally chosen when a second foe exists. */
    private void tickMark(ServerLevel level, @Nullable LivingEntity target) {
        if (markTicks > 0) {
            markTicks--;
            ServerPlayer mark = markedPlayer();
            // While the mark holds, its effect is repainted every 30 ticks, but not on the tick it
            // expires.
            if (mark == null) markTicks = 0;
            else if (markTicks % 30 == 0 && markTicks > 0)
                BossFx.markTarget(level, this, mark, 20);
        } else if (phase() >= 1 && engaged.size() >= 2 && target != null && --markTimer <= 0) {
            // The next mark comes in 400 to 600 ticks. The timer only counts down from phase 1,
            // with a target and at least two engaged players.
            markTimer = 400 + random.nextInt(201);
            List<ServerPlayer> rest = new ArrayList<>();
            for (ServerPlayer p : engaged) if (p != target) rest.add(p);
            if (!rest.isEmpty()) {
                ServerPlayer pick = rest.get(random.nextInt(rest.size()));
                marked = pick.getUUID();
                // A chosen mark lasts 120 ticks.
                markTicks = 120;
                BossFx.markTarget(level, this, pick, 40);
            }
        }
    }

    private void applyPhaseSpeed() {
        appliedSpeedPhase = phase();
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // Removed first so a phase change replaces the bonus instead of stacking it.
        speed.removeModifier(PHASE_SPEED);
        // +8% base speed per phase reached.
        if (appliedSpeedPhase > 0) speed.addOrUpdateTransientModifier(new AttributeModifier(
                PHASE_SPEED, 0.08 * appliedSpeedPhase, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    private void enrage(ServerLevel level) {
        setState(S_ENRAGED, true);
        voice(level, "enrage", 6);
        BossFx.enrage(level, this);
        onEnrage(level);
    }

    /** Reset after 600 lonely ticks: enrage, threat, clocks, mark and poise. */
    private void resetFight() {
        setState(S_ENRAGED, false);
        threat.clear();
        combatTicks = 0;
        lastPhaseTicks = 0;
        markTicks = 0;
        markTimer = 400;
        ctx.reset();
        poiseBroken = false;
        // Refilled so the next fight starts with a full meter.
        if (poiseMax() > 0) poise = poiseMax();
    }

    /** Health-driven escalation: each crossed threshold advances the phase once. */
    private void checkPhase(ServerLevel level) {
        float[] thresholds = thresholds();
        float frac = getHealth() / getMaxHealth();
        int newPhase = 0;
        // The phase is the number of thresholds at or above the current health fraction. With
        // {0.66, 0.33}, 50% health is phase 1 and 30% is phase 2.
        for (float t : thresholds) if (frac <= t) newPhase++;
        // Phases only move forward. Healing above a threshold never lowers the phase. Crossing
        // several thresholds in one hit plays a single transition, to the highest phase reached.
        if (newPhase <= phase()) return;
        entityData.set(PHASE, newPhase);
        if (isV2()) {
            poiseBroken = false;
            if (poiseMax() > 0) poise = poiseMax();
            stopMobility();
            // With more than three thresholds, every later phase reuses phase_3, since only three
            // phase moves exist.
            startAction(level, phaseMoves[Math.min(newPhase, 3) - 1], getTarget());
            // The last-phase clock restarts on entering the last phase, so the 1800-tick enrage
            // counts from that moment.
            if (newPhase >= thresholds.length) lastPhaseTicks = 0;
        } else startAction(level, phaseAction, getTarget());
        level.playSound(null, getX(), getY(), getZ(), roarSound(), SoundSource.HOSTILE, 6, 0.8f);
        onPhaseChange(level, newPhase);
    }

    /** The classic phase roar runs as the phase action's hit, so it has a telegraph window too. */
    private void onPhaseRoar(MysticalBoss self, ServerLevel level, @Nullable LivingEntity target, int index) {
        BossFx.shockwave(level, this, position(), 7, 4, 1.6);
        Vfx.explosion(level, position().add(0, getBbHeight() * 0.5, 0), palette(), 3.5);
        Vfx.pillar(level, position(), palette(), getBbHeight() * 2.5, 1.6);
    }

    /** Classic roulette: phase and range gates, then a weighted roll. */
    private void pickAction(ServerLevel level, @Nullable LivingEntity target) {
        double distance = target == null ? Double.MAX_VALUE : Math.sqrt(distanceToSqr(target));
        int key = 0;
        List<Integer> eligible = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) {
            BossAction a = actions.get(i);
            // The classic roll checks only minPhase, not maxPhase.
            if (cooldowns[i] > 0 || phase() < a.minPhase) continue;
            if (a.needsTarget && target == null) continue;
            if (target != null && (distance < a.minRange || distance > a.maxRange)) continue;
            if (a.condition != null && !a.condition.test(this, target)) continue;
            eligible.add(i);
            key += a.weight;
        }
        // With nothing eligible, current stays null and move() runs this tick.
        if (eligible.isEmpty() || key <= 0) return;
        // Weighted roll: weights 3 and 1 give a key of 4; rolls 0 to 2 pick the first move and 3
        // picks the second.
        int roll = random.nextInt(key);
        for (int i : eligible) {
            BossAction a = actions.get(i);
            roll -= a.weight;
            if (roll < 0) { cooldowns[i] = a.cooldown; startAction(level, a, target); return; }
        }
    }

    /* ---- v2 utility selection ---- */

    private boolean eligible(BossAction a, int i, @Nullable LivingEntity target, boolean ignoreCooldown) {
        if (!ignoreCooldown && cooldowns[i] > 0) return false;
        int p = phase();
        if (p < a.minPhase || p > a.maxPhase) return false;
        if (a.needsTarget && target == null) return false;
        if (target != null) {
            double d = Math.sqrt(distanceToSqr(target));
            if (d < a.minRange || d > a.maxRange) return false;
        }
        return a.condition == null || a.condition.test(this, target);
    }

    /** The tags→situations→weights table. Multipliers compound. */
    private float tagUtility(BossAction a, boolean lastPhase, boolean minionsAlive) {
        if (a.tags.isEmpty()) return 1;
        BossContext c = ctx;
        float u = 1;
        if (a.has(BossAction.Tag.GAP_CLOSER) && (c.kitingTicks > 60 || c.dist > 10)) u *= 3;
        if (a.has(BossAction.Tag.RANGED)) {
            if (c.targetUnreachable || c.dist > 8) u *= 2.5f;
            if (c.dist < 3.5) u *= 0.4f;
        }
        if (a.has(BossAction.Tag.ANTI_AIR) && (c.targetFlying || c.targetAirborne)) u *= 5;
        if (a.has(BossAction.Tag.GUARD_BREAK) && c.targetBlocking) u *= 4;
        if (a.has(BossAction.Tag.PUNISH) && (c.targetHealing || c.targetAiming)) u *= 4;
        if (a.has(BossAction.Tag.AOE)) u *= 1 + 0.8f * Math.max(0, c.surroundCount - 1);
        if (a.has(BossAction.Tag.DEFENSIVE) && c.recentDamage > 0.06f) u *= 3;
        if (a.has(BossAction.Tag.ULTIMATE) && lastPhase) u *= 2.5f;
        if (a.has(BossAction.Tag.BEHIND)) u *= c.targetBehind ? 5 : 0.15f;
        if (a.has(BossAction.Tag.SUMMON) && minionsAlive) u *= 0.5f;
        if (a.has(BossAction.Tag.MOBILITY) && c.targetUnreachable) u *= 2;
        return u;
    }

    /**
     * v2 selection: score everything eligible, weighted-sample among positive scores only,
     * damp the last two picks, and start the chosen move. {@code only} restricts candidates to
     * moves carrying one of the given tags; returns whether something was chosen.
     */
    private boolean pickActionV2(ServerLevel level, @Nullable LivingEntity target,
                                 @Nullable Set<BossAction.Tag> only) {
        boolean lastPhase = isLastPhase();
        boolean minions = false, minionsChecked = false;
        int n = actions.size();
        float[] score = new float[n];
        float total = 0;
        lastScores.clear();
        for (int i = 0; i < n; i++) {
            BossAction a = actions.get(i);
            if (!eligible(a, i, target, false)) continue;
            // With a tag filter, a move needs at least one tag in common with it.
            if (only != null && Collections.disjoint(a.tags, only)) continue;
            // minionsAlive scans entities, so it runs at most once per pick and only when a SUMMON
            // move is a candidate.
            if (a.has(BossAction.Tag.SUMMON) && !minionsChecked) {
                minions = minionsAlive(level);
                minionsChecked = true;
            }
            float s = a.weight * tagUtility(a, lastPhase, minions);
            // The custom utility multiplies only a positive score.
            if (s > 0 && a.utility != null) s *= a.utility.score(this, target, ctx);
            // The last pick scores at 25% and the one before at 60%, so a move can still repeat
            // but rarely.
            if (i == lastPick) s *= 0.25f; else if (i == prevPick) s *= 0.6f;
            // Every candidate is recorded, including zero and negative scores, for debugLines.
            lastScores.put(a.anim, s);
            if (s > 0) { score[i] = s; total += s; }
        }
        // Returning false lets the caller fall through to movement, or to the normal rest after a
        // dodge.
        if (total <= 0) return false;
        float roll = random.nextFloat() * total;
        int chosen = -1;
        // If float rounding leaves the roll at or above zero, the last positive candidate is
        // chosen.
        for (int i = 0; i < n; i++) {
            if (score[i] <= 0) continue;
            chosen = i;
            roll -= score[i];
            if (roll < 0) break;
        }
        choose(level, chosen, target);
        return true;
    }

    /** Commit to move {@code i}: the one funnel for every selection path. */
    private void choose(ServerLevel level, int i, @Nullable LivingEntity target) {
        // Example: a 100-tick cooldown becomes 70 while enraged.
        BossAction a = actions.get(i);
        // Enrage shortens timers, never ranges (it must not change what can be hit).
        cooldowns[i] = isV2() && enraged() ? Math.round(a.cooldown * 0.7f) : a.cooldown;
        prevPick = lastPick;
        lastPick = i;
        lastPicked = a.anim;
        startAction(level, a, target);
    }

    private int indexOf(String anim) {
        for (int i = 0; i < actions.size(); i++) if (actions.get(i).anim.equals(anim)) return i;
        return -1;
    }

    /** Roll a finished move's combos; a hit starts the follow-up immediately. */
    private boolean tryCombo(ServerLevel level, BossAction a, @Nullable LivingEntity target) {
        for (BossAction.Combo combo : a.combos) {
            // Each phase adds 15 points to a combo's chance, capped at 95%: a 30% combo is 60% in
            // phase 2.
            float chance = Math.min(0.95f, combo.chance() + 0.15f * phase());
            // Combos are tried in list order, and the first one that passes both the roll and
            // eligibility wins.
            if (random.nextFloat() >= chance) continue;
            int to = indexOf(combo.anim());
            // A follow-up ignores its own cooldown but still needs its phase window, range and
            // condition.
            if (to < 0 || !eligible(actions.get(to), to, target, true)) continue;
            choose(level, to, target);
            return true;
        }
        return false;
    }

    /** Rest window between moves: base ticks shrink as phases advance, with random variance. */
    private int restV2() {
        // Base rest is 14 to 30 ticks, scaled by 1 - 0.2 per phase with a floor of 0.2. Phase 2
        // gives 8 to 18 ticks; phase 4 and above give 3 to 6. Enrage halves it, and the result
        // never drops below 2.
        float rest = (14 + random.nextInt(17)) * Math.max(0.2f, 1 - 0.2f * phase());
        if (enraged()) rest *= 0.5f;
        return Math.max(2, Math.round(rest));
    }

    private int kindOf(BossAction action) {
        if (action == phaseAction) return K_PHASE;
        for (BossAction p : phaseMoves) if (action == p) return K_PHASE;
        if (action == staggerMove) return K_STAGGER;
        for (BossAction d : dodgeMoves) if (action == d) return K_DODGE;
        return K_MOVE;
    }

    protected void startAction(ServerLevel level, BossAction action, @Nullable LivingEntity target) {
        // Starting over a running action interrupts it first, so its onEnd runs with -2.
        if (current != null) interrupt(level);
        int kind = kindOf(action);
        this.current = action;
        this.currentKind = kind;
        this.actionTicks = 0;
        this.closeInTicks = 0; // a committed move cancels any tighten-in
        // ACTION carries the move index for regular moves, 999 for phase, 998 for stagger, 997 for
        // a dodge, and -1 when idle.
        entityData.set(ACTION, kind == K_PHASE ? 999 : kind == K_STAGGER ? 998 : kind == K_DODGE ? 997 : actions.indexOf(action));
        getNavigation().stop();
        triggerAnim("action", action.anim);
        BossFx.current(this);
        voice(level, kind == K_PHASE ? "phase" : kind == K_STAGGER ? "stagger"
                : kind == K_DODGE ? "dodge" : action.anim + ".start", 3.5f);
        // onStart receives -1 as its index.
        if (action.onStart != null) action.onStart.hit(this, level, target, -1);
    }

    /** Start a move by anim name with no cooldown or gating. */
    protected void forceAction(ServerLevel level, String anim) {
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).anim.equals(anim)) {
                startAction(level, actions.get(i), getTarget());
                return;
            }
        }
    }

    /** Cancel the current action (phase roar, scripted abort, stagger or dodge cleanup). */
    private void interrupt(ServerLevel level) {
        BossAction a = current;
        if (a == null) return;
        int kind = currentKind;
        this.current = null;
        this.currentKind = K_MOVE;
        entityData.set(ACTION, -1);
        if (kind == K_STAGGER) endStagger();
        else if (kind == K_DODGE) { dodgeFrames = 0; setState(S_DODGING, false); }
        if (a.onEnd != null) a.onEnd.hit(this, level, getTarget(), -2); // -2 = interrupted, not finished
    }

    private void finishAction(ServerLevel level, @Nullable LivingEntity target) {
        BossAction a = current;
        int kind = currentKind;
        this.current = null;
        this.currentKind = K_MOVE;
        entityData.set(ACTION, -1);
        if (kind == K_STAGGER) endStagger();
        else if (kind == K_DODGE) setState(S_DODGING, false);
        if (a.onEnd != null) {
            a.onEnd.hit(this, level, target, -1);
            if (current != null) return; // onEnd queued another action: stay out of its way
        }
        if (!isV2()) {
            // Classic rest is 12 to 29 ticks minus 4 per phase. It can go negative in later
            // phases. The tick loop only counts down while positive, so a negative value means no
            // rest.
            restTicks = 12 + random.nextInt(18) - phase() * 4;
        } else if (kind == K_MOVE && tryCombo(level, a, target)) {
            // A combo follow-up started: no rest window.
        } else if (kind == K_DODGE && target != null && random.nextFloat() < 0.4f
                && pickActionV2(level, target, COUNTER_TAGS)) {
            // A counter move started right out of the dodge: no rest window.
        } else switch (kind) {
            case K_MOVE -> restTicks = restV2();
            case K_DODGE -> restTicks = 4;
            default -> restTicks = 8; // phase burst / stagger wake-up: short rest
        }
    }

    /** Per-tick action handling: drift decay, advances, the action's tick hook and its hits. */
    private void tickAction(ServerLevel level, @Nullable LivingEntity target) {
        BossAction a = current;
        int kind = currentKind;
        BossFx.current(this);
        actionTicks++;
        if (target != null && a.track && kind != K_STAGGER) faceTarget(target, 12);
        // One mobility channel at a time: integration owns motion while anything is integrating.
        if (leapLength <= 0 && dashTicks <= 0) {
            // Drift bleeds off during attacks; dodge rolls barely bleed after their hop.
            if (kind == K_DODGE && a.hits.length > 0 && actionTicks > a.hits[0])
                setDeltaMovement(getDeltaMovement().multiply(hovers() ? 0.75 : 0.85, 1, hovers() ? 0.75 : 0.85));
            else if (!hovers()) setDeltaMovement(getDeltaMovement().multiply(0.3, 1, 0.3));
            else setDeltaMovement(getDeltaMovement().scale(0.6)); // momentum matters aloft
            if (kind == K_MOVE && !a.advances.isEmpty()) applyAdvance(a, target);
        }
        if (a.onTick != null) {
            a.onTick.tick(this, level, target, actionTicks);
            if (current != a) return; // the script aborted or replaced its own action
        }
        for (int i = 0; i < a.hits.length; i++) {
            if (a.hits[i] == actionTicks) {
                if (kind == K_MOVE) voice(level, a.anim + ".hit", 4);
                if (a.onHit != null) {
                    a.onHit.hit(this, level, target, i);
                    if (current != a) return; // the hit ended or replaced the action
                }
            }
        }
        if (actionTicks >= a.length) finishAction(level, target);
    }

    private void applyAdvance(BossAction a, @Nullable LivingEntity target) {
        for (BossAction.Advance adv : a.advances) {
            if (actionTicks < adv.from() || actionTicks > adv.to()) continue;
            Vec3 dir;
            if (a.track && target != null) {
                dir = new Vec3(target.getX() - getX(), 0, target.getZ() - getZ());
                // Stops advancing once the gap is within both half-widths plus 0.6, so the boss
                // does not shove into its target. Zero-speed advances skip this check.
                if (adv.speed() > 0 && dir.horizontalDistance() < getBbWidth() * 0.5 + target.getBbWidth() * 0.5 + 0.6) return;
            } else dir = Vec3.directionFromRotation(0, getYRot());
            // A direction with almost no length would not normalize, so the advance is skipped.
            if (dir.lengthSqr() < 1.0e-4) return;
            dir = dir.normalize().scale(adv.speed());
            // Only horizontal velocity is set. The first advance whose window covers this tick
            // wins.
            setDeltaMovement(dir.x, getDeltaMovement().y, dir.z);
            return;
        }
    }

    /* ---- Poise break ---- */

    /** Not staggerable while immune, leaping, in the intro, or during super-armored or special actions. */
    private boolean canStagger() {
        return staggerImmune <= 0 && leapLength <= 0 && !inIntro()
                && (current == null || currentKind == K_MOVE && !current.superArmor);
    }

    /** Poise broke: play the stagger move and empty the meter. */
    private void startStagger(ServerLevel level, @Nullable LivingEntity target) {
        // Cleared first so the check in tickV2 cannot start the stagger again on the next tick.
        poiseBroken = false;
        stopMobility();
        startAction(level, staggerMove, target);
        setState(S_STAGGERED, true);
        // Emptied after startAction. endStagger refills it whether the stagger finishes or is
        // interrupted.
        poise = 0;
        BossFx.staggerBurst(level, this);
        onStagger(level);
    }

    private void endStagger() {
        setState(S_STAGGERED, false);
        if (poiseMax() > 0) poise = poiseMax();
        poiseIdle = 0;
        poiseBroken = false;
        // 400 ticks (20 seconds) of immunity after every stagger. During it canStagger refuses,
        // and hits and ward shatters take no poise.
        staggerImmune = 400;
    }

    /* ---- Reactive dodge (v2) ---- */

    private float dodgeChance() {
        // 18% base, plus 8% per phase, plus 10% when enraged: phase 2 enraged gives 44%.
        return 0.18f + 0.08f * phase() + (enraged() ? 0.1f : 0f);
    }

    /** Candidate dirs in DODGES order: back, left, right. */
    private Vec3[] dodgeDirs() {
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        Vec3 left = Vec3.directionFromRotation(0, getYRot() - 90);
        return new Vec3[]{fwd.scale(-1), left, left.scale(-1)};
    }

    /**
     * Start a queued melee dodge, or roll away from an incoming projectile (once per projectile,
     * by chance), preferring the side the shot won't pass through.
     */
    private boolean tryDodge(ServerLevel level, @Nullable LivingEntity target) {
        int pending = pendingDodge;
        pendingDodge = -1;
        // A queued melee dodge goes first and skips the chance and cooldown checks, which
        // evadeMelee already passed.
        if (pending >= 0 && dodgeDir != null) {
            startDodge(level, pending, dodgeDir, target);
            return true;
        }
        if (!canDodge() || dodgeCooldown > 0 || dashTicks > 0) return false; // a live dash owns locomotion
        BossContext c = ctx;
        // Each projectile gets one roll. Its id is stored before the chance check, so a failed
        // roll is not retried on later ticks.
        if (!c.incomingProjectile || c.projectileId == lastDodgedProjectile) return false;
        lastDodgedProjectile = c.projectileId;
        if (random.nextFloat() >= dodgeChance()) return false;
        Vec3[] dirs = dodgeDirs();
        int[] order;
        if (c.projectileVelocity != null && c.projectilePos != null) {
            // Step perpendicular to the shot, to the side we are already offset toward.
            Vec3 v = c.projectileVelocity.horizontal();
            Vec3 rel = position().subtract(c.projectilePos).horizontal();
            // Removes the component along the shot's direction, leaving the boss's sideways offset
            // from the line of fire. A shot with no horizontal speed falls back to the raw offset.
            Vec3 off = v.lengthSqr() > 1.0e-4 ? rel.subtract(v.scale(rel.dot(v) / v.lengthSqr())) : rel;
            // The roll goes to the side the boss already leans toward, away from the line. Dead
            // center picks a side at random.
            boolean left = off.lengthSqr() < 1.0e-4 ? random.nextBoolean() : off.dot(dirs[1]) > 0;
            // Both side rolls come before the back roll, nearer side first.
            order = left ? new int[]{1, 2, 0} : new int[]{2, 1, 0};
        } else {
            // Without projectile data the back roll is tried first, then the sides in random
            // order.
            order = random.nextBoolean() ? new int[]{0, 1, 2} : new int[]{0, 2, 1};
        }
        for (int k : order) {
            if (safeDodge(level, dirs[k])) {
                startDodge(level, k, dirs[k], target);
                return true;
            }
        }
        return false; // boxed in every way: eat the hit
    }

    private void startDodge(ServerLevel level, int k, Vec3 dir, @Nullable LivingEntity target) {
        dodgeDir = dir;
        // Dodge cooldown is 70 ticks, 10 fewer per phase, never under 20: phase 3 gives 40.
        dodgeCooldown = Math.max(20, 70 - 10 * phase());
        startAction(level, dodgeMoves[k], target);
        // 8 ticks of invulnerability from the start of the roll; hurtServer refuses non-bypass
        // damage while they count down.
        dodgeFrames = 8;
        setState(S_DODGING, true);
    }

    /**
     * Reactive melee evasion (v2): between moves, a player's direct swing or spear hit may be
     * dodged by chance. The hit is cancelled and a roll away from the attacker is queued for the
     * next think tick. Returns whether the hit was evaded.
     */
    private boolean evadeMelee(ServerLevel level, DamageSource source) {
        // No evasion outside the between-moves window, with a dodge already queued or cooling
        // down, or while more than 10 ticks of hurt invulnerability remain.
        if (!freeToDodge || isDeadOrDying() || current != null || leapLength > 0 || dashTicks > 0
                || recoverTicks > 0 || poiseBroken || pendingDodge >= 0 || dodgeCooldown > 0
                || getInvulnerableTime() > 10 || !canDodge()) return false;
        if (!(source.getEntity() instanceof ServerPlayer p) || source.getDirectEntity() != p
                || p.isCreative() || p.isSpectator()) return false;
        // Only a fresh swing counts: the attack-strength scale must read 0 when the hurt arrives.
        // Spear damage is accepted without that check.
        boolean swing = (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MACE_SMASH))
                && p.getAttackStrengthScale(0) <= 0;
        if (!swing && !source.is(DamageTypes.SPEAR)) return false;
        if (random.nextFloat() >= dodgeChance()) return false;
        Vec3[] dirs = dodgeDirs();
        Vec3 away = position().subtract(p.position()).horizontal();
        Vec3 from = away.lengthSqr() > 1.0e-4 ? away.normalize() : dirs[0];
        // Prefer directions leading away from the attacker.
        Integer[] order = {0, 1, 2};
        // Sorts directions by how directly they lead away from the attacker, best first.
        Arrays.sort(order, (a, b) -> Double.compare(dirs[b].dot(from), dirs[a].dot(from)));
        for (int k : order) {
            // A dot product above -0.5 rules out any direction more than 120° toward the attacker.
            if (dirs[k].dot(from) > -0.5 && safeDodge(level, dirs[k])) {
                // Only queued here; tryDodge starts it on the next think tick. The cooldown and
                // the 8 invulnerable frames start now, so hits landing in between also miss.
                pendingDodge = k;
                dodgeDir = dirs[k];
                dodgeCooldown = Math.max(20, 70 - 10 * phase());
                dodgeFrames = 8;
                return true;
            }
        }
        return false;
    }

    /** Whether a roll along {@code dir} is free of collisions and (for grounded bosses) lands on ground. */
    private boolean safeDodge(ServerLevel level, Vec3 dir) {
        double step = 3.5;
        // Samples the path at 1, 2.25 and 3.5 blocks. Grounded bosses test a box lifted 0.6, so
        // the floor they stand on does not count as a collision.
        for (double t = 1; t <= step; t += 1.25) {
            if (!level.noCollision(this, getBoundingBox().move(dir.x * t, hovers() ? 0 : 0.6, dir.z * t))) return false;
        }
        // Grounded rolls must not walk off a cliff: no ground under the landing spot = no roll.
        return hovers() || BossFx.safeGround(level, position().add(dir.scale(step)), 3.0);
    }

    /** The roll hop: grounded bosses hop low and fast, hovering ones keep altitude. */
    private void dodgeHop(ServerLevel level) {
        Vec3 d = dodgeDir;
        if (d == null) return;
        if (hovers()) setDeltaMovement(d.x * 0.9, getDeltaMovement().y * 0.3, d.z * 0.9);
        else setDeltaMovement(d.x * 0.9, 0.25, d.z * 0.9);
        Vfx.smoke(level, position(), palette().smoke(), 4, getBbWidth() * 0.5 + 0.3, 1.0);
        Vfx.trail(level, position().add(0, getBbHeight() * 0.5, 0), palette(), 0.6 + getBbWidth() * 0.3);
    }

    /* ---- Recovery: the target is in sight but unreachable on foot ---- */

    /**
     * After 80 ticks of an unreachable target, telegraph for 14 ticks and then blink or leap
     * next to it (see {@link #preferBlink()}). 160-tick cooldown.
     */
    private boolean tryRecover(ServerLevel level, @Nullable LivingEntity target) {
        // Needs more than 80 consecutive ticks of an unreachable target (the count resets on any
        // reachable tick). Recovery re-arms after 160 ticks.
        if (target == null || unreachableFor <= 80 || recoverCooldown > 0) return false;
        unreachableFor = 0;
        recoverCooldown = 160;
        recoverBlink = preferBlink();
        Vec3 to = recoverPoint(level, target);
        recoverAt = to;
        recoverTicks = 14;
        getNavigation().stop();
        Vfx.warn(level, to, palette(), 1.5 + getBbWidth() * 0.5, 14);
        Vfx.gather(level, position().add(0, getBbHeight() * 0.5, 0), palette(), 2f + getBbWidth(), 14);
        voice(level, "dodge", 4);
        return true;
    }

    private Vec3 recoverPoint(ServerLevel level, LivingEntity target) {
        if (recoverBlink) {
            Vec3 spot = BossFx.around(level, this, target.position(), 2.5, 4.5);
            return hovers() ? spot.add(0, hoverHeight(), 0) : spot;
        }
        // Leap: aim at the ground under the target, stop short on our side of them,
        // and cap the leap at 24 blocks.
        Vec3 to = target.position();
        if (!target.onGround()) {
            Vec3 ground = BossFx.ground(level, to.x, to.y, to.z);
            if (ground != null) to = ground;
        }
        Vec3 away = position().subtract(to).horizontal();
        // Stops 1.5 blocks plus half the body width short, on the boss's side of the target.
        if (away.lengthSqr() > 0.01) to = to.add(away.normalize().scale(1.5 + getBbWidth() * 0.5));
        Vec3 d = to.subtract(position());
        // Longer leaps are cut to 24 blocks along the same line.
        if (d.length() > 24) to = position().add(d.normalize().scale(24));
        return to;
    }

    private void tickRecover(ServerLevel level, @Nullable LivingEntity target) {
        getNavigation().stop();
        if (target != null) faceTarget(target, 15);
        // Grounded bosses keep only 30% of horizontal drift each telegraph tick.
        if (!hovers()) setDeltaMovement(getDeltaMovement().multiply(0.3, 1, 0.3));
        if (--recoverTicks > 0) return;
        Vec3 to = recoverAt;
        recoverAt = null;
        if (to == null) return;
        // A leap arcs at least 4 blocks high, or 3 above the height difference, whichever is
        // larger.
        if (recoverBlink) blinkTo(to);
        else leapTo(to, Math.max(4, ctx.heightDiff + 3));
        restTicks = Math.max(restTicks, 6); // landing beat before the next pick
    }

    /* ---- Movement (classic): keep the preferred distance ---- */

    protected void move(ServerLevel level, @Nullable LivingEntity target) {
        if (target == null) return;
        double distance = Math.sqrt(distanceToSqr(target));
        if (hovers()) {
            Vec3 from = target.position().subtract(position());
            Vec3 flat = new Vec3(from.x, 0, from.z);
            Vec3 want = position();
            if (flat.length() > 0.01) {
                // Stand-off: hover at preferredDistance horizontally.
                want = target.position().subtract(flat.normalize().scale(preferredDistance()));
            }
            // The target point bobs ±0.6 blocks around hoverHeight above the target's feet.
            want = new Vec3(want.x, target.getY() + hoverHeight() + Mth.sin(tickCount * 0.05f) * 0.6, want.z);
            Vec3 step = want.subtract(position());
            // The step toward the target point is capped at 1.6 times movement speed per tick.
            double speed = getAttributeValue(Attributes.MOVEMENT_SPEED) * 1.6;
            if (step.length() > speed) step = step.normalize().scale(speed);
            // 70% of the old velocity plus 30% of the step, so hover motion eases in rather than
            // snapping.
            setDeltaMovement(getDeltaMovement().scale(0.7).add(step.scale(0.3)));
            faceTarget(target, 10);
        } else if (distance > preferredDistance()) {
            // Repaths every 5 ticks rather than every tick.
            if (tickCount % 5 == 0) getNavigation().moveTo(target, 1.0);
        } else {
            getNavigation().stop();
            faceTarget(target, 10);
        }
    }

    /** v2 movement; returns whether the boss is running this tick. */
    private boolean moveV2(ServerLevel level, @Nullable LivingEntity target) {
        if (target == null) return false;
        if (hovers()) {
            hoverMove(level, target);
            return false;
        }
        double distance = ctx.dist;
        double pref = preferredDistance();
        // Runs when more than 6 blocks beyond the preferred distance, walks between 2 and 6 beyond
        // it, and strafes inside 2.
        if (distance > pref + 6) {
            if (tickCount % 5 == 0) pathTo(target, runSpeed());
            // The run flag stays on only while the path is unfinished; it reaches the animation
            // through S_RUNNING.
            return !getNavigation().isDone();
        }
        if (distance > pref + 2) {
            if (tickCount % 5 == 0) pathTo(target, 1.0);
            return false;
        }
        // Close enough: strafe around the target instead of pathing.
        ctx.notePath(true);
        // Bosses preferring 6 or more blocks back off once the target is more than 3 blocks inside
        // that distance.
        if (pref >= 6.0 && distance < pref - 3.0) {
            strafe(level, target, -0.8f, 0.35f);
        } else {
            // Forward input is half the distance error, clamped to ±0.6: 2 blocks too far gives
            // 0.6, 1 block too close gives -0.5.
            strafe(level, target, (float) Mth.clamp((distance - pref) * 0.5, -0.6, 0.6), 0.9f);
        }
        return false;
    }

    private void pathTo(LivingEntity target, double speed) {
        Path path = getNavigation().createPath(target, 1);
        ctx.notePath(path != null && path.canReach());
        getNavigation().moveTo(path, speed);
    }

    private void strafe(ServerLevel level, LivingEntity target, float forward, float side) {
        getNavigation().stop();
        faceTarget(target, 10);
        // The side flips on a 40 to 90 tick timer or on hitting a wall. The 10-tick guard stops a
        // wall from flipping it back every tick.
        if (--strafeTimer <= 0 || horizontalCollision && strafeFlipGuard <= 0) flipStrafe();

        // Flip away from drops; never back up off a ledge.
        Vec3 ours = Vec3.directionFromRotation(0, getYRot() - 90f * strafeDir);
        // Flips away from a side with no ground 1.2 blocks past the body edge.
        if (strafeFlipGuard <= 0 && !BossFx.safeGround(level,
                position().add(ours.scale(getBbWidth() * 0.5 + 1.2)), 2)) {
            flipStrafe();
        }
        if (forward < 0 && !BossFx.safeGround(level,
                position().add(Vec3.directionFromRotation(0, getYRot()).scale(-(getBbWidth() * 0.5 + 1.2))), 2)) {
            // Backing up is cancelled over a drop; sideways motion still goes ahead.
            forward = 0;
        }
        getMoveControl().strafe(forward, side * strafeDir);
        strafedNow = true;
    }

    private void flipStrafe() {
        strafeDir = -strafeDir;
        strafeTimer = 40 + random.nextInt(51);
        strafeFlipGuard = 10;
    }

    /** Flight: orbit with a wandering altitude, occasional close-ins toward a ready melee move, and darts. */
    private void hoverMove(ServerLevel level, LivingEntity target) {
        if (closeInTicks > 0) closeInTicks--;
        else if (--closeInTimer <= 0) {
            closeInTimer = 80 + random.nextInt(81);
            double melee = readyMeleeRange();
            if (melee > 0 && random.nextFloat() < 0.6f) {
                closeInTicks = 70;
                // Tightens to 60% of the shortest ready melee reach, never under 1.5 blocks, for
                // 70 ticks.
                closeRadius = Math.max(1.5, melee * 0.6);
            }
        }
        double radius = closeInTicks > 0 ? closeRadius : preferredDistance();
        if (--orbitTimer <= 0 || horizontalCollision) {
            orbitDir = -orbitDir;
            orbitTimer = 60 + random.nextInt(81);
        }
        Vec3 from = position().subtract(target.position());
        // Keeps the current bearing around the target; directly above it a random bearing is used.
        // The step below turns 0.9 / radius radians per tick (radius floor 2, cap 0.12): a 3-block
        // orbit turns 0.12 and a 10-block orbit 0.09.
        double angle = from.horizontalDistanceSqr() > 0.01
                ? Math.atan2(from.z, from.x) : random.nextDouble() * Math.PI * 2;
        // Angular step per tick, capped, and smaller on wide orbits.
        angle += orbitDir * Math.min(0.12, 0.9 / Math.max(2, radius));
        // Two out-of-step sines wander the altitude within about 1.8 blocks of hoverHeight, never
        // below 0.8 above the target's feet.
        double alt = Math.max(0.8, hoverHeight() + Mth.sin(tickCount * 0.035f) * 1.1
                + Mth.sin(tickCount * 0.013f + 1.7f) * 0.7);
        Vec3 want = target.position().add(Math.cos(angle) * radius, alt, Math.sin(angle) * radius);
        Vec3 step = want.subtract(position());
        double speed = getAttributeValue(Attributes.MOVEMENT_SPEED) * (closeInTicks > 0 ? 2.2 : 1.6);
        if (step.length() > speed) step = step.normalize().scale(speed);
        Vec3 v = getDeltaMovement().scale(0.7).add(step.scale(0.3));
        if (--dartTimer <= 0) {
            dartTimer = 60 + random.nextInt(61);
            Vec3 tangent = new Vec3(-Math.sin(angle), 0, Math.cos(angle)).scale(orbitDir * 0.7);
            // A dart fires only if the box is clear 2.1 blocks along the tangent (three times the
            // 0.7 impulse); otherwise it waits for the next timer.
            if (level.noCollision(this, getBoundingBox().move(tangent.scale(3)))) {
                v = v.add(tangent);
                Vfx.trail(level, position().add(0, getBbHeight() * 0.5, 0), palette(), 0.9);
            }
        }
        setDeltaMovement(v);
        faceTarget(target, 10);
    }

    /** Shortest max range among ready, phase-valid MELEE moves, or -1 when none is available. */
    private double readyMeleeRange() {
        double best = -1;
        int p = phase();
        for (int i = 0; i < actions.size(); i++) {
            BossAction a = actions.get(i);
            if (!a.has(BossAction.Tag.MELEE) || cooldowns[i] > 0) continue;
            if (p < a.minPhase || p > a.maxPhase) continue;
            if (best < 0 || a.maxRange < best) best = a.maxRange;
        }
        return best;
    }

    /** Head back home: teleport when very far, walk when moderately far. */
    private void returnHome() {
        if (home == null || current != null) return;
        double distance = home.distToCenterSqr(position());
        if (distance > 4096) teleportTo(home.getX() + 0.5, home.getY() + 1, home.getZ() + 0.5);
        else if (distance > 144 && tickCount % 20 == 0 && !hovers()) {
            getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0.8);
        }
    }

    /** Turn toward the target by at most {@code maxStep} degrees. */
    public void faceTarget(LivingEntity target, float maxStep) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // Minecraft yaw is 0 when facing +Z, so the atan2(dz, dx) angle in degrees is shifted by
        // 90.
        float want = (float) (Mth.atan2(dz, dx) * 180.0 / Mth.PI) - 90;
        float yaw = Mth.approachDegrees(getYRot(), want, maxStep);
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
        getLookControl().setLookAt(target, 30, 30);
    }

    /* ---- Mobility API ---- */

    /** Tick-integrated arc hop to {@code to}. Cancels nav/dash. */
    public void leapTo(Vec3 to, double arc) {
        leapFrom = position();
        leapTarget = to;
        double horizontal = to.subtract(leapFrom).horizontalDistance();
        // Leap length is 12 ticks plus 0.6 per horizontal block, clamped to 14..26. A 10-block
        // leap takes 18 ticks; the 24-block recovery cap takes 26.
        leapLength = Mth.clamp((int) Math.round(12 + horizontal * 0.6), 14, 26);
        leapTick = 0;
        leapApex = Math.max(0.5, arc);
        dashTicks = 0;
        // Gravity is off for the flight, since tickLeap sets the whole velocity each tick. land
        // and stopMobility restore it from hovers().
        setNoGravity(true);
        getNavigation().stop();
    }

    /** Teleport to a free spot near {@code to}; returns false when none is found. */
    public boolean blinkTo(Vec3 to) {
        if (!(level() instanceof ServerLevel level)) return false;
        Vec3 spot = freeSpot(level, to);
        if (spot == null) return false;
        // A blink cancels a leap in flight and restores the boss's normal gravity setting.
        if (leapLength > 0) {
            leapLength = 0;
            setNoGravity(hovers());
        }
        dashTicks = 0;
        BossFx.blink(level, this, position());
        teleportTo(spot.x, spot.y, spot.z);
        setDeltaMovement(Vec3.ZERO);
        getNavigation().stop();
        BossFx.blink(level, this, spot);
        return true;
    }

    /** Short fast dash along a direction (8 ticks). */
    public void dash(Vec3 dir, double speed) {
        dash(dir, speed, 8);
    }

    public void dash(Vec3 dir, double speed, int ticks) {
        Vec3 h = dir.horizontal();
        // Vertical or zero directions are ignored rather than normalized.
        if (h.lengthSqr() < 1.0e-4) return;
        dashDir = h.normalize();
        dashSpeed = speed;
        dashLength = Math.max(1, ticks);
        dashTicks = dashLength;
        getNavigation().stop();
    }

    /**
     * Where the target's velocity suggests it will be in {@code ticks} (clamped to 40). Uses the
     * context's velocity for the tracked target, caps the horizontal lead at 8 blocks and the
     * vertical one at 3, and adds no vertical lead while the target is on the ground.
     */
    public Vec3 predict(LivingEntity target, double ticks) {
        Vec3 v = target == ctx.target ? ctx.targetVelocity : target.getDeltaMovement();
        double t = Mth.clamp(ticks, 0, 40);
        Vec3 lead = new Vec3(v.x * t, 0, v.z * t);
        // Example: a target moving 0.3 blocks per tick leads by 6 blocks at 20 ticks. At 40 ticks
        // the 12-block lead is cut to 8.
        if (lead.length() > 8) lead = lead.normalize().scale(8);
        // Vertical lead stays within ±3 blocks and is 0 for a grounded target, so jumps are led
        // but walking on slopes is not.
        double dy = target.onGround() ? 0 : Mth.clamp(v.y * t, -3, 3);
        return target.position().add(lead.x, dy, lead.z);
    }

    private void tickMobility(ServerLevel level) {
        // A leap wins over a dash; leapTo and blinkTo zero the dash, so the two never integrate on
        // the same tick.
        if (leapLength > 0) tickLeap(level);
        else if (dashTicks > 0) tickDash(level);
    }

    private void tickLeap(ServerLevel level) {
        // Velocity integration toward a point on the parabola.
        leapTick++;
        double f = Math.min(1, leapTick / (double) leapLength);
        // 4f(1-f) is 0 at both ends and 1 at f = 0.5, so the arc peaks leapApex blocks above the
        // straight line at the midpoint.
        Vec3 at = leapFrom.lerp(leapTarget, f).add(0, leapApex * 4 * f * (1 - f), 0);
        Vec3 v = at.subtract(position());
        // Velocity is capped at 3 blocks per tick (9 squared), so a body held back by terrain does
        // not snap toward the path point once freed.
        if (v.lengthSqr() > 9) v = v.normalize().scale(3);
        setDeltaMovement(v);
        // Face the flight direction only when no action owns facing.
        if (current == null && v.horizontalDistanceSqr() > 0.0025) {
            // Reached only above 0.05 blocks per tick horizontally (0.0025 squared), so a
            // near-vertical moment does not spin the body.
            float yaw = (float) (Mth.atan2(v.z, v.x) * 180.0 / Mth.PI) - 90;
            setYRot(yaw);
            setYBodyRot(yaw);
            setYHeadRot(yaw);
        }
        if (leapTick % 2 == 0) Vfx.trail(level, position().add(0, getBbHeight() * 0.5, 0), palette(), 0.6 + getBbWidth() * 0.25);
        // Lands at the scheduled end, or early on touching ground past 55% of the flight. The
        // takeoff ground in the first half never ends the leap.
        if (leapTick >= leapLength || f > 0.55 && onGround()) land(level);
    }

    /** Touchdown: end the leap, damp motion, free the body, and hit around the landing spot. */
    private void land(ServerLevel level) {
        leapLength = 0;
        leapTick = 0;
        setNoGravity(hovers());
        Vec3 v = getDeltaMovement();
        // Keeps 20% of horizontal speed and drops any upward motion, so the landing does not carry
        // on or bounce.
        setDeltaMovement(v.x * 0.2, hovers() ? 0 : Math.min(0, v.y), v.z * 0.2);
        unstick(level);
        BossFx.current(this);
        if (!hovers()) BossFx.shockwave(level, this, position(), 3 + getBbWidth() * 0.5, dmg(4), 0.9);
        else Vfx.ring(level, position(), palette().glow(), 2.5 + getBbWidth() * 0.5, 10);
        onLand(level);
    }

    private void tickDash(ServerLevel level) {
        dashTicks--;
        // Ease-out velocity: a short snap with a planted finish.
        double speed = dashSpeed * (0.55 + 0.45 * dashTicks / dashLength);
        setDeltaMovement(dashDir.x * speed, getDeltaMovement().y, dashDir.z * speed);
        if (tickCount % 2 == 0) Vfx.trail(level, position().add(0, getBbHeight() * 0.45, 0), palette(), 0.5 + getBbWidth() * 0.25);
    }

    private void stopMobility() {
        if (leapLength > 0) { leapLength = 0; leapTick = 0; setNoGravity(hovers()); }
        dashTicks = 0;
        recoverTicks = 0;
        recoverAt = null;
    }

    /** If our box is embedded in a block, move to the first free spot upward or nearby. */
    private void unstick(ServerLevel level) {
        // The integrated leap can end with the box inside blocks. This tries 1 to 4 blocks
        // straight up before random spots nearby.
        if (level.noCollision(this, getBoundingBox())) return;
        for (int dy = 1; dy <= 4; dy++) {
            if (level.noCollision(this, getBoundingBox().move(0, dy, 0))) {
                setPos(getX(), getY() + dy, getZ());
                return;
            }
        }
        Vec3 spot = freeSpot(level, position());
        if (spot != null) setPos(spot.x, spot.y, spot.z);
    }

    /** A collision-free position at or near {@code to}: straight above first, then random nearby spots. */
    private @Nullable Vec3 freeSpot(ServerLevel level, Vec3 to) {
        // Straight up to 3 blocks first, then 10 random samples 1 to 3.5 blocks around.
        for (int dy = 0; dy <= 3; dy++) {
            Vec3 p = to.add(0, dy, 0);
            if (fits(level, p)) return p;
        }
        for (int i = 0; i < 10; i++) {
            Vec3 p = BossFx.around(level, this, to, 1, 3.5);
            if (hovers()) p = p.add(0, 1, 0);
            if (fits(level, p)) return p;
        }
        return null;
    }

    /** Collision-free AND not a drop (grounded bosses never blink/leap into the void). */
    private boolean fits(ServerLevel level, Vec3 p) {
        if (!level.noCollision(this, getBoundingBox().move(p.x - getX(), p.y - getY(), p.z - getZ()))) return false;
        // Grounded bosses also need the ground check under the spot to pass.
        return hovers() || BossFx.safeGround(level, p, 6);
    }

    /* ---- Boss bar ---- */

    private void updateBar(ServerLevel level, boolean rescan) {
        if (!isBoss()) return;
        bar.setProgress(getHealth() / getMaxHealth());
        if (!rescan) return;
        for (ServerPlayer p : level.players()) {
            // Viewers are players within 64 blocks; a dead boss drops everyone.
            boolean near = p.distanceToSqr(this) < 64 * 64 && isAlive();
            if (near) bar.addPlayer(p); else bar.removePlayer(p);
        }
    }

    /** Snapshot of everything the client bar paints. */
    public BossStatePayload bossState() {
        float max = isV2() ? poiseMax() : 0;
        // -1 tells the client there is no poise bar; an unfilled (negative) meter shows as full.
        float poiseFrac = max > 0 ? Mth.clamp(poise < 0 ? 1 : poise / max, 0, 1) : -1;
        String cast = "";
        int castTick = 0, castLength = 0, flags = 0;
        if (current != null && currentKind == K_MOVE) {
            cast = current.anim;
            castTick = actionTicks;
            castLength = current.length;
            // Flag bits: 1 enraged, 2 invulnerable, 4 buffed, 0x10 telegraphing.
            if (current.telegraphing(actionTicks)) flags |= 0x10;
        }
        if (enraged()) flags |= 1;
        if (invulnerableNow()) flags |= 2;
        if (buffed()) flags |= 4;
        // Sends the inverse of defense, with defense floored at 0.01 so the value tops out at 100.
        return new BossStatePayload(bar.getId(), id, bossLevel(), 1 / Math.max(0.01f, defense()),
                getHealth(), getMaxHealth(), phase(), thresholdList(), ward, wardMax, poiseFrac,
                staggered(), cast, castTick, castLength, flags);
    }

    private void syncState(ServerLevel level) {
        if (!isBoss()) return;
        UUID markId = null;
        // The target's mark is synced while a mark is held or while two or more players are
        // engaged.
        if (isAlive() && getTarget() instanceof ServerPlayer tp
                && (markTicks > 0 || engaged.size() >= 2)) markId = tp.getUUID();
        sync.tick(tickCount, bar, bossState(), markId);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bar.removePlayer(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        bar.setName(getDisplayName());
    }

    /* ---- Fight rules ---- */

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // These gates run before evadeMelee, so a hit during the intro, a phase move or dodge
        // frames is refused outright and never rolls a dodge. BYPASSES_INVULNERABILITY sources
        // skip these gates and all of the scaling below.
        if (!bypass && (inIntro() || (current != null && currentKind == K_PHASE) || dodgeFrames > 0))
            return false;
        // Evasion is limited to v2 bosses and non-bypass sources. An evaded hit deals nothing and
        // records nothing.
        if (!bypass && isV2() && evadeMelee(level, source)) return false;
        // Scale incoming damage by buff and defense; v2 bosses also take less per extra
        // engaged player (-55% per player) and more while staggered.
        float factor = damageTaken;
        if (isBoss() && !bypass) {
            factor *= Math.max(0.01f, defense());
            if (isV2()) {
                // Each engaged player beyond the first adds 0.55 to the divisor. One player keeps
                // the factor, two divide it by 1.55, three by 2.1 and four by 2.65.
                factor /= 1 + 0.55f * Math.max(0, engaged.size() - 1);
                // Applied after the group division: with two players while staggered, 1.5 / 1.55 ≈
                // 0.97 of the hit lands.
                if (staggered()) factor *= 1.5f; // punish window
            }
        }
        // The inverse of the combined factor, so actuallyHurt can rebuild the hit as it was before
        // scaling. Example: with two engaged players and defense 1 the factor is 1 / 1.55 ≈ 0.645.
        // A 10-damage hit lands as 6.45, and a hitScale of about 1.55 turns it back into 10. A
        // factor at or below 1e-4 gives 0 here, which makes pierce 0, so the hit adds no threat
        // and no poise damage.
        hitScale = factor > 1e-4f ? 1 / factor : 0;
        try {
            return super.hurtServer(level, source, amount * factor);
        } finally {
            // Reset in finally so a throw inside the vanilla pipeline, or a hit that never reaches
            // actuallyHurt, cannot leave a stale scale for the next call.
            hitScale = 1;
        }
    }

    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (!isBoss()) {
            super.actuallyHurt(level, source, amount);
            return;
        }
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // Unscaled amount: threat and poise use what the player actually dealt.
        float pierce = amount * hitScale;
        float absorbed = 0;
        // The ward soaks the already-scaled amount before health does. Bypass sources go straight
        // to health.
        if (ward > 0 && !bypass && amount > 0) {
            absorbed = Math.min(ward, amount);
            ward -= absorbed;
            amount -= absorbed;
            // Broken at or below 0.01 so a float remainder cannot leave an invisible sliver of
            // shield.
            if (ward <= 0.01f) breakWard(level);
        }
        float before = getHealth();
        super.actuallyHurt(level, source, amount);
        // Damage the ward absorbed counts as damage taken for the context, even though health did
        // not drop.
        float taken = Math.max(0, before - getHealth()) + absorbed; // the ward soaked it — it still counts as pressure
        if (taken > 0) ctx.recordDamage(tickCount, taken);
        // pierce is 0 when the scaled hit was 0 or hitScale was 0. Such hits still count in
        // recordDamage above, but add no threat and no poise damage.
        if (pierce <= 0) return;
        if (source.getEntity() instanceof ServerPlayer player
                && !player.isCreative() && !player.isSpectator()) {
            boolean ranged = source.is(DamageTypeTags.IS_PROJECTILE) || source.getDirectEntity() != player
                    || source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC);
            // Projectile, indirect and magic damage builds threat 1.5 times faster than a direct
            // melee hit.
            threat.add(player, pierce * (ranged ? 1.5f : 1));
        }
        if (isV2() && poiseMax() > 0 && !bypass) {
            poiseIdle = 0;
            float mult = poiseMult(source);
            // Super armor shrugs off most poise damage; special actions and immunity ignore it.
            if (current != null && currentKind == K_MOVE && current.superArmor) mult *= 0.2f;
            // Zeroed, not scaled: no poise damage during the intro, during post-stagger immunity,
            // or while a phase, stagger or dodge action runs.
            if (inIntro() || staggerImmune > 0 || current != null && currentKind != K_MOVE) mult = 0;
            if (mult > 0 && poise > 0) {
                // Poise loses the unscaled damage times the multiplier. Example: a 500-health boss
                // has 60 poise by default. A 10-damage axe hit takes 15, so four such hits break
                // it.
                poise = Math.max(0, poise - pierce * mult);
                if (poise <= 0) poiseBroken = true;
            }
        }
    }

    /** Poise damage multiplier: axes, the mace and falling direct player hits count 1.5x. */
    private static float poiseMult(DamageSource source) {
        ItemStack weapon = source.getWeaponItem();
        if (weapon != null && (weapon.is(ItemTags.AXES) || weapon.is(Items.MACE))) return 1.5f;
        if (!(source.getEntity() instanceof Player player) || source.getDirectEntity() != player) return 1;
        return player.fallDistance > 0 && !player.onGround() && !player.onClimbable()
                && !player.isInWater() && !player.isPassenger() && !player.isSprinting() ? 1.5f : 1;
    }

    /** Ward shattered by damage (not expiry): half of the poise meter burns off. */
    private void breakWard(ServerLevel level) {
        ward = 0;
        wardMax = 0;
        wardTicks = 0;
        setState(S_WARDED, false);
        BossFx.wardShatter(level, this);
        float max = poiseMax();
        if (isV2() && max > 0 && staggerImmune <= 0 && poise > 0) {
            // A shattered ward takes half of max poise at once, so a meter at or below 50% breaks
            // and the stagger starts on the next think tick. This is skipped during stagger
            // immunity and while poise is unfilled (negative).
            poise = Math.max(0, poise - max * 0.5f);
            if (poise <= 0) poiseBroken = true;
        }
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // No suffocation, drowning or fall damage for bosses.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.FALL)) return true;
        return super.isInvulnerableTo(level, source);
    }

    /**
     * Death enters a timed window instead of an instant corpse: the death animation plays and the
     * boss stays in the world for {@link #deathTicks()}. Loot drops and removal are deferred to
     * the window's end (see {@link #tickDeath} and {@link #dropAllDeathLoot}).
     */
    @Override
    public void die(DamageSource damageSource) {
        // super.die runs first; interrupt then fires the running action's onEnd with -2.
        super.die(damageSource);
        if (level() instanceof ServerLevel level) interrupt(level);
        // Cleared again because interrupt is skipped when the level is not a server level.
        current = null;
        currentKind = K_MOVE;
        entityData.set(ACTION, -1);
        stopMobility();
        dodgeFrames = 0;
        setState(S_RUNNING | S_STAGGERED | S_DODGING, false);
        stopTriggeredAnim("action", null); // the death clip owns the body from the window's first frame
        bar.setProgress(0);
    }

    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource damageSource) {
        // Vanilla calls this from die. Only the source is stored here, and the real drop happens
        // at the end of tickDeath.
        deathSource = damageSource; // hold everything until our window closes
        // Player-kill credit is read at the moment of death.
        playerKill = lastHurtByPlayerMemoryTime > 0;
    }

    /** Per-tick death window: state sync, kill credit, and at the end the drops and removal. */
    @Override
    protected void tickDeath() {
        // Counted here because this override replaces the vanilla death tick.
        deathTime++;
        if (!(level() instanceof ServerLevel level)) return;
        syncState(level);
        // Vanilla counts this memory down each tick. Refreshing it keeps player-kill credit alive
        // until the deferred drops.
        if (playerKill) lastHurtByPlayerMemoryTime = 100; // keep player-kill credit for the deferred drops
        onDeathTick(level, deathTime);
        // The removal check makes the drops run only once.
        if (deathTime >= deathTicks() && !isRemoved()) {
            if (deathSource != null) super.dropAllDeathLoot(level, deathSource);
            if (isBoss()) Vfx.explosion(level, position().add(0, getBbHeight() * 0.5, 0), palette(), 4.5);
            bar.removeAllPlayers();
            level.broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // bar is final but still null if removal runs before the constructor assigns it.
        if (bar != null) bar.removeAllPlayers();
        super.remove(reason);
    }

    /** Full bosses never despawn for distance. */
    @Override
    public boolean removeWhenFarAway(double dist) {
        return !isBoss() && super.removeWhenFarAway(dist);
    }

    /** Bosses take no fall damage. */
    @Override
    public boolean causeFallDamage(double fallDistance, float damagePerDistance, DamageSource damageSource) {
        return false;
    }

    @Override
    public void checkDespawn() {
        // Full bosses skip the despawn check entirely.
        if (!isBoss()) super.checkDespawn();
    }

    @Override
    protected boolean canRide(Entity entity) {
        return false;
    }

    /* ---- Persistence ---- */

    @Override
    protected void addAdditionalSaveData(ValueOutput view) {
        super.addAdditionalSaveData(view);
        view.putInt("BossPhase", phase());
        if (home != null) view.putLong("BossHome", home.asLong());
        if (isBoss()) {
            view.putBoolean("BossEnraged", enraged());
            view.putFloat("BossPoise", poise);
            view.putFloat("BossWard", ward);
            view.putFloat("BossWardMax", wardMax);
            view.putInt("BossWardTicks", wardTicks);
            view.putBoolean("BossDesperate", desperate);
            view.putInt("BossCombat", combatTicks);
            view.putInt("BossLastPhase", lastPhaseTicks);
            view.putInt("BossIntro", entityData.get(INTRO));
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput view) {
        super.readAdditionalSaveData(view);
        entityData.set(PHASE, view.getIntOr("BossPhase", 0));
        long home = view.getLongOr("BossHome", Long.MIN_VALUE);
        this.home = home == Long.MIN_VALUE ? null : BlockPos.of(home);
        if (this.hasCustomName()) bar.setName(getDisplayName());
        // No-gravity is not kept from hovers() across a load, so it is reapplied here.
        setNoGravity(hovers());
        if (!isBoss()) return;
        setState(S_ENRAGED, view.getBooleanOr("BossEnraged", false));
        poise = view.getFloatOr("BossPoise", -1);
        // A saved poise of 0 or less reloads as unfilled, so a boss saved with a broken meter
        // comes back with a full one.
        if (poise <= 0) poise = -1; // refilled on the next tick
        ward = Math.max(0, view.getFloatOr("BossWard", 0));
        // Raised to at least the ward so the bar's fill never exceeds 1.
        wardMax = Math.max(ward, view.getFloatOr("BossWardMax", 0));
        wardTicks = view.getIntOr("BossWardTicks", 0);
        if (wardTicks <= 0) { ward = 0; wardMax = 0; } // a shield without a timer would never expire
        setState(S_WARDED, ward > 0);
        desperate = view.getBooleanOr("BossDesperate", false);
        combatTicks = view.getIntOr("BossCombat", 0);
        lastPhaseTicks = view.getIntOr("BossLastPhase", 0);
        // Clamped to 0..introTicks(); 0 means the intro is over.
        entityData.set(INTRO, Mth.clamp(view.getIntOr("BossIntro", 0), 0, introTicks()));
        // current/currentKind/restTicks are not saved: a reload mid-move just drops the move.
    }

    /* ---- Debug surface ---- */

    /** State dump: phase, health, current move, poise/ward/enrage, target, threat and last scores. */
    public List<String> debugLines() {
        List<String> out = new ArrayList<>();
        LivingEntity target = getTarget();
        out.add(String.format("%s v2=%s phase=%d/%d hp=%.0f/%.0f defense=%.2f move=%s (%d/%d) rest=%d",
                id, isV2(), phase(), thresholds().length, getHealth(), getMaxHealth(),
                defense(), currentAction(), actionTicks, current == null ? 0 : current.length, restTicks));
        out.add(String.format("poise=%.1f/%.1f staggered=%s immune=%d ward=%.1f/%.1f (%dt) enraged=%s combat=%d lastPhase=%d dodgeCd=%d",
                poise, isV2() ? poiseMax() : 0.0f, staggered(), staggerImmune, ward, wardMax,
                wardTicks, enraged(), combatTicks, lastPhaseTicks, dodgeCooldown));
        out.add("target=" + (target == null ? "-" : target.getName().getString())
                + " engaged=" + engaged.size() + " marked=" + markTicks
                + " unreachableFor=" + unreachableFor + " leaping=" + leaping());
        out.addAll(ctx.describe());
        StringBuilder threatLine = new StringBuilder("threat:");
        for (Map.Entry<UUID, Float> e : threat.view().entrySet()) {
            Player p = level().getPlayerByUUID(e.getKey());
            threatLine.append(' ').append(p == null ? e.getKey().toString().substring(0, 8) : p.getName().getString())
                    .append('=').append(String.format("%.1f", e.getValue()));
        }
        out.add(threatLine.toString());
        List<Map.Entry<String, Float>> scores = new ArrayList<>(lastScores.entrySet());
        scores.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
        StringBuilder sb = new StringBuilder("last pick=" + lastPicked + " scores:");
        for (Map.Entry<String, Float> e : scores) sb.append(' ').append(e.getKey()).append('=').append(String.format("%.1f", e.getValue()));
        out.add(sb.toString());
        return out;
    }

    /**
     * Failure hook: when set, server ticks are guarded and a failure reports the boss, the move it
     * was running and the cause. Unset, ticking pays only one static null check.
     */
    @FunctionalInterface
    public interface DebugGuard {
        void failed(MysticalBoss self, String move, Throwable cause);
    }

    private static volatile @Nullable DebugGuard debugGuard;

    public static void debugGuard(@Nullable DebugGuard guard) {
        debugGuard = guard;
    }

    @Override
    public void tick() {
        DebugGuard guard = debugGuard;
        // Client ticks, and any tick with no guard set, take the plain path with no try block.
        if (guard == null || level().isClientSide()) {
            super.tick();
            return;
        }
        String move = currentAction();
        try {
            super.tick();
        } catch (RuntimeException | LinkageError t) {
            String now = currentAction();
            // Reports the move running after the failure, or the one before it if the failure
            // cleared the move.
            guard.failed(this, now.equals("-") ? move : now, t);
            // Cancel the failing move so the next tick can continue the fight.
            if (level() instanceof ServerLevel level) {
                // A second failure while cancelling is swallowed, so the guard itself never
                // throws.
                try { cancelMove(level, 20); } catch (RuntimeException | LinkageError ignored) {}
            }
        }
    }

    /** End the intro on the next tick. */
    public void debugSkipIntro() {
        // Setting 1 lets the next tick run the final intro tick, with its roar and full health.
        if (inIntro()) entityData.set(INTRO, 1);
    }

    /** Jump to phase {@code n}; returns the resulting phase. */
    public int debugSetPhase(int n) {
        if (!(level() instanceof ServerLevel level) || isDeadOrDying() || inIntro()) return phase();
        float[] t = thresholds();
        n = Mth.clamp(n, 0, t.length);
        if (n < phase()) {
            interrupt(level);
            entityData.set(PHASE, n);
            // Going back sets health 2% under the target phase's threshold, so checkPhase keeps
            // that phase. Phase 0 returns to full health.
            setHealth(n == 0 ? getMaxHealth() : Math.max(1, getMaxHealth() * (t[n - 1] - 0.02f)));
            return n;
        }
        // Step forward one threshold at a time so each phase change runs normally.
        for (int i = phase() + 1; i <= n; i++) {
            float next = i < t.length ? t[i] : 0;
            // Each step lands health just under threshold i-1: 2% below it, or halfway to the next
            // one if that is closer. With {0.66, 0.33}, phase 1 sits at 64% and phase 2 at 31%.
            float frac = t[i - 1] - Math.min(0.02f, (t[i - 1] - next) * 0.5f);
            // Never raises health, and never goes below 1.
            setHealth(Math.max(1, Math.min(getHealth(), getMaxHealth() * frac)));
            checkPhase(level);
        }
        return phase();
    }

    /** Cast a move by anim name through the real {@link #startAction}, bypassing eligibility gates. */
    public boolean debugCast(String anim) {
        if (!(level() instanceof ServerLevel level) || isDeadOrDying() || inIntro()) return false;
        int i = indexOf(anim);
        if (i >= 0) {
            // Goes through choose, so the cooldown and repeat damping apply as for a normal pick.
            choose(level, i, getTarget());
            return true;
        }
        if (!isV2()) return false;
        if (anim.equals("stagger")) {
            startStagger(level, getTarget());
            return true;
        }
        for (int k = 0; k < DODGES.length; k++) {
            if (DODGES[k].equals(anim)) {
                stopMobility();
                startDodge(level, k, dodgeDirs()[k], getTarget());
                return true;
            }
        }
        return false;
    }

    /** The full move repertoire by anim name. */
    public List<String> debugMoves() {
        List<String> out = new ArrayList<>();
        for (BossAction a : actions) out.add(a.anim);
        if (isV2()) {
            out.add("stagger");
            Collections.addAll(out, DODGES);
        }
        return out;
    }

    public List<BossAction> debugActions() {
        return Collections.unmodifiableList(actions);
    }

    public int debugScheduled() {
        return scheduled.size();
    }

    /* ---- GeckoLib wiring ---- */

    protected RawAnimation anim(String name) {
        return RawAnimation.begin().thenPlay("animation." + id + "." + name);
    }

    protected RawAnimation loopAnim(String name) {
        return RawAnimation.begin().thenLoop("animation." + id + "." + name);
    }

    protected RawAnimation holdAnim(String name) {
        return RawAnimation.begin().thenPlayAndHold("animation." + id + "." + name);
    }

    /** "run" while a v2 boss is running, otherwise "walk". */
    protected String moveAnim() {
        return isV2() && running() ? "run" : "walk";
    }

    protected String idleAnim() {
        return "idle";
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        RawAnimation death = holdAnim("death");
        RawAnimation summon = holdAnim("summon");
        // The base controller blends over 8 ticks between death, summon, move and idle.
        controllers.add(new AnimationController<>("main", 8, test -> {
            if (isDeadOrDying()) return test.setAndContinue(death);
            if (inIntro()) return test.setAndContinue(summon);
            // A hovering boss counts as moving above about 0.045 blocks per tick horizontally
            // (0.002 squared).
            boolean hovering = hovers() && getDeltaMovement().horizontalDistanceSqr() > 0.002;
            return test.setAndContinue(loopAnim(test.isMoving() || hovering ? moveAnim() : idleAnim()));
        }));
        // This controller plays nothing on its own; it only plays the clips startAction triggers
        // by name.
        AnimationController<MysticalBoss> action = new AnimationController<>("action", 2, test -> PlayState.STOP);
        for (BossAction a : actions) {
            // A HOLD clip is used only for moves with a positive length that isHeld names.
            action.triggerableAnim(a.anim, a.length > 0 && isHeld(a.anim) ? holdAnim(a.anim) : anim(a.anim));
        }
        // The registered names must match what startAction triggers: v2 uses phase_1..3, stagger
        // and the dodges, classic uses phase.
        if (isV2()) {
            for (int i = 1; i <= 3; i++) action.triggerableAnim("phase_" + i, anim("phase_" + i));
            action.triggerableAnim("stagger", anim("stagger"));
            for (String d : DODGES) action.triggerableAnim(d, anim(d));
        } else {
            action.triggerableAnim("phase", anim("phase"));
        }
        controllers.add(action);
    }

    /** Actions whose animation should be a HOLD override this. */
    protected boolean isHeld(String anim) {
        return false;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** A task queued by {@link #schedule}, due at tick {@code at}. */
    private record Scheduled(int at, Runnable run) {}
}
