/*
 * Runs building structures against a stub chunk generator whose ground height and sea level each
 * test sets. It checks which anchor rules give a start and which blocks the built pieces leave in
 * the overworld. find asks a structure for a generation point, and build turns the returned stub
 * into pieces and post-processes them into the level. The generator is one shared static, so each
 * find overwrites the heights that the previous one used. GrandTreeStructureTest reuses find and
 * build.
 */
package com.talmemex.mysticalterrain.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.TestHost;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

import org.junit.jupiter.api.Test;

class BuildingStructureTest {
    /**
     * Used by both find and build, so build must run on the stub from the latest find, whose
     * heights it still holds.
     */
    static final ChunkGenerator GROUND = new ChunkGenerator();

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Holder<Feature<?>> feature(String path, BuildingConfiguration.Anchor anchor) {
        // Called for its side effect, starting the shared host before the registry is used.
        TestHost.server();
        ResourceKey<Feature> key = ResourceKey.create(Registries.FEATURE,
                Identifier.fromNamespaceAndPath("mysticalterrain_test", path));
        Holder<?> holder = BuiltInRegistries.FEATURE.get(key).orElseGet(() -> Registry.registerForHolder(
                BuiltInRegistries.FEATURE, key, new BuildingFeature(new BuildingConfiguration(anchor,
                        ConstantInt.of(100), ConstantInt.of(4), ConstantInt.of(1), Blocks.SANDSTONE.defaultBlockState(),
                        Blocks.MUD.defaultBlockState(), Blocks.OBSIDIAN.defaultBlockState()))));
        return (Holder<Feature<?>>) holder;
    }

    /** Asks the structure for its start over ground and water at these heights, at a fresh area's chunk. */
    static Optional<Structure.GenerationStub> find(Structure structure, int ground, int sea, boolean biomeOk) {
        GROUND.setGroundHeight(ground);
        GROUND.setSeaLevel(sea);
        // The fixed seed 7 makes the search the same on every run, and the biome check answers
        // biomeOk for any biome.
        Structure.GenerationContext context = new Structure.GenerationContext(GROUND,
                new BiomeSource(Holder.direct(new Biome())), new RandomState(), TestHost.overworld(),
                RandomSource.create(7L), new ChunkPos(TestHost.area()), biome -> biomeOk);
        // An empty result means the structure found no valid start.
        return structure.findValidGenerationPoint(context);
    }

    /** Runs the stub's pieces into the overworld, each over its whole box; returns the base. */
    static BlockPos build(Optional<Structure.GenerationStub> stub) {
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        // orElseThrow fails the test when no start was found; the stub's generator fills the
        // builder with pieces.
        stub.orElseThrow().generator().accept(builder);
        ServerLevel level = TestHost.overworld();
        for (StructurePiece piece : builder.getPieces()) {
            // Each piece is processed over its whole bounding box, with the stub position as chunk
            // and pivot, so no part is cut off at a chunk edge.
            piece.postProcess(level, new StructureManager(), GROUND, level.getRandom(), piece.getBoundingBox(),
                    new ChunkPos(stub.get().position()), stub.get().position());
        }
        // The stub position is the base that tests compare with the ground height.
        return stub.get().position();
    }

    @Test
    void surfaceBuildingStandsOnDryGroundOnly() {
        Structure lair = new BuildingStructure(new Structure.StructureSettings(), (Holder<Feature<?>>) (Holder<?>)
                BuiltInRegistries.FEATURE.get(ResourceKey.create(Registries.FEATURE,
                        MysticalTerrain.id("building/lair/pyraxis"))).orElseThrow());
        // Ground 64 over sea 63 is dry, so the lair starts right on the ground.
        BlockPos base = build(find(lair, 64, 63, true));
        assertEquals(64, base.getY());
        assertTrue(TestHost.overworld().getBlockState(base).is(Blocks.COBBLESTONE));
        assertTrue(TestHost.overworld().getBlockState(base.above()).isAir());
        // Ground 60 below sea 63 is under water, so no start is found; a false biome check also
        // gives none.
        assertTrue(find(lair, 60, 63, true).isEmpty());
        assertTrue(find(lair, 64, 63, false).isEmpty());
    }

    @Test
    void seabedBuildingNeedsFourBlocksOfWaterAndStaysFlooded() {
        Structure seabed = new BuildingStructure(new Structure.StructureSettings(),
                feature("seabed", BuildingConfiguration.Anchor.SEABED));
        // Ground 60 under sea 63 leaves three blocks of water, too few; ground 64 is dry land.
        assertTrue(find(seabed, 60, 63, true).isEmpty());
        assertTrue(find(seabed, 64, 63, true).isEmpty());
        // Ground 59 leaves four blocks of water, which is enough for a start.
        BlockPos base = build(find(seabed, 59, 63, true));
        assertEquals(59, base.getY());
        // A mud floor, water kept above it, and the obsidian roof four blocks up.
        assertTrue(TestHost.overworld().getBlockState(base).is(Blocks.MUD));
        assertTrue(TestHost.overworld().getBlockState(base.above()).is(Blocks.WATER));
        assertTrue(TestHost.overworld().getBlockState(base.above(4)).is(Blocks.OBSIDIAN));
    }

    @Test
    void floorBuildingScansDownToDryFloorAboveY32() {
        Structure cave = new BuildingStructure(new Structure.StructureSettings(),
                feature("floor", BuildingConfiguration.Anchor.FLOOR));
        // Ground 50 above sea 40 is a dry floor, found by scanning down.
        BlockPos base = build(find(cave, 50, 40, true));
        assertEquals(50, base.getY());
        assertTrue(TestHost.overworld().getBlockState(base).is(Blocks.MUD));
        // Flooded ground, and ground at y 32, give no floor.
        assertTrue(find(cave, 40, 50, true).isEmpty());
        // Sea 0 keeps this ground dry, so only its height of 32 rules it out.
        assertTrue(find(cave, 32, 0, true).isEmpty());
    }
}
