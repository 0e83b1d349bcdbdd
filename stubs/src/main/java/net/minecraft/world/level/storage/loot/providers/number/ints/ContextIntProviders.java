// Stand-in for Minecraft's ContextIntProviders (not served here): an inclusive int range, kept as data.
package net.minecraft.world.level.storage.loot.providers.number.ints;

public final class ContextIntProviders {
    private ContextIntProviders() {
    }

    public static Between between(int min, int max) {
        return new Between(min, max);
    }

    public record Between(int min, int max) {
    }
}
