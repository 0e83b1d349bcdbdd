// Stand-in for Minecraft's TextureAtlasSprite (not served here): a named sprite covering the whole 0..1 UV square.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier name;

    public TextureAtlasSprite(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }

    /**
     * Fixed full-range UVs here; the game returns the sprite's region of the atlas.
     */
    public float getU0() {
        return 0.0F;
    }

    public float getU1() {
        return 1.0F;
    }

    public float getV0() {
        return 0.0F;
    }

    public float getV1() {
        return 1.0F;
    }
}
