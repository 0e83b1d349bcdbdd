// Stand-in for Minecraft's TooltipFlag (not served here): passed through to appendHoverText only.
package net.minecraft.world.item;

/**
 * Lacks isAdvanced.
 */
public interface TooltipFlag {
}
