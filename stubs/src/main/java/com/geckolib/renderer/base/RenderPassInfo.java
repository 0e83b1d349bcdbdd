// Stand-in for GeckoLib's RenderPassInfo (not served here): the render state of one (pixel-less) render pass.
package com.geckolib.renderer.base;

import com.geckolib.constant.dataticket.DataTicket;

import org.jspecify.annotations.Nullable;

public class RenderPassInfo<R extends GeoRenderState> {
    private final R renderState;

    public RenderPassInfo(R renderState) {
        this.renderState = renderState;
    }

    public <D> @Nullable D getGeckolibData(DataTicket<D> ticket) {
        return renderState.getGeckolibData(ticket);
    }

    public <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
        D value = renderState.getGeckolibData(ticket);
        return value == null ? defaultValue : value;
    }
}
