/*
 * Implements a desert gear set of three weapons and an armour set on top of Arsenal, keeping all
 * live effect state in static collections shared across levels. Ability handlers start multi-tick
 * effects through run and later, which queue jobs advanced once per level tick by tickJobs. Seals,
 * ka motes, scarabs, latches and sunlit zones each have their own tick step, all driven from one
 * end-of-level-tick handler that the first constructed instance registers. Most damage goes
 * through hit, which scales it by the target's seal stacks and the attacker's favour. A death
 * handler passes live seals and latches on, and server shutdown clears every collection.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The Sekhmar desert set: the Pharaoh's Khopesh, the Crook of Sekhmar and the
 * Scarab Flail, plus the pharaoh regalia armour.
 * <p>
 * The khopesh <b>seals</b> foes and breaks the seals for extra damage, the
 * crook burns them and leaves <b>sunlit</b> zones on the ground, the flail
 * sends <b>scarabs</b> that latch onto foes and bite them over time.
 */
public final class SekhmarArsenal extends Arsenal {

    /**
     * Default palette for most slashes, smoke and sparks; effects switch to SUN or SOUL where they
     * signal sunlight, seal breaking or ka.
     */
    private static final Vfx.Palette P = Vfx.Palette.SAND;
    /**
     * Sunlight palette, used for the crook's beams and pillars and for the empowered versions of
     * the khopesh crescent and reap.
     */
    private static final Vfx.Palette SUN =
            new Vfx.Palette(0xFFFFF0, 0xFFC840, 0xC8A870).withDebris(Vfx.Debris.FEATHER);
    /**
     * Palette for seal-related effects: breaking seals, ka motes, entombment glints and the tomb
     * curse streaks.
     */
    private static final Vfx.Palette SOUL =
            new Vfx.Palette(0xE0FFFF, 0x40D8F0, 0x1A2A3A).withDebris(Vfx.Debris.ASH);
    /**
     * Single-colour values passed straight to Vfx calls that take one colour instead of a palette.
     */
    private static final int GOLD = 0xE8B640;
    private static final int LINEN = 0xE8DCC0;
    private static final int LAPIS = 0x2A48B0;

    /**
     * Second cooldown key set by the ankh next to the chest item's cooldown, both for 6000 ticks.
     */
    private static final Identifier ANKH = MysticalTerrain.id("pharaoh_ankh");
    /**
     * Gear ids; they are passed to weapon() when building each item and compared with
     * MysticWeapon.gearId() in kaArrives, pulse and the tickCharging switch, so they must stay in
     * step with the registered items.
     */
    private static final String KHOPESH = "pharaohs_khopesh";
    private static final String CROOK = "crook_of_sekhmar";
    private static final String FLAIL = "scarab_flail";

    /**
     * Ticks a seal stays alive after its last refresh; at 20 ticks per second this is ten seconds,
     * and seal() resets the clock on every new stack or refresh.
     */
    private static final int SEAL_LIFE = 200;

    /**
     * Per-player cap on unfinished jobs; run drops any task beyond it without warning, so a very
     * busy player can lose the tail of an effect.
     */
    private static final int MAX_JOBS = 40;
    /**
     * Per-player caps on ka in flight and on scarabs (free plus latched, as counted by
     * scarabCount); MAX_LATCHES is the per-host cap used by latch, scarabTarget and onDeath.
     */
    private static final int MAX_KA = 12;
    private static final int MAX_SCARABS = 16;
    private static final int MAX_LATCHES = 5;

    /**
     * One step of a multi-tick effect: age is 0 on the first call and grows by one per tick, and
     * returning true ends the job.
     */
    @FunctionalInterface
    private interface Task {
        boolean tick(ServerLevel level, int age);
    }

    /**
     * Pending jobs from all levels in one list; tickJobs runs only those whose level matches and
     * removes finished ones after its pass.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    /** Seal stacks per target. */
    private static final Map<LivingEntity, Seal> SEALS = new WeakHashMap<>();
    /** Entombed targets currently held in place. */
    private static final Set<LivingEntity> BOUND = Collections.newSetFromMap(new WeakHashMap<>());
    /** Sunlit zones per level. */
    private static final Map<ServerLevel, List<Sunlit>> ZONES = new HashMap<>();
    /** Ka motes flying back to their players. */
    private static final List<Ka> KAS = new ArrayList<>();
    /**
     * Scarabs still crawling on the ground; once one latches or expires it is flagged dead and
     * removed at the end of tickScarabs.
     */
    private static final List<Scarab> SCARABS = new ArrayList<>();
    /** Scarabs latched onto a host; up to five each. */
    private static final Map<LivingEntity, List<Latch>> LATCHED = new WeakHashMap<>();
    /** Last time each attacker was sealed by the armour. */
    private static final Map<LivingEntity, Long> CURSED = new WeakHashMap<>();
    /** Until when a player counts as standing in their own sunlight. */
    private static final Map<UUID, Long> FAVOUR = new HashMap<>();
    /**
     * Last game time each player gained crook resonance from standing in their own zone; pulse
     * uses it to grant at most one point per ten ticks.
     */
    private static final Map<UUID, Long> SUN_RES = new HashMap<>();
    /** Damage immunity after the ankh saves a player. */
    private static final Map<UUID, Long> WARD = new HashMap<>();
    /** Ka healing given per player in the current second. */
    private static final Map<UUID, long[]> HEALED = new HashMap<>();
    /** Flail hit counter toward the next scarab. */
    private static final Map<UUID, Integer> BROOD = new HashMap<>();

    /**
     * Built lazily by sandstone() on first use, then reused.
     */
    private static @Nullable Set<Block> sandstone;
    /**
     * Keeps the Fabric handlers from being registered again when more than one SekhmarArsenal is
     * constructed.
     */
    private static boolean hooked;

    /**
     * The three arguments go to Arsenal; hook() is called here so the tick, shutdown and death
     * handlers exist as soon as the set is built.
     */
    public SekhmarArsenal() {
        super("sekhmar", "pharaoh_regalia", Vfx.Palette.SAND);
        hook();
    }

