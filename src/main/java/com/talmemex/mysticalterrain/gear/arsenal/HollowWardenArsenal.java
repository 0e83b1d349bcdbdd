/*
 * Defines three weapons and an armor set whose abilities all feed one sentencing engine: hits and
 * effects add marks to foes, five marks condemn a foe for a few seconds, and reaping a condemned
 * foe or seeing it die frees a soul that heals its caster and, with the full set, grants an
 * absorption ward. Delayed and multi-tick effects are closures in a static task list, and lantern
 * motes live in a static list. A server end-tick hook drains due tasks, advances motes, then
 * upkeeps foe marks and per-player timers, in that order. All state is static and shared by every
 * player: per-foe marks in a weakly keyed map, and per-player timers and ward lists keyed by UUID.
 * Event hooks are registered once, a server stop clears every collection, and timestamps are
 * server tick counts so windows compare on one clock across dimensions.
 */
package com.talmemex.mysticalterrain.gear.arsenal;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;
import com.talmemex.mysticalterrain.gear.Active;
import com.talmemex.mysticalterrain.gear.ArmorKit;
import com.talmemex.mysticalterrain.gear.Charge;
import com.talmemex.mysticalterrain.gear.GearKit;
import com.talmemex.mysticalterrain.gear.GearState;
import com.talmemex.mysticalterrain.gear.GearUse;
import com.talmemex.mysticalterrain.gear.WeaponKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Hollow Warden's gear: a scythe, a dagger, a lantern and the hollow shroud armor.
 *
 * <p>Its core mechanic is sentencing: hits add marks up to five. At five the target is
 * condemned: chained, slowed, and it takes 25% more damage. Reaping a condemned target ends the
 * sentence with a heavy hit and frees its soul, which heals the reaper and, with the full set,
 * becomes a ward of absorption.
 */
public final class HollowWardenArsenal extends Arsenal {
    private static final Vfx.Palette SHADOW = Vfx.Palette.SHADOW;
    /** Pale ghost-cyan soul light. */
    private static final Vfx.Palette SOUL =
            new Vfx.Palette(0xE6FFFF, 0x5CE0FF, 0x14202C).withDebris(Vfx.Debris.ASH);
    /** Pale violet, used for the verdict's second strike. */
    private static final Vfx.Palette VIOLET =
            new Vfx.Palette(0xF6E8FF, 0xA070FF, 0x1A1030).withDebris(Vfx.Debris.ASH);

    /**
     * Identifier of the transient MAX_ABSORPTION modifier that wardCap sets to four per held ward
     * and removes when none remain; being one fixed id per attribute, updates replace the modifier
     * rather than stack it.
     */
    private static final Identifier WARDS = MysticalTerrain.id("hollow_soul_wards");

    /**
     * Mark cap: sentence clamps stacks here and condemns on reaching it, and turnTheKey counts a
     * condemned foe as holding this many marks.
     */
    private static final int SENTENCE_MAX = 5;
    /**
     * Marks reset to zero once 120 ticks (six seconds) pass with no new mark, because every
     * successful sentence call pushes expires forward by this amount; upkeepMarks performs the
     * reset.
     */
    private static final int SENTENCE_TICKS = 120;

    private static final double KEY_STAB = 2.2;
    /**
     * Body gap within which turnTheKey accepts a looked-at foe, and the reach for hostile, marked
     * or condemned foes in its fallback search.
     */
    private static final double KEY_REACH = 6.0;

    /** Sideways spread of the soul volley's five motes. */
    private static final double[] SPREAD = {-1.0, 1.0, 0.0, -1.0, 1.0};

    /**
     * Pending delayed closures with the server tick they fall due; the list is unordered, so due
     * tasks of one tick run in insertion order. Only later adds here, and tickAll removes each due
     * task before running any of them.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Lantern motes in flight; tickAll advances each once per server tick and keeps only those
     * whose tick returns true.
     */
    private static final List<Mote> MOTES = new ArrayList<>();
    /**
     * Per-foe sentencing state keyed weakly by entity, so a foe dropped from the world without a
     * death event does not hold its Mark in memory; entries are also removed on death, once the
     * foe is dead or removed, and when the Mark goes idle.
     */
    private static final Map<LivingEntity, Mark> MARKS = new WeakHashMap<>();
    /**
     * Per-player dagger and gloomsight timers keyed by UUID; upkeepPlayers drops an entry once its
     * player is no longer in the server player list.
     */
    private static final Map<UUID, Warden> WARDENS = new HashMap<>();
    /**
     * Full-set ward state keyed by UUID; removed on the player's death or once keeperTick has not
     * refreshed it for more than two ticks.
     */
    private static final Map<UUID, Keeper> KEEPERS = new HashMap<>();
    /**
     * Guards hook so the global Fabric events are registered once however many arsenal instances
     * are built.
     */
    private static boolean hooked;

    /**
     * Each construction calls hook, which does nothing after the first; since all state is static,
     * several instances share one engine.
     */
    public HollowWardenArsenal() {
        super("hollow_warden", "hollow_shroud", Vfx.Palette.SHADOW);
        hook();
    }

    /**
     * Each weapon binds its click, alternate and charged cast to the static handlers below, plus
     * an on-hit passive. The charged handlers clamp u.charge() to 1..3, 1..2 and 1..3, matching
     * the first Charge.of argument of the scythe, dagger and lantern.
     */
    @Override
    protected void weapons() {
        // Scythe
        weapon("soulreaper_scythe", 10.0F, -2.9F)
                .primary(Active.of(120, HollowWardenArsenal::reap).empowered(40, 1.4F))
                .alternate(Active.of(240, HollowWardenArsenal::gallowsHook).empowered(50, 1.4F))
                .charge(Charge.of(3, 14).onLevel(HollowWardenArsenal::verdictLevel)
                        .cast(Active.of(400, HollowWardenArsenal::headsmansVerdict).empowered(60, 1.3F)))
                .passive(HollowWardenArsenal::soulDrink)
                .resonancePerHit(12.0F);
        // Dagger
        weapon("shadowstep_dagger", 6.0F, -1.6F)
                .primary(Active.of(100, HollowWardenArsenal::shadowstep).empowered(30, 1.3F))
                .alternate(Active.of(180, HollowWardenArsenal::turnTheKey).empowered(40, 1.4F))
                .charge(Charge.of(2, 10).onLevel(HollowWardenArsenal::passageLevel)
                        .cast(Active.of(280, HollowWardenArsenal::phantomPassage).empowered(50, 1.3F)))
                .passive(HollowWardenArsenal::backstab)
                .resonancePerHit(8.0F);
        // Lantern
        weapon("lantern_of_souls", 4.0F, -2.4F)
                .primary(Active.of(80, HollowWardenArsenal::soulVolley).empowered(30, 1.3F))
                .alternate(Active.of(280, HollowWardenArsenal::penance).empowered(50, 1.4F))
                .charge(Charge.of(3, 12).onLevel(HollowWardenArsenal::pyreLevel)
                        .cast(Active.of(440, HollowWardenArsenal::soulPyre).empowered(60, 1.3F)))
                .passive(HollowWardenArsenal::soulBrand)
                .resonancePerHit(6.0F);
    }

    /**
     * upkeepPlayers treats gloomsight and keeperTick as ended once more than two ticks pass
     * without a call, so these set hooks have to keep firing each tick while the pieces are worn.
     */
    @Override
    protected void armor(ArmorKit set) {
        set.twoPiece(HollowWardenArsenal::gloomsight);
        set.fourPiece(HollowWardenArsenal::keeperTick);
        set.onHurt(HollowWardenArsenal::shroudHurt);
        set.active(560, HollowWardenArsenal::lifeSentence);
    }

