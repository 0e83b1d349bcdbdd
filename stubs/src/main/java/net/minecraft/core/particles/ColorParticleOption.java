// Stand-in for Minecraft's ColorParticleOption (not served here): a particle tinted with an ARGB colour.
package net.minecraft.core.particles;

public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;

    /**
     * The colour is dropped in this stub, unlike Minecraft's option, which keeps it.
     */
    private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) {
        this.type = type;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) {
        return new ColorParticleOption(type, argb);
    }

    @Override
    public ParticleType<ColorParticleOption> getType() {
        return type;
    }
}
