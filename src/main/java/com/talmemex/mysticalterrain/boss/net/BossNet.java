package com.talmemex.mysticalterrain.boss.net;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** Boss state packet plumbing: registration, sending, and the per-bar sync loop. */
public final class BossNet {
    private BossNet() {
    }

    public static void register() {
        // Must run before any send, since canSend checks against this type.
        PayloadTypeRegistry.clientboundPlay().register(BossStatePayload.TYPE, BossStatePayload.STREAM_CODEC);
    }

    /** Send {@code payload} to a player whose client can receive it; other players get nothing. */
    public static void send(ServerPlayer player, BossStatePayload payload) {
        // Clients that have not registered this payload type are skipped instead of being sent an
        // unknown packet.
        if (ServerPlayNetworking.canSend(player, BossStatePayload.TYPE)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /** Broadcast to every subscriber, setting {@code FLAG_MARKED} on the copy sent to the {@code marked} player. */
    public static void sendAll(ServerBossEvent bar, BossStatePayload payload, @Nullable UUID marked) {
        for (ServerPlayer p : bar.getPlayers()) {
            // A null marked never equals a UUID, so then every player gets the payload unchanged.
            send(p, p.getUUID().equals(marked)
                    ? payload.withFlags(payload.flags() | BossStatePayload.FLAG_MARKED)
                    : payload);
        }
    }

    /**
     * Pushes a bar's state to its subscribers: on change, periodically, and whenever a new player joins.
     */
    public static final class Sync {
        private @Nullable BossStatePayload last;
        private @Nullable UUID lastMarked;
        /**
         * Half of MIN_VALUE keeps the first subtraction from overflowing. At ticks 0, elapsed is
         * 1073741824, so the first call sends. Plain MIN_VALUE would wrap negative.
         */
        private int lastTick = Integer.MIN_VALUE / 2;
        private final Set<UUID> seen = new HashSet<>();

        /** Call with the current tick and the state the bar maps to right now. */
        public void tick(int ticks, ServerBossEvent bar, BossStatePayload state, @Nullable UUID marked) {
            Collection<ServerPlayer> players = bar.getPlayers();
            // With no viewers, state is forgotten so the next viewer gets a fresh send.
            if (players.isEmpty()) {
                seen.clear();
                last = null;
                return;
            }

            boolean newcomers = false;
            for (ServerPlayer p : players) {
                if (!seen.contains(p.getUUID())) {
                    newcomers = true;
                    break;
                }
            }
            int elapsed = ticks - lastTick;
            // This also triggers when ticks is smaller than the last send.
            if (elapsed < 0) { // wrapped around the int range; treat as overdue
                elapsed = Integer.MAX_VALUE;
            }
            boolean changed = !state.equals(last) || !Objects.equals(marked, lastMarked);
            // Send on change at most every 2 ticks, resend every 20 ticks regardless, and at once for newcomers.
            if (newcomers || (changed && elapsed >= 2) || elapsed >= 20) {
                // Rebuilt from the current players, so someone who leaves and rejoins counts as
                // new again.
                seen.clear();
                for (ServerPlayer p : players) {
                    seen.add(p.getUUID());
                }
                BossNet.sendAll(bar, state, marked);
                last = state;
                lastMarked = marked;
                lastTick = ticks;
            }
        }

        /**
         * Clearing seen makes every current player a newcomer, so the next tick sends at once.
         */
        public void reset() {
            last = null;
            seen.clear();
        }
    }
}
