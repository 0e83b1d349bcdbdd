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
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticWeapon;
import com.talmemex.mysticalterrain.gear.WeaponKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Mycelord - spores, rot, and a carapace that blooms when it breaks.
 *
 * <p>Three spore weapons share one mechanic, <i>Infestation</i>: hits plant
 * stacks on a target, stacks decay while the target is left alone, and at
 * {@link #MAX_STACKS} the target erupts in a {@link #sporeburst} that spreads
 * stacks to its neighbours. The <b>Sporeblade</b> slashes and dives, the
 * <b>Mycelial Maul</b> slams, fissures and lays mines, and the
 * <b>Sporecaster</b> lobs puffballs, sprays a spore cone and calls down
 * spore meteors. The <b>Mycelium Carapace</b> cleanses poisons, breathes
 * spores on attackers, raises a Shroom Shelf at low health, and its
 * Deathcap Bloom consumes every nearby stack.
 *
 * <p>Ground hazards (spore patches, mines, the ring) belong to their owner
 * and vanish when the owner leaves; pushes never move bosses.
 */
public final class MycelordArsenal extends Arsenal {

    // -- vfx & tuning -------------------------------------------------------

    private static final Vfx.Palette SPORE = Vfx.Palette.SPORE;
    /** Palette for the Sporefall and the Deathcap Bloom. */
    private static final Vfx.Palette ROT = new Vfx.Palette(0xF2E0FF, 0xC04AE8, 0x2A1A2E)
            .withDebris(Vfx.Debris.ASH);
    private static final int ROT_GLOW = 0xC04AE8;
    private static final int ROT_SMOKE = 0x2A1A2E;
    private static final int SHELF = 0xA8744A;

    /**
     * This is the stack cap; reaching it queues a burst.
     */
    private static final int MAX_STACKS = 5;

    private static final String BLADE = "sporeblade";
    private static final String MAUL = "mycelial_maul";
    private static final String CASTER = "sporecaster";
    private static final String SET_KEY = "set.mycelord";
    private static final String SHELL_KEY = "mycelord.shell";

    private static final double COS_75 = Math.cos(Math.toRadians(75));

    // -- runtime scheduling ---------------------------------------------------

    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * LIVE holds per-tick effects, each tied to the level it was started in.
     */
    private static final List<Live> LIVE = new ArrayList<>();
    private static boolean hooked;

    public MycelordArsenal() {
        super("mycelord", "mycelium_carapace", SPORE);
        hook();
    }

    @Override
    protected void weapons() {
        weapon(BLADE, 8.0F, -2.4F)
                .primary(Active.of(120, MycelordArsenal::gillstorm).empowered(40))
                .alternate(Active.of(200, MycelordArsenal::rhizomeDive).empowered(40))
                .charge(Charge.of(3, 10).perLevel(0.25F)
                        .pose(net.minecraft.world.item.ItemUseAnimation.TRIDENT)
                        .onLevel(MycelordArsenal::rotdrawLevel))
                .passive(MycelordArsenal::infestation)
                .resonancePerHit(10F);

        weapon(MAUL, 12.0F, -3.2F)
                .primary(Active.of(160, MycelordArsenal::capCrash).empowered(50))
                .alternate(Active.of(240, MycelordArsenal::puffballVault).empowered(50))
                .charge(Charge.of(3, 14)
                        .pose(net.minecraft.world.item.ItemUseAnimation.TRIDENT)
                        .onLevel(MycelordArsenal::maelstromLevel)
                        .cast(Active.of(320, MycelordArsenal::maelstromCrush).empowered(60)))
                .passive(MycelordArsenal::sporeshock)
                .resonancePerHit(14F);

        weapon(CASTER, 4.0F, -2.4F)
                .primary(Active.of(80, MycelordArsenal::puffballBarrage).empowered(30))
                .alternate(Active.of(200, MycelordArsenal::gillTorrent).empowered(50))
                .charge(Charge.of(4, 10)
                        .pose(net.minecraft.world.item.ItemUseAnimation.BOW)
                        .onLevel(MycelordArsenal::sporefallLevel)
                        .cast(Active.of(400, MycelordArsenal::sporefall).empowered(60)))
                .passive(MycelordArsenal::harvest)
                .resonancePerHit(8F);
    }

    @Override
    protected void armor(ArmorKit set) {
        set.toughness(3.75).knockback(0.10);
        set.twoPiece((level, p, pieces) -> {
            // Cleansing runs only every 10 ticks rather than on each set tick.
            if (level.getGameTime() % 10L != 0L) return;
            if (p.hasEffect(MobEffects.POISON)) p.removeEffect(MobEffects.POISON);
            if (p.hasEffect(MobEffects.WITHER)) p.removeEffect(MobEffects.WITHER);
            if (p.hasEffect(MobEffects.NAUSEA)) p.removeEffect(MobEffects.NAUSEA);
        });
        set.fourPiece((level, p, pieces) ->
                HEART.put(p.getUUID(), level.getGameTime()));
        set.onHurt(MycelordArsenal::carapaceHurt);
        set.active(500, MycelordArsenal::deathcapBloom);
    }

    // -- shared plumbing -------------------------------------------------------------

    private static void hook() {
        // Every gear state list is static, so the hooks are registered once however many instances
        // are built. Registering twice would run every task and ticker twice per tick.
        if (hooked) return;
        hooked = true;
        ServerTickEvents.END_LEVEL_TICK.register(MycelordArsenal::tickWorld);
        // The static lists hold levels, players and entities. They are emptied when the server
        // stops so nothing carries over into the next server started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            TASKS.clear();
            LIVE.clear();
            INFESTED.clear();
            BURSTS.clear();
            PATCHES.clear();
            MINES.clear();
            RINGS.clear();
            HEART.clear();
            HEALED.clear();
            BREATHED.clear();
            burstSoundLevel = null;
        });
    }

    /** Run {@code run} after {@code ticks}. */
    static void later(ServerLevel level, int ticks, Runnable run) {
        // The delay is at least one tick, so a task never runs during the tick that scheduled it.
        // later(level, 0, …) behaves like a one-tick delay.
        TASKS.add(new Task(level, level.getGameTime() + Math.max(1, ticks), run));
    }

    /** Tick {@code ticker} every tick until it returns false. */
    static void every(ServerLevel level, Ticker ticker) {
        LIVE.add(new Live(level, ticker));
    }

    // -- traits & bookkeeping -------------------------------------------------------------

    private static final class Task {
        private final ServerLevel level;
        private final long due;
        private final Runnable run;

        private Task(ServerLevel level, long due, Runnable run) {
            this.level = level; this.due = due; this.run = run;
        }
    }

    private static final class Live {
        private final ServerLevel level;
        private final Ticker ticker;
        private int age;

        private Live(ServerLevel level, Ticker ticker) {
            this.level = level; this.ticker = ticker;
        }
    }

    private static void tickWorld(ServerLevel level) {
        long now = level.getGameTime();
        if (!TASKS.isEmpty()) {
            // Due tasks are collected first and run afterwards. Tasks may call later(), and adding
            // to TASKS while the iterator is open would throw ConcurrentModificationException.
            List<Task> due = new ArrayList<>();
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                // Each level ticks separately, so only this level's due tasks run here. The others
                // wait for their own level's tick.
                if (t.level == level && t.due <= now) {
                    due.add(t);
                    it.remove();
                }
            }
            for (Task t : due) {
                try {
                    t.run.run();
                } catch (RuntimeException e) {
                    MysticalTerrain.LOGGER.error("Mycelord gear task failed", e);
                }
            }
        }
        if (!LIVE.isEmpty()) {
            // The loop walks a copy because tickers add new tickers (Pod.fly, crownSpore via
            // every) and finished ones are removed. Tickers added during this pass first run on
            // the next tick.
            for (Live l : new ArrayList<>(LIVE)) {
                if (l.level != level) continue;
                boolean keep;
                try {
                    // Age is incremented before the call, so a ticker sees 1 on its first tick.
                    keep = l.ticker.tick(++l.age);
                } catch (RuntimeException e) {
                    MysticalTerrain.LOGGER.error("Mycelord gear effect failed", e);
                    // A ticker that throws is treated as finished and is removed.
                    keep = false;
                }
                if (!keep) {
                    LIVE.remove(l);
                }
            }
        }
        // All three upkeep passes share one guard, so an exception in hazards also skips bursts
        // and infestation decay for this tick.
        try {
            tickHazards(level, now);
            tickBursts(level, now);
            tickInfestation(level, now);
        } catch (RuntimeException e) {
            MysticalTerrain.LOGGER.error("Mycelord gear upkeep failed", e);
        }
    }

    private interface Ticker {
        boolean tick(int age);
    }

    /** Is the owner still here to own the spell? */
    static boolean alive(Player p, ServerLevel level) {
        // A player who changes dimension counts as gone, which ends every effect tied to the old
        // level.
        return p.isAlive() && !p.isRemoved() && p.level() == level;
    }

    /** Is the player still wielding this spell's weapon? */
    static boolean holding(Player p, String id) {
        return (p.getMainHandItem().getItem() instanceof MysticWeapon w && w.gearId().equals(id))
                || (p.getOffhandItem().getItem() instanceof MysticWeapon o && o.gearId().equals(id));
    }

    /** Can Infestation take root here at all? Players and armor stands never rot. */
    static boolean infestable(LivingEntity e) {
        return e.isAlive() && !e.isRemoved() && !(e instanceof Player)
                && !(e instanceof ArmorStand);
    }

    // -- infestation ---------------------------------------------------------------------

    private static final class Infest {
        private int stacks;
        /** Tick stacks were last added; idle decay counts from here. */
        private long last;
        /** Tick before which a queued burst cannot fire. */
        private long lock;
        /** A burst is queued and waiting in {@link #BURSTS}. */
        private boolean queued;
    }

    private static final Map<LivingEntity, Infest> INFESTED = new WeakHashMap<>();

    /** The rot stacking on {@code e}. */
    static int stacks(LivingEntity e) {
        Infest f = INFESTED.get(e);
        return f == null ? 0 : f.stacks;
    }

    /** Add {@code n} stacks to {@code e}, bursting at the cap. */
    static void infest(ServerLevel level, Player by, LivingEntity e, int n) {
        infest(level, by, e, n, true);
    }

    /**
     * Add {@code n} stacks to {@code e}, capped at {@link #MAX_STACKS}. Reaching
     * the cap queues a {@link Burst} a few ticks later (no earlier than the
     * target's lock) unless {@code mayBurst} is false.
     */
    static void infest(ServerLevel level, Player by, LivingEntity e, int n,
                       boolean mayBurst) {
        if (n <= 0 || !infestable(e)) return;
        long now = level.getGameTime();
        // Entries are keyed weakly by entity, so a collected entity's stacks vanish with it.
        Infest f = INFESTED.computeIfAbsent(e, k -> new Infest());
        f.stacks = Math.min(MAX_STACKS, f.stacks + n);
        f.last = now;
        // The queued flag keeps a capped target to a single pending burst. Further hits only
        // refresh the idle timer while stacks stay at 5.
        if (mayBurst && f.stacks >= MAX_STACKS && !f.queued) {
            f.queued = true;
            // A burst fires no earlier than three ticks from now and never before the target's
            // lock. Example: a burst at tick 100 sets the lock to 120. If the target is re-capped
            // at tick 105, the new burst is due at 120; if re-capped at 130, it is due at 133.
            BURSTS.add(new Burst(level, by, e, Math.max(now + 3, f.lock)));
        }
    }

    /** Take and clear all of {@code e}'s stacks, cancelling a queued burst. */
    static int consume(LivingEntity e) {
        Infest f = INFESTED.get(e);
        if (f == null) return 0;
        int n = f.stacks;
        f.stacks = 0;
        f.queued = false;
        return n;
    }

    /**
     * Erupt {@code e}'s rot: 8 damage, poison and a brief slow, then two
     * stacks spread to the three nearest other foes within 4. The held spore
     * weapon gains resonance; with the four-piece set the burst heals the
     * wearer and shortens the set cooldown.
     */
    static void sporeburst(ServerLevel level, Player by, LivingEntity e) {
        long now = level.getGameTime();
        Infest f = INFESTED.get(e);
        if (f != null) {
            f.stacks = 0;
            f.queued = false;
            // The target cannot burst again for another second.
            f.lock = now + 20L;
        }
        Vec3 c = centre(e);
        if (e.isAlive() && !e.isRemoved()) {
            zap(level, by, e, 8F);
            e.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), by);
            if (movable(e)) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 1), by);
            }
        }
        // Spread targets are chosen by hitbox gap within 4 of the carrier's centre, ordered by
        // centre distance. Each of the three nearest gets 2 stacks, so a foe already at 3 or more
        // queues its own burst and chains continue.
        List<LivingEntity> others = near(level, by, c, 4.0);
        others.remove(e);
        others.sort(Comparator.comparingDouble(o -> centre(o).distanceToSqr(c)));
        for (int i = 0; i < Math.min(3, others.size()); i++) {
            LivingEntity o = others.get(i);
            infest(level, by, o, 2);
            Vfx.beam(level, c, centre(o), SPORE, 0.1, 6);
        }
        Vfx.nova(level, c, SPORE, 2.2);
        Vfx.smoke(level, c, SPORE.smoke(), 6, 0.8, 1.4);
        Vfx.embers(level, c, SPORE.glow(), 14, 2.0);
        Vfx.glint(level, c, SPORE.core(), 0.9);
        // At most one burst sound per tick.
        if (burstSoundLevel != level || burstSoundTick != now) {
            burstSoundLevel = level;
            burstSoundTick = now;
            BossSounds.play(level, c, "weapon.sporeblade.burst", 0.8F,
                    1.05F + level.getRandom().nextFloat() * 0.15F);
        }
        GearState state = GearState.of(by);
        // Only a spore weapon in the main hand gains resonance; an offhand one does not.
        if (by.getMainHandItem().getItem() instanceof MysticWeapon w
                && (w.gearId().equals(BLADE) || w.gearId().equals(MAUL)
                        || w.gearId().equals(CASTER))) {
            state.addResonance(w.gearId(), 6F); // the held weapon's trait only
        }
        if (wearsHeart(by, now)) {
            Long healed = HEALED.get(by.getUUID());
            if (healed == null || now - healed >= 10) { // 0.5s cadence
                HEALED.put(by.getUUID(), now);
                by.heal(2F);
                Vfx.flare(level, chest(by), SPORE.glow(), 0.9, 5);
            }
            int left = state.remaining(SET_KEY);
            // Each burst takes 20 ticks off the set cooldown, but not below 1 tick. Example: 15
            // ticks left becomes 1 tick, so this path alone never finishes the cooldown.
            if (left > 0) state.cooldown(SET_KEY, Math.max(1, left - 20));
        }
    }

    // -- the Heart (4pc) ---------------------------------------------------------

    /** Last tick a burst healed each four-piece wearer. */
    private static final Map<UUID, Long> HEALED = new HashMap<>();

    /** Last tick the four-piece set effect ran for each player. */
    private static final Map<UUID, Long> HEART = new HashMap<>();

    /** Is the four-piece set active on {@code p} right now? */
    static boolean wearsHeart(Player p, long now) {
        Long stamp = HEART.get(p.getUUID());
        // HEART is stamped each time the four-piece callback runs. A stamp up to 2 ticks old
        // counts as current, and the piece count is checked again so removing armour ends it at
        // once.
        return stamp != null && now - stamp <= 2
                && MysticArmor.pieces(p, "mycelord") >= 4;
    }

    // -- deferred infestation bursts ----------------------------------------------------

    private record Burst(ServerLevel level, Player by, LivingEntity e, long due) {
    }

    private static final List<Burst> BURSTS = new ArrayList<>();

    // -- per-attacker cadence of the carapace's spore breath -----------------------------
    private static final Map<LivingEntity, Long> BREATHED = new WeakHashMap<>();

    // -- burst sound throttle ---------------------------------------------------------

    private static @Nullable ServerLevel burstSoundLevel;

    /**
     * This starts at -1 so the first burst always plays its sound.
     */
    private static long burstSoundTick = -1L;

    private static void tickBursts(ServerLevel level, long now) {
        if (BURSTS.isEmpty()) return;
        List<Burst> due = new ArrayList<>();
        Iterator<Burst> it = BURSTS.iterator();
        // At most eight bursts run per level tick. Due bursts beyond that stay in the list and
        // fire on later ticks, which spreads out long chain reactions.
        while (it.hasNext() && due.size() < 8) { // at most eight per tick
            Burst b = it.next();
            if (b.level == level && b.due <= now) {
                due.add(b);
                it.remove();
            }
        }
        for (Burst b : due) {
            Infest f = INFESTED.get(b.e);
            // A burst is dropped when its target's stacks were consumed or it already burst,
            // because both clear the queued flag. A missing entry means the target was collected
            // or removed.
            if (f == null || !f.queued) continue;
            // If the owner is gone, only the flag is cleared. The 5 stacks then decay normally, or
            // the next infest queues a fresh burst.
            if (!alive(b.by, level)) {
                f.queued = false;
                continue;
            }
            sporeburst(level, b.by, b.e);
        }
    }

    // -- infestation tick (wisps, decay, lifecycle) --------------------------------

    private static void tickInfestation(ServerLevel level, long now) {
        if (INFESTED.isEmpty()) return;
        boolean show = now % 20L == 0L;
        int shown = 0;
        Iterator<Map.Entry<LivingEntity, Infest>> it = INFESTED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Infest> en = it.next();
            LivingEntity e = en.getKey();
            Infest f = en.getValue();
            if (e == null) {
                it.remove();
                continue;
            }
            if (!e.isAlive() || e.isRemoved()) {
                // An entry whose carrier died while a burst is queued is kept so the burst can
                // still fire. sporeburst skips the damage on a dead carrier but still spreads
                // stacks from where it stood.
                if (!f.queued) it.remove(); // a queued burst owns a dying carrier
                continue;
            }
            // Entries in other levels are left alone and handled when that level ticks.
            if (e.level() != level) continue;
            long idle = now - f.last;
            // Idle decay works like this: after 100 ticks without new stacks, one stack drops at
            // idle 100, 140, 180 and so on. A full 5 stacks last set at tick 0 run out at tick
            // 260. Any new infest resets the count. The test matches exact ticks only, so the
            // entry must be visited on every tick of its level.
            if (!f.queued && f.stacks > 0 && idle >= 100L
                    && (idle - 100L) % 40L == 0L) {
                f.stacks--;
            }
            if (f.stacks <= 0 && !f.queued) {
                it.remove();
                continue;
            }
            if (show && shown < 32 && f.stacks > 0) {
                shown++;
                Vfx.wisps(level, centre(e), SPORE, f.stacks,
                        0.45 + 0.5 * e.getBbWidth(), 22);
                if (f.stacks == 4) {
                    Vfx.glint(level, e.position().add(0, e.getBbHeight() + 0.4, 0),
                            SPORE.core(), 0.6);
                }
            }
        }
    }

    // -- ground hazards (patches · mines · the ring) ---------------------------------------

    private record Patch(ServerLevel level, UUID owner, Vec3 at, double r,
                         long born, long until) {
    }

    private static final List<Patch> PATCHES = new ArrayList<>();

    private static final class Mine {
        private final ServerLevel level;
        private final UUID owner;
        private final Vec3 at;
        private final long born;
        private final long armAt;
        private final long expireAt;
        private final float damage;
        /** -1 while waiting; otherwise the tick it tripped (detonates 6 ticks later). */
        private long fuse = -1L;

        private Mine(ServerLevel level, UUID owner, Vec3 at, long born,
                     long armAt, long expireAt, float damage) {
            this.level = level; this.owner = owner; this.at = at; this.born = born;
            this.armAt = armAt; this.expireAt = expireAt; this.damage = damage;
        }
    }

    private static final List<Mine> MINES = new ArrayList<>();

    private record Ring(ServerLevel level, UUID owner, Vec3 at, double r,
                        long born, long until) {
    }

    private static final Map<UUID, Ring> RINGS = new HashMap<>();

    /**
     * An owner-only spore patch at {@code at}: every second it damages, slows
     * and infests the owner's enemies within {@code r}. Capped at 6 per
     * owner - the oldest dissolves when a seventh is sown.
     */
    static void blight(ServerLevel level, Player p, Vec3 at, double r, int life) {
        Vfx.telegraphCircle(level, at, r, 8, SPORE);
        Vfx.groundCrack(level, at, r, SPORE);
        Patch oldest = null;
        int owned = 0;
        for (Patch h : PATCHES) {
            if (!h.owner().equals(p.getUUID())) continue;
            owned++;
            if (oldest == null) oldest = h;
        }
        // PATCHES is kept in creation order, so the first owned patch found is the oldest. At six,
        // one is removed before the new one is added, leaving six.
        if (owned >= 6) PATCHES.remove(oldest);
        long now = level.getGameTime();
        PATCHES.add(new Patch(level, p.getUUID(), at, r, now, now + life));
    }

    /**
     * A sleeper mine that arms after {@code arm} ticks and trips on a nearby
     * enemy or when {@code life} runs out. Capped at 12 per owner.
     */
    static void mine(ServerLevel level, Player p, Vec3 at, int arm, int life,
                     float damage) {
        Mine oldest = null;
        int owned = 0;
        for (Mine m : MINES) {
            if (!m.owner.equals(p.getUUID())) continue;
            owned++;
            if (oldest == null) oldest = m;
        }
        // Same creation-order cap as patches, at 12 mines per owner.
        if (owned >= 12) MINES.remove(oldest);
        long now = level.getGameTime();
        MINES.add(new Mine(level, p.getUUID(), at, now, now + arm, now + life,
                damage));
        Vfx.glint(level, at.add(0, 0.3, 0), SPORE.glow(), 0.5);
        Vfx.smoke(level, at.add(0, 0.2, 0), SPORE.smoke(), 1, 0.2, 0.7);
    }

    /** The owner if he is still in the world - gates every tick below. */
    private static @Nullable Player owner(ServerLevel level, UUID id) {
        Player p = level.getPlayerByUUID(id);
        return p != null && alive(p, level) ? p : null;
    }

    private static void tickHazards(ServerLevel level, long now) {
        if (!PATCHES.isEmpty()) {
            PATCHES.removeIf(h -> h.level() == level && !tickPatch(h, now));
        }
        if (!MINES.isEmpty()) {
            MINES.removeIf(m -> m.level == level && !tickMine(m, now));
        }
        if (!RINGS.isEmpty()) {
            // Rings are keyed by owner, so a second Deathcap Bloom replaces the owner's current
            // ring.
            RINGS.values().removeIf(r -> r.level() == level && !tickRing(r, now));
        }
    }

    private static boolean tickPatch(Patch h, long now) {
        // until is exclusive: a patch born at tick 0 with life 100 last acts on tick 99.
        if (now >= h.until()) return false;
        ServerLevel level = h.level();
        Player p = owner(level, h.owner());
        if (p == null) return false;
        long age = now - h.born();
        Vec3 at = h.at();
        // Damage pulses at ages 20, 40 and so on, never on the tick the patch is sown.
        if (age > 0L && age % 20L == 0L) {
            for (LivingEntity e : GearKit.enemies(level, p, at, h.r() + 3)) {
                // Reach is measured flat to the foe's centre, plus half its width, within 2 blocks
                // vertically. The query radius adds 3 so wide foes are found.
                if (flatDist(e.position(), at) <= h.r() + e.getBbWidth() / 2
                        && Math.abs(e.getY() - at.y) < 2) {
                    zap(level, p, e, 3F);
                    if (movable(e)) {
                        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0), p);
                    }
                    infest(level, p, e, 1);
                }
            }
        }
        if (age % 10L == 0L) {
            Vfx.smoke(level, at, SPORE.smoke(), 3, h.r() * 0.6, 0.6);
            Vfx.embers(level, at, SPORE.glow(), 4, h.r() * 0.5);
        }
        if (age > 0L && age % 60L == 0L) {
            Vfx.groundCrack(level, at, h.r(), SPORE);
        }
        return true;
    }

    private static boolean tickMine(Mine m, long now) {
        ServerLevel level = m.level;
        Player p = owner(level, m.owner);
        if (p == null) return false;
        if (m.fuse < 0L) {
            // An unsprung mine still detonates when its life runs out. With arm 10 and life 100,
            // it can trip on proximity from tick born + 10, is forced at born + 100, and blasts 6
            // ticks after tripping.
            boolean trip = now >= m.expireAt;
            if (!trip && now >= m.armAt) {
                double x = 1.6;
                for (LivingEntity e : GearKit.enemies(level, p, m.at, x + 4.0)) {
                    if (gap(e, m.at) <= x && Math.abs(e.getY() - m.at.y) < 2) {
                        trip = true;
                        break;
                    }
                }
            }
            if (trip) {
                m.fuse = now;
                Vfx.telegraphCircle(level, m.at, 2.5, 6, SPORE);
                Vfx.flare(level, m.at.add(0, 0.3, 0), SPORE.core(), 1.0, 6);
            } else if ((now - m.born) % 20L == 0L) {
                Vfx.glint(level, m.at.add(0, 0.3, 0), SPORE.glow(), 0.5);
                Vfx.wisps(level, m.at, SPORE, 1, 0.35, 22);
            }
            return true;
        }
        // The 6-tick fuse gives the telegraph circle time to show before the blast.
        if (now - m.fuse < 6L) return true;
        // The blast radius (2.5) is larger than the trip radius (1.6), and the blast hits every
        // foe in range, not only the one that tripped it.
        for (LivingEntity e : near(level, p, m.at, 2.5)) {
            zap(level, p, e, m.damage);
            e.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0), p);
            infest(level, p, e, 1);
        }
        Vfx.explosion(level, m.at, SPORE, 1.2);
        Vfx.embers(level, m.at, SPORE.glow(), 10, 1.4);
        chips(level, m.at.add(0, 0.2, 0), 6, 0.4);
        BossSounds.play(level, m.at, "weapon.mycelial_maul.mine", 1.0F, 1.1F);
        return false;
    }

    private static boolean tickRing(Ring r, long now) {
        if (now >= r.until()) return false;
        ServerLevel level = r.level();
        Player p = owner(level, r.owner());
        if (p == null) return false;
        long age = now - r.born();
        Vec3 at = r.at();
        // Allies get 0.3 of extra reach. The box query only pre-filters; the flat distance
        // decides.
        double reach = r.r() + 0.3;
        if (age % 20L == 0L) {
            AABB box = new AABB(at.x - reach, at.y - 2, at.z - reach,
                    at.x + reach, at.y + 2, at.z + reach);
            // Every living, non-spectating player inside counts as an ally here, including the
            // owner.
            for (Player ally : level.getEntitiesOfClass(Player.class, box,
                    pl -> pl.isAlive() && !pl.isSpectator())) {
                if (flatDist(ally.position(), at) <= reach) {
                    ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 50, 1), p);
                    ally.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 30, 0), p);
                }
            }
            for (LivingEntity e : GearKit.enemies(level, p, at, r.r() + 4.0)) {
                if (flatDist(e.position(), at) <= r.r() + e.getBbWidth() / 2
                        && Math.abs(e.getY() - at.y) <= 2) {
                    shove(e, at, 0.6, 0.15);
                    infest(level, p, e, 1);
                }
            }
        }
        if (age % 40L == 0L) Vfx.auraRing(level, at, SPORE, r.r());
        return true;
    }

    // -- helpers ----------------------------------------------------------------------

    /** Bosses, the dragon and the wither are never pushed. */
    static boolean movable(LivingEntity e) {
        return !(e instanceof MysticalBoss b && b.isBoss())
                && !(e instanceof EnderDragon) && !(e instanceof WitherBoss);
    }

    /** Magic damage that ignores invulnerability frames. */
    static void zap(ServerLevel level, Player p, LivingEntity e, float damage) {
        // Clearing invulnerability frames first lets several hits in the same tick all land, such
        // as a slash and a burst, or overlapping hazards.
        e.setInvulnerableTime(0);
        GearKit.magic(level, p, e, damage);
    }

    /** Melee damage that ignores invulnerability frames. */
    static void cut(ServerLevel level, Player p, LivingEntity e, float damage) {
        e.setInvulnerableTime(0);
        GearKit.strike(level, p, e, damage);
    }

    /** Shove {@code e} horizontally away from {@code from} - bosses plant their feet. */
    static void shove(LivingEntity e, Vec3 from, double out, double up) {
        if (!movable(e)) return;
        Vec3 away = flat(e.position().subtract(from));
        // When the two points coincide there is no direction to push along, so the foe is pushed
        // backward from its own facing.
        away = away.lengthSqr() < 1.0e-4
                ? Vec3.directionFromRotation(0.0F, e.getYRot()).scale(-1.0)
                : away.normalize();
        e.push(away.x * out, up, away.z * out);
        e.syncVelocity = true;
    }

    /** Knock-up away from {@code from}, replacing most of the current motion. */
    static void launch(LivingEntity e, Vec3 from, double out, double up) {
        if (!movable(e)) return;
        Vec3 away = flat(e.position().subtract(from));
        away = away.lengthSqr() < 1.0e-4
                ? Vec3.directionFromRotation(0.0F, e.getYRot()).scale(-1.0)
                : away.normalize();
        Vec3 v = e.getDeltaMovement();
        // Launches keep 30% of horizontal momentum and never reduce upward motion; any falling
        // speed is dropped before the lift is added.
        e.setDeltaMovement(v.x * 0.3 + away.x * out, Math.max(v.y, 0.0) + up,
                v.z * 0.3 + away.z * out);
        e.syncVelocity = true;
    }

    /** Toss {@code e} along {@code dir} with a vertical lift. */
    static void toss(LivingEntity e, Vec3 dir, double along, double up) {
        if (!movable(e)) return;
        Vec3 v = e.getDeltaMovement();
        e.setDeltaMovement(v.x * 0.3 + dir.x * along, Math.max(v.y, 0.0) + up,
                v.z * 0.3 + dir.z * along);
        e.syncVelocity = true;
    }

    /** Nudge {@code e} with a raw world-space velocity delta (vortex pulls). */
    static void nudge(LivingEntity e, Vec3 dv) {
        if (!movable(e)) return;
        e.setDeltaMovement(e.getDeltaMovement().add(dv));
        e.syncVelocity = true;
    }

    /** Enemies within {@code r} of a point. */
    static List<LivingEntity> near(ServerLevel level, Player p, Vec3 c, double r) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : GearKit.enemies(level, p, c, r + 4.0)) {
            // The query is widened by 4, then filtered by hitbox gap. This way large foes whose
            // centre is beyond r but whose box is within r are still found.
            if (gap(e, c) <= r) out.add(e);
        }
        return out;
    }

    /** Distance from {@code c} to {@code e}'s hitbox surface. */
    static double gap(LivingEntity e, Vec3 c) {
        AABB b = e.getBoundingBox();
        // Each axis contributes 0 when c lies between the box faces, so a point inside the hitbox
        // has a gap of 0.
        double dx = Math.max(0.0, Math.max(b.minX - c.x, c.x - b.maxX));
        double dy = Math.max(0.0, Math.max(b.minY - c.y, c.y - b.maxY));
        double dz = Math.max(0.0, Math.max(b.minZ - c.z, c.z - b.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Enemies in a horizontal strip {@code length} long along {@code dir}
     * from {@code from}, {@code width} to either side, from 2 below to 3
     * above the start height.
     */
    static List<LivingEntity> strip(ServerLevel level, Player p, Vec3 from,
                                    Vec3 dir, double length, double width) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : GearKit.enemies(level, p,
                from.add(dir.scale(length / 2.0)), length / 2.0 + width + 4.0)) {
            double ox = e.getX() - from.x;
            double oz = e.getZ() - from.z;
            // dir must be a unit horizontal vector. along is the forward distance and side is the
            // sideways distance (a 2D cross product). A foe counts from half a width behind the
            // start to half a width past the end.
            double along = ox * dir.x + oz * dir.z;
            double side = Math.abs(ox * dir.z - oz * dir.x);
            AABB b = e.getBoundingBox();
            if (along > -width * 0.5 && along < length + width * 0.5
                    && side < width + e.getBbWidth() / 2.0
                    && b.maxY > from.y - 2 && b.minY < from.y + 3) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * The surface beneath {@code (x, y, z)}: if the point sits inside a solid
     * block it first climbs up to {@code up} blocks out of it, then walks the
     * column down looking for a solid top or a fluid surface; null if none
     * is found.
     */
    static @Nullable Vec3 floor(ServerLevel level, double x, double y, double z, int up, int down) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(x, y, z).mutable();
        VoxelShape here = level.getBlockState(pos).getCollisionShape(level, pos);
        // The +0.01 tolerance means a point resting on a block's top surface, such as the top of a
        // slab, is not treated as inside it.
        if (!here.isEmpty() && pos.getY() + here.max(Direction.Axis.Y) > y + 0.01) {
            int climbed = 0;
            // This climbs at most up blocks. With up = 3 it checks up to 3 blocks above, and if
            // all of them are solid it gives up with null.
            do {
                pos.move(0, 1, 0);
            } while (++climbed <= up
                    && !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty());
            if (climbed > up) return null; // walled in - no floor above the point
        }
        // The scan covers down + up + 1 blocks, so the blocks climbed do not reduce how far down
        // the search reaches.
        for (int i = 0; i <= down + up; i++) {
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                return new Vec3(x, pos.getY() + shape.max(Direction.Axis.Y), z);
            }
            // A fluid with no collision shape counts as floor 0.9 above its block base.
            if (!state.getFluidState().isEmpty()) return new Vec3(x, pos.getY() + 0.9, z);
            pos.move(0, -1, 0);
        }
        return null;
    }

    /** The ground under {@code at}, or {@code at} held level if none is found. */
    static Vec3 ground(ServerLevel level, Vec3 at) {
        // The 0.01 lift lets a point lying a hair below a surface, such as 63.9999 on a block
        // topped at 64, still resolve to that surface.
        Vec3 g = floor(level, at.x, at.y + 0.01, at.z, 3, 8);
        return g != null ? g : at;
    }

    /** Chest-level point - the gather/beam anchor. */
    static Vec3 chest(Player p) {
        return p.position().add(0, 1.1, 0);
    }

    /** Mid-body point of an entity. */
    static Vec3 centre(LivingEntity e) {
        return e.getBoundingBox().getCenter();
    }

    static Vec3 flat(Vec3 v) {
        return new Vec3(v.x, 0, v.z);
    }

    static double flatDist(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    static float yawOf(Vec3 d) {
        // This is the inverse of ahead in game yaw: 0 faces +Z and 90 faces −X. For example,
        // ahead(90, 1) gives (−1, 0, 0), and yawOf of that gives 90.
        return (float) (Mth.atan2(-d.x, d.z) * 180.0 / Mth.PI);
    }

    /** A horizontal offset {@code r} blocks out along {@code yaw}. */
    static Vec3 ahead(double yaw, double r) {
        double rad = Math.toRadians(yaw);
        return new Vec3(-Math.sin(rad) * r, 0.0, Math.cos(rad) * r);
    }

    /** Shelf-coloured leaf debris at a point. */
    static void chips(ServerLevel level, Vec3 at, int count, double speed) {
        Vfx.debris(level, at, Vfx.Debris.LEAF, SHELF, count, speed);
    }

    // -- icon: the Sporeblade -----------------------------------------------------------

    /**
     * <b>Gillstorm</b> - {@code 3 + charge} alternating cleaves four ticks
     * apart, stopping once the blade is put away; the last one throws a
     * piercing spore crescent (three in a fan when empowered).
     */
    static boolean gillstorm(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        int charge = u.charge();
        // Charge 0 gives 3 slashes at ticks 0, 4 and 8. Charge 3 gives 6 slashes, the last at tick
        // 20.
        int slashes = 3 + charge;
        float power = u.power();
        boolean empowered = u.empowered();
        // One shared flag per cast: after any scheduled slash sees the blade put away, every later
        // slash of that cast is skipped, even if the blade is drawn again.
        boolean[] stopped = {false};
        for (int k = 0; k < slashes; k++) {
            int n = k;
            // last is fixed when scheduled, so if the cast is stopped early no crescent is thrown.
            boolean last = k == slashes - 1;
            if (k == 0) {
                gillSlash(level, p, 0, last, power, empowered, charge);
            } else {
                later(level, 4 * k, () -> {
                    if (stopped[0] || !alive(p, level) || !holding(p, BLADE)) {
                        stopped[0] = true;
                        return;
                    }
                    gillSlash(level, p, n, last, power, empowered, charge);
                });
            }
        }
        return true;
    }

    static void gillSlash(ServerLevel level, Player p, int k, boolean last,
                          float power, boolean empowered, int charge) {
        Vec3 chest = chest(p);
        Vec3 dir = GearKit.flatLook(p);
        Vec3 look = p.getLookAngle();
        float yaw = p.getYRot();
        float pitch = Mth.clamp(p.getXRot(), -30F, 30F);
        for (LivingEntity e : near(level, p, chest, 4.5)) {
            Vec3 to = flat(centre(e).subtract(chest));
            // Foes hugging the blade are always hit; others must be within 75° of the facing.
            if (gap(e, chest) > 1.2 && to.lengthSqr() > 1.0e-4
                    && to.normalize().dot(dir) < COS_75) {
                continue;
            }
            cut(level, p, e, 4F * power);
            shove(e, p.position(), 0.3, 0.05);
            infest(level, p, e, 1);
            GearState.of(p).addResonance(BLADE, 1F); // the blade's own trait only
        }
        if (last) {
            Vfx.slashArc(level, chest, yaw, 0F, 0F, 5.0, SPORE, 220F);
        } else if (k % 2 == 0) {
            Vfx.slashArc(level, chest, yaw, pitch, 40F, 4.5, SPORE, 170F);
        } else {
            Vfx.slashArc(level, chest, yaw, pitch, -40F, 4.5, SPORE, -170F);
        }
        Vec3 shed = chest.add(look.scale(2));
        Vfx.embers(level, shed, SPORE.glow(), 6, 1.2);
        Vfx.smoke(level, shed, SPORE.smoke(), 2, 0.6, 0.9);
        if (k > 0) {
            GearKit.sound(level, p, 0.6F, 1.05F + 0.05F * k, "weapon.sporeblade.use");
        }
        GearKit.kick(level, p, last && charge >= 3 ? 0.3 : 0.12);
        if (last) {
            // Piercing spore crescents; range grows with charge, size at charge 3.
            double length = 8.0 + 2.0 * charge;
            boolean big = charge >= 3;
            int per = empowered ? 2 : 1;
            float[] fan = empowered ? new float[]{-20F, 0F, 20F} : new float[]{0F};
            for (float a : fan) {
                Vec3 d = dir.yRot((float) Math.toRadians(a));
                Pod c = new Pod(level, p, chest.add(dir.scale(1.2)), d.scale(1.1));
                c.pierce = true;
                c.crescent = true;
                c.radius = big ? 1.8 : 1.2;
                c.reach = big ? 2.4 : 1.6;
                // Life is set so the crescent flies the chosen length at 1.1 blocks per tick.
                // Charge 0 gives ceil(8 / 1.1) = 8 ticks; charge 3 gives ceil(14 / 1.1) = 13
                // ticks.
                c.life = (int) Math.ceil(length / 1.1);
                c.onHit = (e, at) -> {
                    zap(level, p, e, 6F * power);
                    infest(level, p, e, per);
                    GearKit.hitSpark(level, e, SPORE);
                };
                c.onBurst = at -> {
                    Vfx.impact(level, at, SPORE, 0.5);
                    Vfx.smoke(level, at, SPORE.smoke(), 4, 0.8, 1.2);
                };
                c.fly();
            }
        }
    }

    /** Rot drawn to the blade while charging: swelling motes and the crescent's path. */
    static void rotdrawLevel(ServerLevel level, Player p, WeaponKit kit,
                             int charge, boolean max) {
        Vec3 tip = GearKit.tip(p);
        Vfx.gather(level, tip, SPORE, 1.0 + 0.3 * charge, 6 + 2 * charge);
        Vfx.wisps(level, chest(p), SPORE, charge + 1, 0.9, 12);
        Vfx.telegraphLine(level, p.position(), GearKit.flatLook(p),
                8.0 + 2.0 * charge, 1.6, 8, SPORE);
        if (max) {
            Vfx.flare(level, tip, SPORE.core(), 1.6, 6);
            Vfx.glint(level, tip, SPORE.core(), 1.1);
            Vfx.ring(level, p.position(), SPORE.glow(), 1.8, 10);
            GearKit.kick(level, p, 0.15);
        }
    }

    /**
     * <b>Rhizome Dive</b> - burrows toward the crosshair foe (landing just
     * past it) or the looked-at point, at most 14 blocks away, onto the first
     * safe floor with room for the player; fails if none is found. Four ticks
     * later the player emerges there, launching foes around the exit.
     * Empowered, spore pillars then erupt along the travelled line.
     */
    static boolean rhizomeDive(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 origin = p.position();
        LivingEntity target = GearKit.lookTarget(level, p, 12.0);
        // Just past the crosshair foe, or a little short of the looked-at point.
        Vec3 want;
        if (target != null) {
            Vec3 away = flat(target.position().subtract(origin));
            away = away.lengthSqr() < 1.0e-4 ? GearKit.flatLook(p) : away.normalize();
            // The landing is at least 1.8 blocks past the foe, or half its width plus 1 for wide
            // foes.
            want = target.position().add(away.scale(
                    Math.max(1.8, target.getBbWidth() / 2 + 1.0)));
        } else {
            Vec3 lp = GearKit.lookPoint(level, p, 14.0);
            Vec3 back = flat(origin.subtract(lp));
            // The landing is pulled 0.6 back toward the player so it is not picked on the far side
            // of the surface that was hit.
            want = back.lengthSqr() < 1.0e-4 ? lp : lp.add(back.normalize().scale(0.6));
        }
        Vec3 off = flat(want.subtract(origin));
        double dist = off.length();
        if (dist > 14.0) { // clamp the horizontal reach to 14 blocks
            want = new Vec3(origin.x + off.x / dist * 14.0, want.y,
                    origin.z + off.z / dist * 14.0);
            dist = 14.0;
        }
        // Try the spot itself, then 2 and 4 blocks back toward the origin.
        Vec3 toward = dist < 1.0e-3 ? Vec3.ZERO : flat(origin.subtract(want)).normalize();
        Vec3 dest = null;
        for (double pull : new double[]{0.0, 2.0, 4.0}) {
            // Step-backs must stay shorter than the distance. Example: with dist 3 it tries 0 and
            // 2 but not 4.
            if (pull > 0.0 && pull >= dist) break; // never step back past the origin
            Vec3 c = want.add(toward.scale(pull));
            Vec3 g = floor(level, c.x, c.y + 0.5, c.z, 3, 8);
            if (g != null && BossFx.safeGround(level, g, 3.0)
                    && level.noCollision(p, p.getBoundingBox().move(g.subtract(origin)))) {
                dest = g;
                break;
            }
        }
        if (dest == null) return false;
        float power = u.power();
        boolean empowered = u.empowered();
        Vec3 path = flat(dest.subtract(origin));
        double length = path.length();
        Vec3 dir = length < 1.0e-3 ? GearKit.flatLook(p) : path.normalize();
        Vfx.groundCrack(level, origin, 1.6, SPORE);
        chips(level, origin.add(0, 0.2, 0), 10, 0.3);
        Vfx.smoke(level, origin.add(0, 0.3, 0), SPORE.smoke(), 8, 0.6, 1.2);
        Vfx.telegraphLine(level, origin, dir, Math.max(1.0, length), 1.4, 4, SPORE);
        // Brief resistance while burrowed; emerge four ticks later.
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 6, 3, false, false, true));
        p.setDeltaMovement(Vec3.ZERO);
        p.syncVelocity = true;
        Vec3 to = dest;
        // The target is captured at cast time and only used to face it on exit.
        later(level, 4, () -> emerge(level, p, origin, to, dir, length, target, power, empowered));
        return true;
    }

    /** The emergence of {@link #rhizomeDive}. */
    static void emerge(ServerLevel level, Player p, Vec3 origin, Vec3 dest, Vec3 dir,
                       double length, @Nullable LivingEntity target, float power,
                       boolean empowered) {
        if (!alive(p, level)) return;
        Vec3 at = dest;
        // Collision is checked again because blocks may have changed during the four ticks since
        // the scan.
        if (level.noCollision(p, p.getBoundingBox().move(dest.subtract(p.position())))) {
            float yaw = p.getYRot();
            if (target != null && target.isAlive() && target.level() == level) {
                Vec3 face = flat(target.position().subtract(dest));
                if (face.lengthSqr() > 1.0e-4) yaw = yawOf(face);
            }
            p.teleportTo(level, dest.x, dest.y, dest.z, java.util.Set.of(), yaw,
                    p.getXRot(), false);
        } else {
            at = p.position(); // blocked since the scan: emerge in place
        }
        p.resetFallDistance();
        // Fall distance is reset and a small hop applied so the exit does not count as a fall.
        p.setDeltaMovement(0, 0.45, 0);
        p.syncVelocity = true;
        for (LivingEntity e : near(level, p, at, 3.5)) {
            cut(level, p, e, 12F * power);
            launch(e, at, 0.3, 0.8);
            infest(level, p, e, 2);
            GearState.of(p).addResonance(BLADE, 3F);
        }
        float spin = p.getYRot();
        for (int i = 0; i < 6; i++) {
            Vfx.pillar(level, ground(level, at.add(ahead(spin + 60 * i, 2.5))),
                    SPORE, 1.6, 0.4);
        }
        Vfx.heavyImpact(level, at, SPORE, 0.8);
        Vfx.groundCrack(level, at, 3.5, SPORE);
        chips(level, at.add(0, 0.3, 0), 14, 0.45);
        Vfx.dashTrail(level, origin.add(0, 0.2, 0), at.add(0, 0.2, 0), SPORE);
        GearKit.kick(level, p, 0.3);
        GearKit.sound(level, p, 1.1F, 1.0F, "weapon.sporeblade.emerge",
                "weapon.sporeblade.alt");
        // Dives under one block long get no pillars.
        if (empowered && length >= 1.0) {
            Vfx.telegraphLine(level, origin, dir, length, 1.4, 8, SPORE);
            later(level, 8, () -> {
                if (!alive(p, level)) return;
                // Pillars stand every 1.5 blocks starting at 0.75, so length 6 gives pillars at
                // 0.75, 2.25, 3.75 and 5.25.
                for (double d = 0.75; d < length; d += 1.5) {
                    Vfx.pillar(level, ground(level, origin.add(dir.scale(d))),
                            SPORE, 1.4, 0.45);
                }
                // The strike follows the planned line from origin to destination.
                Vec3 line = dest.subtract(origin);
                Vec3 lineDir = line.lengthSqr() < 1.0e-4 ? dir : line.normalize();
                for (LivingEntity e : GearKit.alongLine(level, p,
                        origin.add(0, 0.5, 0), lineDir, line.length() + 0.5, 1.4)) {
                    zap(level, p, e, 8F * power);
                    launch(e, e.position(), 0.0, 0.6);
                    infest(level, p, e, 1);
                }
                BossSounds.play(level, origin.add(dest).scale(0.5),
                        "weapon.sporeblade.impale", 1.0F, 1.0F);
            });
        }
    }

    // -- passive ----------------------------------------------------------------------

    /**
     * <b>Infestation</b> - every hit plants one stack; at five the target
     * erupts through {@link #sporeburst}.
     */
    static void infestation(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p) || !infestable(t)) return;
        infest(level, p, t, 1);
        GearKit.hitSpark(level, t, SPORE);
        if (stacks(t) >= 3) {
            GearKit.procSound(level, t, BLADE);
        }
    }

    // -- icon: the Mycelial Maul -------------------------------------------------------

    /**
     * <b>Cap Crash</b> - slams the ground 2.2 blocks ahead for 16 damage and
     * two stacks, then a fissure runs 8 blocks forward (plus two 7-block
     * side fissures when empowered), and a spore patch sets near its end.
     */
    static boolean capCrash(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float power = u.power();
        boolean empowered = u.empowered();
        Vec3 dir = GearKit.flatLook(p);
        Vec3 impact = ground(level, p.position().add(dir.scale(2.2)));
        // One hit set covers the slam and every fissure. Foes struck by the slam are skipped by
        // the fissures, and each fissure foe is hit once even where forks overlap.
        Set<Integer> hit = new HashSet<>();
        for (LivingEntity e : near(level, p, impact, 2.8)) {
            cut(level, p, e, 16F * power);
            toss(e, dir, 0.4, 0.6);
            infest(level, p, e, 2);
            u.resonate(2.0F);
            hit.add(e.getId());
        }
        Vfx.heavyImpact(level, impact, SPORE, 1.0);
        chips(level, impact.add(0, 0.2, 0), 14, 0.5);
        Vfx.smoke(level, impact.add(0, 0.3, 0), SPORE.smoke(), 6, 1.2, 1.4);
        GearKit.kick(level, p, 0.35);
        fissure(level, p, impact, dir, 8.0, power, hit, true);
        if (empowered) {
            // Two side forks at ±25°.
            fissure(level, p, impact, dir.yRot((float) Math.toRadians(25.0)),
                    7.0, power, hit, false);
            fissure(level, p, impact, dir.yRot((float) Math.toRadians(-25.0)),
                    7.0, power, hit, false);
        }
        // Six ticks matches the last fissure segment. The patch sits 8.5 ahead, just past the
        // 8-block main fissure.
        later(level, 6, () -> {
            if (alive(p, level)) {
                blight(level, p, ground(level, impact.add(dir.scale(8.5))),
                        empowered ? 3.5 : 2.5, empowered ? 160 : 100);
            }
        });
        return true;
    }

    /** An aimed fissure: telegraphed strip, then three staggered bursts. */
    static void fissure(ServerLevel level, Player p, Vec3 from, Vec3 dir,
                        double length, float power, Set<Integer> hit, boolean voice) {
        Vfx.telegraphLine(level, from, dir, length, 2.4, 6, SPORE);
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // Each fissure is split into three segments fired at ticks 2, 4 and 6. For length 8 each
        // segment is about 2.67 blocks.
        double seg = length / 3.0;
        for (int s = 0; s < 3; s++) {
            int n = s;
            later(level, 2 * (s + 1), () -> {
                if (!alive(p, level)) return;
                Vec3 pt = ground(level, from.add(dir.scale(seg * (n + 1))));
                Vfx.groundCrack(level, pt, 1.6, SPORE);
                Vfx.pillar(level, ground(level, pt.add(side.scale(0.6))), SPORE, 1.8, 0.5);
                Vfx.pillar(level, ground(level, pt.subtract(side.scale(0.6))), SPORE, 1.8, 0.5);
                chips(level, pt.add(0, 0.2, 0), 4, 0.35);
                Vec3 start = from.add(dir.scale(seg * n));
                // Each strip starts at its segment start but takes the ground height found at the
                // segment end.
                for (LivingEntity e : strip(level, p, new Vec3(start.x, pt.y, start.z),
                        dir, seg, 1.4)) {
                    if (hit.add(e.getId())) {
                        zap(level, p, e, 10F * power);
                        launch(e, e.position(), 0.0, 0.7);
                        infest(level, p, e, 1);
                    }
                }
                if (voice && n == 0) {
                    BossSounds.play(level, pt, "weapon.mycelial_maul.fissure",
                            0.9F, 0.8F);
                }
            });
        }
    }

    /**
     * <b>Puffball Vault</b> - a spore burst at the feet launches the player
     * toward the looked-at point (up to 12 blocks) with fall damage reset;
     * the landing is handled by {@link #vaultLand}.
     */
    static boolean puffballVault(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float power = u.power();
        boolean empowered = u.empowered();
        Vec3 feet = p.position();
        Vec3 off = flat(GearKit.lookPoint(level, p, 14.0).subtract(feet));
        double dist = Math.min(12.0, off.length());
        Vec3 dir = off.lengthSqr() < 1.0e-4 ? GearKit.flatLook(p) : off.normalize();
        Vfx.explosion(level, feet, SPORE, 1.4);
        Vfx.smoke(level, feet, SPORE.smoke(), 8, 1.2, 1.4);
        Vfx.embers(level, feet, SPORE.glow(), 12, 1.6);
        chips(level, feet.add(0, 0.2, 0), 8, 0.4);
        for (LivingEntity e : near(level, p, feet, 3.0)) {
            zap(level, p, e, 6F * power);
            launch(e, feet, 0.8, 0.25);
            infest(level, p, e, 1);
        }
        // Horizontal speed scales with distance: 12 blocks gives 1.0, and anything under 4.8
        // blocks gives the 0.4 floor.
        double speed = Mth.clamp(dist / 12.0, 0.4, 1.2);
        p.setDeltaMovement(dir.x * speed, 0.95, dir.z * speed);
        p.syncVelocity = true;
        p.resetFallDistance();
        every(level, age -> {
            if (!alive(p, level)) return false;
            // Fall distance is reset every airborne tick, so the landing deals no fall damage to
            // the player.
            p.resetFallDistance();
            if (age % 2 == 0) {
                Vfx.trail(level, p.position().add(0, 0.5, 0), SPORE, 0.6);
                Vfx.smoke(level, p.position().add(0, 0.3, 0), SPORE.smoke(), 1, 0.2, 0.9);
            }
            // The first four ticks are ignored so the launch tick, still on the ground, does not
            // end the vault. After 40 ticks the landing fires wherever the player is.
            if ((age > 4 && (p.onGround() || p.isInWater())) || age >= 40) {
                vaultLand(level, p, power, empowered);
                return false;
            }
            return true;
        });
        return true;
    }

    static void vaultLand(ServerLevel level, Player p, float power, boolean empowered) {
        // If the player is still airborne, the slam lands on the ground beneath them.
        Vec3 at = p.onGround() ? p.position() : ground(level, p.position());
        for (LivingEntity e : near(level, p, at, 5.0)) {
            double d = Math.min(5.0, gap(e, at));
            // Damage falls off with gap: 20 at contact, 15 at 2.5 and 10 at 5, all times power.
            cut(level, p, e, (float) (20.0 * (1.0 - 0.5 * d / 5.0)) * power);
            launch(e, at, 0.2, 0.6);
            if (movable(e)) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), p);
            }
            infest(level, p, e, 2);
            GearState.of(p).addResonance(MAUL, 3F); // the maul's own trait only
        }
        Vfx.heavyImpact(level, at, SPORE, 1.2);
        Vfx.groundCrack(level, at, 5.0, SPORE);
        Vfx.shockwave(level, at, SPORE, 5.0);
        chips(level, at.add(0, 0.3, 0), 16, 0.55);
        for (int i = 0; i < 8; i++) {
            Vfx.smoke(level, at.add(ahead(45.0 * i, 2.5)).add(0, 0.3, 0),
                    SPORE.smoke(), 2, 0.4, 1.2);
        }
        GearKit.kick(level, p, 0.4);
        GearKit.sound(level, p, 1.3F, 0.8F, "weapon.mycelial_maul.land",
                "weapon.mycelial_maul.use");
        // A ring of sleeper mines around the landing; six when empowered.
        int count = empowered ? 6 : 4;
        double r = empowered ? 3.5 : 3.2;
        // Four mines are turned 45° so they sit diagonally around the player; six start straight
        // ahead.
        double first = empowered ? 0.0 : 45.0;
        float yaw = p.getYRot();
        for (int i = 0; i < count; i++) {
            Vec3 c = at.add(ahead(yaw + first + 360.0 / count * i, r));
            Vec3 g = floor(level, c.x, c.y + 0.5, c.z, 3, 6);
            // A spot with no floor found gets no mine, so a ring can have fewer mines than count.
            if (g != null) mine(level, p, g, 10, 100, 8F);
        }
        if (empowered) {
            blight(level, p, at, 4.0, 160);
        }
    }

    // -- the Maelstrom ------------------------------------------------------------------

    /** Each charge level pulls nearby foes inward, nicking and infesting them. */
    static void maelstromLevel(ServerLevel level, Player p, WeaponKit kit,
                               int charge, boolean max) {
        Vec3 feet = p.position();
        Vec3 tip = GearKit.tip(p);
        Vfx.vortex(level, feet, 3.0 + 1.5 * charge, 2.5, SPORE, 16);
        Vfx.gather(level, tip, SPORE, 1.2, 8);
        double r = 5.0 + 2.0 * charge;
        for (LivingEntity e : near(level, p, feet, r)) {
            // Foes within 2 blocks are not pulled, which also avoids normalising a near-zero
            // vector.
            if (flatDist(e.position(), feet) > 2.0) {
                Vec3 in = flat(feet.subtract(e.position())).normalize();
                nudge(e, new Vec3(in.x * 0.55, 0.12, in.z * 0.55));
            }
            zap(level, p, e, 2F);
            infest(level, p, e, 1);
        }
        if (charge == 1) {
            GearKit.sound(level, p, 1.0F, 0.8F, "weapon.mycelial_maul.vortex");
        }
        if (max) {
            Vfx.flare(level, tip, SPORE.core(), 1.8, 6);
            Vfx.glint(level, tip, SPORE.core(), 1.1);
            GearKit.kick(level, p, 0.15);
        }
    }

    /**
     * <b>Maelstrom Crush</b> - a slam scaling with charge; at charge 3 a ring
     * of root spikes erupts around it, and empowered a vortex keeps pulling,
     * hurting and infesting foes for three seconds.
     */
    static boolean maelstromCrush(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float power = u.power();
        // A charge of 0 is treated as level 1.
        int l = Math.max(1, u.charge());
        boolean empowered = u.empowered();
        Vec3 feet = p.onGround() ? p.position() : ground(level, p.position());
        double r = 3.5 + l;
        for (LivingEntity e : near(level, p, feet, r)) {
            // Level 1 deals 17 in radius 4.5; level 3 deals 27 in radius 6.5. Both scale with
            // power.
            cut(level, p, e, (12F + 5F * l) * power);
            launch(e, feet, 0.3, 0.5 + 0.15 * l);
            infest(level, p, e, l);
            u.resonate(2.0F);
        }
        Vfx.heavyImpact(level, feet, SPORE, 0.7 + 0.3 * l);
        Vfx.shockwave(level, feet, SPORE, r);
        Vfx.groundCrack(level, feet, r, SPORE);
        chips(level, feet.add(0, 0.3, 0), 8 + 4 * l, 0.5);
        GearKit.kick(level, p, 0.25 + 0.1 * l);
        if (l >= 3) {
            Vfx.impactFrame(level, chest(p), 18.0, 0x40E8C8, 0.35F);
            // The spikes ring 1.5 past the crush, at 8.0 for level 3.
            double ring = r + 1.5;
            float yaw = p.getYRot();
            Vfx.telegraphCircle(level, feet, ring + 1.5, 6, SPORE);
            later(level, 6, () -> rootquake(level, p, feet, ring, yaw, power));
        }
        if (empowered) {
            Vfx.vortex(level, feet, 6, 3, SPORE, 60);
            every(level, age -> {
                // The vortex runs for 60 ticks, and its zap pulses fall at ages 20, 40 and 60.
                if (!alive(p, level) || age > 60) return false;
                for (LivingEntity e : near(level, p, feet, 7.0)) {
                    Vec3 in = flat(feet.subtract(e.position()));
                    // Foes within 0.5 of the centre are not pulled.
                    if (in.lengthSqr() > 0.25) nudge(e, in.normalize().scale(0.06));
                }
                if (age % 20 == 0) {
                    for (LivingEntity e : near(level, p, feet, 6.0)) {
                        zap(level, p, e, 3F);
                        infest(level, p, e, 1);
                    }
                    Vfx.ring(level, feet, SPORE.glow(), 6.0, 12);
                    Vfx.embers(level, feet.add(0, 1, 0), SPORE.glow(), 8, 3.0);
                }
                return true;
            });
        }
        return true;
    }

    /** Eight root spikes ring the crush's edge; each foe is hit at most once. */
    static void rootquake(ServerLevel level, Player p, Vec3 centre, double radius,
                          float yaw, float power) {
        if (!alive(p, level)) return;
        Set<Integer> hit = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            Vec3 pt = ground(level, centre.add(ahead(yaw + 45 * i, radius)));
            Vfx.pillar(level, pt, SPORE, 2.2, 0.6);
            Vfx.groundCrack(level, pt, 1.2, SPORE);
            for (LivingEntity e : near(level, p, pt, 1.5)) {
                if (hit.add(e.getId())) {
                    zap(level, p, e, 10F * power);
                    launch(e, e.position(), 0.0, 0.8);
                }
            }
        }
        chips(level, centre.add(0, 0.3, 0), 10, 0.6);
        BossSounds.play(level, centre, "weapon.mycelial_maul.fissure", 1.0F, 0.7F);
    }

    // -- passive ---------------------------------------------------------------------

    /**
     * <b>Sporeshock</b> - every hit infests the target and every other foe
     * within 2.5 of it; a target that already had three stacks is rooted
     * briefly.
     */
    static void sporeshock(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p) || !infestable(t)) return;
        // Rooting is judged on the stacks before this hit adds one.
        boolean rooted = stacks(t) >= 3;
        Vec3 c = centre(t);
        infest(level, p, t, 1);
        for (LivingEntity o : near(level, p, c, 2.5)) {
            // Splash stacks can cap neighbours and queue bursts of their own.
            if (o != t) infest(level, p, o, 1); // the splash may climb - and burst
        }
        if (rooted && movable(t)) {
            t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 3), p);
            Vfx.groundCrack(level, t.position(), 1.0, SPORE);
        }
        Vfx.ring(level, t.position(), SPORE.glow(), 2.5, 10);
        Vfx.embers(level, c, SPORE.glow(), 8, 1.6);
        Vfx.smoke(level, t.position().add(0, 0.4, 0), SPORE.smoke(), 4, 1.0, 1.0);
        GearKit.procSound(level, t, MAUL);
    }

    // -- icon: the Sporecaster ---------------------------------------------------------

    /**
     * <b>Puffball Barrage</b> - lobs three puffballs (five when empowered) at
     * a ring around the looked-at floor; empowered bursts also leave mines.
     */
    static boolean puffballBarrage(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float power = u.power();
        boolean empowered = u.empowered();
        // The aim is stepped 0.3 back along the look so it sits in front of the surface that was
        // hit.
        Vec3 aim = GearKit.lookPoint(level, p, 24.0).subtract(p.getLookAngle().scale(0.3));
        Vec3 g = floor(level, aim.x, aim.y, aim.z, 2, 20);
        Vec3 centre = g != null ? g : aim;
        int count = empowered ? 5 : 3;
        double r = empowered ? 2.4 : 1.8;
        // Puffballs are spaced 2 ticks apart, or 1 tick when empowered.
        int spacing = empowered ? 1 : 2;
        float yaw = p.getYRot();
        for (int k = 0; k < count; k++) {
            Vec3 c = centre.add(ahead(yaw + 360.0 / count * k, r));
            Vec3 cg = floor(level, c.x, c.y + 0.5, c.z, 3, 6);
            Vec3 target = cg != null ? cg : c;
            if (k == 0) {
                lobPuffball(level, p, target, power, empowered);
            } else {
                later(level, spacing * k, () -> {
                    if (alive(p, level)) lobPuffball(level, p, target, power, empowered);
                });
            }
        }
        GearKit.muzzle(level, p, SPORE, 1.0);
        Vfx.smoke(level, GearKit.tip(p), SPORE.smoke(), 3, 0.3, 0.8);
        return true;
    }

    /** A ballistic puffball aimed to reach {@code target} in 12 ticks. */
    static void lobPuffball(ServerLevel level, Player p, Vec3 target, float power,
                            boolean mine) {
        Vec3 from = GearKit.tip(p);
        int flight = 12;
        double g = 0.06;
        // Ballistic start velocity for a pod that adds gravity before each move. After n ticks the
        // height change is n·vy − g·n(n+1)/2. With vy = dy/12 + g·13/2, that comes to exactly dy
        // at n = 12. The horizontal part covers the offset in 12 equal steps, so the pod reaches
        // the target on tick 12 unless something blocks it.
        Vec3 v = target.subtract(from).scale(1.0 / flight)
                .add(0, g * (flight + 1) / 2.0, 0);
        Pod pod = new Pod(level, p, from, v);
        pod.gravity = g;
        pod.radius = 0.5;
        // Life 40 leaves room past the 12-tick flight, so a pod that misses still bursts.
        pod.life = 40;
        pod.onBurst = at -> podBurst(level, p, at, power, mine);
        pod.fly();
        Vfx.flare(level, from, SPORE.glow(), 0.8, 4);
    }

    static void podBurst(ServerLevel level, Player p, Vec3 at, float power,
                         boolean mine) {
        for (LivingEntity e : near(level, p, at, 2.5)) {
            zap(level, p, e, 6F * power);
            e.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0), p);
            infest(level, p, e, 1);
            GearState.of(p).addResonance(CASTER, 2F); // the caster's own trait only
        }
        Vfx.explosion(level, at, SPORE, 1.1);
        Vfx.embers(level, at, SPORE.glow(), 10, 1.4);
        Vfx.smoke(level, at, SPORE.smoke(), 4, 0.8, 1.2);
        BossSounds.play(level, at, "weapon.sporecaster.pod", 1.0F,
                1.1F + level.getRandom().nextFloat() * 0.2F);
        if (mine) {
            Vec3 g = floor(level, at.x, at.y + 0.3, at.z, 2, 4);
            if (g != null) mine(level, p, g, 10, 60, 6F);
        }
    }

    /**
     * <b>Gill Torrent</b> - a spore cone fired in five pulses (seven when
     * empowered, wider and longer) five ticks apart while the caster is
     * slowed; it stops once the caster is put away. The empowered last pulse
     * bursts any foe carrying three or more stacks.
     */
    static boolean gillTorrent(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float power = u.power();
        boolean empowered = u.empowered();
        int pulses = empowered ? 7 : 5;
        double half = empowered ? 24.0 : 18.0;
        double range = empowered ? 13.0 : 10.0;
        p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                25 + (pulses - 5) * 5, 1, false, false, true));
        boolean[] stopped = {false};
        for (int k = 0; k < pulses; k++) {
            int n = k;
            boolean last = k == pulses - 1;
            if (k == 0) {
                torrentPulse(level, p, 0, last, power, empowered, half, range);
            } else {
                later(level, 5 * k, () -> {
                    if (stopped[0] || !alive(p, level) || !holding(p, CASTER)) {
                        stopped[0] = true;
                        return;
                    }
                    torrentPulse(level, p, n, last, power, empowered, half, range);
                });
            }
        }
        return true;
    }

    static void torrentPulse(ServerLevel level, Player p, int k, boolean last,
                             float power, boolean empowered, double half,
                             double range) {
        Vec3 eye = GearKit.eye(p);
        Vec3 look = p.getLookAngle();
        // half is the cone's half-angle: 18° normally, 24° empowered.
        double cos = Math.cos(Math.toRadians(half));
        Vec3 end = eye.add(look.scale(range));
        for (LivingEntity e : near(level, p, eye, range)) {
            Vec3 to = centre(e).subtract(eye);
            // Inside when the centre is in the cone or the look ray crosses the hitbox.
            boolean inside = to.lengthSqr() < 1.0e-4 || to.normalize().dot(look) > cos
                    || e.getBoundingBox().inflate(0.5).clip(eye, end).isPresent();
            if (!inside || !p.hasLineOfSight(e)) continue;
            zap(level, p, e, 5F * power);
            // The empowered last pulse bursts a foe with three or more stacks directly, skipping
            // the queue and its three-tick delay.
            if (empowered && last && stacks(e) >= 3) {
                sporeburst(level, p, e);
            } else {
                infest(level, p, e, 1);
            }
            nudge(e, flat(look).scale(0.15));
        }
        Vfx.streaks(level, eye.add(look.scale(0.8)), look, SPORE, 8);
        for (double f : new double[]{0.25, 0.5, 0.75}) {
            double d = range * f;
            Vfx.smoke(level, eye.add(look.scale(d)), SPORE.smoke(), 2, 0.3 * d, 0.9);
        }
        Vfx.embers(level, eye.add(look.scale(range * 0.4)), SPORE.glow(), 8, 1.5);
        GearKit.muzzle(level, p, SPORE, 0.7);
        if (k == 0) Vfx.telegraphCone(level, p.position(), p.getYRot(),
                (float) half, range, 4, SPORE);
        // Recoil eases the caster back while channelling.
        p.setDeltaMovement(p.getDeltaMovement().subtract(look.scale(0.08)));
        p.syncVelocity = true;
    }

    /** The Sporefall's zone: the looked-at floor, up to 32 blocks away. */
    static Vec3 fallZone(ServerLevel level, Player p) {
        Vec3 aim = GearKit.lookPoint(level, p, 32.0).subtract(p.getLookAngle().scale(0.3));
        Vec3 g = floor(level, aim.x, aim.y, aim.z, 2, 24);
        return g != null ? g : aim;
    }

    /** Marks the Sporefall zone as the charge builds. */
    static void sporefallLevel(ServerLevel level, Player p, WeaponKit kit,
                               int charge, boolean max) {
        Vec3 zone = fallZone(level, p);
        Vec3 tip = GearKit.tip(p);
        Vfx.telegraphCircle(level, zone, 3.0 + 1.5 * charge, 12, ROT);
        if (charge == 1) {
            Vfx.runeCircle(level, zone, 4.0, ROT, 60, 0.04F, Vfx.Rune.GLYPH);
        }
        Vfx.gather(level, tip, ROT, 1.2, 8);
        if (max) {
            Vfx.chargeUp(level, tip, ROT, 8);
            Vfx.glint(level, tip, ROT.core(), 1.1);
        }
    }

    /**
     * <b>Sporefall</b> - one wave of four spore meteors per charge level,
     * eight ticks apart, over a zone whose radius grows with charge; at
     * charge 4 a crown spore falls last. Empowered, meteors target infested
     * foes first, each at most once per cast.
     */
    static boolean sporefall(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float power = u.power();
        boolean empowered = u.empowered();
        int l = Math.max(1, u.charge());
        Vec3 zone = fallZone(level, p);
        // The zone radius is 4.5 at level 1 and 9 at level 4.
        double r = 3.0 + 1.5 * l;
        Vec3 tip = GearKit.tip(p);
        GearKit.muzzle(level, p, ROT, 1.2);
        Vfx.beam(level, tip, tip.add(0, 12, 0), ROT, 0.3, 6);
        Vfx.streaks(level, tip, new Vec3(0, 1, 0), ROT, 8);
        Vfx.runeCircle(level, zone, r, ROT, 8 * (l - 1) + 24, 0.05F, Vfx.Rune.GLYPH);
        // used is shared by every wave of the cast, so an infested foe is targeted by at most one
        // meteor per cast.
        Set<Integer> used = new HashSet<>(); // foes already targeted this cast
        for (int w = 0; w < l; w++) {
            if (w == 0) {
                sporeWave(level, p, zone, r, power, empowered, used);
            } else {
                later(level, 8 * w, () -> {
                    if (alive(p, level)) sporeWave(level, p, zone, r, power, empowered, used);
                });
            }
        }
        if (l >= 4) {
            // At level 4, waves fall at ticks 0, 8, 16 and 24. The crown's circle shows at 18, and
            // the crown starts at 26, striking 16 ticks later.
            later(level, 18, () -> {
                if (alive(p, level)) Vfx.telegraphCircle(level, zone, 5.0, 24, ROT);
            });
            later(level, 26, () -> every(level, age -> crownSpore(level, p, zone, power, age)));
        }
        return true;
    }

    /**
     * One wave of four meteors: when empowered, infested foes near the zone
     * not yet targeted come first in random order; the rest land at random
     * spots, one per quarter of the zone.
     */
    static void sporeWave(ServerLevel level, Player p, Vec3 zone, double r,
                          float power, boolean empowered, Set<Integer> used) {
        List<LivingEntity> marks = new ArrayList<>();
        if (empowered) {
            for (LivingEntity e : near(level, p, zone, r + 4.0)) {
                if (stacks(e) > 0 && !used.contains(e.getId())) marks.add(e);
            }
            Collections.shuffle(marks);
        }
        for (int q = 0; q < 4; q++) {
            Vec3 m;
            if (!marks.isEmpty()) {
                // Marks are taken from the end of the shuffled list.
                LivingEntity e = marks.remove(marks.size() - 1);
                used.add(e.getId());
                m = ground(level, e.position()); // the floor under the foe now
            } else {
                // Each meteor lands in its own 90° quarter, at 30% to 100% of the radius.
                double ang = 90.0 * q + level.getRandom().nextDouble() * 90.0;
                double rr = r * (0.3 + 0.7 * level.getRandom().nextDouble());
                m = ground(level, zone.add(ahead(ang, rr)));
            }
            // Only the first meteor of each wave plays a sound.
            meteor(level, p, m, power, q == 0);
        }
    }

    /** A spore meteor falling for 14 ticks onto {@code m}. */
    static void meteor(ServerLevel level, Player p, Vec3 m, float power,
                       boolean voice) {
        Vfx.telegraphCircle(level, m, 2.2, 14, ROT);
        Vfx.meteorTrail(level, m.add(0, 12, 0), new Vec3(0, -0.86, 0), ROT);
        every(level, age -> {
            if (!alive(p, level)) return false;
            // The trail drops from 12 blocks at 0.86 per tick, so it reaches the ground at about
            // the 14-tick strike.
            if (age < 14) {
                if (age % 2 == 0) {
                    Vfx.meteorTrail(level, m.add(0, 12 - 0.86 * age, 0),
                            new Vec3(0, -0.86, 0), ROT);
                }
                return true;
            }
            for (LivingEntity e : near(level, p, m, 2.2)) {
                zap(level, p, e, 7F * power);
                infest(level, p, e, 1);
            }
            Vfx.heavyImpact(level, m, ROT, 0.5);
            Vfx.smoke(level, m.add(0, 0.3, 0), ROT_SMOKE, 3, 0.8, 1.2);
            if (voice) {
                BossSounds.play(level, m, "weapon.sporecaster.meteor", 1.0F,
                        0.9F + level.getRandom().nextFloat() * 0.2F);
            }
            return false;
        });
    }

    /** The crown spore: falls for 16 ticks, then strikes and withers everything within 5. */
    static boolean crownSpore(ServerLevel level, Player p, Vec3 zone, float power,
                              int age) {
        if (!alive(p, level)) return false;
        if (age < 16) {
            // The crown's head falls 1 block per tick, from 16 blocks down to 1.
            Vec3 head = zone.add(0, 16 - age, 0);
            Vfx.meteorTrail(level, head, new Vec3(0, -1, 0), ROT);
            if (age % 2 == 0) Vfx.flare(level, head, ROT_GLOW, 2.2, 4);
            return true;
        }
        for (LivingEntity e : near(level, p, zone, 5.0)) {
            zap(level, p, e, 18F * power);
            e.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 0), p);
            infest(level, p, e, 2);
        }
        Vfx.heavyImpact(level, zone, ROT, 1.6);
        Vfx.nova(level, zone, ROT, 5.0);
        Vfx.impactFrame(level, zone, 20.0, ROT_GLOW, 0.3F);
        Vfx.debris(level, zone.add(0, 0.5, 0), Vfx.Debris.ASH, ROT_GLOW, 18, 0.5);
        BossSounds.play(level, zone, "weapon.sporecaster.crown", 1.6F, 0.9F);
        return false;
    }

    // -- passive ----------------------------------------------------------------------

    /**
     * <b>Harvest</b> - a hit consumes the target's stacks: 3 damage and 1
     * healing per stack, plus 5 resonance per stack.
     */
    static void harvest(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) return;
        // consume also cancels a queued burst, so harvesting a capped foe stops its eruption.
        int n = consume(t);
        if (n <= 0) return;
        Vec3 c = centre(t);
        // A foe killed before this point still heals the player and gives resonance.
        if (t.isAlive()) zap(level, p, t, 3 * n);
        p.heal(n);
        GearState.of(p).addResonance(CASTER, 5F * n);
        Vfx.gather(level, c, SPORE, 1.2, 4 + 2 * n);
        Vfx.beam(level, c, chest(p), SPORE, 0.12, 6);
        Vfx.flare(level, chest(p), SPORE.glow(), 0.8, 6);
        GearKit.procSound(level, t, CASTER);
    }

    // -- the Carapace ------------------------------------------------------------------

    /**
     * <b>Carapace</b> - an attacker breathes in one stack, at most once a
     * second per attacker; with the full set, a hit that leaves the wearer
     * under 30% health raises the Shroom Shelf (one-minute cooldown).
     */
    static void carapaceHurt(ServerLevel level, Player p, @Nullable LivingEntity attacker,
                             DamageSource source, float taken, int pieces) {
        long now = level.getGameTime();
        if (attacker != null && infestable(attacker)) {
            Long last = BREATHED.get(attacker);
            // Each attacker breathes in at most one stack per 20 ticks.
            if (last == null || now - last >= 20) {
                BREATHED.put(attacker, now);
                infest(level, p, attacker, 1);
                Vfx.smoke(level, chest(p), SPORE.smoke(), 4, 0.5, 1.2);
                Vfx.embers(level, centre(attacker), SPORE.glow(), 6, 0.8);
            }
        }
        // The threshold is 30% of max health: with 20 max health, the Shelf rises below 6.
        if (pieces >= 4 && taken > 0.0F && p.isAlive()
                && p.getHealth() < p.getMaxHealth() * 0.3F) {
            GearState state = GearState.of(p);
            if (state.ready(SHELL_KEY)) {
                // A 1200-tick (one-minute) cooldown starts when the Shelf rises.
                state.cooldown(SHELL_KEY, 1200);
                shelfShell(level, p);
            }
        }
    }

    /** The Shroom Shelf: absorption and resistance, pulsing spores at nearby foes every second. */
    static void shelfShell(ServerLevel level, Player p) {
        p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 160, 1));
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 160, 0));
        Vfx.shieldBubble(level, chest(p), 1.4, SPORE, 22);
        chips(level, chest(p), 16, 0.4);
        Vfx.auraRing(level, p.position(), SPORE, 1.6);
        GearKit.sound(level, p, 1.2F, 0.9F, "weapon.sporecaster.shell");
        every(level, age -> {
            if (!alive(p, level)) return false;
            if (age % 20 == 0) {
                Vec3 feet = p.position();
                for (LivingEntity e : near(level, p, feet, 4.0)) {
                    zap(level, p, e, 4F);
                    infest(level, p, e, 1);
                }
                Vfx.ring(level, feet, SPORE.glow(), 4.0, 12);
                Vfx.smoke(level, feet.add(0, 0.4, 0), SPORE.smoke(), 4, 1.5, 1.2);
                // The bubble is redrawn only while absorption remains.
                if (age < 160 && p.getAbsorptionAmount() > 0) {
                    Vfx.shieldBubble(level, chest(p), 1.4, SPORE, 22);
                }
            }
            // The pulses run 160 ticks, matching the absorption and resistance.
            return age < 160;
        });
    }

    /**
     * <b>Deathcap Bloom</b> - after a short wind-up a bloom hits, infests and
     * throws back foes within 10; then the stacks of the sixteen nearest
     * infested foes within 16 are consumed for 4 damage each (a full five
     * also bursts), and a ring is left at the wearer's feet for eight
     * seconds that heals allies and pushes foes out.
     */
    static boolean deathcapBloom(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 feet = p.position();
        Vec3 chest = chest(p);
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 16, 1, false, false, true));
        Vfx.chargeUp(level, chest, ROT, 14);
        Vfx.telegraphCircle(level, feet, 10, 14, ROT);
        Vfx.runeCircle(level, feet, 4.0, ROT, 30, 0.06F, Vfx.Rune.GLYPH);
        Vfx.vortex(level, feet, 3, 3, ROT, 14);
        Vfx.gather(level, chest, ROT, 3.0, 16);
        // The bloom lands at tick 14 and the detonation at 16. The bloom's stacks are added
        // without queuing a burst, so a foe it fills to 5 bursts from the detonation rather than
        // from the queue.
        later(level, 14, () -> bloom(level, p));
        later(level, 16, () -> detonate(level, p));
        return true;
    }

    static void bloom(ServerLevel level, Player p) {
        if (!alive(p, level)) return;
        Vec3 chest = chest(p);
        Vfx.nova(level, chest, ROT, 10.0);
        Vfx.explosion(level, chest, ROT, 2.5);
        Vfx.radialFlash(level, chest, 16.0, ROT_GLOW, 0.35F);
        Vfx.debris(level, chest, Vfx.Debris.ASH, ROT_GLOW, 24, 0.5);
        Vfx.smoke(level, chest, ROT_SMOKE, 10, 3.0, 2.2);
        for (LivingEntity e : near(level, p, chest, 10.0)) {
            zap(level, p, e, 12F);
            infest(level, p, e, 2, false); // a bloom seeds the field, never a chain
            launch(e, p.position(), 1.0, 0.4);
        }
        GearKit.sound(level, p, 1.8F, 0.85F, "weapon.sporecaster.bloom");
        GearKit.kick(level, p, 0.35);
    }

    static void detonate(ServerLevel level, Player p) {
        if (!alive(p, level)) return;
        Vec3 chest = chest(p);
        List<LivingEntity> rotting = new ArrayList<>();
        for (LivingEntity e : near(level, p, chest, 16.0)) {
            if (stacks(e) > 0) rotting.add(e);
        }
        rotting.sort(Comparator.comparingDouble(e -> centre(e).distanceToSqr(chest)));
        int beams = 0;
        // At most the 16 nearest foes are consumed, and beams are drawn to only the first 10.
        for (int i = 0; i < Math.min(16, rotting.size()); i++) {
            LivingEntity e = rotting.get(i);
            Vec3 c = centre(e);
            int n = consume(e);
            zap(level, p, e, 4 * n);
            if (n >= 5) sporeburst(level, p, e);
            if (beams++ < 10) Vfx.beam(level, chest, c, SPORE, 0.12, 8);
            Vfx.nova(level, c, SPORE, 1.2 + 0.2 * n);
        }
        // The ring: allies inside regenerate, foes are pushed out.
        Vec3 at = ground(level, p.position());
        Vfx.ward(level, at, 3, SPORE, 160);
        Vfx.runeCircle(level, at, 3.0, SPORE, 160, 0.03F, Vfx.Rune.GLYPH);
        long now = level.getGameTime();
        RINGS.put(p.getUUID(), new Ring(level, p.getUUID(), at, 3.0, now, now + 160));
    }

    // -- projectiles -------------------------------------------------------------------

    /** A spore projectile that flies until it hits, strikes a wall or runs out of life. */
    private static final class Pod implements Ticker {
        private final ServerLevel level;
        private final Player owner;
        private Vec3 pos;
        private Vec3 vel;
        private double gravity;
        private double radius = 0.5;
        private int life = 40;
        /** Passes through foes, calling {@link #onHit} for each, instead of bursting. */
        private boolean pierce;
        /** Drawn as a travelling slash arc rather than a trail. */
        private boolean crescent;
        private double reach = 1.6;
        private final Set<Integer> hit = new HashSet<>();
        private BiConsumer<LivingEntity, Vec3> onHit = (e, at) -> {};
        private Consumer<Vec3> onBurst = at -> {};

        private Pod(ServerLevel level, Player owner, Vec3 pos, Vec3 vel) {
            this.level = level;
            this.owner = owner;
            this.pos = pos;
            this.vel = vel;
        }

        private void fly() {
            draw(0);
            every(level, this);
        }

        @Override
        public boolean tick(int age) {
            if (!alive(owner, level)) return false;
            // Once its life runs out, the pod bursts where it is.
            if (age > life) {
                onBurst.accept(pos);
                return false;
            }
            // Gravity is applied before the move. lobPuffball's (flight + 1) / 2 term depends on
            // this order, so swapping the two lines would make lobbed pods fall short.
            vel = vel.add(0, -gravity, 0);
            Vec3 from = pos;
            Vec3 to = from.add(vel);
            // A pod flying into unloaded terrain ends silently, without bursting.
            if (!level.isLoaded(BlockPos.containing(to))) return false;
            Vec3 wall = null;
            // Only block colliders stop the pod; fluids do not.
            BlockHitResult bh = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, owner));
            if (bh.getType() != HitResult.Type.MISS) {
                wall = bh.getLocation();
                to = wall;
            }
            Vec3 a = from;
            Vec3 b = to;
            List<LivingEntity> found = new ArrayList<>();
            for (LivingEntity e : GearKit.enemies(level, owner, a.add(b).scale(0.5),
                    a.distanceTo(b) / 2.0 + radius + 4.0)) {
                AABB box = e.getBoundingBox().inflate(radius);
                // The hit set keeps a piercing pod from striking the same foe twice.
                // box.contains(a) catches a foe already overlapping the pod's start point.
                if (!hit.contains(e.getId()) && (box.contains(a) || box.clip(a, b).isPresent())) {
                    found.add(e);
                }
            }
            // Nearest foe along the path first.
            found.sort(Comparator.comparingDouble(e -> e.getBoundingBox().getCenter().distanceToSqr(a)));
            for (LivingEntity e : found) {
                hit.add(e.getId());
                AABB box = e.getBoundingBox().inflate(radius);
                Vec3 at = box.contains(a) ? a : box.clip(a, b).orElse(a);
                if (!pierce) {
                    pos = at;
                    onBurst.accept(at);
                    return false;
                }
                onHit.accept(e, at);
            }
            if (wall != null) {
                // Burst just short of the wall.
                Vec3 back = vel.lengthSqr() > 1.0e-6 ? vel.normalize().scale(0.15) : Vec3.ZERO;
                pos = wall.subtract(back);
                onBurst.accept(pos);
                return false;
            }
            pos = b;
            draw(age);
            return true;
        }

        private void draw(int age) {
            if (crescent) {
                // Crescent arcs are drawn every second tick, and only while the pod is moving.
                if (age % 2 == 0 && vel.lengthSqr() > 1.0e-6) {
                    Vec3 dir = vel.normalize();
                    Vfx.slashArc(level, pos.subtract(dir.scale(reach * 0.7)), yawOf(dir), 0.0F, reach,
                            SPORE, 150.0F);
                    Vfx.embers(level, pos, SPORE.glow(), 3, 0.6);
                }
            } else {
                Vfx.trail(level, pos, SPORE, 0.45);
                if (age % 3 == 0) {
                    Vfx.smoke(level, pos, SPORE.smoke(), 1, 0.05, 0.7);
                }
            }
        }
    }
}
