// Stand-in for Minecraft's SimpleSoundInstance (not served here): an immutable sound description.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier identifier;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final Attenuation attenuation;
    private final double x;
    private final double y;
    private final double z;
    private final boolean relative;

    /**
     * The random source, looping flag and delay are dropped in this stub; the game keeps them to
     * pick the sound variant, repeat it and delay its start.
     */
    public SimpleSoundInstance(Identifier identifier, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, Attenuation attenuation, double x, double y, double z,
                               boolean relative) {
        this.identifier = identifier;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }



    @Override
    public Attenuation getAttenuation() {
        return attenuation;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public boolean isRelative() {
        return relative;
    }
}
