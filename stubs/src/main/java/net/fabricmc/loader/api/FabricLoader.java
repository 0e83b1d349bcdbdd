// Stand-in for Fabric Loader's FabricLoader (not served here): the mods are those with a fabric.mod.json on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public final class FabricLoader {
    /** The system property that names the game directory (default: the working directory). */
    public static final String GAME_DIR_PROPERTY = "standin.gameDir";

    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> modIds = new HashSet<>();

    private FabricLoader() {
        try {
            Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader r = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonElement id = JsonParser.parseReader(r).getAsJsonObject().get("id");
                    if (id != null) {
                        modIds.add(id.getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read fabric.mod.json", e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Only ids read from fabric.mod.json files count here, so built-in ids such as minecraft or
     * java are not loaded in this stub, unlike Fabric Loader, which reports them as loaded.
     */
    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty(GAME_DIR_PROPERTY, ".")).toAbsolutePath().normalize().resolve("config");
    }
}
