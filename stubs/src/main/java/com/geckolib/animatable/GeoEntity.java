// Stand-in for GeckoLib's GeoEntity (not served here): triggers run on the entity's own manager (one process, no sync).
package com.geckolib.animatable;

import org.jspecify.annotations.Nullable;

public interface GeoEntity extends GeoAnimatable {
    default void triggerAnim(String controllerName, String animName) {
        // This stub always uses manager 0, whereas GeckoLib uses the entity's id.
        getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(String controllerName, @Nullable String animName) {
        getAnimatableInstanceCache().getManagerForId(0).stopTriggeredAnimation(controllerName, animName);
    }
}
