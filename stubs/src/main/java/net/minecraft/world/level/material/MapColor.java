// Stand-in for Minecraft's MapColor (not served here): a block's map colour, kept as a value only.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor COLOR_BLACK = new MapColor(0x191919);
    public static final MapColor ICE = new MapColor(0xA0A0FF);
    public static final MapColor COLOR_PURPLE = new MapColor(0x7F3FB2);
    public static final MapColor COLOR_CYAN = new MapColor(0x4C7F99);


    /**
     * The colour is dropped here, unlike Minecraft's MapColor, which keeps it in col.
     */
    private MapColor(int col) {
    }
}
