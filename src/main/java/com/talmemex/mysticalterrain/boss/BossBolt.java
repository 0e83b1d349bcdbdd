/*
 * A server-driven boss projectile. shoot spawns it with an owner, style, position and velocity,
 * and the chained setters add extras such as area radius, effect, gravity, homing, lifetime, fire
 * and re-hit. On the server, each tick counts down life, bends the velocity toward a homing
 * target, adds gravity, then ray-tests the step. A hit goes to onHitEntity or onHitBlock, and
 * those handlers and life expiry all end in impact, which deals area damage, shows effects and
 * discards the bolt. The client only draws trails, choosing particles by the synced style index.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.boss.entity.WardenShade;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;

import java.util.Locale;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A boss projectile whose motion is controlled here: a short-lived orb that can
 * home, arc under gravity, burn, apply an effect or explode in an area. Bolts
 * collide server-side with blocks and living entities.
 * <p>
 * Created and configured through {@link #shoot} and the chained setters.
 */
public class BossBolt extends Projectile {
	/**
	 * Holds the Style ordinal so clients can pick trail particles; style() indexes Style.values()
	 * with it, so reordering the enum changes what a stored value means.
	 */
	private static final EntityDataAccessor<Integer> STYLE = SynchedEntityData.defineId(BossBolt.class, EntityDataSerializers.INT);

	/** Visual + sound kind; sound samples are bolt.<style>.* keys. */
	public enum Style {THORN, SHADOW, RUNE, STAR, ICE, METEOR, SPORE, SAND, VOID}

	private float damage = 6.0f;
	/**
	 * Radius; zero or less means onHitEntity damages only the struck entity, while a positive
	 * value moves all damage into the area pass in impact and enlarges the visuals.
	 */
	private double aoe;
	/**
	 * Used as a template: each victim gets its own copy, with the owner as source.
	 */
	private @Nullable MobEffectInstance effect;
	private double gravity;
	/**
	 * Lerp factor where 0 keeps the course and 1 points straight at the target's eyes each tick.
	 */
	private double homing;
	private @Nullable LivingEntity homingTarget;
	/**
	 * Ticks left, counted down only on the server; at zero the bolt bursts in place through
	 * impact, so an expiring area bolt still deals its damage.
	 */
	private int life = 120;
	private boolean setsFire;
	private boolean rehit;

	public BossBolt(EntityType<? extends BossBolt> type, Level level) {
		super(type, level);
		this.noPhysics = true; // we move it ourselves
	}

	/** Spawn + launch a configured bolt. */
	public static BossBolt shoot(ServerLevel level, LivingEntity owner, Style style, Vec3 from, Vec3 velocity, float damage) {
		BossBolt bolt = new BossBolt(BossEntities.BOSS_BOLT, level);
		bolt.setOwner(owner);
		// Set before addFreshEntity so the style is already in the synced data when the bolt
		// spawns.
		bolt.entityData.set(STYLE, style.ordinal());
		bolt.damage = damage;
		bolt.setPos(from.x, from.y, from.z);
		bolt.setDeltaMovement(velocity);
		level.addFreshEntity(bolt);
		// Pitch is randomised between 0.9 and 1.1.
		BossSounds.play(level, from, "bolt." + style.name().toLowerCase(Locale.ROOT) + ".launch", 1.4f, 0.9f + level.getRandom().nextFloat() * 0.2f);
		return bolt;
	}

	public BossBolt aoe(double radius) {
		this.aoe = radius;
		return this;
	}

	public BossBolt effect(MobEffectInstance effect) {
		this.effect = effect;
		return this;
	}

	public BossBolt gravity(double gravity) {
		this.gravity = gravity; // downward speed added each tick
		return this;
	}

	public BossBolt homing(@Nullable LivingEntity target, double strength) {
		this.homingTarget = target;
		this.homing = strength; // per-tick lerp factor toward the target
		return this;
	}

	public BossBolt life(int ticks) {
		this.life = ticks;
		return this;
	}

	public BossBolt fire() { // burn victims + leave a flame on the ground
		this.setsFire = true;
		return this;
	}

