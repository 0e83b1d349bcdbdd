// Stand-in for GeckoLib's DefaultedItemGeoModel (not served here).
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;

import net.minecraft.resources.Identifier;

public class DefaultedItemGeoModel<T extends GeoAnimatable> extends DefaultedGeoModel<T> {
    /**
     * The path is dropped by the stub's parent, so no item model or texture path is built from it,
     * unlike GeckoLib.
     */
    public DefaultedItemGeoModel(Identifier assetSubpath) {
        super(assetSubpath);
    }

    @Override
    protected String subtype() {
        return "item";
    }
}
