// Stand-in for Minecraft's FluidState (not served here): no fluid, or a still water/lava source.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(true, false, 0.0F);
    public static final FluidState WATER = new FluidState(false, true, 8.0F / 9.0F);
    public static final FluidState LAVA = new FluidState(false, true, 8.0F / 9.0F);

    private final boolean empty;
    private final boolean source;
    private final float height;

    private FluidState(boolean empty, boolean source, float height) {
        this.empty = empty;
        this.source = source;
        this.height = height;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isSource() {
        return source;
    }

    /**
     * The fixed height ignores level and pos; Minecraft gives a full 1.0 when the same fluid lies
     * above.
     */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return height;
    }
}
