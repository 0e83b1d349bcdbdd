/*
 * Defines three weapons and a four-piece armor set for the gear framework, each ability a static
 * helper registered through the weapon and armor builders. An ability either acts at once or
 * queues work in one of two ways: later schedules a one-shot runnable for a game time, and every
 * adds a ticker that runs each level tick until it returns false. Tracer is the shared projectile
 * ticker; it reports each entity hit and the reason its flight ended to callbacks supplied per
 * ability. Static maps hold per-target hit streaks, End-sight marks with their expiry tick, and
 * one aegis record per wearer. The queues and maps are all emptied when the server stops.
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
import com.talmemex.mysticalterrain.gear.WeaponKit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Ender Dragon gear: the Voidreaver, Wyrmspine Glaive and Endseer Staff,
 * plus the void dragon armor set.
 */
public final class EnderDragonArsenal extends Arsenal {

    private static final Vfx.Palette MONO = Vfx.Palette.MONO;
    /**
     * Bright accent for glints, flares and shards, paired with BLACK for smoke throughout the
     * effects.
     */
    private static final int WHITE = 0xFFFFFF;
    private static final int BLACK = 0x0A0A0C;
    /**
     * Multiplier that mark returns while a target's End-sight mark is running; orb, collapse and
     * lance damage are scaled by it, e.g. 7 orb damage becomes 9.1 against a marked target.
     */
    private static final float MARK_BONUS = 1.3F;

    // --- world hooks ---------------------------------------------------------

    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Tickers called once per level tick with a rising age until they return false or throw; TASKS
     * beside it holds one-shot runnables keyed by their due game time.
     */
    private static final List<Live> LIVE = new ArrayList<>();
    /** Per-target scar streak: hit count and last hit tick. */
    private static final Map<LivingEntity, long[]> SCARS = new WeakHashMap<>();
    /** End-sight marks and when they lapse. */
    private static final Map<LivingEntity, Long> MARKS = new WeakHashMap<>();
    /** One aegis per wearer, keyed by player id. */
    private static final Map<UUID, Aegis> AEGIS = new HashMap<>();
    /**
     * Guards hook so that building more than one arsenal instance registers the tick and stop
     * listeners only once; nothing sets it back to false.
     */
    private static boolean hooked;

    /**
     * Passes the gear id, armor set id and palette to Arsenal, then makes sure the world listeners
     * exist before any ability can queue work.
     */
    public EnderDragonArsenal() {
        super("ender_dragon", "void_dragon_armor", Vfx.Palette.MONO);
        hook();
    }

    // --- weapons -------------------------------------------------------------

    @Override
    protected void weapons() {
        // Every third hit in a streak erupts.
        weapon("voidreaver", 12.0F, -3.0F)
                .primary(Active.of(160, EnderDragonArsenal::riftcleave).empowered(60))
                .alternate(Active.of(280, EnderDragonArsenal::shatterfall).empowered(50))
                .charge(Charge.of(3, 12).perLevel(0.4F).pose(ItemUseAnimation.TRIDENT)
                        .onLevel(EnderDragonArsenal::edgeLevel))
                .passive(EnderDragonArsenal::riftscar).resonancePerHit(12.0F);

        // Charging throws the javelin.
        weapon("wyrmspine_glaive", 10.0F, -2.7F)
                .primary(Active.of(140, EnderDragonArsenal::tailTempest).empowered(40))
                .alternate(Active.of(180, EnderDragonArsenal::talonRake).empowered(40))
                .charge(Charge.of(3, 10).pose(ItemUseAnimation.TRIDENT)
                        .onLevel(EnderDragonArsenal::javelinLevel)
                        .cast(Active.of(240, EnderDragonArsenal::javelin).empowered(50)))
                .passive(EnderDragonArsenal::skyrend).resonancePerHit(10.0F);

        // Orbs home on the looked-at or marked target; charging fires the lance.
        weapon("endseer_staff", 5.0F, -2.4F)
                .primary(Active.of(80, EnderDragonArsenal::endOrbs).empowered(30))
                .alternate(Active.of(320, EnderDragonArsenal::eventHorizon).empowered(60))
                .charge(Charge.of(4, 10).pose(ItemUseAnimation.BOW)
                        .onLevel(EnderDragonArsenal::lanceLevel)
                        .cast(Active.of(280, EnderDragonArsenal::voidLance).empowered(40)))
                .passive(EnderDragonArsenal::endsight).resonancePerHit(8.0F);
    }

    // --- armor ---------------------------------------------------------------

    @Override
    protected void armor(ArmorKit set) {
        set.toughness(4.0).knockback(0.125);
        // Two pieces strip Darkness.
        set.twoPiece((level, p, pieces) -> {
            // Checked only on game ticks divisible by 10, so Darkness can last up to nine ticks
            // before it is stripped.
            if (level.getGameTime() % 10 == 0 && p.hasEffect(MobEffects.DARKNESS)) {
                p.removeEffect(MobEffects.DARKNESS);
            }
        });
        // aegisTick keeps the shard record fresh; guard and aegisBlock treat a record not
        // refreshed within two ticks as gone.
        set.fourPiece(EnderDragonArsenal::aegisTick);
        set.allowDamage(EnderDragonArsenal::guard);
        set.active(600, EnderDragonArsenal::lastLight);
    }

    // --- world tasks ---------------------------------------------------------

