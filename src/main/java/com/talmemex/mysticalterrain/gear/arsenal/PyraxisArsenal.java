/*
 * Runs three weapons and an armor set on one shared, server-side ledger of Heat stacks per entity,
 * together with trackers for magma globs, meteors, leaps, rushes, ground hazards and delayed
 * tasks. The first constructor call registers a tick handler, a stop handler and a fall-damage
 * filter; later calls register nothing. Each tick advances a private clock, runs due tasks, burns
 * and cools Heat, pulses hazards, then steps the trackers. Abilities mostly record state in static
 * lists, and new tasks, globs and meteors wait in staging lists until the tick merges them. All
 * state is static, keyed by entity or player UUID, and is cleared when the server stops.
 */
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Pyraxis forge: three weapons and an armor set built around Heat. Hits stack Heat on the
 * struck enemy (up to five); from three they are set alight, at five they are molten, and several
 * abilities detonate the stacks. Many abilities also leave magma hazards on the ground that burn
 * enemies standing in them.
 */
public final class PyraxisArsenal extends Arsenal {

    /**
     * FIRE is the base palette handed to the superclass. WHITE_HOT marks molten, fully charged and
     * empowered visuals, and OBSIDIAN is used only for the four-piece crust.
     */
    private static final Vfx.Palette FIRE = Vfx.Palette.FIRE;
    private static final Vfx.Palette WHITE_HOT = new Vfx.Palette(0xFFFFF4, 0xFFC860, 0x2A1A14).withDebris(Vfx.Debris.ASH);
    private static final Vfx.Palette OBSIDIAN = new Vfx.Palette(0xD8C8F0, 0x6A4A8A, 0x141018).withDebris(Vfx.Debris.ASH);
    private static final Vfx.Debris ASH = Vfx.Debris.ASH;
    private static final Vfx.Rune SOLAR = Vfx.Rune.SOLAR;
    /**
     * Used as the fallback direction in eruption when a glob's target sits on its launch point and
     * the aim vector is too short to normalize.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Gear ids. FANG plus ".primary" forms the GearState cooldown key that Cinderfang crits
     * shorten, and playerTells compares these ids with the held weapon's gearId.
     */
    private static final String MAUL = "emberlord_maul";
    private static final String FANG = "cinderfang";
    private static final String STAFF = "magmaheart_staff";

    /**
     * Hard cap on stacks. Reaching it sets the molten flag, and detonate adds 50% to the target's
     * blast when exactly this many stacks are spent.
     */
    private static final int MAX_HEAT = 5;
    /**
     * Integer tags stored in Hazard.kind. inside() treats SEAM as a strip and every other kind as
     * a circle. hazardTick gives PATCH the weaker dose, and only POOL slows.
     */
    private static final int POOL = 0;        // hazard kinds
    private static final int SEAM = 1;
    private static final int PATCH = 2;
    /**
     * Meteor kinds reuse the values 0 to 2 but live in Meteor.kind, a separate field. impact
     * switches on it, and any value outside GREAT, CINDER and LEAP takes the default METEOR
     * branch.
     */
    private static final int METEOR = 0;      // meteor kinds
    private static final int GREAT = 1;
    private static final int CINDER = 2;
    private static final int LEAP = 3;

    // Cooldown keys on GearState.
    private static final String CRUST = "pyraxis.crust";
    /**
     * SHELL limits crust retaliation to once per 10 ticks. BACKDRAFT limits only the Backdraft
     * proc sound; the passive's damage and Heat land on every hit.
     */
    private static final String SHELL = "pyraxis.shell";
    private static final String BACKDRAFT = "pyraxis.backdraft";

    // --- gear-wide server state --------------------------------------------------------------
    private static final Map<LivingEntity, Heat> HEAT = new WeakHashMap<>();
    /**
     * Tasks are added to PENDING and moved into TASKS at the start of the next tick, before due
     * tasks are picked. A task scheduled from inside a running task therefore never changes TASKS
     * while it is being drained.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    private static final List<Task> PENDING = new ArrayList<>();
    private static final List<Hazard> HAZARDS = new ArrayList<>();
    /**
     * Globs made during a tick wait in NEW_GLOBS and join GLOBS only after the step pass. Their
     * first move is on the following tick, and GLOBS never grows inside its own removeIf.
     */
    private static final List<Glob> GLOBS = new ArrayList<>();
    private static final List<Glob> NEW_GLOBS = new ArrayList<>();
    /**
     * Same staging as the globs: a meteor called during a tick makes its first fall step on the
     * next tick.
     */
    private static final List<Meteor> METEORS = new ArrayList<>();
    private static final List<Meteor> NEW_METEORS = new ArrayList<>();
    /**
     * Each player has at most one entry in each of these lists, because calderaLeap and cinderRush
     * remove the player's previous entry before adding a new one.
     */
    private static final List<Leap> LEAPS = new ArrayList<>();
    private static final List<Rush> RUSHES = new ArrayList<>();
    /**
     * Values are the last clock tick at which the state still holds. Every reader compares with
     * >=, and tick() sweeps out stale entries every 200 ticks.
     */
    private static final Map<UUID, Long> SEAR_UNTIL = new HashMap<>();     // Cinderfang armed for a searing hit
    private static final Map<UUID, Long> UNBOUND_UNTIL = new HashMap<>();  // post-crust fury window
    /**
     * Read by the ALLOW_DAMAGE hook in the constructor. Written only through noFall, which keeps
     * the later of two expiries.
     */
    private static final Map<UUID, Long> NO_FALL = new HashMap<>();        // fall immunity expiry
    /**
     * Membership marks a shell this code applied. obsidianCrust clears it once the absorption
     * effect is gone, and crustBreak clears it when the absorption amount hits zero.
     */
    private static final Set<UUID> CRUSTED = new HashSet<>();              // players with an active obsidian crust

    /**
     * Stays true after reset(), so the handlers registered below stay in place across server
     * restarts within one process and are never registered twice.
     */
    private static boolean hooked;
    /**
     * Counts END_SERVER_TICK calls since start or the last reset. It is not the level's game time:
     * every expiry in this class (tasks, Heat, hazards, timers) is measured against it, while the
     * armor's once-a-second checks use level.getGameTime().
     */
    private static long clock;

