/*
 * A structure piece for one grand tree. It is built from a feature key, a configuration, a base
 * and params, and saves the feature id, the base and the three tree numbers. Loading fetches the
 * configuration again from the feature registry and fails when the id names no GrandTreeFeature.
 * postProcess places, within each chunk's box, a square trunk of the configured log, then a ball
 * of mystical leaves centred just above the trunk's top.
 */
package com.talmemex.mysticalterrain.feature;

import com.talmemex.mysticalterrain.block.MysticalBlocks;
import com.talmemex.mysticalterrain.tree.TreeParams;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The single piece of a GrandTreeStructure: a square trunk from the base up, topped by a round
 * crown of mystical leaves. It saves the feature's id, the base and the sampled params.
 */
public class GrandTreePiece extends StructurePiece {

    /**
     * Registered as mysticalterrain:grand_tree. The method reference points at the loading
     * constructor.
     */
    public static final StructurePieceType TYPE = GrandTreePiece::new;

    private final Identifier feature;
    private final GrandTreeConfiguration config;
    private final BlockPos base;
    private final TreeParams params;

    /**
     * Takes a raw Feature key, unlike BuildingPiece's ResourceKey<Feature<?>>, and keeps only its
     * identifier.
     */
    @SuppressWarnings("rawtypes")
    public GrandTreePiece(ResourceKey<Feature> feature, GrandTreeConfiguration config, BlockPos base,
                          TreeParams params) {
        super(TYPE, 0, bounds(base, params));
        this.feature = feature.identifier();
        this.config = config;
        this.base = base;
        this.params = params;
    }

    /** Loads a saved piece; the configuration comes from the feature registered under the saved id. */
    public GrandTreePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(TYPE, tag);
        this.feature = Identifier.parse(tag.getStringOr("feature", ""));
        this.config = config(context, feature);
        this.base = new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
        // Keys match addAdditionalSaveData, and a missing key gives 0. A height of 0 places no
        // trunk, and a crown of 0 at most one leaf block.
        this.params = new TreeParams(tag.getIntOr("height", 0), tag.getIntOr("trunk", 0), tag.getIntOr("crown", 0));
    }

    /** The crown's radius around the base on x and z, from the base up to the crown's top. */
    private static BoundingBox bounds(BlockPos base, TreeParams params) {
        // The wider of crown and trunk sets the horizontal extent, and the top sits where the leaf
        // ball's top is. For example, height 15 and crown 8 span y from the base to base + 23, and
        // x and z ±8.
        int reach = Math.max(params.crown(), params.trunk());
        return new BoundingBox(base.getX() - reach, base.getY(), base.getZ() - reach,
                base.getX() + reach, base.getY() + params.height() + params.crown(), base.getZ() + reach);
    }

    private static GrandTreeConfiguration config(StructurePieceSerializationContext context, Identifier id) {
        // An unknown id and a feature of another class both end in the exception.
        if (context.registryAccess().lookupOrThrow(Registries.FEATURE).getOptional(id).orElse(null)
                instanceof GrandTreeFeature tree) {
            return tree.config();
        }
        throw new IllegalStateException("No grand tree feature registered as " + id);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // These keys must match the ones the loading constructor reads.
        tag.putString("feature", feature.toString());
        tag.putInt("x", base.getX());
        tag.putInt("y", base.getY());
        tag.putInt("z", base.getZ());
        tag.putInt("height", params.height());
        tag.putInt("trunk", params.trunk());
        tag.putInt("crown", params.crown());
    }

    /** Places the part of the tree that falls inside this chunk: the trunk first, then the leaves around it. */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // trunk is a half-width: with trunk 2 the loops cover dx and dz from -2 to 2, a 5 by 5
        // trunk on layers 0 to height-1.
        int trunk = params.trunk();
        for (int dy = 0; dy < params.height(); dy++) {
            for (int dx = -trunk; dx <= trunk; dx++) {
                for (int dz = -trunk; dz <= trunk; dz++) {
                    BlockPos pos = base.offset(dx, dy, dz);
                    if (chunkBox.isInside(pos)) {
                        // Logs overwrite whatever is there, and flag 2 tells clients without
                        // neighbour updates. They go in before the leaves, which then skip them.
                        level.setBlock(pos, config.log(), 2);
                    }
                }
            }
        }
        // The trunk fills layers 0 to height-1, so the crown's centre is the first layer above it.
        BlockPos center = base.above(params.height());
        BlockState leaves = MysticalBlocks.MYSTICAL_LEAVES.defaultBlockState();
        int crown = params.crown();
        // The loops scan the cube from -crown to crown, and the distance test below cuts it down
        // to a ball.
        for (int dy = -crown; dy <= crown; dy++) {
            for (int dx = -crown; dx <= crown; dx++) {
                for (int dz = -crown; dz <= crown; dz++) {
                    // The squared distance keeps a sphere: with crown 2, (1, 1, 1) gives 3 ≤ 4 and
                    // is placed, while (2, 1, 0) gives 5 and is not.
                    BlockPos pos = center.offset(dx, dy, dz);
                    // Leaves fill only air and water, so they wrap the trunk and the ground
                    // without replacing them.
                    if (dx * dx + dy * dy + dz * dz <= crown * crown && chunkBox.isInside(pos)
                            && (level.getBlockState(pos).isAir() || !level.getFluidState(pos).isEmpty())) {
                        level.setBlock(pos, leaves, 2);
                    }
                }
            }
        }
    }

}
