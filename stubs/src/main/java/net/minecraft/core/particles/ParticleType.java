// Stand-in for Minecraft's ParticleType (not served here): a registered particle kind; no codecs are kept here.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    /**
     * overrideLimiter is dropped in this stub.
     */
    public ParticleType(boolean overrideLimiter) {
    }
}
