// Stand-in for GeckoLib's GeoItem (not served here): stacks get an instance id kept in a data component.
package com.geckolib.animatable;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public interface GeoItem extends SingletonGeoAnimatable {
    DataComponentType<Long> ID = new DataComponentType<>("geckolib:id");
    AtomicLong NEXT_ID = new AtomicLong();

    /**
     * The level is ignored in this stub; GeckoLib takes ids from the level's saved data.
     */
    static long getOrAssignId(ItemStack stack, ServerLevel level) {
        Long id = stack.get(ID);
        if (id == null) {
            id = NEXT_ID.incrementAndGet();
            stack.set(ID, id);
        }
        return id;
    }
}
