// Stand-in for Minecraft's ServerPlayer (not served here): a player on a server level, moved to another by a teleport there; no connection.
package net.minecraft.server.level;

import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        // The server argument is ignored here, whereas Minecraft's ServerPlayer keeps it.
        super(level, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    // A teleport into another level is vanilla's change of dimension: the player leaves the old level's entities
    // and joins the new one's.
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean resetCamera) {
        ServerLevel from = level();
        boolean done = super.teleportTo(level, x, y, z, relatives, yRot, xRot, resetCamera);
        if (level != from) {
            from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            level.addDuringTeleport(this);
        }
        return done;
    }
}
