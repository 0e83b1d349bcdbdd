/*
 * Draws the shade with the hollow_warden model at 0.85 scale. It uses a translucent render type
 * and one fixed colour, so the alpha in that colour makes the model see-through.
 */
package com.talmemex.mysticalterrain.client.boss;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.entity.WardenShade;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;

/** Draws the shade translucent and tinted violet. */
@Environment(EnvType.CLIENT)
public class WardenShadeRenderer extends GeoEntityRenderer<WardenShade, LivingEntityRenderState> {

    public WardenShadeRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel(MysticalTerrain.id("hollow_warden")));
        this.withScale(0.85f);
    }

    @Override
    public @Nullable RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
        return RenderTypes.entityTranslucent(texture);
    }

    @Override
    public int getRenderColor(WardenShade animatable, @Nullable Void relatedObject, float partialTick) {
        // The arguments are alpha, red, green and blue, each out of 255. Alpha 140 leaves the
        // model about 55% opaque, and blue at 110 above red at 70 and green at 60 gives the violet
        // cast. The shade and partial tick are ignored, so the colour stays the same.
        return ARGB.color(140, 70, 60, 110);
    }
}
