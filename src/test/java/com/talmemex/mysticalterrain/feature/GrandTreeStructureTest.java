/*
 * Registers test grand-tree features and wraps them in the grand tree structure. It then uses
 * BuildingStructureTest's stub generator to check where a tree may start and what it builds. That
 * covers a mud trunk and leaf crown on dry ground, an aquatic variant under water, and a refusal
 * near the build limit. It also covers the registered grand_tree type, decoded from a map that
 * names the mod's own tree.
 */
package com.talmemex.mysticalterrain.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.block.MysticalBlocks;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.junit.jupiter.api.Test;

class GrandTreeStructureTest {
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Structure tree(String path, boolean aquatic) {
        TestHost.server();
        ResourceKey<Feature> key = ResourceKey.create(Registries.FEATURE,
                Identifier.fromNamespaceAndPath("mysticalterrain_test", path));
        Holder<Feature> holder = (Holder) BuiltInRegistries.FEATURE.get(key).orElseGet(() -> Registry.registerForHolder(
                BuiltInRegistries.FEATURE, key, new GrandTreeFeature(
                        new GrandTreeConfiguration(aquatic, 8, ConstantInt.of(12), Blocks.MUD.defaultBlockState()))));
        return new GrandTreeStructure(new Structure.StructureSettings(), holder);
    }

    @Test
    void treeGrowsOnDryGroundAndUnderWaterOnlyWhenAquatic() {
        Structure land = tree("land_tree", false);
        // Ground 60 under sea 63 is flooded, so the non-aquatic tree finds no start.
        assertTrue(BuildingStructureTest.find(land, 60, 63, true).isEmpty());
        ServerLevel level = TestHost.overworld();
        BlockPos base = BuildingStructureTest.build(BuildingStructureTest.find(land, 64, 63, true));
        assertEquals(64, base.getY());
        // A trunk 12 high and 5 across, a crown of radius 8 around its top that leaves the trunk whole.
        assertTrue(level.getBlockState(base.offset(2, 0, -2)).is(Blocks.MUD));
        // The trunk fills heights 0 to 11, and the crown starts at 12.
        assertTrue(level.getBlockState(base.above(11)).is(Blocks.MUD));
        assertTrue(level.getBlockState(base.above(12)).is(MysticalBlocks.MYSTICAL_LEAVES));
        // Eight blocks along an axis is within the radius; the corner (8, 8) lies about 11.3 away
        // and stays air.
        assertTrue(level.getBlockState(base.above(12).offset(8, 0, 0)).is(MysticalBlocks.MYSTICAL_LEAVES));
        assertTrue(level.getBlockState(base.above(12).offset(8, 0, 8)).isAir());

        // The aquatic variant does start at ground 60 under the sea.
        BlockPos wet = BuildingStructureTest.build(BuildingStructureTest.find(tree("sea_tree", true), 60, 63, true));
        assertEquals(60, wet.getY());
        assertTrue(level.getBlockState(wet).is(Blocks.MUD));
        // Too little room under the build limit.
        assertTrue(BuildingStructureTest.find(land, level.getMaxY() - 10, 0, true).isEmpty());

        // The registered structure type decoded with the registered tree: it grows on dry ground, not over water.
        Structure grand = BuiltInRegistries.STRUCTURE_TYPE.getOptional(MysticalTerrain.id("grand_tree")).orElseThrow()
                .codec().decode(Map.of("tree", "mysticalterrain:grand_tree/mystical"));
        assertTrue(BuildingStructureTest.find(grand, 60, 63, true).isEmpty());
        BlockPos root = BuildingStructureTest.build(BuildingStructureTest.find(grand, 64, 63, true));
        // Counts oak logs upward from the root to measure the trunk.
        int trunk = 0;
        while (level.getBlockState(root.above(trunk)).is(Blocks.OAK_LOG)) trunk++;
        assertTrue(trunk >= 12, "trunk " + trunk);
        // The first block above the trunk must belong to the crown.
        assertTrue(level.getBlockState(root.above(trunk)).is(MysticalBlocks.MYSTICAL_LEAVES));
    }
}
