// Stand-in for Minecraft's Minecraft client singleton (not served here): player, level, options, gui, font, particles, sound only.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.sounds.SoundManager;

import java.util.ArrayDeque;
import java.util.Queue;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private boolean paused;
    private float partialTick;
    private final DeltaTracker deltaTracker = runFrozen -> partialTick;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * Always false, because nothing here sets paused, unlike the game's client.
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Always queued for tick here, while the game's client runs the task at once when called on
     * its own thread outside another task.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    // One client tick for the launcher: queued tasks run, then the level's entities and the particles tick (tick
    // events are fired by the caller).
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        if (!paused) {
            if (level != null) {
                level.tickEntities();
            }
            particleEngine.tick();
        }
    }
}
