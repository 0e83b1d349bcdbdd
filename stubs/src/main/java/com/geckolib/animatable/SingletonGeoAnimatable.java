// Stand-in for GeckoLib's SingletonGeoAnimatable (not served here): one animatable, a manager per instance id.
package com.geckolib.animatable;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public interface SingletonGeoAnimatable extends GeoAnimatable {
    // Client and server share one process, so there is nothing to sync.
    static void registerSyncedAnimatable(GeoAnimatable animatable) {
    }

    /**
     * relatedEntity is ignored in this stub, whereas GeckoLib's server call sends the trigger to
     * clients tracking that entity.
     */
    default void triggerAnim(Entity relatedEntity, long instanceId, String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(instanceId).tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(Entity relatedEntity, long instanceId, String controllerName, @Nullable String animName) {
        getAnimatableInstanceCache().getManagerForId(instanceId).stopTriggeredAnimation(controllerName, animName);
    }
}
