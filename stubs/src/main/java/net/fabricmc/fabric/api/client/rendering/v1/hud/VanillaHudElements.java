// Stand-in for Fabric API's VanillaHudElements (not served here): ids of vanilla HUD parts (not drawn here).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier HOTBAR = Identifier.withDefaultNamespace("hotbar");

    private VanillaHudElements() {
    }
}
