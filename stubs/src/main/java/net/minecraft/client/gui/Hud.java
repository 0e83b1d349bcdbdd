// Stand-in for the in-game HUD part of Minecraft's Gui (not served here): hidden flag and the overlay message, recorded.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Hud {
    private boolean hidden;
    private Component overlayMessage;
    private boolean overlayAnimated;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setOverlayMessage(Component message, boolean animated) {
        this.overlayMessage = message;
        this.overlayAnimated = animated;
    }

    public Component getOverlayMessage() {
        return overlayMessage;
    }

    public boolean isOverlayAnimated() {
        return overlayAnimated;
    }
}
