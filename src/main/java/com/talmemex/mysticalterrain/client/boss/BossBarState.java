package com.talmemex.mysticalterrain.client.boss;

import com.talmemex.mysticalterrain.boss.net.BossStatePayload;
import com.talmemex.mysticalterrain.client.boss.bar.BarAnim;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Client-side cache of boss health-bar state, fed by {@link BossStatePayload} from
 * the server. Each bar is a {@link BarAnim} that receives every payload together with
 * the {@link #now()} timestamp.
 *
 * <p>Timebase: {@link #now()} is game time in ticks (whole unpaused ticks plus the
 * frame's partial tick), so every bar runs on the same clock.
 */
@Environment(EnvType.CLIENT)
public final class BossBarState {

    /**
     * Each bar is created on its first payload and dropped only by retain, forget or clear. All
     * access stays on the client thread.
     */
    private static final Map<UUID, BarAnim> BARS = new HashMap<>();

    /** Whole client ticks counted while the game is not paused. */
    private static int ticks;

    private BossBarState() {}

    /** Registers the payload receiver, the tick clock and the disconnect cleanup. */
    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(BossStatePayload.TYPE, (payload, context) ->
                bar(payload.bar()).accept(payload, now()));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The clock stops while the game is paused, so bar animations freeze instead of
            // jumping ahead on resume.
            if (!client.isPaused()) ticks++;
        });
        // The wipe is queued through execute so it runs on the client thread, like every other
        // access to the map.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(BossBarState::clear));
    }

    /** Game time in ticks (whole ticks counted so far + frame partial tick). */
    public static float now() {
        // The partial tick smooths motion between ticks. For example, 100 counted ticks at a
        // quarter of the way through the next tick give 100.25.
        return ticks + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
    }

    /**
     * Never returns null. An unknown id gets a new, empty bar, so calling this as a lookup also
     * adds an entry.
     */
    public static BarAnim bar(UUID id) {
        BarAnim anim = BARS.get(id);
        if (anim == null) {
            anim = new BarAnim();
            BARS.put(id, anim);
        }
        return anim;
    }

    public static Set<UUID> ids() {
        // This is a snapshot, so callers can retain or forget while iterating it.
        return Set.copyOf(BARS.keySet());
    }

    /** Latest server payload for {@code id}, or null if none received. */
    public static @Nullable BossStatePayload state(UUID id) {
        BarAnim anim = BARS.get(id);
        return anim != null ? anim.state : null;
    }

    /** Drops all bars not in {@code live}. */
    public static void retain(Set<UUID> live) {
        // Skips the mutation when every cached id is already live. An empty live set with cached
        // bars drops them all.
        if (BARS.isEmpty() || (BARS.size() <= live.size() && live.containsAll(BARS.keySet()))) return;
        BARS.keySet().retainAll(live);
    }

    public static void forget(UUID id) {
        BARS.remove(id);
    }

    /** Wipes all cached bars. */
    public static void clear() {
        BARS.clear();
    }
}
