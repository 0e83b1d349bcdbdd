/*
 * A structure piece for one building. It is created with a feature key, a configuration, a base
 * and sampled params, and takes its box from a rebuilt blueprint. Saving writes the feature id,
 * the base and the params. Loading parses them back and fetches the configuration from the feature
 * registry, failing if the id no longer names a BuildingFeature. Each chunk's postProcess rebuilds
 * the blueprint from the params and places only the blocks inside that chunk's box.
 */
package com.talmemex.mysticalterrain.feature;

import com.talmemex.mysticalterrain.building.Blueprint;
import com.talmemex.mysticalterrain.building.BuildingBuilder;
import com.talmemex.mysticalterrain.building.BuildingParams;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The single piece of a BuildingStructure. It saves only the feature's id, the base and the
 * sampled params; the blueprint is rebuilt from the params, which always gives the same building.
 */
public class BuildingPiece extends StructurePiece {

    /**
     * Registered as mysticalterrain:building in MysticalFeatures. The method reference points at
     * the loading constructor.
     */
    public static final StructurePieceType TYPE = BuildingPiece::new;

    private final Identifier feature;
    private final BuildingConfiguration config;
    private final BlockPos base;
    private final BuildingParams params;

    public BuildingPiece(ResourceKey<Feature<?>> feature, BuildingConfiguration config, BlockPos base,
                         BuildingParams params) {
        // A blueprint is built here only for its reach and height, then dropped.
        super(TYPE, 0, bounds(base, BuildingBuilder.build(params)));
        this.feature = feature.identifier();
        this.config = config;
        this.base = base;
        this.params = params;
    }

    /** Loads a saved piece; the configuration comes from the feature registered under the saved id. */
    public BuildingPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(TYPE, tag);
        this.feature = Identifier.parse(tag.getStringOr("feature", ""));
        // The configuration is never saved; it is looked up from the feature id, so the id must be
        // read first.
        this.config = config(context, feature);
        this.base = new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
        this.params = new BuildingParams(tag.getLongOr("seed", 0L), tag.getIntOr("reach", 0),
                tag.getIntOr("storeys", 0));
    }

    /** The blueprint's reach around the base on x and z, from the base up to the roof. */
    private static BoundingBox bounds(BlockPos base, Blueprint blueprint) {
        // The box is square around the base, so it holds the plan whichever quarter turn
        // BuildingPlacer applies. For example, reach 6 and height 9 at base y 64 span x and z from
        // -6 to +6 and y from 64 to 72.
        return new BoundingBox(base.getX() - blueprint.reach(), base.getY(), base.getZ() - blueprint.reach(),
                base.getX() + blueprint.reach(), base.getY() + blueprint.height() - 1, base.getZ() + blueprint.reach());
    }

    private static BuildingConfiguration config(StructurePieceSerializationContext context, Identifier id) {
        // An id with no registered feature gives empty, and instanceof also rejects a feature of
        // another class. Both cases end in the exception.
        if (context.registryAccess().lookupOrThrow(Registries.FEATURE).getOptional(id).orElse(null)
                instanceof BuildingFeature building) {
            return building.config();
        }
        throw new IllegalStateException("No building feature registered as " + id);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // These keys must match the ones the loading constructor reads.
        tag.putString("feature", feature.toString());
        tag.putInt("x", base.getX());
        tag.putInt("y", base.getY());
        tag.putInt("z", base.getZ());
        tag.putLong("seed", params.seed());
        tag.putInt("reach", params.reach());
        tag.putInt("storeys", params.storeys());
    }

    /** Places the part of the building that falls inside this chunk. */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // The plan is rebuilt for every chunk the piece touches, and the seed passed here chooses
        // the rotation.
        BuildingPlacer.place(level, config, BuildingBuilder.build(params), base, params.seed(), chunkBox);
    }

}
