package com.talmemex.mysticalterrain.client.boss;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.MysticalBoss;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Shared renderer for the {@link MysticalBoss}es: a {@link DefaultedEntityGeoModel}
 * plus an auto-glowing layer.
 *
 * <p>Death uses no death rotation.
 */
@Environment(EnvType.CLIENT)
public class BossRenderer<T extends MysticalBoss> extends GeoEntityRenderer<T, LivingEntityRenderState> {

    /**
     * @param modelPath model id, resolved through {@link MysticalTerrain#id}
     * @param shadow    shadow radius
     */
    public BossRenderer(EntityRendererProvider.Context context, String modelPath, float shadow) {
        // The same path names the geo model, texture and animation files through the defaulted
        // model.
        super(context, new DefaultedEntityGeoModel<>(MysticalTerrain.id(modelPath)));
        withRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.shadowRadius = shadow;
    }

    @Override
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        // Zero keeps the dying boss upright, so only the death animation moves it.
        return 0.0F;
    }

    /** For boss entities the hurt overlay is driven directly by {@code hurtTime}. */
    @Override
    public int getPackedOverlay(T animatable, @Nullable Void relatedObject, float u, float partialTick) {
        // A boss shows the red hurt tint exactly while hurtTime is above zero. Other entities keep
        // the base overlay logic. u is passed through unchanged in both cases.
        return !animatable.isBoss()
                ? super.getPackedOverlay(animatable, relatedObject, u, partialTick)
                : OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(animatable.hurtTime > 0));
    }

    /**
     * Grows the culling box by {@link MysticalBoss#renderReach()} horizontally and by
     * half of it vertically, so effects reaching past the hitbox are not culled.
     */
    @Override
    protected AABB getBoundingBoxForCulling(T entity) {
        double r = entity.renderReach();
        // A reach of zero or less keeps the plain hitbox. The inflate pads both sides, so a reach
        // of 4 widens the box by 8 on each horizontal axis and makes it 4 taller.
        return r <= 0 ? entity.getBoundingBox() : entity.getBoundingBox().inflate(r, r * 0.5, r);
    }
}
