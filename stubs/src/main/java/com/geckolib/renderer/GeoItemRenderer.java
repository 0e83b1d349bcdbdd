// Stand-in for GeckoLib's GeoItemRenderer (not served here): an item renderer that draws nothing.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.DefaultedGeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GeoItemRenderer<T extends Item & GeoAnimatable> implements GeoRenderer<T, ItemStack, GeoRenderState> {
    public GeoItemRenderer(DefaultedGeoModel<T> model) {
    }

    public GeoItemRenderer<T> withRenderLayer(AutoGlowingGeoLayer<T, ItemStack, GeoRenderState> layer) {
        // The layer is dropped in this stub, whereas GeckoLib adds it to its render layers.
        return this;
    }
}
