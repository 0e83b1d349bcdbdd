package com.talmemex.mysticalterrain.gear.arsenal;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.gear.Active;
import com.talmemex.mysticalterrain.gear.ArmorKit;
import com.talmemex.mysticalterrain.gear.Charge;
import com.talmemex.mysticalterrain.gear.GearKit;
import com.talmemex.mysticalterrain.gear.GearState;
import com.talmemex.mysticalterrain.gear.GearUse;
import com.talmemex.mysticalterrain.gear.MysticWeapon;
import com.talmemex.mysticalterrain.gear.WeaponKit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Hrimthane's arsenal — frost as <em>armor</em>, not just damage. The wyrm's rime clings to the
 * wounded and locks stacked foes in ice you can shatter for extra damage; its wyrmscale carries a
 * magical ward that breaks and re-forms.
 */
public final class HrimthaneArsenal extends Arsenal {

	public HrimthaneArsenal() {
		super("hrimthane", "wyrmscale_armor", Vfx.Palette.FROST);
		// The tick and stop hooks are static and must be registered once per process, however many
		// arsenal instances are built.
		if (!hooked) {
			hooked = true;
			ServerTickEvents.END_SERVER_TICK.register(HrimthaneArsenal::tick);
			// Clears the queues, shard lists, rime and shell tracking and the clock, so nothing
			// carries into the next server started in the same process.
			ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
		}
	}

	private static final Vfx.Palette FROST = Vfx.Palette.FROST;
	private static final int CORE = FROST.core();
	private static final int GLOW = FROST.glow();
	private static final Vfx.Debris SNOW = Vfx.Debris.SNOW;
	private static final Vec3 UP = new Vec3(0, 1, 0);
	private static final Vec3 DOWN = new Vec3(0, -1, 0);

	/** Rime ladder: 1-2 marks, 3-4 slow, 5 freezes solid. Wyrms cap at 3. */
	private static final int MAX_RIME = 5;
	private static final int RIME_LIFE = 120; // stacks lapse after 6 seconds without a new mark

	// Cooldown keys for the lance passive and the armor hooks.
	private static final String PIERCE = "hrimthane.pierce";
	private static final String CARAPACE_KEY = "hrimthane.carapace";
	private static final String RETORT = "hrimthane.retort";

	/** Rime state per entity, held weakly so dead entities drop out. */
	private static final Map<LivingEntity, Rime> RIME = new WeakHashMap<>();

	private static final List<Task> TASKS = new ArrayList<>();
	private static final List<Task> PENDING = new ArrayList<>();
	private static final List<Shard> SHARDS = new ArrayList<>();
	private static final List<Shard> NEW_SHARDS = new ArrayList<>();
	private static final Set<UUID> CARAPACE = new HashSet<>(); // shells armed and waiting to break
	private static boolean hooked;
	private static long clock;

	@Override
	protected void weapons() {
		weapon("rimebreaker_axe", 11.0F, -3.1F)
			.axe()
			.primary(Active.of(160, HrimthaneArsenal::glacierCrush).empowered(60, 1.3F))
			.alternate(Active.of(200, HrimthaneArsenal::tailReaper).empowered(40, 1.25F))
			.charge(Charge.of(3, 10).pose(ItemUseAnimation.TRIDENT).perLevel(0.35F)
				.onLevel(HrimthaneArsenal::crushLevel))
			.passive(HrimthaneArsenal::rimebite)
			.resonancePerHit(12);
		weapon("glacial_lance", 9.0F, -2.8F)
			.primary(Active.of(100, HrimthaneArsenal::hoarfrostLance).empowered(40))
			.alternate(Active.of(240, HrimthaneArsenal::frostBurrow).empowered(50))
			.charge(Charge.of(3, 8).pose(ItemUseAnimation.TRIDENT).perLevel(0.4F)
				.onLevel(HrimthaneArsenal::lanceLevel))
			.passive(HrimthaneArsenal::impalingFrost)
			.resonancePerHit(10);
		weapon("icicle_repeater", 3.0F, -2.4F)
			.primary(Active.of(80, HrimthaneArsenal::icicleBarrage).empowered(30, 1.0F))
			.alternate(Active.of(280, HrimthaneArsenal::frozenPrison).empowered(50))
			.charge(Charge.of(5, 8).pose(ItemUseAnimation.BOW)
				.cast(Active.of(320, HrimthaneArsenal::wintersCrown).empowered(60))
				.onLevel(HrimthaneArsenal::crownLevel))
			.passive(HrimthaneArsenal::quickReload)
			.resonancePerHit(8);
	}

	@Override
	protected void armor(ArmorKit set) {
		set.twoPiece(HrimthaneArsenal::rimeCarapace);
		set.fourPiece(HrimthaneArsenal::permafrost);
		// From two pieces on, freezing damage is ignored.
		set.allowDamage((level, p, source, amount, pieces) ->
			pieces < 2 || !source.is(DamageTypeTags.IS_FREEZING));
		set.onHurt(HrimthaneArsenal::wyrmscaleHurt);
		set.active(600, HrimthaneArsenal::absoluteZero);
	}

	// ═══ Rimebreaker Axe ══════════════════════════════════════════════════════════

	/**
	 * Glacier Crush — slam the axe down just ahead: foes in the blast take heavy melee damage and
	 * rime, brittle ones shatter, and a weaker outer wave ripples after it.
	 */
	static boolean glacierCrush(GearUse u) {
		var level = u.level();
		var p = u.player();
		int c = u.charge();
		float pw = u.power();
		// Example: charge 3 gives a 5-block blast, an outer ripple to 7.5 and 14 spikes.
		double r = 3.5 + 0.5 * c;
		// The blast is centred on the ground 2.2 blocks ahead, and every delayed wave reuses this
		// fixed point.
		Vec3 at = ground(level, p.position().add(GearKit.flatLook(p).scale(2.2)));
		Vfx.slashArc(level, p.position().add(0, 1.4, 0), p.getYRot(), 20, 90, 3.0, FROST, 150);
		List<LivingEntity> hits = foes(level, p, at, r);
		// Brittleness is judged once, before any hit of this swing lands.
		Set<LivingEntity> primed = primed(level, hits);
		for (LivingEntity e : hits) {
			if (primed.contains(e)) {
				shatter(level, p, e, pw);
			}
			deal(level, p, e, 16 * pw, true);
			rime(level, p, e, 2 + c);
			GearKit.knockAway(e, at, 0.4, 0.55);
			u.resonate(3);
		}
		Vfx.heavyImpact(level, at, FROST, 1.0 + 0.25 * c);
		Vfx.groundCrack(level, at, r, FROST);
		Vfx.shockwave(level, at, FROST, r);
		spikeRing(level, at, r, 8 + 2 * c, 1.6 + 0.3 * c, 0.35, true);
		Vfx.debris(level, at.add(0, 1.0, 0), SNOW, CORE, 12 + 4 * c, 0.5);
		GearKit.kick(level, p, 0.35 + 0.10 * c);
		Vfx.telegraphCircle(level, at, r + 2.5, 6, FROST);
		// Outer ripple: a lighter wave hitting the rim of the blast a moment later.
		later(level, p, 6, () -> {
			for (LivingEntity e : foes(level, p, at, r + 2.5)) {
				// The ripple band starts half a block inside the main blast, so foes at its rim
				// take both waves.
				if (flatDist(e, at) >= r - 0.5) {
					deal(level, p, e, 8 * pw, false);
					rime(level, p, e, 1);
				}
			}
			Vfx.shockwave(level, at, FROST, r + 2.5);
			spikeRing(level, at, r + 2.0, 10, 1.2, 0.3, false);
		});
		if (u.empowered()) {
			// Empowered: a telegraphed wide ring that lifts everyone outside the first blast.
			Vfx.telegraphCircle(level, at, 7.0, 12, FROST);
			later(level, p, 12, () -> {
				for (LivingEntity e : foes(level, p, at, 7.0)) {
					// Only foes outside the main blast are lifted. The band runs from r to 7
					// blocks and is empty once r reaches 7.
					if (flatDist(e, at) >= r) {
						deal(level, p, e, 12 * pw, false);
						rime(level, p, e, 1);
						e.push(0, 0.6, 0);
						e.syncVelocity = true;
					}
				}
				Vfx.nova(level, at, FROST, 7.0);
				Vfx.groundCrack(level, at, 7.0, FROST);
				spikeRing(level, at, 6.5, 14, 2.8, 0.5, false);
				GearKit.kick(level, p, 0.3);
			});
		}
		return true;
	}

	/** Charge tell: the ring tightens and the edge flares brighter with every level. */
	static void crushLevel(ServerLevel level, Player p, WeaponKit w, int lvl, boolean max) {
		Vec3 tip = GearKit.tip(p);
		Vfx.ring(level, p.position().add(0, 0.05, 0), GLOW, 3.2 - 0.6 * lvl, 8);
		Vfx.flare(level, tip, max ? CORE : GLOW, 0.9 + 0.4 * lvl, 6);
		Vfx.shards(level, tip, CORE, 2 + 2 * lvl, 0.2);
		Vfx.debris(level, p.position().add(0, 2.4, 0), SNOW, CORE, 3 + 2 * lvl, 0.08);
		if (max) {
			Vfx.runeCircle(level, ground(level, p.position()), 1.6, FROST, 30, 0.05F, Vfx.Rune.GLYPH);
			Vfx.gather(level, tip, FROST, 1.4, 10);
			Vfx.glint(level, tip, CORE, 1.2);
		}
	}

