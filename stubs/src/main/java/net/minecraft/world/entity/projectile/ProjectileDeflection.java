// Stand-in for Minecraft's ProjectileDeflection (not served here): what a hit entity does to a projectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, entity, random) -> {
    };
    /**
     * Fixed 180-degree turn with random unused; Minecraft's turn varies randomly near 180.
     */
    ProjectileDeflection REVERSE = (projectile, entity, random) -> {
        projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-0.5));
        projectile.setYRot(projectile.getYRot() + 180.0f);
        projectile.syncVelocity = true;
    };

    void deflect(Projectile projectile, @Nullable Entity entity, RandomSource random);
}
