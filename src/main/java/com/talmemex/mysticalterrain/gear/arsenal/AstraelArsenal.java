/*
 * Runs three weapons and a four-piece armor set whose abilities either act at once or queue a
 * staged Task. run wraps each Task in a Job in the static TASKS list, and worldTick, registered
 * for the end of every level tick, advances each Job by one age step until its Task returns true.
 * Static maps keyed by entity or player UUID hold brand stacks, passive hit counters, fall-damage
 * windows, the live Orrery per player and glide and ward membership, and reset clears them all
 * when the server stops. Brands tie the kit together: many hits add stacks through brand, a third
 * stack bursts, and starfireCore and ignite cash stacks in for bonus damage.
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
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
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
 * The Astrael arsenal: starspear, halo chakram, nova greatsword and the celestial aegis armor.
 */
public final class AstraelArsenal extends Arsenal {
    private static final Vfx.Palette STAR = Vfx.Palette.STAR;
    private static final Vfx.Palette HOLY = Vfx.Palette.HOLY;
    private static final Vfx.Palette VOID = Vfx.Palette.VOID;
    /**
     * Colour ints handed to glint, debris and flash calls alongside the palette colours.
     */
    private static final int PALE = 0xFFF6D6;
    private static final int WHITE = 0xFFFFFF;

    private static final String SPEAR = "starspear";
    private static final String CHAKRAM = "halo_chakram";
    private static final String SWORD = "nova_greatsword";
    /**
     * heldWeapon uses this set to recognise a main-hand MysticWeapon as one of these three gear
     * ids.
     */
    private static final Set<String> WEAPONS = Set.of(SPEAR, CHAKRAM, SWORD);

    /**
     * A GearState cooldown key used as a timer rather than a lockout: starstep sets it to 60,
     * orbitCut reads a remaining count above 1 as an open window and closes it by setting 1.
     */
    private static final String ZENITH = CHAKRAM + ".zenith";
    /**
     * Cooldown key for the armor ward; every path that loses the ward sets it to 400 ticks, and
     * aegisTick grants a new ward only once GearState reports it ready.
     */
    private static final String WARD = "set.astrael.ward";

    /** How long a starbrand survives without being struck again. */
    private static final int BRAND_TICKS = 160;
    /** Hard ceiling on live staged effects, so nothing can flood the scheduler. */
    private static final int TASK_CAP = 24;

    /**
     * Every live Job for every player and level; worldTick skips jobs of other levels, and run
     * caps how many unfinished jobs one owner may hold.
     */
    private static final List<Job> TASKS = new ArrayList<>();
    /**
     * Value is {stack count, game time the brand expires}. Weak keys let an entity that nothing
     * else references drop out, and brandMarks also prunes dead, removed or expired entries.
     */
    private static final Map<LivingEntity, long[]> BRANDS = new WeakHashMap<>();
    /**
     * Game time up to which the ALLOW_DAMAGE hook cancels the player's fall damage; an old entry
     * has no effect once the clock passes it.
     */
    private static final Map<UUID, Long> NO_FALL = new HashMap<>();
    /**
     * Chakram passive hit counter per player; the third hit resets it to 0 and throws a shard.
     */
    private static final Map<UUID, Integer> ORBIT = new HashMap<>();
    /**
     * Greatsword passive hit counter per player; the fourth hit resets it to 0 and bursts.
     */
    private static final Map<UUID, Integer> CORE = new HashMap<>();
    /**
     * The Orrery currently owned by each player, so a new cast can cancel the previous one.
     */
    private static final Map<UUID, Orrery> ORRERY = new HashMap<>();
    /**
     * Players gliding as of their last starlitGrace tick; gives the glide test its hysteresis and
     * tells tidy whose Slow Falling to drop.
     */
    private static final Set<UUID> GLIDERS = new HashSet<>();
    /**
     * Players currently holding the Absorption ward granted by aegisTick.
     */
    private static final Set<UUID> WARDED = new HashSet<>();
    /**
     * Guards hook so the event listeners are registered at most once.
     */
    private static boolean hooked;

    static {
        // Registers the tick, stop and damage listeners when the class loads, before any instance
        // exists.
        hook();
    }

    public AstraelArsenal() {
        // The first argument is the same set name tidy passes to MysticArmor.pieces when counting
        // worn pieces.
        super("astrael", "celestial_aegis", STAR);
    }

    @Override
    protected void weapons() {
        // Each builder chain binds a primary, an alternate, a charged cast and an on-hit passive
        // to the static methods below. The onLevel previews receive the current charge level as c
        // plus a max flag, and each cast clamps u.charge() back into 1..3 itself.
        weapon(SPEAR, 10.0F, -2.7F)
            .primary(Active.of(100, AstraelArsenal::dawnLance).empowered(40, 1.25F))
            .alternate(240, AstraelArsenal::cometDive)
            .charge(Charge.of(3, 10).pose(ItemUseAnimation.TRIDENT).onLevel(AstraelArsenal::lanceLevel)
                .cast(Active.of(360, AstraelArsenal::meteorLance).empowered(60, 1.25F)))
            .passive(AstraelArsenal::starbrand)
            .resonancePerHit(10);

        weapon(CHAKRAM, 6.0F, -1.8F)
            .primary(Active.of(80, AstraelArsenal::haloRicochet).empowered(45, 1.0F))
            .alternate(180, AstraelArsenal::starstep)
            .charge(Charge.of(3, 8).pose(ItemUseAnimation.BOW).onLevel(AstraelArsenal::orreryLevel)
                .cast(320, AstraelArsenal::orreryOfBlades))
            .passive(AstraelArsenal::orbitCut)
            .resonancePerHit(6);

        weapon(SWORD, 13.0F, -3.1F)
            .primary(Active.of(160, AstraelArsenal::zenithCleave).empowered(50))
            .alternate(280, AstraelArsenal::gravityWell)
            .charge(Charge.of(3, 14).pose(ItemUseAnimation.BLOCK).onLevel(AstraelArsenal::novaLevel)
                .cast(Active.of(440, AstraelArsenal::supernova).empowered(70)))
            .passive(AstraelArsenal::starfireCore)
            .resonancePerHit(15);
    }

    @Override
    protected void armor(ArmorKit set) {
        // aegisHurt re-checks the piece count on its own, since the hurt hook reports the count
        // rather than requiring four.
        set.twoPiece(AstraelArsenal::starlitGrace);
        set.fourPiece(AstraelArsenal::aegisTick);
        set.onHurt(AstraelArsenal::aegisHurt);
        set.active(600, AstraelArsenal::constellation);
    }

    // --- starspear ---------------------------------------------------------------

    /**
     * Dawn Lance. A short dash with a lance line of up to 14 blocks that pierces and brands
     * everything along it. Empowered also calls a falling star down on each enemy it passes.
     */
    static boolean dawnLance(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float power = u.power();
        boolean emp = u.empowered();

        Vec3 start = p.position();
        Vec3 eye = GearKit.eye(p);
        Vec3 look = p.getLookAngle();
        Vec3 tip = GearKit.tip(p);

        if (emp) {
            Vfx.runeCircle(level, feet(level, start), 1.6, STAR, 16, 0.08F, Vfx.Rune.ASTRAL);
        }

        // eye and look were captured before this dash, so the lance line below starts from where
        // the player stood, not where the dash leaves them.
        GearKit.dash(p, 1.1, 0.1);

        // The block trace stops the lance at the first collidable block, up to 14 blocks empowered
        // or 9 otherwise; a wall right in front still leaves a 0.5-block line.
        double reach = reach(level, p, eye, look, emp ? 14 : 9);
        Vec3 end = eye.add(look.scale(reach));

        // Every living enemy on the line is hit once: damage, a push along the look, one brand
        // stack and 4 resonance. When empowered, each also gets a falling star at its feet after
        // 12 ticks, radius 2, for 8 × power.
        for (LivingEntity e : GearKit.alongLine(level, p, eye, look, reach, 1.0)) {
            Vec3 c = centre(e);
            // Scaled by the use's power; at power 1.25 this is 16.25 damage. smite clears the
            // target's i-frames first, so an enemy hit moments ago still takes the lance.
            smite(level, p, e, 13 * power);
            e.push(look.x * 0.4, 0.1, look.z * 0.4);
            e.syncVelocity = true;
            brand(level, p, e, 1, SPEAR);
            u.resonate(4);
            Vfx.impact(level, c, STAR, 0.5);
            Vfx.glint(level, c, WHITE, 0.9);
            if (emp) fallingStar(level, p, ground(level, e.position()), 12, 2, 8 * power);
        }

        // The dash trail is drawn a fixed 4 blocks along the flat look, whatever distance the dash
        // actually covered.
        Vfx.dashTrail(level, start.add(0, 1, 0), start.add(GearKit.flatLook(p).scale(4)).add(0, 1, 0), STAR);
        Vfx.beam(level, tip, end, STAR, 0.5, 6);
        Vfx.beam(level, tip, end, HOLY, 0.18, 4);
        Vfx.streaks(level, tip, look, STAR, 12);
        Vfx.glint(level, end, PALE, 1.6);
        Vfx.flare(level, end, STAR.glow(), 1.8, 6);

        GearKit.muzzle(level, p, STAR, 1.2);
        GearKit.kick(level, p, 0.2);
        return true;
    }

    /**
     * Comet Dive. Leaps up, then dives onto the ground under the crosshair and slams down
     * around the landing spot.
     */
    static boolean cometDive(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        // Returns false without any movement or effects while elytra flying, swimming or riding.
        if (p.isFallFlying() || p.isInWater() || p.isPassenger()) return false;

        Vec3 from = p.position();
        Vec3 below = groundOrNull(level, from);
        // below is the ground under the player; aim is the ground under the crosshair point up to
        // 16 blocks out. Falling back to below lets a look into open sky still dive straight down,
        // and no ground within the search fails the ability.
        Vec3 aim = groundOrNull(level, GearKit.lookPoint(level, p, 16));
        if (aim == null) aim = below;
        if (aim == null) return false;

        // Aiming close lands straight down; looking at a farther spot carries you toward it.
        Vec3 toward = new Vec3(aim.x - from.x, 0, aim.z - from.z);
        double h = toward.length();
        // Example: aim 2 blocks away horizontally lands on below with no sideways speed; aim 10
        // away gives hs = 0.6 blocks a tick toward it; from 15 blocks out hs caps at 0.9. If below
        // is null and h < 3, the target is aim but the leap stays vertical.
        Vec3 target = h < 3 && below != null ? below : aim;
        Vec3 dir = h < 3 ? Vec3.ZERO : toward.scale(1 / h);
        double hs = Math.min(0.9, h * 0.06);
        p.setDeltaMovement(dir.x * hs, 1.15, dir.z * hs);
        p.syncVelocity = true;
        p.resetFallDistance();
        // Opens a 60-tick no-fall window that the ALLOW_DAMAGE hook in hook reads; Dive forces its
        // landing at 50 ticks, inside it.
        NO_FALL.put(p.getUUID(), level.getGameTime() + 60);

        Vfx.pillar(level, from, STAR, 4.0, 0.8);
        Vfx.streaks(level, from, new Vec3(0, 1, 0), STAR, 10);
        Vfx.ring(level, from, STAR.glow(), 2.2, 10);
        Vfx.debris(level, from, Vfx.Debris.FEATHER, PALE, 10, 0.3);
        Vfx.telegraphCircle(level, target, 4.5, 22, STAR);
        // From here the Dive task takes over the fall and the landing slam; this method only
        // launches.
        run(level, p, new Dive(p, target, u.power()));
        return true;
    }

