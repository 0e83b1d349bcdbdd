// Stand-in for Minecraft's SimpleContainer (not served here): a fixed number of item slots, empty at first.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    @Override
    public ItemStack getItem(int slot) {
        // An out-of-range slot throws here, where Minecraft's SimpleContainer returns
        // ItemStack.EMPTY.
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }
}
