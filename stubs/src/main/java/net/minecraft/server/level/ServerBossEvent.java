// Stand-in for Minecraft's ServerBossEvent (not served here): a boss bar that keeps its viewers and shows itself to the in-process client.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        sendToClient();
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        sendToClient();
    }

    public void removeAllPlayers() {
        players.clear();
        sendToClient();
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableCollection(new ArrayList<>(players));
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Unlike Minecraft, which only updates viewers when visibility actually changes, this stub
     * pushes the bar again on every call.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        sendToClient();
    }

    /**
     * Minecraft only sends an update when the progress value changes; this stub resends the bar to
     * the client even for an equal value.
     */
    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);
        sendToClient();
    }

    @Override
    public void setName(Component name) {
        super.setName(name);
        sendToClient();
    }

    // The boss event packets: the client's copy of the bar while the player it plays sees it, else none.
    private void sendToClient() {
        ServerPlayer client = ClientPlayNetworking.serverPlayer;
        if (client == null) {
            return;
        }
        if (visible && players.contains(client)) {
            Minecraft.getInstance().gui.getBossOverlay().add(new LerpingBossEvent(getId(), name, progress, color, overlay));
        } else {
            Minecraft.getInstance().gui.getBossOverlay().remove(getId());
        }
    }
}
