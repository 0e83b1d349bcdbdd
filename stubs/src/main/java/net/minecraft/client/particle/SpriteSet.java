// Stand-in for Minecraft's SpriteSet (not served here): an ordered list of sprites.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import java.util.List;

public interface SpriteSet {
    TextureAtlasSprite get(int index, int max);

    TextureAtlasSprite first();

    static SpriteSet of(List<TextureAtlasSprite> sprites) {
        return new SpriteSet() {
            @Override
            public TextureAtlasSprite get(int index, int max) {
                // Clamps the index and gives the first sprite when max is zero or less; the game
                // divides by max unchecked.
                return sprites.get(max <= 0 ? 0 : Math.clamp((long) index * (sprites.size() - 1) / max, 0, sprites.size() - 1));
            }

            @Override
            public TextureAtlasSprite first() {
                return sprites.get(0);
            }
        };
    }
}
