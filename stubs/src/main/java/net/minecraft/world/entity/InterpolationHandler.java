// Stand-in for Minecraft's InterpolationHandler (not served here): client-side smoothing, a no-op here.
package net.minecraft.world.entity;

public class InterpolationHandler {
    /**
     * The body is empty in this stub, while Minecraft's steps the entity toward its interpolation
     * target.
     */
    public void interpolate() {
    }
}
