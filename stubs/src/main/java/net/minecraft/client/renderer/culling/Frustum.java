// Stand-in for Minecraft's Frustum (not served here): everything counts as visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) {
        // Every box counts as visible here; the game tests it against the view frustum.
        return true;
    }
}
