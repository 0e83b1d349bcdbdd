package com.talmemex.mysticalterrain.client.gear;

import com.talmemex.mysticalterrain.gear.GearSyncPayload;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;

/**
 * Client-local view of the abilities: cooldowns and resonance, reported by the
 * server.
 *
 * <p>
 * A cooldown is recorded as the local tick it ends on rather than as a ticking
 * counter, so it counts down without a packet arriving every tick. Pausing the
 * game pauses them too, since the local tick only advances while unpaused.
 */
@Environment(EnvType.CLIENT)
public final class GearClientState {
    /** Ticks over which the icon flashes white once a cooldown expires. */
    static final int FLASH = 8;

    /** key -> { expiry tick, total }. */
    private static final Map<String, long[]> COOLDOWNS = new HashMap<>();
    private static final Map<String, Float> RESONANCE = new HashMap<>();

    /** Local tick counter, advanced only while a level is loaded and the game is not paused. */
    private static long ticks;

    private GearClientState() {
    }

    static void tick(Minecraft client) {
        if (client.level != null && !client.isPaused()) {
            // The counter is never reset, not even by clear(), and every stored expiry is relative
            // to it.
            ticks += 1;
        }
    }

    /**
     * The server said where each cooldown stands. Cooldowns it no longer reports end
     * now; those it reports are set relative to the local tick.
     */
    static void apply(GearSyncPayload payload) {
        // Entries are clamped to now instead of removed. A cooldown the server ended early then
        // flashes from this tick, and one already past keeps its older expiry, so it does not
        // flash again.
        for (long[] cooldown : COOLDOWNS.values()) {
            cooldown[0] = Math.min(cooldown[0], ticks);
        }
        for (GearSyncPayload.Cooldown cooldown : payload.cooldowns()) {
            // With ticks 1000, remaining 40 and total 100 the entry is {1040, 100}. A total below
            // 1 becomes 1, so fraction() never divides by zero.
            COOLDOWNS.put(cooldown.key(), new long[] { ticks + cooldown.remaining(), Math.max(1, cooldown.total()) });
        }
        // Resonance is replaced wholesale, so a kit missing from the payload reads 0.
        RESONANCE.clear();
        RESONANCE.putAll(payload.resonance());
    }

    static void clear() {
        COOLDOWNS.clear();
        RESONANCE.clear();
    }

    /** Whole ticks left. Zero means ready. */
    public static int remaining(String key) {
        long[] cooldown = COOLDOWNS.get(key);
        // With expiry 1040 and ticks 1010 this is 30.
        return cooldown == null ? 0 : (int) Math.max(0, cooldown[0] - ticks);
    }

    /**
     * Fraction still locked, 1 at the moment of use, 0 when ready, interpolated by
     * {@code partialTick}.
     */
    public static float fraction(String key, float partialTick) {
        long[] cooldown = COOLDOWNS.get(key);
        if (cooldown == null) {
            return 0F;
        }
        // With expiry 1040, ticks 1010, partial 0.5 and total 100, this gives 29.5 / 100 = 0.295.
        // A remainder larger than the total is capped at 1.
        float left = cooldown[0] - ticks - partialTick;
        return left <= 0F ? 0F : Math.min(1F, left / cooldown[1]);
    }

    /**
     * 1 the moment a cooldown expires, falling back to 0 over {@link #FLASH} ticks.
     * Zero before that too.
     */
    public static float flash(String key, float partialTick) {
        long[] cooldown = COOLDOWNS.get(key);
        if (cooldown == null) {
            return 0F;
        }
        // With expiry 1040, ticks 1042 and partial 0, since is 2, giving 1 - 2/8 = 0.75.
        float since = ticks + partialTick - cooldown[0];
        return since < 0F || since > FLASH ? 0F : 1F - since / FLASH;
    }

    /** 0 to 100, or 0 while the kit has none. */
    public static float resonance(String weapon) {
        return RESONANCE.getOrDefault(weapon, 0F);
    }
}
