// Stand-in for Minecraft's EntitySpawnReason (not served here): why an entity was created.
package net.minecraft.world.entity;

/**
 * Holds five of vanilla's reasons.
 */
public enum EntitySpawnReason {
    COMMAND, EVENT, MOB_SUMMONED, SPAWN_ITEM_USE, LOAD
}
