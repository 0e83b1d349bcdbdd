// Stand-in for Minecraft's ChunkGenerator (not served here): a flat ground with water up to a sea level, both settable.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Concrete and flat for every x and z here, while Minecraft's ChunkGenerator is abstract and its
 * heights come from world generation.
 */
public class ChunkGenerator {
    // Solid ground fills y < groundHeight; water fills groundHeight <= y < seaLevel.
    private int groundHeight = Integer.getInteger("standin.ground", 64);
    private int seaLevel = 63;

    public void setGroundHeight(int groundHeight) {
        this.groundHeight = groundHeight;
    }

    public void setSeaLevel(int seaLevel) {
        this.seaLevel = seaLevel;
    }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState randomState) {
        int top = type == Heightmap.Types.OCEAN_FLOOR_WG ? groundHeight : Math.max(groundHeight, seaLevel);
        return Math.max(heights.getMinY(), Math.min(top, heights.getMaxY() + 1));
    }

    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState randomState) {
        BlockState[] column = new BlockState[heights.getHeight()];
        for (int i = 0; i < column.length; i++) {
            int y = heights.getMinY() + i;
            column[i] = y < groundHeight ? Blocks.STONE.defaultBlockState()
                    : y < seaLevel ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(heights.getMinY(), column);
    }
}
