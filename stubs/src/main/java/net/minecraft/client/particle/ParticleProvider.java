// Stand-in for Minecraft's ParticleProvider (not served here): makes a client particle, or null for none.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    Particle createParticle(T options, ClientLevel level, double x, double y, double z,
                            double dx, double dy, double dz, RandomSource random);
}