    static void lanceLevel(ServerLevel level, Player p, WeaponKit kit, int c, boolean max) {
        Vec3 tip = GearKit.tip(p);
        // Light gathers at the tip and brightens with each level, so the charge level is visible.
        Vfx.gather(level, tip, STAR, 1.2, 6 + 2 * c);
        Vfx.glint(level, tip, PALE, 0.6 + 0.3 * c);
        Vfx.ring(level, p.position(), STAR.glow(), 0.8 + 0.5 * c, 8);
        if (max) {
            Vfx.chargeUp(level, tip, STAR, 10);
            Vfx.runeCircle(level, feet(level, p.position()), 1.4, STAR, 20, 0.08F, Vfx.Rune.ASTRAL);
        }
    }

    /**
     * Meteor Lance. Hurls a javelin in a straight line to the point under the crosshair,
     * branding every mob it passes through, then detonates there.
     */
    static boolean meteorLance(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        // Charge levels outside 1..3 are clamped, so damage and blast radius in Javelin stay
        // within the level-3 values.
        int c = Mth.clamp(u.charge(), 1, 3);

        Vec3 start = GearKit.tip(p);
        Vec3 end = GearKit.lookPoint(level, p, 40);
        Vec3 dir = end.subtract(start);
        double length = dir.length();
        // When the crosshair point sits on the tip itself, length is near 0 and the look vector is
        // used instead; the Javelin then reaches its end on its first tick and detonates at once.
        dir = length < 0.001 ? p.getLookAngle() : dir.scale(1 / length);

        GearKit.muzzle(level, p, STAR, 1.6);
        Vfx.streaks(level, start, dir, STAR, 14);
        GearKit.kick(level, p, 0.25);
        // The eye is passed so the first tick's hit segment runs from eye to head, catching
        // enemies between the player's face and the blade tip.
        run(level, p, new Javelin(p, GearKit.eye(p), start, end, dir, length, c, u.power(), u.empowered()));
        return true;
    }

    /** Plain Starspear hits brand their target. The third stack cashes in a burst. */
    static void starbrand(ServerLevel level, LivingEntity attacker, LivingEntity t, ItemStack stack) {
        // The spark shows for any attacker; only a player attacker brands, since brand needs a
        // Player to own the burst's damage.
        GearKit.hitSpark(level, t, STAR);
        if (attacker instanceof Player p) {
            brand(level, p, t, 1, SPEAR);
        }
    }

    // --- halo chakram ------------------------------------------------------------

    /**
     * Radiant Halo. A thrown disc that ricochets between enemies and then returns to the
     * hand. Empowered throws two extra splayed discs that seek their own targets.
     */
    static boolean haloRicochet(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 look = p.getLookAngle();
        Refund refund = new Refund();
        float power = u.power();

        // The discs share one refund, so the cooldown refund is capped for the whole throw.
        LivingEntity target = GearKit.lookTarget(level, p, 24);
        // With a target in view the disc homes on it from the first tick (straight 0); without one
        // it flies straight for 12 ticks, about 18 blocks at 1.5 a tick, and then returns because
        // it does not seek.
        run(level, p, new Halo(p, power, look, target, target != null ? 0 : 12, false, refund));

        if (u.empowered()) {
            // s takes only -1 and 1, giving two seeking discs splayed 25 degrees left and right
            // that fly straight for 8 ticks before looking for targets within 10 blocks.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 splay = look.yRot(s * 25 * Mth.DEG_TO_RAD);
                run(level, p, new Halo(p, power, splay, null, 8, true, refund));
            }
            Vfx.runeCircle(level, feet(level, p.position()), 1.4, STAR, 12, 0.1F, Vfx.Rune.ASTRAL);
        }

