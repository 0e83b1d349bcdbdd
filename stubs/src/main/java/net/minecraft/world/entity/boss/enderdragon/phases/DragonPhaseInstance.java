// Stand-in for Minecraft's DragonPhaseInstance (not served here): one ender dragon phase's ticks, fly target and damage filter.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Lacks Minecraft's crystal-destroyed hook and its fly and turn speeds.
 */
public interface DragonPhaseInstance {
    boolean isSitting();

    void doClientTick();

    void doServerTick(ServerLevel level);

    void begin();

    void end();

    @Nullable Vec3 getFlyTargetLocation();

    float onHurt(DamageSource source, float amount);

    EnderDragonPhase<? extends DragonPhaseInstance> getPhase();
}
