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
import com.talmemex.mysticalterrain.gear.WeaponKit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Grothmaw's arsenal: the <b>Tyrant's Fang</b>, the <b>Raptor Talons</b> and
 * the <b>Fossil Greataxe</b>, plus the tyrant-hide armor set with its
 * <b>Extinction Roar</b> full-set active. Delayed effects run on a shared
 * server-tick task queue.
 */
public final class GrothmawArsenal extends Arsenal {
    private static final Vfx.Palette PAL = Vfx.Palette.PRIMAL;

    private static final int BONE_TINT = 0xE8DCC0;
    private static final int BONE_GOLD = 0xFFF2B0;
    private static final int BLOOD_RED = 0xE0203A;
    private static final int AMBER = 0xE0A040;
    private static final int AMBER_LIGHT = 0xFFC860;
    private static final int UMBER = 0x6E5A40;

    /** Max-absorption modifier backing Bone Plating's ward. */
    private static final Identifier PLATING = MysticalTerrain.id("tyrant_bone_plating");

    private static final String PLATING_KEY = "grothmaw.plating";
    private static final String RAGE_KEY = "grothmaw.rage_cd";

    /** The deferral queue: tasks run on the server tick once due. */
    private static final List<Task> TASKS = new ArrayList<>();

    /**
     * Per-target state, weakly keyed by the struck entity. Mutated only on
     * the server tick thread.
     */
    private static final Map<LivingEntity, Shock> AFTERSHOCK = new WeakHashMap<>();
    private static final Map<LivingEntity, Rend> REND = new WeakHashMap<>();
    private static final Map<LivingEntity, Sap> SAP = new WeakHashMap<>();
    private static final Map<LivingEntity, Tomb> TOMBS = new WeakHashMap<>();
    private static final Map<UUID, Fury> FURY = new HashMap<>();
    private static final Map<UUID, Long> RAGE = new HashMap<>();
    /** Last rage-lifesteal server tick per player (the proc budget). */
    private static final Map<UUID, Long> LEECH = new HashMap<>();
    /** Bone ward state per player (detects the ward breaking). */
    private static final Map<UUID, Plate> PLATE = new HashMap<>();

    private static boolean hooked;

    public GrothmawArsenal() {
        super("grothmaw", "tyrant_hide_armor", Vfx.Palette.PRIMAL);
        hook();
    }

    @Override
    protected void weapons() {
        // Tyrant's Fang
        weapon("tyrants_fang", 13, -3.3F)
                .primary(Active.of(160, GrothmawArsenal::boneQuake)
                        .empowered(50, 1.4F))
                .alternate(Active.of(240, GrothmawArsenal::skullBreaker)
                        .empowered(60, 1.5F))
                .charge(Charge.of(3, 16).pose(ItemUseAnimation.TRIDENT)
                        .onLevel(GrothmawArsenal::fangLevel)
                        .cast(440, GrothmawArsenal::continentalBreaker))
                .passive(GrothmawArsenal::aftershock)
                .resonancePerHit(14);

        // Raptor Talons
        weapon("raptor_talons", 7, -1.6F)
                .primary(Active.of(100, GrothmawArsenal::pounce)
                        .empowered(30, 1.3F))
                .alternate(Active.of(280, GrothmawArsenal::packHunt)
                        .empowered(60, 1.3F))
                .charge(Charge.of(2, 10).perLevel(0.35F)
                        .pose(ItemUseAnimation.BLOCK)
                        .onLevel(GrothmawArsenal::talonLevel))
                .passive(GrothmawArsenal::rend)
                .resonancePerHit(7);

        // Fossil Greataxe
        weapon("fossil_greataxe", 12, -3.1F)
                .axe()
                .primary(Active.of(140, GrothmawArsenal::reaversSpin)
                        .empowered(40, 1.4F))
                .alternate(Active.of(280, GrothmawArsenal::amberTomb)
                        .empowered(50, 1.4F))
                .charge(Charge.of(3, 12).perLevel(0.25F)
                        .pose(ItemUseAnimation.SPEAR)
                        .onLevel(GrothmawArsenal::axeLevel))
                .passive(GrothmawArsenal::amberSap)
                .resonancePerHit(12);
    }

    @Override
    protected void armor(ArmorKit set) {
        set.knockback(0.25);
        set.twoPiece(GrothmawArsenal::bonePlating);
        set.fourPiece(GrothmawArsenal::furyTick);
        set.onHurt(GrothmawArsenal::hideHurt);
        set.active(560, GrothmawArsenal::extinctionRoar);
    }

    /*
     * ==================== machinery ====================
     */

