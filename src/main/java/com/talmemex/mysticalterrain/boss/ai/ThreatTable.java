package com.talmemex.mysticalterrain.boss.ai;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Per-player threat meter backing a boss's target selection. Direct proximity
 * adds a small pull each tick so the boss isn't purely passive when threat is
 * low. Entries decay slowly so the boss can re-pick its target as the fight
 * evolves.
 */
public final class ThreatTable {
    /** Per-tick multiplier applied to all entries. */
    private static final float DECAY = 0.997f;

    private final Map<UUID, Float> threat = new HashMap<>();

    public void add(Entity player, float amount) {
        // Zero or negative amounts are ignored, so add can only raise threat.
        if (amount > 0) threat.merge(player.getUUID(), amount, Float::sum);
    }

    public float get(Entity player) {
        return threat.getOrDefault(player.getUUID(), 0f);
    }

    public void clear() {
        threat.clear();
    }

    public Map<UUID, Float> view() {
        return Collections.unmodifiableMap(threat);
    }

    /** Decay every entry and add a small proximity pull for close engaged players. */
    public void tick(LivingEntity boss, List<ServerPlayer> engaged) {
        // At 0.997 per tick an entry halves in about 231 ticks.
        threat.replaceAll((id, v) -> v * DECAY);
        // Tiny entries are removed; proximity below can bring them back.
        threat.values().removeIf(v -> v < 0.05f);
        for (ServerPlayer p : engaged) {
            double d = p.distanceTo(boss) - boss.getBbWidth() * 0.5;
            if (d < 8.0) {
                // Distance is taken from roughly the boss's surface: 0.08 per tick at contact or
                // inside, 0.04 at 4 blocks, none from 8.
                threat.merge(p.getUUID(), (float) (8.0 - Math.max(0, d)) * 0.01f, Float::sum);
            }
        }
    }

    /**
     * Highest threat target, with a hysteresis nudge in favour of the current
     * target so the boss doesn't flip between two near-equal players every few
     * ticks. When the top threat is below 0.5 it keeps the current target if it
     * is still engaged, otherwise it takes the nearest engaged player.
     */
    @Nullable
    public ServerPlayer pick(List<ServerPlayer> engaged, @Nullable LivingEntity current, LivingEntity boss) {
        ServerPlayer best = null;
        float bestThreat = 0f;
        for (ServerPlayer p : engaged) {
            float t = get(p);
            // The first engaged player is taken even at zero threat; on ties the earlier one in
            // the list wins.
            if (best == null || t > bestThreat) {
                bestThreat = t;
                best = p;
            }
        }
        if (best == null) return null;

        // Below 0.5 threat is ignored: keep the current target if still engaged, otherwise take
        // the nearest.
        if (bestThreat < 0.5f) {
            ServerPlayer nearest = null;
            double bestD = Double.MAX_VALUE;
            for (ServerPlayer p : engaged) {
                double d = p.distanceToSqr(boss);
                if (d < bestD) {
                    bestD = d;
                    nearest = p;
                }
            }
            if (current instanceof ServerPlayer cp && engaged.contains(cp)) return cp;
            return nearest;
        }

        // 15% + flat 3 stickiness for the current target.
        if (current instanceof ServerPlayer cp && cp != best && engaged.contains(cp)) {
            float curThreat = get(cp);
            // Best 20 against current 15: 15 × 1.15 + 3 = 20.25, so the current target stays.
            if (curThreat * 1.15f + 3f >= bestThreat) return cp;
        }
        return best;
    }
}
