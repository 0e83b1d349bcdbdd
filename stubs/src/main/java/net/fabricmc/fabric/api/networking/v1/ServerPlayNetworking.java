// Stand-in for Fabric API's ServerPlayNetworking (not served here): sends encode and decode in process; the client side is ClientPlayNetworking.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
    }

    private ServerPlayNetworking() {
    }

    /** False (and nothing replaced) when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    /** Only the player the in-process client plays can receive, and only types that client has a receiver for. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.clientboundPlay().has(type) && player == ClientPlayNetworking.serverPlayer
                && ClientPlayNetworking.hasReceiver(type);
    }

    /** Encodes the payload, decodes it again as the client would, and hands it to the client if it plays this player. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PayloadTypeRegistry registry = PayloadTypeRegistry.clientboundPlay();
        CustomPacketPayload received = registry.decode(registry.encode(payload));
        if (player == ClientPlayNetworking.serverPlayer) {
            ClientPlayNetworking.receive(received);
        }
    }

    public static PacketSender getSender(ServerPlayer player) {
        return payload -> send(player, payload);
    }

    /** A payload sent by the client that plays this player: encoded, decoded and given to the receiver for its type. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        PayloadTypeRegistry registry = PayloadTypeRegistry.serverboundPlay();
        CustomPacketPayload received = registry.decode(registry.encode(payload));
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(received.type().id().toString());
        if (handler != null) {
            handler.receive(received, new Context(player));
        }
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.serverboundPlay().has(type) && RECEIVERS.containsKey(type.id().toString());
    }
}
