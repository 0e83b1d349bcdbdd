package com.talmemex.mysticalterrain.boss.ai;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Sensor-and-memory layer of the combat brain. It turns one-shot observations
 * of raw entity state into the temporal signals the action selector reads:
 *
 * <ul>
 *   <li><b>Target motion</b> – per-tick velocity derived from position deltas,
 *       smoothed to survive jitter.</li>
 *   <li><b>Rolling damage</b> – how hard the boss has been hit over the last
 *       100 ticks, as a fraction of its max health.</li>
 *   <li><b>Enemy intent</b> – blocking, aiming, healing, flying, airborne,
 *       standing behind the boss, starting a swing.</li>
 *   <li><b>Incoming projectiles</b> – a player-owned projectile whose ray
 *       crosses the boss's body.</li>
 * </ul>
 *
 * The instance is mutated in place by {@link #update}.
 */
public final class BossContext {
    // ---- Target snapshot (valid when target != null). ----
    @Nullable public LivingEntity target;
    public double dist = Double.MAX_VALUE;
    public double hDist = Double.MAX_VALUE;
    /** target.y − boss.y. Positive = target is above the boss. */
    public double heightDiff;
    public Vec3 targetVelocity = Vec3.ZERO;
    public boolean targetBlocking;
    public boolean targetAiming;
    public boolean targetFlying;
    public boolean targetAirborne;
    public boolean targetHealing;
    public boolean targetUnreachable;
    /** Consecutive ticks the target stayed farther than max(10, 2.5 × preferred distance). */
    public int kitingTicks;
    /** Ticks since this boss last hurt the target. */
    public int ticksSinceHitTarget = 100_000;
    /** Ticks since anyone last hurt this boss. */
    public int ticksSinceHurt = 100_000;
    public float recentDamage;            // damage over the last 100 ticks as a max-health fraction
    public int engagedPlayers;            // engaged players this pass
    public int surroundCount;             // engaged players within melee reach
    public float targetHealth = 1f;       // max-health fraction
    public boolean targetBehind;          // target more than 110° away from the boss's facing
    public boolean incomingProjectile;
    public int projectileId = -1;
    @Nullable public Vec3 projectilePos;
    @Nullable public Vec3 projectileVelocity;
    /** True the tick the target started a fresh swing. */
    public boolean targetSwingStarted;
    /** Consecutive ticks the target looked unreachable. */
    public int unreachableTicks;

    // ---- Internal memory. ----
    private final ArrayDeque<Hurt> hurts = new ArrayDeque<>();
    private int lastHurtTick = -100_000;
    @Nullable private UUID lastTarget;
    @Nullable private Vec3 lastPos;
    private boolean lastSwinging;
    private int lastSwingTime;
    private boolean pathBad;

    private record Hurt(int tick, float amount) {}

    /**
     * Expects ticks on the boss's tickCount clock, added in non-decreasing order, because pruning
     * in update stops at the first entry still inside the window.
     */
    public void recordDamage(int tick, float amount) {
        hurts.addLast(new Hurt(tick, amount));
        lastHurtTick = tick;
    }

    /**
     * The verdict stays until the next call or a target change; only grounded bosses read it.
     */
    public void notePath(boolean reachable) {
        pathBad = !reachable;
    }

    /**
     * Leaves lastHurtTick alone, so ticksSinceHurt keeps counting from the last real hit after a
     * reset.
     */
    public void reset() {
        hurts.clear();
        lastTarget = null;
        kitingTicks = 0;
        unreachableTicks = 0;
        targetUnreachable = false;
        pathBad = false;
        clearTarget();
    }

    /**
     * Refresh every signal the selector reads. Reachability is split per boss
     * class: hoverers use wall contact, grounded bosses use the path result
     * reported through {@link #notePath} and the height difference.
     */
    public void update(Mob boss, ServerLevel level, @Nullable LivingEntity target, List<ServerPlayer> engaged,
            double prefDist, boolean hoveringDesired) {
        int now = boss.tickCount;

        // Rolling damage window (last 100 ticks).
        while (!hurts.isEmpty() && now - hurts.peekFirst().tick() > 100) hurts.pollFirst();
        // Entries more than 100 ticks old were dropped just above, so this sums only the window.
        float sum = 0f;
        for (Hurt h : hurts) sum += h.amount();
        // The floor of 1 avoids division by zero; 30 damage on a 300-health boss gives 0.1.
        recentDamage = sum / Math.max(1f, boss.getMaxHealth());
        // With no damage ever recorded, lastHurtTick is -100_000, so this reads at least 100_000
        // for a non-negative tick.
        ticksSinceHurt = now - lastHurtTick;

        // Encirclement: engaged players close around the boss.
        engagedPlayers = engaged.size();
        int around = 0;
        // Half the boss width plus 4.5; a 2-wide boss counts players within 5.5 blocks
        // horizontally and under 4 vertically.
        double bodyArm = 4.5 + boss.getBbWidth() * 0.5;
        for (ServerPlayer p : engaged) {
            double dx = p.getX() - boss.getX();
            double dz = p.getZ() - boss.getZ();
            if (dx * dx + dz * dz <= bodyArm * bodyArm && Math.abs(p.getY() - boss.getY()) < 4.0) around++;
        }
        surroundCount = around;

        // Runs before the null-target check, so projectile signals refresh even with no target.
        scanProjectiles(boss, level);

        this.target = target;
        if (target == null) {
            clearTarget();
            return;
        }

        // New target (or a fresh acquisition): forget everything tied to the old one.
        if (lastTarget == null || !lastTarget.equals(target.getUUID()) || lastPos == null) {
            lastTarget = target.getUUID();
            lastPos = target.position();
            targetVelocity = Vec3.ZERO;
            lastSwinging = target.isSwinging();
            lastSwingTime = target.swingTime;
            kitingTicks = 0;
            unreachableTicks = 0;
            pathBad = false;
            ticksSinceHitTarget = 100_000;
        }

        // Per-tick displacement, smoothed so jitter doesn't read as motion.
        Vec3 pos = target.position();
        // On a fresh acquisition lastPos was just set to this position, so the first sample is
        // zero.
        Vec3 raw = pos.subtract(lastPos);
        // A squared length over 4.0 means more than 2 blocks moved in one tick.
        if (raw.lengthSqr() > 4.0) raw = Vec3.ZERO; // large jump such as a teleport — don't trust it
        // Halves the old estimate each tick; a steady 0.2 per tick reads 0.1, 0.15, 0.175 and
        // approaches 0.2.
        targetVelocity = targetVelocity.scale(0.5).add(raw.scale(0.5));
        lastPos = pos;

        dist = Math.sqrt(boss.distanceToSqr(target));
        double ddx = target.getX() - boss.getX();
        double ddz = target.getZ() - boss.getZ();
        hDist = Math.sqrt(ddx * ddx + ddz * ddz);
        heightDiff = target.getY() - boss.getY();

        targetBlocking = target.isBlocking();
        ItemUseAnimation anim = target.isUsingItem()
                ? target.getUseItem().getUseAnimation() : ItemUseAnimation.NONE;
        // A bow, crossbow, trident or spear held in use means a draw/charge is underway.
        targetAiming = anim == ItemUseAnimation.BOW || anim == ItemUseAnimation.CROSSBOW
                || anim == ItemUseAnimation.TRIDENT || anim == ItemUseAnimation.SPEAR;
        // Eating or drinking.
        targetHealing = anim == ItemUseAnimation.EAT || anim == ItemUseAnimation.DRINK;
        targetFlying = target.isFallFlying();
        // Off the ground, out of water and more than 2.5 blocks above the nearest support.
        targetAirborne = !target.onGround()
                && !target.isInWater()
                && heightAboveGround(level, target) > 2.5;
        // prefDist 6 gives a 15-block threshold; anything up to 4 is floored at 10.
        kitingTicks = dist > Math.max(10.0, prefDist * 2.5) ? kitingTicks + 1 : 0;

        if (target.getLastHurtByMob() == boss) {
            // Both values come from the target's own tick clock, so the difference is ticks since
            // this boss hit it.
            ticksSinceHitTarget = target.tickCount - target.getLastHurtByMobTimestamp();
        } else if (ticksSinceHitTarget < 100_000) {
            // Stops at the 100_000 sentinel so the counter never grows further.
            ticksSinceHitTarget++;
        }

        targetHealth = target.getHealth() / Math.max(1f, target.getMaxHealth());
        // Skipped when the target is almost straight above or below, which would divide by a
        // near-zero hDist.
        if (hDist > 0.01) {
            // Pitch 0 makes this a horizontal unit vector, so the dot divided by hDist is the
            // cosine of the angle.
            Vec3 facing = Vec3.directionFromRotation(0f, boss.getYRot());
            double dot = (facing.x * ddx + facing.z * ddz) / hDist;
            targetBehind = Math.toDegrees(Math.acos(Mth.clamp(dot, -1.0, 1.0))) > 110.0;
        } else targetBehind = false;

        // Fresh swing edge: detect the moment a new swing begins.
        boolean swinging = target.isSwinging();
        int swingTime = target.swingTime;
        // A fresh swing is a rising edge, or an elapsed swing time lower than last tick's while
        // still swinging.
        targetSwingStarted = swinging && (!lastSwinging || swingTime < lastSwingTime);
        lastSwinging = swinging;
        lastSwingTime = swingTime;

        // Reachability. Hoverers count ticks spent pushing into a wall while far
        // from the target; grounded bosses use the path verdict or a target well
        // above them that isn't falling. More than 40 consecutive ticks marks the
        // target unreachable.
        boolean unreachableRaw;
        if (hoveringDesired) {
            unreachableRaw = boss.horizontalCollision && hDist > prefDist + 4.0;
        } else {
            // Path failure counts only beyond 3.5 blocks; a target over 4 blocks up counts unless
            // it is falling faster than 0.05 per tick.
            unreachableRaw = (pathBad && dist > 3.5) || (heightDiff > 4.0 && targetVelocity.y > -0.05);
        }
        unreachableTicks = unreachableRaw ? unreachableTicks + 1 : 0;
        // One reachable tick resets the count, so it takes 41 unbroken ticks to set this.
        targetUnreachable = unreachableTicks > 40;
    }

    /**
     * lastTarget and lastPos are kept, so the same target reacquired skips the reset block and its
     * first step is taken from where it was last seen.
     */
    private void clearTarget() {
        target = null;
        dist = Double.MAX_VALUE;
        hDist = Double.MAX_VALUE;
        heightDiff = 0;
        targetVelocity = Vec3.ZERO;
        targetBlocking = false;
        targetAiming = false;
        targetFlying = false;
        targetAirborne = false;
        targetHealing = false;
        targetUnreachable = false;
        targetBehind = false;
        targetSwingStarted = false;
        targetHealth = 1f;
        kitingTicks = 0;
        unreachableTicks = 0;
    }

    private void scanProjectiles(Mob boss, ServerLevel level) {
        incomingProjectile = false;
        projectilePos = null;
        projectileVelocity = null;
        // A projectile must cross the box inflated by 0.8 to count; only those within 8 blocks are
        // checked.
        AABB body = boss.getBoundingBox().inflate(0.8);
        AABB world = boss.getBoundingBox().inflate(8.0);
        // The first player-owned projectile on a collision course wins.
        for (Projectile p : level.getEntitiesOfClass(Projectile.class, world,
                e -> e.isAlive() && e.getOwner() instanceof Player)) {
            Vec3 v = p.getDeltaMovement();
            // 0.04 squared is 0.2 blocks per tick.
            if (v.lengthSqr() < 0.04) continue; // too slow to be a threat
            Vec3 start = p.position();
            // A start inside the inflated box gives no crossing to test, so such projectiles are
            // skipped.
            if (body.contains(start)) continue;
            // A straight 20-tick ray that ignores gravity and drag.
            if (body.clip(start, start.add(v.scale(20.0))).isEmpty()) continue;
            incomingProjectile = true;
            // projectileId is not cleared on a miss and keeps its last value.
            projectileId = p.getId();
            projectilePos = start;
            projectileVelocity = v;
            return;
        }
    }

    /**
     * Height of {@code e} above the first block beneath it that has a collision
     * shape or fluid, scanning 8 blocks down; 8.0 if none is found.
     */
    public static double heightAboveGround(ServerLevel level, LivingEntity e) {
        BlockPos.MutableBlockPos probe = e.blockPosition().mutable();
        // The first probe is the entity's own block, so a block it stands inside counts as
        // support.
        for (int i = 0; i < 8; i++) {
            BlockState state = level.getBlockState(probe);
            if (!state.getCollisionShape(level, probe).isEmpty() || !state.getFluidState().isEmpty()) {
                // Height above the top face; feet at 70.0 over a block at y 68 give 1.0.
                return e.getY() - (probe.getY() + 1);
            }
            probe.move(0, -1, 0);
        }
        // 8.0 exceeds the 2.5 airborne threshold, so no support found reads as airborne.
        return 8.0;
    }

    /** Human-readable debug lines describing the current signals. */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        // Unset distances print as -1 rather than Double.MAX_VALUE.
        out.add(String.format("dist=%.1f h=%.1f dy=%.1f vel=%.2f,%.2f,%.2f kiting=%d sinceHit=%d sinceHurt=%d recentDmg=%.3f",
                dist == Double.MAX_VALUE ? -1 : dist, hDist == Double.MAX_VALUE ? -1 : hDist, heightDiff,
                targetVelocity.x, targetVelocity.y, targetVelocity.z, kitingTicks, ticksSinceHitTarget,
                ticksSinceHurt, recentDamage));
        out.add(String.format("blocking=%s aiming=%s flying=%s airborne=%s healing=%s unreachable=%s(%d) behind=%s swing=%s projectile=%s",
                targetBlocking, targetAiming, targetFlying, targetAirborne, targetHealing,
                targetUnreachable, unreachableTicks, targetBehind, targetSwingStarted, incomingProjectile));
        out.add(String.format("engaged=%d surround=%d targetHp=%.2f",
                engagedPlayers, surroundCount, targetHealth));
        return out;
    }
}
