package com.talmemex.mysticalterrain.gear;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Per-player server store: ability cooldowns (ticks) and weapon resonance meters.
 */
public final class GearState {

    /**
     * Upper bound for every meter: setResonance clamps to it and the resonance command limits its
     * argument to 0..MAX_RESONANCE.
     */
    public static final int MAX_RESONANCE = 100;
    // ticks without resonance gain before decay starts
    private static final int DECAY_DELAY = 200;
    // decay runs once every this many ticks
    private static final int DECAY_EVERY = 10;

    // [0] server tick when ready, [1] the cast's full duration
    private final Map<String, int[]> cooldowns = new HashMap<>();
    private final Map<String, Float> resonance = new HashMap<>();
    /**
     * Server tick of the last resonance increase on any weapon. A gain on one weapon therefore
     * delays decay of all meters.
     */
    private int lastGain;
    /**
     * Set by any change the client must see; tick sends one snapshot and clears it, so several
     * changes in a tick cost one packet.
     */
    private boolean dirty;

    /**
     * The weapon this player is charging right now (gear id), or {@code null} when idle.
     */
    private @Nullable String charging;
    /**
     * Animation id from beginCharge, passed back to stopTriggeredAnim when tick ends a stale
     * charge.
     */
    private long chargeId;

    /**
     * The charge's current level.
     */
    private int chargeLevel;

    private GearState() {
    }

    public static GearState of(Player player) {
        // Creates an empty state on first access; use peek where a missing state should stay
        // missing.
        return ALL.computeIfAbsent(player.getUUID(), id -> new GearState());
    }

    // pure peeking -- does not create a state for players without one
    static @Nullable GearState peek(Player player) {
        return ALL.get(player.getUUID());
    }

    static void forget(Player player) {
        ALL.remove(player.getUUID());
    }

    static void clear() {
        ALL.clear();
        // Resets the cached tick as well, so stored cooldowns are meaningless after this and the
        // map is emptied with them.
        now = 0;
    }

    private static final Map<UUID, GearState> ALL = new HashMap<>();

    /**
     * The server tick count, cached at the start of each server tick.
     */
    public static int now() {
        return now;
    }

    static void time(int tick) {
        now = tick;
    }

    private static int now;

    public int remaining(String key) {
        int[] cd = cooldowns.get(key);
        // Unknown keys and expired cooldowns both give 0. Example: ready at tick 1000, now 940,
        // gives 60.
        return cd == null ? 0 : Math.max(0, cd[0] - now);
    }

    public boolean ready(String key) {
        return remaining(key) <= 0;
    }

    public void cooldown(String key, int ticks) {
        if (ticks > 0) {
            // Zero or negative ticks leave any existing cooldown untouched rather than clearing
            // it.
            cooldowns.put(key, new int[]{now + ticks, ticks});
            dirty = true;
        }
    }

    public void clearCooldowns() {
        cooldowns.clear();
        dirty = true;
    }

    public float resonance(String weapon) {
        return resonance.getOrDefault(weapon, 0f);
    }

    public void setResonance(String weapon, float value) {
        // Clamps to 0..MAX_RESONANCE, e.g. 130 becomes 100 and -5 becomes 0.
        float v = Math.max(0f, Math.min(MAX_RESONANCE, value));
        float old = resonance(weapon);
        if (v > old) {
            lastGain = now;
        }
        resonance.put(weapon, v);
        // Syncs only when the whole-number part changes: 12.3 to 12.9 sends nothing, 12.9 to 13.1
        // does.
        if ((int) old != (int) v) {
            dirty = true;
        }
    }

    public void addResonance(String weapon, float amount) {
        setResonance(weapon, resonance(weapon) + amount);
    }

    public boolean spendResonance(String weapon, float amount) {
        if (resonance(weapon) < amount) {
            return false;
        }
        setResonance(weapon, resonance(weapon) - amount);
        // Spending always syncs, even when the integer part stays the same.
        dirty = true;
        return true;
    }

    void beginCharge(String weapon, long animId) {
        charging = weapon;
        chargeId = animId;
        chargeLevel = 0;
    }

    void endCharge() {
        charging = null;
        chargeLevel = 0;
    }

    @Nullable String charging() {
        return charging;
    }

    int chargeLevel() {
        return chargeLevel;
    }

    void chargeLevel(int level) {
        this.chargeLevel = level;
    }

    /** Server tick: ends stale charges, decays resonance, drops old cooldowns and syncs to the client. */
    void tick(ServerPlayer player) {
        // stop the charge once the player no longer uses the charging weapon
        if (charging != null && (!player.isUsingItem()
                || !(player.getUseItem().getItem() instanceof MysticWeapon w)
                || !w.gearId().equals(charging))) {
            MysticWeapon weapon = MysticGear.WEAPONS.get(charging);
            if (weapon != null) {
                weapon.stopTriggeredAnim(player, chargeId, "main", "charge");
            }
            endCharge();
        }

        // Decay starts more than DECAY_DELAY ticks after the last gain and then lowers every meter
        // by 1 on each tick divisible by DECAY_EVERY. A full meter of 100 empties after 100 steps,
        // about 1000 ticks. Meters at or below 0 are removed.
        if (!resonance.isEmpty() && now - lastGain > DECAY_DELAY && now % DECAY_EVERY == 0) {
            Iterator<Map.Entry<String, Float>> it = resonance.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Float> e = it.next();
                float v = e.getValue() - 1f;
                if (v <= 0f) {
                    it.remove();
                } else {
                    e.setValue(v);
                }
                dirty = true;
            }
        }
        // drop cooldowns that expired more than 40 ticks ago
        cooldowns.values().removeIf(cd -> cd[0] <= now - 40);

        if (dirty) {
            dirty = false;
            // only send to clients that can receive the payload
            if (ServerPlayNetworking.canSend(player, GearSyncPayload.TYPE)) {
                ServerPlayNetworking.send(player, snapshot());
            }
        }
    }

    void markDirty() {
        dirty = true;
    }

    GearSyncPayload snapshot() {
        List<GearSyncPayload.Cooldown> cds = new ArrayList<>();
        cooldowns.forEach((key, cd) -> {
            // Expired cooldowns are left out; remaining is sent relative to the current tick.
            if (cd[0] > now) {
                cds.add(new GearSyncPayload.Cooldown(key, cd[0] - now, cd[1]));
            }
        });
        // Copies the map so later changes to this state do not alter a payload already built.
        return new GearSyncPayload(cds, new HashMap<>(resonance));
    }
}
