// Stand-in for Minecraft's ProjectileUtil (not served here): sweeps an entity's motion for the first block or entity hit.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult getHitResultOnMoveVector(Entity entity, Predicate<Entity> canHit) {
        Vec3 from = entity.position();
        Vec3 to = from.add(entity.getDeltaMovement());
        HitResult blockHit = entity.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (blockHit.getType() != HitResult.Type.MISS) to = blockHit.getLocation();
        EntityHitResult entityHit = getEntityHitResult(entity, from, to,
                entity.getBoundingBox().expandTowards(entity.getDeltaMovement()).inflate(1.0), canHit);
        return entityHit != null ? entityHit : blockHit;
    }

    public static @Nullable EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area,
                                                               Predicate<Entity> canHit) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : shooter.level().getEntitiesOfClass(Entity.class, area, e -> e != shooter && canHit.test(e))) {
            // Fixed 0.3 margin; Minecraft's margin grows from 0 to 0.3 over a projectile's first
            // ticks.
            AABB box = e.getBoundingBox().inflate(0.3);
            Vec3 p = box.contains(from) ? from : box.clip(from, to).orElse(null);
            if (p == null) continue;
            double d = from.distanceToSqr(p);
            if (d < best) {
                best = d;
                hit = e;
                at = p;
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
