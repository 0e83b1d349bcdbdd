// Stand-in for Minecraft's TamableAnimal (not served here): tame flag and owner.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public abstract class TamableAnimal extends PathfinderMob {
    private @Nullable UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        // Tameness follows the owner here; Minecraft stores a separate tame flag.
        return owner != null;
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return owner != null && owner.equals(entity.getUUID());
    }
}
