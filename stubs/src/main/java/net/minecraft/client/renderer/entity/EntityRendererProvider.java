// Stand-in for Minecraft's EntityRendererProvider (not served here): makes an entity's renderer from a Context.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /**
     * Empty here; the game's context carries the render resources.
     */
    class Context {
    }
}
