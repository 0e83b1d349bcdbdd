/*
 * Checks the export of crop definitions for mysticalcustomization. With that mod present, the
 * export writes fifteen crop JSON files into the game's config folder and does not replace a file
 * already there; without it, nothing is written. export runs MysticalAgricultureCompat.register in
 * a new class loader built from the jars of the compat class, the Fabric loader, Gson and SLF4J,
 * so the mod list is read afresh on each call. The game directory reaches that loader through a
 * system property, and export restores the property's earlier value afterwards so later tests see
 * it unchanged.
 */
package net.ralsalor.compat.mysticalagriculture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class MysticalAgricultureCompatTest {
    @TempDir
    Path dir;

    /**
     * Runs the crop export in a fresh copy of the mod and its loader (the loader reads the mods once), with the game
     * directory given, and with a fabric.mod.json for mysticalcustomization on its class path when asked.
     */
    private void export(Path gameDir, boolean mysticalCustomization) throws Exception {
        List<URL> path = new ArrayList<>();
        // The bound SLF4J backend's own jar is added too, because the new loader's parent is the
        // platform loader, which sees none of the test class path.
        for (Class<?> c : List.of(MysticalAgricultureCompat.class, FabricLoader.class, JsonParser.class,
                LoggerFactory.class, LoggerFactory.getILoggerFactory().getClass())) {
            path.add(c.getProtectionDomain().getCodeSource().getLocation());
        }
        if (mysticalCustomization) {
            Path mod = Files.createDirectories(dir.resolve("mysticalcustomization-mod"));
            // This minimal fabric.mod.json on the class path gives the fresh loader a mod with the
            // id mysticalcustomization.
            Files.writeString(mod.resolve("fabric.mod.json"), "{\"schemaVersion\": 1, \"id\": \"mysticalcustomization\"}");
            path.add(mod.toUri().toURL());
        }
        String old = System.getProperty(FabricLoader.GAME_DIR_PROPERTY);
        System.setProperty(FabricLoader.GAME_DIR_PROPERTY, gameDir.toString());
        // try-with-resources closes the loader and its open jars even when register throws.
        try (URLClassLoader loader = new URLClassLoader(path.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            // register is looked up by reflection on the copy loaded here, because a direct call
            // would run the test loader's own copy of the class.
            loader.loadClass(MysticalAgricultureCompat.class.getName()).getMethod("register").invoke(null);
        } finally {
            // A property that was unset before is cleared rather than set back, because
            // System.setProperty rejects a null value.
            if (old == null) {
                System.clearProperty(FabricLoader.GAME_DIR_PROPERTY);
            } else {
                System.setProperty(FabricLoader.GAME_DIR_PROPERTY, old);
            }
        }
    }

    @Test
    void writesTheFifteenCropsWhenMysticalCustomizationIsLoadedKeepingExistingFiles() throws Exception {
        Path crops = Files.createDirectories(dir.resolve("game/config/mysticalcustomization/crops"));
        // A pre-existing tan_ti.json with marker contents checks that the export leaves files it
        // finds untouched instead of overwriting them.
        Files.writeString(crops.resolve("tan_ti.json"), "{\"edited\": true}");
        export(dir.resolve("game"), true);
        try (Stream<Path> files = Files.list(crops)) {
            // Only .json names are counted, and the total of 15 includes the kept tan_ti.json.
            assertEquals(15, files.filter(f -> f.toString().endsWith(".json")).count());
        }
        assertEquals("{\"edited\": true}", Files.readString(crops.resolve("tan_ti.json")));
        JsonObject netherite = JsonParser.parseString(Files.readString(crops.resolve("enchanted_netherite.json"))).getAsJsonObject();
        assertEquals("mysticalagriculture:6", netherite.get("tier").getAsString());
        assertEquals("mysticalagradditions:netherite_crux", netherite.get("crux").getAsString());
        assertEquals("ralsalor:enchanted_netherite_ingot", netherite.getAsJsonObject("ingredient").get("item").getAsString());
        JsonObject heartwood = JsonParser.parseString(Files.readString(crops.resolve("infused_heartwood.json"))).getAsJsonObject();
        // Not every crop gets a crux key: heartwood has none while netherite does. Colors are bare
        // hex strings without a leading #.
        assertFalse(heartwood.has("crux"));
        assertEquals("2ecc71", heartwood.get("color").getAsString());
    }

    @Test
    void writesNothingWithoutMysticalCustomization() throws Exception {
        export(dir.resolve("game"), false);
        // Even the config folder must be absent, so nothing is created when the mod is missing.
        assertFalse(Files.exists(dir.resolve("game/config")));
    }
}
