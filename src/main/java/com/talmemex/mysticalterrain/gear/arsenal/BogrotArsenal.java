/*
 * Runs the Bogrot weapons and the Mireroot armor on a simulation of its own that advances once per
 * server tick. A static clock drives a queue of delayed tasks, homing wisps, arcing globs, ground
 * pools and per-entity status maps (rot, hex, bleed, latch). Abilities pick their targets right
 * away and then queue follow-up steps through later and every, which tick runs once the clock
 * reaches them. Rot ties the kit together: most hits call rot, and at a threshold it blooms into a
 * burst that damages, spreads rot and leaves a pool. Everything new is first placed in a staging
 * list (PENDING, NEW_WISPS, NEW_GLOBS) and merged inside tick, so callbacks can spawn more while
 * the live lists are being iterated. All state is static and is cleared when the server stops.
 */
package com.talmemex.mysticalterrain.gear.arsenal;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.BossFx;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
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
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Bogrot's gear: the Hag's Crook, the Leechblade and the Bogspitter plus the Mireroot armor. All three
 * weapons stack rot on their targets; enough rot blooms into a poison burst (Bogrot herself only blooms
 * while hexed).
 */
public final class BogrotArsenal extends Arsenal {

    // ---------- palettes ----------
    private static final Vfx.Palette P = Vfx.Palette.MIRE;
    private static final Vfx.Palette TOX = Vfx.Palette.TOXIC;
    /**
     * Custom palettes are built from three colour values plus a debris kind, while P and TOX reuse
     * shared Vfx palettes; pools pick between TOX and P by their Kind.
     */
    private static final Vfx.Palette HEX = new Vfx.Palette(0xF2E0FF, 0xA45CFF, 0x24142E).withDebris(Vfx.Debris.LEAF);
    private static final Vfx.Palette WISP = new Vfx.Palette(0xFFFBD0, 0xC8F040, 0x2A3418).withDebris(Vfx.Debris.ASH);
    private static final Vfx.Palette LEECH = new Vfx.Palette(0xFFE2D2, 0xC42A40, 0x2A1210).withDebris(Vfx.Debris.LEAF);
    private static final Vfx.Debris LEAF = Vfx.Debris.LEAF;
    private static final Vfx.Rune GLYPH = Vfx.Rune.GLYPH;

    private static final int MAX_ROT = 5;        // regular targets bloom the rot at this many stacks
    private static final double GLOB_G = 0.06;   // blocks/tick² — hand-rolled arcs, not vanilla gravity

    // ---------- gameplay identifiers ----------
    // GearState cooldowns (per player).
    private static final String HOOK_WISP = "bogrot.hook_wisp";   // Crook passive: wisp off a hexed target
    private static final String LEECH_HEAL = "bogrot.leech_heal"; // Leechblade: small heal on hit
    private static final String SPLASH = "bogrot.splash";         // Bogspitter passive: pool on hit
    private static final String SHROUD_KEY = "bogrot.shroud";     // 4pc willow shroud internal cooldown
    /**
     * Identifier of the transient MAX_ABSORPTION modifier that absorbCap adds, updates and
     * removes, so every change to the cap goes through that one method.
     */
    private static final Identifier ABSORB = MysticalTerrain.id("bogrot_absorption");

    // ---------- world state ----------
    private static final Map<LivingEntity, Rot> ROT = new WeakHashMap<>();
    private static final Map<LivingEntity, Hex> HEXED = new WeakHashMap<>();
    private static final Map<LivingEntity, Dot> BLEED = new WeakHashMap<>();
    private static final Map<LivingEntity, Dot> LATCH = new WeakHashMap<>();
    /**
     * Keyed by target and then by player UUID, so two players hitting the same mob each keep their
     * own three-hit count for the Leechblade passive.
     */
    private static final Map<LivingEntity, Map<UUID, Hits>> LEECH_COUNT = new WeakHashMap<>();
    /**
     * ATTACKER_ROT and THORNS store the clock tick at which an attacker last received armor rot or
     * thorns; mirerootHurt compares against these to allow each at most once per 10 ticks.
     */
    private static final Map<LivingEntity, Long> ATTACKER_ROT = new WeakHashMap<>();
    private static final Map<LivingEntity, Long> THORNS = new WeakHashMap<>();
    /**
     * Player-keyed maps hold plain UUIDs; tickPlayers removes the entries of players who are no
     * longer online.
     */
    private static final Map<UUID, Shroud> SHROUDS = new HashMap<>();
    private static final Map<UUID, Long> DRINK = new HashMap<>();     // mire-drink temp-absorb expiry
    private static final Set<UUID> CAPPED = new HashSet<>();          // players carrying the absorb modifier
    /**
     * Pools are appended in creation order, so the front of the list is the oldest, which the
     * eviction in pool relies on.
     */
    private static final List<Pool> POOLS = new ArrayList<>();
    private static final List<Wisp> WISPS = new ArrayList<>();
    /**
     * wisp adds here rather than to WISPS because it can be called from an onHit callback while
     * tick is inside WISPS.removeIf; tick merges the list after the step.
     */
    private static final List<Wisp> NEW_WISPS = new ArrayList<>();
    private static final List<Glob> GLOBS = new ArrayList<>();
    private static final List<Glob> NEW_GLOBS = new ArrayList<>();
    /**
     * schedule only ever appends to PENDING, and tick moves PENDING into TASKS before running
     * anything, so a task queued by another task is first considered on the next tick.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    private static final List<Task> PENDING = new ArrayList<>();
    /**
     * Guards hook so that building the arsenal more than once still registers each event handler
     * once; reset leaves it set because the handlers stay registered.
     */
    private static boolean hooked;
    /**
     * Server tick counter, incremented at the end of tick; every expiry and cooldown time in this
     * class is an absolute value of it, and reset sets it back to 0.
     */
    private static long clock;

    public BogrotArsenal() {
        super("bogrot", "mireroot_armor", Vfx.Palette.MIRE);
        hook();
    }

