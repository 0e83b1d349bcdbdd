package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The context handed to ability effects: who fired, with what, from which slot, at what
 * charge and power. Effects should mostly go through the {@link #strike} / {@link #magic} /
 * {@link #bolt} conduits, which scale damage by this cast's {@link #power}. The raw
 * {@code level()} and {@code player()} are exposed for cases the conduits cannot serve.
 */
public final class GearUse {

    /** Which slot of a weapon fired, so a shared effect can vary by trigger. */
    public enum Slot {
        /**
         * The key strings do not match the constant names (CHARGED has key "charge"), so key() and
         * name() cannot be swapped for each other.
         */
        PRIMARY("primary", "use"),
        ALTERNATE("alternate", "alt"),
        CHARGED("charge", "release"),
        SET("set", "active");

        private final String key;
        private final String sound;

        Slot(String key, String sound) {
            this.key = key;
            this.sound = sound;
        }

        /** Name of the slot ({@code "primary"}, {@code "alternate"}, ...). */
        public String key() {
            return key;
        }

        /** The sound suffix for this slot. */
        public String sound() {
            return sound;
        }
    }

    private final ServerLevel level;
    private final Player player;
    private final ItemStack stack;
    private final @Nullable InteractionHand hand;
    private final Arsenal arsenal;
    private final @Nullable WeaponKit weapon;
    private final Slot slot;
    private final int charge;
    private final int maxCharge;
    private final boolean empowered;
    private final float power;

    /**
     * Package-private, so casts are built inside the gear package. MysticWeapon.fire passes
     * maxCharge 0 unless the slot is CHARGED and the kit declares a Charge.
     */
    GearUse(ServerLevel level, Player player, ItemStack stack, @Nullable InteractionHand hand,
            Arsenal arsenal, @Nullable WeaponKit weapon, Slot slot, int charge, int maxCharge,
            boolean empowered, float power) {
        this.level = level;
        this.player = player;
        this.stack = stack;
        this.hand = hand;
        this.arsenal = arsenal;
        this.weapon = weapon;
        this.slot = slot;
        this.charge = charge;
        this.maxCharge = maxCharge;
        this.empowered = empowered;
        this.power = power;
    }

    /* ---- Raw access ----------------------------------------------------------------------- */

    public ServerLevel level() {
        return level;
    }

    public Player player() {
        return player;
    }

    public ItemStack stack() {
        return stack;
    }

    /** The hand used, or {@code null} when no hand applies. */
    public @Nullable InteractionHand hand() {
        return hand;
    }

    /* ---- Identity ------------------------------------------------------------------------- */

    public Arsenal arsenal() {
        return arsenal;
    }

    /** The triggering weapon kit, or {@code null} when not fired from a weapon. */
    public @Nullable WeaponKit weapon() {
        return weapon;
    }

    /** Which slot fired. */
    public Slot slot() {
        return slot;
    }

    public Vfx.Palette palette() {
        return arsenal.palette();
    }

    /* ---- Charge and power ------------------------------------------------------------------ */

    /** Charge levels reached; 0 for instant fires. */
    public int charge() {
        return charge;
    }

    public int maxCharge() {
        return maxCharge;
    }

    /** Whether a charged fire hit its top level. */
    public boolean fullyCharged() {
        // The maxCharge > 0 guard keeps instant fires from counting as full. For those, charge and
        // maxCharge are both 0, and 0 >= 0 alone would be true.
        return maxCharge > 0 && charge >= maxCharge;
    }

    /** Whether the empower cost was paid for this cast. */
    public boolean empowered() {
        return empowered;
    }

    /** The slot's power scaling, reflecting this fire's charge and its empowering. */
    public float power() {
        return power;
    }

    /**
     * Power scales the value linearly. For example, a base of 6 with power 1.5 gives 9.
     */
    public float scaled(float base) {
        return base * power;
    }

    /* ---- Player state ----------------------------------------------------------------------- */

    public GearState state() {
        // Looked up again on every call rather than cached in this object.
        return GearState.of(player);
    }

    /* ---- Conduits ---------------------------------------------------------------------------- */

    /** A strike scaled by this cast's {@link #power}. */
    public void strike(LivingEntity target, float damage) {
        // Power is applied here. Passing a value already run through scaled() would apply it
        // twice.
        GearKit.strike(level, player, target, damage * power);
    }

    /** Magic damage scaled by this cast's {@link #power}. */
    public void magic(LivingEntity target, float damage) {
        GearKit.magic(level, player, target, damage * power);
    }

    /** A bolt whose damage is scaled by this cast's {@link #power}. */
    public BossBolt bolt(BossBolt.Style style, double speed, float baseDamage) {
        return GearKit.bolt(level, player, style, speed, baseDamage * power);
    }

    /** The enemies within a radius of a point. */
    public List<LivingEntity> enemies(Vec3 center, double radius) {
        // Unlike the damage conduits, this ignores power.
        return GearKit.enemies(level, player, center, radius);
    }

    /** Adds resonance to the triggering weapon kit; no-op when there is no weapon. */
    public void resonate(float amount) {
        if (weapon != null) {
            state().addResonance(weapon.id(), amount);
        }
    }
}