    /**
     * The super call passes the set id, the armor id and the base palette. The hook registration
     * that follows runs only for the first instance.
     */
    public PyraxisArsenal() {
        super("pyraxis", "molten_armor", FIRE);
        if (hooked) return;
        hooked = true;
        ServerTickEvents.END_SERVER_TICK.register(PyraxisArsenal::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> reset());
        // Returning false cancels the damage. A player's fall damage is cancelled while their
        // NO_FALL expiry is at or after the current clock. Long.MIN_VALUE as the default means a
        // player with no entry is never spared.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, source, amount) ->
                !(e instanceof Player p && source.is(DamageTypeTags.IS_FALL)
                        && NO_FALL.getOrDefault(p.getUUID(), Long.MIN_VALUE) >= clock));
    }

    // --- the three weapons -------------------------------------------------------------------

    @Override
    protected void weapons() {
        // Each weapon gets a primary, an alternate, a charged action with per-level and
        // full-charge callbacks, an on-hit passive and resonance per hit. Charge.of(3, 10) uses
        // the same pair of numbers that playerTells would use to estimate levels: ticks divided by
        // the second value, capped at the first.
        weapon(MAUL, 12f, -3.2f)
                .primary(Active.of(160, PyraxisArsenal::craterSlam).empowered(60, 1.3f))
                .alternate(Active.of(240, PyraxisArsenal::calderaLeap).empowered(40, 1.25f))
                .charge(Charge.of(3, 10).pose(ItemUseAnimation.TRIDENT).perLevel(0.35f).onLevel(PyraxisArsenal::tectonicLevel))
                .passive(PyraxisArsenal::aftershock)
                .resonancePerHit(12f);

        // Unlike the maul, whose charge release runs through the primary, Cinderfang's charge
        // carries its own cast action, Flashpoint. playerTells uses the same 8 and 3 to estimate
        // the level while the spear pose is held.
        weapon(FANG, 6f, -1.6f)
                .primary(Active.of(100, PyraxisArsenal::cinderRush).empowered(30, 1.25f))
                .alternate(Active.of(180, PyraxisArsenal::ashenStep).empowered(40, 1.25f))
                .charge(Charge.of(3, 8).pose(ItemUseAnimation.SPEAR)
                        .cast(Active.of(280, PyraxisArsenal::flashpoint).empowered(50, 1.0f))
                        .onLevel(PyraxisArsenal::flashpointLevel))
                .passive(PyraxisArsenal::searingWounds)
                .resonancePerHit(8f);

        // The staff's charge cast is Meteor Call. playerTells estimates its level as ticks divided
        // by 10, capped at 4, matching Charge.of(4, 10).
        weapon(STAFF, 4f, -2.4f)
                .primary(Active.of(80, PyraxisArsenal::slagVolley).empowered(30, 1.2f))
                .alternate(Active.of(200, PyraxisArsenal::ventTheDeep).empowered(50, 1.25f))
                .charge(Charge.of(4, 10).pose(ItemUseAnimation.TRIDENT)
                        .cast(Active.of(320, PyraxisArsenal::meteorCall).empowered(60, 1.25f))
                        .onLevel(PyraxisArsenal::meteorLevel))
                .passive(PyraxisArsenal::backdraft)
                .resonancePerHit(10f);
    }

    @Override
    protected void armor(ArmorKit set) {
        // Only crustHurt checks for four pieces itself; fireproof checks for two, and the other
        // hooks rely on the ArmorKit for their piece counts.
        set.twoPiece(PyraxisArsenal::forgeborn);
        set.fourPiece(PyraxisArsenal::obsidianCrust);
        set.allowDamage(PyraxisArsenal::fireproof);
        set.onHurt(PyraxisArsenal::crustHurt);
        set.active(600, PyraxisArsenal::heartOfTheVolcano);
    }

    // --- Emberlord Maul ----------------------------------------------------------------------

    /**
     * Crater Slam: hammer the ground ahead. Every foe in the ring is struck, has its Heat detonated
     * and is shoved; a magma pool is left behind.
     */
    static boolean craterSlam(GearUse u) {
        // u.charge() and u.power() are read once here. Every scaled value below comes from these
        // two numbers.
        ServerLevel level = u.level(); Player p = u.player();
        int c = u.charge(); float pw = u.power();
        // Power 1.0 gives a scale of 1.0. The empowered power of 1.3 gives 0.5 + 0.65 = 1.15, so
        // detonations grow more slowly than the direct hit.
        float ds = 0.5f + 0.5f * pw;                              // detonation scale follows power
        // Charge 0 gives a radius of 3.5 and charge 3 gives 5.75. The same c also scales the pool,
        // the spurts and the camera kick.
        double r = 3.5 + 0.75 * c;
        // The impact point is 2.2 blocks ahead along the flattened look, dropped onto the surface,
        // so looking up or down does not move the crater.
        Vec3 at = ground(level, p.position().add(GearKit.flatLook(p).scale(2.2)));

        Vfx.slashArc(level, p.position().add(0, 1.5, 0), p.getYRot(), 15, 90, 3.2, FIRE, 160);
        // foes() counts any part of a bounding box within r. The extra filter keeps only bodies
        // whose feet are within 2.5 blocks of the crater height, which drops mobs on ledges or
        // flying above.
        List<LivingEntity> hits = foes(level, p, at, r).stream().filter(e -> Math.abs(e.getY() - at.y) < 2.5).toList();
        // Passed to detonate as its skip set. A foe caught in the slam takes the slam directly and
        // not a second splash from a neighbour's detonation.
        Set<LivingEntity> struck = new HashSet<>(hits);
        int best = 0;
        for (LivingEntity e : hits) {
            // The order matters. The hit lands first, then the Heat already present is detonated,
            // and only then is one fresh stack added, so that new stack survives instead of being
            // spent by the detonation.
            hit(level, p, e, 18f * pw, true);
            best = Math.max(best, detonate(level, p, e, ds, struck));
            heat(level, p, e, 1);
            shove(e, at, 0.5, 0.6);
            u.resonate(3f);
        }
        // One sound for the whole slam, pitched by the largest stack count detonated. A slam that
        // detonates nothing stays silent here.
        boomSound(level, at, best);

        Vfx.heavyImpact(level, at, FIRE, 1 + 0.3 * c);
        Vfx.groundCrack(level, at, r, FIRE);
        Vfx.shockwave(level, at, FIRE, r);
        // Spurts are spread evenly round the ring from a random starting angle. Charge 0 places 6
        // pillars 60 degrees apart; charge 3 places 12, 30 degrees apart.
        int spurts = 6 + 2 * c;
        double phase = level.getRandom().nextDouble() * Math.PI * 2;
        for (int i = 0; i < spurts; i++) {
            double a = phase + i * Math.PI * 2 / spurts;
            Vfx.pillar(level, ground(level, at.add(Math.cos(a) * r, 0, Math.sin(a) * r)), FIRE, 1.4 + 0.4 * c, 0.35);
        }
        Vfx.debris(level, at.add(0, 1, 0), ASH, FIRE.smoke(), 10 + 4 * c, 0.4);
        GearKit.kick(level, p, 0.4 + 0.12 * c);

        // The hazard radius is 2.5 + 0.5c and it lasts 100 clock ticks. drawn is true because
        // groundCrack has already been drawn at this spot above.
        pool(level, p, at, 2.5 + 0.5 * c, 100, true);
        // Fissures start at charge 2, and the hellfire ring follows only an empowered slam; both
        // run later through the task queue.
        if (c >= 2) fissures(level, p, at, c, pw);
        if (u.empowered()) hellfireRing(level, p, at, r, pw);
        return true;
    }

    /** Level 2: one seam cracks out ahead. Level 3: three, in a fan. */
    private static void fissures(ServerLevel level, Player p, Vec3 at, int c, float pw) {
        // dirs is captured by the delayed lambda below. It is built now, so the seams follow the
        // player's facing at the moment of the slam, not 8 ticks later.
        Vec3 look = GearKit.flatLook(p);
        List<Vec3> dirs = new ArrayList<>();
        // The angles are in degrees; 0.017453292 is pi/180. Charge 3 fans three seams at -25, 0
        // and +25 degrees; charge 2 gives a single seam straight ahead.
        if (c >= 3) for (float a : new float[]{-25, 0, 25}) dirs.add(look.yRot(a * 0.017453292F));
        else dirs.add(look);
        for (Vec3 d : dirs) Vfx.telegraphLine(level, at, d, 9, 1.4, 8, FIRE);
        // The telegraph lines show for 8 ticks before the seams erupt. later skips the eruption if
        // the player has died or changed level in the meantime.
        later(level, p, 8, () -> {
            // Shared by all seams in the fan, so a foe standing where two lines overlap is burned
            // and launched only once.
            Set<LivingEntity> done = new HashSet<>();
            for (Vec3 d : dirs) {
                Vec3 end = ground(level, at.add(d.scale(9)));
                // The seam burns and launches every foe standing on its line.
                for (LivingEntity e : GearKit.enemies(level, p, at.add(d.scale(4.5)), 9)) {
                    // The query is centred at the seam's midpoint, 4.5 blocks out, with radius 9,
                    // which covers the whole 9-block line. onSegment then keeps foes within 1.4
                    // blocks plus half their width of the line and within 2 blocks vertically.
                    if (!done.contains(e) && onSegment(e, at, end, 1.4, 2)) {
                        done.add(e); hit(level, p, e, 12f * pw, false); heat(level, p, e, 2); launch(e, 0.5);
                    }
                }
                // Cracks fall at 0, 2.5, 5 and 7.5 blocks; the loop stops there because 10 exceeds
                // 9.01. Pillars follow at 3, 6 and 9.
                for (double s = 0; s <= 9.01; s += 2.5) Vfx.groundCrack(level, ground(level, at.add(d.scale(s))), 1.4, FIRE);
                for (int k = 3; k <= 9; k += 3) Vfx.pillar(level, ground(level, at.add(d.scale(k))), FIRE, 2.5, 0.5);
                Vfx.streaks(level, at.add(0, 0.3, 0), d, FIRE, 8);
                // A SEAM hazard of half-width 0.9 lasting 80 ticks, marked as drawn because the
                // cracks above already show it.
                seam(level, p, at, end, 0.9, 80, true);
            }
            sfx(level, at, "weapon.emberlord_maul.erupt", 1.2f, 0.9f);
        });
    }

    /** Empowered: a ring of fire expands outward, burning each foe it passes once. */
    private static void hellfireRing(ServerLevel level, Player p, Vec3 at, double r0, float pw) {
        // Created once and shared by all ten expansion steps, so each foe is burned by the ring at
        // most once, however many steps it stays in the band.
        Set<LivingEntity> burned = new HashSet<>();
        // The telegraph fires at tick 4, one tick before the first expansion step at tick 5.
        later(level, p, 4, () -> {
            Vfx.telegraphCircle(level, at, 8, 10, FIRE);
            sfx(level, at, "weapon.emberlord_maul.erupt", 1f, 1.1f);
        });
        // Ten steps, one per tick, from tick 5 to tick 14. The step index k drives the radius.
        repeat(level, p, 5, 1, 10, k -> {
            // The radius goes linearly from r0 to 8 in tenths. With r0 = 3.5, step 0 reaches 3.95
            // and step 9 reaches exactly 8.
            double radius = r0 + (8 - r0) * (k + 1) / 10.0;
            for (LivingEntity e : GearKit.enemies(level, p, at, radius + 3)) {
                double d = flatDist(e.position(), at), w = e.getBbWidth() * 0.5;
                // A foe is caught when its flat distance lies in a band from 0.8 inside to 0.4
                // outside the current radius, each edge widened by half its width, and its feet
                // are within 1.2 blocks of the centre height.
                if (!burned.contains(e) && !(d < radius - 0.8 - w) && !(d > radius + 0.4 + w) && !(Math.abs(e.getY() - at.y) >= 1.2)) {
                    burned.add(e); hit(level, p, e, 10f * pw, false); heat(level, p, e, 2);
                    shove(e, at, 0.5, 0.35);
                }
            }
            // Particles only on odd steps, five times in all, keeping the effect lighter than
            // drawing every tick.
            if (k % 2 == 1) {
                double phase = level.getRandom().nextDouble() * Math.PI * 2;
                for (int i = 0; i < 6; i++) {
                    double a = phase + i * Math.PI / 3;
                    Vfx.embers(level, at.add(Math.cos(a) * radius, 0.3, Math.sin(a) * radius), FIRE.core(), 3, 0.3);
                }
                Vfx.ring(level, at.add(0, 0.2, 0), FIRE.glow(), radius, 4);
            }
            if (k == 9) Vfx.shockwave(level, at, FIRE, 8);
        });
    }

    /**
     * Called once per charge level as the maul charges; every visual grows with lvl, and reaching
     * max adds the rune circle, the charge-up and the pillar.
     */
    static void tectonicLevel(ServerLevel level, Player p, WeaponKit w, int lvl, boolean max) {
        Vec3 feet = ground(level, p.position());
        Vfx.groundCrack(level, feet, 1.0 + 0.8 * lvl, FIRE);
        Vfx.flare(level, GearKit.tip(p), max ? FIRE.core() : FIRE.glow(), 0.9 + 0.4 * lvl, 6);
        Vfx.embers(level, feet.add(0, 0.3, 0), FIRE.core(), 4 + 3 * lvl, 0.8 + 0.4 * lvl);
        Vfx.shake(level, feet, 6, 0.1 * lvl, 6);
        if (max) {
            Vfx.runeCircle(level, feet, 2.2, FIRE, 40, 0.06f, SOLAR);
            Vfx.chargeUp(level, GearKit.tip(p), WHITE_HOT, 12);
            Vfx.pillar(level, feet, FIRE, 2.2, 0.4);
        }
    }

    /** Caldera Leap: a lobbed leap toward the look point that slams down into a magma pool. */
    static boolean calderaLeap(GearUse u) {
        ServerLevel level = u.level(); Player p = u.player();
        Vec3 from = p.position();
        // The look point is capped at 14 blocks, which is also the furthest the leap travels.
        Vec3 lp = GearKit.lookPoint(level, p, 14);
        Vec3 off = new Vec3(lp.x - from.x, 0, lp.z - from.z);
        Vec3 dir; double dist;
        // When the look point is within 0.5 blocks horizontally (squared length under 0.25), for
        // example when looking straight down, the leap falls back to 8 blocks along the flat look.
        // Otherwise the distance is clamped to between 3 and 14.
        if (off.lengthSqr() < 0.25) { dir = GearKit.flatLook(p); dist = 8; }
        else { dir = off.normalize(); dist = Mth.clamp(off.length(), 3, 14); }
        // target is used only for the telegraph circle. The leap itself is a velocity, and
        // stepLeap lands wherever the player comes down.
        Vec3 target = ground(level, new Vec3(from.x + dir.x * dist, Math.max(from.y, lp.y), from.z + dir.z * dist));

        // The horizontal speed grows with distance and is capped at 1.5. A 14-block leap gives 14
        // / 10.2 ≈ 1.37 per tick, paired with a fixed upward 1.0.
        double h = Math.min(1.5, dist / 10.2);
        p.setDeltaMovement(dir.x * h, 1.0, dir.z * h);
        p.syncVelocity = true;
        p.resetFallDistance();
        // 60 ticks of fall immunity cover the launch. stepLeap renews 20 ticks on every flight
        // tick, so the immunity outlasts the landing.
        noFall(p, 60);
        // Recasting mid-air replaces the old tracker, so one player never has two leaps landing.
        LEAPS.removeIf(l -> l.p == p);
        LEAPS.add(new Leap(p, level, u));

        Vec3 feet = ground(level, from);
        Vfx.telegraphCircle(level, target, 4, 20, FIRE);
        Vfx.explosion(level, feet.add(0, 0.2, 0), FIRE, 1.2);
        Vfx.streaks(level, feet, UP, FIRE, 8);
        Vfx.groundCrack(level, feet, 1.6, FIRE);
        return true;
    }

    /**
     * Returns true when the tracker should be removed. tick() calls it once per tick until then.
     */
    private static boolean stepLeap(Leap l) {
        Player p = l.p;
        if (!alive(p, l.level)) return true;    // the leap dies with its leaper
        // age counts flight ticks. The landing test needs at least 4, because the player starts on
        // the ground, and forces a landing at 40 if the player never touches ground.
        l.age++;
        p.resetFallDistance();
        // The immunity is renewed each tick, so it runs out 20 ticks after the last flight step.
        noFall(p, 20);
        Vfx.meteorTrail(l.level, p.position().add(0, 0.9, 0), p.getKnownMovement(), FIRE);
        // Don't land during the first ticks (you start against the ground).
        if ((l.age >= 4 && (p.onGround() || p.isInWater() || p.isInLava())) || l.age >= 40) { land(l); return true; }
        return false;
    }

    private static void land(Leap l) {
        Player p = l.p; ServerLevel level = l.level;
        Vec3 at = ground(level, p.position());
        // foes() reaches a radius of 4 from the ground point under the player, wherever the leap
        // actually ended.
        for (LivingEntity e : foes(level, p, at, 4)) {
            hit(level, p, e, 16f * l.pw, true); heat(level, p, e, 2); shove(e, at, 0.3, 0.7);
            l.u.resonate(3f);
        }
        Vfx.heavyImpact(level, at, FIRE, 1.3);
        Vfx.groundCrack(level, at, 4, FIRE);
        Vfx.shockwave(level, at, FIRE, 4.5);
        GearKit.kick(level, p, 0.5);
        pool(level, p, at, 3, 100, true);
        sfx(level, at, "weapon.emberlord_maul.land", 1.4f, 0.9f);
        if (l.empowered) {
            // Caldera: three cinder cones rain around the landing, each leaving a patch of its own.
            RandomSource r = level.getRandom();
            // The three cones sit 120 degrees apart, starting from the flat look direction, each
            // 3.5 to 5 blocks from the landing. Each falls from 16 blocks up, offset 3 blocks on
            // each axis in a random direction, taking 12 ticks, and impact() handles it as LEAP.
            Vec3 f = GearKit.flatLook(p);
            double base = Math.atan2(f.z, f.x);
            for (int i = 0; i < 3; i++) {
                double a = base + i * Math.PI * 2 / 3;
                double d = 3.5 + r.nextDouble() * 1.5;
                Vec3 m = ground(level, at.add(Math.cos(a) * d, 0, Math.sin(a) * d));
                meteor(level, p, m.add(r.nextBoolean() ? 3 : -3, 16, r.nextBoolean() ? 3 : -3), m, 12, 2.5, 12f * l.pw, LEAP);
            }
        }
    }

    /** Every third strike by the same player erupts the ground under the victim. */
    static void aftershock(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) return;
        // Heat goes on first, so a valid target has a HEAT entry. heat() does nothing to players
        // and dead targets, leaving the entry null, and the method stops before counting.
        heat(level, p, t, 1);
        GearKit.hitSpark(level, t, FIRE);
        Vfx.embers(level, center(t), FIRE.core(), 4, 0.3);
        Heat h = HEAT.get(t);
        if (h == null) return;
        // The tally belongs to one player at a time. A hit from someone else restarts it at zero
        // and claims it.
        if (!p.getUUID().equals(h.maulBy)) { h.maulBy = p.getUUID(); h.maulHits = 0; }
        // Hits one and two return here. The third resets the tally and erupts; for example hits 3,
        // 6 and 9 by the same player each erupt.
        if (++h.maulHits < 3) return;
        h.maulHits = 0;
        // The struck mob and foes close to its feet.
        Vec3 feet = ground(level, t.position());
        // foes() within 2 blocks of the victim's feet. The victim itself is added if its box lies
        // out of reach, for example when it is airborne, so it always takes the eruption.
        List<LivingEntity> near = new ArrayList<>(foes(level, p, feet, 2));
        if (!near.contains(t)) near.add(t);
        for (LivingEntity e : near) { hit(level, p, e, 6f, false); heat(level, p, e, 1); }
        Vfx.pillar(level, feet, FIRE, 2.4, 0.6);
        Vfx.groundCrack(level, feet, 1.8, FIRE);
        Vfx.impact(level, feet, FIRE, 0.8);
        GearKit.procSound(level, t, MAUL);
    }

    // --- Cinderfang --------------------------------------------------------------------------

    /** Cinder Rush: a headlong dash that cuts everything it crosses. */
    static boolean cinderRush(GearUse u) {
        ServerLevel level = u.level(); Player p = u.player();
        Vec3 dir = GearKit.flatLook(p); Vec3 start = p.position();
        // Only one rush per player; recasting restarts it from the new position.
        RUSHES.removeIf(r -> r.p == p);
        RUSHES.add(new Rush(p, level, u, start, dir));
        // 2.0 blocks per tick along the flat look. The vertical speed is never below 0.05 and
        // keeps any faster rise already under way.
        p.setDeltaMovement(dir.x * 2.0, Math.max(p.getKnownMovement().y, 0.05), dir.z * 2.0);
        p.syncVelocity = true;
        Vfx.streaks(level, start.add(0, 1, 0), dir, FIRE, 10);
        return true;
    }

    /**
     * Returns true to end the rush. Each tick it cuts new foes, then either ends or reapplies the
     * velocity so friction cannot slow the dash.
     */
    private static boolean stepRush(Rush r) {
        Player p = r.p; ServerLevel level = r.level;
        if (!alive(p, level)) return true;
        r.age++;
        // Cut every enemy the dash touches, once each; the slash alternates sides.
        for (LivingEntity e : foes(level, p, center(p), 1.8)) {
            // Set.add returns false for a foe cut earlier in this rush, so each foe is cut once.
            if (!r.cut.add(e)) continue;
            hit(level, p, e, 9f * r.pw, true);
            heat(level, p, e, 2);
            Vfx.slashArc(level, center(e), yawTo(r.start, center(e)),
                    0, (r.cut.size() % 2 == 0) ? 35 : -35, 1.8, FIRE, 120);
            GearKit.hitSpark(level, e, FIRE);
            r.u.resonate(2f);
        }
        Vfx.embers(level, p.position().add(0, 0.5, 0), FIRE.core(), 3, 0.3);
        // The dash lasts at most 7 steps, about 14 blocks at 2 per tick, and stops early when
        // blocked() finds a wall.
        if (r.age >= 7 || blocked(level, p, r.dir)) { endRush(r); return true; }
        p.setDeltaMovement(r.dir.x * 2.0, Math.max(p.getKnownMovement().y, 0.05), r.dir.z * 2.0);
        p.syncVelocity = true;
        return false;
    }

    private static void endRush(Rush r) {
        Player p = r.p; ServerLevel level = r.level;
        Vec3 end = p.position();
        // Leaves 0.3 of the dash speed along the rush direction and keeps the vertical motion.
        p.setDeltaMovement(r.dir.x * 0.3, p.getKnownMovement().y, r.dir.z * 0.3);
        p.syncVelocity = true;
        Vfx.dashTrail(level, r.start.add(0, 1, 0), end.add(0, 1, 0), FIRE);
        // The trailing seam is laid only when the player moved more than a block flat, so a rush
        // stopped at once by a wall leaves no hazard.
        if (flatDist(r.start, end) > 1.0) seam(level, p, ground(level, r.start), ground(level, end), 0.8, 60, false);
        // The snap-back runs 5 ticks after the rush ends and is skipped by later() if the player
        // is gone.
        if (r.empowered) later(level, p, 5, () -> returnStrike(level, p, r));
    }

    /** Empowered: snap back to the rush's start, cutting everything along the way back. */
    private static void returnStrike(ServerLevel level, Player p, Rush r) {
        // Works from where the player is when the task runs, not where the rush ended, since the
        // player may have moved in the 5 ticks since.
        Vec3 end = p.position();
        Vec3 back = r.start.subtract(end);
        double len = back.length();
        // Under 1.5 blocks from the start there is nothing to snap back through, so nothing
        // happens.
        if (len < 1.5) return;
        // Confirm the way back is clear before moving the caster, or it tears through walls.
        boolean clear = level.clip(new ClipContext(end.add(0, 1, 0), r.start.add(0, 1, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getType() == HitResult.Type.MISS
                && level.noCollision(p, p.getBoundingBox().move(back));
        // Both checks must pass: a ray at body height from here to the start, and the player's box
        // moved by the full offset must fit without collision. Otherwise the strike is dropped
        // entirely.
        if (!clear) return;
        p.teleportTo(r.start.x, r.start.y, r.start.z);
        p.resetFallDistance();
        Vfx.dashTrail(level, end.add(0, 1, 0), r.start.add(0, 1, 0), WHITE_HOT);
        Vec3 d = back.normalize();
        float yaw = yawTo(end, r.start);
        int n = 0;
        // The victims are picked along the way back, 1.6 blocks wide. They are not checked against
        // r.cut, so foes cut on the way out are cut again.
        for (LivingEntity e : GearKit.alongLine(level, p, end.add(0, 0.9, 0), d, len, 1.6)) {
            hit(level, p, e, 9f * r.pw, true);
            heat(level, p, e, 2);
            // n alternates the arc sides at 60 degrees, wider than the outward rush's 35.
            Vfx.slashArc(level, center(e), yaw, 0, (n++ % 2 == 0) ? 60 : -60, 1.8, WHITE_HOT, 140);
            GearKit.hitSpark(level, e, FIRE);
            r.u.resonate(2f);
        }
        sfx(level, r.start, "weapon.cinderfang.use", 0.9f, 1.3f);
    }

    /** Ashen Step: leap back, leaving an effigy that explodes shortly after. */
    static boolean ashenStep(GearUse u) {
        ServerLevel level = u.level(); Player p = u.player();
        float pw = u.power(); boolean emp = u.empowered();
        // The blast radius is 4 when empowered and 3 otherwise. The telegraph, the blast and its
        // crack all follow it.
        double r = emp ? 4 : 3;
        Vec3 effigy = p.position();
        Vec3 back = GearKit.flatLook(p).scale(-1);
        // The hop goes backward at 1.3 per tick with 0.45 upward; 40 ticks of fall immunity cover
        // it.
        p.setDeltaMovement(back.x * 1.3, 0.45, back.z * 1.3);
        p.syncVelocity = true;
        p.resetFallDistance();
        noFall(p, 40);

        Vec3 body = effigy.add(0, 1, 0);
        Vec3 g = ground(level, effigy);
        Vfx.flare(level, body, FIRE.glow(), 2.4, 16);
        Vfx.wisps(level, body, FIRE, 6, 0.6, 16);
        Vfx.telegraphCircle(level, g, r, 16, FIRE);
        // The trail ends where a 6-block ray backward from body height first meets a block, or at
        // full length if nothing is there.
        Vfx.dashTrail(level, body, clipTo(level, p, body, back, 6), FIRE);
        // Arms one searing hit for 60 clock ticks; searingWounds spends it, and playerTells shows
        // embers while it is armed.
        SEAR_UNTIL.put(p.getUUID(), clock + 60);

        if (emp) {
            Vfx.vortex(level, effigy, 3, 2.5, FIRE, 16);
            // Nine pulls every 2 ticks, running from tick 1 (0 is raised to 1 by later) to 16.
            // They drag non-boss enemies within 6 blocks toward the effigy until the blast.
            repeat(level, p, 0, 2, 9, i -> {
                for (LivingEntity e : GearKit.enemies(level, p, effigy, 6)) if (!isBoss(e)) pull(e, effigy, 0.22, 0.02);
            });
        }
        // The blast lands at tick 16. It uses foes() centred 0.8 above the effigy spot with radius
        // r, and credits resonance to the same GearUse captured here.
        later(level, p, 16, () -> {
            for (LivingEntity e : foes(level, p, effigy.add(0, 0.8, 0), r)) {
                hit(level, p, e, 14f * pw, false);
                heat(level, p, e, 2);
                shove(e, effigy, 0.9, 0.35);
                u.resonate(2f);
            }
            Vfx.explosion(level, effigy.add(0, 0.8, 0), FIRE, r);
            Vfx.groundCrack(level, g, r - 0.5, FIRE);
            Vfx.debris(level, body, ASH, FIRE.smoke(), 12, 0.45);
            sfx(level, effigy, "weapon.cinderfang.effigy", 1.2f, 1f);
            if (emp) pool(level, p, g, 2.5, 80, true);
        });
        return true;
    }

    /**
     * Called per charge level. The ground ring shrinks with each level, 2.4 minus 0.5 per level,
     * with a floor of 0.6, so level 3 draws 0.9.
     */
    static void flashpointLevel(ServerLevel level, Player p, WeaponKit w, int lvl, boolean max) {
        Vec3 at = GearKit.tip(p);
        Vfx.flare(level, at, max ? WHITE_HOT.core() : FIRE.glow(), 0.8 + 0.35 * lvl, 6);
        Vfx.sparks(level, at, FIRE.core(), 3 + 2 * lvl, 0.18, 0.14);
        Vfx.ring(level, p.position(), FIRE.glow(), Math.max(0.6, 2.4 - 0.5 * lvl), 8);
        if (max) {
            Vfx.gather(level, at, FIRE, 1.2, 10);
            Vfx.glint(level, at, WHITE_HOT.core(), 1.0);
        }
    }

    /** Flashpoint: blink behind the marked target, strike it and detonate its Heat. */
    static boolean flashpoint(GearUse u) {
        ServerLevel level = u.level(); Player p = u.player();
        // Charge 0 gives k = 1.0 and charge 3 gives 1.75. k scales both the strike and the
        // detonation.
        float k = 1f + 0.25f * u.charge();
        // The search range grows by 4 per charge level: 10 at charge 0, 22 at charge 3, matching
        // the preview in playerTells.
        LivingEntity t = brandTarget(level, p, 10 + 4 * u.charge());
        // Returns false, and does nothing else, when no target is marked or blink finds no spot
        // and the target is not already within reach.
        if (t == null || !blink(level, p, t)) return false;
        // A full charge tops the target up to 3 stacks before detonating. For example, 1 stack
        // gains 2; 3 or more gain nothing.
        if (u.fullyCharged() && stacks(t) < 3) heat(level, p, t, 3 - stacks(t));
        Vec3 c = center(t);
        hit(level, p, t, 10f * k, true);
        // skip is null here, so every other foe within 2.5 blocks of the target takes the splash.
        // The return value is the number of stacks spent.
        int n = detonate(level, p, t, k, null);
        u.resonate(5f);
        xCut(level, p, c, 1.0);
        Vfx.glint(level, c, WHITE_HOT.core(), 1.4);
        // The impact frame needs both a full charge and a detonation of exactly five stacks.
        if (u.fullyCharged() && n == 5) Vfx.impactFrame(level, c, 10, WHITE_HOT.core(), 0.6f);
        boomSound(level, c, n);

        if (u.empowered()) {
            // Ember Chain: blink on to up to two nearby heated enemies, detonating each.
            Set<LivingEntity> chained = new HashSet<>();
            // The first target is recorded, so the chain never jumps back to it.
            chained.add(t);
            Vec3[] last = { c };
            // Two chain steps, at ticks 5 and 10. last holds the previous position in an array so
            // the lambda can update it.
            repeat(level, p, 5, 5, 2, i -> {
                LivingEntity next = null; double best = 64;
                for (LivingEntity e : GearKit.enemies(level, p, last[0], 10)) {
                    double d = center(e).distanceToSqr(last[0]);
                    if (!chained.contains(e) && stacks(e) >= 1 && d <= best) { best = d; next = e; }
                }
                // With no heated foe within 8 blocks (best starts at 64, squared distance) or no
                // room to blink, this step ends; the second step still searches again from the
                // same point.
                if (next == null || !blink(level, p, next)) return;
                chained.add(next); Vec3 nc = center(next); last[0] = nc;
                hit(level, p, next, 7f * k, true);
                int m = detonate(level, p, next, 0.7f * k, null);
                xCut(level, p, nc, 0.8);
                boomSound(level, nc, m);
                u.resonate(2f);
            });
        }
        return true;
    }

    /**
     * Two mirrored arcs at +60 and -60 degrees, with opposite spin values, facing away from the
     * player, form the X.
     */
    private static void xCut(ServerLevel level, Player p, Vec3 at, double size) {
        float yaw = yawTo(p.position(), at);
        Vfx.slashArc(level, at, yaw, 0, 60, 2.2 * size, FIRE, 200);
        Vfx.slashArc(level, at, yaw, 0, -60, 2.2 * size, FIRE, -200);
    }

    static void searingWounds(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) return;
        // A crit needs the player to be falling, airborne, not climbing and not in water; it
        // doubles the Heat added from 1 to 2.
        boolean crit = p.fallDistance > 0 && !p.onGround() && !p.onClimbable() && !p.isInWater();
        heat(level, p, t, crit ? 2 : 1);
        if (crit) {
            GearState st = GearState.of(p);
            String key = FANG + ".primary";
            int left = st.remaining(key);
            // Takes 20 ticks off Cinder Rush's remaining cooldown but never ends it here. For
            // example, 50 left becomes 30 and 15 left becomes 1.
            if (left > 0) st.cooldown(key, Math.max(1, left - 20));   // crits cut 1s off the primary cooldown
            Vfx.glint(level, center(t), FIRE.core(), 0.9);
            GearKit.procSound(level, t, FANG);
        }
        // Ashen Step arms one searing hit.
        Long sear = SEAR_UNTIL.get(p.getUUID());
        if (sear != null && sear >= clock) {
            // The arming is removed on first use, so one Ashen Step grants one searing hit, with
            // its extra 6 damage and 2 Heat.
            SEAR_UNTIL.remove(p.getUUID());
            hit(level, p, t, 6f, false);
            heat(level, p, t, 2);
            Vfx.slashArc(level, center(t), p.getYRot(), 0, -40, 1.6, WHITE_HOT, 140);
            GearKit.procSound(level, t, FANG);
        }
    }

    // --- Magmaheart Staff --------------------------------------------------------------------

    /** Slag Volley: a fan of molten globs; those that reach the ground leave a burning patch. */
    static boolean slagVolley(GearUse u) {
        ServerLevel level = u.level(); Player p = u.player();
        float pw = u.power(); boolean emp = u.empowered();
        // Yaw offsets in degrees: three globs 8 degrees apart, or five globs 7 degrees apart when
        // empowered.
        float[] yaws = emp ? new float[]{-14, -7, 0, 7, 14} : new float[]{-8, 0, 8};
        Vec3 look = p.getLookAngle();
        Vec3 from = GearKit.eye(p).add(look.scale(0.8));
        for (float y : yaws) {
            // Each glob takes the full look, including pitch, rotated about the vertical axis, at
            // speed 1.25 with a small upward 0.12. Gravity 0.045 per tick then bends it down.
            Vec3 v = look.yRot(-y * 0.017453292F).scale(1.25).add(0, 0.12, 0);
            // Empowered globs add 2 Heat and burst over 2.8 blocks, against 1 Heat and 2.2. Volley
            // globs always try to leave a patch where they land.
            glob(level, p, from, v, 8f * pw, emp ? 2 : 1, emp ? 2.8 : 2.2, true);
        }
        GearKit.muzzle(level, p, FIRE, 1.2);
        Vfx.smoke(level, GearKit.tip(p), FIRE.smoke(), 3, 0.3, 1.0);
        return true;
    }

    /** Vent the Deep: erupt the caster's own nearby hazards; with none, one eruption at the aim point. */
    static boolean ventTheDeep(GearUse u) {
        ServerLevel level = u.level(); Player p = u.player();
        float pw = u.power(); boolean emp = u.empowered();
        Vec3 me = p.position();
        List<Vent> pts = new ArrayList<>();
        // Only the caster's own live hazards in this level, with any edge within 24 blocks.
        for (Hazard h : ownHazards(p, 24)) {
            if (h.kind() == SEAM) {
                // A seam gives three vents, at its two ends and its midpoint, each of radius 1.8.
                // A pool or patch gives one vent at its centre, half a block wider than the
                // hazard.
                for (int i = 0; i < 3; i++) pts.add(new Vent(h.a().lerp(h.b(), i / 2.0), 1.8, h));
            } else pts.add(new Vent(h.a(), h.r() + 0.5, h));
        }
        // Nearest vents first. The list is then cut to 8, so a large field only erupts its closest
        // points.
        pts.sort(Comparator.comparingDouble(v -> v.at().distanceToSqr(me)));
        if (pts.size() > 8) pts = new ArrayList<>(pts.subList(0, 8));

        if (pts.isEmpty()) {
            // No magma to tap: a single delayed eruption at the aim point.
            Vec3 at = aim(level, p, 24);
            // aim returns null when no ground lies within reach below the aim ray; the ability
            // then fails and does nothing.
            if (at == null) return false;
            Vfx.telegraphCircle(level, at, 2.5, 14, FIRE);
            Vfx.groundCrack(level, at, 2.2, FIRE);
            later(level, p, 14, () -> {
                eruption(level, p, at, 2.5, 18f * pw, 8, false, emp, pw);
                sfx(level, at, "weapon.emberlord_maul.erupt", 1f, 0.8f);
            });
            return true;
        }

        // A hazard is consumed if at least one of its vents survived the cut to 8. A seam with
        // only one kept vent is removed whole, while hazards whose vents were all cut keep
        // burning.
        Set<Hazard> used = new HashSet<>();
        for (Vent v : pts) used.add(v.from());
        HAZARDS.removeIf(used::contains);
        Vfx.runeCircle(level, ground(level, me), 2.0, FIRE, 20, -0.06f, SOLAR);
        Vfx.beam(level, GearKit.tip(p), pts.get(0).at().add(0, 1, 0), FIRE, 0.25, 6);
        for (int i = 0; i < pts.size(); i++) {
            Vent v = pts.get(i);
            boolean loud = i < 3;   // only the first three play a sound
            // Vent i erupts 2i ticks from now. The first runs at once through soon(), so eight
            // vents span ticks 0 to 14. Only the first three play a sound.
            soon(level, p, 2 * i, () -> eruption(level, p, v.at(), v.r(), 14f * pw, 6, loud, emp, pw));
        }
        return true;
    }

    /** One eruption: damages and launches foes; empowered, it also throws homing globs at the nearest. */
    private static void eruption(ServerLevel level, Player p, Vec3 at, double r, float dmg,
                                 double height, boolean loud, boolean emp, float pw) {
        for (LivingEntity e : foes(level, p, at, r)) {
            // foes() measures in 3D; this extra test keeps only feet within 3 blocks of the
            // eruption height.
            if (Math.abs(e.getY() - at.y) > 3) continue;
            hit(level, p, e, dmg, false);
            heat(level, p, e, 2);
            launch(e, 0.9);
            // Resonance is credited to the staff directly through GearState, because an eruption
            // can run from a task after the GearUse is gone.
            resonate(p, STAFF, 2f);
        }
        Vfx.pillar(level, at, FIRE, height, 1.0 + 0.2 * r);
        Vfx.explosion(level, at.add(0, 0.5, 0), FIRE, r);
        Vfx.groundCrack(level, at, r, FIRE);
        Vfx.debris(level, at.add(0, 1, 0), ASH, FIRE.smoke(), 8, 0.5);
        if (loud) sfx(level, at, "weapon.magmaheart_staff.erupt", 1.3f, 1f);
        if (emp) {
            List<LivingEntity> near = new ArrayList<>(GearKit.enemies(level, p, at, 10));
            near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
            // Two homing globs at the nearest enemies within 10 blocks. With only one enemy, the
            // index is clamped, so both globs go to it.
            for (int i = 0; i < 2 && !near.isEmpty(); i++) {
                LivingEntity t = near.get(Math.min(i, near.size() - 1));
                Vec3 from = at.add(0, 1.2, 0);
                Vec3 d = center(t).subtract(from);
                // The launch direction is aimed at the target's centre, scaled to 0.9 and raised
                // by 0.25. If the target sits on the launch point, it goes straight up.
                Vec3 v = (d.lengthSqr() < 1e-4 ? UP : d.normalize()).scale(0.9).add(0, 0.25, 0);
                Glob g = glob(level, p, from, v, 6f * pw, 1, 1.6, false);
                // Low gravity and a 40-tick life suit a slow seeker. Each step blends 12% of the
                // way toward the target direction at the glob's current speed.
                g.gravity = 0.02;
                g.life = 40;
                g.homing = t;
                g.homingStrength = 0.12;
            }
        }
    }

    /**
     * Called per charge level. It previews the aim point on the ground and 14 blocks above it,
     * with the circle growing 0.6 per level.
     */
    static void meteorLevel(ServerLevel level, Player p, WeaponKit w, int lvl, boolean max) {
        Vfx.flare(level, GearKit.tip(p), FIRE.glow(), 0.9 + 0.3 * lvl, 6);
        Vec3 aim = aim(level, p, 32);
        if (aim != null) {
            Vfx.runeCircle(level, aim, 1.2 + 0.6 * lvl, FIRE, 12, 0.08f, SOLAR);
            Vfx.flare(level, aim.add(0, 14, 0), FIRE.core(), 1.0 + 0.5 * lvl, 10);
            if (max) Vfx.chargeUp(level, aim.add(0, 14, 0), WHITE_HOT, 20);
        }
    }

    /** Meteor Call: a ring of meteors around the aim point, one per charge level, and one on it; a full charge calls a great meteor. */
    static boolean meteorCall(GearUse u) {
        ServerLevel level = u.level(); Player p = u.player();
        Vec3 aim = aim(level, p, 32);
        if (aim == null) return false;
        // c is raised to at least 1 so a release at charge 0 still lays one ring meteor.
        float pw = u.power(); boolean full = u.fullyCharged(); int c = Math.max(1, u.charge());
        RandomSource r = level.getRandom();
        double phase = r.nextDouble() * Math.PI * 2;
        // A partial charge lays c ring meteors plus one on the aim point. A full charge lays 4
        // ring meteors and, 15 ticks later, the great meteor.
        int ring = full ? 4 : c;   // a full charge lays the whole ring, then drops the great meteor in its middle
        for (int i = 0; i < ring; i++) {
            // Meteors are spaced evenly round a random start angle with up to ±0.25 radians of
            // jitter, and land 2 to 4 blocks from the aim.
            double a = phase + i * Math.PI * 2 / ring + (r.nextDouble() - 0.5) * 0.5;
            double d = 2 + r.nextDouble() * 2;
            Vec3 m = ground(level, aim.add(Math.cos(a) * d, 0, Math.sin(a) * d));
            Vec3 from = m.add(r.nextBoolean() ? 4 : -4, 22, r.nextBoolean() ? 4 : -4);
            // Full charge: ring meteors at ticks 0, 5, 10 and 15, the first at once. Partial: at
            // 5, 10, ... 5c, so the centre meteor, called immediately, falls first.
            soon(level, p, full ? 5 * i : 5 * (i + 1), () -> meteor(level, p, from, m, 18, 3, 14f * pw, METEOR));
        }
        // The great meteor drops straight down from 32 above over 24 ticks, with radius 5 and
        // double damage.
        if (full) later(level, p, 15, () -> meteor(level, p, aim.add(0, 32, 0), aim, 24, 5, 28f * pw, GREAT));
        else meteor(level, p, aim.add(r.nextBoolean() ? 4 : -4, 22, r.nextBoolean() ? 4 : -4), aim, 18, 3, 14f * pw, METEOR);

        GearKit.muzzle(level, p, FIRE, 1.4);
        Vfx.beam(level, GearKit.tip(p), GearKit.tip(p).add(0, 12, 0), FIRE, 0.2, 8);

        if (u.empowered()) {
            // Cinder Hail: four small meteors, one every half second, after the main volley.
            int last = full ? 39 : 5 * c + 18;
            // Four cinders, 10 ticks apart, the first at tick last. For example, charge 2 without
            // full charge gives last = 28, so cinders are called at ticks 28, 38, 48 and 58.
            repeat(level, p, last, 10, 4, i -> {
                Vec3 mx = cinderSpot(level, p, aim);
                meteor(level, p, mx.add(r.nextBoolean() ? 3 : -3, 18, r.nextBoolean() ? 3 : -3), mx, 16, 2, 10f * pw, CINDER);
            });
        }
        return true;
    }

    /** Where a cinder comes down: on a random nearby enemy's projected path, else somewhere near the aim. */
    private static Vec3 cinderSpot(ServerLevel level, Player p, Vec3 aim) {
        RandomSource r = level.getRandom();
        List<LivingEntity> near = GearKit.enemies(level, p, aim, 10);
        if (!near.isEmpty()) {
            // Picks a random enemy within 10 of the aim and leads it by 16 ticks of its current
            // velocity, the same time a cinder takes to fall.
            LivingEntity e = near.get(r.nextInt(near.size()));
            Vec3 v = e.getDeltaMovement();
            return ground(level, e.position().add(v.x * 16, 0, v.z * 16));
        }
        // With no enemy near, a random spot 2 to 5 blocks from the aim.
        double a = r.nextDouble() * Math.PI * 2, d = 2 + r.nextDouble() * 3;
        return ground(level, aim.add(Math.cos(a) * d, 0, Math.sin(a) * d));
    }

    /** Backdraft (passive): extra fire damage and Heat, blasting the target away. */
    static void backdraft(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) return;
        // Heat and damage land on every hit. Only the sound is limited by the BACKDRAFT cooldown
        // below.
        heat(level, p, t, 1);
        hit(level, p, t, 3f, false);
        // The shove goes away from the attacker's feet, weakened by the target's knockback
        // resistance.
        shove(t, a.position(), 0.9, 0.25);
        Vec3 c = center(t);
        Vec3 away = flat(c.subtract(a.position()));
        // With the target's centre directly above or below the attacker, the streaks fall back to
        // the player's flat look.
        Vfx.streaks(level, c, away.lengthSqr() < 1e-4 ? GearKit.flatLook(p) : away.normalize(), FIRE, 5);
        Vfx.flare(level, c, FIRE.glow(), 1.3, 5);
        GearState st = GearState.of(p);
        if (st.ready(BACKDRAFT)) {
            st.cooldown(BACKDRAFT, 10);
            GearKit.procSound(level, t, STAFF);
        }
    }

    // --- molten armor set --------------------------------------------------------------------

    private static void forgeborn(ServerLevel level, Player p, int pieces) {
        if (level.getGameTime() % 20 != 0) return;
        GearKit.keep(p, MobEffects.FIRE_RESISTANCE, 0);
        boolean hot = p.isInLava() || p.getRemainingFireTicks() > 0
                || level.getBlockState(p.blockPosition()).is(BlockTags.FIRE) || PyraxisArsenal.inOwnMagma(p);
        if (!hot || p.getHealth() >= p.getMaxHealth()) return;
        p.heal(1f);   // one health per second while in fire
        if (level.getGameTime() % 40 == 0) {
            Vfx.auraRing(level, p.position(), FIRE, 0.9);
            Vfx.embers(level, chest(p), FIRE.core(), 4, 0.4);
        }
    }

    /**
     * Returning false cancels the damage: with two or more pieces every fire-tagged damage is
     * cancelled, and with fewer pieces this hook never cancels.
     */
    private static boolean fireproof(ServerLevel level, Player p, DamageSource source, float amount, int pieces) {
        return pieces < 2 || !source.is(DamageTypeTags.IS_FIRE);
    }

    /**
     * The set's four-piece tick. Once per game second it keeps the crust flag in step with the
     * absorption effect and grows a new shell when allowed; it also plays the post-break fury
     * window.
     */
    private static void obsidianCrust(ServerLevel level, Player p, int pieces) {
        UUID id = p.getUUID();
        long t = level.getGameTime();
        if (t % 20 == 0) {
            // The flag is cleared once the absorption effect is gone, whether it expired or was
            // removed.
            if (CRUSTED.contains(id) && !p.hasEffect(MobEffects.ABSORPTION)) CRUSTED.remove(id);   // the shell spent itself
            // A new shell grows only when no shell is flagged, the CRUST cooldown is ready, and
            // the player has no absorption effect from any source.
            if (!CRUSTED.contains(id) && GearState.of(p).ready(CRUST) && !p.hasEffect(MobEffects.ABSORPTION)) regrow(level, p);
        }
        if (t % 40 == 0 && CRUSTED.contains(id)) {   // a glint flickering in the hardened shell
            RandomSource r = level.getRandom();
            Vfx.glint(level, chest(p).add((r.nextDouble() - 0.5) * 0.8, (r.nextDouble() - 0.5) * 0.8, (r.nextDouble() - 0.5) * 0.8),
                    OBSIDIAN.core(), 0.35);
        }
        // The fury window is timed with the clock, not game time. Trails are drawn every 2 ticks,
        // and every 10 ticks foes within 2.5 blocks gain 1 Heat, capped at 3.
        Long unbound = UNBOUND_UNTIL.get(id);
        if (unbound != null && unbound >= clock) {
            if (clock % 2 == 0) Vfx.trail(level, p.position().add(0, 0.2, 0), FIRE, 0.5);
            if (clock % 10 == 0) {   // after the crust breaks: nearby foes gain Heat
                for (LivingEntity e : GearKit.enemies(level, p, p.position(), 2.5)) heat(level, p, e, 1, 3);
                Vfx.embers(level, chest(p), FIRE.core(), 4, 0.6);
            }
        }
    }

    /**
     * Applies the shell when the player is already flagged, has no absorption effect, or has none
     * left to spend. It does not read the CRUST cooldown.
     */
    private static void regrow(ServerLevel level, Player p) {
        UUID id = p.getUUID();
        if (CRUSTED.contains(id) || !p.hasEffect(MobEffects.ABSORPTION) || !(p.getAbsorptionAmount() > 0)) {
            // Absorption II for two minutes.
            p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 1, true, false, true));
            CRUSTED.add(id);
            Vfx.shieldBubble(level, p.position().add(0, 1, 0), 1.2, OBSIDIAN, 14);
            Vfx.shards(level, chest(p), OBSIDIAN.core(), 8, 0.2);
            sfx(level, p.position(), "weapon.emberlord_maul.crust", 0.5f, 1.4f);
        }
    }

    /**
     * Runs after the player is hurt. With fewer than four pieces or no flagged shell it does
     * nothing.
     */
    private static void crustHurt(ServerLevel level, Player p, @Nullable LivingEntity attacker,
                                  DamageSource source, float taken, int pieces) {
        UUID id = p.getUUID();
        if (pieces < 4 || !CRUSTED.contains(id)) return;
        GearState st = GearState.of(p);
        // Retaliation needs a living attacker that is itself the direct source, so an arrow's
        // shooter is not struck, and the SHELL cooldown must be ready.
        if (attacker != null && attacker.isAlive() && source.getDirectEntity() == attacker && st.ready(SHELL)) {
            st.cooldown(SHELL, 10);   // direct attackers only, not projectiles
            heat(level, p, attacker, 2);
            burn(level, p, attacker, 3f);
            Vec3 c = chest(p);
            Vec3 to = center(attacker).subtract(c);
            Vfx.streaks(level, c, to.lengthSqr() < 1e-4 ? GearKit.flatLook(p) : to.normalize(), FIRE, 5);
            GearKit.proc(level, attacker, FIRE);
            sfx(level, attacker.position(), "weapon.cinderfang.proc", 0.7f, 1.2f);
        }
        // Checked after damage is applied: once absorption hearts reach zero the shell breaks,
        // even if this hit was not a direct attack.
        if (p.getAbsorptionAmount() <= 0) crustBreak(level, p);   // the crust just took its last blow
    }

    private static void crustBreak(ServerLevel level, Player p) {
        UUID id = p.getUUID();
        CRUSTED.remove(id);
        // The regrowth wait: obsidianCrust cannot grow a new shell for 300 ticks after the break.
        GearState.of(p).cooldown(CRUST, 300);
        Vec3 c = chest(p);
        for (LivingEntity e : foes(level, p, p.position(), 4)) {
            hit(level, p, e, 10f, false);
            heat(level, p, e, 2);
            shove(e, p.position(), 0.9, 0.35);
        }
        Vfx.shards(level, c, OBSIDIAN.core(), 24, 0.8);
        Vfx.debris(level, c, ASH, FIRE.smoke(), 14, 0.5);
        Vfx.explosion(level, c, FIRE, 3);
        Vfx.nova(level, c, FIRE, 4);
        sfx(level, p.position(), "weapon.emberlord_maul.crust", 1.2f, 0.9f);
        // The fury window lasts 120 clock ticks, the same length as the Strength and Speed effects
        // below.
        UNBOUND_UNTIL.put(id, clock + 120);
        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 120, 0, true, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, 120, 0, true, false, true));
    }

    // --- Heart of the Volcano: the set's active ----------------------------------------------

    static boolean heartOfTheVolcano(GearUse u) {
        ServerLevel level = u.level(); Player p = u.player();
        Vec3 feet = ground(level, p.position());
        // Planted while charging: high resistance, deep slowness.
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 22, 2, true, false, true));
        // Slowness amplifier 3 and Resistance amplifier 2 for 22 ticks, slightly longer than the
        // 20-tick charge before the supernova.
        p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 22, 3, true, false, true));
        Vfx.runeCircle(level, feet, 7, FIRE, 40, 0.08f, SOLAR);
        Vfx.telegraphCircle(level, feet, 7, 20, FIRE);
        Vfx.chargeUp(level, chest(p), WHITE_HOT, 20);
        Vfx.vortex(level, feet, 7, 4, FIRE, 20);
        Vfx.gather(level, chest(p), FIRE, 6, 16);
        // Everything within ten is dragged toward the caster while it charges.
        repeat(level, p, 0, 2, 10, i -> {
            Vec3 c = p.position();
            for (LivingEntity e : GearKit.enemies(level, p, c, 10)) if (!isBoss(e)) pull(e, c, 0.18, 0.02);
        });
        later(level, p, 20, () -> supernova(level, p));
        return true;
    }

    /**
     * The blast at the end of Heart of the Volcano. It uses the caster's position when it fires,
     * 20 ticks after the cast.
     */
    private static void supernova(ServerLevel level, Player p) {
        Vec3 feet = ground(level, p.position());
        Vec3 c = chest(p);
        List<LivingEntity> hits = foes(level, p, feet, 7);
        Set<LivingEntity> all = new HashSet<>(hits);
        int best = 0;
        for (LivingEntity e : hits) {
            // Each foe is detonated first, then hit and given 3 fresh stacks, so it leaves burning
            // with new Heat. The whole hit set is skipped by splashes, so no foe here takes a
            // neighbour's splash as well.
            best = Math.max(best, detonate(level, p, e, 1f, all));
            hit(level, p, e, 22f, false);
            heat(level, p, e, 3);
            shove(e, feet, 1.1, 0.5);
        }
        Vfx.nova(level, c, FIRE, 7);
        Vfx.heavyImpact(level, feet, WHITE_HOT, 2.0);
        Vfx.groundCrack(level, feet, 7, FIRE);
        Vfx.pillar(level, feet, FIRE, 9, 1.4);
        for (int k = 0; k < 8; k++) {   // eight streaks radiating outward
            double a = k * Math.PI / 4;
            Vfx.streaks(level, c, new Vec3(Math.cos(a), 0, Math.sin(a)), FIRE, 6);
        }
        sfx(level, feet, "weapon.emberlord_maul.supernova", 2f, 0.85f);
        boomSound(level, feet, best);
        // Radius 6 counts as big in hazardTick (r >= 5), so this pool gets more embers and more
        // frequent re-cracks.
        pool(level, p, feet, 6, 100, true);
        // Replaces any longer crust cooldown, such as the 300 from crustBreak, so obsidianCrust's
        // own checks can also grow the shell again.
        GearState.of(p).cooldown(CRUST, 1);   // skip the cooldown — the shell re-grows at once
        regrow(level, p);
    }

    // --- Heat: the mark everything shares ----------------------------------------------------

    /** Stack Heat on a target, up to {@link #MAX_HEAT} (or {@code cap}). Returns the resulting stacks. */
    static int heat(ServerLevel level, @Nullable Player src, LivingEntity t, int add) {
        return heat(level, src, t, add, MAX_HEAT);
    }

    /**
     * Does nothing to players, dead or removed targets, or non-positive add, and just reports the
     * current stacks.
     */
    static int heat(ServerLevel level, @Nullable Player src, LivingEntity t, int add, int cap) {
        if (t instanceof Player || !t.isAlive() || t.isRemoved() || add <= 0) return stacks(t);
        Heat h = HEAT.computeIfAbsent(t, k -> new Heat());
        // A mark starting from zero first burns 20 clock ticks later, so the hit that applies it
        // is not followed by an instant burn.
        if (h.stacks <= 0) { h.stacks = 0; h.next = clock + 20; }   // a fresh mark first burns one second later
        // The cap never lowers stacks already present. Stacks 4 with cap 3 and add 1 stay at 4,
        // while stacks 1 with cap 3 and add 1 become 2.
        int after = Math.max(h.stacks, Math.min(Math.min(cap, MAX_HEAT), h.stacks + add));
        h.stacks = after;
        h.last = clock;
        // Burns are credited to the latest player who added Heat; a null source leaves the
        // previous owner in place.
        if (src != null) h.owner = src;
        // From 3 stacks, every call sets the target alight for 3 seconds, whether the stacks rose
        // or not.
        if (after >= 3) t.igniteForSeconds(3f);
        Vfx.embers(level, center(t), FIRE.core(), 2 + after, 0.25 + 0.05 * after);
        // The molten effects fire once, on reaching MAX_HEAT. detonate and cooling clear the flag
        // so the next time it is reached they fire again.
        if (after >= MAX_HEAT && !h.molten) {
            h.molten = true;
            Vfx.glint(level, top(t), WHITE_HOT.core(), 1.2);
            Vfx.ring(level, t.position(), FIRE.glow(), 1.0 + t.getBbWidth() * 0.5, 12);
            Vfx.flare(level, center(t), WHITE_HOT.glow(), 1.6, 8);
            sfx(level, t.position(), "weapon.emberlord_maul.proc", 0.8f, 0.7f);
            if (!isBoss(t)) t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0, false, false, true));
        }
        return after;
    }

    /**
     * Returns 0 for unmarked entities and never a negative count.
     */
    static int stacks(LivingEntity t) {
        Heat h = HEAT.get(t);
        return h == null ? 0 : Math.max(0, h.stacks);
    }

    /**
     * Detonate a target's Heat and clear it: the target takes {@code 3 * stacks} (+50% when molten),
     * and other foes close to it take {@code 1.5 * stacks} and gain 1 Heat. Returns the stacks spent.
     */
    private static int detonate(ServerLevel level, Player p, LivingEntity t, float scale,
                                @Nullable Set<LivingEntity> skip) {
        // The entry's stacks are zeroed before any damage, so splash Heat given to neighbours
        // never loops back into this detonation.
        Heat h = HEAT.get(t);
        int n = h == null ? 0 : h.stacks;
        if (n <= 0) return 0;
        h.stacks = 0;
        h.molten = false;
        Vec3 c = center(t);
        Vec3 f = t.position();
        // Five stacks at scale 1 deal 3 × 5 × 1.5 = 22.5; three stacks at scale 0.7 deal 6.3.
        hit(level, p, t, 3f * n * (n == MAX_HEAT ? 1.5f : 1f) * scale, false);
        for (LivingEntity o : GearKit.enemies(level, p, c, 5.5)) {
            // Splash reaches foes whose centre is within 2.5 blocks plus half their width of the
            // target's centre. For five stacks each takes 7.5 and gains 1 Heat.
            if (o == t || (skip != null && skip.contains(o)) || center(o).distanceTo(c) > 2.5 + o.getBbWidth() * 0.5) continue;
            hit(level, p, o, 1.5f * n * scale, false);
            heat(level, p, o, 1);
        }
        Vfx.explosion(level, c, n == MAX_HEAT ? WHITE_HOT : FIRE, 1.0 + 0.3 * n);
        Vfx.pillar(level, f, FIRE, 1.2 + 0.5 * n, 0.4 + 0.08 * n);
        Vfx.debris(level, c, ASH, FIRE.smoke(), 4 + 2 * n, 0.35);
        Vfx.glint(level, c, WHITE_HOT.core(), 0.8 + 0.15 * n);
        if (n == MAX_HEAT) Vfx.shockwave(level, f, FIRE, 2.5);
        return n;
    }

    /**
     * Louder and lower as more stacks are spent: 1 stack gives volume 1.0 and pitch 1.10, and 5
     * stacks give 1.4 and 0.90.
     */
    private static void boomSound(ServerLevel level, Vec3 at, int n) {
        if (n > 0) sfx(level, at, "weapon.emberlord_maul.detonate", 0.9f + 0.1f * n, 1.15f - 0.05f * n);
    }

    /** Burns each heated entity once per second for its stacks; after 5s without new Heat, a stack cools each second. */
    private static void heatTick() {
        // Pass one walks the map, dropping dead, removed, cooled or non-server entries and
        // collecting due ones. Burns happen in a second pass so HEAT is never changed while its
        // iterator is live.
        if (HEAT.isEmpty()) return;
        List<LivingEntity> due = new ArrayList<>();
        Iterator<Map.Entry<LivingEntity, Heat>> it = HEAT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Heat> en = it.next();
            LivingEntity e = en.getKey();
            Heat h = en.getValue();
            if (e == null || !e.isAlive() || e.isRemoved() || h.stacks <= 0 || !(e.level() instanceof ServerLevel)) { it.remove(); continue; }
            if (h.next <= clock) due.add(e);
        }
        for (LivingEntity e : due) {
            Heat h = HEAT.get(e);
            if (h == null || h.stacks <= 0 || !(e.level() instanceof ServerLevel level)) continue;
            // The next burn is 20 ticks later. Each burn deals damage equal to the current stacks,
            // so 5 stacks burn for 5 each second.
            h.next = clock + 20;
            int n = h.stacks;
            // An owner who has died or been removed is not credited; the burn then uses the plain
            // magic source.
            Player owner = h.owner != null && h.owner.isAlive() && !h.owner.isRemoved() ? h.owner : null;
            PyraxisArsenal.burn(level, owner, e, n);
            Vec3 c = center(e);
            Vfx.embers(level, c, FIRE.core(), n, e.getBbWidth() * 0.4);
            if (h.molten) {
                Vfx.flare(level, c, WHITE_HOT.glow(), 1.1, 6);
                Vfx.smoke(level, top(e), FIRE.smoke(), 2, 0.2, 1.0);
                if (e.isAlive() && !isBoss(e)) e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0, false, false, true));
            }
            // Cooling starts 100 ticks (5 seconds) after the last Heat was added, and then takes
            // one stack per burn. Untouched, 5 stacks fall to 0 over five further burns, and a
            // dropped-to-zero entry is removed next tick.
            if (clock - h.last >= 100L) {
                h.stacks--;
                if (h.stacks < MAX_HEAT) h.molten = false;
            }
        }
    }

    // --- ground hazards ------------------------------------------------------------------------

    /** A round magma pool. */
    private static void pool(ServerLevel level, Player p, Vec3 at, double r, int ticks, boolean drawn) {
        // born and until are clock ticks; hazardTick prunes the hazard once until is reached.
        addHazard(new Hazard(p, level, POOL, at, at, r, clock, clock + ticks));
        if (!drawn) Vfx.groundCrack(level, at, r, FIRE);
        Vfx.aura(level, at, FIRE, r);
    }

    /** A cracked seam; {@code halfWidth} either side of the a↔b line. */
    private static void seam(ServerLevel level, Player p, Vec3 a, Vec3 b, double halfWidth, int ticks, boolean drawn) {
        // r holds the half-width for a seam; a and b are the two ends, whereas circular kinds
        // store the centre in both.
        addHazard(new Hazard(p, level, SEAM, a, b, halfWidth, clock, clock + ticks));
        if (!drawn) crackSeam(level, a, b);
    }

    /** A small scorched patch, weaker than a pool or seam. */
    private static void patch(ServerLevel level, Player p, Vec3 at, double r, int ticks, boolean drawn) {
        addHazard(new Hazard(p, level, PATCH, at, at, r, clock, clock + ticks));
        if (!drawn) Vfx.groundCrack(level, at, r, FIRE);
    }

    /** Cap each owner at six hazards (the oldest is dropped) and the whole list at 48. */
    private static void addHazard(Hazard h) {
        // Hazards are appended, so the owner's first match in the list is their oldest. At six
        // owned, that one is dropped before the new one is added.
        int mine = 0;
        for (Hazard o : HAZARDS) if (o.owner() == h.owner()) mine++;
        if (mine >= 6) {
            for (int i = 0; i < HAZARDS.size(); i++) if (HAZARDS.get(i).owner() == h.owner()) { HAZARDS.remove(i); break; }
        }
        // The global limit of 48 drops the list head, whoever owns it.
        if (HAZARDS.size() >= 48) HAZARDS.remove(0);
        HAZARDS.add(h);
    }

    /** The caster's own standing hazards within {@code within} — the Vent's anchors. */
    private static List<Hazard> ownHazards(Player p, double within) {
        List<Hazard> out = new ArrayList<>();
        Vec3 q = p.position();
        for (Hazard h : HAZARDS) {
            // Skips hazards of other owners, hazards that have expired, and hazards in another
            // level.
            if (h.owner() != p || h.until() <= clock || h.level() != p.level()) continue;
            // Distance to a seam is taken to its nearest point; subtracting r measures to the
            // hazard's edge rather than its centre.
            double d = h.kind() == SEAM ? flatDist(q, closest(q, h.a(), h.b())) : flatDist(q, h.a());
            if (d - h.r() <= within) out.add(h);
        }
        return out;
    }

    /** Whether the player is standing in their own magma — the armor's heal check. */
    static boolean inOwnMagma(Player p) {
        // Checked once a second by forgeborn: only the player's own live hazards in their current
        // level count.
        for (Hazard h : HAZARDS) if (h.owner() == p && h.until() > clock && h.level() == p.level() && inside(h, p)) return true;
        return false;
    }

    private static boolean inside(Hazard h, LivingEntity e) {
        // Both shapes allow 1.5 blocks of vertical difference and widen by half the entity's
        // width.
        return h.kind() == SEAM ? onSegment(e, h.a(), h.b(), h.r(), 1.5) : inCircle(e, h.a(), h.r(), 1.5);
    }

    /** Enemies standing on a hazard (within 1.5 blocks vertically). */
    private static List<LivingEntity> victims(Hazard h) {
        if (h.kind() == SEAM) {
            Vec3 mid = h.a().lerp(h.b(), 0.5);
            // The query radius covers half the seam's length plus its half-width plus 3, so a
            // candidate anywhere on the strip is found before inside() filters it exactly.
            return GearKit.enemies(h.level(), h.owner(), mid, h.a().distanceTo(h.b()) / 2 + h.r() + 3).stream()
                    .filter(e -> inside(h, e)).toList();
        }
        return GearKit.enemies(h.level(), h.owner(), h.a(), h.r() + 3).stream().filter(e -> inside(h, e)).toList();
    }

    /** Standing magma burns its victims every half second; pools also slow them. */
    private static void hazardTick() {
        if (HAZARDS.isEmpty()) return;
        // Expired hazards and those whose owner is dead, removed or in another level are dropped
        // first, so an owner leaving takes their magma with them.
        HAZARDS.removeIf(h -> h.until() <= clock || !alive(h.owner(), h.level()));
        boolean pulse = clock % 10 == 0, heatPulse = clock % 20 == 0;
        // Doses are collected per owner and victim. Standing in several hazards of one owner burns
        // once per pulse at the strongest dose, 1.5 for a pool or seam and 1 for a patch.
        Map<Player, Map<LivingEntity, float[]>> hits = new HashMap<>();   // [0] = strongest dose, [1] = wants slow
        // Iterates a copy of the list.
        for (Hazard h : new ArrayList<>(HAZARDS)) {
            ServerLevel level = h.level();
            RandomSource r = level.getRandom();
            long age = clock - h.born();
            long left = h.until() - clock;
            boolean big = h.r() >= 5;
            // Embers once a second after birth: 4 puffs for a hazard of radius 5 or more, 2
            // otherwise.
            if (age > 0 && age % 20 == 0) {
                for (int i = 0, n = big ? 4 : 2; i < n; i++) Vfx.embers(level, somewhere(h, r), FIRE.core(), 3, 0.3);
            }
            if (age % 40 == 20) Vfx.smoke(level, somewhere(h, r).add(0, 0.3, 0), FIRE.smoke(), 2, 0.4, 1.2);
            // Re-cracks every 40 ticks for big hazards or 60 for others, but only while at least
            // 40 ticks remain, so a fading hazard stops being redrawn.
            if (age > 0 && age % (big ? 40 : 60) == 0 && left >= 40) {   // re-crack so the hazard stays visible
                if (h.kind() == SEAM) crackSeam(level, h.a(), h.b()); else Vfx.groundCrack(level, h.a(), h.r(), FIRE);
            }
            // Victims are gathered every 10 ticks. Heat is added only on every second pulse, up to
            // 3, through the separate heatPulse flag.
            if (pulse) {
                Map<LivingEntity, float[]> mine = hits.computeIfAbsent(h.owner(), k -> new HashMap<>());
                for (LivingEntity e : victims(h)) {
                    float[] strongest = mine.computeIfAbsent(e, k -> new float[2]);
                    strongest[0] = Math.max(strongest[0], h.kind() == PATCH ? 1f : 1.5f);
                    if (h.kind() == POOL) strongest[1] = 1f;
                }
            }
        }
        hits.forEach((owner, map) -> map.forEach((ex, dose) -> {
            if (!ex.isAlive() || !(ex.level() instanceof ServerLevel level)) return;
            // Burns are per owner, so two players' overlapping hazards each burn the same victim.
            burn(level, owner, ex, dose[0]);
            if (heatPulse) heat(level, owner, ex, 1, 3);          // hazards build Heat up to 3 at most
            if (dose[1] > 0) {
                // Standing in a pool slows.
                if (ex.isAlive() && !isBoss(ex)) ex.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 0, false, false, true));
            }
        }));
    }

    /**
     * Seams scatter points along a to b with a square jitter of half-width r. Circles use the
     * square root of a uniform number so points spread evenly over the area rather than crowding
     * the centre.
     */
    private static Vec3 somewhere(Hazard h, RandomSource r) {
        if (h.kind() == SEAM) {
            Vec3 q = h.a().lerp(h.b(), r.nextDouble());
            return q.add((r.nextDouble() - 0.5) * h.r() * 2, 0.15, (r.nextDouble() - 0.5) * h.r() * 2);
        }
        double a = r.nextDouble() * Math.PI * 2, d = Math.sqrt(r.nextDouble()) * h.r();
        return h.a().add(Math.cos(a) * d, 0.15, Math.sin(a) * d);
    }

    private static void crackSeam(ServerLevel level, Vec3 a, Vec3 b) {
        // About one crack every 2.5 blocks: a 9-block seam makes ceil(3.6) = 4 intervals and 5
        // cracks. A zero-length seam still makes 2 cracks on one spot.
        int n = Math.max(1, (int) Math.ceil(a.distanceTo(b) / 2.5));
        for (int i = 0; i <= n; i++) Vfx.groundCrack(level, a.lerp(b, (double) i / n), 1.0, FIRE);
    }

    // --- globs — thrown magma ------------------------------------------------------------------

    private static Glob glob(ServerLevel level, Player owner, Vec3 from, Vec3 vel, float dmg, int heat, double burst, boolean patch) {
        Glob g = new Glob(level, owner, from, vel, dmg, heat, burst, patch);
        // Returned so eruption can change gravity, life and homing before the glob's first step on
        // the next tick.
        NEW_GLOBS.add(g);
        return g;
    }

    /**
     * Returns true when the glob is gone. Gravity, then homing, then a collision sweep run each
     * tick, and a glob whose owner has left vanishes without bursting.
     */
    private static boolean stepGlob(Glob g) {
        if (!alive(g.owner, g.level)) return true;
        g.age++;
        g.vel = g.vel.add(0, -g.gravity, 0);
        if (g.homing != null && g.homing.isAlive() && !g.homing.isRemoved()) {
            Vec3 to = center(g.homing).subtract(g.pos);
            // Homing turns the velocity toward the target but keeps the current speed, blending by
            // homingStrength each tick.
            if (to.lengthSqr() > 1e-4) g.vel = g.vel.lerp(to.normalize().scale(g.vel.length()), g.homingStrength);
        }
        Vec3 from = g.pos;
        Vec3 next = from.add(g.vel);
        // The block ray is cut at the first collision, and entity hits are only searched up to
        // that point, so globs cannot strike through walls.
        BlockHitResult block = g.level.clip(new ClipContext(from, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, g.owner));
        boolean wall = block.getType() != HitResult.Type.MISS;
        Vec3 end = wall ? block.getLocation() : next;

        Vec3 hitAt = null;
        double bestD = Double.MAX_VALUE;
        // Each nearby enemy's box, grown by the glob's radius, is tested against the move. A box
        // already containing the start counts as a hit there, and the hit closest to the start
        // wins.
        for (LivingEntity e : GearKit.enemies(g.level, g.owner, from.add(end).scale(0.5), g.radius + end.distanceTo(from) / 2 + 4)) {
            var box = e.getBoundingBox().inflate(g.radius);
            Vec3 at = box.contains(from) ? from : box.clip(from, end).orElse(null);
            if (at != null && at.distanceToSqr(from) < bestD) { bestD = at.distanceToSqr(from); hitAt = at; }
        }
        // An entity hit takes precedence over the wall at the end of the same move.
        if (hitAt != null) { burstGlob(g, hitAt); return true; }
        if (wall) { burstGlob(g, end); return true; }

        g.pos = next;
        Vfx.trail(g.level, g.pos, FIRE, 0.45);
        if (g.age % 2 == 0) Vfx.embers(g.level, g.pos, FIRE.core(), 1, 0.05);
        // When life runs out the glob bursts mid-air at its current position.
        if (g.age >= g.life) { burstGlob(g, g.pos); return true; }
        return false;
    }

    private static void burstGlob(Glob g, Vec3 at) {
        ServerLevel level = g.level;
        Player p = g.owner;
        for (LivingEntity e : foes(level, p, at, g.burst)) {
            hit(level, p, e, g.dmg, false);
            heat(level, p, e, g.heat);
            resonate(p, STAFF, g.patch ? 1.5f : 1f);
        }
        Vfx.impact(level, at, FIRE, 0.8);
        Vfx.embers(level, at, FIRE.core(), 6, g.burst * 0.5);
        if (g.patch) {
            // The patch is laid only if ground lies no more than 1.5 blocks below the burst, so
            // bursts high in the air or on a mob's head leave nothing.
            Vec3 f = floor(level, at, 0.3, 2);
            if (f != null && at.y - f.y <= 1.5) patch(level, p, f, 1.2, 60, false);
        }
        sfx(level, at, "bolt.meteor.impact", 0.8f, 1.3f);
    }

    // --- meteors ---------------------------------------------------------------------------------

    private static void meteor(ServerLevel level, Player p, Vec3 from, Vec3 at, int fall, double r, float dmg, int kind) {
        Meteor m = new Meteor(level, p, from, at, fall, r, dmg, kind);
        NEW_METEORS.add(m);   // joins the active list next tick
        // The telegraph lasts the fall time after Meteor's minimum of 2. The trail's per-tick
        // velocity is the whole drop divided by that time.
        Vfx.telegraphCircle(level, at, r, m.fall, FIRE);
        Vfx.meteorTrail(level, from, at.subtract(from).scale(1.0 / m.fall), kind == GREAT ? WHITE_HOT : FIRE);
        sfx(level, from, "bolt.meteor.launch", 1.6f, 0.9f);
    }

    /**
     * Draws the meteor interpolated along its path each tick. It impacts on its fall-th step,
     * roughly fall ticks after the tick it was called on.
     */
    private static boolean stepMeteor(Meteor m) {
        if (!alive(m.owner, m.level)) return true;
        m.age++;
        if (m.age < m.fall) {
            Vec3 vel = m.at.subtract(m.from).scale(1.0 / m.fall);
            Vfx.meteorTrail(m.level, m.from.lerp(m.at, (double) m.age / m.fall), vel, m.kind == GREAT ? WHITE_HOT : FIRE);
            return false;
        }
        impact(m);
        return true;
    }

    /**
     * The kind picks the blast: GREAT adds 3 Heat and leaves a pool of 3.5, METEOR adds 2 and a
     * patch, LEAP adds 1 and a small patch, and CINDER adds 1 and leaves nothing.
     */
    private static void impact(Meteor m) {
        ServerLevel level = m.level;
        Player p = m.owner;
        Vec3 at = m.at;
        switch (m.kind) {
            case GREAT -> {
                for (LivingEntity e : foes(level, p, at, m.r)) {
                    hit(level, p, e, m.dmg, false);
                    heat(level, p, e, 3);
                    shove(e, at, 1.0, 0.6);
                    resonate(p, STAFF, 1.0f);
                }
                Vfx.heavyImpact(level, at, WHITE_HOT, 2.0);
                Vfx.nova(level, at.add(0, 0.5, 0), FIRE, 5);
                Vfx.groundCrack(level, at, 5, FIRE);
                pool(level, p, at, 3.5, 120, true);
                sfx(level, at, "weapon.magmaheart_staff.impact", 2f, 0.8f);
            }
            case CINDER -> {   // cheap and quick, no hazard
                for (LivingEntity e : foes(level, p, at, m.r)) { hit(level, p, e, m.dmg, false); heat(level, p, e, 1); }
                Vfx.explosion(level, at.add(0, 0.3, 0), FIRE, 2.0);
                sfx(level, at, "bolt.meteor.impact", 1.2f, 1.1f);
            }
            case LEAP -> {   // the caldera cone
                for (LivingEntity e : foes(level, p, at, m.r)) { hit(level, p, e, m.dmg, false); heat(level, p, e, 1); }
                Vfx.explosion(level, at.add(0, 0.3, 0), FIRE, 2.5);
                Vfx.groundCrack(level, at, 2, FIRE);
                patch(level, p, at, 1.2, 60, true);
                sfx(level, at, "bolt.meteor.impact", 1.4f, 1f);
            }
            default -> {   // METEOR
                for (LivingEntity e : foes(level, p, at, m.r)) {
                    hit(level, p, e, m.dmg, false);
                    heat(level, p, e, 2);
                    shove(e, at, 0.4, 0.5);
                    resonate(p, STAFF, 1.0f);
                }
                Vfx.heavyImpact(level, at, FIRE, 0.9);
                Vfx.groundCrack(level, at, 2.5, FIRE);
                patch(level, p, at, 1.5, 80, true);
                sfx(level, at, "bolt.meteor.impact", 1.8f, 1f);
            }
        }
    }

    // --- scheduling ---------------------------------------------------------------------

    /** Runs after {@code ticks} (at least one), only if the player is still alive in the level. */
    private static void later(ServerLevel level, Player p, int ticks, Runnable r) {
        // The task is due at clock plus at least one tick. The alive check runs when the task
        // fires, so a player who died or changed level meanwhile silently loses it.
        PENDING.add(new Task(clock + Math.max(1, ticks), () -> { if (alive(p, level)) r.run(); }));
    }

    /** As {@link #later}, but runs immediately when {@code ticks <= 0}. */
    private static void soon(ServerLevel level, Player p, int ticks, Runnable r) {
        // Unlike later, a zero delay runs right away, with no alive check.
        if (ticks <= 0) r.run(); else later(level, p, ticks, r);
    }

    private static void repeat(ServerLevel level, Player p, int first, int every, int times, IntConsumer step) {
        // Step i fires at first + every × i with index i. For example, (5, 1, 10) fires indices 0
        // to 9 at ticks 5 to 14. A first of 0 still waits one tick because later raises it.
        for (int i = 0; i < times; i++) {
            int n = i;
            later(level, p, first + every * i, () -> step.accept(n));
        }
    }

    /**
     * True only while the player is alive, not removed, and in the level the effect began in;
     * every tracker and task ends otherwise.
     */
    private static boolean alive(Player p, ServerLevel level) {
        return p.isAlive() && !p.isRemoved() && p.level() == level;
    }

    // --- the pulse --------------------------------------------------------------------------

    private static void tick(MinecraftServer server) {
        clock++;
        // Staged tasks join before the due check, so a task scheduled last tick with delay 1 runs
        // now.
        if (!PENDING.isEmpty()) { TASKS.addAll(PENDING); PENDING.clear(); }
        if (!TASKS.isEmpty()) {
            List<Task> due = new ArrayList<>();
            // due.add always returns true, so the predicate both removes and collects every task
            // due at or before this clock.
            TASKS.removeIf(t -> t.at() <= clock && due.add(t));
            // Each task runs in its own guard, so one failing task leaves the rest of the batch
            // running.
            for (Task t : due) guard("task", t.run());
        }
        guard("heat", PyraxisArsenal::heatTick);
        guard("hazards", PyraxisArsenal::hazardTick);
        // Trackers are stepped after tasks; globs and meteors made by tasks this tick join only
        // after their list has stepped.
        if (!GLOBS.isEmpty()) GLOBS.removeIf(g -> stepSafely(() -> stepGlob(g)));
        if (!NEW_GLOBS.isEmpty()) { GLOBS.addAll(NEW_GLOBS); NEW_GLOBS.clear(); }
        if (!METEORS.isEmpty()) METEORS.removeIf(m -> stepSafely(() -> stepMeteor(m)));
        if (!NEW_METEORS.isEmpty()) { METEORS.addAll(NEW_METEORS); NEW_METEORS.clear(); }
        if (!LEAPS.isEmpty()) LEAPS.removeIf(l -> stepSafely(() -> stepLeap(l)));
        if (!RUSHES.isEmpty()) RUSHES.removeIf(r -> stepSafely(() -> stepRush(r)));
        // Every 4 ticks the charging hints are refreshed.
        if (clock % 4 == 0) guard("tells", () -> playerTells(server));
        // Expired timers are removed only at this sweep; all readers also compare the stored
        // expiry with the clock themselves.
        if (clock % 200 == 0) {   // every ten seconds, drop expired timers
            NO_FALL.values().removeIf(until -> until < clock);
            SEAR_UNTIL.values().removeIf(until -> until < clock);
            UNBOUND_UNTIL.values().removeIf(until -> until < clock);
        }
    }

    /** Steps one tracker; an error ends that tracker only, not the rest. */
    private static boolean stepSafely(Step s) {
        try {
            return s.step();
        } catch (RuntimeException ex) {
            MysticalTerrain.LOGGER.error("Pyraxis gear tracker failed", ex);
            return true;
        }
    }

    /** One failing job cannot stop the rest of the tick. */
    private static void guard(String what, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException ex) {
            // The label names the failing job in the log; the tick goes on to the next job.
            MysticalTerrain.LOGGER.error("Pyraxis gear " + what + " failed", ex);
        }
    }

    /** Visual hints: embers while a searing hit is armed, the Flashpoint target and the meteor aim while charging. */
    private static void playerTells(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            ServerLevel level = p.level();
            Long sear = SEAR_UNTIL.get(p.getUUID());
            if (sear != null && sear >= clock) Vfx.embers(level, GearKit.tip(p), FIRE.core(), 2, 0.1);
            if (!p.isUsingItem() || !(p.getUseItem().getItem() instanceof MysticWeapon w)) continue;
            if (FANG.equals(w.gearId())) {
                // Estimates the charge level from use time with the same 8-tick step and cap of 3
                // as Cinderfang's charge, so the marked target matches what Flashpoint would pick.
                int n = Math.min(3, p.getTicksUsingItem() / 8);
                LivingEntity t = brandTarget(level, p, 10 + 4 * n);
                if (t != null) {
                    Vfx.ring(level, t.position(), FIRE.glow(), 0.8 + t.getBbWidth() * 0.5, 5);
                    Vfx.glint(level, top(t), FIRE.core(), 0.5);
                }
            } else if (STAFF.equals(w.gearId())) {
                // The staff's estimate uses 10 ticks per level, capped at 4, to size the aim ring.
                int n = Math.min(4, p.getTicksUsingItem() / 10);
                Vec3 at = aim(level, p, 32);
                if (at != null) {
                    Vfx.ring(level, at.add(0, 0.1, 0), FIRE.glow(), 1.5 + 0.5 * n, 5);
                    Vfx.beam(level, at, at.add(0, 14, 0), FIRE, 0.08, 5);
                }
            }
        }
    }

    /**
     * Clears every list, map and timer and restarts the clock at zero when the server stops. The
     * hooked flag is left set because the registrations remain.
     */
    private static void reset() {
        HEAT.clear();
        TASKS.clear();
        PENDING.clear();
        HAZARDS.clear();
        GLOBS.clear();
        NEW_GLOBS.clear();
        METEORS.clear();
        NEW_METEORS.clear();
        LEAPS.clear();
        RUSHES.clear();
        SEAR_UNTIL.clear();
        UNBOUND_UNTIL.clear();
        NO_FALL.clear();
        CRUSTED.clear();
        clock = 0;
    }

    // --- fire helpers ----------------------------------------------------------------------------

    private static void hit(ServerLevel level, Player p, LivingEntity e, float dmg, boolean melee) {
        // Zero or negative damage and dead targets are ignored. Invulnerability is cleared so
        // several hits in one tick all land.
        if (!e.isAlive() || dmg <= 0) return;
        // Clear invulnerability frames so rapid hits all land.
        e.setInvulnerableTime(0);
        if (melee) GearKit.strike(level, p, e, dmg);
        else GearKit.magic(level, p, e, dmg);
    }

    /**
     * Magic damage for Heat and hazard burns. The target's invulnerability time is cleared for the
     * hit and restored afterwards, so burns neither skip nor block other hits.
     */
    private static void burn(ServerLevel level, @Nullable Player p, LivingEntity e, float dmg) {
        // Burns ignore the usual invulnerability window but put it back afterwards, so a burn
        // neither eats a melee hit nor is blocked by one.
        if (!e.isAlive() || dmg <= 0) return;
        int iv = e.getInvulnerableTime();
        e.setInvulnerableTime(0);
        // Credits the owner as the cause when there is one; otherwise the plain magic source is
        // used.
        e.hurtServer(level, p != null ? level.damageSources().source(DamageTypes.MAGIC, p) : level.damageSources().magic(), dmg);
        e.setInvulnerableTime(iv);
    }

    /**
     * Routes resonance straight into the player's GearState, used where no GearUse is at hand,
     * such as in eruptions and meteor impacts.
     */
    private static void resonate(Player p, String weapon, float amount) {
        GearState.of(p).addResonance(weapon, amount);
    }

    /**
     * This mod's own bosses decide for themselves; of vanilla mobs, the Ender Dragon and the
     * Wither count.
     */
    private static boolean isBoss(LivingEntity e) {
        return e instanceof MysticalBoss b ? b.isBoss() : e instanceof EnderDragon || e instanceof WitherBoss;
    }

    /** Knockback-resistance-aware shove away from {@code from}. */
    private static void shove(LivingEntity e, Vec3 from, double strength, double lift) {
        // k is 1 minus knockback resistance, clamped: resistance 0.6 leaves 40% of the shove, and
        // full resistance stops it entirely.
        double k = 1 - Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
        if (k <= 0) return;
        Vec3 d = new Vec3(e.getX() - from.x, 0, e.getZ() - from.z);
        // An entity standing exactly on the origin gets no horizontal push, only the lift.
        d = d.lengthSqr() < 1e-4 ? Vec3.ZERO : d.normalize();
        e.push(d.x * strength * k, lift * k, d.z * strength * k);
        e.syncVelocity = true;
    }

    /**
     * Pulls toward a point, scaled by knockback resistance. Within one block of it nothing
     * happens, so pulled mobs gather around the point without jittering on it.
     */
    private static void pull(LivingEntity e, Vec3 to, double strength, double lift) {
        double k = 1 - Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
        Vec3 d = new Vec3(to.x - e.getX(), 0, to.z - e.getZ());
        if (k <= 0 || d.lengthSqr() < 1.0) return;
        d = d.normalize();
        e.push(d.x * strength * k, lift * k, d.z * strength * k);
        e.syncVelocity = true;
    }

    /**
     * Straight upward push, scaled by knockback resistance like shove.
     */
    private static void launch(LivingEntity e, double up) {
        double k = 1 - Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
        if (k <= 0) return;
        e.push(0, up * k, 0);
        e.syncVelocity = true;
    }

    /** Grant fall immunity for {@code ticks}, keeping a later existing expiry. */
    private static void noFall(Player p, int ticks) {
        // Keeps the later expiry, so a short grant never shortens a longer one already in place.
        NO_FALL.merge(p.getUUID(), clock + ticks, Long::max);
    }

    /** A wall ahead in a horizontal direction, both at foot level and a step higher. */
    private static boolean blocked(ServerLevel level, Player p, Vec3 dir) {
        AABB box = p.getBoundingBox().move(dir.x * 0.8, 0.05, dir.z * 0.8);
        // Only counts as a wall when both the box nudged 0.8 forward and the same box 0.55 higher
        // collide; a half-block step does not stop the rush.
        return !level.noCollision(p, box) && !level.noCollision(p, box.move(0, 0.55, 0));
    }

    /**
     * The Flashpoint mark: the living thing along the look line. A direct ray hit wins outright;
     * failing that, the candidate closest in angle to the look line that is either near it or
     * within a narrow cone — guarded by the player's own line of sight so a wall can't be blinked through.
     */
    private static @Nullable LivingEntity brandTarget(ServerLevel level, Player p, double range) {
        Vec3 eye = GearKit.eye(p);
        Vec3 look = p.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        LivingEntity direct = null; double directD = Double.MAX_VALUE;
        LivingEntity near = null; double nearScore = Double.MAX_VALUE;
        // The search is centred halfway along the look ray, reaching its full length plus 3.
        for (LivingEntity e : GearKit.enemies(level, p, eye.add(look.scale(range / 2)), range / 2 + 3)) {
            AABB box = e.getBoundingBox().inflate(0.25);
            Optional<Vec3> through = box.contains(eye) ? Optional.of(eye) : box.clip(eye, end);
            if (through.isPresent()) {
                double d = through.get().distanceToSqr(eye);
                // A box the look ray passes through is a direct candidate, the nearest one
                // winning. It must be in the player's line of sight, and such an entity is never
                // scored as a near miss.
                if (d < directD && p.hasLineOfSight(e)) { directD = d; direct = e; }
                continue;
            }
            Vec3 to = center(e).subtract(eye);
            double along = to.dot(look);
            if (along < 0.5 || along > range) continue;
            // miss is the distance from the box to the point on the look ray level with the
            // target.
            double miss = Math.sqrt(box.distanceToSqr(eye.add(look.scale(along))));
            // A smaller ratio means a smaller angle off the look. For example, missing by 0.5 at 5
            // blocks scores 0.1 and beats 0.4 at 2 blocks.
            double score = miss / along;        // smallest angle wins
            // Close enough means within 0.6 + 0.2 × along of the ray, or within about 16 degrees
            // of it (cosine above 0.96).
            boolean close = miss <= 0.6 + 0.2 * along || to.normalize().dot(look) > 0.96;
            if (close && score < nearScore && p.hasLineOfSight(e)) { nearScore = score; near = e; }
        }
        return direct != null ? direct : near;
    }

    /** Teleport behind a target (or to the near side if that is walled), looking at it. */
    private static boolean blink(ServerLevel level, Player p, LivingEntity t) {
        Vec3 from = p.position();
        // Lands 1.6 blocks plus half the target's width from its feet.
        double back = 1.6 + t.getBbWidth() * 0.5;
        // "Behind" follows the target's own yaw. "Side" is the side facing the player, or behind
        // the player's look if the two stand on the same spot.
        Vec3 behind = t.position().add(Vec3.directionFromRotation(0, t.getYRot()).scale(-back));
        Vec3 toMe = new Vec3(from.x - t.getX(), 0, from.z - t.getZ());
        Vec3 side = t.position().add((toMe.lengthSqr() < 1e-4 ? GearKit.flatLook(p).scale(-1) : toMe.normalize()).scale(back));
        Vec3 to = null;
        for (Vec3 c : List.of(behind, side)) {
            // Each candidate is dropped onto a floor found 1 block above to 3 below. The first
            // spot where the player's box fits is taken, trying behind first.
            Vec3 g = floor(level, c, 1.0, 3);
            Vec3 spot = g != null ? g : c;
            if (level.noCollision(p, p.getBoundingBox().move(spot.subtract(from)))) { to = spot; break; }
        }
        // With no room, the blink counts as done only when the player is already within 4 blocks
        // plus half the target's width; the player does not move.
        if (to == null) return p.distanceTo(t) <= 4 + t.getBbWidth() * 0.5;   // no room: succeed only if already close
        Vec3 path = to.subtract(from);
        Vfx.dashTrail(level, from.add(0, 1, 0), to.add(0, 1, 0), FIRE);
        if (path.lengthSqr() > 1e-4) Vfx.streaks(level, from.add(0, 1, 0), path.normalize(), FIRE, 12);
        Vfx.flare(level, from.add(0, 1, 0), FIRE.glow(), 1.8, 6);
        Vec3 look = center(t).subtract(to.add(0, p.getEyeHeight(), 0));
        // Yaw and pitch turn the player to face the target's centre from eye height at the new
        // spot. The -90 offset converts atan2's angle to the game's yaw, where yaw 0 faces +Z.
        float yaw = (float) (Mth.atan2(look.z, look.x) * 180 / Mth.PI) - 90;
        float pitch = (float) (-Mth.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z)) * 180 / Mth.PI);
        p.teleportTo(level, to.x, to.y, to.z, Set.of(), yaw, pitch, true);
        p.resetFallDistance();
        noFall(p, 20);
        return true;
    }

    /**
     * Foes whose body (not just their center) lies within {@code r} of a point, so large mobs are
     * caught once any part of their bounding box is inside the radius.
     */
    private static List<LivingEntity> foes(ServerLevel level, Player p, Vec3 at, double r) {
        // The entity query is 5 blocks wider than r so large boxes whose centre lies outside r are
        // still found before the exact box test.
        return GearKit.enemies(level, p, at, r + 5).stream()
                .filter(e -> boxDist(e.getBoundingBox(), at) <= r).toList();
    }

    /**
     * The distance from a point to the nearest part of a box, zero when the point is inside. Each
     * axis contributes only how far the point lies outside that side.
     */
    private static double boxDist(AABB b, Vec3 at) {
        double dx = Math.max(Math.max(b.minX - at.x, 0), at.x - b.maxX);
        double dy = Math.max(Math.max(b.minY - at.y, 0), at.y - b.maxY);
        double dz = Math.max(Math.max(b.minZ - at.z, 0), at.z - b.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Horizontal distance between two points. */
    private static double flatDist(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Nearest point on a flat segment. */
    private static Vec3 closest(Vec3 q, Vec3 a, Vec3 b) {
        // Works in the horizontal plane only: the projection factor is clamped to 0 to 1. A
        // degenerate segment returns its start point.
        double abx = b.x - a.x, abz = b.z - a.z;
        double len2 = abx * abx + abz * abz;
        double t = len2 < 1e-6 ? 0 : Mth.clamp(((q.x - a.x) * abx + (q.z - a.z) * abz) / len2, 0, 1);
        return a.lerp(b, t);
    }

    /** On the a→b line, within {@code halfWidth} flat and {@code dy} vertical. */
    private static boolean onSegment(LivingEntity e, Vec3 a, Vec3 b, double halfWidth, double dy) {
        // The vertical test compares with the height of the nearest point on the segment, so a
        // sloped seam follows its own ends.
        Vec3 q = e.position();
        Vec3 k = closest(q, a, b);
        return flatDist(q, k) <= halfWidth + e.getBbWidth() * 0.5 && Math.abs(q.y - k.y) <= dy;
    }

    /**
     * Horizontal reach includes half the entity's width; vertical compares feet height only.
     */
    private static boolean inCircle(LivingEntity e, Vec3 c, double r, double dy) {
        return flatDist(e.position(), c) <= r + e.getBbWidth() * 0.5 && Math.abs(e.getY() - c.y) <= dy;
    }

    /**
     * Drops the vertical component; callers check its length before normalizing.
     */
    private static Vec3 flat(Vec3 v) {
        return new Vec3(v.x, 0, v.z);
    }

    /**
     * The middle of the bounding box, used for aiming, effects and splash distances.
     */
    private static Vec3 center(LivingEntity e) {
        return e.getBoundingBox().getCenter();
    }

    /**
     * 0.3 above the head, where glints and molten smoke are drawn.
     */
    private static Vec3 top(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() + 0.3, 0);
    }

    /**
     * A fixed 1.2 above the feet, used for armor effects and the crust's outgoing streaks.
     */
    private static Vec3 chest(Player p) {
        return p.position().add(0, 1.2, 0);
    }

    /**
     * Uses the same conversion as blink, turning a flat direction into the game's yaw in degrees.
     */
    private static float yawTo(Vec3 from, Vec3 to) {
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 180 / Mth.PI) - 90;
    }

    /**
     * Returns the first block hit along the ray, or the ray's end if there is none.
     */
    private static Vec3 clipTo(ServerLevel level, Player p, Vec3 from, Vec3 dir, double range) {
        return level.clip(new ClipContext(from, from.add(dir.scale(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).getLocation();
    }

    /** Raycast an aim point, settling it onto the surface below within reach. */
    private static @Nullable Vec3 aim(ServerLevel level, Player p, double range) {
        Vec3 from = GearKit.eye(p), look = p.getLookAngle();
        BlockHitResult hit = level.clip(new ClipContext(from, from.add(look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        boolean miss = hit.getType() == HitResult.Type.MISS;
        // A block hit is pulled back 0.2 along the ray so the floor search starts in open space. A
        // miss searches 12 blocks down from the ray's end, against 8 after a hit.
        Vec3 at = miss ? from.add(look.scale(range)) : hit.getLocation().subtract(look.scale(0.2));
        return floor(level, at, 0.5, miss ? 12 : 8);
    }

    /**
     * Like floor, but falls back to the point itself when nothing lies within 1.5 above to 8
     * below.
     */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        Vec3 g = floor(level, at, 1.5, 8);
        return g != null ? g : at;
    }

    /**
     * From {@code up} above the point, walk down block by block and return the point at the top of
     * the first collision shape or fluid surface found, or null if none within reach.
     */
    private static @Nullable Vec3 floor(ServerLevel level, Vec3 at, double up, int depth) {
        BlockPos.MutableBlockPos q = BlockPos.containing(at.x, at.y + up, at.z).mutable();
        // The search covers depth + ceil(up) + 1 blocks. With up 1.5 and depth 8 it checks 11
        // blocks, starting at the block containing at.y + 1.5.
        for (int i = 0, n = depth + (int) Math.ceil(up) + 1; i < n; i++, q.move(0, -1, 0)) {
            BlockState s = level.getBlockState(q);
            VoxelShape shape = s.getCollisionShape(level, q);
            // The first non-empty collision shape wins, placing the point on top of the shape;
            // partial blocks like slabs give their real height.
            if (!shape.isEmpty()) return new Vec3(at.x, q.getY() + shape.max(Direction.Axis.Y), at.z);
            FluidState f = s.getFluidState();
            // With no collision shape, a fluid's surface stops the search, so points land on water
            // or lava tops.
            if (!f.isEmpty()) return new Vec3(at.x, q.getY() + f.getHeight(level, q), at.z);
        }
        return null;
    }

    /**
     * Keys with no registered event play nothing. The pitch is jittered by ±5% for variety.
     */
    private static void sfx(ServerLevel level, Vec3 at, String key, float volume, float pitch) {
        SoundEvent e = BossSounds.event(key);
        if (e != null) level.playSound(null, at.x, at.y, at.z, e, SoundSource.PLAYERS,
                volume, pitch * (0.95f + level.getRandom().nextFloat() * 0.1f));
    }

    // --- state ------------------------------------------------------------------------------------

    private interface Step {
        /**
         * Returns true when the tracker is finished and should be removed from its list.
         */
        boolean step();
    }

    /** Heat ledger entry: stacks, the tick clock for burning and cooling, who to credit the fire to. */
    private static final class Heat {
        /**
         * Stack count, never above MAX_HEAT when written by heat(); detonate resets it to zero and
         * heatTick removes the entry soon after.
         */
        int stacks;
        /**
         * The clock of the last Heat added; cooling begins 100 ticks after it.
         */
        long last;
        long next;                  // the clock of the mark's next burn tick
        /**
         * The player credited for burns, updated by each heat() call with a non-null source.
         */
        @Nullable Player owner;
        /**
         * Set on first reaching MAX_HEAT, cleared by detonate or by cooling below it.
         */
        boolean molten;
        /**
         * Aftershock's tally and the player who owns it, reset to zero when another player hits.
         */
        int maulHits;               // Aftershock's own tally
        @Nullable UUID maulBy;
    }

    /**
     * A standing magma field owned by a player.
     * <ul>
     *   <li><b>POOL</b>: a circle of radius {@code r} around {@code a}; burns and slows.</li>
     *   <li><b>SEAM</b>: a strip of half-width {@code r} along a→b; burns.</li>
     *   <li><b>PATCH</b>: a circle like a pool with a weaker burn and no slow.</li>
     * </ul>
     * Every kind also builds Heat (up to 3) and expires at {@code until}.
     */
    private record Hazard(Player owner, ServerLevel level, int kind, Vec3 a, Vec3 b, double r, long born, long until) {}

    /**
     * A thrown glob of magma: moves under gravity, optionally homes on a target, and bursts on
     * hitting an entity, a block, or the end of its life. A patch glob leaves a patch on the ground below.
     */
    private static final class Glob {
        /**
         * The level and owner stay fixed; stepGlob ends the glob without a burst once the owner is
         * dead, removed or in another level.
         */
        final ServerLevel level;
        final Player owner;
        /**
         * Position and velocity in blocks and blocks per tick; gravity is subtracted from the
         * velocity each step.
         */
        Vec3 pos, vel;
        final float dmg;
        final int heat;
        final double burst;
        final boolean patch;
        /**
         * Defaults used by volley globs; eruption overrides gravity, life and homing for its
         * seekers.
         */
        double gravity = 0.045;
        /**
         * How far the glob's collision test widens each enemy's box.
         */
        double radius = 0.35;
        int life = 50;              // ~2.5 seconds of flight before it bursts mid-air
        int age;
        @Nullable LivingEntity homing;   // course-correct toward this mob
        /**
         * Fraction of the way each step turns toward the homing target; zero or no target means no
         * steering.
         */
        double homingStrength;

        Glob(ServerLevel level, Player owner, Vec3 pos, Vec3 vel, float dmg, int heat, double burst, boolean patch) {
            this.level = level;
            this.owner = owner;
            this.pos = pos;
            this.vel = vel;
            this.dmg = dmg;
            this.heat = heat;
            this.burst = burst;
            this.patch = patch;
        }
    }

    /** A Caldera Leap in flight, tracked until its player lands. */
    private static final class Leap {
        /**
         * Power and empowered are read once at launch, so the landing uses the values from the
         * cast.
         */
        final Player p;
        final ServerLevel level;
        final GearUse u;
        final float pw;
        final boolean empowered;
        /**
         * Flight ticks since launch; stepLeap allows landing from 4 and forces it at 40.
         */
        int age;

        Leap(Player p, ServerLevel level, GearUse u) {
            this.p = p;
            this.level = level;
            this.u = u;
            this.pw = u.power();
            this.empowered = u.empowered();
        }
    }

    /**
     * A falling meteor. {@code kind} picks the impact (METEOR, GREAT, CINDER or LEAP). {@code fall}
     * is never shorter than 2 ticks.
     */
    private static final class Meteor {
        /**
         * Holds the start and landing points and moves in a straight line between them over fall
         * ticks.
         */
        final ServerLevel level;
        final Player owner;
        final Vec3 from, at;
        final int fall, kind;
        final double r;
        final float dmg;
        /**
         * Steps taken; impact fires when age reaches fall.
         */
        int age;

        Meteor(ServerLevel level, Player owner, Vec3 from, Vec3 at, int fall, double r, float dmg, int kind) {
            this.level = level;
            this.owner = owner;
            this.from = from;
            this.at = at;
            // Raised to at least 2 ticks, so every meteor shows at least one trail step before
            // impact.
            this.fall = Math.max(2, fall);
            this.r = r;
            this.dmg = dmg;
            this.kind = kind;
        }
    }

    /** A Cinder Rush in progress, with the enemies it has already cut. */
    private static final class Rush {
        /**
         * Start and direction are fixed at the cast. The start is the return point for the
         * empowered strike, and dir drives each tick's velocity.
         */
        final Player p;
        final ServerLevel level;
        final GearUse u;
        final Vec3 start, dir;
        final float pw;
        final boolean empowered;
        /**
         * Foes already cut on the outward dash; the parity of its size sets each arc's side.
         */
        final Set<LivingEntity> cut = new HashSet<>();
        int age;

        Rush(Player p, ServerLevel level, GearUse u, Vec3 start, Vec3 dir) {
            this.p = p;
            this.level = level;
            this.u = u;
            this.start = start;
            this.dir = dir;
            this.pw = u.power();
            this.empowered = u.empowered();
        }
    }

    /**
     * A Runnable due at clock tick at; tick() runs it once, on the first tick at or after that
     * value.
     */
    private record Task(long at, Runnable run) {}

    /** One eruption point for the Vent: where, its radius, and the hazard it came from. */
    private record Vent(Vec3 at, double r, Hazard from) {}
}
