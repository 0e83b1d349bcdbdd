// Stand-in for Minecraft's DragonFireball (not served here): a straight-flying projectile that pops on impact.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class DragonFireball extends Projectile {
    public double accelerationPower = 0.1;

    public DragonFireball(EntityType<? extends DragonFireball> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public DragonFireball(Level level, LivingEntity owner, Vec3 direction) {
        this(EntityType.DRAGON_FIREBALL, level);
        setOwner(owner);
        snapTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), owner.getXRot());
        setDeltaMovement(direction.normalize().scale(accelerationPower));
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                hitTargetOrDeflectSelf(hit);
                // Only discards; Minecraft's fireball leaves a dragon-breath cloud where it hits.
                if (hit.getType() != HitResult.Type.MISS && !isRemoved()) discard();
                return;
            }
        }
        // Constant speed; Minecraft accelerates it each tick and scales by inertia.
        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        if (tickCount > 200) discard();
    }
}
