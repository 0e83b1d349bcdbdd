// Stand-in for Minecraft's DragonRespawnStage (not served here): the steps of the crystal respawn sequence, in order.
package net.minecraft.world.level.dimension.end;

/**
 * Bare constants here; each of Minecraft's stages runs its own tick code.
 */
public enum DragonRespawnStage {
    START,
    PREPARING_TO_SUMMON_PILLARS,
    SUMMONING_PILLARS,
    SUMMONING_DRAGON,
    END
}
