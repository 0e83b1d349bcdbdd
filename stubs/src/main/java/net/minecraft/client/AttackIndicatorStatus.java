// Stand-in for Minecraft's AttackIndicatorStatus option values (not served here).
package net.minecraft.client;

public enum AttackIndicatorStatus {
    CROSSHAIR,
    HOTBAR
}
