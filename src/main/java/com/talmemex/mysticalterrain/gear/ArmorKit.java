package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Everything a boss's armor set does, in one builder.
 *
 * <p>Piece stats, tier bonuses, reactions to hits, and the active ability.
 * Everything is optional.</p>
 */
public final class ArmorKit {

    private final Arsenal arsenal;
    /**
     * Defaults used when the builder methods are never called.
     */
    private double knockback = 0.1;
    private double toughness = 3.5;
    private @Nullable Tick twoPiece;
    private @Nullable Tick fourPiece;
    private @Nullable Hurt hurt;
    private @Nullable Guard damage;
    private @Nullable Guard death;
    private @Nullable Active active;
    // Pieces that must be worn to use the active ability.
    private int activePieces = 4;

    public ArmorKit(Arsenal arsenal) {
        this.arsenal = arsenal;
    }

    /** Per-piece knockback resistance. */
    public ArmorKit knockback(double perPiece) {
        this.knockback = perPiece;
        return this;
    }

    /** Per-piece toughness. */
    public ArmorKit toughness(double perPiece) {
        this.toughness = perPiece;
        return this;
    }

    /** Perks for wearing at least two pieces. */
    public ArmorKit twoPiece(Tick tick) {
        this.twoPiece = tick;
        return this;
    }

    /** Perks for wearing the whole set. */
    public ArmorKit fourPiece(Tick tick) {
        this.fourPiece = tick;
        return this;
    }

    /** What the wearer does when they take a hit. */
    public ArmorKit onHurt(Hurt hurt) {
        this.hurt = hurt;
        return this;
    }

    /**
     * Whether incoming damage is allowed. Return false to cancel it.
     */
    public ArmorKit allowDamage(Guard guard) {
        this.damage = guard;
        return this;
    }

    /**
     * Whether a fatal blow is allowed to kill. Return false to prevent the death.
     */
    public ArmorKit allowDeath(Guard guard) {
        this.death = guard;
        return this;
    }

    /** An active ability built from a cast and its cooldown. */
    public ArmorKit active(int cooldownTicks, Active.Cast cast) {
        return active(Active.of(cooldownTicks, cast));
    }

    public ArmorKit active(Active active) {
        this.active = active;
        return this;
    }

    /** Set the armor gate. Clamped to 1–4. See {@link #activePieces}. */
    public ArmorKit activePieces(int pieces) {
        // For example, 0 becomes 1 and 6 becomes 4.
        this.activePieces = Math.max(1, Math.min(4, pieces));
        return this;
    }

    public Arsenal arsenal() {
        return arsenal;
    }

    public double knockback() {
        return knockback;
    }

    public double toughness() {
        return toughness;
    }

    public boolean hasTwoPiece() {
        return twoPiece != null;
    }

    public boolean hasFourPiece() {
        return fourPiece != null;
    }

    public @Nullable Active active() {
        return active;
    }

    /** How many armor pieces the ability demands. */
    public int activePieces() {
        return activePieces;
    }

    // === Keys ================================================================

    /** The set's key — {@code set.<boss>}. */
    public String key() {
        return "set." + arsenal.boss();
    }

    /** Sound fallback chain: the armor's ability sound, then the first weapon's use sound. */
    public String[] sounds() {
        // With no weapon kits the second entry is left empty.
        String first = arsenal.weaponKits().isEmpty() ? ""
                : "weapon." + arsenal.weaponKits().get(0).id() + ".use";
        // Armor sound first and weapon sound second, which is the order GearKit.sound tries keys
        // in.
        return new String[]{"armor." + arsenal.armorModel() + ".ability", first};
    }

    // === Dispatch ============================================================

    void tick(ServerLevel level, Player player, int pieces) {
        // A full set runs both perks, two-piece first. Fewer than two pieces runs neither.
        if (pieces >= 2 && twoPiece != null) twoPiece.tick(level, player, pieces);
        if (pieces >= 4 && fourPiece != null) fourPiece.tick(level, player, pieces);
    }

    void hurt(ServerLevel level, Player player, @Nullable LivingEntity attacker,
              DamageSource source, float taken, int pieces) {
        if (hurt != null) hurt.hurt(level, player, attacker, source, taken, pieces);
    }

    boolean allowDamage(ServerLevel level, Player player, DamageSource source,
                        float amount, int pieces) {
        // With no guard set, damage is always allowed.
        return damage == null || damage.allow(level, player, source, amount, pieces);
    }

    boolean allowDeath(ServerLevel level, Player player, DamageSource source,
                       float amount, int pieces) {
        // With no guard set, the death is always allowed.
        return death == null || death.allow(level, player, source, amount, pieces);
    }

    /** Runs while the set is worn. */
    @FunctionalInterface
    public interface Tick {
        void tick(ServerLevel level, Player player, int pieces);
    }

    /** Runs when the wearer takes a hit. */
    @FunctionalInterface
    public interface Hurt {
        void hurt(ServerLevel level, Player player, @Nullable LivingEntity attacker,
                  DamageSource source, float taken, int pieces);
    }

    /** A cancellation gate — return false to prevent the event. */
    @FunctionalInterface
    public interface Guard {
        boolean allow(ServerLevel level, Player player, DamageSource source, float amount, int pieces);
    }

}
