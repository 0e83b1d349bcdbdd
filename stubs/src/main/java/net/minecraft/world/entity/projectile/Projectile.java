// Stand-in for Minecraft's Projectile (not served here): an owned entity whose hits go to onHitEntity/onHitBlock.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

public abstract class Projectile extends Entity {
    private @Nullable Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.owner = owner;
    }

    public @Nullable Entity getOwner() {
        return owner;
    }

    protected boolean canHitEntity(Entity entity) {
        if (!entity.canBeHitByProjectile()) return false;
        // The owner can never be hit here, while Minecraft allows it once the projectile has left
        // the owner.
        return owner == null || entity != owner;
    }

    /** Lets the hit entity deflect the projectile; otherwise hands the hit to onHit. */
    protected ProjectileDeflection hitTargetOrDeflectSelf(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) {
            Entity target = entityHit.getEntity();
            ProjectileDeflection deflection = target.deflection(this);
            if (deflection != ProjectileDeflection.NONE) {
                deflection.deflect(this, target, random);
                return deflection;
            }
        }
        onHit(hit);
        return ProjectileDeflection.NONE;
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            onHitBlock(blockHit);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }
}
