// Stand-in for Minecraft's BlockParticleOption (not served here): a particle showing a block state.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        // The state is dropped in this stub, unlike Minecraft, which keeps it.
        this.type = type;
    }

    @Override
    public ParticleType<BlockParticleOption> getType() {
        return type;
    }
}
