/*
 * Hooks the end of every item entity's tick and hands the entity to RitualFixtures.itemTick, which
 * decides whether it is an offering that starts a ritual. The hook runs after the vanilla tick
 * body, so it sees the item where that tick left it.
 */
package com.talmemex.mysticalterrain.mixin;

import com.talmemex.mysticalterrain.boss.ritual.RitualFixtures;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a thrown offering start its ritual: a cinder heart in lava or a drowned idol in water,
 * through {@link RitualFixtures#itemTick}.
 */
@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin {

	@Inject(method = "tick", at = @At("TAIL"))
	private void mysticalterrain$offeringTick(CallbackInfo ci) {
		// itemTick itself returns at once on the client.
		RitualFixtures.itemTick((ItemEntity) (Object) this);
	}
}
