// The example's client: one local player in a client level, connected to the in-process server; the server's entities near it copied in; client ticks and HUD frames.
package standin;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

public final class LocalClient {
    /** The client's copy of each server entity it tracks. */
    private static final Map<Entity, Entity> COPIES = new IdentityHashMap<>();

    private LocalClient() {
    }

    /** Joins the client's player to the server at the overworld's origin and connects the client to it. */
    static void connect(MinecraftServer server) {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), "Player");
        player.setPos(0.5, 64, 0.5);
        // Connected before the join, so the join's first syncs already reach the client.
        ClientPlayNetworking.serverPlayer = player;
        server.getPlayerList().addPlayer(player);
        mc.level = new ClientLevel(player.level().dimension(), 0L);
        mc.player = new LocalPlayer(mc.level, "Player");
        sync(player, mc.player);
    }

    /**
     * One client tick: the server's view of the player reaches the local player (in a fresh client level when it
     * changed dimension) and of the entities near it their client copies, then tasks, entities, particles and
     * END_CLIENT_TICK.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer from = ClientPlayNetworking.serverPlayer;
        if (from != null && mc.player != null) {
            if (from.level().dimension() != mc.level.dimension()) {
                COPIES.clear();
                mc.level = new ClientLevel(from.level().dimension(), 0L);
                mc.player = new LocalPlayer(mc.level, "Player");
            }
            sync(from, mc.player);
            track(from, mc.level);
        }
        mc.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    /** One frame of the HUD: the boss bars, then every HUD element, into a fresh recording graphics. */
    public static GuiGraphicsExtractor frame() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        mc.gui.getBossOverlay().extractRenderState(graphics);
        HudElementRegistry.extractRenderState(graphics, mc.getDeltaTracker());
        return graphics;
    }

    /** Leaves the server: DISCONNECT fires and the client forgets its level and player. */
    static void disconnect() {
        Minecraft mc = Minecraft.getInstance();
        // A null handler is passed here, whereas Fabric hands the ClientPacketListener.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, mc);
        mc.tick();
        ClientPlayNetworking.serverPlayer = null;
        COPIES.clear();
        mc.player = null;
        mc.level = null;
    }

    // What the entity packets keep in step: each server entity within its type's tracking range of the player (other
    // players aside) has a copy of its type in the client level that follows its synched data, position and rotation,
    // and leaves when the server's entity does or goes out of range.
    private static void track(ServerPlayer from, ClientLevel to) {
        Set<Entity> seen = new HashSet<>();
        for (Entity e : from.level().getAllEntities()) {
            // Full 3D distance here, whereas Minecraft measures horizontal distance against the
            // range capped by the view distance, and also tracks other players.
            if (e instanceof Player || e.isRemoved() || e.distanceTo(from) > e.getType().clientTrackingRange() * 16) {
                continue;
            }
            Entity copy = COPIES.get(e);
            List<SynchedEntityData.DataValue<?>> data;
            if (copy == null) {
                copy = e.getType().create(to, EntitySpawnReason.LOAD);
                if (copy == null) {
                    continue;
                }
                e.getEntityData().packDirty();
                data = e.getEntityData().getNonDefaultValues();
                to.addFreshEntity(copy);
                COPIES.put(e, copy);
            } else {
                data = e.getEntityData().packDirty();
            }
            if (data != null) {
                copy.getEntityData().assignValues(data);
            }
            // Velocity, equipment and passengers are not copied here, unlike Minecraft's entity
            // pairing, which sends them.
            copy.snapTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
            seen.add(e);
        }
        COPIES.entrySet().removeIf(c -> {
            if (seen.contains(c.getKey())) {
                return false;
            }
            c.getValue().discard();
            return true;
        });
    }

    // What the game's packets keep in step: position, rotation and the worn and held items.
    private static void sync(ServerPlayer from, LocalPlayer to) {
        // Health, hunger, effects and inventory are not copied here, unlike Minecraft's play
        // packets.
        to.setPos(from.getX(), from.getY(), from.getZ());
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            to.setItemSlot(slot, from.getItemBySlot(slot).copy());
        }
    }
}
