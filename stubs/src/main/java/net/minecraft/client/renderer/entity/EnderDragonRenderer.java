// Stand-in for Minecraft's EnderDragonRenderer (not served here): holds the static submitRays the mod's invoker targets; draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

public class EnderDragonRenderer {
    /**
     * Empty body here; the game submits the dragon's death rays.
     */
    private static void submitRays(PoseStack poseStack, float animation, SubmitNodeCollector collector, RenderType renderType) {
    }
}