	public BossBolt rehit() { // hits even a target still in i-frames
		this.rehit = true;
		return this;
	}

	public Style style() {
		// Throws if the synced value is outside the enum range.
		return Style.values()[this.entityData.get(STYLE)];
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// Default 0 is THORN until shoot overwrites it.
		builder.define(STYLE, 0);
	}

	@Override
	public void tick() {
		super.tick();
		Vec3 v = this.getDeltaMovement();
		if (this.level().isClientSide()) {
			trail(v);
		} else {
			// Pre-decrement: with life 120 the bolt moves on 119 ticks and bursts on the 120th.
			if (--this.life <= 0) {
				impact((ServerLevel) this.level(), this.position());
				return;
			}
			if (this.homingTarget != null && this.homingTarget.isAlive()) {
				// The wanted vector keeps the current speed but points at the target's eyes.
				// Lerping shortens the vector while turning: v (1,0,0), want (0,0,1) and homing
				// 0.25 give (0.75,0,0.25), a speed of about 0.79.
				Vec3 want = this.homingTarget.getEyePosition().subtract(this.position()).normalize().scale(v.length());
				v = v.lerp(want, this.homing);
			}
			// Gravity is added after homing, so a strong homing factor cannot fully cancel the
			// drop.
			v = v.add(0.0, -this.gravity, 0.0);
			this.setDeltaMovement(v);
			// The ray test uses the updated velocity, so it covers exactly the step the bolt would
			// take next.
			HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
			if (hit.getType() != HitResult.Type.MISS) {
				this.hitTargetOrDeflectSelf(hit);
				// Skips the move; the hit handlers end the bolt through impact.
				return;
			}
		}
		// Both sides advance by v; the client uses the synced motion without applying homing or
		// gravity itself.
		this.setPos(this.getX() + v.x, this.getY() + v.y, this.getZ() + v.z);
	}

	@Override
	protected boolean canHitEntity(Entity entity) {
		// Player-owned bolts never hit players; boss-owned bolts spare bosses
		// and their shades. Bolts never hit other bolts.
		if (this.getOwner() instanceof Player) {
			return super.canHitEntity(entity) && !(entity instanceof Player) && !(entity instanceof BossBolt);
		}
		return super.canHitEntity(entity) && !(entity instanceof MysticalBoss) && !(entity instanceof BossBolt)
				&& !(entity instanceof WardenShade);
	}

	@Override
	protected void onHitEntity(EntityHitResult result) {
		// Direct damage only for bolts without an area; area bolts leave damage to impact, so the
		// struck entity is not hit twice.
		if (this.level() instanceof ServerLevel srv && this.aoe <= 0 && result.getEntity() instanceof LivingEntity victim) {
			Entity owner = this.getOwner();
			// Clearing the invulnerable time lets this hit land even right after another one.
			if (this.rehit) victim.setInvulnerableTime(0);
			victim.hurtServer(srv, this.damageSources().indirectMagic(this, owner), this.damage);
			if (this.effect != null) {
				victim.addEffect(new MobEffectInstance(this.effect), owner);
			}
			if (this.setsFire) {
				victim.igniteForSeconds(4.0f);
			}
		}
		// Runs for any struck entity, living or not, so the bolt always bursts and disappears.
		if (this.level() instanceof ServerLevel srv) impact(srv, result.getLocation());
	}

	@Override
	protected void onHitBlock(BlockHitResult result) {
		super.onHitBlock(result);
		if (this.level() instanceof ServerLevel srv) {
			impact(srv, result.getLocation());
			// The flame goes on the block above the struck block, and only when that space is air.
			if (this.setsFire && srv.getBlockState(result.getBlockPos().above()).isAir()) { // flame patch on the ground
				srv.setBlockAndUpdate(result.getBlockPos().above(), Blocks.FIRE.defaultBlockState());
			}
		}
	}

