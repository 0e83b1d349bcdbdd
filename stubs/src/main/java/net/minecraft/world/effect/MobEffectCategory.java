// Stand-in for Minecraft's MobEffectCategory (not served here): good, bad or neutral effects.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
