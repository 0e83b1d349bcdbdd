// Stand-in for Minecraft's RenderShape (not served here): how a block is drawn.
package net.minecraft.world.level.block;

public enum RenderShape {
    /**
     * Only MODEL exists here; Minecraft also has INVISIBLE.
     */
    MODEL
}
