// Stand-in for Minecraft's PlayerList (not served here): the connected players; adding one fires the join event.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<ServerPlayer, ServerGamePacketListenerImpl> handlers = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    // The host's join: the player enters its level and the list, then ServerPlayConnectionEvents.JOIN fires.
    public void addPlayer(ServerPlayer player) {
        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(player);
        handlers.put(player, handler);
        players.add(player);
        player.level().addFreshEntity(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ServerPlayNetworking.getSender(player), server);
    }

    // The host's disconnect: DISCONNECT fires, then the player leaves the list and its level.
    public void remove(ServerPlayer player) {
        ServerGamePacketListenerImpl handler = handlers.remove(player);
        if (handler == null) {
            return;
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, server);
        players.remove(player);
        // The player is discarded here, whereas Minecraft saves its data and removes it from its
        // level with the UNLOADED_WITH_PLAYER reason.
        player.discard();
    }
}