    /** Registers the shared tick, shutdown and death handlers once. */
    private static void hook() {
        // Later constructions return here, so every instance shares one set of handlers and one
        // copy of the static state.
        if (hooked) {
            return;
        }
        hooked = true;
        // One handler per level tick drives all effects; reset on SERVER_STOPPED empties the
        // static collections, while hooked stays true because the handlers remain registered.
        ServerTickEvents.END_LEVEL_TICK.register(SekhmarArsenal::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        ServerLivingEntityEvents.AFTER_DEATH.register(SekhmarArsenal::onDeath);
    }

    /**
     * Each weapon gets a primary, an alternate, a charged cast with a per-level feedback callback,
     * an on-hit passive and a resonance gain per hit. The cast methods clamp u.charge() to the
     * same maximum as the first Charge.of argument: 3 for the khopesh, 4 for the crook, 3 for the
     * flail.
     */
    @Override
    protected void weapons() {
        weapon(KHOPESH, 9, -2.4F)
                .primary(Active.of(100, SekhmarArsenal::scouringCrescent).empowered(40, 1.25F))
                .alternate(Active.of(180, SekhmarArsenal::reapingHook).empowered(50, 1.25F))
                .charge(Charge.of(3, 10).pose(ItemUseAnimation.TRIDENT)
                        .cast(Active.of(280, SekhmarArsenal::withheldVerdict).empowered(60, 1.3F))
                        .onLevel(SekhmarArsenal::verdictLevel))
                // Curse of the Sands: every swing sets a seal on the target.
                .passive(SekhmarArsenal::curseOfTheSands)
                .resonancePerHit(10);

        weapon(CROOK, 5, -2.6F)
                .primary(Active.of(80, SekhmarArsenal::rayOfRa).empowered(30, 1.0F))
                .alternate(Active.of(240, SekhmarArsenal::pillarsOfRa).empowered(50, 1.25F))
                .charge(Charge.of(4, 8).pose(ItemUseAnimation.TRIDENT)
                        .cast(Active.of(360, SekhmarArsenal::sunfall).empowered(60, 1.3F))
                        .onLevel(SekhmarArsenal::sunLevel))
                // Brand of Ra: every struck foe catches fire; one already burning is sealed.
                .passive(SekhmarArsenal::brandOfRa)
                .resonancePerHit(8);

        weapon(FLAIL, 10, -2.9F)
                .primary(Active.of(120, SekhmarArsenal::flailOfDominion).empowered(50, 1.3F))
                .alternate(Active.of(240, SekhmarArsenal::scarabTide).empowered(40, 1.0F))
                .charge(Charge.of(3, 12).pose(ItemUseAnimation.TRIDENT)
                        .cast(Active.of(320, SekhmarArsenal::khepriDawn).empowered(60, 1.3F))
                        .onLevel(SekhmarArsenal::dawnLevel))
                // Khepri's Brood: every third hit latches a scarab onto the target.
                .passive(SekhmarArsenal::khepriBrood)
                .resonancePerHit(14);
    }

    /**
     * The damage, death and hurt hooks each check the piece count themselves and only act with
     * four pieces; for allowDamage and allowDeath, returning true lets the damage or death through
     * and false cancels it.
     */
    @Override
    protected void armor(ArmorKit set) {
        set.twoPiece(SekhmarArsenal::sunBlessed);
        set.fourPiece(SekhmarArsenal::crestGlow);
        set.onHurt(SekhmarArsenal::curseOfTheTomb);
        set.allowDamage(SekhmarArsenal::ankhWard);
        set.allowDeath(SekhmarArsenal::ankh);
        set.active(600, SekhmarArsenal::wrathOfRa);
    }

    // === Pharaoh's Khopesh ===

    /**
     * Sends a crescent along the ground in the look direction. It stops at
     * walls and, when empowered, ends in a burst of sunlight.
     */
    static boolean scouringCrescent(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        boolean emp = u.empowered();
        float pw = u.power();
        // Horizontal look vector; the crescent travels flat along it whatever the pitch, and yaw
        // orients every arc drawn.
        Vec3 dir = GearKit.flatLook(p);
        float yaw = p.getYRot();
        Vec3 chest = p.position().add(0, 1.2, 0);
        // The path starts 0.8 blocks ahead of chest height, so the head after k steps sits at 0.8
        // + 1.5k blocks out.
        Vec3 from = chest.add(dir.scale(0.8));
        Vfx.slashArc(level, chest, yaw, 0, 35, 3.0, P, 160);
        Vfx.slashArc(level, chest, yaw, 0, -35, 3.0, P, -160);
        Vfx.streaks(level, chest, dir, P, 8);
        Vfx.smoke(level, p.position().add(dir), P.smoke(), 4, 0.6, 1.2);
        // Step count: 8 steps reach 12.8 blocks, 11 empowered steps reach 17.3 blocks, unless a
        // wall ends the run earlier.
        int n = emp ? 11 : 8;
        Vfx.Palette pal = emp ? SUN : P;
        // struck spans every tick of the job so each foe is hit once per cast; last is a
        // one-element array so the lambda can carry the previous head position from tick to tick.
        Set<LivingEntity> struck = new HashSet<>();
        Vec3[] last = {chest};
        run(level, p, (l, age) -> {
            // k is the 1-based step number used for the head distance and for alternating the arc
            // direction.
            int k = age + 1;
            Vec3 prev = last[0];
            Vec3 head = from.add(dir.scale(1.5 * k));
            BlockHitResult wall = clip(l, prev, head);
            // The crescent stops only when both the chest-height ray and a ray 0.9 lower hit a
            // block, so an obstacle that blocks just one of the two heights lets it pass.
            boolean blocked = wall.getType() == HitResult.Type.BLOCK
                    && clip(l, prev.add(0, -0.9, 0), head.add(0, -0.9, 0)).getType()
                    == HitResult.Type.BLOCK;
            if (blocked) {
                // The head is cut back to the chest-height hit point so the last segment and the
                // end burst sit against the wall.
                head = wall.getLocation();
            }
            double len = prev.distanceTo(head);
            // Segments shorter than 0.05 blocks are skipped to avoid a zero-length line search.
            if (len > 0.05) {
                for (LivingEntity e : GearKit.alongLine(l, p, prev, dir, len, 1.4)) {
                    // Foes are taken along the segment from the previous head within 1.4 blocks
                    // sideways, and only if their centre is within 1.8 blocks of the head's
                    // height; struck.add fails for anyone already hit.
                    if (Math.abs(chest(e).y - head.y) < 1.8 && struck.add(e)) {
                        hit(l, p, e, 13 * pw, false);
                        seal(l, p, e, 1, 3);
                        // Bosses are never blinded; everyone else is blinded for 40 ticks.
                        if (!boss(e)) {
                            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0), p);
                        }
                        if (emp) {
                            e.igniteForSeconds(3);
                        }
                        GearKit.hitSpark(l, e, P);
                        Vfx.sparks(l, chest(e), P.core(), 6, 0.35, 0.18);
                        u.resonate(3);
                    }
                }
            }
            // Even steps draw the arc with a +35 roll and odd steps with -35, so the trail zigzags
            // as it travels.
            Vfx.slashArc(l, head.subtract(dir.scale(1.1)), yaw, 0,
                    k % 2 == 0 ? 35 : -35, 1.6, pal, k % 2 == 0 ? 150 : -150);
            Vfx.smoke(l, ground(l, head), P.smoke(), 3, 0.6, 1.3);
            if (k % 2 == 0) {
                Vfx.streaks(l, head, dir, P, 3);
            }
            if (emp) {
                Vfx.embers(l, head, SUN.glow(), 3, 0.4);
            }
            last[0] = head;
            // The job ends on the first blocked step or after step n, and the end effect runs at
            // the final head position.
            if (blocked || k >= n) {
                crescentEnd(l, p, head, emp, pw);
                return true;
            }
            return false;
        });
        return true;
    }

    /**
     * Without empowerment this is only visual. Empowered, everything within 3 blocks of the end
     * takes 10 × power magic damage, gains a seal and burns for three seconds, and a sunlit zone
     * of radius 2.5 is left for 80 ticks.
     */
    private static void crescentEnd(ServerLevel level, Player p, Vec3 head,
                                    boolean emp, float pw) {
        Vfx.impact(level, head, P, 0.8);
        Vfx.smoke(level, head, P.smoke(), 8, 1.0, 1.6);
        if (emp) {
            Vfx.explosion(level, head, SUN, 3.0);
            for (LivingEntity e : within(level, p, head, 3.0)) {
                hit(level, p, e, 10 * pw, true);
                seal(level, p, e, 1, 3);
                e.igniteForSeconds(3);
            }
            sunlit(level, p, ground(level, head), 2.5, 80);
            sfx(level, head, "weapon.crook_of_sekhmar.impact", 0.8F, 1.2F);
        }
    }

    /**
     * Hooks the looked-at target (and, when empowered, up to two more near it),
     * pulls small ones in or drags the user to a big one, then reaps in front
     * of the user a moment later.
     */
    static boolean reapingHook(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        // Returns false when nothing is looked at within 14 blocks, before any effect or damage.
        LivingEntity t = GearKit.lookTarget(level, p, 14);
        if (t == null) {
            return false;
        }
        boolean emp = u.empowered();
        float pw = u.power();
        List<LivingEntity> hooked = new ArrayList<>();
        hooked.add(t);
        if (emp) {
            // Empowered, up to two extra foes are hooked: those within 7 blocks of the first
            // target that it can see, nearest to it first.
            List<LivingEntity> more =
                    new ArrayList<>(within(level, p, t.position(), 7));
            more.remove(t);
            // only foes the first target can see
            more.removeIf(e -> !t.hasLineOfSight(e));
            more.sort(byDistance(t));
            for (int i = 0; i < Math.min(2, more.size()); i++) {
                hooked.add(more.get(i));
            }
        }
        // The chain is drawn from the blade tip through each hooked body in order; chain lightning
        // is added only when at least two bodies were hooked, since the list also holds the tip.
        Vec3 prev = GearKit.tip(p);
        List<Vec3> chain = new ArrayList<>();
        chain.add(prev);
        for (LivingEntity h : hooked) {
            Vec3 c = chest(h);
            // the chain runs from the blade to each hooked body
            Vfx.beam(level, prev, c, P, 0.22, 8);
            Vfx.claw(level, c, yawToward(p.position(), h.position()), 0, 1.2, P);
            Vfx.glint(level, c, GOLD, 0.9);
            // Every hooked foe takes 6 × power and one seal at once, before any pull or drag.
            hit(level, p, h, 6 * pw, false);
            seal(level, p, h, 1, 3);
            chain.add(c);
            prev = c;
        }
        if (emp && chain.size() > 2) {
            Vfx.chainLightning(level, chain, P);
        }
        Vec3 look = GearKit.flatLook(p);
        // Small targets are pulled toward a point 1.8 blocks ahead of the user.
        Vec3 stop = p.position().add(look.scale(1.8));
        for (LivingEntity h : hooked) {
            // Only the first target can drag the user; extra hooked foes that are big fall through
            // both branches and are neither pulled nor dragged.
            if (h == t && big(h)) {
                // a big target is not pulled: the user is dragged to it instead
                Vec3 d = flat(h.position().subtract(p.position()));
                // Gap to the target's edge less a 1.2 margin; v grows with that gap, capped at
                // 2.4. Example: 10 blocks to a 2-wide target gives dist 7.8 and v = 0.1 + 7.8 ×
                // 0.14 ≈ 1.19.
                double dist = d.length() - (h.getBbWidth() / 2 + 1.2);
                if (dist > 0.3) {
                    Vec3 dn = d.normalize();
                    double v = Math.min(2.4, 0.1 + dist * 0.14);
                    p.setDeltaMovement(dn.x * v, 0.28, dn.z * v);
                    // Marks the new velocity for sending to the client, which is needed for a
                    // player's motion to take effect.
                    p.syncVelocity = true;
                    Vfx.dashTrail(level, p.position(), p.position().add(dn.scale(dist)), P);
                }
                // brief resistance during the drag
                p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 12, 1,
                        true, false, true));
            } else if (!big(h) && h.isAlive()) {
                // smaller targets are reeled in
                Vec3 d = stop.subtract(h.position());
                // Velocity is 15% of the offset to the stop point, with a fixed 0.3 lift plus more
                // when the stop point is above; a foe 8 blocks out gets about 1.2 horizontal
                // speed.
                h.setDeltaMovement(d.x * 0.15, 0.3 + Math.max(0, d.y) * 0.12, d.z * 0.15);
                h.syncVelocity = true;
                Vfx.streaks(level, chest(h), d.normalize(), P, 8);
                Vfx.dashTrail(level, h.position(), stop, P);
            }
        }
        // the follow-up reap once the pull has landed
        later(level, p, 6, () -> {
            float yaw = p.getYRot();
            Vec3 chest = p.position().add(0, 1.2, 0);
            Vec3 fl = GearKit.flatLook(p);
            Vfx.slashArc(level, chest, yaw, 0, -25, 3.4, P, 200);
            Vfx.slashArc(level, chest, yaw, 0, -25, 2.2, SUN, 140);
            Vfx.sparks(level, chest.add(fl.scale(2)), GOLD, 10, 0.4, 0.2);
            Set<LivingEntity> reaped = new LinkedHashSet<>();
            for (LivingEntity e : within(level, p, p.position(), 3.8)) {
                if (inFront(p, e, fl, 60)) {
                    reaped.add(e);
                }
            }
            for (LivingEntity hx : hooked) {
                if (hx.isAlive() && hx.distanceTo(p) <= 4.8) {
                    reaped.add(hx);
                }
            }
            for (LivingEntity e : reaped) {
                hit(level, p, e, 14 * pw, false);
                seal(level, p, e, 1, 3);
                shove(e, p.position(), 0.35, 0.15);
                u.resonate(2);
            }
            sfx(level, p.position(), "weapon.pharaohs_khopesh.use", 0.8F, 1.2F);
        });
        return true;
    }

    /** Charge-level feedback for the khopesh. */
    static void verdictLevel(ServerLevel level, Player p, WeaponKit kit, int lvl, boolean max) {
        Vec3 tip = GearKit.tip(p);
        // The ground ring tightens as charge rises: radius 2.1 at level 1, 1.6 at level 2, 1.1 at
        // level 3, never below 0.8.
        Vfx.ring(level, p.position(), P.glow(), Math.max(0.8, 2.6 - 0.5 * lvl), 8);
        Vfx.flare(level, tip, max ? SUN.core() : P.glow(), 0.9 + 0.35 * lvl, 6);
        Vfx.sparks(level, tip, P.core(), 3 + 2 * lvl, 0.18, 0.14);
        if (lvl == 1) {
            // The rune circle appears only when level 1 is reached, not again on later levels.
            Vfx.runeCircle(level, ground(level, p.position()), 1.5, P, 22, 0.05F, Vfx.Rune.GLYPH);
        }
        if (max) {
            Vfx.gather(level, tip, SUN, 1.4, 10);
            Vfx.glint(level, tip, SUN.core(), 1.3);
            // At full charge two glints appear at shoulder height, 0.9 blocks to either side of
            // the look direction.
            Vec3 right = right(GearKit.flatLook(p));
            Vfx.glint(level, p.position().add(right.scale(0.9)).add(0, 2.1, 0), GOLD, 0.8);
            Vfx.glint(level, p.position().add(right.scale(-0.9)).add(0, 2.1, 0), SOUL.core(), 0.8);
        }
    }

    /**
     * Leaps toward the aim point and slams down after a short delay, breaking
     * the seals of everything in the strike.
     */
    static boolean withheldVerdict(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        // Charge is clamped to 1–3; radius r is then 3.0, 3.6 or 4.2 blocks.
        int c = Mth.clamp(u.charge(), 1, 3);
        float pw = u.power();
        boolean emp = u.empowered();
        double r = 2.4 + 0.6 * c;
        // leap toward the aim point, at most five blocks
        Vec3 d = flat(GearKit.lookPoint(level, p, 6).subtract(p.position()));
        double dist = Math.min(5, d.length());
        // If the look point is straight above or below the player, the flat offset has no
        // direction, so the flat look is used instead.
        Vec3 dn = d.lengthSqr() > 1e-4 ? d.normalize() : GearKit.flatLook(p);
        Vec3 dest = ground(level, p.position().add(dn.scale(dist)));
        // A target under half a block away gives a straight hop up; otherwise speed is a fifth of
        // the distance up to 1.0, so 2 blocks gives 0.4 and 5 blocks gives 1.0.
        if (dist < 0.5) {
            p.setDeltaMovement(0, 0.35, 0);
        } else {
            double v = Math.min(1.0, dist * 0.2);
            p.setDeltaMovement(dn.x * v, 0.42, dn.z * v);
        }
        p.syncVelocity = true;
        Vfx.dashTrail(level, p.position(), p.position().add(dn.scale(dist * 0.5)).add(0, 1.2, 0), P);
        // The telegraph marks where the leap should land, but the strike itself is placed from
        // wherever the player actually is seven ticks later.
        Vfx.telegraphCircle(level, dest, r, 7, SUN);
        // Charge, power, empowerment and radius are fixed at cast time and passed on, so the
        // strike does not read them again.
        later(level, p, 7, () -> verdict(level, p, u, c, pw, emp, r));
        return true;
    }

    private static void verdict(ServerLevel level, Player p, GearUse u,
                                int c, float pw, boolean emp, double r) {
        Vec3 look = GearKit.flatLook(p);
        // The strike centre is 1.4 blocks ahead of the player's position at strike time, dropped
        // to the ground.
        Vec3 at = ground(level, p.position().add(look.scale(1.4)));
        // If the leap has not landed yet, the player is pulled down hard so the slam visually
        // meets the strike.
        if (!p.onGround()) {
            // still airborne: drop fast onto the strike
            p.setDeltaMovement(0, -0.8, 0);
            p.syncVelocity = true;
        }
        Vfx.slashArc(level, p.position().add(0, 1.6, 0), p.getYRot(), 20, 90, 3.4, SUN, 150);
        Vfx.heavyImpact(level, at, P, 0.8 + 0.3 * c);
        Vfx.groundCrack(level, at, r, P);
        GearKit.kick(level, p, 0.3 + 0.1 * c);
        sfx(level, at, "weapon.pharaohs_khopesh.use", 1.0F, 0.75F);
        // Targets are taken in a cylinder of radius r and 2.5 blocks of height tolerance around
        // the strike point.
        List<LivingEntity> judged = cylinder(level, p, at, r, 2.5);
        if (emp) {
            // empowered: sealed foes within ten blocks outside the strike
            // have their seals broken too, chained from the user
            List<Vec3> chain = new ArrayList<>();
            chain.add(chest(p));
            List<LivingEntity> sealed = new ArrayList<>(within(level, p, p.position(), 10));
            sealed.sort(byDistance(p));
            for (LivingEntity e : sealed) {
                if (!judged.contains(e) && seals(level, e) > 0) {
                    int n = breakSeals(level, p, e);
                    hit(level, p, e, 8 * n * pw, true);
                    if (chain.size() < 7) {
                        chain.add(chest(e));
                    }
                }
            }
            if (chain.size() > 1) {
                Vfx.chainLightning(level, chain, SOUL);
            }
        }
        for (LivingEntity e : judged) {
            // Seals are broken before the hits, so hit sees no stacks and adds no seal bonus to
            // these two hits; the break bonus comes instead from the separate 8 × n hit.
            int n = breakSeals(level, p, e);
            // Base damage is (14 + 6c) × power: 20, 26 or 32 at full power for charge 1, 2 or 3.
            float dmg = (14 + 6 * c) * pw;
            hit(level, p, e, dmg, false);
            if (n > 0) {
                hit(level, p, e, 8 * n * pw, true);
            }
            shove(e, at, 0.4, 0.3);
            u.resonate(3);
            // Three broken seals add 20% of base damage as magic on bosses; any other target that
            // has dropped to 30% of max health or less after these hits is executed.
            if (n == 3) {
                // three broken seals: bonus damage on bosses, execution
                // below thirty percent health on anything else
                if (boss(e)) {
                    hit(level, p, e, 0.2F * dmg, true);
                } else if (e.isAlive() && e.getHealth() <= e.getMaxHealth() * 0.3F) {
                    execute(level, p, e);
                }
            }
        }
        // Only a full three-level charge opens the fissure.
        if (c == 3) {
            fissure(level, p, at, look, pw);
        }
    }

    /** Finishes off a target with magic damage beyond its remaining health. */
    private static void execute(ServerLevel level, Player p, LivingEntity e) {
        Vec3 c = chest(e);
        // Clears the hurt invulnerability left by the hits just dealt so the killing damage is not
        // swallowed.
        e.setInvulnerableTime(0);
        // Damage equals current health plus absorption plus 20, so the target dies even with some
        // damage reduction.
        GearKit.magic(level, p, e, e.getHealth() + e.getAbsorptionAmount() + 20);
        Vfx.impactFrame(level, c, 10.0, 0xFFF4C0, 0.45F);
        Vfx.pillar(level, e.position(), SOUL, 4.0, 0.9);
        Vfx.debris(level, c, Vfx.Debris.ASH, 0x1A2A3A, 12, 0.4);
    }

    /** A line of five eruptions ahead of the strike, two ticks apart. */
    private static void fissure(ServerLevel level, Player p, Vec3 at, Vec3 dir, float pw) {
        // Eruptions stand every 1.6 blocks out to 8 blocks, matching the 8-block telegraph line,
        // and fire at ticks 4, 6, 8, 10 and 12.
        Vfx.telegraphLine(level, at, dir, 8.0, 1.2, 4, P);
        // The shared set keeps a foe standing between two eruptions from being hit by both.
        Set<LivingEntity> split = new HashSet<>();
        for (int k = 1; k <= 5; k++) {
            Vec3 pt = ground(level, at.add(dir.scale(1.6 * k)));
            later(level, p, 4 + 2 * (k - 1), () -> {
                Vfx.pillar(level, pt, P, 2.2, 0.7);
                Vfx.shards(level, pt.add(0, 0.5, 0), P.core(), 4, 0.4);
                for (LivingEntity e : cylinder(level, p, pt, 1.3, 2.5)) {
                    if (split.add(e)) {
                        hit(level, p, e, 10 * pw, false);
                        seal(level, p, e, 1, 3);
                        if (!boss(e)) {
                            e.push(0, 0.55, 0);
                            e.syncVelocity = true;
                        }
                    }
                }
            });
        }
    }

    /** Curse of the Sands: seals on every hit; an already entombed target takes bonus magic damage. */
    static void curseOfTheSands(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        // Only player attackers seal; for any other wielder the passive shows just the hit spark.
        if (a instanceof Player p) {
            // Entombment is read before sealing, so the hit that brings the third stack and
            // entombs does not also earn the bonus.
            boolean wasBound = entombed(level, t);
            seal(level, p, t, 1, 3);
            if (wasBound) {
                // An already entombed target takes an extra 3 magic damage, not scaled by power.
                hit(level, p, t, 3, true);
                Vfx.flare(level, chest(t), SOUL.glow(), 1.0, 5);
                GearKit.procSound(level, t, KHOPESH);
            }
        }
        GearKit.hitSpark(level, t, P);
    }

    // === Crook of Sekhmar ===

    /** A sun beam along the look direction that burns and seals; empowered it fans into three. */
    static boolean rayOfRa(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float pw = u.power();
        Vec3 look = p.getLookAngle();
        // Empowered, two more beams are added, the look vector turned by the same fixed angle to
        // either side about the vertical axis.
        List<Vec3> dirs = u.empowered()
                ? List.of(look.yRot(-0.20943952F), look, look.yRot(0.20943952F))
                : List.of(look);
        Vec3 from = GearKit.tip(p);
        GearKit.muzzle(level, p, SUN, 1.2);
        Vfx.ring(level, p.position(), SUN.glow(), 1.2, 8);
        // One struck set serves all beams, so a foe crossed by two beams is hit once.
        Set<LivingEntity> struck = new HashSet<>();
        for (Vec3 dir : dirs) {
            // Each beam runs up to 24 blocks and stops at the first solid block; on a miss the
            // clip result sits at the far end.
            BlockHitResult bh = clip(level, from, from.add(dir.scale(24)));
            Vec3 end = bh.getLocation();
            double len = end.distanceTo(from);
            if (len > 0.1) {
                for (LivingEntity e : GearKit.alongLine(level, p, from, dir, len, 0.9)) {
                    if (struck.add(e)) {
                        // Each foe on the beam takes 12 × power magic damage, burns for three
                        // seconds and gains a seal.
                        hit(level, p, e, 12 * pw, true);
                        e.igniteForSeconds(3);
                        seal(level, p, e, 1, 3);
                        Vfx.impact(level, chest(e), SUN, 0.6);
                        u.resonate(4);
                    }
                }
            }
            Vfx.beam(level, from, end, SUN, 0.55, 8);
            Vfx.beam(level, from, end, P, 1.1, 4);
            Vfx.flare(level, end, SUN.core(), 2.0, 8);
            Vfx.glint(level, end, SUN.core(), 1.2);
            Vfx.streaks(level, from, dir, SUN, 6);
            // The crack and embers appear only where the beam actually met a block.
            if (bh.getType() == HitResult.Type.BLOCK) {
                Vfx.groundCrack(level, end, 1.1, SUN);
                Vfx.embers(level, end, SUN.glow(), 6, 0.5);
            }
        }
        return true;
    }

    /**
     * Three sun pillars come down around the aim point after a short delay;
     * the empowered cast adds an outer three slightly later.
     */
    static boolean pillarsOfRa(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        boolean emp = u.empowered();
        float pw = u.power();
        float yaw = p.getYRot();
        // The aim point up to 24 blocks away is dropped to the ground and the pillars are placed
        // around it.
        Vec3 at = ground(level, aim(level, p, 24));
        List<Vec3> inner = new ArrayList<>();
        List<Vec3> outer = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Inner pillars stand 2 blocks out at 120° spacing from the user's yaw; empowered
            // outer pillars stand 4.5 blocks out, turned 60° so they fall between the inner ones.
            inner.add(ground(level, at.add(dirOf(yaw + 120 * i).scale(2.0))));
            if (emp) {
                outer.add(ground(level, at.add(dirOf(yaw + 60 + 120 * i).scale(4.5))));
            }
        }
        Vfx.runeCircle(level, at, emp ? 5.0 : 3.2, SUN, emp ? 22 : 16, 0.08F, Vfx.Rune.SOLAR);
        Vfx.chargeUp(level, at.add(0, 4.5, 0), SUN, 12);
        for (Vec3 pt : inner) {
            // Telegraph durations of 12 and 18 ticks match the delays below, so each warning ends
            // as its pillars fall.
            Vfx.telegraphCircle(level, pt, 1.5, 12, SUN);
        }
        for (Vec3 pt : outer) {
            Vfx.telegraphCircle(level, pt, 1.5, 18, SUN);
        }
        // Inner and outer pillars share one struck set, so the later outer ones skip anything an
        // inner pillar already hit.
        Set<LivingEntity> struck = new HashSet<>();
        later(level, p, 12, () -> {
            for (Vec3 ptx : inner) {
                sunPillar(level, p, u, ptx, pw, struck);
            }
            // the pillars leave a sunlit zone behind
            sunlit(level, p, at, emp ? 5.0 : 3.5, emp ? 200 : 120);
        });
        if (emp) {
            later(level, p, 18, () -> {
                for (Vec3 ptx : outer) {
                    sunPillar(level, p, u, ptx, pw, struck);
                }
            });
        }
        return true;
    }

    private static void sunPillar(ServerLevel level, Player p, GearUse u,
                                  Vec3 pt, float pw, Set<LivingEntity> struck) {
        // Pillar height is the open space above the point up to 12 blocks, never less than 2.
        int h = ceiling(level, pt, 12);
        Vfx.beam(level, pt.add(0, h, 0), pt, SUN, 1.5, 10);
        Vfx.pillar(level, pt, SUN, h, 1.5);
        Vfx.heavyImpact(level, pt, SUN, 0.6);
        // Foes standing from one block below the base up to the pillar's height, within 1.5 blocks
        // plus half their width, take 14 × power magic damage, burn for four seconds and gain a
        // seal; non-bosses are also tossed upward.
        for (LivingEntity e : column(level, p, pt, 1.5, h)) {
            if (struck.add(e)) {
                hit(level, p, e, 14 * pw, true);
                e.igniteForSeconds(4);
                seal(level, p, e, 1, 3);
                if (!boss(e)) {
                    e.push(0, 0.55, 0);
                    e.syncVelocity = true;
                }
                u.resonate(4);
            }
        }
        sfx(level, pt, "weapon.crook_of_sekhmar.pillar", 1.0F, 0.9F + level.getRandom().nextFloat() * 0.2F);
    }

    private static Vec3 sunPos(Player p) {
        // The sun sits 0.9 blocks above the eyes and 0.3 blocks along the look, used both for
        // charge feedback and as the sunfall launch point.
        return p.getEyePosition().add(0, 0.9, 0).add(p.getLookAngle().scale(0.3));
    }

    /** Charge-level feedback for the crook: a sun grows above the head. */
    static void sunLevel(ServerLevel level, Player p, WeaponKit kit, int lvl, boolean max) {
        Vec3 sun = sunPos(p);
        // Flare, gather and ring all grow with the charge level.
        Vfx.flare(level, sun, SUN.glow(), 0.8 + 0.45 * lvl, 8);
        Vfx.gather(level, sun, SUN, 1.2 + 0.3 * lvl, 6);
        Vfx.ring(level, p.position(), SUN.glow(), 1.0 + 0.6 * lvl, 8);
        if (lvl == 1) {
            // rune circle underfoot on the first level
            Vfx.runeCircle(level, ground(level, p.position()), 2.2, SUN, 26, 0.05F, Vfx.Rune.SOLAR);
        }
        if (max) {
            Vfx.glint(level, sun, SUN.core(), 1.6);
            Vfx.nova(level, sun, SUN, 0.9);
        }
    }

    /**
     * Throws the charged sun in an arc to the aim point. When empowered, two
     * smaller suns split off mid-flight and land to either side.
     */
    static boolean sunfall(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        // Charge is clamped to 1–4; radius is 2.5 + 0.9c, from 3.4 up to 6.1 blocks.
        int c = Mth.clamp(u.charge(), 1, 4);
        float pw = u.power();
        boolean emp = u.empowered();
        Vec3 target = ground(level, aim(level, p, 28));
        double radius = 2.5 + 0.9 * c;
        Vec3 from = sunPos(p);
        double dist = from.distanceTo(target);
        // Flight time is one tick per 1.6 blocks, kept between 8 and 18. A 20-block throw gives
        // round(12.5) = 13 ticks.
        int ticks = Mth.clamp((int) Math.round(dist / 1.6), 8, 18);
        // The control point is the midpoint raised by 2.5 + 12% of the distance, 4.9 blocks for a
        // 20-block throw.
        Vec3 apex = from.add(target).scale(0.5).add(0, 2.5 + dist * 0.12, 0);
        Vfx.telegraphCircle(level, target, radius, ticks, SUN);
        // Main and side suns share one struck set, so each foe is damaged by at most one impact.
        Set<LivingEntity> struck = new HashSet<>();
        sunArc(level, p, from, apex, target, ticks, c, 1.0,
                at -> sunImpact(level, p, u, at, radius, c, pw, 1.0, struck, true));
        if (emp) {
            // the side suns leave from the midpoint of the main arc
            Vec3 throwDir = flat(target.subtract(from));
            Vec3 perp = right(throwDir.lengthSqr() > 1e-4 ? throwDir.normalize() : GearKit.flatLook(p));
            Vec3 half = bezier(from, apex, target, 0.5);
            // Side suns leave the main arc's midpoint at half its flight time and fly three ticks
            // longer than the remaining half; with 13 ticks they launch at tick 6, fly 10 and land
            // at tick 16.
            int legs = ticks - ticks / 2 + 3;
            for (int s = -1; s <= 1; s += 2) {
                Vec3 side = ground(level, target.add(perp.scale(s * radius * 0.9)));
                Vfx.telegraphCircle(level, side, radius * 0.7, ticks + 3, SUN);
                Vec3 ctrl = half.add(side).scale(0.5).add(0, 1.2, 0);
                // Side impacts use 70% radius, 60% power and 0.7 scale, and do not trigger the
                // full-charge shockwave.
                later(level, p, ticks / 2, () -> sunArc(level, p, half, ctrl, side, legs, c, 0.7,
                        at -> sunImpact(level, p, u, at, radius * 0.7, c, pw * 0.6F, 0.7, struck, false)));
            }
        }
        return true;
    }

    private static void sunArc(ServerLevel level, Player p, Vec3 a, Vec3 ctrl, Vec3 b,
                               int ticks, int c, double scale, Consumer<Vec3> land) {
        Vec3[] last = {a};
        run(level, p, (l, age) -> {
            int t = age + 1;
            Vec3 prev = last[0];
            // Position follows the curve by the fraction of flight elapsed; each tick's segment
            // from the last point is ray-traced for blocks.
            Vec3 pos = bezier(a, ctrl, b, Math.min(1.0, (double) t / ticks));
            BlockHitResult bh = clip(l, prev, pos);
            // A block hit before the last tick lands the sun early; on the last tick it lands on b
            // whatever the ray says.
            boolean early = bh.getType() == HitResult.Type.BLOCK && t < ticks;
            if (early) {
                pos = bh.getLocation();
            }
            Vec3 vel = pos.subtract(prev);
            Vfx.meteorTrail(l, pos, vel, SUN);
            Vfx.flare(l, pos, SUN.core(), (1.1 + 0.25 * c) * scale, 3);
            if (t % 3 == 0) {
                Vfx.embers(l, pos, SUN.glow(), 2, 0.3);
            }
            last[0] = pos;
            if (early || t >= ticks) {
                // An early landing is set back 0.3 blocks against the direction of travel and
                // dropped to the ground, so the impact sits in front of the block rather than in
                // it.
                land.accept(early ? ground(l, pos.subtract(vel.normalize().scale(0.3))) : b);
                return true;
            }
            return false;
        });
    }

    private static void sunImpact(ServerLevel level, Player p, GearUse u, Vec3 at, double r,
                                  int c, float pw, double scale, Set<LivingEntity> struck, boolean main) {
        Vfx.nova(level, at.add(0, 0.5, 0), SUN, r);
        Vfx.heavyImpact(level, at, SUN, (0.8 + 0.3 * c) * (main ? 1.0 : 0.7));
        Vfx.groundCrack(level, at, r, SUN);
        Vfx.pillar(level, at, SUN, (3 + c) * scale, 1.2 * scale);
        sfx(level, at, "weapon.crook_of_sekhmar.impact", (float) ((1.2 + 0.1 * c) * (main ? 1.0 : 0.8)),
                1.05F - 0.05F * c + (main ? 0 : 0.15F));
        // Foes in a cylinder of radius r and 3 blocks of height take (10 + 6c) × power magic
        // damage, scaled by distance from the centre.
        for (LivingEntity e : cylinder(level, p, at, r, 3)) {
            if (struck.add(e)) {
                double d = Math.sqrt(flatDistSqr(e.position(), at));
                // Falloff goes from 1.0 at the centre to 0.6 at the edge; a foe halfway out takes
                // 80%.
                float f = (float) (1.0 - 0.4 * Math.min(1.0, d / r));
                hit(level, p, e, (10 + 6 * c) * pw * f, true);
                e.igniteForSeconds(5);
                // A full four-level charge lays two seal stacks per foe instead of one.
                seal(level, p, e, c == 4 ? 2 : 1, 3);
                shove(e, at, 0.8 + 0.1 * c, 0.45);
                u.resonate(4);
            }
        }
        // the crater leaves a sunlit zone
        sunlit(level, p, at, (1.5 + 0.8 * c) * scale, c == 4 ? 160 : 100);
        // The delayed shockwave covers radius r + 3 and hits foes whose flat distance is over r −
        // 0.5; it does not consult struck, so a foe near the crater rim can take both hits.
        if (c == 4 && main) {
            // full charge: a delayed shockwave hits the outer ring
            Vfx.telegraphCircle(level, at, r + 3, 8, SUN);
            later(level, p, 8, () -> {
                Vfx.shockwave(level, at, SUN, r + 3);
                for (LivingEntity ex : cylinder(level, p, at, r + 3, 1.5)) {
                    if (Math.sqrt(flatDistSqr(ex.position(), at)) > r - 0.5) {
                        hit(level, p, ex, 8 * pw, true);
                        seal(level, p, ex, 1, 3);
                    }
                }
            });
        }
    }

    /** Brand of Ra: ignites the target; one that was already burning is also sealed. */
    static void brandOfRa(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (a instanceof Player p) {
            // Fire is read before igniting; igniting first would always find the target burning.
            boolean burning = t.getRemainingFireTicks() > 0;
            t.igniteForSeconds(3);
            if (burning) {
                // Only targets that were already burning are sealed, so a fresh target needs two
                // crook hits to gain its first stack.
                seal(level, p, t, 1, 3);
                Vfx.flare(level, chest(t), SUN.glow(), 1.1, 5);
                GearKit.procSound(level, t, CROOK);
            }
        }
        GearKit.hitSpark(level, t, SUN);
    }

    // === Scarab Flail ===

    /** Three lashes in a row; when empowered each lash can fling a scarab onto the nearest foe it struck. */
    static boolean flailOfDominion(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float pw = u.power();
        boolean emp = u.empowered();
        // One counter is shared by the three lashes for how many scarabs they have flung, checked
        // against three.
        int[] flung = {0};
        lash(level, p, u, 0, pw, emp, flung);
        // Lashes land at ticks 0, 5 and 10; each schedules its own hit so each reads the player's
        // look at that moment.
        later(level, p, 5, () -> lash(level, p, u, 1, pw, emp, flung));
        later(level, p, 10, () -> lash(level, p, u, 2, pw, emp, flung));
        return true;
    }

    private static void lash(ServerLevel level, Player p, GearUse u,
                             int k, float pw, boolean emp, int[] flung) {
        float yaw = p.getYRot();
        Vec3 look = GearKit.flatLook(p);
        Vec3 side = right(look);
        Vec3 base = p.position();
        // The first two lashes roll opposite ways and the third is the overhead crash.
        float roll = k == 0 ? 45 : k == 1 ? -45 : 90;
        Vfx.slashArc(level, base.add(0, 1.3, 0), yaw, 8, roll, 5.0, P,
                k == 2 ? 120 : 150);
        for (int s = -1; s <= 1; s++) {
            Vfx.glint(level, base.add(look.scale(4.6)).add(side.scale(0.6 * s)).add(0, 1.0, 0),
                    GOLD, 0.5);
        }
        Vfx.sparks(level, base.add(look.scale(3.5)).add(0, 1.0, 0), P.core(), 8, 0.4, 0.2);
        // Targets are foes in a 5-block cone of 40° either side of the flat look.
        List<LivingEntity> hits = new ArrayList<>(cone(level, p, 5, 40));
        // The first two lashes deal 8 × power each with a light shove and no seal.
        if (k < 2) {
            for (LivingEntity e : hits) {
                hit(level, p, e, 8 * pw, false);
                shove(e, base, 0.2, 0.05);
                u.resonate(2);
            }
            if (k == 1) {
                sfx(level, base, "weapon.scarab_flail.lash", 0.9F, 1.0F);
            }
        } else {
            // the overhead crash slows and weakens whoever it catches
            Vec3 at = ground(level, base.add(look.scale(3.2)));
            // The crash adds foes within 2.2 blocks of a point 3.2 blocks ahead, without
            // duplicates, then deals 12 × power, Slowness II and Weakness for 60 ticks each and a
            // seal.
            for (LivingEntity e : cylinder(level, p, at, 2.2, 2.5)) {
                if (!hits.contains(e)) {
                    hits.add(e);
                }
            }
            for (LivingEntity e : hits) {
                hit(level, p, e, 12 * pw, false);
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), p);
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0), p);
                seal(level, p, e, 1, 3);
                u.resonate(3);
            }
            Vfx.heavyImpact(level, at, P, 0.7);
            Vfx.groundCrack(level, at, 2.2, P);
            GearKit.kick(level, p, 0.3);
            sfx(level, base, "weapon.scarab_flail.lash", 1.1F, 0.85F);
        }
        // Empowered, each lash flings a scarab at the nearest living foe it hit, if the owner is
        // still under the scarab cap; the latch lasts 60 ticks and does not burst.
        if (emp && flung[0] < 3 && scarabCount(p.getUUID()) < MAX_SCARABS) {
            LivingEntity near = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : hits) {
                double d = e.distanceToSqr(p);
                if (e.isAlive() && d < best) {
                    best = d;
                    near = e;
                }
            }
            if (near != null) {
                Vfx.dashTrail(level, GearKit.tip(p), chest(near), P);
                latch(level, p, near, 60, pw, false);
                flung[0]++;
            }
        }
    }

    /**
     * Releases a fan of scarabs (six, or ten when empowered, within the
     * per-player limit) that hunt foes and latch on when they touch them.
     */
    static boolean scarabTide(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        boolean emp = u.empowered();
        // Releases 6 or 10 scarabs, cut to what is left under the cap. Example: a player with 12
        // live scarabs gets 4 on an empowered cast; with none left the cast returns false.
        int n = Math.min(emp ? 10 : 6, MAX_SCARABS - scarabCount(p.getUUID()));
        if (n <= 0) {
            return false;
        }
        Vec3 fl = GearKit.flatLook(p);
        Vec3 spawn = ground(level, p.position().add(fl.scale(0.6)));
        for (int i = 0; i < n; i++) {
            // Scarabs fan evenly from −60° to +60°; six give −60, −36, −12, 12, 36 and 60 degrees.
            double a = n == 1 ? 0 : -60 + 120.0 * i / (n - 1);
            Vec3 v = fl.yRot((float) (a * Mth.DEG_TO_RAD)).scale(0.5);
            // Each starts 0.3 above the ground with an upward speed of 0.25, lives 100 ticks and
            // bursts at the end only when the cast was empowered.
            SCARABS.add(new Scarab(level, p.getUUID(), spawn, v, 0.3, 0.25, 100,
                    u.power(), emp));
        }
        Vec3 chest = p.position().add(0, 1.2, 0);
        Vfx.shockwave(level, p.position(), P, 3.0);
        Vfx.streaks(level, chest, fl, P, 10);
        Vfx.smoke(level, p.position(), P.smoke(), 8, 1.0, 1.4);
        Vfx.sparks(level, chest, GOLD, 10, 0.4, 0.18);
        return true;
    }

    private static Vec3 headTop(Player p) {
        // Point 0.6 blocks above the top of the player's box, used by the flail's charge effects.
        return p.position().add(0, p.getBbHeight() + 0.6, 0);
    }

    /** Charge-level feedback for the flail. */
    static void dawnLevel(ServerLevel level, Player p, WeaponKit kit, int lvl, boolean max) {
        Vec3 top = headTop(p);
        // Each level turns the arc a further 120° around the head and makes it 0.3 wider.
        Vfx.slashArc(level, top, p.getYRot() + 120 * lvl, 0, 0, 1.3 + 0.3 * lvl, P, 340);
        Vfx.flare(level, top, SUN.glow(), 0.8 + 0.4 * lvl, 6);
        Vfx.ring(level, p.position(), P.glow(), 1.0 + 0.5 * lvl, 8);
        if (max) {
            Vfx.glint(level, top, SUN.core(), 1.4);
            Vfx.gather(level, top, SUN, 1.6, 10);
        }
    }

    /**
     * Slams the flail down in front of the user, then rolls a sun along the
     * ground that burns what it passes and bursts at its end. Empowered, two
     * smaller suns roll out at an angle on either side.
     */
    static boolean khepriDawn(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        // Charge is clamped to 1–3; the slam hits foes within 2.5 blocks of a point 1.8 blocks
        // ahead for (12 + 4c) × power.
        int c = Mth.clamp(u.charge(), 1, 3);
        float pw = u.power();
        boolean emp = u.empowered();
        Vec3 dir = GearKit.flatLook(p);
        Vec3 start = ground(level, p.position().add(dir.scale(1.8)));
        Vfx.slashArc(level, p.position().add(0, 1.5, 0), p.getYRot(), 15, 90, 3.0, P, 140);
        Vfx.heavyImpact(level, start, SUN, 0.8);
        for (LivingEntity e : within(level, p, start, 2.5)) {
            hit(level, p, e, (12 + 4 * c) * pw, false);
            shove(e, start, 0.5, 0.35);
        }
        GearKit.kick(level, p, 0.3);
        Set<LivingEntity> rolled = new HashSet<>();
        // all suns leave two ticks after the slam and share one hit set
        double length = 10 + 4 * c;
        // The main sun has radius 1.1 + 0.2c; empowered side suns set off 25° to either side with
        // radius 0.9, 70% power and 0.7 scale.
        later(level, p, 2, () -> rollSun(level, p, u, start, dir, 1.1 + 0.2 * c,
                length, c, pw, 1.0, rolled, true));
        if (emp) {
            for (int s = -1; s <= 1; s += 2) {
                Vec3 d2 = dir.yRot(s * 25 * Mth.DEG_TO_RAD);
                Vec3 st = ground(level, p.position().add(d2.scale(1.8)));
                later(level, p, 2, () -> rollSun(level, p, u, st, d2, 0.9,
                        length, c, pw * 0.7F, 0.7, rolled, false));
            }
        }
        return true;
    }

    private static void rollSun(ServerLevel level, Player p, GearUse u, Vec3 start, Vec3 dir,
                                double rb, double length, int c, float pw, double scale,
                                Set<LivingEntity> rolled, boolean main) {
        // One tick per 0.7-block step; a 22-block roll takes round(31.4) = 31 steps.
        int steps = Math.max(1, (int) Math.round(length / 0.7));
        Vec3 perp = right(dir);
        // floor tracks the ground height under the ball so each probe starts from the last known
        // ground, letting the ball climb and descend slopes.
        double[] floor = {start.y};
        Vec3[] at = {start.add(0, rb * 0.8, 0)};
        if (main) {
            sfx(level, at[0], "weapon.scarab_flail.roll", 1.1F, 1.0F);
        }
        run(level, p, (l, age) -> {
            Vec3 pos = at[0];
            Vec3 next = pos.add(dir.scale(0.7));
            // The probe starts 1.25 blocks above the last floor and looks up to 3 blocks down; a
            // block at the top of that band or no ground in it returns null.
            Vec3 g = surface(l, next.x, floor[0], next.z, 1.25, 3);
            if (g == null) {
                // no ground ahead, or a wall: the ball stops and detonates
                sunBurst(l, p, pos, new Vec3(pos.x, floor[0], pos.z), c, pw, scale, main);
                return true;
            }
            floor[0] = g.y;
            pos = new Vec3(next.x, g.y + rb * 0.8, next.z);
            at[0] = pos;
            Vfx.flare(l, pos, SUN.core(), (1.5 + 0.3 * c) * scale, 3);
            Vfx.meteorTrail(l, pos, dir.scale(0.7), SUN);
            // The track alternates each tick between a ground crack, a short-lived sunlit patch
            // and nothing.
            if (age % 3 == 0) {
                Vfx.groundCrack(l, g, 0.9 * scale, SUN);
            } else if (age % 3 == 1) {
                sunTrack(l, p, g, 1.4 * scale, 80);
            }
            boolean stop = false;
            for (LivingEntity e : within(l, p, pos, rb + 0.6)) {
                // Foes more than rb + 1 blocks above or below the ground under the ball are
                // ignored.
                if (Math.abs(e.getY() - g.y) >= rb + 1) {
                    continue;
                }
                if (rolled.add(e)) {
                    hit(l, p, e, (10 + 4 * c) * pw, true);
                    e.igniteForSeconds(4);
                    seal(l, p, e, 1, 3);
                    if (!boss(e)) {
                        Vec3 v = e.position().subtract(pos);
                        // Non-bosses are thrown to whichever side of the rolling line they stand
                        // on, judged by their offset along the perpendicular.
                        double side = v.x * perp.x + v.z * perp.z >= 0 ? 1 : -1;
                        e.push(perp.x * side * 0.6, 0.6, perp.z * side * 0.6);
                        e.syncVelocity = true;
                    }
                    Vfx.impact(l, chest(e), SUN, 0.8);
                    u.resonate(3);
                }
                // Touching a boss stops the ball even if that boss was already hit, because this
                // check sits outside the rolled test.
                if (boss(e)) {
                    stop = true;
                }
            }
            // The ball bursts where it stops: on a boss, at its last step, or where the ground
            // gives out above.
            if (stop || age + 1 >= steps) {
                sunBurst(l, p, pos, g, c, pw, scale, main);
                return true;
            }
            return false;
        });
    }

    private static void sunBurst(ServerLevel level, Player p, Vec3 pos, Vec3 floor,
                                 int c, float pw, double scale, boolean main) {
        // Burst radius is (2.5 + 0.5c) × scale: 4.0 for the main sun at charge 3 and 2.8 for a
        // side sun.
        double r = (2.5 + 0.5 * c) * scale;
        Vfx.nova(level, pos, SUN, r);
        Vfx.heavyImpact(level, floor, SUN, (0.8 + 0.3 * c) * (main ? 1.0 : 0.7));
        // The burst does not consult the rolled set, so foes already hit by the ball are hit again
        // here.
        for (LivingEntity e : within(level, p, pos, r)) {
            hit(level, p, e, (12 + 4 * c) * pw, true);
            seal(level, p, e, 1, 3);
            shove(e, pos, 1.0, 0.5);
        }
        sfx(level, pos, "weapon.scarab_flail.burst", main ? 1.3F : 1.0F, main ? 1.0F : 1.15F);
    }

    /** Khepri's Brood: every third hit latches a scarab onto the target. */
    static void khepriBrood(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (a instanceof Player p) {
            // The counter counts hits per player with this passive, whatever the target.
            int n = BROOD.merge(p.getUUID(), 1, Integer::sum);
            if (n >= 3) {
                // The counter resets at three even when no scarab can be latched, because the
                // target is dead or the cap is reached.
                BROOD.put(p.getUUID(), 0);
                if (t.isAlive() && scarabCount(p.getUUID()) < MAX_SCARABS) {
                    Vfx.dashTrail(level, p.getEyePosition(), chest(t), P);
                    latch(level, p, t, 60, 1.0F, false);
                    // A successful latch returns early and skips the hit spark; latch plays its
                    // own sparks and sound.
                    return;
                }
            }
        }
        GearKit.hitSpark(level, t, P);
    }

    // === Armour ===

    /** Clears blindness and darkness, grants speed on sand or in own sunlight, and heals slowly there. */
    static void sunBlessed(ServerLevel level, Player p, int pieces) {
        long now = level.getGameTime();
        // Blindness and darkness are cleared every ten ticks, so they can still flicker on briefly
        // between checks.
        if (now % 10 == 0L) {
            p.removeEffect(MobEffects.BLINDNESS);
            p.removeEffect(MobEffects.DARKNESS);
        }
        // speed while on sand or sandstone, or standing in own sunlight
        if (now % 20 == 0L && (onSand(level, p) || favour(p))) {
            GearKit.keep(p, MobEffects.SPEED, 0);
        }
        // slow heal in own sunlight
        if (now % 40 == 0L && inOwnSun(p)) {
            p.heal(1);
            Vfx.auraRing(level, p.position(), SUN, 0.9);
        }
    }

    /** Occasional embers above the head with the full set. */
    static void crestGlow(ServerLevel level, Player p, int pieces) {
        if (level.getGameTime() % 40 == 0L) {
            Vfx.embers(level, p.position().add(0, 2.5, 0), SUN.glow(), 1, 0.3);
        }
    }

    /**
     * Curse of the Tomb: with four pieces, a non-player attacker that hits in
     * melee, or from within sixteen blocks, gets a seal; at most once per
     * second for melee and every two seconds otherwise.
     */
    static void curseOfTheTomb(ServerLevel level, Player p, @Nullable LivingEntity attacker,
                               DamageSource source, float taken, int pieces) {
        // Needs four pieces and a living, non-player attacker; being hit by another player never
        // curses.
        if (pieces < 4 || attacker == null || attacker instanceof Player || !attacker.isAlive()) {
            return;
        }
        // Melee means the attacker dealt the damage itself; a projectile is the direct entity for
        // a ranged hit, so those count only from within 16 blocks (256 is 16 squared).
        boolean melee = source.getDirectEntity() == attacker;
        if (!melee && attacker.distanceToSqr(p) > 256) {
            return;
        }
        long now = level.getGameTime();
        Long last = CURSED.get(attacker);
        // Per-attacker cooldown: 20 ticks after a melee curse, 40 after a ranged one.
        if (last != null && now - last < (melee ? 20 : 40)) {
            return;
        }
        CURSED.put(attacker, now);
        seal(level, p, attacker, 1, 3);
        Vec3 c = chest(p);
        Vec3 to = chest(attacker).subtract(c);
        Vfx.streaks(level, c, to.lengthSqr() > 1e-4 ? to.normalize() : GearKit.flatLook(p), SOUL, 5);
        GearKit.proc(level, attacker, SOUL);
        sfx(level, attacker.position(), "weapon.pharaohs_khopesh.proc", 0.7F, 0.9F);
    }

    /** Blocks incoming damage while the ward granted by the ankh lasts. */
    static boolean ankhWard(ServerLevel level, Player p, DamageSource source, float amount, int pieces) {
        // Damage that bypasses invulnerability is always let through, as is everything without
        // four pieces.
        if (pieces < 4 || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        Long until = WARD.get(p.getUUID());
        // While the ward lasts all other damage is cancelled and a flare shows the block.
        if (until != null && until > level.getGameTime()) {
            Vfx.flare(level, p.position().add(0, 1.0, 0), SUN.glow(), 1.4, 4);
            return false;
        }
        return true;
    }

    /**
     * Cheats death once every five minutes with the full set: the player rises
     * at forty percent health with regeneration and a short ward, and nearby
     * foes are hurt, sealed and pushed away.
     */
    static boolean ankh(ServerLevel level, Player p, DamageSource source, float amount, int pieces) {
        // The same bypass rule as the ward: such damage kills through the ankh.
        if (pieces < 4 || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        ItemStack chest = p.getItemBySlot(EquipmentSlot.CHEST);
        // The chest item's cooldown is the gate; 6000 ticks is five minutes.
        if (p.getCooldowns().isOnCooldown(chest)) {
            return true; // on cooldown: the death goes through
        }
        long now = level.getGameTime();
        // The death is cancelled by returning false at the end; before that, health is set to 40%
        // of max and both cooldowns start.
        p.setHealth(p.getMaxHealth() * 0.4F);
        p.getCooldowns().addCooldown(chest, 6000);
        p.getCooldowns().addCooldown(ANKH, 6000);
        // The ward ends 30 ticks later, and ankhWard blocks damage until then.
        WARD.put(p.getUUID(), now + 30); // a second and a half of immunity
        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1, true, false, true));
        Vec3 at = p.position();
        // Foes within 6 blocks take 12 magic damage with invulnerability cleared first, gain two
        // seals and are pushed away.
        for (LivingEntity e : within(level, p, at, 6)) {
            e.setInvulnerableTime(0);
            GearKit.magic(level, p, e, 12);
            seal(level, p, e, 2, 3);
            shove(e, at, 1.2, 0.5);
        }
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, p.getX(), p.getY() + 1.0, p.getZ(),
                60, 0.5, 0.8, 0.5, 0.4);
        Vfx.pillar(level, at, SUN, 8.0, 1.2);
        Vfx.nova(level, at.add(0, 1, 0), SUN, 6.0);
        Vfx.ward(level, at, 1.4, SUN, 30);
        Vfx.runeCircle(level, at, 3.0, SUN, 40, 0.1F, Vfx.Rune.SOLAR);
        Vfx.ring(level, at.add(0, 0.1, 0), LAPIS, 2.2, 14);
        Vfx.impactFrame(level, at, 12.0, 0xFFF4C0, 0.6F);
        sfx(level, at, "weapon.crook_of_sekhmar.nova", 1.4F, 1.2F);
        sfx(level, at, "weapon.crook_of_sekhmar.ka", 1.0F, 0.8F);
        return false;
    }

    /** Wrath of Ra: four rotating sun beams for two and a half seconds, then a nova around the user. */
    static boolean wrathOfRa(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float yaw0 = p.getYRot();
        Vec3 feet = p.position();
        // Resistance lasts 70 ticks, covering the 60-tick job and the nova at its end.
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 70, 0, true, false, true));
        Vfx.runeCircle(level, feet, 8.0, SUN, 70, 0.05F, Vfx.Rune.SOLAR);
        Vfx.chargeUp(level, feet.add(0, 3.2, 0), SUN, 10);
        Vec3 back = feet.add(0, 1.6, 0);
        Vfx.slashArc(level, back, yaw0 + 180 + 70, -10, 60, 2.8, SUN, 110);
        Vfx.slashArc(level, back, yaw0 + 180 - 70, -10, -60, 2.8, SUN, -110);
        Vfx.telegraphCircle(level, feet, 7.0, 60, SUN);
        // Ticks 1–9 are wind-up, ticks 10–59 turn the beams, and on tick 60 the nova fires around
        // wherever the player stands then.
        run(level, p, (l, age) -> {
            int t = age + 1;
            if (t < 60) {
                if (t >= 10) {
                    sunWheel(l, p, yaw0, t);
                }
                return false;
            }
            Vec3 f = p.position();
            Vfx.nova(l, f.add(0, 1, 0), SUN, 7.0);
            Vfx.heavyImpact(l, f, SUN, 2.0);
            Vfx.pillar(l, f, SUN, 7.0, 1.6);
            for (LivingEntity e : within(l, p, f, 7.0)) {
                // The nova deals a flat 16 magic damage within 7 blocks, not scaled by power, and
                // leaves a 6-block zone for 160 ticks.
                hit(l, p, e, 16, true);
                seal(l, p, e, 1, 3);
                shove(e, f, 1.0, 0.4);
            }
            sunlit(l, p, ground(l, f), 6.0, 160);
            sfx(l, f, "weapon.crook_of_sekhmar.nova", 1.8F, 0.9F);
            return true;
        });
        return true;
    }

    /** Turns the four beams; every ten ticks they hit whatever they cross. */
    private static void sunWheel(ServerLevel level, Player p, float yaw0, int t) {
        // The beams sweep 180° over the 50 ticks from tick 10 to tick 60, starting at the yaw held
        // when cast.
        double angle = yaw0 + 180.0 * (t - 10) / 50;
        Vec3 from = p.position().add(0, 1.1, 0);
        Vec3[] ends = new Vec3[4];
        for (int k = 0; k < 4; k++) {
            // Four beams at 90° apart, each 9 blocks long and cut short at the first block.
            ends[k] = clip(level, from, from.add(dirOf(angle + 90 * k).scale(9))).getLocation();
            Vfx.beam(level, from, ends[k], SUN, 0.5);
        }
        // Damage fires only when (t − 10) is a multiple of ten: ticks 10, 20, 30, 40 and 50, five
        // pulses in all.
        if ((t - 10) % 10 != 0) {
            return;
        }
        Vfx.flare(level, from, SUN.core(), 1.6, 10);
        for (LivingEntity e : GearKit.enemies(level, p, from, 10.5)) {
            // Foes more than 2 blocks above or below the player are skipped.
            if (Math.abs(e.getY() - p.getY()) >= 2) {
                continue;
            }
            // A foe is hit when its feet lie within 1 block plus half its width of any beam; the
            // break keeps one pulse from hitting it more than once.
            double reach = 1.0 + e.getBbWidth() / 2;
            for (Vec3 end : ends) {
                if (segDistFlat(e.position(), from, end) <= reach) {
                    hit(level, p, e, 7, true);
                    e.igniteForSeconds(3);
                    seal(level, p, e, 1, 3);
                    Vfx.impact(level, chest(e), SUN, 0.5);
                    break;
                }
            }
        }
        for (Vec3 end : ends) {
            Vfx.groundCrack(level, ground(level, end), 1.0, SUN);
        }
        if (t == 10) {
            sfx(level, from, "weapon.crook_of_sekhmar.wheel", 1.3F, 1.0F);
        }
    }

    // === Seals ================================================================

    private static Set<Block> sandstone() {
        // Sand is matched through the block tag, but sandstone variants are listed by hand here.
        if (sandstone == null) {
            sandstone = Set.of(Blocks.SANDSTONE, Blocks.CUT_SANDSTONE, Blocks.CHISELED_SANDSTONE,
                    Blocks.SMOOTH_SANDSTONE, Blocks.SANDSTONE_STAIRS, Blocks.SANDSTONE_SLAB,
                    Blocks.SANDSTONE_WALL, Blocks.CUT_SANDSTONE_SLAB,
                    Blocks.SMOOTH_SANDSTONE_STAIRS, Blocks.SMOOTH_SANDSTONE_SLAB,
                    Blocks.RED_SANDSTONE, Blocks.CUT_RED_SANDSTONE, Blocks.CHISELED_RED_SANDSTONE,
                    Blocks.SMOOTH_RED_SANDSTONE, Blocks.RED_SANDSTONE_STAIRS, Blocks.RED_SANDSTONE_SLAB,
                    Blocks.RED_SANDSTONE_WALL, Blocks.CUT_RED_SANDSTONE_SLAB,
                    Blocks.SMOOTH_RED_SANDSTONE_STAIRS, Blocks.SMOOTH_RED_SANDSTONE_SLAB);
        }
        return sandstone;
    }

    private static boolean onSand(ServerLevel level, Player p) {
        // Reads the block 0.2 below the feet, so a player standing on a slab or block top sees
        // that block.
        BlockState s = level.getBlockState(BlockPos.containing(p.getX(), p.getY() - 0.2, p.getZ()));
        return s.is(BlockTags.SAND) || sandstone().contains(s.getBlock());
    }

    /** The only read of a seal: lapsed stacks clear themselves, empties are dropped. */
    private static @Nullable Seal entry(ServerLevel level, LivingEntity e) {
        Seal s = SEALS.get(e);
        if (s == null) {
            return null;
        }
        long now = level.getGameTime();
        // Lapsed stacks are zeroed but the entry is kept while entomb immunity remains, so the
        // immunity window survives the seal expiring.
        if (s.stacks > 0 && now >= s.expires) {
            s.stacks = 0;
            s.entombedUntil = 0L;
        }
        if (s.stacks <= 0 && now >= s.immuneUntil) {
            // no stacks and no entomb immunity left: nothing to keep
            SEALS.remove(e);
            BOUND.remove(e);
            return null;
        }
        return s;
    }

    static int seals(ServerLevel level, LivingEntity e) {
        // Going through entry means every count also expires stale seals.
        Seal s = entry(level, e);
        return s == null ? 0 : s.stacks;
    }

    static boolean entombed(ServerLevel level, LivingEntity e) {
        Seal s = entry(level, e);
        // Needs live stacks as well as a running entomb timer; breaking or expiring the stacks
        // ends entombment.
        return s != null && s.stacks > 0 && s.entombedUntil > level.getGameTime();
    }

    /**
     * Adds stacks (at most three) and refreshes their expiry. Reaching the
     * third stack entombs the target unless it is still immune from the last
     * time. Returns the resulting stack count.
     */
    static int seal(ServerLevel level, @Nullable Player p, LivingEntity e, int n, int cap) {
        // Players, dead or removed entities and non-positive counts leave the seal unchanged; the
        // current count is returned.
        if (n <= 0 || !e.isAlive() || e.isRemoved() || e instanceof Player) {
            return seals(level, e);
        }
        long now = level.getGameTime();
        Seal s = entry(level, e);
        if (s == null) {
            s = new Seal();
            SEALS.put(e, s);
        }
        int before = s.stacks;
        // The cap is at most 3. A target already at or above the cap keeps its count: a zone pulse
        // with cap 2 leaves a 3-stack target at 3 but still refreshes its expiry.
        int limit = Math.min(3, cap);
        int after = before >= limit ? before : Math.min(limit, before + n);
        s.stacks = after;
        // Every call that gets here refreshes expiry, including ones that add no stack.
        s.expires = now + SEAL_LIFE;
        if (p != null) {
            // The last player to seal becomes the owner, who gets the ka when the target dies
            // sealed.
            s.owner = p.getUUID();
        }
        if (after > before) {
            // a gold ring per stack, climbing the body
            double w = e.getBbWidth();
            double h = e.getBbHeight();
            // The new ring climbs with the count: 20% of body height for stack 1, 48% for stack 2,
            // 76% for stack 3.
            Vfx.ring(level, e.position().add(0, h * (0.2 + 0.28 * (after - 1)), 0), GOLD,
                    0.35 + 0.55 * w, 12);
            Vfx.sparks(level, chest(e), P.core(), 2 + after, 0.15, 0.12);
            if (after == 3) {
                Vfx.glint(level, top(e).add(0, 0.35, 0), SOUL.core(), 0.8);
                // Entombment happens only on the call that moves the count to three, and only
                // outside the immunity window from the last entombment.
                if (now >= s.immuneUntil) {
                    entomb(level, p, e, s, now);
                }
            }
        }
        return after;
    }

    private static void entomb(ServerLevel level, @Nullable Player p, LivingEntity e, Seal s, long now) {
        boolean boss = boss(e);
        if (boss) {
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0), p);
        } else {
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 3), p);
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 0), p);
            BOUND.add(e); // rooted: the tick holds them in place
        }
        s.entombedUntil = now + 30;
        // After entombment a boss cannot be entombed again for 240 ticks, anything else for 120;
        // entombment itself lasts 30.
        s.immuneUntil = now + (boss ? 240 : 120);
        double w = e.getBbWidth();
        double h = e.getBbHeight();
        Vec3 feet = e.position();
        Vfx.vortex(level, feet, Math.max(0.6, w * 0.7), h + 0.2, P, 30);
        for (double f : new double[]{0.25, 0.5, 0.8}) {
            Vfx.ring(level, feet.add(0, h * f, 0), LINEN, 0.25 + 0.6 * w, 30);
        }
        Vfx.shards(level, chest(e), LINEN, 8, 0.2);
        Vfx.glint(level, top(e), SOUL.core(), 1.0);
        sfx(level, chest(e), "weapon.pharaohs_khopesh.seal", 1.0F, 1.0F);
    }

    /**
     * Clears all seals on the target and sends a ka back to the player.
     * Returns how many were broken.
     */
    static int breakSeals(ServerLevel level, Player p, LivingEntity e) {
        Seal s = entry(level, e);
        // Returns 0 with no effects when there are no stacks.
        if (s == null || s.stacks <= 0) {
            return 0;
        }
        int n = s.stacks;
        // Stacks and entombment are cleared, but immuneUntil is kept so re-sealing cannot entomb
        // again at once.
        s.stacks = 0;
        s.entombedUntil = 0L;
        BOUND.remove(e);
        Vec3 c = chest(e);
        Vfx.nova(level, c, SOUL, 1.0 + 0.4 * n);
        Vfx.shards(level, c, LINEN, 6 + 4 * n, 0.5);
        Vfx.glint(level, c, SOUL.core(), 1.0 + 0.2 * n);
        sfx(level, c, "weapon.pharaohs_khopesh.break", 0.8F + 0.2F * n, 1.0F);
        // The ka heals n and carries 4n resonance; three seals give 3 health and 12 resonance.
        ka(level, p, c, n, 4 * n);
        return n;
    }

    private static void tickSeals(ServerLevel level, long now) {
        // entombed targets are held in place until the entombment ends
        if (!BOUND.isEmpty()) {
            // Iterates a copy because finished entries are removed from BOUND inside the loop.
            for (LivingEntity e : new ArrayList<>(BOUND)) {
                if (e.level() != level) {
                    continue;
                }
                Seal s = SEALS.get(e);
                if (s == null || now >= s.entombedUntil || !e.isAlive()) {
                    BOUND.remove(e);
                    continue;
                }
                Vec3 v = e.getDeltaMovement();
                // Horizontal movement is zeroed and only downward vertical speed is kept, so a
                // bound target can fall but not walk or jump.
                e.setDeltaMovement(0, Math.min(0, v.y), 0);
                e.syncVelocity = true;
                if (now % 5 == 0) {
                    Vfx.smoke(level, e.position(), P.smoke(), 1, 0.3, 0.8);
                }
            }
        }
        // Only every 20th tick runs the seal sweep, which expires stale entries through seals()
        // and draws the rune.
        if (now % 20 != 0 || SEALS.isEmpty()) {
            return;
        }
        for (LivingEntity e : new ArrayList<>(SEALS.keySet())) {
            if (e.level() != level) {
                continue;
            }
            // Dead entities are removed here without the death hand-off, which happens in onDeath.
            if (!e.isAlive()) {
                SEALS.remove(e);
                continue;
            }
            int n = seals(level, e);
            if (n > 0) {
                // the rune lingers above whoever carries the seal
                Vfx.glint(level, top(e).add(0, 0.3, 0), n == 3 ? SOUL.core() : GOLD, 0.2 + 0.08 * n);
            }
        }
    }

    // === Ka ============================================================================

    /** Sends a ka from a point back to the player; it heals and adds resonance when it arrives. */
    private static void ka(ServerLevel level, Player p, Vec3 from, float heal, float res) {
        int n = 0;
        for (Ka k : KAS) {
            // Counts this player's ka still in flight; at 12 a new ka is dropped.
            if (!k.done && k.owner.equals(p.getUUID())) {
                n++;
            }
        }
        if (n < MAX_KA) {
            KAS.add(new Ka(level, p.getUUID(), from, heal, res));
            Vfx.flare(level, from, SOUL.glow(), 0.9, 5);
        }
    }

    private static void tickKa(ServerLevel level) {
        if (KAS.isEmpty()) {
            return;
        }
        for (Ka k : new ArrayList<>(KAS)) {
            if (k.level != level || k.done) {
                continue;
            }
            Player p = level.getPlayerByUUID(k.owner);
            // A missing owner, because they are offline, dead or in another level, ends the ka
            // without effect.
            if (p == null || !p.isAlive()) {
                // no living owner here: the ka fades
                k.done = true;
                continue;
            }
            Vec3 chest = p.position().add(0, p.getBbHeight() * 0.55, 0);
            Vec3 d = chest.subtract(k.pos);
            double len = d.length();
            k.age++;
            // The ka arrives within 0.8 blocks of the chest or at age 40 wherever it is, so its
            // heal and resonance are never lost to an escaping owner.
            if (len < 0.8 || k.age >= 40) { // arrives on contact or after two seconds
                kaArrives(level, p, k, chest);
                k.done = true;
                continue;
            }
            // a quarter of the way each tick, but at least 0.6 blocks
            Vec3 step = d.scale(0.25);
            if (step.length() < 0.6) {
                step = d.scale(Math.min(len, 0.6) / len);
            }
            k.pos = k.pos.add(step);
            Vfx.trail(level, k.pos, SOUL, 0.35);
            if (k.age % 3 == 0) {
                Vfx.glint(level, k.pos, SOUL.core(), 0.3);
            }
        }
        KAS.removeIf(kx -> kx.done);
    }

    private static void kaArrives(ServerLevel level, Player p, Ka k, Vec3 chest) {
        healCapped(level, p, k.heal);
        // Resonance goes to whichever of the three weapons is in the main hand, and none if
        // another item is held.
        if (p.getMainHandItem().getItem() instanceof MysticWeapon w && ours(w.gearId())) {
            GearState.of(p).addResonance(w.gearId(), k.res);
        }
        Vfx.flare(level, chest, SOUL.glow(), 1.3, 6);
        Vfx.sparks(level, chest, SOUL.core(), 6, 0.2, 0.14);
        Vfx.ring(level, p.position(), SOUL.glow(), 0.9, 8);
        sfx(level, chest, "weapon.crook_of_sekhmar.ka", 0.6F, 1.1F + level.getRandom().nextFloat() * 0.2F);
    }

    /** Ka healing is capped at six health per player per second. */
    private static void healCapped(ServerLevel level, Player p, float amount) {
        long sec = level.getGameTime() / 20;
        // Per-player record: h[0] is the current second, h[1] the healing given in it, stored in
        // hundredths.
        long[] h = HEALED.computeIfAbsent(p.getUUID(), k -> new long[2]);
        if (h[0] != sec) {
            h[0] = sec;
            h[1] = 0L;
        }
        // Example: with 4.0 already healed this second (h[1] = 400), a ka of 3 gives only 2,
        // bringing the record to 600; further ka that second heal nothing.
        float give = Math.min(amount, 6 - h[1] / 100.0F);
        if (give <= 0) {
            return;
        }
        h[1] += Math.round(give * 100);
        p.heal(give);
    }

    // === Sunlit zones ===============================================================

    /**
     * Leaves a sunlit zone that burns foes inside and favours its owner.
     * At most six per owner; the oldest gives way.
     */
    static void sunlit(ServerLevel level, Player p, Vec3 c, double r, int ticks) {
        // Zones are capped at six per owner, separately from track patches.
        addZone(level, new Sunlit(p.getUUID(), c, r, level.getGameTime() + ticks, false), 6);
        Vfx.runeCircle(level, c, r, SUN, ticks, 0.02F, Vfx.Rune.SOLAR);
        Vfx.ring(level, c, SUN.glow(), r, 12);
    }

    /** A short-lived sunlit patch left along a rolling sun's track; at most sixteen per owner. */
    static void sunTrack(ServerLevel level, Player p, Vec3 c, double r, int ticks) {
        // Track patches are capped at sixteen per owner and only draw a crack, while zones draw
        // rune circles and rings.
        addZone(level, new Sunlit(p.getUUID(), c, r, level.getGameTime() + ticks, true), 16);
        Vfx.groundCrack(level, c, r, SUN);
    }

    /** Per-owner, per-kind cap: the oldest of the kind steps down when a new one stands. */
    private static void addZone(ServerLevel level, Sunlit z, int cap) {
        List<Sunlit> list = ZONES.computeIfAbsent(level, k -> new ArrayList<>());
        int n = 0;
        Sunlit oldest = null;
        for (Sunlit o : list) {
            // Zones are matched by kind and owner; the first match in list order is the oldest,
            // because the list is appended to in creation order.
            if (o.track == z.track && o.owner.equals(z.owner)) {
                n++;
                if (oldest == null) {
                    oldest = o;
                }
            }
        }
        // At most one zone is removed per call, which keeps the count at the cap.
        if (n >= cap && oldest != null) {
            list.remove(oldest);
        }
        list.add(z);
    }

    /** True while the player recently stood in one of their own sunlit zones. */
    static boolean favour(Player p) {
        // FAVOUR is set to 15 ticks ahead on each 10-tick zone pulse, so it stays true as long as
        // the player remains inside.
        Long t = FAVOUR.get(p.getUUID());
        return t != null && t > p.level().getGameTime();
    }

    static boolean inOwnSun(Player p) {
        return favour(p);
    }

    private static boolean inside(Sunlit z, Vec3 at) {
        // Inside means within the radius on the flat and less than 2.5 blocks above or below the
        // centre.
        return flatDistSqr(at, z.c) <= z.r * z.r && Math.abs(at.y - z.c.y) < 2.5;
    }

    private static void tickZones(ServerLevel level, long now) {
        List<Sunlit> list = ZONES.get(level);
        if (list == null || list.isEmpty()) {
            return;
        }
        // Iterates a copy because expired zones are removed from the list inside the loop.
        for (Sunlit z : new ArrayList<>(list)) {
            if (now >= z.until) {
                list.remove(z);
                continue;
            }
            // The age before incrementing picks the step: pulses at 0, 10, 20 and so on, ember
            // motes at 10, 30, 50 and so on.
            int a = z.age++;
            if (a % 10 == 0) {
                pulse(level, z, a / 10, now);
            }
            if (a % 20 == 10) {
                motes(level, z);
            }
        }
    }

    private static void pulse(ServerLevel level, Sunlit z, int index, long now) {
        Player owner = level.getPlayerByUUID(z.owner);
        // Every pulse sets foes inside alight for two seconds, with or without the owner in this
        // level.
        for (LivingEntity e : zoneFoes(level, owner, z)) {
            e.igniteForSeconds(2);
            // every third pulse seals, up to two stacks
            if (owner != null && index % 3 == 2) {
                seal(level, owner, e, 1, 2);
            }
        }
        // An owner inside their own zone gains 15 ticks of favour, and one crook resonance at most
        // every ten ticks while holding the crook.
        if (owner != null && owner.isAlive() && inside(z, owner.position())) {
            FAVOUR.put(owner.getUUID(), now + 15);
            Long last = SUN_RES.get(owner.getUUID());
            if ((last == null || now - last >= 10)
                    && owner.getMainHandItem().getItem() instanceof MysticWeapon w
                    && CROOK.equals(w.gearId())) {
                SUN_RES.put(owner.getUUID(), now);
                GearState.of(owner).addResonance(CROOK, 1);
            }
        }
    }

    private static List<LivingEntity> zoneFoes(ServerLevel level, @Nullable Player owner, Sunlit z) {
        // without the owner in this level, any living non-player mob that is
        // not an armour stand or a tamed animal counts as a foe
        List<LivingEntity> raw = owner != null
                ? GearKit.enemies(level, owner, z.c, z.r + 3)
                : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(z.c, z.c).inflate(z.r + 1, 3, z.r + 1),
                ex -> ex.isAlive() && !(ex instanceof Player) && !(ex instanceof ArmorStand)
                        && (!(ex instanceof TamableAnimal t) || !t.isTame()));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : raw) {
            if (inside(z, e.position())) {
                out.add(e);
            }
        }
        return out;
    }

    /** Ambient embers scattered over a zone. */
    private static void motes(ServerLevel level, Sunlit z) {
        RandomSource rnd = level.getRandom();
        // Track patches get one ember burst; zones get two to four and a glint.
        if (z.track) {
            Vfx.embers(level, randomIn(z, rnd), SUN.glow(), 2, 0.25);
        } else {
            int n = 2 + rnd.nextInt(3);
            for (int i = 0; i < n; i++) {
                Vfx.embers(level, randomIn(z, rnd), SUN.glow(), 2, 0.25);
            }
            Vfx.glint(level, randomIn(z, rnd).add(0, 0.4, 0), SUN.core(), 0.35);
        }
    }

    private static Vec3 randomIn(Sunlit z, RandomSource rnd) {
        double a = rnd.nextDouble() * Math.PI * 2;
        // Taking the square root of the random fraction spreads points evenly over the disc
        // instead of crowding the centre.
        double r = z.r * Math.sqrt(rnd.nextDouble());
        return z.c.add(Math.cos(a) * r, 0.1, Math.sin(a) * r);
    }

    // === Scarabs =======================================================================

    private static int scarabCount(UUID owner) {
        // Counts live free scarabs plus this owner's latches on every host; both count against
        // MAX_SCARABS.
        int n = 0;
        for (Scarab s : SCARABS) {
            if (!s.dead && s.owner.equals(owner)) {
                n++;
            }
        }
        for (List<Latch> list : LATCHED.values()) {
            for (Latch l : list) {
                if (l.owner.equals(owner)) {
                    n++;
                }
            }
        }
        return n;
    }

    private static int latchCount(LivingEntity e) {
        List<Latch> list = LATCHED.get(e);
        return list == null ? 0 : list.size();
    }

    /**
     * Latches a scarab onto the target and seals it. A host can carry five;
     * on a full host the scarab bursts against it instead.
     */
    static void latch(ServerLevel level, Player p, LivingEntity e, int ticks, float power, boolean bursts) {
        if (!e.isAlive()) {
            return;
        }
        Vec3 c = chest(e);
        // A host with room gains a latch ending after the given ticks, plus a seal.
        if (latchCount(e) < MAX_LATCHES) {
            LATCHED.computeIfAbsent(e, k -> new ArrayList<>())
                    .add(new Latch(p.getUUID(), level.getGameTime() + ticks, power, bursts));
            seal(level, p, e, 1, 3);
            Vfx.sparks(level, c, GOLD, 6, 0.3, 0.16);
            Vfx.ring(level, e.position(), P.glow(), 0.5 + 0.5 * e.getBbWidth(), 8);
            GearKit.procSound(level, e, FLAIL);
        } else {
            // the host is full: the scarab bursts on contact
            for (LivingEntity o : within(level, p, c, 1.2)) {
                hit(level, p, o, 3 * power, true);
            }
            Vfx.impact(level, c, P, 0.4);
        }
    }

    /**
     * Moves scarabs along the ground toward their targets; on contact they
     * latch on. Scarabs die when their time runs out or their owner is gone.
     */
    private static void tickScarabs(ServerLevel level) {
        if (SCARABS.isEmpty()) {
            return;
        }
        for (Scarab s : new ArrayList<>(SCARABS)) {
            if (s.level != level || s.dead) {
                continue;
            }
            Player owner = level.getPlayerByUUID(s.owner);
            // Age grows before the checks, so a scarab whose owner is gone still ends without
            // effect.
            s.age++;
            if (owner == null || !owner.isAlive()) {
                s.dead = true;
                Vfx.smoke(level, s.pos, P.smoke(), 3, 0.3, 0.8);
                continue;
            }
            if (s.age >= s.life) {
                s.dead = true;
                Vfx.smoke(level, s.pos, P.smoke(), 3, 0.3, 0.8);
                // Only scarabs made to burst deal damage when their time runs out: 4 × power to
                // foes within 1.5 blocks.
                if (s.bursts) {
                    for (LivingEntity e : within(level, owner, s.pos, 1.5)) {
                        hit(level, owner, e, 4 * s.power, true);
                    }
                    Vfx.impact(level, s.pos.add(0, 0.3, 0), P, 0.5);
                }
                continue;
            }
            // Targets are picked again on ages 1, 11, 21 and so on, or at once when the current
            // target dies.
            if (s.age % 10 == 1 || s.target != null && !s.target.isAlive()) {
                s.target = scarabTarget(level, owner, s);
            }
            Vec3 at = s.pos.add(0, 0.15 + s.air, 0);
            // Contact is tested before moving, so a scarab already touching a foe latches without
            // stepping past it.
            LivingEntity touched = contact(level, owner, s, at);
            if (touched != null) {
                s.dead = true;
                latch(level, owner, touched, 60, s.power, s.bursts);
                continue;
            }
            Vec3 hv = s.vel;
            if (s.target != null) {
                Vec3 to = flat(s.target.position().subtract(s.pos));
                if (to.lengthSqr() > 1e-4) {
                    // Velocity turns 30% of the way each tick toward a 0.5-speed heading at the
                    // target, giving a curving approach.
                    hv = hv.lerp(to.normalize().scale(0.5), 0.3);
                }
            }
            Vec3 next = s.pos.add(hv.x, 0, hv.z);
            // The probe looks 1.3 blocks up and 3 down from the scarab's current height; a block
            // at the top of that band or no floor reverses the scarab in place.
            Vec3 g = surface(level, next.x, s.pos.y, next.z, 1.3, 3);
            if (g == null) {
                // a wall or a drop: the beetle turns back
                hv = new Vec3(-hv.x, 0, -hv.z);
            } else {
                s.pos = g;
            }
            s.vel = hv;
            // The hop adds vertical speed to height, then lowers the speed by 0.08 while still
            // airborne. From 0.3 and 0.25 the height goes 0.55, 0.72, 0.81, 0.82 and back down,
            // reaching 0 after about nine ticks and staying there.
            if (s.air > 0 || s.vy > 0) {
                s.air = Math.max(0, s.air + s.vy);
                s.vy = s.air > 0 ? s.vy - 0.08 : 0;
            }
            at = s.pos.add(0, 0.15 + s.air, 0);
            if (s.age % 2 == 0) {
                Vfx.trail(level, at, P, 0.25);
                Vfx.glint(level, at.add(0, 0.15, 0), GOLD, 0.3);
            }
            if (s.age % 6 == 0) {
                Vfx.smoke(level, s.pos, P.smoke(), 1, 0.1, 0.5);
            }
        }
        SCARABS.removeIf(sx -> sx.dead);
    }

    /** The nearest enemy with room for a latch and fewer than three other scarabs after it. */
    private static @Nullable LivingEntity scarabTarget(ServerLevel level, Player owner, Scarab s) {
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        // Enemies within 16 blocks are considered; full hosts and those already chased by three
        // other scarabs are skipped, and the nearest of the rest wins.
        for (LivingEntity e : GearKit.enemies(level, owner, s.pos, 16)) {
            if (latchCount(e) >= MAX_LATCHES) {
                continue;
            }
            int hunting = 0;
            for (Scarab o : SCARABS) {
                if (o != s && !o.dead && o.target == e) {
                    hunting++;
                }
            }
            if (hunting >= 3) {
                continue;
            }
            double d = e.distanceToSqr(s.pos);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    private static @Nullable LivingEntity contact(ServerLevel level, Player owner, Scarab s, Vec3 at) {
        // The current target is tested first so a scarab prefers it over other enemies it brushes
        // against.
        if (s.target != null && touches(s.target, at)) {
            return s.target;
        }
        for (LivingEntity e : GearKit.enemies(level, owner, at, 3)) {
            if (touches(e, at)) {
                return e;
            }
        }
        return null;
    }

    private static boolean touches(LivingEntity e, Vec3 at) {
        if (!e.isAlive()) {
            return false;
        }
        // Touching means within half the body width plus 0.5 on the flat, and between half a block
        // under the box bottom and its top.
        double reach = e.getBbWidth() / 2 + 0.5;
        AABB box = e.getBoundingBox();
        return flatDistSqr(e.position(), at) <= reach * reach
                && at.y >= box.minY - 0.5 && at.y <= box.maxY;
    }

    /** Latched scarabs bite every ten ticks; expired ones drop off. */
    private static void tickLatches(ServerLevel level, long now) {
        if (LATCHED.isEmpty()) {
            return;
        }
        // Iterates a copy of the hosts because hosts are removed inside the loop.
        for (LivingEntity host : new ArrayList<>(LATCHED.keySet())) {
            if (host.level() != level) {
                continue;
            }
            List<Latch> list = LATCHED.get(host);
            if (list == null) {
                continue;
            }
            if (!host.isAlive() || host.isRemoved()) {
                LATCHED.remove(host);
                continue;
            }
            List<Latch> expired = new ArrayList<>();
            // Expired latches are gathered before removal so their drop-off effects can run after
            // this host's bite step.
            list.removeIf(l -> {
                if (now >= l.until) {
                    expired.add(l);
                    return true;
                }
                return false;
            });
            if (list.isEmpty()) {
                LATCHED.remove(host);
            } else {
                if (now % 4 == 0) {
                    // small lights circling over the host
                    double w = host.getBbWidth() * 0.5 + 0.05;
                    double h = host.getBbHeight();
                    for (int i = 0; i < list.size(); i++) {
                        // Lights are spread 72° apart, evenly for the five-latch maximum, and turn
                        // 9° per tick.
                        double a = Math.toRadians(i * 72 + now * 9);
                        double f = 0.3 + 0.5 * (((i * 0.37 + now * 0.013) % 1.0));
                        Vfx.glint(level, host.position().add(Math.cos(a) * w, h * f, Math.sin(a) * w),
                                GOLD, 0.3);
                    }
                }
                // Bites fall every ten ticks of game time, whatever the time each latch was added;
                // devour gets a copy of the list.
                if (now % 10 == 0) {
                    devour(level, host, new ArrayList<>(list));
                }
            }
            for (Latch l : expired) {
                dropOff(level, host, l);
            }
        }
    }

    /** One combined bite per owner, however many of their scarabs are latched. */
    private static void devour(ServerLevel level, LivingEntity host, List<Latch> list) {
        Map<UUID, Float> bites = new LinkedHashMap<>();
        for (Latch l : list) {
            // Each latch adds 1.5 × power to its owner's total; three full-power latches from one
            // player give a single 4.5 magic hit.
            bites.merge(l.owner, 1.5F * l.power, Float::sum);
        }
        for (Map.Entry<UUID, Float> en : bites.entrySet()) {
            Player owner = level.getPlayerByUUID(en.getKey());
            if (owner != null && host.isAlive()) {
                hit(level, owner, host, en.getValue(), true);
                // Each owner gains one flail resonance per bite, however many of their scarabs are
                // latched.
                GearState.of(owner).addResonance(FLAIL, 1);
            }
        }
        Vfx.sparks(level, chest(host), P.core(), 2 + list.size(), 0.25, 0.14);
    }

    /** A scarab lets go, bursting if it was made to. */
    private static void dropOff(ServerLevel level, LivingEntity host, Latch l) {
        Vfx.smoke(level, host.position(), P.smoke(), 3, 0.3, 0.8);
        // A bursting latch deals 4 × power magic damage within 1.5 blocks of the host's chest;
        // without the owner in this level it does no damage.
        if (l.bursts) {
            Player owner = level.getPlayerByUUID(l.owner);
            if (owner != null) {
                for (LivingEntity e : within(level, owner, chest(host), 1.5)) {
                    hit(level, owner, e, 4 * l.power, true);
                }
            }
            Vfx.impact(level, chest(host), P, 0.5);
        }
    }

    // === scheduler =====================================================================

    private static void run(ServerLevel level, Player p, Task t) {
        int n = 0;
        for (Job j : JOBS) {
            // The cap counts this player's unfinished jobs by object identity.
            if (!j.done && j.owner == p) {
                n++;
            }
        }
        if (n < MAX_JOBS) {
            JOBS.add(new Job(level, p, t));
        }
    }

    private static void later(ServerLevel level, Player p, int delay, Runnable r) {
        // Delays of zero or less run at once, inside the caller.
        if (delay <= 0) {
            r.run();
            return;
        }
        run(level, p, (l, age) -> {
            // The runnable fires on age delay − 1, which is the delay-th tick call. A job queued
            // during tickJobs first runs on the next tick, because tickJobs walks a copy of the
            // list, so later(6) fires six ticks after the cast.
            if (age < delay - 1) {
                return false;
            }
            r.run();
            return true;
        });
    }

    private static void tickJobs(ServerLevel level) {
        if (JOBS.isEmpty()) {
            return;
        }
        for (Job j : new ArrayList<>(JOBS)) {
            if (j.done || j.level != level) {
                continue;
            }
            // A job ends without running when its owner has died, been removed or left the level
            // it was started in.
            if (!j.owner.isAlive() || j.owner.isRemoved() || j.owner.level() != level) {
                j.done = true;
                continue;
            }
            try {
                if (j.task.tick(level, j.age++)) {
                    j.done = true;
                }
            } catch (RuntimeException ex) {
                j.done = true;
                MysticalTerrain.LOGGER.error("Sekhmar gear task failed", ex);
            }
        }
        JOBS.removeIf(jx -> jx.done);
    }

    // === life cycle ====================================================================

    private static void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Jobs run first, so effects they apply this tick, such as seals and latches, are seen by
        // the steps below.
        tickJobs(level);
        guard("seals", () -> tickSeals(level, now));
        guard("ka", () -> tickKa(level));
        guard("scarabs", () -> tickScarabs(level));
        guard("latches", () -> tickLatches(level, now));
        guard("zones", () -> tickZones(level, now));
        // Charging effects run on even ticks only, so the modulus tests inside tickCharging work
        // on even times.
        if (now % 2L == 0L) {
            guard("charging", () -> tickCharging(level, now));
        }
        // Every 200 ticks expired entries are purged from the per-player timing maps; HEALED
        // entries older than ten seconds go too.
        if (now % 200L == 0L) {
            FAVOUR.values().removeIf(t -> t < now);
            WARD.values().removeIf(t -> t < now);
            SUN_RES.values().removeIf(t -> now - t > 200);
            HEALED.values().removeIf(h -> now / 20 - h[0] > 10);
        }
    }

    /** One broken effect must cost one effect - not every future Sekhmar tick. */
    private static void guard(String what, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException ex) {
            MysticalTerrain.LOGGER.error("Sekhmar gear " + what + " failed", ex);
        }
    }

    /** Per-weapon windup tells for every charging Sekhmar weapon. */
    private static void tickCharging(ServerLevel level, long now) {
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || !p.isUsingItem()
                    || !(p.getUseItem().getItem() instanceof MysticWeapon w)) {
                continue;
            }
            // Held ticks set the displayed level: crook level is held / 8 up to 4, flail level
            // held / 12 up to 3.
            int held = p.getTicksUsingItem();
            switch (w.gearId()) {
                case KHOPESH -> {
                    if (now % 4 != 0) {
                        // Inside the switch, continue moves on to the next player.
                        continue;
                    }
                    Vec3 tip = GearKit.tip(p);
                    Vfx.smoke(level, tip, P.smoke(), 1, 0.15, 0.6);
                    Vfx.embers(level, tip, SOUL.glow(), 1, 0.25);
                }
                case CROOK -> {
                    int n = Math.min(4, held / 8);
                    Vec3 sun = sunPos(p);
                    Vfx.flare(level, sun, SUN.core(), 0.5 + 0.25 * n, 3);
                    if (now % 4 == 0) {
                        Vfx.embers(level, sun, SUN.glow(), 2, 0.4);
                    }
                    // Every ten ticks a ring shows where a sunfall would land now, using the same
                    // 28-block aim and radius formula as sunfall with the held-time level.
                    if (now % 10 == 0L) {
                        // where the sunfall will land, and how wide
                        Vfx.ring(level, ground(level, aim(level, p, 28)),
                                SUN.glow(), 2.5 + 0.9 * Math.max(1, n), 10);
                    }
                }
                case FLAIL -> {
                    int n = Math.min(3, held / 12);
                    Vec3 top = headTop(p);
                    // The spark circles the head at 16° per held tick, 1.4 blocks out.
                    double a = held * 16 * Mth.DEG_TO_RAD;
                    Vec3 off = new Vec3(Math.cos(a), 0, Math.sin(a));
                    Vfx.sparks(level, top.add(off.scale(1.4)), GOLD, 1, 0.1, 0.15);
                    Vfx.flare(level, top, SUN.core(), 0.4 + 0.25 * n, 3);
                    if (now % 6 == 0) {
                        Vfx.streaks(level, top.add(off.scale(1.4)),
                                new Vec3(-off.z, 0, off.x), P, 2);
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * On death, live seals send a ka to their owner and pass on to the nearest
     * enemy, and latched scarabs move to a nearby host.
     */
    private static void onDeath(LivingEntity dead, DamageSource source) {
        // Only server-side deaths are handled.
        if (!(dead.level() instanceof ServerLevel level)) {
            return;
        }
        guard("death", () -> {
            Vec3 c = chest(dead);
            long now = level.getGameTime();
            // The seal is removed directly rather than read through entry, so expiry is checked
            // here against expires.
            Seal s = SEALS.remove(dead);
            BOUND.remove(dead);
            if (s != null && s.stacks > 0 && now < s.expires && s.owner != null) {
                Player owner = level.getPlayerByUUID(s.owner);
                // The owner must be alive and within 32 blocks (1024 is 32 squared) of the death
                // to get the ka and pass the seals on.
                if (owner != null && owner.isAlive() && owner.distanceToSqr(dead) < 1024) {
                    int n = s.stacks;
                    // The ka heals 1 + 0.5 per stack and always carries 5 resonance.
                    ka(level, owner, c, 1.0F + 0.5F * n, 5);
                    LivingEntity next = null;
                    double best = Double.MAX_VALUE;
                    for (LivingEntity e : GearKit.enemies(level, owner, dead.position(), 8)) {
                        double d = e.distanceToSqr(dead);
                        // The seals go to the nearest enemy within 8 blocks with fewer than three
                        // stacks; all n stacks are added at once, which can entomb it.
                        if (e != dead && seals(level, e) < 3 && d < best) {
                            best = d;
                            next = e;
                        }
                    }
                    if (next != null) {
                        Vfx.chainLightning(level, List.of(c, chest(next)), SOUL);
                        seal(level, owner, next, n, 3);
                    }
                }
            }
            List<Latch> latches = LATCHED.remove(dead);
            if (latches != null) {
                // Each latch moves separately to the nearest host within 6 blocks with room,
                // counted again each time so moved latches fill hosts up; the latch keeps its
                // original end time and power.
                for (Latch l : latches) {
                    Player owner = level.getPlayerByUUID(l.owner);
                    LivingEntity next = null;
                    if (owner != null) {
                        double best = Double.MAX_VALUE;
                        for (LivingEntity e : within(level, owner, dead.position(), 6)) {
                            double d = e.distanceToSqr(dead);
                            if (e != dead && latchCount(e) < MAX_LATCHES && d < best) {
                                best = d;
                                next = e;
                            }
                        }
                    }
                    if (next != null) {
                        LATCHED.computeIfAbsent(next, k -> new ArrayList<>()).add(l);
                        Vfx.dashTrail(level, c, chest(next), P);
                    } else {
                        Vfx.smoke(level, dead.position(), P.smoke(), 3, 0.3, 0.8);
                    }
                }
            }
        });
    }

    private static void reset() {
        JOBS.clear();
        SEALS.clear();
        BOUND.clear();
        ZONES.clear();
        KAS.clear();
        SCARABS.clear();
        LATCHED.clear();
        CURSED.clear();
        FAVOUR.clear();
        SUN_RES.clear();
        WARD.clear();
        HEALED.clear();
        BROOD.clear();
    }

    private static void hit(ServerLevel level, Player p, LivingEntity e, float dmg, boolean magic) {
        if (!e.isAlive() || dmg <= 0) {
            return;
        }
        // Damage is raised 8% per seal stack and a further 15% while the attacker is favoured;
        // three stacks in own sunlight give 1.24 × 1.15 ≈ 1.43.
        float amp = (1.0F + 0.08F * seals(level, e)) * (favour(p) ? 1.15F : 1.0F);
        // Clearing hurt invulnerability lets several hits in one tick, or in quick succession, all
        // land.
        e.setInvulnerableTime(0);
        if (magic) {
            GearKit.magic(level, p, e, dmg * amp);
        } else {
            GearKit.strike(level, p, e, dmg * amp);
        }
    }

    private static void shove(LivingEntity e, Vec3 from, double strength, double lift) {
        // Bosses are never knocked back by these abilities.
        if (!boss(e)) {
            GearKit.knockAway(e, from, strength, lift);
        }
    }

    private static boolean boss(LivingEntity e) {
        // Mod bosses decide for themselves through isBoss; among vanilla mobs only the dragon and
        // the wither count.
        return e instanceof MysticalBoss b ? b.isBoss()
                : e instanceof EnderDragon || e instanceof WitherBoss;
    }

    /** Bosses and bulky mobs count as big. */
    private static boolean big(LivingEntity e) {
        // Body area is width times height: 0.6 × 1.8 gives 1.08 and is small, 2 × 2.5 gives 5 and
        // is big.
        return boss(e) || e.getBbWidth() * e.getBbHeight() > 4;
    }

    private static boolean ours(String id) {
        return KHOPESH.equals(id) || CROOK.equals(id) || FLAIL.equals(id);
    }

    private static Vec3 chest(Entity e) {
        // The centre of the bounding box, used as the aim and effect point for bodies.
        return e.getBoundingBox().getCenter();
    }

    private static Vec3 top(LivingEntity e) {
        return e.getEyePosition().add(0, 0.3, 0);
    }

    private static Vec3 flat(Vec3 v) {
        return new Vec3(v.x, 0, v.z);
    }

    private static double flatDistSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /** Right of a yaw-normalised look (see {@link GearKit#flatLook}). */
    private static Vec3 right(Vec3 f) {
        // A quarter turn in the horizontal plane, used as the sideways axis for lashes, sunfall
        // side suns and rolling suns.
        return new Vec3(-f.z, 0, f.x);
    }

    private static Vec3 dirOf(double yaw) {
        double r = Math.toRadians(yaw);
        // Uses the game's yaw convention: yaw 0 points toward +z and yaw 90 toward −x.
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** The slash-arc yaw that points from {@code from} at {@code to}. */
    private static float yawToward(Vec3 from, Vec3 to) {
        // atan2 gives the angle from +x; subtracting 90 turns it into yaw. Example: straight
        // toward +z gives atan2 = 90° and yaw 0, matching dirOf(0).
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 180.0 / Mth.PI) - 90.0F;
    }

    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double t) {
        double u = 1 - t;
        // Quadratic curve through control point c: t = 0 gives a, t = 1 gives b, and t = 0.5 gives
        // 0.25a + 0.5c + 0.25b.
        return a.scale(u * u).add(c.scale(2 * u * t)).add(b.scale(t * t));
    }

    private static Comparator<LivingEntity> byDistance(Entity from) {
        return Comparator.comparingDouble(e -> e.distanceToSqr(from));
    }

    private static boolean inFront(Player p, LivingEntity e, Vec3 look, double halfDeg) {
        Vec3 v = flat(chest(e).subtract(p.position()));
        // Anything within 0.8 blocks on the flat (0.64 squared) counts as in front whatever its
        // angle.
        return v.lengthSqr() < 0.64 || v.normalize().dot(look) >= Math.cos(Math.toRadians(halfDeg));
    }

    /** Flat-plane distance from a point to the segment {@code a→b}. */
    private static double segDistFlat(Vec3 pt, Vec3 a, Vec3 b) {
        double abx = b.x - a.x;
        double abz = b.z - a.z;
        double apx = pt.x - a.x;
        double apz = pt.z - a.z;
        double len = abx * abx + abz * abz;
        // t is the clamped projection of the point onto the segment; a segment of almost zero
        // length measures from a.
        double t = len < 1e-6 ? 0 : Mth.clamp((apx * abx + apz * abz) / len, 0.0, 1.0);
        double dx = apx - abx * t;
        double dz = apz - abz * t;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // === world probes ==================================================================

    private static BlockHitResult clip(ServerLevel level, Vec3 from, Vec3 to) {
        // Traces against block collision shapes only, ignoring fluids and entities.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
    }

    /** The look point, pulled back a little toward the player. */
    private static Vec3 aim(ServerLevel level, Player p, double range) {
        // Pulling back a quarter block along the look keeps a point on a wall face on the player's
        // side, so ground() probes the column in front of the wall rather than inside it.
        return GearKit.lookPoint(level, p, range).subtract(p.getLookAngle().scale(0.25));
    }

    /**
     * Top of the first solid block scanning down from {@code y + up} to
     * {@code y - down}; null if the top of the band is blocked or no ground is found.
     */
    private static @Nullable Vec3 surface(ServerLevel level, double x, double y, double z, double up, double down) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Example: y = 64.0 with up 1.25 and down 3 checks cell 65 for a wall, then scans cells 64
        // down to 61; a bottom slab in cell 64 returns height 64.5.
        int top = Mth.floor(y + up);
        int bottom = Mth.floor(y - down);
        m.set(Mth.floor(x), top, Mth.floor(z));
        // A solid cell at the top of the band means a wall too tall to step onto, so null is
        // returned.
        if (!level.getBlockState(m).getCollisionShape(level, m).isEmpty()) {
            return null; // a wall, not a step
        }
        for (int yy = top - 1; yy >= bottom; yy--) {
            m.setY(yy);
            VoxelShape s = level.getBlockState(m).getCollisionShape(level, m);
            if (!s.isEmpty()) {
                return new Vec3(x, yy + s.max(Direction.Axis.Y), z);
            }
        }
        return null;
    }

    private static Vec3 ground(ServerLevel level, Vec3 at) {
        // The column is searched from 1.5 above to 12 below; if that fails BossFx.ground is tried,
        // and failing both the point is returned as given.
        Vec3 s = surface(level, at.x, at.y, at.z, 1.5, 12);
        if (s != null) {
            return s;
        }
        Vec3 g = BossFx.ground(level, at.x, at.y + 1.5, at.z);
        return g != null ? g : at;
    }

    private static int ceiling(ServerLevel level, Vec3 at, int max) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int h = 0;
        for (; h < max; h++) {
            // Counts empty cells upward from the point until a solid one or the limit; the result
            // is at least 2 even under a low ceiling.
            m.set(Mth.floor(at.x), Mth.floor(at.y + 0.05) + h, Mth.floor(at.z));
            if (!level.getBlockState(m).getCollisionShape(level, m).isEmpty()) {
                break;
            }
        }
        return Math.max(2, h);
    }

    // === targeting helpers =============================================================

    private static List<LivingEntity> within(ServerLevel level, Player p, Vec3 at, double r) {
        List<LivingEntity> out = new ArrayList<>();
        // Candidates come from a wider query, r + 4, then are kept when any part of their box lies
        // within r of the point, so large bodies count by their edge.
        for (LivingEntity e : GearKit.enemies(level, p, at, r + 4)) {
            if (e.getBoundingBox().distanceToSqr(at) <= r * r) {
                out.add(e);
            }
        }
        return out;
    }

    private static List<LivingEntity> cylinder(ServerLevel level, Player p, Vec3 c, double r, double dy) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : GearKit.enemies(level, p, c, r + dy + 2)) {
            // Distance is from the feet on the flat, widened by half the body width, with the foot
            // height within dy of the centre.
            double reach = r + e.getBbWidth() / 2;
            if (flatDistSqr(e.position(), c) <= reach * reach
                    && Math.abs(e.getY() - c.y) < dy) {
                out.add(e);
            }
        }
        return out;
    }

    private static List<LivingEntity> column(ServerLevel level, Player p, Vec3 base, double r, double h) {
        List<LivingEntity> out = new ArrayList<>();
        // The query is centred halfway up the column; feet must lie from one block below the base
        // to the column top.
        for (LivingEntity e : GearKit.enemies(level, p, base.add(0, h / 2, 0), Math.max(r, h / 2) + 2)) {
            double reach = r + e.getBbWidth() / 2;
            if (flatDistSqr(e.position(), base) <= reach * reach
                    && e.getY() >= base.y - 1 && e.getY() <= base.y + h) {
                out.add(e);
            }
        }
        return out;
    }

    private static List<LivingEntity> cone(ServerLevel level, Player p, double range, double halfDeg) {
        List<LivingEntity> out = new ArrayList<>();
        Vec3 o = p.position();
        Vec3 look = GearKit.flatLook(p);
        double cos = Math.cos(Math.toRadians(halfDeg));
        for (LivingEntity e : GearKit.enemies(level, p, o.add(0, 1, 0), range + 3)) {
            Vec3 v = flat(e.position().subtract(o));
            // Range is measured on the flat to the body edge, with feet within 3 blocks of the
            // player's height; look pitch is ignored.
            if (v.length() - e.getBbWidth() / 2 > range || Math.abs(e.getY() - o.y) > 3) {
                continue;
            }
            if (v.lengthSqr() < 0.64 || v.normalize().dot(look) >= cos) {
                out.add(e);
            }
        }
        return out;
    }

    // === sound and state ================================================================

    private static void sfx(ServerLevel level, Vec3 at, String key, float volume, float pitch) {
        SoundEvent e = BossSounds.event(key);
        // An unknown sound key plays nothing; pitch is jittered by up to 5% either way on each
        // play.
        if (e != null) {
            level.playSound(null, at.x, at.y, at.z, e, SoundSource.PLAYERS,
                    volume, pitch * (0.95F + level.getRandom().nextFloat() * 0.1F));
        }
    }

    /**
     * A queued multi-tick effect: age counts calls made, and done marks it for removal at the end
     * of tickJobs.
     */
    private static final class Job {
        final ServerLevel level;
        /**
         * The owner is held directly and compared by identity for the per-player job cap.
         */
        final Player owner;
        final Task task;
        int age;
        boolean done;

        Job(ServerLevel level, Player owner, Task task) {
            this.level = level;
            this.owner = owner;
            this.task = task;
        }
    }

    /**
     * Per-target seal state: stacks run 0–3, all times are game ticks, and owner is the last
     * player who sealed.
     */
    private static final class Seal {
        int stacks;
        long expires;
        long entombedUntil;
        long immuneUntil;
        @Nullable UUID owner;
    }

    /**
     * A ka mote in flight: pos moves toward its owner each tick, and heal and res are paid out on
     * arrival.
     */
    private static final class Ka {
        final ServerLevel level;
        final UUID owner;
        final float heal;
        final float res;
        Vec3 pos;
        int age;
        boolean done;

        Ka(ServerLevel level, UUID owner, Vec3 pos, float heal, float res) {
            this.level = level;
            this.owner = owner;
            this.pos = pos;
            this.heal = heal;
            this.res = res;
        }
    }

    /**
     * A zone or, when track is true, a rolling-sun track patch; until is an absolute game time and
     * age counts ticks since creation for pulse timing.
     */
    private static final class Sunlit {
        final UUID owner;
        final Vec3 c;
        final double r;
        final long until;
        final boolean track;
        int age;

        Sunlit(UUID owner, Vec3 c, double r, long until, boolean track) {
            this.owner = owner;
            this.c = c;
            this.r = r;
            this.until = until;
            this.track = track;
        }
    }

    /**
     * A free scarab: pos is on the ground, air and vy give the hop above it, and target is chosen
     * by scarabTarget.
     */
    private static final class Scarab {
        final ServerLevel level;
        final UUID owner;
        final int life;
        final float power;
        final boolean bursts;
        Vec3 pos;
        Vec3 vel;
        double air; // height the beetle skims above the ground
        double vy;  // vertical speed of the initial hop
        int age;
        boolean dead;
        @Nullable LivingEntity target;

        Scarab(ServerLevel level, UUID owner, Vec3 pos, Vec3 vel, double air, double vy,
               int life, float power, boolean bursts) {
            this.level = level;
            this.owner = owner;
            this.pos = pos;
            this.vel = vel;
            this.air = air;
            this.vy = vy;
            this.life = life;
            this.power = power;
            this.bursts = bursts;
        }
    }

    /**
     * A scarab latched to a host: until is the game time it drops off, and bursts decides whether
     * it deals damage then.
     */
    private static final class Latch {
        final UUID owner;
        final long until;
        final float power;
        final boolean bursts;

        Latch(UUID owner, long until, float power, boolean bursts) {
            this.owner = owner;
            this.until = until;
            this.power = power;
            this.bursts = bursts;
        }
    }
}
