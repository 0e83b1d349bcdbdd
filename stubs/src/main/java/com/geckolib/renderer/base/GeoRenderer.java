// Stand-in for GeckoLib's GeoRenderer (not served here): the hooks a renderer may override; nothing is drawn.
package com.geckolib.renderer.base;

import com.geckolib.animatable.GeoAnimatable;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public interface GeoRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    default void addRenderData(T animatable, @Nullable O relatedObject, R renderState, float partialTick) {
    }

    default void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots) {
    }

    default int getPackedOverlay(T animatable, @Nullable O relatedObject, float u, float partialTick) {
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(false));
    }

    default int getRenderColor(T animatable, @Nullable O relatedObject, float partialTick) {
        return 0xFFFFFFFF;
    }

    /**
     * Always null in this stub, while GeckoLib's default asks the model for its render type.
     */
    default @Nullable RenderType getRenderType(R renderState, Identifier texture) {
        return null;
    }
}
