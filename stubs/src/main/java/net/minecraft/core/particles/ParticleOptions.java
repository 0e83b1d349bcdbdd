// Stand-in for Minecraft's ParticleOptions (not served here): what a particle is, by its type.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
