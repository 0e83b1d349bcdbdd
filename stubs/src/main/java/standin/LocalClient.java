// The example's client: one local player in a client level, connected to the in-process server; client ticks and HUD frames.
package standin;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;

public final class LocalClient {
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

    /** One client tick: the server's view of the player reaches the local player, then tasks, particles and END_CLIENT_TICK. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (ClientPlayNetworking.serverPlayer != null && mc.player != null) {
            sync(ClientPlayNetworking.serverPlayer, mc.player);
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
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, mc);
        mc.tick();
        ClientPlayNetworking.serverPlayer = null;
        mc.player = null;
        mc.level = null;
    }

    // What the game's packets keep in step: position, rotation and the worn and held items.
    private static void sync(ServerPlayer from, LocalPlayer to) {
        to.setPos(from.getX(), from.getY(), from.getZ());
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            to.setItemSlot(slot, from.getItemBySlot(slot).copy());
        }
    }
}
