// Stand-in for the in-game HUD part of Minecraft's Gui (not served here): hidden flag and the overlay message, recorded.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Hud {
    private boolean hidden;
    private Component overlayMessage;

    public boolean isHidden() {
        return hidden;
    }

    public void setOverlayMessage(Component message, boolean animated) {
        // The animated flag is ignored, unlike the game's colour-cycling message.
        this.overlayMessage = message;
    }

    public Component getOverlayMessage() {
        return overlayMessage;
    }
}
