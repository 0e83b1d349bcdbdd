/*
 * Tracks which players are fighting the dragon, whom it targets and what that target is doing,
 * refreshed once per tick by tick(). Each tick rebuilds the engaged list from the boss bar's
 * players (or all players in the level) within the arena. It then feeds the threat table, adds
 * threat for eating near the dragon and re-picks the threat target. Next it occasionally marks a
 * second player, who overrides the threat target through target(). Last it records the target's
 * habits as flags and consecutive-tick counters. Damage reports arrive separately through
 * recordDamage() and decay inside tick().
 */
package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.boss.ai.ThreatTable;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndSpikeFeature;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Eyes and ears: who fights the dragon, who is singled out, and what the target's hands are doing. */
final class DragonSense {

    /**
     * Horizontal distance in blocks from the portal; players farther out are not engaged.
     */
    private static final double ARENA = 150.0;
    /**
     * Four sample offsets, three blocks out along each axis, used by pillaring() to find the
     * surrounding ground.
     */
    private static final int[][] AROUND = {{3, 0}, {-3, 0}, {0, 3}, {0, -3}};

    final ThreatTable threat = new ThreatTable();
    final List<ServerPlayer> engaged = new ArrayList<>();

    @Nullable ServerPlayer target;
    @Nullable ServerPlayer marked;
    int markTicks;
    /**
     * Ticks until the next mark; it only counts down on ticks with two or more engaged players.
     */
    int nextMark = 600;

    int idleTicks;
    boolean gliding, pillaring, aiming, healing, blocking, behind;
    int glidingTicks, kitingTicks, huggingTicks, airTicks;

    private @Nullable UUID habitsOf;
    /**
     * Decaying sums: each tick multiplies them by 0.98, so 10 damage falls to about 4.9 after 35
     * ticks.
     */
    private float recentDamage, recentProjectile;

    void tick(ServerLevel level, EnderDragon dragon, Vec3 portal, @Nullable ServerBossEvent bar) {
        engaged.clear();
        // With a boss bar only players tracking the bar are considered, otherwise every player in
        // the level.
        for (ServerPlayer p : bar != null ? bar.getPlayers() : level.players()) {
            if (p.isAlive() && !p.isSpectator() && !p.isCreative()
                    && p.level() == level && DragonFx.flatDist(p.position(), portal) <= ARENA) {
                engaged.add(p);
            }
        }

        threat.tick(dragon, engaged);
        // Eating or drinking near the dragon draws a little threat each tick.
        for (ServerPlayer p : engaged) {
            if (usesFood(p) && p.distanceToSqr(dragon) < 1600.0) {
                threat.add(p, 0.2f);
            }
        }
        recentDamage *= 0.98f;
        recentProjectile *= 0.98f;

        // Re-picks every 10 ticks, or at once when the current target has left the engaged list;
        // the old target is passed in.
        if (dragon.tickCount % 10 == 0 || (target != null && !engaged.contains(target))) {
            target = threat.pick(engaged, target, dragon);
        }

        tickMarks(level, dragon);
        habits(level, dragon);
    }

    private void tickMarks(ServerLevel level, EnderDragon dragon) {
        if (markTicks > 0) {
            markTicks--;
            // The mark ends on expiry or as soon as the marked player is no longer engaged.
            if (markTicks == 0 || marked == null || !engaged.contains(marked)) {
                marked = null;
                markTicks = 0;
            } else if (markTicks % 20 == 0) {
                Vfx.auraRing(level, marked.position(), DragonFx.V, 1.5);
            }
        }
        // The && short-circuits, so nextMark is untouched with fewer than two players; the next
        // gap is 500 to 700 ticks inclusive.
        if (engaged.size() >= 2 && --nextMark <= 0) {
            nextMark = 500 + dragon.getRandom().nextInt(201);
            List<ServerPlayer> others = new ArrayList<>(engaged);
            // The threat target is excluded so the mark always lands on a different player.
            others.remove(target);
            if (!others.isEmpty()) {
                marked = others.get(dragon.getRandom().nextInt(others.size()));
                markTicks = 140;
                Vfx.auraRing(level, marked.position(), DragonFx.V, 1.5);
                Vfx.flare(level, marked.position().add(0, marked.getBbHeight() + 0.8, 0), 0xFFFFFF, 1.4, 30);
            }
        }
    }

    void clearMarks() { marked = null; markTicks = 0; }

    /**
     * An active mark overrides the threat target; habits() reads the target through this method.
     */
    @Nullable ServerPlayer target() { return marked != null && markTicks > 0 ? marked : target; }
    /**
     * Both are streak thresholds: 100 consecutive ticks beyond 24 blocks, or 40 within 6 blocks of
     * the head.
     */
    boolean kiting() { return kitingTicks >= 100; }
    boolean hugging() { return huggingTicks >= 40; }

