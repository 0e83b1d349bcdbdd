// Stand-in for Minecraft's WitherBoss (not served here): the wither; only its class matters here.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Only a constructor here: no heads, skulls or boss bar.
 */
public class WitherBoss extends net.minecraft.world.entity.monster.Monster {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }
}