	/**
	 * Tail Reaper — spin the wyrm's bladed tail in two mirrored arcs, striking everyone around you.
	 * Hitting anything grants brief resistance. Empowered: nearby foes are pulled in, then a second,
	 * wider spin follows.
	 */
	static boolean tailReaper(GearUse u) {
		var level = u.level();
		var p = u.player();
		float pw = u.power();
		float yaw = p.getYRot();
		Vec3 origin = p.position().add(0, 1.0, 0);
		// The tail's rake: one wide sweep, then the mirrored arc swings back the other way.
		Vfx.slashArc(level, origin, yaw, 0, 0, 4.5, FROST, 340);
		Vfx.slashArc(level, origin.add(0, -0.3, 0), yaw + 180, 0, 12, 3.2, FROST, -340);
		Vfx.ring(level, p.position().add(0, 0.05, 0), GLOW, 4.5, 10);
		Vfx.debris(level, origin, SNOW, CORE, 16, 0.5);
		Vec3 f = GearKit.flatLook(p);
		for (int k = 0; k < 4; k++) {
			Vec3 dir = f.yRot(k * (Mth.HALF_PI));
			Vfx.streaks(level, origin.add(dir.scale(2.5)), dir.yRot(-Mth.HALF_PI), FROST, 4);
		}
		int n = reap(level, p, u, 4.5, pw);
		if (n > 0) {
			// Resistance for the spinner, stronger when three or more foes were hit.
			p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, n >= 3 ? 1 : 0, false, false, true));
			Vfx.shieldBubble(level, p.position().add(0, 1.0, 0), 1.3, FROST, 20);
			Vfx.auraRing(level, p.position(), FROST, 1.2);
		}
		if (u.empowered()) {
			// Pull nearby foes in toward the spinner...
			later(level, p, 6, () -> {
				for (LivingEntity e : foes(level, p, p.position(), 7.0)) {
					// Direction is recomputed from the player's position when the pull fires. A
					// foe standing on the player is skipped, so a zero vector is never normalised.
					Vec3 to = p.position().subtract(e.position()).horizontal();
					if (to.lengthSqr() > 1.0E-4) {
						to = to.normalize();
						e.push(to.x * 0.7, 0.15, to.z * 0.7);
						e.syncVelocity = true;
					}
				}
				Vfx.vortex(level, p.position(), 3.0, 2.5, FROST, 10);
			});
			// ...then spin again, wider.
			later(level, p, 10, () -> {
				Vec3 o = p.position().add(0, 1.0, 0);
				Vfx.slashArc(level, o, p.getYRot(), 0, 8, 5.5, FROST, -360);
				Vfx.ring(level, p.position().add(0, 0.05, 0), GLOW, 5.5, 10);
				Vfx.debris(level, o, SNOW, CORE, 14, 0.55);
				reap(level, p, u, 5.5, pw);
				GearKit.kick(level, p, 0.3);
			});
		}
		return true;
	}

	private static int reap(ServerLevel level, Player p, GearUse u, double reach, float pw) {
		// The tail sweeps at body height: enemies far below or above stay untouched.
		double y = p.getY();
		List<LivingEntity> hits = foes(level, p, p.position().add(0, 1.0, 0), reach).stream()
			.filter(ex -> ex.getBoundingBox().minY - y < 2.5 && y - ex.getBoundingBox().maxY < 2.5)
			.toList();
		// Brittleness is judged once, before any hit of this sweep lands.
		Set<LivingEntity> primed = primed(level, hits);
		for (LivingEntity e : hits) {
			if (primed.contains(e)) {
				shatter(level, p, e, pw);
			}
			deal(level, p, e, 14 * pw, true);
			rime(level, p, e, 1);
			GearKit.knockAway(e, p.position(), 0.9, 0.25);
			GearKit.hitSpark(level, e, FROST);
			Vfx.shards(level, center(e), CORE, 6, 0.4);
			u.resonate(2);
		}
		return hits.size();
	}

	/**
	 * Rimebite — every blow adds a rime mark. Striking a brittle foe shatters it first; the proc
	 * sound plays only when nothing shattered.
	 */
	static void rimebite(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
		var p = a instanceof Player pl ? pl : null;
		// Shatter runs before the mark because it ends the freeze. rime() would reject a mark on a
		// still-frozen target.
		boolean broke = p != null && shatter(level, p, t, 1.0F);
		rime(level, p, t, 1, 5);
		GearKit.hitSpark(level, t, FROST);
		Vfx.shards(level, center(t), CORE, 3, 0.25);
		if (!broke) {
			GearKit.procSound(level, t, "rimebreaker_axe");
		}
	}

	// ═══ Glacial Lance ══════════════════════════════════════════════════════════

	/**
	 * Hoarfrost Lance — a line of frost where you point: charge deepens length, width and rime all
	 * at once, and the beam ends in a burst. Empowered lances fork two short beams either side of
	 * the first foe struck; a fully charged lance raises spikes along the ground.
	 */
	static boolean hoarfrostLance(GearUse u) {
		var level = u.level();
		var p = u.player();
		int c = u.charge();
		float pw = u.power();
		// Example: charge 2 gives a 30-block line 1.5 wide.
		double range = 18 + 6 * c;
		double width = 0.9 + 0.3 * c;
		Vec3 eye = GearKit.eye(p);
		Vec3 look = p.getLookAngle();
		Vec3 end = clipTo(level, p, eye, look, range);
		double len = end.distanceTo(eye);
		Vec3 tip = GearKit.tip(p);
		Vfx.beam(level, tip, end, FROST, 0.45 + 0.10 * c, 6);
		Vfx.streaks(level, tip, look, FROST, 10);
		GearKit.muzzle(level, p, FROST, 1.2);
		// Frost fanning down the line, and the burst where the beam broke.
		int dots = Math.min(18, (int) (len / 2.0));
		for (int i = 1; i <= dots; i++) {
			Vfx.shards(level, eye.add(look.scale(2.0 * i)), CORE, 1, 0.12);
		}
		Vfx.explosion(level, end, FROST, 1.2 + 0.3 * c);
		Vfx.glint(level, end, CORE, 1.2);
		List<LivingEntity> hits = new ArrayList<>(GearKit.alongLine(level, p, eye, look, len, width));
		// Nearest first, so hits.get(0) below is the first foe the beam reaches.
		hits.sort(java.util.Comparator.comparingDouble(ex -> ex.distanceToSqr(eye)));
		// Brittleness is judged once, before the beam damages anyone.
		Set<LivingEntity> primed = primed(level, hits);
		for (LivingEntity e : hits) {
			if (primed.contains(e)) {
				shatter(level, p, e, pw);
			}
			deal(level, p, e, 14 * pw, false);
			rime(level, p, e, 1 + c);
			Vfx.impact(level, center(e), FROST, 0.5);
			u.resonate(3);
			// Checked after the damage, so foes it killed are not pushed or slowed.
			if (e.isAlive() && !e.onGround()) {
				// Airborne foes are driven down and slowed.
				Vec3 v = e.getDeltaMovement();
				e.setDeltaMovement(v.x * 0.3, -1.2, v.z * 0.3);
				e.syncVelocity = true;
				e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2), p);
				Vfx.streaks(level, center(e), DOWN, FROST, 6);
			}
		}
		if (u.empowered() && !hits.isEmpty()) {
			// Two wing beams fork 15° either side from the first foe struck, short and thin.
			LivingEntity first = hits.get(0);
			Vec3 from = center(first);
			// Seeded with the beam's hits, so the wings strike only foes the main beam missed,
			// each once across both wings.
			Set<LivingEntity> done = new HashSet<>(hits);
			for (int side = -1; side <= 1; side += 2) {
				Vec3 dir = Vec3.directionFromRotation(p.getXRot(), p.getYRot() + side * 15);
				Vec3 to = clipTo(level, p, from, dir, 12.0);
				for (LivingEntity e : GearKit.alongLine(level, p, from, dir, to.distanceTo(from), 0.9)) {
					if (done.add(e)) {
						deal(level, p, e, 10 * pw, false);
						rime(level, p, e, 1);
						Vfx.impact(level, center(e), FROST, 0.4);
					}
				}
				Vfx.beam(level, from, to, FROST, 0.35, 5);
				Vfx.glint(level, to, CORE, 1.0);
			}
		}
		if (u.fullyCharged()) {
			// Full charge: spikes erupt along the ground under the line shortly after.
			rimeSpikes(level, p, len, pw);
		}
		return true;
	}

	/** The line hardens underfoot in waves of spikes, each lifting what stands on it once. */
	private static void rimeSpikes(ServerLevel level, Player p, double len, float pw) {
		// Start and direction are captured at cast time, so the spikes follow the original line
		// even if the player moves.
		Vec3 feet = p.position();
		Vec3 flat = GearKit.flatLook(p);
		double reach = Math.min(len, 24.0);
		Vfx.telegraphLine(level, ground(level, feet), flat, reach, 1.4, 5, FROST);
		// Shared by every wave, so a foe is lifted and hurt only once per lance.
		Set<LivingEntity> struck = new HashSet<>();
		int i = 0;
		// Spikes come every 1.5 blocks up to 24, at most 16 in all. The delay of 5 + idx / 3 fires
		// them three per tick: spikes 0 to 2 at tick 5, 3 to 5 at tick 6.
		for (double d = 1.5; d <= reach; d += 1.5) {
			double dist = d;
			int idx = i++;
			later(level, p, 5 + idx / 3, () -> {
				Vec3 g = ground(level, feet.add(flat.scale(dist)));
				Vfx.pillar(level, g, FROST, 2.2, 0.4);
				if (idx % 2 == 1) {
					Vfx.groundCrack(level, g, 1.2, FROST);
				}
				for (LivingEntity e : foes(level, p, g, 1.5)) {
					if (struck.add(e)) {
						deal(level, p, e, 8 * pw, false);
						e.push(0, 0.7, 0);
						e.syncVelocity = true;
						rime(level, p, e, 1);
					}
				}
			});
		}
	}

	/** Charge tell: the aim line lengthens and the tip flares brighter with every level. */
	static void lanceLevel(ServerLevel level, Player p, WeaponKit w, int lvl, boolean max) {
		Vec3 tip = GearKit.tip(p);
		Vfx.telegraphLine(level, ground(level, p.position()), GearKit.flatLook(p), 18 + 6 * lvl, 0.9, 8, FROST);
		Vfx.streaks(level, tip, p.getLookAngle(), FROST, 3 + 2 * lvl);
		Vfx.flare(level, tip, max ? CORE : GLOW, 0.8 + 0.35 * lvl, 6);
		if (max) {
			Vfx.glint(level, tip, CORE, 1.4);
			Vfx.gather(level, tip, FROST, 1.2, 10);
		}
	}

	/**
	 * Frost Burrow — dash along the ground and erupt when you reach a foe, hit a wall or run out of
	 * steps. The empowered version raises a spike on every second step.
	 */
	static boolean frostBurrow(GearUse u) {
		var level = u.level();
		var p = u.player();
		Vec3 start = p.position();
		Vec3 g = floor(level, start, 0.6, 3);
		// Only burrow when there is ground close below; otherwise the ability fails.
		if (g == null || start.y - g.y > 3.0) {
			return false;
		}
		float pw = u.power();
		boolean emp = u.empowered();
		Vec3 dir = GearKit.flatLook(p);
		Vfx.heavyImpact(level, g, FROST, 0.6);
		Vfx.groundCrack(level, g, 1.8, FROST);
		Vfx.debris(level, start.add(0, 0.5, 0), SNOW, CORE, 16, 0.5);
		Vfx.telegraphLine(level, g, dir, 15.0, 1.4, 10, FROST);
		// The 14 ticks cover the longest burrow, which erupts on its eleventh step at tick 11.
		p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 14, 4, true, false)); // near-immune while burrowing
		Set<LivingEntity> spiked = new HashSet<>();
		later(level, p, 1, () -> burrow(level, p, u, dir, pw, emp, 1, start, spiked));
		return true;
	}

	private static void burrow(ServerLevel level, Player p, GearUse u, Vec3 dir, float pw, boolean emp, int k,
							   Vec3 last, Set<LivingEntity> spiked) {
		Vec3 feet = p.position();
		// Collision is ignored on the first step because the flag still reflects movement from
		// before the dash. From step four on, less than 0.2 blocks moved since the last step
		// counts as stuck.
		boolean blocked = (k > 1 && p.horizontalCollision) || (k > 3 && feet.subtract(last).horizontalDistance() < 0.2);
		// The burrow ends after ten steps at most, on a wall or stall, or when a foe is within 1.6
		// of the body.
		if (k > 10 || blocked || !foes(level, p, feet.add(0, 0.9, 0), 1.6).isEmpty()) {
			erupt(level, p, u, pw, emp);
			return;
		}
		Vec3 v = p.getDeltaMovement();
		// Vertical speed is clamped to zero or below, so the dash never lifts the player but still
		// lets them drop.
		p.setDeltaMovement(dir.x * 1.5, Math.min(0, v.y), dir.z * 1.5);
		p.syncVelocity = true;
		Vfx.smoke(level, feet.add(0, 0.3, 0), FROST.smoke(), 3, 0.4, 1.2);
		Vfx.trail(level, feet.add(0, 0.4, 0), FROST, 0.5);
		if (k % 3 == 1) {
			Vfx.groundCrack(level, ground(level, feet), 1.1, FROST);
			Vfx.shards(level, feet.add(0, 0.3, 0), CORE, 4, 0.35);
		}
		// Spikes rise on even steps. The spiked set is shared across the whole burrow, so each foe
		// is lifted once.
		if (emp && k % 2 == 0) {
			// Spikes erupt a few ticks behind the traveller.
			later(level, p, 4, () -> {
				// feet is this step's position, captured before the delay, so the spike rises
				// where the player was.
				Vec3 at = ground(level, feet);
				Vfx.pillar(level, at, FROST, 1.8, 0.3);
				for (LivingEntity e : foes(level, p, at, 1.5)) {
					if (spiked.add(e)) {
						deal(level, p, e, 8 * pw, false);
						e.push(0, 0.6, 0);
						e.syncVelocity = true;
						rime(level, p, e, 1);
					}
				}
			});
		}
		later(level, p, 1, () -> burrow(level, p, u, dir, pw, emp, k + 1, feet, spiked));
	}

	private static void erupt(ServerLevel level, Player p, GearUse u, float pw, boolean emp) {
		Vec3 at = p.position();
		Vec3 g = ground(level, at);
		double r = emp ? 5.0 : 3.5;
		List<LivingEntity> hits = foes(level, p, g, r);
		Set<LivingEntity> primed = primed(level, hits);
		for (LivingEntity e : hits) {
			if (primed.contains(e)) {
				shatter(level, p, e, pw);
			}
			deal(level, p, e, 18 * pw, true);
			rime(level, p, e, 2);
			e.push(0, 0.9, 0);
			e.syncVelocity = true;
			u.resonate(4);
		}
		// Lift off the rift — a frost hop at the end of the glide.
		Vec3 v = p.getDeltaMovement();
		p.setDeltaMovement(v.x * 0.3, 0.85, v.z * 0.3);
		p.syncVelocity = true;
		p.resetFallDistance();
		p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 30, 0, true, false));
		Vfx.pillar(level, g, FROST, 6.0, 1.2);
		Vfx.heavyImpact(level, g, FROST, 1.2);
		Vfx.nova(level, at.add(0, 0.5, 0), FROST, r);
		Vfx.shards(level, at.add(0, 1.0, 0), CORE, 24, 0.8);
		spikeRing(level, g, r * 0.7, 6, 2.2, 0.35, false);
		Vfx.debris(level, at.add(0, 1.0, 0), SNOW, CORE, 20, 0.6);
		GearKit.kick(level, p, 0.4);
		sfx(level, at, "weapon.glacial_lance.erupt", 1.6F, 1.0F);
	}

	/** Impaling Frost — every hit adds rime; hitting a foe that already had three stacks pierces through to those behind it. */
	static void impalingFrost(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
		var p = a instanceof Player pl ? pl : null;
		// Counted before this hit's mark, so the hit that brings a foe to three does not pierce. A
		// hit that freezes a foe from four stacks still does.
		int before = stacks(level, t);
		rime(level, p, t, 1, 5);
		GearKit.hitSpark(level, t, FROST);
		// A non-player wielder still leaves the mark but never pierces.
		if (p == null || before < 3 || !GearState.of(p).ready(PIERCE)) {
			return;
		}
		GearState.of(p).cooldown(PIERCE, 10);
		Vec3 c = center(t);
		Vec3 dir = GearKit.flatLook(p);
		// Example: a foe 0.6 wide gives 4.3 blocks from its centre, four blocks past its far side.
		double reach = 4.0F + t.getBbWidth() / 2.0F;
		Vec3 end = c.add(dir.scale(reach));
		for (LivingEntity e : GearKit.alongLine(level, p, c, dir, reach, 0.8)) {
			if (e != t) {
				deal(level, p, e, 6.0F, false);
				rime(level, p, e, 1);
			}
		}
		Vfx.beam(level, c, end, FROST, 0.3, 4);
		Vfx.streaks(level, c, dir, FROST, 8);
		Vfx.shards(level, end, CORE, 6, 0.3);
		GearKit.procSound(level, t, "glacial_lance");
	}

	// ═══ Icicle Repeater ══════════════════════════════════════════════════════════

	/**
	 * Icicle Barrage — three volleys of two icicles fired along your aim; the empowered barrage
	 * fires five volleys and each icicle pierces one extra foe.
	 */
	static boolean icicleBarrage(GearUse u) {
		var level = u.level();
		var p = u.player();
		float pw = u.power();
		int rounds = u.empowered() ? 5 : 3;
		int pierce = u.empowered() ? 1 : 0;
		volley(level, p, pw, pierce, 0);
		for (int k = 1; k < rounds; k++) {
			int round = k;
			// Rounds are 3 ticks apart: ticks 0, 3 and 6, plus 9 and 12 when empowered.
			later(level, p, 3 * k, () -> volley(level, p, pw, pierce, round));
		}
		return true;
	}

	private static void volley(ServerLevel level, Player p, float pw, int pierce, int round) {
		// Shared by both shards of the round, so a foe hit by both takes damage twice but only one
		// mark.
		Set<LivingEntity> rimed = new HashSet<>(); // one mark per target per round — two shards don't double-stack
		// A one-element array, so the lambda can flip a flag it captured.
		boolean[] sounded = {false};
		RandomSource rnd = level.getRandom();
		Vec3 tip = GearKit.tip(p);
		for (int side = -1; side <= 1; side += 2) {
			// Each shard flies 3° off the aim to its side, with up to ±1° of yaw and ±0.6° of
			// pitch scatter. At 2.4 blocks per tick for 14 ticks it reaches about 33.6 blocks.
			float yaw = p.getYRot() + side * 3 + (rnd.nextFloat() - 0.5F) * 2.0F;
			float pitch = p.getXRot() + (rnd.nextFloat() - 0.5F) * 1.2F;
			Shard s = shard(level, p, tip, Vec3.directionFromRotation(pitch, yaw).scale(2.4), 14, 0.6);
			s.pierce = pierce;
			s.onHit = (sh, e, at) -> {
				deal(level, p, e, 5 * pw, false);
				if (rimed.add(e)) {
					rime(level, p, e, 1);
				}
				Vfx.impact(level, at, FROST, 0.35);
				Vfx.shards(level, at, CORE, 4, 0.3);
				GearState.of(p).addResonance("icicle_repeater", 2.0F);
				if (!sounded[0]) {
					sounded[0] = true;
					// One impact sound per round, however many shards hit.
					sfx(level, at, "bolt.ice.impact", 0.6F, 1.2F);
				}
			};
			s.onEnd = (sh, e, at) -> {
				if (sh.blocked) { // shards meeting a wall chip it
					Vfx.shards(level, at, CORE, 5, 0.25);
					Vfx.glint(level, at, CORE, 0.6);
				}
			};
		}
		GearKit.muzzle(level, p, FROST, 0.8);
		Vfx.streaks(level, tip, p.getLookAngle(), FROST, 4);
		// Launch sound for every round after the first.
		if (round > 0) {
			sfx(level, p.position(), "bolt.ice.launch", 0.6F, 1.35F);
		}
	}

	/** Frozen Prison — one heavy comet that bursts on impact: the struck foe freezes solid, others in the ring take rime. */
	static boolean frozenPrison(GearUse u) {
		var level = u.level();
		var p = u.player();
		float pw = u.power();
		boolean emp = u.empowered();
		Shard s = shard(level, p, GearKit.tip(p), p.getLookAngle().scale(1.0), 28, 1.0);
		s.comet = true;
		s.target = GearKit.lookTarget(level, p, 28);
		// Only curve when something is actually targeted; otherwise the comet flies straight.
		s.homing = s.target != null ? 0.08 : 0;
		s.fx = sh -> {
			if (sh.age % 3 == 0) {
				Vfx.flare(level, sh.pos, GLOW, 1.3, 4);
				Vfx.sparks(level, sh.pos, CORE, 2, 0.1, 0.12);
			}
		};
		s.onHit = (sh, e, at) -> prison(level, p, e, at, pw, emp);
		// The burst also fires on a wall or at the end of the 28-tick flight, with no struck foe
		// in those cases.
		s.onEnd = (sh, e, at) -> prison(level, p, null, at, pw, emp);
		GearKit.muzzle(level, p, FROST, 1.1);
		return true;
	}

	private static void prison(ServerLevel level, Player p, @Nullable LivingEntity struck, Vec3 at, float pw, boolean emp) {
		if (struck != null) {
			// Freezing comes first. The struck foe is still inside the ring below, so it takes the
			// damage but not the three marks, and a struck wyrm gets three stacks from freeze
			// instead.
			freeze(level, p, struck);
		}
		for (LivingEntity e : foes(level, p, at, 3.5)) {
			deal(level, p, e, 8 * pw, false);
			if (e != struck) {
				rime(level, p, e, 3); // three marks for everyone else in the ring
			}
			GearState.of(p).addResonance("icicle_repeater", 4.0F);
		}
		Vec3 g = ground(level, at);
		Vfx.nova(level, at, FROST, 3.5);
		Vfx.shards(level, at, CORE, 20, 0.7);
		Vfx.groundCrack(level, g, 3.5, FROST);
		Vfx.debris(level, at, SNOW, CORE, 14, 0.4);
		sfx(level, at, "bolt.ice.impact", 1.2F, 0.8F);
		if (emp) {
			// A lingering ward at the impact for 4 seconds: it keeps riming and slowing whoever
			// stands in it.
			Vfx.ward(level, g, 3.5, FROST, 80);
			// Pulses at 20, 40, 60 and 80 ticks, matching the 80-tick ward drawn above.
			repeat(level, p, 20, 20, 4, i -> {
				for (LivingEntity ex : foes(level, p, g, 3.5)) {
					rime(level, p, ex, 1);
					ex.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2), p);
				}
				Vfx.ring(level, g.add(0, 0.05, 0), GLOW, 3.5, 12);
				Vfx.debris(level, g.add(0, 2.0, 0), SNOW, CORE, 6, 0.1);
			});
		}
	}

	/**
	 * Winter's Crown — a frost ring over your head holds one spear per charge level; on release
	 * they launch one after another and home in on foes within 10 blocks of the aimed point, the
	 * aimed foe first. Empowered: two extra spears that also raise a spike where they land.
	 */
	static boolean wintersCrown(GearUse u) {
		var level = u.level();
		var p = u.player();
		// Prefer the foe on the crosshair, then the one closest to the aim; else the aimed point.
		LivingEntity main = GearKit.lookTarget(level, p, 40);
		if (main == null) {
			main = nearAim(level, p, 32, 0.8);
		}
		Vec3 centre = main != null ? main.position() : GearKit.lookPoint(level, p, 40);
		List<LivingEntity> pool = new ArrayList<>(GearKit.enemies(level, p, centre, 10));
		if (main != null && !pool.contains(main)) {
			pool.add(main); // the aimed foe always belongs to the pool
		}
		// With no foe anywhere, the cast fails and returns false.
		if (pool.isEmpty()) {
			return false;
		}
		// Sorted by distance to the aim point before the aimed foe is moved to the front.
		pool.sort(java.util.Comparator.comparingDouble(e -> e.position().distanceToSqr(centre)));
		if (main != null) {
			pool.remove(main);
			pool.add(0, main); // the aimed foe gets the first spear
		}
		float pw = u.power();
		boolean emp = u.empowered();
		// Example: charge 3, empowered, gives 5 spears. With two foes in the pool they go to foes
		// 0, 1, 0, 1, 0.
		int n = u.charge() + (emp ? 2 : 0);
		Vec3 crown = crownCentre(p);
		Vfx.flare(level, crown, CORE, 2.5, 8);
		Vfx.ring(level, crown, GLOW, 2.0, 10);
		Vfx.streaks(level, crown, UP, FROST, 8);
		GearKit.kick(level, p, 0.2);
		// Spear 0 is loosed at once; the rest follow every two ticks.
		spear(level, p, 0, pool.get(0), pool, pw, emp);
		for (int k = 1; k < n; k++) {
			int slot = k;
			LivingEntity target = pool.get(k % pool.size());
			// The tell draws slot k on ticks 2 through 2(k-1), and the spear launches from that
			// same slot at tick 2k.
			repeat(level, p, 2, 2, k - 1, i -> { // the waiting spear stays visible until it flies
				Vec3 pos = crownSlot(level, p, slot);
				Vfx.glint(level, pos, CORE, 0.35);
				Vfx.beam(level, pos.add(0, 0.45, 0), pos.add(0, -0.45, 0), FROST, 0.12);
			});
			later(level, p, 2 * k, () -> spear(level, p, slot, target, pool, pw, emp));
		}
		return true;
	}

	/** One crown spear — rises for a few ticks, then homes onto its target, retargeting within the pool if it dies. */
	private static void spear(ServerLevel level, Player p, int slot, LivingEntity target, List<LivingEntity> pool, float pw, boolean emp) {
		Vec3 from = crownSlot(level, p, slot);
		Vec3 out = from.subtract(crownCentre(p)).horizontal();
		out = out.lengthSqr() > 1.0E-4 ? out.normalize() : GearKit.flatLook(p);
		// The spear launches outward from the crown and mostly upward. Its speed is then set to
		// 1.2 and climbs by 0.2 a tick up to 2.2 while homing.
		Shard s = shard(level, p, from, out.scale(0.2).add(0, 0.9, 0), 40, 0.8);
		s.comet = true;
		s.target = target;
		s.pool = pool;
		s.homing = 0.30; // steers harder than the prison comet
		s.homingDelay = 3;
		s.speed = 1.2;
		s.maxSpeed = 2.2;
		s.accel = 0.2;
		s.onHit = (sh, e, at) -> spearHit(level, p, e, at, pw, emp);
		s.onEnd = (sh, e, at) -> {
			// A spear stopped by a wall right next to its target still counts as hitting it.
			LivingEntity t = sh.target;
			boolean near = sh.blocked && t != null && t.isAlive()
				&& boxDist(t.getBoundingBox(), at) < 1.5;
			spearHit(level, p, near ? t : null, at, pw, emp);
		};
		Vfx.flare(level, from, CORE, 1.0, 5);
		Vfx.shards(level, from, CORE, 3, 0.2);
		sfx(level, from, "bolt.ice.launch", 0.7F, 1.1F + 0.05F * slot);
	}

	private static void spearHit(ServerLevel level, Player p, @Nullable LivingEntity main, Vec3 at, float pw, boolean emp) {
		if (main != null) {
			// Brittleness is judged at impact rather than primed, since each spear strikes a
			// single foe.
			if (brittle(level, main)) {
				shatter(level, p, main, pw);
			}
			deal(level, p, main, 12 * pw, false);
			rime(level, p, main, 2);
		}
		for (LivingEntity e : foes(level, p, at, 1.5)) {
			if (e != main) {
				deal(level, p, e, 6 * pw, false);
			}
		}
		Vfx.impact(level, at, FROST, 0.7);
		Vfx.shards(level, at, CORE, 12, 0.5);
		Vfx.glint(level, at, CORE, 1.0);
		sfx(level, at, "bolt.ice.impact", 1.0F, 1.1F);
		if (emp) {
			// Empowered: an ice spike at the impact lifts and hurts whoever stands on it.
			Vec3 g = ground(level, at);
			Vfx.pillar(level, g, FROST, 2.5, 0.35);
			for (LivingEntity e : foes(level, p, g, 1.5)) {
				e.push(0, 0.6, 0);
				e.syncVelocity = true;
				deal(level, p, e, 6 * pw, false);
			}
		}
	}

	/** The crown gains a spear each charge level; at max level a rune circle forms underfoot. */
	static void crownLevel(ServerLevel level, Player p, WeaponKit w, int lvl, boolean max) {
		// Level 1 lights slot 0, so the lit slots match the spears the crown will hold.
		Vec3 pos = crownSlot(level, p, lvl - 1);
		Vfx.flare(level, pos, CORE, 1.0, 6);
		Vfx.shards(level, pos, CORE, 4, 0.15);
		Vfx.ring(level, p.position().add(0, 0.05, 0), GLOW, 0.8 + 0.4 * lvl, 8);
		if (max) {
			Vfx.runeCircle(level, ground(level, p.position()), 2.2, FROST, 40, 0.06F, Vfx.Rune.GLYPH);
			Vfx.glint(level, crownCentre(p), CORE, 1.2);
		}
	}

	/** Quick Reload — every hit takes a second off the barrage cooldown. */
	static void quickReload(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
		var p = a instanceof Player pl ? pl : null;
		rime(level, p, t, 1, 5);
		GearKit.hitSpark(level, t, FROST);
		if (p != null) {
			var state = GearState.of(p);
			int left = state.remaining("icicle_repeater.primary");
			if (left > 0) {
				// Each hit takes 20 ticks off a running barrage cooldown but always leaves at
				// least one; 15 left becomes 1. An idle cooldown is left alone.
				state.cooldown("icicle_repeater.primary", Math.max(1, left - 20));
				GearKit.procSound(level, t, "icicle_repeater");
				Vfx.glint(level, GearKit.tip(p), CORE, 0.8);
			}
		}
	}

	/** The visible foe closest to the aim direction, within range and above {@code minDot}. */
	private static @Nullable LivingEntity nearAim(ServerLevel level, Player p, double range, double minDot) {
		Vec3 eye = GearKit.eye(p);
		Vec3 look = p.getLookAngle();
		LivingEntity best = null;
		double bestDot = minDot;
		// The search centres on the middle of the range with three quarters of it as radius, which
		// covers the whole ray; range 32 centres 16 ahead with radius 24.
		for (LivingEntity e : GearKit.enemies(level, p, eye.add(look.scale(range / 2)), range * 0.75)) {
			// Judge the point of the hitbox nearest to the aim ray, not the box centre, so tall or
			// wide foes count by the part you are looking at.
			AABB box = e.getBoundingBox();
			Vec3 ray = eye.add(look.scale(Mth.clamp(box.getCenter().subtract(eye).dot(look), 0.0, range)));
			Vec3 to = new Vec3(Mth.clamp(ray.x, box.minX, box.maxX),
				Mth.clamp(ray.y, box.minY, box.maxY),
				Mth.clamp(ray.z, box.minZ, box.maxZ)).subtract(eye);
			double d = to.length();
			// A point inside the box counts as dead on. A minDot of 0.8 allows about 37° off the
			// aim.
			double dot = d < 1.0E-3 ? 1 : to.dot(look) / d;
			// bestDot starts at minDot, so only foes within the cone and in sight qualify, and the
			// one straightest along the aim wins.
			if (d <= range && dot > bestDot && p.hasLineOfSight(e)) {
				best = e;
				bestDot = dot;
			}
		}
		return best;
	}

	private static Vec3 crownCentre(Player p) {
		return p.position().add(0, p.getBbHeight() + 0.9, 0);
	}

	/** Slots around the crown, turning slowly with game time; slots from 5 on sit between the first five. */
	private static Vec3 crownSlot(ServerLevel level, Player p, int k) {
		// Integer halving of the game time steps the angle 12° every two ticks, a full turn every
		// 60 ticks. Slots 0 to 4 sit 72° apart, and slots 5 to 9 are offset 36° into the gaps,
		// e.g. slot 5 at 36° and slot 7 at 180°.
		double deg = (level.getGameTime() / 2) * 12 + (k < 5 ? k * 72 : (k - 5) * 72 + 36);
		double a = Math.toRadians(deg);
		return crownCentre(p).add(Math.cos(a) * 0.9, 0, Math.sin(a) * 0.9);
	}

	// ═══ Wyrmscale Armor ══════════════════════════════════════════════════════════

	/**
	 * Rime Carapace: freeze immunity, frost-walking, and an absorption shell that re-forms on its
	 * own after a cooldown.
	 */
	private static void rimeCarapace(ServerLevel level, Player p, int pieces) {
		// Reset every tick the set is worn, so no freezing source builds up on the wearer.
		p.setTicksFrozen(0); // the wearer never freezes
		if (p.onGround()) {
			frostWalk(level, p);
		}
		// Checked once a second. Any absorption already on the wearer, from whatever source, keeps
		// the shell from arming.
		if (level.getGameTime() % 20 == 0
			&& GearState.of(p).ready(CARAPACE_KEY) && !p.hasEffect(MobEffects.ABSORPTION)) {
			// Arm the shell: a long absorption effect, tracked so its break can be detected.
			p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 0, true, false, true));
			CARAPACE.add(p.getUUID());
			Vfx.shieldBubble(level, p.position().add(0, 1.0, 0), 1.2, FROST, 16);
			Vfx.shards(level, chest(p), CORE, 6, 0.3);
			sfx(level, p.position(), "weapon.rimebreaker_axe.freeze", 0.5F, 1.4F);
		}
	}

	private static void frostWalk(ServerLevel level, Player p) {
		BlockPos c = p.blockPosition().below();
		BlockState ice = Blocks.FROSTED_ICE.defaultBlockState();
		for (BlockPos q : BlockPos.betweenClosed(c.offset(-2, 0, -2), c.offset(2, 0, 2))) {
			// Within the 5x5 square this drops only the four corners (distance squared 8), leaving
			// 21 blocks.
			if (q.distSqr(c) > 6.5) {
				continue; // keep the patch roughly round
			}
			BlockState s = level.getBlockState(q);
			if (s.is(Blocks.WATER) && s.getFluidState().isSource()
				&& level.getBlockState(q.above()).isAir()
				&& level.isUnobstructed(ice, q, CollisionContext.empty())) { // never freeze into an entity
				// betweenClosed reuses one mutable position, so it is copied before being stored.
				level.setBlockAndUpdate(q.immutable(), ice);
			}
		}
	}

	/**
	 * Permafrost: the wearer radiates cold — a faint snowfall around them, and a standing chill that
	 * rimes everyone nearby a notch at a time, capped at three stacks so it never freezes on its own.
	 */
	private static void permafrost(ServerLevel level, Player p, int pieces) {
		long t = level.getGameTime();
		// Snowfall every half second, and the chill every two seconds within 5 blocks.
		if (t % 10 == 0) {
			Vfx.debris(level, p.position().add(0, 2.2, 0), SNOW, CORE, 2, 0.05);
		}
		if (t % 40 == 0) {
			boolean any = false;
			for (LivingEntity e : foes(level, p, p.position(), 5.0)) {
				int before = stacks(level, e);
				// rime returns 0 for a frozen foe and never lowers a count. Foes at four stay at
				// four, and only real gains light the ring.
				if (rime(level, p, e, 1, 3) > before) {
					any = true;
				}
			}
			if (any) { // show the ring only when a mark was actually added
				Vfx.ring(level, p.position().add(0, 0.05, 0), GLOW, 5.0, 16);
			}
		}
	}

	private static void wyrmscaleHurt(ServerLevel level, Player p, @Nullable LivingEntity attacker, DamageSource source, float taken, int pieces) {
		// An armed shell with no absorption left counts as broken. Breaking disarms it until the
		// 240-tick cooldown lets it re-arm.
		if (CARAPACE.contains(p.getUUID()) && p.getAbsorptionAmount() <= 0) { // the shell just broke
			CARAPACE.remove(p.getUUID());
			GearState.of(p).cooldown(CARAPACE_KEY, 240); // re-forms in ~12 seconds
			Vec3 chest = chest(p);
			for (LivingEntity e : foes(level, p, p.position(), 3.0)) { // the breaking shell bursts outward
				deal(level, p, e, 4.0F, false);
				rime(level, p, e, 1);
				GearKit.knockAway(e, p.position(), 0.6, 0.2);
			}
			Vfx.shards(level, chest, CORE, 18, 0.7);
			Vfx.debris(level, chest, SNOW, CORE, 12, 0.4);
			Vfx.flare(level, chest, GLOW, 1.8, 6);
			sfx(level, p.position(), "weapon.rimebreaker_axe.shatter", 0.8F, 1.3F);
		}
		if (pieces >= 4 && attacker != null && attacker.isAlive()) {
			// Full set: the armor retorts with rime — more, plus slowness, against melee attackers;
			// ranged attackers only within 12 blocks.
			var state = GearState.of(p);
			// Melee means the attacker dealt the hit directly; projectiles and other indirect
			// sources count as ranged.
			boolean melee = source.getDirectEntity() == attacker;
			// Ranged attackers are answered only within 12 blocks (distance squared 144). The
			// retort cooldown is 10 ticks.
			if (state.ready(RETORT) && (melee || attacker.distanceToSqr(p) <= 12 * 12)) {
				state.cooldown(RETORT, 10);
				if (melee) {
					rime(level, p, attacker, 2, 5);
					attacker.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), p);
				} else {
					rime(level, p, attacker, 1, 5);
				}
				Vec3 chest = chest(p);
				Vec3 to = center(attacker).subtract(chest);
				Vfx.streaks(level, chest, to.lengthSqr() > 1.0E-4 ? to.normalize() : GearKit.flatLook(p), FROST, 6);
				GearKit.proc(level, attacker, FROST);
				Vfx.shards(level, center(attacker), CORE, 6, 0.35);
				sfx(level, attacker.position(), "weapon.glacial_lance.proc", 0.7F, 1.2F);
			}
		}
	}

	// ═══ Absolute Zero ═════════════════════════════════════════════════════════

	/**
	 * Absolute Zero — the armor's active. You are rooted while frost wings unfold behind your
	 * shoulders, then an 8-block nova shatters brittle foes, deals heavy damage and adds five rime
	 * stacks. A freezing vortex lingers for six seconds, damaging foes inside and buffing you while
	 * you stay in it.
	 */
	static boolean absoluteZero(GearUse u) {
		var level = u.level();
		var p = u.player();
		Vec3 feet = ground(level, p.position());
		Vec3 chest = feet.add(0, 1.2, 0);
		p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 16, 2, true, false));
		// Slowness amplifier 6 and resistance amplifier 2 last the 16 ticks until the nova. The
		// nova fires at the cast spot even if the player moved.
		p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 16, 6, true, false)); // rooted while the nova gathers
		Vfx.telegraphCircle(level, feet, 8.0, 16, FROST);
		Vfx.runeCircle(level, feet, 8.0, FROST, 36, 0.08F, Vfx.Rune.GLYPH);
		Vfx.chargeUp(level, chest, FROST, 16);
		Vfx.gather(level, chest, FROST, 6.0, 16);
		wings(level, p, 3.2, 110);
		later(level, p, 8, () -> wings(level, p, 3.8, 130)); // the wings spread wider
		later(level, p, 16, () -> {
			List<LivingEntity> hits = foes(level, p, feet, 8.0);
			Set<LivingEntity> primed = primed(level, hits);
			for (LivingEntity e : hits) {
				if (primed.contains(e)) {
					shatter(level, p, e, 1.0F);
				}
				// Damage 20 and shatter power 1.0 are fixed and are not scaled by the wielder's
				// power.
				deal(level, p, e, 20, false);
				// Five marks freeze any foe not thawing. A foe shattered just above is still in
				// its thaw window, so it stops at four.
				rime(level, p, e, 5);
				GearKit.knockAway(e, feet, 0.6, 0.3);
			}
			Vfx.nova(level, chest, FROST, 8.0);
			Vfx.heavyImpact(level, feet, FROST, 2.0);
			Vfx.groundCrack(level, feet, 8.0, FROST);
			Vfx.debris(level, chest, SNOW, CORE, 30, 0.6);
			Vfx.shards(level, chest, CORE, 30, 0.9);
			sfx(level, feet, "weapon.rimebreaker_axe.zero", 2.0F, 0.9F);
			Vfx.vortex(level, feet, 7.0, 6.0, FROST, 120);
			// The lingering field pulses once a second for six seconds.
			repeat(level, p, 20, 20, 6, i -> {
				for (LivingEntity ex : foes(level, p, feet, 7.0)) {
					deal(level, p, ex, 3, false);
					rime(level, p, ex, 1);
				}
				// The buff only applies while the wearer stays inside the field.
				if (p.position().distanceToSqr(feet) <= 7 * 7) {
					// Effects of 30 ticks renewed every 20 stay up without a gap while the wearer
					// remains inside.
					p.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 1, true, false));
					p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 30, 0, true, false));
				}
				Vfx.ring(level, feet.add(0, 0.05, 0), GLOW, 7.0, 20);
				Vfx.debris(level, feet.add(0, 3.0, 0), SNOW, CORE, 10, 0.2);
			});
		});
		return true;
	}

	/** A V of frost unfolding across the back — a mirrored pair of arcs behind the shoulders. */
	private static void wings(ServerLevel level, Player p, double reach, float arc) {
		Vec3 shoulders = p.position().add(0, 1.5, 0);
		float back = p.getYRot() + 180;
		Vfx.slashArc(level, shoulders, back + 60, -10, 60, reach, FROST, arc);
		Vfx.slashArc(level, shoulders, back - 60, -10, -60, reach, FROST, arc);
	}

	// ═══ Rime — the frost layer ══════════════════════════════════════════════════

	private static final class Rime {
		int stacks;
		long expires;     // stacks lapse at this tick
		long frozenUntil; // frozen solid until here; no new marks meanwhile
		long brittleUntil;
		long thawUntil;   // until here the target cannot be frozen again
	}

	private static int rime(ServerLevel level, @Nullable Player src, LivingEntity t, int amount) {
		return rime(level, src, t, amount, MAX_RIME);
	}

	/**
	 * Apply rime marks. From three stacks the target is slowed; reaching {@link #MAX_RIME} freezes
	 * it solid. A frozen target takes no marks, a thawing one stops at four, wyrms at three.
	 * Returns the resulting stack count.
	 *
	 * @param cap highest stack count this source may reach, itself clamped to {@link #MAX_RIME}
	 */
	static int rime(ServerLevel level, @Nullable Player src, LivingEntity t, int amount, int cap) {
		// Self-hits, dead or spectating targets and non-positive amounts add nothing and report 0,
		// not the target's real count.
		if (t == src || !t.isAlive() || t.isSpectator() || amount <= 0) {
			return 0;
		}
		long now = level.getGameTime();
		var r = entry(level, t, true);
		if (r.frozenUntil > now) {
			return 0; // no marks while frozen
		}
		int max = Math.min(cap, MAX_RIME);
		// The thaw only caps marks. freeze() checks frozenUntil alone, so a direct freeze still
		// lands during a thaw.
		if (r.thawUntil > now) {
			max = Math.min(max, 4); // no instant re-freeze while thawing
		}
		// Wyrms never reach a freeze through marks.
		if (isWyrm(t)) {
			max = Math.min(max, 3);
		}
		int before = r.stacks;
		// Stacks only ever rise here. A cap below the current count keeps the count rather than
		// lowering it. Example: before 2, amount 3 while thawing (max 4) gives 4; before 4 under a
		// cap of 3 stays 4.
		int after = Math.max(before, Math.min(max, before + amount));
		r.expires = now + RIME_LIFE; // every touch renews the clock
		// Since max never exceeds MAX_RIME, this fires only when the cap allowed the full five.
		// freezeSolid then overwrites the expiry set just above.
		if (after >= MAX_RIME) {
			freezeSolid(level, t, r);
			return MAX_RIME;
		}
		r.stacks = after;
		// An unchanged count still renewed the expiry above, but it reapplies no slowness, no
		// overlay and no visuals.
		if (after == before) {
			return after;
		}
		if (after >= 3) { // slow, stronger at four stacks
			t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, after >= 4 ? 1 : 0), src);
		}
		if (t.canFreeze()) {
			// Frost overlay grows with the stacks and is never lowered here.
			t.setTicksFrozen(Math.max(t.getTicksFrozen(), 28 * after));
		}
		Vec3 c = center(t);
		Vfx.ring(level, t.position().add(0, 0.05, 0), GLOW, 0.5 + 0.15 * after + t.getBbWidth() * 0.5, 10);
		Vfx.shards(level, c, CORE, after + 1, 0.2);
		if (after >= 3) {
			Vfx.debris(level, c, SNOW, CORE, 2 + after, 0.12);
		}
		return after;
	}

	/** Freeze the target solid at once; wyrms only get three stacks instead. */
	static void freeze(ServerLevel level, @Nullable Player src, LivingEntity t) {
		if (t == src || !t.isAlive() || t.isSpectator()) {
			return;
		}
		if (isWyrm(t)) {
			rime(level, src, t, 3, 3);
			return;
		}
		var r = entry(level, t, true);
		if (r.frozenUntil <= level.getGameTime()) {
			freezeSolid(level, t, r);
		}
	}

	/**
	 * Lock the target in ice: heavy slowness for the freeze, then a one-second brittle window in
	 * which it can be shattered, then a thaw during which it cannot be frozen again. Bosses and
	 * players are locked only briefly and keep their momentum.
	 */
	private static void freezeSolid(ServerLevel level, LivingEntity t, Rime r) {
		long now = level.getGameTime();
		boolean boss = isBoss(t);
		boolean player = t instanceof Player;
		// One second for bosses and players; other mobs 2.5 seconds, or 1.25 if they cannot freeze.
		int d = boss ? 20 : (player ? 20 : (t.canFreeze() ? 50 : 25));
		r.stacks = 0;
		r.expires = now; // the marks are spent on the freeze
		r.frozenUntil = now + d;
		// Brittleness starts with the freeze itself, because brittleUntil > now holds from this
		// tick on. A locked target is therefore brittle for d + 20 ticks; a freezable mob is
		// brittle for 70.
		r.brittleUntil = now + d + 20; // one second after the freeze to shatter it
		// Example: a freezable mob frozen at tick 1000 is locked until 1050, brittle until 1070
		// and thawing until 1170. Until 1170 its marks stop at four.
		r.thawUntil = now + d + (boss ? 240 : 120); // re-freeze grace, longer for bosses
		if (boss) {
			t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, d, 2));
		} else if (player) {
			t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, d, 3));
		} else {
			t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, d, 5));
			t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, d, 1));
			// Stop horizontal motion; a falling mob keeps falling.
			Vec3 v = t.getDeltaMovement();
			t.setDeltaMovement(0, Math.min(0, v.y), 0);
			t.syncVelocity = true;
		}
		if (t.canFreeze()) {
			// Full frost overlay, lasting past the lock so it fades during the thaw.
			t.setTicksFrozen(t.getTicksRequiredToFreeze() + 2 * d);
		}
		Vec3 c = center(t);
		// An ice shield sized to the actual body.
		double radius = Math.max(0.8, 0.5 * Math.max(t.getBbWidth(), t.getBbHeight() * 0.6) + 0.35);
		Vfx.shieldBubble(level, c, radius, FROST, d);
		Vfx.shards(level, c, CORE, 14, 0.5);
		Vfx.debris(level, c, SNOW, CORE, 12, 0.3);
		Vfx.glint(level, top(t), CORE, 1.0);
		Vfx.ring(level, t.position().add(0, 0.05, 0), GLOW, 1.5 + t.getBbWidth() * 0.5, 14);
		sfx(level, c, "weapon.rimebreaker_axe.freeze", 1.1F, 1.0F);
	}

	static boolean brittle(ServerLevel level, LivingEntity t) {
		var r = entry(level, t, false);
		return r != null && r.brittleUntil > level.getGameTime();
	}

	/** Current stack count, without creating an entry. */
	static int stacks(ServerLevel level, LivingEntity t) {
		// Even this read can reset lapsed marks or drop a spent entry.
		var r = entry(level, t, false);
		return r == null ? 0 : r.stacks;
	}

	/**
	 * Break a brittle target: it takes heavy magic damage, and foes around it take splash damage
	 * and a mark. Returns whether anything shattered.
	 *
	 * @param power the striker's power, scaling every shatter damage (1.0 = base)
	 */
	static boolean shatter(ServerLevel level, Player p, LivingEntity t, float power) {
		long now = level.getGameTime();
		var r = entry(level, t, false);
		if (r == null || r.brittleUntil <= now || !t.isAlive()) {
			return false;
		}
		// Cleared before any damage, so a second shatter of the same target, even later in this
		// tick, returns false.
		r.brittleUntil = 0;
		// Ending the lock lets marks land again at once, since rime rejects only while frozenUntil
		// > now. The thaw window stays, so marks still stop at four.
		r.frozenUntil = Math.min(r.frozenUntil, now); // the freeze ends with the shatter
		var slow = t.getEffect(MobEffects.SLOWNESS);
		// Amplifier 2 or more covers the freeze's slowness (2, 3 or 5) and leaves the marks' own
		// slowness (0 or 1). Any other slowness that strong is removed too.
		if (slow != null && slow.getAmplifier() >= 2) {
			t.removeEffect(MobEffects.SLOWNESS); // drop the freeze's heavy slowness
		}
		if (t.canFreeze()) {
			t.setTicksFrozen(0);
		}
		Vec3 c = center(t);
		Vec3 feet = t.position();
		// The target takes the main hit; everyone else in the burst takes splash and a mark.
		deal(level, p, t, 12 * power, false);
		for (LivingEntity e : foes(level, p, feet, 2.5 + t.getBbWidth() / 2)) {
			if (e != t) {
				deal(level, p, e, 6 * power, false);
				rime(level, p, e, 1);
			}
		}
		Vfx.heavyImpact(level, feet, FROST, 0.8);
		Vfx.shards(level, c, CORE, 24, 0.9);
		Vfx.debris(level, c, SNOW, CORE, 16, 0.5);
		Vfx.glint(level, c, CORE, 1.4);
		Vfx.ring(level, feet.add(0, 0.05, 0), GLOW, 2.5 + t.getBbWidth() * 0.5, 12);
		sfx(level, c, "weapon.rimebreaker_axe.shatter", 1.3F, 1.0F);
		return true;
	}

	/**
	 * The brittle foes among an attack's hits, judged once before the first hit lands, so freezes
	 * caused by the attack itself are not shattered by it.
	 */
	private static Set<LivingEntity> primed(ServerLevel level, List<LivingEntity> hits) {
		Set<LivingEntity> out = new HashSet<>();
		for (LivingEntity e : hits) {
			if (brittle(level, e)) {
				out.add(e);
			}
		}
		return out;
	}

	private static @Nullable Rime entry(ServerLevel level, LivingEntity t, boolean create) {
		long now = level.getGameTime();
		var r = RIME.get(t);
		// Expiry is applied lazily on read. Lapsed marks reset to zero here, not on a timer.
		if (r != null && r.expires <= now) {
			r.stacks = 0; // the marks melted away; the windows may still stand
		}
		// The entry survives while any window is still open, so brittle and thaw timers outlive
		// the marks. Once every window has lapsed it is dropped, and a read with create false then
		// returns null.
		if (r != null && r.stacks == 0 && r.frozenUntil <= now && r.brittleUntil <= now && r.thawUntil <= now) {
			RIME.remove(t);
			r = null;
		}
		if (r == null && create) {
			r = new Rime();
			RIME.put(t, r);
		}
		return r;
	}

	private static boolean isWyrm(LivingEntity e) {
		// Any entity type whose registry path is hrimthane counts, whatever its namespace.
		return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals("hrimthane");
	}

	private static boolean isBoss(LivingEntity e) {
		// Mod bosses decide through their own flag; of the vanilla mobs, only the dragon and the
		// wither count.
		return e instanceof MysticalBoss b ? b.isBoss() : e instanceof EnderDragon || e instanceof WitherBoss;
	}

	// ═══ Runtime: tasks, shards, crown tells, rime tells ═════════════════════════

	private record Task(long at, Runnable run) {
	}

	/** Callback for a shard hitting a foe or ending its flight. */
	@FunctionalInterface
	private interface OnShard {
		void at(Shard shard, @Nullable LivingEntity target, Vec3 at);
	}

	private static final class Shard {
		final ServerLevel level;
		final Player owner;

		Vec3 pos;
		Vec3 vel;
		int age;
		int life;
		double radius;
		double speed;
		double maxSpeed;
		double accel;
		int pierce;
		double homing;             // 0 = straight flight
		int homingDelay;
		@Nullable LivingEntity target;
		@Nullable List<LivingEntity> pool; // fallback targets when the current one dies
		final Set<LivingEntity> hit = new HashSet<>();
		boolean comet;
		boolean blocked;           // ended by a wall, not by running out of life
		@Nullable OnShard onHit;
		@Nullable OnShard onEnd;
		@Nullable Consumer<Shard> fx;

		Shard(ServerLevel level, Player owner, Vec3 pos, Vec3 vel, int life, double radius) {
			this.level = level;
			this.owner = owner;
			this.pos = pos;
			this.vel = vel;
			this.life = life;
			this.radius = radius;
			// Speed starts at the launch velocity's length and doubles as the cap until a caller
			// raises maxSpeed.
			this.speed = vel.length();
			this.maxSpeed = speed;
		}
	}

	private static void later(ServerLevel level, Player p, int ticks, Runnable r) {
		// Every task waits at least one tick, so it never runs in the tick that scheduled it. New
		// tasks wait in PENDING because TASKS may be mid-iteration.
		PENDING.add(new Task(clock + Math.max(1, ticks), () -> {
			// The task is dropped silently if the caster died, was removed or changed level before
			// it came due.
			if (alive(p, level)) {
				r.run();
			}
		}));
	}

	private static void repeat(ServerLevel level, Player p, int first, int every, int times, java.util.function.IntConsumer step) {
		for (int i = 0; i < times; i++) {
			int n = i;
			later(level, p, first + every * i, () -> step.accept(n));
		}
	}

	private static boolean alive(Player p, ServerLevel level) {
		return p.isAlive() && !p.isRemoved() && p.level() == level;
	}

	private static Shard shard(ServerLevel level, Player owner, Vec3 from, Vec3 vel, int life, double radius) {
		Shard s = new Shard(level, owner, from, vel, life, radius);
		NEW_SHARDS.add(s); // joins the active list next tick, never while it is being iterated
		return s;
	}

	private static void tick(MinecraftServer server) {
		// clock counts server ticks since start or the last reset, independent of any level's game
		// time. Only scheduling uses it.
		clock++;
		// Pending tasks merge first. Tasks scheduled while due ones run land in PENDING and, being
		// at least one tick out, cannot be due before the next tick.
		if (!PENDING.isEmpty()) {
			TASKS.addAll(PENDING);
			PENDING.clear();
		}
		if (!TASKS.isEmpty()) {
			List<Task> due = new ArrayList<>();
			// due.add always returns true, so the filter is just "is due". Due tasks are taken out
			// first and run afterwards, so no task runs while TASKS is being filtered.
			TASKS.removeIf(tx -> tx.at() <= clock && due.add(tx));
			for (Task t : due) {
				try {
					t.run().run(); // a thrown lambda must not kill the tick below it
				} catch (RuntimeException ex) {
					MysticalTerrain.LOGGER.error("Hrimthane gear task failed", ex);
				}
			}
		}
		// Shards launched by this tick's tasks join here and take their first step in the same
		// tick. Shards spawned by hit callbacks during stepping wait in NEW_SHARDS.
		if (!NEW_SHARDS.isEmpty()) {
			SHARDS.addAll(NEW_SHARDS);
			NEW_SHARDS.clear();
		}
		if (!SHARDS.isEmpty()) {
			SHARDS.removeIf(s -> {
				try {
					return step(s);
				} catch (RuntimeException ex) {
					MysticalTerrain.LOGGER.error("Hrimthane gear shard failed", ex);
					return true; // a failing shard must not loop its own exception forever
				}
			});
		}
		// Every two ticks matches crownSlot, whose angle also changes only every second tick.
		if (clock % 2 == 0) {
			crownHover(server);
		}
		if (clock % 10 == 0 && !RIME.isEmpty()) {
			// Tells run every 10 ticks, and every 100th tick they also purge.
			rimeTells(clock % 100 == 0);
		}
	}

	/**
	 * Advance one shard: homing, then block and entity contact across the whole segment, so a fast
	 * shard cannot skip past a foe or through a wall. Returns true when the shard is done.
	 */
	private static boolean step(Shard s) {
		if (!alive(s.owner, s.level)) {
			return true;
		}
		s.age++;
		// Homing waits homingDelay ticks so crown spears rise before they turn.
		if (s.homing > 0 && s.age > s.homingDelay) {
			if (s.target != null && (!s.target.isAlive() || s.target.isRemoved())) {
				s.target = null;
				// Pool order is kept, so a spear whose target died goes back to the aimed foe if
				// it lives, then to the foe nearest the aim point.
				if (s.pool != null) { // retarget to the first living foe of the pool
					for (LivingEntity e : s.pool) {
						if (e.isAlive() && !e.isRemoved()) {
							s.target = e;
							break;
						}
					}
				}
			}
			if (s.target != null) {
				// The constructor sets maxSpeed to the launch speed, so only shards given a higher
				// maxSpeed actually speed up.
				s.speed = Math.min(s.maxSpeed, s.speed + s.accel); // homing shards accelerate
				Vec3 to = s.target.getBoundingBox().getCenter().subtract(s.pos);
				if (to.lengthSqr() > 1.0E-4) {
					// homing is the lerp fraction per tick. At 0.08 the prison comet turns slowly;
					// at 0.30 crown spears turn hard.
					s.vel = s.vel.lerp(to.normalize().scale(s.speed), s.homing);
				}
			}
		}
		Vec3 next = s.pos.add(s.vel);
		// Fluids are ignored, so shards pass through water and lava; only collision shapes stop
		// them.
		BlockHitResult block = s.level.clip(new ClipContext(s.pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, s.owner));
		boolean wall = block.getType() != HitResult.Type.MISS;
		Vec3 end = wall ? block.getLocation() : next;
		double seg = end.distanceTo(s.pos);

		Vec3 from = s.pos;
		List<LivingEntity> near = new ArrayList<>();
		List<Vec3> points = new ArrayList<>();
		// Search around the segment's midpoint, wide enough to cover the whole segment.
		for (LivingEntity e : GearKit.enemies(s.level, s.owner, from.add(end).scale(0.5), s.radius + seg / 2 + 6)) {
			if (s.hit.contains(e)) {
				continue;
			}
			AABB box = e.getBoundingBox().inflate(s.radius);
			// A shard already inside a box strikes on the spot.
			Vec3 at = box.contains(from) ? from : box.clip(from, end).orElse(null);
			if (at != null) {
				near.add(e);
				points.add(at);
			}
		}
		if (!near.isEmpty()) {
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < near.size(); i++) {
				order.add(i);
			}
			// Hits resolve in order along the path, nearest entry point first, so pierce is spent
			// on the front foes.
			order.sort(java.util.Comparator.comparingDouble(i -> points.get(i).distanceToSqr(from)));
			for (int i : order) {
				LivingEntity e = near.get(i);
				// Recorded before the callback, so a piercing shard never strikes the same foe
				// again on later steps.
				s.hit.add(e);
				if (s.onHit != null) {
					s.onHit.at(s, e, points.get(i));
				}
				// A pierce of 0 stops at the first foe and 1 at the second. Running out returns
				// without onEnd, so the hit and end callbacks never both fire for one shard.
				if (--s.pierce < 0) {
					return true;
				}
			}
		}
		if (wall) {
			s.blocked = true;
			if (s.onEnd != null) {
				s.onEnd.at(s, null, end);
			}
			return true;
		}
		s.pos = next;
		if (s.comet) {
			Vfx.meteorTrail(s.level, s.pos, s.vel, FROST);
		} else {
			Vfx.trail(s.level, s.pos, FROST, 0.3);
		}
		if (s.fx != null) {
			s.fx.accept(s);
		}
		// A shard that hit nothing ends at its last position after life steps. Example: the prison
		// comet at 1 block per tick stops after 28 blocks.
		if (s.age >= s.life) {
			if (s.onEnd != null) {
				s.onEnd.at(s, null, s.pos);
			}
			return true;
		}
		return false;
	}

	/** The crown tell: a drawn repeater visibly forms a circlet over your head, one shard per 8 ticks of charge, up to five. */
	private static void crownHover(MinecraftServer server) {
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			if (!p.isAlive() || !p.isUsingItem()) {
				continue;
			}
			if (p.getUseItem().getItem() instanceof MysticWeapon w && "icicle_repeater".equals(w.gearId())) {
				int n = Math.min(5, p.getTicksUsingItem() / 8);
				for (int k = 0; k < n; k++) {
					hang(p.level(), p, k);
				}
			}
		}
	}

	private static void hang(ServerLevel level, Player p, int k) {
		Vec3 pos = crownSlot(level, p, k);
		Vfx.glint(level, pos, CORE, 0.35);
		// A short vertical icicle drawn through the slot.
		Vfx.beam(level, pos.add(0, 0.45, 0), pos.add(0, -0.45, 0), FROST, 0.12);
	}

	/**
	 * The rime tell: a glint over brittle foes and sparks over foes with three or more stacks. With
	 * {@code purge}, entries of gone entities and fully lapsed entries are dropped.
	 */
	private static void rimeTells(boolean purge) {
		var it = RIME.entrySet().iterator();
		while (it.hasNext()) {
			var en = it.next();
			LivingEntity e = en.getKey();
			Rime r = en.getValue();
			// Times are read from the entity's own level.
			if (e == null || !e.isAlive() || e.isRemoved() || !(e.level() instanceof ServerLevel level)) {
				if (purge) {
					it.remove();
				}
				continue;
			}
			long now = level.getGameTime();
			// Read without resetting the entry; lapsed marks simply count as zero here.
			int stacks = r.expires > now ? r.stacks : 0;
			if (r.brittleUntil > now) {
				Vfx.glint(level, top(e), CORE, 0.7);
				continue;
			}
			if (stacks >= 3) {
				Vfx.sparks(level, center(e), CORE, stacks - 1, 0.06, 0.12);
			} else if (purge && stacks == 0 && r.frozenUntil <= now && r.thawUntil <= now) {
				it.remove();
			}
		}
	}

	private static void reset() {
		TASKS.clear();
		PENDING.clear();
		SHARDS.clear();
		NEW_SHARDS.clear();
		RIME.clear();
		CARAPACE.clear();
		clock = 0;
	}

	// ═══ Shared helpers ═══════════════════════════════════════════════════════════

	private static void deal(ServerLevel level, Player p, LivingEntity e, float damage, boolean melee) {
		if (!e.isAlive() || damage <= 0) {
			return;
		}
		// Zeroing invulnerability lets several hits in one tick all land, such as a shatter
		// followed by the blow itself.
		e.setInvulnerableTime(0);
		if (melee) {
			GearKit.strike(level, p, e, damage);
		} else {
			GearKit.magic(level, p, e, damage);
		}
	}

	private static List<LivingEntity> foes(ServerLevel level, Player p, Vec3 at, double r) {
		// The search widens by five so that bodies whose centres lie past r can still pass the
		// edge test. Example: with r 3.5, a body whose near edge is 3 away counts even if its
		// centre is 5 away.
		return GearKit.enemies(level, p, at, r + 5).stream()
			.filter(e -> boxDist(e.getBoundingBox(), at) <= r).toList();
	}

	/** Distance from a point to a box (inside = 0), so large foes count by their edge rather than their centre. */
	private static double boxDist(AABB b, Vec3 at) {
		// Each axis gap is zero when the point lies within the box on that axis. Example: point x
		// 0 against box x 2 to 3 gives dx 2.
		double dx = Math.max(Math.max(b.minX - at.x, 0), at.x - b.maxX);
		double dy = Math.max(Math.max(b.minY - at.y, 0), at.y - b.maxY);
		double dz = Math.max(Math.max(b.minZ - at.z, 0), at.z - b.maxZ);
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** Horizontal distance to the rim of the body rather than its centre — a wide foe at your feet counts. */
	private static double flatDist(LivingEntity e, Vec3 at) {
		double dx = e.getX() - at.x;
		double dz = e.getZ() - at.z;
		// Example: a foe 4 wide whose centre is 3 blocks off is 1 block away. The result never
		// goes below zero.
		return Math.max(0, Math.sqrt(dx * dx + dz * dz) - e.getBbWidth() / 2);
	}

	private static Vec3 center(LivingEntity e) {
		return e.getBoundingBox().getCenter();
	}

	private static Vec3 top(LivingEntity e) {
		return e.position().add(0, e.getBbHeight() + 0.3, 0);
	}

	private static Vec3 chest(Player p) {
		return p.position().add(0, 1.2, 0);
	}

	private static Vec3 clipTo(ServerLevel level, Player p, Vec3 from, Vec3 dir, double range) {
		return level.clip(new ClipContext(from, from.add(dir.scale(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getLocation();
	}

	private static Vec3 ground(ServerLevel level, Vec3 at) {
		Vec3 g = floor(level, at, 1.5, 8);
		// With nothing found, the original point is used unchanged.
		return g != null ? g : at;
	}

	/**
	 * The top of the first collision shape or fluid found scanning down from {@code up} blocks
	 * above {@code at} to {@code depth} blocks below it. Null when nothing is found.
	 */
	private static @Nullable Vec3 floor(ServerLevel level, Vec3 at, double up, int depth) {
		BlockPos.MutableBlockPos q = BlockPos.containing(at.x, at.y + up, at.z).mutable();
		// One step per block from the start height down to depth below the point. Example: up 1.5
		// and depth 8 scan 11 blocks down from at.y + 1.5.
		int steps = depth + (int) Math.ceil(up) + 1;
		for (int i = 0; i < steps; i++) {
			BlockState s = level.getBlockState(q);
			VoxelShape shape = s.getCollisionShape(level, q);
			// Collision is tested before fluid, so a waterlogged block with a shape reports its
			// collision top.
			if (!shape.isEmpty()) {
				return new Vec3(at.x, q.getY() + shape.max(Direction.Axis.Y), at.z);
			}
			FluidState f = s.getFluidState();
			if (!f.isEmpty()) {
				// A fluid's surface sits at its own height within the block.
				return new Vec3(at.x, q.getY() + f.getHeight(level, q), at.z);
			}
			q.move(0, -1, 0);
		}
		return null;
	}

	/**
	 * Raise an ice pillar at each point of a ring of the given radius around {@code center}, at a
	 * random starting angle. Shared by the axe shockwaves and the lance's eruption.
	 */
	private static void spikeRing(ServerLevel level, Vec3 center, double radius, int count, double height, double width, boolean shards) {
		double phase = level.getRandom().nextDouble() * Math.PI * 2;
		for (int i = 0; i < count; i++) {
			double a = phase + i * Math.PI * 2 / count;
			Vec3 rim = ground(level, center.add(Math.cos(a) * radius, 0, Math.sin(a) * radius));
			Vfx.pillar(level, rim, FROST, height, width);
			if (shards) {
				Vfx.shards(level, rim.add(0, 0.5, 0), CORE, 3, 0.35);
			}
		}
	}

	private static void sfx(ServerLevel level, Vec3 at, String key, float volume, float pitch) {
		var e = BossSounds.event(key);
		if (e != null) {
			// Pitch varies by up to ±5% per play, and a key with no registered event plays
			// nothing.
			level.playSound(null, at.x, at.y, at.z, e, SoundSource.PLAYERS, volume, pitch * (0.95F + level.getRandom().nextFloat() * 0.1F));
		}
	}
}
