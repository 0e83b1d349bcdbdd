// Stand-in for Minecraft's BossHealthOverlay (not served here): the client's boss bars, drawn plainly; mixin target of extractRenderState and reset.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BossHealthOverlay {
    private final Minecraft minecraft;
    final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public BossHealthOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // Stand-in for the boss event packet arriving: adds or replaces the bar.
    public void add(LerpingBossEvent event) {
        events.put(event.getId(), event);
    }

    public void remove(UUID id) {
        events.remove(id);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int y = 12;
        for (LerpingBossEvent event : events.values()) {
            int x = graphics.guiWidth() / 2 - 91;
            Component name = event.getName();
            graphics.text(minecraft.font, name, graphics.guiWidth() / 2 - minecraft.font.width(name) / 2, y - 9, 0xFFFFFFFF);
            this.extractBar(graphics, x, y, event);
            y += 19;
            if (y >= graphics.guiHeight() / 3) {
                break;
            }
        }
    }

    private void extractBar(GuiGraphicsExtractor graphics, int x, int y, BossEvent event) {
        // Plain fills in fixed greys take the place of the game's sprites, so the bar's colour and
        // overlay notches are not shown.
        graphics.fill(x, y, x + 182, y + 5, 0xFF303030);
        int filled = (int) (event.getProgress() * 183.0F);
        if (filled > 0) {
            graphics.fill(x, y, x + filled, y + 5, 0xFFE0E0E0);
        }
    }

    public void reset() {
        events.clear();
    }
}
