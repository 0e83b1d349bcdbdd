// Stand-in for Fabric API's FabricParticleTypes (not served here): makes particle types that carry options.
package net.fabricmc.fabric.api.particle.v1;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class FabricParticleTypes {
    private FabricParticleTypes() {
    }

    /** The codec factories are called with the new type, as Fabric does; the codecs are not kept (particles only show pixels). */
    public static <T extends ParticleOptions> ParticleType<T> complex(boolean alwaysSpawn,
            Function<ParticleType<T>, MapCodec<T>> codecGetter,
            Function<ParticleType<T>, StreamCodec<? super FriendlyByteBuf, T>> packetCodecGetter) {
        ParticleType<T> type = new ParticleType<>(alwaysSpawn);
        codecGetter.apply(type);
        packetCodecGetter.apply(type);
        return type;
    }
}
