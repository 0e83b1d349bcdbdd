// Stand-in for Minecraft's FeatureConfiguration (not served here): the settings type that a feature kind is built with.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
