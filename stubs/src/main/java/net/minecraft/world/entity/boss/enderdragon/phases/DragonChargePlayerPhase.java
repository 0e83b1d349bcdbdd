// Stand-in for Minecraft's DragonChargePlayerPhase (not served here): flies straight at a point, then circles again.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class DragonChargePlayerPhase extends AbstractDragonPhaseInstance {
    private @Nullable Vec3 targetLocation;
    private int timeSinceCharge;

    public DragonChargePlayerPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public void doServerTick(ServerLevel level) {
        // The charge ends on the 201st tick or within 2 blocks of the target (squared distance
        // under 4). A phase begun without setTarget goes back to circling on its first tick.
        if (targetLocation == null || ++timeSinceCharge > 200
                || dragon.position().distanceToSqr(targetLocation) < 4.0) {
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        }
    }

    @Override
    public void begin() {
        targetLocation = null;
        timeSinceCharge = 0;
    }

    public void setTarget(Vec3 target) {
        this.targetLocation = target;
    }

    @Override
    public @Nullable Vec3 getFlyTargetLocation() {
        return targetLocation;
    }

    @Override
    public EnderDragonPhase<DragonChargePlayerPhase> getPhase() {
        return EnderDragonPhase.CHARGING_PLAYER;
    }
}
