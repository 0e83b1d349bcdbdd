// Stand-in for GeckoLib's GeoEntityRenderer (not served here): an entity renderer that draws nothing.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.DefaultedGeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends LivingEntityRenderState>
        extends EntityRenderer<T, R> implements GeoRenderer<T, Void, R> {
    public GeoEntityRenderer(EntityRendererProvider.Context context, DefaultedGeoModel<T> model) {
        super(context);
    }

    public GeoEntityRenderer<T, R> withRenderLayer(AutoGlowingGeoLayer<T, Void, R> layer) {
        // The layer is dropped in this stub, whereas GeckoLib adds it to its render layers.
        return this;
    }

    public GeoEntityRenderer<T, R> withScale(float scale) {
        // The scale is ignored in this stub, whereas GeckoLib scales the model by it.
        return this;
    }

    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 90;
    }
}
