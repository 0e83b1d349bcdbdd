/*
 * Runs the Archon gear set: three weapons (runeblade, archon_focus, sigil_hammer) and the
 * runeplate armor, whose abilities share per-player state kept in a static map keyed by player
 * UUID. That state holds orbiting blades, ley stones, hit counters and combat timestamps.
 * Abilities that play out over time register Task objects or homing Shots instead of acting at
 * once. One END_LEVEL_TICK handler, hooked once from the constructor, steps that level's tasks,
 * drains staged shots into the live list and steps them, then ticks each player's stones, blades
 * and ley lines. Per-owner caps bound the work, and all static state is cleared when the server
 * stops.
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
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticWeapon;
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

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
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
 * All state lives in static fields shared by every instance, so creating the arsenal more than
 * once still feeds a single tick loop and a single state map.
 */
@SuppressWarnings("deprecation")
public final class ArchonArsenal extends Arsenal {
    /**
     * P is the arcane palette; CORE and GLOW are its two colour ints, passed to the Vfx calls that
     * take a single colour.
     */
    private static final Vfx.Palette P = Vfx.Palette.ARCANE;
    private static final int CORE = P.core();
    private static final int GLOW = P.glow();
    /**
     * UP doubles as the fallback direction wherever a vector is too short to normalize, such as a
     * stone sitting on its target.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    /**
     * SET is the key MysticArmor.pieces counts runeplate pieces by; DEFLECT and SEED are cooldown
     * keys in GearState for the projectile ward and the auto-planted stone.
     */
    private static final String SET = "archon";
    private static final String DEFLECT = "archon.deflect";
    private static final String SEED = "archon.seed";

    /**
     * stone() evicts the oldest stone once MAX_STONES is reached. MAX_BLADES caps the orbit,
     * limits blade strikes in edgeCut to the three nearest foes, and doubled gives the six-slot
     * halo limit.
     */
    private static final int MAX_STONES = 5;
    private static final int MAX_BLADES = 3;

    /** Per-player cap on live tasks. */
    private static final int TASK_CAP = 24;
    /** Per-player cap on live shots. */
    private static final int SHOT_CAP = 40;

    /**
     * Index pairs into the five lattice vertices, which sit at yaw + 72k. Joining every second
     * vertex (0→2→4→1→3→0) traces a five-pointed star rather than the outer pentagon.
     */
    private static final int[][] STAR = {{0, 2}, {2, 4}, {4, 1}, {1, 3}, {3, 0}};

    /**
     * sfx plays only the first key that has a registered sound, so the later entries in each array
     * act as fallbacks.
     */
    private static final String[] EDGE = {"weapon.runeblade.edge", "weapon.runeblade.use"};
    private static final String[] VERDICT = {"weapon.runeblade.verdict", "weapon.runeblade.release", "weapon.runeblade.use"};
    private static final String[] SHATTER = {"weapon.archon_focus.shatter", "weapon.archon_focus.alt"};
    private static final String[] WARD = {"weapon.archon_focus.deflect", "weapon.archon_focus.alt"};
    private static final String[] CRUSH = {"weapon.sigil_hammer.crush", "weapon.sigil_hammer.use"};
    private static final String[] GLYPH = {"weapon.sigil_hammer.glyph", "weapon.sigil_hammer.proc"};
    private static final String[] FIELD = {"weapon.sigil_hammer.release", "weapon.sigil_hammer.use"};
    private static final String[] LATTICE = {"weapon.sigil_hammer.lattice", "armor.runeplate_armor.ability"};
    private static final String[] UNMAKING = {"weapon.sigil_hammer.unmaking", "weapon.sigil_hammer.use"};
    private static final String[] LAUNCH = {"bolt.rune.launch"};
    private static final String[] IMPACT = {"bolt.rune.impact"};

    /**
     * Every piece of Archon work in motion, run by one world tick loop.
     */
    private static final List<Job> TASKS = new ArrayList<>();
    /**
     * Live shots, stepped once per world tick of their own level and dropped when step() reports
     * them finished.
     */
    private static final List<Shot> SHOTS = new ArrayList<>();
    /**
     * Staging list. Shots can register while the world tick is walking {@link #SHOTS} to step
     * them, so registration lands here and is drained into it on the next world tick before
     * shots are stepped.
     */
    private static final List<Shot> NEW_SHOTS = new ArrayList<>();

    /**
     * Per-player Archon state. runic() creates an entry lazily; it is dropped on disconnect, after
     * twenty idle seconds, or when ticking it throws.
     */
    private static final Map<UUID, Runic> RUNIC = new HashMap<>();

    /**
     * Guards hook() so repeated construction registers the event handlers only once.
     */
    private static boolean hooked;
    /**
     * Running counter that feeds each new stone's phase.
     */
    private static int seq;

    /**
     * Registers the kit with the base class under the "archon" id and the runeplate armor name,
     * then makes sure the shared tick loop is hooked.
     */
    public ArchonArsenal() {
        super("archon", "runeplate_armor", Vfx.Palette.ARCANE);
        hook();
    }

    @Override
    protected void weapons() {
        // Each weapon binds its primary, alternate, charged cast and passive hit handler to the
        // static methods below; resonancePerHit differs per weapon.
        weapon("runeblade", 9.0f, -2.4f)
                .primary(Active.of(120, ArchonArsenal::runebladeCleave).empowered(40, 1.3f))
                .alternate(Active.of(240, ArchonArsenal::falseEdge).empowered(50, 1.3f))
                .charge(Charge.of(3, 12).pose(ItemUseAnimation.TRIDENT)
                        .cast(Active.of(360, ArchonArsenal::sovereignsVerdict).empowered(60, 1.25f))
                        .onLevel(ArchonArsenal::verdictLevel))
                .passive(ArchonArsenal::glyphEdge)
                .resonancePerHit(10);

        weapon("archon_focus", 4.0f, -2.4f)
                .primary(Active.of(80, ArchonArsenal::runeMissiles).empowered(30, 1.0f))
                .alternate(Active.of(280, ArchonArsenal::runePrison).empowered(50, 1.3f))
                .charge(Charge.of(4, 10).pose(ItemUseAnimation.BOW)
                        .cast(Active.of(320, ArchonArsenal::heartBeam).empowered(60, 1.25f))
                        .onLevel(ArchonArsenal::beamLevel))
                .passive(ArchonArsenal::heartspark)
                .resonancePerHit(6);

        // The hammer's charge has no cast of its own. sigilSlam reads u.charge() to widen its
        // ring, and the level callback only draws the charge tells.
        weapon("sigil_hammer", 11.0f, -3.1f)
                .primary(Active.of(160, ArchonArsenal::sigilSlam).empowered(60, 1.3f))
                .alternate(Active.of(280, ArchonArsenal::gravitySigil).empowered(50, 1.3f))
                .charge(Charge.of(3, 12).pose(ItemUseAnimation.TRIDENT).perLevel(0.35f)
                        .onLevel(ArchonArsenal::crushLevel))
                .passive(ArchonArsenal::leyDischarge)
                .resonancePerHit(12);
    }

    @Override
    protected void armor(ArmorKit set) {
        // The two-piece and four-piece callbacks receive the worn piece count. spellward returns
        // true to let damage through and false when it has deflected the hit.
        set.twoPiece(ArchonArsenal::wardShimmer);
        set.fourPiece(ArchonArsenal::leyConduit);
        set.allowDamage(ArchonArsenal::spellward);
        set.onHurt(ArchonArsenal::runeplateHurt);
        set.active(600, ArchonArsenal::pentagramLattice);
    }

    // ======================================================================
    // Runeblade
    // ======================================================================

    /**
     * Primary: a wide sweep in front of the player. Every foe hit adds a blade orbiting the
     * player, up to three. Empowered follows with a reverse sweep that refills every blade slot.
     */
    static boolean runebladeCleave(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float pw = u.power();
        long now = level.getGameTime();
        // Any use stamps lastCombat. That keeps the state entry from idling out and counts as
        // fighting for leyConduit's auto-planted stone.
        Runic r = runic(p, level);
        r.lastCombat = now;
        Vec3 origin = p.position().add(0, 1.25, 0);
        float yaw = p.getYRot();
        // Look pitch is clamped and halved before tilting the arc: looking down at 60 degrees
        // gives -30 after the clamp and a 15-degree tilt.
        float pitch = Mth.clamp(p.getXRot(), -30, 30) * 0.5f;
        Vec3 f = GearKit.flatLook(p);

        Vfx.slashArc(level, origin, yaw, pitch, 0, 5.0, P, 210);
        Vfx.slashArc(level, origin.add(0, -0.15, 0), yaw, pitch, 10, 3.6, P, 180);
        Vfx.glint(level, origin.add(f.yRot(1.8325957f).scale(5.0)), CORE, 1.1);
        Vfx.streaks(level, origin.add(f.scale(2.5)), f.yRot(Mth.HALF_PI), P, 8);
        GearKit.kick(level, p, 0.2);

        // A 5-block reach with a 105-degree half angle catches foes across a 210-degree front arc.
        for (LivingEntity e : sweep(level, p, 5.0, 105)) {
            hit(level, p, e, 13 * pw, true);
            shove(e, p.position(), 0.5, 0.2);
            u.resonate(2.0f);

            Vec3 c = center(e);
            GearKit.hitSpark(level, e, P);
            Vfx.shards(level, c, CORE, 5, 0.35);

            // A new blade flies from the foe to its slot; past the cap only the timer is refreshed.
            if (r.blades < MAX_BLADES) {
                Vfx.dashTrail(level, c, bladeSlot(p, r.blades, now), P);
            }
            // addBlade runs for every foe hit, so at the cap a hit still pushes the blades' expiry
            // 200 ticks out.
            addBlade(r, now);
        }

        if (u.empowered()) {
            // The follow-up runs six ticks later and re-reads the player's position and rotation,
            // so it sweeps from wherever the player stands by then.
            later(level, p, 6, () -> {
                Vec3 o = p.position().add(0, 1.25, 0);
                float y = p.getYRot();
                float pt = Mth.clamp(p.getXRot(), -30, 30) * 0.5f;
                Vfx.slashArc(level, o, y, pt, -35, 5.5, P, -200);
                for (LivingEntity e : sweep(level, p, 5.5, 100)) {
                    hit(level, p, e, 10 * pw, true);
                    Vfx.impact(level, center(e), P, 0.6);
                }
                // The second sweep refills every blade slot.
                Runic rr = runic(p, level);
                rr.blades = MAX_BLADES;
                rr.bladeUntil = level.getGameTime() + 200;
                Vfx.wisps(level, o, P, 3, 1.2, 12);
                GearKit.kick(level, p, 0.25);
                sfx(level, o, 1.0f, 1.2f, EDGE);
            });
        }
        return true;
    }

