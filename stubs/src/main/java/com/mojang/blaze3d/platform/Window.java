// Stand-in for Minecraft's Window (not served here): a fixed 960x540 screen at GUI scale 2, no pixels.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * Fixed in this stub, while Minecraft's window recomputes its scale and sizes when it is
     * resized.
     */
    private int guiScale = 2;
    private int width = 960;
    private int height = 540;

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
