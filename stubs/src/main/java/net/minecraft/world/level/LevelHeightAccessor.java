// Stand-in for Minecraft's LevelHeightAccessor (not served here): the lowest block y and the build height.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }
}