    void recordDamage(float raw, boolean projectile) {
        recentDamage += raw;
        if (projectile) recentProjectile += raw;
    }

    /**
     * Returns 0 until more than 1 damage has built up; for example 8 projectile damage out of 10
     * gives 0.8.
     */
    float projectileShare() { return recentDamage > 1f ? recentProjectile / recentDamage : 0f; }

    /**
     * nextMark and the habit counters are left as they are.
     */
    void reset() {
        threat.clear();
        clearMarks();
        target = null;
        recentDamage = 0;
        recentProjectile = 0;
    }

    // ---- Habits --------------------------------------------------------------------------

    private void habits(ServerLevel level, EnderDragon dragon) {
        ServerPlayer t = target();
        // With no target every habit flag and counter is zeroed so stale readings do not linger.
        if (t == null) {
            airTicks = huggingTicks = kitingTicks = glidingTicks = 0;
            gliding = pillaring = aiming = healing = blocking = behind = false;
            habitsOf = null;
            return;
        }
        // Counters restart when the target changes; the flags below are recomputed every tick
        // anyway.
        if (!t.getUUID().equals(habitsOf)) {
            habitsOf = t.getUUID();
            airTicks = huggingTicks = kitingTicks = glidingTicks = 0;
        }

        // A player not using an item reads as NONE, so aiming and healing both come out false.
        ItemUseAnimation use = t.isUsingItem() ? t.getUseItem().getUseAnimation() : ItemUseAnimation.NONE;
        aiming = use == ItemUseAnimation.BOW || use == ItemUseAnimation.CROSSBOW
                || use == ItemUseAnimation.TRIDENT || use == ItemUseAnimation.SPEAR;
        healing = use == ItemUseAnimation.EAT || use == ItemUseAnimation.DRINK;
        blocking = t.isBlocking();

        gliding = t.isFallFlying();
        pillaring = t.onGround() && pillaring(level, t);
        glidingTicks = gliding ? glidingTicks + 1 : 0;

        // Each counter grows only on consecutive ticks and drops to 0 on the first tick the
        // condition fails.
        kitingTicks = t.distanceTo(dragon) > 24f ? kitingTicks + 1 : 0;
        huggingTicks = t.position().distanceTo(dragon.head.position()) <= 6.0 ? huggingTicks + 1 : 0;

        // Airborne more than 3 blocks above ground, or pillaring, both extend the airTicks streak.
        boolean high = !t.onGround() && heightAboveGround(level, t) > 3.0;
        airTicks = high || pillaring ? airTicks + 1 : 0;

        // Behind means the angle between the dragon's forward vector and the offset to the player
        // exceeds 100.
        behind = DragonFx.angle(DragonFx.forward(dragon.getYRot()), t.position().subtract(dragon.position())) > 100f;
    }

    private static boolean usesFood(ServerPlayer p) {
        if (!p.isUsingItem()) return false;
        ItemUseAnimation use = p.getUseItem().getUseAnimation();
        return use == ItemUseAnimation.EAT || use == ItemUseAnimation.DRINK;
    }

    /** Standing on top of an End spike, or 5+ blocks above the lowest ground three blocks around. */
    static boolean pillaring(ServerLevel level, ServerPlayer p) {
        for (EndSpikeFeature.EndSpike s : EndSpikeFeature.getSpikesForLevel(level)) {
            // Spike centres are shifted by 0.5 to the block middle, the radius gets a 1.5 margin,
            // and the player must be at least one below the spike's height.
            double dx = p.getX() - (s.getCenterX() + 0.5), dz = p.getZ() - (s.getCenterZ() + 0.5);
            double r = s.getRadius() + 1.5;
            if (dx * dx + dz * dz <= r * r && p.getY() >= s.getHeight() - 1) return true;
        }
        int lowest = Integer.MAX_VALUE;
        for (int[] o : AROUND) {
            int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getBlockX() + o[0], p.getBlockZ() + o[1]);
            // Columns whose heightmap is at most one above the level's minimum Y (no ground) are
            // skipped; if all four are skipped the result is false.
            if (h > level.getMinY() + 1) lowest = Math.min(lowest, h);
        }
        // For example a player at Y 70 with lowest sampled ground 64 stands 6 higher and counts as
        // pillaring.
        return lowest != Integer.MAX_VALUE && p.getY() - lowest >= 5.0;
    }

    static double heightAboveGround(ServerLevel level, ServerPlayer p) {
        Vec3 g = DragonFx.groundBelow(level, p.position());
        // No ground below returns 999, which habits() treats as well above its 3-block limit.
        return g == null ? 999 : p.getY() - g.y;
    }
}