        GearKit.muzzle(level, p, STAR, 0.9);
        return true;
    }

    /**
     * Starstep. Blinks behind a targeted enemy, or toward the point under the crosshair,
     * then bursts at the spot left behind. It also opens the Zenith window that the
     * chakram's passive spends on its next hit.
     */
    static boolean starstep(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        if (p.isPassenger()) return false;

        Vec3 from = p.position();
        LivingEntity t = GearKit.lookTarget(level, p, 16);
        Vec3 want;
        if (t != null) {
            // Land a stride behind the target.
            Vec3 side = Vec3.directionFromRotation(0, t.getYRot()).scale(-(1.8 + t.getBbWidth() / 2));
            want = t.position().add(side);
        } else {
            // Without a target, the spot is the crosshair point up to 12 blocks out, pulled 0.8
            // back toward the player; it snaps to ground within 2.2 blocks below, otherwise drops
            // 1 block from the point.
            Vec3 at = GearKit.lookPoint(level, p, 12).subtract(p.getLookAngle().scale(0.8));
            Vec3 g = groundOrNull(level, at);
            want = g != null && at.y - g.y <= 2.2 ? g : at.subtract(0, 1, 0);
        }

        // fit tries the spot, one block above it, then points stepping back toward the start; when
        // none is free the ability fails before any teleport or cooldown window.
        Vec3 dest = fit(level, p, from, want);
        if (dest == null) return false;
        float power = u.power();
        p.teleportTo(dest.x, dest.y, dest.z);
        p.resetFallDistance();
        if (t != null) {
            // atan2 gives the heading in the x-z plane measured from +X; subtracting 90 converts
            // it to yaw where 0 faces +Z. A target straight along +Z gives atan2 = 90 degrees, so
            // yaw 0.
            float yaw = (float) (Mth.atan2(t.getZ() - dest.z, t.getX() - dest.x) * 180 / Mth.PI) - 90;
            p.forceSetRotation(yaw, false, 0, true);
        }

        Vec3 a = from.add(0, 1, 0);
        Vec3 b = dest.add(0, 1, 0);
        Vfx.dashTrail(level, a, b, STAR);
        Vfx.debris(level, a, Vfx.Debris.FEATHER, PALE, 8, 0.25);
        Vfx.wisps(level, a, STAR, 3, 0.8, 12);
        Vfx.flare(level, b, STAR.glow(), 2, 6);
        Vfx.glint(level, dest.add(0, 1.6, 0), WHITE, 1.4);

        Vec3 g = feet(level, from);
        Vfx.telegraphCircle(level, g, 2.5, 10, STAR);
        // The burst lands on the spot left behind, 10 ticks later, using the power captured at
        // cast: 12 × power magic damage and one brand to each enemy within 2.5 blocks.
        later(level, p, 10, () -> {
            for (LivingEntity e : around(level, p, from, 2.5, 2.5, 2.5)) {
                zap(level, p, e, 12 * power);
                brand(level, p, e, 1, CHAKRAM);
            }
            Vfx.nova(level, from.add(0, 0.8, 0), STAR, 2.5);
            Vfx.heavyImpact(level, g, STAR, 0.5);
            play(level, from, "weapon.halo_chakram.burst", 1.4F, 1.1F);
        });

        // The Zenith window: open for three seconds or until a hit spends it.
        u.state().cooldown(ZENITH, 60);
        // This watcher only draws the tip glint; it ends on player death or departure, at 60
        // ticks, or as soon as orbitCut has closed the window by setting the key to 1.
        run(level, p, (l, age) -> {
            if (lost(p, l) || age >= 60 || GearState.of(p).remaining(ZENITH) <= 1) return true;
            if (age % 5 == 0) Vfx.glint(l, GearKit.tip(p), PALE, 0.6);
            return false;
        });
        return true;
    }

    static void orreryLevel(ServerLevel level, Player p, WeaponKit kit, int c, boolean max) {
        Vec3 base = p.position();
        Vfx.ring(level, base.add(0, 1.1, 0), STAR.glow(), 0.8 + 0.45 * c, 8);
        // Starts at the same angle Orrery uses (yaw + 90 degrees), so the preview discs sit where
        // the real blades will begin.
        double a0 = Math.toRadians(p.getYRot() + 90);
        int n = 1 + c;
        // Each level adds a disc.
        for (int k = 0; k < n; k++) {
            // Example at level 2: n = 3 glints, 120 degrees apart on a 2.2-block circle.
            double a = a0 + Math.PI * 2 * k / n;
            Vfx.glint(level, base.add(Math.cos(a) * 2.2, 1.1, Math.sin(a) * 2.2), PALE, 0.5 + 0.1 * c);
        }
        if (max) {
            Vfx.wisps(level, base.add(0, 1.1, 0), STAR, 4, 2.4, 20);
            Vfx.runeCircle(level, feet(level, base), 2.4, STAR, 20, 0.1F, Vfx.Rune.ASTRAL);
        }
    }

    /**
     * Orrery of Blades. Chakrams orbit the player, cutting nearby enemies and destroying
     * incoming projectiles.
     */
    static boolean orreryOfBlades(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        Orrery o = new Orrery(p, Mth.clamp(u.charge(), 1, 3), Math.toRadians(p.getYRot() + 90));
        // run refuses once the player already has 24 live jobs; returning false then leaves the
        // existing Orrery running and unreplaced.
        if (!run(level, p, o)) return false;
        Orrery old = ORRERY.put(p.getUUID(), o);
        // The replaced Orrery sees cancelled on its next tick and ends without its finishing
        // burst; its ORRERY.remove(key, this) is never reached, so the new entry stays.
        if (old != null) old.cancelled = true; // one Orrery at a time
        Vfx.auraRing(level, p.position(), STAR, 1.4);
        return true;
    }

    /** Chakram hits spend an open Zenith window for a bonus cut; every third hit throws a shard. */
    static void orbitCut(ServerLevel level, LivingEntity attacker, LivingEntity t, ItemStack stack) {
        GearKit.hitSpark(level, t, STAR);
        if (!(attacker instanceof Player p)) return;

        GearState st = GearState.of(p);
        // A remaining count of 1 counts as closed, which is why closing the window sets the
        // cooldown to 1 rather than 0.
        if (st.remaining(ZENITH) > 1) {
            // A 1-tick cooldown closes the Zenith window.
            Vec3 c = centre(t);
            st.cooldown(ZENITH, 1);
            zap(level, p, t, 8.0F);
            // Two stacks at once: an enemy already carrying one brand reaches three and bursts on
            // this hit.
            brand(level, p, t, 2, CHAKRAM);
            Vfx.slashArc(level, p.position().add(0, 1.2, 0), p.getYRot(), p.getXRot(), -90, 2.6, STAR, 200);
            Vfx.glint(level, c, WHITE, 1.6);
            Vfx.flare(level, c, STAR.core(), 1.8, 6);
            GearKit.kick(level, p, 0.2);
            GearKit.procSound(level, t, CHAKRAM);
        }

        // Counts every chakram hit by this player, Zenith or not, whatever target it lands on; the
        // third resets the count and throws a shard.
        int n = ORBIT.merge(p.getUUID(), 1, Integer::sum);
        if (n >= 3) {
            ORBIT.put(p.getUUID(), 0);
            shard(level, p, t);
        }
    }

    /** A shard that chains to up to two visible enemies nearby, or cuts the target again if there are none. */
    private static void shard(ServerLevel level, Player p, LivingEntity t) {
        Vec3 from = centre(t);
        // Candidates are enemies within 6 blocks of the target's centre, excluding the target and
        // anything it cannot see, nearest to the target first.
        List<LivingEntity> near = new ArrayList<>(GearKit.enemies(level, p, from, 6));
        near.remove(t);
        near.removeIf(e -> !t.hasLineOfSight(e));
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(t)));

        if (near.isEmpty()) {
            zap(level, p, t, 4.0F);
            Vfx.slashArc(level, from, p.getYRot() + 180, 0, 1.0, STAR, 360);
            Vfx.glint(level, from, WHITE, 0.9);
        } else {
            Vec3 a = from;
            // Chains through at most the two nearest, drawing each leg from the previous link;
            // order comes from distance to the first target, not to the last link.
            for (int k = 0; k < Math.min(2, near.size()); k++) {
                LivingEntity e = near.get(k);
                Vec3 b = centre(e);
                zap(level, p, e, 5.0F);
                brand(level, p, e, 1, CHAKRAM);
                Vfx.dashTrail(level, a, b, STAR);
                Vfx.glint(level, b, WHITE, 0.9);
                Vfx.slashArc(level, b, yawOf(b.subtract(a)), 0, 1.0, STAR, 360);
                a = b;
            }
        }
        GearKit.procSound(level, t, CHAKRAM);
    }

    // --- nova greatsword ---------------------------------------------------------

    /**
     * Zenith Cleave. Cleaves a frontal arc (wider when empowered), then sends a ground
     * fissure out ahead of the player, three of them when empowered.
     */
    static boolean zenithCleave(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float power = u.power();
        boolean emp = u.empowered();

        Vec3 at = p.position();
        Vec3 flat = GearKit.flatLook(p);
        // Cosine of the half-angle: 45 degrees gives about 0.707, 70 degrees about 0.342, so the
        // arc is 90 or 140 degrees wide.
        double cos = Math.cos(Math.toRadians(emp ? 70 : 45));
        for (LivingEntity e : around(level, p, at, 5.5, 3.0, 3.0)) {
            Vec3 to = new Vec3(e.getX() - at.x, 0, e.getZ() - at.z);
            // Enemies within one block horizontally are hit regardless of angle, where the
            // direction to them is unreliable.
            if (to.length() > 1 && to.normalize().dot(flat) < cos) continue;
            smite(level, p, e, 16 * power);
            brand(level, p, e, 1, SWORD);
            e.push(flat.x * 0.6, 0.2, flat.z * 0.6);
            e.syncVelocity = true;
            u.resonate(3);
        }

        Vec3 pivot = at.add(0, 1.3, 0);
        // The pitch clamp shapes only the drawn arcs; hit selection above ignores pitch.
        float pitch = Mth.clamp(p.getXRot(), -10, 30);
        Vfx.slashArc(level, pivot, p.getYRot(), pitch, 90, 4.5, STAR, 200);
        if (emp) Vfx.slashArc(level, pivot, p.getYRot(), pitch, 60, 4.5, STAR, 240);

        Vec3 slam = ground(level, at.add(flat.scale(2.5)));
        Vfx.heavyImpact(level, slam, STAR, 1.0);
        Vfx.debris(level, slam, Vfx.Debris.FEATHER, PALE, 6, 0.3);
        GearKit.kick(level, p, 0.35);

        // The fissure runs out in front.
        Vec3 f0 = ground(level, at.add(flat.scale(1.2)));
        List<Vec3> dirs = emp
            ? List.of(flat.yRot(25 * Mth.DEG_TO_RAD), flat, flat.yRot(-25 * Mth.DEG_TO_RAD))
            : List.of(flat);
        for (Vec3 d : dirs) {
            Vfx.telegraphLine(level, f0, d, 9.0, 1.3, 8, STAR);
            Vfx.groundCrack(level, f0.add(d.scale(4.5)), 4.5, STAR);
        }
        later(level, p, 8, () -> {
            for (Vec3 dx : dirs) fissure(level, p, f0, dx, power);
            play(level, f0.add(flat.scale(4.5)), "weapon.nova_greatsword.fissure", 1.5F, 1.0F);
        });
        return true;
    }

    /** One fissure: a lane of light climbing out of the ground, and the damage along it. */
    private static void fissure(ServerLevel level, Player p, Vec3 f0, Vec3 dir, float power) {
        // Six pillars, at 1.5, 3, 4.5, 6, 7.5 and 9 blocks along the lane.
        for (double s = 1.5; s <= 9; s += 1.5) {
            Vfx.pillar(level, ground(level, f0.add(dir.scale(s))), STAR, 3.5, 0.7);
        }
        // Damage everything inside the lane.
        for (LivingEntity e : around(level, p, f0.add(dir.scale(4.5)), 5.8, 2.5, 2.5)) {
            double qx = e.getX() - f0.x;
            double qz = e.getZ() - f0.z;
            // Taking dir as a unit horizontal vector, along is the distance ahead of f0 and side
            // the perpendicular distance. Example: along 5, side 1.5 on a 0.6-wide enemy passes,
            // since 1.5 ≤ 1.3 + 0.3.
            double along = qx * dir.x + qz * dir.z;
            double side = Math.abs(qx * dir.z - qz * dir.x);
            if (along < -0.5 || along > 9.5 || side > 1.3 + e.getBbWidth() / 2) continue;
            zap(level, p, e, 10 * power);
            e.push(0, 0.6, 0);
            e.syncVelocity = true;
        }
    }

    /**
     * Gravity Well. Throws a singularity that pulls enemies in, then collapses on them.
     */
    static boolean gravityWell(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float power = u.power();

        // The well sits on the ground under the crosshair point up to 18 blocks away, or at the
        // point itself when no ground is found.
        Vec3 w = ground(level, GearKit.lookPoint(level, p, 18));
        Vec3 top = w.add(0, 1, 0);
        // Thrown from the blade tip, reaching the well in six ticks.
        Vec3 from = GearKit.tip(p);
        // v covers the distance to the well top in six steps; ages 0 to 5 draw the projectile at
        // from + v × (age + 1), reaching the top at age 5.
        Vec3 v = top.subtract(from).scale(1 / 6.0);
        GearKit.muzzle(level, p, VOID, 1.2);

        run(level, p, (l, age) -> {
            // Uses gone rather than lost, so the well keeps going while the player is dead but
            // still present in this level.
            if (gone(p, l)) return true;
            if (age < 6) {
                Vec3 at = from.add(v.scale(age + 1));
                Vfx.meteorTrail(l, at, v, VOID);
                Vfx.trail(l, at, VOID, 0.6);
                return false;
            }
            if (age == 6) {
                Vfx.vortex(l, w, 4.5, 3.5, VOID, 30);
                Vfx.runeCircle(l, w, 4.5, VOID, 30, -0.08F, Vfx.Rune.ASTRAL);
                Vfx.telegraphCircle(l, w, 4.5, 30, VOID);
                Vfx.flare(l, top, VOID.glow(), 2.4, 8);
            }
            // Ages 6 to 35 pull enemies within 7 blocks, bosses at a quarter of the strength; age
            // 36 falls through to the collapse.
            if (age <= 35) {
                pull(l, p, w, 7.0, 0.16, 0.04);
                if (age % 5 == 0) Vfx.gather(l, top, VOID, 3.0, 6);
                return false;
            }
            for (LivingEntity e : around(l, p, w, 4.5, 2.0, 4.5)) {
                zap(l, p, e, 18 * power);
                e.push(0, 0.8, 0);
                e.syncVelocity = true;
                brand(l, p, e, 1, SWORD);
                // Resonance is added straight to GearState because no GearUse is in reach inside
                // the task.
                GearState.of(p).addResonance(SWORD, 4);
            }
            Vfx.nova(l, w.add(0, 0.5, 0), STAR, 5.0);
            Vfx.explosion(l, top, VOID, 2.5);
            Vfx.heavyImpact(l, w, STAR, 1.0);
            Vfx.glint(l, w.add(0, 1.2, 0), WHITE, 2.0);
            play(l, w, "weapon.nova_greatsword.collapse", 1.6F, 1.0F);
            return true;
        });
        return true;
    }

    /** Supernova's radius for a charge level; the charge preview shows the same circle. */
    private static double novaRadius(int c) {
        // Level 1 gives 5 blocks, level 2 gives 6.5, level 3 gives 8.
        return 3.5 + 1.5 * c;
    }

    /** Charge preview: the Supernova's circle and core grow with each level. */
    static void novaLevel(ServerLevel level, Player p, WeaponKit kit, int c, boolean max) {
        Vec3 g = feet(level, p.position());
        Vec3 core = p.position().add(0, 1.2, 0);
        Vfx.telegraphCircle(level, g, novaRadius(c), 14, STAR);
        Vfx.flare(level, core, STAR.core(), 0.8 + 0.4 * c, 6);
        Vfx.gather(level, core, STAR, 1.5 + 0.5 * c, 6 + 2 * c);
        if (max) {
            Vfx.chargeUp(level, core, STAR, 14);
            // At max the rune circle uses the level-3 radius so the full blast size is shown.
            Vfx.runeCircle(level, g, novaRadius(3), STAR, 20, 0.06F, Vfx.Rune.SOLAR);
        }
    }

    /**
     * Supernova. Everything inside the charge's indicator circle takes a burst that knocks
     * and blinds, and level 3 leaves a burning zone. The empowered version adds a delayed
     * collapse.
     */
    static boolean supernova(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        int c = Mth.clamp(u.charge(), 1, 3);
        float power = u.power();
        double r = novaRadius(c);

        Vec3 at = p.position();
        Vec3 g = feet(level, at);
        for (LivingEntity e : around(level, p, at, r, 4, 4)) {
            // Example at level 3 and power 1.0: 36 damage, knockback strength 1.9 and 40 ticks of
            // Blindness.
            zap(level, p, e, (12 + 8 * c) * power);
            GearKit.knockAway(e, at, 1.0 + 0.3 * c, 0.45);
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0), p);
            brand(level, p, e, 1, SWORD);
            u.resonate(3);
        }

        Vfx.nova(level, at.add(0, 1, 0), STAR, r);
        Vfx.pillar(level, at, STAR, 6 + 2 * c, 1.2);
        Vfx.shockwave(level, g, STAR, r);
        Vfx.heavyImpact(level, g, STAR, 0.8 + 0.4 * c);
        Vfx.debris(level, at.add(0, 1, 0), Vfx.Debris.FEATHER, HOLY.glow(), 12, 0.5);

        if (c >= 3) {
            Vfx.impactFrame(level, at, 10.0, PALE, 0.7F);
            Vfx.runeCircle(level, g, 5.0, STAR, 60, 0.04F, Vfx.Rune.SOLAR);
            // The zone pulses at ages 10, 20, 30, 40, 50 and 60, six pulses of 3 damage to enemies
            // within 5 blocks.
            zone(level, p, g, 5.0, 2.5, 60, 10, e -> zap(level, p, e, 3.0F));
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 0));
        }

        // The collapse is centred on the cast position, not on wherever the player later moves.
        if (u.empowered()) collapse(level, p, at, c, power);
        return true;
    }

    /** A delayed singularity that pulls enemies in, then bursts for part of the Supernova's damage. */
    private static void collapse(ServerLevel level, Player p, Vec3 c, int charge, float power) {
        run(level, p, (l, age) -> {
            if (gone(p, l)) return true;
            // Ages 16 to 31 pull enemies within 10 blocks toward the centre; age 32 bursts.
            if (age == 16) Vfx.vortex(l, c, 5.0, 3.0, VOID, 16);
            if (age < 32) {
                if (age >= 16) pull(l, p, c, 10.0, 0.20, 0.05);
                return false;
            }
            for (LivingEntity e : around(l, p, c, 5.0, 3.0, 3.0)) {
                // 60 percent of the Supernova hit for the same level: at level 3 and power 1.0, 36
                // × 0.6 = 21.6.
                zap(l, p, e, (12 + 8 * charge) * 0.6F * power);
                GearKit.knockAway(e, c, 1.2, 0.4);
            }
            Vfx.nova(l, c.add(0, 1, 0), VOID, 5.0);
            Vfx.heavyImpact(l, c, VOID, 1.5);
            Vfx.explosion(l, c.add(0, 1, 0), STAR, 3.0);
            play(l, c, "weapon.nova_greatsword.collapse", 1.6F, 0.9F);
            return true;
        });
    }

    /** Hits consume the target's brands for bonus damage; every fourth hit bursts around the target. */
    static void starfireCore(ServerLevel level, LivingEntity attacker, LivingEntity t, ItemStack stack) {
        GearKit.hitSpark(level, t, STAR);
        if (!(attacker instanceof Player p)) return;

        Vec3 c = centre(t);
        // consume clears the stacks even if the target died from the hit, so dead targets never
        // pay out and their brands are gone.
        int n = consume(t);
        if (n > 0 && t.isAlive()) {
            // 4 damage and 5 resonance per stack; three stacks never sit on an entity, so this
            // tops out at 8 damage from two.
            zap(level, p, t, 4.0F * n);
            Vfx.gather(level, c, VOID, 1.6, 6 + 2 * n);
            Vfx.impact(level, c, VOID, 0.4 + 0.2 * n);
            Vfx.glint(level, c, VWHITE, 0.8 + 0.3 * n);
            GearState.of(p).addResonance(SWORD, 5 * n);
            GearKit.procSound(level, t, SWORD);
        }

        // Counts every greatsword hit by this player; the fourth bursts 7 damage on the target if
        // alive and on each other enemy within 2.5 blocks.
        int k = CORE.merge(p.getUUID(), 1, Integer::sum);
        if (k >= 4) {
            CORE.put(p.getUUID(), 0);
            if (t.isAlive()) zap(level, p, t, 7.0F);
            for (LivingEntity e : around(level, p, c, 2.5, 2.5, 2.5)) {
                if (e != t) zap(level, p, e, 7.0F);
            }
            Vfx.nova(level, c, STAR, 2.5);
            Vfx.flare(level, c, STAR.core(), 2.0, 6);
            Vfx.sparks(level, c, STAR.glow(), 10, 0.35, 0.18);
            GearKit.procSound(level, t, SWORD);
        }
    }

    /**
     * A static constant, so starfireCore can read it despite being declared above it.
     */
    private static final int VWHITE = 0xFFD8FF;

    // --- armor -------------------------------------------------------------------

    /** Jump Boost always, Regeneration under an open sky at night, and a sneak glide. */
    static void starlitGrace(ServerLevel level, Player p, int pieces) {
        // Once a second: Jump Boost is kept up, and at night with open sky above the player's
        // head, Regeneration is kept up through keepTicking.
        if (level.getGameTime() % 20 == 0) {
            GearKit.keep(p, MobEffects.JUMP_BOOST, 0);
            if (level.isDarkOutside() && level.canSeeSky(p.blockPosition().above())) {
                keepTicking(p, MobEffects.REGENERATION, 0);
                RandomSource r = level.getRandom();
                Vfx.glint(level, p.position().add(r.nextDouble() * 1.2 - 0.6, 2.3, r.nextDouble() * 1.2 - 0.6), PALE, 0.5);
            }
        }
        // Holding sneak while falling glides on Slow Falling.
        UUID id = p.getUUID();
        boolean was = GLIDERS.contains(id);
        double dy = p.getKnownMovement().y;
        boolean glide = p.isShiftKeyDown() && !p.onGround() && !p.isFallFlying() && !p.isInWater()
            && !p.isPassenger() && !p.getAbilities().flying
            // Hysteresis: staying in a glide needs a looser threshold than starting one.
            && dy < (was ? 0.02 : -0.08);
        if (glide) {
            MobEffectInstance fall = p.getEffect(MobEffects.SLOW_FALLING);
            // Refreshes only when there is no Slow Falling or an ambient one under 50 ticks, so a
            // non-ambient Slow Falling from elsewhere is left untouched.
            if (fall == null || fall.isAmbient() && fall.getDuration() < 50) {
                GearKit.keep(p, MobEffects.SLOW_FALLING, 0);
            }
            GLIDERS.add(id);
            if (level.getGameTime() % 3 == 0) {
                Vfx.trail(level, p.position().add(0, 0.3, 0), STAR, 0.35);
                Vfx.debris(level, p.position().add(0, 0.8, 0), Vfx.Debris.FEATHER, PALE, 1, 0.05);
            }
        } else if (was) {
            GLIDERS.remove(id);
            dropGlide(p);
        }
    }

    /** Four pieces carry an Absorption ward, and losing it costs a cooldown. */
    static void aegisTick(ServerLevel level, Player p, int pieces) {
        UUID id = p.getUUID();
        long now = level.getGameTime();
        if (WARDED.contains(id)) {
            // The ward counts as broken once the Absorption effect is gone or its pool is drained
            // to zero; the ward is then removed and the 400-tick cooldown starts.
            if (p.getEffect(MobEffects.ABSORPTION) == null || p.getAbsorptionAmount() <= 0) {
                WARDED.remove(id);
                removeWard(p);
                GearState.of(p).cooldown(WARD, 400);
            } else if (now % 40 == 0) {
                Vfx.wisps(level, p.position().add(0, 1, 0), STAR, 2, 0.9, 40);
            }
            return;
        }
        // Grants at most once a second, only after the cooldown ends and only when no Absorption
        // is already present, so existing Absorption is never overwritten.
        if (now % 20 != 0 || !GearState.of(p).ready(WARD) || p.hasEffect(MobEffects.ABSORPTION)) return;
        // Infinite, ambient, hidden Absorption II; ourWard recognises the ward by these traits.
        p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, -1, 1, true, false, true));
        WARDED.add(id);
        Vfx.ward(level, p.position(), 1.3, STAR, 20);
        Vfx.auraRing(level, p.position(), STAR, 1.1);
        Vfx.glint(level, p.position().add(0, 2.1, 0), WHITE, 1.2);
        play(level, p.position(), "bolt.star.launch", 0.6F, 1.3F);
    }

    /**
     * Breaking the ward retaliates: a ring of light that knocks back, slows and brands nearby
     * enemies, and a falling star on a non-player attacker.
     */
    static void aegisHurt(ServerLevel level, Player p, @Nullable LivingEntity attacker,
                          DamageSource source, float taken, int pieces) {
        if (pieces < 4 || !WARDED.contains(p.getUUID())) return;
        // Absorption still left means the ward held; only the hit that empties it retaliates.
        if (p.getAbsorptionAmount() > 0) return;

        // Clearing WARDED here stops aegisTick from also handling the same break, and the early
        // return above stops a second retaliation.
        WARDED.remove(p.getUUID());
        removeWard(p);
        GearState.of(p).cooldown(WARD, 400);

        Vec3 at = p.position();
        Vec3 mid = at.add(0, 1, 0);
        // The held weapon decides which weapon's resonance a resulting brand burst feeds,
        // defaulting to the starspear.
        String weapon = held(p);
        for (LivingEntity e : around(level, p, at, 4.0, 2.5, 3.0)) {
            zap(level, p, e, 8.0F);
            GearKit.knockAway(e, at, 1.2, 0.4);
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), p);
            brand(level, p, e, 1, weapon);
        }
        Vfx.shards(level, mid, PALE, 16, 0.5);
        Vfx.nova(level, mid, STAR, 4.0);
        Vfx.debris(level, mid, Vfx.Debris.FEATHER, PALE, 10, 0.4);
        Vfx.flash(level, at, 6.0, PALE, 0.35F);
        play(level, at, "bolt.star.impact", 1.4F, 1.1F);

        if (attacker != null && attacker.isAlive() && !(attacker instanceof Player)) {
            // The attacker's star lands after 10 ticks with radius 2 for a flat 12 damage, not
            // scaled by any power.
            fallingStar(level, p, ground(level, attacker.position()), 10, 2.0, 12);
        }
    }

    /**
     * Constellation. Marks up to six of the most-branded enemies in direct line of sight,
     * draws the star chart, then strikes them and the lines between them.
     */
    static boolean constellation(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();

        List<LivingEntity> pool = new ArrayList<>(GearKit.enemies(level, p, p.position(), 20));
        // Only enemies within 20 blocks that the player can see; with none the ability fails.
        pool.removeIf(e -> !p.hasLineOfSight(e));
        if (pool.isEmpty()) return false;

        // Most-branded first, nearest second.
        pool.sort(Comparator
            .<LivingEntity>comparingInt(e -> -brands(e))
            .thenComparingDouble(e -> e.distanceToSqr(p)));
        List<LivingEntity> stars = new ArrayList<>(pool.subList(0, Math.min(6, pool.size())));
        // Re-sorting by angle around the player makes the web lines run around the group in order
        // instead of crossing back and forth.
        stars.sort(Comparator.comparingDouble(e -> Math.atan2(e.getZ() - p.getZ(), e.getX() - p.getX())));

        for (LivingEntity t : stars) {
            // Hold and highlight each star until the chart ignites.
            t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 22, 3), p);
            t.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0), p);
            Vfx.glint(level, t.getEyePosition().add(0, 0.6, 0), PALE, 1.2);
            Vfx.telegraphCircle(level, ground(level, t.position()), 1.5, 22, STAR);
        }
        Vfx.runeCircle(level, feet(level, p.position()), 2.6, STAR, 30, 0.06F, Vfx.Rune.ASTRAL);
        Vfx.auraRing(level, p.position(), STAR, 1.4);

        List<Vec3> web = web(p, stars);
        for (int k = 0; k + 1 < web.size(); k++) {
            Vfx.beam(level, web.get(k), web.get(k + 1), STAR, 0.1, 22);
        }

        run(level, p, (l, age) -> {
            // Uses lost, so the strike is called off if the player dies during the 22-tick wait.
            if (lost(p, l)) return true;
            if (age < 22) return false;
            ignite(l, p, stars);
            return true;
        });
        return true;
    }

    /** The lattice order: you at eye level, then the stars in angle order, closed back on the first. */
    private static List<Vec3> web(Player p, List<LivingEntity> stars) {
        List<Vec3> pts = new ArrayList<>();
        pts.add(GearKit.eye(p).add(0, -0.4, 0));
        for (LivingEntity t : stars) pts.add(centre(t));
        // The loop closes only with three or more stars; with one or two the closing leg would
        // retrace a drawn line. Four stars give six points and five legs.
        if (stars.size() >= 3) pts.add(centre(stars.get(0)));
        return pts;
    }

    private static void ignite(ServerLevel level, Player p, List<LivingEntity> chosen) {
        List<LivingEntity> stars = new ArrayList<>();
        // Only stars still alive and in this level are struck, and the web is rebuilt from their
        // positions now, not at cast time.
        for (LivingEntity t : chosen) if (valid(t, level)) stars.add(t);

        // The stars are struck first; the web lines then hit only enemies that are not stars.
        for (int k = 0; k < stars.size(); k++) {
            LivingEntity t = stars.get(k);
            int n = consume(t);
            Vec3 eye = t.getEyePosition();
            // Flat damage, not power-scaled: 16 plus 5 per consumed stack, so a star with two
            // brands takes 26.
            zap(level, p, t, 16 + 5 * n);
            Vfx.lightning(level, eye.add(0, 14, 0), eye, HOLY, 2);
            Vfx.heavyImpact(level, ground(level, t.position()), STAR, 0.7);
            Vfx.debris(level, centre(t), Vfx.Debris.FEATHER, HOLY.glow(), 6, 0.3);
            play(level, t.position(), "bolt.star.impact", 1.2F, 0.9F + 0.05F * k);
        }

        List<Vec3> web = web(p, stars);
        // Seeding the set with the stars means the web legs hit each other enemy at most once and
        // never re-hit a star.
        Set<LivingEntity> struck = new HashSet<>(stars);
        for (int k = 0; k + 1 < web.size(); k++) {
            Vec3 a = web.get(k);
            Vec3 b = web.get(k + 1);
            Vfx.beam(level, a, b, STAR, 0.6, 8);
            Vfx.beam(level, a, b, HOLY, 0.22, 6);
            Vec3 d = b.subtract(a);
            double len = d.length();
            // Legs shorter than 0.1 are drawn but skipped for hits, avoiding division by a
            // near-zero length.
            if (len < 0.1) continue;
            for (LivingEntity e : GearKit.alongLine(level, p, a, d.scale(1 / len), len, 1.0)) {
                if (struck.add(e)) zap(level, p, e, 10.0F);
            }
        }
        Vfx.nova(level, p.position().add(0, 1.2, 0), STAR, 3.0);

        String w = heldWeapon(p);
        // Resonance is only added when one of these three weapons is in the main hand.
        if (w != null) GearState.of(p).addResonance(w, 20);
    }

    // --- starbrand ---------------------------------------------------------------

    /** Live brand stacks on an entity, or 0 once they have expired. */
    static int brands(LivingEntity e) {
        long[] b = BRANDS.get(e);
        // An expired entry is left in the map until brandMarks or a later brand, consume or burst
        // clears it; here it just reads as 0.
        return b != null && b[1] >= e.level().getGameTime() ? (int) b[0] : 0;
    }

    /** Stack the brand, and detonate it once it reaches three stacks. */
    static void brand(ServerLevel level, Player p, LivingEntity e, int n, String weapon) {
        // Zero or negative counts, dead entities, players and armor stands never receive brands.
        if (n <= 0 || !e.isAlive() || e instanceof Player || e instanceof ArmorStand) return;
        // Expired stacks count as 0, so brands after expiry start fresh. Example: 2 live stacks
        // plus 1 reaches 3, so the entry is removed and the burst fires; stacks are never stored
        // at 3 or more.
        int stacks = brands(e) + n;
        if (stacks >= 3) {
            BRANDS.remove(e);
            brandBurst(level, p, e, weapon);
            return;
        }
        // Each new stack resets the whole 160-tick expiry.
        BRANDS.put(e, new long[] {stacks, level.getGameTime() + BRAND_TICKS});
        Vfx.glint(level, markAt(e), PALE, 0.4 + 0.2 * stacks);
    }

    /** Take the stacks without detonating them. */
    static int consume(LivingEntity e) {
        // Reads through brands, so expired stacks return 0, but the entry is removed either way.
        int n = brands(e);
        BRANDS.remove(e);
        return n;
    }

    private static void brandBurst(ServerLevel level, Player p, LivingEntity e, String weapon) {
        Vec3 c = centre(e);
        // 10 damage to the branded enemy and 5 to each other enemy within 2.5 blocks, plus 15
        // resonance for the weapon that caused it.
        zap(level, p, e, 10.0F);
        for (LivingEntity o : around(level, p, c, 2.5, 2.5, 2.5)) {
            if (o != e) zap(level, p, o, 5.0F);
        }
        GearState.of(p).addResonance(weapon, 15);
        GearKit.procSound(level, e, weapon);
        Vfx.nova(level, c, STAR, 2.5);
        Vfx.flare(level, c, HOLY.glow(), 2.2, 8);
        Vfx.debris(level, c, Vfx.Debris.FEATHER, PALE, 6, 0.3);
        Vfx.glint(level, c.add(0, 0.6, 0), WHITE, 1.6);
    }

    private static Vec3 markAt(LivingEntity e) {
        // Just above the head.
        return new Vec3(e.getX(), Math.max(e.getEyeY() + 0.55, e.getY() + e.getBbHeight() + 0.25), e.getZ());
    }

    /**
     * Runs every 10 ticks for each level; it prunes stale entries from every level but draws only
     * entities in the level being ticked.
     */
    private static void brandMarks(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<Map.Entry<LivingEntity, long[]>> it = BRANDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, long[]> en = it.next();
            LivingEntity e = en.getKey();
            if (e == null || !e.isAlive() || e.isRemoved() || en.getValue()[1] < now) {
                // Removal goes through the iterator so the map can be changed mid-iteration.
                it.remove();
                continue;
            }
            if (e.level() != level) continue;
            int stacks = (int) en.getValue()[0];
            Vfx.glint(level, markAt(e), PALE, 0.3 + 0.18 * stacks);
            // A ground ring is added from the second stack, one away from a burst.
            if (stacks >= 2) Vfx.ring(level, e.position().add(0, 0.08, 0), STAR.glow(), 0.3 + e.getBbWidth() * 0.8, 10);
        }
    }

    /** A star that falls on a spot after a delay, damaging and branding enemies there. */
    static void fallingStar(ServerLevel level, Player p, Vec3 at, int delay, double r, float dmg) {
        Vfx.telegraphCircle(level, at, r, delay, STAR);
        // Comes in at a slant from above, over the last six ticks of the delay.
        Vec3 top = at.add(1.5, 14.0, -1.5);
        Vec3 vel = at.subtract(top).scale(1 / 6.0);
        // The weapon is read at cast time, so switching items before impact does not change which
        // resonance a burst feeds.
        String weapon = held(p);
        run(level, p, (l, age) -> {
            if (gone(p, l)) return true;
            if (age < delay) {
                // For a 12-tick delay the trail shows at ages 6 to 11, at top + vel × 0 to 5; with
                // a delay under 6, fall is already positive at age 0 and the trail starts partway
                // down.
                int fall = age - (delay - 6);
                if (fall >= 0) Vfx.meteorTrail(l, top.add(vel.scale(fall)), vel, STAR);
                return false;
            }
            // Hits enemies within r horizontally, from 1 block below to 6 blocks above the impact
            // point.
            for (LivingEntity e : around(l, p, at, r, 1.0, 6.0)) {
                zap(l, p, e, dmg);
                brand(l, p, e, 1, weapon);
            }
            Vfx.heavyImpact(l, at, STAR, 0.5);
            Vfx.glint(l, at.add(0, 0.4, 0), WHITE, 1.6);
            play(l, at, "weapon.starspear.impact", 1.2F, 1.1F + l.getRandom().nextFloat() * 0.15F);
            return true;
        });
    }

    // --- shared scheduling -------------------------------------------------------

    /** Applies fx to the enemies around a fixed spot every few ticks, for a limited time. */
    private static void zone(ServerLevel level, Player p, Vec3 c, double r, double dy, int life, int every,
                             Consumer<LivingEntity> fx) {
        // Pulses fire at ages every, 2 × every and so on up to and including life; life 60 and
        // every 10 give six pulses.
        run(level, p, (l, age) -> {
            if (gone(p, l) || age > life) return true;
            if (age > 0 && age % every == 0) {
                for (LivingEntity e : around(l, p, c, r, dy, dy)) fx.accept(e);
            }
            return false;
        });
    }

    private static void pull(ServerLevel level, Player p, Vec3 c, double radius, double strength, double bossStrength) {
        for (LivingEntity e : around(level, p, c, radius, 3.0, 4.0)) {
            Vec3 to = new Vec3(c.x - e.getX(), 0, c.z - e.getZ());
            double d = to.length();
            double s = heavy(e) ? bossStrength : strength;
            if (d < 0.6 || s <= 0) continue;
            // The added velocity is min(s, d × 0.5) toward the centre, so close enemies are not
            // flung past it. Example: d = 0.8, s = 0.5 adds 0.4; anything under 0.6 away, or with
            // zero strength, is not pulled.
            e.setDeltaMovement(e.getDeltaMovement().add(to.scale(Math.min(s, d * 0.5) / d)));
            e.syncVelocity = true;
        }
    }

    /** Bosses and the Ender Dragon take the weaker pull. */
    private static boolean heavy(LivingEntity e) {
        return (e instanceof MysticalBoss b && b.isBoss()) || e instanceof EnderDragon;
    }

    /** GearKit.strike that reaches an enemy inside its own i-frames. */
    private static void smite(ServerLevel level, Player p, LivingEntity e, float dmg) {
        // The i-frame counter is zeroed only for this strike and restored afterwards, so hits in
        // quick succession all land without extending or resetting the target's window.
        int frames = e.getInvulnerableTime();
        e.setInvulnerableTime(0);
        GearKit.strike(level, p, e, dmg);
        e.setInvulnerableTime(frames);
    }

    /**
     * Same i-frame handling as smite, but dealing damage through GearKit.magic instead of
     * GearKit.strike.
     */
    private static void zap(ServerLevel level, Player p, LivingEntity e, float dmg) {
        int frames = e.getInvulnerableTime();
        e.setInvulnerableTime(0);
        GearKit.magic(level, p, e, dmg);
        e.setInvulnerableTime(frames);
    }

    /**
     * Enemies inside a vertical cylinder around a point, reaching {@code down} below and
     * {@code up} above it.
     */
    private static List<LivingEntity> around(ServerLevel level, Player p, Vec3 c, double r, double down, double up) {
        List<LivingEntity> out = new ArrayList<>();
        // The broad query is centred halfway up the vertical span with a 3-block margin; the
        // checks below then apply the exact cylinder.
        for (LivingEntity e : GearKit.enemies(level, p, c.add(0, (up - down) / 2, 0), r + Math.max(up, down) + 3)) {
            double dx = e.getX() - c.x;
            double dz = e.getZ() - c.z;
            // The circle is widened by half the entity's width: with r = 2.5, a 0.6-wide enemy
            // counts out to 2.8 blocks.
            double reach = r + e.getBbWidth() / 2;
            if (dx * dx + dz * dz > reach * reach) continue;
            // Any vertical overlap between the entity's box and the band from c.y - down to c.y +
            // up counts.
            if (e.getY() + e.getBbHeight() < c.y - down || e.getY() > c.y + up) continue;
            out.add(e);
        }
        return out;
    }

    private static Vec3 centre(LivingEntity e) {
        return e.getBoundingBox().getCenter();
    }

    private static boolean valid(LivingEntity e, ServerLevel level) {
        return e.isAlive() && !e.isRemoved() && e.level() == level;
    }

    private static boolean lost(Player p, ServerLevel level) {
        // Differs from gone by also ending when the player is dead but still present.
        return !p.isAlive() || p.isRemoved() || p.level() != level;
    }

    private static boolean gone(Player p, ServerLevel level) {
        return p.isRemoved() || p.level() != level;
    }

    private static float yawOf(Vec3 d) {
        // Yaw with 0 along +Z: (0, 0, 1) gives 0 and (-1, 0, 0) gives 90 degrees.
        return (float) (Mth.atan2(-d.x, d.z) * 180 / Mth.PI);
    }

    private static float pitchOf(Vec3 d) {
        double len = d.length();
        // Positive when pointing down: (0, -1, 0) gives 90 degrees; a near-zero vector gives 0.
        return len < 1.0e-6 ? 0 : (float) (-Math.asin(d.y / len) * 180 / Mth.PI);
    }

    /** The ground under a point, stepping up out of solid blocks first and searching up to 24 blocks down. */
    private static @Nullable Vec3 groundOrNull(ServerLevel level, Vec3 at) {
        // Starting half a block up, steps out of solid blocks at most three times, then examines
        // up to 24 blocks below. Example: feet at y 64.0 on stone give block 64, then stone at 63
        // returns 64.0; a slab returns its top at .5.
        BlockPos.MutableBlockPos b = BlockPos.containing(at.x, at.y + 0.5, at.z).mutable();
        for (int i = 0; i < 3 && !level.getBlockState(b).getCollisionShape(level, b).isEmpty(); i++) b.move(Direction.UP);
        for (int i = 0; i < 24; i++) {
            b.move(Direction.DOWN);
            BlockState s = level.getBlockState(b);
            VoxelShape shape = s.getCollisionShape(level, b);
            if (!shape.isEmpty()) return new Vec3(at.x, b.getY() + shape.max(Direction.Axis.Y), at.z);
            // Fluids count as ground at their surface height, so a spot over water resolves to the
            // water rather than the seabed.
            if (!s.getFluidState().isEmpty()) return new Vec3(at.x, b.getY() + s.getFluidState().getHeight(level, b), at.z);
        }
        return null;
    }

    private static Vec3 ground(ServerLevel level, Vec3 at) {
        Vec3 g = groundOrNull(level, at);
        return g != null ? g : at;
    }

    /**
     * Where the feet stand: the ground under a point, or {@code at} unchanged when the
     * ground is more than three blocks below or not found.
     */
    private static Vec3 feet(ServerLevel level, Vec3 at) {
        Vec3 g = groundOrNull(level, at);
        // Example: a point 2 blocks above ground snaps down to it; one 5 blocks up stays where it
        // is.
        return g != null && at.y - g.y <= 3.0 ? g : at;
    }

    private static double reach(ServerLevel level, Player p, Vec3 from, Vec3 dir, double max) {
        BlockHitResult hit = level.clip(new ClipContext(from, from.add(dir.scale(max)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Only collidable blocks stop the trace, fluids are ignored; a hit closer than 0.5 still
        // yields 0.5.
        return hit.getType() == HitResult.Type.MISS ? max : Math.max(0.5, from.distanceTo(hit.getLocation()));
    }

    private static boolean clear(ServerLevel level, Player p, Vec3 a, Vec3 b) {
        return level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
            .getType() == HitResult.Type.MISS;
    }

    /** The nearest free spot at or before the wanted one, sweeping back along the path. */
    private static @Nullable Vec3 fit(ServerLevel level, Player p, Vec3 from, Vec3 want) {
        List<Vec3> tries = new ArrayList<>();
        tries.add(want);
        tries.add(want.add(0, 1, 0));
        Vec3 back = from.subtract(want);
        double len = back.length();
        if (len > 0.001) {
            back = back.scale(1 / len);
            // Up to four points one block apart back toward the start, only while k is under the
            // distance, so none passes the start. A 3.5-block blink tries k = 1, 2 and 3.
            for (int k = 1; k <= 4 && k < len; k++) tries.add(want.add(back.scale(k)));
        }
        for (Vec3 at : tries) {
            // Tests the player's current box shifted to each candidate; the first free one wins.
            if (level.noCollision(p, p.getBoundingBox().move(at.subtract(from)))) return at;
        }
        return null;
    }

    private static void shorten(Player p, String key, int ticks) {
        GearState st = GearState.of(p);
        int left = st.remaining(key);
        // Removes ticks from a running cooldown but never finishes it outright. Example: 60 left
        // minus 40 gives 20, 30 left minus 40 gives 1; nothing happens with no cooldown running.
        if (left > 0) st.cooldown(key, Math.max(1, left - ticks));
    }

    private static @Nullable String heldWeapon(Player p) {
        return p.getMainHandItem().getItem() instanceof MysticWeapon w && WEAPONS.contains(w.gearId())
            ? w.gearId() : null;
    }

    private static String held(Player p) {
        String w = heldWeapon(p);
        return w != null ? w : SPEAR;
    }

    private static void play(ServerLevel level, Vec3 at, String key, float volume, float pitch) {
        SoundEvent e = BossSounds.event(key);
        // A key with no registered event plays nothing; a null player means every nearby client
        // hears it, the caster included.
        if (e != null) level.playSound(null, at.x, at.y, at.z, e, SoundSource.PLAYERS, volume, pitch);
    }

    private static void keepTicking(Player p, Holder<MobEffect> effect, int amplifier) {
        MobEffectInstance cur = p.getEffect(effect);
        // Refreshes to 120 ticks when absent, or when its own ambient effect at the same amplifier
        // drops below 40; called once a second, so it never lapses while conditions hold, and
        // other sources of the effect are left alone.
        if (cur == null || cur.isAmbient() && cur.getAmplifier() == amplifier && cur.getDuration() < 40) {
            p.addEffect(new MobEffectInstance(effect, 120, amplifier, true, false, true));
        }
    }

    /** Release Slow Falling that this module gave, and only that: an ambient, icon-less effect. */
    private static void dropGlide(Player p) {
        MobEffectInstance fall = p.getEffect(MobEffects.SLOW_FALLING);
        // The check is ambient, particles hidden and at most 70 ticks left; a Slow Falling that
        // fails any of these is kept.
        if (fall != null && fall.isAmbient() && !fall.isVisible() && fall.getDuration() <= 70) {
            p.removeEffect(MobEffects.SLOW_FALLING);
        }
    }

    /** Whether an Absorption effect is the ward this module gave. */
    private static boolean ourWard(MobEffectInstance e) {
        // Infinite duration, ambient, particles hidden and amplifier 1 together match only the
        // effect aegisTick grants.
        return e.isAmbient() && !e.isVisible() && e.getAmplifier() == 1 && e.isInfiniteDuration();
    }

    private static void removeWard(Player p) {
        MobEffectInstance abs = p.getEffect(MobEffects.ABSORPTION);
        if (abs != null && ourWard(abs)) p.removeEffect(MobEffects.ABSORPTION);
    }

    /** Drops the ward and the glide once too few set pieces are worn for them. */
    private static void tidy(Player p) {
        UUID id = p.getUUID();
        MobEffectInstance abs = p.getEffect(MobEffects.ABSORPTION);
        // Also counts a ward effect still on the player without WARDED membership, for example
        // after reset cleared the set; such a ward is re-adopted below when four pieces are worn.
        boolean ward = WARDED.contains(id) || abs != null && ourWard(abs);
        boolean glide = GLIDERS.contains(id);
        // Pieces are counted only for players with a ward or glide to check, so other players skip
        // the armor lookup each tick.
        if (ward || glide) {
            int pieces = MysticArmor.pieces(p, "astrael");
            if (ward && pieces < 4) {
                // The cooldown starts only if the player was in WARDED, so dropping an unlisted
                // ward costs nothing extra.
                if (WARDED.remove(id)) GearState.of(p).cooldown(WARD, 400);
                removeWard(p);
            } else if (ward) {
                WARDED.add(id);
            }
            if (glide && pieces < 2) {
                GLIDERS.remove(id);
                dropGlide(p);
            }
        }
    }

    // --- scheduler ---------------------------------------------------------------

    private static void hook() {
        // The static block is the only caller, but the flag makes a repeat call a no-op.
        if (hooked) return;
        hooked = true;
        ServerTickEvents.END_LEVEL_TICK.register(AstraelArsenal::worldTick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        // Cancel fall damage while a dive's no-fall window is open.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amt) ->
            !(e instanceof Player p) || !src.is(DamageTypeTags.IS_FALL)
                || NO_FALL.getOrDefault(p.getUUID(), Long.MIN_VALUE) < p.level().getGameTime()
        );
    }

    /**
     * Static state lives as long as the JVM, so clearing it on stop keeps a later server in the
     * same process from seeing stale jobs, brands or flags.
     */
    private static void reset() {
        TASKS.clear();
        BRANDS.clear();
        NO_FALL.clear();
        ORBIT.clear();
        CORE.clear();
        ORRERY.clear();
        GLIDERS.clear();
        WARDED.clear();
    }

    private static boolean run(ServerLevel level, Player owner, Task task) {
        UUID id = owner.getUUID();
        int live = 0;
        // Counts this owner's unfinished jobs across every level; at 24 the new task is refused
        // and false returned, with nothing queued.
        for (Job j : TASKS) if (!j.done && j.owner.equals(id)) live++;
        if (live >= TASK_CAP) return false;
        TASKS.add(new Job(level, id, task));
        return true;
    }

    private static void later(ServerLevel level, Player owner, int delay, Runnable r) {
        run(level, owner, (l, age) -> {
            if (gone(owner, l)) return true;
            // delay 10 runs r at age 10, the eleventh tick of the job; if the owner is removed or
            // leaves the level first, r never runs.
            if (age >= delay) {
                r.run();
                return true;
            }
            return false;
        });
    }

    private static void worldTick(ServerLevel level) {
        if (!TASKS.isEmpty()) {
            // Iterates a copy because tasks call run while ticking, for example a Javelin
            // detonation queuing falling stars; new jobs are appended to TASKS and get their first
            // tick on the next level tick.
            for (Job j : new ArrayList<>(TASKS)) {
                if (j.level != level || j.done) continue;
                try {
                    // Post-increment hands the task age 0 on its first tick.
                    j.done = j.task.tick(level, j.age++);
                } catch (RuntimeException ex) {
                    // A throwing task is ended and logged while the remaining jobs keep running.
                    j.done = true;
                    MysticalTerrain.LOGGER.error("Astrael gear effect failed", ex);
                }
            }
            // Finished jobs from any level are removed here, not just this level's.
            TASKS.removeIf(j -> j.done);
        }
        if (!BRANDS.isEmpty() && level.getGameTime() % 10 == 0) brandMarks(level);
        // tidy runs every tick for each player in this level, after the tasks.
        for (ServerPlayer p : level.players()) tidy(p);
    }

    /** What a staged effect is made of. Return {@code true} when it is finished. */
    @FunctionalInterface
    private interface Task {
        /**
         * age starts at 0 and rises by one per tick of the job's level; returning true removes the
         * job.
         */
        boolean tick(ServerLevel level, int age);
    }

    private static final class Job {
        /**
         * The job ticks only when worldTick is called for this same level.
         */
        private final ServerLevel level;
        private final UUID owner;
        private final Task task;
        private int age;
        private boolean done;

        Job(ServerLevel level, UUID owner, Task task) {
            this.level = level;
            this.owner = owner;
            this.task = task;
        }
    }

    /** Hits paid out once, so the cooldown refund is given only once for the whole throw. */
    private static final class Refund {
        /**
         * hits counts every hit by every disc of one throw; given is how many cooldown ticks were
         * already refunded, so later returns pay only the difference.
         */
        private int hits;
        private int given;
    }

    /**
     * The chakram's flight: out toward its target, ricocheting between enemies, then back
     * to the hand.
     */
    private static final class Halo implements Task {
        private static final int MAX_HITS = 5;

        private final Player p;
        private final float power;
        /**
         * Ticks spent flying without a target before the disc decides to seek or return.
         */
        private final int straight;
        private final boolean seek;
        private final Refund refund;
        /**
         * Per disc, so separate discs of one throw can each hit the same enemy once.
         */
        private final Set<LivingEntity> hit = new HashSet<>();
        private @Nullable LivingEntity target;
        private Vec3 head;
        private Vec3 dir;
        private boolean back;
        private int backTicks;

        Halo(Player p, float power, Vec3 dir, @Nullable LivingEntity target, int straight, boolean seek, Refund refund) {
            this.p = p;
            this.power = power;
            this.dir = dir.normalize();
            this.target = target;
            this.straight = straight;
            this.seek = seek;
            this.refund = refund;
            this.head = GearKit.tip(p);
        }

        @Override
        public boolean tick(ServerLevel level, int age) {
            // While the disc is outbound, out runs and the disc is drawn; once back is set, home
            // steers it until it is within reach of the hand.
            if (lost(p, level)) return true;
            if (back) {
                if (home(level)) return true;
            } else {
                out(level, age);
            }
            Vfx.trail(level, head, STAR, 0.55);
            if (age % 2 == 0) Vfx.glint(level, head, PALE, 0.7);
            if (age % 3 == 0) {
                Vfx.emit(level, VfxOptions.of(VfxParticles.Kind.RING, STAR.glow(), 0.8, 4)
                    .facing(yawOf(dir), pitchOf(dir)).spin(0.5F).build(), head, Vec3.ZERO);
            }
            return false;
        }

        private void out(ServerLevel level, int age) {
            // A dead or departed target hands off to the nearest unhit enemy within 8 blocks, or
            // sends the disc back.
            if (target != null && !valid(target, level)) {
                // The target died or left: pick another one nearby.
                target = next(level, head, 8);
                if (target == null) {
                    back = true;
                    return;
                }
            }
            // After the straight stretch, seeking discs look for a target; the others return.
            if (target == null && age >= straight) {
                target = seek ? next(level, head, 10) : null;
                if (target == null) {
                    back = true;
                    return;
                }
            }
            if (target != null) {
                Vec3 to = centre(target).subtract(head);
                // Re-aims toward the target's centre every tick, so the disc follows moving
                // enemies.
                if (to.lengthSqr() > 0.0001) dir = to.normalize();
            }
            Vec3 prev = head;
            Vec3 step = prev.add(dir.scale(1.5));
            BlockHitResult wall = level.clip(new ClipContext(prev, step,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            boolean blocked = wall.getType() != HitResult.Type.MISS;
            // On a wall hit the head stops 0.2 short of the block surface and the disc turns back.
            head = blocked ? wall.getLocation().subtract(dir.scale(0.2)) : step;
            // touch runs after the move so it can test the swept segment from prev to the new
            // head.
            touch(level, prev);
            if (blocked) {
                Vfx.sparks(level, head, STAR.core(), 5, 0.25, 0.14);
                back = true;
            }
            // Turn back after 50 ticks out.
            if (age >= 50) back = true;
        }

        private void touch(ServerLevel level, Vec3 prev) {
            // Each enemy within 6 blocks of the head is tested; once the disc's hit count reaches
            // five, the loop stops.
            for (LivingEntity e : GearKit.enemies(level, p, head, 6)) {
                if (hit.size() >= MAX_HITS) return;
                if (hit.contains(e)) continue;
                AABB box = e.getBoundingBox().inflate(0.5);
                Vec3 c = centre(e);
                // A hit when the disc is near the centre, inside the inflated box, or swept through it this step.
                if (c.distanceTo(head) > 1.3 && !box.contains(head) && box.clip(prev, head).isEmpty()) continue;
                hit.add(e);
                refund.hits++;
                smite(level, p, e, 9 * power);
                brand(level, p, e, 1, CHAKRAM);
                GearState.of(p).addResonance(CHAKRAM, 3);
                Vfx.slashArc(level, c, yawOf(dir), 0, 1.3, STAR, 360);
                Vfx.glint(level, c, WHITE, 1.1);
                Vfx.sparks(level, c, STAR.core(), 6, 0.3, 0.16);
                play(level, c, "weapon.halo_chakram.ricochet", 1.0F, 1.0F + 0.08F * hit.size());
                // Ricochet, never split.
                target = hit.size() >= MAX_HITS ? null : next(level, c, 8);
                back = target == null;
            }
        }

        private @Nullable LivingEntity next(ServerLevel level, Vec3 from, double radius) {
            LivingEntity best = null;
            double bestD = Double.MAX_VALUE;
            for (LivingEntity e : GearKit.enemies(level, p, from, radius)) {
                if (hit.contains(e)) continue;
                Vec3 c = centre(e);
                double d = c.distanceToSqr(from);
                // Only enemies not yet hit by this disc qualify, nearest centre first, among those
                // with no collidable block between the head and them.
                if (d < bestD && clear(level, p, head, c)) {
                    best = e;
                    bestD = d;
                }
            }
            return best;
        }

        private boolean home(ServerLevel level) {
            Vec3 hand = GearKit.tip(p);
            Vec3 to = hand.subtract(head);
            // Returns at 2 blocks a tick and is caught within 2 blocks of the tip, or after 30
            // return ticks wherever it is.
            if (to.length() <= 2.0 || ++backTicks > 30) {
                Vfx.flare(level, hand, STAR.glow(), 1.3, 5);
                Vfx.ring(level, p.position().add(0, 1.1, 0), STAR.glow(), 1.0, 6);
                // 10 ticks of cooldown back per hit, at most 40 for the whole throw.
                int total = Math.min(40, 10 * refund.hits);
                if (total > refund.given) {
                    shorten(p, CHAKRAM + ".primary", total - refund.given);
                    refund.given = total;
                }
                return true;
            }
            dir = to.normalize();
            head = head.add(dir.scale(2.0));
            return false;
        }
    }

    /**
     * Comet Dive's fall: rises with the leap, then drives the player down onto the target
     * and slams around wherever they land.
     */
    private static final class Dive implements Task {
        /** The leap of 1.15 peaks after about 13 ticks; the dive starts a little before. */
        private static final int APEX = 12;
        /** Landing is forced by then, inside the 60-tick no-fall window cometDive opens. */
        private static final int TIMEOUT = 50;
        /**
         * Radius of the landing slam, the shockwave and the ground crack.
         */
        private static final double RADIUS = 4.5;

        private final Player p;
        private final Vec3 target;
        private final float power;
        private boolean diving;

        Dive(Player p, Vec3 target, float power) {
            this.p = p;
            this.target = target;
            this.power = power;
        }

        @Override
        public boolean tick(ServerLevel level, int age) {
            if (lost(p, level)) return true;
            Vec3 at = p.position();
            // A ceiling that stops the rise early starts the dive early too.
            if (!diving && (age >= APEX || age > 2 && p.getKnownMovement().y < 0)) diving = true;
            // While diving, velocity is overwritten every tick. Example: 0.5 blocks from the
            // target the step is exactly 0.5, landing on it; 10 away it is capped at 1.2.
            if (diving) {
                // Falls 1.6 blocks a tick and steers up to 1.2 blocks a tick toward the target.
                Vec3 to = new Vec3(target.x - at.x, 0, target.z - at.z);
                double d = to.length();
                Vec3 h = d > 1.2 ? to.scale(1.2 / d) : to;
                p.setDeltaMovement(h.x, -1.6, h.z);
                p.syncVelocity = true;
                Vfx.meteorTrail(level, at.add(0, 1, 0), p.getDeltaMovement(), STAR);
            } else if (age % 2 == 0) {
                Vfx.trail(level, at.add(0, 0.5, 0), STAR, 0.5);
            }
            // The first ticks are ignored so the launch, still on the ground, is not a landing.
            if (age > 3 && (p.onGround() || p.isInWater()) || age >= TIMEOUT) {
                slam(level);
                return true;
            }
            return false;
        }

        private void slam(ServerLevel level) {
            // A timed-out dive slams the ground beneath the player.
            Vec3 at = p.onGround() || p.isInWater() ? p.position() : ground(level, p.position());
            p.resetFallDistance();
            // Each enemy in a 4.5-block cylinder, 1.5 below to 3 above, takes 16 × power magic
            // damage, knockback, one brand and 4 resonance.
            for (LivingEntity e : around(level, p, at, RADIUS, 1.5, 3.0)) {
                zap(level, p, e, 16 * power);
                GearKit.knockAway(e, at, 1.1, 0.5);
                brand(level, p, e, 1, SPEAR);
                GearState.of(p).addResonance(SPEAR, 4);
            }
            Vfx.heavyImpact(level, at, STAR, 1.2);
            Vfx.shockwave(level, at, STAR, RADIUS);
            Vfx.groundCrack(level, at, RADIUS, STAR);
            Vfx.debris(level, at.add(0, 0.5, 0), Vfx.Debris.FEATHER, PALE, 10, 0.4);
            Vfx.glint(level, at.add(0, 0.6, 0), WHITE, 2.0);
            GearKit.kick(level, p, 0.4);
            play(level, at, "weapon.starspear.impact", 1.6F, 0.9F);
        }
    }

    /**
     * Meteor Lance's flight: a straight line from the tip to the aimed point, up to three
     * blocks a tick, detonating at the end.
     */
    private static final class Javelin implements Task {
        private final Player p;
        private final Vec3 eye;
        private final Vec3 end;
        private final Vec3 dir;
        private final double length;
        private final int c;
        private final float power;
        private final boolean empowered;
        private final Set<LivingEntity> hit = new HashSet<>();
        private Vec3 head;
        private double flown;

        Javelin(Player p, Vec3 eye, Vec3 start, Vec3 end, Vec3 dir, double length,
                int c, float power, boolean empowered) {
            this.p = p;
            this.eye = eye;
            this.head = start;
            this.end = end;
            this.dir = dir;
            this.length = length;
            this.c = c;
            this.power = power;
            this.empowered = empowered;
        }

        @Override
        public boolean tick(ServerLevel level, int age) {
            if (gone(p, level)) return true;
            // Moves up to 3 blocks a tick and never past the end. Example: length 40 takes
            // thirteen 3-block steps and a final 1-block step, detonating at age 13.
            double step = Math.max(0, Math.min(3.0, length - flown));
            Vec3 from = flown == 0 ? eye : head;
            Vec3 next = head.add(dir.scale(step));
            flown += step;

            Vfx.meteorTrail(level, next, dir.scale(3), STAR);
            Vec3 seg = next.subtract(from);
            double segLen = seg.length();
            if (segLen > 0.001) {
                for (LivingEntity e : GearKit.alongLine(level, p, from, seg.scale(1 / segLen), segLen, 1.0)) {
                    // The set keeps each enemy to one hit even when consecutive segments overlap
                    // it.
                    if (hit.add(e)) {
                        Vec3 ec = centre(e);
                        zap(level, p, e, (10 + 4 * c) * power);
                        brand(level, p, e, 1, SPEAR);
                        Vfx.glint(level, ec, WHITE, 1.0);
                        Vfx.impact(level, ec, STAR, 0.4);
                    }
                }
            }
            head = next;
            // Besides reaching the end, the flight ends at age 20 and still detonates at end, the
            // aimed point, not at the current head.
            if (flown >= length - 0.001 || age >= 20) {
                detonate(level);
                return true;
            }
            return false;
        }

        private void detonate(ServerLevel level) {
            Player p = this.p;
            Vec3 at = end;
            Vec3 g = feet(level, at);
            // Level 1 gives radius 3.0, level 3 gives 4.0; damage at level 3 and power 1.0 is 36.
            double r = 2.5 + 0.5 * c;
            for (LivingEntity e : around(level, p, at, r, r, r)) {
                zap(level, p, e, (12 + 8 * c) * power);
                GearKit.knockAway(e, at, 1.0, 0.4);
                brand(level, p, e, 1, SPEAR);
                GearState.of(p).addResonance(SPEAR, 3);
            }
            Vfx.explosion(level, at, STAR, r);
            Vfx.heavyImpact(level, g, STAR, 0.6 + 0.3 * c);
            Vfx.glint(level, at, WHITE, 2.4);
            play(level, at, "weapon.starspear.detonate", 1.6F, 1.0F);

            // A full charge leaves an aura that brands and slows.
            if (c >= 3) {
                Vfx.runeCircle(level, g, 3.0, STAR, 80, -0.05F, Vfx.Rune.ASTRAL);
                Vfx.wisps(level, g.add(0, 0.5, 0), STAR, 4, 2.4, 80);
                // Pulses at ages 20, 40, 60 and 80: four rounds of one brand plus 30 ticks of
                // Slowness for enemies within 3 blocks.
                zone(level, p, g, 3.0, 2.5, 80, 20, e -> {
                    brand(level, p, e, 1, SPEAR);
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0), p);
                });
            }
            if (empowered) {
                // The shower: five falling stars scattered around the blast.
                RandomSource rnd = level.getRandom();
                for (int k = 0; k < 5; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    double d = 0.5 + rnd.nextDouble() * 3.5;
                    // Each star lands 0.5 to 4 blocks from the blast at a random angle, with
                    // delays 8, 12, 16, 20 and 24 ticks; every star is its own job and counts
                    // toward the owner's cap.
                    fallingStar(level, p, ground(level, at.add(Math.cos(a) * d, 0, Math.sin(a) * d)),
                        8 + 4 * k, 2.0, 8 * power);
                }
            }
        }
    }

    /**
     * Orrery of Blades: blades orbiting the player for six seconds, cutting nearby enemies,
     * destroying hostile projectiles, and bursting outward at the end.
     */
    private static final class Orrery implements Task {
        private static final int LIFE = 120;

        private final Player p;
        private final int c;
        private final int n;
        private final double r;
        private final double a0;
        private boolean cancelled;
        /**
         * Starts far in the past so the first parry always plays its sound.
         */
        private int lastParry = -100;

        Orrery(Player p, int c, double a0) {
            this.p = p;
            this.c = c;
            // Level 1 gives two blades, level 3 four, on a 2.6-block orbit instead of 2.2.
            this.n = 1 + c;
            this.r = c >= 3 ? 2.6 : 2.2;
            this.a0 = a0;
        }

        private Vec3 blade(int age, int k) {
            // Each blade advances 0.30 rad a tick, one revolution in about 21 ticks, with a
            // vertical wobble of up to 0.15 blocks.
            double a = a0 + age * 0.30 + Math.PI * 2 * k / n;
            return p.position().add(Math.cos(a) * r, 1.1 + 0.15 * Math.sin(3 * a), Math.sin(a) * r);
        }

        @Override
        public boolean tick(ServerLevel level, int age) {
            if (cancelled) return true;
            if (lost(p, level) || age >= LIFE) {
                if (age >= LIFE && !lost(p, level)) finish(level, age);
                // The two-argument remove clears the map entry only if it still points at this
                // Orrery.
                ORRERY.remove(p.getUUID(), this);
                return true;
            }
            for (int k = 0; k < n; k++) {
                Vec3 b = blade(age, k);
                if ((k + age) % 2 == 0) Vfx.trail(level, b, STAR, 0.45);
                if (age % 4 == 0) Vfx.glint(level, b, PALE, 0.6);
            }
            // Cuts nearby enemies every ten ticks and brands them every twenty.
            if (age % 10 == 9) {
                for (LivingEntity e : around(level, p, p.position(), r + 1.0, 2.2, 2.2)) {
                    zap(level, p, e, 1.5F * n);
                    Vfx.sparks(level, centre(e), STAR.core(), 3, 0.25, 0.14);
                    if (age % 20 == 19) brand(level, p, e, 1, CHAKRAM);
                }
            }
            // The parry: destroys projectiles not fired by players anywhere inside the ring's box.
            AABB guard = p.getBoundingBox().inflate(r + 0.8);
            for (Projectile pr : level.getEntitiesOfClass(Projectile.class, guard,
                (x) -> x.isAlive() && !(x.getOwner() instanceof Player))) {
                Vec3 at = pr.position();
                pr.discard();
                Vfx.glint(level, at, WHITE, 1.2);
                Vfx.sparks(level, at, STAR.glow(), 6, 0.3, 0.16);
                Vfx.ring(level, at, STAR.glow(), 0.8, 5);
                // Several parries in one tick, or within 4 ticks, share one sound.
                if (age - lastParry >= 4) {
                    lastParry = age;
                    play(level, at, "weapon.halo_chakram.ricochet", 1.0F, 1.3F);
                }
            }
            return false;
        }

        private void finish(ServerLevel level, int age) {
            Vec3 at = p.position();
            Vec3 mid = at.add(0, 1.1, 0);
            // A full charge finishes harder.
            float dmg = 6.0F * (c >= 3 ? 1.5F : 1.0F);
            for (LivingEntity e : around(level, p, at, 5.0, 2.5, 2.5)) {
                zap(level, p, e, dmg);
                GearKit.knockAway(e, at, 0.8, 0.3);
            }
            Vfx.nova(level, mid, STAR, 5.0);
            for (int k = 0; k < n; k++) {
                Vec3 b = blade(age, k);
                Vec3 out = new Vec3(b.x - mid.x, 0, b.z - mid.z);
                // Streaks point from the centre out through each blade; a blade exactly at the
                // centre falls back to +X.
                Vfx.streaks(level, b, out.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : out.normalize(), STAR, 6);
            }
            play(level, mid, "weapon.halo_chakram.burst", 1.3F, 1.0F);
        }
    }
}