    /**
     * Synchronized together with the flag so concurrent construction cannot register twice.
     * END_SERVER_TICK drives tickAll; SERVER_STOPPED wipes the collections so tasks, marks and
     * wards do not carry into the next server; ALLOW_DAMAGE gives the phantom passage its
     * immunity; AFTER_DEATH frees condemned souls and drops a dead player's wards.
     */
    private static synchronized void hook() {
        if (!hooked) {
            hooked = true;
            ServerTickEvents.END_SERVER_TICK.register(HollowWardenArsenal::tickAll);
            ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearAll());
            ServerLivingEntityEvents.ALLOW_DAMAGE.register(HollowWardenArsenal::allowDamage);
            ServerLivingEntityEvents.AFTER_DEATH.register(HollowWardenArsenal::died);
        }
    }

    /**
     * Server tick count rather than level game time, so timestamps taken in different dimensions
     * stay comparable.
     */
    private static long now(ServerLevel level) {
        return level.getServer().getTickCount();
    }

    /**
     * Yields 0 when the entity is not in a server level, where no server tick exists.
     */
    private static long now(Entity e) {
        return e.level() instanceof ServerLevel level ? now(level) : 0;
    }

    /** Queue a closure to run after a delay of at least one tick. */
    static void later(ServerLevel level, int delay, Runnable run) {
        // Clamps the delay to at least one tick: called at tick 100 with delay 0, the task falls
        // due at 101. Because tickAll runs only tasks it collected before running any, a task
        // queued from inside another task waits for a later tick.
        TASKS.add(new Task(now(level) + Math.max(1, delay), run));
    }

    /** Run immediately when the delay is zero, otherwise queue it. */
    static void soon(ServerLevel level, int delay, Runnable run) {
        // Lets staggered loops fire their first element inside the current call: soulVolley's
        // first mote and soulPyre's first telegraph go at once, later ones through the queue.
        if (delay <= 0) {
            run.run();
        } else {
            later(level, delay, run);
        }
    }

    /** A paced run: {@code step} receives 0..count-1, one per {@code period} ticks after {@code delay}. */
    static void every(ServerLevel level, int delay, int period, int count, IntConsumer step) {
        // Queues all count closures up front, each capturing its own index. With delay 10, period
        // 10 and count 6 the steps run at +10, +20 ... +60 ticks. Queued steps are not withdrawn
        // if the caster dies, so the shown steps check that themselves.
        for (int i = 0; i < count; i++) {
            int k = i;
            later(level, delay + i * period, () -> step.accept(k));
        }
    }

    /** A self-rescheduling task: {@code step} receives its tick count and ends with {@code false}. */
    static void track(ServerLevel level, int delay, IntPredicate step) {
        // The counter and the self reference sit in one-element arrays because a lambda cannot
        // reassign captured locals or name itself. The first run receives 0, and each true result
        // requeues the same closure for the next tick with the counter advanced by one.
        int[] t = {0};
        Runnable[] self = new Runnable[1];
        self[0] = () -> {
            if (step.test(t[0]++)) {
                later(level, 1, self[0]);
            }
        };
        later(level, delay, self[0]);
    }

    /**
     * Called on server stop; drops every pending task and all foe and player state at once.
     */
    private static void clearAll() {
        TASKS.clear();
        MOTES.clear();
        MARKS.clear();
        WARDENS.clear();
        KEEPERS.clear();
    }

    /**
     * Delayed tasks run first, then motes, then mark and player upkeep, so a condemnation or ward
     * granted by a task this tick is already seen by the upkeep in the same tick.
     */
    private static void tickAll(MinecraftServer server) {
        long now = server.getTickCount();
        if (!TASKS.isEmpty()) {
            List<Task> due = new ArrayList<>();
            // Due tasks are pulled out through the iterator before any runs, so tasks that queue
            // new tasks add to TASKS without disturbing this loop. A task's exception is logged
            // and the remaining tasks still run.
            var it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.due() <= now) {
                    due.add(t);
                    it.remove();
                }
            }
            for (Task t : due) {
                try {
                    t.run().run();
                } catch (RuntimeException e) {
                    MysticalTerrain.LOGGER.error("Hollow Warden gear effect failed", e);
                }
            }
        }
        if (!MOTES.isEmpty()) {
            // The list is copied and cleared, and only motes whose tick returns true are added
            // back, so a mote that throws is logged and dropped while the others continue.
            List<Mote> flying = new ArrayList<>(MOTES);
            MOTES.clear();
            for (Mote m : flying) {
                try {
                    if (m.tick()) {
                        MOTES.add(m);
                    }
                } catch (RuntimeException e) {
                    MysticalTerrain.LOGGER.error("Hollow Warden soul mote failed", e);
                }
            }
        }
        upkeepMarks(now);
        upkeepPlayers(server, now);
    }

    /**
     * Work is gathered into three lists during the iteration and applied afterwards, because the
     * chain and burn effects can damage and kill foes, and a death removes the foe from MARKS
     * through died, which would break the live iterator.
     */
    private static void upkeepMarks(long now) {
        if (MARKS.isEmpty()) {
            return;
        }
        List<LivingEntity> ended = new ArrayList<>();
        List<LivingEntity> refresh = new ArrayList<>();
        List<LivingEntity> burning = new ArrayList<>();
        var it = MARKS.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            LivingEntity t = en.getKey();
            Mark m = en.getValue();
            // A null key means the weak entry's entity was already collected.
            if (t == null || !t.isAlive() || t.isRemoved()) {
                it.remove();
                continue;
            }
            // Marks lapse as a block once expires passes; condemnation and parole are tracked by
            // their own fields.
            if (m.stacks > 0 && now >= m.expires) {
                m.stacks = 0;
            }
            if (m.condemnedUntil > 0) {
                if (now >= m.condemnedUntil) {
                    ended.add(t);
                } else if (now > m.condemnedAt && (now - m.condemnedAt) % 10 == 0) {
                    refresh.add(t);
                }
            }
            // The brand ticks while its window is open, burnUntil inclusive, once burnNext is
            // reached; the burn loop below then pushes burnNext on by 20 ticks.
            if (m.burnUntil >= now && now >= m.burnNext) {
                burning.add(t);
            }
            // An idle Mark carries no timer that any check still reads, so dropping it loses
            // nothing; the next mark call recreates it fresh.
            if (m.idle(now)) {
                it.remove();
            }
        }
        for (LivingEntity t : ended) {
            // Re-fetched because earlier work in this pass may already have removed the entry.
            Mark m = MARKS.get(t);
            if (m == null || !(t.level() instanceof ServerLevel l)) {
                continue;
            }
            m.condemnedUntil = 0;
            m.paroledUntil = now + (heavy(t) ? 160 : 60);
            // the sentence runs out: a parole follows before marks can stack again
            Vfx.shards(l, center(t), SOUL.core(), 5, 0.25);
            Vfx.smoke(l, center(t), SOUL.smoke(), 3, 0.3, 0.8);
        }
        if (!refresh.isEmpty()) {
            // nearest casters claim their chain refreshes first under the per-caster cap
            refresh.sort(java.util.Comparator.comparingDouble(t -> {
                Mark mm = MARKS.get(t);
                Player caster = mm == null ? null : mm.by;
                return caster != null && caster.level() == t.level()
                        ? caster.distanceToSqr(t) : 1.0E9;
            }));
            // Counts refreshes per caster; marks with no caster share one count under the null
            // key.
            Map<Player, Integer> per = new HashMap<>();
            for (LivingEntity t : refresh) {
                Mark m = MARKS.get(t);
                // at most eight chain refreshes per caster each pulse
                if (m == null || !(t.level() instanceof ServerLevel l)
                        || per.merge(m.by, 1, Integer::sum) > 8) {
                    continue;
                }
                lockChains(l, t, m);
            }
        }
        for (LivingEntity t : burning) {
            Mark m = MARKS.get(t);
            if (m == null || !(t.level() instanceof ServerLevel l) || !t.isAlive()) {
                continue;
            }
            // burnNext advances even when the brander is gone, so the brand pauses for a second
            // instead of being collected again every tick.
            m.burnNext = now + 20;
            Player by = m.burnBy;
            // The brand deals amp(t) through soft: one damage a second, or 1.25 on a condemned
            // foe, and only while the brander is alive in the same level.
            if (by != null && alive(by, l)) {
                soft(l, by, t, amp(t));
                Vfx.embers(l, center(t), SOUL.glow(), 3, 0.3);
            }
        }
    }

    /**
     * Players missing from the server player list lose their Warden entry.
     */
    private static void upkeepPlayers(MinecraftServer server, long now) {
        var it = WARDENS.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Warden w = en.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            if (p == null) {
                it.remove();
                continue;
            }
            // the temporary shroud falls away with its window - the passive leaves them alone
            if (w.invisUntil != 0 && now >= w.invisUntil) {
                w.invisUntil = 0;
                // A wearer whose sneaking gloomsight still holds keeps the invisibility; only a
                // shroud with no gloom behind it is removed.
                if (!w.gloomed) {
                    dropShroud(p);
                }
            }
            // gloomsight ends when the set is no longer worn
            if (w.gloomed && now - w.gloomSeen > 2) {
                w.gloomed = false;
                w.sneaking = false;
                if (w.invisUntil <= now) {
                    dropShroud(p);
                }
            }
        }
        var kit = KEEPERS.entrySet().iterator();
        while (kit.hasNext()) {
            var en = kit.next();
            if (now - en.getValue().seen > 2) { // the set is no longer worn: wards fall with it
                ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
                if (p != null) {
                    // Passing zero removes the ward modifier from maximum absorption.
                    wardCap(p, 0);
                }
                kit.remove();
            }
        }
    }

    /**
     * Returning false cancels the damage outright. Only players inside a running passage window
     * are affected; the empty check skips the lookup when no player has Warden state.
     */
    private static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        if (entity instanceof Player p && !WARDENS.isEmpty()
                && p.level() instanceof ServerLevel l) {
            Warden w = WARDENS.get(p.getUUID());
            // during the phantom passage only invulnerability-bypassing damage gets through
            if (w != null && w.passageUntil > now(l)
                    && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A dying player only loses the Keeper entry; the Warden entry stays until the player leaves
     * the server.
     */
    private static void died(LivingEntity e, DamageSource source) {
        if (!(e.level() instanceof ServerLevel l)) {
            return;
        }
        if (e instanceof Player p) {
            KEEPERS.remove(p.getUUID());
            return;
        }
        // The Mark is removed for every dying non-player, and a soul is freed only if the foe was
        // still condemned at death and its caster is alive in the same level within 32 blocks.
        Mark m = MARKS.remove(e);
        if (m == null || m.condemnedUntil <= now(l)) {
            return;
        }
        // a condemned foe that dies frees its soul to whoever condemned it
        Player by = m.by;
        Vec3 c = center(e);
        if (by != null && alive(by, l) && by.position().distanceTo(c) <= 32) {
            Vfx.shards(l, c, SOUL.core(), 8, 0.35);
            Vfx.glint(l, top(e), SOUL.core(), 1.1);
            freeSoul(l, by, c);
        }
    }

    // --- hollow sentencing (the engine) --------------------------------------------------------

    private static Mark mark(LivingEntity t) {
        // Creates the entry on first touch; passives call this even when no mark gets added,
        // leaving entries that upkeepMarks later prunes as idle.
        return MARKS.computeIfAbsent(t, k -> new Mark());
    }

    /**
     * Strictly greater: on the tick condemnedUntil is reached the foe already counts as free,
     * matching upkeepMarks.
     */
    private static boolean condemned(LivingEntity t) {
        Mark m = MARKS.get(t);
        return m != null && m.condemnedUntil > now(t);
    }

    /** Condemned prey takes 25% more from this gear. */
    private static float amp(LivingEntity t) {
        // Applied to base damage by hit, hex and the soft variants, so this gear's damage grows by
        // a quarter while the foe stays condemned.
        return condemned(t) ? 1.25F : 1.0F;
    }

    /** Add sentence marks; at the fifth, the soul is condemned. Returns the new mark count. */
    static int sentence(ServerLevel level, @Nullable Player by, LivingEntity t, int n) {
        // Refuses non-foes, the caster itself, non-positive counts, and foes already condemned or
        // on parole, returning 0 in each case. Otherwise stacks add up to the cap: with 3 marks,
        // adding 2 reaches 5 and condemns, returning 5; with 1 mark, adding 1 gives 2 and draws a
        // ring of radius 0.69 plus half the foe's width.
        if (n <= 0 || !foe(t) || t == by) {
            return 0;
        }
        long now = now(level);
        Mark m = mark(t);
        if (m.condemnedUntil > now || m.paroledUntil > now) {
            return 0;
        }
        m.stacks = Math.min(SENTENCE_MAX, m.stacks + n);
        m.expires = now + SENTENCE_TICKS;
        // A null caster keeps the previous one, so later chain refreshes and a freed soul still
        // credit whoever marked last.
        if (by != null) {
            m.by = by;
        }
        if (m.stacks >= SENTENCE_MAX) {
            condemn(level, by, t);
            return SENTENCE_MAX;
        }
        Vfx.ring(level, under(level, t), SHADOW.glow(), 0.45 + 0.12 * m.stacks + t.getBbWidth() * 0.5,
                10);
        if (m.stacks >= 3) {
            Vfx.sparks(level, center(t), SOUL.glow(), m.stacks, 0.2, 0.3);
        }
        return m.stacks;
    }

    /** Condemn the target: slowed, ringed and chained for a few seconds. */
    static void condemn(ServerLevel level, @Nullable Player by, LivingEntity t) {
        // Also called directly by lifeSentence, bypassing stacks and any parole, which is cleared
        // here. Heavy foes get 60 ticks of Slowness I, others 100 ticks of Slowness II. turn
        // restarts at zero so the chains begin from the same angle.
        if (!foe(t)) {
            return;
        }
        long now = now(level);
        Mark m = mark(t);
        boolean heavy = heavy(t);
        int d = heavy ? 60 : 100;
        m.stacks = 0;
        m.condemnedAt = now;
        m.condemnedUntil = now + d;
        m.paroledUntil = 0;
        m.turn = 0;
        if (by != null) {
            m.by = by;
        }
        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, d, heavy ? 0 : 1), by);
        Vec3 g = under(level, t);
        Vec3 c = center(t);
        // Stored for lockChains, which compares later ground positions against it to decide
        // whether to draw a fresh ring.
        m.circle = g;
        Vfx.runeCircle(level, g, 1.0 + 0.3 * t.getBbWidth(), SHADOW, d, 0.04F, Vfx.Rune.GLYPH);
        Vfx.emit(level, VfxOptions.of(VfxParticles.Kind.RUNE, SOUL.core(), 1.5,
                        8).variant(Vfx.Rune.GLYPH.ordinal()).face().curve(4).build(),
                top(t), Vec3.ZERO);
        Vfx.shards(level, c, SHADOW.core(), 8, 0.3);
        Vfx.flare(level, c, SOUL.glow(), 1.4 + t.getBbWidth(), 6);
        lockChains(level, t, m);
        soundAt(level, c, 1.0F, 0.9F + level.getRandom().nextFloat() * 0.1F,
                "weapon.lantern_of_souls.condemn", "weapon.lantern_of_souls.proc");
    }

    /** Three chains bind the target to the ground; a fresh ring is drawn once it drifts off its circle. */
    private static void lockChains(ServerLevel level, LivingEntity t, Mark m) {
        // Three beams run from the foe's centre to ground points 120 degrees apart at radius 1.6
        // plus half the width; for a 0.6 wide foe that is 1.9. Each call advances turn, so the
        // first draw uses 0, 120 and 240 degrees and the next 40, 160 and 280.
        Vec3 c = center(t);
        Vec3 g = under(level, t);
        double r = 1.6 + t.getBbWidth() * 0.5;
        double base = m.turn++ * 40.0; // each refresh rotates the chains
        for (int j = 0; j < 3; j++) {
            double a = Math.toRadians(base + j * 120);
            Vec3 foot = g.add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
            Vfx.beam(level, c, ground(level, foot), SOUL, 0.12, 12);
        }
        Vfx.emit(level, VfxOptions.of(VfxParticles.Kind.RUNE, SOUL.glow(), 0.9,
                        12).variant(Vfx.Rune.GLYPH.ordinal()).face().curve(3).build(),
                top(t), Vec3.ZERO);
        // m.circle is not updated here, so a foe that stays away from its first circle gets a
        // fresh ring on each refresh.
        if (flatDist(g, m.circle) > 1.2) { // drifted off the condemn circle: draw a new ring
            Vfx.ring(level, g, SHADOW.glow(), 0.8 + 0.3 * t.getBbWidth(), 12);
        }
    }

    /** Reaping a condemned soul ends the sentence with a heavy hit and frees the soul. */
    static boolean reapSoul(ServerLevel level, Player p, LivingEntity t, GearUse u) {
        // Returns false and does nothing unless the foe is alive and still condemned. The sentence
        // is cleared before the damage, so amp is 1.0 for the reap itself. The bonus is a fifth of
        // missing health, capped at 24, or 8 for heavy foes: a foe at 10 of 40 health takes 12 + 6
        // = 18.
        long now = now(level);
        Mark m = MARKS.get(t);
        if (m == null || m.condemnedUntil <= now || !t.isAlive()) {
            return false;
        }
        boolean heavy = heavy(t);
        m.condemnedUntil = 0;
        m.paroledUntil = now + (heavy ? 160 : 60); // parole: no new marks for a while
        m.stacks = 0;
        float bonus = Math.min(heavy ? 8.0F : 24.0F, 0.2F * (t.getMaxHealth() - t.getHealth()));
        Vec3 c = center(t);
        // Clears the hit cooldown so the reap lands even when the same swing already hit this foe.
        rehit(t);
        hex(u, t, 12.0F + bonus);
        Vfx.slashArc(level, c.add(0, 1.2, 0), p.getYRot(), 0.0F, 90.0F, 2.2, SOUL, 140.0F);
        Vfx.nova(level, c, SOUL, 1.6);
        Vfx.pillar(level, under(level, t), SOUL, 3.0, 0.6);
        Vfx.glint(level, top(t), SOUL.core(), 1.2);
        if (!t.isAlive()) {
            Vfx.impactFrame(level, c, 12.0, SOUL.core(), 0.45F);
        }
        soundAt(level, c, 1.2F, 0.95F + level.getRandom().nextFloat() * 0.1F,
                "weapon.soulreaper_scythe.reap", "weapon.soulreaper_scythe.proc");
        // The soul is freed even when the reap killed the foe; died then finds the sentence
        // cleared, so the soul is not freed twice.
        freeSoul(level, p, c);
        return true;
    }

    /** The freed soul flies to the player, who heals and, with the full set worn, gains a ward. */
    private static void freeSoul(ServerLevel level, Player p, Vec3 from) {
        // Heals three health; a ward is added only when keeperTick touched the player's Keeper
        // within the last two ticks, that is, while the full set is worn.
        Vfx.dashTrail(level, from, chest(p), SOUL);
        Vfx.wisps(level, chest(p), SOUL, 1, 0.8, 30);
        p.heal(3.0F);
        Keeper k = KEEPERS.get(p.getUUID());
        if (k != null && now(level) - k.seen <= 2) {
            addWard(level, p, k);
        }
    }

    // --- soulreaper scythe ---------------------------------------------------------------------

    /** Click: a wide scythe sweep that hits, marks and drags in the foes in front. */
    static boolean reap(GearUse u) {
        // The vertical swing angle is damped to 30% of the player's pitch to keep the arc near
        // level. Each target takes a 12 hit and one mark and adds resonance; light survivors are
        // dragged toward a point 1.8 blocks ahead at 35% of the offset, capped to 0.9, plus a 0.1
        // lift. A foe 5 blocks ahead is 3.2 from that point, giving 1.12, capped to 0.9.
        ServerLevel level = u.level();
        Player p = u.player();
        float yaw = p.getYRot();
        float pitch = p.getXRot() * 0.3F;
        Vec3 look = GearKit.flatLook(p);
        Vec3 origin = GearKit.eye(p).add(0, -0.35, 0);
        int n = 0;
        for (LivingEntity e : reapTargets(u, p, look)) {
            hit(u, e, 12.0F);
            sentence(level, p, e, 1);
            u.resonate(2.0F);
            if (e.isAlive() && !heavy(e)) {
                Vec3 v = cap(p.position().add(look.scale(1.8)).subtract(e.position()).scale(0.35),
                        0.9);
                e.setDeltaMovement(v.x, v.y + 0.1, v.z);
                e.syncVelocity = true;
            }
            Vec3 c = center(e);
            Vfx.impact(level, c, SHADOW, 0.5);
            Vfx.beam(level, c, chest(p), SOUL, 0.12);
            n++;
        }
        if (n > 0) {
            p.heal(Math.min(4, n)); // one health per foe hit, up to four
            Vfx.wisps(level, chest(p), SOUL, Math.min(n, 4), 0.9, 30);
        }
        Vfx.slashArc(level, origin, yaw, pitch, -15.0F, 5.5, SHADOW, 220.0F);
        // The follow-up arc reuses the origin and angles captured at cast, so it replays where the
        // swing began even if the player has turned.
        later(level, 2, () -> {
            if (alive(p, level)) {
                Vfx.slashArc(level, origin, yaw, pitch, -10.0F, 5.0, SOUL, 200.0F);
            }
        });
        Vfx.streaks(level, chest(p), look, SOUL, 6);
        GearKit.kick(level, p, 0.2);
        if (u.empowered()) { // empowered: a return cut follows
            GearKit.empowerFlourish(level, p, SHADOW);
            // The return cut reads the player's position and facing afresh when it fires six ticks
            // later.
            later(level, 6, () -> returnCut(u));
        }
        return true;
    }

    /**
     * Each target is reaped first when condemned; the cooldown is then cleared again so the 12 hit
     * also lands on a survivor. For a reaped survivor the sentence adds nothing, since the reap
     * leaves it on parole.
     */
    private static void returnCut(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        if (!alive(p, level)) {
            return;
        }
        Vfx.slashArc(level, GearKit.eye(p).add(0, -0.35, 0), p.getYRot(), p.getXRot() * 0.3F, 15.0F,
                5.5, SHADOW, -220.0F);
        Vfx.nova(level, chest(p), SOUL, 3.0);
        for (LivingEntity e : reapTargets(u, p, GearKit.flatLook(p))) {
            reapSoul(level, p, e, u);
            if (e.isAlive()) {
                rehit(e);
                hit(u, e, 12.0F);
                sentence(level, p, e, 1);
                Vfx.impact(level, center(e), SOUL, 0.5);
            }
        }
        soundAt(level, chest(p), 1.0F, 1.15F, "weapon.soulreaper_scythe.use");
        GearKit.kick(level, p, 0.2);
    }

    /**
     * Gathers within 8 blocks, then keeps foes whose flat distance is within 5.5 plus half their
     * width, whose feet sit from 1.5 below to 3 above the player's, and that lie within 110
     * degrees either side of the flat look, a 220 degree arc. Foes within 0.8 flat blocks skip the
     * angle test, so one standing against or inside the player is hit whatever its bearing.
     */
    private static List<LivingEntity> reapTargets(GearUse u, Player p, Vec3 look) {
        List<LivingEntity> out = new ArrayList<>();
        // cos of 110 degrees is about -0.34; a normalised dot product below it falls outside the
        // arc.
        double cos = Math.cos(Math.toRadians(110));
        for (LivingEntity e : u.enemies(p.position(), 8.0)) {
            Vec3 to = e.position().subtract(p.position());
            double d = Math.sqrt(to.x * to.x + to.z * to.z);
            if (d > 5.5 + e.getBbWidth() / 2.0F) {
                continue;
            }
            if (e.getY() < p.getY() - 1.5 || e.getY() > p.getY() + 3.0) {
                continue;
            }
            if (d > 0.8 && (to.x * look.x + to.z * look.z) / d < cos) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    /** Alt: the gallows hook - hook the looked-at foe, haul it in, then slam it. */
    static boolean gallowsHook(GearUse u) {
        // Fails without a looked-at foe within 16 blocks. Empowered, the bitten list adds up to
        // two more hostiles within 6 blocks of the hooked foe, nearest first. Damage and hauling
        // wait two ticks, after which each bitten foe still alive takes a 6 magic hit and two
        // marks.
        ServerLevel level = u.level();
        Player p = u.player();
        LivingEntity e = GearKit.lookTarget(level, p, 16.0);
        if (e == null) {
            return false;
        }
        List<LivingEntity> bitten = new ArrayList<>();
        bitten.add(e);
        if (u.empowered()) { // empowered: the chain also bites up to two nearby foes
            GearKit.empowerFlourish(level, p, SHADOW);
            for (LivingEntity other : hostiles(u, p, center(e), 6.0)) {
                if (bitten.size() >= 3) {
                    break;
                }
                if (other != e) {
                    bitten.add(other);
                }
            }
            // one forked bolt from the tip through the hooked foes in order
            List<Vec3> pts = new ArrayList<>();
            pts.add(GearKit.tip(p));
            for (LivingEntity x : bitten) {
                pts.add(center(x));
            }
            Vfx.chainLightning(level, pts, SOUL);
        }
        Vfx.beam(level, GearKit.tip(p), center(e), SOUL, 0.3, 4);
        Vfx.sparks(level, GearKit.tip(p), SOUL.glow(), 6, 0.3, 0.3);
        later(level, 2, () -> {
            if (!alive(p, level)) {
                return;
            }
            for (LivingEntity biter : bitten) {
                if (biter.isAlive()) {
                    hex(u, biter, 6.0F);
                    sentence(level, p, biter, 2);
                    Vfx.impact(level, center(biter), SOUL, 0.7);
                    Vfx.glint(level, center(biter), SOUL.core(), 1.0);
                }
            }
            // The haul centres on the first bitten foe still alive, which is the hooked one unless
            // it died.
            LivingEntity main = bitten.stream().filter(LivingEntity::isAlive).findFirst().orElse(null);
            if (main == null) {
                return;
            }
            haul(level, p, u, main, bitten);
        });
        return true;
    }

    /** Hauls the hooked foes in; a heavy or unmoving foe pulls the warden to it instead, up to ten times. */
    private static void haul(ServerLevel level, Player p, GearUse u, LivingEntity main,
            List<LivingEntity> bitten) {
        // Two modes share one step: pulling light foes toward a point 1.6 blocks ahead of the
        // player, or the warden gliding to a heavy main foe. self starts true for a heavy foe and
        // switches on at step 3 if the main foe has moved less than a block. The arrays carry
        // state between ticks, since the lambda cannot reassign locals.
        Vec3 start = main.position();
        boolean[] self = {heavy(main)};
        // -1 marks the glide distance as not yet measured; the first glide step sets it to the gap
        // minus 2.
        double[] left = {-1.0};
        int[] pulled = {0};
        Vec3[] prev = {p.position()}; // for the glide's trail
        IntPredicate step = t -> {
            if (!alive(p, level) || !main.isAlive()) {
                return false;
            }
            // Recomputed every step, so pulled foes follow the player's current position and
            // facing.
            Vec3 dest = p.position().add(GearKit.flatLook(p).scale(1.6));
            for (LivingEntity x : bitten) {
                if (x.isAlive() && !heavy(x) && !(self[0] && x == main)) { // heavies keep ground
                    Vec3 v = cap(dest.subtract(x.position()).scale(0.25), 1.6);
                    x.setDeltaMovement(v.x, v.y + (t == 0 ? 0.25 : 0.0), v.z);
                    x.syncVelocity = true;
                    Vfx.beam(level, GearKit.tip(p), center(x), SOUL, 0.25);
                }
            }
            if (self[0]) { // the warden glides to the foe
                Vec3 d = main.position().subtract(p.position());
                double gap = Math.max(0.0, d.length() - main.getBbWidth() / 2.0F);
                // Strides are at most 1.6 blocks and the stride count stops at 10. With a 9 block
                // gap, left starts at 7 and is spent as 1.6, 1.6, 1.6, 1.6 and 0.6; the next step
                // finds it used up and ends the glide.
                if (left[0] < 0) {
                    left[0] = Math.max(0.0, gap - 2.0);
                }
                if (gap < 2.5 || left[0] <= 0.05 || pulled[0] >= 10) {
                    p.setDeltaMovement(p.getDeltaMovement().scale(0.15)); // settle into the hit
                    p.syncVelocity = true;
                    cushion(level, p);
                    // The slam is skipped only when the stride cap ended the glide with the foe
                    // still 6 or more blocks away.
                    if (pulled[0] < 10 || gap < 6.0) {
                        // the glide ended before its cap, or the foe is within reach: slam
                        gallowsSlam(level, p, u, main);
                    }
                    return false;
                }
                double s = Math.min(1.6, left[0]);
                left[0] -= s;
                Vec3 v = d.normalize().scale(s);
                // a small hop on the first stride only
                p.setDeltaMovement(v.x, v.y + (pulled[0] == 0 ? 0.25 : 0.0), v.z);
                p.syncVelocity = true;
                p.resetFallDistance();
                // trail along the stretch just covered
                Vfx.dashTrail(level, prev[0].add(0, 1.0, 0), p.position().add(0, 1.0, 0), SOUL);
                Vfx.beam(level, GearKit.tip(p), center(main), SOUL, 0.25);
                prev[0] = p.position();
                pulled[0]++;
                return true;
            }
            // Pull mode slams once the main foe is within 2.2 flat blocks, or at step 6 whatever
            // the distance.
            if (flatDist(main.position(), p.position()) < 2.2 || t >= 6) {
                gallowsSlam(level, p, u, main);
                return false;
            }
            if (t == 3 && main.position().distanceTo(start) < 1.0) {
                self[0] = true;
            }
            return true;
        };
        // the first step runs now, the rest once per tick
        if (step.test(0)) {
            track(level, 1, t -> step.test(t + 1));
        }
    }

    /** The hook lands: the scythe slams the hauled foe (and, empowered, those around it) down. */
    private static void gallowsSlam(ServerLevel level, Player p, GearUse u, LivingEntity main) {
        // Slams centre on the ground under the main foe. Each victim has its cooldown cleared
        // before a 12 hit; heavy survivors get 30 ticks of Slowness I, light survivors are driven
        // down at 1.2 with horizontal motion cut to a fifth and get 40 ticks of Slowness II.
        Vec3 g = under(level, main);
        List<LivingEntity> victims = new ArrayList<>();
        victims.add(main);
        if (u.empowered()) { // empowered: everyone within three blocks is slammed too
            for (LivingEntity x : inCircle(u, g, 3.0)) {
                if (x != main) {
                    victims.add(x);
                }
            }
        }
        for (LivingEntity x : victims) {
            if (!x.isAlive()) {
                continue;
            }
            rehit(x);
            hit(u, x, 12.0F);
            if (!x.isAlive()) {
                continue;
            }
            if (heavy(x)) {
                slow(x, p, 0, 30);
            } else {
                // drive light foes down into the ground
                Vec3 v = x.getDeltaMovement();
                x.setDeltaMovement(v.x * 0.2, -1.2, v.z * 0.2);
                x.syncVelocity = true;
                slow(x, p, 1, 40);
            }
        }
        Vfx.slashArc(level, GearKit.eye(p).add(0, -0.3, 0), p.getYRot(), 20.0F, 90.0F, 3.5,
                SHADOW, 160.0F);
        if (u.empowered()) {
            Vfx.heavyImpact(level, g, SHADOW, 1.2);
            Vfx.runeCircle(level, g, 2.5, SOUL, 30, 0.08F, Vfx.Rune.GLYPH);
            Vfx.shockwave(level, g, SHADOW, 3.0);
        } else {
            Vfx.heavyImpact(level, g, SHADOW, 0.8);
            Vfx.groundCrack(level, g, 2.2, SHADOW);
        }
        soundAt(level, g, 1.3F, 0.9F, "weapon.soulreaper_scythe.slam",
                "weapon.soulreaper_scythe.alt");
        GearKit.kick(level, p, 0.3);
    }

    /** Charge feedback: telegraphs the verdict's line, growing with each level. */
    static void verdictLevel(ServerLevel level, Player p, WeaponKit kit, int c, boolean max) {
        // The line length 6 + 2c matches the length headsmansVerdict strikes at that level, and it
        // starts one block ahead of the feet as the cast does.
        Vec3 feet = p.position();
        Vec3 look = GearKit.flatLook(p);
        Vec3 g = ground(level, feet);
        Vfx.telegraphLine(level, ground(level, feet.add(look)), look, 6 + 2 * c, 2.4, 8, SHADOW);
        Vfx.gather(level, GearKit.tip(p), SOUL, 1.4, 6);
        Vfx.flare(level, GearKit.tip(p), SOUL.glow(), 0.8 + 0.3 * c, 6);
        Vfx.ring(level, g, SHADOW.glow(), 1.0 + 0.4 * c, 10);
        if (max) {
            Vfx.chargeUp(level, GearKit.tip(p), SOUL, 10);
            Vfx.runeCircle(level, g, 2.2, SHADOW, 40, 0.05F, Vfx.Rune.ASTRAL);
            Vfx.shake(level, feet, 6.0, 0.15, 6);
        }
    }

    /** Charged cast: blades fall along the facing line (three fanned lines when empowered);
     *  at level three they fall a second time. */
    static boolean headsmansVerdict(GearUse u) {
        // Charge is clamped to 1..3 and the strike length is 6 + 2 per level: 8, 10 or 12 blocks.
        // Empowered, two more lines fan out 20 degrees either side. At level 3 a second fall
        // follows 10 ticks later along the starts and directions captured at cast, not the
        // player's new position.
        ServerLevel level = u.level();
        Player p = u.player();
        int lv = Mth.clamp(u.charge(), 1, 3);
        float yaw = p.getYRot();
        Vec3 feet = p.position();
        double len = 6 + 2 * lv;
        float[] offsets = u.empowered() ? new float[] {0, 20, -20} : new float[] {0};
        List<Vec3> starts = new ArrayList<>();
        List<Vec3> dirs = new ArrayList<>();
        for (float o : offsets) {
            Vec3 d = Vec3.directionFromRotation(0.0F, yaw + o);
            starts.add(ground(level, feet.add(d)));
            dirs.add(d);
        }
        Vfx.slashArc(level, GearKit.eye(p).add(0, -0.2, 0), yaw, 0.0F, 90.0F, 4.0, SHADOW, 170.0F);
        if (u.empowered()) {
            GearKit.empowerFlourish(level, p, SHADOW);
        }
        bladeFall(level, p, u, starts, dirs, yaw, offsets, len, lv, false);
        if (lv >= 3) {
            later(level, 10, () -> {
                if (alive(p, level)) {
                    bladeFall(level, p, u, starts, dirs, yaw, offsets, len, lv, true);
                }
            });
        }
        return true;
    }

    /**
     * Telegraphs and arcs are drawn at once; damage lands 4 ticks later. The repeat fall uses
     * violet, visuals scaled to 70%, a flat 16 damage with the cooldown cleared, and adds no
     * marks; the first fall deals 14 + 6 per level (20, 26 or 32) and adds two marks.
     */
    private static void bladeFall(ServerLevel level, Player p, GearUse u, List<Vec3> starts,
            List<Vec3> dirs, float yaw, float[] offsets, double len, int lv, boolean again) {
        Vfx.Palette pal = again ? VIOLET : SOUL;
        double s = again ? 0.7 : 1.0;
        for (int i = 0; i < starts.size(); i++) {
            Vec3 st = starts.get(i);
            Vec3 d = dirs.get(i);
            Vfx.telegraphLine(level, st, d, len, 2.4, 4, again ? VIOLET : SHADOW);
            Vfx.slashArc(level, st.add(d.scale(len / 2)).add(0, 2.2, 0), yaw + offsets[i], 0.0F, 90.0F,
                    len / 2 + 0.5, pal, 150.0F);
        }
        later(level, 4, () -> {
            if (!alive(p, level)) {
                return;
            }
            // Shared across all lines of one fall, so a foe standing where fanned lines overlap is
            // struck once.
            Set<LivingEntity> struck = new HashSet<>();
            Vec3 first = null;
            for (int i = 0; i < starts.size(); i++) {
                Vec3 st = starts.get(i);
                Vec3 d = dirs.get(i);
                // Beams every two blocks along the line: a 12 block line gets seven, at 0, 2 ...
                // 12; the small epsilon keeps the end point despite rounding in the sums.
                for (double k = 0; k <= len + 0.01; k += 2.0) {
                    Vec3 q = ground(level, st.add(d.scale(k)));
                    Vfx.beam(level, q.add(0, 7.0 * s, 0), q, pal, 0.7 * s, 4);
                    Vfx.streaks(level, q.add(0, 3.0, 0), new Vec3(0, -1, 0), pal, 4);
                }
                // Ground cracks at 1.5, 4.5, 7.5 and so on, while still within the line.
                for (double k = 1.5; k <= len; k += 3.0) {
                    Vfx.groundCrack(level, ground(level, st.add(d.scale(k))), 1.4 * s, SHADOW);
                }
                Vec3 mid = ground(level, st.add(d.scale(len / 2)));
                // side lines land with a capped impact
                double power = (0.6 + 0.3 * lv) * s;
                // The centre line's impact is 0.6 + 0.3 per level, times the fall's scale: 1.5 at
                // level 3, 1.05 on the repeat; side lines stop at 1.2.
                Vfx.heavyImpact(level, mid, SHADOW, i == 0 ? power : Math.min(1.2, power));
                if (i == 0) {
                    first = mid;
                    if (lv >= 3 && !again) { // the level-3 center frame lands with the FIRST blade
                        Vfx.impactFrame(level, mid, 16.0, SOUL.core(), 0.6F);
                    }
                }
                for (LivingEntity e : lineFoes(u, st, d, len, 1.2)) {
                    if (!struck.add(e)) {
                        continue;
                    }
                    // A condemned foe is reaped first; a reaped survivor then has its cooldown
                    // cleared so the blade hit also lands, and because reaping leaves it on parole
                    // the following sentence adds no marks.
                    boolean reaped = reapSoul(level, p, e, u);
                    if (!e.isAlive()) {
                        continue;
                    }
                    if (reaped || again) {
                        rehit(e);
                    }
                    hit(u, e, again ? 16.0F : 14 + 6 * lv);
                    if (!again) {
                        sentence(level, p, e, 2);
                    }
                    if (!e.isAlive()) {
                        continue;
                    }
                    if (heavy(e)) {
                        slow(e, p, 0, 30);
                    } else {
                        // drive light foes down
                        Vec3 v = e.getDeltaMovement();
                        e.setDeltaMovement(v.x * 0.3, -0.6, v.z * 0.3);
                        e.syncVelocity = true;
                        slow(e, p, 2, 30);
                    }
                }
            }
            if (first != null) {
                soundAt(level, first, 1.4F, again ? 1.0F : 0.85F, "weapon.soulreaper_scythe.slam",
                        "weapon.soulreaper_scythe.release");
            }
            GearKit.kick(level, p, 0.25 + 0.08 * lv);
        });
    }

    /** Soul-drink passive: heals on every hit (more from condemned foes); every second hit adds a mark. */
    static void soulDrink(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        // Armor stands give nothing. The attacker heals 2.5 from a condemned foe and 1 otherwise,
        // player or not; only player hits against foes count toward marks.
        if (t instanceof ArmorStand) {
            return;
        }
        a.heal(condemned(t) ? 2.5F : 1.0F);
        Vfx.beam(level, center(t), a.position().add(0, 1.2, 0), SOUL, 0.12);
        GearKit.hitSpark(level, t, SHADOW);
        if (a instanceof Player p && foe(t)) {
            long now = now(level);
            Mark m = mark(t);
            // a pause of over four seconds resets the hit count
            if (now - m.drinkLast > 80) {
                m.drinkHits = 0;
            }
            // Hits at ticks 0, 30 and 50 count 1, 2 and 3, so the second adds a mark; a fourth at
            // 200 follows a gap over 80 and starts again from 1.
            m.drinkLast = now;
            if (++m.drinkHits % 2 == 0) {
                sentence(level, p, t, 1);
                GearKit.proc(level, a, SOUL);
                GearKit.procSound(level, t, "soulreaper_scythe");
            }
        }
    }

    // --- shadowstep dagger ---------------------------------------------------------------------

    /** Click: step behind the targeted foe, cut it and turn briefly invisible. */
    static boolean shadowstep(GearUse u) {
        // Fails without a target within 18 blocks or a free spot behind it. After the step, 30
        // ticks of hidden invisibility and a 60 tick shroud window let the backstab passive burst
        // once within that window whatever the foe's facing. Empowered, the step chains at 6 and
        // 12 ticks to the nearest uncut hostile within 8 blocks of the last foe cut; a failed step
        // keeps the chain anchored on the previous foe.
        ServerLevel level = u.level();
        Player p = u.player();
        LivingEntity e = markTarget(u, p, 18.0);
        if (e == null) {
            return false;
        }
        Vec3 from = p.position();
        if (!stepBehind(level, p, e)) {
            return false;
        }
        long now = now(level);
        stepOut(level, p, from);
        stepCut(level, p, u, e);
        p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 30, 0, true, false, true));
        Warden w = warden(p);
        w.invisUntil = now + 30;
        w.shroudUntil = now + 60;
        if (u.empowered()) { // empowered: the step chains to up to two more foes
            GearKit.empowerFlourish(level, p, SHADOW);
            Set<LivingEntity> cut = new HashSet<>();
            cut.add(e);
            LivingEntity[] last = {e};
            for (int k = 1; k <= 2; k++) {
                later(level, 6 * k, () -> {
                    if (!alive(p, level)) {
                        return;
                    }
                    LivingEntity next = null;
                    for (LivingEntity x : hostiles(u, p, center(last[0]), 8.0)) {
                        if (!cut.contains(x)) {
                            next = x;
                            break;
                        }
                    }
                    if (next == null) {
                        return;
                    }
                    Vec3 at = p.position();
                    if (stepBehind(level, p, next)) {
                        cut.add(next);
                        last[0] = next;
                        stepOut(level, p, at);
                        stepCut(level, p, u, next);
                    }
                });
            }
        }
        return true;
    }

    /** A foe the look ray passes through wins (nearest entry first); otherwise the hostile with the
     *  smallest angular miss, if the ray passes within 0.5 + 0.18 * distance of its body. */
    private static @Nullable LivingEntity markTarget(GearUse u, Player p, double range) {
        // The query sphere, centred halfway along the ray with radius range/2 + 3, covers the
        // whole ray. A foe whose box, grown by 0.2, the ray enters or that contains the eye wins
        // on nearest entry, needing only line of sight, not hostility. Otherwise only hostiles
        // ahead count, within a tolerance that widens with distance: at 10 blocks the ray may miss
        // the box by up to 2.3.
        Vec3 eye = GearKit.eye(p);
        Vec3 look = p.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        LivingEntity direct = null;
        double directD = Double.MAX_VALUE;
        LivingEntity near = null;
        double nearScore = Double.MAX_VALUE;
        for (LivingEntity e : u.enemies(eye.add(look.scale(range / 2)), range / 2 + 3)) {
            net.minecraft.world.phys.AABB box = e.getBoundingBox().inflate(0.2);
            java.util.Optional<Vec3> through =
                    box.contains(eye) ? java.util.Optional.of(eye) : box.clip(eye, end);
            if (through.isPresent()) { // the looked-at body wins outright: nearest entry point
                double d = through.get().distanceToSqr(eye);
                if (d < directD && p.hasLineOfSight(e)) {
                    direct = e;
                    directD = d;
                }
                continue;
            }
            double along = center(e).subtract(eye).dot(look); // forward distance to the body center
            if (!hostile(e, p) || along < 0.5 || along > range) {
                continue;
            }
            double miss = Math.sqrt(box.distanceToSqr(eye.add(look.scale(along))));
            double score = miss / along; // angular miss: fair at any range
            if (miss <= 0.5 + 0.18 * along && score < nearScore && p.hasLineOfSight(e)) {
                near = e;
                nearScore = score;
            }
        }
        return direct != null ? direct : near;
    }

    /** Find a free spot behind the target with a clear line to it and teleport there, facing it. */
    private static boolean stepBehind(ServerLevel level, Player p, LivingEntity e) {
        // The stand-off is at least 1.2 blocks, or half the width plus 0.8 for wide foes.
        // Directions are tried in order: the foe's back, the side away from the player, then turns
        // of about 46, 57 and 90 degrees (yRot takes radians), each at heights 0, 0.5 and 1. The
        // first spot free of collision with a clear line from the foe's centre to one block above
        // it is used.
        Vec3 base = e.position();
        Vec3 c = center(e);
        double back = Math.max(1.2, e.getBbWidth() / 2 + 0.8);
        Vec3 behind = Vec3.directionFromRotation(0.0F, e.getYRot()).scale(-1);
        // flat normalises this player-to-foe vector; when the player stands on the foe's column it
        // is zero and the foe's back is used instead.
        Vec3 far = flat(base.subtract(p.position())); // the side of the target away from the player
        if (far.lengthSqr() < 1.0E-6) {
            far = behind;
        }
        Vec3[] dirs = {behind, far, behind.yRot(0.8F), behind.yRot(-0.8F), far.yRot(1.0F),
                far.yRot(-1.0F), behind.yRot(1.57F), behind.yRot(-1.57F)};
        for (Vec3 d : dirs) {
            for (double dy : new double[] {0.0, 0.5, 1.0}) {
                Vec3 at = base.add(d.x * back, dy, d.z * back);
                if (!level.noCollision(p, p.getBoundingBox().move(at.subtract(p.position())))) {
                    continue;
                }
                if (level.clip(new ClipContext(c, at.add(0, 1, 0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, p)).getType() != HitResult.Type.MISS) {
                    continue;
                }
                double dx = c.x - at.x;
                double dz = c.z - at.z;
                // Faces the foe from the new spot; vertical aim runs from the new eye height to
                // the foe's centre, clamped to 60 degrees either way.
                float yaw = (float) (Mth.atan2(dz, dx) * 180 / Mth.PI) - 90;
                float pitch = (float) Mth.clamp(-Mth.atan2(c.y - (at.y + p.getEyeHeight()),
                        Math.sqrt(dx * dx + dz * dz)) * 180 / Mth.PI, -60, 60);
                // An empty relative set makes the position and angles absolute.
                p.teleportTo(level, at.x, at.y, at.z, Set.of(), yaw, pitch, false);
                cushion(level, p);
                return true;
            }
        }
        return false;
    }

    /** The step's tell: shadow smoke and a trail from where the warden stood. */
    private static void stepOut(ServerLevel level, Player p, Vec3 from) {
        Vfx.dashTrail(level, from.add(0, 1, 0), p.position().add(0, 1, 0), SHADOW);
        Vfx.smoke(level, from.add(0, 0.6, 0), SHADOW.smoke(), 8, 0.5, 1.4);
        Vfx.flare(level, from.add(0, 1, 0), SHADOW.glow(), 1.6, 6);
        Vfx.flare(level, chest(p), SOUL.glow(), 1.4, 6);
        Vfx.ring(level, ground(level, p.position()), SHADOW.glow(), 1.2, 8);
    }

    /**
     * A 7 strike, then the burst scaled by the use's power; the burst stamps backstabLast, so the
     * backstab passive passes over this foe for ten ticks after.
     */
    private static void stepCut(ServerLevel level, Player p, GearUse u, LivingEntity e) {
        hit(u, e, 7.0F);
        backstabBurst(level, p, e, u.power());
        Vfx.slashArc(level, chest(p), p.getYRot(), p.getXRot(), -35.0F, 2.6, SHADOW, 120.0F);
        Vfx.glint(level, center(e), SHADOW.core(), 1.0);
    }

    /** Alt: lunge in if needed, stab, then turn the key - the foe's marks are spent for damage. */
    static boolean turnTheKey(GearUse u) {
        // Beyond a 2.2 gap the warden tries to lunge; if no spot is found the stab still goes
        // ahead when the gap is at most 3. The key turns five ticks later and reads the foe's
        // marks only then, so marks added in between count.
        ServerLevel level = u.level();
        Player p = u.player();
        LivingEntity e = keyTarget(u, p);
        if (e == null) {
            return false;
        }
        double gap = gap(p, e);
        if (gap > 2.2) {
            if (!lunge(level, p, e) && gap > 3.0) {
                return false; // too far to strike and no safe ground beside the prey
            }
        }
        hit(u, e, 6.0F);
        Vfx.slashArc(level, chest(p), p.getYRot(), p.getXRot(), 0.0F, 2.2, SHADOW, 60.0F);
        Vfx.streaks(level, chest(p), p.getLookAngle(), SHADOW, 4);
        if (u.empowered()) {
            GearKit.empowerFlourish(level, p, SHADOW);
        }
        later(level, 5, () -> {
            if (!alive(p, level) || !e.isAlive()) {
                return;
            }
            Mark m = MARKS.get(e);
            boolean doomed = condemned(e);
            // A condemned foe counts as five marks. With three marks the foe takes 12 and the
            // warden gets 40 ticks of Speed II; condemned, it takes 20 raised to 25 by the
            // still-active bonus, then reapSoul ends the sentence.
            int n = doomed ? SENTENCE_MAX : m == null ? 0 : m.stacks;
            if (m != null) {
                m.stacks = 0;
            }
            Vec3 c = center(e);
            Vec3 g = under(level, e);
            rehit(e);
            if (n >= 1) { // four damage per mark spent
                hex(u, e, 4 * n);
            } else { // no marks: a small hit
                hex(u, e, 3.0F);
                sentence(level, p, e, 2); // and two fresh marks
            }
            if (doomed) { // turning the key on the condemned reaps them too
                reapSoul(level, p, e, u);
            }
            Vfx.runeCircle(level, g, 1.0 + 0.2 * n, SOUL, 24, 0.12F, Vfx.Rune.GLYPH);
            Vfx.glint(level, c, SOUL.core(), 0.8 + 0.15 * n);
            Vfx.shards(level, c, SHADOW.core(), 4 + 2 * n, 0.4);
            if (n >= 3) {
                Vfx.nova(level, c, SHADOW, 1.5);
            }
            soundAt(level, c, 1.1F, 1.0F + 0.04F * n, "weapon.shadowstep_dagger.unlock",
                    "weapon.shadowstep_dagger.proc");
            if (n >= 3) { // three or more marks: shadowstep is ready again and the warden speeds up
                u.state().cooldown("shadowstep_dagger.primary", 1);
                p.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1));
                Vfx.flare(level, chest(p), SHADOW.glow(), 1.2, 5);
            }
            if (u.empowered()) { // empowered: the burst also hits foes close by
                // Nearby foes within 3.5 plus half their width of the keyed foe take 2 per mark
                // spent, or 3 when none were spent, plus two marks each.
                float burst = n == 0 ? 3.0F : 2 * n;
                for (LivingEntity x : u.enemies(e.position(), 5.0)) {
                    if (x != e && x.position().distanceTo(e.position()) <= 3.5 + x.getBbWidth() / 2) {
                        hex(u, x, burst);
                        sentence(level, p, x, 2);
                    }
                }
                Vfx.shockwave(level, g, SOUL, 3.5);
            }
        });
        return true;
    }

    /** A looked-at foe within reach, else the nearest foe in front: hostile, marked or condemned
     *  foes within six blocks, others within three. */
    private static @Nullable LivingEntity keyTarget(GearUse u, Player p) {
        // The looked-at foe wins when within 7.5 along the ray and 6 blocks of body gap. Otherwise
        // the smallest-gap foe within 9 blocks that lies within about 60 degrees of the look (dot
        // at least 0.5) and in sight; hostile, marked or condemned foes qualify up to 6, others up
        // to 3.
        LivingEntity e = markTarget(u, p, 7.5);
        if (e != null && gap(p, e) <= KEY_REACH) {
            return e;
        }
        Vec3 eye = GearKit.eye(p);
        Vec3 look = p.getLookAngle();
        LivingEntity best = null;
        double bestGap = Double.MAX_VALUE;
        for (LivingEntity x : u.enemies(p.position(), 9.0)) {
            double g = gap(p, x);
            Mark m = MARKS.get(x);
            boolean quarry = hostile(x, p) || m != null && m.stacks > 0 || condemned(x);
            Vec3 to = center(x).subtract(eye);
            if (g > (quarry ? KEY_REACH : 3.0) || g >= bestGap || to.lengthSqr() < 1.0E-4
                    || to.normalize().dot(look) < 0.5 || !p.hasLineOfSight(x)) {
                continue;
            }
            best = x;
            bestGap = g;
        }
        return best;
    }

    /** Horizontal gap to a foe's body; infinite when it is on another floor. */
    private static double gap(Player p, LivingEntity e) {
        // Another floor means feet more than 1.5 above the player's eyes, or top more than 1.5
        // below the player's feet; such foes get an infinite gap, which keyTarget rejects.
        if (e.getY() > p.getEyeY() + 1.5 || e.getY() + e.getBbHeight() < p.getY() - 1.5) {
            return Double.MAX_VALUE;
        }
        return Math.max(0.0, flatDist(p.position(), e.position()) - e.getBbWidth() / 2.0F);
    }

    /** Snap the warden to a free spot in stabbing range of the prey. */
    private static boolean lunge(ServerLevel level, Player p, LivingEntity e) {
        // Steps straight toward the foe, aiming to stop 0.9, 1.4 or 1.9 blocks short of its body,
        // trying the foe's foot height first and then the player's. With a 4 block gap the first
        // try lands 3.1 blocks along. Once the step would be under 0.3 the loop stops, since later
        // stand values only shorten it further.
        Vec3 from = p.position();
        Vec3 dir = flat(e.position().subtract(from));
        if (dir.lengthSqr() < 1.0E-6) {
            return false; // directly underfoot: nowhere to step
        }
        double gap = gap(p, e);
        for (double stand : new double[] {0.9, 1.4, 1.9}) {
            double go = gap - stand;
            if (go < 0.3) {
                break;
            }
            for (double y : new double[] {e.getY(), from.y}) {
                Vec3 at = new Vec3(from.x + dir.x * go, y, from.z + dir.z * go);
                if (!level.noCollision(p, p.getBoundingBox().move(at.subtract(from)))) {
                    continue;
                }
                if (level.clip(new ClipContext(chest(p), at.add(0, 1.2, 0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getType()
                        != HitResult.Type.MISS) {
                    continue;
                }
                // ROTATION as relative with zero angles leaves the player's facing unchanged.
                p.teleportTo(level, at.x, at.y, at.z, Relative.ROTATION, 0.0F, 0.0F, false);
                cushion(level, p);
                Vfx.dashTrail(level, from.add(0, 1, 0), at.add(0, 1, 0), SHADOW);
                Vfx.smoke(level, from.add(0, 0.6, 0), SHADOW.smoke(), 6, 0.4, 1.2);
                return true;
            }
        }
        return false;
    }

    /** Charge feedback: telegraphs the length of the coming passage. */
    static void passageLevel(ServerLevel level, Player p, WeaponKit kit, int c, boolean max) {
        // The line length 6 + 3c matches phantomPassage's reach before walls shorten it.
        Vec3 feet = p.position();
        Vfx.telegraphLine(level, ground(level, feet), GearKit.flatLook(p), 6 + 3 * c, 1.6, 6, SHADOW);
        Vfx.smoke(level, feet.add(0, 0.3, 0), SHADOW.smoke(), 4, 0.4, 1.0);
        Vfx.flare(level, GearKit.tip(p), SHADOW.glow(), 0.7 + 0.3 * c, 6);
        if (max) {
            Vfx.chargeUp(level, chest(p), SHADOW, 8);
        }
    }

    /** Charged cast: the phantom passage - the warden dashes forward, briefly untouchable,
     *  cutting and marking every foe passed, then the path strikes again. */
    static boolean phantomPassage(GearUse u) {
        // Reach is 6 + 3 per level, shortened to the nearer of two wall rays at knee and eye
        // height, and the cast fails under 1.5 blocks. The dash runs eight steps: five move at
        // reach/5 per tick (2.4 at level 2), the sixth brakes to 0.15, the last two only sample,
        // and step 7 ends it. Each foe is cut once for 9 + 4 per level with one mark; light
        // survivors are blinded.
        ServerLevel level = u.level();
        Player p = u.player();
        int lv = Mth.clamp(u.charge(), 1, 2);
        Vec3 dir = GearKit.flatLook(p);
        double reach = 6 + 3 * lv;
        reach = Math.min(clearance(level, p, p.position().add(0, 0.7, 0), dir, reach),
                clearance(level, p, GearKit.eye(p).add(0, -0.1, 0), dir, reach));
        if (reach < 1.5) {
            return false;
        }
        double per = reach / 5.0; // the distance is covered over five ticks
        float yaw = p.getYRot();
        float dmg = 9 + 4 * lv;
        Vec3 start = p.position();
        // allowDamage cancels non-bypassing damage for ticks now through now + 7, covering every
        // step of the dash.
        warden(p).passageUntil = now(level) + 8;
        Set<LivingEntity> cut = new HashSet<>();
        Vec3[] prev = {start};
        Vfx.smoke(level, chest(p), SHADOW.smoke(), 8, 0.5, 1.3);
        Vfx.flare(level, chest(p), SHADOW.glow(), 1.6, 5);
        if (u.empowered()) {
            GearKit.empowerFlourish(level, p, SHADOW);
        }
        IntPredicate step = t -> {
            if (!alive(p, level)) {
                return false;
            }
            p.resetFallDistance();
            if (t < 5) { // the dash ticks
                p.setDeltaMovement(dir.x * per, p.onGround() ? 0.05 : 0.0, dir.z * per);
                p.syncVelocity = true;
            } else if (t == 5) {
                p.setDeltaMovement(dir.x * 0.15, 0.0, dir.z * 0.15);
                p.syncVelocity = true;
            }
            Vec3 at = p.position();
            // the cut sweeps the whole stride since the last sample - no foe slips between ticks
            net.minecraft.world.phys.AABB box =
                    p.getBoundingBox().inflate(1.0).expandTowards(prev[0].subtract(at));
            for (LivingEntity e : u.enemies(at, 6.0)) {
                if (!e.getBoundingBox().intersects(box) || !cut.add(e)) {
                    continue;
                }
                hit(u, e, dmg);
                sentence(level, p, e, 1);
                if (e.isAlive() && !heavy(e)) {
                    e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0), p);
                }
                Vfx.slashArc(level, center(e), yaw + 90, 0.0F, 0.0F, 1.8, SHADOW, 140.0F);
                Vfx.impact(level, center(e), SHADOW, 0.5);
            }
            if (at.distanceToSqr(prev[0]) > 0.01) {
                Vfx.dashTrail(level, prev[0].add(0, 1, 0), at.add(0, 1, 0), SHADOW);
                Vfx.streaks(level, at.add(0, 1, 0), dir, SHADOW, 3);
            }
            prev[0] = at;
            if (t >= 7) {
                passageEnd(level, p, u, start, at, dir, lv, dmg);
                return false;
            }
            return true;
        };
        // the first step runs now, the rest once per tick
        if (step.test(0)) {
            track(level, 1, t -> step.test(t + 1));
        }
        return true;
    }

    /** At the end of the passage shadows rise along the path and strike the foes on it. */
    private static void passageEnd(ServerLevel level, Player p, GearUse u, Vec3 start, Vec3 end,
            Vec3 dir, int lv, float dmg) {
        // The path follows the actual displacement, so a dash stopped early strikes only the
        // ground covered.
        Vec3 path = flat(end.subtract(start));
        double len = flatDist(start, end);
        if (len < 0.5 || path.lengthSqr() < 1.0E-6) {
            path = dir; // barely moved: fall back to the facing
            len = 0.5;
        }
        // Copied into fresh locals because path and len are reassigned above and lambdas capture
        // only effectively final variables.
        Vec3 pd = path;
        double length = len;
        cushion(level, p);
        Vfx.telegraphLine(level, ground(level, start), pd, length, 1.6, 8, SHADOW);
        if (lv >= 2) { // level two: a phantom retraces the path twice for half damage
            for (int k = 0; k < 2; k++) {
                // Phantoms run at +2 and +6 ticks, before the shadows rise at +8.
                later(level, 2 + 4 * k, () -> phantom(level, p, u, start, end, dmg));
            }
        }
        later(level, 8, () -> {
            if (!alive(p, level)) {
                return;
            }
            for (double k = 0; k <= length + 0.01; k += 1.5) {
                Vec3 q = ground(level, start.add(pd.scale(k)));
                Vfx.pillar(level, q, SHADOW, 1.6, 0.4);
                Vfx.smoke(level, q, SHADOW.smoke(), 2, 0.4, 1.0);
            }
            Vec3 a = start.add(0, 0.5, 0);
            Vec3 b = end.add(0, 0.5, 0);
            for (LivingEntity e : segFoes(u, a, b, 1.5)) {
                rehit(e);
                hex(u, e, 6.0F);
                sentence(level, p, e, 1);
            }
            soundAt(level, start.lerp(end, 0.5), 1.1F, 1.0F, "weapon.shadowstep_dagger.trail",
                    "weapon.shadowstep_dagger.use");
            if (u.empowered()) { // empowered: the path lingers, burning and slowing foes on it
                Vec3 ca = start.add(0, 0.3, 0);
                Vec3 cb = end.add(0, 0.3, 0);
                Vfx.beam(level, ca, cb, SOUL, 0.3, 60);
                Vfx.telegraphLine(level, ground(level, start), pd, length, 1.6, 2, SOUL);
                every(level, 10, 10, 6, tick -> {
                    if (!alive(p, level)) {
                        return;
                    }
                    for (LivingEntity e : segFoes(u, ca, cb, 1.5)) {
                        softHex(u, e, 3.0F);
                        slow(e, p, 0, 20);
                    }
                    Vfx.sparks(level, ca.lerp(cb, level.getRandom().nextDouble()), SOUL.glow(), 3,
                            0.15, 0.25);
                });
            }
        });
    }

    /**
     * Runs along the path one block up: three flares at 1/6, 1/2 and 5/6 of the way over three
     * ticks (the first at once through soon), while foes within 1.2 of the segment take half the
     * dash damage with the cooldown cleared.
     */
    private static void phantom(ServerLevel level, Player p, GearUse u, Vec3 start, Vec3 end, float dmg) {
        if (!alive(p, level)) {
            return;
        }
        Vec3 a = start.add(0, 1, 0);
        Vec3 b = end.add(0, 1, 0);
        Vfx.dashTrail(level, a, b, SOUL);
        for (int j = 0; j < 3; j++) {
            double f = (2 * j + 1) / 6.0; // flashes at evenly spaced points along the path
            soon(level, j, () -> Vfx.flare(level, a.lerp(b, f), SOUL.glow(), 1.2, 4));
        }
        for (LivingEntity e : segFoes(u, a, b, 1.2)) {
            rehit(e);
            hit(u, e, 0.5F * dmg);
            if (e.isAlive() && !heavy(e)) {
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0), p);
            }
        }
    }

    /** Back-hit or shroud: a bonus burst on the strike, at most once per 10 ticks per foe. */
    static void backstab(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        // Only player hits on foes count. Behind means the attacker's flat direction from the foe
        // has a dot below -0.35 with the foe's facing, over about 110 degrees off its front. A
        // live shroud window also qualifies and is spent by the burst. Either way the burst waits
        // ten ticks per foe since its last burst.
        if (!(a instanceof Player p) || !foe(t)) {
            return;
        }
        long now = now(level);
        Warden w = WARDENS.get(p.getUUID());
        boolean shroud = w != null && w.shroudUntil > now;
        Vec3 facing = Vec3.directionFromRotation(0.0F, t.getYRot());
        Vec3 to = a.position().subtract(t.position());
        double d = Math.sqrt(to.x * to.x + to.z * to.z);
        boolean behind = d > 0.001 && (facing.x * to.x + facing.z * to.z) / d < -0.35;
        if (!shroud && !behind) {
            GearKit.hitSpark(level, t, SHADOW);
            return;
        }
        if (now - mark(t).backstabLast < 10) {
            return;
        }
        if (shroud) {
            w.shroudUntil = 0; // the shroud fuels exactly one burst
        }
        backstabBurst(level, p, t, 1.0F);
    }

    /** The backstab burst, shared with shadowstep's cut. */
    private static void backstabBurst(ServerLevel level, Player p, LivingEntity t, float power) {
        if (!t.isAlive()) {
            return;
        }
        mark(t).backstabLast = now(level);
        rehit(t);
        // 6 times power times amp as magic: 6 from the passive, or 6 times the use's power from
        // shadowstep's cut, and 7.5 on a condemned foe at power 1.
        GearKit.magic(level, p, t, 6.0F * power * amp(t));
        sentence(level, p, t, 1);
        // Resonance is added through GearState, as this method has no GearUse to resonate with.
        GearState.of(p).addResonance("shadowstep_dagger", 4.0F);
        if (t.isAlive() && !heavy(t)) {
            t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0), p);
        }
        Vec3 c = center(t);
        Vfx.slashArc(level, c, p.getYRot(), p.getXRot(), 45.0F, 1.6, SHADOW, 100.0F);
        Vfx.slashArc(level, c, p.getYRot(), p.getXRot(), -45.0F, 1.6, SHADOW, 100.0F);
        Vfx.glint(level, c, SHADOW.core(), 0.9);
        GearKit.procSound(level, t, "shadowstep_dagger");
    }

    // --- lantern of souls ----------------------------------------------------------------------

    /** Click: loose a rolling fan of homing soul motes. */
    static boolean soulVolley(GearUse u) {
        // Aims at a looked-at foe within 32 blocks, else at a terrain point 24 blocks out. Three
        // motes leave three ticks apart, or five when empowered, each able to pass through one
        // foe. Each mote reads the player's look and lantern tip at its own launch, so turning
        // mid-volley steers the later motes.
        ServerLevel level = u.level();
        Player p = u.player();
        LivingEntity target = GearKit.lookTarget(level, p, 32.0);
        Vec3 aim = target == null ? aimPoint(level, p, 24.0) : null;
        int count = u.empowered() ? 5 : 3;
        int pierce = u.empowered() ? 1 : 0;
        GearKit.muzzle(level, p, SOUL, 0.8);
        if (u.empowered()) {
            GearKit.empowerFlourish(level, p, SOUL);
        }
        for (int i = 0; i < count; i++) {
            int k = i;
            soon(level, 3 * i, () -> { // a rolling volley: each soul leaves three ticks after the last
                if (!alive(p, level)) {
                    return;
                }
                Vec3 look = p.getLookAngle();
                // look cross up points sideways; a straight up or down look makes it nearly zero,
                // so a fixed x axis stands in.
                Vec3 side = look.cross(new Vec3(0, 1, 0));
                side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
                double sp = SPREAD[k];
                // SPREAD gives -1, 1 and 0 for three motes and adds -1 and 1 for the empowered
                // fourth and fifth: the centre mote rises at 0.45, side ones at 0.25 with 0.35
                // sideways.
                Vec3 vel = look.scale(0.35).add(side.scale(sp * 0.35))
                        .add(0, sp == 0 ? 0.45 : 0.25, 0); // the fan arcs up and out before homing
                Vec3 from = GearKit.tip(p);
                MOTES.add(new Mote(u, from, vel, target, aim, pierce));
                Vfx.flare(level, from, SOUL.glow(), 1.0, 5);
                soundAt(level, from, 0.6F, 1.2F + 0.1F * k, "bolt.shadow.launch");
            });
        }
        return true;
    }

    /** Alt: the penance cell - a cell at the aim point that holds foes inside and ends in a burst. */
    static boolean penance(GearUse u) {
        // The cell is centred on the ground at the aim point 28 blocks out, radius 3.6 empowered
        // or 2.8, and forms 10 ticks after the telegraph if the caster is still alive in that
        // level.
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 g = ground(level, aimPoint(level, p, 28.0));
        double r = u.empowered() ? 3.6 : 2.8;
        Vfx.telegraphCircle(level, g, r, 10, SOUL);
        Vfx.runeCircle(level, g, r, SHADOW, 80, 0.03F, Vfx.Rune.GLYPH);
        Vfx.chargeUp(level, g.add(0, 4, 0), SOUL, 10);
        GearKit.muzzle(level, p, SOUL, 0.8);
        if (u.empowered()) {
            GearKit.empowerFlourish(level, p, SOUL);
        }
        later(level, 10, () -> {
            if (alive(p, level)) {
                cell(level, p, u, g, r);
            }
        });
        return true;
    }

    /** The cell for three seconds: walls, pulls, a slowed grip - and then the sentence arrives. */
    private static void cell(ServerLevel level, Player p, GearUse u, Vec3 g, double r) {
        // On forming, foes inside take 10 magic and two marks, and survivors become prisoners. The
        // tracked step then runs 60 times, t 0 to 59, with the final burst on step 59: 8 magic and
        // a mark to every foe in the circle at that moment, prisoner or not.
        Vfx.ward(level, g, r, SOUL, 60);
        for (int i = 0; i < 8; i++) { // eight posts around the rim
            double a = i * Math.PI / 4;
            Vec3 rim = g.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            Vfx.beam(level, rim.add(0, 3.5, 0), rim, SHADOW, 0.2, 60);
        }
        Vfx.heavyImpact(level, g, SHADOW, 0.7);
        soundAt(level, g, 1.3F, 0.9F, "weapon.lantern_of_souls.cell", "weapon.lantern_of_souls.alt");
        List<LivingEntity> prisoners = new ArrayList<>();
        for (LivingEntity e : inCircle(u, g, r)) {
            hex(u, e, 10.0F);
            sentence(level, p, e, 2);
            u.resonate(4.0F);
            if (e.isAlive()) {
                prisoners.add(e);
                slow(e, p, heavy(e) ? 1 : 2, heavy(e) ? 60 : 30); // heavies: weaker but longer
            }
        }
        track(level, 1, t -> {
            if (!alive(p, level)) {
                return false;
            }
            for (LivingEntity prisoner : prisoners) {
                // Heavies are skipped in this loop, so they keep only the slow given when the cell
                // formed.
                if (!prisoner.isAlive() || prisoner.level() != level || heavy(prisoner)) {
                    continue;
                }
                double d = flatDist(prisoner.position(), g);
                if (d > r - 0.4 && d < r + 8.0) { // pull back only the runners (heavies keep ground)
                    // flat normalises, so runners are dragged at a fixed 0.25 blocks a tick toward
                    // the centre whatever their distance.
                    Vec3 back = flat(g.subtract(prisoner.position())).scale(0.25);
                    prisoner.setDeltaMovement(back.x, prisoner.getDeltaMovement().y, back.z);
                    prisoner.syncVelocity = true;
                }
                if (t % 10 == 0) { // refresh the slow every ten ticks
                    slow(prisoner, p, 2, 30);
                }
            }
            // The drain fires on steps 19, 39 and 59, a power-scaled 2 per prisoner, healing one
            // per drained prisoner up to three.
            if (u.empowered() && t % 20 == 19) { // empowered: drain the prisoners once a second
                int drained = 0;
                for (LivingEntity ex : prisoners) {
                    if (ex.isAlive() && ex.level() == level) {
                        softHex(u, ex, 2.0F);
                        Vfx.beam(level, center(ex), chest(p), SOUL, 0.15);
                        drained++;
                    }
                }
                if (drained > 0) {
                    p.heal(Math.min(3, drained));
                }
            }
            if (t < 59) {
                return true;
            }
            Vfx.nova(level, g.add(0, 1, 0), SOUL, r);
            Vfx.shards(level, g.add(0, 1, 0), SOUL.core(), 12, 0.5);
            for (LivingEntity victim : inCircle(u, g, r)) {
                rehit(victim);
                hex(u, victim, 8.0F);
                sentence(level, p, victim, 1);
            }
            soundAt(level, g, 1.1F, 1.3F, "weapon.lantern_of_souls.cell",
                    "weapon.lantern_of_souls.alt");
            return false;
        });
    }

    /** Charge feedback: souls gather at the lantern. */
    static void pyreLevel(ServerLevel level, Player p, WeaponKit kit, int c, boolean max) {
        Vfx.gather(level, GearKit.tip(p), SOUL, 2.0, 8);
        Vfx.wisps(level, chest(p), SOUL, c + 1, 1.4, 20);
        Vfx.flare(level, GearKit.tip(p), SOUL.glow(), 0.8 + 0.3 * c, 6);
        if (max) {
            Vfx.chargeUp(level, GearKit.tip(p), SOUL, 10);
            Vfx.runeCircle(level, ground(level, p.position()), 2.0, SOUL, 30, 0.06F, Vfx.Rune.ARCANE);
        }
    }

    /** Charged cast: the soul pyre - pillars strike around the aim point one after another and linger. */
    static boolean soulPyre(GearUse u) {
        // The strike count is 2 + level, plus 2 when empowered. Spots come first from hostiles
        // within 8 blocks of the aim, nearest first and at least a block apart, then from two
        // rings around the aim at radius 3 and 5.5.
        ServerLevel level = u.level();
        Player p = u.player();
        int lv = Mth.clamp(u.charge(), 1, 3);
        int n = 2 + lv + (u.empowered() ? 2 : 0); // 3-5 strikes, two more when empowered
        Vec3 c = ground(level, aimPoint(level, p, 28.0));
        float yaw = p.getYRot();
        List<Vec3> spots = new ArrayList<>();
        // hostiles near the aim point are struck first
        for (LivingEntity e : hostiles(u, p, c, 8.0)) {
            if (spots.size() >= n) {
                break;
            }
            Vec3 q = under(level, e);
            if (far(spots, q, 1.0)) {
                spots.add(q);
            }
        }
        // two rings of spots around the aim point fill the rest
        for (int pass = 0; pass < 2 && spots.size() < n; pass++) {
            double radius = pass == 0 ? 3.0 : 5.5;
            // For k remaining spots, a ring offers 2k candidates: k evenly spaced from the
            // player's yaw, then k more offset by half a step. With k = 3 they sit at 0, 120 and
            // 240, then 60, 180 and 300 degrees; any within 2.5 blocks of a taken spot is skipped.
            int k = Math.max(1, n - spots.size());
            for (int j = 0; j < 2 * k && spots.size() < n; j++) {
                float a = yaw + (j % k) * 360F / k + (j >= k ? 180F / k : 0);
                Vec3 q = ground(level, c.add(Vec3.directionFromRotation(0.0F, a).scale(radius)));
                if (far(spots, q, 2.5)) {
                    spots.add(q);
                }
            }
        }
        // If every candidate was rejected, the aim point itself is struck.
        if (spots.isEmpty()) {
            spots.add(c);
        }
        if (u.empowered()) {
            GearKit.empowerFlourish(level, p, SOUL);
        }
        int zone = u.empowered() ? 120 : 80;
        float dmg = 12 + 3 * lv;
        for (int i = 0; i < spots.size(); i++) {
            Vec3 q = spots.get(i);
            int k = i;
            // Spot i is telegraphed 3i ticks after the cast and erupts 12 ticks after its
            // telegraph.
            soon(level, 3 * i, () -> {
                if (!alive(p, level)) {
                    return;
                }
                Vfx.telegraphCircle(level, q, 1.8, 12, SOUL);
                Vfx.beam(level, GearKit.tip(p), q.add(0, 1.0, 0), SOUL, 0.2, 3);
                later(level, 12, () -> pyre(level, p, u, q, k, dmg, zone));
            });
        }
        if (lv >= 3 && spots.size() >= 2) { // level three: lightning links the strike points
            // The last pyre lands 3(n-1) + 12 ticks after the cast, so the linking lightning
            // follows four ticks later through at most eight points; a foe on several links is
            // struck once.
            later(level, 3 * (spots.size() - 1) + 16, () -> {
                if (!alive(p, level)) {
                    return;
                }
                List<Vec3> pts = new ArrayList<>();
                for (int idx = 0; idx < Math.min(8, spots.size()); idx++) {
                    pts.add(spots.get(idx).add(0, 1.2, 0));
                }
                Vfx.chainLightning(level, pts, SOUL);
                Set<LivingEntity> struck = new HashSet<>();
                for (int ix = 0; ix + 1 < pts.size(); ix++) {
                    for (LivingEntity e : segFoes(u, pts.get(ix), pts.get(ix + 1), 1.2)) {
                        if (!struck.add(e)) {
                            continue;
                        }
                        rehit(e);
                        hex(u, e, 6.0F);
                        sentence(level, p, e, 1);
                    }
                }
                soundAt(level, c, 1.2F, 1.0F, "weapon.lantern_of_souls.condemn",
                        "weapon.lantern_of_souls.proc");
            });
        }
        return true;
    }

    /**
     * The eruption hits foes within 1.8 for the level's damage and two marks. A zone of 80 ticks
     * yields eight pulses from +10 to +80; odd pulses, at +20, +40 and so on, deal a power-scaled
     * 3 and a slow.
     */
    private static void pyre(ServerLevel level, Player p, GearUse u, Vec3 q, int i, float dmg, int zone) {
        if (!alive(p, level)) {
            return;
        }
        Vfx.pillar(level, q, SOUL, 6.0, 1.1);
        Vfx.nova(level, q.add(0, 0.5, 0), SOUL, 1.8);
        Vfx.embers(level, q.add(0, 0.5, 0), SOUL.glow(), 10, 1.2);
        Vfx.groundCrack(level, q, 1.8, SOUL);
        for (LivingEntity e : inCircle(u, q, 1.8)) {
            rehit(e);
            hex(u, e, dmg);
            sentence(level, p, e, 2);
            u.resonate(2.0F);
        }
        soundAt(level, q, 0.9F, 0.9F + 0.05F * i, "weapon.lantern_of_souls.pyre",
                "bolt.shadow.impact");
        every(level, 10, 10, zone / 10, z -> {
            if (!alive(p, level)) {
                return;
            }
            Vfx.embers(level, q.add(0, 0.2, 0), SOUL.glow(), 5, 1.4);
            Vfx.smoke(level, q, SOUL.smoke(), 2, 1.2, 0.8);
            if (z % 2 == 1) { // every other pulse, once a second
                for (LivingEntity ex : inCircle(u, q, 1.8)) {
                    softHex(u, ex, 3.0F);
                    slow(ex, p, 0, 30);
                }
            }
        });
    }

    /** Soul-brand passive: each hit adds a mark and ignites a brand that burns on. */
    static void soulBrand(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        // Each foe hit adds one mark and moves the burn window to 60 ticks past this hit; a
        // running brand is extended without moving its next tick, so repeated hits do not speed up
        // the burn. The latest player to hit owns the burn.
        if (t instanceof ArmorStand) {
            return;
        }
        GearKit.hitSpark(level, t, SOUL);
        Vfx.embers(level, center(t), SOUL.glow(), 4, 0.3);
        if (a instanceof Player p && foe(t)) {
            sentence(level, p, t, 1);
            long now = now(level);
            Mark m = mark(t);
            boolean running = m.burnUntil >= now;
            m.burnUntil = now + 60; // burns for three seconds after the last hit
            m.burnBy = p;
            if (!running) {
                m.burnNext = now + 20;
                GearKit.procSound(level, t, "lantern_of_souls");
            }
        }
    }

    // --- hollow shroud armor -------------------------------------------------------------------

    /** Gloomsight (2p): night vision, no darkness or blindness; sneaking keeps the wearer invisible. */
    static void gloomsight(ServerLevel level, Player p, int pieces) {
        long now = now(level);
        Warden w = warden(p);
        w.gloomSeen = now;
        // Night vision of 260 ticks is reapplied every 20 game ticks, so it stays topped up while
        // the set is worn.
        if (level.getGameTime() % 20 == 0) {
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false, true));
        }
        if (p.hasEffect(MobEffects.DARKNESS)) {
            p.removeEffect(MobEffects.DARKNESS);
        }
        if (p.hasEffect(MobEffects.BLINDNESS)) {
            p.removeEffect(MobEffects.BLINDNESS);
        }
        boolean sneak = p.isShiftKeyDown() && !p.isSpectator();
        if (sneak) {
            if (!w.sneaking) {
                Vfx.smoke(level, chest(p), SHADOW.smoke(), 6, 0.4, 1.2);
                Vfx.flare(level, chest(p), SHADOW.glow(), 0.8, 4);
            }
            MobEffectInstance inv = p.getEffect(MobEffects.INVISIBILITY);
            // Hidden invisibility is topped up when absent or under 40 ticks; a visible one is
            // left alone.
            if (inv == null || (inv.getDuration() < 40 && !inv.isVisible())) {
                GearKit.keep(p, MobEffects.INVISIBILITY, 0);
            }
            w.gloomed = true;
            if (now % 20 == 0) {
                Vfx.smoke(level, p.position().add(0, 0.2, 0), SHADOW.smoke(), 1, 0.3, 0.8);
            }
        } else if (w.gloomed) {
            w.gloomed = false;
            // Releasing sneak drops the invisibility unless the shadowstep window is still
            // running.
            if (w.invisUntil <= now) {
                dropShroud(p);
            }
        }
        w.sneaking = sneak;
    }

    /** Keeper (4p): wards expire by age, each taking its absorption with it. */
    static void keeperTick(ServerLevel level, Player p, int pieces) {
        long now = now(level);
        // seen is refreshed on every call; freeSoul and upkeepPlayers read it as proof that the
        // full set is on.
        Keeper k = KEEPERS.computeIfAbsent(p.getUUID(), id -> new Keeper());
        k.seen = now;
        if (k.souls.isEmpty()) {
            return;
        }
        boolean changed = false;
        var it = k.souls.iterator();
        while (it.hasNext()) {
            if (it.next() <= now) {
                // an expiring ward takes up to four absorption, down to what the rest still back
                int left = k.souls.size() - 1;
                // Each expiring ward removes up to four absorption without going below four per
                // remaining ward: with three wards and 10 absorption, one expiring leaves two, and
                // 10 falls to max(8, 6) = 8.
                float abs = p.getAbsorptionAmount();
                if (abs > 4 * left) {
                    p.setAbsorptionAmount(Math.max(4 * left, abs - 4.0F));
                }
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            wardCap(p, k.souls.size());
            Vfx.smoke(level, chest(p), SOUL.smoke(), 3, 0.3, 0.8);
        }
        if (now % 40 == 0 && !k.souls.isEmpty()) { // the quiet pulse that keeps wards visible
            Vfx.wisps(level, chest(p), SOUL, k.souls.size(), 0.9, 42);
        }
    }

    /** Shroud (4p): a foe that hits the wearer gains a mark (once a second); wards whose
     *  absorption was broken burst, striking a nearby attacker once per ward. */
    static void shroudHurt(ServerLevel level, Player p, @Nullable LivingEntity attacker,
            DamageSource source, float taken, int pieces) {
        if (pieces < 4) {
            return;
        }
        long now = now(level);
        // The attacker's mark is limited to once every 20 ticks per foe through keeperLast.
        boolean foeHit = attacker != null && attacker != p && foe(attacker);
        if (foeHit) {
            Mark m = mark(attacker);
            if (now - m.keeperLast >= 20) {
                m.keeperLast = now;
                sentence(level, p, attacker, 1);
                Vfx.beam(level, chest(p), center(attacker), SOUL, 0.12);
            }
        }
        Keeper k = KEEPERS.get(p.getUUID());
        if (k == null || k.souls.isEmpty()) {
            return;
        }
        // drop the wards no longer backed by absorption, soonest-expiring first
        int keep = Math.max(0, (int) Math.ceil(p.getAbsorptionAmount() / 4.0F - 0.01F));
        // keep is how many wards the remaining absorption still covers at four each, rounded up
        // with a small tolerance: 8 keeps 2, 5 keeps 2, 0 keeps 0. The soonest-expiring excess
        // wards are dropped and counted as bursts.
        int burst = 0;
        while (k.souls.size() > keep) {
            int soonest = 0;
            for (int i = 1; i < k.souls.size(); i++) {
                if (k.souls.get(i) < k.souls.get(soonest)) {
                    soonest = i;
                }
            }
            k.souls.remove(soonest);
            burst++;
        }
        if (burst == 0) {
            return;
        }
        wardCap(p, k.souls.size());
        Vec3 c = chest(p);
        Vfx.nova(level, c, SOUL, 2.0);
        Vfx.shards(level, c, SOUL.core(), 8 * burst, 0.4);
        // Retaliation needs a live foe attacker within 6 blocks; each broken ward deals 5 times
        // amp as magic plus a mark, stopping if the attacker dies.
        if (foeHit && attacker.isAlive() && attacker.distanceTo(p) <= 6) {
            for (int i = 0; i < burst && attacker.isAlive(); i++) { // each ward answers for one hurt
                rehit(attacker);
                GearKit.magic(level, p, attacker, 5.0F * amp(attacker));
                sentence(level, p, attacker, 1);
            }
            Vfx.beam(level, c, center(attacker), SOUL, 0.2);
            Vfx.impact(level, center(attacker), SOUL, 0.5);
        }
        GearKit.sound(level, p, 0.8F, 1.3F, "weapon.lantern_of_souls.proc");
    }

    // --- resonance active ----------------------------------------------------------------------

    /** Life sentence: chain up to six foes, leash them for three seconds, then pull them in,
     *  slam the ground and condemn every chained foe. */
    static boolean lifeSentence(GearUse u) {
        // Chains the nearest hostiles within 12 blocks in sight, up to six, and fails with none.
        // Each takes 4 magic and 60 ticks of slow, and its leash is its distance at cast, at least
        // 2.5. The caster gets 70 ticks of Resistance I.
        ServerLevel level = u.level();
        Player p = u.player();
        List<LivingEntity> chained = new ArrayList<>();
        for (LivingEntity e : hostiles(u, p, p.position(), 12.0)) {
            if (chained.size() >= 6) {
                break;
            }
            if (p.hasLineOfSight(e)) {
                chained.add(e);
            }
        }
        if (chained.isEmpty()) {
            return false;
        }
        Vec3 feet = p.position();
        Vfx.runeCircle(level, ground(level, feet), 3.0, SOUL, 66, 0.05F, Vfx.Rune.GLYPH);
        Vfx.auraRing(level, feet, SHADOW, 1.6);
        Vfx.radialFlash(level, feet, 10.0, SHADOW.glow(), 0.35F);
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 70, 0));
        double[] leash = new double[chained.size()];
        for (int i = 0; i < chained.size(); i++) {
            LivingEntity e = chained.get(i);
            Vfx.beam(level, chest(p), center(e), SOUL, 0.3, 3);
            Vfx.impact(level, center(e), SOUL, 0.6);
            hex(u, e, 4.0F);
            slow(e, p, heavy(e) ? 0 : 1, 60);
            leash[i] = Math.max(2.5, p.distanceTo(e)); // each chain's leash length
        }
        track(level, 1, t -> {
            // Shifts the tracked counter to run 1 to 66: chains redraw on even steps and deal a
            // power-scaled 2 on steps 20, 40 and 60; light foes past their leash are pulled back
            // before step 60, then dragged to 1.5 blocks ahead on steps 60 to 65; step 66 slams.
            t += 1;
            if (!alive(p, level)) {
                return false;
            }
            Vec3 me = chest(p);
            Vec3 dest = p.position().add(GearKit.flatLook(p).scale(1.5));
            for (int ix = 0; ix < chained.size(); ix++) {
                LivingEntity chain = chained.get(ix);
                if (!chain.isAlive() || chain.level() != level) {
                    continue;
                }
                Vec3 c = center(chain);
                if (t <= 60 && t % 2 == 0) { // redraw the chain
                    Vfx.beam(level, me, c, SOUL, 0.3, 3);
                }
                boolean light = !heavy(chain);
                if (t < 60 && light && p.distanceTo(chain) > leash[ix]) {
                    // past its leash: pull back toward the warden
                    Vec3 back = flat(p.position().subtract(chain.position())).scale(0.3);
                    chain.setDeltaMovement(back.x, chain.getDeltaMovement().y, back.z);
                    chain.syncVelocity = true;
                }
                if (t % 20 == 0 && t <= 60) {
                    softHex(u, chain, 2.0F);
                    Vfx.sparks(level, me.lerp(c, 0.5), SOUL.glow(), 4, 0.2, 0.3);
                }
                if (light && chain.isAlive() && t >= 60 && t < 66 && flatDist(chain.position(), dest) > 1.5) {
                    // the verdict pulls light foes in front of the warden
                    Vec3 v = cap(dest.subtract(chain.position()).scale(0.22), t == 60 ? 1.8 : 1.2);
                    chain.setDeltaMovement(v.x, v.y + (t == 60 ? 0.3 : 0.0), v.z);
                    chain.syncVelocity = true;
                    if (t == 60) {
                        Vfx.streaks(level, c, me.subtract(c).normalize(), SOUL, 6);
                    }
                }
            }
            if (t == 60) {
                soundAt(level, p.position(), 1.3F, 0.9F, "weapon.lantern_of_souls.condemn",
                        "weapon.lantern_of_souls.alt");
            }
            if (t < 66) {
                return true;
            }
            Vec3 f = p.position();
            Vec3 g = ground(level, f);
            Vfx.nova(level, chest(p), SHADOW, 5.0);
            Vfx.heavyImpact(level, g, SHADOW, 1.6);
            Vfx.runeCircle(level, g, 4.5, SOUL, 30, 0.1F, Vfx.Rune.GLYPH);
            // The slam hits everyone within 4.5 of the caster's feet for 14, chained or not,
            // before the chained survivors are condemned, so the slam itself gets no bonus from
            // this cast's condemnation.
            for (LivingEntity victim : inCircle(u, g, 4.5)) {
                rehit(victim);
                hex(u, victim, 14.0F);
                if (victim.isAlive() && !heavy(victim)) {
                    GearKit.knockAway(victim, f, 0.4, 0.2); // blown clear, not down-dropped
                }
            }
            for (LivingEntity ex : chained) { // every chained foe is condemned
                if (ex.isAlive() && ex.level() == level) {
                    condemn(level, p, ex);
                }
            }
            soundAt(level, f, 1.4F, 0.8F, "weapon.soulreaper_scythe.slam",
                    "weapon.soulreaper_scythe.alt");
            return false;
        });
        return true;
    }

    // --- shared plumbing -----------------------------------------------------------------------

    private static void addWard(ServerLevel level, Player p, Keeper k) {
        // Wards last 600 ticks, thirty seconds. Up to three are held; a further soul renews the
        // soonest-expiring ward instead.
        long exp = now(level) + 600;
        if (k.souls.size() < 3) {
            k.souls.add(exp);
        } else { // full keeper: a fresh soul renews the oldest ward's clock instead of dropping
            int oldest = 0;
            for (int i = 1; i < k.souls.size(); i++) {
                if (k.souls.get(i) < k.souls.get(oldest)) {
                    oldest = i;
                }
            }
            k.souls.set(oldest, exp);
        }
        // The cap is raised first, then absorption is lifted to at least four per ward: two wards
        // with 3 absorption give 8, while higher absorption is kept.
        wardCap(p, k.souls.size());
        // four absorption per ward
        p.setAbsorptionAmount(Math.max(p.getAbsorptionAmount(), 4.0F * k.souls.size()));
        Vfx.flare(level, chest(p), SOUL.glow(), 1.4, 6); // the soul visibly returning home
        Vfx.ring(level, p.position(), SOUL.glow(), 1.2, 10);
    }

    /**
     * Does nothing when the player has no max-absorption attribute. The modifier is re-added only
     * when its amount differs, so repeated calls with the same count leave it in place.
     */
    private static void wardCap(Player p, int souls) {
        AttributeInstance max = p.getAttribute(Attributes.MAX_ABSORPTION);
        if (max == null) {
            return;
        }
        if (souls <= 0) {
            max.removeModifier(WARDS);
            return;
        }
        AttributeModifier cur = max.getModifier(WARDS);
        if (cur == null || cur.amount() != 4.0 * souls) {
            max.addOrUpdateTransientModifier(
                    new AttributeModifier(WARDS, 4.0 * souls, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /** Remove only the shroud's own invisibility - never a visible or longer-lasting one. */
    private static void dropShroud(Player p) {
        MobEffectInstance inv = p.getEffect(MobEffects.INVISIBILITY);
        // Only a hidden invisibility with at most 70 ticks left is removed, which covers
        // shadowstep's 30 tick one.
        if (inv != null && inv.getDuration() <= 70 && !inv.isVisible()) {
            p.removeEffect(MobEffects.INVISIBILITY);
        }
    }

    private static Warden warden(Player p) {
        return WARDENS.computeIfAbsent(p.getUUID(), id -> new Warden());
    }

    /**
     * The level check stops queued effects once the player has changed dimension.
     */
    private static boolean alive(Player p, ServerLevel level) {
        return p.isAlive() && !p.isRemoved() && p.level() == level;
    }

    /**
     * Heavy foes resist displacement: callers skip pulls, knockdowns and blinding on them and give
     * them milder or shorter slows.
     */
    private static boolean heavy(LivingEntity e) {
        return (e instanceof MysticalBoss b && b.isBoss()) || e instanceof EnderDragon || e instanceof WitherBoss;
    }

    /**
     * Any living non-player except armor stands, so passive mobs can be marked too.
     */
    private static boolean foe(LivingEntity e) {
        return e.isAlive() && !(e instanceof Player) && !(e instanceof ArmorStand);
    }

    /**
     * Narrows foe for target searches: monsters, bosses, the dragon, or any mob currently
     * targeting this player.
     */
    private static boolean hostile(LivingEntity e, Player p) {
        return e instanceof Enemy || e instanceof MysticalBoss || e instanceof EnderDragon
                || (e instanceof Mob m && m.getTarget() == p);
    }

    /**
     * Sorted nearest first to the query point, so caps such as two extra hooks or six chains take
     * the closest.
     */
    private static List<LivingEntity> hostiles(GearUse u, Player p, Vec3 at, double r) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : u.enemies(at, r)) {
            if (hostile(e, p)) {
                out.add(e);
            }
        }
        out.sort(java.util.Comparator.comparingDouble(ex -> ex.distanceToSqr(at)));
        return out;
    }

    /**
     * Zeroing the hit cooldown lets several hits from one ability land in the same tick.
     */
    private static void rehit(LivingEntity e) {
        e.setInvulnerableTime(0);
    }

    /**
     * hit goes through the use's strike and hex through its magic; both add the condemned bonus
     * and skip dead targets.
     */
    private static void hit(GearUse u, LivingEntity e, float base) {
        if (e.isAlive()) {
            u.strike(e, base * amp(e));
        }
    }

    private static void hex(GearUse u, LivingEntity e, float base) {
        if (e.isAlive()) {
            u.magic(e, base * amp(e));
        }
    }

    /** A damage-over-time tick scaled by the use's power, through the foe's hit cooldown. */
    private static void softHex(GearUse u, LivingEntity e, float base) {
        soft(u.level(), u.player(), e, base * u.power() * amp(e));
    }

    /** Strike through the hit cooldown, then restore the cooldown and motion on survivors. */
    private static void soft(ServerLevel level, Player p, LivingEntity e, float dmg) {
        // The cooldown is cleared for this hit only, and the old cooldown and pre-hit motion are
        // restored on a survivor, so a damage tick neither shoves the foe nor leaves it a fresh
        // cooldown.
        if (!e.isAlive()) {
            return;
        }
        int inv = e.getInvulnerableTime();
        Vec3 v = e.getDeltaMovement(); // keep the victim's motion
        e.setInvulnerableTime(0);
        GearKit.magic(level, p, e, dmg);
        if (e.isAlive()) {
            e.setInvulnerableTime(inv);
            e.setDeltaMovement(v);
        }
    }

    private static void slow(LivingEntity e, Player p, int amplifier, int ticks) {
        if (e.isAlive()) {
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, amplifier), p);
        }
    }

    /** Top of the first solid block below open space, scanning down from just above the point. */
    private static Vec3 ground(ServerLevel level, Vec3 v) {
        // Starts 1.5 above the point and scans up to 16 blocks down for a solid block with open
        // space above it within the scan; a buried start passes through solid blocks until open
        // air is found. Over grass at y 63 from y 64.0: block 65 is open, 64 open, 63 solid, so
        // the result is y 64.0 at the same x and z. With no hit the point is returned unchanged.
        BlockPos.MutableBlockPos q = BlockPos.containing(v.x, v.y + 1.5, v.z).mutable();
        boolean open = empty(level, q);
        for (int i = 0; i < 16; i++) {
            q.move(net.minecraft.core.Direction.DOWN);
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(q);
            net.minecraft.world.phys.shapes.VoxelShape shape = state.getCollisionShape(level, q);
            if (!shape.isEmpty()) {
                if (open) {
                    return new Vec3(v.x, q.getY() + shape.max(net.minecraft.core.Direction.Axis.Y), v.z);
                }
            } else {
                open = true;
            }
        }
        return v;
    }

    private static boolean empty(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** The rest point under a creature: terrain only when not implausibly far below (holes/stilts). */
    private static Vec3 under(ServerLevel level, LivingEntity e) {
        Vec3 g = ground(level, e.position());
        // Terrain more than 2.5 below the feet is ignored in favour of the feet, for foes over
        // holes or up on something.
        return g.y < e.getY() - 2.5 ? e.position() : g;
    }

    /** Where the crosshair ray meets terrain, pulled back off the surface - spawn/telegraph point. */
    private static Vec3 aimPoint(ServerLevel level, Player p, double range) {
        // Pulled back 0.3 along the look so the point sits off the hit surface.
        return GearKit.lookPoint(level, p, range).subtract(p.getLookAngle().scale(0.3));
    }

    /** Distance along the ray before blocks, less a small margin. */
    private static double clearance(ServerLevel level, Player p, Vec3 from, Vec3 dir, double dist) {
        BlockHitResult hr = level.clip(new ClipContext(from, from.add(dir.scale(dist)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // A hit returns its distance less 0.6, floored at 0; a miss returns the full distance.
        return hr.getType() == HitResult.Type.MISS ? dist
                : Math.max(0.0, hr.getLocation().distanceTo(from) - 0.6);
    }

    /** No fall damage for a while after the warden is moved, until landing. */
    private static void cushion(ServerLevel level, Player p) {
        track(level, 1, t -> {
            if (!alive(p, level)) {
                return false;
            }
            p.resetFallDistance();
            // Fall distance is reset each tick for at least the first three steps, then until the
            // player lands, for at most 40 steps.
            return t < 40 && (t < 3 || !p.onGround());
        });
    }

    private static Vec3 chest(Player p) {
        return p.position().add(0, 1.2, 0);
    }

    private static Vec3 center(LivingEntity e) {
        return e.getBoundingBox().getCenter();
    }

    private static Vec3 top(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() + 0.6, 0);
    }

    /**
     * Returns the unit horizontal direction, or zero when the horizontal part is negligible;
     * callers scale it as a direction.
     */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        return f.lengthSqr() < 1.0E-6 ? Vec3.ZERO : f.normalize();
    }

    private static double flatDist(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Scales down to the maximum length, keeping the direction.
     */
    private static Vec3 cap(Vec3 v, double max) {
        double l = v.length();
        return l > max ? v.scale(max / l) : v;
    }

    /**
     * Horizontal distance only; true when q is at least min from every spot.
     */
    private static boolean far(List<Vec3> spots, Vec3 q, double min) {
        for (Vec3 s : spots) {
            if (flatDist(s, q) < min) {
                return false;
            }
        }
        return true;
    }

    /** Foes inside the flat disc, within a height band around it. */
    private static List<LivingEntity> inCircle(GearUse u, Vec3 at, double r) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : u.enemies(at, r + 3)) {
            // Flat distance is measured to the foe's feet and allowed half its width, so a wide
            // foe at the rim still counts; its feet must lie strictly between 1.5 below and 3.5
            // above the centre.
            if (flatDist(e.position(), at) > r + e.getBbWidth() / 2.0F) {
                continue;
            }
            if (e.getY() <= at.y - 1.5 || e.getY() >= at.y + 3.5) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    /** Foes whose footprint touches the flat strip, within a height band around it. */
    private static List<LivingEntity> lineFoes(GearUse u, Vec3 start, Vec3 dir, double len, double half) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : u.enemies(start.add(dir.scale(len / 2)), len / 2 + half + 3)) {
            Vec3 to = e.position().subtract(start);
            // dir is treated as a flat unit vector: along is the horizontal projection, kept
            // within the strip with half a block of slack at each end, and the perpendicular
            // remainder must be within half plus half the foe's width.
            double along = to.x * dir.x + to.z * dir.z;
            if (along < -0.5 || along > len + 0.5) {
                continue;
            }
            double px = to.x - dir.x * along;
            double pz = to.z - dir.z * along;
            if (Math.sqrt(px * px + pz * pz) > half + e.getBbWidth() / 2.0F) {
                continue;
            }
            // Height band: feet at most 4 above the start, and top no lower than 1.5 below it.
            if (e.getY() > start.y + 4.0 || e.getY() + e.getBbHeight() < start.y - 1.5) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    /** Foes whose inflated box the 3D segment crosses. */
    private static List<LivingEntity> segFoes(GearUse u, Vec3 a, Vec3 b, double w) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : u.enemies(a.lerp(b, 0.5), a.distanceTo(b) / 2 + w + 3)) {
            net.minecraft.world.phys.AABB box = e.getBoundingBox().inflate(w);
            // The foe box is grown by w, so the segment acts as a tube of that half width; a box
            // that already contains the start counts as well.
            if (!box.contains(a) && box.clip(a, b).isEmpty()) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    /** First sound key that resolves wins; unregistered keys are skipped. */
    private static void soundAt(ServerLevel level, Vec3 at, float volume, float pitch,
            String... keys) {
        // Played at the point to everyone nearby, with no source player, in the players category.
        for (String key : keys) {
            SoundEvent e = BossSounds.event(key);
            if (e != null) {
                level.playSound(null, at.x, at.y, at.z, e, SoundSource.PLAYERS, volume, pitch);
                return;
            }
        }
    }

    // --- state ---------------------------------------------------------------------------------

    private record Task(long due, Runnable run) {}

    /** Per-foe sentencing state, weakly keyed by the entity (removed on death or when idle). */
    private static final class Mark {
        /**
         * Current marks, 0 to SENTENCE_MAX; cleared by expiry, condemnation, reaping or turning
         * the key.
         */
        int stacks;
        /**
         * Tick at which the marks lapse.
         */
        long expires;
        @Nullable
        Player by;
        /**
         * Tick of condemnation; chain refreshes are paced from it.
         */
        long condemnedAt;
        /**
         * 0 when not condemned; otherwise the tick the sentence ends.
         */
        long condemnedUntil;
        /**
         * Until this tick sentence adds no marks.
         */
        long paroledUntil;
        Vec3 circle = Vec3.ZERO;  // where the condemn ring was drawn
        int turn;                 // rotates the chains on each refresh
        int drinkHits;
        /**
         * -1000 so the first check against the 80, 10 or 20 tick windows passes at once, even near
         * tick 0.
         */
        long drinkLast = -1000;
        long backstabLast = -1000;
        long burnUntil = -1000;
        /**
         * Next tick at which the brand deals damage.
         */
        long burnNext;
        @Nullable
        Player burnBy;
        long keeperLast = -1000;

        /**
         * Each window matches the one its user checks (80 for the drink count, 10 for the backstab
         * gate, 20 for the keeper mark), so an idle Mark holds nothing still in effect.
         */
        boolean idle(long now) {
            return stacks == 0 && condemnedUntil == 0 && paroledUntil < now && burnUntil < now
                    && now - drinkLast > 80 && now - backstabLast > 10 && now - keeperLast > 20;
        }
    }

    /** Per-player timers (passage, shroud, gloomsight). */
    private static final class Warden {
        /**
         * End of the window in which the next backstab burst fires regardless of facing.
         */
        long shroudUntil;
        /**
         * End of shadowstep's invisibility; gloomsight and upkeep leave the invisibility in place
         * until then.
         */
        long invisUntil;
        /**
         * allowDamage cancels ordinary damage before this tick.
         */
        long passageUntil;
        /**
         * Last tick gloomsight ran; more than two ticks stale means the set came off.
         */
        long gloomSeen;
        /**
         * True while sneaking under gloomsight is keeping the wearer invisible.
         */
        boolean gloomed;
        /**
         * The previous call's sneak state, so the smoke puff shows only when sneaking starts.
         */
        boolean sneaking;
    }

    /** The keeper: ward expiry times, plus the last tick the full set was seen. */
    private static final class Keeper {
        /**
         * Expiry ticks of held wards, unordered, at most three.
         */
        final List<Long> souls = new ArrayList<>();
        /**
         * Last tick keeperTick ran for this player.
         */
        long seen;
    }

    /** A lantern soul mote: homes on its target or aim point and strikes foes it passes. */
    private static final class Mote {
        final ServerLevel level;
        final Player owner;
        final GearUse u;
        /**
         * Foes already hit, so a mote strikes each at most once.
         */
        final Set<LivingEntity> struck = new HashSet<>();
        Vec3 pos;
        Vec3 vel;
        @Nullable
        LivingEntity target;
        @Nullable
        Vec3 aim;
        int age;
        /**
         * Extra foes the mote may pass through after its first hit.
         */
        int pierce;
        /**
         * Sum of per-tick speeds, ending the flight past 36 blocks.
         */
        double travelled;

        Mote(GearUse u, Vec3 pos, Vec3 vel, @Nullable LivingEntity target, @Nullable Vec3 aim,
                int pierce) {
            this.level = u.level();
            this.owner = u.player();
            this.u = u;
            this.pos = pos;
            this.vel = vel;
            this.target = target;
            this.aim = aim;
            this.pierce = pierce;
        }

        /**
         * Each tick steers, sweeps the step for blocks and foes, then moves; false ends the mote.
         */
        boolean tick() {
            if (!alive(owner, level)) {
                return false;
            }
            age++;
            // Speed ramps by 0.08 per tick of age from 0.5: 0.58 on the first tick, capped at 1.1
            // from the eighth.
            double speed = Math.min(1.1, 0.5 + 0.08 * age);
            LivingEntity t = target;
            // A dead target or one in another level is dropped, and the mote falls back to its aim
            // point if it has one.
            if (t != null && (!t.isAlive() || t.level() != level)) {
                t = null;
                target = null;
            }
            Vec3 goal = t != null ? center(t) : aim;
            // Steering starts after four ticks, and each tick the velocity blends 20% toward the
            // goal direction at the current speed. Within 1.5 blocks of an aim point steering
            // stops and the mote flies straight on.
            if (age > 4 && goal != null) {
                Vec3 want = goal.subtract(pos);
                // close to the aim point: stop steering and fly straight on
                if (t == null && want.lengthSqr() < 2.25) {
                    aim = null;
                } else if (want.lengthSqr() > 1.0E-4) {
                    vel = vel.lerp(want.normalize().scale(speed), 0.2);
                }
            }
            if (vel.lengthSqr() > 1.0E-6) {
                vel = vel.normalize().scale(speed);
            }
            Vec3 next = pos.add(vel);
            BlockHitResult block = level.clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, owner));
            boolean wall = block.getType() != HitResult.Type.MISS;
            Vec3 end = wall ? block.getLocation() : next;
            // Foes are gathered around the midpoint of this tick's segment, cut short at a wall,
            // and tested against their box grown by 0.6.
            for (LivingEntity e : u.enemies(pos.lerp(end, 0.5), 3.5)) {
                if (struck.contains(e)) {
                    continue;
                }
                net.minecraft.world.phys.AABB box = e.getBoundingBox().inflate(0.6);
                if (!box.contains(pos) && box.clip(pos, end).isEmpty()) {
                    continue;
                }
                struck.add(e);
                // The impact point is where the segment enters the box, or the foe's centre when
                // the mote started inside it.
                Vec3 at = box.clip(pos, end).orElse(center(e));
                rehit(e);
                hex(u, e, 7.0F);
                sentence(level, owner, e, 1);
                u.resonate(3.0F);
                Vfx.impact(level, at, SOUL, 0.5);
                Vfx.glint(level, at, SOUL.core(), 0.6);
                soundAt(level, at, 0.7F, 1.1F, "bolt.shadow.impact");
                // Hitting the homed target clears both goals, so a piercing mote then flies
                // straight on.
                if (e == target) {
                    target = null;
                    aim = null;
                }
                // Post-decrement: with pierce 0 the first hit ends the mote; with 1 it survives
                // one hit and ends on the second.
                if (pierce-- <= 0) {
                    return false;
                }
            }
            if (wall) {
                Vfx.impact(level, end, SOUL, 0.35);
                Vfx.embers(level, end, SOUL.glow(), 4, 0.2);
                return false;
            }
            pos = next;
            travelled += speed;
            Vfx.trail(level, pos, SOUL, 0.35);
            if (age % 2 == 0) {
                Vfx.embers(level, pos, SOUL.glow(), 1, 0.05);
            }
            // A mote ends after 40 ticks or 36 blocks, whichever comes first.
            if (age >= 40 || travelled > 36) {
                Vfx.flare(level, pos, SOUL.glow(), 0.8, 5);
                return false;
            }
            return true;
        }
    }
}
