// Stand-in for Minecraft's TextureAtlas (not served here): sprites by id; no textures are loaded, so lookups give the missing sprite.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

public class TextureAtlas {
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private final TextureAtlasSprite missing = new TextureAtlasSprite(Identifier.withDefaultNamespace("missingno"));

    public TextureAtlas(Identifier location) {
    }

    public TextureAtlasSprite getSprite(Identifier id) {
        // Nothing is ever added to sprites here, so every id gives the missing sprite.
        return sprites.getOrDefault(id, missing);
    }

    public TextureAtlasSprite missingSprite() {
        return missing;
    }
}
