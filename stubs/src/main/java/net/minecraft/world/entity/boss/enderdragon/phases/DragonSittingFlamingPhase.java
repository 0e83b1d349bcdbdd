// Stand-in for Minecraft's DragonSittingFlamingPhase (not served here): breathes a flame cloud in front of the sitting dragon.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class DragonSittingFlamingPhase extends AbstractDragonSittingPhase {
    private int flameTicks;
    private @Nullable AreaEffectCloud flame;

    public DragonSittingFlamingPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public void doClientTick() {
        ++flameTicks;
        if (flameTicks % 2 == 0 && flameTicks < 10) {
            Vec3 head = dragon.head.position();
            dragon.level().addParticle(PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0F),
                    head.x, head.y, head.z, 0.0, 0.0, 0.0);
        }
    }

    @Override
    public void doServerTick(ServerLevel level) {
        ++flameTicks;
        if (flameTicks >= 200) {
            dragon.getPhaseManager().setPhase(EnderDragonPhase.SITTING_SCANNING);
        } else if (flameTicks == 10) {
            Vec3 head = dragon.head.position();
            // Unlike Minecraft's, this cloud gets no instant-damage effect. The phase always
            // returns to scanning, with no flame count that leads to takeoff.
            flame = new AreaEffectCloud(level, head.x, dragon.getY(), head.z);
            flame.setOwner(dragon);
            flame.setRadius(5.0F);
            flame.setDuration(200);
            flame.setCustomParticle(PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0F));
            level.addFreshEntity(flame);
        }
    }

    @Override
    public void begin() {
        flameTicks = 0;
    }

    @Override
    public void end() {
        if (flame != null) {
            flame.discard();
            flame = null;
        }
    }

    @Override
    public EnderDragonPhase<DragonSittingFlamingPhase> getPhase() {
        return EnderDragonPhase.SITTING_FLAMING;
    }
}
