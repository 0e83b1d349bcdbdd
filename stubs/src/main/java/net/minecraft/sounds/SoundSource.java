// Stand-in for Minecraft's SoundSource (not served here): the sound categories the mod names.
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * Only five categories, in another order than Minecraft's, so ordinals differ.
     */
    HOSTILE, PLAYERS, BLOCKS, NEUTRAL, AMBIENT
}
