// Stand-in for Minecraft's HumanoidRenderState (not served here): nothing beyond the living render state.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends LivingEntityRenderState {
}
