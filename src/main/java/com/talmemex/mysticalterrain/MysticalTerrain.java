/*
 * Common entrypoint. On initialization it registers the bosses, the mod's blocks, the boss network
 * handlers and the world-gen features, in that order, then logs that loading finished. The id
 * helper puts a path in the mod's namespace, and the feature registrations use it.
 */
package com.talmemex.mysticalterrain;

import com.talmemex.mysticalterrain.block.MysticalBlocks;
import com.talmemex.mysticalterrain.boss.MysticalBosses;
import com.talmemex.mysticalterrain.boss.net.BossNet;
import com.talmemex.mysticalterrain.feature.MysticalFeatures;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's start: the main entrypoint that fabric.mod.json names. */
public final class MysticalTerrain implements ModInitializer {
    public static final String MOD_ID = "mysticalterrain";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Every path goes into the mod namespace, so "building" becomes mysticalterrain:building.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        MysticalBosses.register();
        MysticalBlocks.register();
        BossNet.register();
        MysticalFeatures.register();
        LOGGER.info("Mystical Terrain loaded");
    }
}
