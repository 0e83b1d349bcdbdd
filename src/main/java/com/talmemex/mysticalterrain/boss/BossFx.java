package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.boss.entity.WardenShade;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Combat toolkit for mystical bosses: direction-aware attacks, shockwaves, AoE zones, and
 * floor telegraphing.
 */
public final class BossFx {

	/**
	 * The boss currently acting. Every combat helper below reads this so the generic spell
	 * toolkit themes itself to the boss it belongs to.
	 */
	private static @Nullable MysticalBoss current;

	private BossFx() {
	}

	/**
	 * This stays set until the next call, and no helper here resets it. Null makes pal() return
	 * VOID and big() return true.
	 */
	public static void current(@Nullable MysticalBoss boss) {
		current = boss;
	}

	/** Element of the boss currently acting, or {@link Vfx.Palette#VOID} when none is set. */
	public static Vfx.Palette pal() {
		return current != null ? current.palette() : Vfx.Palette.VOID;
	}

	/** Element of a specific boss, falling back to the current one for other attackers. */
	private static Vfx.Palette pal(final LivingEntity attacker) {
		// A boss attacker always uses its own element, even when another boss is current.
		return attacker instanceof MysticalBoss b ? b.palette() : pal();
	}

	/**
	 * True when the current caster is a full boss, or when there is no caster at all.
	 */
	private static boolean big() {
		// With no caster set, helpers draw their full-size effects.
		return current == null || current.isBoss();
	}

	/**
	 * The element for a boss id; a realm mob's id resolves through the boss its kind belongs to.
	 */
	public static Vfx.Palette paletteFor(final String id) {
		String boss = id;
		// A realm mob's kind supplies the boss id used for the lookup below.
		RealmMobs.Kind k = RealmMobs.kind(id);
		if (k != null) {
			boss = k.boss();
		}
		return switch (boss) {
			case "lirael" -> Vfx.Palette.FAE;
			case "pyraxis" -> Vfx.Palette.FIRE;
			case "hrimthane" -> Vfx.Palette.FROST;
			case "archon" -> Vfx.Palette.ARCANE;
			case "grothmaw" -> Vfx.Palette.PRIMAL;
			case "sekhmar" -> Vfx.Palette.SAND;
			case "astrael" -> Vfx.Palette.STAR;
			case "hollow_warden", "warden_shade" -> Vfx.Palette.SHADOW;
			case "bogrot" -> Vfx.Palette.MIRE;
			case "mycelord" -> Vfx.Palette.SPORE;
			default -> Vfx.Palette.VOID;
		};
	}

