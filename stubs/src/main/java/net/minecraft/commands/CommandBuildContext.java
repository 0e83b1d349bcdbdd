// Stand-in for Minecraft's CommandBuildContext (not served here): passed to command registration; holds nothing.
package net.minecraft.commands;

public interface CommandBuildContext {
}
