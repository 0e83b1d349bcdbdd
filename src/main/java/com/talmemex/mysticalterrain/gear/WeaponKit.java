package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * One weapon family as data: its identity, its base hit and attack speed, and the abilities it carries.
 *
 * <p>A kit is only a description, built up through its chained setters.
 */
public final class WeaponKit {

	/** A passive effect that fires on a successful hit. */
	@FunctionalInterface
	public interface OnHit {
		void hit(ServerLevel level, LivingEntity wielder, LivingEntity target, ItemStack stack);
	}

	/**
	 * Default passive, so a kit that never sets one still has an effect to call.
	 */
	public static final OnHit NONE = (level, wielder, target, stack) -> {
	};

	private final Arsenal arsenal;
	private final String id;
	private final float damage;
	private final float speed;

	private boolean axe;

	private @Nullable Active primary;
	private @Nullable Active alternate;
	private @Nullable Charge charge;
	private OnHit passive = NONE;
	/**
	 * Worth 10 resonance per hit unless resonancePerHit overrides it.
	 */
	private float resonancePerHit = 10.0F;

	public WeaponKit(Arsenal arsenal, String id, float damage, float speed) {
		this.arsenal = arsenal;
		this.id = id;
		this.damage = damage;
		this.speed = speed;
	}

	/** Marks this weapon as an axe. */
	public WeaponKit axe() {
		this.axe = true;
		return this;
	}

	/** The weapon's primary attack. */
	public WeaponKit primary(final int cooldown, final Active.Cast cast) {
		return primary(Active.of(cooldown, cast));
	}

	public WeaponKit primary(final Active active) {
		this.primary = active;
		return this;
	}

	/** A second attack slot the weapon may carry. */
	public WeaponKit alternate(final int cooldown, final Active.Cast cast) {
		return alternate(Active.of(cooldown, cast));
	}

	public WeaponKit alternate(final Active active) {
		this.alternate = active;
		return this;
	}

	/** The weapon's charged attack. */
	public WeaponKit charge(final Charge charge) {
		this.charge = charge;
		return this;
	}

	/** A per-hit effect that fires on every successful hit. */
	public WeaponKit passive(final OnHit effect) {
		this.passive = effect;
		return this;
	}

	/** The resonance one successful hit is worth. */
	public WeaponKit resonancePerHit(final float amount) {
		this.resonancePerHit = amount;
		return this;
	}

	public Arsenal arsenal() {
		return this.arsenal;
	}

	public String id() {
		return this.id;
	}

	/** The base hit damage. */
	public float damage() {
		return this.damage;
	}

	/** The attack speed. */
	public float speed() {
		return this.speed;
	}

	public boolean isAxe() {
		return this.axe;
	}

	public @Nullable Active primary() {
		return this.primary;
	}

	public @Nullable Active alternate() {
		return this.alternate;
	}

	public @Nullable Charge charge() {
		return this.charge;
	}

	/**
	 * The active sitting in a slot. A charge with no active of its own answers with the primary instead.
	 */
	public @Nullable Active active(final GearUse.Slot slot) {
		// SET has no ability in a kit. chargeIsSeparate has already checked both the charge and
		// its active for null, so dereferencing them here is covered.
		return switch (slot) {
			case PRIMARY -> this.primary;
			case ALTERNATE -> this.alternate;
			case CHARGED -> chargeIsSeparate() ? this.charge.active() : this.primary;
			case SET -> null;
		};
	}

	/** The key a slot's ability is addressed under; a charge without its own active shares the primary's. */
	public String key(final GearUse.Slot slot) {
		// A charge riding on the primary is addressed under the primary's key, so both slots name
		// the same ability.
		return slot == GearUse.Slot.CHARGED && !chargeIsSeparate()
				? this.id + "." + GearUse.Slot.PRIMARY.key()
				: this.id + "." + slot.key();
	}

	/** The power multiplier for a slot at a charge level; only a charge riding on the primary scales. */
	public float power(final GearUse.Slot slot, final int level) {
		if (slot == GearUse.Slot.CHARGED && this.charge != null && !chargeIsSeparate()) {
			// Each charge level adds perLevel to the base of 1. For example, perLevel 0.25 at
			// level 2 gives 1.5, and level 0 gives 1.0.
			return 1.0F + this.charge.perLevel() * level;
		}
		return 1.0F;
	}

	/** Whether anything this weapon uses spends resonance. */
	public boolean usesResonance() {
		// A charge without its own active spends through the primary, which the first clause
		// already covers. The short-circuit keeps charge.active() from being called unless it is
		// non-null.
		return (this.primary != null && this.primary.cost() > 0)
				|| (this.alternate != null && this.alternate.cost() > 0)
				|| (chargeIsSeparate() && this.charge.active().cost() > 0);
	}

	/**
	 * The sound event ids one slot may play: the slot's own event, followed by the weapon's use sound. The
	 * primary slot only has the use sound.
	 */
	public String[] sounds(final GearUse.Slot slot) {
		// Order matters: the slot's own event comes first, then the shared use sound.
		String swing = "weapon." + this.id + ".use";
		if (slot == GearUse.Slot.PRIMARY) {
			return new String[] {swing};
		}
		return new String[] {"weapon." + this.id + "." + slot.sound(), swing};
	}

	public OnHit passive() {
		return this.passive;
	}

	public float resonancePerHit() {
		return this.resonancePerHit;
	}

	/** Whether the charged attack has an active of its own. */
	public boolean chargeIsSeparate() {
		return this.charge != null && this.charge.active() != null;
	}
}
