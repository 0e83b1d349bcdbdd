// Stand-in for Minecraft's MinecraftServer (not served here): an overworld and an End level, players, commands, ticks.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private int tickCount;

    public MinecraftServer() {
        // Only the overworld and the End exist here, with fixed seeds 0 and 1, whereas Minecraft
        // also creates the Nether and all its levels share the world's seed.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, 0L));
        levels.put(Level.END, new ServerLevel(this, Level.END, 1L));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    // The console: permission level 4, at the overworld's origin; its feedback is printed.
    public CommandSourceStack createCommandSourceStack() {
        // The console stands at the world's spawn: the top of the ground at 0, 0.
        Vec3 spawn = new Vec3(0, overworld().getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        return new CommandSourceStack(this, overworld(), spawn, 4, "Server");
    }

    public int getTickCount() {
        return tickCount;
    }

    // One server tick: the Fabric start event, each level's tick, the end event.
    public void tickServer() {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
