/*
 * Defines a fixed table of realm mob kinds and turns each one into a registered entity type with
 * attributes, spawn placement, biome spawns and a spawn egg. A static initializer fills an
 * insertion-ordered map through the private kind builder. Each entry carries stats, a sound set,
 * spawn numbers and a callback that appends that kind's attacks, built from BossAction, BossFx and
 * BossBolt, to the list it is given. The front, shoot and fangRing helpers serve several of those
 * attacks. register() later walks the map in the same order and fills the type and id maps, so
 * type and idOf return null until it has run, while kind(String) works as soon as the class is
 * loaded.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The common mobs of the realms. Every entry below is data, and registration reads it to build
 * the entity type, its attributes, its spawn egg, and the spawn rules.
 */
public final class RealmMobs {

    /**
     * The class has only static members; the private constructor keeps it from being instantiated.
     */
    private RealmMobs() {}

    /** Kind id to definition, filled by the static block below. */
    private static final Map<String, Kind> KINDS = new LinkedHashMap<>();
    /** Entity type back to its kind id. */
    private static final Map<EntityType<?>, String> IDS = new HashMap<>();
    /** The entity type for each kind id. */
    public static final Map<String, EntityType<RealmMob>> TYPES = new LinkedHashMap<>();

    /**
     * boss names the realm a kind belongs to: register() makes kinds with boss "pyraxis"
     * fire-immune and builds both biome tag paths from it. flies picks the spawn placement type,
     * and speed feeds both the walking and the flying speed attribute. spawnWeight and groupMax
     * are used as given in lair biomes and scaled down in the wider realm biomes.
     */
    public record Kind(String id, String boss, float width, float height,
                       double health, double damage, double speed, double armor,
                       boolean flies, boolean runs, double distance, double hover,
                       int deathTicks, ParticleOptions deathParticle, Sounds sounds,
                       int spawnWeight, int groupMax,
                       Consumer<List<BossAction>> actions) {}

    /** Sounds played around a mob, shared by every kind it appears in. */
    public record Sounds(SoundEvent ambient, SoundEvent hurt, SoundEvent death) {}

    /**
     * Overloads the public one-argument lookup by arity. A repeated id replaces the earlier entry
     * but keeps the first one's position in the LinkedHashMap, so only the last definition for an
     * id is registered, in the first one's place.
     */
    private static void kind(String id, String boss, float width, float height,
                             double health, double damage, double speed, double armor,
                             boolean flies, boolean runs, double distance, double hover,
                             int deathTicks, ParticleOptions deathParticle, Sounds sounds,
                             int spawnWeight, int groupMax,
                             Consumer<List<BossAction>> actions) {
        KINDS.put(id, new Kind(id, boss, width, height, health, damage, speed, armor,
                flies, runs, distance, hover, deathTicks, deathParticle, sounds,
                spawnWeight, groupMax, actions));
    }

    /** Shared sound sets. */
    private static final Sounds FIERY   = new Sounds(SoundEvents.BLAZE_AMBIENT, SoundEvents.BLAZE_HURT, SoundEvents.BLAZE_DEATH);
    /**
     * These sound sets, FIERY included, must stay above the static block: static initializers run
     * in source order, so a set declared below it would still be null when a kind is built.
     */
    private static final Sounds ROCKY   = new Sounds(SoundEvents.RAVAGER_AMBIENT, SoundEvents.IRON_GOLEM_HURT, SoundEvents.IRON_GOLEM_DEATH);
    private static final Sounds ICY     = new Sounds(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, SoundEvents.GLASS_BREAK, SoundEvents.GLASS_BREAK);
    private static final Sounds WOLFISH = new Sounds(SoundEvents.POLAR_BEAR_WARNING, SoundEvents.POLAR_BEAR_HURT, SoundEvents.POLAR_BEAR_DEATH);
    private static final Sounds FAIRY   = new Sounds(SoundEvents.ALLAY_AMBIENT_WITH_ITEM, SoundEvents.ALLAY_HURT, SoundEvents.ALLAY_DEATH);
    private static final Sounds KNIGHTLY = new Sounds(SoundEvents.VINDICATOR_AMBIENT, SoundEvents.VINDICATOR_HURT, SoundEvents.VINDICATOR_DEATH);
    private static final Sounds REPTILE = new Sounds(SoundEvents.SNIFFER_IDLE, SoundEvents.SNIFFER_HURT, SoundEvents.SNIFFER_DEATH);
    private static final Sounds GHOSTLY = new Sounds(SoundEvents.VEX_AMBIENT, SoundEvents.VEX_HURT, SoundEvents.VEX_DEATH);
    private static final Sounds DROWNED = new Sounds(SoundEvents.DROWNED_AMBIENT, SoundEvents.DROWNED_HURT, SoundEvents.DROWNED_DEATH);
    private static final Sounds BUGGY   = new Sounds(SoundEvents.SILVERFISH_AMBIENT, SoundEvents.SILVERFISH_HURT, SoundEvents.SILVERFISH_DEATH);
    private static final Sounds HUSKY   = new Sounds(SoundEvents.HUSK_AMBIENT, SoundEvents.HUSK_HURT, SoundEvents.HUSK_DEATH);
    private static final Sounds FUNGAL  = new Sounds(SoundEvents.SLIME_SQUISH_SMALL, SoundEvents.SLIME_HURT_SMALL, SoundEvents.SLIME_DEATH_SMALL);
    private static final Sounds ARCANE  = new Sounds(SoundEvents.BEACON_AMBIENT, SoundEvents.IRON_GOLEM_HURT, SoundEvents.BEACON_DEACTIVATE);
    private static final Sounds STARRY  = new Sounds(SoundEvents.AMETHYST_BLOCK_CHIME, SoundEvents.AMETHYST_BLOCK_HIT, SoundEvents.AMETHYST_BLOCK_BREAK);

