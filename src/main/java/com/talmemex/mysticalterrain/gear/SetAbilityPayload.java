package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.MysticalTerrain;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Request to use the worn armor set's ability. It carries no data; the server decides
 * whether the ability may be used.
 */
public record SetAbilityPayload() implements CustomPacketPayload {

    /**
     * Every instance is equal because the record has no components, so one shared instance serves
     * for decoding.
     */
    public static final SetAbilityPayload INSTANCE = new SetAbilityPayload();

    public static final Type<SetAbilityPayload> TYPE =
            new Type<>(MysticalTerrain.id("gear_set_ability"));

    /**
     * The unit codec writes no bytes and always decodes to INSTANCE.
     */
    public static final StreamCodec<ByteBuf, SetAbilityPayload> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
