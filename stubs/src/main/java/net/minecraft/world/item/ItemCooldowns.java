// Stand-in for Minecraft's ItemCooldowns (not served here): per-player cooldowns by item id or group id, counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class ItemCooldowns {
    private final Map<Object, Integer> ends = new HashMap<>();
    private int tickCount;

    public void tick() {
        tickCount++;
        ends.values().removeIf(end -> end <= tickCount);
    }

    public boolean isOnCooldown(ItemStack stack) {
        Integer end = ends.get(group(stack));
        return end != null && end > tickCount;
    }

    public void addCooldown(ItemStack stack, int ticks) {
        ends.put(group(stack), tickCount + ticks);
    }

    public void addCooldown(Identifier group, int ticks) {
        ends.put(group, tickCount + ticks);
    }

    // A registered item cools down under its id (so a group id may equal it); an unregistered one under itself.
    private static Object group(ItemStack stack) {
        // Ignores any use-cooldown component group; Minecraft prefers it over the item id.
        Item item = stack.getItem();
        return item.id == null ? item : item.id.identifier();
    }
}
