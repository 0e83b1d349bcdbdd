/*
 * Runs a three-weapon and one-armor-set gear kit entirely on the server, as static state advanced
 * by one end-of-tick driver. weapons() and armor() hand cast, passive and armor callbacks to the
 * inherited builders; a cast either acts at once, queues delayed work through later(), or adds a
 * stepped object (dart, lunge, glide, tempest, bramble) to a static list. tick() bumps a private
 * clock, runs due tasks and then steps each list in a fixed order, and every timestamp here is
 * measured on that clock. Thorn stacks kept per entity in THORNS tie the abilities together:
 * thorn() adds them, five make a bloom that raises damage through amp(), and harvest() consumes
 * stacks or blooms and owes healing that settle() pays out. reset() on server stop clears all of
 * it.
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
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Enemy;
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

/** The Thorn Queen kit: thorn rot, fae glide and moon blades. */
public final class LiraelArsenal extends Arsenal {

    /**
     * Palettes used by the effect calls. FAE reuses the shared one; the rest are built here from
     * three values each, read back elsewhere only through core(), glow() and smoke(), and THORN
     * and ECLIPSE also carry a debris kind.
     */
    private static final Vfx.Palette FAE = Vfx.Palette.FAE;
    private static final Vfx.Palette MOON = new Vfx.Palette(0xFFFFFF, 0xB8CCFF, 0x6070A0);
    private static final Vfx.Palette THORN =
            new Vfx.Palette(0xFFE4EC, 0xD8285A, 0x26341E).withDebris(Vfx.Debris.LEAF);
    private static final Vfx.Palette ECLIPSE = new Vfx.Palette(0xF4E8FF, 0x9A5CFF, 0x120A1E)
            .withDebris(Vfx.Debris.PETAL);
    /** Petals and briar: the two debris kinds this kit leans on. */
    private static final Vfx.Debris PETAL = Vfx.Debris.PETAL;
    private static final Vfx.Debris LEAF = Vfx.Debris.LEAF;
    /**
     * Only used as the streak direction for the waltz's upward streaks.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Gear ids, matched against MysticWeapon.gearId() in parry() and holds() and passed to
     * resonate() and the proc sounds; they are compile-time constants, so holds() can switch on
     * them.
     */
    private static final String SCEPTER = "thornqueen_scepter";
    private static final String RAPIER = "briar_rapier";
    private static final String FAN = "petalstorm_fan";

    /** Re-armable per-player proc cooldowns. */
    private static final String SAP = "lirael.sap";
    /**
     * Keys into the player's GearState cooldown table; each pairs a ready() check with a
     * cooldown() call: SAP 20 ticks, SCATTER 10, ECHO 10 and LAST_BLOOM 3600.
     */
    private static final String SCATTER = "lirael.scatter";
    private static final String ECHO = "lirael.echo";
    private static final String LAST_BLOOM = "lirael.last_bloom";

    /**
     * MAX_THORNS is the stack count that triggers a bloom; THORN_LIFE is how long stacks last
     * since the last thorn was added; BLOOM_LIFE is how long a bloom lasts; MAX_DARTS caps live
     * darts per owner. All values are in ticks of the private clock except the two counts.
     */
    private static final int MAX_THORNS = 5;
    private static final int THORN_LIFE = 120;
    private static final int BLOOM_LIFE = 100;
    private static final int MAX_DARTS = 20;
    // Parry facing limit: attacks from more than 100 degrees off the look are not caught.
    private static final double COS_100 = Math.cos(Math.toRadians(100.0));

    // --- dart kinds ---
    private static final int MOONTHORN = 0;
    /**
     * Kind only picks the trail drawn in stepDart. dart() is called with the literals 0 (volley),
     * 1 (column shards) and 2 (riposte blade); any value other than 0 and 1 takes the default
     * branch, which draws the blade.
     */
    private static final int SHARD = 1;
    private static final int CRESCENT = 2;

    // --- live state ---
    private static final Map<LivingEntity, Thorns> THORNS = new WeakHashMap<>();
    /**
     * later() only appends to PENDING; tick() moves PENDING into TASKS before it runs due tasks. A
     * task queued while another task runs therefore never touches TASKS during that pass, and it
     * comes due on a later tick.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    private static final List<Task> PENDING = new ArrayList<>();
    /**
     * Each list is advanced once per tick by run(), which keeps an entry until its step returns
     * true or throws.
     */
    private static final List<Dart> DARTS = new ArrayList<>();
    private static final List<Lunge> LUNGES = new ArrayList<>();
    private static final List<Glide> GLIDES = new ArrayList<>();
    private static final List<Tempest> TEMPESTS = new ArrayList<>();
    private static final List<Bramble> BRAMBLES = new ArrayList<>();

    /**
     * Per-player entries keyed by UUID, so a recast replaces the old one. DOUBLES holds a Petal
     * Step echo and GLAMOUR the active glamour. PARRY holds the last catch, waiting for a riposte;
     * FRAMES holds the same catch for its 4-tick follow-up window.
     */
    private static final Map<UUID, Echo> DOUBLES = new HashMap<>();
    private static final Map<UUID, Glamour> GLAMOUR = new HashMap<>();
    /**
     * Weak keys, so a mob that is no longer referenced elsewhere drops out without beguiles()
     * having to see it.
     */
    private static final Map<Mob, Beguile> BEGUILED = new WeakHashMap<>();
    private static final Map<UUID, Parry> PARRY = new HashMap<>();
    private static final Map<UUID, Parry> FRAMES = new HashMap<>();
    /**
     * RIPOSTE_AT blocks the thrust for 12 ticks after a riposte; BUD_UNTIL is the end of Last
     * Bloom's bud; BLOOM_SFX and DART_SFX are the last-sound stamps used by stamp(); LAST_READY
     * keeps the previous Last Bloom readiness so a change can be detected.
     */
    private static final Map<UUID, Long> RIPOSTE_AT = new HashMap<>();
    private static final Map<UUID, Long> BUD_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> BLOOM_SFX = new HashMap<>();
    private static final Map<UUID, Long> DART_SFX = new HashMap<>();
    private static final Map<UUID, Boolean> LAST_READY = new HashMap<>();
    // Per-attacker prick cooldowns.
    private static final Map<Integer, Long> PRICKED = new HashMap<>();

    /**
     * Static guard: the handlers are static, so only the first instance registers them and later
     * instances do not add duplicate tick or damage hooks.
     */
    private static boolean hooked;
    /**
     * Tick counter owned by this class. tick() increments it and reset() sets it back to 0. Every
     * expiry, cooldown stamp and cadence check here compares against it, not against world time.
     */
    private static long clock;

    public LiraelArsenal() {
        super("lirael", "thorn_regalia", Vfx.Palette.FAE);
        // The ALLOW_DAMAGE lambda returns false, which cancels the damage, only when a server
        // player's parry() catches the hit. Every other entity and source passes through.
        if (!hooked) {
            hooked = true;
            ServerTickEvents.END_SERVER_TICK.register(LiraelArsenal::tick);
            // The static lists and maps outlive a server instance, so stopping the server must
            // clear them, or entities from the old world would stay referenced.
            ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
            // Courtly Riposte's parry frame.
            ServerLivingEntityEvents.ALLOW_DAMAGE.register(
                    (entity, source, amount) ->
                            !(entity instanceof ServerPlayer p && LiraelArsenal.parry(p, source)));
        }
    }

    /**
     * Builds the three weapons by chaining calls on the inherited builder. The numbers in
     * Active.of, empowered, Charge.of and resonancePerHit go to the framework as given. Each cast
     * takes a GearUse and returns false only when it cannot place itself, or for the thrust right
     * after a riposte. The onLevel callbacks only draw charge-stage effects.
     */
    @Override
    protected void weapons() {
        // THORN QUEEN'S SCEPTER
        weapon(SCEPTER, 4.0F, -2.4F)
                // Volley of Moonlit Thorns: five homing darts.
                .primary(Active.of(80, LiraelArsenal::moonlitVolley).empowered(40, 1.2f))
                // Grasping Briars: root burst + bramble.
                .alternate(Active.of(200, LiraelArsenal::graspingBriars).empowered(50, 1.25f))
                // Moonfall: charged moon columns; stage 4 adds a full moon.
                .charge(Charge.of(4, 10).pose(ItemUseAnimation.TRIDENT)
                        .cast(Active.of(320, LiraelArsenal::moonfall).empowered(60, 1.25f))
                        .onLevel(LiraelArsenal::moonfallLevel))
                .passive(LiraelArsenal::thornsap)
                .resonancePerHit(10);

        // THORN-SONG RAPIER
        weapon(RAPIER, 7.0F, -2.0F)
                // Thorn-Song Thrust: a lunge that stabs as it goes.
                .primary(Active.of(100, LiraelArsenal::thornsongThrust).empowered(30, 1.25f))
                // Petal Step: blink to the target's flank, then glamour.
                .alternate(Active.of(180, LiraelArsenal::petalStep).empowered(40, 1.25f))
                // Courtly Riposte: held parry window, then the counter.
                .charge(Charge.of(1, 5).pose(ItemUseAnimation.BLOCK)
                        .cast(Active.of(240, LiraelArsenal::courtlyRiposte).empowered(50, 1.25f))
                        .onLevel(LiraelArsenal::riposteLevel))
                .passive(LiraelArsenal::thornbite)
                .resonancePerHit(8);

        // PETALSTORM FAN
        weapon(FAN, 6.0F, -2.0F)
                // Gale: forward cone blow -- knockback, clears projectiles.
                .primary(Active.of(100, LiraelArsenal::petalGale).empowered(30, 1.25f))
                // Wingbeat Waltz: whirl, then a backward leap into a glide.
                .alternate(Active.of(200, LiraelArsenal::wingbeatWaltz).empowered(40, 1.25f))
                // Petal Tempest: a drifting vortex that pulls, stings and bursts.
                .charge(Charge.of(3, 10).pose(ItemUseAnimation.BOW)
                        .cast(Active.of(300, LiraelArsenal::petalTempest).empowered(60, 1.25f))
                        .onLevel(LiraelArsenal::tempestLevel))
                .passive(LiraelArsenal::scatteringPetals)
                .resonancePerHit(10);
    }

    /**
     * allowDamage and allowDeath callbacks return false to block the damage or refuse the death,
     * as graceGuard and lastBloom show. onHurt runs after a hit lands; set.active binds
     * Thornbloom.
     */
    @Override
    protected void armor(ArmorKit set) {
        set.twoPiece(LiraelArsenal::moonlitGrace);
        set.fourPiece(LiraelArsenal::briarMantle);
        set.allowDamage(LiraelArsenal::graceGuard);
        set.allowDeath(LiraelArsenal::lastBloom);
        set.onHurt(LiraelArsenal::briarPrick);
        set.active(600, LiraelArsenal::thornbloom);
    }

    /* ===================== THORN QUEEN'S SCEPTER ===================== */

    /** Volley of Moonlit Thorns (PRIMARY): five homing darts spread over up
     *  to three marks. Empowered: darts pierce once and a second wave follows. */
    static boolean moonlitVolley(GearUse u) {
        // power() scales every damage figure in the cast. pierce is the number of extra marks a
        // dart may hit: stepDart decrements it per hit and stops the dart once it goes below zero,
        // so 0 gives one mark and 1 gives two.
        ServerLevel level = u.level();
        Player p = u.player();
        float pw = u.power();
        int pierce = u.empowered() ? 1 : 0;
        // Lock up to three marks and deal the darts between them.
        List<LivingEntity> targets = volleyTargets(level, p, 28.0, 3);
        // One Volley is shared by both waves, so the two-thorns-per-mark cap covers the whole
        // cast, not each wave.
        Volley v = new Volley();
        // Five darts fanned 15 degrees apart, with round-robin targets starting at index 0. With
        // three marks the first wave aims at marks 0,1,2,0,1.
        volleyWave(level, p, new float[]{-30f, -15f, 0f, 15f, 30f}, targets, 0, pw, pierce, v);
        Vec3 tip = GearKit.tip(p);
        GearKit.muzzle(level, p, MOON, 1.0);
        Vfx.ring(level, tip, MOON.glow(), 0.9, 8);
        Vfx.glint(level, tip, MOON.core(), 1.0);
        Vfx.debris(level, tip, PETAL, FAE.glow(), 5, 0.25);
        if (u.empowered()) {
            // The second wave reuses the targets locked at cast time and starts at index 5, so
            // with three marks it continues 2,0,1 and each mark ends up with three, three and two
            // darts. It runs only if the player is still alive in the level six ticks later, per
            // later().
            later(level, p, 6, () -> {
                volleyWave(level, p, new float[]{-10f, 0f, 10f}, targets, 5, pw, pierce, v);
                GearKit.muzzle(level, p, MOON, 0.8);
                Vfx.glint(level, GearKit.tip(p), MOON.core(), 0.8);
                Vfx.debris(level, GearKit.tip(p), PETAL, FAE.glow(), 3, 0.2);
            });
        }
        return true;
    }

    /**
     * Collects up to max marks: the looked-at target first, even outside the cone, then enemies
     * whose direction from the eye is within about 32 degrees of the look (dot above 0.85) and in
     * line of sight, nearest first. The result can be empty.
     */
    static private List<LivingEntity> volleyTargets(ServerLevel level, Player p, double range, int max) {
        List<LivingEntity> out = new ArrayList<>();
        LivingEntity first = GearKit.lookTarget(level, p, range);
        if (first != null) {
            out.add(first);
        }
        Vec3 eye = GearKit.eye(p);
        Vec3 look = p.getLookAngle();
        List<LivingEntity> rest = new ArrayList<>();
        for (LivingEntity e : GearKit.enemies(level, p, eye, range)) {
            if (e == first) {
                continue;
            }
            Vec3 to = center(e).subtract(eye);
            double d = to.lengthSqr();
            // The minimum squared distance keeps normalize() off a zero-length vector when an
            // entity's centre sits on the eye.
            if (d > 1.0E-4 && d <= range * range
                    && to.normalize().dot(look) > 0.85 && p.hasLineOfSight(e)) {
                rest.add(e);
            }
        }
        rest.sort(Comparator.comparingDouble(e -> e.distanceToSqr(eye)));
        for (LivingEntity e : rest) {
            if (out.size() >= max) {
                break;
            }
            out.add(e);
        }
        return out;
    }

    /**
     * Each dart starts at the weapon tip, heading along the look turned about the vertical by its
     * yaw offset, tilted up by 0.12 and normalized. It launches at 0.9 per tick for a 40-tick life
     * with a 0.45 hit radius.
     */
    static private void volleyWave(ServerLevel level, Player p, float[] yaws, List<LivingEntity> targets,
                           int first, float pw, int pierce, Volley v) {
        Vec3 look = p.getLookAngle();
        Vec3 from = GearKit.tip(p);
        for (int i = 0; i < yaws.length; i++) {
            Vec3 dir = look.yRot(yaws[i] * (float) (Math.PI / 180.0)).add(0, 0.12, 0).normalize();
            Dart d = dart(level, p, 0, from, dir.scale(0.9), 40, 0.45);
            // Reaching the per-player dart cap stops the whole wave, so the remaining yaw offsets
            // are never launched.
            if (d == null) {
                return; // at the per-player dart limit
            }
            // With no marks the dart has no target and flies straight. Otherwise first+i spreads
            // the wave over the marks round-robin.
            d.target = targets.isEmpty() ? null : targets.get((first + i) % targets.size());
            d.homing = 0.18;
            d.homingDelay = 4;
            // The constructor sets maxSpeed to the launch speed. Raising it to 1.3 with an accel
            // of 0.05 lets stepDart ramp the speed from 0.9 to 1.3 over eight ticks, and homing
            // starts only after age 4.
            d.maxSpeed = 1.3;
            d.accel = 0.05;
            d.pierce = pierce;
            // Only the base damage is stored. amp() is applied when the dart lands, so a mark that
            // bloomed in flight takes the 20 percent bonus.
            d.dmg = 6.0f * pw;
            d.onHit = (dart, e, at) -> {
                hit(dart.level, dart.owner, e, dart.dmg * amp(e), false);
                // At most two thorns per mark from one volley.
                int n = v.thorns.getOrDefault(e, 0);
                if (n < 2) {
                    v.thorns.put(e, n + 1);
                    thorn(dart.level, dart.owner, e, 1);
                }
                resonate(dart.owner, SCEPTER, 1.0f);
                Vfx.impact(dart.level, at, MOON, 0.45);
                Vfx.shards(dart.level, at, THORN.core(), 4, 0.25);
            };
        }
    }

