// Stand-in for Minecraft's SoundManager (not served here): hands sounds to the recording SoundEngine; mixin target of play and playDelayed.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public SoundEngine.PlayResult play(SoundInstance sound) {
        return this.soundEngine.play(sound);
    }

    // No audio clock here: a delayed sound is recorded at once.
    public void playDelayed(SoundInstance sound, int delay) {
        this.soundEngine.play(sound);
    }

    public SoundEngine getSoundEngine() {
        return soundEngine;
    }
}