	private void impact(ServerLevel srv, Vec3 at) {
		// Area damage needs a living owner; if the owner is gone, only the effects below play.
		if (this.aoe > 0 && this.getOwner() instanceof LivingEntity owner) {
			for (LivingEntity e : BossFx.enemies(srv, owner, at, this.aoe)) {
				if (this.rehit) e.setInvulnerableTime(0);
				e.hurtServer(srv, this.damageSources().indirectMagic(this, owner), this.damage);
				if (this.effect != null) e.addEffect(new MobEffectInstance(this.effect), owner);
				if (this.setsFire) e.igniteForSeconds(4.0f);
			}
		}
		Style s = style();
		Vfx.Palette pal = palette(s);
		if (this.aoe > 0) {
			// Explosion size never drops below 1.2, so small radii still read clearly.
			Vfx.explosion(srv, at, pal, Math.max(1.2, this.aoe));
		} else {
			Vfx.impact(srv, at, pal, 0.6);
		}
		// Count and horizontal spread grow with the radius: an area of 2 gives 44 particles spread
		// 0.9 sideways.
		srv.sendParticles(burstParticle(s), at.x, at.y, at.z, 24 + (int) (this.aoe * 10), 0.3 + this.aoe * 0.3, 0.3, 0.3 + this.aoe * 0.3, 0.08);
		if (s == Style.METEOR || s == Style.STAR) srv.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0, 0, 0, 0); // burst silhouette
		// A registered custom sound for the style wins; a null result falls back to the built-in
		// impactSound.
		SoundEvent custom = BossSounds.event("bolt." + s.name().toLowerCase(Locale.ROOT) + ".impact");
		srv.playSound(null, at.x, at.y, at.z, custom != null ? custom : impactSound(s), SoundSource.HOSTILE, 1.6f, 0.9f + this.random.nextFloat() * 0.2f);
		// Removes the bolt; every caller returns right after, so no further movement or hits
		// follow.
		this.discard();
	}

	/** Element palette for a style. */
	public static Vfx.Palette palette(Style s) {
		return switch (s) {
			case THORN -> Vfx.Palette.FAE;
			case SHADOW -> Vfx.Palette.SHADOW;
			case RUNE -> Vfx.Palette.ARCANE;
			case STAR -> Vfx.Palette.STAR;
			case ICE -> Vfx.Palette.FROST;
			case METEOR -> Vfx.Palette.FIRE;
			case SPORE -> Vfx.Palette.SPORE;
			case SAND -> Vfx.Palette.SAND;
			case VOID -> Vfx.Palette.VOID;
		};
	}

	/** Glowing head: layered glowing sprites + a fading streak. */
	private void glowTrail(Style s, Vec3 v) {
		Vfx.Palette pal = palette(s);
		var flare = VfxParticles.type(VfxParticles.Kind.FLARE);
		var spark = VfxParticles.type(VfxParticles.Kind.SPARK);
		// Head size grows with the area radius: aoe 2 gives 1.4.
		float size = 0.9f + (float) this.aoe * 0.25f;
		// head glow: big soft outer bloom + hot core
		level().addParticle(new VfxOptions(flare, pal.glow(), size * 1.8f, 5, 0.0f), this.getX(), this.getY(), this.getZ(), 0, 0, 0);
		level().addParticle(new VfxOptions(flare, pal.core(), size, 3, 0.0f), this.getX(), this.getY(), this.getZ(), 0, 0, 0);
		// streak: sprites fading out behind the motion
		for (int i = 1; i <= 3; i++) {
			// The streak sprites sit at 1/4, 1/2 and 3/4 of the last step behind the head, at 1.1,
			// 0.8 and 0.5 times the head size.
			double k = i / 4.0;
			level().addParticle(new VfxOptions(flare, pal.glow(), size * (1.4f - i * 0.3f), 6 + i * 2, 0.0f),
					this.getX() - v.x * k, this.getY() - v.y * k, this.getZ() - v.z * k, 0, 0, 0);
		}
		// On about half the ticks, a spark is thrown backward at 30% of the velocity with a small
		// random jitter.
		if (this.random.nextInt(2) == 0) {
			level().addParticle(new VfxOptions(spark, pal.core(), 0.25f, 10, 0.0f), this.getX(), this.getY(), this.getZ(),
					-v.x * 0.3 + this.random.nextGaussian() * 0.04, -v.y * 0.3 + this.random.nextGaussian() * 0.04, -v.z * 0.3 + this.random.nextGaussian() * 0.04);
		}
	}

	private void trail(Vec3 v) {
		Style s = style();
		glowTrail(s, v);
		// styled particles along the last tick of flight
		for (int i = 0; i < 3; i++) {
			// Offsets 0, 1/3 and 2/3 of the last step fill the gap between frames with styled
			// particles.
			double f = i / 3.0;
			this.level().addParticle(trailParticle(s),
					this.getX() - v.x * f, this.getY() - v.y * f, this.getZ() - v.z * f,
					(this.random.nextDouble() - 0.5) * 0.02, (this.random.nextDouble() - 0.5) * 0.02, (this.random.nextDouble() - 0.5) * 0.02);
		}
		// The accent particle appears on roughly one tick in three.
		if (this.random.nextInt(3) == 0) {
			this.level().addParticle(accentParticle(s), this.getX(), this.getY(), this.getZ(), 0, 0, 0);
		}
	}

	private static ParticleOptions trailParticle(Style s) {
		return switch (s) {
			case THORN -> new DustParticleOptions(0x6FD06A, 1.2f);
			case SHADOW -> ParticleTypes.SQUID_INK;
			case RUNE -> ParticleTypes.ENCHANT;
			case STAR -> ParticleTypes.END_ROD;
			case ICE -> ParticleTypes.SNOWFLAKE;
			case METEOR -> ParticleTypes.FLAME;
			case SPORE -> ParticleTypes.SPORE_BLOSSOM_AIR;
			case SAND -> new DustParticleOptions(0xE0C07A, 1.4f);
			case VOID -> ParticleTypes.PORTAL;
		};
	}

	/** Sparser second particle. */
	private static ParticleOptions accentParticle(Style s) {
		return switch (s) {
			case THORN -> ParticleTypes.CHERRY_LEAVES;
			case SHADOW -> ParticleTypes.SOUL;
			case RUNE -> ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, 0xFF60E0FF);
			case STAR -> ParticleTypes.FIREWORK;
			case ICE -> ParticleTypes.ITEM_SNOWBALL;
			case METEOR -> ParticleTypes.LARGE_SMOKE;
			case SPORE -> ParticleTypes.WARPED_SPORE;
			case SAND -> ParticleTypes.WHITE_ASH;
			case VOID -> ParticleTypes.REVERSE_PORTAL;
		};
	}

	private static ParticleOptions burstParticle(Style s) {
		return switch (s) {
			case THORN -> ParticleTypes.CHERRY_LEAVES;
			case SHADOW -> ParticleTypes.SCULK_SOUL;
			case RUNE -> ParticleTypes.ENCHANTED_HIT;
			case STAR -> ParticleTypes.FIREWORK;
			case ICE -> ParticleTypes.SNOWFLAKE;
			case METEOR -> ParticleTypes.LAVA;
			case SPORE -> ParticleTypes.SPORE_BLOSSOM_AIR;
			case SAND -> ParticleTypes.WHITE_ASH;
			case VOID -> PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f);
		};
	}

	private static SoundEvent impactSound(Style s) {
		return switch (s) {
			case ICE -> SoundEvents.GLASS_BREAK;
			case METEOR -> SoundEvents.GENERIC_EXPLODE.value();
			case SHADOW -> SoundEvents.SOUL_ESCAPE.value();
			case RUNE, STAR -> SoundEvents.AMETHYST_BLOCK_BREAK;
			// THORN, SPORE, SAND and VOID fall back to the grass sound.
			default -> SoundEvents.GRASS_BREAK;
		};
	}

	@Override
	public boolean shouldBeSaved() {
		// Bolts are never written to disk, so a chunk unload or restart drops them instead of
		// restoring them.
		return false;
	}

	@Override
	public boolean isPickable() {
		// Not pickable, so a player's crosshair and attacks pass through the bolt.
		return false;
	}
}
