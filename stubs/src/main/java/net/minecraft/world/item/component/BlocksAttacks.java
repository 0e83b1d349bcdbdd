// Stand-in for Minecraft's BlocksAttacks component (not served here): a blocking item that can be disabled for a while.
package net.minecraft.world.item.component;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record BlocksAttacks(float disableCooldownScale) {
    public void disable(ServerLevel level, LivingEntity entity, float seconds, ItemStack stack) {
        int ticks = Math.round(seconds * 20.0F * disableCooldownScale);
        if (ticks > 0) {
            if (entity instanceof Player player) {
                player.getCooldowns().addCooldown(stack, ticks);
            }
            // No disable sound is played, unlike Minecraft.
            entity.stopUsingItem();
        }
    }
}