	/**
	 * Living targets worth hitting, excluding the boss itself, other bosses, warden shades, and
	 * creative or spectator players.
	 */
	public static List<LivingEntity> victims(final ServerLevel level, final LivingEntity boss, final Vec3 center,
			final double radius) {
		// The box is only a prefilter, ±radius horizontally and ±0.75·radius vertically. The
		// sphere test on foot position decides. With radius 8, an entity 7 blocks out and 5 up is
		// in the box but lies sqrt(74) ≈ 8.6 away, so it is excluded.
		return level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius, radius * 0.75,
				radius),
				e -> e != boss && e.isAlive() && !(e instanceof MysticalBoss) && !(e instanceof WardenShade)
				&& (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())) &&
				e.position().distanceToSqr(center) <= radius * radius);
	}

	/**
	 * Hostile targets for a strike by {@code owner}. A non-player owner uses {@link #victims};
	 * a player's strike skips other players, armor stands, and animals tamed by that player.
	 */
	public static List<LivingEntity> enemies(final ServerLevel level, final LivingEntity owner, final Vec3 center,
			final double radius) {
		// Only the player branch drops the MysticalBoss and WardenShade exclusions, so a player's
		// strike can still hit bosses.
		if (!(owner instanceof Player)) {
			return victims(level, owner, center, radius);
		}
		return level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius, radius * 0.75,
				radius),
				e -> e != owner && e.isAlive() && !(e instanceof Player) && !(e instanceof ArmorStand)
				&& (!(e instanceof TamableAnimal t) || !t.isOwnedBy(owner)) &&
				e.position().distanceToSqr(center) <= radius * radius);
	}

	/** Expanding ground ring that damages and knocks everything in the radius. */
	public static void shockwave(final ServerLevel level, final LivingEntity boss, final Vec3 center,
			final double radius, final float damage, final double push) {
		final DamageSource source = boss.damageSources().mobAttack(boss);
		for (LivingEntity e : victims(level, boss, center, radius)) {
			final double d = Math.sqrt(e.position().distanceToSqr(center));
			// f runs from 1 at the center to 0 at the rim. Damage scales from 100% down to 40%:
			// damage 10, radius 6, distance 3 gives f 0.5 and 7 damage.
			final float f = (float) (1.0 - d / radius);
			e.hurtServer(level, source, damage * (0.4F + 0.6F * f));
			Vec3 away = new Vec3(e.getX() - center.x, 0.0, e.getZ() - center.z);
			// A zero vector cannot be normalized. An entity standing exactly on the center is
			// pushed along +X instead.
			away = away.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : away.normalize();
			// The horizontal push scales from 0.5× at the rim to 1.5× at the center, and the lift
			// from 0.35 to 0.7.
			e.push(away.x * push * (0.5 + f), 0.35 + 0.35 * f, away.z * push * (0.5 + f));
			e.syncVelocity = true;
		}
		// expanding dust ring along the ground
		final BlockState ground = level.getBlockState(BlockPos.containing(center).below());
		// An air block has no texture to break into particles, so cloud particles are used
		// instead.
		final ParticleOptions dust = ground.isAir() ? ParticleTypes.CLOUD
				: new BlockParticleOption(ParticleTypes.BLOCK, ground);
		ring(level, center.add(0.0, 0.2, 0.0), radius * 0.5, 32, dust, 3);
		ring(level, center.add(0.0, 0.2, 0.0), radius, 48, dust, 3);
		level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.5, center.z, 3, radius * 0.2, 0.2,
				radius * 0.2, 0.0);
		if (big()) {
			// full bosses get the large shockwave; lesser casters a lighter ring and flare
			Vfx.shockwave(level, center, pal(boss), radius);
		} else {
			Vfx.ring(level, center, pal(boss).glow(), radius, 10);
			Vfx.flare(level, center.add(0.0, 0.3, 0.0), pal(boss).core(), radius * 0.5, 5);
		}
	}

	/** Visits every victim inside a forward-facing cone in front of the boss. */
	public static void cone(final ServerLevel level, final LivingEntity boss, final double range,
			final float halfAngle, final Consumer<LivingEntity> effect) {
		final Vec3 eye = boss.position().add(0.0, boss.getBbHeight() * 0.5, 0.0);
		// Pitch 0 gives a flat facing from yaw alone, so the cone is judged only in the horizontal
		// plane.
		final Vec3 facing = Vec3.directionFromRotation(0.0F, boss.getYRot());
		for (LivingEntity e : victims(level, boss, eye, range)) {
			final Vec3 to = new Vec3(e.getX() - boss.getX(), 0.0, e.getZ() - boss.getZ());
			// Within 1 block horizontally the direction is unreliable, so point-blank entities are
			// hit whatever the facing.
			if (to.lengthSqr() < 1.0) {
				effect.accept(e);
				continue;
			}
			// The clamp keeps acos from returning NaN when rounding pushes the dot product past
			// ±1. halfAngle is in degrees, and 180 covers the full circle.
			if (Math.toDegrees(Math.acos(Mth.clamp(to.normalize().dot(facing), -1.0, 1.0))) <= halfAngle) {
				effect.accept(e);
			}
		}
	}

	/** Single sweeping blow: a swing effect plus a hit on everything in the cone ahead. */
	public static void melee(final ServerLevel level, final LivingEntity boss, final double range,
			final float halfAngle, final float damage, final double push) {
		final DamageSource source = boss.damageSources().mobAttack(boss);
		final Vfx.Palette p = pal(boss);
		Vfx.swing(level, boss.position(), boss.getYRot(), p, range * (big() ? 1.0 : 0.7));
		cone(level, boss, range, halfAngle, e -> {
			// The impact and the push only follow when hurtServer reports that damage landed.
			if (e.hurtServer(level, source, damage)) {
				Vfx.impact(level, e.position().add(0.0, e.getBbHeight() * 0.5, 0.0), p, big() ? 0.7 : 0.35);
				final Vec3 away = new Vec3(e.getX() - boss.getX(), 0.0, e.getZ() - boss.getZ()).normalize();
				e.push(away.x * push, 0.25 + push * 0.15, away.z * push);
				e.syncVelocity = true;
			}
		});
	}

	/** Applies an effect to every victim inside the zone. */
	public static void effect(final ServerLevel level, final LivingEntity boss, final Vec3 center, final double radius,
			final MobEffectInstance effect) {
		for (LivingEntity e : victims(level, boss, center, radius)) {
			// Each victim gets its own copy, so no two entities share one effect instance.
			e.addEffect(new MobEffectInstance(effect), boss);
		}
	}

	/** Ring of particles (AoE outlines, shockwaves). */
	public static void ring(final ServerLevel level, final Vec3 center, final double radius, final int points,
			final ParticleOptions particle, final int count) {
		for (int i = 0; i < points; i++) {
			final double a = i * Math.PI * 2.0 / points;
			level.sendParticles(particle, center.x + Math.cos(a) * radius, center.y,
					center.z + Math.sin(a) * radius, count, 0.15, 0.1, 0.15, 0.02);
		}
	}

	/** Particle line between two points (beams, dashes). */
	public static void line(final ServerLevel level, final Vec3 from, final Vec3 to, final ParticleOptions particle,
			final double spacing) {
		// every third tick a beam effect is drawn along the line as well
		if (level.getGameTime() % 3 == 0) {
			// This draws in the current caster's palette, not one passed in. It only happens on
			// game ticks divisible by 3.
			Vfx.beam(level, from, to, pal(), big() ? 0.55 : 0.3);
		}
		final Vec3 d = to.subtract(from);
		final double len = d.length();
		// spacing must be positive. When from equals to, len is 0 and the loop never runs, so i /
		// len is never evaluated.
		for (double i = 0.0; i < len; i += spacing) {
			final Vec3 p = from.add(d.scale(i / len));
			level.sendParticles(particle, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.0);
		}
	}

	/** A short-lived burst of a single particle (hits, blocks, casts). */
	public static void burst(final ServerLevel level, final Vec3 at, final ParticleOptions particle, final int count,
			final double spread, final double speed) {
		level.sendParticles(particle, at.x, at.y, at.z, count, spread, spread, spread, speed);
		// flares and sparks in the current palette, scaled by spread and count
		final Vfx.Palette p = pal();
		Vfx.flare(level, at, p.glow(), 1.2 + spread * 1.5, 8);
		Vfx.flare(level, at, p.core(), 0.6 + spread * 0.8, 5);
		// The spark count is capped at 24: count 30 gives 14, while count 90 would give 34.
		Vfx.sparks(level, at, p.core(), Math.min(24, 4 + count / 3), 0.2 + speed * 2.0 + spread * 0.15, 0.2);
	}

	/** Standing spot on a solid block at x,z near y, or null when none is close. */
	public static @Nullable Vec3 ground(final ServerLevel level, final double x, final double y, final double z) {
		// This scans 18 blocks from y+6 down to y-11 for the first solid block with air above it.
		// The x and z are returned unchanged.
		final BlockPos.MutableBlockPos p = BlockPos.containing(x, y + 6.0, z).mutable();
		for (int i = 0; i < 18; i++) {
			if (!level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()) {
				return new Vec3(x, p.getY() + 1, z);
			}
			p.move(0, -1, 0);
		}
		final BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				BlockPos.containing(x, y, z));
		// The heightmap fallback is accepted only within 12 blocks of y. Unlike the scan, it
		// returns the block's center.
		return Math.abs(top.getY() - y) < 12.0 ? Vec3.atBottomCenterOf(top) : null;
	}

	/**
	 * Random ground point in a ring around a position — how minions, crystals, and hazards
	 * spread out instead of stacking on one spot.
	 */
	public static Vec3 around(final ServerLevel level, final LivingEntity boss, final Vec3 center, final double minR,
			final double maxR) {
		// Up to 8 random tries. If none finds ground, the unadjusted center is returned.
		for (int i = 0; i < 8; i++) {
			final double a = boss.getRandom().nextDouble() * Math.PI * 2.0;
			final double r = minR + boss.getRandom().nextDouble() * (maxR - minR);
			final Vec3 g = ground(level, center.x + Math.cos(a) * r, center.y, center.z + Math.sin(a) * r);
			if (g != null) {
				return g;
			}
		}
		return center;
	}

	/**
	 * Spawns {@code count} minions (puffed in with a column of light) spread around the boss.
	 * {@code setup} runs on each before it is added to the level.
	 */
	public static <T extends Mob> void summonMinions(final ServerLevel level, final MysticalBoss boss,
			final EntityType<T> type, final int count, final double radius,
			final @Nullable String nameKey, final Consumer<T> setup) {
		for (int i = 0; i < count; i++) {
			final Vec3 at = around(level, boss, boss.position(), 2.0, radius);
			final T mob = type.create(level, EntitySpawnReason.MOB_SUMMONED);
			// A failed create is skipped, so fewer than count minions may appear.
			if (mob == null) {
				continue;
			}
			mob.snapTo(at.x, at.y, at.z, boss.getRandom().nextFloat() * 360.0F, 0.0F);
			if (nameKey != null) {
				mob.setCustomName(Component.translatable(nameKey));
			}
			if (boss.getTarget() != null) {
				mob.setTarget(boss.getTarget());
			}
			// setup runs before addFreshEntity, so its changes are in place when the mob joins the
			// level.
			setup.accept(mob);
			level.addFreshEntity(mob);
			level.sendParticles(ParticleTypes.POOF, at.x, at.y + 0.5, at.z, 12, 0.3, 0.4, 0.3, 0.02);
			Vfx.pillar(level, at, boss.palette(), 2.5, 0.7);
		}
	}

	/**
	 * Telegraph then strike: shows a shrinking warning ring for {@code delay} ticks, then runs
	 * {@code strike}. The core scheduling primitive for ground AoEs.
	 */
	public static void telegraph(final ServerLevel level, final MysticalBoss boss, final Vec3 at, final double radius,
			final int delay, final ParticleOptions warn, final Consumer<Vec3> strike) {
		final Vfx.Palette p = boss.palette();
		Vfx.warn(level, at, p, radius, delay);
		// The second warning covers the remaining half. With delay 20 it starts at tick 10 for 10
		// ticks. The max(1, …) keeps it at tick 1 or later when delay is below 2.
		boss.schedule(Math.max(1, delay / 2), () -> Vfx.warn(level, at, p, radius * 0.8, delay - delay / 2));
		// The impact scale is clamped to 0.6..1.8, so radius 3 gives 1.35.
		boss.schedule(delay, () -> Vfx.impact(level, at, p, Math.max(0.6, Math.min(1.8, radius * 0.45))));
		for (int t = 0; t < delay; t += 3) {
			// The ring shrinks from full radius toward 60% and is redrawn every 3 ticks. With
			// delay 20 the last ring, at tick 18, is at 64%.
			final double shrink = 1.0 - (t / (double) delay) * 0.4;
			boss.schedule(t, () -> ring(level, at.add(0.0, 0.15, 0.0), radius * shrink,
					Math.max(8, (int) (radius * 8.0)), warn, 1));
		}
		// Scheduled on the same tick as the impact visual.
		boss.schedule(delay, () -> strike.accept(at));
	}

	/**
	 * Expanding damaging wave from a spot; each entity is hit at most once. When
	 * {@code jumpable}, entities off the ground are skipped.
	 */
	public static void wave(final ServerLevel level, final MysticalBoss boss, final Vec3 center, final double maxRadius,
			final int ticks, final float damage, final ParticleOptions particle, final double push,
			final boolean jumpable) {
		// The set is shared by every scheduled tick of this wave, so each entity is damaged at
		// most once per wave, keyed by entity id.
		final Set<Integer> hit = new HashSet<>();
		final DamageSource source = boss.damageSources().mobAttack(boss);
		// rings showing the full reach up front, plus a flare at the origin
		Vfx.ring(level, center, boss.palette().glow(), maxRadius, (int) (ticks * 1.3));
		Vfx.ring(level, center, boss.palette().core(), maxRadius * 0.92, ticks);
		Vfx.flare(level, center.add(0.0, 0.4, 0.0), boss.palette().core(), 2.5, 6);
		for (int t = 1; t <= ticks; t++) {
			// The front moves maxRadius/ticks blocks per tick, e.g. 10 over 20 ticks is 0.5 a
			// tick. Only entities within 1 block of the front are hit, so a step above 2 blocks a
			// tick would leave gaps that no front touches.
			final double r = maxRadius * t / ticks;
			boss.schedule(t, () -> {
				ring(level, center.add(0.0, 0.3, 0.0), r, Math.max(12, (int) (r * 6.0)), particle, 1);
				for (LivingEntity e : victims(level, boss, center, r + 1.0)) {
					final double d = Math.sqrt((e.getX() - center.x) * (e.getX() - center.x)
							+ (e.getZ() - center.z) * (e.getZ() - center.z));
					// hit.add runs last, so an entity is only recorded once it is really struck;
					// an airborne entity skipped by a jumpable wave is not marked.
					if (Math.abs(d - r) < 1.0 && (!jumpable || e.onGround()) && hit.add(e.getId())) {
						// The wave and hurt pass the damage through boss.dmg themselves. Shockwave
						// and melee take the damage as given, so callers such as strike and slam
						// scale it first.
						e.hurtServer(level, source, boss.dmg(damage));
						final Vec3 away = new Vec3(e.getX() - center.x, 0.0, e.getZ() - center.z).normalize();
						e.push(away.x * push, 0.4, away.z * push);
						e.syncVelocity = true;
					}
				}
			});
		}
	}

	/**
	 * Persistent AoE zone on the floor: lingering particles, with damage and effect applied
	 * once a second — anything the player must stand outside of.
	 */
	public static void zone(final ServerLevel level, final MysticalBoss boss, final Vec3 center, final double radius,
			final int duration, final ParticleOptions particle, final float damagePerSecond,
			final @Nullable MobEffectInstance effect) {
		final Vfx.Palette p = boss.palette();
		// Everything is scheduled in 5-tick steps, so tick % 20 lands exactly on 0, 20, 40, …. A
		// duration of 60 deals damage 3 times.
		for (int t = 0; t < duration; t += 5) {
			final int tick = t;
			boss.schedule(t, () -> {
				// The particle count grows with area: radius 3 gives 10.
				level.sendParticles(particle, center.x, center.y + 0.3, center.z, (int) (radius * radius * 1.2),
						radius * 0.6, 0.15, radius * 0.6, 0.01);
				if (tick % 20 == 0) {
					Vfx.aura(level, center, p, radius);
					for (LivingEntity e : victims(level, boss, center, radius)) {
						if (damagePerSecond > 0.0F) {
							e.hurtServer(level, boss.damageSources().indirectMagic(boss, boss), damagePerSecond);
						}
						if (effect != null) {
							// Copied per victim, as in effect.
							e.addEffect(new MobEffectInstance(effect), boss);
						}
					}
				}
			});
		}
	}

	/** Vertical column of particles, e.g. a summon pillar or erupting pillar. */
	public static void pillar(final ServerLevel level, final Vec3 at, final double height, final ParticleOptions particle,
			final int density) {
		Vfx.pillar(level, at, pal(), height, big() ? 0.9 : 0.5);
		// One layer every 0.5 blocks, so height 3 gives 6 layers of density particles each.
		for (double y = 0.0; y < height; y += 0.5) {
			level.sendParticles(particle, at.x, at.y + y, at.z, density, 0.25, 0.1, 0.25, 0.02);
		}
	}

	/** Gravity pull: every victim in range is dragged toward the point. */
	public static void pull(final ServerLevel level, final LivingEntity boss, final Vec3 center, final double radius,
			final double strength) {
		// gather effect toward the pull point, then the pull itself
		Vfx.gather(level, center.add(0.0, 0.8, 0.0), pal(), radius, (int) Math.min(30.0, radius * 3.0));
		for (LivingEntity e : victims(level, boss, center, radius)) {
			final Vec3 to = center.subtract(e.position());
			// Entities within 1 block are left alone so they are not flung past the point. The
			// lift of at least 0.05 means the pull never presses a target down.
			if (to.lengthSqr() > 1.0) {
				final Vec3 v = to.normalize().scale(strength);
				e.push(v.x, Math.max(0.05, v.y), v.z);
				e.syncVelocity = true;
			}
		}
	}

	/** Launches victims in range into the air (erupting ground, vortex flings). */
	public static void launch(final ServerLevel level, final LivingEntity boss, final Vec3 center, final double radius,
			final double up) {
		// the launch ring plus rising sparks
		Vfx.ring(level, center, pal().glow(), radius, 10);
		Vfx.sparks(level, center, pal().core(), (int) (radius * 4.0), 0.5, 0.2);
		for (LivingEntity e : victims(level, boss, center, radius)) {
			e.push(0.0, up, 0.0);
			e.syncVelocity = true;
		}
	}

	/**
	 * Temporary blocks: places {@code state} at every air position and removes the ones still
	 * there after {@code duration} ticks.
	 */
	public static void tempBlocks(final ServerLevel level, final MysticalBoss boss, final Iterable<BlockPos> positions,
			final BlockState state, final int duration) {
		// Only positions that were air are recorded, so the cleanup never removes blocks that were
		// already there.
		final List<BlockPos> placed = new ArrayList<>();
		for (BlockPos p : positions) {
			if (level.getBlockState(p).isAir()) {
				level.setBlockAndUpdate(p, state);
				// Stored immutable because the iterable may hand out one mutable position that it
				// reuses.
				placed.add(p.immutable());
			}
		}
		boss.schedule(duration, () -> {
			for (BlockPos p : placed) {
				// A block that was broken or replaced by something else in the meantime is left
				// alone.
				if (level.getBlockState(p).is(state.getBlock())) {
					level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
					level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
							p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.05);
				}
			}
		});
	}

	/**
	 * Staggered strike field around a point — a few telegraphed impacts raining over the player.
	 * The first lands on the center, the rest at random points around it.
	 */
	public static void strikesAround(final ServerLevel level, final MysticalBoss boss, final Vec3 center,
			final int count, final double spread, final double radius, final int delay, final ParticleOptions warn,
			final Consumer<Vec3> strike) {
		for (int i = 0; i < count; i++) {
			// The first strike is on the ground under the center, or on the center itself when no
			// ground is found. Later ones follow 4 ticks apart: count 3 at delay 20 lands at 20,
			// 24 and 28.
			final Vec3 at = i == 0 ? (ground(level, center.x, center.y, center.z) != null
					? ground(level, center.x, center.y, center.z) : center)
					: around(level, boss, center, 1.5, spread);
			telegraph(level, boss, at, radius, delay + i * 4, warn, strike);
		}
	}

	/**
	 * Impact FX scaled by radius, then damage and an optional effect on every victim in range.
	 */
	public static void hurt(final ServerLevel level, final MysticalBoss boss, final Vec3 at, final double radius,
			final float damage, final @Nullable MobEffectInstance effect) {
		// The scale is clamped to 0.4..1.6, then cut to 60% for casters that are not full bosses.
		Vfx.impact(level, at, boss.palette(), Math.max(0.4, Math.min(1.6, radius * 0.4))
				* (boss.isBoss() ? 1.0 : 0.6));
		for (LivingEntity e : victims(level, boss, at, radius)) {
			e.hurtServer(level, boss.damageSources().mobAttack(boss), boss.dmg(damage));
			if (effect != null) {
				e.addEffect(new MobEffectInstance(effect), boss);
			}
		}
	}

	/**
	 * A boss acting: marks the encounter so every helper this calls themes itself to that
	 * boss's element.
	 */

	public static void strike(final ServerLevel level, final MysticalBoss boss, final double range,
			final float halfAngle, final float base, final double push) {
		// Set first so that pal() and big() inside melee theme to this boss.
		current(boss);
		melee(level, boss, range, halfAngle, boss.dmg(base), push);
	}

	public static void slam(final ServerLevel level, final MysticalBoss boss, final Vec3 center,
			final double radius, final float base, final double push) {
		// Set first so that pal() and big() inside shockwave theme to this boss.
		current(boss);
		shockwave(level, boss, center, radius, boss.dmg(base), push);
	}

	/** Shoves everything in the radius straight outward — a landing's brief force-dome. */
	public static void knockback(final ServerLevel level, final LivingEntity boss, final Vec3 center,
			final double radius, final double push) {
		for (LivingEntity e : victims(level, boss, center, radius)) {
			Vec3 d = new Vec3(e.getX() - center.x, 0.0, e.getZ() - center.z);
			d = d.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : d.normalize();
			// victims keeps distance within radius, so f stays in 0..1 and the push scales 0.5× to
			// 1.5×.
			final double f = 1.0 - Math.sqrt(e.position().distanceToSqr(center)) / radius;
			e.push(d.x * push * (0.5 + f), 0.3 + 0.3 * f, d.z * push * (0.5 + f));
			e.syncVelocity = true;
		}
	}

	/**
	 * True when an entity can stand safely near {@code at}: there is a walkable floor within
	 * {@code maxDrop} blocks below and the landing spot is not in liquid.
	 */
	public static boolean safeGround(final ServerLevel level, final Vec3 at, final double maxDrop) {
		final BlockPos.MutableBlockPos p = BlockPos.containing(at.x, at.y + 0.5, at.z).mutable();
		// This checks floor(maxDrop) + 2 blocks: maxDrop 3 checks five blocks, starting at the
		// block containing at.y + 0.5. Fluid anywhere on the way down fails.
		for (int i = 0; i <= maxDrop + 1.0; i++) {
			final BlockState s = level.getBlockState(p);
			if (!s.getFluidState().isEmpty()) {
				return false; // fluid below the landing — do not jump in
			}
			if (!s.getCollisionShape(level, p).isEmpty()) {
				// found a solid floor; make sure there is room to stand on top of it
				return i > 0 || level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty();
			}
			p.move(0, -1, 0);
		}
		return false; // no floor within reach
	}

	/**
	 * The stagger burst: shards in the boss's core colour and white blasted outward from its
	 * chest, sparks, flares, rings, and a camera shake.
	 */
	public static void staggerBurst(final ServerLevel level, final MysticalBoss boss) {
		final Vfx.Palette p = boss.palette();
		final Vec3 mid = boss.position().add(0.0, boss.getBbHeight() * 0.6, 0.0);
		// shards flung radially outward
		Vfx.shards(level, mid, p.core(), 18, 0.55);
		Vfx.shards(level, mid, 0xFFFFFF, 8, 0.4);
		// sparks, flashes and rings, then a shake
		Vfx.sparks(level, mid, p.glow(), 24, 0.6, 0.24);
		Vfx.flare(level, mid, 0xFFFFFF, 2.2 + boss.getBbWidth() * 0.4, 5);
		Vfx.flare(level, mid, p.glow(), 3.6 + boss.getBbWidth() * 0.6, 10);
		Vfx.ring(level, boss.position(), p.glow(), 3.0 + boss.getBbWidth(), 14);
		Vfx.ring(level, boss.position(), 0xFFFFFF, 1.6 + boss.getBbWidth() * 0.5, 9);
		Vfx.shake(level, boss.position(), 20.0, 0.5, 8);
	}

	/**
	 * A warding stance taking hold: flares on the body, a ring on the ground, and an inward
	 * gather around the boss.
	 */
	public static void wardUp(final ServerLevel level, final MysticalBoss boss) {
		final Vfx.Palette p = boss.palette();
		final Vec3 mid = boss.position().add(0.0, boss.getBbHeight() * 0.5, 0.0);
		// flares on the body, a ring at the feet, then motes gathering in
		Vfx.flare(level, mid, p.core(), boss.getBbHeight() * 0.9, 8);
		Vfx.flare(level, mid, p.glow(), boss.getBbHeight() * 1.5, 14);
		Vfx.ring(level, boss.position(), p.glow(), 1.5 + boss.getBbWidth(), 16);
		Vfx.gather(level, mid, p, 2.5 + boss.getBbWidth(), 16);
	}

	/**
	 * The ward rupturing: an outward burst of shards, a brief white flare, a ring, and a screen
	 * flash.
	 */
	public static void wardShatter(final ServerLevel level, final MysticalBoss boss) {
		final Vfx.Palette p = boss.palette();
		final Vec3 mid = boss.position().add(0.0, boss.getBbHeight() * 0.5, 0.0);
		// shards in core and glow colours flung out from the body
		Vfx.shards(level, mid, p.core(), 26, 0.7);
		Vfx.shards(level, mid, p.glow(), 14, 0.5);
		Vfx.flare(level, mid, 0xFFFFFF, boss.getBbHeight() * 0.8, 5);
		Vfx.ring(level, boss.position(), p.core(), 2.5 + boss.getBbWidth(), 12);
		Vfx.screen(level, mid, 24.0, 0.4, 8, p.glow(), 0.2F);
	}

	/**
	 * Marks a target ahead of an attack: flares and sparks above its head and a warning ring
	 * at its feet, so the chosen victim is called out.
	 */
	public static void markTarget(final ServerLevel level, final MysticalBoss boss, final LivingEntity marked,
			final int ticks) {
		final Vfx.Palette p = boss.palette();
		final Vec3 head = marked.position().add(0.0, marked.getBbHeight() + 0.8, 0.0);
		// Flare lifetimes are capped so that a long mark does not keep them burning for its full
		// length.
		Vfx.flare(level, head, p.glow(), 1.4, Math.min(40, ticks));
		Vfx.flare(level, head, p.core(), 0.7, Math.min(30, ticks));
		Vfx.sparks(level, head, p.core(), 6, 0.15, 0.16);
		// warning ring on the ground so the dodge point is unmissable
		Vfx.warn(level, marked.position(), p, 1.4, Math.min(30, ticks));
	}

	/**
	 * A boss appearing at or moving to {@code at}: flares and sparks at body height, a ground
	 * puff of smoke, and a ring.
	 */
	public static void blink(final ServerLevel level, final MysticalBoss boss, final Vec3 at) {
		final Vfx.Palette p = boss.palette();
		final Vec3 mid = at.add(0.0, boss.getBbHeight() * 0.5, 0.0);
		Vfx.flare(level, mid, p.core(), 1.2 + boss.getBbHeight() * 0.4, 6);
		Vfx.flare(level, mid, p.glow(), 2.0 + boss.getBbHeight() * 0.7, 10);
		Vfx.sparks(level, mid, p.glow(), 14, 0.35, 0.2);
		Vfx.smoke(level, at, p.smoke(), 6, 0.6 + boss.getBbWidth() * 0.4, 1.2);
		Vfx.ring(level, at, p.glow(), 1.2 + boss.getBbWidth() * 0.6, 10);
	}

	/**
	 * The Enrage moment: a wide screen flash, a towering pillar, and a large explosion that
	 * signal the fight has gone critical.
	 */
	public static void enrage(final ServerLevel level, final MysticalBoss boss) {
		final Vfx.Palette p = boss.palette();
		// wide screen flash + tall pillar + a large explosion at body height
		Vfx.screen(level, boss.position(), 48.0, 0.9, 24, p.glow(), 0.4F);
		Vfx.pillar(level, boss.position(), p, boss.getBbHeight() * 3.0F, 1.6);
		Vfx.explosion(level, boss.position().add(0.0, boss.getBbHeight() * 0.5, 0.0), p, 2.0);
	}
}
