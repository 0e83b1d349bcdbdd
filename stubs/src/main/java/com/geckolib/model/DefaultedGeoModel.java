// Stand-in for GeckoLib's DefaultedGeoModel (not served here): names a model by id and subtype; nothing is loaded.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;

import net.minecraft.resources.Identifier;

public abstract class DefaultedGeoModel<T extends GeoAnimatable> {
    public DefaultedGeoModel(Identifier assetSubpath) {
    }

    protected abstract String subtype();
}
