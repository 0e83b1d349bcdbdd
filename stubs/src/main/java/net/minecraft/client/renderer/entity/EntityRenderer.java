// Stand-in for Minecraft's EntityRenderer (not served here): shadow radius and culling box only; draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity, S> {
    protected float shadowRadius;

    /**
     * The context is ignored here; the game keeps its render dispatcher and font from it.
     */
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    protected AABB getBoundingBoxForCulling(T entity) {
        return entity.getBoundingBox();
    }

    protected boolean affectedByCulling(T entity) {
        return true;
    }
}
