// Stand-in for GeckoLib's AnimatableInstanceCache (not served here): one lazily made manager per instance id.
package com.geckolib.animatable.instance;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;

import java.util.HashMap;
import java.util.Map;

public class AnimatableInstanceCache {
    private final GeoAnimatable animatable;
    private final Map<Long, AnimatableManager<?>> managers = new HashMap<>();

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    // Made on first use: the animatable's constructor has finished by then.
    public AnimatableManager<?> getManagerForId(long id) {
        // This stub keys managers per id even for entities, whereas GeckoLib's instanced cache
        // ignores the id.
        return managers.computeIfAbsent(id, i -> new AnimatableManager<>(animatable));
    }
}
