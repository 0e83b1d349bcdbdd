// Stand-in for Minecraft's LootItem entry (not served here): an item and the functions applied to it, kept as data.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;

/**
 * Only SetItemCountFunction applies here, and no weight, quality or conditions are kept, unlike
 * Minecraft's LootItem.
 */
public record LootItem(Item item, List<SetItemCountFunction> functions) {
    public static Builder lootTableItem(Item item) {
        return new Builder(item);
    }

    public static final class Builder {
        private final Item item;
        private final List<SetItemCountFunction> functions = new ArrayList<>();

        private Builder(Item item) {
            this.item = item;
        }

        public Builder apply(SetItemCountFunction function) {
            functions.add(function);
            return this;
        }

        public LootItem build() {
            return new LootItem(item, List.copyOf(functions));
        }
    }
}
