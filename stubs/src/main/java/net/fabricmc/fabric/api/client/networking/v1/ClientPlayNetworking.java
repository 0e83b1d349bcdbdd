// Stand-in for Fabric API's ClientPlayNetworking (not served here): client receivers and sends, server in the same process.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public final class ClientPlayNetworking {
    // The server player this client plays (set by the launcher or a test); null means not connected.
    public static @Nullable ServerPlayer serverPlayer;

    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context() {
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        // A second handler for the same type replaces the first here; Fabric API keeps the first
        // and returns false.
        RECEIVERS.put(type, handler);
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    // Called by ServerPlayNetworking.send with the payload decoded again on the client side.
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler != null) {
            handler.receive(payload, new Context());
        }
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return serverPlayer != null && ServerPlayNetworking.hasReceiver(type);
    }

    public static void send(CustomPacketPayload payload) {
        // With no server player the payload is silently dropped, unlike Fabric API, which throws
        // when the client is not in a game.
        if (serverPlayer != null) {
            ServerPlayNetworking.receive(serverPlayer, payload);
        }
    }
}
