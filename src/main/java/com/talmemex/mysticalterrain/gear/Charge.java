package com.talmemex.mysticalterrain.gear;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemUseAnimation;

import org.jspecify.annotations.Nullable;

/**
 * A weapon's held charge, as data: how many levels it has, how long each
 * takes, the bonus per level, the pose while charging, the release and a
 * callback as each level is reached.
 *
 * @see Active
 */
public final class Charge {

    private final int levels;
    private final int ticksPerLevel;
    private float perLevel = 0.4f;
    private @Nullable Active active;
    private ItemUseAnimation pose = ItemUseAnimation.TRIDENT;
    private @Nullable Reached reached;

    private Charge(int levels, int ticksPerLevel) {
        // Both values are clamped to at least 1, so level() never divides by zero and maxTicks()
        // is never zero.
        this.levels = Math.max(1, levels);
        this.ticksPerLevel = Math.max(1, ticksPerLevel);
    }

    /**
     * A charge of {@code levels} tiers, {@code ticksPerLevel} ticks apart; both
     * are at least 1.
     */
    public static Charge of(int levels, int ticksPerLevel) {
        return new Charge(levels, ticksPerLevel);
    }

    /** The bonus each level adds. Default {@code 0.4}. */
    public Charge perLevel(float perLevel) {
        this.perLevel = perLevel;
        return this;
    }

    /** Fires the given {@link Active.Cast} on release, with a cooldown. */
    public Charge cast(int cooldownTicks, Active.Cast cast) {
        return cast(Active.of(cooldownTicks, cast));
    }

    /** Fires the given {@link Active} on release. */
    public Charge cast(Active release) {
        this.active = release;
        return this;
    }

    /** The pose while charging; default {@link ItemUseAnimation#TRIDENT}. */
    public Charge pose(ItemUseAnimation pose) {
        this.pose = pose;
        return this;
    }

    /** Runs as the charge climbs a level. */
    public Charge onLevel(Reached reached) {
        this.reached = reached;
        return this;
    }

    // === Accessors ============================================================

    public int levels() {
        return levels;
    }

    public int ticksPerLevel() {
        return ticksPerLevel;
    }

    public float perLevel() {
        return perLevel;
    }

    public @Nullable Active active() {
        return active;
    }

    public ItemUseAnimation pose() {
        return pose;
    }

    public @Nullable Reached reached() {
        return reached;
    }

    /** The level a held {@code heldTicks} represents, capped at {@link #levels} — pure. */
    public int level(float heldTicks) {
        // The cast truncates. For example, with 3 levels of 10 ticks, 25 held ticks gives level 2,
        // and 45 gives 4, capped to 3.
        return Math.min(levels, (int) (heldTicks / ticksPerLevel));
    }

    /** The tick budget this charge's levels span — {@code levels × ticksPerLevel}. */
    public int maxTicks() {
        // For example, 3 levels of 10 ticks gives 30. This is the held time at which level() first
        // returns the cap.
        return levels * ticksPerLevel;
    }

    // === Reaction =============================================================

    /** Runs as the charge climbs — drive the level's visual here. */
    @FunctionalInterface
    public interface Reached {
        void reached(ServerLevel level, Player player, WeaponKit weapon, int charge, boolean full);
    }

}
