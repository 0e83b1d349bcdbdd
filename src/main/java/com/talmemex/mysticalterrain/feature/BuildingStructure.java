/*
 * Finds where a single building piece goes in each chunk, working from the chunk's minimum corner
 * block. findGenerationPoint picks a base Y with dry, seabed or floor according to the feature's
 * anchor and tests the biome at that spot. It then samples building parameters, and for surface
 * anchors it rejects sloped ground with level. Finally it returns a stub that adds one
 * BuildingPiece. Random draws come from the context random: the elevation sample for FLOOR anchors
 * first, then the building parameters.
 */
package com.talmemex.mysticalterrain.feature;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.talmemex.mysticalterrain.building.Blueprint;
import com.talmemex.mysticalterrain.building.BuildingBuilder;
import com.talmemex.mysticalterrain.building.BuildingParams;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Pieza única: el bloque resuelve su altura con heightmaps y elige parámetros con la random del chunk — el mismo settings + seed siempre produce el mismo edificio.
 */
public class BuildingStructure extends Structure {

    /**
     * The codec pairs the standard structure settings with a "building" field holding a feature
     * holder.
     */
    public static final MapCodec<BuildingStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            settingsCodec(instance),
            Feature.CODEC.fieldOf("building").forGetter(s -> s.building)
    ).apply(instance, BuildingStructure::new));

    public static final StructureType<BuildingStructure> TYPE = () -> CODEC;

    private final Holder<Feature<?>> building;

    public BuildingStructure(StructureSettings settings, Holder<Feature<?>> building) {
        super(settings);
        this.building = building;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        // Direct holders with no registry key are rejected along with non-BuildingFeature values,
        // because the piece built below stores building.unwrapKey().get().
        if (!(building.value() instanceof BuildingFeature bf) || building.unwrapKey().isEmpty()) {
            return Optional.empty();
        }
        BuildingConfiguration config = bf.config();
        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMinBlockX();
        int z = chunk.getMinBlockZ();
        ChunkGenerator generator = context.chunkGenerator();
        LevelHeightAccessor heights = context.heightAccessor();
        RandomState randomState = context.randomState();

        // FLOOR anchors sample an elevation from the config and use it as the top of a downward
        // scan of the generator's base column; the other anchors read heightmaps.
        Optional<Integer> y = switch (config.anchor()) {
            case SURFACE -> dry(generator, heights, randomState, x, z);
            case SEABED -> seabed(generator, heights, randomState, x, z);
            case FLOOR -> floor(generator.getBaseColumn(x, z, heights, randomState), heights,
                    config.elevation().sample(context.random()));
        };
        // The biome is looked up in quart coordinates at the chosen Y, so a cave floor and the
        // surface above it can test different biomes.
        if (y.isEmpty() || !context.validBiome().test(
                context.biomeSource().createUncachedResolver(randomState)
                        .getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y.get()), QuartPos.fromBlock(z)))) {
            return Optional.empty();
        }
        BuildingParams params = config.sample(context.random());
        // The blueprint is built before the flatness test because level sizes its probe ring from
        // plan.reach().
        Blueprint plan = BuildingBuilder.build(params);
        if (config.anchor() == BuildingConfiguration.Anchor.SURFACE
                && !level(generator, heights, randomState, x, z, y.get(), plan)) {
            return Optional.empty();
        }
        BlockPos base = new BlockPos(x, y.get(), z);
        return Optional.of(new GenerationStub(base,
                builder -> builder.addPiece(new BuildingPiece(building.unwrapKey().get(), config, base, params))));
    }

    /** Tierra firme: el terreno del mundo entra en seco. */
    private static Optional<Integer> dry(ChunkGenerator generator, LevelHeightAccessor heights,
                                         RandomState random, int x, int z) {
        // WORLD_SURFACE_WG counts water but OCEAN_FLOOR_WG does not, so the two match only where
        // no fluid sits on the ground. Positions within 8 blocks of the world's minimum Y are also
        // refused.
        int y = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heights, random);
        if (y != generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, random)
                || y <= heights.getMinY() + 8) {
            return Optional.empty();
        }
        return Optional.of(y);
    }

    /** La huella entera cabe en una meseta: ocho puntos a dos tercios del alcance del plano, sin desnivel desproporcionado. */
    private static boolean level(ChunkGenerator generator, LevelHeightAccessor heights, RandomState random,
                                 int x, int z, int y, Blueprint plan) {
        // Probes sit at two thirds of the reach, never closer than 3. A reach of 12 gives a spread
        // of 8; a reach of 3 gives 2, which is raised to 3.
        int spread = Math.max(3, plan.reach() * 2 / 3);
        // lo and hi start at the centre height, so the centre counts toward the allowed drop.
        int lo = y;
        int hi = y;
        for (int[] offset : new int[][] {
                {spread, 0}, {-spread, 0}, {0, spread}, {0, -spread},
                {spread, spread}, {-spread, -spread}, {spread, -spread}, {-spread, spread}}) {
            int h = generator.getBaseHeight(x + offset[0], z + offset[1],
                    Heightmap.Types.OCEAN_FLOOR_WG, heights, random);
            if (h <= heights.getMinY() + 8) {
                return false; // sin suelo bajo la huella
            }
            lo = Math.min(lo, h);
            hi = Math.max(hi, h);
        }
        // The allowed drop grows with the footprint. With a spread of 8 it is 8 + 2 = 10 blocks
        // between the highest and lowest probe.
        return hi - lo <= 8 + spread / 3;
    }

    private static Optional<Integer> seabed(ChunkGenerator generator, LevelHeightAccessor heights,
                                            RandomState random, int x, int z) {
        int surface = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heights, random);
        int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, random);
        // With the surface at 62 and the floor at 55 there are 7 blocks of water, so the piece
        // sits at 55.
        return surface - floor >= 4
                ? Optional.of(floor)
                : Optional.empty(); // hacen falta al menos 4 bloques de agua sobre el fondo
    }

    /**
     * Baja desde el techo hasta el primer aire con 10 bloques libres y piso firme (ni aire
     * ni fluido por debajo).
     */
    private static Optional<Integer> floor(NoiseColumn column, LevelHeightAccessor heights, int top) {
        // The start is capped 24 blocks below the world's maximum Y to leave headroom. The loop
        // stops before reaching 32 or the minimum Y, whichever is higher.
        int start = Math.min(top, heights.getMaxY() - 24);
        for (int y = start; y > Math.max(32, heights.getMinY()); y--) {
            BlockState below = column.getBlock(y - 1);
            // A candidate needs air at y over a block that is neither air nor holding a fluid.
            if (!column.getBlock(y).isAir() || below.isAir() || !below.getFluidState().isEmpty()) {
                continue;
            }
            boolean open = true;
            // Checks y+1 through y+9, which with y itself makes 10 air blocks. The first failure
            // ends the check, and the scan moves one block lower.
            for (int dy = 1; dy < 10 && open; dy++) {
                open = column.getBlock(y + dy).isAir();
            }
            if (open) {
                return Optional.of(y);
            }
        }
        return Optional.empty();
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }
}
