// Stand-in for Minecraft's StructureManager (not served here): only a parameter type; holds nothing.
package net.minecraft.world.level;

public class StructureManager {
}
