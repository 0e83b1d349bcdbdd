/*
 * Declares five plain anchor blocks as static fields whose initializers register each block, and a
 * block item for it, under the same ralsalor id. Registration therefore happens when the class is
 * first loaded, which the empty register() triggers from the mod entrypoint. Without that call, or
 * some other access to the class, none of these blocks would be registered.
 */
package net.ralsalor.block;

import java.util.function.Function;

import net.ralsalor.RalsaLorMod;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The anomaly keystone blocks, each with its block item. */
public final class ModBlocks {
    /**
     * Each anchor uses the plain Block constructor with default properties, so none of them has
     * behaviour of its own.
     */
    public static final Block ATMOSPHERIC_ANCHOR = block("atmospheric_anchor", Block::new, BlockBehaviour.Properties.of());
    public static final Block KINETIC_ANCHOR = block("kinetic_anchor", Block::new, BlockBehaviour.Properties.of());
    public static final Block THERMAL_ANCHOR = block("thermal_anchor", Block::new, BlockBehaviour.Properties.of());
    public static final Block METALLURGICAL_ANCHOR = block("metallurgical_anchor", Block::new, BlockBehaviour.Properties.of());
    public static final Block PLASMA_ANCHOR = block("plasma_anchor", Block::new, BlockBehaviour.Properties.of());

    private ModBlocks() {
    }

    /** Loading the class registers the blocks. */
    public static void register() {
    }

    private static <T extends Block> T block(String name, Function<BlockBehaviour.Properties, T> factory,
                                             BlockBehaviour.Properties properties) {
        // The key is set on the properties before the factory runs, so the block is built already
        // carrying its own id.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, RalsaLorMod.id(name));
        T block = Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, RalsaLorMod.id(name));
        // The item reuses the block's name in the item registry and takes its description id from
        // the block, so the item and the block show the same name.
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        return block;
    }
}
