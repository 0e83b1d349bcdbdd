// Stand-in for Minecraft's DragonStrafePlayerPhase (not served here): flies at a target and spits one fireball at it.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class DragonStrafePlayerPhase extends AbstractDragonPhaseInstance {
    private int fireballCharge;
    private @Nullable Vec3 targetLocation;
    private @Nullable LivingEntity attackTarget;

    public DragonStrafePlayerPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public void doServerTick(ServerLevel level) {
        if (attackTarget == null || !attackTarget.isAlive()) {
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
            return;
        }
        targetLocation = attackTarget.position().add(0.0, 10.0, 0.0);
        // Unlike Minecraft, there is no line-of-sight or facing check. Within 64 blocks, the
        // fireball goes on the fifth tick, aimed at the target's feet, and the dragon then circles
        // again.
        if (dragon.distanceToSqr(attackTarget) < 64.0 * 64.0 && ++fireballCharge >= 5) {
            Vec3 head = dragon.head.position();
            Vec3 dir = attackTarget.position().subtract(head).normalize();
            DragonFireball fireball = new DragonFireball(level, dragon, dir);
            fireball.snapTo(head.x, head.y, head.z, 0.0F, 0.0F);
            level.addFreshEntity(fireball);
            fireballCharge = 0;
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        }
    }

    @Override
    public void begin() {
        fireballCharge = 0;
        targetLocation = null;
        attackTarget = null;
    }

    public void setTarget(LivingEntity target) {
        this.attackTarget = target;
    }

    @Override
    public @Nullable Vec3 getFlyTargetLocation() {
        return targetLocation;
    }

    @Override
    public EnderDragonPhase<DragonStrafePlayerPhase> getPhase() {
        return EnderDragonPhase.STRAFE_PLAYER;
    }
}
