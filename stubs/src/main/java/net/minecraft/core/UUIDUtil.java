// Stand-in for Minecraft's UUIDUtil (not served here): codecs for UUIDs.
package net.minecraft.core;

import java.util.UUID;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    /**
     * UUIDs are encoded as strings here, while Minecraft's CODEC writes four ints.
     */
    public static final Codec<UUID> CODEC = Codec.of(UUID::toString, o -> UUID.fromString((String) o));
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of((buf, id) -> {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }, buf -> new UUID(buf.readLong(), buf.readLong()));

    private UUIDUtil() {
    }
}
