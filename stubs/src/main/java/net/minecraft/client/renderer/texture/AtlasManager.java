// Stand-in for Minecraft's atlas manager (not served here): one empty TextureAtlas per atlas id.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        // Makes unknown atlases here; the game throws instead.
        return atlases.computeIfAbsent(id, TextureAtlas::new);
    }
}
