// Stand-in for Fabric API's PayloadTypeRegistry (not served here): payload codecs by type id, per direction; writes and reads packets.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND_PLAY = new PayloadTypeRegistry("clientbound play");
    private static final PayloadTypeRegistry SERVERBOUND_PLAY = new PayloadTypeRegistry("serverbound play");

    private final String name;
    private final Map<String, StreamCodec<? super FriendlyByteBuf, ? extends CustomPacketPayload>> codecs = new HashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    /**
     * Returns nothing here, while Fabric's register returns the type paired with its codec. Both
     * throw when one direction gets the same type id twice.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super FriendlyByteBuf, T> codec) {
        String id = type.id().toString();
        if (codecs.putIfAbsent(id, codec) != null) {
            throw new IllegalArgumentException("Packet type " + id + " is already registered as " + name);
        }
    }

    public boolean has(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type.id().toString());
    }

    /** The packet on the wire: the type id as a string, then the payload's own codec. */
    @SuppressWarnings("unchecked")
    public FriendlyByteBuf encode(CustomPacketPayload payload) {
        String id = payload.type().id().toString();
        StreamCodec<? super FriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<? super FriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Packet type " + id + " is not registered as " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeUtf(id);
        codec.encode(buf, payload);
        return buf;
    }

    /** Reads a packet written by encode; every byte must be read. */
    public CustomPacketPayload decode(FriendlyByteBuf buf) {
        String id = buf.readUtf();
        StreamCodec<? super FriendlyByteBuf, ? extends CustomPacketPayload> codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Packet type " + id + " is not registered as " + name);
        }
        CustomPacketPayload payload = codec.decode(buf);
        if (buf.isReadable()) {
            throw new IllegalStateException("Packet " + id + " was larger than expected, found "
                    + buf.readableBytes() + " bytes extra");
        }
        return payload;
    }
}
