// Stand-in for Minecraft's Feature (not served here): a placeable world feature kind; its codec names a registered feature.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;

public abstract class Feature<FC> {
    // Raw Holder: the mod stores it both as Holder<Feature> and as Holder<Feature<?>>.
    @SuppressWarnings("rawtypes")
    public static final Codec<Holder> CODEC = Codec.of(
            Feature::encode,
            input -> {
                throw new UnsupportedOperationException("Data pack loading is not served by the stand-in: " + input);
            });

    private static Object encode(Holder<?> holder) {
        return holder.unwrapKey().map(Object::toString).orElse(null);
    }
}
