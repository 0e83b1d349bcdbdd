// Stand-in for Minecraft's OverlayTexture (not served here): packs the hurt/white overlay coordinates only.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int u(float whiteOverlay) {
        return (int) (whiteOverlay * 15.0F);
    }

    public static int v(boolean hurt) {
        return hurt ? 3 : 10;
    }
}
