// Stand-in for Minecraft's Feature (not served here): a placeable world feature kind; its codec names a registered feature.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    // Raw Holder: the mod stores it both as Holder<Feature> and as Holder<Feature<?>>. Encoded as the feature's id.
    @SuppressWarnings("rawtypes")
    public static final Codec<Holder> CODEC = Codec.of(Feature::encode, Feature::decode);

    private static Object encode(Holder<?> holder) {
        return holder.unwrapKey().map(key -> key.identifier().toString()).orElse(null);
    }

    private static Holder<Feature> decode(Object input) {
        ResourceKey<Feature> key = ResourceKey.create(Registries.FEATURE, Identifier.parse((String) input));
        return BuiltInRegistries.FEATURE.get(key).orElseThrow(() -> new IllegalArgumentException("Unknown feature " + input));
    }

    public Feature(Codec<FC> configurationCodec) {
    }

    public abstract boolean place(FeaturePlaceContext<FC> context);
}
