// Stand-in for GeckoLib's AutoGlowingGeoLayer (not served here): the glow layer of a renderer; nothing is drawn.
package com.geckolib.renderer.layer.builtin;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;

public class AutoGlowingGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    /**
     * The renderer is ignored and nothing is kept here, unlike GeckoLib's layer, which renders the
     * glowmask texture.
     */
    public AutoGlowingGeoLayer(GeoRenderer<T, O, R> renderer) {
    }
}
