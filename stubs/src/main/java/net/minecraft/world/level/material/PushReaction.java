// Stand-in for Minecraft's PushReaction (not served here): how pistons treat a block.
package net.minecraft.world.level.material;

/**
 * Minecraft's DESTROY and BLOCK constants are absent here.
 */
public enum PushReaction {
    NORMAL,
    IMMOVEABLE
}
