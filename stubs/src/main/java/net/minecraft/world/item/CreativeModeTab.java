// Stand-in for Minecraft's CreativeModeTab (not served here): a title, an icon and the items listed, kept as data.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final DisplayItemsGenerator displayItems;

    /**
     * Title and icon are dropped; Minecraft keeps both for the tab's display.
     */
    private CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator displayItems) {
        this.displayItems = displayItems;
    }

    // Builds the listed items when asked, as the creative screen would.
    public List<Item> getDisplayItems() {
        List<Item> items = new ArrayList<>();
        if (displayItems != null) {
            displayItems.accept(new ItemDisplayParameters(), items::add);
        }
        return items;
    }

    public static class Builder {
        private Component title;
        private Supplier<ItemStack> icon;
        private DisplayItemsGenerator displayItems;

        public Builder() {
        }

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator displayItems) {
            this.displayItems = displayItems;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(title, icon, displayItems);
        }
    }

    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    /**
     * Takes an Item only; Minecraft's Output also accepts stacks and visibility.
     */
    public interface Output {
        void accept(Item item);
    }

    public record ItemDisplayParameters() {
    }
}
