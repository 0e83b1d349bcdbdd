/*
 * Places a tree feature through structure generation rather than chunk decoration. The codec reads
 * the structure settings plus a feature holder, and findGenerationPoint decides for each chunk
 * whether a tree stands at the chunk's minimum block corner. It gives up when the holder does not
 * hold a registered GrandTreeFeature, when a non-aquatic tree would sit below the world surface,
 * or when fewer than 16 blocks of height remain above the floor. Otherwise it samples tree
 * parameters once and returns a stub that adds a single GrandTreePiece at that base.
 */
package com.talmemex.mysticalterrain.feature;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.talmemex.mysticalterrain.tree.TreeParams;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * A Grand Tree placed as a structure, so it follows structure placement rules
 * instead of per-chunk feature decoration.
 */
public class GrandTreeStructure extends Structure {

    /**
     * Reads the usual structure settings and a "tree" field that holds a reference to a feature,
     * not an inline tree definition.
     */
    public static final MapCodec<GrandTreeStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                    settingsCodec(instance),
                    Feature.CODEC.fieldOf("tree").forGetter(structure -> structure.tree))
            .apply(instance, GrandTreeStructure::new));
    public static final StructureType<GrandTreeStructure> TYPE = () -> CODEC;


    private final Holder<Feature> tree;

    public GrandTreeStructure(StructureSettings settings, Holder<Feature> tree) {
        super(settings);
        this.tree = tree;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // The registry key is checked here because the piece is built with unwrapKey().get()
        // below; a holder with no key would make that call throw.
        if (!(tree.value() instanceof GrandTreeFeature feature) || tree.unwrapKey().isEmpty()) {
            return Optional.empty();
        }

        GrandTreeConfiguration config = feature.config();

        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMinBlockX();
        int z = chunk.getMinBlockZ();
        ChunkGenerator generator = context.chunkGenerator();
        LevelHeightAccessor heights = context.heightAccessor();

        // Skip spots under water unless the tree is aquatic, and spots with
        // too little room above the floor.
        int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, context.randomState());
        // The two heightmaps differ only where the surface heightmap counts blocks that the ocean
        // floor heightmap skips, such as water.
        int surface = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heights, context.randomState());
        // For example, floor 50 and surface 63 means the chunk corner is covered, so it is skipped
        // unless the configuration is aquatic.
        if (surface > floor && !config.aquatic()) {
            return Optional.empty();
        }
        // For example, max height 319 and floor 310 leaves 9 blocks, which is under 16, so no tree
        // is placed.
        if (heights.getMaxY() - floor < 16) {
            return Optional.empty();
        }

        BlockPos base = new BlockPos(x, floor, z);
        // The parameters are sampled here, once per stub, and get the same room above the floor
        // that was just checked.
        TreeParams blueprint = config.sample(context.random(), config.reach(), heights.getMaxY() - floor);
        return Optional.of(new GenerationStub(base, builder -> builder.addPiece(
                new GrandTreePiece(tree.unwrapKey().get(), config, base, blueprint))));
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }

}
