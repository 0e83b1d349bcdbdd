// Stand-in for Minecraft's BossEvent (not served here): a boss bar's id, name, progress and flags.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * These three flag setters ignore their argument and store nothing, where Minecraft's
     * BossEvent records each flag.
     */
    public BossEvent setDarkenScreen(boolean darkenScreen) {
        return this;
    }

    public BossEvent setPlayBossMusic(boolean playBossMusic) {
        return this;
    }

    public BossEvent setCreateWorldFog(boolean createWorldFog) {
        return this;
    }

    public enum BossBarColor {
        PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
    }

    public enum BossBarOverlay {
        PROGRESS
    }
}
