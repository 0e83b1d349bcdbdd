// Stand-in for Minecraft's SubmitNodeCollector (not served here): renderers get one, nothing is drawn.
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
