// Stand-in for Minecraft's Gui (not served here): holds the HUD state and the boss bar overlay.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;

public class Gui {
    public final Hud hud = new Hud();
    private final BossHealthOverlay bossOverlay;

    public Gui(Minecraft minecraft) {
        this.bossOverlay = new BossHealthOverlay(minecraft);
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }
}
