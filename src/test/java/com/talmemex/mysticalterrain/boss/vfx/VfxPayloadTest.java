/*
 * Round-trips the two vfx payload codecs. The cast payload must keep its effect, points, args,
 * colours and seed; points and args above MAX_POINTS and MAX_ARGS are capped on write. A
 * hand-built cast buffer with an out-of-range effect index and a huge arg count must still decode
 * in line. The simple fx payload must survive a negative ARGB colour and default its style to
 * FLAT.
 */
package com.talmemex.mysticalterrain.boss.vfx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class VfxPayloadTest {
    @Test
    void castRoundTripStoresLaterPointsAsOffsets() {
        // The x values are near thirty million with half and quarter fractions. Getting both
        // points back exactly shows the later point, carried relative to the first, is rebuilt
        // without loss at this size.
        List<Vec3> points = List.of(new Vec3(30000000.5, 64, -12.25), new Vec3(30000000.75, 65, -12));
        VfxCastPayload p = new VfxCastPayload(VfxCastPayload.Effect.NOVA, points, new float[]{2f, 0.5f},
                0xFF8800, 0xFFEE00, 0x202020, -1, 1234);
        ByteBuf buf = Unpooled.buffer();
        VfxCastPayload.CODEC.encode(buf, p);
        VfxCastPayload back = VfxCastPayload.CODEC.decode(buf);
        assertEquals(0, buf.readableBytes());
        assertEquals(VfxCastPayload.Effect.NOVA, back.effect());
        assertEquals(points, back.points());
        assertArrayEquals(p.args(), back.args());
        assertEquals(List.of(0xFF8800, 0xFFEE00, 0x202020, -1, 1234),
                List.of(back.core(), back.glow(), back.smoke(), back.debris(), back.seed()));
        // Asking for an arg past the two supplied ones gives 0.
        assertEquals(0f, back.arg(5));
    }

    @Test
    void castCapsPointsAndArgs() {
        List<Vec3> points = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            points.add(new Vec3(i, 0, 0));
        }
        VfxCastPayload p = new VfxCastPayload(VfxCastPayload.Effect.TRAIL, points, new float[20], 0, 0, 0, 0, 0);
        ByteBuf buf = Unpooled.buffer();
        VfxCastPayload.CODEC.encode(buf, p);
        VfxCastPayload back = VfxCastPayload.CODEC.decode(buf);
        assertEquals(VfxCastPayload.MAX_POINTS, back.points().size());
        assertEquals(VfxCastPayload.MAX_ARGS, back.args().length);
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void castWrapsAnUnknownEffectAndCapsAForgedCount() {
        ByteBuf buf = Unpooled.buffer();
        // An effect index two past the last one; it decodes to SMOKE rather than failing.
        ByteBufCodecs.VAR_INT.encode(buf, VfxCastPayload.Effect.values().length + 2);
        ByteBufCodecs.VAR_INT.encode(buf, 0);
        // A forged arg count of Integer.MAX_VALUE with only MAX_ARGS floats behind it. The decoder
        // must cap the count and read exactly those floats before the colours.
        ByteBufCodecs.VAR_INT.encode(buf, Integer.MAX_VALUE);
        for (int i = 0; i < VfxCastPayload.MAX_ARGS; i++) {
            buf.writeFloat(i);
        }
        // Three colour ints, one byte, then the seed. The seed reading back as 5 proves every
        // earlier field was read at its right width.
        buf.writeInt(1).writeInt(2).writeInt(3).writeByte(4).writeInt(5);
        VfxCastPayload back = VfxCastPayload.CODEC.decode(buf);
        assertEquals(VfxCastPayload.Effect.SMOKE, back.effect());
        // With zero points written, an index past the end gives Vec3.ZERO.
        assertEquals(Vec3.ZERO, back.point(3));
        assertEquals(VfxCastPayload.MAX_ARGS, back.args().length);
        assertEquals(5, back.seed());
    }

    @Test
    void fxRoundTripKeepsANegativeColour() {
        // The colour 0xCCFF2200 has its top bit set, so as an int it is negative.
        FxPayload p = new FxPayload(0.8f, 20, 0xCCFF2200, 0.6f, FxPayload.IMPACT_FRAME);
        ByteBuf buf = Unpooled.buffer();
        FxPayload.CODEC.encode(buf, p);
        assertEquals(p, FxPayload.CODEC.decode(buf));
        assertEquals(0, buf.readableBytes());
        // The four-argument constructor gives the FLAT style.
        assertEquals(FxPayload.FLAT, new FxPayload(0f, 0, 0, 0f).style());
    }
}
