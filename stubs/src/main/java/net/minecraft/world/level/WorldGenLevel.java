// Stand-in for Minecraft's WorldGenLevel (not served here): a level that structure placement reads and writes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface WorldGenLevel extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
