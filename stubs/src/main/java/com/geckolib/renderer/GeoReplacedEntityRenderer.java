// Stand-in for GeckoLib's GeoReplacedEntityRenderer (not served here): draws a vanilla entity through an animatable; nothing is drawn.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.DefaultedGeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;

public class GeoReplacedEntityRenderer<T extends GeoAnimatable, E extends Entity, R extends LivingEntityRenderState>
        extends EntityRenderer<E, R> implements GeoRenderer<T, E, R> {
    private final T animatable;

    public GeoReplacedEntityRenderer(EntityRendererProvider.Context context, DefaultedGeoModel<T> model, T animatable) {
        super(context);
        this.animatable = animatable;
    }

    public T getAnimatable() {
        return animatable;
    }

    // The host's frame for one entity: a render state with the renderer's data, then the animatable's animation step.
    @SuppressWarnings("unchecked")
    public R createRenderState(E entity, float partialTick) {
        R state = (R) new LivingEntityRenderState();
        addRenderData(animatable, entity, state, partialTick);
        animatable.getAnimatableInstanceCache().getManagerForId(entity.getId()).animate(state.getDataMap(), false);
        return state;
    }

    public GeoReplacedEntityRenderer<T, E, R> withRenderLayer(AutoGlowingGeoLayer<T, E, R> layer) {
        // The layer is dropped in this stub, whereas GeckoLib adds it to its render layers.
        return this;
    }

    public GeoReplacedEntityRenderer<T, E, R> withScale(float scale) {
        // The scale is ignored in this stub, whereas GeckoLib scales the model by it.
        return this;
    }

    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 90;
    }

    /**
     * Empty in this stub, so the pose is never turned; GeckoLib rotates it for body yaw and death.
     */
    protected void applyRotations(RenderPassInfo<R> renderPassInfo, PoseStack poseStack, float scaleModifier) {
    }
}
