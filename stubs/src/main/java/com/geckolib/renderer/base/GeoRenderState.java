// Stand-in for GeckoLib's GeoRenderState (not served here): GeckoLib data carried on a render state.
package com.geckolib.renderer.base;

import com.geckolib.constant.dataticket.DataTicket;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public interface GeoRenderState {
    Map<DataTicket<?>, Object> getDataMap();

    default <D> void addGeckolibData(DataTicket<D> ticket, D value) {
        getDataMap().put(ticket, value);
    }

    default <D> @Nullable D getGeckolibData(DataTicket<D> ticket) {
        return ticket.type().cast(getDataMap().get(ticket));
    }
}
