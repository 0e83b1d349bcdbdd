// Stand-in for Minecraft's QuartPos (not served here): block to biome-quart coordinates.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }
}
