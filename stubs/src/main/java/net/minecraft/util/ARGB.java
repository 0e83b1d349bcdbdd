// Stand-in for Minecraft's ARGB (not served here): packing and blending of 0xAARRGGBB colours.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int c) {
        return c >>> 24;
    }

    public static int red(int c) {
        return (c >> 16) & 0xFF;
    }

    public static int green(int c) {
        return (c >> 8) & 0xFF;
    }

    public static int blue(int c) {
        return c & 0xFF;
    }

    public static int color(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    public static int color(float alpha, int rgb) {
        return as8(alpha) << 24 | (rgb & 0xFFFFFF);
    }

    public static int colorFromFloat(float a, float r, float g, float b) {
        return color(as8(a), as8(r), as8(g), as8(b));
    }

    public static int white(float alpha) {
        return color(alpha, 0xFFFFFF);
    }

    public static int greyscale(int c) {
        int v = (int) (red(c) * 0.3F + green(c) * 0.59F + blue(c) * 0.11F);
        return color(alpha(c), v, v, v);
    }

    public static int scaleRGB(int c, float f) {
        return color(alpha(c), clamp8(red(c) * f), clamp8(green(c) * f), clamp8(blue(c) * f));
    }

    public static int srgbLerp(float t, int from, int to) {
        return color(lerp8(t, alpha(from), alpha(to)), lerp8(t, red(from), red(to)),
                lerp8(t, green(from), green(to)), lerp8(t, blue(from), blue(to)));
    }

    private static int lerp8(float t, int a, int b) {
        return clamp8(a + t * (b - a));
    }

    /**
     * Rounds to the nearest value, where Minecraft's ARGB floors, so scaled, blended or
     * float-built channels can come out one higher here.
     */
    private static int clamp8(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    private static int as8(float v) {
        return clamp8(v * 255.0F);
    }
}
