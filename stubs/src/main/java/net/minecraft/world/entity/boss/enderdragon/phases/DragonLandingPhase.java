// Stand-in for Minecraft's DragonLandingPhase (not served here): flies down onto the portal, then sits.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class DragonLandingPhase extends AbstractDragonPhaseInstance {
    private @Nullable Vec3 targetLocation;

    public DragonLandingPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public void doClientTick() {
        Vec3 head = dragon.head.position();
        dragon.level().addParticle(PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0F),
                head.x, head.y, head.z, 0.0, -0.1, 0.0);
    }

    @Override
    public void doServerTick(ServerLevel level) {
        if (targetLocation == null) {
            // The target is fixed once per landing as the portal top, and the dragon sits once
            // within 1 block of it, with no path search.
            targetLocation = portalTop();
        }
        if (dragon.position().distanceToSqr(targetLocation) < 1.0) {
            dragon.getPhaseManager().setPhase(EnderDragonPhase.SITTING_SCANNING);
        }
    }

    @Override
    public void begin() {
        targetLocation = null;
    }

    @Override
    public @Nullable Vec3 getFlyTargetLocation() {
        return targetLocation;
    }

    @Override
    public EnderDragonPhase<DragonLandingPhase> getPhase() {
        return EnderDragonPhase.LANDING;
    }
}
