// Stand-in for Minecraft's PathNavigation (not served here): straight-line walking toward a target, no path finding.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;

import org.jspecify.annotations.Nullable;

public class PathNavigation {
    protected final Mob mob;
    private @Nullable Path path;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public @Nullable Path createPath(BlockPos target, int accuracy) {
        // Accuracy is ignored and a straight path always comes back; Minecraft searches a route
        // and gives null when none exists.
        return new Path(target, true);
    }

    public @Nullable Path createPath(Entity target, int accuracy) {
        return createPath(target.blockPosition(), accuracy);
    }

    public @Nullable Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity target, double speed) {
        return moveTo(createPath(target, 1), speed);
    }

    public boolean isDone() {
        return path == null;
    }

    public void stop() {
        path = null;
    }

    public void tick() {
        if (path == null) return;
        BlockPos t = path.getTarget();
        double x = t.getX() + 0.5, z = t.getZ() + 0.5;
        double dx = x - mob.getX(), dz = z - mob.getZ();
        double reach = Math.max(0.5, mob.getBbWidth() / 2.0 + 0.25);
        if (dx * dx + dz * dz < reach * reach) {
            path = null;
            return;
        }
        mob.getMoveControl().setWantedPosition(x, t.getY(), z, speedModifier);
    }
}
