/*
 * A one-shot server-to-client packet for a camera shake (strength and tick length) and a screen
 * flash (colour, strength and style code). CODEC writes the five fields in record order and reads
 * them back through the canonical constructor.
 */
package com.talmemex.mysticalterrain.boss.vfx;

import com.talmemex.mysticalterrain.MysticalTerrain;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server&rarr;client one-shot screen effects: a camera shake and a screen flash drawn in the
 * given {@link #style}.
 */
public record FxPayload(float shake, int shakeTicks, int flashColor, float flash, int style)
        implements CustomPacketPayload {

    public static final int FLAT = 0;
    public static final int RADIAL = 1;
    /** Stylized impact frame. */
    public static final int IMPACT_FRAME = 2;

    public static final Type<FxPayload> TYPE = new Type<>(MysticalTerrain.id("fx"));

    /**
     * Reads must follow the same field order as writes. VAR_INT keeps small tick and style numbers
     * short. The colour uses a fixed four-byte INT, because values with high bits set would take
     * five bytes as a VAR_INT.
     */
    public static final StreamCodec<ByteBuf, FxPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT, FxPayload::shake,
                    ByteBufCodecs.VAR_INT, FxPayload::shakeTicks,
                    ByteBufCodecs.INT, FxPayload::flashColor,
                    ByteBufCodecs.FLOAT, FxPayload::flash,
                    ByteBufCodecs.VAR_INT, FxPayload::style,
                    FxPayload::new);

    /** Flat screen flash. */
    public FxPayload(float shake, int shakeTicks, int flashColor, float flash) {
        // Leaves out the style and sets it to FLAT (0).
        this(shake, shakeTicks, flashColor, flash, FLAT);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
