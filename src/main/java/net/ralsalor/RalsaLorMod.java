/*
 * Common entrypoint for the ralsalor content. It forces the block and item registrations,
 * registers the Dust Smelter Mk2 menu type, runs the Mystical Agriculture compat registration, and
 * logs once at the end. The id helper puts every path under MOD_ID, so all of these registry keys
 * share one namespace.
 */
package net.ralsalor;

import net.ralsalor.block.ModBlocks;
import net.ralsalor.compat.mysticalagriculture.MysticalAgricultureCompat;
import net.ralsalor.item.ModItems;
import net.ralsalor.screen.DustSmelterMk2ScreenHandler;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The main entrypoint of the ralsalor part. */
public final class RalsaLorMod implements ModInitializer {
    public static final String MOD_ID = "ralsalor";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // The register() methods are empty, so calling them only loads ModBlocks and ModItems, and
        // it is their static field initializers that do the registering.
        ModBlocks.register();
        ModItems.register();
        Registry.register(BuiltInRegistries.MENU, id("dust_smelter_mk2"), DustSmelterMk2ScreenHandler.MENU_TYPE);
        MysticalAgricultureCompat.register();
        LOGGER.info("RalsaLor loaded");
    }
}