    private static void hook() {
        // Repeat calls return at once, so each listener is registered a single time.
        if (hooked) {
            return;
        }
        hooked = true;
        // End-of-tick fires for every ServerLevel, and tickWorld only handles the entries recorded
        // for the level passed in.
        ServerTickEvents.END_LEVEL_TICK.register(EnderDragonArsenal::tickWorld);
        // Drops queued tasks, tickers and per-entity state on server stop, so no level or entity
        // references carry over to a server started later in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            TASKS.clear();
            LIVE.clear();
            SCARS.clear();
            MARKS.clear();
            AEGIS.clear();
        });
    }

    /**
     * Math.max turns zero or negative delays into one tick. Example: ticks 0 at game time 100
     * gives due 101; the check at the end of tick 100 fails, so the task runs at the end of tick
     * 101.
     */
    private static void later(ServerLevel level, int ticks, Runnable run) {
        TASKS.add(new Task(level, level.getGameTime() + Math.max(1, ticks), run));
    }

    /**
     * The new entry starts at age 0 and sees age 1 on its first call. If it is added while
     * tickWorld is looping over LIVE, it first runs on the next tick, because the loop works on a
     * copy.
     */
    private static void every(ServerLevel level, Ticker ticker) {
        LIVE.add(new Live(level, ticker));
    }

    private static void tickWorld(ServerLevel level) {
        // Due tasks for this level are first moved out of TASKS and only then run, so a task can
        // call later itself without disturbing the iterator. A task that throws is logged and not
        // retried.
        if (!TASKS.isEmpty()) {
            long now = level.getGameTime();
            List<Task> due = new ArrayList<>();
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.level() == level && t.due() <= now) {
                    due.add(t);
                    it.remove();
                }
            }
            for (Task t : due) {
                try {
                    t.run().run();
                } catch (RuntimeException e) {
                    MysticalTerrain.LOGGER.error("Ender Dragon gear task failed", e);
                }
            }
        }
        if (!LIVE.isEmpty()) {
            // Loops over a copy so tickers can add new tickers or finish during the loop. ++l.age
            // gives each ticker 1, 2, 3 and so on, counted only on ticks of its own level.
            for (Live l : new ArrayList<>(LIVE)) {
                if (l.level != level) {
                    continue;
                }
                boolean keep;
                try {
                    keep = l.ticker.tick(++l.age);
                } catch (RuntimeException e) {
                    MysticalTerrain.LOGGER.error("Ender Dragon gear effect failed", e);
                    // A ticker that throws is treated as finished and removed, so one failing
                    // effect cannot log every tick.
                    keep = false;
                }
                if (!keep) {
                    LIVE.remove(l);
                }
            }
        }
    }

    /**
     * True only while the player is alive, still in the world and in the level the effect began
     * in. Queued effects test this so that death or a change of dimension ends them.
     */
    static boolean alive(Player p, ServerLevel level) {
        return p.isAlive() && !p.isRemoved() && p.level() == level;
    }

    // --- tracers -------------------------------------------------------------

    private static void plainDraw(Tracer t, int age) {
        // Trail on every tick, smoke only on even ages.
        Vfx.trail(t.level, t.pos, MONO, t.size);
        if (age % 2 == 0) {
            Vfx.smoke(t.level, t.pos, BLACK, 1, 0.05, t.size * 1.4);
        }
    }

    private static void orbDraw(Tracer t, int age) {
        Vfx.flare(t.level, t.pos, WHITE, 0.5, 3);
        plainDraw(t, age);
    }

    private static void spineDraw(Tracer t, int age) {
        Vfx.meteorTrail(t.level, t.pos, t.vel, MONO);
        plainDraw(t, age);
    }

    /** Shortest distance from {@code c} to the segment {@code a}-{@code b}. */
    private static double segDist(Vec3 a, Vec3 b, Vec3 c) {
        // Projects c onto the line a-b and clamps the factor k to 0..1 so the nearest point stays
        // on the segment; a near-zero segment falls back to point a. Example: a=(0,0,0),
        // b=(4,0,0), c=(6,1,0) gives k=24/16, clamped to 1, and a distance of sqrt(5), about 2.24.
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        double k = len < 1.0E-8 ? 0 : Mth.clamp(c.subtract(a).dot(ab) / len, 0, 1);
        return c.distanceTo(a.add(ab.scale(k)));
    }

    /**
     * Projectile stepped once per tick. Each step sets the speed (ramp toward maxSpeed), steers
     * toward home or target by homing, adds gravity, then sweeps the segment from the old position
     * to the new one for blocks and enemies. The hit set holds the ids of entities already struck,
     * so one tracer damages each entity at most once.
     */
    private static final class Tracer implements Ticker {

        private final ServerLevel level;
        private final Player owner;
        private Vec3 pos;
        private Vec3 vel;
        /**
         * Starts equal to the launch speed, so ramp only speeds a tracer up once a caller raises
         * maxSpeed after construction.
         */
        private double maxSpeed;
        private double ramp;
        /**
         * Blend weight between the current heading (0) and the direction to the goal (1), applied
         * each tick; 0 turns steering off.
         */
        private double homing;
        private double gravity;
        private double radius = 0.6;
        private double size = 0.5;
        private int life = 60;
        /**
         * Number of entities the tracer may pass through; the next entity hit once this is zero or
         * less stops it.
         */
        private int pierce;
        /**
         * Ghost tracers skip the block clip and fly through walls.
         */
        private boolean ghost;
        private @Nullable LivingEntity target;
        private @Nullable Supplier<Vec3> home;
        /**
         * Set to the entity that stopped the flight just before onEnd runs with reason 2; it stays
         * null for every other end.
         */
        private @Nullable LivingEntity stopped;
        private final Set<Integer> hit = new HashSet<>();
        /**
         * Callbacks default to doing nothing, so a caller only sets the ones it needs.
         */
        private TracerHit onHit = (t, e) -> {
        };
        private TracerEnd onEnd = (t, at, why) -> {
        };
        private TracerDraw draw = EnderDragonArsenal::plainDraw;

        private Tracer(ServerLevel level, Player owner, Vec3 pos, Vec3 vel) {
            this.level = level;
            this.owner = owner;
            this.pos = pos;
            this.vel = vel;
            this.maxSpeed = vel.length();
        }

        /**
         * A home supplier takes priority over target. A target that died, was removed or left this
         * level gives null, and the tracer then flies on without steering.
         */
        private @Nullable Vec3 goal() {
            if (home != null) {
                return home.get();
            }
            LivingEntity t = target;
            return t != null && t.isAlive() && !t.isRemoved() && t.level() == level
                    ? t.getBoundingBox().getCenter() : null;
        }

        @Override
        public boolean tick(int age) {
            // A tracer whose owner is gone ends without calling onEnd, so no end effects or
            // follow-ups fire.
            if (!EnderDragonArsenal.alive(owner, level)) {
                return false;
            }
            // Expiry happens at age life + 1 and calls onEnd with reason 0 at the current
            // position.
            if (age > life) {
                onEnd.end(this, pos, 0);
                return false;
            }
            double speed = vel.length();
            // Speed is read from the current velocity, gravity included. Example for the returning
            // javelin: 0.8, then 1.2, 1.6 and so on, capped at maxSpeed 2.4.
            if (ramp > 0) {
                speed = Math.min(maxSpeed, speed + ramp);
            }
            Vec3 goal = goal();
            // The unit heading is blended toward the goal direction by homing and rescaled to
            // speed. If the blend nearly cancels out (heading straight away from the goal with
            // homing 0.5), the goal direction is used as is. With homing 0.12 each tick keeps 88%
            // of the old heading.
            if (goal != null && homing > 0 && speed > 1.0E-4) {
                Vec3 want = goal.subtract(pos);
                if (want.lengthSqr() > 1.0E-4) {
                    Vec3 steer = vel.scale(1.0 / Math.max(1.0E-4, vel.length())).lerp(want.normalize(), homing);
                    vel = (steer.lengthSqr() < 1.0E-6 ? want.normalize() : steer.normalize()).scale(speed);
                }
            } else if (ramp > 0 && vel.lengthSqr() > 1.0E-6) {
                vel = vel.normalize().scale(speed);
            }
            // Gravity is added after the speed is set, so it bends the path and also counts toward
            // the speed measured on the next tick.
            vel = vel.add(0, -gravity, 0);
            Vec3 from = pos;
            Vec3 to = from.add(vel);
            // A step into an unloaded chunk ends the tracer at its old position with reason 0 and
            // does not sweep for hits.
            if (!level.isLoaded(BlockPos.containing(to))) {
                onEnd.end(this, from, 0);
                return false;
            }
            Vec3 wall = null;
            // The block clip shortens the segment to the wall hit, so entities behind the wall are
            // not swept on this step.
            if (!ghost) {
                BlockHitResult bh = level.clip(new ClipContext(from, to,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
                if (bh.getType() != HitResult.Type.MISS) {
                    wall = bh.getLocation();
                    to = wall;
                }
            }
            List<LivingEntity> found = new ArrayList<>();
            Vec3 a = from;
            Vec3 b = to;
            // Candidates come from around the segment midpoint, within half its length plus radius
            // plus 4. The exact test requires the box inflated by radius to contain the start
            // point or to be crossed by the segment.
            for (LivingEntity e : GearKit.enemies(level, owner, a.add(b).scale(0.5), a.distanceTo(b) / 2 + radius + 4)) {
                AABB box = e.getBoundingBox().inflate(radius);
                if (!hit.contains(e.getId()) && (box.contains(a) || box.clip(a, b).isPresent())) {
                    found.add(e);
                }
            }
            // Sorts nearest first by distance from the start to the box centre, so hits and the
            // stopping entity follow the order of flight.
            found.sort(Comparator.comparingDouble(ex -> ex.getBoundingBox().getCenter().distanceToSqr(a)));
            for (LivingEntity e : found) {
                hit.add(e.getId());
                AABB box = e.getBoundingBox().inflate(radius);
                // pos moves to where the segment enters this entity's inflated box, or stays at
                // the start if it began inside, so onHit and onEnd see the contact point.
                pos = box.contains(a) ? a : box.clip(a, b).orElse(a);
                onHit.hit(this, e);
                // Post-decrement: with pierce 2 the first two entities are passed and the third
                // stops the tracer with reason 2. The stopping entity still gets onHit first.
                if (pierce-- <= 0) {
                    stopped = e;
                    onEnd.end(this, pos, 2);
                    return false;
                }
            }
            // Entities are handled before the wall, so on a tick that reaches both, entities in
            // front of the wall are hit before the tracer ends with reason 1.
            if (wall != null) {
                pos = wall;
                onEnd.end(this, wall, 1);
                return false;
            }
            pos = b;
            // Reason 3 needs a home supplier. It fires once the step passes within 1.5 blocks of
            // the home point, which is read again here.
            if (home != null && EnderDragonArsenal.segDist(a, b, home.get()) < 1.5) {
                onEnd.end(this, b, 3);
                return false;
            }
            // Drawing only happens on ticks the tracer survives.
            draw.draw(this, age);
            return true;
        }
    }

    @FunctionalInterface
    private interface TracerHit {
        void hit(Tracer tracer, LivingEntity target);
    }

    @FunctionalInterface
    private interface TracerEnd {
        // 0 spent, 1 wall, 2 stopped by an entity, 3 recalled home.
        void end(Tracer tracer, Vec3 at, int why);
    }

    @FunctionalInterface
    private interface TracerDraw {
        void draw(Tracer tracer, int age);
    }

    // --- physics vocabulary --------------------------------------------------

    /** Bosses are never displaced. */
    static boolean movable(LivingEntity e) {
        // Only position changes check this: fling, lift, nudge and the inline velocity overrides
        // elsewhere. Damage and effects still reach bosses.
        return !(e instanceof MysticalBoss b && b.isBoss()) && !(e instanceof EnderDragon) && !(e instanceof WitherBoss);
    }

    static void fling(LivingEntity e, Vec3 from, double out, double up) {
        if (!EnderDragonArsenal.movable(e)) {
            return;
        }
        // Horizontal push away from the point from. An entity standing on that point is pushed
        // opposite its facing.
        Vec3 away = new Vec3(e.getX() - from.x, 0, e.getZ() - from.z);
        away = away.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, e.getYRot()).scale(-1) : away.normalize();
        Vec3 v = e.getDeltaMovement();
        // Keeps 30% of the old horizontal speed and clears any downward speed before adding up.
        // Example: v=(1,-0.5,0), away=(0,0,1), out 0.5, up 0.25 gives (0.3, 0.25, 0.5).
        e.setDeltaMovement(v.x * 0.3 + away.x * out, Math.max(v.y, 0) + up, v.z * 0.3 + away.z * out);
        // Marks the changed velocity so it is sent to clients.
        e.syncVelocity = true;
    }

    static void lift(LivingEntity e, double up) {
        if (!EnderDragonArsenal.movable(e)) {
            return;
        }
        Vec3 v = e.getDeltaMovement();
        // A falling entity's vertical speed is cleared first, so the result is at least up while
        // horizontal motion is left alone.
        e.setDeltaMovement(v.x, Math.max(v.y, 0) + up, v.z);
        e.syncVelocity = true;
    }

    static void nudge(LivingEntity e, Vec3 dv) {
        if (!EnderDragonArsenal.movable(e)) {
            return;
        }
        // Adds to the current velocity instead of replacing it, so pulls applied every tick build
        // up over time.
        e.setDeltaMovement(e.getDeltaMovement().add(dv));
        e.syncVelocity = true;
    }

    static void zap(ServerLevel level, Player p, LivingEntity e, float damage) {
        // Clears the hurt cooldown so that several hits on one entity in the same tick, such as a
        // rift pillar and its end blast, all land. zap deals damage through GearKit.magic; cut
        // below does the same through GearKit.strike.
        e.setInvulnerableTime(0);
        GearKit.magic(level, p, e, damage);
    }

    static void cut(ServerLevel level, Player p, LivingEntity e, float damage) {
        e.setInvulnerableTime(0);
        GearKit.strike(level, p, e, damage);
    }

    static List<LivingEntity> near(ServerLevel level, Player p, Vec3 c, double r) {
        List<LivingEntity> out = new ArrayList<>();
        // Broad query with a 4-block margin, then an exact test by gap. Large entities count once
        // the edge of their box is within r, even if their position is farther away.
        for (LivingEntity e : GearKit.enemies(level, p, c, r + 4)) {
            if (EnderDragonArsenal.gap(e, c) <= r) {
                out.add(e);
            }
        }
        return out;
    }

    static double gap(LivingEntity e, Vec3 c) {
        AABB b = e.getBoundingBox();
        // Per axis, the distance by which c lies outside the box, or zero inside it. Example: box
        // x 0..1 with c.x 3 gives dx 2. A point inside the box gives 0.
        double dx = Math.max(0, Math.max(b.minX - c.x, c.x - b.maxX));
        double dy = Math.max(0, Math.max(b.minY - c.y, c.y - b.maxY));
        double dz = Math.max(0, Math.max(b.minZ - c.z, c.z - b.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Targets inside a flat strip running {@code length} ahead of {@code from}; {@code width} pads it. */
    static List<LivingEntity> strip(ServerLevel level, Player p, Vec3 from, Vec3 dir,
            double length, double width, double height) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : GearKit.enemies(level, p, from.add(dir.scale(length / 2)),
                length / 2 + width + 4)) {
            double ox = e.getX() - from.x;
            double oz = e.getZ() - from.z;
            // Callers pass a flat unit dir. along is the signed distance ahead of from, and side
            // is the absolute sideways distance from the cross product. Example: dir (0,0,1) and
            // an entity at offset (1,_,5) give along 5 and side 1, which passes for width 1.4 and
            // entity width 0.6, since 1 < 1.7.
            double along = ox * dir.x + oz * dir.z;
            double side = Math.abs(ox * dir.z - oz * dir.x);
            AABB b = e.getBoundingBox();
            // Vertical window: the box must reach above from.y - 2.5 and start below from.y +
            // height + 1.
            if (along > -width && along < length + width && side < width + e.getBbWidth() / 2
                    && b.maxY > from.y - 2.5 && b.minY < from.y + height + 1) {
                out.add(e);
            }
        }
        return out;
    }

    /** Scans down a column for the first solid or fluid surface below open space. */
    static @Nullable Vec3 floor(ServerLevel level, double x, double y, double z, int up, int down) {
        // Starts up blocks above y and steps down through up + down + 1 blocks. Any fluid counts
        // as filled, like a block with a collision shape.
        BlockPos.MutableBlockPos pos = BlockPos.containing(x, y + up, z).mutable();
        boolean air = false;
        for (int i = 0; i <= up + down; i++) {
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(level, pos);
            boolean fluid = !state.getFluidState().isEmpty();
            // The first filled block below at least one open block is the surface. The top of its
            // collision shape is returned, such as 0.5 for a bottom slab, or 0.9 above the block
            // base for fluid alone. A column that is all solid or all open returns null.
            if (shape.isEmpty() && !fluid) {
                air = true;
            } else if (air) {
                return new Vec3(x, pos.getY() + (shape.isEmpty() ? 0.9 : shape.max(Direction.Axis.Y)), z);
            }
            pos.move(0, -1, 0);
        }
        return null;
    }

    /** Ground under a point; keeps the point if nothing is found. */
    static Vec3 groundAt(ServerLevel level, Vec3 at) {
        // Searches 2 blocks up and 5 down from the point.
        Vec3 g = EnderDragonArsenal.floor(level, at.x, at.y, at.z, 2, 5);
        return g != null ? g : at;
    }

    static Vec3 center(LivingEntity e) {
        return e.getBoundingBox().getCenter();
    }

    /** Torso height. */
    static Vec3 chest(Player p) {
        return p.position().add(0, p.getBbHeight() * 0.62, 0);
    }

    static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // A zero or straight-vertical vector gives +Z, so callers always get a flat unit
        // direction.
        return f.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : f.normalize();
    }

    static BlockHitResult ray(ServerLevel level, Player p, Vec3 from, Vec3 dir, double length) {
        // Solid blocks only, fluids ignored. On a miss the result location is the ray's far end,
        // which lanceLevel relies on.
        return level.clip(new ClipContext(from, from.add(dir.scale(length)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
    }

    /** First existing key wins. */
    static void soundAt(ServerLevel level, Vec3 at, float volume, float pitch, String... keys) {
        for (String key : keys) {
            SoundEvent e = BossSounds.event(key);
            if (e != null) {
                // The null player argument plays the sound for every nearby player, the user
                // included, in the players category.
                level.playSound(null, at.x, at.y, at.z, e, SoundSource.PLAYERS, volume, pitch);
                return;
            }
        }
    }

    static boolean isMarked(ServerLevel level, LivingEntity e) {
        Long until = MARKS.get(e);
        // An expired entry stays in the map until it is overwritten or its entity is collected,
        // but it counts as unmarked.
        return until != null && until > level.getGameTime();
    }

    /** Damage multiplier against a marked target. */
    static float mark(ServerLevel level, LivingEntity e) {
        return isMarked(level, e) ? MARK_BONUS : 1.0F;
    }

    // --- the void rift -------------------------------------------------------

    /**
     * A rift along the ground: a telegraph, then after {@code delay} ticks
     * pillars erupt along the line, damaging and lifting everything in it.
     *
     * @param endBlast damage burst at the far end; zero for none
     */
    static void rift(ServerLevel level, Player p, Vec3 from, Vec3 dir,
            double length, int delay, float damage, double height, String weapon, float endBlast) {
        // The direction is flattened and the start snapped to the ground, so the telegraph and the
        // eruption share one baseline.
        Vec3 d = EnderDragonArsenal.flat(dir);
        Vec3 start = EnderDragonArsenal.groundAt(level, from);
        Vfx.telegraphLine(level, start, d, length, 2.2, delay, MONO);
        // Smoke every 2 blocks along the line when cast, as part of the warning.
        for (double k = 0; k <= length; k += 2) {
            Vfx.smoke(level, start.add(d.scale(k)).add(0, 0.3, 0), BLACK, 1, 0.3, 1.1);
        }
        // The eruption uses start and d captured now, so the rift stays where it was cast while
        // the player moves. A dead player, or one who changed level, cancels it.
        EnderDragonArsenal.later(level, delay, () -> {
            if (!EnderDragonArsenal.alive(p, level)) {
                return;
            }
            int n = 0;
            // Pillars stand at 1.5, 3.5, 5.5 and so on. Each one is grounded from the start height
            // (3 up, 4 down) so the line follows the terrain, and spots with no floor are skipped.
            // n still advances on skipped spots, and every third step adds a crack.
            for (double k = 1.5; k <= length; k += 2, n++) {
                Vec3 q = start.add(d.scale(k));
                Vec3 g = EnderDragonArsenal.floor(level, q.x, start.y, q.z, 3, 4);
                if (g == null) {
                    continue;
                }
                Vfx.pillar(level, g, MONO, height, 1.1);
                Vfx.shards(level, g.add(0, 0.4, 0), WHITE, 4, 0.25);
                if (n % 3 == 0) {
                    Vfx.groundCrack(level, g, 1.6, MONO);
                }
            }
            // Damage uses the strip from the grounded start, not the per-pillar floors. Each enemy
            // hit adds 3 resonance to the named weapon, so four enemies add 12.
            for (LivingEntity e : EnderDragonArsenal.strip(level, p, start, d, length, 1.4, height)) {
                EnderDragonArsenal.zap(level, p, e, damage);
                EnderDragonArsenal.lift(e, 0.6);
                GearState.of(p).addResonance(weapon, 3.0F);
            }
            EnderDragonArsenal.soundAt(level, start.add(d.scale(length / 2)), 1.4F, 0.85F,
                    "weapon.voidreaver.rift", "weapon.voidreaver.use");
            Vfx.shake(level, start, 14, 0.25, 6);
            // An endBlast of zero skips the burst. Otherwise the far end is grounded on its own
            // and enemies within 3 of a point 0.8 above it are hit and lifted.
            if (endBlast > 0) {
                Vec3 end = EnderDragonArsenal.groundAt(level, start.add(d.scale(length)));
                Vfx.explosion(level, end.add(0, 0.5, 0), MONO, 3.0);
                Vfx.smoke(level, end.add(0, 0.8, 0), BLACK, 8, 1.2, 1.8);
                Vfx.shards(level, end.add(0, 0.6, 0), WHITE, 12, 0.45);
                for (LivingEntity e : EnderDragonArsenal.near(level, p, end.add(0, 0.8, 0), 3)) {
                    EnderDragonArsenal.zap(level, p, e, endBlast);
                    EnderDragonArsenal.lift(e, 0.5);
                }
            }
        });
    }

    // --- voidreaver ----------------------------------------------------------

    static boolean riftcleave(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 feet = p.position();
        Vec3 chest = EnderDragonArsenal.chest(p);
        Vec3 dir = GearKit.flatLook(p);
        float yaw = p.getYRot();
        float power = u.power();
        int lvl = u.charge();

        // Front arc around the chest: cos 70 degrees is 0.342, so only targets within about 70
        // degrees either side of the look are hit. Targets whose flat squared distance is at most
        // 1.4 are hit from any direction.
        for (LivingEntity e : EnderDragonArsenal.near(level, p, chest, 4.5)) {
            Vec3 to = EnderDragonArsenal.center(e).subtract(chest);
            to = new Vec3(to.x, 0, to.z);
            if (to.lengthSqr() > 1.4 && to.normalize().dot(dir) < 0.342) {
                continue;
            }
            // Each target is cut, flung outward from the feet and marked with a hit spark.
            EnderDragonArsenal.cut(level, p, e, 12.0F * power);
            EnderDragonArsenal.fling(e, feet, 0.5, 0.25);
            GearKit.hitSpark(level, e, MONO);
        }
        Vfx.slashArc(level, chest, yaw, 0, 18, 4.5, MONO, 220);
        Vfx.streaks(level, chest, p.getLookAngle(), MONO, 8);
        for (int k = -1; k <= 1; k++) {
            Vfx.smoke(level, chest.add(dir.yRot(k * 0.7F).scale(2.6)), BLACK, 1, 0.3, 1.3);
        }
        Vfx.glint(level, GearKit.tip(p), WHITE, 0.9);
        GearKit.kick(level, p, 0.30 + 0.08 * lvl);

        // The rifts grow with charge. Example: charge 2 gives length 18 and height 5, or 6 when
        // empowered.
        double length = 10 + 4 * lvl;
        double height = 3 + lvl + (u.empowered() ? 1 : 0);
        // The far-end blast is only added at full charge, at 10 × power.
        float blast = u.fullyCharged() ? 10.0F * power : 0.0F;
        Vec3 from = feet.add(dir.scale(1.5));

        // Empowered casts three rifts fanned 20 degrees apart, each with full damage and the same
        // end blast, so one target in two rifts is hit twice.
        if (u.empowered()) {
            for (int k = -1; k <= 1; k++) {
                EnderDragonArsenal.rift(level, p, from, dir.yRot((float) Math.toRadians(20 * k)),
                        length, 6, 9.0F * power, height, "voidreaver", blast);
            }
        } else {
            EnderDragonArsenal.rift(level, p, from, dir, length, 6, 9.0F * power, height, "voidreaver", blast);
        }
        if (u.fullyCharged()) {
            Vfx.impactFrame(level, chest, 20, WHITE, 0.45F);
        }
        return true;
    }

    /**
     * Runs as each charge level is reached. It only draws the preview and applies kick, and deals
     * no damage; the preview length matches riftcleave's 10 + 4 per level.
     */
    static void edgeLevel(ServerLevel level, Player p, WeaponKit kit, int charge, boolean max) {
        Vec3 feet = p.position();
        Vec3 dir = GearKit.flatLook(p);
        Vec3 t = GearKit.tip(p);
        double length = 10 + 4 * charge;
        Vec3 from = EnderDragonArsenal.groundAt(level, feet.add(dir.scale(1.5)));
        // With enough resonance, preview the three-rift cone.
        if (GearState.of(p).resonance(kit.id()) >= 60) {
            for (int k = -1; k <= 1; k++) {
                Vfx.telegraphLine(level, from, dir.yRot((float) Math.toRadians(20 * k)), length, 2.2, 8, MONO);
            }
        } else {
            Vfx.telegraphLine(level, from, dir, length, 2.2, 8, MONO);
        }
        Vfx.groundCrack(level, EnderDragonArsenal.groundAt(level, feet), 0.8 + 0.4 * charge, MONO);
        Vfx.smoke(level, t, BLACK, 2, 0.15, 1.0);
        Vfx.smoke(level, t.add(0, -0.6, 0), BLACK, 1, 0.15, 0.9);
        // The final level adds a larger flare and a stronger kick instead of the growing glint.
        if (max) {
            Vfx.flare(level, t, WHITE, 1.8, 6);
            Vfx.glint(level, t, WHITE, 1.2);
            GearKit.kick(level, p, 0.15);
        } else {
            Vfx.glint(level, t, WHITE, 0.5 + 0.2 * charge);
        }
    }

    // --- shatterfall ---------------------------------------------------------

    static boolean shatterfall(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 feet = p.position();
        // Airborne means not on the ground, not in water and not climbing; this picks a dive or a
        // leap.
        boolean air = !p.onGround() && !p.isInWater() && !p.onClimbable();
        double r = u.empowered() ? 6.5 : 5.0;
        double startY = p.getY();

        // Dive: a steep drop of 2.6 per tick, slightly along the look. The landing ring sits where
        // a 48-block ray angled a little forward meets a block, and lasts the fall height divided
        // by 2.6 ticks, at least 3.
        if (air) {
            Vec3 look = p.getLookAngle();
            p.setDeltaMovement(look.x * 0.4, -2.6, look.z * 0.4);
            BlockHitResult below = EnderDragonArsenal.ray(level, p, feet,
                    new Vec3(look.x * 0.15, -1, look.z * 0.15).normalize(), 48);
            if (below.getType() != HitResult.Type.MISS) {
                Vfx.telegraphCircle(level, below.getLocation(), r,
                        Math.max(3, (int) ((feet.y - below.getLocation().y) / 2.6)), MONO);
            }
            Vfx.streaks(level, EnderDragonArsenal.chest(p), new Vec3(0, -1, 0), MONO, 10);
            Vfx.flare(level, EnderDragonArsenal.chest(p), WHITE, 1.4, 6);
        } else {
            // Leap: the landing point lies 3 to 10 blocks toward the spot the player looks at (up
            // to 12 away), and its floor is searched 3 up and 10 down from the higher of the aim
            // and the feet.
            Vec3 aim = GearKit.lookPoint(level, p, 12);
            Vec3 off = new Vec3(aim.x - feet.x, 0, aim.z - feet.z);
            Vec3 dir = off.lengthSqr() < 1.0E-3 ? GearKit.flatLook(p) : off.normalize();
            double dist = Mth.clamp(off.length(), 3, 10);
            Vec3 land = feet.add(dir.scale(dist));
            Vec3 g = EnderDragonArsenal.floor(level, land.x, Math.max(aim.y, feet.y), land.z, 3, 10);
            // The height difference to the landing floor is clamped to -8..2.5, and is 0 when no
            // floor was found.
            double dy = g == null ? 0 : Mth.clamp(g.y - feet.y, -8, 2.5);
            double vy = 0.75;
            int flight = EnderDragonArsenal.flightTicks(vy, dy);
            // Assumes horizontal speed shrinks by 0.91 each tick, so n ticks cover v(1 -
            // 0.91^n)/0.09; this solves for v and caps it at 1.8. Example: dist 10 over 19 ticks
            // gives 0.9/(1 - 0.91^19), about 1.09.
            double vh = Math.min(1.8, dist * 0.09 / (1 - Math.pow(0.91, flight)));
            p.setDeltaMovement(dir.x * vh, vy, dir.z * vh);
            Vfx.telegraphCircle(level, g != null ? g : land, r, flight, MONO);
            Vfx.ring(level, feet, WHITE, 1.6, 8);
            Vfx.smoke(level, feet.add(0, 0.3, 0), BLACK, 4, 0.6, 1.3);
            Vfx.streaks(level, EnderDragonArsenal.chest(p), new Vec3(dir.x, 0.9, dir.z).normalize(), MONO, 6);
        }
        p.syncVelocity = true;
        // Clears fall distance from before the cast so it does not add to the landing.
        p.resetFallDistance();

        // Follows the player until touchdown. left records whether the player has been off the
        // ground, and starts true for a dive.
        EnderDragonArsenal.every(level, new Ticker() {
            private Vec3 prev = feet;
            private boolean left = air;

            @Override
            public boolean tick(int age) {
                if (!EnderDragonArsenal.alive(p, level)) {
                    return false;
                }
                // Cleared every tick, so the drop gathered over the dive or leap does not count
                // toward landing.
                p.resetFallDistance();
                Vec3 now = p.position();
                if (!p.onGround()) {
                    left = true;
                }
                // Trail every other tick, and only once the player has moved more than 0.3 blocks
                // (0.09 squared) since the last trail point.
                if (age % 2 == 0 && now.distanceToSqr(prev) > 0.09) {
                    Vfx.dashTrail(level, prev.add(0, 1, 0), now.add(0, 1, 0), MONO);
                    Vfx.smoke(level, now.add(0, 0.8, 0), BLACK, 1, 0.2, 1.1);
                    prev = now;
                }
                boolean landed = left && (p.onGround() || p.isInWater());
                // The crater fires on the first tick on the ground or in water after leaving,
                // after 40 ticks in any case, or after 15 if the player never left the ground (for
                // example, a blocked leap).
                if (landed || age >= 40 || !left && age >= 15) {
                    // A dive that ends at least 6 blocks below its start deals 1.25 times damage.
                    EnderDragonArsenal.crater(u, air && startY - p.getY() >= 6 ? 1.25F : 1.0F);
                    return false;
                }
                return true;
            }
        });
        return true;
    }

    /** Ticks for vanilla flight from vertical speed {@code vy} to fall back to {@code dy}. */
    private static int flightTicks(double vy, double dy) {
        // Each tick adds the speed to the height, then subtracts 0.08 and keeps 98%. Returns the
        // first tick that is falling at or below dy, or 40. Example: vy 0.75 and dy 0 peak near
        // 3.54 at tick 9 and return 19.
        double y = 0, v = vy;
        for (int t = 1; t <= 40; t++) {
            y += v;
            v = (v - 0.08) * 0.98;
            if (v < 0 && y <= dy) {
                return t;
            }
        }
        return 40;
    }

    /** The landing half of Shatterfall. */
    private static void crater(GearUse u, float bonus) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 feet = p.position();
        double r = u.empowered() ? 6.5 : 5.0;
        for (LivingEntity e : EnderDragonArsenal.near(level, p, feet.add(0, 0.5, 0), r)) {
            // Damage falls off in a straight line from 16 at the centre to 8 at the edge, then is
            // multiplied by bonus and power. Example: r 5 and gap 2.5 give 16 × 0.75 = 12.
            double d = Math.min(r, EnderDragonArsenal.gap(e, feet));
            EnderDragonArsenal.cut(level, p, e, (float) (16.0 * (1 - 0.5 * d / r)) * bonus * u.power());
            EnderDragonArsenal.fling(e, feet, 0.9, 0.7);
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), p);
        }
        Vfx.heavyImpact(level, feet, MONO, 1.2);
        Vfx.groundCrack(level, feet, r, MONO);
        Vfx.shockwave(level, feet, MONO, r);
        Vfx.shards(level, feet.add(0, 0.4, 0), WHITE, 8, 0.45);
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            Vfx.smoke(level, feet.add(Math.sin(a) * r * 0.6, 0.3, Math.cos(a) * r * 0.6),
                    BLACK, 1, 0.3, 1.4);
        }
        GearKit.sound(level, p, 1.5F, u.empowered() ? 0.75F : 0.85F,
                "weapon.voidreaver.land", "weapon.voidreaver.alt");
        // Empowered landings also open four short rifts (length 8, height 3, no end blast), one in
        // each horizontal direction starting from the look.
        if (u.empowered()) {
            Vec3 look = GearKit.flatLook(p);
            for (int k = 0; k < 4; k++) {
                Vec3 d = look.yRot((float) (k * Math.PI / 2));
                EnderDragonArsenal.rift(level, p, feet.add(d.scale(1.2)), d, 8, 6,
                        9.0F * u.power(), 3, "voidreaver", 0);
            }
        }
    }

    /** Every third hit in a streak (gaps of at most 100 ticks) bursts on the target. */
    static void riftscar(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) {
            return;
        }
        long now = level.getGameTime();
        // scar[0] is the streak count and scar[1] the tick of the last hit. Example: hits at 1000,
        // 1050 and 1140 burst on the third; a next hit at 1250, 110 ticks later, starts over at
        // one.
        long[] scar = SCARS.computeIfAbsent(t, k -> new long[2]);
        if (now - scar[1] > 100) {
            scar[0] = 0;
        }
        scar[1] = now;
        scar[0]++;
        Vec3 c = EnderDragonArsenal.center(t);
        if (scar[0] < 3) {
            Vfx.glint(level, c, WHITE, 0.4 + 0.2 * scar[0]);
            Vfx.smoke(level, c, BLACK, 1, 0.2, 0.9);
            return;
        }
        // The count resets on a burst, so the next burst needs three more hits.
        scar[0] = 0;
        // The burst adds 8 damage, a short slowness and 15 resonance on top of the normal hit.
        EnderDragonArsenal.zap(level, p, t, 8.0F);
        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 1), p);
        GearState.of(p).addResonance("voidreaver", 15.0F);
        Vfx.gather(level, c, MONO, 1.4, 10);
        Vfx.flare(level, c, WHITE, 1.6, 6);
        Vfx.ring(level, c, WHITE, 1.6, 10);
        Vfx.shards(level, c, WHITE, 10, 0.35);
        Vfx.smoke(level, c, BLACK, 4, 0.5, 1.2);
        GearKit.procSound(level, t, "voidreaver");
    }

    // --- wyrmspine -----------------------------------------------------------

    static boolean tailTempest(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 feet = p.position();
        Vec3 chest = EnderDragonArsenal.chest(p);
        float yaw = p.getYRot();
        // Full circle: every enemy within 5.5 of the chest is cut and flung outward, and each one
        // adds 4 resonance through resonate.
        for (LivingEntity e : EnderDragonArsenal.near(level, p, chest, 5.5)) {
            EnderDragonArsenal.cut(level, p, e, 11.0F * u.power());
            EnderDragonArsenal.fling(e, feet, 1.2, 0.45);
            GearKit.hitSpark(level, e, MONO);
            u.resonate(4.0F);
        }
        Vfx.slashArc(level, chest, yaw, 0, 5.5, MONO, 330);
        Vfx.slashArc(level, chest, yaw, 0, 12, 4.8, MONO, -330);
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            Vec3 d = new Vec3(Math.sin(a), 0, Math.cos(a));
            Vfx.streaks(level, chest.add(d.scale(1.2)), d, MONO, 2);
            Vfx.smoke(level, feet.add(d.scale(1.8)).add(0, 0.25, 0), BLACK, 1, 0.25, 1.2);
        }
        GearKit.kick(level, p, 0.20);
        // Empowered adds a second spin 8 ticks later around the player's position at that moment,
        // radius 7.5, with the power captured at cast time.
        if (u.empowered()) {
            float power = u.power();
            EnderDragonArsenal.later(level, 8, () -> {
                if (!EnderDragonArsenal.alive(p, level)) {
                    return;
                }
                Vec3 f = p.position();
                Vec3 c = EnderDragonArsenal.chest(p);
                Vfx.slashArc(level, c, p.getYRot(), 0, 7.5, MONO, -330);
                Vfx.vortex(level, f, 3, 2, MONO, 10);
                Vfx.smoke(level, f.add(0, 0.4, 0), BLACK, 6, 2, 1.4);
                for (LivingEntity e : EnderDragonArsenal.near(level, p, c, 7.5)) {
                    EnderDragonArsenal.cut(level, p, e, 9.0F * power);
                    if (EnderDragonArsenal.movable(e)) {
                        // Velocity is replaced, not added: 0.6 toward the player plus 0.6 upward.
                        // An enemy on the player's exact spot only goes up.
                        Vec3 in = new Vec3(f.x - e.getX(), 0, f.z - e.getZ());
                        in = in.lengthSqr() < 1.0E-4 ? Vec3.ZERO : in.normalize().scale(0.6);
                        e.setDeltaMovement(in.x, 0.6, in.z);
                        e.syncVelocity = true;
                    }
                    GearKit.hitSpark(level, e, MONO);
                }
                GearKit.sound(level, p, 1.2F, 0.8F, "weapon.wyrmspine_glaive.use");
                GearKit.kick(level, p, 0.25);
            });
        }
        return true;
    }

    static boolean talonRake(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 feet = p.position();
        Vec3 chest = EnderDragonArsenal.chest(p);
        Vec3 dir = GearKit.flatLook(p);
        float yaw = p.getYRot();
        BlockHitResult wall = EnderDragonArsenal.ray(level, p, chest, dir, 10);
        // The dash length stops 0.4 short of a wall within 10 blocks of the chest, but never goes
        // below 1.5.
        double length = wall.getType() == HitResult.Type.MISS ? 10
                : Math.max(1.5, wall.getLocation().distanceTo(chest) - 0.4);
        // Targets are collected before the dash, along the path from the starting feet, with 0.5
        // extra reach, 1.6 side padding and height 3.
        List<LivingEntity> hit = EnderDragonArsenal.strip(level, p, feet, dir, length + 0.5, 1.6, 3);
        GearKit.dash(p, 2.4, 0.2);
        for (LivingEntity e : hit) {
            EnderDragonArsenal.cut(level, p, e, 12.0F * u.power());
            EnderDragonArsenal.lift(e, 0.8);
            Vfx.claw(level, EnderDragonArsenal.center(e), yaw, 0, 2, MONO);
            GearKit.hitSpark(level, e, MONO);
        }
        Vfx.dashTrail(level, chest, chest.add(dir.scale(length)), MONO);
        Vfx.streaks(level, chest, dir, MONO, 10);
        for (double k = 0; k <= length; k += 2) {
            Vfx.smoke(level, feet.add(dir.scale(k)).add(0, 0.6, 0), BLACK, 1, 0.25, 1.1);
        }
        if (!hit.isEmpty()) {
            // A connecting rake takes 40 ticks off the primary's cooldown.
            GearState state = u.state();
            int left = state.remaining("wyrmspine_glaive.primary");
            if (left > 0) {
                // Example: 100 ticks left becomes 60. A cooldown with 40 or fewer left is set to
                // 1, not cleared, and a primary that is already ready is left alone.
                state.cooldown("wyrmspine_glaive.primary", Math.max(1, left - 40));
            }
        }
        if (u.empowered()) {
            // Empowered leaves a rift along the dash.
            EnderDragonArsenal.rift(level, p, feet, dir, Math.max(4, length), 10,
                    8.0F * u.power(), 3, "wyrmspine_glaive", 0);
        }
        GearKit.kick(level, p, 0.2);
        return true;
    }

    static void javelinLevel(ServerLevel level, Player p, WeaponKit kit, int charge, boolean max) {
        Vec3 t = GearKit.tip(p);
        Vfx.gather(level, t, MONO, 1.2, 8);
        // The glint grows by 0.3 for each charge level.
        Vfx.glint(level, t, WHITE, 0.5 + 0.3 * charge);
        Vfx.smoke(level, t, BLACK, 1, 0.1, 0.9);
        if (max) {
            Vfx.flare(level, t, WHITE, 1.6, 6);
            GearKit.kick(level, p, 0.12);
        }
    }

    static boolean javelin(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        // Charge below 1 counts as 1. Damage is 10 + 5 per level, e.g. 25 × power at level 3;
        // pierce equals the level, so level 3 passes three enemies and stops on the fourth.
        int lvl = Math.max(1, u.charge());
        float damage = (10 + 5 * lvl) * u.power();
        float power = u.power();
        boolean pin = lvl >= 3;
        boolean back = u.empowered();
        Vec3 look = p.getLookAngle();
        // Spawns 0.8 ahead of the eye and slightly lower, moving 2.2 per tick with light gravity
        // 0.015, and lasts 40 ticks with no ramp or homing.
        Tracer t = new Tracer(level, p, GearKit.eye(p).add(look.scale(0.8)).add(0, -0.15, 0), look.scale(2.2));
        t.gravity = 0.015;
        t.life = 40;
        t.radius = 0.8;
        t.size = 0.6;
        t.pierce = lvl;
        t.draw = EnderDragonArsenal::spineDraw;
        t.onHit = (tr, e) -> {
            EnderDragonArsenal.zap(level, p, e, damage);
            Vec3 c = EnderDragonArsenal.center(e);
            Vfx.impact(level, c, MONO, 0.6);
            Vfx.shards(level, c, WHITE, 5, 0.3);
            Vfx.glint(level, c, WHITE, 0.8);
        };
        // Runs for every end reason except the owner leaving. The pin burst and the return flight
        // both start from the end point, even when the javelin simply expired.
        t.onEnd = (tr, at, why) -> {
            if (why == 1) {
                Vfx.impact(level, at, MONO, 0.5);
                Vfx.smoke(level, at, BLACK, 2, 0.3, 1.0);
            }
            if (pin) {
                // stopped is only set when an entity stopped the javelin, so wall hits and expiry
                // give the burst no target to follow.
                EnderDragonArsenal.pinned(level, p, ((Tracer) tr).stopped, at, 10.0F * power);
            }
            if (back) {
                EnderDragonArsenal.spineReturn(level, p, at, damage * 0.6F);
            }
        };
        EnderDragonArsenal.every(level, t);
        GearKit.muzzle(level, p, MONO, 1.2);
        Vfx.streaks(level, GearKit.eye(p), look, MONO, 6);
        GearKit.kick(level, p, 0.20);
        return true;
    }

    /**
     * Charged throw: the shaft pins the target, and after a beat of warning
     * it detonates where it stands.
     */
    private static void pinned(ServerLevel level, Player p, @Nullable LivingEntity on, Vec3 at, float damage) {
        // The 12-tick slowness covers the warning, so the pinned target stays near the burst.
        if (on != null && on.isAlive()) {
            on.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 12, 3), p);
        }
        EnderDragonArsenal.every(level, age -> {
            // The burst follows the pinned entity while it lives in this level, and otherwise
            // stays at the end point.
            Vec3 c = on != null && on.isAlive() && !on.isRemoved() && on.level() == level
                    ? EnderDragonArsenal.center(on) : at;
            // Warn for 12 ticks before bursting.
            if (age < 12) {
                if (age % 3 == 0) {
                    Vfx.flare(level, c, WHITE, 0.6 + age * 0.08, 4);
                    Vfx.smoke(level, c, BLACK, 1, 0.1, 0.8);
                }
                return true;
            }
            if (!EnderDragonArsenal.alive(p, level)) {
                return false;
            }
            Vfx.nova(level, c, MONO, 3.5);
            Vfx.smoke(level, c, BLACK, 12, 1.0, 1.8);
            Vfx.shards(level, c, WHITE, 10, 0.4);
            for (LivingEntity e : EnderDragonArsenal.near(level, p, c, 3.5)) {
                EnderDragonArsenal.zap(level, p, e, damage);
                EnderDragonArsenal.lift(e, 0.9);
            }
            EnderDragonArsenal.soundAt(level, c, 1.3F, 1.0F,
                    "weapon.wyrmspine_glaive.burst", "weapon.wyrmspine_glaive.release");
            return false;
        });
    }

    /** Doubleback: the javelin homes to the owner, hitting on the way. */
    private static void spineReturn(ServerLevel level, Player p, Vec3 from, float damage) {
        Vec3 to = EnderDragonArsenal.chest(p).subtract(from);
        // Launches toward the owner's chest at 0.8, or straight up if the chest is on the start
        // point.
        Tracer t = new Tracer(level, p, from, (to.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : to.normalize()).scale(0.8));
        // Ramps by 0.4 per tick up to 2.4, steers halfway to the current chest each tick, passes
        // through blocks and through up to 64 entities, and ends with reason 3 within 1.5 blocks
        // of the chest. It uses a fresh hit set, so targets struck on the way out can be hit
        // again.
        t.maxSpeed = 2.4;
        t.ramp = 0.4;
        t.homing = 0.5;
        t.home = () -> EnderDragonArsenal.chest(p);
        t.ghost = true;
        t.pierce = 64;
        t.life = 40;
        t.radius = 0.8;
        t.size = 0.6;
        t.draw = EnderDragonArsenal::spineDraw;
        t.onHit = (tr, e) -> {
            EnderDragonArsenal.zap(level, p, e, damage);
            Vfx.impact(level, EnderDragonArsenal.center(e), MONO, 0.45);
            Vfx.shards(level, EnderDragonArsenal.center(e), WHITE, 4, 0.3);
        };
        t.onEnd = (tr, at, why) -> {
            // When it arrives home, the effects play at the weapon tip instead of the end point.
            Vfx.glint(level, why == 3 ? GearKit.tip(p) : at, WHITE, 1.0);
            Vfx.flare(level, why == 3 ? GearKit.tip(p) : at, WHITE, 0.9, 4);
        };
        EnderDragonArsenal.every(level, t);
    }

    /** Airborne targets take extra damage and are slammed down; grounded ones are popped up. */
    static void skyrend(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) {
            return;
        }
        // Grounded or swimming targets only get a 0.35 lift, with no extra damage or resonance.
        if (t.onGround() || t.isInWater()) {
            EnderDragonArsenal.lift(t, 0.35);
            Vfx.ring(level, t.position(), WHITE, 0.9, 6);
            return;
        }
        EnderDragonArsenal.zap(level, p, t, 6.0F);
        if (EnderDragonArsenal.movable(t)) {
            Vec3 v = t.getDeltaMovement();
            // Airborne targets take 6 extra damage and have their horizontal speed halved and
            // their vertical speed set to -1.4, which drives them down.
            t.setDeltaMovement(v.x * 0.5, -1.4, v.z * 0.5);
            t.syncVelocity = true;
        }
        Vec3 c = EnderDragonArsenal.center(t);
        Vfx.ring(level, t.position(), WHITE, 1.4, 8);
        Vfx.streaks(level, c, new Vec3(0, -1, 0), MONO, 6);
        Vfx.glint(level, c, WHITE, 0.9);
        Vfx.smoke(level, c, BLACK, 1, 0.3, 1.0);
        GearKit.procSound(level, t, "wyrmspine_glaive");
        GearState.of(p).addResonance("wyrmspine_glaive", 5);
    }

    // --- endseer -------------------------------------------------------------

    /**
     * The looked-at target first, then the marked target closest to the
     * crosshair, then whatever is nearest the aim point.
     */
    private static @Nullable LivingEntity orbTarget(ServerLevel level, Player p) {
        LivingEntity best = GearKit.lookTarget(level, p, 32);
        if (best != null) {
            return best;
        }
        Vec3 eye = GearKit.eye(p);
        Vec3 look = p.getLookAngle();
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : GearKit.enemies(level, p, eye, 24)) {
            Vec3 to = EnderDragonArsenal.center(e).subtract(eye);
            double along = to.dot(look);
            // The marked pass skips entities behind the eye (along at most 0) and any that are not
            // marked.
            if (along <= 0 || !EnderDragonArsenal.isMarked(level, e)) {
                continue;
            }
            // Perpendicular distance divided by distance ahead, the tangent of the angle off the
            // crosshair. Example: 10 ahead and 1 to the side scores 0.1, beating 5 ahead and 1 to
            // the side at 0.2.
            double off = to.subtract(look.scale(along)).length() / along;
            if (off < bestD && p.hasLineOfSight(e)) {
                best = e;
                bestD = off;
            }
        }
        if (best != null) {
            return best;
        }
        Vec3 aim = GearKit.lookPoint(level, p, 32);
        // 256 is 16 squared, so the fallback takes the enemy within line of sight nearest the aim
        // point within 16 blocks, or returns null.
        bestD = 256;
        for (LivingEntity e : GearKit.enemies(level, p, aim, 16)) {
            double d = e.distanceToSqr(aim);
            if (d < bestD && p.hasLineOfSight(e)) {
                best = e;
                bestD = d;
            }
        }
        return best;
    }

    static boolean endOrbs(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        LivingEntity target = EnderDragonArsenal.orbTarget(level, p);
        Vec3 look = p.getLookAngle();
        Vec3 tip = GearKit.tip(p);
        // side and up form a frame around the look. Looking straight up or down makes the cross
        // product near zero, so +X is used.
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(look).normalize();
        boolean emp = u.empowered();
        int n = emp ? 5 : 3;
        float spread = emp ? 15 : 25;
        float damage = 7.0F * u.power();
        for (int i = 0; i < n; i++) {
            // Fan angles are centred on zero: -25, 0 and 25 degrees for three orbs, or -30, -15,
            // 0, 15 and 30 for five empowered ones. Each orb spawns on a 0.8 circle around the tip
            // at twice its fan angle, and leaves turned by the fan angle.
            float fan = (i - (n - 1) / 2.0F) * spread;
            double a = Math.toRadians(fan * 2);
            Vec3 at = tip.add(side.scale(Math.sin(a) * 0.8)).add(up.scale(Math.cos(a) * 0.8));
            Tracer t = new Tracer(level, p, at, look.yRot((float) Math.toRadians(-fan)).scale(0.6));
            // Starts at 0.6 and ramps by 0.05 per tick to 1.1. Homing 0.12 bends it toward the
            // shared target; with no target it flies straight.
            t.maxSpeed = 1.1;
            t.ramp = 0.05;
            t.homing = 0.12;
            t.target = target;
            t.life = 60;
            t.radius = 0.7;
            t.size = 0.45;
            t.draw = EnderDragonArsenal::orbDraw;
            // With pierce 0 the first entity stops the orb. The burst comes from onHit at the
            // contact point, so onEnd ignores reason 2.
            t.onHit = (tr, e) -> EnderDragonArsenal.orbImpact(level, p, ((Tracer) tr).pos, e, damage, emp);
            t.onEnd = (tr, at2, why) -> {
                // Wall hits burst without a direct target; expiry only fizzles.
                if (why == 1) {
                    EnderDragonArsenal.orbImpact(level, p, at2, null, damage, emp);
                } else if (why == 0) {
                    Vfx.flare(level, at2, WHITE, 0.7, 4);
                    Vfx.smoke(level, at2, BLACK, 2, 0.2, 0.9);
                }
            };
            EnderDragonArsenal.every(level, t);
        }
        Vfx.gather(level, tip, MONO, 1.2, 8);
        GearKit.muzzle(level, p, MONO, 1.0);
        return true;
    }

    private static void orbImpact(ServerLevel level, Player p, Vec3 at, @Nullable LivingEntity e,
            float damage, boolean empowered) {
        if (e != null) {
            // The direct target takes full damage and adds 3 resonance. Others within 1.5 take
            // half, each scaled by its own mark. Example with 7: marked direct 9.1, unmarked
            // splash 3.5.
            EnderDragonArsenal.zap(level, p, e, damage * EnderDragonArsenal.mark(level, e));
            GearState.of(p).addResonance("endseer_staff", 3.0F);
        }
        for (LivingEntity o : EnderDragonArsenal.near(level, p, at, 1.5)) {
            if (o != e) {
                EnderDragonArsenal.zap(level, p, o, damage * 0.5F * EnderDragonArsenal.mark(level, o));
            }
        }
        Vfx.impact(level, at, MONO, 0.5);
        Vfx.ring(level, at, WHITE, 1.2, 8);
        Vfx.smoke(level, at, BLACK, 1, 0.2, 1.0);
        EnderDragonArsenal.soundAt(level, at, 0.9F, 1.1F + level.getRandom().nextFloat() * 0.1F,
                "weapon.endseer_staff.orb", "weapon.endseer_staff.proc");
        if (empowered) {
            // Each empowered burst starts its own singularity, so five orbs bursting together make
            // five pulls.
            EnderDragonArsenal.singularity(level, p, at);
        }
    }

    /** A second of gentle pull where an orb burst. */
    private static void singularity(ServerLevel level, Player p, Vec3 at) {
        Vfx.vortex(level, at, 1.5, 1.5, MONO, 20);
        EnderDragonArsenal.every(level, age -> {
            // Runs for ages 1 to 20 and stops early if the owner dies or changes level.
            if (age > 20 || !EnderDragonArsenal.alive(p, level)) {
                return false;
            }
            for (LivingEntity e : EnderDragonArsenal.near(level, p, at, 2.5)) {
                Vec3 d = at.subtract(EnderDragonArsenal.center(e));
                // Enemies whose centre is within 0.2 (0.04 squared) of the point are not pulled,
                // so they do not overshoot it.
                if (d.lengthSqr() > 0.04) {
                    EnderDragonArsenal.nudge(e, d.normalize().scale(0.08));
                }
            }
            if (age % 5 == 0) {
                Vfx.smoke(level, at, BLACK, 1, 0.3, 0.9);
            }
            return true;
        });
    }

    static boolean eventHorizon(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 aim = GearKit.lookPoint(level, p, 24);
        // The centre snaps to the floor under the aim point (2 up, 8 down) when one is found.
        Vec3 g = EnderDragonArsenal.floor(level, aim.x, aim.y, aim.z, 2, 8);
        Vec3 w = g != null ? g : aim;
        boolean emp = u.empowered();
        double r = emp ? 7 : 5;
        double pullR = emp ? 8 : 6;
        int collapse = emp ? 80 : 60;
        float power = u.power();

        Vfx.telegraphCircle(level, w, r, 10, MONO);
        Vfx.runeCircle(level, w, r, MONO, collapse + 10, 0.06F, Vfx.Rune.ASTRAL);
        Vfx.smoke(level, w.add(0, 0.3, 0), BLACK, 6, r * 0.5, 1.4);
        Vfx.beam(level, GearKit.tip(p), w.add(0, 0.5, 0), MONO, 0.12, 6);
        Vec3 core = w.add(0, 0.6, 0);
        // Ages 1 to 9 show only the telegraph. From age 10 enemies are pulled in, and the collapse
        // at age 60 (80 empowered) deals the final burst and ends the ticker.
        EnderDragonArsenal.every(level, age -> {
            if (!EnderDragonArsenal.alive(p, level)) {
                return false;
            }
            if (age >= collapse) {
                Vfx.nova(level, core, MONO, r);
                Vfx.heavyImpact(level, w, MONO, 1.0);
                Vfx.smoke(level, core, BLACK, 14, r * 0.4, 2.0);
                Vfx.shards(level, core, WHITE, 12, 0.45);
                // The collapse hits for 14 × power × mark within r, forces movable enemies down at
                // -0.8 per tick, applies slowness and adds 4 resonance per enemy.
                for (LivingEntity e : EnderDragonArsenal.near(level, p, core, r)) {
                    EnderDragonArsenal.zap(level, p, e, 14.0F * power * EnderDragonArsenal.mark(level, e));
                    if (EnderDragonArsenal.movable(e)) {
                        Vec3 v = e.getDeltaMovement();
                        e.setDeltaMovement(v.x * 0.3, -0.8, v.z * 0.3);
                        e.syncVelocity = true;
                    }
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), p);
                    GearState.of(p).addResonance("endseer_staff", 4.0F);
                }
                EnderDragonArsenal.soundAt(level, core, 1.6F, emp ? 1 : 1.1F,
                        "weapon.endseer_staff.collapse", "weapon.endseer_staff.alt");
                return false;
            }
            if (age == 10) {
                Vfx.vortex(level, w, r, emp ? 6 : 5, MONO, collapse - 10);
            }
            if (age >= 10) {
                // The pull acts horizontally with a slight downward push, out to pullR, one block
                // beyond the blast radius.
                for (LivingEntity e : EnderDragonArsenal.near(level, p, core, pullR)) {
                    Vec3 d = new Vec3(core.x - e.getX(), 0, core.z - e.getZ());
                    double dist = d.length();
                    if (dist > 0.3) {
                        // The pull grows with distance up to 2 blocks: 1 block away gives 0.05 per
                        // tick, 2 or more gives 0.1, and within 0.3 there is none.
                        double s = 0.1 * Math.min(1.0, dist / 2);
                        EnderDragonArsenal.nudge(e, new Vec3(d.x / dist * s, -0.03, d.z / dist * s));
                    }
                }
                // Pulses deal 3 × power within 3 blocks at ages 10, 20, 30 and so on. The collapse
                // returns first, so there are five pulses at 60 ticks and seven at 80.
                if ((age - 10) % 10 == 0) {
                    for (LivingEntity e : EnderDragonArsenal.near(level, p, core, 3)) {
                        EnderDragonArsenal.zap(level, p, e, 3.0F * power * EnderDragonArsenal.mark(level, e));
                        Vfx.shards(level, EnderDragonArsenal.center(e), WHITE, 3, 0.2);
                    }
                }
                if (age % 6 == 0) {
                    double a = age * 0.45;
                    Vfx.smoke(level, core.add(Math.sin(a) * r * 0.8, 0.2, Math.cos(a) * r * 0.8),
                            BLACK, 1, 0.2, 1.2);
                    Vfx.glint(level, core.add(0, 0.4, 0), WHITE, 0.5 + 0.5 * age / collapse);
                }
            }
            return true;
        });
        return true;
    }

    /** At 40 resonance the lance preview passes through blocks. */
    static void lanceLevel(ServerLevel level, Player p, WeaponKit kit, int charge, boolean max) {
        boolean pierce = GearState.of(p).resonance(kit.id()) >= 40;
        Vec3 eye = GearKit.eye(p);
        Vec3 look = p.getLookAngle();
        // The preview uses voidLance's length of 16 + 6 per level. On a miss the ray ends at full
        // length, so both branches agree when nothing is in the way.
        double length = 16 + 6 * charge;
        Vec3 end = pierce
                ? eye.add(look.scale(length))
                : EnderDragonArsenal.ray(level, p, eye, look, length).getLocation();
        Vec3 t = GearKit.tip(p);
        Vfx.beam(level, t, end, MONO, 0.08, 12);
        // The rune circle only appears at the first level.
        if (charge == 1) {
            Vfx.runeCircle(level, EnderDragonArsenal.groundAt(level, p.position()),
                    1.5, MONO, 50, 0.05F, Vfx.Rune.ASTRAL);
        }
        if (max) {
            Vfx.chargeUp(level, t, MONO, 6);
            Vfx.glint(level, t, WHITE, 1.2);
        } else {
            Vfx.glint(level, t, WHITE, 0.4 + 0.2 * charge);
        }
    }

    static boolean voidLance(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        int lvl = Math.max(1, u.charge());
        float power = u.power();
        boolean emp = u.empowered();
        // full only at level 4; charge below 1 counts as 1. Length is 16 + 6 per level, e.g. 40 at
        // level 4.
        boolean full = lvl >= 4;
        Vec3 eye = GearKit.eye(p);
        Vec3 look = p.getLookAngle();
        double length = 16 + 6 * lvl;
        BlockHitResult hit = EnderDragonArsenal.ray(level, p, eye, look, length);
        // Empowered lances ignore blocks and always reach full length; otherwise the beam stops at
        // the first solid block.
        boolean blocked = !emp && hit.getType() != HitResult.Type.MISS;
        Vec3 end = blocked ? hit.getLocation() : eye.add(look.scale(length));
        double dist = end.distanceTo(eye);

        Vfx.beam(level, eye.add(look.scale(0.8)), end, MONO, 0.9 + 0.15 * lvl, full ? 20 : 6);
        double step = Math.max(1.5, dist / 16);
        for (double k = 1.5; k < dist; k += step) {
            Vfx.smoke(level, eye.add(look.scale(k)), BLACK, 1, 0.15, 1.2);
        }
        // The crack only appears when the beam hits the top face of a block.
        if (blocked && hit.getDirection() == Direction.UP) {
            Vfx.groundCrack(level, end, 1.5, MONO);
        }
        Vfx.impact(level, end, MONO, 0.8);
        // Enemies within 1.2 of the line take (8 + 4 × level) × power × mark, e.g. 24 × power at
        // level 4 unmarked, and are nudged 0.4 along the look.
        for (LivingEntity e : GearKit.alongLine(level, p, eye, look, dist, 1.2)) {
            EnderDragonArsenal.zap(level, p, e, (8 + 4 * lvl) * power * EnderDragonArsenal.mark(level, e));
            EnderDragonArsenal.nudge(e, look.scale(0.4));
        }
        if (full) {
            // Full charge pulses four more times along the beam.
            Vfx.impactFrame(level, eye, 24, WHITE, 0.5F);
            for (int i = 1; i <= 4; i++) {
                // The pulses at 5, 10, 15 and 20 ticks reuse the eye, look and length from the
                // cast, so the beam stays where it was fired while the player moves.
                EnderDragonArsenal.later(level, 5 * i, () -> {
                    if (!EnderDragonArsenal.alive(p, level)) {
                        return;
                    }
                    for (LivingEntity e : GearKit.alongLine(level, p, eye, look, dist, 1.2)) {
                        EnderDragonArsenal.zap(level, p, e, 4.0F * power * EnderDragonArsenal.mark(level, e));
                    }
                    for (int k = 1; k <= 3; k++) {
                        Vfx.shards(level, eye.add(look.scale(dist * k / 4)), WHITE, 3, 0.25);
                    }
                });
            }
        }
        if (emp) {
            // Chain to up to three enemies near the beam's end.
            List<Vec3> chain = new ArrayList<>();
            chain.add(end);
            Set<LivingEntity> struck = new LinkedHashSet<>();
            Vec3 from = end;
            for (int i = 0; i < 3; i++) {
                LivingEntity next = null;
                // 64 is 8 squared. Each hop picks the enemy nearest the previous link, but the
                // candidates always come from within 8 of the beam's end, and struck prevents
                // repeats.
                double bestD = 64;
                for (LivingEntity e : GearKit.enemies(level, p, end, 8)) {
                    double d = EnderDragonArsenal.center(e).distanceToSqr(from);
                    if (!struck.contains(e) && d < bestD) {
                        next = e;
                        bestD = d;
                    }
                }
                if (next == null) {
                    break;
                }
                struck.add(next);
                from = EnderDragonArsenal.center(next);
                chain.add(from);
            }
            // chain holds the end point followed by each target's centre. Chain damage is 8 ×
            // power, with no mark bonus.
            if (chain.size() > 1) {
                Vfx.chainLightning(level, chain, MONO);
                for (LivingEntity e : struck) {
                    EnderDragonArsenal.zap(level, p, e, 8.0F * power);
                    Vfx.glint(level, EnderDragonArsenal.center(e), WHITE, 0.8);
                }
            }
        }
        GearKit.kick(level, p, 0.20 + 0.05 * lvl);
        return true;
    }

    static void endsight(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) {
            return;
        }
        // Checked before the mark is refreshed, so only a target without a running mark grants the
        // 10 resonance.
        boolean fresh = !EnderDragonArsenal.isMarked(level, t);
        // Every hit resets the mark to 160 ticks, matching the Glowing effect applied next.
        MARKS.put(t, level.getGameTime() + 160);
        t.addEffect(new MobEffectInstance(MobEffects.GLOWING, 160, 0, false, false), p);
        if (fresh) {
            GearState.of(p).addResonance("endseer_staff", 10.0F);
        }
        Vfx.flare(level, t.position().add(0, t.getBbHeight() + 0.6, 0), WHITE, 0.9, 8);
        Vfx.glint(level, t.getEyePosition(), WHITE, 0.8);
        Vfx.ring(level, EnderDragonArsenal.center(t), WHITE, 1.0, 8);
        GearKit.procSound(level, t, "endseer_staff");
    }

    // --- armor ---------------------------------------------------------------

    /** Up to three shards, one regrown every 240 ticks. */
    static void aegisTick(ServerLevel level, Player p, int pieces) {
        long now = level.getGameTime();
        Aegis a = AEGIS.get(p.getUUID());
        // A missing record, or one whose last call was more than 2 ticks ago, is replaced with an
        // empty one. A break in the calls therefore resets shards to 0 and restarts the 240-tick
        // timer.
        if (a == null || a.seen < now - 2) {
            a = new Aegis();
            a.nextRegen = now + 240;
            AEGIS.put(p.getUUID(), a);
        }
        a.seen = now;
        Vec3 chest = EnderDragonArsenal.chest(p);
        // At three shards the timer keeps restarting, so after a shard is spent the next one grows
        // back about 240 ticks later.
        if (a.shards >= 3) {
            a.nextRegen = now + 240;
        } else if (now >= a.nextRegen) {
            a.shards++;
            a.nextRegen = now + 240;
            Vfx.flare(level, chest, WHITE, 0.8, 6);
            Vfx.glint(level, chest, WHITE, 0.7);
        }
        // Shard visuals every 40 ticks, spaced a third of a turn apart and turning 0.1 radian per
        // tick.
        if (a.shards > 0 && now % 40 == 0) {
            Vfx.wisps(level, chest, MONO, a.shards, 1.1, 44);
            for (int i = 0; i < a.shards; i++) {
                double ang = now * 0.1 + i * Math.PI * 2 / 3;
                Vfx.glint(level, chest.add(Math.sin(ang) * 1.1, 0.1, Math.cos(ang) * 1.1), WHITE, 0.35);
            }
        }
    }

    /**
     * seen is the last tick aegisTick ran for this wearer; guardUntil ends the short window after
     * a block in which further hits are also cancelled.
     */
    private static final class Aegis {

        private int shards;
        private long nextRegen;
        private long seen;
        private long guardUntil;
    }

    /** Fall damage is cancelled and turned into a stomp; with four pieces a shard may block the hit. */
    static boolean guard(ServerLevel level, Player p, DamageSource source, float amount, int pieces) {
        // Returning false cancels the damage. Fall damage is cancelled here whatever the piece
        // count, and other damage is only blocked with four pieces.
        if (source.is(DamageTypeTags.IS_FALL)) {
            EnderDragonArsenal.dragonfall(level, p, amount);
            return false;
        }
        return pieces < 4 || !EnderDragonArsenal.aegisBlock(level, p, source, amount);
    }

    /** Hard landings damage and fling nearby enemies. */
    private static void dragonfall(ServerLevel level, Player p, float amount) {
        GearState state = GearState.of(p);
        // Falls under 3 damage do nothing, and a 20-tick cooldown stops repeats.
        if (amount < 3 || !state.ready("ender_dragon.fall")) {
            return;
        }
        state.cooldown("ender_dragon.fall", 20);
        Vec3 feet = p.position();
        // The radius grows by 0.25 per damage point from 2.5 up to 6, and damage is 1.5 × the fall
        // damage up to 24. Example: a 10-damage fall hits everything within 5 blocks for 15.
        double r = Math.min(2.5 + amount * 0.25, 6);
        for (LivingEntity e : EnderDragonArsenal.near(level, p, feet.add(0, 0.5, 0), r)) {
            EnderDragonArsenal.zap(level, p, e, Math.min(amount * 1.5F, 24));
            EnderDragonArsenal.fling(e, feet, 0.8, 0.4);
        }
        Vfx.heavyImpact(level, feet, MONO, Math.min(0.4 + amount / 16, 1.3));
        Vfx.groundCrack(level, feet, r, MONO);
        Vfx.smoke(level, feet.add(0, 0.3, 0), BLACK, 6, r * 0.4, 1.4);
        GearKit.sound(level, p, 0.6F + amount / 20, 0.9F,
                "weapon.voidreaver.land", "weapon.voidreaver.alt");
    }

    private static boolean aegisBlock(ServerLevel level, Player p, DamageSource source, float amount) {
        long now = level.getGameTime();
        Aegis a = AEGIS.get(p.getUUID());
        // Nothing is blocked without a fresh record, under 3 damage, without a causing entity, or
        // for damage that ignores invulnerability.
        if (a == null || a.seen < now - 2 || amount < 3 || source.getEntity() == null
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        // Within 10 ticks of a block, further qualifying hits are cancelled without spending a
        // shard.
        if (now < a.guardUntil) {
            return true;
        }
        // No shard is spent while the player's hurt timer is above 10, and that hit goes through.
        if (a.shards <= 0 || p.getInvulnerableTime() > 10) {
            return false;
        }
        a.shards--;
        a.guardUntil = now + 10;
        Vec3 c = EnderDragonArsenal.chest(p);
        // Retaliation deals 6 damage to enemies within 3 of the chest, plus the attacker if it is
        // a living non-player within 48 blocks (2304 is 48 squared). The set keeps it from being
        // hit twice.
        Set<LivingEntity> hit = new LinkedHashSet<>(EnderDragonArsenal.near(level, p, c, 3));
        if (source.getEntity() instanceof LivingEntity attacker && !(attacker instanceof Player) && attacker.isAlive()
                && attacker.level() == level && attacker.distanceToSqr(p) < 2304) {
            hit.add(attacker);
        }
        for (LivingEntity e : hit) {
            EnderDragonArsenal.zap(level, p, e, 6.0F);
        }
        Vfx.shards(level, c, WHITE, 14, 0.35);
        Vfx.nova(level, c, MONO, 2.5);
        Vfx.smoke(level, c, BLACK, 4, 0.6, 1.3);
        // The glint marks the direct source, such as a projectile, or the causing entity when
        // there is none.
        Entity from = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
        if (from != null && from != p) {
            Vfx.glint(level, from.getBoundingBox().getCenter(), WHITE, 1.0);
        }
        EnderDragonArsenal.soundAt(level, c, 1.0F, 1.15F + level.getRandom().nextFloat() * 0.1F,
                "weapon.endseer_staff.shard", "weapon.endseer_staff.proc");
        return true;
    }

    /** Rise, then detonate after a second, weakening nearby enemies and refilling the aegis. */
    static boolean lastLight(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 v = p.getDeltaMovement();
        p.setDeltaMovement(v.x * 0.3, 0.9, v.z * 0.3);
        p.syncVelocity = true;
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 30, 0, false, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 30, 2, false, false, true));
        Vec3 chest = EnderDragonArsenal.chest(p);
        double rise = 4.4;
        // The apex shown for the rise is 4.4 above the chest, lowered to stop 0.3 below any block
        // above the eyes.
        BlockHitResult roof = EnderDragonArsenal.ray(level, p, p.getEyePosition(), new Vec3(0, 1, 0), rise + 0.3);
        if (roof.getType() != HitResult.Type.MISS) {
            rise = Math.max(0, roof.getLocation().y - p.getEyeY() - 0.3);
        }
        Vec3 apex = chest.add(0, rise, 0);

        Vfx.chargeUp(level, apex, MONO, 20);
        Vfx.shieldBubble(level, chest, 1.6, MONO, 12);
        Vfx.runeCircle(level, EnderDragonArsenal.groundAt(level, p.position()),
                6, MONO, 30, 0.05F, Vfx.Rune.ASTRAL);
        Vfx.smoke(level, p.position().add(0, 0.3, 0), BLACK, 6, 1.2, 1.5);
        EnderDragonArsenal.every(level, age -> {
            // Ages 1 to 19 draw a closing spiral, and age 20 detonates. The ticker ends early if
            // the owner dies or changes level.
            if (age > 20 || !EnderDragonArsenal.alive(p, level)) {
                return false;
            }
            Vec3 c = EnderDragonArsenal.chest(p);
            if (age % 2 == 0) {
                // The spiral radius shrinks by 0.11 per tick from 2.8 down to at least 0.6, e.g.
                // 1.7 at age 10.
                double rr = Math.max(0.6, 2.8 - age * 0.11);
                for (int k = 0; k < 2; k++) {
                    double ang = age * 0.55 + k * Math.PI;
                    Vfx.smoke(level, c.add(Math.sin(ang) * rr, k == 0 ? -0.4 : 0.4, Math.cos(ang) * rr),
                            BLACK, 1, 0.1, 1.2);
                }
            }
            if (age == 10) {
                Vfx.shieldBubble(level, c, 1.6, MONO, 10);
            }
            if (age < 20) {
                return true;
            }
            Vfx.impactFrame(level, c, 24, WHITE, 0.5F);
            Vfx.nova(level, c, MONO, 9);
            Vfx.explosion(level, c, MONO, 3);
            Vfx.smoke(level, c, BLACK, 16, 1.5, 2.2);
            Vfx.shards(level, c, WHITE, 20, 0.6);
            for (LivingEntity e : EnderDragonArsenal.near(level, p, c, 9)) {
                // Enemies whose box is within 4 blocks of the chest take 24, others out to 9 take
                // 16; all are flung and given weakness and glowing for 100 ticks.
                EnderDragonArsenal.zap(level, p, e, EnderDragonArsenal.gap(e, c) <= 4 ? 24.0F : 16.0F);
                EnderDragonArsenal.fling(e, c, 1.4, 0.5);
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1), p);
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0, false, false), p);
            }
            p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 1));
            // Refills to three shards only when a record exists, which aegisTick creates while the
            // full set is worn.
            Aegis a = AEGIS.get(p.getUUID());
            if (a != null) {
                a.shards = 3;
                Vfx.wisps(level, c, MONO, 3, 1.1, 44);
            }
            EnderDragonArsenal.soundAt(level, c, 2.0F, 0.8F,
                    "weapon.endseer_staff.last_light", "armor.void_dragon_armor.ability");
            return false;
        });
        return true;
    }

    /**
     * Pairs a ticker with its level and its own age counter, which tickWorld advances before each
     * call.
     */
    private static final class Live {

        private final ServerLevel level;
        private final Ticker ticker;
        private int age;

        private Live(ServerLevel level, Ticker ticker) {
            this.level = level;
            this.ticker = ticker;
        }
    }

    /**
     * One-shot runnable with the absolute game time at or after which it runs in its level.
     */
    private record Task(ServerLevel level, long due, Runnable run) {
    }

    @FunctionalInterface
    private interface Ticker {
        boolean tick(int age);
    }
}
