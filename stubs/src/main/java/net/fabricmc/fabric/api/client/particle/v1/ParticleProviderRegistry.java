// Stand-in for Fabric API's ParticleProviderRegistry (not served here): makes each provider at once with a one-sprite set and gives it to the client's particle engine.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleProviderRegistry {
    private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();

    private ParticleProviderRegistry() {
    }

    @FunctionalInterface
    public interface PendingParticleFactory<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    public static ParticleProviderRegistry getInstance() {
        return INSTANCE;
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleFactory<T> factory) {
        // The provider is made at once with one sprite named after the type; Fabric API waits for
        // resources and passes every sprite the particle lists.
        Minecraft.getInstance().particleEngine.register(type,
                factory.create(SpriteSet.of(List.of(new TextureAtlasSprite(BuiltInRegistries.PARTICLE_TYPE.getKey(type))))));
    }
}