    private static synchronized void hook() {
        // Every arsenal instance calls hook(). The flag, checked under the class lock, registers
        // the three global listeners only once, so effects are not ticked or healed twice.
        if (hooked) {
            return;
        }
        hooked = true;
        ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) GrothmawArsenal::tickAll);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearAll());
        ServerLivingEntityEvents.AFTER_DAMAGE.register(GrothmawArsenal::afterDamage);
    }

    /** The server's monotonic tick - the clock every deferral runs on. */
    private static long now(ServerLevel level) {
        return level.getServer().getTickCount();
    }

    /** Run a task once after a delay, on the server tick. */
    static void later(ServerLevel level, int delay, Runnable run) {
        // Delays below 1 are raised to 1, so a task always runs at a later tick end than the one
        // that queued it, never inline.
        TASKS.add(new Task(now(level) + Math.max(1, delay), run));
    }

    /** Fire a step at a delay, then every period ticks, count times total. */
    static void every(ServerLevel level, int delay, int period, int count, IntConsumer step) {
        // Step k fires at delay + k * period. For example, every(level, 1, 10, 6, ...) fires steps
        // 0 to 5 at +1, +11, +21, +31, +41 and +51 ticks.
        for (int i = 0; i < count; i++) {
            final int k = i;
            later(level, delay + i * period, () -> step.accept(k));
        }
    }

    /**
     * Run a step every tick from a delay for as long as it returns true.
     */
    static void track(ServerLevel level, int delay, IntPredicate step) {
        // The counter and the self-reference sit in one-element arrays so the lambda can change
        // them and reschedule itself. The step sees t = 0, 1, 2, ... one tick apart, until it
        // returns false.
        int[] t = {0};
        Runnable[] self = new Runnable[1];
        self[0] = () -> {
            if (step.test(t[0]++)) {
                later(level, 1, self[0]);
            }
        };
        later(level, delay, self[0]);
    }

    private static void clearAll() {
        // All of this state is static and outlives the server object. The next server's tick count
        // starts over, so queued due ticks and stored ticks must not carry across.
        TASKS.clear();
        AFTERSHOCK.clear();
        REND.clear();
        SAP.clear();
        TOMBS.clear();
        FURY.clear();
        RAGE.clear();
        LEECH.clear();
        PLATE.clear();
    }

    /** Fire due tasks and run the per-tick upkeep. */
    private static void tickAll(MinecraftServer server) {
        long now = server.getTickCount();
        if (!TASKS.isEmpty()) {
            // Due tasks are moved out before any of them runs, because a task may call later() and
            // add to TASKS, which would break the iterator. With the one-tick minimum, a task
            // queued here never fires in this same pass.
            List<Task> due = new ArrayList<>();
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.due() <= now) {
                    due.add(t);
                    it.remove();
                }
            }
            for (Task t : due) {
                // Each task runs on its own: a thrown RuntimeException is logged, and the
                // remaining due tasks still run this tick.
                try {
                    t.run().run();
                } catch (RuntimeException e) {
                    MysticalTerrain.LOGGER.error("Grothmaw gear effect failed", e);
                }
            }
        }
        upkeepRend(now);
        upkeepTombs(now);
        upkeepPlayers(server, now);
    }

    /** Rend's welts: light bleed ticks while fresh, prune the stale. */
    private static void upkeepRend(long now) {
        Iterator<Map.Entry<LivingEntity, Rend>> it = REND.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Rend> en = it.next();
            LivingEntity t = en.getKey();
            Rend r = en.getValue();
            Player owner = r.owner;
            // 5s without a fresh stroke: the welts seal
            if (t == null || !t.isAlive() || now - r.last > 100 || owner == null || owner.isRemoved()) {
                it.remove();
                continue;
            }
            // The bleed waits until the target's i-frames drop to 10 or below, and then ticks at
            // most once every 20 ticks.
            if (r.count > 0 && now >= r.bleed && t.getInvulnerableTime() <= 10
                    && t.level() instanceof ServerLevel level) {
                // the bleed tick keeps the target's current i-frames untouched
                r.bleed = now + 20;
                // The i-frames are restored after the damage, so the bleed neither blocks nor
                // reopens the window for the owner's next real hit.
                int inv = t.getInvulnerableTime();
                GearKit.magic(level, owner, t, 0.6F * r.count);
                t.setInvulnerableTime(inv);
                Vfx.embers(level, center(t), BLOOD_RED, r.count, 0.25);
            }
        }
    }

    /** Hold the entombed, then shatter them once the shell's time is up. */
    private static void upkeepTombs(long now) {
        if (!TOMBS.isEmpty()) {
            List<LivingEntity> expired = new ArrayList<>();
            List<Tomb> expiredTombs = new ArrayList<>();
            Iterator<Map.Entry<LivingEntity, Tomb>> it = TOMBS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<LivingEntity, Tomb> en = it.next();
                LivingEntity e = en.getKey();
                Tomb tb = en.getValue();
                if (e == null || !e.isAlive()) {
                    it.remove();
                    continue;
                }
                if (now >= tb.until) {
                    // the shell lapses of its own age - but crumbles, not vanishes
                    it.remove();
                    expired.add(e);
                    expiredTombs.add(tb);
                    continue;
                }
                // Heavy targets are never pinned and never get the redrawn bubble; they only keep
                // the tomb's timer and its shatter.
                boolean heavy = heavy(e);
                if (!heavy) {
                    pin(e, now);
                }
                if (e.level() instanceof ServerLevel level) {
                    long age = now - tb.start;
                    if (age > 0 && age % 10 == 0) {
                        Vfx.embers(level, center(e), PAL.glow(), 3, 0.5);
                    }
                    // redraw the amber shell while the hold lasts
                    if (!heavy && age > 0 && age % 20 == 0 && tb.until - now >= 6) {
                        bubble(level, e, (int) Math.min(20, tb.until - now));
                    }
                }
            }
            // Shattering deals damage, so it runs only after the iteration over TOMBS has
            // finished.
            for (int i = 0; i < expired.size(); i++) {
                shatter(expired.get(i), expiredTombs.get(i));
            }
        }
    }

    /** Per-player upkeep: the plating modifier and the rage aura. */
    private static void upkeepPlayers(MinecraftServer server, long now) {
        // drop the plating modifier once the two-piece bonus stops refreshing it
        Iterator<Map.Entry<UUID, Plate>> it = PLATE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Plate> en = it.next();
            // A player who is offline is dropped from the map without any attribute change.
            if (now - en.getValue().seen > 2) {
                ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
                if (p != null) {
                    AttributeInstance max = p.getAttribute(Attributes.MAX_ABSORPTION);
                    if (max != null) {
                        max.removeModifier(PLATING);
                    }
                }
                it.remove();
            }
        }

        // rage: aura while it lasts; expired or missing players are dropped
        Iterator<Map.Entry<UUID, Long>> rageIt = RAGE.entrySet().iterator();
        while (rageIt.hasNext()) {
            Map.Entry<UUID, Long> en = rageIt.next();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            if (p == null || !p.isAlive() || now >= en.getValue()) {
                rageIt.remove();
                continue;
            }
            ServerLevel level = p.level();
            Vec3 feet = p.position();
            if (now % 20 == 0) {
                Vfx.auraRing(level, feet, PAL, 1.0);
                Vfx.embers(level, feet.add(0, 1, 0), PAL.glow(), 6, 0.6);
            }
            if (now % 4 == 0) {
                Vfx.trail(level, feet.add(0, 1.2, 0), PAL, 0.5);
            }
        }
    }

    /*
     * ==================== WEAPONS ====================
     */

    // ---- Tyrant's Fang ------------------------------------------------

    /**
     * Primary: bone quake - a line of bone pillars erupts along the facing,
     * segment by segment; whatever it catches is hurt, launched and slowed
     * (heavy targets are only slowed). Empowered: three lines, each ending
     * in a tar burst.
     */
    static boolean boneQuake(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float yaw = p.getYRot();
        Vec3 feet = p.position();
        Vec3 dir = GearKit.flatLook(p);
        Vec3 start = ground(level, feet.add(dir.scale(1.5)));
        Vfx.heavyImpact(level, ground(level, feet.add(dir.scale(1.2))), PAL, 0.7);
        Vfx.groundCrack(level, start, 1.8, PAL);
        dust(level, start, 30, 0.7);
        GearKit.kick(level, p, 0.35);
        Set<LivingEntity> seen = new HashSet<>();
        // One list of caught foes is shared by all lines of the cast, so a foe crossed by two
        // lines is hit only once.
        float[] fan = u.empowered() ? new float[]{0F, -22F, 22F} : new float[]{0F};
        for (float off : fan) {
            Vec3 d = yawDir(yaw + off);
            Vec3 from = ground(level, feet.add(d.scale(1.5)));
            Vfx.telegraphLine(level, from, d, 14, 2.4, 5, PAL);
            erupt(u, from, d, 14, 1.75, 1.3, 3, 1.8, 0.1, 0.5, seen,
                    e -> quakeHit(u, e));
            if (u.empowered()) {
                Vec3 end = ground(level, from.add(d.scale(14)));
                // The last of the 8 segments fires at tick 3 + 7 = 10, so the burst at 11 lands
                // just after the line reaches its end.
                later(level, 11, () -> tarBurst(u, end));
            }
        }
        later(level, 3, () -> soundAt(level, start.add(dir.scale(6)), 1.2F, 0.9F,
                "weapon.tyrants_fang.erupt", "boss.grothmaw.bone_quake.hit"));
        return true;
    }

    private static void quakeHit(GearUse u, LivingEntity e) {
        u.strike(e, 14);
        if (heavy(e)) {
            slow(e, u.player(), 0, 20);
        } else {
            launch(e, 0.75);
            slow(e, u.player(), 1, 30);
        }
        Vfx.impact(u.level(), center(e), PAL, 0.6);
        u.resonate(3);
    }

    /** Empowered quake end: a burst, then a tar patch that slows and ticks damage. */
    private static void tarBurst(GearUse u, Vec3 at) {
        ServerLevel level = u.level();
        Player p = u.player();
        if (!alive(p, level)) {
            return;
        }
        Vfx.explosion(level, at, PAL, 2.5);
        for (LivingEntity e : u.enemies(at, 2.5)) {
            rehit(e);
            u.magic(e, 8);
        }
        Vfx.groundCrack(level, at, 2.2, PAL);
        soundAt(level, at, 0.9F, 1.2F, "weapon.tyrants_fang.erupt",
                "boss.grothmaw.bone_quake.hit");
        every(level, 1, 10, 6, k -> {
            if (!alive(p, level)) {
                return;
            }
            Vfx.embers(level, at.add(0, 0.2, 0), PAL.glow(), 6, 1.6);
            Vfx.smoke(level, at, PAL.smoke(), 2, 1.2, 0.8);
            for (LivingEntity e : u.enemies(at, 3.2)) {
                if (flatDist(at, e.position()) <= 2.2 + e.getBbWidth() / 2F
                        && Math.abs(e.getY() - at.y) < 1.5) {
                    slow(e, p, 1, 30);
                    u.magic(e, 1.5F);
                }
            }
        });
    }

    /**
     * Walk a line outward from {@code start} and erupt one pillar per
     * segment, one segment a tick; {@code hit} fires once per newly caught
     * entity across all segments ({@code seen}).
     */
    private static void erupt(GearUse u, Vec3 start, Vec3 dir, double length,
                              double seg, double width, int delay, double height,
                              double growth, double thick, Set<LivingEntity> seen,
                              Consumer<LivingEntity> hit) {
        ServerLevel level = u.level();
        Player p = u.player();
        // The 1e-6 stops an exact multiple from adding an empty segment: 14 / 1.75 gives 8 steps,
        // not 9.
        int steps = (int) Math.ceil(length / seg - 1e-6);
        every(level, delay, 1, steps, k -> {
            if (!alive(p, level)) {
                return;
            }
            // Segment k spans seg * k to seg * (k + 1), clipped to length. The pillar stands at
            // its midpoint, and the hit line is swept from its start at ground height plus 0.8.
            double a = seg * k;
            double b = Math.min(length, a + seg);
            Vec3 q = ground(level, start.add(dir.scale((a + b) / 2)));
            Vfx.pillar(level, q, PAL, height + growth * k, thick);
            if (k % 2 == 0) {
                Vfx.debris(level, q, Vfx.Debris.BONE, BONE_TINT, 4, 0.4);
                dust(level, q, 6, 0.4);
            }
            if (k % 3 == 0) {
                Vfx.groundCrack(level, q, 1.3, PAL);
            }
            Vec3 from = start.add(dir.scale(a));
            for (LivingEntity e : GearKit.alongLine(level, p, new Vec3(from.x, q.y + 0.8, from.z),
                    dir, b - a, width)) {
                if (seen.add(e)) {
                    hit.accept(e);
                }
            }
        });
    }

    /**
     * Alternate: skull breaker - leap forward and crash down into a crater
     * on landing. Empowered: a higher leap, a wider crater, three pillars
     * and expanding ground rings.
     */
    static boolean skullBreaker(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        boolean emp = u.empowered();
        Vec3 feet = p.position();
        GearKit.dash(p, emp ? 1.1 : 0.95, emp ? 1.05 : 0.75);
        Vfx.shockwave(level, ground(level, feet), PAL, 2.0);
        dust(level, feet, 20, 0.6);
        Vfx.streaks(level, feet.add(0, 1, 0), GearKit.flatLook(p), PAL, 6);
        boolean[] air = {false};
        track(level, 1, t -> {
            if (!alive(p, level)) {
                return false;
            }
            p.resetFallDistance();
            if (!p.onGround()) {
                air[0] = true;
            }
            if (t % 2 == 0) {
                Vec3 at = p.position().add(0, 1, 0);
                Vfx.trail(level, at, PAL, 1.0);
                Vfx.embers(level, at, PAL.glow(), 2, 0.3);
            }
            // Ticks before 3 are ignored so the take-off is not read as a landing. After that,
            // ground contact counts once the player has been airborne, or from tick 10 if the leap
            // never left the ground. Water counts at once, and tick 40 forces the landing.
            boolean landed = (t >= 3 && ((p.onGround() && (air[0] || t >= 10)) || p.isInWater()))
                    || t >= 40;
            if (landed) {
                skullLand(u);
                return false;
            }
            return true;
        });
        return true;
    }

    /** Touchdown: the crater - falloff damage, then three pillars when empowered. */
    private static void skullLand(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        boolean emp = u.empowered();
        Vec3 g = ground(level, p.position());
        double r = emp ? 6.0 : 4.5;
        long now = now(level);
        Set<LivingEntity> struck = new HashSet<>();
        // the full crater - everything in range takes the drop, less at the edge
        for (LivingEntity e : u.enemies(g, r + 2)) {
            double d = flatDist(g, e.position());
            if (d > r + e.getBbWidth() / 2F || Math.abs(e.getY() - g.y) > 3) {
                continue;
            }
            // Damage falls off linearly to 60% at the rim: 18 at the center and 10.8 at distance
            // r. With r = 4.5, a foe at 2.25 takes 14.4.
            u.strike(e, (float) (18 * (1 - 0.4 * Math.min(1, d / r))));
            if (heavy(e)) {
                slow(e, p, 0, 20);
            } else {
                GearKit.knockAway(e, g, 0.9, 0.55);
                slow(e, p, 2, 40);
            }
            // Seeding two aftershock stacks means the next Tyrant's Fang hit within 80 ticks sets
            // off the quake.
            Shock s = AFTERSHOCK.computeIfAbsent(e, k -> new Shock());
            s.count = 2;
            s.last = now;
            u.resonate(2);
            struck.add(e);
        }
        // sweep arc in the facing, then the crater itself
        float yaw = p.getYRot();
        Vfx.slashArc(level, GearKit.eye(p).add(0, -0.3, 0), yaw, 20, 90, 3.0, PAL,
                170);
        Vfx.heavyImpact(level, g, PAL, emp ? 1.6 : 1.3);
        Vfx.groundCrack(level, g, r, PAL);
        Vfx.debris(level, g, Vfx.Debris.BONE, BONE_TINT, 14, 0.5);
        dust(level, g, 30, r * 0.4);
        GearKit.kick(level, p, 0.6);
        soundAt(level, g, 1.4F, 0.85F, "weapon.tyrants_fang.slam",
                "weapon.tyrants_fang.use");
        if (emp) {
            for (int i = 0; i < 3; i++) {
                float a = yaw + 120 * i;
                Vfx.pillar(level, ground(level, g.add(yawDir(a).scale(r * 0.6))),
                        PAL, 2.6, 0.6);
            }
            every(level, 1, 1, 12, k -> {
                // The ring grows 0.5 per tick, from 2.5 to 8.0. The struck set already holds the
                // crater's victims, so the rings only catch new foes, each once.
                double ring = 2.0 + 0.5 * (k + 1);
                Vfx.ring(level, g, PAL.glow(), ring, 4);
                if (k % 2 == 0) {
                    dustRing(level, g, ring, 8);
                }
                // The rings keep drawing after the player is gone; only the damage stops.
                if (!alive(p, level)) {
                    return;
                }
                for (LivingEntity foe : u.enemies(g, ring + 2)) {
                    double dx = flatDist(g, foe.position());
                    if (foe.onGround() && Math.abs(dx - ring) <= 0.5 + foe.getBbWidth() / 2F
                            && Math.abs(foe.getY() - g.y) < 1.5 && struck.add(foe)) {
                        u.magic(foe, 6);
                        if (!heavy(foe)) {
                            GearKit.knockAway(foe, g, 0.8, 0.15);
                        }
                        Vfx.impact(level, center(foe), PAL, 0.4);
                    }
                }
            });
        }
    }

    /** Charge level: the ground cracks and glow gathers at the blade tip. */
    static void fangLevel(ServerLevel level, Player p, WeaponKit kit, int c, boolean max) {
        Vec3 feet = p.position();
        Vec3 tip = GearKit.tip(p);
        Vfx.groundCrack(level, ground(level, feet), 1.5 + c, PAL);
        Vfx.gather(level, tip, PAL, 1.6, 8);
        Vfx.flare(level, tip, PAL.glow(), 1.0 + 0.4 * c, 6);
        Vfx.shake(level, feet, 8, 0.1 * c, 6);
        dust(level, feet, 6 + 4 * c, 0.5 + 0.3 * c);
        if (max) {
            Vfx.chargeUp(level, tip, PAL, 10);
            Vfx.auraRing(level, feet, PAL, 1.4);
        }
    }

    /**
     * Charged cast: continental breaker - a slam, then pillar lines erupting
     * in all directions, more and longer with each charge level. At level 3
     * or more a primordial nova follows.
     */
    static boolean continentalBreaker(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        // Level 0 is treated as 1. For example, level 1 gives 4 lines of length 7, and level 3
        // gives 8 lines of length 11 plus the nova.
        int lv = Math.max(1, u.charge());
        float yaw = p.getYRot();
        Vec3 g = ground(level, p.position());
        Vfx.heavyImpact(level, g, PAL, 0.9 + 0.3 * lv);
        Vfx.slashArc(level, GearKit.eye(p).add(0, -0.3, 0), yaw, 20, 90, 3.2, PAL, 180);
        dust(level, g, 40, 1.5);
        GearKit.kick(level, p, 0.4 + 0.15 * lv);
        for (LivingEntity e : u.enemies(g, 3.0)) {
            u.strike(e, 10 + 4 * lv);
            if (!heavy(e)) {
                launch(e, 0.6);
            }
        }
        int n = 2 + 2 * lv;
        double len = 5 + 2 * lv;
        Set<LivingEntity> seen = new HashSet<>();
        for (int i = 0; i < n; i++) {
            Vec3 d = yawDir(yaw + i * 360F / n);
            Vfx.telegraphLine(level, g, d, len, 1.6, 6, PAL);
            erupt(u, g, d, len, 1.5, 1.1, 6, 2.0 + 0.2 * lv, 0, 0.55, seen, e -> {
                rehit(e);
                u.strike(e, 12 + 5 * lv);
                if (heavy(e)) {
                    slow(e, p, 0, 20);
                } else {
                    launch(e, 0.7);
                    slow(e, p, 1, 40);
                }
                Vfx.impact(level, center(e), PAL, 0.6);
                u.resonate(2);
            });
        }
        later(level, 6, () -> soundAt(level, g, 1.3F, 0.8F, "weapon.tyrants_fang.erupt",
                "boss.grothmaw.bone_quake.hit"));
        if (lv >= 3) {
            later(level, 16, () -> primordialNova(u, g));
        }
        return true;
    }

    private static void primordialNova(GearUse u, Vec3 g) {
        ServerLevel level = u.level();
        Player p = u.player();
        if (!alive(p, level)) {
            return;
        }
        Vfx.nova(level, g, PAL, 10.0);
        Vfx.radialFlash(level, g, 16, PAL.glow(), 0.6F);
        Vfx.groundCrack(level, g, 10.0, PAL);
        for (LivingEntity e : u.enemies(g, 10.0)) {
            rehit(e);
            u.magic(e, 8);
            if (!heavy(e)) {
                GearKit.knockAway(e, g, 0.8, 0.2);
            }
        }
        soundAt(level, g, 1.2F, 0.7F, "weapon.tyrants_fang.release",
                "weapon.tyrants_fang.erupt", "boss.grothmaw.bone_quake.hit");
    }

    /**
     * Passive: aftershock - every hit knocks back; the third hit on one
     * target within 80 ticks sets off a small quake at its feet.
     */
    static void aftershock(ServerLevel level, LivingEntity a, LivingEntity t,
                           ItemStack stack) {
        if (!(a instanceof Player p)) {
            return;
        }
        if (!heavy(t)) {
            GearKit.knockAway(t, a.position(), 0.9, 0.25);
        }
        Vfx.impact(level, center(t), PAL, 0.45);
        long now = now(level);
        Shock s = AFTERSHOCK.computeIfAbsent(t, k -> new Shock());
        // The window runs from the previous hit, not the first: each hit must land within 80 ticks
        // of the one before it.
        if (now - s.last > 80) {
            s.count = 0;
        }
        s.count++;
        s.last = now;
        Vec3 g = ground(level, t.position());
        if (s.count < 3) {
            Vfx.ring(level, g, PAL.glow(), 0.6 + 0.5 * s.count, 8);
            return;
        }
        // The counter is reset before the quake, so the next hit starts counting from zero.
        s.count = 0;
        // the struck target is always caught, even outside the radius
        List<LivingEntity> shaken = new ArrayList<>(GearKit.enemies(level, p, g, 2.5));
        if (t.isAlive() && !shaken.contains(t)) {
            shaken.add(t);
        }
        for (LivingEntity e : shaken) {
            rehit(e);
            GearKit.magic(level, p, e, 7.0F);
            if (!heavy(e)) {
                launch(e, 0.45);
            }
        }
        Vfx.groundCrack(level, g, 2.5, PAL);
        Vfx.shockwave(level, g, PAL, 2.5);
        Vfx.debris(level, g, Vfx.Debris.BONE, BONE_TINT, 8, 0.35);
        Vfx.pillar(level, g, PAL, 1.4, 0.4);
        dust(level, g, 16, 0.8);
        GearKit.procSound(level, t, "tyrants_fang");
    }

    // ---- Raptor Talons ------------------------------------------------

    /**
     * Primary: pounce - leap at the looked-at target and rake it; with no
     * target, lunge down the facing and rake whatever is met. Empowered: up
     * to two more leaps chain to the nearest visible foes.
     */
    static boolean pounce(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        // Reach grows by 5 blocks per charge level: 14 uncharged, 24 at level 2.
        double range = 14 + 5 * u.charge();
        int chain = u.empowered() ? 2 : 0;
        Set<LivingEntity> raked = new HashSet<>();
        LivingEntity target = GearKit.lookTarget(level, p, range);
        if (target != null) {
            leap(u, target, raked, chain, true);
            return true;
        }
        // no target: a long lunge down the facing, cushioned on landing
        Vec3 feet = p.position();
        Vec3 dir = GearKit.flatLook(p);
        GearKit.dash(p, 1.4, 0.45);
        Vfx.dashTrail(level, feet.add(0, 0.8, 0), feet.add(dir.scale(7)).add(0, 0.8, 0), PAL);
        Vfx.streaks(level, feet.add(0, 1, 0), dir, PAL, 8);
        dust(level, feet, 12, 0.4);
        track(level, 1, t -> {
            if (!alive(p, level)) {
                return false;
            }
            p.resetFallDistance();
            if (t >= 1) {
                // From the second tick on, the first foe met within 1.8 blocks ends the lunge in a
                // rake; at tick 13 the lunge gives up.
                LivingEntity hit = closest(u.enemies(p.position(), 4), p, raked, 1.8);
                if (hit != null) {
                    rake(u, hit, true, raked);
                    afterRake(u, raked, chain);
                    return false;
                }
            }
            if (t >= 13) {
                cushion(level, p);
                return false;
            }
            return true;
        });
        return true;
    }

    /**
     * A leap to {@code target}: arc over and rake on contact (or on landing
     * close by). Arc height and forward speed scale with the gap, capped.
     * After a rake, the chain continues to the next visible foe.
     */
    private static void leap(GearUse u, LivingEntity target, Set<LivingEntity> raked,
                             int chain, boolean first) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 feet = p.position();
        Vec3 to = target.position().subtract(feet);
        double d = Math.sqrt(to.x * to.x + to.z * to.z);
        // With the target straight below, the normalisation would divide by zero, so the facing
        // stands in.
        Vec3 dir = d < 1e-3 ? GearKit.flatLook(p) : new Vec3(to.x / d, 0, to.z / d);
        // Speed is capped at 1.9 and lift at 0.7. For example, a gap of 11 gives speed 1.0 and
        // lift 0.64, and from a gap of 14 the lift sits at its cap.
        double speed = Math.min(1.9, d / 11.0);
        double up = Math.min(0.7, 0.42 + 0.02 * d);
        p.setDeltaMovement(dir.x * speed, up, dir.z * speed);
        p.syncVelocity = true;
        Vfx.dashTrail(level, feet.add(0, 0.8, 0), target.position().add(0, 0.8, 0), PAL);
        Vfx.streaks(level, feet.add(0, 1, 0), dir, PAL, 8);
        dust(level, feet, 12, 0.4);
        if (!first) {
            GearKit.sound(level, p, 0.8F, 1.15F, "weapon.raptor_talons.use");
        }
        track(level, 1, t -> {
            if (!alive(p, level)) {
                return false;
            }
            p.resetFallDistance();
            if (!target.isAlive() || t >= 24) {
                cushion(level, p);
                if (!first) {
                    finale(u);
                }
                return false;
            }
            double gap = flatGap(p.position(), target);
            AABB box = target.getBoundingBox();
            boolean aligned = p.getY() < box.maxY + 1.5 && p.getY() + p.getBbHeight() > box.minY - 1.0;
            // Contact means either close range with vertical overlap, or, from tick 3, standing on
            // the ground within 3 blocks of the footprint. Reaching 24 ticks or a dead target ends
            // the leap with no rake.
            if ((gap < 2.0 && aligned) || (t >= 3 && p.onGround() && gap < 3.0)) {
                rake(u, target, first, raked);
                afterRake(u, raked, chain);
                return false;
            }
            return true;
        });
    }

    /** One rake: claw strike, welts, and the bounce off the body. */
    private static void rake(GearUse u, LivingEntity t, boolean first, Set<LivingEntity> raked) {
        ServerLevel level = u.level();
        Player p = u.player();
        // A fully charged first rake adds 5 welts, which fills the cap and tears an eviscerate at
        // once.
        boolean full = first && u.fullyCharged();
        raked.add(t);
        rehit(t);
        u.strike(t, first ? 9 : 7);
        addRend(level, p, t, full ? 5 : first ? 2 : 1);
        u.resonate(4);
        Vec3 c = center(t);
        float yaw = p.getYRot();
        Vfx.claw(level, c, yaw, 20, 2.2, PAL);
        Vfx.impact(level, c, Vfx.Palette.BLOOD, 0.6);
        Vfx.slashArc(level, c, yaw, 0, -35, 1.6, PAL, 120);
        if (full) {
            Vfx.glint(level, c.add(0, 0.5, 0), BONE_GOLD, 1.6);
            Vfx.radialFlash(level, c, 8, PAL.glow(), 0.35F);
        }
        // the recoil: bounce back off the target
        Vec3 away = flat(t.position().subtract(p.position()));
        p.setDeltaMovement(-away.x * 0.3, 0.35, -away.z * 0.3);
        p.syncVelocity = true;
        soundAt(level, c, 1.1F, 1.0F + level.getRandom().nextFloat() * 0.1F,
                "weapon.raptor_talons.rake", "weapon.raptor_talons.use");
    }

    private static void afterRake(GearUse u, Set<LivingEntity> raked, int chain) {
        ServerLevel level = u.level();
        cushion(level, u.player());
        // With no hops left, only an empowered cast shows the finale; an unempowered pounce ends
        // quietly.
        if (chain <= 0) {
            if (u.empowered()) {
                later(level, 3, () -> finale(u));
            }
            return;
        }
        // The next leap waits 4 ticks for the recoil bounce. It goes to the nearest unraked foe
        // within 8 blocks and in line of sight, and each hop spends one chain.
        later(level, 4, () -> {
            Player pl = u.player();
            if (!alive(pl, level)) {
                return;
            }
            LivingEntity next = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : u.enemies(pl.position(), 8)) {
                double d = e.distanceToSqr(pl);
                if (!raked.contains(e) && d < best && pl.hasLineOfSight(e)) {
                    best = d;
                    next = e;
                }
            }
            if (next == null) {
                finale(u);
            } else {
                leap(u, next, raked, chain - 1, false);
            }
        });
    }

    private static void finale(GearUse u) {
        if (alive(u.player(), u.level())) {
            Vfx.auraRing(u.level(), u.player().position(), PAL, 1.0);
        }
    }

    /** The closest foe within reach whose body is near your height. */
    private static @Nullable LivingEntity closest(List<LivingEntity> near, Player p,
                                                  Set<LivingEntity> skip, double reach) {
        LivingEntity best = null;
        // Starting the best gap at reach keeps only foes within reach. On equal gaps, the later
        // foe in the list wins.
        double bestGap = reach;
        AABB me = p.getBoundingBox();
        for (LivingEntity e : near) {
            double gap = flatGap(p.position(), e);
            AABB b = e.getBoundingBox();
            if (!skip.contains(e) && gap <= bestGap && b.maxY > me.minY - 1.0
                    && b.minY < me.maxY + 1.0) {
                best = e;
                bestGap = gap;
            }
        }
        return best;
    }

    /** Charge level: the talons spread and wait. */
    static void talonLevel(ServerLevel level, Player p, WeaponKit kit, int c, boolean max) {
        Vec3 feet = p.position();
        Vec3 tip = GearKit.tip(p);
        Vfx.streaks(level, feet.add(0, 0.3, 0), GearKit.flatLook(p).scale(-1), PAL, 4);
        Vfx.ring(level, feet, PAL.glow(), 0.9 + 0.4 * c, 8);
        Vfx.flare(level, tip, PAL.glow(), 0.8 + 0.3 * c, 5);
        dust(level, feet, 4 + 3 * c, 0.4);
        if (max) {
            Vfx.glint(level, tip, BONE_GOLD, 1.4);
            Vfx.claw(level, tip, p.getYRot(), p.getXRot(), 0.9, PAL);
        }
    }

    /**
     * Alternate: pack hunt - a fan of three (five empowered) spectral
     * raptors runs down the facing, clawing what they pass. Empowered
     * raptors then run back to the player, clawing again on the way.
     */
    static boolean packHunt(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float yaw = p.getYRot();
        Vec3 feet = p.position();
        Vec3 start = ground(level, feet.add(GearKit.flatLook(p).scale(0.8)));
        float[] fan = u.empowered() ? new float[]{-25F, -12.5F, 0F, 12.5F, 25F}
                : new float[]{-15F, 0F, 15F};
        // Outbound raptors share one set and homeward raptors another, so an empowered fan can
        // claw a foe once on the way out and once on the way back.
        Set<LivingEntity> out = new HashSet<>();
        Set<LivingEntity> back = u.empowered() ? new HashSet<>() : null;
        for (float off : fan) {
            raptor(u, start, yawDir(yaw + off), false, out, back);
        }
        Vfx.auraRing(level, feet, PAL, 1.4);
        Vfx.wisps(level, feet.add(0, 1, 0), PAL, 3, 1.0, 10);
        return true;
    }

    /**
     * One running raptor: ground-hugging strides along {@code dir} (or back
     * toward the player when {@code home}), clawing each foe once and
     * leaving rend welts. It fades when blocked or after its run; with a
     * {@code back} set it then turns around and runs home.
     */
    private static void raptor(GearUse u, Vec3 start, Vec3 dir, boolean home,
                               Set<LivingEntity> seen, @Nullable Set<LivingEntity> back) {
        ServerLevel level = u.level();
        Player p = u.player();
        // at[0] is the raptor's head; at[1] is the anchor of the last drawn trail, moved every
        // second tick.
        Vec3[] at = {start, start};
        Vec3[] heading = {dir};
        track(level, 1, t -> {
            if (!alive(p, level)) {
                return false;
            }
            Vec3 head = at[0];
            if (home) {
                if (flatDist(head, p.position()) < 1.5) {
                    fade(level, head, true);
                    return false;
                }
                // The homeward run re-aims at the player every tick, so it follows a moving
                // player.
                heading[0] = flat(p.position().subtract(head));
            }
            Vec3 d = heading[0];
            // Each stride is 0.9 blocks, so a 14-tick run covers at most about 12.6 blocks.
            Vec3 next = ground(level, head.add(d.scale(0.9)));
            // a rise over 1.25 blocks or a solid block at body height stops the run
            boolean blocked = next.y - head.y > 1.25 || solid(level, next.add(0, 0.8, 0));
            if (!blocked) {
                head = next;
                at[0] = next;
            }
            float runYaw = yawOf(d);
            Vfx.flare(level, head.add(0, 0.9, 0), PAL.glow(), 0.9, 3);
            Vfx.trail(level, head.add(0, 0.6, 0), PAL, 0.9);
            if (t % 2 == 1) {
                Vfx.dashTrail(level, at[1].add(0, 0.6, 0), head.add(0, 0.6, 0), PAL);
                at[1] = head;
            }
            if (t % 3 == 0) {
                dust(level, head, 3, 0.2);
            }
            for (LivingEntity e : u.enemies(head.add(0, 0.5, 0), 3.5)) {
                if (flatGap(head, e) <= 1.2 && Math.abs(e.getY() - head.y) < 2.0
                        && seen.add(e)) {
                    u.magic(e, 6);
                    addRend(level, p, e, 2);
                    Vfx.claw(level, center(e), runYaw, 0, 1.6, PAL);
                    GearKit.hitSpark(level, e, PAL);
                    u.resonate(2);
                }
            }
            // give up after 14 ticks or when blocked
            if (blocked || t >= 13) {
                fade(level, head, home);
                // empowered: the raptor turns around and runs back to the player
                if (back != null) {
                    // The return run gets a null back set, so it never turns around a second time.
                    raptor(u, head, d.scale(-1), true, back, null);
                }
                return false;
            }
            return true;
        });
    }

    /** The fade: a soft flare beside the player, or an impact out in the field. */
    private static void fade(ServerLevel level, Vec3 at, boolean beside) {
        Vfx.glint(level, at.add(0, 1, 0), PAL.core(), 1.0);
        if (beside) {
            Vfx.flare(level, at.add(0, 0.8, 0), PAL.glow(), 1.0, 5);
        } else {
            Vfx.impact(level, at.add(0, 0.6, 0), PAL, 0.5);
            Vfx.debris(level, at, Vfx.Debris.BONE, BONE_TINT, 5, 0.3);
        }
    }

    /**
     * Passive: rend - talon strokes pile bleeding welts; five tear into an
     * eviscerate.
     */
    static void rend(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack stack) {
        if (!(a instanceof Player p)) {
            return;
        }
        GearKit.hitSpark(level, t, PAL);
        Vfx.slash(level, center(t), a.getYRot(), BLOOD_RED, 0.8);
        addRend(level, p, t, 1);
    }

    private static void addRend(ServerLevel level, Player p, LivingEntity t, int stacks) {
        if (!t.isAlive()) {
            return;
        }
        long now = now(level);
        Rend r = REND.computeIfAbsent(t, k -> new Rend());
        // For 40 ticks after an eviscerate, new welts are ignored, and the lock holds even if the
        // stack window below has lapsed.
        if (now < r.lock) {
            return; // eviscerated - the wound is still closing
        }
        // Stacks lapse after 100 ticks without a stroke. A fresh first stack schedules the first
        // bleed 20 ticks later.
        if (now - r.last > 100) {
            r.count = 0;
        }
        if (r.count == 0) {
            r.bleed = now + 20;
        }
        r.owner = p;
        r.last = now;
        // Stacks cap at 5, and reaching 5 always eviscerates, which resets them to 0. So the bleed
        // sees at most 4 welts, which is 2.4 damage a second.
        r.count = Math.min(5, r.count + stacks);
        if (r.count >= 5) {
            eviscerate(level, p, t, r, now);
        }
    }

    /** Five welts: the tear - burst damage, a small heal and a blood burst. */
    private static void eviscerate(ServerLevel level, Player p, LivingEntity t,
                                   Rend r, long now) {
        r.count = 0;
        r.lock = now + 40;
        Vec3 c = center(t);
        float yaw = p.getYRot();
        rehit(t);
        GearKit.magic(level, p, t, 8.0F);
        p.heal(1.5F);
        Vfx.claw(level, c, yaw, 0, 2.4, Vfx.Palette.BLOOD);
        Vfx.slashArc(level, c, yaw, 0, 40, 1.8, Vfx.Palette.BLOOD, 150);
        Vfx.impact(level, c, Vfx.Palette.BLOOD, 0.7);
        Vfx.debris(level, c, Vfx.Debris.BONE, BONE_TINT, 6, 0.3);
        GearKit.procSound(level, t, "raptor_talons");
    }

    // ---- Fossil Greataxe ----------------------------------------------

    /**
     * Primary: reaver's spin - a chain of spins, one more per charge level.
     * The first cut hits hardest and applies amber sap, the last knocks
     * away; a full charge opens with a pull-in vortex, and empowered spins
     * leave a burning amber ring.
     */
    static boolean reaversSpin(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        int lv = u.charge();
        double r = 4.5 + 0.5 * lv;
        // Example: charge 2, empowered, gives r = 5.5 and n = 4 revolutions, at ticks 0, 5, 10 and
        // 15.
        int n = 1 + lv + (u.empowered() ? 1 : 0);
        float yaw = p.getYRot();
        // A full charge delays every revolution by 3 ticks so the vacuum pull lands before the
        // first cut. The vortex lasts 5n + lead ticks to cover the whole chain.
        int lead = u.fullyCharged() ? 3 : 0;
        if (u.fullyCharged()) {
            // the full spin opens with a vacuum pulling foes in
            Vec3 feet = p.position();
            for (LivingEntity e : u.enemies(feet, 8)) {
                if (!heavy(e)) {
                    pull(e, feet, 0.9, 0.1);
                }
            }
            Vfx.vortex(level, ground(level, feet), r, 2.6, PAL, 5 * n + lead);
            Vfx.gather(level, feet.add(0, 1, 0), PAL, 4, 16);
        }
        for (int k = 0; k < n; k++) {
            int rev = k;
            // A zero offset runs the first revolution now instead of through later(), which would
            // push it to the next tick.
            if (lead + 5 * k == 0) {
                spinRev(u, 0, n, r, yaw);
            } else {
                later(level, lead + 5 * k, () -> spinRev(u, rev, n, r, yaw));
            }
        }
        return true;
    }

    /** One revolution of the chain: damage ring, arcs, and ground echoes. */
    private static void spinRev(GearUse u, int k, int n, double r, float yaw) {
        ServerLevel level = u.level();
        Player p = u.player();
        if (!alive(p, level)) {
            return;
        }
        Vec3 feet = p.position();
        boolean last = k == n - 1;
        for (LivingEntity e : u.enemies(feet, r + 2)) {
            if (flatDist(feet, e.position()) > r + e.getBbWidth() / 2F
                    || Math.abs(e.getY() - feet.y) >= 2.5) {
                continue;
            }
            // Later revolutions arrive inside the i-frames left by the previous cut, so they
            // reopen the window first.
            if (k >= 1) {
                rehit(e);
            }
            u.strike(e, k == 0 ? 12.0F : 4.2F);
            if (k == 0) {
                addSap(level, p, e);
                u.resonate(2);
            }
            if (!heavy(e)) {
                if (last) {
                    GearKit.knockAway(e, feet, 1.0, 0.3);
                } else {
                    // Revolutions before the last drag foes slightly inward to keep them inside
                    // the ring for the next cut. Only the last one throws them out.
                    pull(e, feet, 0.25, 0);
                }
            }
            Vec3 c = center(e);
            Vfx.impact(level, c, PAL, 0.5);
            Vfx.debris(level, c, Vfx.Debris.BONE, BONE_TINT, 3, 0.3);
        }
        // the haft cuts two arcs a revolution
        Vfx.slashArc(level, feet.add(0, 1.1, 0), yaw + 180 * k, 0, 0, r, PAL, 340);
        Vfx.slashArc(level, feet.add(0, 0.7, 0), yaw + 90 + 180 * k, 0, 8, r - 1, PAL, -330);
        if (k == 0 || last) {
            Vec3 g = ground(level, feet);
            Vfx.shockwave(level, g, PAL, r);
            dustRing(level, g, r * 0.8, 10);
        }
        GearKit.kick(level, p, 0.25);
        if (k >= 1) {
            GearKit.sound(level, p, 0.7F, 1.1F + 0.1F * k,
                    "weapon.fossil_greataxe.use");
        }
        if (last && u.empowered()) {
            amberRing(u, ground(level, feet), r);
        }
    }

    /** Empowered tail: a burning amber ring at radius r for 3s. */
    private static void amberRing(GearUse u, Vec3 g, double r) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vfx.groundCrack(level, g, r, PAL);
        // Twelve pulses 5 ticks apart span ticks 1 to 56, about three seconds.
        every(level, 1, 5, 12, i -> {
            Vfx.ring(level, g, PAL.glow(), r, 6);
            for (int j = 0; j < 6; j++) {
                // The ember spokes turn half a step each pulse.
                double a = (j + i * 0.5) * Math.PI / 3;
                Vfx.embers(level, g.add(Math.cos(a) * r, 0.2, Math.sin(a) * r),
                        PAL.glow(), 2, 0.3);
            }
            // Damage falls on odd pulses only: six hits, 10 ticks apart, on foes in a band from r
            // - 1.2 to r + 0.6.
            if (i % 2 == 1 && alive(p, level)) {
                for (LivingEntity e : u.enemies(g, r + 1.5)) {
                    double d = flatDist(g, e.position());
                    if (d >= r - 1.2 && d <= r + 0.6
                            && Math.abs(e.getY() - g.y) < 2) {
                        e.igniteForSeconds(3.0F);
                        u.magic(e, 2.0F);
                    }
                }
            }
        });
    }

    /** Charge level: the axe hauled back for the spin. */
    static void axeLevel(ServerLevel level, Player p, WeaponKit kit, int c, boolean max) {
        Vec3 feet = p.position();
        float yaw = p.getYRot();
        Vfx.ring(level, feet, PAL.glow(), 1.5 + c, 10);
        Vfx.slashArc(level, feet.add(0, 1, 0), yaw, 0, 0, 1.5 + 0.5 * c, PAL, 90);
        Vfx.streaks(level, feet.add(0, 1, 0), yawDir(yaw + 90), PAL, 3 + c);
        if (max) {
            Vfx.vortex(level, ground(level, feet), 2.5, 2.0, PAL, 12);
            Vfx.glint(level, GearKit.tip(p), BONE_GOLD, 1.3);
        }
    }

    /**
     * Alternate: amber tomb - a line of amber runs forward and entombs what
     * it reaches; the tomb shatters for stored damage when it expires or the
     * target is hit by the greataxe. Empowered: three lines, and shattering
     * tombs burst onto nearby foes.
     */
    static boolean amberTomb(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float yaw = p.getYRot();
        Vec3 feet = p.position();
        boolean emp = u.empowered();
        Vec3 start = ground(level, feet.add(GearKit.flatLook(p).scale(1.2)));
        Vfx.slashArc(level, GearKit.eye(p).add(0, -0.3, 0), yaw, 25, 90, 3.2, PAL, 170);
        Vfx.heavyImpact(level, start, PAL, 0.8);
        dust(level, start, 24, 0.6);
        GearKit.kick(level, p, 0.35);
        // Shatter damage is fixed from the weapon's power at cast time, not when the tomb breaks.
        float shatter = 12.0F * u.power();
        Set<LivingEntity> seen = new HashSet<>();
        float[] fan = emp ? new float[]{0F, -25F, 25F} : new float[]{0F};
        for (float off : fan) {
            Vec3 d = yawDir(yaw + off);
            Vec3 from = ground(level, feet.add(d.scale(1.2)));
            Vfx.telegraphLine(level, from, d, 12, 1.8, 8, PAL);
            // Step s covers the stretch from 1.5 * s to 1.5 * (s + 1) ahead, so 8 steps walk the
            // 12 blocks of the telegraph, one segment a tick.
            every(level, 1, 1, 8, s -> {
                if (!alive(p, level)) {
                    return;
                }
                int t = s + 1;
                Vec3 q = ground(level, from.add(d.scale(1.5 * t)));
                if (t % 2 == 0) {
                    Vfx.groundCrack(level, q, 1.1, PAL);
                }
                Vfx.embers(level, q, PAL.glow(), 4, 0.4);
                Vfx.shards(level, q, AMBER, 3, 0.25);
                // hit along the segment just covered
                Vec3 a = from.add(d.scale(1.5 * s));
                for (LivingEntity e : GearKit.alongLine(level, p, new Vec3(a.x, q.y + 0.8, a.z), d, 1.5, 1.4)) {
                    if (seen.add(e)) {
                        u.strike(e, 8.0F);
                        entomb(level, p, e, 50, shatter, emp ? 3.0 : 0);
                        u.resonate(3);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Entomb: hold a foe in amber for {@code ticks}, then shatter it for
     * {@code damage} (plus a half-damage burst of radius {@code burst} when
     * above zero). Heavy targets are only slowed, not pinned.
     */
    private static void entomb(ServerLevel level, Player owner, LivingEntity e,
                               int ticks, float damage, double burst) {
        if (!e.isAlive()) {
            return;
        }
        long now = now(level);
        Tomb tb = new Tomb();
        tb.start = now;
        tb.until = now + ticks;
        tb.damage = damage;
        tb.burst = burst;
        tb.owner = owner;
        // If the target is already in a tomb, that tomb is replaced, not shattered.
        TOMBS.put(e, tb);
        Vec3 c = center(e);
        if (heavy(e)) {
            slow(e, owner, 2, 20);
            bubble(level, e, 10);
        } else {
            pin(e, now);
            bubble(level, e, Math.min(20, ticks));
        }
        Vfx.shards(level, c, AMBER_LIGHT, 10, 0.3);
        Vfx.glint(level, c.add(0, 0.5, 0), PAL.core(), 1.2);
    }

    /** The entombment's look: an amber bubble around the held. */
    private static void bubble(ServerLevel level, LivingEntity e, int life) {
        double radius = Math.max(0.8, Math.max(e.getBbWidth() * 0.8, e.getBbHeight() * 0.55) + 0.3);
        Vfx.shieldBubble(level, center(e), radius, PAL, life);
    }

    /** Hold a foe in the amber: freeze motion, stop pathing, and re-apply the lock. */
    private static void pin(LivingEntity e, long now) {
        Vec3 v = e.getDeltaMovement();
        // Motion is only zeroed when moving sideways faster than 0.01 a tick or rising. Downward
        // speed is kept, so a held foe still falls.
        if (v.x * v.x + v.z * v.z > 1e-4 || v.y > 0) {
            e.setDeltaMovement(0, Math.min(0, v.y), 0);
            e.syncVelocity = true;
        }
        if (e instanceof Mob m) {
            m.getNavigation().stop();
        }
        // The amplifier-5 slowness lasts 15 ticks and is renewed every 10, so the hold never gaps.
        // It is ambient and shows no particles.
        if (now % 10 == 0 || !e.hasEffect(MobEffects.SLOWNESS)) {
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 15, 5, true, false));
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 15, 0, true, false));
        }
    }

    /** Crack the shell: release the stored damage. {@code tb} is the spent tomb. */
    private static void shatter(LivingEntity e, Tomb tb) {
        if (!e.isAlive() || !(e.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 c = center(e);
        // only the tomb's own slowness (amplifier 5) comes off
        MobEffectInstance held = e.getEffect(MobEffects.SLOWNESS);
        if (held != null && held.getAmplifier() == 5) {
            e.removeEffect(MobEffects.SLOWNESS);
        }
        rehit(e);
        GearKit.magic(level, tb.owner, e, tb.damage);
        Vfx.shards(level, c, AMBER_LIGHT, 18, 0.55);
        if (tb.burst > 0) {
            Vfx.explosion(level, c, PAL, 2.2);
            for (LivingEntity o : GearKit.enemies(level, tb.owner, c, tb.burst)) {
                // The entombed target takes only the full damage, not the burst on top of it.
                if (o != e) {
                    GearKit.magic(level, tb.owner, o, tb.damage * 0.5F);
                }
            }
        } else {
            Vfx.impact(level, c, PAL, 0.9);
        }
        Vfx.debris(level, c, Vfx.Debris.BONE, BONE_TINT, 8, 0.4);
        Vfx.glint(level, c, BONE_GOLD, 1.6);
        soundAt(level, c, 1.1F, 1.1F + level.getRandom().nextFloat() * 0.15F,
                "weapon.fossil_greataxe.shatter", "weapon.fossil_greataxe.proc");
    }

    /**
     * Passive: amber sap - hits on an entombed target shatter it at once;
     * otherwise they stack sap: two stacks slow, four entomb the target.
     */
    static void amberSap(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack stack) {
        if (!(a instanceof Player p)) {
            return;
        }
        // Removing the tomb before shattering keeps upkeepTombs from shattering it a second time.
        Tomb tb = TOMBS.remove(t);
        if (tb != null) {
            shatter(t, tb);
        } else {
            addSap(level, p, t);
        }
    }

    private static void addSap(ServerLevel level, Player p, LivingEntity t) {
        // An entombed target gathers no sap.
        if (!t.isAlive() || TOMBS.containsKey(t)) {
            return;
        }
        long now = now(level);
        Sap s = SAP.computeIfAbsent(t, k -> new Sap());
        // Sap lapses after 120 ticks between hits. Two stacks slow for 60 ticks; four entomb for
        // 24 ticks with 10 stored damage and no burst.
        if (now - s.last > 120) {
            s.count = 0;
        }
        s.count++;
        s.last = now;
        Vec3 c = center(t);
        Vfx.embers(level, c, PAL.glow(), 2 + 2 * s.count, 0.35);
        Vfx.flare(level, c, AMBER, 0.5 + 0.15 * s.count, 4);
        if (s.count >= 2) {
            slow(t, p, 0, 60);
        }
        if (s.count >= 4) {
            s.count = 0;
            entomb(level, p, t, 24, 10.0F, 0);
            GearKit.procSound(level, t, "fossil_greataxe");
        }
    }

    /*
     * ==================== ARMOR ====================
     */

    /**
     * 2pc bone plating: raises max absorption by 4 while worn and, every 240
     * ticks, tops absorption up to 4 if it is lower.
     */
    static void bonePlating(ServerLevel level, Player p, int pieces) {
        long now = now(level);
        Plate pl = PLATE.computeIfAbsent(p.getUUID(), id -> new Plate());
        // The seen tick is refreshed on each call; upkeepPlayers drops the modifier once it is
        // more than 2 ticks stale.
        pl.seen = now;
        AttributeInstance max = p.getAttribute(Attributes.MAX_ABSORPTION);
        if (max != null && !max.hasModifier(PLATING)) {
            max.addTransientModifier(new AttributeModifier(
                    PLATING, 4.0, AttributeModifier.Operation.ADD_VALUE));
        }
        GearState state = GearState.of(p);
        if (state.ready(PLATING_KEY)) {
            state.cooldown(PLATING_KEY, 240);
            if (p.getAbsorptionAmount() < 4.0F) {
                p.setAbsorptionAmount(4.0F);
                // The up flag marks a ward this set granted, so hideHurt only reports a break for
                // that ward.
                pl.up = true;
                Vfx.auraRing(level, p.position(), PAL, 0.9);
                Vfx.debris(level, p.position().add(0, 1, 0), Vfx.Debris.BONE,
                        BONE_TINT, 6, 0.15);
                Vfx.glint(level, p.position().add(0, 1.2, 0), BONE_GOLD, 0.9);
            }
        }
    }

    /**
     * 4pc vengeful fury: the fury bar decays after 120 ticks without damage
     * taken, and shows embers from 8 upward.
     */
    static void furyTick(ServerLevel level, Player p, int pieces) {
        long now = now(level);
        // Fury runs once a second. A player with no FURY entry has never filled the bar.
        if (now % 20 != 0) {
            return;
        }
        Fury f = FURY.get(p.getUUID());
        if (f == null) {
            return;
        }
        // Decay is 2 points per 20 ticks once 120 ticks pass without damage. Embers show from 8
        // upward, for example 2 embers at 8 and 6 at 24.
        if (now - f.lastHurt > 120 && f.value > 0.0F) {
            f.value = Math.max(0.0F, f.value - 2.0F);
        }
        if (f.value >= 8.0F) {
            Vfx.embers(level, p.position().add(0, 1, 0), PAL.glow(),
                    (int) (f.value / 4.0F), 0.4);
        }
    }

    /** Hurt: mark the bone ward broken; fill the fury bar and trigger rage. */
    static void hideHurt(ServerLevel level, Player p, @Nullable LivingEntity attacker,
                         DamageSource source, float taken, int pieces) {
        Plate pl = PLATE.get(p.getUUID());
        // This is checked before the four-piece test, so two-piece wearers also see their ward
        // break.
        if (pl != null && pl.up && p.getAbsorptionAmount() <= 0.0F) {
            pl.up = false;
            Vec3 c = center(p);
            Vfx.shards(level, c, BONE_TINT, 10, 0.4);
            Vfx.debris(level, c, Vfx.Debris.BONE, BONE_TINT, 10, 0.45);
            Vfx.flare(level, c, PAL.glow(), 1.2, 5);
            GearKit.sound(level, p, 0.8F, 1.3F, "weapon.tyrants_fang.proc");
            // a broken ward restarts its cooldown
            GearState.of(p).cooldown(PLATING_KEY, 240);
        }
        // Fury and rage need all four pieces and real damage taken.
        if (pieces < 4 || taken <= 0.0F) {
            return;
        }
        long now = now(level);
        Fury f = FURY.computeIfAbsent(p.getUUID(), id -> new Fury());
        f.value = Math.min(24.0F, f.value + taken);
        f.lastHurt = now;
        GearState state = GearState.of(p);
        // Rage fires on a full bar of 24 or below 35% health (7 of 20), at most once per 600
        // ticks, and it spends the whole bar.
        if ((f.value >= 24.0F || p.getHealth() < 0.35F * p.getMaxHealth())
                && state.ready(RAGE_KEY)) {
            state.cooldown(RAGE_KEY, 600);
            f.value = 0.0F;
            rage(level, p, 160);
            rageBurst(level, p);
        }
    }

    /** Grant (or extend) the rage trio on one clock. */
    private static void rage(ServerLevel level, Player p, int ticks) {
        long now = now(level);
        // Rage is only ever extended: the end is the later of the current end and now + ticks, and
        // the three effects get exactly the remaining time.
        long until = Math.max(RAGE.getOrDefault(p.getUUID(), 0L), now + ticks);
        RAGE.put(p.getUUID(), until);
        int left = (int) (until - now);
        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, left, 0));
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, left, 0));
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, left, 0));
    }

    private static void rageBurst(ServerLevel level, Player p) {
        Vec3 feet = p.position();
        Vfx.nova(level, feet.add(0, 1, 0), PAL, 4.0);
        Vfx.pillar(level, feet, PAL, 3.2, 0.9);
        Vfx.auraRing(level, feet, PAL, 1.8);
        GearKit.kick(level, p, 0.4);
        for (LivingEntity e : GearKit.enemies(level, p, feet, 5)) {
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0), p);
            if (!heavy(e)) {
                GearKit.knockAway(e, feet, 0.8, 0.3);
            }
        }
        GearKit.sound(level, p, 1.0F, 1.35F, "boss.grothmaw.enrage",
                "armor.tyrant_hide_armor.ability");
    }

    /**
     * While enraged, every melee hit you land heals a half-heart - at most
     * one proc per half second per wearer.
     */
    private static void afterDamage(LivingEntity entity, DamageSource source,
                                    float base, float taken, boolean blocked) {
        // Only the player's own direct melee counts. Projectiles, other damage types, zero damage
        // and self-hits are ignored.
        if (taken <= 0.0F || !(source.getEntity() instanceof Player p)
                || entity == p || source.getDirectEntity() != p
                || !source.is(DamageTypes.PLAYER_ATTACK)
                || !(p.level() instanceof ServerLevel level)) {
            return;
        }
        long tick = now(level);
        Long until = RAGE.get(p.getUUID());
        if (until != null && tick < until
                && tick - LEECH.getOrDefault(p.getUUID(), -100L) >= 10) {
            LEECH.put(p.getUUID(), tick);
            p.heal(1.0F);
            Vfx.flare(level, center(p), PAL.glow(), 0.8, 4);
            Vfx.embers(level, center(entity), PAL.glow(), 3, 0.3);
        }
    }

    /*
     * ==================== ACTIVE (full set) - EXTINCTION ROAR ====================
     */

    /**
     * <b>Extinction Roar</b> - a roar cone that hurts, knocks back, weakens
     * and slows, followed by five falling boulders on the nearest roared
     * targets (random spots in the cone for the rest). Also grants rage.
     */
    static boolean extinctionRoar(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float yaw = p.getYRot();
        Vec3 feet = p.position();
        Vec3 g = ground(level, feet);
        Vec3 eye = GearKit.eye(p);
        Vec3 look = p.getLookAngle();
        Vfx.telegraphCone(level, g, yaw, 45, 12, 4, PAL);
        Vfx.streaks(level, eye, look, PAL, 14);
        Vfx.nova(level, eye.add(look.scale(1.2)), PAL, 2.5);
        Vfx.radialFlash(level, feet, 10, PAL.glow(), 0.4F);
        Vfx.shake(level, feet, 14, 0.5, 14);
        dust(level, g, 30, 1.5);
        GearKit.sound(level, p, 1.3F, 1.3F, "boss.grothmaw.roar",
                "boss.grothmaw.terror_roar.start");
        // The roar damage comes 4 ticks after the cast and uses the cast's position and facing,
        // even if the player has moved.
        later(level, 4, () -> {
            if (!alive(p, level)) {
                return;
            }
            List<LivingEntity> roared = new ArrayList<>();
            for (LivingEntity e : u.enemies(feet, 14)) {
                if (!inCone(feet, yaw, 45, 12, e)) {
                    continue;
                }
                u.magic(e, 10.0F);
                boolean heavy = heavy(e);
                if (!heavy) {
                    GearKit.knockAway(e, feet, 1.4, 0.4);
                }
                // heavy targets shake the terror off sooner
                int terror = heavy ? 40 : 100;
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, terror, 1), p);
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, terror, 1), p);
                Vfx.impact(level, center(e), PAL, 0.6);
                roared.add(e);
            }
            // five boulders: nearest roared targets first, random cone spots for the rest
            roared.sort(Comparator.comparingDouble(e -> e.distanceToSqr(feet)));
            for (int i = 0; i < 5; i++) {
                LivingEntity target = i < roared.size() ? roared.get(i) : null;
                // Boulders drop at 6, 10, 14, 18 and 22 ticks after the cast. Each target's
                // position is read when its boulder is placed, with a random cone spot if the
                // target has died.
                later(level, 2 + 4 * i, () -> boulder(u, target != null && target.isAlive()
                        ? target.position() : conePoint(level, feet, yaw)));
            }
        });
        rage(level, p, 120);
        return true;
    }

    /** A random ground point 4 to 11 blocks out, inside the roar's cone. */
    private static Vec3 conePoint(ServerLevel level, Vec3 feet, float yaw) {
        // The angle is within 45 degrees either side of the facing and the distance is 4 to 11
        // blocks, the same half-angle as the roar cone.
        float a = yaw + (level.getRandom().nextFloat() * 2 - 1) * 45F;
        double d = 4.0 + level.getRandom().nextDouble() * 7.0;
        return ground(level, feet.add(yawDir(a).scale(d)));
    }

    /**
     * One boulder: a telegraphed circle under the mark, a block of the
     * ground beneath falling like a meteor, and a slam on impact.
     */
    private static void boulder(GearUse u, Vec3 at) {
        ServerLevel level = u.level();
        Player p = u.player();
        if (!alive(p, level)) {
            return;
        }
        Vec3 g = ground(level, at);
        // The block is sampled half a block below the ground point.
        BlockState rock = level.getBlockState(BlockPos.containing(g.x, g.y - 0.5, g.z));
        // Air or fluid under the mark falls back to cobblestone, so the chunks always show a
        // block.
        BlockParticleOption chunks = new BlockParticleOption(ParticleTypes.BLOCK,
                (rock.isAir() || !rock.getFluidState().isEmpty()) ? Blocks.COBBLESTONE.defaultBlockState()
                        : rock);
        Vfx.telegraphCircle(level, g, 2.4, 16, PAL);
        Vfx.smoke(level, g.add(0, 14, 0), PAL.smoke(), 6, 1.0, 2);
        every(level, 8, 1, 8, k -> {
            // The rock descends from 14 blocks to 1.75 in steps of 1.75, matching the trail's
            // velocity; the slam at tick 16 follows the last step.
            Vec3 q = g.add(0, 14 * (8 - k) / 8.0, 0);
            Vfx.meteorTrail(level, q, new Vec3(0, -1.75, 0), PAL);
            level.sendParticles(chunks, q.x, q.y, q.z, 4, 0.35, 0.35, 0.35, 0);
        });
        later(level, 16, () -> {
            if (!alive(p, level)) {
                return;
            }
            for (LivingEntity e : u.enemies(g, 4)) {
                if (flatDist(g, e.position()) > 2.4 + e.getBbWidth() / 2F
                        || Math.abs(e.getY() - g.y) > 3) {
                    continue;
                }
                rehit(e);
                u.magic(e, 12.0F);
                slow(e, p, 0, 40);
                if (!heavy(e)) {
                    GearKit.knockAway(e, g, 0.6, 0.3);
                }
            }
            Vfx.heavyImpact(level, g, PAL, 0.9);
            Vfx.shards(level, g, UMBER, 10, 0.5);
            level.sendParticles(chunks, g.x, g.y + 0.3, g.z, 30, 1.0, 0.3, 1.0, 0.2);
            soundAt(level, g, 1.4F, 0.9F + level.getRandom().nextFloat() * 0.15F,
                    "boss.grothmaw.boulder_hurl.hit", "weapon.tyrants_fang.slam",
                    "weapon.tyrants_fang.use");
        });
    }

    /*
     * ==================== shared helpers ====================
     */

    private static boolean heavy(LivingEntity e) {
        // Heavy targets are spared knockback, launches and pins throughout: bosses reporting
        // isBoss(), the ender dragon and the wither.
        return (e instanceof MysticalBoss b && b.isBoss())
                || e instanceof EnderDragon || e instanceof WitherBoss;
    }

    /** Reopen the i-frame window so a later hit lands as its own instance. */
    private static void rehit(LivingEntity e) {
        e.setInvulnerableTime(0);
    }

    private static boolean alive(Player p, ServerLevel level) {
        // The level check ends pending effects when the player changes dimension.
        return p.isAlive() && p.level() == level;
    }

    private static Vec3 ground(ServerLevel level, Vec3 v) {
        Vec3 g = BossFx.ground(level, v.x, v.y, v.z);
        return g == null ? v : g;
    }

    private static Vec3 center(LivingEntity e) {
        return e.getBoundingBox().getCenter();
    }

    private static Vec3 yawDir(float yaw) {
        return Vec3.directionFromRotation(0, yaw);
    }

    private static float yawOf(Vec3 d) {
        // This is the inverse of yawDir, turning a direction back into a yaw in degrees with the
        // same convention as Vec3.directionFromRotation.
        return (float) (Mth.atan2(-d.x, d.z) * 180.0 / Mth.PI);
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        return f.lengthSqr() < 1e-6 ? Vec3.ZERO : f.normalize();
    }

    private static double flatDist(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Horizontal distance from {@code at} to an entity's footprint. */
    private static double flatGap(Vec3 at, LivingEntity e) {
        AABB b = e.getBoundingBox();
        // The gap is zero when the point is inside the footprint; otherwise it is the distance to
        // the footprint's nearest edge.
        double dx = Math.max(0, Math.max(b.minX - at.x, at.x - b.maxX));
        double dz = Math.max(0, Math.max(b.minZ - at.z, at.z - b.maxZ));
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean inCone(Vec3 from, float yaw, double half, double range,
                                  LivingEntity e) {
        Vec3 to = e.position().subtract(from);
        double d = Math.sqrt(to.x * to.x + to.z * to.z);
        if (d > range + e.getBbWidth() / 2F) {
            return false;
        }
        // Foes within 1.2 blocks pass the cone regardless of angle.
        if (d < 1.2) {
            return true; // on top of me counts as in every cone
        }
        Vec3 f = yawDir(yaw);
        // This is a cosine test against the half-angle: at 45 degrees, the dot product must be at
        // least about 0.707.
        return (to.x * f.x + to.z * f.z) / d >= Math.cos(Math.toRadians(half));
    }

    /** Pure vertical pop. */
    private static void launch(LivingEntity e, double up) {
        // push adds to the current motion, and syncVelocity sends the change to clients.
        e.push(0, up, 0);
        e.syncVelocity = true;
    }

    private static void pull(LivingEntity e, Vec3 to, double strength, double lift) {
        Vec3 d = flat(to.subtract(e.position()));
        e.push(d.x * strength, lift, d.z * strength);
        e.syncVelocity = true;
    }

    private static void slow(LivingEntity e, Player p, int amp, int ticks) {
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, amp), p);
    }

    private static boolean solid(ServerLevel level, Vec3 v) {
        BlockPos pos = BlockPos.containing(v);
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** Cancel fall damage until the leap lands (at most 40 ticks). */
    private static void cushion(ServerLevel level, Player p) {
        track(level, 1, t -> {
            if (!alive(p, level)) {
                return false;
            }
            p.resetFallDistance();
            // The first two ticks always continue, so standing on the ground at the moment of the
            // bounce does not end the cushion. After that it stops on landing or at tick 40.
            return t < 40 && (t < 2 || !p.onGround());
        });
    }

    /** Material dust under a point on the nearest footing. */
    private static void dust(ServerLevel level, Vec3 at, int count, double spread) {
        BlockPos pos = BlockPos.containing(at.x, at.y - 0.2, at.z);
        BlockState state = level.getBlockState(pos);
        // A point just above a shallow block can land in air, so one block lower is tried.
        if (state.isAir()) {
            state = level.getBlockState(pos.below());
        }
        if (!state.isAir() && state.getFluidState().isEmpty()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    at.x, at.y + 0.15, at.z, count, spread, 0.1, spread, 0.15);
        }
    }

    private static void dustRing(ServerLevel level, Vec3 g, double r, int points) {
        for (int j = 0; j < points; j++) {
            double a = j * Math.PI * 2 / points;
            dust(level, g.add(Math.cos(a) * r, 0, Math.sin(a) * r), 2, 0.15);
        }
    }

    /** Play the first registered sound of a fallback chain at a point. */
    private static void soundAt(ServerLevel level, Vec3 at, float volume, float pitch,
                                String... keys) {
        for (String key : keys) {
            // Keys are tried in order, and if none is registered, nothing plays.
            SoundEvent e = BossSounds.event(key);
            if (e != null) {
                level.playSound(null, at.x, at.y, at.z, e,
                        SoundSource.PLAYERS, volume, pitch);
                return;
            }
        }
    }

    /*
     * ============= plain-java state and the task record =============
     */

    /** A deferred server-tick effect. */
    private record Task(long due, Runnable run) {
    }

    /** Aftershock: consecutive hits on one target. */
    private static final class Shock {
        int count;
        /**
         * Starting at -1000 makes the first hit always open a fresh window.
         */
        long last = -1000L;
    }

    /** Rend: stacks, bleed tick, and the eviscerate lock. */
    private static final class Rend {
        int count;
        long last = -1000L;
        long lock;
        long bleed;
        @Nullable
        Player owner;
    }

    /** Amber sap: stacks on a target. */
    private static final class Sap {
        int count;
        long last = -1000L;
    }

    /** A mob held in a timed amber shell, and the damage stored inside it. */
    private static final class Tomb {
        long start;
        long until;
        float damage;
        double burst;
        Player owner;
    }

    /** A player's vengeful-fury bar. */
    private static final class Fury {
        float value;
        long lastHurt;
    }

    /** A player's bone-ward state (seen tick + whether the ward is up). */
    private static final class Plate {
        long seen;
        boolean up;
    }
}
