// Stand-in for Minecraft's particle-status option values (not served here).
package net.minecraft.client;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
