// Stand-in for GeckoLib's GeoReplacedEntity (not served here): an animatable standing in for a vanilla entity type.
package com.geckolib.animatable;

import net.minecraft.world.entity.EntityType;

public interface GeoReplacedEntity extends SingletonGeoAnimatable {
    EntityType<?> getReplacingEntityType();
}
