// Stand-in for Minecraft's AbstractDragonPhaseInstance (not served here): a phase bound to its dragon, with do-nothing defaults.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Same defaults as Minecraft's class: not sitting, no ticks, no fly target, damage passed through.
 * portalTop is an extra here, and it reads a null fight origin as the world origin.
 */
public abstract class AbstractDragonPhaseInstance implements DragonPhaseInstance {
    protected final EnderDragon dragon;

    public AbstractDragonPhaseInstance(EnderDragon dragon) {
        this.dragon = dragon;
    }

    @Override
    public boolean isSitting() {
        return false;
    }

    @Override
    public void doClientTick() {
    }

    @Override
    public void doServerTick(ServerLevel level) {
    }

    @Override
    public void begin() {
    }

    @Override
    public void end() {
    }

    @Override
    public @Nullable Vec3 getFlyTargetLocation() {
        return null;
    }

    @Override
    public float onHurt(DamageSource source, float amount) {
        return amount;
    }

    // The top of the ground over the fight origin (where the exit portal sits).
    protected Vec3 portalTop() {
        BlockPos origin = dragon.getFightOrigin();
        BlockPos top = dragon.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                origin != null ? origin : BlockPos.ZERO);
        return Vec3.atBottomCenterOf(top);
    }
}
