// Stand-in for GeckoLib's GeoArmorRenderer (not served here): an armor renderer that draws nothing.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoItem;
import com.geckolib.model.DefaultedGeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GeoArmorRenderer<T extends Item & GeoItem, R extends HumanoidRenderState & GeoRenderState>
        implements GeoRenderer<T, ItemStack, R> {
    public GeoArmorRenderer(DefaultedGeoModel<T> model) {
    }

    public GeoArmorRenderer<T, R> withRenderLayer(AutoGlowingGeoLayer<T, ItemStack, R> layer) {
        // The layer is dropped in this stub, whereas GeckoLib adds it to the renderer's layers.
        return this;
    }
}
