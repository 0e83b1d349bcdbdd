// Stand-in for Minecraft's PowerParticleOption (not served here): a particle with a strength value.
package net.minecraft.core.particles;

public class PowerParticleOption implements ParticleOptions {
    private final ParticleType<PowerParticleOption> type;

    /**
     * The power is dropped in this stub, unlike Minecraft's option, which keeps it.
     */
    private PowerParticleOption(ParticleType<PowerParticleOption> type, float power) {
        this.type = type;
    }

    public static PowerParticleOption create(ParticleType<PowerParticleOption> type, float power) {
        return new PowerParticleOption(type, power);
    }

    @Override
    public ParticleType<PowerParticleOption> getType() {
        return type;
    }
}
