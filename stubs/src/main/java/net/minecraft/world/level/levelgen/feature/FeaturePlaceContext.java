// Stand-in for Minecraft's FeaturePlaceContext (not served here): what a feature is placed with; the mod reads none of it.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class FeaturePlaceContext<FC extends FeatureConfiguration> {
}
