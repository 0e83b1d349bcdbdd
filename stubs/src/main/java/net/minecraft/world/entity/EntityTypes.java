// Stand-in for Minecraft's EntityTypes (not served here): the vanilla entity types the mod names.
package net.minecraft.world.entity;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public final class EntityTypes {
    public static final EntityType<EnderDragon> ENDER_DRAGON = EntityType.ENDER_DRAGON;

    private EntityTypes() {
    }
}
