// Stand-in for GeckoLib's DefaultedEntityGeoModel (not served here).
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;

import net.minecraft.resources.Identifier;

public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends DefaultedGeoModel<T> {
    /**
     * The path is dropped by the stub's parent, so no model, texture or animation path is built
     * from it, unlike GeckoLib, which derives them from it.
     */
    public DefaultedEntityGeoModel(Identifier assetSubpath) {
        super(assetSubpath);
    }

    @Override
    protected String subtype() {
        return "entity";
    }
}
