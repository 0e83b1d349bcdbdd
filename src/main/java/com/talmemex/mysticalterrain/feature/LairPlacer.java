/*
 * Places the lair building for a named boss at a given position. It finds the registered feature
 * building/lair/<boss>, samples building parameters with the level's random source, and builds a
 * blueprint from them. It then hands the blueprint to BuildingPlacer along with a bounding box.
 */
package com.talmemex.mysticalterrain.feature;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.building.Blueprint;
import com.talmemex.mysticalterrain.building.BuildingBuilder;
import com.talmemex.mysticalterrain.building.BuildingParams;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Builds a boss's lair building feature at a given position. The bounding box
 * is computed from the sampled {@link Blueprint#reach()} plus a margin.
 */
public final class LairPlacer {

    private LairPlacer() {
    }

    /** @return whether a {@code building/lair/<boss>} feature was found and placed */
    public static boolean place(ServerLevel level, String boss, BlockPos at) {
        ResourceKey<Feature> key = ResourceKey.create(Registries.FEATURE,
                MysticalTerrain.id("building/lair/" + boss));
        Optional<Holder.Reference<Feature>> holder = level.registryAccess()
                .lookupOrThrow(Registries.FEATURE).get(key);
        // If there is no such feature, or it is not a BuildingFeature, nothing is built and the
        // caller gets false.
        if (holder.isEmpty() || !(holder.get().value() instanceof BuildingFeature feature)) {
            return false;
        }
        BuildingConfiguration config = feature.config();
        BuildingParams params = config.sample(level.getRandom());
        Blueprint blueprint = BuildingBuilder.build(params);
        // The four-block margin widens the box beyond the blueprint's reach. For example, a reach
        // of 12 gives 16, so the box runs from x-16 to x+16, which is 33 columns, and spans the
        // level's full height.
        int reach = blueprint.reach() + 4;
        BoundingBox bounds = new BoundingBox(at.getX() - reach, level.getMinY(), at.getZ() - reach,
                at.getX() + reach, level.getMaxY(), at.getZ() + reach);
        BuildingPlacer.place(level, config, blueprint, at, params.seed(), bounds);
        return true;
    }

}
