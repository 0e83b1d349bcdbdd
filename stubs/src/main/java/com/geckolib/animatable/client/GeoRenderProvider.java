// Stand-in for GeckoLib's GeoRenderProvider (not served here): hands out an item's renderers.
package com.geckolib.animatable.client;

import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.renderer.GeoItemRenderer;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public interface GeoRenderProvider {
    default @Nullable GeoItemRenderer<?> getGeoItemRenderer() {
        return null;
    }

    default @Nullable GeoArmorRenderer<?, ?> getGeoArmorRenderer(ItemStack stack, EquipmentSlot slot) {
        return null;
    }
}
