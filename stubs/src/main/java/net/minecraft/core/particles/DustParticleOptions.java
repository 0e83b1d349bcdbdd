// Stand-in for Minecraft's DustParticleOptions (not served here): a coloured dust particle.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    /**
     * The colour and scale are dropped here, unlike Minecraft.
     */
    public DustParticleOptions(int color, float scale) {
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