    static {
        // -- Pyraxis, fire and magma ----------------------------------------------
        kind("cinder_imp", "pyraxis", 0.7F, 1.3F, 20, 4, 0.30, 2, true, false, 6, 2.5, 30,
                ParticleTypes.FLAME, FIERY, 30, 3, a -> {
            // The cone after the melee uses the same 2.8 and 90 as the melee call, matching the
            // action's range(0, 2.8), so the ignite follows the same reach as the claw.
            a.add(BossAction.of("claw", 0.8, 0.35).range(0, 2.8).cooldown(10)
                    .hit((b, l, t, k) -> { BossFx.melee(l, b, 2.8, 90, 5, 0.4);
                                           BossFx.cone(l, b, 2.8, 90, v -> v.igniteForSeconds(2)); }));
            // shoot returns null when there is no target, and this action ignores the result, so
            // without a target nothing is fired.
            a.add(BossAction.of("fireball", 1.0, 0.5).range(3, 18).cooldown(50)
                    .hit((b, l, t, k) -> shoot(l, b, t, BossBolt.Style.METEOR, 0.8, 5)));
        });
        // Its boss is "pyraxis", so like cinder_imp it is registered fire-immune.
        kind("magma_brute", "pyraxis", 1.4F, 2.6F, 60, 9, 0.22, 8, false, false, 2.5, 0, 40,
                ParticleTypes.LAVA, ROCKY, 20, 1, a -> {
            a.add(BossAction.of("punch", 1.2, 0.55).range(0, 3.4).cooldown(14)
                    .hit((b, l, t, k) -> { BossFx.melee(l, b, 3.4, 70, 9, 1.0);
                                           BossFx.cone(l, b, 3.4, 70, v -> v.igniteForSeconds(3)); }));
            // front(b, 1.5) centres the shockwave and the lava burst 1.5 blocks ahead of the mob
            // along its yaw, at its own foot height.
            a.add(BossAction.of("slam", 1.8, 0.9).range(0, 4).cooldown(100)
                    .hit((b, l, t, k) -> { BossFx.shockwave(l, b, front(b, 1.5), 4, 10, 1.2);
                                           BossFx.burst(l, front(b, 1.5), ParticleTypes.LAVA, 12, 1, 0.2); }));
        });

        // -- Hrimthane, frost and snow --------------------------------------------
        kind("frost_wisp", "hrimthane", 0.8F, 1.4F, 18, 4, 0.28, 2, true, false, 7, 2.5, 30,
                ParticleTypes.SNOWFLAKE, ICY, 30, 3, a -> {
            // The bolt is null when there is no target, so the effect is attached only to a bolt
            // that was actually fired: Slowness II (amplifier 1) for 60 ticks, three seconds.
            a.add(BossAction.of("shard", 1.0, 0.5).range(0, 18).cooldown(30)
                    .hit((b, l, t, k) -> { var bolt = shoot(l, b, t, BossBolt.Style.ICE, 0.8, 5);
                                           if (bolt != null) bolt.effect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1)); }));
            // BossFx.hurt applies damage 6 within 5 blocks together with Slowness III for 80
            // ticks.
            a.add(BossAction.of("nova", 1.6, 0.8).range(0, 5).cooldown(120)
                    .hit((b, l, t, k) -> { BossFx.hurt(l, b, b.position(), 5, 6,
                            new MobEffectInstance(MobEffects.SLOWNESS, 80, 2));
                            // Setting the frozen counter 80 ticks past the freeze threshold leaves
                            // each victim counted as fully frozen until the counter drains back
                            // below that threshold.
                            for (LivingEntity v : BossFx.victims(l, b, b.position(), 5)) v.setTicksFrozen(v.getTicksRequiredToFreeze() + 80);
                            // The ring is raised half a block so its particles sit above the
                            // ground.
                            BossFx.ring(l, b.position().add(0, 0.5, 0), 4, 30, ParticleTypes.SNOWFLAKE, 3); }));
        });
        kind("rime_stalker", "hrimthane", 1.2F, 1.2F, 30, 7, 0.34, 3, false, true, 2, 0, 30,
                ParticleTypes.SNOWFLAKE, WOLFISH, 40, 4, a -> {
            a.add(BossAction.of("bite", 0.8, 0.35).range(0, 2.6).cooldown(10)
                    .hit((b, l, t, k) -> { BossFx.melee(l, b, 2.6, 60, 7, 0.5);
                                           BossFx.cone(l, b, 2.6, 60, v -> v.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), b)); }));
            a.add(BossAction.of("howl", 1.6, 0.8).range(0, 20).cooldown(400).anyTarget()
                    .hit((b, l, t, k) -> { for (RealmMob m : l.getEntitiesOfClass(RealmMob.class,
                                    b.getBoundingBox().inflate(16), m -> m.bossId().equals("rime_stalker"))) {
                                m.addEffect(new MobEffectInstance(MobEffects.SPEED, 200, 1));
                                m.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 200, 0)); }
                            l.playSound(null, b.getX(), b.getY(), b.getZ(), SoundEvents.GOAT_SCREAMING_RAM_IMPACT, SoundSource.HOSTILE, 3.0F, 0.6F); }));
        });

        // -- Lirael, woods and thorns ---------------------------------------------
        kind("thorn_sprite", "lirael", 0.5F, 0.8F, 12, 3, 0.34, 0, true, false, 1.5, 1.2, 20,
                ParticleTypes.CHERRY_LEAVES, FAIRY, 30, 4, a ->
                a.add(BossAction.of("dart", 0.8, 0.4).range(0, 2.4).cooldown(12)
                        .hit((b, l, t, k) -> { BossFx.melee(l, b, 2.4, 120, 3, 0.2);
                                               // The poison is applied with the sprite as its
                                               // source, for 40 ticks at amplifier 0.
                                               BossFx.cone(l, b, 2.4, 120, v -> v.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0), b)); })));
        kind("briar_knight", "lirael", 0.8F, 2.2F, 50, 8, 0.26, 10, false, false, 2.2, 0, 40,
                ParticleTypes.CHERRY_LEAVES, KNIGHTLY, 20, 2, a -> {
            a.add(BossAction.of("slash", 1.2, 0.55).range(0, 3).cooldown(12)
                    .hit((b, l, t, k) -> BossFx.melee(l, b, 3, 80, 8, 0.7)));
            // fangRing with reach 2.2 and 8 spears places fangs every 45 degrees around the
            // knight. See fangRing for the placement.
            a.add(BossAction.of("thorn_guard", 1.6, 0.6).range(0, 6).cooldown(160)
                    .hit((b, l, t, k) -> { b.buff(60, 0.4F, 1.0F); fangRing(l, b, 2.2, 8); }));
        });

        // -- Grothmaw, lizard packs and dens --------------------------------------
        kind("primal_raptor", "grothmaw", 0.9F, 1.6F, 26, 6, 0.36, 3, false, true, 2, 0, 30,
                ParticleTypes.CRIT, REPTILE, 40, 4, a -> {
            a.add(BossAction.of("bite", 0.8, 0.35).range(0, 2.6).cooldown(8)
                    .hit((b, l, t, k) -> BossFx.melee(l, b, 2.6, 60, 6, 0.4)));
            // lockFacing is set, and the launch happens only on the tick where k equals 6.
            // Horizontal velocity is 0.16 of the offset to the target, so a target 10 blocks away
            // gives 1.6 per tick plus 0.55 upward. Farther targets mean harder leaps.
            a.add(BossAction.of("pounce", 1.2, 0.6).range(4, 10).cooldown(100).lockFacing()
                    .tick((b, l, t, k) -> { if (k == 6 && t != null) { var d = t.position().subtract(b.position());
                                            b.setDeltaMovement(d.x * 0.16, 0.55, d.z * 0.16); } })
                    .hit((b, l, t, k) -> BossFx.melee(l, b, 2.6, 120, 8, 0.8)));
        });
        kind("shellback", "grothmaw", 1.6F, 1.4F, 70, 9, 0.18, 14, false, false, 2.5, 0, 40,
                ParticleTypes.POOF, REPTILE, 20, 2, a -> {
            a.add(BossAction.of("bite", 1.0, 0.45).range(0, 3).cooldown(14)
                    .hit((b, l, t, k) -> BossFx.melee(l, b, 3, 60, 9, 0.8)));
            // Unlike the pounce, the roll pushes on every tick with k from 6 through 19, fourteen
            // ticks. Each tick it re-aims at the target's current position.
            a.add(BossAction.of("roll", 2.0, 1.0).range(4, 14).cooldown(160).lockFacing()
                    .start((b, l, t, k) -> b.buff(40, 0.3F, 1.0F))
                    .tick((b, l, t, k) -> { if (k >= 6 && k < 20 && t != null) {
                                            var d = t.position().subtract(b.position());
                                            // Normalising the flat offset keeps the push at a
                                            // steady 0.6 whatever the distance, since the vertical
                                            // part is dropped first.
                                            var v = new Vec3(d.x, 0, d.z).normalize().scale(0.6);
                                            // The existing vertical velocity is kept, so the roll
                                            // still rises and falls normally while it is steered.
                                            b.setDeltaMovement(v.x, b.getDeltaMovement().y, v.z); } })
                    .hit((b, l, t, k) -> BossFx.shockwave(l, b, b.position(), 2.8, 10, 1.6)));
        });

        // -- Hollow warden, shadow -------------------------------------------------
        kind("shade_wraith", "hollow_warden", 0.8F, 2.4F, 30, 6, 0.30, 4, true, false, 2.5, 0.5, 36,
                ParticleTypes.LARGE_SMOKE, GHOSTLY, 30, 2, a -> {
            a.add(BossAction.of("claw", 1.0, 0.45).range(0, 3).cooldown(14)
                    .hit((b, l, t, k) -> { BossFx.melee(l, b, 3, 90, 6, 0.4);
                                           BossFx.cone(l, b, 3, 90, v -> v.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0), b)); }));
            // Without a target the strike does nothing. The destination is 2 blocks opposite the
            // target's yaw, taken level because the pitch is 0, which is directly behind where the
            // target faces.
            a.add(BossAction.of("phase_strike", 1.4, 0.8).range(3, 14).cooldown(120)
                    .hit((b, l, t, k) -> { if (t != null) { var behind = t.position().add(Vec3.directionFromRotation(0, t.getYRot()).scale(-2));
                                           // The smoke burst is spawned before the teleport, so it
                                           // marks the spot the wraith left.
                                           BossFx.burst(l, b.position().add(0, 1, 0), ParticleTypes.LARGE_SMOKE, 16, 0.4, 0.02);
                                           // The teleport lands 0.3 above the point behind the
                                           // target. Turning to face the target by up to 360
                                           // degrees comes before the melee, so the strike aims at
                                           // the target from its new spot.
                                           b.teleportTo(behind.x, behind.y + 0.3, behind.z); b.faceTarget(t, 360);
                                           BossFx.melee(l, b, 3, 120, 8, 0.4);
                                           // Blindness for 40 ticks, two seconds, attributed to
                                           // the wraith.
                                           t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0), b); } }));
        });
        kind("gloom_hound", "hollow_warden", 1.1F, 1.2F, 32, 7, 0.34, 3, false, true, 2, 0, 30,
                ParticleTypes.SMOKE, WOLFISH, 40, 3, a -> {
            a.add(BossAction.of("bite", 0.8, 0.35).range(0, 2.6).cooldown(10)
                    .hit((b, l, t, k) -> BossFx.melee(l, b, 2.6, 60, 7, 0.5)));
            // Same leap as the raptor's pounce but weaker, 0.14 of the offset and 0.5 upward, with
            // an ink burst at the take-off point.
            a.add(BossAction.of("shadow_leap", 1.2, 0.7).range(4, 12).cooldown(120).lockFacing()
                    .tick((b, l, t, k) -> { if (k == 6 && t != null) { var d = t.position().subtract(b.position());
                                            b.setDeltaMovement(d.x * 0.14, 0.5, d.z * 0.14);
                                            BossFx.burst(l, b.position(), ParticleTypes.SQUID_INK, 10, 0.4, 0.02); } })
                    .hit((b, l, t, k) -> { BossFx.melee(l, b, 2.8, 120, 8, 0.5);
                                           // Victims in the landing cone get Darkness for 60
                                           // ticks.
                                           BossFx.cone(l, b, 2.8, 120, v -> v.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0), b)); }));
        });

        // -- Bogrot, swamp ---------------------------------------------------------
        kind("bog_thrall", "bogrot", 0.7F, 2.0F, 34, 7, 0.24, 4, false, false, 2, 0, 40,
                ParticleTypes.SPLASH, DROWNED, 40, 3, a -> {
            a.add(BossAction.of("attack", 1.2, 0.55).range(0, 2.8).cooldown(12)
                    .hit((b, l, t, k) -> BossFx.melee(l, b, 2.8, 70, 7, 0.5)));
            // Each victim in the 6-block, 45-degree cone takes 3 damage, Poison II for 80 ticks
            // and Nausea for 100 ticks.
            a.add(BossAction.of("retch", 1.6, 0.8).range(0, 6).cooldown(140)
                    .hit((b, l, t, k) -> { BossFx.cone(l, b, 6, 45, v -> { v.hurtServer(l, b.damageSources().mobAttack(b), 3); v.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1), b); v.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100, 0), b); });
                                           // The spew starts one block ahead of the thrall along
                                           // its yaw and 1.6 blocks up, near head height.
                                           var m = b.position().add(Vec3.directionFromRotation(0, b.getYRot()).scale(1)).add(0, 1.6, 0);
                                           // A positive pitch of 20 degrees points the direction
                                           // forward and slightly downward.
                                           var dir = Vec3.directionFromRotation(20, b.getYRot());
                                           // With a count of 0, sendParticles treats the three
                                           // offsets as a direction and 0.6 as its speed, so this
                                           // shoots one particle along dir.
                                           l.sendParticles(ParticleTypes.SNEEZE, m.x, m.y, m.z, 0, dir.x, dir.y, dir.z, 0.6);
                                           // The second call scatters 20 particles around the
                                           // point 2 blocks further along dir, filling out the
                                           // spray.
                                           l.sendParticles(ParticleTypes.SNEEZE, m.x + dir.x * 2, m.y + dir.y * 2, m.z + dir.z * 2, 20, 0.6, 0.3, 0.6, 0.02); }));
        });
        // The latch heals the leech 3 and adds Hunger only when hurtServer reports the damage went
        // through, so an attack that deals no damage restores nothing.
        kind("bog_leech", "bogrot", 0.6F, 0.4F, 8, 3, 0.26, 0, false, false, 1.2, 0, 20,
                ParticleTypes.SPLASH, BUGGY, 30, 4, a ->
                a.add(BossAction.of("latch", 0.8, 0.35).range(0, 1.8).cooldown(10)
                        .hit((b, l, t, k) -> BossFx.cone(l, b, 1.8, 120, v -> { if (v.hurtServer(l, b.damageSources().mobAttack(b), 3)) { b.heal(3); v.addEffect(new MobEffectInstance(MobEffects.HUNGER, 100, 0), b); } }))));

        // -- Sekhmar, sandwraith -----------------------------------------------------
        kind("scarab", "sekhmar", 0.7F, 0.5F, 10, 3, 0.32, 4, false, false, 1.2, 0, 20,
                ParticleTypes.WHITE_ASH, BUGGY, 30, 5, a ->
                a.add(BossAction.of("bite", 0.6, 0.25).range(0, 1.8).cooldown(8)
                        .hit((b, l, t, k) -> BossFx.melee(l, b, 1.8, 120, 3, 0.2))));
        // It uses the HUSKY sound set, whereas the scarab uses BUGGY.
        kind("tomb_guardian", "sekhmar", 0.8F, 2.2F, 45, 8, 0.25, 8, false, false, 2.2, 0, 40,
                ParticleTypes.WHITE_ASH, HUSKY, 30, 2, a -> {
            a.add(BossAction.of("slash", 1.2, 0.55).range(0, 3).cooldown(12)
                    .hit((b, l, t, k) -> BossFx.melee(l, b, 3, 80, 8, 0.6)));
            // A null bolt means no target, so homing and the effect are chained only after the
            // check. Homing follows t with strength 0.08, and amplifier 5 is Slowness VI for three
            // seconds.
            a.add(BossAction.of("bandage", 1.4, 0.7).range(3, 14).cooldown(140)
                    .hit((b, l, t, k) -> { var bolt = shoot(l, b, t, BossBolt.Style.SAND, 0.8, 4);
                                           if (bolt != null) bolt.homing(t, 0.08).effect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 5)); }));
        });

        // -- Mycelord, fungal --------------------------------------------------------
        kind("sporeling", "mycelord", 0.6F, 0.9F, 14, 3, 0.26, 0, false, false, 1.8, 0, 24,
                ParticleTypes.SPORE_BLOSSOM_AIR, FUNGAL, 40, 4, a ->
                a.add(BossAction.of("puff", 1.2, 0.6).range(0, 3.5).cooldown(60)
                        .hit((b, l, t, k) -> BossFx.zone(l, b, b.position(), 2.4, 60,
                                ParticleTypes.SPORE_BLOSSOM_AIR, 1.0F, new MobEffectInstance(MobEffects.POISON, 60, 0)))));
        // Its distance of 6 is larger than the other ground mobs' 1.2 to 2.6.
        kind("myconid_shaman", "mycelord", 0.8F, 2.0F, 36, 6, 0.24, 4, false, false, 6, 0, 40,
                ParticleTypes.SPORE_BLOSSOM_AIR, FUNGAL, 20, 1, a -> {
            a.add(BossAction.of("staff_hit", 1.2, 0.55).range(0, 3).cooldown(14)
                    .hit((b, l, t, k) -> BossFx.melee(l, b, 3, 70, 6, 0.6)));
            // The spore bolt gets an area of 2 and Poison II for 80 ticks when it exists.
            a.add(BossAction.of("spore_cast", 1.8, 0.9).range(3, 18).cooldown(90)
                    .hit((b, l, t, k) -> { var bolt = shoot(l, b, t, BossBolt.Style.SPORE, 0.6, 6);
                                           if (bolt != null) bolt.aoe(2).effect(new MobEffectInstance(MobEffects.POISON, 80, 1)); }));
            // Heals 8 to every MysticalBoss inside the shaman's box inflated by 10, with
            // happy-villager particles spawned at the top of each healed entity's box.
            a.add(BossAction.of("heal", 1.6, 0.8).range(0, 30).cooldown(200).anyTarget()
                    .hit((b, l, t, k) -> { for (MysticalBoss m : l.getEntitiesOfClass(MysticalBoss.class, b.getBoundingBox().inflate(10))) {
                                m.heal(8); l.sendParticles(ParticleTypes.HAPPY_VILLAGER, m.getX(), m.getY() + m.getBbHeight(), m.getZ(), 8, 0.4, 0.4, 0.4, 0); } }));
        });

        // -- Archon, arcane -----------------------------------------------------------
        kind("rune_golem", "archon", 1.3F, 2.8F, 70, 11, 0.20, 12, false, false, 2.6, 0, 40,
                ParticleTypes.ENCHANT, ARCANE, 20, 1, a -> {
            // It hits hardest of the common mobs, damage 11.
            a.add(BossAction.of("punch", 1.2, 0.55).range(0, 3.4).cooldown(14)
                    .hit((b, l, t, k) -> BossFx.melee(l, b, 3.4, 70, 11, 1.2)));
            // Unlike the magma brute's slam, this shockwave is centred on the golem itself rather
            // than ahead of it.
            a.add(BossAction.of("rune_slam", 1.8, 0.9).range(0, 5).cooldown(120)
                    .hit((b, l, t, k) -> { BossFx.shockwave(l, b, b.position(), 5, 10, 1.3);
                                           BossFx.ring(l, b.position().add(0, 0.2, 0), 3, 24, ParticleTypes.ENCHANTED_HIT, 2); }));
        });
        // It flies, and distance 9 is the largest in the table.
        kind("arcane_eye", "archon", 1.0F, 1.0F, 24, 3, 0.26, 4, true, false, 9, 3, 30,
                ParticleTypes.END_ROD, ARCANE, 20, 2, a -> {
            // The beam is drawn while the target stays in sight, and hits only with line of sight.
            a.add(BossAction.of("beam", 2.0, 0.6, 0.9, 1.2, 1.5).range(3, 18).cooldown(100)
                    .tick((b, l, t, k) -> { if (t != null && k >= 10 && k <= 32 && b.hasLineOfSight(t))
                                            BossFx.line(l, b.position().add(0, 0.5, 0), t.getEyePosition(), ParticleTypes.END_ROD, 0.6); })
                    .hit((b, l, t, k) -> { if (t != null && b.hasLineOfSight(t)) t.hurtServer(l, b.damageSources().indirectMagic(b, b), 3); }));
            // The mob moves to the point BossFx.around picks within the given bounds, raised 3
            // blocks, after a portal burst at its old position.
            a.add(BossAction.of("blink", 1.0, 0.6).range(0, 5).cooldown(100).anyTarget()
                    .hit((b, l, t, k) -> { var at = BossFx.around(l, b, b.position(), 6, 10);
                                           BossFx.burst(l, b.position(), ParticleTypes.REVERSE_PORTAL, 20, 0.4, 0.1);
                                           b.teleportTo(at.x, at.y + 3, at.z); }));
        });

        // -- Astrael, starborne --------------------------------------------------------
        kind("starling", "astrael", 0.6F, 0.6F, 16, 4, 0.32, 0, true, false, 5, 2, 24,
                ParticleTypes.FIREWORK, STARRY, 30, 4, a -> {
            // The returned bolt is unused, and nothing fires without a target.
            a.add(BossAction.of("zap", 0.8, 0.4).range(0, 16).cooldown(24)
                    .hit((b, l, t, k) -> shoot(l, b, t, BossBolt.Style.STAR, 0.9, 4)));
            // Victims within 3 take 5 damage with Glowing for 100 ticks, then get Blindness for 20
            // ticks from the same centre.
            a.add(BossAction.of("burst", 1.2, 0.6).range(0, 3.5).cooldown(80)
                    .hit((b, l, t, k) -> { BossFx.hurt(l, b, b.position(), 3, 5, new MobEffectInstance(MobEffects.GLOWING, 100, 0));
                                           BossFx.effect(l, b, b.position(), 3, new MobEffectInstance(MobEffects.BLINDNESS, 20, 0));
                                           BossFx.burst(l, b.position(), ParticleTypes.FIREWORK, 30, 0.3, 0.2); }));
        });
        // It shares END_ROD particles with the arcane eye but uses the KNIGHTLY sound set.
        kind("astral_sentinel", "astrael", 0.8F, 2.4F, 55, 9, 0.26, 10, false, false, 2.4, 0, 40,
                ParticleTypes.END_ROD, KNIGHTLY, 20, 1, a -> {
            a.add(BossAction.of("spear", 1.2, 0.55).range(0, 3.6).cooldown(14)
                    .hit((b, l, t, k) -> BossFx.melee(l, b, 3.6, 60, 9, 0.8)));
            // The telegraph is placed at the target's position when the hit fires. The callback
            // receives the point p, raises a pillar there and deals 10 damage within 1.8, with a
            // null effect. Without a target nothing happens.
            a.add(BossAction.of("smite", 1.8, 0.9).range(0, 14).cooldown(140)
                    .hit((b, l, t, k) -> { if (t != null) BossFx.telegraph(l, b, t.position(), 1.8, 16, ParticleTypes.END_ROD,
                                p -> { BossFx.pillar(l, p, 10, ParticleTypes.END_ROD, 2); BossFx.hurt(l, b, p, 1.8, 10, null); }); }));
        });
    }

    /**
     * Returns null for an unknown id. type and idOf also return null for every input until
     * register() has filled their maps.
     */
    public static Kind kind(String id) { return KINDS.get(id); }
    public static String idOf(EntityType<?> type) { return IDS.get(type); }
    public static EntityType<RealmMob> type(String id) { return TYPES.get(id); }

    /**
     * Takes the yaw with pitch 0, a level unit vector, and scales it by reach. The result keeps
     * the mob's own y. For reach 1.5 it lies 1.5 blocks straight ahead.
     */
    private static Vec3 front(MysticalBoss b, double reach) {
        return b.position().add(Vec3.directionFromRotation(0, b.getYRot()).scale(reach));
    }

    /**
     * Returns null without a target, which is why callers check the bolt before chaining effects
     * onto it.
     */
    private static BossBolt shoot(ServerLevel l, MysticalBoss b, LivingEntity t, BossBolt.Style style, double speed, float damage) {
        if (t == null) return null;
        // The bolt starts at 70 percent of the box height. For tomb_guardian, sized 2.2 high in
        // register(), that is 1.54 above its feet.
        var from = b.position().add(0, b.getBbHeight() * 0.7, 0);
        // The velocity is the unit vector toward the target's eyes times speed, so bolt speed does
        // not depend on distance.
        return BossBolt.shoot(l, b, style, from, t.getEyePosition().subtract(from).normalize().scale(speed), damage);
    }

    /**
     * Spreads spears fangs evenly on a circle of radius reach around the boss.
     */
    private static void fangRing(ServerLevel level, MysticalBoss boss, double reach, int spears) {
        for (int i = 0; i < spears; i++) {
            // The angle step is a full turn divided by spears. For 8 spears that is 45 degrees, so
            // the first fang lands at x + 2.2 for reach 2.2.
            double a = i * Math.PI * 2 / spears;
            // BossFx.ground supplies the placement point near that column. When it returns null,
            // that fang is skipped and the rest still spawn.
            var p = BossFx.ground(level, boss.getX() + Math.cos(a) * reach, boss.getY(), boss.getZ() + Math.sin(a) * reach);
            // The angle in radians becomes the fang's rotation, 2 is its warm-up delay, and the
            // boss is recorded as its owner.
            if (p != null) level.addFreshEntity(new EvokerFangs(level, p.x, p.y, p.z, (float) a, 2, boss));
        }
    }

    /** Register every mob, wire it to its attributes, spawn rules, realm biomes, and egg. */
    static void register() {
        // Runs in insertion order over KINDS and must be called only once, since a second pass
        // would register the same keys again.
        for (Kind k : KINDS.values()) {
            ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, MysticalTerrain.id(k.id()));
            // Every kind is a MONSTER category RealmMob sized from its record.
            EntityType.Builder<RealmMob> builder = EntityType.Builder.of(RealmMob::new, MobCategory.MONSTER).sized(k.width(), k.height()).clientTrackingRange(10);
            // Only kinds whose boss is "pyraxis" are made fire-immune.
            if (k.boss().equals("pyraxis")) builder = builder.fireImmune();
            // The same key names both the registry entry and the built type.
            EntityType<RealmMob> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
            // Both maps are filled right after registration, so type(id) and idOf(type) answer
            // each other.
            TYPES.put(k.id(), type); IDS.put(type, k.id());

            // Starts from the standard monster attributes. FLYING_SPEED gets the walking speed for
            // every kind, ground mobs included, and follow range is 32 for all.
            FabricDefaultAttributeRegistry.register(type, Monster.createMonsterAttributes()
                    .add(Attributes.MAX_HEALTH, k.health()).add(Attributes.ATTACK_DAMAGE, k.damage())
                    .add(Attributes.MOVEMENT_SPEED, k.speed()).add(Attributes.ARMOR, k.armor())
                    .add(Attributes.FOLLOW_RANGE, 32.0).add(Attributes.FLYING_SPEED, k.speed()));
            // Fliers may be placed anywhere; ground mobs need ground below them.
            SpawnPlacements.register(type, k.flies() ? SpawnPlacementTypes.NO_RESTRICTIONS : SpawnPlacementTypes.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkMonsterSpawnRules);
            // Full spawns in the biomes of their boss's lair, and a lighter, smaller share in the
            // wider realm biomes.
            TagKey<Biome> lairRealm = TagKey.create(Registries.BIOME, MysticalTerrain.id("has_structure/building/lair/" + k.boss()));
            // lairRealm, built from the lair structure tag, gets the full spawn numbers. This
            // wider realm tag gets the reduced ones.
            TagKey<Biome> mobRealm = TagKey.create(Registries.BIOME, MysticalTerrain.id("realm_mob_biomes/" + k.boss()));
            // Lair groups range from 1 to groupMax.
            BiomeModifications.addSpawn(BiomeSelectors.tag(lairRealm), MobCategory.MONSTER, type, k.spawnWeight(), 1, k.groupMax());
            // The outer weight is one fifth of the lair weight, never below 2: 30 gives 6, 20
            // gives 4, 40 gives 8. The outer group is half of groupMax, kept between 1 and 2:
            // groupMax 1 or 3 gives 1, 4 or 5 gives 2.
            int outerWeight = Math.max(2, k.spawnWeight() / 5), outerGroup = Math.min(2, Math.max(1, k.groupMax() / 2));
            BiomeModifications.addSpawn(BiomeSelectors.tag(mobRealm), MobCategory.MONSTER, type, outerWeight, 1, outerGroup);

            // A matching spawn egg, added to the creative tab.
            ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, MysticalTerrain.id(k.id() + "_spawn_egg"));
            // The egg's id is the kind id plus "_spawn_egg". It spawns this type and is added to
            // the creative tab once registered.
            MysticalBosses.addToTab(Registry.register(BuiltInRegistries.ITEM, itemKey,
                    new SpawnEggItem(new Item.Properties().setId(itemKey).spawnEgg(type))));
        }
    }
}
