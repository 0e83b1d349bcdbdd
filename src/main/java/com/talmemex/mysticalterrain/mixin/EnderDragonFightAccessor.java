/*
 * Mixin accessor interface which, cast onto an EnderDragonFight, reads and writes its private
 * killed flag, reads its portal location, origin and boss event, and calls its private dragon
 * creation and exit portal builder.
 */
package com.talmemex.mysticalterrain.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.dimension.end.EnderDragonFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the fight's private state and methods.
 */
@Mixin(EnderDragonFight.class)
public interface EnderDragonFightAccessor {

	@Accessor("dragonKilled")
	boolean mysticalterrain$dragonKilled();

	/**
	 * Runs createNewDragon itself, so the spawn gate in EnderDragonFightMixin can make this return
	 * null.
	 */
	@Invoker("createNewDragon")
	EnderDragon mysticalterrain$createNewDragon();

	@Accessor("exitPortalLocation")
	BlockPos mysticalterrain$portalLocation();

	@Accessor("origin")
	BlockPos mysticalterrain$origin();

	@Accessor("dragonKilled")
	void mysticalterrain$setDragonKilled(boolean value);

	@Invoker("spawnExitPortal")
	void mysticalterrain$spawnExitPortal(boolean previouslyKilled);

	@Accessor("dragonEvent")
	ServerBossEvent mysticalterrain$dragonEvent();
}
