/*
 * When the mysticalcustomization mod is loaded, this writes default crop definition JSON files
 * into that mod's config folder so players can edit them. register checks the loader and resolves
 * config/mysticalcustomization/crops. It then passes that path to exportDefaultCrops, which builds
 * each file's text with createCropJson and writes only the files that do not exist yet. I/O
 * failures are logged as a warning instead of thrown, so loading carries on.
 */
package net.ralsalor.compat.mysticalagriculture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ralsalor.RalsaLorMod;
import net.fabricmc.loader.api.FabricLoader;

public class MysticalAgricultureCompat {

    public static void register() {
        // Returning early here means that without the mod no directory or file is created at all.
        if (!FabricLoader.getInstance().isModLoaded("mysticalcustomization")) {
            return;
        }

        Path configDir = FabricLoader.getInstance().getConfigDir();
        Path mcDir = configDir.resolve("mysticalcustomization");
        Path cropsDir = mcDir.resolve("crops");

        // Create default json files so users can edit them; existing files are left untouched.
        exportDefaultCrops(cropsDir);
    }

    private static void exportDefaultCrops(Path cropsDir) {
        try {
            // createDirectories also creates any missing parent folders, such as
            // mysticalcustomization itself.
            if (!Files.exists(cropsDir)) {
                Files.createDirectories(cropsDir);
            }

            // Each key becomes a file name, and insertion order sets the write order. A repeated
            // key would replace the earlier JSON rather than add a second file.
            Map<String, String> crops = new LinkedHashMap<>();

            // The tier is passed as a namespaced string, and the two texture paths pick the dust,
            // rock or ingot look. A null crux means the JSON gets no crux line.
            crops.put("infused_heartwood", createCropJson("Infused Heartwood", "mysticalagriculture:3", "ralsalor:infused_heartwood", "2ecc71", "mysticalagriculture:block/flower_dust", "mysticalagriculture:item/essence_dust", null));
            crops.put("enchanted_dust", createCropJson("Enchanted Dust", "mysticalagriculture:3", "ralsalor:enchanted_dust", "9b59b6", "mysticalagriculture:block/flower_dust", "mysticalagriculture:item/essence_dust", null));
            
            crops.put("fire_crystal", createCropJson("Fire Crystal", "mysticalagriculture:4", "ralsalor:fire_crystal", "e67e22", "mysticalagriculture:block/flower_rock", "mysticalagriculture:item/essence_rock", null));
            crops.put("enchanted_diamond", createCropJson("Enchanted Diamond", "mysticalagriculture:5", "ralsalor:enchanted_diamond", "1abc9c", "mysticalagriculture:block/flower_rock", "mysticalagriculture:item/essence_rock", null));
            crops.put("zirconia", createCropJson("Zirconia", "mysticalagriculture:5", "ralsalor:zirconia_nodule", "ecf0f1", "mysticalagriculture:block/flower_rock", "mysticalagriculture:item/essence_rock", null));
            crops.put("aerogel", createCropJson("Aerogel", "mysticalagriculture:5", "ralsalor:aerogel_shard", "70a1ff", "mysticalagriculture:block/flower_rock", "mysticalagriculture:item/essence_rock", null));

            crops.put("tantalum", createCropJson("Tantalum", "mysticalagriculture:5", "ralsalor:tantalum_ingot", "57606f", "mysticalagriculture:block/flower_ingot", "mysticalagriculture:item/essence_ingot", null));
            crops.put("hafnium", createCropJson("Hafnium", "mysticalagriculture:5", "ralsalor:hafnium_ingot", "747d8c", "mysticalagriculture:block/flower_ingot", "mysticalagriculture:item/essence_ingot", null));
            crops.put("ardite", createCropJson("Ardite", "mysticalagriculture:4", "ralsalor:ardite_ingot", "d84315", "mysticalagriculture:block/flower_ingot", "mysticalagriculture:item/essence_ingot", null));
            crops.put("titanium", createCropJson("Titanium", "mysticalagriculture:5", "ralsalor:titanium_ingot", "b0bec5", "mysticalagriculture:block/flower_ingot", "mysticalagriculture:item/essence_ingot", null));
            crops.put("tungsten", createCropJson("Tungsten", "mysticalagriculture:5", "ralsalor:tungsten_ingot", "455a64", "mysticalagriculture:block/flower_ingot", "mysticalagriculture:item/essence_ingot", null));
            
            // A non-null last argument adds a crux field. For example, "crux":
            // "ralsalor:tan_ti_block" is written between tier and ingredient for Tan-Ti.
            crops.put("enchanted_netherite", createCropJson("Enchanted Netherite", "mysticalagriculture:6", "ralsalor:enchanted_netherite_ingot", "3b243b", "mysticalagriculture:block/flower_ingot", "mysticalagriculture:item/essence_ingot", "mysticalagradditions:netherite_crux"));
            crops.put("tan_ti", createCropJson("Tan-Ti", "mysticalagriculture:6", "ralsalor:tan_ti_ingot", "e17055", "mysticalagriculture:block/flower_ingot", "mysticalagriculture:item/essence_ingot", "ralsalor:tan_ti_block"));
            crops.put("hafnium_tungsten_carbide", createCropJson("Hafnium-Tungsten Carbide", "mysticalagriculture:6", "ralsalor:hafnium_tungsten_carbide_ingot", "2f3542", "mysticalagriculture:block/flower_ingot", "mysticalagriculture:item/essence_ingot", "ralsalor:hafnium_tungsten_carbide_block"));
            crops.put("neo_titanium", createCropJson("Neo-Titanium", "mysticalagriculture:6", "ralsalor:neo_titanium_ingot", "0984e3", "mysticalagriculture:block/flower_ingot", "mysticalagriculture:item/essence_ingot", "ralsalor:neo_titanium_block"));

            int createdCount = 0;
            for (Map.Entry<String, String> entry : crops.entrySet()) {
                // The key "tan_ti", for instance, resolves to crops/tan_ti.json.
                Path targetFile = cropsDir.resolve(entry.getKey() + ".json");
                // Existing files are skipped, so edits players make survive restarts. createdCount
                // therefore counts only newly written files.
                if (!Files.exists(targetFile)) {
                    Files.writeString(targetFile, entry.getValue());
                    createdCount++;
                }
            }

            // On a startup where all 15 files already exist, createdCount stays 0 and nothing is
            // logged.
            if (createdCount > 0) {
                RalsaLorMod.LOGGER.info("Exported {} Mystical Agriculture crop definitions into config/mysticalcustomization/crops/", createdCount);
            }
        } catch (IOException e) {
            // One failing write stops the loop. Files written before it stay on disk and later
            // entries are not attempted.
            RalsaLorMod.LOGGER.warn("Could not export Mystical Agriculture crop definitions", e);
        }
    }

