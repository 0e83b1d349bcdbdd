// Stand-in for Minecraft's Biome (not served here): a biome value with no climate or effects.
package net.minecraft.world.level.biome;

public final class Biome {
}
