// Stand-in for net.minecraft.client.renderer.SubmitNodeCollector (not served here).
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
