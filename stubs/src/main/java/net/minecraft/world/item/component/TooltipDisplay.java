// Stand-in for Minecraft's TooltipDisplay (not served here): passed through to appendHoverText only.
package net.minecraft.world.item.component;

/**
 * Holds no hiding settings.
 */
public record TooltipDisplay() {
}
