// Stand-in for Minecraft's SoundEngine (not served here): no audio; records what would have played.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

import java.util.ArrayList;
import java.util.List;

public class SoundEngine {
    public enum PlayResult {
        STARTED
    }

    public final List<SoundInstance> played = new ArrayList<>();

    /**
     * Never fails here, unlike the game's engine.
     */
    public PlayResult play(SoundInstance sound) {
        played.add(sound);
        return PlayResult.STARTED;
    }
}
