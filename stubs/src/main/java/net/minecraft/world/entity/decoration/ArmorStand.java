// Stand-in for Minecraft's ArmorStand (not served here): an armor stand; only its class matters here.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Only a constructor here: no poses, small or marker flags.
 */
public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }
}
