/*
 * Called from the mod's initializer to register two structure types, two piece types, one grand
 * tree feature, and one lair building feature for each boss in BossSounds.BOSSES. The feature ids
 * are the ones the pieces save and look up again when chunks load. Renaming one makes loading a
 * saved piece throw.
 */
package com.talmemex.mysticalterrain.feature;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.BossSounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers the structure types, their piece types, the grand tree and the bosses' lair
 * buildings. No data pack supplies these, so every id the code reads is registered here.
 */
public final class MysticalFeatures {

    /** Every lair is the same kind of keep: 6 to 10 blocks of reach, two or three storeys. */
    private static final BuildingConfiguration LAIR = new BuildingConfiguration(
            BuildingConfiguration.Anchor.SURFACE, ConstantInt.of(0), UniformInt.of(6, 10), UniformInt.of(2, 3),
            Blocks.COBBLESTONE.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(),
            Blocks.OBSIDIAN.defaultBlockState());

    /** The grand tree: a crown of 8 on an oak trunk 12 to 20 high, on dry land; its leaves are mystical. */
    private static final GrandTreeConfiguration GRAND_TREE = new GrandTreeConfiguration(false, 8,
            UniformInt.of(12, 20), Blocks.OAK_LOG.defaultBlockState());

    private MysticalFeatures() {
    }

    public static void register() {
        // Structure types and piece types live in separate registries, so sharing the paths
        // building and grand_tree between them does not clash.
        Registry.register(BuiltInRegistries.STRUCTURE_TYPE, MysticalTerrain.id("building"), BuildingStructure.TYPE);
        Registry.register(BuiltInRegistries.STRUCTURE_TYPE, MysticalTerrain.id("grand_tree"), GrandTreeStructure.TYPE);
        // The piece types point at the pieces' loading constructors, which rebuild saved pieces.
        Registry.register(BuiltInRegistries.STRUCTURE_PIECE, MysticalTerrain.id("building"), BuildingPiece.TYPE);
        Registry.register(BuiltInRegistries.STRUCTURE_PIECE, MysticalTerrain.id("grand_tree"), GrandTreePiece.TYPE);
        // GrandTreeStructure's "tree" field names this id.
        Registry.register(BuiltInRegistries.FEATURE, MysticalTerrain.id("grand_tree/mystical"),
                new GrandTreeFeature(GRAND_TREE));
        // LairPlacer looks these up as building/lair/<boss>.
        for (String boss : BossSounds.BOSSES) {
            // Every boss gets its own id, but all of them share the one LAIR configuration
            // instance.
            Registry.register(BuiltInRegistries.FEATURE, MysticalTerrain.id("building/lair/" + boss),
                    new BuildingFeature(LAIR));
        }
    }

}
