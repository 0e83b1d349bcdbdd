// Stand-in for Minecraft's EntityRenderState (not served here): the packed light only.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public int lightCoords = 15728880;
}
