// Stand-in for Minecraft's LootPool (not served here): a list of entries, kept as data.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.storage.loot.entries.LootItem;

/**
 * Keeps no rolls, conditions or functions, unlike Minecraft's LootPool; entries only.
 */
public record LootPool(List<LootItem> entries) {
    public static Builder lootPool() {
        return new Builder();
    }

    public static final class Builder {
        private final List<LootItem> entries = new ArrayList<>();

        public Builder add(LootItem.Builder entry) {
            entries.add(entry.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(List.copyOf(entries));
        }
    }
}
