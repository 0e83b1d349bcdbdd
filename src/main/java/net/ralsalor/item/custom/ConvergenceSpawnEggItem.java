/*
 * Spawn egg item that registers its entity type through the properties' spawnEgg setting before
 * passing them to SpawnEggItem.
 */
package net.ralsalor.item.custom;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

public class ConvergenceSpawnEggItem extends SpawnEggItem {
    public ConvergenceSpawnEggItem(EntityType<?> entityType, Item.Properties settings) {
        super(settings.spawnEgg(entityType));
    }
}
