// Stand-in for Minecraft's DeltaTracker (not served here): the partial tick only.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
