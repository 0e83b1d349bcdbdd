// Stand-in for Minecraft's LootTable (not served here): a list of pools, kept as data; the builder the loot event hands out.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no parameter set or functions, unlike Minecraft's LootTable; pools only.
 */
public record LootTable(List<LootPool> pools) {
    public static Builder lootTable() {
        return new Builder();
    }

    public static final class Builder {
        private final List<LootPool> pools = new ArrayList<>();

        public Builder withPool(LootPool.Builder pool) {
            pools.add(pool.build());
            return this;
        }

        public LootTable build() {
            return new LootTable(List.copyOf(pools));
        }
    }
}
