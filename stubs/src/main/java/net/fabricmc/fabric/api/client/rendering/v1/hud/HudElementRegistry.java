// Stand-in for Fabric API's HudElementRegistry (not served here): the mod's HUD elements in registration order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    // Vanilla parts are not drawn here, so "after" one of them is simply in registration order.
    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    // The host's HUD pass (a frame): every element extracts into the given graphics.
    public static void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (HudElement element : ELEMENTS.values()) {
            element.extractRenderState(graphics, deltaTracker);
        }
    }
}
