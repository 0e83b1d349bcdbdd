// Stand-in for Minecraft's Warden (not served here): the warden; only its class matters here.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Only a constructor here: no sniffing, anger or sonic boom.
 */
public class Warden extends net.minecraft.world.entity.monster.Monster {
    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }
}
