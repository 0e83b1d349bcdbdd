// Stand-in for Minecraft's AtlasIds (not served here): the atlas ids the mod names.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    public static final Identifier GUI = Identifier.withDefaultNamespace("gui");

    private AtlasIds() {
    }
}
