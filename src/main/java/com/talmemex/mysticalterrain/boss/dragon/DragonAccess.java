/*
 * Declares one hook, mysticalterrain$reallyHurt, taking a server level, a damage source and a
 * damage amount.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

public interface DragonAccess {
    void mysticalterrain$reallyHurt(ServerLevel level, DamageSource source, float amount);
}
