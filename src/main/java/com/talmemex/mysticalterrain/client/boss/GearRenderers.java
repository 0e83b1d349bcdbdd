/*
 * Gives the mod's weapons and armor their geo renderers by storing two factories in GeoRenderHooks
 * when install runs. Each factory returns a new GeoRenderProvider for an item, and that provider
 * builds its renderer on the first request and keeps it in a field, so each provider draws with a
 * single renderer. Weapon models are named by the item's gearId and armor models by its model
 * name, and both get a glow layer.
 */
package com.talmemex.mysticalterrain.client.boss;

import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.model.DefaultedGeoModel;
import com.geckolib.model.DefaultedItemGeoModel;
import com.geckolib.renderer.GeoArmorRenderer;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.gear.GeoRenderHooks;
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticWeapon;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Installs the geo render providers for the mod's weapons and armor, each rendering the model named
 * by the item, with a glow layer.
 */
@Environment(EnvType.CLIENT)
public final class GearRenderers {

    private GearRenderers() {}

    public static void install() {
        GeoRenderHooks.weapons = item -> new GeoRenderProvider() {
            private GeoItemRenderer<MysticWeapon> renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer() {
                // The item is cast to MysticWeapon only inside this getter, so an item of another
                // type fails with a ClassCastException on its first render rather than when the
                // provider is created.
                if (renderer == null) {
                    // Built on first use and reused afterwards.
                    renderer = new GeoItemRenderer<>(new DefaultedItemGeoModel(
                            MysticalTerrain.id(((MysticWeapon) item).gearId())));
                    renderer.withRenderLayer(new AutoGlowingGeoLayer<>(renderer));
                }
                return renderer;
            }
        };

        GeoRenderHooks.armor = item -> new GeoRenderProvider() {
            private GeoArmorRenderer<MysticArmor, ?> renderer;

            @Override
            public @Nullable GeoArmorRenderer<?, ?> getGeoArmorRenderer(ItemStack stack, EquipmentSlot slot) {
                // The stack and slot are ignored, so every slot and stack drawn through this
                // provider shares one renderer.
                if (renderer == null) {
                    renderer = armorRenderer(((MysticArmor) item).model());
                }
                return renderer;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <R extends HumanoidRenderState & GeoRenderState> GeoArmorRenderer<MysticArmor, R> armorRenderer(String model) {
        // The anonymous model returns "armor" from subtype, which the defaulted model uses when it
        // builds its asset locations. The id comes from the item's model name.
        GeoArmorRenderer<MysticArmor, R> renderer = new GeoArmorRenderer<>(new DefaultedGeoModel<MysticArmor>(
                MysticalTerrain.id(model)) {
            @Override
            protected String subtype() {
                return "armor";
            }
        });
        renderer.withRenderLayer(new AutoGlowingGeoLayer<>(renderer));
        return renderer;
    }
}
