// Stand-in for Minecraft's LeavesBlock (not served here): a plain block that takes a leaves sound player.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class LeavesBlock extends Block {
    /**
     * No distance, persistent or waterlogged states are defined, unlike Minecraft's leaves.
     */
    protected LeavesBlock(AmbientLeavesBlockSoundPlayer soundPlayer, BlockBehaviour.Properties properties) {
        super(properties);
    }
}
