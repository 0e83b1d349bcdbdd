/*
 * Checks the realm mobs on a running server. A spawn egg used on the top face of a block spawns
 * its mob standing on that block. Every mob type gets two natural spawn additions: a heavier one
 * for its boss's lair biomes and a lighter one for the wider realm. The spawn checks read the
 * recorded additions back from BiomeModifications.spawns(). Each addition is found by testing its
 * biome selector against a tag key built from the boss's name.
 */
package com.talmemex.mysticalterrain.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.TestHost;

import java.util.List;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications.SpawnAddition;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RealmMobsTest {
    @Test
    void spawnEggUsedOnTheGroundSpawnsItsMobOnTop() {
        ServerLevel level = TestHost.overworld();
        // The ground is the block just below the test area, so the mob should appear in the area
        // itself.
        BlockPos ground = TestHost.area().below();
        ServerPlayer player = TestHost.player("Breeder", ground.getX() + 3, ground.getY() + 1, ground.getZ());
        ItemStack egg = new ItemStack(BuiltInRegistries.ITEM.getOptional(MysticalTerrain.id("rime_stalker_spawn_egg")).orElseThrow());
        player.setItemSlot(EquipmentSlot.MAINHAND, egg);
        // Acts as a click on the ground's top face at its centre.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false);

        assertEquals(InteractionResult.SUCCESS, egg.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)));

        // Using the egg uses up the one-item stack.
        assertTrue(egg.isEmpty());
        // A search within 2 blocks of the ground covers the block above it, where the mob should
        // be.
        List<RealmMob> mobs = level.getEntitiesOfClass(RealmMob.class, new AABB(ground).inflate(2));
        assertEquals(1, mobs.size());
        RealmMob mob = mobs.getFirst();
        assertSame(RealmMobs.type("rime_stalker"), mob.getType());
        // The bottom centre of the block above the ground means the mob stands on top of the
        // ground, not inside it.
        assertEquals(Vec3.atBottomCenterOf(ground.above()), mob.position());
        assertEquals(30, mob.getMaxHealth());
        // The mob must still be alive after 40 ticks where it was placed.
        for (int i = 0; i < 40; i++) {
            level.tick();
        }
        assertTrue(mob.isAlive());
    }

    @Test
    void eachKindGetsALairSpawnAndALighterRealmSpawn() {
        // Called only for its side effect, so the server and the mod's registrations exist before
        // the spawn list is read.
        TestHost.server();
        // Each kind must have exactly two additions; a third would fail this check.
        for (String id : RealmMobs.TYPES.keySet()) {
            assertEquals(2, spawns(RealmMobs.type(id)).size(), id);
        }
        // The arguments are the lair weight and maximum group, then the realm weight and maximum
        // group. For example, rime_stalker has weight 40 and groups of up to 4 in lairs, but
        // weight 8 and groups of up to 2 elsewhere in the realm.
        assertSpawns("cinder_imp", 30, 3, 6, 1);
        assertSpawns("rime_stalker", 40, 4, 8, 2);
        assertSpawns("magma_brute", 20, 1, 4, 1);
    }

    private static List<SpawnAddition> spawns(EntityType<?> type) {
        return BiomeModifications.spawns().stream().filter(s -> s.type() == type).toList();
    }

    private static void assertSpawns(String id, int weight, int group, int outerWeight, int outerGroup) {
        // The boss that a kind belongs to names both of its biome tags.
        String boss = RealmMobs.kind(id).boss();
        TagKey<?> lair = TagKey.create(Registries.BIOME, MysticalTerrain.id("has_structure/building/lair/" + boss));
        TagKey<?> realm = TagKey.create(Registries.BIOME, MysticalTerrain.id("realm_mob_biomes/" + boss));
        List<SpawnAddition> found = spawns(RealmMobs.type(id));
        // Each selector is tested with lair::equals, which is true only for the lair tag, so this
        // finds the addition chosen by that tag. orElseThrow fails the test if there is none.
        SpawnAddition inLair = found.stream().filter(s -> s.selector().test(lair::equals)).findFirst().orElseThrow();
        SpawnAddition inRealm = found.stream().filter(s -> s.selector().test(realm::equals)).findFirst().orElseThrow();
        // Comparing the four values as lists makes a single assertion report all of them. Both
        // additions are in the MONSTER category with a minimum group of 1.
        assertEquals(List.of(MobCategory.MONSTER, weight, 1, group),
                List.of(inLair.category(), inLair.weight(), inLair.minGroupSize(), inLair.maxGroupSize()));
        assertEquals(List.of(MobCategory.MONSTER, outerWeight, 1, outerGroup),
                List.of(inRealm.category(), inRealm.weight(), inRealm.minGroupSize(), inRealm.maxGroupSize()));
    }
}
