// Stand-in for Minecraft's LevelReader (not served here): a BlockGetter that is a level.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
