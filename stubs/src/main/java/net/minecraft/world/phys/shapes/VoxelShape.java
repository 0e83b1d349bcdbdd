// Stand-in for Minecraft's VoxelShape (not served here): a block-local shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        // Boxes come back as added, overlaps and all, while Minecraft's toAabbs gives boxes merged
        // from its voxel grid.
        return boxes;
    }

    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) {
            m = Math.max(m, axis.choose(b.maxX, b.maxY, b.maxZ));
        }
        return m;
    }

    // Clips the segment against this shape placed at pos; null when it misses.
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        double best = Double.POSITIVE_INFINITY;
        AABB bestBox = null;
        for (AABB local : boxes) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            double t = box.clipFraction(from, to);
            if (t >= 0 && t < best) {
                best = t;
                bestBox = box;
            }
        }
        if (bestBox == null) {
            return null;
        }
        Vec3 at = from.lerp(to, best);
        Vec3 d = to.subtract(from);
        Direction face;
        if (best <= 0) {
            // A start inside always reports UP here, whereas Minecraft takes the face from the
            // ray's direction.
            return new BlockHitResult(at, Direction.UP, pos, true);
        } else if (Math.abs(at.x - (d.x > 0 ? bestBox.minX : bestBox.maxX)) < 1.0E-7 && d.x != 0) {
            face = d.x > 0 ? Direction.WEST : Direction.EAST;
        } else if (Math.abs(at.y - (d.y > 0 ? bestBox.minY : bestBox.maxY)) < 1.0E-7 && d.y != 0) {
            face = d.y > 0 ? Direction.DOWN : Direction.UP;
        } else {
            face = d.z > 0 ? Direction.NORTH : Direction.SOUTH;
        }
        return new BlockHitResult(at, face, pos, false);
    }
}