    /** Grasping Briars (ALT): a root burst at the aimed ground and a bramble
     *  patch for five seconds. Empowered: up to two more foes nearby get
     *  bursts of their own. */
    static boolean graspingBriars(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        // aimGround returns null when there is no collision top or fluid surface within 8 blocks
        // below the look point, and the cast then fails without effects.
        Vec3 at = aimGround(level, p, 24.0);
        if (at == null) {
            return false; // no ground in reach
        }
        float pw = u.power();
        Vec3 tip = GearKit.tip(p);
        // Every burst announces itself: origin ring, runes, and a briar beam
        // reaching for the ground point.
        Vfx.telegraphCircle(level, at, 3.5, 10, THORN);
        Vfx.runeCircle(level, at, 3.5, THORN, 20, 0.05f, Vfx.Rune.GLYPH);
        Vfx.beam(level, tip, at.add(0, 0.3, 0), THORN, 0.18, 8);
        Vfx.flare(level, tip, THORN.glow(), 1.0, 6);
        // The telegraph shows first and the burst lands 10 ticks later. The bramble is planted at
        // the same point, so it is centred on the burst.
        later(level, p, 10, () -> {
            erupt(level, p, at, 3.5, pw);
            bramble(level, p, at, 3.0);
            sfx(level, at, "weapon.thornqueen_scepter.alt", 1.1f, 0.8f);
        });
        if (u.empowered()) {
            // Four ticks after the cast, the two nearest foes within 12 of the aim point whose
            // edge lies beyond 3.5, outside the main burst, each get a 2.5-radius burst 8 ticks
            // later. That is 12 ticks after the cast, two ticks after the main one, at where they
            // stood when picked.
            later(level, p, 4, () -> {
                // The two nearest foes beyond the burst get their own.
                for (LivingEntity e : GearKit.enemies(level, p, at, 12.0).stream()
                        .filter(e -> flatDist(e, at) > 3.5)
                        .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(at)))
                        .limit(2).toList()) {
                    // Snapping the foe's feet to the ground keeps the extra burst's disc and
                    // effects on the floor when the foe is airborne.
                    Vec3 c = ground(level, e.position());
                    Vfx.telegraphCircle(level, c, 2.5, 8, THORN);
                    Vfx.beam(level, at.add(0, 0.3, 0), c.add(0, 0.3, 0), THORN, 0.12, 8);
                    later(level, p, 8, () -> {
                        erupt(level, p, c, 2.5, pw);
                        bramble(level, p, c, 2.5);
                        sfx(level, c, "weapon.thornqueen_scepter.alt", 0.8f, 0.95f);
                    });
                }
            });
        }
        return true;
    }

    /**
     * Hits enemies whose edge is within r of the point and who overlap a band 2 below to 2 above
     * it. amp() is read before the two thorns are added, so a bloom this burst causes does not
     * boost its own damage.
     */
    static private void erupt(ServerLevel level, Player p, Vec3 at, double r, float pw) {
        for (LivingEntity e : disc(level, p, at, r, 2.0, 2.0)) {
            hit(level, p, e, 14.0f * pw * amp(e), false);
            thorn(level, p, e, 2);
            // Bosses are skipped by root() anyway. This branch gives them a short one-second
            // slowness in place of the root and pull.
            if (boss(e)) {
                // Bosses are only slowed.
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 0, false, false, true));
            } else if (e.isAlive()) {
                root(e, 40);
                // Yank toward the point.
                Vec3 pull = at.subtract(e.position());
                // The pull is 15 percent of the horizontal offset to the point, so a foe 3 blocks
                // out is pushed 0.45 toward it with a 0.1 lift.
                e.push(pull.x * 0.15, 0.1, pull.z * 0.15);
                e.syncVelocity = true;
                Vfx.ring(level, e.position(), THORN.glow(), 0.8, 40);
            }
            resonate(p, SCEPTER, 2.0f);
        }
        // The floor breaks with it: cracks and briar lashes.
        Vfx.groundCrack(level, at, r, THORN);
        Vfx.shockwave(level, at, THORN, r);
        // The 3.5-radius main burst gets 8 lashes and the 2.5-radius empowered bursts get 6,
        // spaced evenly around the rim from a random starting angle.
        int lashes = r >= 3.0 ? 8 : 6;
        double phase = level.getRandom().nextDouble() * Math.PI * 2;
        for (int k = 0; k < lashes; k++) {
            double a = phase + Math.PI * 2 * k / lashes;
            Vec3 rim = ground(level, at.add(Math.cos(a) * r, 0, Math.sin(a) * r));
            Vfx.claw(level, rim.add(0, 1.0, 0), yawTo(at, rim), -60.0f, 1.6, THORN);
            Vfx.shards(level, rim.add(0, 0.4, 0), THORN.core(), 3, 0.35);
        }
        Vfx.pillar(level, at, THORN, 2.4, 0.5);
        Vfx.debris(level, at.add(0, 0.5, 0), LEAF, THORN.smoke(), 16, 0.35);
    }

    /** Moonfall (CHARGE, 4 stages): 1+stage moon columns around the aim
     *  point, led onto nearby foes. Stage 4 adds a full-moon pillar.
     *  Empowered: each column throws three homing shards. */
    static boolean moonfall(GearUse u) {
        // Charge stage is at least 1 even at zero charge. scale = 0.5 + 0.5·power, so power 1.0
        // gives 1.0 and power 1.25 gives 1.125; it sizes harvests only.
        ServerLevel level = u.level();
        Player p = u.player();
        int lvl = Math.max(1, u.charge());
        float pw = u.power();
        float scale = 0.5f + 0.5f * pw;
        boolean emp = u.empowered();
        // One Heal is shared by every column and the full moon, so settle()'s 8-health cap applies
        // to the whole cast rather than to each column.
        Heal heal = new Heal(); // shared: settles for the whole cast
        Vec3 g = aimGround(level, p, 32.0);
        // Fall back to the look point when no ground is in reach.
        Vec3 aim = g != null ? g : GearKit.lookPoint(level, p, 32.0);
        // cols is 1 + stage, so stage 4 drops five columns. The aim point always takes the first.
        int cols = 1 + lvl;
        List<Vec3> spots = new ArrayList<>();
        spots.add(aim);
        // Columns lead each foe's movement; blooming and heavily thorned
        // foes first.
        List<LivingEntity> foes = new ArrayList<>(GearKit.enemies(level, p, aim, 10.0));
        // Ranks foes within 10 of the aim: blooming ones first, then more thorn stacks, then
        // nearest. Each chosen foe's column lands where it would be after 10 ticks at its current
        // horizontal velocity.
        foes.sort(Comparator.<LivingEntity>comparingInt(e -> blooming(e) ? 0 : 1)
                .thenComparingInt(e -> -stacks(e))
                .thenComparingDouble(e -> e.distanceToSqr(aim)));
        for (LivingEntity e : foes) {
            if (spots.size() >= cols) {
                break;
            }
            Vec3 v = e.getDeltaMovement();
            spots.add(ground(level, e.position().add(v.x * 10, 0, v.z * 10)));
        }
        // Unfilled columns are spaced evenly on a 3-block circle around the aim. With stage 3 and
        // one foe, two columns land at a random angle and its opposite. When left is 0 the loop
        // body never runs, so there is no division by zero.
        int left = cols - spots.size();
        double phase = level.getRandom().nextDouble() * Math.PI * 2;
        for (int j = 0; j < left; j++) {
            double a = phase + Math.PI * 2 * j / left;
            spots.add(ground(level, aim.add(Math.cos(a) * 3.0, 0, Math.sin(a) * 3.0)));
        }
        // Columns fall 6 ticks apart; only the first plays the sound.
        for (int k = 0; k < spots.size(); k++) {
            Vec3 c = spots.get(k);
            boolean first = k == 0;
            if (first) {
                Vfx.telegraphCircle(level, c, 2.2, 12, MOON);
            } else {
                later(level, p, 6 * k, () -> Vfx.telegraphCircle(level, c, 2.2, 12, MOON));
            }
            later(level, p, 6 * k + 12, () -> column(level, p, c, pw, scale, emp, heal, first));
        }
        // The stage-4 full moon lands at 46 ticks, after the last column at 36, so it can harvest
        // what the columns left.
        if (lvl >= 4) {
            Vfx.telegraphCircle(level, aim, 5.0, 46, MOON);
            later(level, p, 46, () -> fullMoon(level, p, aim, pw, scale, heal));
        }
        Vec3 tip = GearKit.tip(p);
        GearKit.muzzle(level, p, MOON, 1.1);
        Vfx.beam(level, tip, tip.add(0, 5, 0), MOON, 0.15, 6);
        Vfx.glint(level, tip, MOON.core(), 1.2);
        return true;
    }

    /**
     * The disc reaches 1 below and 10 above the column's base, so airborne foes are struck. Bloom
     * is checked before the hit: a blooming foe is harvested, any other gains a thorn.
     */
    static private void column(ServerLevel level, Player p, Vec3 c, float pw, float scale,
                       boolean emp, Heal heal, boolean first) {
        Set<LivingEntity> struck = new HashSet<>();
        for (LivingEntity e : disc(level, p, c, 2.2, 1.0, 10.0)) {
            struck.add(e);
            boolean bloom = blooming(e);
            hit(level, p, e, 14.0f * pw * amp(e), false);
            if (bloom) {
                harvest(level, p, e, scale, heal);
            } else {
                thorn(level, p, e, 1);
            }
            // Bosses and foes killed by the hit are not lifted.
            if (!boss(e) && e.isAlive()) {
                e.push(0, 0.35, 0);
                e.syncVelocity = true;
            }
            resonate(p, SCEPTER, 2.0f);
        }
        // Settling after each column pays the heal owed so far. heal.given keeps counting across
        // columns, so later columns only pay what is left of the 8 cap.
        settle(level, p, heal);
        Vfx.beam(level, c.add(0, 14, 0), c, MOON, 0.9, 8);
        Vfx.pillar(level, c, MOON, 6.0, 1.1);
        Vfx.shockwave(level, c, MOON, 2.4);
        Vfx.glint(level, c.add(0, 2, 0), MOON.core(), 1.4);
        Vfx.shards(level, c.add(0, 0.5, 0), MOON.core(), 8, 0.4);
        if (first) {
            sfx(level, c, "weapon.thornqueen_scepter.column", 1.2f, 1.0f);
        }
        // Empowered shards rank foes within 8 that this column missed ahead of those it struck,
        // then by distance. Shard i takes pool index i mod min(3, size), so a pool of two gets
        // targets 0,1,0.
        if (emp) {
            // Three shards thrown off the column, homing on nearby foes it
            // missed first.
            Vec3 from = c.add(0, 1.2, 0);
            List<LivingEntity> pool = new ArrayList<>(GearKit.enemies(level, p, from, 8.0));
            pool.sort(Comparator.<LivingEntity>comparingInt(e -> struck.contains(e) ? 1 : 0)
                    .thenComparingDouble(e -> e.distanceToSqr(from)));
            double a0 = level.getRandom().nextDouble() * Math.PI * 2;
            for (int i = 0; i < 3; i++) {
                double a = a0 + Math.PI * 2 * i / 3;
                Vec3 dir = new Vec3(Math.cos(a), 0.4, Math.sin(a)).normalize();
                Dart d = dart(level, p, 1, from, dir.scale(0.8), 30, 0.35);
                if (d == null) {
                    // At the dart cap the remaining shards of this column are simply not thrown.
                    return;
                }
                d.target = pool.isEmpty() ? null : pool.get(i % Math.min(3, pool.size()));
                d.homing = 0.25;
                d.homingDelay = 3;
                d.maxSpeed = 1.2;
                d.accel = 0.05;
                d.dmg = 5.0f * pw;
                d.onHit = (dart, e, at) -> {
                    hit(dart.level, dart.owner, e, dart.dmg * amp(e), false);
                    thorn(dart.level, dart.owner, e, 1);
                    Vfx.impact(dart.level, at, MOON, 0.35);
                    Vfx.shards(dart.level, at, MOON.core(), 3, 0.25);
                };
            }
        }
    }

    /**
     * Hits at 26·power with amp, then harvests every foe in the 5-radius disc. A bloom is consumed
     * whole, otherwise any stacks; foes the columns already harvested have little left.
     */
    static private void fullMoon(ServerLevel level, Player p, Vec3 aim, float pw, float scale,
                         Heal heal) {
        for (LivingEntity e : disc(level, p, aim, 5.0, 1.0, 10.0)) {
            hit(level, p, e, 26.0f * pw * amp(e), false);
            harvest(level, p, e, scale, heal);
            if (!boss(e) && e.isAlive()) {
                GearKit.knockAway(e, aim, 0.6, 0.4);
            }
        }
        settle(level, p, heal);
        Vfx.beam(level, aim.add(0, 20, 0), aim, MOON, 2.4, 12);
        Vfx.heavyImpact(level, aim, MOON, 1.6);
        Vfx.nova(level, aim.add(0, 1.0, 0), MOON, 5.0);
        // Astral runes on the ground and a bolt from above.
        Vfx.runeCircle(level, aim, 5.0, MOON, 40, -0.06f, Vfx.Rune.ASTRAL);
        Vfx.lightning(level, aim.add(0, 16.0, 0), aim, MOON, 4);
        sfx(level, aim, "weapon.thornqueen_scepter.fullmoon", 1.8f, 0.9f);
    }

    /**
     * Charge-stage callback; draws effects only. The rune circle and flare grow with the stage,
     * and the last stage adds a charge-up and a pillar.
     */
    static void moonfallLevel(ServerLevel level, Player p, WeaponKit w,
                                      int lvl, boolean max) {
        Vec3 feet = ground(level, p.position());
        Vec3 tip = GearKit.tip(p);
        Vfx.runeCircle(level, feet, 1.4 + 0.4 * lvl, MOON,
                24, 0.05f, Vfx.Rune.ASTRAL);
        Vfx.flare(level, tip, MOON.core(), 0.7 + 0.25 * lvl, 6);
        Vfx.wisps(level, chest(p), MOON, lvl, 1.0, 20);
        if (max) {
            Vfx.chargeUp(level, tip, MOON, 12);
            Vfx.pillar(level, feet, MOON, 3.0, 0.4);
        }
    }

    /** Thorn Sap (PASSIVE): melee hits stack a thorn; hitting a blooming
     *  mark heals 2 health, at most once a second. */
    static void thornsap(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        // Only players trigger the passive. A non-player wielder's hits add nothing.
        if (!(a instanceof Player p)) {
            return;
        }
        // A glamoured hit adds its own two thorns before this one, so a glamoured strike totals
        // three.
        glamourStrike(level, p, t); // a glamoured first strike lands its bonus
        thorn(level, p, t, 1);
        GearKit.hitSpark(level, t, THORN);
        GearState st = GearState.of(p);
        // The heal uses the bloom as it stands after the thorn above. A mark this hit just brought
        // to five counts as blooming, so it heals at once.
        if (blooming(t) && st.ready(SAP)) {
            st.cooldown(SAP, 20);
            p.heal(2.0f);
            // A trail from the mark back to the wielder.
            Vfx.dashTrail(level, center(t), chest(p), FAE);
            Vfx.auraRing(level, p.position(), FAE, 0.7);
            GearKit.procSound(level, t, SCEPTER);
        }
    }

    /* ===================== THORN-SONG RAPIER ===================== */

    /** Thorn-Song Thrust (PRIMARY): a short lunge that cuts every foe along
     *  its line. Empowered: a crescent cut where it ends. */
    static boolean thornsongThrust(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        // Not right after a riposte.
        Long rip = RIPOSTE_AT.get(p.getUUID());
        // Thrusting is refused for 12 ticks after a riposte. The cast reports failure so the
        // framework handles the refusal.
        if (rip != null && clock - rip < 12) {
            return false;
        }
        // Pitch is clamped to plus or minus 20 degrees, so looking steeply up or down still gives
        // a mostly level lunge.
        Vec3 dir = Vec3.directionFromRotation(
                Mth.clamp(p.getXRot(), -20.0f, 20.0f), p.getYRot()).normalize();
        // Five ticks at 1.2 blocks per tick, about 6 blocks nominal. stepLunge re-applies the
        // velocity every tick and handles hits and the end.
        lunge(new Lunge(level, p, dir, 5, 1.2, u.power(), u.empowered(), false));
        // Bright lines the moment it starts.
        Vfx.streaks(level, chest(p), dir, FAE, 10);
        Vfx.flare(level, GearKit.tip(p), FAE.core(), 1.2, 6);
        return true;
    }

    /**
     * Flags any earlier lunge of the same player as done; stepLunge then drops it on its next step
     * without braking. Setting the velocity here starts the move on the cast tick, before the
     * first step runs.
     */
    static private void lunge(Lunge l) {
        // A new lunge ends the player's previous one.
        for (Lunge o : LUNGES) {
            if (o.p == l.p) {
                o.done = true;
            }
        }
        LUNGES.add(l);
        l.p.setDeltaMovement(l.dir.scale(l.speed));
        l.p.syncVelocity = true;
        l.p.resetFallDistance();
    }

    /** Crescent cut: a sweep around the player that spares what is behind. */
    static private void crescentCut(ServerLevel level, Player p, Vec3 dir, float pw) {
        // A purely vertical direction has no horizontal part, so the player's flat look is used.
        Vec3 flat = dir.horizontal().lengthSqr() > 1.0E-4
                ? dir.horizontal().normalize() : GearKit.flatLook(p);
        for (LivingEntity e : disc(level, p, p.position(), 3.5, 2.0, 3.0)) {
            // The crescent cuts ahead, not across the player's back.
            Vec3 to = e.position().subtract(p.position()).horizontal();
            // Foes more than 120 degrees off the forward direction (dot at or below -0.5) are
            // spared, leaving a 240-degree sweep that matches the first drawn arc. A foe standing
            // exactly on the player's position is not filtered.
            if (to.lengthSqr() > 1.0E-4 && to.normalize().dot(flat) <= -0.5) {
                continue;
            }
            hit(level, p, e, 10.0f * pw * amp(e), true);
            thorn(level, p, e, 1);
            GearKit.hitSpark(level, e, MOON);
        }
        Vec3 chest = chest(p);
        float yaw = yawOf(flat);
        // Two crossing arcs, moon and fae.
        Vfx.slashArc(level, chest, yaw, 0.0f, 0.0f, 3.5, MOON, 240.0f);
        Vfx.slashArc(level, chest, yaw, 0.0f, 20.0f, 3.2, FAE, -200.0f);
        Vfx.ring(level, p.position(), MOON.glow(), 3.5, 10);
        sfx(level, chest, "weapon.briar_rapier.release", 1.1f, 1.2f);
    }

    /** Petal Step (ALT): blink behind or beside the look target, or up to 8
     *  blocks ahead, then glamour. Empowered: the vacated spot keeps an echo
     *  for 4 s that repeats rapier hits. */
    static boolean petalStep(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float pw = u.power();
        LivingEntity target = GearKit.lookTarget(level, p, 18.0);
        Vec3 spot = null;
        if (target != null) {
            // The target's heading uses its yaw alone. The candidates, tried in order, are behind
            // it and then its two sides, each half its width plus one block from its position.
            Vec3 f = Vec3.directionFromRotation(0, target.getYRot()); // its heading
            double d = target.getBbWidth() / 2.0f + 1.0;
            for (Vec3 side : new Vec3[]{f.scale(-1), f.yRot((float) Math.PI / 2), f.yRot(-(float) Math.PI / 2)}) {
                Vec3 at = target.position().add(side.scale(d));
                if (fits(level, p, at)) {
                    spot = at;
                    break;
                }
            }
        } else {
            Vec3 flat = GearKit.flatLook(p);
            Vec3 from = p.position().add(0, 0.9, 0);
            // Without a target, a ray from waist height finds how far 8 blocks ahead is clear. The
            // search then walks back in 0.5 steps from half a block short of any hit. A wall at
            // 1.5 gives a reach of 1.0, below the 2-block minimum, so the cast fails.
            BlockHitResult hr = level.clip(new ClipContext(from, from.add(flat.scale(8.0)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            double reach = hr.getType() == HitResult.Type.MISS
                    ? 8.0 : hr.getLocation().distanceTo(from) - 0.5;
            for (double d = reach; d >= 2.0; d -= 0.5) {
                Vec3 at = p.position().add(flat.scale(d));
                if (fits(level, p, at)) {
                    spot = at;
                    break;
                }
            }
        }
        if (spot == null) {
            return false;
        }
        Vec3 from = p.position();
        Vec3 fromChest = chest(p);
        // blinkTo checks the fit again before teleporting and turns the player to face the target
        // when there is one.
        if (!blinkTo(level, p, spot, target)) {
            return false;
        }
        // The vacated spot bursts into petals; a trail joins it to the new one.
        Vfx.debris(level, fromChest, PETAL, FAE.glow(), 20, 0.4);
        Vfx.vortex(level, from, 0.8, 2.2, FAE, 8);
        Vfx.flare(level, fromChest, FAE.glow(), 1.8, 6);
        Vec3 chest = chest(p);
        Vfx.dashTrail(level, fromChest, chest, FAE);
        // Petals at the arrival.
        Vfx.debris(level, chest, PETAL, FAE.glow(), 16, 0.35);
        Vfx.glint(level, chest, FAE.core(), 1.2);
        // The arrival strike needs a target that survived until now. Aiming at open ground only
        // blinks and glamours.
        if (target != null && target.isAlive()) {
            hit(level, p, target, 10.0f * pw * amp(target), true);
            thorn(level, p, target, 2);
            resonate(p, RAPIER, 3);
            Vfx.slashArc(level, chest, yawTo(p.position(), target.position()),
                    0, -35, 2.6, THORN, 150f);
            Vfx.impact(level, center(target), THORN, 0.7);
        }
        glamour(level, p, 60);
        if (u.empowered()) {
            // The echo is stored at the vacated feet position for 80 ticks and replaces any
            // earlier one. thornbite reads it to repeat rapier hits.
            DOUBLES.put(p.getUUID(), new Echo(level, from, clock + 80));
            Vfx.pillar(level, from, FAE, 2.0, 0.35);
            Vfx.wisps(level, from.add(0, 1.0, 0), FAE, 4, 0.5, 80);
        }
        p.resetFallDistance();
        return true;
    }

    /** Courtly Riposte (CHARGE): consume a fresh parry -- step in to the
     *  attacker and strike, or from too far send a homing moon blade -- or,
     *  with no parry, a short feinting lunge. */
    static boolean courtlyRiposte(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float pw = u.power();
        float scale = 0.5f + 0.5f * pw;
        Heal heal = new Heal();
        // The catch is removed whether or not it is used, so one parry feeds at most one riposte.
        Parry pr = PARRY.remove(p.getUUID());
        // A catch older than 6 ticks is ignored and the cast falls to the feint.
        LivingEntity a = pr != null && clock - pr.at() <= 6 ? pr.attacker() : null;
        if (a != null && a.isAlive() && !a.isRemoved() && a.level() == level) {
            RIPOSTE_AT.put(p.getUUID(), clock);
            double dist = a.distanceTo(p);
            boolean near = false;
            // Within 12 blocks the player steps in on their own side of the attacker, half its
            // width plus 1.2 from its position. If that spot is blocked, the strike still lands in
            // place only within 4 blocks.
            if (dist <= 12.0) {
                // Step in next to the attacker, on the player's side.
                Vec3 away = p.position().subtract(a.position()).horizontal();
                Vec3 dir = away.lengthSqr() > 1.0E-4
                        ? away.normalize() : GearKit.flatLook(p).scale(-1);
                Vec3 spot = a.position().add(dir.scale(a.getBbWidth() / 2.0f + 1.2));
                Vec3 from = chest(p);
                if (blinkTo(level, p, spot, a)) {
                    near = true;
                    Vfx.dashTrail(level, from, chest(p), MOON);
                } else {
                    near = dist <= 4.0; // adjacent but wedged: stand and strike
                }
            }
            if (near) {
                riposte(level, p, a, pw, scale, heal, u.empowered());
            } else {
                // Too far to step in: a homing moon blade instead.
                Vec3 tip = GearKit.tip(p);
                Vec3 to = center(a).subtract(tip);
                // The moon blade is kind 2 at speed 1.6, 30-tick life and 0.8 radius. accel stays
                // 0 and maxSpeed equals the launch speed, so it never speeds up. It homes from the
                // first tick.
                Dart d = dart(level, p, 2, tip,
                        (to.lengthSqr() > 1.0E-4 ? to.normalize() : p.getLookAngle()).scale(1.6),
                        30, 0.8);
                if (d != null) {
                    d.target = a;
                    d.homing = 0.2;
                    d.homingDelay = 0;
                    d.dmg = 16.0f * pw;
                    d.onHit = (dart, e, at) -> {
                        hit(dart.level, dart.owner, e, dart.dmg * amp(e), false);
                        thorn(dart.level, dart.owner, e, 2);
                        // The blade lands later, so it harvests and settles into the cast's Heal
                        // itself. The settle after the branch finds nothing owed on this path and
                        // returns early.
                        harvest(dart.level, dart.owner, e, scale, heal);
                        settle(dart.level, dart.owner, heal);
                        Vfx.impact(dart.level, at, MOON, 0.8);
                        Vfx.slashArc(dart.level, center(e), yawOf(dart.vel),
                                0, 45.0f, 2.0, MOON, 150.0f);
                        Vfx.glint(dart.level, at, MOON.core(), 1.2);
                    };
                }
                Vfx.slashArc(level, chest(p), p.getYRot(), p.getXRot(),
                        0, 2.6, MOON, 150f);
                Vfx.flare(level, tip, MOON.core(), 1.4, 6);
            }
        } else {
            feint(level, p, pw);
        }
        settle(level, p, heal);
        return true;
    }

    static private void riposte(ServerLevel level, Player p, LivingEntity a, float pw,
                        float scale, Heal heal, boolean emp) {
        // Thorns are added before the harvest, so they are consumed at once. A foe holding two
        // stacks reaches five, blooms, and the harvest then takes the bloom: 16·scale to it and
        // splash to its neighbours.
        hit(level, p, a, 20.0f * pw * amp(a), true);
        thorn(level, p, a, 3);
        harvest(level, p, a, scale, heal);
        if (!boss(a) && a.isAlive()) {
            GearKit.knockAway(a, p.position(), 0.6, 0.25);
            // Weakness is applied with the player as its source, and only to non-boss attackers
            // still alive.
            a.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0), p);
        }
        resonate(p, RAPIER, 4);
        // Two crossing arcs, moon and thorn.
        Vec3 chest = chest(p);
        float yaw = yawTo(p.position(), a.position());
        float pitch = p.getXRot();
        Vfx.slashArc(level, chest, yaw, pitch, 45, 3.0, MOON, 170.0f);
        Vfx.slashArc(level, chest, yaw, pitch, -45, 3.0, THORN, -170.0f);
        Vfx.heavyImpact(level, a.position(), MOON, 0.8);
        Vfx.impactFrame(level, center(a), 6.0, MOON.core(), 0.3f);
        if (emp) {
            // The empowered circle hits and harvests every other foe within 5, using the same
            // Heal, so the cast's heal cap covers them too.
            for (LivingEntity e : disc(level, p, p.position(), 5.0, 2.0, 3.0)) {
                if (e != a) {
                    hit(level, p, e, 12.0f * pw * amp(e), true);
                    harvest(level, p, e, scale, heal);
                    GearKit.hitSpark(level, e, MOON);
                }
            }
            // Empowered: a full circle cut around the player.
            Vfx.slashArc(level, chest, yaw, 0.0f, 0.0f, 5.0, MOON, 360.0f);
            Vfx.nova(level, chest, MOON, 5.0);
            sfx(level, chest, "weapon.briar_rapier.release", 1.2f, 0.9f);
        }
    }

    static private void feint(ServerLevel level, Player p, float pw) {
        // No parry to answer: a short lunge that stops at the first foe.
        Vec3 dir = Vec3.directionFromRotation(
                Mth.clamp(p.getXRot(), -20.0f, 20.0f), p.getYRot()).normalize();
        // The feint lunge is 3 ticks at 7/6 blocks per tick, 3.5 blocks nominal. feint=true makes
        // cut() stop at the first foe and skips the end beam and crescent.
        lunge(new Lunge(level, p, dir, 3, 1.1666666666666667, pw, false, true));
        Vec3 chest = chest(p);
        Vfx.streaks(level, chest, dir, FAE, 6);
        Vfx.slashArc(level, chest, p.getYRot(), p.getXRot(),
                90.0f, 2.4, FAE, 60f);
        Vfx.glint(level, GearKit.tip(p), FAE.core(), 0.8);
    }

    /**
     * Charge-stage callback for the single-stage riposte; it ignores lvl and max and plays the
     * same cue each time.
     */
    static void riposteLevel(ServerLevel level, Player p, WeaponKit w,
                                     int lvl, boolean max) {
        Vec3 tip = GearKit.tip(p);
        Vfx.ring(level, p.position(), MOON.glow(), 1.0, 20);
        Vfx.flare(level, tip, MOON.glow(), 0.8, 20);
        Vfx.glint(level, tip, MOON.core(), 0.8);
    }

    /* --- Courtly Riposte's parry frame (ALLOW_DAMAGE hook) --- */

    /** True when the held rapier catches this hit. A catch needs a living,
     *  non-player attacker in front and within 24 blocks while the rapier
     *  has been held 5..25 ticks; it opens a 4-tick frame in which further
     *  hits from the same attacker are caught too. Caught projectiles are
     *  discarded. */
    static private boolean parry(ServerPlayer p, DamageSource source) {
        // The follow-up frame is checked before the hold. Within 4 ticks of a catch, further hits
        // from the same attacker are cancelled even after the rapier is released. A stale frame is
        // removed here when found.
        UUID id = p.getUUID();
        // The 4-tick frame after a catch.
        Parry frame = FRAMES.get(id);
        if (frame != null) {
            if (clock - frame.at() > 4) {
                FRAMES.remove(id);
            } else if (source.getEntity() == frame.attacker()
                    && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                deflect(source);
                return true;
            }
        }
        // The catch itself: only while holding the rapier.
        if (!p.isUsingItem() || !(p.getUseItem().getItem() instanceof MysticWeapon
                w && RAPIER.equals(w.gearId()))) {
            return false;
        }
        // Held time must be 5 to 25 ticks inclusive; holds() draws the same window.
        int held = p.getTicksUsingItem();
        if (held < 5 || held > 25) {
            return false;
        }
        // Sources without a living causing entity, such as environmental damage, skip this branch
        // and are never caught.
        if (source.getEntity() instanceof LivingEntity a) {
            if (a == p || a instanceof Player
                    || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                    || source.is(DamageTypeTags.IS_FALL)
                    || source.is(DamageTypeTags.IS_FIRE)
                    || source.is(DamageTypeTags.IS_DROWNING)
                    || source.is(DamageTypeTags.IS_FREEZING)) {
                return false;
            }
            // Facing check against where the attack comes from.
            Vec3 src = source.getSourcePosition();
            Vec3 from = src != null ? src : a.position();
            Vec3 to = from.subtract(p.position()).horizontal();
            Vec3 look = p.getLookAngle().horizontal();
            if (to.lengthSqr() > 1.0E-4 && look.lengthSqr() > 1.0E-4
                    && to.normalize().dot(look.normalize()) < COS_100) {
                return false;
            }
            if (a.distanceTo(p) > 24.0f) {
                return false;
            }
            ServerLevel level = p.level();
            // The same record goes into both maps: PARRY waits for the riposte cast, FRAMES opens
            // the follow-up window. Both are stamped with the current clock.
            Parry pr = new Parry(a, clock);
            PARRY.put(id, pr);
            FRAMES.put(id, pr);
            deflect(source);
            Vec3 pt = GearKit.eye(p).add(p.getLookAngle().scale(0.8));
            Vfx.glint(level, pt, MOON.core(), 1.8);
            Vfx.ring(level, pt, MOON.glow(), 1.4, 8);
            Vfx.shards(level, pt, MOON.core(), 10, 0.5);
            Vfx.sparks(level, pt, FAE.core(), 12, 0.5, 0.15);
            Vfx.flash(level, pt, 10.0, MOON.core(), 0.35f);
            sfx(level, pt, "weapon.briar_rapier.parry", 1.2f, 1.3f);
            // End the hold next tick so the riposte casts.
            later(level, p, 1, () -> {
                if (p.isUsingItem() && p.getUseItem().getItem() instanceof MysticWeapon mw
                        && RAPIER.equals(mw.gearId())) {
                    p.releaseUsingItem();
                }
            });
            return true;
        }
        return false; // no living attacker
    }

    /**
     * Only a projectile that is the direct entity of the source is removed. Melee hits pass
     * through this unchanged.
     */
    static private void deflect(DamageSource source) {
        // A caught projectile is discarded, not bounced.
        if (source.getDirectEntity() instanceof Projectile pr && !pr.isRemoved()) {
            if (pr.level() instanceof ServerLevel level) {
                Vfx.shards(level, pr.position(), MOON.core(), 4, 0.3);
            }
            pr.discard();
        }
    }

    /* --- Thorn-Song Rapier passives --- */

    /** Thornbite (PASSIVE): one thorn per hit, two on a falling crit; also
     *  triggers a Petal Step echo. */
    static void thornbite(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) {
            return;
        }
        glamourStrike(level, p, t);
        // Crit is judged from the player's state at the hit: falling, off the ground, not
        // climbing, in water, riding or blinded.
        boolean crit = p.fallDistance > 0 && !p.onGround() && !p.onClimbable()
                && !p.isInWater() && !p.isPassenger() && !p.hasEffect(MobEffects.BLINDNESS);
        thorn(level, p, t, crit ? 2 : 1);
        GearKit.hitSpark(level, t, THORN);
        if (crit) {
            Vfx.glint(level, center(t), FAE.core(), 0.9);
            GearKit.procSound(level, t, RAPIER);
        }
        // Each rapier hit may also trigger the Petal Step echo, subject to the echo's own range
        // and cooldown.
        echo(level, p, t);
    }

    static private void echo(ServerLevel level, Player p, LivingEntity t) {
        Echo d = DOUBLES.get(p.getUUID());
        // The echo must be in the same level and not expired, and the struck foe must be within 16
        // blocks of the vacated spot.
        if (d == null || d.level() != level || clock >= d.until()
                || t.distanceToSqr(d.at()) > 16.0 * 16.0) {
            return;
        }
        GearState st = GearState.of(p);
        if (!st.ready(ECHO)) {
            return;
        }
        st.cooldown(ECHO, 10);
        Vec3 from = d.at().add(0, 1.0, 0);
        // The echo strikes 3 ticks later for a flat 6 with amp at that moment, not scaled by
        // power. It is skipped if the foe died or changed level.
        later(level, p, 3, () -> {
            if (t.isAlive() && t.level() == level) {
                // The echo strikes from the vacated spot.
                Vec3 c = center(t);
                Vfx.dashTrail(level, from, c, FAE);
                Vfx.slashArc(level, c, yawTo(from, t.position()),
                        0, 45, 1.8, FAE, 120f);
                hit(level, p, t, 6.0f * amp(t), false);
                thorn(level, p, t, 1);
                GearKit.procSound(level, t, RAPIER);
            }
        });
    }

    /* --- Petalstorm Fan --- */

    /** Gale (PRIMARY): a forward cone blow -- shove, damage, and hostile
     *  projectiles cleared. Empowered: two more gusts with longer reach. */
    static boolean petalGale(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float pw = u.power();
        // The first gust reaches 8. Empowered casts add gusts of 10 at 5 ticks and 12 at 10 ticks;
        // only that third one passes last=true.
        gust(level, p, 8.0, pw, false);
        if (u.empowered()) {
            later(level, p, 5, () -> gust(level, p, 10.0, pw, false));
            later(level, p, 10, () -> gust(level, p, 12.0, pw, true));
        }
        return true;
    }

    static private void gust(ServerLevel level, Player p, double range, float pw, boolean last) {
        Vec3 chest = chest(p);
        Vec3 look = GearKit.flatLook(p);
        float yaw = p.getYRot();
        // Foes in a disc of the given range, 3 below to 4.8 above the feet, then limited to a
        // cone. A 0.64 dot is a half-angle of about 50 degrees.
        for (LivingEntity e : disc(level, p, p.position(), range, 3.0, 4.8)) {
            Vec3 to = e.position().subtract(p.position()).horizontal();
            if (to.lengthSqr() > 1.0E-4 && to.normalize().dot(look) < 0.64) {
                continue; // outside the ~50 degree half-angle
            }
            hit(level, p, e, 9.0f * pw * amp(e), false);
            thorn(level, p, e, 1);
            if (!boss(e) && e.isAlive()) {
                // The shove replaces nothing: 1.2 along the flat look plus 0.3 up is added to the
                // foe's current motion.
                e.push(look.x * 1.2, 0.3, look.z * 1.2);
                e.syncVelocity = true;
            }
            resonate(p, FAN, 1);
            Vec3 c = center(e);
            Vfx.impact(level, c, FAE, 0.45);
            Vfx.debris(level, c, PETAL, FAE.glow(), 4, 0.3);
        }
        // Non-player projectiles inside the cone are swept away.
        AABB box = new AABB(chest, chest).inflate(range);
        // Projectiles are gathered from a cube around the chest, skipping those a player owns.
        // Ownerless projectiles are included.
        for (Projectile pr : level.getEntitiesOfClass(Projectile.class, box,
                e -> e.isAlive() && !(e.getOwner() instanceof Player)))  {
            Vec3 to = pr.position().subtract(chest);
            Vec3 flat = to.horizontal();
            // Kept only within a sphere of the range and within 0.6·range vertically. Within one
            // block horizontally the cone test is skipped, so projectiles right at the player are
            // cleared from any side. At range 8 the vertical limit is 4.8.
            if (to.lengthSqr() > range * range || Math.abs(to.y) > range * 0.6
                    || (flat.lengthSqr() > 1.0 && flat.normalize().dot(look) < 0.64)) {
                continue;
            }
            Vec3 at = pr.position();
            pr.discard();
            Vfx.debris(level, at, PETAL, FAE.glow(), 6, 0.3);
            Vfx.glint(level, at, FAE.core(), 0.8);
        }
        // One arc, three fanning streaks and four widening bursts down the lane.
        Vfx.slashArc(level, chest, yaw, p.getXRot(), 0, 3.5, FAE, 110f);
        for (int k = -1; k <= 1; k++) {
            Vfx.streaks(level, chest, look.yRot(k * 25 * (float) (Math.PI / 180)), FAE, 10);
        }
        // Four slashes evenly down the lane: at range 8 they sit 2, 4, 6 and 8 blocks out, growing
        // from 1.5 to 3.0 in size.
        double step = range / 4.0;
        for (int k = 1; k <= 4; k++) {
            Vfx.slash(level, chest.add(look.scale(step * k)), yaw, FAE.glow(), 1.0 + 0.5 * k);
        }
        Vfx.debris(level, chest.add(look.scale(3.0)), PETAL, FAE.glow(), 20, 0.7);
        Vfx.debris(level, chest.add(look.scale(range * 0.75)), PETAL, THORN.glow(), 10, 0.5);
        GearKit.kick(level, p, 0.15);
        if (last) {
            Vfx.telegraphCone(level, ground(level, p.position()), yaw, 50, range, 4, FAE);
            sfx(level, chest, "weapon.petalstorm_fan.use", 1.2f, 0.85f);
        }
    }

    /** Wingbeat Waltz (ALT): a whirl around the player, then a backward
     *  leap into a slow-falling glide. Empowered: a second whirl on landing. */
    static boolean wingbeatWaltz(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        float pw = u.power();
        // The whirl hits the whole ring, 4.5 out and 2 below to 3.8 above, with no facing limit.
        for (LivingEntity e : disc(level, p, p.position(), 4.5, 2.0, 3.8)) {
            hit(level, p, e, 12.0f * pw * amp(e), false);
            thorn(level, p, e, 2);
            if (!boss(e) && e.isAlive()) {
                GearKit.knockAway(e, p.position(), 0.8, 0.35);
            }
            resonate(p, FAN, 2);
            Vfx.impact(level, center(e), FAE, 0.4);
        }
        Vec3 chest = chest(p);
        float yaw = p.getYRot();
        // Two crossing whirls, fae and thorn.
        Vfx.slashArc(level, chest, yaw, 0, 0, 4.5, FAE, 360.0f);
        Vfx.slashArc(level, chest, yaw + 180.0f, 0, 18.0f, 4.0, THORN, -330.0f);
        Vfx.shockwave(level, ground(level, p.position()), FAE, 4.5);
        Vfx.debris(level, chest, PETAL, FAE.glow(), 24, 0.55);
        Vfx.streaks(level, p.position(), UP, FAE, 10);
        Vfx.wisps(level, chest, FAE, 4, 1.2, 30);
        // Leap up and back.
        Vec3 f = GearKit.flatLook(p);
        // The velocity is replaced, not added: 0.45 back along the flat look and 0.85 up. Slow
        // Falling for 50 ticks covers the glide.
        p.setDeltaMovement(-f.x * 0.45, 0.85, -f.z * 0.45);
        p.syncVelocity = true;
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 50, 0, true, false, true));
        p.resetFallDistance();
        // Flags earlier glides of this player done so two glides never run together; a second
        // whirl still pending on the old one is dropped.
        for (Glide g : GLIDES) {
            if (g.p == p) {
                g.done = true;
            }
        }
        GLIDES.add(new Glide(level, p, pw, u.empowered()));
        return true;
    }

    /**
     * Uses the player's position when it fires, which is on landing or at glide age 40, and hits a
     * wider ring than the first whirl.
     */
    static private void secondWhirl(Glide g) {
        ServerLevel level = g.level;
        Player p = g.p;
        for (LivingEntity e : disc(level, p, p.position(), 5.5, 2.5, 3.5)) {
            hit(level, p, e, 12.0f * g.pw * amp(e), false);
            thorn(level, p, e, 2);
            if (!boss(e) && e.isAlive()) {
                GearKit.knockAway(e, p.position(), 0.9, 0.4);
            }
        }
        Vec3 chest = chest(p);
        Vfx.slashArc(level, chest, p.getYRot(), 0, 0, 5.5, FAE, 360.0f);
        Vfx.nova(level, chest, FAE, 5.5);
        Vfx.debris(level, chest, PETAL, FAE.glow(), 30, 0.7);
        sfx(level, chest, "weapon.petalstorm_fan.alt", 1.1f, 1.2f);
    }

    /** Petal Tempest (CHARGE, 3 stages): a vortex that drifts forward from 2
     *  blocks ahead, pulling and stinging foes, then bursts for 10+4 per
     *  stage. Empowered: foes held long enough are beguiled. */
    static boolean petalTempest(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        int lvl = Math.max(1, u.charge());
        Vec3 f = GearKit.flatLook(p);
        // Any live tempest of this player bursts before the new one spawns, so each player has at
        // most one drifting at a time.
        for (Tempest old : TEMPESTS) {
            if (old.p == p && !old.done) {
                burst(old);
            }
        }
        // The vortex starts on the ground 2 blocks ahead and drifts along the flat look. From the
        // Tempest constructor, stage 3 lives 100 ticks with radius 3.5.
        Tempest t = new Tempest(level, p, ground(level, p.position().add(f.scale(2.0))), f, lvl, u.power(), u.empowered());
        TEMPESTS.add(t);
        Vec3 chest = chest(p);
        Vfx.vortex(level, t.pos, t.r, 3.6, FAE, 10);
        Vfx.debris(level, chest, PETAL, FAE.glow(), 16, 0.6);
        Vfx.streaks(level, chest, f, FAE, 10);
        Vfx.flare(level, GearKit.tip(p), FAE.core(), 1.4, 6);
        return true;
    }

    /**
     * The done flag makes the burst run once, whether the tempest expired, ran out of floor, was
     * replaced or changed level.
     */
    static private void burst(Tempest t) {
        if (t.done) {
            return;
        }
        t.done = true;
        ServerLevel level = t.level;
        Player p = t.p;
        for (LivingEntity e : disc(level, p, t.pos, t.r + 1.0, 3.5, 3.5)) {
            // Damage is (10 + 4·stage)·power·amp: stage 3 at power 1 deals 22, or 26.4 to a
            // blooming foe.
            hit(level, p, e, (10 + 4 * t.lvl) * t.pw * amp(e), false);
            harvest(level, p, e, t.scale, t.heal);
            if (!boss(e) && e.isAlive()) {
                GearKit.knockAway(e, t.pos, 0.7, 0.5);
            }
        }
        // A petal nova at the vortex.
        Vec3 c = t.pos.add(0, 1.0, 0);
        Vfx.nova(level, c, FAE, t.r + 1.0);
        Vfx.explosion(level, c, FAE, t.r);
        Vfx.debris(level, t.pos.add(0, 1.5, 0), PETAL, FAE.glow(), 30, 0.8);
        sfx(level, t.pos, "weapon.petalstorm_fan.burst", 1.4f, 1.1f);
        // The heal is paid only while the owner is still in the tempest's level.
        if (p.level() == level) {
            settle(level, p, t.heal);
        }
        if (t.empowered) {
            // held grows by 10 at each sting, so a mob needs two stings, 20 ticks of ticking
            // inside the radius, before an empowered burst beguiles it.
            for (Map.Entry<LivingEntity, Integer> en : t.held.entrySet()) {
                if (en.getValue() >= 20 && en.getKey() instanceof Mob m
                        && m.isAlive() && !boss(m)) {
                    beguile(level, p, m);
                }
            }
        }
    }

    /**
     * Charge-stage callback; the ring, debris count and flare grow with the stage, and the last
     * stage adds a charge-up.
     */
    static void tempestLevel(ServerLevel level, Player p, WeaponKit w,
                                     int lvl, boolean max) {
        Vec3 chest = chest(p);
        Vfx.ring(level, p.position(), FAE.glow(), 1.0 + 0.5 * lvl, 10);
        Vfx.debris(level, chest, PETAL, FAE.glow(), 6 + 4 * lvl, 0.45);
        // The tip flare grows with each stage.
        Vfx.flare(level, GearKit.tip(p), FAE.core(), 0.8 + 0.3 * lvl, 6);
        if (max) {
            Vfx.chargeUp(level, chest, FAE, 10);
        }
    }

    /** Scattering Petals (PASSIVE): melee hits stack a thorn; hitting a
     *  blooming mark lashes the two nearest foes with petals. */
    static void scatteringPetals(ServerLevel level, LivingEntity a, LivingEntity t, ItemStack s) {
        if (!(a instanceof Player p)) {
            return;
        }
        glamourStrike(level, p, t);
        thorn(level, p, t, 1);
        GearKit.hitSpark(level, t, FAE);
        GearState st = GearState.of(p);
        // The lash needs the mark to be blooming after this hit's thorn, and SCATTER to be off
        // cooldown.
        if (!blooming(t) || !st.ready(SCATTER)) {
            return;
        }
        st.cooldown(SCATTER, 10);
        Vec3 c = center(t);
        // Candidates come from 7 around the mark's centre, excluding the mark, then are limited to
        // 5 by box distance. The two nearest by centre distance are lashed.
        List<LivingEntity> near = GearKit.enemies(level, p, c, 7.0).stream()
                .filter(e -> e != t && boxDist(e.getBoundingBox(), c) <= 5.0)
                .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(c)))
                .limit(2)
                .toList();
        for (LivingEntity e : near) {
            // The petals land two ticks later.
            later(level, p, 2, () -> {
                if (e.isAlive()) {
                    hit(level, p, e, 4.0f * amp(e), false);
                    thorn(level, p, e, 1);
                    Vfx.dashTrail(level, c, center(e), FAE);
                    Vfx.debris(level, center(e), PETAL, FAE.glow(), 5, 0.3);
                }
            });
        }
        if (!near.isEmpty()) {
            GearKit.procSound(level, t, FAN);
        }
    }

    /* ===================== ARMOR ===================== */

    /** 2pc Moonlit Grace: slow fall while sneaking in a fall; regeneration
     *  at night under open sky. */
    private static void moonlitGrace(ServerLevel level, Player p, int pieces) {
        // Every other tick, while sneaking and falling faster than 0.15 per tick and not
        // elytra-flying, flying or swimming, a 6-tick Slow Falling is reapplied, so it never
        // lapses while the conditions hold.
        if (clock % 2 == 0 && !p.onGround() && p.isShiftKeyDown()
                && p.getKnownMovement().y < -0.15
                && !p.isFallFlying() && !p.getAbilities().flying && !p.isInWater()) {
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 6, 0, true, false, false));
            if (clock % 4 == 0) {
                Vfx.trail(level, p.position().add(0, 1.2, 0), FAE, 0.35);
            }
            if (clock % 8 == 0) {
                Vfx.debris(level, p.position().add(0, 1.0, 0), PETAL, FAE.glow(), 2, 0.12);
            }
        }
        // Every 20 ticks, when the level reports dark outside and the block above the player's
        // head sees the sky, regeneration is handed to GearKit.keep.
        if (clock % 20 == 0 && level.isDarkOutside()
                && level.canSeeSky(p.blockPosition().above())) {
            GearKit.keep(p, MobEffects.REGENERATION, 0);
            if (clock % 60 == 0) {
                Vfx.auraRing(level, p.position(), MOON, 0.8);
            }
        }
    }

    /** 4pc Briar Mantle: a cue when Last Bloom is ready again, and a faint
     *  glint while it is. */
    private static void briarMantle(ServerLevel level, Player p, int pieces) {
        // put() returns the previous readiness. The cue plays only on a change from false to true;
        // on the first call for a player there is no previous value, so there is no cue.
        boolean ready = GearState.of(p).ready(LAST_BLOOM);
        Boolean was = LAST_READY.put(p.getUUID(), ready);
        Vec3 chest = chest(p);
        if (ready && was != null && !was) {
            Vfx.debris(level, chest, PETAL, THORN.glow(), 6, 0.2);
            Vfx.auraRing(level, p.position(), THORN, 0.8);
        }
        // While ready, a faint glint shows only on ticks where the clock is a multiple of 80.
        if (!ready || clock % 80 != 0) {
            return;
        }
        Vfx.glint(level, jitter(level, chest, 0.4), THORN.glow(), 0.4);
    }

    /**
     * Returning false blocks the damage. Fall damage is always blocked.
     */
    private static boolean graceGuard(ServerLevel level, Player p, DamageSource source, float amount, int pieces) {
        // Fall damage never lands.
        if (source.is(DamageTypeTags.IS_FALL)) {
            return false;
        }
        // During Last Bloom's bud only damage that bypasses invulnerability lands.
        Long bud = BUD_UNTIL.get(p.getUUID());
        // While the bud is active, everything is blocked except sources that bypass
        // invulnerability, so Last Bloom's 1 health is not taken straight away.
        return bud == null || bud <= clock
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** 4pc briar prick: melee attackers bleed thorns back. */
    private static void briarPrick(ServerLevel level, Player p, @Nullable LivingEntity attacker, DamageSource source, float taken, int pieces) {
        // Pricks need the full set, a melee attacker (the attacker is also the direct entity,
        // which excludes projectiles), a source other than thorns, a living attacker and a
        // distance of 6 blocks or less. Skipping thorns damage stops two thorn effects answering
        // each other.
        if (pieces < 4 || attacker == null || source.getDirectEntity() != attacker
                || source.is(DamageTypes.THORNS) || !attacker.isAlive()
                || attacker.distanceToSqr(p) > 36.0) {
            return;
        }
        // Keyed by entity id, at most one prick per attacker per 10 ticks. prune() clears old
        // entries.
        Long last = PRICKED.get(attacker.getId());
        if (last != null && clock - last < 10) {
            return;
        }
        PRICKED.put(attacker.getId(), clock);
        // Resetting the attacker's invulnerability lets the 4 thorns damage land even right after
        // it was hurt.
        attacker.setInvulnerableTime(0);
        attacker.hurtServer(level, p.damageSources().thorns(p), 4.0f);
        thorn(level, p, attacker, 2);
        Vfx.claw(level, center(attacker), yawTo(p.position(), attacker.position()),
                0, 1.2, THORN);
        GearKit.proc(level, attacker, THORN);
        GearKit.procSound(level, attacker, RAPIER);
    }

    /** 4pc Last Bloom: a killing blow is refused once per 3600 ticks --
     *  health to 1, harmful effects cleared, a 30-tick bud, then a bloom
     *  back to at least 40% health. */
    private static boolean lastBloom(ServerLevel level, Player p, DamageSource source, float amount, int pieces) {
        // Returning true lets the death happen. Deaths with too few pieces or from sources that
        // bypass invulnerability are never refused.
        if (pieces < 4 || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        GearState st = GearState.of(p);
        if (!st.ready(LAST_BLOOM)) {
            return true;
        }
        // 3600 ticks is three minutes at 20 ticks per second. The cooldown starts before the rest,
        // so the bloom cannot trigger twice in a row.
        st.cooldown(LAST_BLOOM, 3600);
        p.setHealth(1.0f);
        BUD_UNTIL.put(p.getUUID(), clock + 30);
        // Clear harmful effects and fire, and halt.
        for (MobEffectInstance fx : new ArrayList<>(p.getActiveEffects())) {
            if (fx.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                p.removeEffect(fx.getEffect());
            }
        }
        p.clearFire();
        Vec3 dm = p.getDeltaMovement();
        // Horizontal motion is stopped and upward motion dropped, but a fall continues. Slowness
        // at amplifier 6 for the 30-tick bud holds the player nearly still.
        p.setDeltaMovement(0, Math.min(0, dm.y), 0);
        p.syncVelocity = true;
        p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 6, false, false, true));
        Vec3 chest = chest(p);
        Vec3 feet = ground(level, p.position());
        Vfx.shieldBubble(level, chest, 1.3, THORN, 30);
        Vfx.vortex(level, feet, 1.2, 2.4, ECLIPSE, 30);
        Vfx.runeCircle(level, feet, 2.5, THORN, 30, 0.08f, Vfx.Rune.GLYPH);
        Vfx.debris(level, chest, PETAL, THORN.glow(), 14, 0.3);
        sfx(level, chest, "weapon.thornqueen_scepter.lastbloom", 1.4f, 1.0f);
        // bloomBack runs only if the player is alive and in the same level 30 ticks later, per
        // later(). Otherwise BUD_UNTIL expires on its own and prune() clears it.
        later(level, p, 30, () -> bloomBack(level, p));
        return false;
    }

    private static void bloomBack(ServerLevel level, Player p) {
        BUD_UNTIL.remove(p.getUUID());
        // Health is raised to at least 40 percent of max: with 20 max health that is 8. Health
        // already above that is kept.
        p.setHealth(Math.max(p.getHealth(), p.getMaxHealth() * 0.4f));
        for (LivingEntity e : disc(level, p, p.position(), 5.0, 3.0, 3.0)) {
            hit(level, p, e, 12.0f * amp(e), false);
            thorn(level, p, e, 2);
            if (!boss(e) && e.isAlive()) {
                GearKit.knockAway(e, p.position(), 1.0, 0.4);
            }
        }
        glamour(level, p, 60);
        Vec3 chest = chest(p);
        Vec3 feet = ground(level, p.position());
        Vfx.nova(level, chest, THORN, 5.0);
        Vfx.heavyImpact(level, feet, FAE, 1.2);
        Vfx.debris(level, chest, PETAL, FAE.glow(), 30, 0.8);
        Vfx.radialFlash(level, chest, 10.0, FAE.glow(), 0.5f);
        Vfx.auraRing(level, feet, FAE, 1.4);
        sfx(level, chest, "weapon.thornqueen_scepter.bloom", 1.4f, 0.9f);
    }

    /** Thornbloom (set active): three widening thorn waves around the
     *  player, then a harvest of every mark inside 9.5 that heals. */
    static boolean thornbloom(GearUse u) {
        ServerLevel level = u.level();
        Player p = u.player();
        Vec3 c = ground(level, p.position());
        Heal heal = new Heal();
        // Resistance covers the 36 ticks of the waves and harvest. The hop keeps 30 percent of
        // horizontal motion and sets 0.35 upward.
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 36, 0, true, false, true));
        // A small hop, then a slow fall through the waves.
        Vec3 dm = p.getKnownMovement();
        p.setDeltaMovement(dm.x * 0.3, 0.35, dm.z * 0.3);
        p.syncVelocity = true;
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, true, false, true));
        Vec3 chest = chest(p);
        Vfx.runeCircle(level, c, 9.5, THORN, 40, 0.05f, Vfx.Rune.GLYPH);
        Vfx.telegraphCircle(level, c, 3.5, 8, THORN);
        Vfx.telegraphCircle(level, c, 6.5, 16, THORN);
        Vfx.telegraphCircle(level, c, 9.5, 24, THORN);
        Vfx.wisps(level, chest, FAE, 8, 1.8, 40);
        Vfx.chargeUp(level, chest, THORN, 8);
        double[] radii = {3.5, 6.5, 9.5};
        float[] pitches = {1.2f, 1.0f, 0.85f};
        // Waves fire at 8, 16 and 24 ticks with radii 3.5, 6.5 and 9.5. wave is a per-iteration
        // copy because the lambda cannot capture the changing k.
        for (int k = 1; k <= 3; k++) {
            int wave = k;
            later(level, p, 8 * k, () -> thornWave(level, p, c, radii[wave - 1], wave,
                    pitches[wave - 1]));
        }
        // At 32 ticks every mark within 9.5 is harvested at scale 1.0, then the shared Heal is
        // settled once, so the cap of 8 applies to the whole cast.
        later(level, p, 32, () -> {
            for (LivingEntity e : disc(level, p, c, 9.5, 3.0, 3.0)) {
                harvest(level, p, e, 1.0f, heal);
            }
            settle(level, p, heal);
            Vec3 ch = chest(p);
            Vfx.nova(level, ch, FAE, 9.5);
            Vfx.heavyImpact(level, c, THORN, 1.6);
            Vfx.debris(level, ch, PETAL, FAE.glow(), 30, 0.9);
            Vfx.radialFlash(level, ch, 14.0, THORN.glow(), 0.45f);
        });
        return true;
    }

    /**
     * Each wave covers its full disc, so a foe 2 blocks out is hit by all three: 2, then 4, then 5
     * stacks and a bloom, 36 damage in all. The closing harvest then consumes the bloom for 16.
     */
    static private void thornWave(ServerLevel level, Player p, Vec3 c, double r, int k, float pitch) {
        for (LivingEntity e : disc(level, p, c, r, 3.0, 3.0)) {
            hit(level, p, e, 12.0f * amp(e), false);
            thorn(level, p, e, 2);
            root(e, 20);
        }
        // Each wave breaks the ground: shockwave, crack, and thorn pillars
        // around the rim.
        Vfx.shockwave(level, c, THORN, r);
        Vfx.groundCrack(level, c, r, THORN);
        // 3 + 3·wave pillars, so 6, 9 and 12 around the three rims, with shards on every other
        // one.
        int n = 3 + 3 * k;
        double phase = level.getRandom().nextDouble() * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            double a = phase + Math.PI * 2 * i / n;
            Vec3 rim = ground(level, c.add(Math.cos(a) * r, 0, Math.sin(a) * r));
            Vfx.pillar(level, rim, THORN, 1.4 + 0.3 * k, 0.25);
            if (i % 2 == 0) {
                Vfx.shards(level, rim.add(0, 0.3, 0), THORN.core(), 5, 0.45);
            }
            Vfx.debris(level, rim, PETAL, THORN.glow(), 4, 0.35);
        }
        sfx(level, c, "weapon.thornqueen_scepter.thornbloom", 1.3f, pitch);
    }

    /* ===================== THORN ROT ===================== */

    /** Adds n thorns to a mark; five make it bloom. Returns the stack count
     *  (0 when it bloomed or is blooming). */
    static int thorn(ServerLevel level, @Nullable Player src, LivingEntity t, int n) {
        // Players, the source itself and dead or removed entities gain nothing; the call returns
        // their current count. A non-positive n does the same.
        if (n <= 0 || t instanceof Player || t == src || !t.isAlive() || t.isRemoved()) {
            return stacks(t);
        }
        Thorns th = THORNS.get(t);
        // A new record starts its tear checks 10 ticks out from the mark's present position, so
        // moving before the first check counts.
        if (th == null) {
            th = new Thorns();
            th.last = t.position();
            th.nextTear = clock + 10;
            THORNS.put(t, th);
        }
        th.level = level;
        // The latest player to add thorns becomes the owner credited for tears. A null source
        // keeps the previous owner.
        if (src != null) {
            th.owner = src;
        }
        Vec3 c = center(t);
        Vfx.sparks(level, c, THORN.glow(), 1 + n, 0.12, 0.08);
        // The sparks still show, but a blooming mark gains no stacks until its bloom ends or is
        // harvested.
        if (th.bloomUntil > clock) {
            return 0; // blooming marks shrug off fresh thorns
        }
        // Stacks are capped at five and the expiry refreshed. Example: 3 stacks plus 2 makes 5,
        // which blooms and returns 0.
        th.stacks = Math.min(MAX_THORNS, th.stacks + n);
        th.expires = clock + THORN_LIFE;
        if (th.stacks >= MAX_THORNS) {
            bloom(level, src, t, th);
            return 0;
        }
        // Three or more thorns glint.
        if (th.stacks >= 3) {
            Vfx.glint(level, jitter(level, c, 0.4), THORN.glow(), 0.25 + 0.05 * th.stacks);
        }
        return th.stacks;
    }

    /** Bloom: the mark is rooted and takes 20% more damage for 5 seconds. */
    static private void bloom(ServerLevel level, @Nullable Player src, LivingEntity t, Thorns th) {
        // Stacks reset to zero when the bloom starts, so the mark comes out of the bloom with
        // none.
        th.stacks = 0;
        th.bloomUntil = clock + BLOOM_LIFE;
        root(t, 30);
        Vec3 c = center(t);
        Vec3 top = top(t);
        Vfx.debris(level, c, PETAL, THORN.glow(), 12, 0.25);
        Vfx.flare(level, top, THORN.glow(), 1.4, 10);
        Vfx.ring(level, t.position(), THORN.glow(), 1.2 + t.getBbWidth() * 0.5, 14);
        Vfx.glint(level, top, FAE.core(), 1.0);
        Vfx.wisps(level, c, THORN, 5, 0.5 + 0.5 * t.getBbWidth(), 100);
        // Sound throttled per player.
        if (src != null && stamp(BLOOM_SFX, src, 10)) {
            sfx(level, c, "weapon.thornqueen_scepter.bloom", 0.8f, 1.15f);
        }
    }

    /**
     * A record with a bloom end time still in the future counts as blooming. A record that never
     * bloomed has 0 and does not.
     */
    static boolean blooming(LivingEntity t) {
        Thorns th = THORNS.get(t);
        return th != null && th.bloomUntil > clock;
    }

    /**
     * The multiplier every damage figure in the kit applies: 1.2 while blooming, otherwise 1.0.
     */
    static float amp(LivingEntity t) {
        return blooming(t) ? 1.2f : 1.0f;
    }

    static int stacks(LivingEntity t) {
        Thorns th = THORNS.get(t);
        return th == null ? 0 : th.stacks;
    }

    /** Harvest: consume a bloom (a burst that also hits nearby foes) or the
     *  thorn stacks; the heal is owed to `heal` for settle. Returns the damage. */
    static float harvest(ServerLevel level, Player p, LivingEntity t, float scale, Heal heal) {
        // Untracked or removed marks give nothing and leave the Heal untouched.
        Thorns th = THORNS.get(t);
        if (th == null || t.isRemoved()) {
            return 0.0f;
        }
        Vec3 c = center(t);
        float dealt;
        // A bloom is cleared first, then the mark takes a flat 16·scale without amp. Other foes
        // within 3 of its centre by box distance take 5·scale with amp and a thorn, and 4 health
        // is owed.
        if (th.bloomUntil > clock) {
            th.bloomUntil = 0;
            dealt = 16.0f * scale;
            hit(level, p, t, dealt, false);
            for (LivingEntity e : GearKit.enemies(level, p, c, 5.0)) {
                if (e != t && boxDist(e.getBoundingBox(), c) <= 3.0) {
                    hit(level, p, e, 5.0f * scale * amp(e), false);
                    thorn(level, p, e, 1);
                }
            }
            heal.owed += 4.0f;
            Vfx.explosion(level, c, THORN, 1.4);
            Vfx.debris(level, c, PETAL, FAE.glow(), 16, 0.5);
            Vfx.glint(level, c, FAE.core(), 1.3);
        } else {
            if (th.stacks <= 0) {
                return 0.0f;
            }
            // Stacks are consumed for 2.5 each and owe 0.6 health each: 4 stacks at scale 1 deal
            // 10 and owe 2.4.
            int n = th.stacks;
            th.stacks = 0;
            dealt = 2.5f * n * scale;
            hit(level, p, t, dealt, false);
            heal.owed += 0.6f * n;
            Vfx.impact(level, c, THORN, 0.5 + 0.1 * n);
            Vfx.shards(level, c, THORN.core(), 3 + n, 0.35);
        }
        // Up to four heal trails per cast.
        if (heal.streams++ < 4) {
            Vfx.dashTrail(level, c, chest(p), FAE);
        }
        return dealt;
    }

    /** Pays out the owed heal, capped at 8 per cast; other players within 8
     *  blocks get half. */
    static void settle(ServerLevel level, Player p, Heal heal) {
        if (heal.owed <= 0) {
            return;
        }
        // Pays at most what is left of 8 for this Heal. owed is cleared even when nothing is paid,
        // so healing past the cap or after the player leaves is lost rather than carried. Example:
        // 4 + 4 + 2.4 owed pays 8, and a later 4 pays nothing.
        float amount = Math.min(heal.owed, 8.0f - heal.given);
        heal.owed = 0;
        if (amount <= 0 || !p.isAlive() || p.level() != level) {
            return;
        }
        heal.given += amount;
        p.heal(amount);
        Vfx.auraRing(level, p.position(), FAE, 0.9);
        Vfx.glint(level, chest(p), FAE.core(), 0.7);
        // Other living, non-spectator players within 8 blocks (64 squared) get half of what the
        // caster got.
        for (ServerPlayer o : level.players()) {
            if (o != p && o.isAlive() && !o.isSpectator() && o.distanceToSqr(p) <= 64.0) {
                o.heal(amount / 2.0f);
                Vfx.auraRing(level, o.position(), FAE, 0.9);
                Vfx.glint(level, chest(o), FAE.core(), 0.7);
            }
        }
        // One sound per cast.
        if (!heal.sounded) {
            heal.sounded = true;
            sfx(level, chest(p), "weapon.thornqueen_scepter.harvest", 1.0f, 1.1f);
        }
    }

    /* ===================== GLAMOUR ===================== */

    /** Glamour: nearby mobs lose track of the player; the next melee hit
     *  within the window lands a bonus strike. */
    private static void glamour(ServerLevel level, Player p, int ticks) {
        // A new glamour replaces any earlier one for this player, and targeting mobs drop the
        // player at once.
        GLAMOUR.put(p.getUUID(), new Glamour(p, clock, clock + ticks));
        loseTrack(level, p);
    }

    /** Non-boss mobs within 16 blocks that target the player drop it. */
    static private void loseTrack(ServerLevel level, Player p) {
        // Only mobs currently targeting this player within 16 blocks are cleared; bosses keep
        // their target.
        for (Mob m : level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(16.0),
                m -> m.getTarget() == p && !boss(m))) {
            m.setTarget(null);
        }
    }

    /** The first melee hit under glamour ends it: two thorns now and a
     *  bonus strike a tick later. */
    static private void glamourStrike(ServerLevel level, Player p, LivingEntity t) {
        Glamour g = GLAMOUR.get(p.getUUID());
        // The identity check ignores an entry stored by a different Player object under the same
        // UUID, and the end-time check ignores an expired one not yet swept.
        if (g != null && g.p == p && clock < g.until) {
            GLAMOUR.remove(p.getUUID());
            thorn(level, p, t, 2);
            Vec3 c = center(t);
            Vfx.glint(level, c, FAE.core(), 1.2);
            Vfx.slashArc(level, chest(p), yawTo(p.position(), t.position()),
                    0, -30, 2.2, FAE, 120f);
            Vfx.debris(level, c, PETAL, FAE.glow(), 8, 0.35);
            GearKit.procSound(level, t, RAPIER);
            // The bonus strike lands a tick later as melee for a flat 6 with amp, unscaled by
            // power, and only if the mark is alive and in the same level.
            later(level, p, 1, () -> {
                if (t.isAlive() && t.level() == level) {
                    hit(level, p, t, 6.0f * amp(t), true);
                }
            });
        }
    }

    /** Ticks glamour: for the first 40 ticks mobs keep losing track every 5
     *  ticks; motes while it lasts; expired entries are dropped. */
    static private void glamours() {
        if (GLAMOUR.isEmpty()) {
            return;
        }
        Iterator<Glamour> it = GLAMOUR.values().iterator();
        while (it.hasNext()) {
            Glamour g = it.next();
            Player p = g.p;
            // Entries are dropped on expiry, on the player's death or removal, or if the player's
            // level is not a server level.
            if (clock >= g.until || !p.isAlive() || p.isRemoved()
                    || !(p.level() instanceof ServerLevel level)) {
                it.remove();
                continue;
            }
            long age = clock - g.start;
            // Mobs keep losing track every 5 ticks for the first 40 ticks; motes continue for the
            // rest of the window.
            if (age % 5 == 0) {
                if (age <= 40) {
                    loseTrack(level, p);
                }
                Vfx.glint(level, jitter(level, chest(p), 0.5), FAE.core(), 0.3);
            }
            if (age % 10 == 0) {
                Vfx.debris(level, chest(p), PETAL, FAE.glow(), 2, 0.1);
            }
        }
    }

    /** Beguile a mob for 4 seconds: it turns on nearby hostiles. */
    static private void beguile(ServerLevel level, Player owner, Mob m) {
        // Replaces any earlier beguile on the mob; the 80-tick window is 4 seconds.
        BEGUILED.put(m, new Beguile(owner, level, clock, clock + 80));
        Vfx.wisps(level, top(m), FAE, 2, 0.45, 80);
    }

    /** Every 5 ticks a beguiled mob targets the nearest hostile within 12,
     *  preferring non-bosses. */
    static private void beguiles() {
        if (BEGUILED.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Mob, Beguile>> it = BEGUILED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Mob, Beguile> en = it.next();
            Mob m = en.getKey();
            Beguile b = en.getValue();
            // Entries end when the mob dies, is removed, changes level, or the window ends.
            if (m == null || !m.isAlive() || m.isRemoved() || m.level() != b.level
                    || clock >= b.until) {
                it.remove();
                continue;
            }
            long age = clock - b.start;
            if (age % 5 == 0) {
                LivingEntity best = null;
                LivingEntity bestBoss = null;
                // Looks every 5 ticks for Enemy-type entities within 12 of the mob, as found by
                // GearKit.enemies for the owner, keeping the nearest non-boss and the nearest boss
                // apart.
                for (LivingEntity e : GearKit.enemies(b.level, b.owner, m.position(), 12.0)) {
                    if (e == m || !(e instanceof Enemy)) {
                        continue;
                    }
                    if (boss(e)) {
                        if (bestBoss == null || e.distanceToSqr(m) < bestBoss.distanceToSqr(m)) {
                            bestBoss = e;
                        }
                    } else if (best == null || e.distanceToSqr(m) < best.distanceToSqr(m)) {
                        best = e;
                    }
                }
                // The herd first, a boss only as the fallback.
                m.setTarget(best != null ? best : bestBoss);
            }
            if (age % 10 == 0) {
                Vfx.glint(b.level, top(m), FAE.glow(), 0.5);
            }
        }
    }

    /** Plants a bramble patch for 5 seconds: at most three per player
     *  (the oldest goes) and 24 in all. */
    static private void bramble(ServerLevel level, Player p, Vec3 c, double r) {
        // Counts this player's patches and finds their earliest. At three, it is removed before
        // the new one is added.
        Bramble oldest = null;
        int mine = 0;
        for (Bramble b : BRAMBLES) {
            if (b.owner() == p) {
                mine++;
                if (oldest == null || b.born() < oldest.born()) {
                    oldest = b;
                }
            }
        }
        if (mine >= 3) {
            BRAMBLES.remove(oldest);
        }
        // At 24 patches overall the first entry, the earliest still in the list, is removed.
        if (BRAMBLES.size() >= 24) {
            BRAMBLES.remove(0);
        }
        // The patch lives 100 ticks; brambles() pulses it on the shared 20-tick cadence, not from
        // its own birth time.
        BRAMBLES.add(new Bramble(p, level, c, r, clock, clock + 100));
        Vfx.groundCrack(level, c, r, THORN);
        Vfx.runeCircle(level, c, r, THORN, 100, 0.02f, Vfx.Rune.GLYPH);
    }

    /** Ticks the bramble patches: once a second each foe inside takes a
     *  tear, a thorn and slowness -- once per owner, however many patches
     *  overlap. */
    static private void brambles() {
        if (BRAMBLES.isEmpty()) {
            return;
        }
        // Pulses fall on clock ticks divisible by 20 for every patch alike. pulsed remembers, per
        // owner, which foes this pulse already hit.
        boolean pulse = clock % 20 == 0;
        Map<Player, Set<LivingEntity>> pulsed = new HashMap<>();
        // Hits run after the sweep, outside the iteration.
        List<Runnable> hits = new ArrayList<>();
        Iterator<Bramble> it = BRAMBLES.iterator();
        while (it.hasNext()) {
            Bramble b = it.next();
            // A patch ends on expiry, or when its owner is dead, removed or in another level.
            if (clock >= b.until() || !alive(b.owner(), b.level())) {
                it.remove();
                continue;
            }
            ServerLevel level = b.level();
            // A second ground crack appears 60 ticks after planting.
            if (clock - b.born() == 60) {
                Vfx.groundCrack(level, b.c(), b.r(), THORN);
            }
            if (pulse) {
                Vfx.debris(level, inDisc(level, b.c(), b.r()).add(0, 0.3, 0),
                        LEAF, THORN.smoke(), 2, 0.15);
                Vfx.sparks(level, inDisc(level, b.c(), b.r()).add(0, 0.4, 0),
                        THORN.glow(), 2, 0.1, 0.08);
                Set<LivingEntity> done = pulsed.computeIfAbsent(b.owner(), o -> new HashSet<>());
                Player owner = b.owner();
                for (LivingEntity e : disc(level, owner, b.c(), b.r(), 1.5, 1.5)) {
                    // add() is false for a foe this owner's overlapping patch already covered this
                    // pulse. Patches of different owners each hit.
                    if (done.add(e)) {
                        hits.add(() -> {
                            tear(level, owner, e, 2.0f);
                            thorn(level, owner, e, 1);
                            if (!boss(e) && e.isAlive()) {
                                e.addEffect(new MobEffectInstance(
                                        MobEffects.SLOWNESS, 30, 1, false, false, true));
                            }
                        });
                    }
                }
            }
        }
        // The queued hits run once the sweep is over. tear keeps the foe's invulnerability timer,
        // so pulses do not block weapon hits.
        hits.forEach(Runnable::run);
    }

    /* ===================== TICK DRIVERS ===================== */

    /** One tick of a Thorn-Song lunge. -> true when finished. */
    static private boolean stepLunge(Lunge l) {
        // Returns true to drop the lunge when it was flagged done by a new lunge, or the player
        // died, was removed or left the level; there is no brake then.
        Player p = l.p;
        if (l.done || !alive(p, l.level)) {
            return true;
        }
        ServerLevel level = l.level;
        l.age++;
        Vec3 now = chest(p);
        // Each tick cuts from last tick's chest position to 0.8 past the current one, so foes just
        // ahead are caught before the player reaches them.
        cut(l, l.prev, now.add(l.dir.scale(0.8)));
        if (now.distanceToSqr(l.prev) > 0.01) {
            Vfx.dashTrail(level, l.prev, now, FAE);
        }
        l.prev = now;
        // A wall stops the lunge early.
        boolean wall = l.age > 1 && p.horizontalCollision;
        // The velocity is reset every tick so drag and friction do not shorten the lunge before
        // its last tick.
        if (!l.done && l.age < l.ticks && !wall) {
            p.setDeltaMovement(l.dir.scale(l.speed));
            p.syncVelocity = true;
            p.resetFallDistance();
            return false;
        }
        if (!l.done && !wall) {
            // On a normal finish the rest of the planned line is cut, up to the first block. For
            // the thrust the goal is 1.2·5 + 0.8 = 6.8 blocks from the start, covering ground the
            // player fell short of.
            Vec3 goal = l.start.add(l.dir.scale(l.speed * l.ticks + 0.8));
            Vec3 rest = level.clip(new ClipContext(now, goal,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getLocation();
            if (rest.distanceToSqr(now) > 0.04) {
                cut(l, now, rest); // the rest of the line to where the thrust stops
            }
        }
        // Brake at the end.
        p.setDeltaMovement(p.getDeltaMovement().scale(0.25));
        p.syncVelocity = true;
        if (!l.feint) {
            Vfx.beam(level, l.start, now, FAE, 0.25, 6);
            Vfx.flare(level, GearKit.tip(p), FAE.core(), 1.4, 6);
            if (l.empowered) {
                crescentCut(level, p, l.dir, l.pw);
            }
        }
        return true;
    }

    static private void cut(Lunge l, Vec3 a, Vec3 b) {
        ServerLevel level = l.level;
        Player p = l.p;
        // Foes are taken nearest to the segment start first, which makes the feint cut the closest
        // one. The hit set keeps each foe to one cut per lunge.
        for (LivingEntity e : nearSegment(level, p, a, b, 1.3)) {
            if (l.done) {
                return;
            }
            if (l.hit.add(e)) {
                Vec3 c = center(e);
                if (l.feint) {
                    // A feint cuts the first foe and stops.
                    hit(level, p, e, 10.0f * l.pw * amp(e), true);
                    thorn(level, p, e, 1);
                    GearKit.hitSpark(level, e, FAE);
                    Vfx.glint(level, c, FAE.core(), 0.8);
                    l.done = true;
                    return;
                }
                // A thrust deals 12·power with amp and two thorns to every foe on its line, plus a
                // small shove along the lunge.
                hit(level, p, e, 12.0f * l.pw * amp(e), true);
                thorn(level, p, e, 2);
                if (!boss(e) && e.isAlive()) {
                    e.push(l.dir.x * 0.3, 0.1, l.dir.z * 0.3);
                    e.syncVelocity = true;
                }
                resonate(p, RAPIER, 2);
                Vfx.glint(level, c, FAE.core(), 1.0);
                Vfx.impact(level, c, THORN, 0.6);
                Vfx.streaks(level, c, l.dir, THORN, 6);
                Vfx.debris(level, c, PETAL, THORN.glow(), 5, 0.35);
            }
        }
    }

    /** One tick of a waltz glide. -> true when done. */
    static private boolean stepGlide(Glide g) {
        Player p = g.p;
        if (g.done || !alive(p, g.level)) {
            return true;
        }
        g.age++;
        // Fall distance is cleared every tick, so landing from the leap deals no fall damage.
        p.resetFallDistance();
        if (g.age % 2 == 0) {
            Vfx.trail(g.level, p.position().add(0, 0.9, 0), FAE, 0.4);
        }
        if (g.age % 6 == 0) {
            Vfx.debris(g.level, p.position().add(0, 1.0, 0), PETAL, FAE.glow(), 2, 0.15);
        }
        // Ground contact only counts from age 6, so the ground at takeoff does not end the glide
        // at once.
        boolean landed = g.age >= 6 && (p.onGround() || p.isInWater());
        // The empowered second whirl fires once, on landing or at age 40, whichever comes first.
        if (g.empowered && !g.whirled && (landed || g.age >= 40)) {
            g.whirled = true;
            secondWhirl(g);
        }
        // The glide ends on landing or at age 50, even while still airborne.
        return landed || g.age >= 50;
    }

    /** One tick of a petal tempest. -> true when bursting/done. */
    static private boolean stepTempest(Tempest t) {
        if (t.done) {
            return true;
        }
        Player p = t.p;
        // A dead or removed owner drops the tempest without a burst.
        if (!p.isAlive() || p.isRemoved()) {
            return true;
        }
        if (p.level() != t.level) {
            burst(t); // they changed worlds; the vortex bursts where it is
            return true;
        }
        ServerLevel level = t.level;
        t.age++;
        // The vortex drifts 0.3 blocks per tick, about 30 blocks over a stage-3 life. The floor is
        // searched from 1 above the next point down to 3 below; none, or a rise of more than 1.05,
        // bursts it early.
        Vec3 g = floor(level, t.pos.add(t.dir.scale(0.3)), 1.0, 3);
        if (g == null || g.y - t.pos.y > 1.05) {
            burst(t); // no floor ahead, or a step too high: burst early
            return true;
        }
        t.pos = g;
        // Non-boss foes within r + 2 are pulled by 0.12 per tick, scaled down inside one block so
        // the pull does not overshoot the centre. Those inside r also get a slight lift.
        for (LivingEntity e : disc(level, p, t.pos, t.r + 2.0, 3.0, 3.0)) {
            if (boss(e)) {
                continue;
            }
            // A small pull into the vortex.
            Vec3 to = t.pos.subtract(e.position()).horizontal();
            double d = to.length();
            if (d < 0.001) {
                continue;
            }
            Vec3 pull = to.scale(Math.min(1.0, d) * 0.12 / d);
            e.push(pull.x, flatDist(e, t.pos) <= t.r ? 0.04 : 0.0, pull.z);
            e.syncVelocity = true;
        }
        // Every 10 ticks foes inside r are stung for 4·power with amp and a thorn, and 10 is added
        // to their held count for the empowered beguile.
        if (t.age % 10 == 0) {
            for (LivingEntity e : disc(level, p, t.pos, t.r, 3.5, 3.5)) {
                hit(level, p, e, 4.0f * t.pw * amp(e), false);
                thorn(level, p, e, 1);
                t.held.merge(e, 10, Integer::sum);
            }
            Vfx.streaks(level, t.pos.add(0, 1.5, 0), t.dir, FAE, 4);
            Vfx.slash(level, t.pos.add(0, 1.2 + level.getRandom().nextDouble(), 0),
                    level.getRandom().nextFloat() * 360f, THORN.glow(), 1.2);
        }
        if (t.age % 5 == 0) {
            Vfx.vortex(level, t.pos, t.r, 3.6, FAE, 7);
        }
        // Petals at a random spot inside the vortex.
        if (t.age % 2 == 0) {
            double a = level.getRandom().nextDouble() * Math.PI * 2;
            double rr = level.getRandom().nextDouble() * t.r;
            Vec3 at = t.pos.add(Math.cos(a) * rr, 0.5 + level.getRandom().nextDouble() * 2.5,
                    Math.sin(a) * rr);
            Vfx.debris(level, at, PETAL, FAE.glow(), 3, 0.4);
        }
        // Bursts when its age reaches 40 + 20·stage.
        if (t.age >= t.life) {
            burst(t);
            return true;
        }
        return false;
    }

    /* ===================== UPKEEP ===================== */

    /** Expires Petal Step echoes and shows petals while they last. */
    static private void doubles() {
        if (DOUBLES.isEmpty()) {
            return;
        }
        Iterator<Echo> it = DOUBLES.values().iterator();
        while (it.hasNext()) {
            Echo d = it.next();
            // Expired echoes are removed. Petals show while the remaining time is a multiple of 10
            // ticks.
            if (clock >= d.until()) {
                it.remove();
                continue;
            }
            if ((d.until() - clock) % 10 == 0) {
                Vfx.debris(d.level(), d.at().add(0, 1.0, 0), PETAL, FAE.glow(), 3, 0.15);
            }
        }
    }

    /* ===================== HOLD VFX ===================== */

    /** Cues while a weapon is held: the scepter marks its aim, the rapier
     *  shows its parry window, the fan winds up. */
    static private void holds(MinecraftServer server) {
        // Only players using a MysticWeapon get cues; the ticks held pick which one.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isUsingItem() || !(p.getUseItem().getItem() instanceof MysticWeapon w)) {
                continue;
            }
            ServerLevel level = p.level();
            int t = p.getTicksUsingItem();
            switch (w.gearId()) {
                case SCEPTER -> {
                    // Mark where Moonfall will land.
                    if (t % 4 == 0) {
                        // The aim marker grows a step every 10 ticks held, up to four steps, and
                        // uses the same ground-or-look-point fallback as moonfall.
                        int n = Math.min(4, t / 10);
                        Vec3 g = aimGround(level, p, 32.0);
                        Vec3 aim = g != null ? g : GearKit.lookPoint(level, p, 32.0);
                        Vfx.ring(level, aim.add(0, 0.1, 0), MOON.glow(), 1.2 + 0.35 * n, 6);
                        Vfx.beam(level, aim.add(0, 14, 0), aim, MOON, 0.06 + 0.02 * n, 5);
                        if (t % 8 == 0) {
                            Vfx.glint(level, aim.add(0, 1.5, 0), MOON.core(), 0.6);
                        }
                    }
                }
                case RAPIER -> {
                    // Glints through the parry window (5..25), a ring when it closes.
                    if (t >= 5 && t <= 25 && t % 4 == 0) {
                        Vfx.glint(level, GearKit.tip(p), MOON.core(), 0.35);
                    } else if (t == 26) {
                        Vfx.ring(level, p.position(), FAE.smoke(), 0.8, 6);
                    }
                }
                case FAN -> {
                    // Winding the tempest: a spinning ring that grows.
                    if (t % 4 == 0) {
                        // The fan's vortex grows a step every 10 ticks held, up to three steps.
                        int n = Math.min(3, t / 10);
                        Vfx.vortex(level, p.position(), 0.9 + 0.35 * n, 2.2 + 0.3 * n, FAE, 6);
                        if (t % 8 == 0) {
                            Vfx.debris(level, chest(p), PETAL, FAE.glow(), 2 + n, 0.35);
                        }
                    }
                }
                default -> { }
            }
        }
    }

    /* ===================== MECHANICS ===================== */

    /** A fresh dart, or null at the per-player dart limit. */
    static private @Nullable Dart dart(ServerLevel level, Player owner, int kind, Vec3 from,
                               Vec3 vel, int life, double radius) {
        // Counts this owner's live darts by scanning the list. At MAX_DARTS nothing is created and
        // the caller stops launching.
        int mine = 0;
        for (Dart d : DARTS) {
            if (d.owner == owner) {
                mine++;
            }
        }
        if (mine >= MAX_DARTS) {
            return null;
        }
        Dart d = new Dart(level, owner, kind, from, vel, life, radius);
        DARTS.add(d);
        return d;
    }

    /** One tick of a dart: home, advance with a swept check, strike. */
    static private boolean stepDart(Dart d) {
        // A dart whose owner died, was removed or left the level is dropped silently.
        if (!alive(d.owner, d.level)) {
            return true;
        }
        d.age++;
        if (d.age > d.life) {
            Vfx.flare(d.level, d.pos, MOON.glow(), 0.5, 4);
            return true;
        }
        // Speed grows by accel up to maxSpeed. Direction comes from the current velocity, with +z
        // as a fallback for a zero vector.
        d.speed = Math.min(d.maxSpeed, d.speed + d.accel);
        Vec3 dir = d.vel.lengthSqr() > 1.0E-6 ? d.vel.normalize() : new Vec3(0, 0, 1);
        LivingEntity t = d.target;
        // After homingDelay ticks, the heading moves that fraction of the way toward a living
        // target's centre in the same level: 0.18 per tick for volley darts.
        if (t != null && d.age > d.homingDelay && t.isAlive() && !t.isRemoved()
                && t.level() == d.level) {
            Vec3 want = center(t).subtract(d.pos);
            if (want.lengthSqr() > 1.0E-4) {
                dir = dir.lerp(want.normalize(), d.homing).normalize();
            }
        }
        d.vel = dir.scale(d.speed);
        Vec3 next = d.pos.add(d.vel);
        // The step is cut short at the first collision block. Entities are only checked along the
        // part actually flown, nearest to the old position first.
        BlockHitResult bh = d.level.clip(new ClipContext(d.pos, next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, d.owner));
        boolean blocked = bh.getType() != HitResult.Type.MISS;
        Vec3 end = blocked ? bh.getLocation() : next;
        for (LivingEntity e : nearSegment(d.level, d.owner, d.pos, end, d.radius)) {
            // The hit set keeps a piercing dart from striking the same entity on later ticks. The
            // impact point is where the segment meets the inflated box, or the entity's centre if
            // it does not.
            if (d.hit.add(e)) {
                Vec3 at = e.getBoundingBox().inflate(d.radius).clip(d.pos, end)
                        .orElse(center(e));
                if (d.onHit != null) {
                    d.onHit.hit(d, e, at);
                }
                // Impact sound throttled per player.
                if (stamp(DART_SFX, d.owner, 3)) {
                    sfx(d.level, at, "bolt.thorn.impact", 0.6f, 1.3f);
                }
                // The dart ends once pierce drops below zero, so a pierce of 0 stops at the first
                // hit.
                if (--d.pierce < 0) {
                    return true;
                }
            }
        }
        d.pos = end;
        switch (d.kind) {
            case MOONTHORN -> {
                Vfx.trail(d.level, d.pos, MOON, 0.3);
                // A glint every third tick.
                if (d.age % 3 == 0) {
                    Vfx.glint(d.level, d.pos, THORN.glow(), 0.22);
                }
            }
            case SHARD -> Vfx.trail(d.level, d.pos, MOON, 0.22);
            default -> {
                if (d.age % 2 == 0) {
                    Vfx.slash(d.level, d.pos, yawOf(d.vel), MOON.glow(), 1.4);
                }
                Vfx.trail(d.level, d.pos, MOON, 0.5);
            }
        }
        // A dart that hit a block ends after its trail, with an impact at the block.
        if (blocked) {
            Vfx.impact(d.level, end, MOON, 0.35);
            Vfx.shards(d.level, end, MOON.core(), 3, 0.2);
            return true;
        }
        return false;
    }

    /* ===================== TASKS & PRIMITIVES ===================== */

    static private void later(ServerLevel level, Player p, int ticks, Runnable r) {
        // At least one tick of delay, so the task never runs in the tick that queued it. The
        // wrapper drops the work if the player has died, been removed or changed level by then.
        PENDING.add(new Task(clock + Math.max(1, ticks), () -> {
            if (alive(p, level)) {
                r.run();
            }
        }));
    }

    static private boolean alive(Player p, ServerLevel level) {
        return p.isAlive() && !p.isRemoved() && p.level() == level;
    }

    static private void tick(MinecraftServer server) {
        // The clock advances first, so every task, step and stamp in this tick sees the same new
        // value.
        clock++;
        if (!PENDING.isEmpty()) {
            TASKS.addAll(PENDING);
            PENDING.clear();
        }
        if (!TASKS.isEmpty()) {
            List<Task> due = new ArrayList<>();
            // removeIf moves due tasks into a separate list; add() always returns true, so the
            // predicate is just the time check. Each task runs wrapped, and a failing one does not
            // stop the rest.
            TASKS.removeIf(t -> t.at() <= clock && due.add(t));
            for (Task t : due) {
                safely(t.run(), "task");
            }
        }
        // Thorn upkeep runs before darts and lunges, so blooms that ended this tick no longer give
        // amp to their hits.
        safely(LiraelArsenal::thornsTick, "thorns");
        run(DARTS, LiraelArsenal::stepDart, "dart");
        run(LUNGES, LiraelArsenal::stepLunge, "lunge");
        run(GLIDES, LiraelArsenal::stepGlide, "glide");
        run(TEMPESTS, LiraelArsenal::stepTempest, "tempest");
        safely(LiraelArsenal::brambles, "brambles");
        safely(LiraelArsenal::glamours, "glamour");
        safely(LiraelArsenal::beguiles, "beguile");
        safely(() -> holds(server), "holds");
        safely(LiraelArsenal::doubles, "doubles");
        // Timestamp tables are pruned every 200 ticks instead of every tick.
        if (clock % 200 == 0) {
            prune();
        }
    }

    /** Steps every entry once; finished or failing entries are dropped.
     *  Steps a snapshot, so entries added during the tick wait for the next. */
    static private <T> void run(List<T> list, Predicate<T> step, String what) {
        if (list.isEmpty()) {
            return;
        }
        // The list is emptied before stepping and unfinished entries are appended afterwards.
        // Entries added by a step land in the emptied list and are first stepped next tick.
        List<T> batch = new ArrayList<>(list);
        list.clear();
        for (T t : batch) {
            boolean done;
            try {
                done = step.test(t);
            } catch (RuntimeException ex) {
                MysticalTerrain.LOGGER.error("Lirael gear " + what + " failed", ex);
                done = true;
            }
            if (!done) {
                list.add(t);
            }
        }
    }

    static private void safely(Runnable r, String what) {
        try {
            r.run();
        } catch (RuntimeException ex) {
            MysticalTerrain.LOGGER.error("Lirael gear " + what + " failed", ex);
        }
    }

    /** Thorn upkeep: ends blooms, expires stacks, and every 10 ticks tears
     *  thorned marks that moved. */
    static private void thornsTick() {
        if (THORNS.isEmpty()) {
            return;
        }
        // Tears run after the sweep, outside the iteration.
        List<Runnable> tears = new ArrayList<>();
        Iterator<Map.Entry<LivingEntity, Thorns>> it = THORNS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Thorns> en = it.next();
            LivingEntity e = en.getKey();
            Thorns th = en.getValue();
            // Records are dropped for dead, removed or level-changed marks. The level is set right
            // after a record is created, so a null level would be dropped too.
            if (e == null || th.level == null || !e.isAlive() || e.isRemoved()
                    || e.level() != th.level) {
                it.remove();
                continue;
            }
            ServerLevel level = th.level;
            if (th.bloomUntil > 0 && th.bloomUntil <= clock) {
                th.bloomUntil = 0;
                Vfx.debris(level, center(e), PETAL, THORN.smoke(), 6, 0.15);
            }
            // Stacks that reached their expiry clear at once.
            if (th.stacks > 0 && th.expires <= clock) {
                th.stacks = 0;
            }
            // Every 10 ticks a thorned mark that moved more than 0.2 blocks horizontally since the
            // last check tears for 0.3 per stack: 4 stacks give 1.2 magic damage.
            if (th.stacks > 0 && clock >= th.nextTear) {
                th.nextTear = clock + 10;
                Vec3 now = e.position();
                Vec3 was = th.last;
                th.last = now;
                if (was != null && now.subtract(was).horizontalDistance() > 0.2) {
                    int n = th.stacks;
                    // Credit the owner only while present in this level.
                    Player owner = th.owner != null && th.owner.isAlive()
                            && th.owner.level() == level ? th.owner : null;
                    tears.add(() -> {
                        tear(level, owner, e, 0.3f * n);
                        Vfx.sparks(level, center(e), THORN.glow(), n, 0.1, 0.07);
                    });
                }
            } else if (th.stacks == 0) {
                th.last = e.position();
            }
            // Nothing left to track.
            if (th.stacks == 0 && th.bloomUntil == 0) {
                it.remove();
            }
        }
        tears.forEach(Runnable::run);
    }

    /// Periodic sweep of the timestamp tables.
    static private void prune() {
        // Entries are kept 40 ticks past their last use, longer than any gap they guard (the
        // longest is the 12-tick riposte block), so pruning never lifts a cooldown early.
        BLOOM_SFX.values().removeIf(t -> clock - t > 40);
        DART_SFX.values().removeIf(t -> clock - t > 40);
        PRICKED.values().removeIf(t -> clock - t > 40);
        RIPOSTE_AT.values().removeIf(t -> clock - t > 40);
        BUD_UNTIL.values().removeIf(t -> t < clock - 40);
        PARRY.values().removeIf(pr -> clock - pr.at() > 40);
        // Frames older than 4 ticks are already ignored by parry(); this clears those it never
        // saw.
        FRAMES.values().removeIf(pr -> clock - pr.at() > 4);
    }

    /** Server stopped: the statics outlive the server, so all session
     *  state is dropped here. */
    static private void reset() {
        THORNS.clear();
        TASKS.clear();
        PENDING.clear();
        DARTS.clear();
        LUNGES.clear();
        GLIDES.clear();
        TEMPESTS.clear();
        BRAMBLES.clear();
        DOUBLES.clear();
        GLAMOUR.clear();
        BEGUILED.clear();
        PARRY.clear();
        FRAMES.clear();
        RIPOSTE_AT.clear();
        BUD_UNTIL.clear();
        BLOOM_SFX.clear();
        DART_SFX.clear();
        LAST_READY.clear();
        PRICKED.clear();
        clock = 0L;
    }

    /** A weapon strike, melee or magic, ignoring invulnerability frames. */
    static void hit(ServerLevel level, Player p, LivingEntity e, float dmg, boolean melee) {
        // Dead targets and non-positive damage are skipped. Clearing invulnerability lets several
        // hits from one cast land on the same tick.
        if (!e.isAlive() || dmg <= 0) {
            return;
        }
        e.setInvulnerableTime(0);
        if (melee) {
            GearKit.strike(level, p, e, dmg);
        } else {
            GearKit.magic(level, p, e, dmg);
        }
    }

    /** Magic damage that leaves the target's invulnerability timer as it was. */
    static void tear(ServerLevel level, @Nullable Player p, LivingEntity e, float dmg) {
        if (!e.isAlive() || dmg <= 0) {
            return;
        }
        // The saved invulnerability time is restored afterwards, so a tear neither opens nor
        // cancels the window that would block other damage.
        int iv = e.getInvulnerableTime();
        e.setInvulnerableTime(0);
        // With a player the damage is magic attributed to them; without one it is plain magic
        // damage.
        e.hurtServer(level, p != null ? level.damageSources().source(DamageTypes.MAGIC, p)
                : level.damageSources().magic(), dmg);
        e.setInvulnerableTime(iv);
    }

    static private void resonate(Player p, String weapon, float amount) {
        GearState.of(p).addResonance(weapon, amount);
    }

    /**
     * Returns true and records the time when at least gap ticks have passed, and false otherwise.
     * With gap 3, the first call at tick 10 plays, 11 and 12 are refused, and 13 plays.
     */
    static private boolean stamp(Map<UUID, Long> map, Player p, int gap) {
        Long last = map.get(p.getUUID());
        if (last != null && clock - last < gap) {
            return false;
        }
        map.put(p.getUUID(), clock);
        return true;
    }

    static private void root(LivingEntity e, int ticks) {
        if (boss(e) || !e.isAlive()) {
            return;
        }
        // Slowness at amplifier 4 for the given ticks. Horizontal motion is zeroed and upward
        // motion dropped, so a rooted foe stops but still falls.
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 4, false, false, true));
        // Roots freeze, gravity doesn't: a floating mark settles to its stop.
        Vec3 v = e.getDeltaMovement();
        e.setDeltaMovement(0, Math.min(0, v.y), 0);
        e.syncVelocity = true;
    }

    /** Bosses shrug off roots, pulls and beguile. */
    static private boolean boss(LivingEntity e) {
        // A MysticalBoss answers for itself; otherwise only the four listed vanilla bosses count.
        return e instanceof MysticalBoss b ? b.isBoss()
                : e instanceof EnderDragon || e instanceof WitherBoss
                        || e instanceof Warden || e instanceof ElderGuardian;
    }

    /* ===================== GEOMETRY & QUERIES ===================== */

    static private boolean fits(ServerLevel level, Player p, Vec3 at) {
        // Tests the player's bounding box moved to the candidate feet position for collisions,
        // including entities that block movement.
        return level.noCollision(p, p.getBoundingBox().move(at.subtract(p.position())));
    }

    /**
     * Returns false without moving when the spot is blocked. With a face target, yaw and pitch aim
     * from the eye height at the destination to the target's centre.
     */
    static private boolean blinkTo(ServerLevel level, Player p, Vec3 at, @Nullable LivingEntity face) {
        if (!fits(level, p, at)) {
            return false;
        }
        float yaw = p.getYRot();
        float pitch = p.getXRot();
        if (face != null) {
            yaw = yawTo(at, face.position());
            Vec3 to = center(face).subtract(at.add(0, p.getEyeY() - p.getY(), 0));
            pitch = (float) -(Mth.atan2(to.y, to.horizontalDistance()) * 180.0 / (float) Math.PI);
        }
        // Teleports with absolute coordinates and clears fall distance, so a blink from height
        // does not hurt on landing.
        p.teleportTo(level, at.x, at.y, at.z, Set.of(), yaw, pitch, true);
        p.resetFallDistance();
        return true;
    }

    /** Enemies within r of c (xz distance from their edge) that overlap the
     *  vertical band from c.y - below to c.y + above. */
    static private List<LivingEntity> disc(ServerLevel level, Player p, Vec3 c, double r, double below, double above) {
        // The query radius r + h + 4 is wide enough for the whole band. With 2 below and 2 above,
        // h is 3, the query centres on c and reaches r + 7 before the exact filter runs.
        double h = (above + below) / 2.0 + 1.0;
        Vec3 mid = c.add(0, (above - below) / 2.0, 0);
        return GearKit.enemies(level, p, mid, r + h + 4.0).stream()
                .filter(e -> flatDist(e, c) <= r
                        && e.getBoundingBox().maxY >= c.y - below
                        && e.getBoundingBox().minY <= c.y + above)
                .toList();
    }

    static private List<LivingEntity> nearSegment(ServerLevel level, Player p, Vec3 a, Vec3 b, double width) {
        Vec3 mid = a.add(b).scale(0.5);
        List<LivingEntity> out = new ArrayList<>();
        // The query sphere around the midpoint covers the whole segment plus the width. A foe
        // counts when its inflated box holds either end or the segment crosses it.
        for (LivingEntity e : GearKit.enemies(level, p, mid, a.distanceTo(b) / 2.0 + width + 4.0)) {
            AABB box = e.getBoundingBox().inflate(width);
            if (box.contains(a) || box.contains(b) || box.clip(a, b).isPresent()) {
                out.add(e);
            }
        }
        // Sorted by distance to the start point, which cut() and stepDart rely on to strike the
        // nearest first.
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(a)));
        return out;
    }

    /**
     * Distance from a point to the nearest point of a box, 0 when inside. Unlike centre distance,
     * a large mob counts as close near any of its sides.
     */
    static private double boxDist(AABB b, Vec3 at) {
        double dx = Math.max(Math.max(b.minX - at.x, 0.0), at.x - b.maxX);
        double dy = Math.max(Math.max(b.minY - at.y, 0.0), at.y - b.maxY);
        double dz = Math.max(Math.max(b.minZ - at.z, 0.0), at.z - b.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** xz distance from the entity's edge to the point. */
    static private double flatDist(LivingEntity e, Vec3 at) {
        double dx = e.getX() - at.x;
        double dz = e.getZ() - at.z;
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - e.getBbWidth() / 2.0f);
    }

    static private Vec3 center(LivingEntity e) {
        return e.getBoundingBox().getCenter();
    }

    /**
     * Chest height is 60 percent of the entity's bounding height above its feet.
     */
    static private Vec3 chest(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.6, 0);
    }

    static private Vec3 top(LivingEntity e) {
        return new Vec3(e.getX(), e.getBoundingBox().maxY + 0.3, e.getZ());
    }

    /**
     * atan2 gives degrees from +x; subtracting 90 matches the game's yaw, where 0 faces +z and -90
     * faces +x.
     */
    static private float yawTo(Vec3 from, Vec3 to) {
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 180.0 / (float) Math.PI) - 90.0F;
    }

    static private float yawOf(Vec3 dir) {
        return (float) (Mth.atan2(dir.z, dir.x) * 180.0 / (float) Math.PI) - 90.0F;
    }

    /**
     * A random offset within a cube of half-size r on each axis.
     */
    static private Vec3 jitter(ServerLevel level, Vec3 at, double r) {
        RandomSource rand = level.getRandom();
        return at.add((rand.nextDouble() * 2 - 1) * r, (rand.nextDouble() * 2 - 1) * r,
                (rand.nextDouble() * 2 - 1) * r);
    }

    static private Vec3 inDisc(ServerLevel level, Vec3 c, double r) {
        double a = level.getRandom().nextDouble() * Math.PI * 2;
        // The square root makes the points uniform over the disc's area, not bunched at the
        // centre.
        double d = Math.sqrt(level.getRandom().nextDouble()) * r;
        return c.add(Math.cos(a) * d, 0, Math.sin(a) * d);
    }

    /** A point snapped to the nearest support within reach (or as given). */
    static private Vec3 ground(ServerLevel level, Vec3 at) {
        // Searches from 1.5 above down to 8 below. When nothing is found the point is returned
        // unchanged, so callers always get a position.
        Vec3 g = floor(level, at, 1.5, 8);
        return g != null ? g : at;
    }

    /** The ground under the look point, or null when there is none within
     *  8 blocks below it. */
    static private @Nullable Vec3 aimGround(ServerLevel level, Player p, double range) {
        // Stepping back 0.2 along the look keeps the search start out of the block the look ray
        // struck, so a wall hit finds the floor in front of the wall.
        Vec3 lp = GearKit.lookPoint(level, p, range).subtract(p.getLookAngle().scale(0.2));
        return floor(level, lp, 0.0, 8);
    }

    /** Searches down from `up` above the point for a collision top or a
     *  fluid surface; null when none is found within the depth. */
    static private @Nullable Vec3 floor(ServerLevel level, Vec3 at, double up, int depth) {
        // Checks depth + ceil(up) + 1 blocks from the starting block downward: up 1.5 and depth 8
        // give 11. The first non-empty collision shape wins, then a fluid surface. The result
        // keeps the input x and z.
        BlockPos.MutableBlockPos q = BlockPos.containing(at.x, at.y + up, at.z).mutable();
        int steps = depth + (int) Math.ceil(up) + 1;
        for (int i = 0; i < steps; i++) {
            BlockState s = level.getBlockState(q);
            VoxelShape shape = s.getCollisionShape(level, q);
            if (!shape.isEmpty()) {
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

    static private void sfx(ServerLevel level, Vec3 at, String key, float volume, float pitch) {
        // An unknown key yields null and nothing plays. Otherwise the pitch is varied by plus or
        // minus 5 percent.
        SoundEvent e = BossSounds.event(key);
        if (e != null) {
            level.playSound(null, at.x, at.y, at.z, e, SoundSource.PLAYERS, volume,
                    pitch * (0.95f + level.getRandom().nextFloat() * 0.1f));
        }
    }

    /* =====================================================================
     *  TABLES & TYPES
     * ===================================================================== */

    private interface OnDart { void hit(Dart d, LivingEntity e, Vec3 at); }

    /**
     * A deferred action and the clock tick it comes due on.
     */
    private record Task(long at, Runnable run) {
    }

    /**
     * A caught hit: who attacked and the clock tick of the catch.
     */
    private record Parry(LivingEntity attacker, long at) {
    }

    /**
     * Per-mark thorn state. stacks is 0..MAX_THORNS; expires, bloomUntil and nextTear are clock
     * ticks; last is the position at the last tear check; owner is credited for tears; level is
     * where the mark was thorned.
     */
    private static final class Thorns {
        int stacks;
        long expires;
        long bloomUntil;
        long nextTear;
        @Nullable Vec3 last;
        @Nullable Player owner;
        @Nullable ServerLevel level;
    }

    /**
     * A server-side projectile with no entity behind it. pos and vel change every step; speed
     * ramps toward maxSpeed by accel; homing is the turn fraction per tick after homingDelay; hit
     * records struck entities.
     */
    private static final class Dart {
        final ServerLevel level;
        final Player owner;
        final int kind;
        Vec3 pos;
        Vec3 vel;
        int age;
        final int life;
        int homingDelay;
        final double radius;
        double speed, maxSpeed, accel, homing;
        @Nullable LivingEntity target;
        int pierce;
        final Set<LivingEntity> hit = new HashSet<>();
        float dmg;
        @Nullable OnDart onHit;

        Dart(ServerLevel level, Player owner, int kind, Vec3 pos, Vec3 vel, int life, double radius) {
            this.level = level;
            this.owner = owner;
            this.kind = kind;
            this.pos = pos;
            this.vel = vel;
            this.life = life;
            this.radius = radius;
            this.speed = vel.length();
            this.maxSpeed = speed;
        }
    }

    /** Thorns stacked per mark during one volley. */
    private static final class Volley {
        /**
         * Thorns added per mark by one volley's darts, capped at two.
         */
        final Map<LivingEntity, Integer> thorns = new HashMap<>();
    }

    /**
     * A lunge in progress. start and prev begin at the chest. The hit set keeps one cut per foe.
     * done ends it on its next step or stops a feint's cut.
     */
    private static final class Lunge {
        final ServerLevel level;
        final Player p;
        final Vec3 dir;
        final int ticks;
        final double speed;
        final float pw;
        final boolean empowered;
        final boolean feint;
        final Vec3 start;
        final Set<LivingEntity> hit = new HashSet<>();
        Vec3 prev;
        int age;
        boolean done;

        Lunge(ServerLevel level, Player p, Vec3 dir, int ticks, double speed, float pw, boolean empowered, boolean feint) {
            this.level = level;
            this.p = p;
            this.dir = dir;
            this.ticks = ticks;
            this.speed = speed;
            this.pw = pw;
            this.empowered = empowered;
            this.feint = feint;
            this.start = chest(p);
            this.prev = start;
        }
    }

    /**
     * A waltz glide. whirled makes sure the empowered second whirl fires once; done lets a new
     * glide replace this one.
     */
    private static final class Glide {
        final ServerLevel level;
        final Player p;
        final float pw;
        final boolean empowered;
        int age;
        boolean whirled, done;

        Glide(ServerLevel level, Player p, float pw, boolean empowered) {
            this.level = level;
            this.p = p;
            this.pw = pw;
            this.empowered = empowered;
        }
    }

    /**
     * A drifting vortex. life and r grow with the stage. held counts sting exposure per foe for
     * the beguile. heal is shared by the harvests in its burst.
     */
    private static final class Tempest {
        final ServerLevel level;
        final Player p;
        final Vec3 dir;
        final int lvl, life;
        final double r;
        final float pw, scale;
        final boolean empowered;
        final Map<LivingEntity, Integer> held = new HashMap<>();
        final Heal heal = new Heal();
        Vec3 pos;
        int age;
        boolean done;

        Tempest(ServerLevel level, Player p, Vec3 pos, Vec3 dir, int lvl, float pw, boolean empowered) {
            this.level = level;
            this.p = p;
            this.pos = pos;
            this.dir = dir;
            this.lvl = lvl;
            this.life = 40 + 20 * lvl;
            this.r = 2.0 + 0.5 * lvl;
            this.pw = pw;
            this.scale = 0.5f + 0.5f * pw;
            this.empowered = empowered;
        }
    }

    /** One bramble patch: pulses inside radius r until `until`. */
    private static final class Bramble {
        /**
         * A bramble patch: owner, level, centre, radius, and the clock ticks it was planted and
         * ends.
         */
        final Player owner;
        final ServerLevel level;
        final Vec3 c;
        final double r;
        final long born;
        final long until;

        Bramble(Player owner, ServerLevel level, Vec3 c, double r, long born, long until) {
            this.owner = owner;
            this.level = level;
            this.c = c;
            this.r = r;
            this.born = born;
            this.until = until;
        }

        Player owner() {
            return owner;
        }

        ServerLevel level() {
            return level;
        }

        Vec3 c() {
            return c;
        }

        double r() {
            return r;
        }

        long born() {
            return born;
        }

        long until() {
            return until;
        }
    }

    /**
     * A beguile on one mob: the owner whose enemies it hunts, its level, and start and end ticks;
     * start sets the 5-tick cadence.
     */
    private static final class Beguile {
        final Player owner;
        final ServerLevel level;
        final long start;
        final long until;

        Beguile(Player owner, ServerLevel level, long start, long until) {
            this.owner = owner;
            this.level = level;
            this.start = start;
            this.until = until;
        }
    }

    /** The four-second echo left by an empowered Petal Step. */
    private record Echo(ServerLevel level, Vec3 at, long until) {
    }

    /** The wearer's glamour: age drives the motes, until ends it. */
    private static final class Glamour {
        /**
         * The glamour's player object and its start and end ticks; start sets the lose-track and
         * mote cadence.
         */
        final Player p;
        final long start;
        final long until;

        Glamour(Player p, long start, long until) {
            this.p = p;
            this.start = start;
            this.until = until;
        }
    }

    /** Healing owed and given over one cast; {@link #settle} pays it out. */
    private static final class Heal {
        /**
         * owed is healing not yet paid; given is what was paid this cast, capped at 8; streams
         * counts harvests for the trail cap; sounded keeps the harvest sound to once.
         */
        float owed;
        float given;
        int streams;
        boolean sounded;
    }
}
