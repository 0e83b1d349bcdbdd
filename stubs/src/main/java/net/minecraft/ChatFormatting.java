// Stand-in for Minecraft's ChatFormatting (not served here): the text colours the mod names; values only.
package net.minecraft;

public enum ChatFormatting {
    DARK_AQUA, GOLD, GRAY, DARK_GRAY, YELLOW
}
