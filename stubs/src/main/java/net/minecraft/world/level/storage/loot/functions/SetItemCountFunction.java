// Stand-in for Minecraft's SetItemCountFunction (not served here): the count range a loot entry drops, kept as data.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;

/**
 * No add flag or conditions here, unlike Minecraft's.
 */
public record SetItemCountFunction(ContextIntProviders.Between count) {
    public static SetItemCountFunction setCount(ContextIntProviders.Between count) {
        return new SetItemCountFunction(count);
    }
}
