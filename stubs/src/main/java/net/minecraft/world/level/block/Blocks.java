// Stand-in for Minecraft's Blocks (not served here): the vanilla blocks named, full cubes but air, fire and fluids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air().noCollision()));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of()));
    public static final Block BLUE_ICE = register("blue_ice", new Block(BlockBehaviour.Properties.of()));
    public static final Block CHISELED_RED_SANDSTONE = register("chiseled_red_sandstone", new Block(BlockBehaviour.Properties.of()));
    public static final Block CHISELED_SANDSTONE = register("chiseled_sandstone", new Block(BlockBehaviour.Properties.of()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of()));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(BlockBehaviour.Properties.of()));
    public static final Block CUT_RED_SANDSTONE = register("cut_red_sandstone", new Block(BlockBehaviour.Properties.of()));
    /**
     * Slabs, stairs and walls here are plain full-cube blocks with no states, unlike Minecraft,
     * where they have their own shapes and properties such as half, facing and waterlogged.
     */
    public static final Block CUT_RED_SANDSTONE_SLAB = register("cut_red_sandstone_slab", new Block(BlockBehaviour.Properties.of()));
    public static final Block CUT_SANDSTONE = register("cut_sandstone", new Block(BlockBehaviour.Properties.of()));
    public static final Block CUT_SANDSTONE_SLAB = register("cut_sandstone_slab", new Block(BlockBehaviour.Properties.of()));
    public static final Block FROSTED_ICE = register("frosted_ice", new Block(BlockBehaviour.Properties.of()));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block(BlockBehaviour.Properties.of()));
    /**
     * Mud is a full cube here, unlike Minecraft, where its collision shape is lower than a full
     * block.
     */
    public static final Block MUD = register("mud", new Block(BlockBehaviour.Properties.of()));
    public static final Block OAK_LOG = register("oak_log", new Block(BlockBehaviour.Properties.of()));
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(BlockBehaviour.Properties.of()));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(BlockBehaviour.Properties.of()));
    public static final Block RED_SANDSTONE_SLAB = register("red_sandstone_slab", new Block(BlockBehaviour.Properties.of()));
    public static final Block RED_SANDSTONE_STAIRS = register("red_sandstone_stairs", new Block(BlockBehaviour.Properties.of()));
    public static final Block RED_SANDSTONE_WALL = register("red_sandstone_wall", new Block(BlockBehaviour.Properties.of()));
    public static final Block SANDSTONE = register("sandstone", new Block(BlockBehaviour.Properties.of()));
    public static final Block SANDSTONE_SLAB = register("sandstone_slab", new Block(BlockBehaviour.Properties.of()));
    public static final Block SANDSTONE_STAIRS = register("sandstone_stairs", new Block(BlockBehaviour.Properties.of()));
    public static final Block SANDSTONE_WALL = register("sandstone_wall", new Block(BlockBehaviour.Properties.of()));
    public static final Block SMOOTH_RED_SANDSTONE = register("smooth_red_sandstone", new Block(BlockBehaviour.Properties.of()));
    public static final Block SMOOTH_RED_SANDSTONE_SLAB = register("smooth_red_sandstone_slab", new Block(BlockBehaviour.Properties.of()));
    public static final Block SMOOTH_RED_SANDSTONE_STAIRS = register("smooth_red_sandstone_stairs", new Block(BlockBehaviour.Properties.of()));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", new Block(BlockBehaviour.Properties.of()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()));
    public static final Block SMOOTH_SANDSTONE_SLAB = register("smooth_sandstone_slab", new Block(BlockBehaviour.Properties.of()));
    public static final Block SMOOTH_SANDSTONE_STAIRS = register("smooth_sandstone_stairs", new Block(BlockBehaviour.Properties.of()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(BlockBehaviour.Properties.of()));
    /**
     * The turtle egg is a full cube with no states here, unlike Minecraft, where it is a small
     * shape that records how many eggs it holds.
     */
    public static final Block TURTLE_EGG = register("turtle_egg", new Block(BlockBehaviour.Properties.of()));
    public static final Block WATER = register("water", fluid(FluidState.WATER));
    public static final Block LAVA = register("lava", fluid(FluidState.LAVA));
    public static final Block FIRE = register("fire", new Block(BlockBehaviour.Properties.of().noCollision()));

    static {
        BuiltInRegistries.BLOCK.addToTag(BlockTags.FIRE, FIRE);
    }

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }

    private static Block fluid(FluidState fluid) {
        return new Block(BlockBehaviour.Properties.of().noCollision()) {
            @Override
            protected FluidState getFluidState(BlockState state) {
                return fluid;
            }
        };
    }
}