    /**
     * Alternate: blink forward - to a ley stone in view if there is one, otherwise along the
     * ground. The crossed line cuts ten ticks later, slowing every foe on it, and the three
     * foes nearest the start also take a strike from each stored blade. Empowered cuts back
     * the other way six ticks after that.
     */
    static boolean falseEdge(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float pw = u.power();
        boolean emp = u.empowered();
        Vec3 start = p.position();

        // A visible ley stone takes precedence over sliding along the ground. If neither yields a
        // landing spot, the ability fails.
        Vec3 dest = leyStep(level, p);
        if (dest == null) {
            dest = slide(level, p);
        }
        if (dest == null) {
            return false;
        }
        Vec3 flat = new Vec3(dest.x - start.x, 0, dest.z - start.z);
        double len = flat.length();
        // A flat move under 1.5 blocks also fails, for example when facing a wall one step away.
        // This check also keeps the later scale(1 / len) well away from zero.
        if (len < 1.5) {
            return false;
        }

        p.teleportTo(dest.x, dest.y, dest.z);
        p.resetFallDistance();
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, emp ? 30 : 10, emp ? 1 : 0, true, false, true));

        // Both ends are fixed now, 1 block above the feet, so the delayed cuts trace the crossed
        // line even if the player has moved since.
        Vec3 a = start.add(0, 1.0, 0);
        Vec3 b = dest.add(0, 1.0, 0);
        Vfx.shieldBubble(level, a, 0.8, P, 10);
        Vfx.flare(level, a, GLOW, 2.2, 12);
        Vfx.runeCircle(level, ground(level, start), 1.2, P, 12, 0.1f, Vfx.Rune.ARCANE);
        Vfx.dashTrail(level, a, b, P);
        Vfx.telegraphLine(level, ground(level, start), flat.scale(1 / len), len, 1.6, 10, P);

        runic(p, level).lastCombat = level.getGameTime();

        // The first cut, ten ticks later, deals 16 times power with slow and blade strikes. The
        // empowered return cut, six ticks after that, runs from b back to a for 10 times power and
        // has neither.
        later(level, p, 10, () -> edgeCut(level, p, u, a, b, 16 * pw, pw, true));
        if (emp) {
            later(level, p, 16, () -> edgeCut(level, p, u, b, a, 10 * pw, pw, false));
        }
        return true;
    }

    private static void edgeCut(ServerLevel level, Player p, GearUse u, Vec3 a, Vec3 b, float dmg, float pw, boolean first) {
        long now = level.getGameTime();

        // Copied into a mutable list so it can be sorted by distance from a; index i then counts
        // foes outward from where the blink started.
        List<LivingEntity> hits = new ArrayList<>(onSegment(level, p, a, b, 1.4));
        hits.sort(Comparator.comparingDouble(h -> h.position().distanceToSqr(a)));

        // A plain lookup that never creates state. Blades are read at cut time and not spent: with
        // two blades and power 1, each of the first three foes takes an extra 8.
        Runic r = RUNIC.get(p.getUUID());
        int blades = r != null ? r.blades : 0;

        for (int i = 0; i < hits.size(); i++) {
            LivingEntity e = hits.get(i);
            Vec3 c = center(e);
            hit(level, p, e, dmg, false);
            if (first) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1), p);
                u.resonate(3.0f);
                // Stored blades strike only the three foes nearest the start of the line.
                if (i < MAX_BLADES && blades > 0) {
                    hit(level, p, e, (4 * blades) * pw, false);
                    for (int k = 0; k < blades; k++) {
                        Vfx.dashTrail(level, bladeSlot(p, k, now), c, P);
                    }
                }
            }
            Vfx.impact(level, c, P, 0.7);
            Vfx.glint(level, c, CORE, 0.9);
        }

        // The midpoint only positions the sound.
        Vec3 mid = a.add(b).scale(0.5);
        Vec3 dir = b.subtract(a).normalize();
        Vfx.beam(level, a, b, P, first ? 0.45 : 0.35, first ? 6 : 5);
        Vfx.lightning(level, a.add(0, 0.2, 0), b.add(0, 0.2, 0), P, 2);
        Vfx.streaks(level, a, dir, P, first ? 14 : 8);
        sfx(level, mid, 1.2f, first ? 1.0f : 1.25f, EDGE);
    }

    /**
     * The ley stone most in line with the player's view - 3 to 16 blocks away, within 25
     * degrees of the look direction and in sight - as a landing spot.
     */
    private static @Nullable Vec3 leyStep(ServerLevel level, Player p) {
        Vec3 f = GearKit.flatLook(p);
        Vec3 eye = GearKit.eye(p);
        Stone best = null;
        // The bar starts at cos 25°, and each accepted stone raises it to its own cosine, so the
        // loop keeps the stone most closely aligned with the look.
        double bestCos = Math.cos(Math.toRadians(25));
        for (Stone s : stones(p)) {
            // Distance and angle are both measured flat, so height differences do not count toward
            // the 3–16 block window.
            Vec3 to = new Vec3(s.ground.x - p.getX(), 0, s.ground.z - p.getZ());
            double d = to.length();
            if (d < 3.0 || d > 16) {
                continue;
            }
            double cos = to.scale(1 / d).dot(f);
            // Line of sight runs from the eye to the stone's floating point, with fluids ignored.
            if (cos < bestCos || !los(level, p, eye, s.pos)) {
                continue;
            }
            best = s;
            bestCos = cos;
        }
        if (best == null) {
            return null;
        }
        // Land on the stone's near side rather than inside it.
        Vec3 back = new Vec3(p.getX() - best.ground.x, 0, p.getZ() - best.ground.z).normalize();
        // Landing is one block from the stone toward the player. The 3-block minimum distance
        // keeps back a non-zero unit vector.
        Vec3 land = ground(level, best.ground.add(back));
        if (free(level, p, land)) {
            return land;
        }
        // If the near side is blocked, the stone's own ground spot is tried before giving up.
        return free(level, p, best.ground) ? best.ground : null;
    }

    /**
     * Walk the player forward up to eight blocks in half-block steps, stopping at the first wall.
     */
    private static @Nullable Vec3 slide(ServerLevel level, Player p) {
        // Sixteen half-block steps give the eight-block maximum.
        Vec3 step = GearKit.flatLook(p).scale(0.5);
        boolean grounded = p.onGround();
        Vec3 cur = p.position();
        Vec3 last = null;
        for (int i = 0; i < 16; i++) {
            Vec3 n = cur.add(step);
            Vec3 cand = null;
            // A blocked step is retried one block higher, so the slide can climb a one-block
            // ledge.
            if (free(level, p, n)) {
                cand = n;
            } else if (free(level, p, n.add(0, 1, 0))) {
                cand = n.add(0, 1, 0);
            }
            // Line of sight is checked at 1.2 above the feet, so a thin wall the box test misses
            // still stops the slide.
            if (cand == null || !los(level, p, cur.add(0, 1.2, 0), cand.add(0, 1.2, 0))) {
                break;
            }
            // The floor is searched from 0.4 above the candidate down two blocks. A floor within
            // 2.05 that fits the player is snapped to; otherwise a grounded player stops instead
            // of stepping off a drop, while an airborne player carries on level.
            Vec3 g = floor(level, cand, 0.4, 2);
            if (g != null && cand.y - g.y <= 2.05 && free(level, p, g)) {
                cand = g;
            } else if (grounded) {
                break;
            }
            cur = cand;
            last = cand;
        }
        // Null when even the first step fails, which falseEdge treats as no destination.
        return last;
    }

    /** Charge tells: one more halo sword per level. */
    static void verdictLevel(ServerLevel level, Player p, WeaponKit w, int lvl, boolean max) {
        Runic r = RUNIC.get(p.getUUID());
        // Preview the halo the release will launch: one sword per level plus the stored blades.
        int n = Math.min(MAX_BLADES * 2, lvl + (r == null ? 0 : r.blades));
        Vec3 slot = haloSlot(p, n, Math.min(lvl - 1, n - 1));
        Vec3 rt = raisedTip(p);
        Vfx.dashTrail(level, rt, slot, P);
        Vfx.glint(level, slot, CORE, 0.9);
        // The ring widens by 0.4 per charge level, from 1.4 at level 1.
        Vfx.ring(level, p.position(), GLOW, 1.0 + 0.4 * lvl, 10);
        Vfx.flare(level, rt, max ? CORE : GLOW, 0.9 + 0.35 * lvl, 6);
        if (max) {
            Vfx.runeCircle(level, ground(level, p.position()), 2.4, P, 36, 0.07f, Vfx.Rune.ARCANE);
            Vfx.chargeUp(level, GearKit.eye(p).add(0, 0.8, 0), P, 14);
        }
    }

    /**
     * The charged attack: a volley of homing swords launched from a halo behind the player,
     * one per charge level plus every stored blade (two more when empowered, at most eight),
     * all seeking the looked-at foe. At three charges or when empowered the volley ends in a
     * collapse at the target that plants a ley stone.
     */
    static boolean sovereignsVerdict(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        // A release with no charge still counts as level 1.
        int c = Math.max(1, u.charge());
        boolean emp = u.empowered();
        Runic r = runic(p, level);
        // Stored blades are spent on release whether or not their swords get launched.
        int stored = r.blades;
        r.blades = 0;
        r.lastCombat = level.getGameTime();
        // With three charges, three stored blades and empowerment the count would be 8, which is
        // also the cap.
        int n = Math.min(8, c + stored + (emp ? 2 : 0));
        LivingEntity target = GearKit.lookTarget(level, p, 40);
        // With no foe in sight, the aim is the looked-at point pulled 0.2 back toward the player
        // along the look.
        Vec3 aim = target != null ? center(target)
                : GearKit.lookPoint(level, p, 40).subtract(p.getLookAngle().scale(0.2));

        Vfx.flare(level, raisedTip(p), CORE, 2.0, 6);
        GearKit.kick(level, p, 0.15);
        // The finale flag is set at three or more charges or when empowered; it enables the
        // closing collapse and its ley stone.
        run(level, p, new Verdict(p, u, u.power(), n, c >= 3 || emp, target, aim));
        return true;
    }

    /**
     * Passive: stored blades add damage to every hit and one of them flies to the struck foe;
     * every second hit adds a blade.
     */
    static void glyphEdge(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) {
            return;
        }
        long now = level.getGameTime();
        Runic r = runic(p, level);
        r.lastCombat = now;
        Vec3 c = center(t);

        if (r.blades > 0 && t.isAlive()) {
            // Bonus damage is 1.5 per stored blade, so three blades add 4.5, applied as magic on
            // top of the swing.
            hit(level, p, t, 1.5f * r.blades, false);
            // The blades take turns flying to the struck foe.
            int k = Math.floorMod(r.bladeTurn++, r.blades);
            Vfx.dashTrail(level, bladeSlot(p, k, now), c, P);
            Vfx.glint(level, c, CORE, 0.6);
        }
        // edgeHits persists across swings, so blades form on the second, fourth, sixth hit and so
        // on; at the cap the hit only refreshes the expiry.
        if (++r.edgeHits % 2 == 0) {
            // Only show a new blade forming while a slot is free.
            if (r.blades < MAX_BLADES) {
                Vec3 slot = bladeSlot(p, r.blades, now);
                Vfx.flare(level, slot, GLOW, 1.2, 6);
                Vfx.sparks(level, slot, CORE, 4, 0.2, 0.14);
                GearKit.procSound(level, t, "runeblade");
            }
            addBlade(r, now);
        }
    }

    // ======================================================================
    // Archon Focus
    // ======================================================================

    /**
     * Primary: three homing bolts, plus one from every ley stone near the aim point.
     * Empowered fires a second volley four ticks later.
     */
    static boolean runeMissiles(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float pw = u.power();
        LivingEntity target = GearKit.lookTarget(level, p, 32);
        // A fixed aim point is kept only when no foe is targeted, so the volleys either chase a
        // foe or fly to a spot, never both.
        Vec3 aim = target == null ? GearKit.lookPoint(level, p, 32) : null;
        Vec3 tip = GearKit.tip(p);

        volley(level, p, u, target, aim, pw, 1);
        relay(level, p, u, target, aim, pw);
        GearKit.muzzle(level, p, P, 1.1);
        Vfx.gather(level, tip, P, 1.2, 8);
        Vfx.ring(level, p.position(), GLOW, 1.4, 10);

        runic(p, level).lastCombat = level.getGameTime();

        if (u.empowered()) {
            later(level, p, 4, () -> {
                // side -1 tilts the second volley's bolts downward instead of upward. It reuses
                // the target and aim captured at cast time.
                volley(level, p, u, target, aim, pw, -1);
                relay(level, p, u, target, aim, pw);
                GearKit.muzzle(level, p, P, 1.0);
            });
        }
        return true;
    }

    private static void volley(ServerLevel level, Player p, GearUse u, @Nullable LivingEntity target,
                               @Nullable Vec3 aim, float pw, int side) {
        Vec3 tip = GearKit.tip(p);
        Vec3 look = p.getLookAngle();
        // A dead target is dropped here so the shots fly to its last known point without following
        // a corpse.
        LivingEntity live = target != null && target.isAlive() ? target : null;
        for (int k = -1; k <= 1; k++) {
            // The three bolts fan at -28, 0 and +28 degrees of yaw, each lifted by 0.25 times side
            // before normalizing.
            Vec3 dir = look.yRot(k * 28 * Mth.DEG_TO_RAD).add(0, 0.25 * side, 0).normalize();
            // Bolts start at 0.55 speed and accelerate by 0.06 per tick to the 1.1 cap, reaching
            // it on about the tenth tick. Homing starts at age 4, so the fan spreads before
            // curving in.
            Shot s = shot(level, p, tip, dir.scale(0.55), 70, 0.5, 0);
            if (s == null) {
                // At the shot cap the remaining bolts of the fan are skipped.
                return; // shot cap reached
            }
            s.maxSpeed = 1.1;
            s.accel = 0.06;
            s.homingFrom = 4;
            s.homing = 0.18;
            s.target = live;
            s.aimAt = live != null ? center(live) : aim;
            s.onHit = (sh, e, at) -> missileHit(level, p, u, e, at, 7 * pw);
            Vfx.glint(level, tip.add(dir.scale(0.4)), CORE, 0.6);
        }
    }

    private static void relay(ServerLevel level, Player p, GearUse u, @Nullable LivingEntity target,
                              @Nullable Vec3 aim, float pw) {
        LivingEntity live = target != null && target.isAlive() ? target : null;
        // The goal is null only when a targeted foe died before the call, since aim was left null
        // when a target existed.
        Vec3 goal = live != null ? center(live) : aim;
        if (goal == null) {
            return;
        }
        // Each stone within 20 blocks of the goal, nearest first, fires one bolt; reaching the
        // shot cap ends the relay.
        for (Stone st : stonesNear(p, goal, 20)) {
            Vec3 d = goal.subtract(st.pos);
            // The zero-length guard covers a stone sitting exactly on the goal.
            Vec3 dir = d.lengthSqr() > 1e-4 ? d.normalize() : UP;
            Shot s = shot(level, p, st.pos.add(dir.scale(0.4)), dir.scale(0.9), 60, 0.5, 0);
            if (s == null) {
                return;
            }
            s.homing = 0.20;
            s.target = live;
            s.aimAt = goal;
            s.onHit = (sh, e, at) -> missileHit(level, p, u, e, at, 5 * pw);
            Vfx.flare(level, st.pos, GLOW, 1.4, 6);
            Vfx.beam(level, st.pos, st.pos.add(dir.scale(0.9)), P, 0.2);
            sfx(level, st.pos, 0.6f, 1.2f, LAUNCH);
        }
    }

    private static void missileHit(ServerLevel level, Player p, GearUse u, @Nullable LivingEntity e,
                                   Vec3 at, float dmg) {
        // onHit also fires with no entity when a bolt strikes a wall or expires, so resonance is
        // gained only on real hits while the impact effects play every time.
        if (e != null) {
            hit(level, p, e, dmg, false);
            u.resonate(2);
        }
        Vfx.impact(level, at, P, 0.45);
        Vfx.ring(level, at, GLOW, 0.8, 8);
        sfx(level, at, 0.7f, 1.0f, IMPACT);
    }

    /**
     * Alternate: bind the looked-at foe in place, then shatter the prison in a burst.
     * <p>
     * Non-bosses are held still and weakened; a boss is only slowed and held for a shorter
     * time. Empowered also binds the two foes nearest the target; only the first prison
     * plants a ley stone.
     */
    static boolean runePrison(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float pw = u.power();
        LivingEntity t = GearKit.lookTarget(level, p, 24);
        if (t == null) {
            return false;
        }

        // The target plus, when empowered, its two nearest neighbours.
        List<LivingEntity> caged = new ArrayList<>();
        caged.add(t);
        if (u.empowered()) {
            // Neighbours are searched within 6 blocks of the target, with the target itself
            // removed before sorting by distance.
            List<LivingEntity> near = new ArrayList<>(GearKit.enemies(level, p, t.position(), 6));
            near.remove(t);
            near.sort(Comparator.comparingDouble(ex -> ex.distanceToSqr(t)));
            for (int i = 0; i < Math.min(2, near.size()); i++) {
                caged.add(near.get(i));
            }
        }

        // The lightning chain runs from the weapon tip through every caged foe in order.
        List<Vec3> chain = new ArrayList<>();
        chain.add(GearKit.tip(p));
        for (LivingEntity e : caged) {
            chain.add(center(e));
        }
        Vfx.chainLightning(level, chain, P);
        for (int i = 0; i < caged.size(); i++) {
            // Only the first prison, the looked-at foe, plants a ley stone.
            prison(level, p, u, caged.get(i), pw, i == 0);
        }
        runic(p, level).lastCombat = level.getGameTime();
        return true;
    }

    private static void prison(ServerLevel level, Player p, GearUse u, LivingEntity t, float pw, boolean plant) {
        boolean boss = isBoss(t);
        // Bosses are held for a shorter time and only slowed.
        int d = boss ? 20 : 50;
        float bbw = t.getBbWidth();
        Vfx.ward(level, ground(level, t.position()), 0.8 + bbw / 2, P, d);
        Vfx.glint(level, top(t), CORE, 1.0);
        hit(level, p, t, 8 * pw, false);
        u.resonate(4);
        if (boss) {
            // Bosses get Slowness III. Others get Slowness VI and Weakness, plus the per-tick
            // velocity lock below.
            t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, d, 2), p);
        } else {
            t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, d, 5), p);
            t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, d, 0), p);
        }

        // The task zeroes horizontal speed each tick and keeps only downward vertical speed, so a
        // held foe can fall but not rise. No-gravity mobs are fully stopped and mob pathing is
        // halted.
        run(level, p, (l, age) -> {
            if (gone(p, l)) {
                return true;
            }
            // The hold ends when d ticks have passed or the foe dies. The shatter then runs either
            // way, but not if the caster is gone.
            if (age < d && t.isAlive() && !t.isRemoved()) {
                if (!boss) {
                    Vec3 v = t.getDeltaMovement();
                    t.setDeltaMovement(0, t.isNoGravity() ? 0 : Math.min(0, v.y), 0);
                    t.syncVelocity = true;
                    if (t instanceof Mob m) {
                        m.getNavigation().stop();
                    }
                }
                if (age % 5 == 0) {
                    Vfx.ring(l, t.position(), GLOW, 0.9 + bbw / 2, 6);
                }
                return false;
            }
            shatter(l, p, t, pw, plant);
            return true;
        });
    }

    /**
     * The prison breaking. An AoE burst around the foe: heavy damage to them, lesser damage
     * to anyone clustered close.
     */
    private static void shatter(ServerLevel level, Player p, LivingEntity t, float pw, boolean plant) {
        Vec3 c = center(t);
        // A dead or removed prisoner skips the direct hit, yet the burst still hits neighbours and
        // may plant the stone.
        if (t.isAlive() && !t.isRemoved()) {
            hit(level, p, t, 12 * pw, false);
        }
        // Neighbours are found by box distance, so large mobs count if any part of them is within
        // 3 blocks.
        for (LivingEntity e : foes(level, p, c, 3.0)) {
            if (e != t) {
                hit(level, p, e, 6 * pw, false);
            }
        }
        Vfx.shards(level, c, CORE, 22, 0.7);
        Vfx.nova(level, c, P, 3.0);
        Vfx.glint(level, c, CORE, 1.4);
        sfx(level, c, 1.2f, 1.0f, SHATTER);
        // The primary target leaves a ley stone where it stood.
        if (plant) {
            stone(level, p, ground(level, t.position()), false);
        }
    }

    static void beamLevel(ServerLevel level, Player p, WeaponKit w, int lvl, boolean max) {
        Vec3 tip = GearKit.tip(p);
        Vfx.gather(level, tip, P, 1.0 + 0.3 * lvl, 6 + 2 * lvl);
        // The ring shrinks by 0.4 per level, from 2.2 at level 1 to 1.0 at level 4.
        Vfx.ring(level, p.position(), GLOW, 2.6 - 0.4 * lvl, 8);
        Vfx.flare(level, tip, max ? CORE : GLOW, 0.8 + 0.3 * lvl, 6);
        if (lvl >= 2) {
            RandomSource rnd = level.getRandom();
            // The random offset is normalized to a 1.2-block radius, so arcs strike the tip from a
            // random point on a sphere. The rare near-zero sample falls back to straight up.
            Vec3 off = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5);
            off = off.lengthSqr() > 1e-4 ? off.normalize().scale(1.2) : new Vec3(0, 1.2, 0);
            Vfx.lightning(level, tip.add(off), tip, P, 1);
        }
        if (max) {
            Vfx.chargeUp(level, tip, P, 12);
            Vfx.runeCircle(level, ground(level, p.position()), 1.6, P, 30, 0.06f, Vfx.Rune.GLYPH);
        }
    }

    /**
     * Charged cast: channel a beam that lasts longer and grows wider with charge. Ley stones
     * near the beam refract it to the nearest foe. Empowered splits the beam at the first foe
     * on it into a fan of three.
     */
    static boolean heartBeam(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        int c = Math.max(1, u.charge());
        boolean emp = u.empowered();
        // Width grows with charge: four charges, empowered, give 0.4 + 0.4 + 0.3 = 1.1. Duration
        // is 20 + 10 per charge, so 60 ticks at four.
        double w = 0.4 + 0.1 * c + (emp ? 0.3 : 0);

        GearKit.kick(level, p, 0.15);
        Vfx.flare(level, GearKit.tip(p), CORE, 3.0, 8);
        runic(p, level).lastCombat = level.getGameTime();
        run(level, p, new Channel(p, u, u.power(), 20 + 10 * c, w, emp));
        return true;
    }

    /**
     * Channel ticks once per world tick until its length runs out, the caster is gone, or the
     * focus is no longer held; the beam follows the player's current look each tick.
     */
    private static final class Channel implements Task {
        private final Player p;
        private final GearUse u;
        private final float pw;
        private final int len;
        private final double w;
        private final boolean emp;

        /**
         * The foe each refracting stone is locked onto. It is re-picked when that foe dies and
         * every 10 ticks, and dropped when the stone leaves the ray.
         */
        private final Map<Stone, LivingEntity> refracted = new HashMap<>();

        Channel(Player p, GearUse u, float pw, int len, double w, boolean emp) {
            this.p = p;
            this.u = u;
            this.pw = pw;
            this.len = len;
            this.w = w;
            this.emp = emp;
        }

        @Override
        public boolean tick(ServerLevel level, int t) {
            Player p = this.p;
            if (gone(p, level)) {
                return true;
            }
            // The beam ends when neither hand holds the focus, or the player is using some other
            // item.
            if (!holdsFocus(p) || p.isUsingItem() && !isGear(p.getUseItem(), "archon_focus")) {
                Vfx.flare(level, GearKit.tip(p), GLOW, 1.6, 6);
                return true;
            }

            Vec3 from = GearKit.tip(p);
            Vec3 look = p.getLookAngle();
            // The beam stops at the first solid block within 28 blocks, with fluids ignored.
            BlockHitResult bh = level.clip(new ClipContext(from, from.add(look.scale(28)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            Vec3 end = bh.getLocation();
            boolean wall = bh.getType() != HitResult.Type.MISS;

            Vfx.beam(level, from, end, P, w);
            if (t % 3 == 0) {
                Vfx.impact(level, end, P, 0.4);
            }
            if (wall && t % 10 == 0) {
                Vfx.groundCrack(level, end, 1.0, P);
            }
            if (t % 2 == 0) {
                Vfx.glint(level, from, CORE, 0.6);
            }
            // The caster is slowed for 5 ticks on every beam tick, so the slow lasts just past the
            // channel.
            p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 5, 1, true, false, false));

            // Damage lands every fourth tick. ticked ensures a foe both on the beam and under a
            // refraction burns only once per pulse.
            boolean pulse = t % 4 == 0;
            Set<LivingEntity> ticked = new HashSet<>();

            // Queried on pulse ticks, or every tick when empowered for the split.
            List<LivingEntity> onBeam = pulse || emp ? onSegment(level, p, from, end, w + 0.6) : List.of();
            if (pulse) {
                for (LivingEntity e : onBeam) {
                    burn(level, e, 3 * pw);
                    ticked.add(e);
                }
            }

            // Stones sitting near the ray refract it to the nearest foe.
            for (Stone s : stones(p)) {
                // Stones more than 1.5 blocks from the beam segment do not refract and lose their
                // lock.
                if (segDist(s.pos, from, end) > 1.5) {
                    refracted.remove(s);
                    continue;
                }
                LivingEntity e = refracted.get(s);
                if (e == null || !e.isAlive() || e.isRemoved() || t % 10 == 0) {
                    e = nearestFoe(level, p, s.pos, 12);
                    if (e == null) {
                        refracted.remove(s);
                        continue;
                    }
                    refracted.put(s, e);
                }
                Vfx.beam(level, s.pos, center(e), P, 0.25);
                if (t % 2 == 0) {
                    Vfx.glint(level, s.pos, CORE, 0.9);
                }
                // ticked.add returns false when the foe already burned this pulse, which skips the
                // second hit.
                if (pulse && ticked.add(e)) {
                    burn(level, e, 3 * pw);
                }
            }

            if (emp && !onBeam.isEmpty()) {
                // Split at the first foe on the beam into a fan of three clipped beams.
                LivingEntity first = null;
                double best = Double.MAX_VALUE;
                for (LivingEntity e : onBeam) {
                    // The first foe is the one with the smallest projection along the look. The
                    // split point sits at that depth, clamped so it never lies behind the tip.
                    double along = center(e).subtract(from).dot(look);
                    if (along < best) {
                        best = along;
                        first = e;
                    }
                }
                Vec3 split = from.add(look.scale(Math.max(0, best)));
                Set<LivingEntity> prismed = new HashSet<>();
                for (int k = -1; k <= 1; k++) {
                    // The fan uses the player's pitch with yaw offsets of -15, 0 and +15 degrees,
                    // each clipped against blocks at 10 blocks.
                    Vec3 dir = Vec3.directionFromRotation(p.getXRot(), p.getYRot() + 15 * k);
                    Vec3 pe = clip(level, p, split, dir, 10);
                    Vfx.beam(level, split, pe, P, 0.25);
                    if (pulse) {
                        for (LivingEntity e : onSegment(level, p, split, pe, 0.85)) {
                            // The split foe is excluded so it is not hit again at its own split
                            // point, and prismed stops the three fan beams from hitting the same
                            // foe twice in one pulse.
                            if (e != first && prismed.add(e)) {
                                pulseHit(level, p, e, 2 * pw);
                            }
                        }
                    }
                }
                if (t % 2 == 0) {
                    Vfx.glint(level, split, CORE, 0.8);
                }
            }

            // t is ticks since the task was registered, so len is the channel length in ticks.
            if (t < len) {
                return false;
            }
            Vfx.flare(level, GearKit.tip(p), GLOW, 1.6, 6);
            return true;
        }

        /** Beam ticks use pulseHit, which leaves the foe's invulnerability timer as it was. */
        private void burn(ServerLevel level, LivingEntity e, float dmg) {
            // The owner and resonance come from the channel's own fields, so every beam and
            // refraction hit charges the same GearUse.
            pulseHit(level, p, e, dmg);
            u.resonate(1);
            Vfx.sparks(level, center(e), CORE, 3, 0.2, 0.14);
        }
    }

    /**
     * Passive: every third hit chains lightning from the player through the target and up to
     * three nearby foes.
     */
    static void heartspark(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) {
            return;
        }
        Runic r = runic(p, level);
        r.lastCombat = level.getGameTime();
        // The counter is per player and persists between fights, so every third focus hit chains,
        // whichever foe it lands on.
        if (++r.sparkHits % 3 != 0) {
            return;
        }

        List<LivingEntity> chain = new ArrayList<>();
        chain.add(t);
        LivingEntity prev = t;
        for (int i = 0; i < 3; i++) {
            LivingEntity next = null;
            // Starting best at 25 (5 squared) limits each hop to 5 blocks even though the query
            // reaches 7. Each hop takes the nearest unchosen foe to the previous link, giving at
            // most four foes.
            double best = 25;
            for (LivingEntity e : GearKit.enemies(level, p, prev.position(), 7)) {
                double d = e.distanceToSqr(prev);
                if (chain.contains(e) || d > best) {
                    continue;
                }
                best = d;
                next = e;
            }
            if (next == null) {
                break;
            }
            chain.add(next);
            prev = next;
        }

        List<Vec3> pts = new ArrayList<>();
        pts.add(chest(p));
        for (LivingEntity e : chain) {
            Vec3 c = center(e);
            // Chain damage is a flat 5 and does not scale with power.
            hit(level, p, e, 5.0f, false);
            pts.add(c);
            Vfx.glint(level, c, CORE, 0.7);
        }
        Vfx.chainLightning(level, pts, P);
        // Resonance is added straight to GearState, because the passive has no GearUse to resonate
        // through.
        GearState.of(p).addResonance("archon_focus", 6);
        GearKit.procSound(level, t, "archon_focus");
    }

    // ======================================================================
    // Sigil Hammer
    // ======================================================================

    /**
     * Primary: slam the ground ahead, then raise a ley stone at the impact.
     * <p>
     * Heavier charge widens the ring and raises the launch. At three charges an outer ring
     * follows the slam. Empowered adds a delayed field that arcs from the new stone to the
     * foes inside it.
     */
    static boolean sigilSlam(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        int c = u.charge();
        float pw = u.power();
        // The ring radius grows with charge, from 3.5 uncharged to 5.75 at three charges; its
        // centre is 2.5 blocks ahead, dropped to the ground.
        double r = 3.5 + 0.75 * c;
        Vec3 at = ground(level, p.position().add(GearKit.flatLook(p).scale(2.5)));

        Vfx.slashArc(level, p.position().add(0, 1.4, 0), p.getYRot(), 25, 90, 3.0, P, 140);
        // The hit band runs 2.5 blocks below to 2.5 blocks above the impact point.
        for (LivingEntity e : disc(level, p, at, r, -2.5, 2.5)) {
            hit(level, p, e, 16 * pw, true);
            shove(e, at, 0.3, 0.45 + 0.1 * c);
            u.resonate(3);
            Vfx.impact(level, center(e), P, 0.6);
        }
        Vfx.heavyImpact(level, at, P, 1.0 + 0.25 * c);
        Vfx.runeCircle(level, at, r, P, 30, 0.10f, Vfx.Rune.GLYPH);
        Vfx.groundCrack(level, at, r, P);
        Vfx.shockwave(level, at, P, r);
        GearKit.kick(level, p, 0.35 + 0.1 * c);
        runic(p, level).lastCombat = level.getGameTime();

        // The one-element array lets the tick-4 task hand the new stone to the tick-12 field task.
        // The field falls back to a point above the impact if no stone was made.
        Stone[] made = new Stone[1];
        later(level, p, 4, () -> {
            made[0] = stone(level, p, at, false);
            Vfx.pillar(level, at, P, 3 + c, 0.6);
        });

        if (c >= 3) {
            Vfx.telegraphCircle(level, at, r + 2.5, 6, P);
            later(level, p, 6, () -> {
                for (LivingEntity e : disc(level, p, at, r + 2.5, -2.5, 3.0)) {
                    // The outer ring skips foes closer than r - 0.5 to the centre: at r = 5.75,
                    // only foes at 5.25 flat blocks or more are hit again.
                    if (flatDist(e, at) < r - 0.5) {
                        continue;
                    }
                    hit(level, p, e, 8 * pw, false);
                    shove(e, at, 0.6, 0.3);
                }
                Vfx.shockwave(level, at, P, r + 2.5);
                for (int k = 0; k < 10; k++) {
                    double a = k * Math.PI * 2 / 10;
                    // Ten pillars ring the impact at radius r + 2, spaced a tenth of a turn apart.
                    Vfx.pillar(level, ground(level, at.add(Math.cos(a) * (r + 2), 0, Math.sin(a) * (r + 2))), P, 1.4, 0.35);
                }
            });
        }

        if (u.empowered()) {
            Vfx.telegraphCircle(level, at, 5.5, 12, P);
            later(level, p, 12, () -> {
                Vec3 from = made[0] != null ? made[0].pos : at.add(0, 1.2, 0);
                int n = 0;
                for (LivingEntity e : disc(level, p, at, 5.5, -2.5, 4.0)) {
                    hit(level, p, e, 12 * pw, false);
                    // Every foe in the field takes damage, but lightning is drawn to at most five
                    // of them.
                    if (n++ < 5) {
                        Vfx.lightning(level, from, center(e), P, 2);
                    }
                }
                Vfx.nova(level, at.add(0, 0.5, 0), P, 5.5);
                Vfx.runeCircle(level, at, 5.5, P, 16, -0.12f, Vfx.Rune.ARCANE);
                sfx(level, at, 1.0f, 1.15f, FIELD);
            });
        }
        return true;
    }

    /** Charge tells for the hammer: a tightening ring and gathering arcs above the raised head. */
    static void crushLevel(ServerLevel level, Player p, WeaponKit w, int lvl, boolean max) {
        Vec3 rt = raisedTip(p);
        // The ring tightens by 0.6 per level, from 2.8 at level 1 to 1.6 at level 3.
        Vfx.ring(level, p.position(), GLOW, 3.4 - 0.6 * lvl, 8);
        Vfx.flare(level, rt, max ? CORE : GLOW, 0.9 + 0.4 * lvl, 6);
        Vfx.shards(level, rt, CORE, 2 + 2 * lvl, 0.2);
        if (lvl >= 2) {
            // Level 2 draws one arc and level 3 draws two, dropping onto the raised head from 2.5
            // blocks above.
            Vfx.lightning(level, rt.add(0, 2.5, 0), rt, P, lvl - 1);
        }
        if (max) {
            Vfx.runeCircle(level, ground(level, p.position()), 2.0, P, 30, 0.08f, Vfx.Rune.GLYPH);
            Vfx.gather(level, rt, P, 1.6, 10);
            Vfx.glint(level, rt, CORE, 1.2);
        }
    }

    /**
     * Gravity sigil: a field at the look point. Airborne foes inside are dragged down at once;
     * after 14 ticks everyone in the field is lifted, held, and crushed back down 14 ticks
     * later. A boss is slowed instead of lifted and still takes the crush. Empowered first
     * pulls nearby foes toward the centre.
     */
    static boolean gravitySigil(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float pw = u.power();
        boolean emp = u.empowered();
        double r = 4.5;
        // The field centre is the looked-at point within 20 blocks, pulled 0.2 back along the look
        // and dropped to the ground.
        Vec3 at = ground(level, GearKit.lookPoint(level, p, 20).subtract(p.getLookAngle().scale(0.2)));
        Vec3 tip = GearKit.tip(p);

        Vfx.beam(level, tip, at.add(0, 0.3, 0), P, 0.25, 5);
        Vfx.dashTrail(level, tip, at.add(0, 1.0, 0), P);
        Vfx.runeCircle(level, at, r, P, 34, -0.1f, Vfx.Rune.ARCANE);
        Vfx.telegraphCircle(level, at, r, 14, P);

        // Anything already off the ground is dragged down.
        for (LivingEntity e : disc(level, p, at, r, 0, 14)) {
            if (!e.onGround() && !isBoss(e)) {
                // Overwrite, don't add, so the fall speed is the same every time.
                Vec3 v = e.getDeltaMovement();
                e.setDeltaMovement(v.x * 0.3, -1.4, v.z * 0.3);
                e.syncVelocity = true;
                Vfx.streaks(level, center(e), DOWN, P, 6);
            }
        }
        if (emp) {
            // Pull nearby foes toward the centre.
            for (LivingEntity e : disc(level, p, at, 8, -2, 6)) {
                if (isBoss(e)) {
                    continue;
                }
                Vec3 to = new Vec3(at.x - e.getX(), 0, at.z - e.getZ());
                if (to.lengthSqr() > 1e-4) {
                    to = to.normalize().scale(0.6);
                    e.push(to.x, 0.1, to.z);
                    e.syncVelocity = true;
                }
            }
            Vfx.vortex(level, at, 4.5, 3.0, P, 14);
        }
        runic(p, level).lastCombat = level.getGameTime();
        // Gravity runs the delayed lift and crush from tick 14 on.
        run(level, p, new Gravity(p, u, at, r, pw, emp));
        return true;
    }

    private static final class Gravity implements Task {
        private final Player p;
        private final GearUse u;
        private final Vec3 at;
        private final double r;
        private final float pw;
        private final boolean emp;

        /**
         * held is captured once at lift, so foes entering the field afterwards are neither held
         * nor crushed. The phases run: wait to tick 14 and lift, hold to tick 28 and crush, trail
         * the next tick, mark impacts and end one tick later.
         */
        private List<LivingEntity> held = List.of();
        private boolean lifted;
        private int crushedAt = -1;

        Gravity(Player p, GearUse u, Vec3 at, double r, float pw, boolean emp) {
            this.p = p;
            this.u = u;
            this.at = at;
            this.r = r;
            this.pw = pw;
            this.emp = emp;
        }

        @Override
        public boolean tick(ServerLevel level, int t) {
            if (gone(p, level)) {
                return true;
            }

            if (!lifted) {
                if (t < 14) {
                    return false;
                }
                lift(level);
                return false;
            }

            if (crushedAt < 0) {
                if (t < 28) {
                    // Hold through the rise so the slam lands as a beat, not a reflex.
                    for (LivingEntity e : held) {
                        if (e.isAlive() && !e.isRemoved()) {
                            Vec3 c = center(e);
                            if (!isBoss(e)) {
                                // Bleed off the upward speed, keep just enough to read as held.
                                e.setDeltaMovement(0, Math.max(0, e.getDeltaMovement().y) * 0.5 + 0.03, 0);
                                e.syncVelocity = true;
                            }
                            if (t % 2 == 0) {
                                Vfx.beam(level, at.add(0, 0.2, 0), c, P, 0.12);
                            }
                            if (t % 4 == 0) {
                                Vfx.ring(level, e.position(), GLOW, 0.8, 5);
                                Vfx.glint(level, c, CORE, 0.5);
                            }
                        }
                    }
                    return false;
                }
                crush(level);
                crushedAt = t;
                return false;
            }

            // Trail the fall for a tick, then mark the impacts.
            if (t == crushedAt + 1) {
                for (LivingEntity e : held) {
                    if (e.isAlive()) {
                        Vfx.meteorTrail(level, center(e), new Vec3(0, -2.8, 0), P);
                    }
                }
            }
            if (t < crushedAt + 2) {
                return false;
            }
            for (LivingEntity e : held) {
                Vfx.impact(level, e.position(), P, 0.8);
            }
            return true;
        }

        private void lift(ServerLevel level) {
            lifted = true;
            // The lift band runs from 1 below to 6 above the field centre.
            held = disc(level, p, at, r, -1, 6);
            for (LivingEntity e : held) {
                if (isBoss(e)) {
                    // Bosses are slowed instead of launched - the real damage is in the
                    // slam, which they take in full.
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), p);
                } else {
                    // Set, not add - a foe already climbing must not be boosted further.
                    e.setDeltaMovement(0, 1.05, 0);
                    e.syncVelocity = true;
                }
                hit(level, p, e, 6 * pw, false);
                Vfx.streaks(level, e.position(), UP, P, 5);
                Vfx.ring(level, e.position(), GLOW, 0.9, 12);
            }
            Vfx.pillar(level, at, P, 5, r * 0.8);
            Vfx.vortex(level, at, r, 5, P, 16);
            sfx(level, at, 0.8f, 0.8f, GLYPH);
        }

        private void crush(ServerLevel level) {
            for (LivingEntity e : held) {
                // Foes that died during the hold are skipped, but they stay in held.
                if (!e.isAlive() || e.isRemoved()) {
                    continue;
                }
                if (!isBoss(e)) {
                    // The slam is stronger than the launch. Overwritten, not added: survivors
                    // all land at the same speed.
                    e.setDeltaMovement(0, -2.8, 0);
                    e.syncVelocity = true;
                }
                hit(level, p, e, 14 * pw, false);
                // The crush slow applies to every surviving held foe, bosses included.
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2), p);
                if (emp) {
                    e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1), p);
                }
                u.resonate(2);
                Vfx.meteorTrail(level, center(e), new Vec3(0, -2.8, 0), P);
            }
            Vfx.heavyImpact(level, at, P, 1.3);
            Vfx.groundCrack(level, at, r, P);
            sfx(level, at, 1.4f, 1.0f, CRUSH);
        }
    }

    /**
     * Passive: each hit splashes other foes within two blocks of the target, and the nearest
     * ley stone within five blocks arcs to the target, each stone at most once a second.
     */
    static void leyDischarge(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) {
            return;
        }
        long now = level.getGameTime();
        runic(p, level).lastCombat = now;
        Vec3 c = center(t);

        // Flat, low splash damage.
        for (LivingEntity e : foes(level, p, c, 2.0)) {
            if (e != t) {
                hit(level, p, e, 3.0f, false);
            }
        }
        Vfx.shards(level, c, CORE, 5, 0.35);
        Vfx.ring(level, t.position(), GLOW, 2.0, 8);

        // The nearest ready stone arcs to the struck foe.
        Stone best = null;
        double bestD = Double.MAX_VALUE;
        for (Stone st : stones(p)) {
            // Distance runs from the stone to the foe's box. A stone is ready 20 ticks after its
            // last arc, and new stones are ready at once because lastArc starts far in the past.
            double d = boxDist(t.getBoundingBox(), st.pos);
            if (d <= 5 && d < bestD && now - st.lastArc >= 20) {
                best = st;
                bestD = d;
            }
        }
        // Only the single nearest ready stone arcs per hit, and only its timer is reset.
        if (best != null && t.isAlive()) {
            best.lastArc = now;
            Vfx.lightning(level, best.pos, c, P, 2);
            hit(level, p, t, 6.0f, false);
            GearKit.procSound(level, t, "sigil_hammer");
        }
    }

    // ======================================================================
    // Armor
    // ======================================================================

    /** Two-piece: a faint ring every two seconds while the deflect is ready. */
    private static void wardShimmer(ServerLevel level, Player p, int pieces) {
        // The ring shows every 40 ticks while the deflect is off cooldown.
        if (level.getGameTime() % 40 == 0 && GearState.of(p).ready(DEFLECT)) {
            Vfx.ring(level, p.position(), GLOW, 0.7, 20);
        }
    }

    private static boolean spellward(ServerLevel level, Player p, DamageSource source, float amount, int pieces) {
        // With fewer than two pieces, or for non-projectile damage, the hit goes through
        // unchanged.
        if (pieces < 2 || !source.is(DamageTypeTags.IS_PROJECTILE)) {
            return true;
        }
        GearState state = GearState.of(p);
        if (!state.ready(DEFLECT)) {
            return true;
        }
        // The deflect goes on a 160-tick cooldown before the effects and the return bolt.
        state.cooldown(DEFLECT, 160);

        Vec3 chest = chest(p);
        // Flash on the side the projectile came from.
        Entity direct = source.getDirectEntity();
        // The flash faces the projectile's position, or the source position when there is no
        // direct entity, and falls back to the look direction when neither gives a usable vector.
        Vec3 from = direct != null ? direct.position() : source.getSourcePosition();
        Vec3 dir = from != null && from.distanceToSqr(chest) > 1e-4
                ? from.subtract(chest).normalize() : p.getLookAngle();
        if (direct instanceof Projectile pr) {
            // The incoming projectile entity is removed so it cannot hit anything else.
            pr.discard();
        }
        Vec3 flash = chest.add(dir.scale(0.9));
        Vfx.shieldBubble(level, chest, 1.1, P, 10);
        Vfx.flare(level, flash, CORE, 1.6, 6);
        Vfx.shards(level, flash, CORE, 6, 0.3);

        // A return bolt is fired only at a living, non-player shooter within 40 blocks (1600 is 40
        // squared).
        if (source.getEntity() instanceof LivingEntity shooter && shooter != p
                && !(shooter instanceof Player) && shooter.isAlive() && shooter.distanceToSqr(p) <= 1600) {
            Vec3 to = center(shooter).subtract(flash);
            Shot s = shot(level, p, flash, (to.lengthSqr() > 1e-4 ? to.normalize() : dir).scale(1.0), 60, 0.5, 0);
            if (s != null) {
                s.homing = 0.25;
                s.target = shooter;
                s.aimAt = center(shooter);
                s.onHit = (sh, e, at) -> {
                    if (e != null) hit(level, p, e, 8.0f, false);
                    Vfx.impact(level, at, P, 0.5);
                    sfx(level, at, 0.8f, 1.0f, IMPACT);
                };
                sfx(level, flash, 0.7f, 1.1f, LAUNCH);
            }
        }
        sfx(level, chest, 1.0f, 1.0f, WARD);
        // Returning false cancels the incoming damage.
        return false;
    }

    /** Records when an attacker last hurt the player. */
    private static void runeplateHurt(ServerLevel level, Player p, @Nullable LivingEntity attacker,
                                      DamageSource source, float taken, int pieces) {
        // Only hurts with an attacker refresh lastHurt, which leaves environmental damage out of
        // the fighting check.
        if (attacker != null) {
            runic(p, level).lastHurt = level.getGameTime();
        }
    }

    /**
     * Four-piece: resistance and regeneration near a stone, stone turrets every three
     * seconds, and a fresh stone while fighting away from any stone.
     */
    private static void leyConduit(ServerLevel level, Player p, int pieces) {
        long now = level.getGameTime();
        // The conduit checks once a second, when game time is a multiple of 20.
        if (now % 20 != 0) {
            return;
        }
        Stone near = nearestStone(p, p.position(), 10);
        if (near != null) {
            GearKit.keep(p, MobEffects.RESISTANCE, 0);
            MobEffectInstance regen = p.getEffect(MobEffects.REGENERATION);
            if (regen == null || regen.getAmplifier() == 0 && regen.getDuration() <= 20) {
                p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 70, 0, true, false, true));
            }
            if (now % 40 == 0) {
                Vfx.auraRing(level, p.position(), P, 0.9);
            }
        }

        // Turrets fire every 60 ticks, on the same tick as the once-a-second check.
        if (now % 60 == 0) {
            turrets(level, p);
        }

        // While fighting with no stone nearby, plant one at the player's side.
        Runic r = RUNIC.get(p.getUUID());
        // Fighting means hurt by an attacker or using Archon gear within the last 100 ticks; a
        // planted stone then starts the 200-tick SEED cooldown.
        boolean fighting = r != null && (now - r.lastHurt < 100 || now - r.lastCombat < 100);
        GearState state = GearState.of(p);
        if (fighting && near == null && state.ready(SEED)) {
            stone(level, p, ground(level, p.position().add(right(p).scale(1.5))), false);
            state.cooldown(SEED, 200);
        }
    }

    /** Up to three stones near the player each fire a homing bolt at the nearest visible foe. */
    private static void turrets(ServerLevel level, Player p) {
        int n = 0;
        // Stones within 12 blocks are taken nearest first. A stone with no visible foe does not
        // count toward the three, and reaching the shot cap stops the turrets.
        for (Stone st : stonesNear(p, p.position(), 12)) {
            if (n >= 3) {
                break;
            }
            LivingEntity e = nearestFoe(level, p, st.pos, 12);
            if (e == null) {
                continue;
            }
            Vec3 d = center(e).subtract(st.pos);
            Vec3 dir = d.lengthSqr() > 1e-4 ? d.normalize() : UP;
            Shot s = shot(level, p, st.pos.add(dir.scale(0.4)), dir.scale(0.9), 50, 0.5, 0);
            if (s == null) {
                break;
            }
            s.homing = 0.2;
            s.target = e;
            s.aimAt = center(e);
            s.onHit = (sh, hitE, at) -> {
                if (hitE != null) hit(level, p, hitE, 5.0f, false);
                Vfx.impact(level, at, P, 0.4);
                sfx(level, at, 0.6f, 1.1f, IMPACT);
            };
            Vfx.flare(level, st.pos, GLOW, 1.2, 5);
            sfx(level, st.pos, 0.6f, 1.0f, LAUNCH);
            n++;
        }
    }

    /**
     * Armor active: a pentagram around the player that ignites, pulses along its edges six
     * times and then detonates at its points. Up to five nearby ley stones are consumed, each
     * adding 15% damage.
     */
    static boolean pentagramLattice(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 c = ground(level, p.position());
        float yaw = p.getYRot();
        Vec3[] v = new Vec3[5];
        for (int k = 0; k < 5; k++) {
            // The five vertices lie 6 blocks from the centre at yaw + 72k degrees, each dropped to
            // the ground.
            v[k] = ground(level, c.add(yawDir(yaw + 72 * k).scale(6.0)));
        }

        boolean[] taken = new boolean[5];
        int fed = 0;
        // Stones within 16 blocks, nearest first, each take the closest unclaimed vertex and are
        // consumed, at most five of them.
        for (Stone st : stonesNear(p, p.position(), 16)) {
            if (fed >= 5) {
                break;
            }
            int best = -1;
            double bestD = 0;
            for (int k = 0; k < 5; k++) {
                double d = st.pos.distanceToSqr(v[k]);
                if (!taken[k] && (best < 0 || d < bestD)) {
                    best = k;
                    bestD = d;
                }
            }
            // best is never -1 here, because fewer than five stones have been fed, so an unclaimed
            // vertex remains.
            taken[best] = true;
            Vfx.dashTrail(level, st.pos, v[best].add(0, 1.2, 0), P);
            Vfx.beam(level, v[best], v[best].add(0, 2.2, 0), P, 0.25, 84);
            consume(p, st);
            fed++;
        }

        // Each consumed stone adds 15 percent: three stones give an amp of 1.45 on every lattice
        // hit.
        float amp = 1.0f + 0.15f * fed;
        Vfx.runeCircle(level, c, 6.6, P, 84, 0.03f, Vfx.Rune.ARCANE);
        Vfx.runeCircle(level, c, 2.6, P, 84, -0.06f, Vfx.Rune.GLYPH);
        for (Vec3 q : v) {
            Vfx.pillar(level, q, P, 4.0, 0.6);
            Vfx.glint(level, q.add(0, 1.2, 0), CORE, 0.9);
        }
        for (int[] e : STAR) {
            Vec3 a = v[e[0]];
            Vec3 d = v[e[1]].subtract(a);
            double len = d.horizontalDistance();
            // Each star edge is drawn along its flattened direction, with a fixed direction as a
            // guard for coincident vertices.
            Vfx.telegraphLine(level, a, len > 1e-3 ? new Vec3(d.x / len, 0, d.z / len) : new Vec3(0, 0, 1),
                    len, 1.2, 20, P);
        }
        Vfx.chargeUp(level, chest(p), P, 20);
        // Resistance II for 24 ticks covers the caster until the ignition at tick 20.
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 24, 1, true, false, true));

        run(level, p, new Lattice(p, c, v, amp));
        return true;
    }

    /**
     * Lattice ignites at tick 20, pulses at ticks 30, 40 and so on up to 80, and detonates right
     * after the sixth pulse.
     */
    private static final class Lattice implements Task {
        private final Player p;
        private final Vec3 c;
        private final Vec3[] v;
        private final float amp;

        private boolean ignited;
        private int pulses;

        Lattice(Player p, Vec3 c, Vec3[] v, float amp) {
            this.p = p;
            this.c = c;
            this.v = v;
            this.amp = amp;
        }

        @Override
        public boolean tick(ServerLevel level, int t) {
            if (gone(p, level)) {
                return true;
            }
            if (!ignited) {
                if (t < 20) {
                    return false;
                }
                ignite(level);
                return false;
            }
            // Each pulse waits for t to reach 30 + 10 × pulses, so the sixth one fires at t = 80
            // and is followed by the detonation.
            if (t < 30 + 10 * pulses) {
                return false;
            }
            pulse(level);
            if (++pulses < 6) {
                return false;
            }
            unmake(level);
            return true;
        }

        private void ignite(ServerLevel level) {
            ignited = true;
            for (int[] e : STAR) {
                Vfx.beam(level, v[e[0]].add(0, 1.0, 0), v[e[1]].add(0, 1.0, 0), P, 0.35, 60);
            }
            Vfx.nova(level, c.add(0, 0.5, 0), P, 6.5);
            Vfx.radialFlash(level, c, 16, GLOW, 0.5f);
            // The ignition test uses the vertices in angular order, which is the filled pentagon,
            // not the star; the disc query only pre-filters.
            for (LivingEntity e : disc(level, p, c, 6.5, -1, 4)) {
                if (inPolygonXZ(e.position(), v)) {
                    hit(level, p, e, 14 * amp, false);
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), p);
                }
            }
            sfx(level, c, 1.6f, 1.0f, LATTICE);
        }

        private void pulse(ServerLevel level) {
            Set<LivingEntity> burned = new HashSet<>();
            for (int[] e : STAR) {
                // Edges are tested 1 block above the ground with a width of 1. burned stops a foe
                // crossing two edges from taking two hits in a pulse.
                for (LivingEntity x : onSegment(level, p, v[e[0]].add(0, 1.0, 0), v[e[1]].add(0, 1.0, 0), 1.0)) {
                    if (burned.add(x)) {
                        pulseHit(level, p, x, 3 * amp);
                        Vfx.glint(level, center(x), CORE, 0.5);
                    }
                }
            }
            // One random edge flashes per pulse.
            int[] edge = STAR[level.getRandom().nextInt(STAR.length)];
            Vfx.lightning(level, v[edge[0]].add(0, 1.2, 0), v[edge[1]].add(0, 1.2, 0), P, 1);
        }

        private void unmake(ServerLevel level) {
            for (Vec3 q : v) {
                Vfx.heavyImpact(level, q, P, 1.0);
                // Each point deals 10 × amp within 3 blocks and knocks non-bosses away from that
                // point.
                for (LivingEntity e : disc(level, p, q, 3, -1, 4)) {
                    hit(level, p, e, 10 * amp, false);
                    shove(e, q, 0.7, 0.35);
                }
            }
            Vfx.heavyImpact(level, c, P, 1.6);
            Vfx.pillar(level, c, P, 8, 1.6);
            sfx(level, c, 2.0f, 0.9f, UNMAKING);
        }
    }

    // ======================================================================
    // Ley stones
    // ======================================================================

    private static Stone stone(ServerLevel level, Player p, Vec3 ground, boolean planted) {
        // Stones are appended in creation order, so index 0 is always the oldest one to evict.
        Runic r = runic(p, level);
        // The oldest stones fizzle out to make room.
        while (r.stones.size() >= MAX_STONES) {
            fizzle(level, r.stones.remove(0));
        }
        // Stones last 400 ticks with two or more runeplate pieces worn, otherwise 300.
        int life = MysticArmor.pieces(p, SET) >= 2 ? 400 : 300;
        // The phase spreads stones over a 20-tick cycle: seq 0, 1, 2, 3 give 0, 7, 14, 1. floorMod
        // keeps it in 0..19 even if the product overflows.
        Stone s = new Stone(ground, planted, level.getGameTime(), life, Math.floorMod(seq++ * 7, 20));
        r.stones.add(s);
        Vfx.pillar(level, ground, P, 2.8, 0.45);
        Vfx.shards(level, s.pos, CORE, 8, 0.35);
        Vfx.ring(level, ground, GLOW, 1.4, 12);
        // The first look is drawn for 22 ticks, overlapping the refresh that tickStones runs every
        // 20.
        stoneLook(level, s, 22);
        sfx(level, s.pos, 1.0f, 1.0f + level.getRandom().nextFloat() * 0.1f, GLYPH);
        return s;
    }

    private static @Nullable Stone nearestStone(Player p, Vec3 at, double r) {
        Stone best = null;
        // The radius is inclusive and compared squared; on equal distance the later stone in the
        // list wins.
        double bestD = r * r;
        for (Stone s : stones(p)) {
            double d = s.pos.distanceToSqr(at);
            if (d <= bestD) {
                best = s;
                bestD = d;
            }
        }
        return best;
    }

    /** Stones within {@code r} of {@code at}, nearest first. */
    private static List<Stone> stonesNear(Player p, Vec3 at, double r) {
        // The radius check is inclusive and squared; sorting by squared distance gives nearest
        // first.
        List<Stone> out = new ArrayList<>();
        for (Stone s : stones(p)) {
            if (s.pos.distanceToSqr(at) <= r * r) {
                out.add(s);
            }
        }
        out.sort(Comparator.comparingDouble(sx -> sx.pos.distanceToSqr(at)));
        return out;
    }

    private static void consume(Player p, Stone s) {
        // A consumed stone is only removed from the list, with no fizzle effect.
        Runic r = RUNIC.get(p.getUUID());
        if (r != null) {
            r.stones.remove(s);
        }
    }

    /** The player's stones, or none if they belong to another level. */
    private static List<Stone> stones(Player p) {
        Runic r = RUNIC.get(p.getUUID());
        // The empty list returned for another level is immutable, so callers must only read it.
        return r != null && r.level == p.level() ? r.stones : List.of();
    }

    private static void fizzle(ServerLevel level, Stone s) {
        Vfx.shards(level, s.pos, CORE, 6, 0.25);
        Vfx.flare(level, s.pos, GLOW, 1.0, 5);
    }

    private static void stoneLook(ServerLevel level, Stone s, int life) {
        // Planted stones, which only the verdict collapse makes, draw as a vertical beam crossed
        // by a bar at 1.7; others draw as a floating rune.
        if (s.planted) {
            Vfx.beam(level, s.ground, s.ground.add(0, 2.3, 0), P, 0.22, life);
            Vfx.beam(level, s.ground.add(-0.45, 1.7, 0), s.ground.add(0.45, 1.7, 0), P, 0.12, life);
        } else {
            Vfx.beam(level, s.pos.add(0, -0.55, 0), s.pos.add(0, 0.55, 0), P, 0.3, life);
            Vfx.emit(level,
                    VfxOptions.of(VfxParticles.Kind.RUNE, GLOW, 0.9, life + 2).upright().spin(0.04f).fade(3).build(),
                    s.pos, Vec3.ZERO);
        }
    }

    private static void tickStones(ServerLevel level, Runic r, long now) {
        Iterator<Stone> it = r.stones.iterator();
        while (it.hasNext()) {
            Stone s = it.next();
            // A stone expires once born + life is reached, then fizzles and is removed through the
            // iterator during the loop.
            long left = s.born + s.life - now;
            if (left <= 0) {
                fizzle(level, s);
                it.remove();
                continue;
            }
            long ph = now + s.phase;
            // Refresh the look just before the previous one runs out.
            if (ph % 20 == 0) {
                // The look is redrawn every 20 ticks for min(22, left + 1) ticks, so successive
                // looks overlap slightly but none outlives the stone.
                stoneLook(level, s, (int) Math.min(22L, left + 1));
            }
            // Flicker faster in the last two seconds.
            if (ph % (left <= 40 ? 5 : 10) == 0) {
                Vfx.glint(level, s.pos.add(0, 0.65, 0), CORE, 0.45);
                if (ph % 10 == 0) {
                    Vfx.sparks(level, s.pos, GLOW, 1, 0.04, 0.1);
                }
            }
            if (ph % 40 == 0 && left > 20) {
                // The rune circle is only started while more than 20 ticks remain, and its length
                // is capped by the time left.
                Vfx.runeCircle(level, s.ground, 1.1, P, (int) Math.min(42L, left), 0.04f, Vfx.Rune.GLYPH);
            }
        }
    }

    /**
     * Ley lines between stones within ten blocks of each other (and from the player at four
     * pieces). The ten shortest burn and slow the foes on them.
     */
    private static void leyLines(ServerLevel level, Player p, Runic r) {
        // With at most five stones there are at most ten stone-to-stone lines, plus up to five
        // from the player's chest at four pieces.
        List<Seg> segs = new ArrayList<>();
        List<Stone> st = r.stones;
        for (int i = 0; i < st.size(); i++) {
            for (int j = i + 1; j < st.size(); j++) {
                double d = st.get(i).pos.distanceTo(st.get(j).pos);
                if (d <= 10) {
                    segs.add(new Seg(st.get(i).pos, st.get(j).pos, d));
                }
            }
        }
        if (MysticArmor.pieces(p, SET) >= 4) {
            Vec3 ch = p.position().add(0, 1.1, 0);
            for (Stone s : st) {
                double d = ch.distanceTo(s.pos);
                if (d <= 10) {
                    segs.add(new Seg(ch, s.pos, d));
                }
            }
        }
        if (segs.isEmpty()) {
            return;
        }
        // Only the ten shortest lines are drawn and damage. burned makes a foe on several lines
        // take one hit and one slow per scan.
        segs.sort(Comparator.comparingDouble(Seg::len));
        Set<LivingEntity> burned = new HashSet<>();
        for (int i = 0; i < Math.min(10, segs.size()); i++) {
            Seg s = segs.get(i);
            Vfx.beam(level, s.a(), s.b(), P, 0.1, 12);
            Vfx.sparks(level, s.a().add(s.b()).scale(0.5), GLOW, 1, 0.05, 0.1);
            for (LivingEntity e : onSegment(level, p, s.a(), s.b(), 0.8)) {
                if (burned.add(e)) {
                    pulseHit(level, p, e, 3.0f);
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 15, 0), p);
                    Vfx.glint(level, center(e), CORE, 0.5);
                }
            }
        }
    }

    // ======================================================================
    // Blades
    // ======================================================================

    private static Vec3 bladeSlot(Player p, int k, long now) {
        // Blades circle at 0.16 radians per tick, 1.25 blocks out and 1.2 up. k × 2.094, a third
        // of a turn, spaces three blades evenly.
        double a = now * 0.16 + k * 2.094;
        return p.position().add(Math.cos(a) * 1.25, 1.2, Math.sin(a) * 1.25);
    }

    private static void addBlade(Runic r, long now) {
        // The count is capped, but the 200-tick expiry is always refreshed.
        r.blades = Math.min(MAX_BLADES, r.blades + 1);
        r.bladeUntil = now + 200;
    }

    private static void tickBlades(ServerLevel level, Player p, Runic r, long now, boolean halo) {
        if (r.blades <= 0) {
            return;
        }
        // When the timer runs out, every blade vanishes at once with a flare, not one at a time.
        if (now >= r.bladeUntil) {
            for (int k = 0; k < r.blades; k++) {
                Vfx.flare(level, bladeSlot(p, k, now), GLOW, 0.8, 5);
            }
            r.blades = 0;
            return;
        }
        // While the halo is shown the orbit is hidden.
        if (!halo && now % 3 == 0) {
            for (int k = 0; k < r.blades; k++) {
                Vec3 s = bladeSlot(p, k, now);
                Vfx.beam(level, s.add(0, 0.45, 0), s.add(0, -0.55, 0), P, 0.16);
                if (now % 9 == 0) {
                    Vfx.glint(level, s.add(0, 0.45, 0), CORE, 0.35);
                }
            }
        }
    }

    /** Slot {@code k} of {@code n} in an arched row behind and above the player's head. */
    private static Vec3 haloSlot(Player p, int n, int k) {
        // o centres the row on zero. For n = 5, o runs -2..2 at 0.75 blocks apart, and the ends
        // sit 0.48 lower than the middle, giving the arch.
        double o = k - (n - 1) / 2.0;
        return GearKit.eye(p).subtract(GearKit.flatLook(p).scale(0.9)).add(right(p).scale(o * 0.75))
                .add(0, 0.9 - 0.12 * o * o, 0);
    }

    private static void holdVisuals(ServerLevel level, ServerPlayer p) {
        if (!p.isUsingItem() || !(p.getUseItem().getItem() instanceof MysticWeapon w)) {
            return;
        }
        // The runeblade halo adds one sword per 12 ticks held, up to three, on top of stored
        // blades, with six slots at most. This matches the count verdictLevel previews.
        int ticks = p.getTicksUsingItem();
        if ("runeblade".equals(w.gearId())) {
            Runic r = RUNIC.get(p.getUUID());
            int n = Math.min(MAX_BLADES * 2, Math.min(MAX_BLADES, ticks / 12) + (r != null ? r.blades : 0));
            for (int k = 0; k < n; k++) {
                Vec3 s = haloSlot(p, n, k);
                Vfx.beam(level, s.add(0, 0.5, 0), s.add(0, -0.6, 0), P, 0.16);
            }
        } else if ("archon_focus".equals(w.gearId()) && ticks >= 40) {
            Vec3 end = GearKit.lookPoint(level, p, 28);
            Vfx.beam(level, GearKit.tip(p), end, P, 0.05);
            Vfx.glint(level, end, CORE, 0.4);
        }
    }

    // ======================================================================
    // Shots
    // ======================================================================

    private static @Nullable Shot shot(ServerLevel level, Player owner, Vec3 from, Vec3 vel, int life, double radius,
                                       int kind) {
        // Both live and staged shots count toward the owner's cap of 40, across all levels; over
        // the cap, null is returned and callers stop firing.
        int live = 0;
        for (Shot s : SHOTS) {
            if (s.owner == owner) {
                live++;
            }
        }
        for (Shot s : NEW_SHOTS) {
            if (s.owner == owner) {
                live++;
            }
        }
        if (live >= SHOT_CAP) {
            return null;
        }
        Shot s = new Shot(level, owner, from, vel, life, radius, kind);
        // New shots are staged and move from the next drain onwards, so a shot made while SHOTS is
        // being stepped never changes that list mid-walk.
        NEW_SHOTS.add(s);
        return s;
    }

    /** Advance a shot one tick. @return true once the shot is finished */
    private static boolean step(Shot s) {
        // Each call works in a fixed order: bail if the owner is gone, age, retarget, speed up,
        // steer, clip the path against blocks, test foes, then advance or expire.
        if (gone(s.owner, s.level)) {
            return true;
        }
        s.age++;
        if (s.target != null) {
            if (s.target.isAlive() && !s.target.isRemoved()) {
                // A live target refreshes the aim point every tick. Once it dies the shot keeps
                // flying at its last position.
                s.aimAt = center(s.target);
            } else {
                s.target = null;
            }
        }
        s.speed = Math.min(s.maxSpeed, s.speed + s.accel);
        // Direction comes from the previous tick's velocity, with straight up for a zero vector.
        Vec3 dir = s.vel.lengthSqr() > 1e-8 ? s.vel.normalize() : UP;
        if (s.homing > 0 && s.age >= s.homingFrom && s.aimAt != null) {
            Vec3 to = s.aimAt.subtract(s.pos);
            if (to.lengthSqr() > 1e-4) {
                // homing is the lerp fraction per tick: 0.18 turns the heading 18 percent of the
                // way toward the aim each tick.
                Vec3 bent = dir.lerp(to.normalize(), s.homing);
                if (bent.lengthSqr() > 1e-6) {
                    dir = bent.normalize();
                }
            }
        }
        s.vel = dir.scale(s.speed);
        Vec3 next = s.pos.add(s.vel);
        // The path is clipped against block colliders, ignoring fluids, with the owner as the
        // collision context.
        BlockHitResult block = s.level.clip(new ClipContext(s.pos, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, s.owner));
        boolean wall = block.getType() != HitResult.Type.MISS;
        Vec3 end = wall ? block.getLocation() : next;

        // The first foe along this step's path, against its box inflated by the shot radius.
        LivingEntity best = null;
        Vec3 bestAt = null;
        double bestD = Double.MAX_VALUE;
        Vec3 mid = s.pos.add(end).scale(0.5);
        // The query centre is the path midpoint, and its radius covers half the step plus the shot
        // radius, with a 5-block margin.
        for (LivingEntity e : GearKit.enemies(s.level, s.owner, mid, s.radius + end.distanceTo(s.pos) / 2 + 5)) {
            AABB box = e.getBoundingBox().inflate(s.radius);
            // A shot already inside an inflated box hits where it stands; otherwise the box is
            // clipped along this step's path.
            Vec3 at = box.contains(s.pos) ? s.pos : box.clip(s.pos, end).orElse(null);
            if (at != null) {
                double d = at.distanceToSqr(s.pos);
                if (d < bestD) {
                    bestD = d;
                    best = e;
                    bestAt = at;
                }
            }
        }
        // Foes are tested before the wall, and only up to the wall's hit point, so a foe in front
        // of a wall takes the hit.
        if (best != null) {
            if (s.onHit != null) {
                s.onHit.at(s, best, bestAt);
            }
            return true;
        }
        if (wall) {
            if (s.onHit != null) {
                s.onHit.at(s, null, end);
            }
            return true;
        }
        // The position advances only when nothing was hit this tick.
        s.pos = next;
        if (s.kind == 1) {
            Vfx.meteorTrail(s.level, s.pos, s.vel, P);
            Vfx.beam(s.level, s.pos, s.pos.subtract(dir), P, 0.18);
        } else {
            Vfx.trail(s.level, s.pos, P, 0.35);
            if (s.age % 3 == 0) {
                Vfx.glint(s.level, s.pos, CORE, 0.3);
            }
        }
        // Expiring shots still resolve where they are.
        if (s.age >= s.life) {
            if (s.onHit != null) {
                s.onHit.at(s, null, s.pos);
            }
            return true;
        }
        return false;
    }

    // ======================================================================
    // Task loop
    // ======================================================================

    private static void hook() {
        // Three handlers are registered: the per-level world tick, a full reset when the server
        // stops, and per-player state removal on disconnect.
        if (hooked) {
            return;
        }
        hooked = true;
        ServerTickEvents.END_LEVEL_TICK.register(ArchonArsenal::worldTick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> RUNIC.remove(handler.player.getUUID()));
    }

    private static void reset() {
        // Clears every static list and map, so nothing carries over to the next server run in the
        // same process.
        TASKS.clear();
        SHOTS.clear();
        NEW_SHOTS.clear();
        RUNIC.clear();
    }

    private static void run(ServerLevel level, Player owner, Task task) {
        UUID id = owner.getUUID();
        // Unfinished jobs are counted per owner UUID across all levels. At 24, the new task is not
        // added at all, including later() calls.
        int live = 0;
        for (Job j : TASKS) {
            if (!j.done && j.owner.equals(id)) {
                live++;
            }
        }
        if (live < TASK_CAP) {
            TASKS.add(new Job(level, id, level.getGameTime(), task));
        }
    }

    /** Run {@code r} after {@code delay} ticks, unless the player is gone by then. */
    private static void later(ServerLevel level, Player p, int delay, Runnable r) {
        // The delay is counted in ticks since registration. If the player is gone by then, the
        // runnable never runs.
        run(level, p, (l, t) -> {
            if (gone(p, l)) {
                return true;
            }
            if (t >= delay) {
                r.run();
                return true;
            }
            return false;
        });
    }

    private static void worldTick(ServerLevel level) {
        long now = level.getGameTime();
        if (!TASKS.isEmpty()) {
            // Iterate a copy: tasks may register new tasks while running.
            for (Job j : new ArrayList<>(TASKS)) {
                if (j.level == level && !j.done) {
                    try {
                        j.done = j.task.tick(level, (int) (now - j.start));
                    } catch (RuntimeException ex) {
                        j.done = true;
                        MysticalTerrain.LOGGER.error("Archon gear effect failed", ex);
                    }
                }
            }
            // Finished jobs are pruned after the whole pass, including jobs ended by the
            // exceptions above.
            TASKS.removeIf(job -> job.done);
        }
        if (!NEW_SHOTS.isEmpty()) {
            // The staged shots are drained before stepping, so shots made by the tasks above first
            // move this same tick.
            SHOTS.addAll(NEW_SHOTS);
            NEW_SHOTS.clear();
        }
        if (!SHOTS.isEmpty()) {
            // Shots from other levels stay in the list and are stepped when their own level ticks;
            // a throwing shot is logged and dropped.
            SHOTS.removeIf(s -> {
                if (s.level != level) {
                    return false;
                }
                try {
                    return step(s);
                } catch (RuntimeException ex) {
                    MysticalTerrain.LOGGER.error("Archon gear shot failed", ex);
                    return true;
                }
            });
        }
        // Player state ticks last. A failure drops that player's Archon state instead of repeating
        // every tick.
        for (ServerPlayer p : level.players()) {
            try {
                tickPlayer(level, p, now);
            } catch (RuntimeException ex) {
                MysticalTerrain.LOGGER.error("Archon gear state failed", ex);
                RUNIC.remove(p.getUUID());
            }
        }
    }

    private static void tickPlayer(ServerLevel level, ServerPlayer p, long now) {
        // The held-item preview is drawn every other tick, even for players who have no Archon
        // state.
        if (now % 2 == 0) {
            holdVisuals(level, p);
        }
        Runic r = RUNIC.get(p.getUUID());
        if (r == null) {
            return;
        }
        // A level change wipes stones, since their positions belong to the old level.
        if (r.level != level) {
            r.stones.clear();
            r.level = level;
        }
        // A dead player loses stones and blades but keeps counters and timestamps until the idle
        // check removes the entry.
        if (!p.isAlive()) {
            r.stones.clear();
            r.blades = 0;
        } else {
            tickStones(level, r, now);
            // The blade orbit is hidden while the runeblade is being held in use, so it does not
            // overlap the halo preview.
            tickBlades(level, p, r, now, p.isUsingItem() && isGear(p.getUseItem(), "runeblade"));
            // Staggered by entity id so players don't all scan on the same tick.
            if (!r.stones.isEmpty() && (now + (p.getId() & 7)) % 10 == 0) {
                leyLines(level, p, r);
            }
        }
        // Drop idle state after twenty seconds.
        if (r.stones.isEmpty() && r.blades == 0
                && now - Math.max(r.touched, Math.max(r.lastCombat, r.lastHurt)) > 400) {
            RUNIC.remove(p.getUUID());
        }
    }

    private static Runic runic(Player p, ServerLevel level) {
        // touched records the creation tick, so a new entry does not count as idle straight away.
        Runic r = RUNIC.computeIfAbsent(p.getUUID(), id -> new Runic(level, level.getGameTime()));
        if (r.level != level) {
            r.stones.clear();
            r.level = level;
        }
        return r;
    }

    private static boolean gone(Player p, ServerLevel level) {
        // Tasks and shots end through this check, which catches a dead or removed player or one on
        // another level.
        return !p.isAlive() || p.isRemoved() || p.level() != level;
    }

    // ======================================================================
    // Combat helpers
    // ======================================================================

    private static void hit(ServerLevel level, Player p, LivingEntity e, float dmg, boolean melee) {
        if (!e.isAlive() || dmg <= 0) {
            return;
        }
        // Clearing the invulnerability timer first lets several ability hits land on the same
        // tick.
        e.setInvulnerableTime(0);
        if (melee) {
            GearKit.strike(level, p, e, dmg);
        } else {
            GearKit.magic(level, p, e, dmg);
        }
    }

    /** Magic damage that restores the foe's invulnerability timer afterwards. */
    private static void pulseHit(ServerLevel level, Player p, LivingEntity e, float dmg) {
        if (!e.isAlive() || dmg <= 0) {
            return;
        }
        // The old timer is put back afterwards, so repeated beam and line ticks neither open nor
        // consume the foe's invulnerability window.
        int iv = e.getInvulnerableTime();
        e.setInvulnerableTime(0);
        e.hurtServer(level, level.damageSources().source(DamageTypes.MAGIC, p), dmg);
        e.setInvulnerableTime(iv);
    }

    private static void shove(LivingEntity e, Vec3 from, double strength, double lift) {
        // Bosses are never knocked back.
        if (e.isAlive() && !isBoss(e)) {
            GearKit.knockAway(e, from, strength, lift);
        }
    }

    private static boolean isBoss(LivingEntity e) {
        // Mod bosses report their own boss status. The Ender Dragon, Wither, Warden and Elder
        // Guardian always count as bosses.
        return e instanceof MysticalBoss b ? b.isBoss()
                : e instanceof EnderDragon || e instanceof WitherBoss || e instanceof Warden
                || e instanceof ElderGuardian;
    }

    private static boolean isGear(ItemStack stack, String id) {
        return stack.getItem() instanceof MysticWeapon w && id.equals(w.gearId());
    }

    private static boolean holdsFocus(Player p) {
        return isGear(p.getMainHandItem(), "archon_focus") || isGear(p.getOffhandItem(), "archon_focus");
    }

    /** Foes whose bounding box lies within {@code r} of {@code at}. */
    private static List<LivingEntity> foes(ServerLevel level, Player p, Vec3 at, double r) {
        // The enemy query is widened by 5, then narrowed by exact distance from the point to each
        // bounding box.
        return GearKit.enemies(level, p, at, r + 5).stream().filter(e -> boxDist(e.getBoundingBox(), at) <= r)
                .toList();
    }

    /** Foes overlapping a vertical cylinder of radius {@code r} spanning {@code lo..hi} above {@code at}. */
    private static List<LivingEntity> disc(ServerLevel level, Player p, Vec3 at, double r, double lo, double hi) {
        // The query sphere must hold the whole cylinder plus margin: for r = 4, lo = -1, hi = 4,
        // half = 7.5 and q = max(10, √105.25 ≈ 10.26) = 10.26.
        double half = (hi - lo) / 2 + 5;
        double q = Math.max(half / 0.75, Math.sqrt((r + 3) * (r + 3) + half * half));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : GearKit.enemies(level, p, at.add(0, (lo + hi) / 2, 0), q)) {
            AABB b = e.getBoundingBox();
            // Boxes are kept if they overlap the vertical band at all. The horizontal test then
            // uses the nearest point of the box in XZ, so wide mobs count from their edge.
            if (b.maxY < at.y + lo || b.minY > at.y + hi) {
                continue;
            }
            double dx = Math.max(Math.max(b.minX - at.x, 0), at.x - b.maxX);
            double dz = Math.max(Math.max(b.minZ - at.z, 0), at.z - b.maxZ);
            if (dx * dx + dz * dz <= r * r) {
                out.add(e);
            }
        }
        return out;
    }

    /** Foes within {@code width} (plus half their own width) of the segment a-b. */
    private static List<LivingEntity> onSegment(ServerLevel level, Player p, Vec3 a, Vec3 b, double width) {
        Vec3 mid = a.add(b).scale(0.5);
        double half = a.distanceTo(b) / 2;
        List<LivingEntity> out = new ArrayList<>();
        // The query radius covers the half segment, the width and a 4-block margin, divided by
        // 0.75 for extra room.
        for (LivingEntity e : GearKit.enemies(level, p, mid, (half + width + 4) / 0.75)) {
            if (entDist(e, a, b) <= width + e.getBbWidth() / 2) {
                out.add(e);
            }
        }
        return out;
    }

    /** Foes within {@code reach} in front of the player, inside {@code halfAngle} degrees of the look. */
    private static List<LivingEntity> sweep(ServerLevel level, Player p, double reach, double halfAngle) {
        Vec3 f = GearKit.flatLook(p);
        double cos = Math.cos(Math.toRadians(halfAngle));
        // The vertical band is 2.5 blocks either side of a point 1.25 above the feet. Reach is
        // measured to the foe's edge by subtracting half its width.
        double y = p.getY() + 1.25;
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : GearKit.enemies(level, p, p.position(), reach + 4)) {
            AABB b = e.getBoundingBox();
            if (b.minY > y + 2.5 || b.maxY < y - 2.5) {
                continue;
            }
            Vec3 to = new Vec3(e.getX() - p.getX(), 0, e.getZ() - p.getZ());
            double d = to.length();
            if (d - e.getBbWidth() / 2 > reach) {
                continue;
            }
            // Foes within a block are caught whatever the angle.
            if (d > 1.0 && to.scale(1 / d).dot(f) < cos) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    private static @Nullable LivingEntity nearestFoe(ServerLevel level, Player p, Vec3 at, double r) {
        LivingEntity best = null;
        // The radius is inclusive and compared squared, and only foes whose centre is visible from
        // the point are kept.
        double bestD = r * r;
        for (LivingEntity e : GearKit.enemies(level, p, at, r)) {
            Vec3 c = center(e);
            double d = c.distanceToSqr(at);
            if (d <= bestD && los(level, p, at, c)) {
                best = e;
                bestD = d;
            }
        }
        return best;
    }

    // ======================================================================
    // Geometry
    // ======================================================================

    private static double boxDist(AABB b, Vec3 at) {
        // Zero when the point is inside the box; otherwise the straight-line gap to the nearest
        // face, edge or corner.
        double dx = Math.max(Math.max(b.minX - at.x, 0), at.x - b.maxX);
        double dy = Math.max(Math.max(b.minY - at.y, 0), at.y - b.maxY);
        double dz = Math.max(Math.max(b.minZ - at.z, 0), at.z - b.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double flatDist(LivingEntity e, Vec3 at) {
        double dx = e.getX() - at.x;
        double dz = e.getZ() - at.z;
        // Measures from the box edge, approximated by half the width, and never goes below zero.
        return Math.max(0, Math.sqrt(dx * dx + dz * dz) - e.getBbWidth() / 2);
    }

    private static double segDist(Vec3 q, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // The projection is clamped to the segment, so points beyond an end measure to that end. A
        // zero-length segment measures to a.
        double t = len2 < 1e-8 ? 0 : Mth.clamp(q.subtract(a).dot(ab) / len2, 0.0, 1.0);
        return q.distanceTo(a.add(ab.scale(t)));
    }

    /** Distance from the segment to the nearest of the entity's feet, centre or head. */
    private static double entDist(LivingEntity e, Vec3 a, Vec3 b) {
        double h = e.getBbHeight();
        Vec3 f = e.position();
        // There are three sample heights. For a 1.8-tall mob they are 0.3, 0.9 and 1.5, so a line
        // at foot or head height still catches it.
        double d = Math.min(segDist(f.add(0, Math.min(0.3, h / 2), 0), a, b), segDist(center(e), a, b));
        return Math.min(d, segDist(f.add(0, Math.max(h - 0.3, h / 2), 0), a, b));
    }

    /** Even-odd point-in-polygon test on the XZ plane. */
    private static boolean inPolygonXZ(Vec3 q, Vec3[] poly) {
        // A ray is cast toward +x and edge crossings are counted. The z-side check runs first,
        // which rules out division by zero for flat edges.
        boolean in = false;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            Vec3 a = poly[i];
            Vec3 b = poly[j];
            if ((a.z > q.z) != (b.z > q.z) && q.x < (b.x - a.x) * (q.z - a.z) / (b.z - a.z) + a.x) {
                in = !in;
            }
        }
        return in;
    }

    private static boolean los(ServerLevel level, Player p, Vec3 from, Vec3 to) {
        // Fluids never block sight, only block colliders do.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getType()
                == HitResult.Type.MISS;
    }

    private static Vec3 clip(ServerLevel level, Player p, Vec3 from, Vec3 dir, double range) {
        // Returns the first block hit within range, or the full-range endpoint when nothing is
        // hit.
        return level.clip(new ClipContext(from, from.add(dir.scale(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).getLocation();
    }

    /** Whether the player's box would fit with its feet at {@code at}. */
    private static boolean free(ServerLevel level, Player p, Vec3 at) {
        // The player's current box is shifted to the candidate feet position and tested for block
        // and entity collision.
        return level.noCollision(p, p.getBoundingBox().move(at.subtract(p.position())));
    }

    private static Vec3 center(LivingEntity e) {
        return e.getBoundingBox().getCenter();
    }

    private static Vec3 top(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() + 0.3, 0);
    }

    private static Vec3 chest(Player p) {
        return p.position().add(0, 1.1, 0);
    }

    private static Vec3 raisedTip(Player p) {
        // 0.9 above the eye and 0.2 back, where a weapon raised overhead would be.
        return GearKit.eye(p).add(0, 0.9, 0).add(GearKit.flatLook(p).scale(-0.2));
    }

    private static Vec3 right(Player p) {
        return GearKit.flatLook(p).yRot(-Mth.HALF_PI);
    }

    private static Vec3 yawDir(float yaw) {
        // Yaw 0 faces +z and positive yaw turns toward -x, the same mapping Minecraft uses for
        // entity rotation.
        return new Vec3(-Mth.sin(yaw * Mth.DEG_TO_RAD), 0, Mth.cos(yaw * Mth.DEG_TO_RAD));
    }

    private static Vec3 ground(ServerLevel level, Vec3 at) {
        // The search runs from 1.5 above down 10 blocks. With no surface found, the point is kept
        // as given.
        Vec3 g = floor(level, at, 1.5, 10);
        return g != null ? g : at;
    }

    /**
     * The top of the first solid or fluid surface at or below {@code up} blocks above
     * {@code at}, searching {@code depth} blocks down; null if none is found.
     */
    private static @Nullable Vec3 floor(ServerLevel level, Vec3 at, double up, int depth) {
        BlockPos.MutableBlockPos q = BlockPos.containing(at.x, at.y + up, at.z).mutable();
        // Up 1.5 and depth 10 scan 10 + 2 + 1 = 13 blocks, the first of which is the block
        // containing the top of the search.
        int steps = depth + (int) Math.ceil(up) + 1;
        for (int i = 0; i < steps; i++) {
            BlockState s = level.getBlockState(q);
            VoxelShape shape = s.getCollisionShape(level, q);
            if (!shape.isEmpty()) {
                // The surface is the top of the collision shape, so slabs and stairs give
                // fractional heights, with x and z unchanged.
                return new Vec3(at.x, q.getY() + shape.max(Direction.Axis.Y), at.z);
            }
            FluidState f = s.getFluidState();
            if (!f.isEmpty()) {
                return new Vec3(at.x, q.getY() + f.getHeight(level, q), at.z);
            }
            q.move(0, -1, 0);
        }
        return null;
    }

    /** Play the first of {@code keys} that has a registered sound, with a little pitch jitter. */
    private static void sfx(ServerLevel level, Vec3 at, float volume, float pitch, String... keys) {
        for (String key : keys) {
            SoundEvent e = BossSounds.event(key);
            if (e != null) {
                level.playSound(null, at.x, at.y, at.z, e, SoundSource.PLAYERS, volume,
                        pitch * (0.95f + level.getRandom().nextFloat() * 0.1f));
                return;
            }
        }
    }

    // ======================================================================
    // State
    // ======================================================================

    private static final class Runic {
        /**
         * Level is the one the stones belong to. Stones are kept oldest first, and blades counts
         * orbiting blades up to MAX_BLADES.
         */
        ServerLevel level;
        final List<Stone> stones = new ArrayList<>();

        int blades;
        /**
         * Game tick at which all blades expire.
         */
        long bladeUntil;
        int bladeTurn;
        int edgeHits;
        int sparkHits;

        /**
         * Starting far in the past keeps now - lastCombat huge but free of overflow, so a new
         * entry never counts as fighting.
         */
        long lastCombat = -(1L << 61);
        long lastHurt = -(1L << 61);
        /**
         * Creation tick, one of the timestamps the idle check waits on.
         */
        final long touched;

        Runic(ServerLevel level, long now) {
            this.level = level;
            this.touched = now;
        }
    }

    private static final class Stone {
        /**
         * ground is the surface point and pos the floating point 1.1 or 1.2 above it, used for
         * ranges, beams and line of sight.
         */
        final Vec3 ground;
        final Vec3 pos;
        final boolean planted;
        final long born;
        final int life;
        final int phase;
        /**
         * Starting far in the past makes a new stone ready to arc at once.
         */
        long lastArc = -(1L << 61);

        Stone(Vec3 ground, boolean planted, long born, int life, int phase) {
            this.ground = ground;
            this.pos = ground.add(0, planted ? 1.1 : 1.2, 0);
            this.planted = planted;
            this.born = born;
            this.life = life;
            this.phase = phase;
        }
    }

    /** A ley line between two points, with its length. */
    private record Seg(Vec3 a, Vec3 b, double len) {
    }

    /**
     * A piece of Archon work in motion, ticked by the world tick loop.
     */
    @FunctionalInterface
    private interface Task {
        /**
         * @return true once the effect is finished
         */
        boolean tick(ServerLevel level, int age);
    }

    /**
     * One registered task. start is the game time it was registered at, so the task's age is now -
     * start, and done marks it for pruning.
     */
    private static final class Job {
        final ServerLevel level;
        final UUID owner;
        final long start;
        final Task task;
        boolean done;

        Job(ServerLevel level, UUID owner, long start, Task task) {
            this.level = level;
            this.owner = owner;
            this.start = start;
            this.task = task;
        }
    }

    @FunctionalInterface
    private interface OnShot {
        /**
         * e is null when the shot hit a wall or expired, and at is then the wall point or last
         * position.
         */
        void at(Shot s, @Nullable LivingEntity e, Vec3 at);
    }

    private static final class Shot {
        final ServerLevel level;
        final Player owner;
        /**
         * kind only picks the trail effect: 1 draws a meteor trail and a blade beam, other values
         * a light trail with glints.
         */
        final int kind; // 0 bolt, 1 heavy sword
        final int life;
        Vec3 pos;
        Vec3 vel;
        double speed;
        double maxSpeed;
        double accel;
        double radius;
        double homing;
        int homingFrom;
        int age;
        @Nullable
        LivingEntity target;
        @Nullable Vec3 aimAt;
        @Nullable OnShot onHit;

        Shot(ServerLevel level, Player owner, Vec3 pos, Vec3 vel, int life, double radius, int kind) {
            this.level = level;
            this.owner = owner;
            this.pos = pos;
            this.vel = vel;
            this.life = life;
            this.radius = radius;
            this.kind = kind;
            // maxSpeed starts at the launch speed, so accel does nothing unless a caller raises
            // maxSpeed. Homing defaults to 0, which means no steering.
            this.speed = vel.length();
            this.maxSpeed = speed;
        }
    }

    /**
     * Verdict launches one sword every 3 ticks from the halo and waits for them to land. With the
     * finale flag it then draws a circle 4 ticks later and collapses 8 ticks after that.
     */
    private static final class Verdict implements Task {
        private final Player p;
        private final GearUse u;
        private final float pw;
        private final int n;
        private final boolean finale;
        private final @Nullable LivingEntity target;
        private final Vec3 aim;

        /**
         * stuck holds every landing point, which collapse joins with beams.
         */
        private final List<Vec3> stuck = new ArrayList<>();
        private int launched;
        private int landed;
        private int doneAt = -1;
        private @Nullable Vec3 centre;

        Verdict(Player p, GearUse u, float pw, int n, boolean finale, @Nullable LivingEntity target, Vec3 aim) {
            this.p = p;
            this.u = u;
            this.pw = pw;
            this.n = n;
            this.finale = finale;
            this.target = target;
            this.aim = aim;
        }

        @Override
        public boolean tick(ServerLevel level, int t) {
            if (gone(p, level)) {
                return true;
            }

            if (launched < n) {
                // Sword k launches at tick 3k, so eight swords leave over 21 ticks.
                if (t >= 3 * launched) {
                    launch(level, launched++);
                }
                // Show the ones still waiting, so the count you are reading is the count
                // you are about to spend.
                if (t % 2 == 0) {
                    for (int k = launched; k < n; k++) {
                        Vec3 s = haloSlot(p, n, k);
                        Vfx.beam(level, s.add(0, 0.5, 0), s.add(0, -0.6, 0), P, 0.16);
                    }
                }
            }

            // The volley is done when every sword has landed or the 3n + 45 tick timeout passes
            // (69 ticks for eight swords). Because doneAt is still negative, this happens only
            // once.
            if (launched >= n && doneAt < 0 && (landed >= n || t > 3 * n + 45)) {
                if (!finale) {
                    return true;
                }
                doneAt = t;
            }

            if (doneAt < 0) {
                return false;
            }

            if (centre == null && t >= doneAt + 4) {
                // The collapse centres on the target's feet if it still lives, otherwise on the
                // original aim, dropped to the ground.
                Vec3 at = target != null && target.isAlive() ? target.position() : aim;
                centre = ground(level, at);
                Vfx.telegraphCircle(level, centre, 4.0, 8, P);
                Vfx.runeCircle(level, centre, 4.0, P, 16, 0.14f, Vfx.Rune.ARCANE);
            } else if (centre != null && t >= doneAt + 12) {
                collapse(level, centre);
                return true;
            }
            return false;
        }

        private void launch(ServerLevel level, int k) {
            Vec3 from = haloSlot(p, n, k);
            // Aim is fixed at launch and homing is never set, so each sword flies straight at
            // where the target was.
            Vec3 to = target != null && target.isAlive() ? center(target) : aim;
            Vec3 d = to.subtract(from);
            Vec3 dir = d.lengthSqr() > 1e-4 ? d.normalize() : p.getLookAngle();

            Shot s = shot(level, p, from, dir.scale(1.6), 40, 0.6, 1);
            if (s == null) {
                // A sword refused by the shot cap counts as landed, so the volley can still
                // finish.
                landed++;
                return;
            }
            // Foe hits, wall hits and expiry all land the same way at the reported point.
            s.onHit = (sh, e, x) -> land(level, x);
            Vfx.flare(level, from, GLOW, 0.9, 4);
            sfx(level, from, 0.7f, 1.05f + 0.05f * k, LAUNCH);
        }

        private void land(ServerLevel level, Vec3 x) {
            // Each landing deals 7 × power to foes whose boxes are within 1.8 blocks.
            for (LivingEntity e : foes(level, p, x, 1.8)) {
                hit(level, p, e, 7 * pw, false);
                u.resonate(1.0f);
            }
            Vfx.impact(level, x, P, 0.7);
            Vfx.shards(level, x, CORE, 6, 0.4);
            Vfx.beam(level, x.add(0, 1, 0), x.add(0, -0.1, 0), P, 0.14, 20);
            sfx(level, x, 0.8f, 1.0f, IMPACT);
            stuck.add(x);
            landed++;
        }

        private void collapse(ServerLevel level, Vec3 c) {
            Vec3 focus = c.add(0, 1.5, 0);
            for (Vec3 x : stuck) {
                Vfx.beam(level, x, focus, P, 0.3, 6);
            }
            Vfx.heavyImpact(level, c, P, 1.6);
            Vfx.pillar(level, c, P, 6, 1.4);
            // The collapse hits foes within 4 blocks across a band from 1 below to 4 above. It
            // then plants a stone with the planted look, the only source of planted stones.
            for (LivingEntity e : disc(level, p, c, 4.0, -1, 4)) {
                hit(level, p, e, 14 * pw, false);
                shove(e, c, 0.8, 0.4);
            }
            sfx(level, c, 1.6f, 1.0f, VERDICT);
            stone(level, p, c, true);
        }
    }
}
