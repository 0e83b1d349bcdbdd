// Stand-in for Minecraft's SoundInstance (not served here): what a played sound says about itself.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    enum Attenuation {
        NONE,
        LINEAR
    }

    Identifier getIdentifier();

    SoundSource getSource();

    Attenuation getAttenuation();

    double getX();

    double getY();

    double getZ();

    boolean isRelative();
}
