// Stand-in for Minecraft's RandomState (not served here): world generation noise state, empty over the flat ground.
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
