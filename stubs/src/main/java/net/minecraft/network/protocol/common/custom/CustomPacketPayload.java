// Stand-in for Minecraft's CustomPacketPayload (not served here): a mod packet with its type id.
package net.minecraft.network.protocol.common.custom;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }

    static <B extends ByteBuf, T extends CustomPacketPayload> StreamCodec<B, T> codec(
            StreamCodec.MemberEncoder<B, T> encoder, StreamCodec.Decoder<B, T> decoder) {
        return StreamCodec.ofMember(encoder, decoder);
    }
}