    /**
     * Arguments are inserted verbatim without escaping, so a value containing a double quote or
     * backslash would produce invalid JSON. The values passed in this class contain neither.
     */
    private static String createCropJson(String name, String tier, String ingredient, String hexColor, String flowerTex, String essenceTex, String crux) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"name\": \"").append(name).append("\",\n");
        sb.append("  \"type\": \"mysticalagriculture:resource\",\n");
        sb.append("  \"tier\": \"").append(tier).append("\",\n");
        // A crux that is null or empty produces no crux field, and the ingredient block follows
        // the tier line directly.
        if (crux != null && !crux.isEmpty()) {
            sb.append("  \"crux\": \"").append(crux).append("\",\n");
        }
        sb.append("  \"ingredient\": {\n");
        sb.append("    \"item\": \"").append(ingredient).append("\"\n");
        sb.append("  },\n");
        sb.append("  \"color\": \"").append(hexColor).append("\",\n");
        sb.append("  \"textures\": {\n");
        sb.append("    \"flower\": \"").append(flowerTex).append("\",\n");
        sb.append("    \"essence\": \"").append(essenceTex).append("\",\n");
        // The seeds texture is fixed, so every exported crop shares the same seed texture
        // regardless of its other arguments.
        sb.append("    \"seeds\": \"mysticalagriculture:item/mystical_seeds\"\n");
        sb.append("  }\n");
        sb.append("}\n");
        return sb.toString();
    }
}