    /**
     * Registers the per-tick driver at the end of each server tick, clears all state when the
     * server stops, and handles deaths so hexes jump and latches burst.
     */
    private static void hook() {
        if (hooked) {
            return;
        }
        hooked = true;
        ServerTickEvents.END_SERVER_TICK.register(BogrotArsenal::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        ServerLivingEntityEvents.AFTER_DEATH.register(BogrotArsenal::died);
    }

    @Override
    protected void weapons() {
        // Each weapon wires its primary, alternate, charged cast and on-hit passive to static
        // methods below; the second Charge.of value for the Crook (14) and the Bogspitter (12)
        // matches the ticks-per-level divisor previews uses when drawing the level ring.
        weapon("hags_crook", 5, -2.6F)
                .primary(Active.of(100, BogrotArsenal::witchfire).empowered(40, 1.4F))
                .alternate(Active.of(240, BogrotArsenal::drownedHands).empowered(50, 1.4F))
                .charge(Charge.of(3, 14).pose(ItemUseAnimation.TRIDENT).onLevel(BogrotArsenal::hexLevel)
                        .cast(Active.of(360, BogrotArsenal::cronesHex).empowered(60, 1.3F)))
                .passive(BogrotArsenal::cronesHook)
                .resonancePerHit(8);
        weapon("leechblade", 8, -2.4F)
                .primary(Active.of(120, BogrotArsenal::raspingCleave).empowered(40, 1.4F))
                .alternate(Active.of(280, BogrotArsenal::exsanguinate).empowered(60, 1.5F))
                .charge(Charge.of(3, 8).pose(ItemUseAnimation.SPEAR).onLevel(BogrotArsenal::lungeLevel)
                        .cast(200, BogrotArsenal::leechLunge))
                .passive(BogrotArsenal::leech)
                .resonancePerHit(10);
        weapon("bogspitter", 3, -2.4F)
                .primary(Active.of(80, BogrotArsenal::bileVolley).empowered(30, 1.3F))
                .alternate(Active.of(240, BogrotArsenal::marshfire).empowered(50, 1.4F))
                .charge(Charge.of(3, 12).pose(ItemUseAnimation.BOW).onLevel(BogrotArsenal::gourdLevel)
                        .cast(Active.of(360, BogrotArsenal::festeringRings).empowered(60, 1.3F)))
                .passive(BogrotArsenal::bileSplash)
                .resonancePerHit(6);
    }

    @Override
    protected void armor(ArmorKit set) {
        // The two-piece and four-piece handlers are called with the worn piece count; mirerootHurt
        // checks that count itself and does nothing under four.
        set.twoPiece(BogrotArsenal::bogBlooded);
        set.fourPiece(BogrotArsenal::shroudTick);
        set.onHurt(BogrotArsenal::mirerootHurt);
        set.active(560, BogrotArsenal::embraceOfTheMire);
    }

    // ====================  HAGS CROOK  ====================

    /** Primary: homing wisps spread over the looked-at target and the visible enemies nearby; fails with
     *  nothing to aim at. Each hit rots and slams airborne targets down; Empowered hits fork to two more. */
    static boolean witchfire(GearUse u) {
        var level = u.level();
        var p = u.player();
        // The looked-at target is placed first so that wisp 0 is always sent at it; the other
        // visible enemies within 24 blocks follow, nearest first.
        LivingEntity first = GearKit.lookTarget(level, p, 28);
        List<LivingEntity> list = new ArrayList<>();
        if (first != null) {
            list.add(first);
        }
        List<LivingEntity> rest = new ArrayList<>();
        for (LivingEntity e : u.enemies(p.position(), 24)) {
            if (e != first && p.hasLineOfSight(e)) {
                rest.add(e);
            }
        }
        rest.sort(Comparator.comparingDouble(other -> other.distanceToSqr(p)));
        list.addAll(rest);
        if (list.isEmpty()) {
            return false;
        }

        boolean emp = u.empowered();
        int n = emp ? 5 : 3;
        float pw = u.power();
        Vec3 look = p.getLookAngle();
        Vec3 f = GearKit.flatLook(p);
        Vec3 side = new Vec3(-f.z, 0, f.x);
        Vec3 from = GearKit.tip(p);
        for (int i = 0; i < n; i++) {
            // Fans the wisps sideways around the look direction: for n = 3 the sideways offsets
            // are -0.22, 0 and 0.22, for n = 5 they run from -0.44 to 0.44, and the 0.25 upward
            // lift makes them rise before homing starts.
            Vec3 vel = look.scale(0.35).add(side.scale((i - (n - 1) / 2.0) * 0.22)).add(0, 0.25, 0);
            // Targets are dealt round-robin; with two targets and three wisps the order is first,
            // second, first.
            Wisp w = wisp(level, p, from, vel, list.get(i % list.size()));
            // wisp returns null once the global cap of 48 is reached; the volley stops there but
            // the cast still counts as used.
            if (w == null) {
                break;
            }
            w.onHit = witchHit(7 * pw, emp, pw);
        }
        GearKit.muzzle(level, p, WISP, 1.0);
        Vfx.wisps(level, from, WISP, n, 0.5, 8);
        Vfx.ring(level, p.position(), WISP.glow(), 1.2, 10);
        if (emp) {
            GearKit.empowerFlourish(level, p, WISP);
        }
        return true;
    }

    /**
     * Builds the wisp impact callback; damage and power are captured when the volley is cast, so
     * later power changes do not affect wisps already in flight.
     */
    private static OnWisp witchHit(float damage, boolean fork, float pw) {
        return (w, e, at) -> {
            var level = w.level;
            var p = w.owner;
            hit(level, p, e, damage);
            rot(level, p, e, 1);
            resonate(p, "hags_crook", 3);
            yank(e);
            Vfx.impact(level, at, WISP, 0.55);
            Vfx.flare(level, at, WISP.glow(), 1.4, 6);
            Vfx.embers(level, at, WISP.glow(), 5, 0.35);
            soundAt(level, at, 0.7F, 1.2F + level.getRandom().nextFloat() * 0.2F,
                    "weapon.hags_crook.wisp", "weapon.hags_crook.proc");
            // Empowered impacts fork to the two nearest other enemies within 8 blocks; the forked
            // wisps get their own callback that only damages and rots, so they neither yank nor
            // fork again.
            if (fork) {
                List<LivingEntity> others = new ArrayList<>();
                for (LivingEntity o : GearKit.enemies(level, p, at, 8)) {
                    if (o != e) {
                        others.add(o);
                    }
                }
                others.sort(Comparator.comparingDouble(other -> other.distanceToSqr(at)));
                for (int k = 0; k < Math.min(2, others.size()); k++) {
                    LivingEntity o = others.get(k);
                    Vec3 to = aimPoint(o).subtract(at);
                    // When a fork target sits exactly at the impact point there is no direction to
                    // normalize, so the wisp is launched straight up instead.
                    Vec3 vel = (to.lengthSqr() > 1.0E-4 ? to.normalize() : new Vec3(0, 1, 0)).scale(0.5)
                            .add(0, 0.12, 0);
                    Wisp s = wisp(level, p, at, vel, o);
                    if (s == null) {
                        // Reaching the wisp cap ends the forking for this impact.
                        return;
                    }
                    // Forked wisps fly at a fixed 0.8 (accel 0, equal speed and maxSpeed), steer
                    // from their first tick and live 30 ticks instead of the default 70.
                    s.size = 0.28;
                    s.speed = 0.8;
                    s.maxSpeed = 0.8;
                    s.accel = 0;
                    s.homing = 0.25;
                    s.homingDelay = 0;
                    s.life = 30;
                    s.radius = 0.5;
                    s.onHit = (sub, victim, hitAt) -> {
                        hit(level, p, victim, 3 * pw);
                        rot(level, p, victim, 1);
                        Vfx.impact(level, hitAt, WISP, 0.35);
                    };
                }
            }
        };
    }

    /** Slams an airborne, non-heavy target down, slows it, and keeps forcing it downward for six ticks. */
    private static void yank(LivingEntity e) {
        if (!live(e) || e.onGround() || heavy(e)) {
            return;
        }
        Vec3 v = e.getDeltaMovement();
        // Cuts horizontal speed to 30 % and forces a downward speed of 1.2, which sends the target
        // straight to the ground.
        e.setDeltaMovement(v.x * 0.3, -1.2, v.z * 0.3);
        e.syncVelocity = true;
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1));
        // Six follow-up nudges one tick apart keep the downward speed at least 0.9 and damp
        // horizontal speed to 60 %, stopping once the target lands or dies; schedule is used
        // instead of later, so they run even if the player dies.
        for (int i = 1; i <= 6; i++) {
            schedule(i, () -> {
                if (!live(e) || e.onGround()) {
                    return;
                }
                Vec3 m = e.getDeltaMovement();
                e.setDeltaMovement(m.x * 0.6, Math.min(m.y, -0.9), m.z * 0.6);
                e.syncVelocity = true;
            });
        }
    }

    /** Alt: hands rise at the aimed target (or ground), seize enemies in the circle and hold them in
     *  place, then slam everything inside; Empowered widens the circle and leaves a black pool. */
    static boolean drownedHands(GearUse u) {
        var level = u.level();
        var p = u.player();
        LivingEntity t = GearKit.lookTarget(level, p, 28);
        Vec3 spot;
        // With a looked-at target the circle forms under it; otherwise a block raycast up to 24
        // blocks picks the spot.
        if (t != null) {
            spot = ground(level, t.position());
        } else {
            Vec3 from = GearKit.eye(p);
            Vec3 look = p.getLookAngle();
            var bh = level.clip(new ClipContext(from, from.add(look.scale(24)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (bh.getType() == HitResult.Type.MISS) {
                // On a miss the floor search starts at the ray's end and looks only downward (up =
                // 0) for up to 6 blocks, and the cast fails if nothing is found.
                Vec3 f = floor(level, bh.getLocation(), 0, 6);
                if (f == null) {
                    return false;
                }
                spot = f;
            } else {
                // Backing off 0.1 along the look puts the sample point on the air side of the
                // struck face, so ground finds the surface in front of the wall rather than inside
                // it.
                spot = ground(level, bh.getLocation().subtract(look.scale(0.1)));
            }
        }
        final Vec3 S = spot;
        boolean emp = u.empowered();
        float pw = u.power();
        double R = emp ? 4.5 : 3.2;
        int H = emp ? 8 : 5;
        List<Vec3> hands = new ArrayList<>();
        double phase = level.getRandom().nextDouble() * Math.PI * 2;
        for (int i = 0; i < H; i++) {
            // Hands are spaced evenly on a circle of 0.55 R from a random starting angle:
            // unempowered that is five hands 1.76 blocks out, plus one at the centre.
            double a = phase + i * Math.PI * 2 / H;
            hands.add(ground(level, S.add(Math.cos(a) * 0.55 * R, 0, Math.sin(a) * 0.55 * R)));
        }
        hands.add(S);

        Vfx.telegraphCircle(level, S, R, 12, P);
        Vfx.groundCrack(level, S, R, P);
        Vfx.runeCircle(level, S, R + 0.4, HEX, 44, -0.05F, GLYPH);
        level.sendParticles(mud(), S.x, S.y + 0.2, S.z, 20, R / 2, 0.1, R / 2, 0.15);
        level.sendParticles(ParticleTypes.BUBBLE_POP, S.x, S.y + 0.2, S.z, 10, R / 2, 0.1, R / 2, 0.02);
        GearKit.muzzle(level, p, P, 0.9);
        Vfx.beam(level, GearKit.tip(p), S.add(0, 0.5, 0), HEX, 0.2, 6);

        List<LivingEntity> seized = new ArrayList<>();
        // Twelve ticks later the hands strike: everything in the circle takes 12 × power and two
        // rot, and is recorded in seized; non-heavy targets get Slowness amplifier 5, heavy ones
        // amplifier 1.
        later(level, p, 12, () -> { // the hands burst up and seize what's inside
            for (Vec3 q : hands) {
                Vfx.pillar(level, q, P, 2.2, 0.45);
                // The centre hand is the same object as S, so the reference comparison picks it
                // out and gives it a random facing; ring hands face the centre.
                float yaw = q == S ? level.getRandom().nextFloat() * 360 : yawTo(q, S);
                Vfx.claw(level, q.add(0, 1.2, 0), yaw, -70, 1.6, P);
                level.sendParticles(mud(), q.x, q.y + 0.3, q.z, 6, 0.25, 0.3, 0.25, 0.12);
            }
            for (LivingEntity e : flatIn(level, p, S, R, 2.5)) {
                hit(level, p, e, 12 * pw);
                rot(level, p, e, 2);
                resonate(p, "hags_crook", 2);
                seized.add(e);
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, heavy(e) ? 1 : 5), p);
            }
            GearKit.kick(level, p, 0.2);
        });
        // Runs from tick 13 through tick 39, right up to the slam: each seized target is moved 6 %
        // of its offset toward the centre per tick, is never allowed upward speed and has its fall
        // distance cleared.
        every(level, p, 13, 1, 27, tick -> { // hold the seized toward the centre and clear their fall
            for (LivingEntity e : seized) {
                if (!live(e) || heavy(e)) {
                    continue;
                }
                Vec3 d = S.subtract(e.position());
                Vec3 v = e.getDeltaMovement();
                e.setDeltaMovement(d.x * 0.06, Math.min(0, v.y) - 0.04, d.z * 0.06);
                e.syncVelocity = true;
                e.fallDistance = 0;
                if (tick % 4 == 0) {
                    Vfx.gather(level, e.position().add(0, 0.4, 0), P, 0.9, 3);
                }
                if (tick % 8 == 0) {
                    level.sendParticles(mud(), e.getX(), e.getY() + 0.2, e.getZ(), 4, 0.3, 0.1, 0.3, 0.1);
                }
            }
        });
        // The slam at tick 40 picks its targets again, so anything that walked into the circle
        // since the seize is hit too, while seized targets that left are not.
        later(level, p, 40, () -> { // the slam
            for (LivingEntity e : flatIn(level, p, S, R, 2.5)) {
                hit(level, p, e, 10 * pw);
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2), p);
                if (!heavy(e)) {
                    e.setDeltaMovement(0, -1.0, 0);
                    e.syncVelocity = true;
                }
            }
            Vfx.heavyImpact(level, S, P, 0.9);
            Vfx.shockwave(level, S, P, R);
            Vfx.debris(level, S.add(0, 0.3, 0), LEAF, P.glow(), 14, 0.4);
            level.sendParticles(mud(), S.x, S.y + 0.3, S.z, 30, R / 2, 0.3, R / 2, 0.25);
            level.sendParticles(ParticleTypes.SPLASH, S.x, S.y + 0.3, S.z, 20, R / 2, 0.2, R / 2, 0.2);
            soundAt(level, S, 1.2F, 0.9F, "weapon.hags_crook.slam", "weapon.hags_crook.alt");
            if (emp) {
                pool(level, p, S, 3.0, 100, Kind.BLACK);
            }
        });
        return true;
    }

    /** Charge pulse: a rune circle at the aim point growing with the level, a ring at the feet, the
     *  crook's tip gathering. */
    static void hexLevel(ServerLevel level, Player p, WeaponKit kit, int c, boolean max) {
        // c is the charge level reached; the rune radius 2 + 1.5 c equals the radius cronesHex
        // uses, so the circle shows the area about to be hexed (3.5 at level 1, 6.5 at level 3).
        Vec3 S = aim(level, p, 24);
        Vec3 at = GearKit.tip(p);
        Vfx.runeCircle(level, S, 2.0 + 1.5 * c, HEX, 18, 0.04F + 0.02F * c, GLYPH);
        Vfx.gather(level, at, HEX, 1.3, 6);
        Vfx.flare(level, at, HEX.glow(), 0.9 + 0.35 * c, 6);
        Vfx.ring(level, p.position(), HEX.glow(), 0.8 + 0.4 * c, 8);
        if (max) {
            Vfx.chargeUp(level, at, HEX, 10);
            Vfx.wisps(level, at, HEX, 3, 0.7, 24);
        }
    }

    /** Charge cast: hexes everyone in the circle (Weakness, Slowness, Glowing); at level 3 it draws the
     *  victims toward the centre for a second and keeps hexing newcomers for three seconds. */
    static boolean cronesHex(GearUse u) {
        var level = u.level();
        var p = u.player();
        // The charge level is clamped to 1–3, so any value outside that range still casts as level
        // 1 or level 3.
        int L = Math.max(1, Math.min(3, u.charge()));
        float pw = u.power();
        boolean emp = u.empowered();
        Vec3 S = aim(level, p, 24);
        double R = 2.0 + 1.5 * L;
        List<LivingEntity> victims = flatIn(level, p, S, R, 3.0);
        // Below level 3 an empty circle fails the cast; at level 3 it goes ahead anyway because
        // the grip pulses can still hex enemies that walk in.
        if (victims.isEmpty() && L < 3) {
            return false;
        }
        int marks = 0;
        for (LivingEntity e : victims) {
            hit(level, p, e, (5 + 2 * L) * pw);
            // Hex time is 100 + 40 L ticks (220 at level 3); Empowered makes the hex jump on
            // death, and level 3 makes its Slowness stronger.
            hex(level, p, e, 100 + 40 * L, emp, L >= 3);
            // Level 1 adds no rot, since rot returns early for a count of zero.
            rot(level, p, e, L - 1);
            resonate(p, "hags_crook", 4);
            // Only the first six victims get their own rune marker; the rest are hexed without
            // one.
            if (marks++ < 6) {
                Vfx.runeCircle(level, ground(level, e.position()), 0.9, HEX, 30, 0.1F, GLYPH);
            }
        }
        Vfx.runeCircle(level, S, R, HEX, 30, 0.12F, GLYPH);
        Vfx.nova(level, S.add(0, 0.4, 0), HEX, R);
        Vfx.pillar(level, S, HEX, 3 + L, 0.5 + 0.1 * L);
        Vfx.beam(level, GearKit.tip(p), S.add(0, 1, 0), HEX, 0.3, 8);
        Vfx.flare(level, S.add(0, 1, 0), HEX.glow(), 2.0 + 0.5 * L, 8);
        if (L >= 3) {
            Vfx.radialFlash(level, S, 14, HEX.glow(), 0.35F);
        }
        if (!victims.isEmpty()) {
            soundAt(level, S, 1.0F, 1.0F, "weapon.hags_crook.hex", "weapon.hags_crook.alt");
        }
        if (emp) {
            GearKit.empowerFlourish(level, p, HEX);
        }
        if (L >= 3) {
            // For ticks 1–20 non-heavy victims are pulled horizontally at 0.12 per tick toward the
            // centre until they are within 0.8 blocks (0.64 squared); vertical motion is left
            // alone.
            every(level, p, 1, 1, 20, i -> { // draw in
                for (LivingEntity ex : victims) {
                    if (!live(ex) || heavy(ex)) {
                        continue;
                    }
                    Vec3 d = flat(S.subtract(ex.position()));
                    if (d.lengthSqr() > 0.64) {
                        Vec3 v = d.normalize().scale(0.12);
                        ex.setDeltaMovement(v.x, ex.getDeltaMovement().y, v.z);
                        ex.syncVelocity = true;
                    }
                }
            });
            // Six pulses at ticks 10, 20 … 60 cover three seconds; each hexes any enemy in the
            // circle that is not already hexed, for 60 ticks, without jumping.
            every(level, p, 10, 10, 6, i -> { // grip pulses
                Vfx.ring(level, S.add(0, 0.05, 0), HEX.glow(), R, 10);
                for (LivingEntity ex : flatIn(level, p, S, R, 3.0)) {
                    if (!hexed(ex)) {
                        hex(level, p, ex, 60, false, false);
                        Vfx.flare(level, center(ex), HEX.glow(), 1.0, 5);
                    }
                }
            });
        }
        return true;
    }

    /** Passive: every strike rots and tugs a distant non-heavy target closer; striking a hexed target
     *  also flies a small wisp at the nearest other enemy (one second cooldown). */
    static void cronesHook(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        // Passives are called with the attacker, the target and the item; only a player attacker
        // triggers anything.
        if (!(a instanceof Player p)) {
            return;
        }
        rot(level, p, t, 1);
        // Targets further than 1.8 blocks are tugged 0.35 horizontally toward the attacker with a
        // small 0.1 lift; the zero-length check covers a target standing at the same horizontal
        // spot.
        if (valid(t) && !heavy(t) && a.distanceTo(t) > 1.8) {
            Vec3 in = flat(a.position().subtract(t.position()));
            if (in.lengthSqr() > 1.0E-4) {
                in = in.normalize().scale(0.35);
                t.push(in.x, 0.1, in.z);
                t.syncVelocity = true;
            }
        }
        GearKit.hitSpark(level, t, P);
        Vfx.beam(level, center(t), a.getEyePosition().add(0, -0.4, 0).add(a.getLookAngle().scale(0.8)),
                P, 0.14);
        Vfx.ring(level, ground(level, t.position()).add(0, 0.05, 0), P.glow(), 0.8, 8);

        GearState state = GearState.of(p);
        if (hexed(t) && state.ready(HOOK_WISP)) {
            state.cooldown(HOOK_WISP, 20);
            // The wisp goes to the nearest enemy within 10 blocks other than the struck target,
            // and falls back to the struck target when there is none.
            LivingEntity to = nearest(level, p, t.position(), 10, t);
            if (to == null) {
                to = t;
            }
            // Launched from 2.4 blocks above the attacker's feet with 0.25 upward and 0.25 toward
            // its target; homingDelay 2 means it starts steering on its third tick.
            Vec3 from = a.position().add(0, 2.4, 0);
            Vec3 dir = aimPoint(to).subtract(from);
            Vec3 vel = new Vec3(0, 0.25, 0).add(dir.lengthSqr() > 1.0E-4 ? dir.normalize().scale(0.25) : Vec3.ZERO);
            Wisp w = wisp(level, p, from, vel, to);
            if (w != null) {
                w.homingDelay = 2;
                w.life = 50;
                w.onHit = (hitWisp, e, at) -> {
                    // The hook wisp deals a flat 4, not scaled by weapon power.
                    hit(level, p, e, 4);
                    rot(level, p, e, 1);
                    Vfx.impact(level, at, WISP, 0.45);
                    Vfx.flare(level, at, WISP.glow(), 1.1, 5);
                    soundAt(level, at, 0.6F, 1.3F + level.getRandom().nextFloat() * 0.2F,
                            "weapon.hags_crook.wisp", "weapon.hags_crook.proc");
                };
                Vfx.flare(level, from, WISP.glow(), 1.0, 6);
                GearKit.procSound(level, t, "hags_crook");
            }
        }
    }

    // ====================  LEECHBLADE  ====================

    /** Primary: one arc cleave, then (empowered) a backhand a beat later; each cleave bleeds, rots and
     *  heals per enemy struck. */
    static boolean raspingCleave(GearUse u) {
        var level = u.level();
        var p = u.player();
        boolean emp = u.empowered();
        float pw = u.power();
        // The forward cleave deals 11 × power; the empowered backhand six ticks later deals 7.7 ×
        // power, 70 % of it.
        cleave(level, p, 11 * pw, emp, false);
        if (emp) {
            GearKit.empowerFlourish(level, p, LEECH);
            later(level, p, 6, () -> {
                cleave(level, p, 7.7F * pw, true, true);
                GearKit.sound(level, p, 0.9F, 1.15F, "weapon.leechblade.use");
            });
        }
        GearKit.kick(level, p, 0.2);
        return true;
    }

    /**
     * Sweeps a 200° arc (half-angle 100) of 4.8 blocks in front of the player, strikes each enemy
     * in it and then heals by how many were hit.
     */
    private static void cleave(ServerLevel level, Player p, float damage, boolean emp, boolean backhand) {
        Vec3 c = GearKit.eye(p).add(0, -0.4, 0);
        float yaw = p.getYRot();
        float pitch = p.getXRot() * 0.5F;
        if (backhand) {
            // The backhand draws its arc mirrored, with the opposite angle and sweep sign.
            Vfx.slashArc(level, c, yaw, pitch, -20, 4.8, LEECH, -200);
        } else {
            Vfx.slashArc(level, c, yaw, pitch, 20, 4.8, LEECH, 200);
            Vfx.slashArc(level, c, yaw, pitch, 26, 4.2, P, 160);
        }
        Vec3 chest = chest(p);
        int n = 0;
        for (LivingEntity e : arc(level, p, 4.8, 100)) {
            hitStrike(level, p, e, damage);
            bleed(p, e, 60);
            rot(level, p, e, 1);
            // Only the forward cleave feeds resonance, so the empowered backhand does not add a
            // second share.
            if (!backhand) {
                resonate(p, "leechblade", 2);
            }
            Vec3 at = center(e);
            Vfx.impact(level, at, LEECH, 0.45);
            Vfx.sparks(level, at, LEECH.glow(), 6, 0.25, 0.16);
            Vfx.beam(level, at, chest, LEECH, 0.16, 6);
            n++;
        }
        if (n > 0) {
            // The heal is per enemy struck, capped: unempowered three hits heal min(4, 3) = 3,
            // empowered five hits heal min(8, 10) = 8.
            float per = emp ? 2 : 1;
            p.heal(Math.min(emp ? 8 : 4, per * n));
            Vfx.gather(level, chest, LEECH, 1.2, 6);
        }
    }

    /** Alt: tethers up to six visible enemies (wounded ones first), draining 1.5 damage per tick of the
     *  channel; the final drink consumes their rot for bonus damage and healing, overflowing into the
     *  mire-drink absorption. Empowered drains faster and drags the victims toward you. */
    static boolean exsanguinate(GearUse u) {
        var level = u.level();
        var p = u.player();
        boolean emp = u.empowered();
        float pw = u.power();
        List<LivingEntity> all = new ArrayList<>();
        for (LivingEntity e : u.enemies(p.position(), 9)) {
            if (p.hasLineOfSight(e)) {
                all.add(e);
            }
        }
        if (all.isEmpty()) {
            return false;
        }
        // Enemies that are rotting, bleeding or latched sort ahead of the rest, with ties broken
        // by distance, before the list is cut to six.
        all.sort(Comparator.comparingInt((LivingEntity victim) -> wounded(victim) ? 0 : 1)
                .thenComparingDouble(victim -> victim.distanceToSqr(p)));
        // The sublist is copied so victims stays valid on its own for the scheduled drain
        // callbacks.
        List<LivingEntity> victims = new ArrayList<>(all.subList(0, Math.min(6, all.size())));

        Vec3 chest = chest(p);
        for (LivingEntity e : victims) {
            Vfx.beam(level, center(e), chest, LEECH, 0.28, 30);
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, heavy(e) ? 0 : 2), p);
        }
        Vfx.runeCircle(level, ground(level, p.position()), 2.2, LEECH, 32, 0.08F, GLYPH);
        Vfx.flare(level, chest, LEECH.glow(), 1.6, 8);

        // Both versions end at tick 30: unempowered drains 6 times at ticks 5, 10 … 30, empowered
        // 10 times at ticks 3, 6 … 30, each drain hitting every tether for 1.5 × power.
        int step = emp ? 3 : 5;
        int drains = 30 / step;
        every(level, p, step, step, drains, i -> { // each drain hurts every tether; the last one drinks
            Vec3 to = chest(p);
            for (LivingEntity victim : victims) {
                // Victims that died or moved more than 12 blocks away are skipped for this drain
                // but stay in the list and can be drained again if they come back in range.
                if (!live(victim) || victim.distanceTo(p) > 12) {
                    continue;
                }
                Vec3 at = center(victim);
                hit(level, p, victim, 1.5F * pw);
                Vec3 dir = to.subtract(at);
                Vfx.streaks(level, at, dir.lengthSqr() > 1.0E-4 ? dir.normalize() : new Vec3(0, 1, 0), LEECH, 3);
                Vfx.sparks(level, at, LEECH.glow(), 3, 0.2, 0.14);
                Vfx.beam(level, at, to, LEECH, 0.12);
            }
            // Only the final step index also drinks, so the rot is consumed once, on the last
            // drain.
            if (i == drains - 1) {
                drink(level, p, victims, emp, pw);
            }
        });
        if (emp) { // the tethers drag the victims in
            // For 30 ticks empowered tethers push each non-heavy victim 0.08 per tick toward the
            // player until it is within 1.5 blocks (2.25 squared).
            every(level, p, 1, 1, 30, i -> {
                for (LivingEntity victim : victims) {
                    if (!live(victim) || heavy(victim) || victim.distanceTo(p) > 12) {
                        continue;
                    }
                    Vec3 d = flat(p.position().subtract(victim.position()));
                    if (d.lengthSqr() > 2.25) {
                        d = d.normalize().scale(0.08);
                        victim.push(d.x, 0, d.z);
                        victim.syncVelocity = true;
                    }
                }
            });
        }
        return true;
    }

    /**
     * Consumes each tethered victim's rot: a target with s stacks takes (5 + 3 s) × power and adds
     * 1 + s to the amount drunk, and its stacks are set to zero without blooming.
     */
    private static void drink(ServerLevel level, Player p, List<LivingEntity> victims, boolean emp, float pw) {
        float drunk = 0;
        int n = 0;
        for (LivingEntity e : victims) {
            if (!live(e) || e.distanceTo(p) > 12) {
                continue;
            }
            int s = 0;
            Rot r = ROT.get(e);
            if (r != null) {
                s = r.stacks;
                r.stacks = 0;
            }
            hit(level, p, e, (5 + 3 * s) * pw);
            drunk += 1 + s;
            resonate(p, "leechblade", 2);
            Vfx.impact(level, center(e), LEECH, 0.7);
            Vfx.debris(level, center(e), LEAF, TOX.glow(), 4, 0.3);
            n++;
        }
        Vec3 chest = chest(p);
        Vfx.nova(level, chest, LEECH, 2.5);
        Vfx.auraRing(level, p.position(), LEECH, 1.4);
        Vfx.flare(level, chest, LEECH.glow(), 2.4, 8);
        soundAt(level, p.position(), 1.1F, 1.0F, "weapon.leechblade.drink", "weapon.leechblade.alt");
        // Visuals and sound play even when nothing was in range; only the healing is skipped.
        if (n == 0) {
            return;
        }
        // Example, unempowered, three victims with 4 stacks each: drunk = 15, heal = min(15, 12) =
        // 12, overflow = min(6, 3) = 3 absorption.
        float heal = Math.min(drunk, emp ? 18 : 12);
        p.heal(heal);
        float over = Math.min(6, drunk - heal);
        if (over > 0) {
            // DRINK is recorded before absorbCap, so the cap it computes already includes the 6
            // from this drink when the absorption is raised; the overflow lasts 400 ticks.
            DRINK.put(p.getUUID(), clock + 400);
            absorbCap(p);
            float cur = p.getAbsorptionAmount();
            // Absorption only rises, to at most 6: with 4 already and 3 overflowing the result is
            // max(4, min(6, 7)) = 6, and with 8 already it stays at 8.
            p.setAbsorptionAmount(Math.max(cur, Math.min(6, cur + over)));
        }
    }

    /** Charge pulse: glint building at the blade's tip, a ring at the feet. */
    static void lungeLevel(ServerLevel level, Player p, WeaponKit kit, int c, boolean max) {
        Vec3 at = GearKit.tip(p);
        Vfx.gather(level, at, LEECH, 1.0, 5);
        Vfx.ring(level, p.position(), LEECH.glow(), 0.6 + 0.4 * c, 8);
        Vfx.flare(level, at, LEECH.glow(), 0.8 + 0.3 * c, 5);
        if (max) {
            Vfx.glint(level, at, LEECH.core(), 1.2);
            Vfx.sparks(level, at, LEECH.glow(), 8, 0.25, 0.16);
        }
    }

    /** Charge cast: a dash (no fall damage) that strikes, bleeds and rots everything on the way, heals
     *  per hit, and latches the last living target struck for five seconds. */
    static boolean leechLunge(GearUse u) {
        var level = u.level();
        var p = u.player();
        int L = Math.max(1, Math.min(3, u.charge()));
        float pw = u.power();
        Vec3 dir = GearKit.flatLook(p);
        Vec3 start = p.position();
        float yaw = p.getYRot();
        // Dash length in ticks is 6 + 2 L and the speed is (5 + 3 L) / T blocks per tick: level 1
        // runs 8 ticks at 1.0, level 3 runs 12 ticks at about 1.17.
        int T = 6 + 2 * L;
        double v = (5 + 3 * L) / (double) T;
        GearKit.dash(p, 1.1 + 0.3 * L, 0.12);
        Set<LivingEntity> struck = new HashSet<>();
        List<LivingEntity> order = new ArrayList<>();
        // A one-element array so the per-tick lambda can record that a wall stopped the dash.
        boolean[] stopped = {false};
        every(level, p, 1, 1, T, i -> {
            p.resetFallDistance();
            if (!stopped[0]) { // hold the dash speed level across ground seams; only walls stop it
                // After the first tick a server player's real movement is read, so vertical speed
                // follows gravity and slopes while horizontal speed is held at the dash value.
                Vec3 m = i > 0 && p instanceof ServerPlayer sp ? sp.getKnownMovement() : p.getDeltaMovement();
                // A horizontal collision ends the dash for good: horizontal motion is zeroed and
                // upward motion is dropped, while a fall continues.
                if (i > 0 && p.horizontalCollision) {
                    stopped[0] = true;
                    p.setDeltaMovement(0, Math.min(0, m.y), 0);
                } else {
                    // The last two ticks run at 45 % speed so the dash eases out instead of
                    // stopping dead.
                    double k = i >= T - 2 ? 0.45 : 1.0;
                    p.setDeltaMovement(dir.x * v * k, m.y, dir.z * v * k);
                }
                p.syncVelocity = true;
            }
            Vec3 body = p.position().add(0, 0.9, 0);
            for (LivingEntity e : GearKit.enemies(level, p, body, 5)) {
                // Each enemy is struck once per dash, and only while its bounding box is within
                // 1.8 blocks of a point 0.9 above the player's feet.
                if (struck.contains(e) || boxDist(e, body) > 1.8) {
                    continue;
                }
                struck.add(e);
                order.add(e);
                hitStrike(level, p, e, (8 + 4 * L) * pw);
                bleed(p, e, 60);
                rot(level, p, e, 1);
                p.heal(1);
                resonate(p, "leechblade", 2);
                Vec3 at = center(e);
                Vfx.claw(level, at, yaw, 0, 1.6, LEECH);
                Vfx.impact(level, at, LEECH, 0.5);
            }
            if (i % 2 == 0) {
                Vec3 at = p.position().add(0, 1, 0);
                Vfx.trail(level, at, LEECH, 0.6);
                Vfx.streaks(level, at, dir, LEECH, 4);
            }
        });
        // One tick after the dash, the latch goes to the most recently struck target that is still
        // alive, searching the strike order backwards.
        later(level, p, T + 1, () -> {
            p.resetFallDistance();
            Vfx.dashTrail(level, start.add(0, 1, 0), p.position().add(0, 1, 0), LEECH);
            LivingEntity last = null;
            for (int k = order.size() - 1; k >= 0; k--) {
                if (live(order.get(k))) {
                    last = order.get(k);
                    break;
                }
            }
            if (last != null) {
                latch(p, last, 100);
                Vec3 at = center(last);
                Vfx.flare(level, at, LEECH.glow(), 1.4, 6);
                soundAt(level, at, 0.9F, 1.2F, "weapon.leechblade.proc");
            }
        });
        // Fall distance is cleared once more five ticks after the latch, covering a drop that
        // starts just after the dash ends.
        later(level, p, T + 6, p::resetFallDistance);
        return true;
    }

    /** Passive: hits heal on a half-second cooldown (more per rot stack on the target); every third hit
     *  on the same target within four seconds rots and bleeds it. */
    static void leech(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) {
            return;
        }
        GearState state = GearState.of(p);
        if (state.ready(LEECH_HEAL)) {
            state.cooldown(LEECH_HEAL, 10);
            // Heals 1 plus 0.5 per rot stack on the target, capped at 3.5: a target with 2 stacks
            // heals 2.0; the cooldown is 10 ticks.
            p.heal(Math.min(3.5F, 1 + 0.5F * rotStacks(t)));
        }
        Vec3 at = center(t);
        if (valid(t)) {
            Hits h = LEECH_COUNT.computeIfAbsent(t, k -> new HashMap<>())
                    .computeIfAbsent(p.getUUID(), k -> new Hits());
            // A gap of more than 80 ticks since this player's last hit on the target restarts the
            // count, so only three hits within four seconds of each other proc.
            if (clock - h.last > 80) {
                h.count = 0;
            }
            h.count++;
            h.last = clock;
            // The count resets on the proc, so the sixth hit in a row procs again rather than
            // every hit after the third.
            if (h.count >= 3) {
                h.count = 0;
                rot(level, p, t, 1);
                bleed(p, t, 60);
                GearKit.procSound(level, t, "leechblade");
                Vfx.slashArc(level, at, a.getYRot(), 0, 45, 1.4, LEECH, 90);
                Vfx.sparks(level, at, LEECH.glow(), 8, 0.3, 0.2);
            }
        }
        GearKit.hitSpark(level, t, LEECH);
        Vfx.beam(level, at, chest(a), LEECH, 0.12);
    }

    // ====================  BOGSPITTER  ====================

    /** Primary: three globs lobbed on arcs, led to where the target is heading, splat into poison pools
     *  that tick and tag rot; Empowered spits five. */
    static boolean bileVolley(GearUse u) {
        var level = u.level();
        var p = u.player();
        boolean emp = u.empowered();
        float pw = u.power();
        Vec3 from = GearKit.tip(p);
        LivingEntity t = GearKit.lookTarget(level, p, 28);
        Vec3 a0 = t != null ? t.position() : aim(level, p, 28);
        // Flight time in ticks equals the horizontal distance rounded, clamped to 10–24: a target
        // 6 blocks away gives 10 ticks, one 30 blocks away gives 24.
        int n = Mth.clamp((int) Math.round(Math.hypot(a0.x - from.x, a0.z - from.z)), 10, 24);
        Vec3 A = a0;
        if (t != null) { // throw at where they'll run, not where they stand
            // Leads the target by its current horizontal velocity times the flight time, capped at
            // 6 blocks: moving 0.2 per tick over 20 ticks gives a 4-block lead.
            Vec3 lead = flat(t.getDeltaMovement()).scale(n);
            if (lead.lengthSqr() > 36) {
                lead = lead.normalize().scale(6);
            }
            A = ground(level, t.position().add(lead));
        }
        Vec3 f = flat(A.subtract(from));
        // When the landing spot is almost directly below the tip there is no horizontal direction,
        // so the player's flat look is used for spreading the globs.
        f = f.lengthSqr() < 1.0E-3 ? GearKit.flatLook(p) : f.normalize();
        Vec3 perp = new Vec3(-f.z, 0, f.x);
        int count = emp ? 5 : 3;
        for (int k = 0; k < count; k++) {
            // Globs land 2.2 blocks apart across the throw line: three land at offsets -2.2, 0 and
            // 2.2, five from -4.4 to 4.4.
            Vec3 land = ground(level, A.add(perp.scale((k - (count - 1) / 2.0) * 2.2)));
            Vfx.telegraphCircle(level, land, 2.0, n, TOX);
            // Vertical speed is the height change over n ticks plus 0.03 (n + 1); with stepGlob
            // subtracting 0.06 each tick before moving, total drop from gravity is 0.03 n (n + 1),
            // so after exactly n ticks the glob is at the landing height.
            Vec3 vel = land.subtract(from).scale(1.0 / n).add(0, 0.03 * (n + 1), 0);
            // The telegraph circle and the glob's life both use n, so the warning lasts as long as
            // the flight; globs past the cap of 32 are dropped silently.
            glob(level, p, from, vel, n, land, at -> globLand(level, p, at, emp, pw));
        }
        GearKit.muzzle(level, p, TOX, 1.0);
        Vfx.smoke(level, from, TOX.smoke(), 3, 0.3, 0.9);
        Vfx.sparks(level, from, TOX.core(), 6, 0.3, 0.16);
        if (emp) {
            GearKit.empowerFlourish(level, p, TOX);
        }
        return true;
    }

    private static void globLand(ServerLevel level, Player p, Vec3 at, boolean emp, float pw) {
        // Hits enemies within 2 blocks horizontally and 2 vertically of the landing point, then
        // leaves a bile pool (2.0 wide for 80 ticks, or 2.4 for 120 empowered).
        for (LivingEntity e : flatIn(level, p, at, 2.0, 2.0)) {
            hit(level, p, e, 7 * pw);
            rot(level, p, e, 1);
            e.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), p);
            if (!heavy(e)) {
                GearKit.knockAway(e, at, 0.3, 0.2);
            }
            resonate(p, "bogspitter", 2);
        }
        pool(level, p, at, emp ? 2.4 : 2.0, emp ? 120 : 80, Kind.BILE);
        Vec3 up = at.add(0, 0.3, 0);
        Vfx.explosion(level, up, TOX, 2.0);
        Vfx.debris(level, up, LEAF, TOX.glow(), 6, 0.3);
        soundAt(level, at, 0.9F, 0.9F + level.getRandom().nextFloat() * 0.2F,
                "weapon.bogspitter.splat", "weapon.bogspitter.proc");
    }

    /** Alt: a cone of swamp gas poisons and slows, then ignites to burn everything in it and set off
     *  the player's own pools in reach; Empowered widens the cone and leaves embers burning in it. */
    static boolean marshfire(GearUse u) {
        var level = u.level();
        var p = u.player();
        boolean emp = u.empowered();
        float pw = u.power();
        float yaw = p.getYRot();
        // Half-angle and range of the cone: 35° and 10 blocks, or 50° and 13 empowered; the cone
        // stays anchored to where and which way the player faced at cast time.
        float half = emp ? 50 : 35;
        double range = emp ? 13 : 10;
        Vec3 feet = p.position();
        Vec3 dir = GearKit.flatLook(p);
        Vec3 eye = GearKit.eye(p);
        Vec3 look = p.getLookAngle();
        Vfx.telegraphCone(level, ground(level, feet), yaw, half, range, 16, WISP);
        for (int k = 0; k < 6; k++) {
            Vfx.smoke(level, eye.add(look.scale(1.2 + 1.5 * k)), TOX.smoke(), 4, 0.5 + 0.3 * k, 1.8);
        }
        Vfx.streaks(level, eye, look, TOX, 8);
        for (LivingEntity e : cone(level, p, feet, dir, half, range)) {
            e.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), p);
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 0), p);
        }
        // Smoke fills the cone at ticks 2, 5, 8, 11 and 14 ahead of the ignition at tick 16.
        every(level, p, 2, 3, 5, i -> { // the gas fills the cone
            for (int n = 0; n < 2; n++) {
                Vfx.smoke(level, conePoint(level, feet, dir, half, range).add(0, 0.8, 0),
                        TOX.smoke(), 3, 0.6, 1.6);
            }
        });
        later(level, p, 16, () -> { // the gas ignites
            // The cone is searched again at ignition, so enemies that walked in during the gas
            // phase are burned and ones that left are spared.
            for (LivingEntity e : cone(level, p, feet, dir, half, range)) {
                hit(level, p, e, 16 * pw);
                e.igniteForSeconds(4);
                rot(level, p, e, 1);
                if (!heavy(e)) {
                    GearKit.knockAway(e, feet, 0.6, 0.25);
                }
                resonate(p, "bogspitter", 1);
            }
            Vfx.flare(level, GearKit.tip(p), WISP.glow(), 2.0, 6);
            GearKit.kick(level, p, 0.35);
            soundAt(level, feet.add(dir.scale(4)), 1.3F, 1.0F,
                    "weapon.bogspitter.ignite", "weapon.bogspitter.alt");
            // any of the player's live pools in the cone blows up
            int blasts = 0;
            double cos = Math.cos(Math.toRadians(half));
            for (Pool q : new ArrayList<>(POOLS)) {
                // Only the caster's own pools in the same level and within 3 blocks vertically can
                // detonate.
                if (q.level != level || !q.owner.equals(p.getUUID()) || Math.abs(q.at.y - feet.y) >= 3) {
                    continue;
                }
                Vec3 dx = flat(q.at.subtract(feet));
                double len = dx.length();
                // A pool counts when it is within range plus its radius and either covers the
                // caster's feet or lies inside the half-angle; a copy of POOLS is iterated because
                // blown pools are removed inside the loop.
                if (len > range + q.r || (len > q.r && dx.scale(1.0 / len).dot(dir) < cos)) {
                    continue;
                }
                POOLS.remove(q);
                Vfx.pillar(level, q.at, WISP, 3.0, 0.9);
                Vfx.explosion(level, q.at.add(0, 0.4, 0), WISP, q.r + 0.5);
                for (LivingEntity e : near(level, p, q.at, q.r + 0.5)) {
                    hit(level, p, e, 8 * pw);
                    e.igniteForSeconds(3);
                }
                // All qualifying pools blow, but only the first three play a sound.
                if (blasts++ < 3) {
                    soundAt(level, q.at, 1.1F, 1.2F, "weapon.bogspitter.ignite", "weapon.bogspitter.alt");
                }
            }
        });
        for (int j = 0; j < 5; j++) { // the flame front pops along the ground
            // The flame front pops at ticks 16–20, at 20 %, 40 % … 100 % of the range along the
            // cast direction.
            double d = range * 0.2 * (j + 1);
            later(level, p, 16 + j, () -> Vfx.explosion(level,
                    ground(level, feet.add(dir.scale(d))).add(0, 0.6, 0), WISP, 1.8));
        }
        if (emp) { // embers keep burning in the cone
            // Embers run 12 steps every 5 ticks from tick 21 to tick 76; the odd steps (six of
            // them) burn everything in the cone for 1.5 × power.
            every(level, p, 21, 5, 12, i -> {
                Vec3 lit = feet;
                for (int n = 0; n < 3; n++) {
                    lit = conePoint(level, feet, dir, half, range).add(0, 0.3, 0);
                    Vfx.embers(level, lit, WISP.glow(), 3, 0.5);
                }
                // The flare sits at the last of the three random ember points from this step.
                if (i % 2 == 1) {
                    Vfx.flare(level, lit, WISP.glow(), 1.4, 6);
                    for (LivingEntity victim : cone(level, p, feet, dir, half, range)) {
                        hit(level, p, victim, 1.5F * pw);
                        victim.igniteForSeconds(2);
                    }
                }
            });
        }
        return true;
    }

    /** Charge pulse: a ring at the aim point that widens with each level, the gourd's tip gathering. */
    static void gourdLevel(ServerLevel level, Player p, WeaponKit kit, int c, boolean max) {
        Vec3 S = aim(level, p, 22);
        Vec3 at = GearKit.tip(p);
        // The ring radius 3.5 + 3 (c - 1) equals the outer edge of the last ring festeringRings
        // fires at that level: 3.5, 6.5 and 9.5 blocks for levels 1–3.
        Vfx.ring(level, S.add(0, 0.05, 0), TOX.glow(), 3.5 + 3 * (c - 1), 12);
        Vfx.gather(level, at, TOX, 1.2, 6);
        Vfx.flare(level, at, TOX.glow(), 0.9 + 0.3 * c, 6);
        if (max) {
            Vfx.chargeUp(level, at, TOX, 10);
            Vfx.runeCircle(level, S, 9.5, TOX, 14, 0.05F, GLYPH);
        }
    }

    /** Charge cast: concentric bile rings erupt outward one after another (levels 1–3 are 1–3 rings,
     *  Empowered adds one); level 3 also leaves a pool in the centre and blooms the rot on everyone struck.
     *  Each wave lands a rot stack. */
    static boolean festeringRings(GearUse u) {
        var level = u.level();
        var p = u.player();
        int L = Math.max(1, Math.min(3, u.charge()));
        boolean emp = u.empowered();
        float pw = u.power();
        Vec3 S = aim(level, p, 22);
        // K rings fire; ring k covers the band from r0 to r1 and erupts 8 (k + 1) ticks after the
        // cast. For level 3 empowered (K = 4) the bands are 0–3.5 at 8, 3.5–6.5 at 16, 6.5–9.5 at
        // 24 and 9.5–12.5 at 32.
        int K = L + (emp ? 1 : 0);
        Set<LivingEntity> struck = new HashSet<>();
        for (int k = 0; k < K; k++) {
            final int ring = k;
            double r0 = k == 0 ? 0 : 3.5 + 3 * (k - 1);
            double r1 = 3.5 + 3 * k;
            int when = 8 * (k + 1);
            List<Vec3> qs = new ArrayList<>();
            if (k == 0) {
                Vfx.telegraphCircle(level, S, 3.5, when, TOX);
            } else {
                // Outer rings are marked by 3 + 3 k pillar points 1.5 blocks inside their band,
                // each ring rotated a further 0.35 radians so the points do not line up.
                int count = 3 + 3 * k;
                double rad = r0 + 1.5;
                double phase = k * 0.35;
                for (int i = 0; i < count; i++) {
                    double a = phase + i * Math.PI * 2 / count;
                    Vec3 q = ground(level, S.add(Math.cos(a) * rad, 0, Math.sin(a) * rad));
                    qs.add(q);
                    Vfx.telegraphCircle(level, q, 1.6, when, TOX);
                }
                Vfx.ring(level, S.add(0, 0.05, 0), TOX.glow(), r1, when);
            }
            // All rings share one struck set, so the level-3 finish can bloom everything any ring
            // hit.
            later(level, p, when, () -> erupt(level, p, S, ring, r0, r1, qs, L, pw, struck));
        }
        if (L >= 3) {
            // The finish runs two ticks after the last ring (26 ticks for K = 3), so every ring
            // has added its rot before bloomNow checks for three stacks.
            later(level, p, 8 * K + 2, () -> {
                pool(level, p, S, 3.5, 120, Kind.BILE);
                for (LivingEntity e : struck) {
                    bloomNow(level, p, e);
                }
            });
        }
        return true;
    }

    private static void erupt(ServerLevel level, Player p, Vec3 S, int ring, double r0, double r1,
                              List<Vec3> qs, int L, float pw, Set<LivingEntity> struck) {
        // Searches 4 blocks past the outer edge so wide bodies whose feet lie outside the band are
        // still found.
        for (LivingEntity e : GearKit.enemies(level, p, S, r1 + 4)) {
            if (Math.abs(e.getY() - S.y) >= 3) {
                continue;
            }
            double d = flatDist(e, S);
            double w = e.getBbWidth() / 2.0F;
            // A target is inside the band when its horizontal extent overlaps it: with r0 = 3.5,
            // feet 3.2 blocks out and half-width 0.3, d + w = 3.5 is not below r0, so it is hit; a
            // body straddling a boundary can be hit by both rings.
            if (d + w < r0 || d - w >= r1) {
                continue; // the new band of the wave only
            }
            hit(level, p, e, (12 + 3 * L) * pw);
            rot(level, p, e, 1);
            e.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), p);
            if (!heavy(e)) {
                e.push(0, 0.55, 0);
                e.syncVelocity = true;
            }
            resonate(p, "bogspitter", 2);
            struck.add(e);
        }
        if (ring == 0) {
            Vfx.heavyImpact(level, S, TOX, 0.9);
            Vfx.groundCrack(level, S, 3.5, TOX);
        } else {
            for (int i = 0; i < qs.size(); i++) {
                Vec3 q = qs.get(i);
                Vfx.pillar(level, q, TOX, 3.0, 0.8);
                if (i % 2 == 0) {
                    Vfx.debris(level, q, LEAF, TOX.glow(), 3, 0.3);
                }
            }
            Vfx.shockwave(level, S, TOX, r1);
        }
        soundAt(level, S, 1.2F, 0.85F + 0.1F * ring, "weapon.bogspitter.erupt", "weapon.bogspitter.use");
    }

    /** Passive: hits rot, and leave a small bile pool under the target (one second cooldown). */
    static void bileSplash(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) {
            return;
        }
        rot(level, p, t, 1);
        GearKit.hitSpark(level, t, TOX);
        GearState state = GearState.of(p);
        if (valid(t) && state.ready(SPLASH)) {
            state.cooldown(SPLASH, 20);
            // The splash pool is 1.2 wide, lasts 40 ticks and, like every pool, counts toward the
            // per-owner limit of eight.
            pool(level, p, ground(level, t.position()), 1.2, 40, Kind.BILE);
            Vec3 at = center(t);
            Vfx.impact(level, at, TOX, 0.4);
            Vfx.debris(level, at, LEAF, TOX.glow(), 4, 0.25);
            GearKit.procSound(level, t, "bogspitter");
        }
    }

    // ====================  MIREROOT ARMOR  ====================

    /** Two pieces: poison is cleansed and water breathing kept up; in water, rain or your own pools you
     *  slowly heal. */
    static void bogBlooded(ServerLevel level, Player p, int pieces) {
        // Poison is cleared on every call; everything below only runs on ticks divisible by 20.
        if (p.hasEffect(MobEffects.POISON)) {
            p.removeEffect(MobEffects.POISON);
        }
        if (clock % 20 != 0) {
            return;
        }
        GearKit.keep(p, MobEffects.WATER_BREATHING, 0);
        BlockPos at = p.blockPosition();
        // Rain is checked at the feet and one block up.
        boolean mending = p.isInWater() || level.isRainingAt(at) || level.isRainingAt(at.above()) || inOwnPool(p);
        if (mending) {
            // Only reached on ticks divisible by 20, so this heals 1 every 40 ticks, and only
            // below full health.
            if (clock % 40 == 0 && p.getHealth() < p.getMaxHealth()) {
                p.heal(1);
            }
            if (clock % 60 == 0) {
                Vfx.auraRing(level, p.position(), P, 0.8);
                Vfx.debris(level, p.position().add(0, 1.8, 0), LEAF, P.glow(), 3, 0.1);
            }
        }
    }

    /** Four pieces: keeps an active willow shroud alive and ends it with a whip once it expires or its
     *  absorption is spent. */
    static void shroudTick(ServerLevel level, Player p, int pieces) {
        Shroud sh = SHROUDS.get(p.getUUID());
        if (sh == null) {
            return;
        }
        // Records the last tick the four-piece handled the shroud; tickPlayers ends the shroud
        // without the whip once this is more than two ticks old.
        sh.seen = clock;
        if (clock % 10 == 0) {
            Vfx.debris(level, top(p), LEAF, P.glow(), 2, 0.1);
        }
        // Ends on time, or once the absorption has fallen back to what the player had before; when
        // nothing was given (the buffer was already 8 or more) only time ends it.
        if (clock >= sh.until || sh.given > 0 && p.getAbsorptionAmount() <= sh.before) {
            endShroud(level, p, sh, true);
        }
    }

    /** Four pieces: a direct attacker gets rot (at most every half second) and, while shrouded, thorn
     *  damage; dropping under 40 % health raises the willow shroud (up to 8 absorption for 8 seconds). */
    static void mirerootHurt(ServerLevel level, Player p, @Nullable LivingEntity attacker,
                             DamageSource source, float taken, int pieces) {
        if (pieces < 4) {
            return;
        }
        // Only the direct attacker counts: a projectile is its own direct entity, so ranged hits
        // do not trigger this branch.
        if (attacker != null && source.getDirectEntity() == attacker && valid(attacker)) {
            Long last = ATTACKER_ROT.get(attacker);
            if (last == null || clock - last >= 10) {
                ATTACKER_ROT.put(attacker, clock);
                rot(level, p, attacker, 2);
                GearKit.proc(level, attacker, TOX);
            }
            if (SHROUDS.containsKey(p.getUUID())) { // thorns while shrouded
                Long lt = THORNS.get(attacker);
                if (lt == null || clock - lt >= 10) {
                    THORNS.put(attacker, clock);
                    hit(level, p, attacker, 3);
                    rot(level, p, attacker, 1);
                    Vfx.sparks(level, attacker.getEyePosition(), P.glow(), 6, 0.3, 0.18);
                }
            }
        }
        GearState state = GearState.of(p);
        // The shroud needs the player alive, not already shrouded, under 40 % of max health and
        // off cooldown; the 600-tick cooldown starts as it rises.
        if (p.isAlive() && !SHROUDS.containsKey(p.getUUID())
                && p.getHealth() < 0.4F * p.getMaxHealth() && state.ready(SHROUD_KEY)) {
            state.cooldown(SHROUD_KEY, 600); // that's the internal CD; the whole buff is 8 s
            Shroud sh = new Shroud();
            // Example: with 3 absorption, given = 5 and the player reaches 8; with 10 already,
            // given = 0 and the 160-tick shroud adds nothing.
            sh.before = p.getAbsorptionAmount();
            sh.until = clock + 160;
            sh.seen = clock;
            sh.given = Math.max(0, 8 - sh.before); // top the buffer up to 8; a fuller one rides
            SHROUDS.put(p.getUUID(), sh);
            // The shroud is stored before absorbCap runs, so the cap already includes the shroud's
            // 8 when the new absorption is set.
            absorbCap(p);
            p.setAbsorptionAmount(sh.before + sh.given);
            Vfx.shieldBubble(level, p.position().add(0, 1, 0), 1.3, P, 160);
            Vfx.debris(level, top(p), LEAF, P.glow(), 16, 0.3);
            Vfx.auraRing(level, p.position(), P, 1.4);
            GearKit.sound(level, p, 1.0F, 1.2F, "boss.bogrot.willow_shroud.hit", "armor.mireroot_armor.ability");
        }
    }

    private static void endShroud(ServerLevel level, Player p, Shroud sh, boolean whip) {
        // The shroud is removed first so the absorbCap call below drops the shroud's 8 from the
        // cap.
        SHROUDS.remove(p.getUUID());
        if (sh.given > 0) {
            // Absorption is trimmed back to the pre-shroud amount only if the shroud added any,
            // and never raised.
            p.setAbsorptionAmount(Math.min(p.getAbsorptionAmount(), sh.before));
        }
        absorbCap(p);
        if (whip && p.isAlive()) {
            Vec3 feet = p.position();
            // The whip hits for 8 within 4 blocks of the player's feet and knocks non-heavy
            // enemies away.
            for (LivingEntity e : near(level, p, feet, 4)) {
                hit(level, p, e, 8);
                rot(level, p, e, 1);
                if (!heavy(e)) {
                    GearKit.knockAway(e, feet, 1.2, 0.4);
                }
            }
            Vec3 chest = chest(p);
            Vfx.nova(level, chest, P, 4.0);
            Vfx.debris(level, chest, LEAF, P.glow(), 24, 0.5);
            GearKit.sound(level, p, 1.0F, 1.0F, "weapon.hags_crook.slam", "weapon.hags_crook.alt");
        }
    }

    // ====================  ULTIMATE  ====================

    /** Armor active: pulls non-heavy enemies within 10 blocks toward you for 28 ticks (heavy ones are
     *  slowed instead), then chomps everything within 4 blocks and exhales a poison nova over a black
     *  pool. */
    static boolean embraceOfTheMire(GearUse u) {
        var level = u.level();
        var p = u.player();
        Vec3 g = ground(level, p.position());
        Vfx.runeCircle(level, g, 10, HEX, 36, -0.06F, GLYPH);
        Vfx.vortex(level, g, 5, 4, TOX, 30);
        Vfx.telegraphCircle(level, g, 4, 30, LEECH);
        Vfx.shieldBubble(level, p.position().add(0, 1, 0), 1.4, P, 30);
        // Resistance lasts 40 ticks, covering the whole pull and the chomp at tick 30.
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40, 0, false, true, true));

        Set<LivingEntity> slowed = new HashSet<>();
        every(level, p, 1, 1, 28, i -> { // draw them in: the embrace closing
            Vec3 c = p.position();
            // Pull speed ramps linearly over steps 0–27: 0.096 per tick at the start up to 0.224
            // at the end; the centre follows the player each tick.
            double speed = (0.06 + 0.08 * i / 27.0) * 1.6;
            for (LivingEntity e : GearKit.enemies(level, p, c, 10)) {
                if (heavy(e)) {
                    // Heavy enemies are slowed once each, tracked by the set, instead of being
                    // pulled.
                    if (slowed.add(e)) {
                        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1), p);
                    }
                    continue;
                }
                Vec3 d = flat(c.subtract(e.position()));
                // Enemies already within 1.5 blocks (2.25 squared) are left where they are.
                if (d.lengthSqr() < 2.25) {
                    continue;
                }
                d = d.normalize().scale(speed);
                e.push(d.x, 0, d.z);
                e.syncVelocity = true;
            }
            if (i % 4 == 0) {
                Vfx.gather(level, chest(p), TOX, 3.0, 6);
            }
        });
        later(level, p, 30, () -> chomp(level, p));
        later(level, p, 40, () -> exhale(level, p));
        return true;
    }

    private static void chomp(ServerLevel level, Player p) {
        Vec3 feet = p.position();
        Vec3 g = ground(level, feet);
        Vec3 chest = chest(p);
        float yaw = p.getYRot();
        int n = 0;
        for (LivingEntity e : near(level, p, feet, 4)) {
            // Hits everything within 4 blocks for a flat 24, and the heal is 3 per victim capped
            // at 12: three victims heal 9, five heal 12.
            hit(level, p, e, 24);
            rot(level, p, e, 2);
            e.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0), p);
            Vfx.impact(level, center(e), LEECH, 0.6);
            n++;
        }
        if (n > 0) {
            p.heal(Math.min(12, 3 * n));
        }
        Vfx.slashArc(level, chest, yaw, 0, 90, 4.0, LEECH, 180);
        Vfx.slashArc(level, chest, yaw + 180, 0, 90, 4.0, LEECH, 180);
        // Six claws stand 60° apart on a 3-block circle, each facing the player's feet.
        for (int i = 0; i < 6; i++) {
            double a = Math.toRadians(i * 60);
            Vec3 q = ground(level, feet.add(Math.cos(a) * 3, 0, Math.sin(a) * 3));
            Vfx.claw(level, q.add(0, 1.0, 0), yawTo(q, feet), -60, 1.8, P);
        }
        Vfx.heavyImpact(level, g, P, 1.4);
        if (n > 0) {
            Vfx.impactFrame(level, g, 16.0, TOX.glow(), 0.6F);
        }
        soundAt(level, feet, 1.4F, 1.0F, "boss.bogrot.rot_mothers_embrace.hit",
                "weapon.leechblade.drink", "weapon.leechblade.alt");
        Vfx.telegraphCircle(level, g, 8, 10, TOX);
    }

    private static void exhale(ServerLevel level, Player p) {
        Vec3 feet = p.position();
        Vec3 g = ground(level, feet);
        Vec3 chest = chest(p);
        for (LivingEntity e : near(level, p, feet, 8)) {
            // Damage falls off with box distance: 12 at 0 blocks, 9 at 4, 6 at 8.
            double d = Math.min(8, boxDist(e, feet));
            hit(level, p, e, (float) (12 * (0.5 + 0.5 * (1 - d / 8.0))));
            rot(level, p, e, 2);
            e.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1), p);
            if (!heavy(e)) {
                GearKit.knockAway(e, feet, 1.2, 0.35);
            }
        }
        Vfx.nova(level, chest, TOX, 8.0);
        Vfx.radialFlash(level, g, 16, TOX.glow(), 0.45F);
        Vfx.debris(level, chest, LEAF, TOX.glow(), 20, 0.5);
        Vfx.groundCrack(level, g, 6.0, P);
        pool(level, p, g, 3.0, 100, Kind.BLACK);
        soundAt(level, feet, 1.3F, 0.9F, "weapon.bogspitter.erupt", "weapon.bogspitter.use");
    }

    // ====================  VOCABULARY  ====================

    private static void rot(ServerLevel level, Player p, LivingEntity e, int n) {
        // Rot never lands on players, armor stands or dead entities, and a zero or negative count
        // does nothing.
        if (n <= 0 || !valid(e)) {
            return;
        }
        Rot r = ROT.computeIfAbsent(e, k -> new Rot());
        // While the spent window after a bloom is open, new stacks are dropped; this also stops
        // rot from neighbouring blooms from setting the same target off again.
        if (r.spentUntil > clock) {
            return; // the spent-bloom window: fresh rot waits
        }
        r.stacks += n;
        // The owner becomes whoever added rot last, so tickRot damage is credited to that player;
        // gaining also restarts the decay timer.
        r.owner = p.getUUID();
        r.lastGain = clock;
        r.lastDecay = clock;
        boolean bogrot = isBogrot(e);
        // Hexed targets, Bogrot included, bloom at 3 stacks; unhexed ones at MAX_ROT (5); unhexed
        // Bogrot never blooms. Example: an unhexed mob at 4 stacks taking 1 more reaches 5 and
        // blooms.
        if (hexed(e) ? r.stacks >= 3 : !bogrot && r.stacks >= MAX_ROT) {
            bloom(level, p, e, r);
        } else {
            // Bogrot without the hex holds rot it can't bloom, capped at three.
            r.stacks = Math.min(r.stacks, bogrot ? 3 : MAX_ROT - 1);
        }
    }

    private static int rotStacks(LivingEntity e) {
        Rot r = ROT.get(e);
        return r == null ? 0 : r.stacks;
    }

    /** Blooms a target early once it holds at least three stacks. */
    private static void bloomNow(ServerLevel level, Player p, LivingEntity e) {
        // Lets festeringRings bloom at 3 stacks instead of 5, with the same spent-window and
        // Bogrot-only-while-hexed rules as rot.
        Rot r = ROT.get(e);
        if (r != null && live(e) && r.stacks >= 3 && r.spentUntil <= clock
                && (!isBogrot(e) || hexed(e))) {
            bloom(level, p, e, r);
        }
    }

    private static void bloom(ServerLevel level, Player p, LivingEntity e, Rot r) {
        // Stacks are zeroed and the 60-tick window set before any damage, so rot() calls that the
        // bloom sets off cannot re-enter it for this target.
        r.stacks = 0;
        r.spentUntil = clock + 60; // it can't re-catch for a while — no loop stacking on one target
        Vec3 c = center(e);
        Vec3 feet = e.position();
        boolean heavy = heavy(e); // read before the hit may kill it
        hit(level, p, e, 10);
        if (live(e)) {
            e.addEffect(new MobEffectInstance(MobEffects.POISON, heavy ? 40 : 60, heavy ? 0 : 1), p);
        }
        // Every other enemy within 3 blocks takes 5 and one rot, which can bloom them in turn.
        for (LivingEntity o : near(level, p, c, 3)) {
            if (o != e) {
                hit(level, p, o, 5);
                rot(level, p, o, 1);
            }
        }
        Vec3 g = ground(level, feet);
        pool(level, p, g, 1.8, 60, Kind.BILE);
        Vfx.nova(level, c, TOX, 2.5);
        Vfx.debris(level, c, LEAF, TOX.glow(), 14, 0.35);
        Vfx.flare(level, c, TOX.core(), 2.0, 8);
        Vfx.groundCrack(level, g, 1.8, TOX);
        soundAt(level, c, 1.1F, 0.95F + level.getRandom().nextFloat() * 0.1F,
                "weapon.hags_crook.bloom", "weapon.hags_crook.proc");
        // Feed resonance to the first held Bogrot weapon that uses it.
        for (ItemStack held : new ItemStack[]{p.getMainHandItem(), p.getOffhandItem()}) {
            if (held.getItem() instanceof MysticWeapon w && w.kit().arsenal() instanceof BogrotArsenal
                    && w.kit().usesResonance()) {
                GearState.of(p).addResonance(w.gearId(), 5);
                break;
            }
        }
    }

    private static void hex(ServerLevel level, Player p, LivingEntity e, int ticks, boolean jumps, boolean strong) {
        if (valid(e)) {
            Hex h = HEXED.get(e);
            // An expired hex is replaced with a fresh one, so its old jump flag is not carried
            // over; a live hex is extended to whichever end is later.
            if (h == null || h.until <= clock) {
                h = new Hex();
                HEXED.put(e, h);
            }
            h.until = Math.max(h.until, clock + ticks);
            h.owner = p.getUUID();
            // OR-ing means a live hex that jumps keeps jumping even if a later, non-jumping hex
            // refreshes it.
            h.jumps |= jumps;
            boolean heavy = heavy(e);
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 0), p);
            // The three effects are reapplied for the full new duration on each call.
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, strong && !heavy ? 1 : 0), p);
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks, 0), p);
        }
    }

    private static boolean hexed(LivingEntity e) {
        Hex h = HEXED.get(e);
        return h != null && h.until > clock;
    }

    private static float hexMul(LivingEntity e) {
        // hit and hitStrike multiply by this, so a hexed target takes 20 % more: 10 becomes 12.
        return hexed(e) ? 1.2F : 1.0F;
    }

    /** Passes a dead target's jumping hex to the nearest unhexed enemy within 8 blocks, with the time
     *  it had left. */
    private static void jumpHex(ServerLevel level, @Nullable UUID ownerId, LivingEntity dead, Vec3 at, int left) {
        // Nothing jumps unless the hex's owner is online, alive and in the same level.
        ServerPlayer o = owner(level, ownerId);
        if (o == null) {
            return;
        }
        LivingEntity next = null;
        double best = Double.MAX_VALUE;
        // Picks the nearest enemy within 8 blocks that is not the dead one and not already hexed.
        for (LivingEntity c : GearKit.enemies(level, o, at, 8)) {
            double d = c.distanceToSqr(at);
            if (c != dead && !hexed(c) && d < best) {
                best = d;
                next = c;
            }
        }
        if (next != null) {
            // The new hex keeps jumping and gets the remaining time, so it can carry on from
            // target to target.
            hex(level, o, next, left, true, false);
            Vec3 to = center(next);
            Vfx.beam(level, at, to, HEX, 0.3, 8);
            Vfx.nova(level, to, HEX, 1.4);
            Vfx.runeCircle(level, ground(level, next.position()), 1.4, HEX, 30, 0.1F, GLYPH);
            soundAt(level, to, 0.9F, 1.2F, "weapon.hags_crook.hex", "weapon.hags_crook.alt");
        }
    }

    private static void bleed(Player p, LivingEntity e, int ticks) {
        if (valid(e)) {
            Dot d = BLEED.computeIfAbsent(e, k -> new Dot());
            // Bleed is extended to the later end, never shortened; the owner is updated to the
            // latest player.
            d.until = Math.max(d.until, clock + ticks);
            d.owner = p.getUUID();
        }
    }

    private static void latch(Player p, LivingEntity e, int ticks) {
        if (valid(e)) {
            Dot d = LATCH.computeIfAbsent(e, k -> new Dot());
            // A latch's end is set outright rather than extended, so latching again restarts its
            // timer.
            d.until = clock + ticks;
            d.owner = p.getUUID();
        }
    }

    /** Rotting, bleeding, or latched. */
    private static boolean wounded(LivingEntity e) {
        Dot b = BLEED.get(e);
        // A latch counts while its entry exists; tickDots removes expired ones.
        return rotStacks(e) > 0 || b != null && b.until > clock || LATCH.containsKey(e);
    }

    private static void burst(ServerLevel level, @Nullable UUID ownerId, Vec3 at) {
        // Damage needs the owner online in that level, but the explosion and sound play either
        // way.
        ServerPlayer o = owner(level, ownerId);
        if (o != null) {
            for (LivingEntity e : near(level, o, at, 2)) {
                hit(level, o, e, 4);
                rot(level, o, e, 1);
            }
        }
        Vfx.explosion(level, at, LEECH, 1.5);
        soundAt(level, at, 0.9F, 0.95F + level.getRandom().nextFloat() * 0.1F, "weapon.leechblade.proc");
    }

    private static void pool(ServerLevel level, Player owner, Vec3 at, double r, int ticks, Kind kind) {
        UUID id = owner.getUUID();
        int mine = 0;
        Pool oldest = null;
        // Counts the owner's pools; the first one found is the oldest since pools are appended in
        // order.
        for (Pool q : POOLS) {
            if (q.owner.equals(id)) {
                mine++;
                if (oldest == null) {
                    oldest = q;
                }
            }
        }
        // A ninth pool from the same owner evicts that owner's oldest; after that the list is kept
        // to 40 in total by dropping the oldest overall.
        if (mine >= 8) {
            POOLS.remove(oldest);
        }
        if (POOLS.size() >= 40) {
            POOLS.remove(0);
        }
        POOLS.add(new Pool(level, id, at, r, clock + ticks, kind));
        Vfx.groundCrack(level, at, r, kind == Kind.BILE ? TOX : P);
    }

    private static boolean inOwnPool(Player p) {
        for (Pool q : POOLS) {
            // Standing in a pool means same level, same owner, feet within 1.5 blocks vertically
            // and the body's edge inside the radius.
            if (q.level == p.level() && q.owner.equals(p.getUUID())
                    && Math.abs(p.getY() - q.at.y) < 1.5 && edgeDist(p, q.at) < q.r) {
                return true;
            }
        }
        return false;
    }

    // ====================  MACHINERY  ====================

    private record Task(long at, Runnable run) {}

    /**
     * Tasks run no earlier than the next tick: a delay of 0 is treated as 1, and the absolute tick
     * is stored.
     */
    private static void schedule(int ticks, Runnable r) {
        PENDING.add(new Task(clock + Math.max(1, ticks), r));
    }

    /**
     * The task is skipped if, when due, the player is dead, removed or in a different level.
     */
    private static void later(ServerLevel level, Player p, int ticks, Runnable r) {
        schedule(ticks, () -> {
            if (alive(p, level)) {
                r.run();
            }
        });
    }

    /**
     * Queues count steps at first, first + period, …, each given its step index; every step passes
     * the same player check as later.
     */
    private static void every(ServerLevel level, Player p, int first, int period, int count, IntConsumer step) {
        for (int i = 0; i < count; i++) {
            int n = i;
            later(level, p, first + period * i, () -> step.accept(n));
        }
    }

    /**
     * Leechblade passive counter: hits so far and the clock tick of the last one.
     */
    private static final class Hits {
        int count;
        long last;
    }

    @FunctionalInterface
    private interface OnWisp {
        void hit(Wisp w, LivingEntity e, Vec3 at);
    }

    private static final class Wisp {
        final ServerLevel level;
        final Player owner;
        Vec3 pos;
        Vec3 vel;
        int age;
        /**
         * Default flight: 70 ticks of life, steering from tick 5 at 16 % per tick, and speed that
         * grows from 0.55 by 0.03 per tick up to 0.95; callers override these after spawning.
         */
        int life = 70;
        int homingDelay = 4;
        double speed = 0.55;
        double maxSpeed = 0.95;
        double accel = 0.03;
        double homing = 0.16;
        double radius = 0.7;
        double size = 0.45;
        @Nullable LivingEntity target;
        Vfx.Palette pal = WISP;
        OnWisp onHit = (w, e, at) -> {};

        Wisp(ServerLevel level, Player owner, Vec3 pos, Vec3 vel, @Nullable LivingEntity target) {
            this.level = level;
            this.owner = owner;
            this.pos = pos;
            this.vel = vel;
            this.target = target;
        }
    }

    private static @Nullable Wisp wisp(ServerLevel level, Player owner, Vec3 from, Vec3 vel,
                                       @Nullable LivingEntity target) {
        // Counts both the live and staged wisps, so the cap of 48 holds even within a single tick.
        if (WISPS.size() + NEW_WISPS.size() >= 48) {
            return null; // wisp cap
        }
        Wisp w = new Wisp(level, owner, from, vel, target);
        NEW_WISPS.add(w);
        return w;
    }

    private static void tick(MinecraftServer server) {
        if (!PENDING.isEmpty()) {
            // Staged tasks join here, so anything scheduled during this tick's tasks waits at
            // least until the next tick.
            TASKS.addAll(PENDING);
            PENDING.clear();
        }
        if (!TASKS.isEmpty()) {
            List<Task> due = new ArrayList<>();
            // The predicate collects each due task while removing it, so due tasks leave the queue
            // before any of them runs.
            TASKS.removeIf(task -> task.at() <= clock && due.add(task));
            for (Task t : due) {
                // Each task is guarded on its own, so a failing task is logged and the rest still
                // run.
                try {
                    t.run().run();
                } catch (RuntimeException ex) {
                    MysticalTerrain.LOGGER.error("Bogrot gear task failed", ex);
                }
            }
        }
        if (!WISPS.isEmpty()) {
            WISPS.removeIf(w -> {
                try {
                    return stepWisp(w);
                } catch (RuntimeException err) {
                    MysticalTerrain.LOGGER.error("Bogrot gear wisp failed", err);
                    return true;
                }
            });
        }
        // Wisps forked during the step above are merged only now, so they first move on the next
        // tick.
        if (!NEW_WISPS.isEmpty()) { // spawned mid-iteration (a fork) — joins next tick
            WISPS.addAll(NEW_WISPS);
            NEW_WISPS.clear();
        }
        if (!GLOBS.isEmpty()) {
            GLOBS.removeIf(g -> {
                try {
                    return stepGlob(g);
                } catch (RuntimeException err) {
                    MysticalTerrain.LOGGER.error("Bogrot gear glob failed", err);
                    return true;
                }
            });
        }
        if (!NEW_GLOBS.isEmpty()) {
            GLOBS.addAll(NEW_GLOBS);
            NEW_GLOBS.clear();
        }
        // Pools, rot, dots, hex, previews (every 5 ticks) and player upkeep share one guard; the
        // clock still advances if one of them throws.
        try {
            tickPools();
            tickRot();
            tickDots();
            tickHex();
            if (clock % 5 == 0) {
                previews(server);
            }
            tickPlayers(server);
        } catch (RuntimeException ex) {
            MysticalTerrain.LOGGER.error("Bogrot gear tick failed", ex);
        }
        clock++;
    }

    /** Returns true when the wisp is spent. */
    private static boolean stepWisp(Wisp w) {
        if (!alive(w.owner, w.level)) {
            return true;
        }
        w.age++;
        // When its target dies the wisp retargets to the nearest enemy within 10 blocks, and flies
        // straight once none is left.
        if (w.target != null && !live(w.target)) {
            w.target = nearest(w.level, w.owner, w.pos, 10, null);
        }
        if (w.age > w.homingDelay && w.target != null) {
            Vec3 to = aimPoint(w.target).subtract(w.pos);
            if (to.lengthSqr() > 1.0E-4) {
                // Blends the velocity a fraction toward the desired one each tick; speed only
                // grows while homing, taking 14 ticks to go from 0.55 to 0.95.
                w.vel = w.vel.lerp(to.normalize().scale(w.speed), w.homing);
            }
            w.speed = Math.min(w.maxSpeed, w.speed + w.accel);
        }
        Vec3 next = w.pos.add(w.vel);
        // The block raycast shortens this tick's segment at a wall, so entities behind the wall
        // cannot be hit.
        var block = w.level.clip(new ClipContext(w.pos, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, w.owner));
        boolean wall = block.getType() != HitResult.Type.MISS;
        Vec3 end = wall ? block.getLocation() : next;
        LivingEntity struck = null;
        Vec3 at = end;
        double bestD = Double.MAX_VALUE;
        // Searches around the segment's midpoint with a 5-block margin, then takes the entity
        // whose slightly inflated box the segment enters first; an entity the wisp is already
        // inside counts as hit at the wisp's position.
        for (LivingEntity e : GearKit.enemies(w.level, w.owner, w.pos.add(end).scale(0.5),
                w.pos.distanceTo(end) / 2.0 + w.radius + 5)) {
            AABB box = e.getBoundingBox().inflate(w.radius * 0.5);
            Vec3 hitAt = box.contains(w.pos) ? w.pos : box.clip(w.pos, end).orElse(null);
            if (hitAt != null && hitAt.distanceToSqr(w.pos) < bestD) {
                bestD = hitAt.distanceToSqr(w.pos);
                struck = e;
                at = hitAt;
            }
        }
        // An entity hit is handled before the wall, so a target standing in front of the wall
        // still takes the hit.
        if (struck != null) {
            w.onHit.hit(w, struck, at);
            return true;
        }
        if (wall) {
            fizzle(w, end);
            return true;
        }
        w.pos = next;
        Vfx.trail(w.level, w.pos, w.pal, w.size);
        if (w.age % 3 == 0) {
            Vfx.embers(w.level, w.pos, w.pal.glow(), 1, 0.12);
        }
        // A wisp that reaches the end of its life fizzles without calling onHit.
        if (w.age >= w.life) {
            fizzle(w, w.pos);
            return true;
        }
        return false;
    }

    private static void fizzle(Wisp w, Vec3 at) {
        Vfx.flare(w.level, at, w.pal.glow(), 0.9, 5);
        Vfx.smoke(w.level, at, w.pal.smoke(), 2, 0.2, 0.6);
    }

    private static final class Glob {
        final ServerLevel level;
        final Player owner;
        Vec3 pos;
        Vec3 vel;
        int age;
        final int life;
        final Vec3 landing;
        final Consumer<Vec3> onLand;

        Glob(ServerLevel level, Player owner, Vec3 pos, Vec3 vel, int life, Vec3 landing, Consumer<Vec3> onLand) {
            this.level = level;
            this.owner = owner;
            this.pos = pos;
            this.vel = vel;
            this.life = life;
            this.landing = landing;
            this.onLand = onLand;
        }
    }

    /** Queues an arcing glob that lands on the precomputed spot when its life runs out. */
    private static void glob(ServerLevel level, Player owner, Vec3 from, Vec3 vel, int life, Vec3 landing,
                             Consumer<Vec3> onLand) {
        // Globs past the cap of 32 are dropped without calling their landing callback.
        if (GLOBS.size() + NEW_GLOBS.size() < 32) {
            NEW_GLOBS.add(new Glob(level, owner, from, vel, life, landing, onLand));
        }
    }

    /** Returns true once the glob lands. */
    private static boolean stepGlob(Glob g) {
        if (!alive(g.owner, g.level)) {
            return true;
        }
        g.age++;
        // Gravity is applied before moving, which is what bileVolley's launch speed assumes.
        g.vel = g.vel.add(0, -GLOB_G, 0);
        g.pos = g.pos.add(g.vel);
        Vfx.meteorTrail(g.level, g.pos, g.vel, TOX);
        if (g.age % 3 == 0) {
            Vfx.embers(g.level, g.pos, TOX.glow(), 1, 0.1);
        }
        if (g.age >= g.life) {
            // No block collision is checked in flight; the callback always gets the precomputed
            // landing point once life runs out.
            g.onLand.accept(g.landing);
            return true;
        }
        return false;
    }

    private static final class Pool {
        final ServerLevel level;
        final UUID owner;
        final Vec3 at;
        final double r;
        final long until;
        final Kind kind;

        Pool(ServerLevel level, UUID owner, Vec3 at, double r, long until, Kind kind) {
            this.level = level;
            this.owner = owner;
            this.at = at;
            this.r = r;
            this.until = until;
            this.kind = kind;
        }

        Vfx.Palette pal() {
            return kind == Kind.BILE ? TOX : P;
        }
    }

    private enum Kind {BILE, BLACK}

    /** Pools hurt what stands in them twice a second (bile poisons, black slows) and add rot once a
     *  second; they vanish when they expire or their owner is gone. */
    private static void tickPools() {
        if (POOLS.isEmpty()) {
            return;
        }
        boolean ten = clock % 10 == 0;
        boolean twenty = clock % 20 == 0;
        // Iterates a copy because the hits below can set off blooms that add and evict pools; the
        // contains check skips pools evicted earlier in this pass.
        for (Pool q : new ArrayList<>(POOLS)) {
            if (!POOLS.contains(q)) {
                continue;
            }
            var owner = owner(q.level, q.owner);
            Vfx.Palette pal = q.pal();
            // A pool ends at its expiry or as soon as its owner is offline, dead or in another
            // level.
            if (clock >= q.until || owner == null) {
                POOLS.remove(q);
                Vfx.smoke(q.level, q.at, pal.smoke(), 5, q.r * 0.7, 1.1);
                continue;
            }
            if (twenty) {
                Vfx.aura(q.level, q.at, pal, q.r);
                Vfx.smoke(q.level, q.at, pal.smoke(), 2, q.r * 0.6, 0.9);
                if (q.kind == Kind.BLACK) {
                    Vfx.ring(q.level, q.at.add(0, 0.05, 0), P.glow(), q.r, 20);
                }
            }
            if (ten) {
                // Every 10 ticks each enemy within the radius and 1.5 blocks vertically takes 1
                // damage; bile poisons, black slows non-heavy targets.
                for (LivingEntity e : flatIn(q.level, owner, q.at, q.r, 1.5)) {
                    hit(q.level, owner, e, 1.0F);
                    if (q.kind == Kind.BILE) {
                        e.addEffect(new MobEffectInstance(MobEffects.POISON, 30, 0), owner);
                    } else if (!heavy(e)) {
                        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 1), owner);
                    }
                    // Rot is only added on ticks divisible by 20, which always fall on a damage
                    // tick too.
                    if (twenty) {
                        rot(q.level, owner, e, 1);
                    }
                }
            }
        }
    }

    /** Once a second: rot deals 0.5 damage per stack for its owner, and after five seconds without a
     *  fresh stack it loses one every two seconds. */
    private static void tickRot() {
        if (clock % 20 != 0 || ROT.isEmpty()) {
            return;
        }
        Map<ServerLevel, Integer> tells = new HashMap<>();
        // Iterates a copy of the keys because the damage below can kill an entity and died removes
        // its entry.
        for (LivingEntity e : new ArrayList<>(ROT.keySet())) {
            Rot r = ROT.get(e);
            if (r == null) {
                continue;
            }
            if (!live(e) || !(e.level() instanceof ServerLevel level)) {
                ROT.remove(e);
                continue;
            }
            // Decay starts 100 ticks after the last gain and then removes one stack per 40 ticks:
            // 4 stacks gained at tick 0 fall to 3, 2, 1, 0 at ticks 100, 140, 180 and 220.
            if (r.stacks > 0 && clock - r.lastGain >= 100 && clock - r.lastDecay >= 40) {
                r.stacks--;
                r.lastDecay = clock;
            }
            if (r.stacks <= 0) {
                // An empty entry is kept until the spent window closes, because rot reads
                // spentUntil from it to refuse new stacks.
                if (r.spentUntil <= clock) {
                    ROT.remove(e);
                }
                continue;
            }
            int stacks = r.stacks;
            var o = owner(level, r.owner);
            if (o != null) {
                hit(level, o, e, 0.5F * stacks);
            }
            // Only the first 24 rotting targets per level get the visual tell each second.
            if (live(e) && tells.merge(level, 1, Integer::sum) <= 24) {
                Vfx.wisps(level, top(e).add(0, 0.5, 0), TOX, stacks, 0.45 + 0.1 * e.getBbWidth(), 22);
                if (stacks >= MAX_ROT - 1) {
                    Vfx.smoke(level, center(e), TOX.smoke(), 1, 0.3, 0.8);
                }
            }
        }
    }

    /** Bleed deals 1.5 a second; a latch drains 1.2 and heals its owner 0.5 twice a second, then bursts
     *  when it expires. */
    private static void tickDots() {
        boolean ten = clock % 10 == 0;
        if (ten && !BLEED.isEmpty()) {
            for (LivingEntity e : new ArrayList<>(BLEED.keySet())) {
                Dot d = BLEED.get(e);
                if (d == null) {
                    continue;
                }
                // Bleed is checked and sparked every 10 ticks, but damage lands only on ticks
                // divisible by 20.
                if (!live(e) || clock >= d.until || !(e.level() instanceof ServerLevel level)) {
                    BLEED.remove(e);
                    continue;
                }
                Vfx.sparks(level, center(e), LEECH.glow(), 2, 0.1, 0.12);
                if (clock % 20 == 0) {
                    var o = owner(level, d.owner);
                    if (o != null) {
                        hit(level, o, e, 1.5F);
                    }
                }
            }
        }
        if (clock % 5 == 0 && !LATCH.isEmpty()) {
            for (LivingEntity e : new ArrayList<>(LATCH.keySet())) {
                Dot d = LATCH.get(e);
                if (d == null) {
                    continue;
                }
                if (!live(e) || !(e.level() instanceof ServerLevel level)) {
                    LATCH.remove(e);
                    continue;
                }
                Vec3 mid = center(e);
                // An expired latch bursts at the target's centre; the drain below runs only on
                // ticks divisible by 10, twice a second.
                if (clock >= d.until) {
                    LATCH.remove(e);
                    burst(level, d.owner, mid);
                    continue;
                }
                Vfx.sparks(level, mid, LEECH.glow(), 2, 0.12, 0.12);
                if (ten) {
                    var o = owner(level, d.owner);
                    if (o != null) {
                        hit(level, o, e, 1.2F);
                        o.heal(0.5F);
                        if (o.distanceTo(e) < 16) {
                            Vfx.beam(level, mid, chest(o), LEECH, 0.1, 4);
                        }
                    }
                }
            }
        }
    }

    /** The hex's rings, twice a second; expired or dead entries are dropped. */
    private static void tickHex() {
        if (clock % 10 != 0 || HEXED.isEmpty()) {
            return;
        }
        for (LivingEntity e : new ArrayList<>(HEXED.keySet())) {
            Hex h = HEXED.get(e);
            if (h == null) {
                continue;
            }
            // Entries are dropped once dead, expired or not in a server level; the ring is sized
            // by the entity's width.
            if (!live(e) || clock >= h.until || !(e.level() instanceof ServerLevel level)) {
                HEXED.remove(e);
                continue;
            }
            Vfx.ring(level, e.position().add(0, 0.05, 0), HEX.glow(), 0.6 + 0.3 * e.getBbWidth(), 10);
            if (clock % 20 == 0) {
                Vfx.embers(level, top(e), HEX.glow(), 2, 0.3);
            }
        }
    }

    /** While charging the Crook or the Bogspitter, shows the current level's ring over the aim point. */
    private static void previews(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || !p.isUsingItem() || !(p.getUseItem().getItem() instanceof MysticWeapon w)) {
                continue;
            }
            var level = p.level();
            if ("hags_crook".equals(w.gearId())) {
                // The level shown comes from ticks of use divided by 14 (Crook) or 12 (Bogspitter)
                // and clamped to 1–3: 30 ticks on the Crook gives level 2 and a 5.0-block ring.
                int c = Math.max(1, Math.min(3, p.getTicksUsingItem() / 14));
                Vfx.ring(level, aim(level, p, 24).add(0, 0.05, 0), HEX.glow(), 2.0 + 1.5 * c, 6);
            } else if ("bogspitter".equals(w.gearId())) {
                int c = Math.max(1, Math.min(3, p.getTicksUsingItem() / 12));
                Vfx.ring(level, aim(level, p, 22).add(0, 0.05, 0), TOX.glow(), 3.5 + 3 * (c - 1), 6);
            }
        }
    }

    private static void tickPlayers(MinecraftServer server) {
        if (SHROUDS.isEmpty() && DRINK.isEmpty() && CAPPED.isEmpty()) {
            return;
        }
        // Visits every player who has a shroud, a mire-drink or the cap modifier, so an expiring
        // drink or shroud still gets its modifier removed.
        Set<UUID> ids = new HashSet<>(CAPPED);
        ids.addAll(SHROUDS.keySet());
        ids.addAll(DRINK.keySet());
        for (UUID id : ids) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) { // left: nothing holds a buffer past the logout
                SHROUDS.remove(id);
                DRINK.remove(id);
                CAPPED.remove(id);
                continue;
            }
            Long drink = DRINK.get(id);
            // A drink whose expiry has passed is dropped here, so the absorbCap call below lowers
            // the cap.
            if (drink != null && drink <= clock) {
                DRINK.remove(id);
            }
            Shroud sh = SHROUDS.get(id);
            if (sh != null && (!p.isAlive() || clock - sh.seen > 2)) {
                // Dead, or the four-piece no longer ticks the shroud: end it without the whip.
                endShroud(p.level(), p, sh, false);
            }
            // Called for every tracked player each tick, which keeps the modifier in step as
            // shrouds and drinks start and end.
            absorbCap(p);
        }
    }

    /** Sync the absorb-cap modifier: 8 under the shroud, 6 while a mire-drink still overflows, else none. */
    private static void absorbCap(Player p) {
        AttributeInstance max = p.getAttribute(Attributes.MAX_ABSORPTION);
        if (max == null) {
            return;
        }
        UUID id = p.getUUID();
        Long drink = DRINK.get(id);
        // The two sources add up: 8 for a shroud and 6 for an unexpired drink, 14 with both.
        double want = (SHROUDS.containsKey(id) ? 8 : 0)
                + (drink != null && drink > clock ? 6 : 0);
        AttributeModifier cur = max.getModifier(ABSORB);
        if (want <= 0) {
            if (cur != null) {
                max.removeModifier(ABSORB);
            }
            CAPPED.remove(id);
        } else if (cur == null || cur.amount() != want) {
            max.addOrUpdateTransientModifier(new AttributeModifier(ABSORB, want, AttributeModifier.Operation.ADD_VALUE));
            CAPPED.add(id);
        }
    }

    // ====================  WORLD DRESSING  ====================

    /** Jump a jumping hex off anything that dies holding it, burst its latch, and drop its state. */
    private static void died(LivingEntity e, DamageSource source) {
        if (!(e.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 mid = center(e);
        Hex h = HEXED.remove(e);
        // Captures the hex's owner and the death position now, because the hex entry is removed
        // here and the entity is gone by the time the task runs.
        if (h != null && h.jumps && h.until > clock) {
            // A jumping hex always carries at least 60 ticks: 20 ticks left becomes 60, 150 left
            // stays 150.
            int left = (int) Math.max(60, h.until - clock);
            UUID owner = h.owner;
            // Runs on the next tick through schedule, not later, so it does not depend on the
            // owner being alive; jumpHex checks the owner itself.
            schedule(1, () -> jumpHex(level, owner, e, mid, left));
        }
        Dot l = LATCH.remove(e);
        if (l != null) {
            UUID owner = l.owner;
            schedule(1, () -> burst(level, owner, mid));
        }
        ROT.remove(e);
        BLEED.remove(e);
        LEECH_COUNT.remove(e);
    }

    private static void reset() {
        TASKS.clear();
        PENDING.clear();
        WISPS.clear();
        NEW_WISPS.clear();
        GLOBS.clear();
        NEW_GLOBS.clear();
        POOLS.clear();
        ROT.clear();
        HEXED.clear();
        BLEED.clear();
        LATCH.clear();
        LEECH_COUNT.clear();
        ATTACKER_ROT.clear();
        THORNS.clear();
        SHROUDS.clear();
        DRINK.clear();
        CAPPED.clear();
        clock = 0;
    }

    private static boolean alive(Player p, ServerLevel level) {
        return p.isAlive() && !p.isRemoved() && p.level() == level;
    }

    private static boolean live(LivingEntity e) {
        return e.isAlive() && !e.isRemoved();
    }

    /** A legal enemy target: alive, not a player, not a stand. */
    private static boolean valid(LivingEntity e) {
        // Players and armor stands are never valid, so rot, hex, bleed and latch never apply to
        // them.
        return live(e) && !(e instanceof Player) && !(e instanceof ArmorStand);
    }

    /** Bosses, the dragon and the wither: not pushed around. */
    private static boolean heavy(LivingEntity e) {
        return e instanceof MysticalBoss b && b.isBoss() || e instanceof EnderDragon || e instanceof WitherBoss;
    }

    /** Bogrot herself, who only blooms rot while hexed. */
    private static boolean isBogrot(LivingEntity e) {
        return e instanceof MysticalBoss
                && "bogrot".equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath());
    }

    private static @Nullable ServerPlayer owner(ServerLevel level, @Nullable UUID id) {
        if (id == null) {
            return null;
        }
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
        // Returns the player only when online, alive and in the given level, so delayed damage is
        // never credited across levels.
        return p != null && p.isAlive() && p.level() == level ? p : null;
    }

    private static void resonate(Player p, String weapon, float amount) {
        GearState.of(p).addResonance(weapon, amount);
    }

    /** Magic damage that ignores i-frames, amplified on hexed targets. */
    private static void hit(ServerLevel level, Player p, LivingEntity e, float base) {
        if (!live(e) || base <= 0) {
            return;
        }
        // Clearing the invulnerable time before each hit lets several hits in one tick all land;
        // the damage is magic, credited to the player and scaled by hexMul.
        e.setInvulnerableTime(0);
        e.hurtServer(level, p.damageSources().source(DamageTypes.MAGIC, p), base * hexMul(e));
    }

    /** Weapon strike that ignores i-frames, amplified on hexed targets. */
    private static void hitStrike(ServerLevel level, Player p, LivingEntity e, float base) {
        if (!live(e) || base <= 0) {
            return;
        }
        e.setInvulnerableTime(0);
        GearKit.strike(level, p, e, base * hexMul(e));
    }

    private static BlockParticleOption mud() {
        return new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MUD.defaultBlockState());
    }

    private static Vec3 center(LivingEntity e) {
        return e.getBoundingBox().getCenter();
    }

    private static Vec3 top(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() + 0.2, 0);
    }

    private static Vec3 chest(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.65, 0);
    }

    /** Slightly above the centre of the bounding box. */
    private static Vec3 aimPoint(LivingEntity e) {
        // For a 1.8-tall mob this is 0.9 + 0.36 = 1.26 above its feet.
        return center(e).add(0, e.getBbHeight() * 0.2, 0);
    }

    private static Vec3 flat(Vec3 v) {
        return new Vec3(v.x, 0, v.z);
    }

    /** Horizontal distance from the entity's feet to the point. */
    private static double flatDist(LivingEntity e, Vec3 at) {
        double dx = e.getX() - at.x;
        double dz = e.getZ() - at.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double edgeDist(LivingEntity e, Vec3 at) {
        // Distance from the body's edge rather than its feet, never negative: feet 3 blocks away
        // with width 0.6 gives 2.7.
        return Math.max(0, flatDist(e, at) - e.getBbWidth() / 2.0F);
    }

    private static double boxDist(LivingEntity e, Vec3 at) {
        AABB b = e.getBoundingBox();
        // Per-axis gap between the point and the box, zero on any axis where the point lies within
        // it, so a point inside the box gives 0.
        double dx = Math.max(Math.max(b.minX - at.x, 0), at.x - b.maxX);
        double dy = Math.max(Math.max(b.minY - at.y, 0), at.y - b.maxY);
        double dz = Math.max(Math.max(b.minZ - at.z, 0), at.z - b.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // Converts the horizontal direction into Minecraft yaw, where 0 faces +Z: a target
        // straight along +Z gives atan2 of 90° minus 90, so 0.
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 180.0 / Mth.PI) - 90F;
    }

    /** Enemies whose bounding box lies within r of a point. */
    private static List<LivingEntity> near(ServerLevel level, Player p, Vec3 at, double r) {
        List<LivingEntity> out = new ArrayList<>();
        // The 5-block margin on the entity query lets large boxes whose centres lie further out
        // still be tested by box distance.
        for (LivingEntity e : GearKit.enemies(level, p, at, r + 5)) {
            if (boxDist(e, at) <= r) {
                out.add(e);
            }
        }
        return out;
    }

    private static List<LivingEntity> flatIn(ServerLevel level, Player p, Vec3 at, double r, double dy) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : GearKit.enemies(level, p, at, r + 4)) {
            // A flat disc: within dy vertically of the point and with the body's edge within r
            // horizontally.
            if (Math.abs(e.getY() - at.y) < dy && edgeDist(e, at) <= r) {
                out.add(e);
            }
        }
        return out;
    }

    private static @Nullable LivingEntity nearest(ServerLevel level, Player p, Vec3 at, double r,
                                                  @Nullable LivingEntity except) {
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : GearKit.enemies(level, p, at, r)) {
            double d = e.distanceToSqr(at);
            if (e != except && d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    private static List<LivingEntity> sector(ServerLevel level, Player p, Vec3 feet, Vec3 dir,
                                             double half, double range, double dy) {
        // Angles are compared by cosine: a 35° half-angle gives about 0.82, and a 100° half-angle
        // (the cleave) about -0.17, which lets in targets slightly behind the sides.
        double cos = Math.cos(Math.toRadians(half));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : GearKit.enemies(level, p, feet, range + 4)) {
            if (Math.abs(e.getY() - feet.y) >= dy) {
                continue;
            }
            Vec3 d = flat(e.position().subtract(feet));
            double len = d.length();
            // Range is measured to the body's edge, so a wide mob just past the range can still be
            // caught.
            if (len - e.getBbWidth() / 2.0F > range) {
                continue;
            }
            // Anything within 0.8 blocks counts whatever its direction, since a direction that
            // close is unreliable.
            if (len <= 0.8 || d.scale(1.0 / len).dot(dir) >= cos) {
                out.add(e);
            }
        }
        return out;
    }

    private static List<LivingEntity> cone(ServerLevel level, Player p, Vec3 feet, Vec3 dir, double half, double range) {
        return sector(level, p, feet, dir, half, range, 3);
    }

    private static List<LivingEntity> arc(ServerLevel level, Player p, double reach, double half) {
        return sector(level, p, p.position(), GearKit.flatLook(p), half, reach, 2.5);
    }

    private static Vec3 conePoint(ServerLevel level, Vec3 feet, Vec3 dir, double half, double range) {
        // Picks a random angle within the half-angle and a random distance between 1.5 blocks and
        // the range, then grounds the point.
        double a = (level.getRandom().nextDouble() * 2 - 1) * half;
        double d = 1.5 + level.getRandom().nextDouble() * (range - 1.5);
        return ground(level, feet.add(dir.yRot((float) Math.toRadians(a)).scale(d)));
    }

    private static Vec3 aim(ServerLevel level, Player p, double range) {
        // Backing off 0.1 along the look keeps the sample outside a struck block face before
        // grounding.
        return ground(level, GearKit.lookPoint(level, p, range).subtract(p.getLookAngle().scale(0.1)));
    }

    private static Vec3 ground(ServerLevel level, Vec3 at) {
        // Looks from 1.5 above down 8 blocks first, then asks BossFx, and as a last resort returns
        // the point unchanged.
        Vec3 g = floor(level, at, 1.5, 8);
        if (g != null) {
            return g;
        }
        Vec3 b = BossFx.ground(level, at.x, at.y + 1.5, at.z);
        return b != null ? b : at;
    }

    /** Scans down from `up` above the point for the first surface under open air (or under fluid),
     *  returning a fluid's top or a block's collision top; null if none within the depth. */
    private static @Nullable Vec3 floor(ServerLevel level, Vec3 at, double up, int depth) {
        BlockPos.MutableBlockPos q = BlockPos.containing(at.x, at.y + up, at.z).mutable();
        boolean air = false;
        boolean wet = false;
        // Checks depth + ceil(up) + 1 cells: with up 1.5 and depth 8 that is 11 cells, from the
        // cell holding at.y + 1.5 downward.
        int steps = depth + (int) Math.ceil(up) + 1;
        for (int i = 0; i < steps; i++) {
            BlockState s = level.getBlockState(q);
            FluidState f = s.getFluidState();
            if (!f.isEmpty()) {
                // Starting in air above water returns the water's surface; starting inside fluid
                // sets wet and keeps going until the solid floor below.
                if (air) {
                    return new Vec3(at.x, q.getY() + f.getHeight(level, q), at.z);
                }
                wet = true;
            } else {
                VoxelShape shape = s.getCollisionShape(level, q);
                if (shape.isEmpty()) {
                    air = true;
                } else if (air || wet) {
                    return new Vec3(at.x, q.getY() + shape.max(Direction.Axis.Y), at.z);
                }
            }
            q.move(0, -1, 0);
        }
        return null;
    }

    private static void soundAt(ServerLevel level, Vec3 at, float volume, float pitch, String... keys) {
        for (String key : keys) {
            // Keys are tried in order and only the first one that resolves to a sound is played.
            SoundEvent e = BossSounds.event(key);
            if (e != null) {
                level.playSound(null, at.x, at.y, at.z, e, SoundSource.PLAYERS, volume, pitch);
                return;
            }
        }
    }

    private static final class Rot {
        int stacks;
        /**
         * owner is the player who added rot last; lastGain and lastDecay are clock ticks used by
         * tickRot's decay rule.
         */
        @Nullable UUID owner;
        long lastGain;
        long lastDecay;
        long spentUntil; // the just-bloomed grace window: fresh strikes don't catch
    }

    private static final class Hex {
        long until;
        @Nullable UUID owner;
        /**
         * owner is credited when the hex jumps; jumps marks a hex that passes to a new target on
         * death.
         */
        boolean jumps;
    }

    private static final class Dot {
        long until;
        @Nullable UUID owner;
    }

    private static final class Shroud {
        long until;
        /**
         * seen is the last tick the four-piece handled the shroud; before and given are the
         * absorption before the shroud and the amount it added.
         */
        long seen;
        float before;
        float given;
    }
}
