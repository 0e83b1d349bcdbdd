// Stand-in for Minecraft's Path (not served here): where a path leads and whether it gets there.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/**
 * No nodes are kept here, unlike Minecraft's Path; only the target and the reach flag.
 */
public final class Path {
    private final BlockPos target;
    private final boolean canReach;

    public Path(BlockPos target, boolean canReach) {
        this.target = target;
        this.canReach = canReach;
    }

    public BlockPos getTarget() {
        return target;
    }

    public boolean canReach() {
        return canReach;
    }
}
