// Stand-in for Minecraft's RenderType (not served here): a name and a texture, nothing is drawn.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public class RenderType {
    public RenderType(String name, Identifier texture) {
    }
}
