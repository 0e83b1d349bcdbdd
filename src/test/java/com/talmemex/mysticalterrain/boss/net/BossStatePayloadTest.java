/*
 * Checks the boss-state payload's stream codec in three ways. A full round trip must give back an
 * equal record. The threshold list is cut to its first sixteen entries when written. A buffer
 * built by hand with a negative threshold count must decode to no thresholds, while the fields
 * after it still line up. Every decode goes through one helper that also demands the codec used up
 * the buffer exactly.
 */
package com.talmemex.mysticalterrain.boss.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;

import org.junit.jupiter.api.Test;

class BossStatePayloadTest {
    /**
     * Decodes and then requires zero readable bytes, so a reader that stops short of what the
     * writer put down fails here. Field-order drift between encode and decode shows up at once.
     */
    private static BossStatePayload decode(ByteBuf buf) {
        BossStatePayload p = BossStatePayload.STREAM_CODEC.decode(buf);
        assertEquals(0, buf.readableBytes());
        return p;
    }

    @Test
    void roundTripKeepsEveryField() {
        // Two flag bits are ORed together, so the round trip also shows that a flags value with
        // more than one bit set survives.
        BossStatePayload p = new BossStatePayload(UUID.randomUUID(), "pyraxis", 3, 1.5f, 420f, 600f, 2,
                BossStatePayload.thresholds(0.66f, 0.33f), 40f, 80f, 0.25f, true, "meteor", 12, 30,
                BossStatePayload.FLAG_ENRAGED | BossStatePayload.FLAG_TELEGRAPH);
        ByteBuf buf = Unpooled.buffer();
        BossStatePayload.STREAM_CODEC.encode(buf, p);
        assertEquals(p, decode(buf));
    }

    @Test
    void thresholdsAreCappedAtSixteenOnWrite() {
        List<Float> many = new ArrayList<>();
        // Twenty values: 0, 0.05, up to 0.95. Only the first sixteen (0 to 0.75) should come back
        // after the write cap.
        for (int i = 0; i < 20; i++) {
            many.add(i / 20f);
        }
        ByteBuf buf = Unpooled.buffer();
        BossStatePayload.STREAM_CODEC.encode(buf, BossStatePayload.simple(UUID.randomUUID(), "bogrot", 1, 10f, 20f, 0, many, 0));
        assertEquals(many.subList(0, 16), decode(buf).thresholds());
    }

    @Test
    void negativeThresholdCountReadsAsNone() {
        ByteBuf buf = Unpooled.buffer();
        UUIDUtil.STREAM_CODEC.encode(buf, UUID.randomUUID());
        ByteBufCodecs.STRING_UTF8.encode(buf, "lirael");
        ByteBufCodecs.VAR_INT.encode(buf, 1);
        buf.writeFloat(1f).writeFloat(5f).writeFloat(10f);
        ByteBufCodecs.VAR_INT.encode(buf, 0);
        // The threshold count, forged as -7. It must read as an empty list with no threshold
        // floats consumed, so the following bytes are still taken as the later fields.
        ByteBufCodecs.VAR_INT.encode(buf, -7);
        buf.writeFloat(0f).writeFloat(0f).writeFloat(-1f).writeBoolean(false);
        ByteBufCodecs.STRING_UTF8.encode(buf, "");
        ByteBufCodecs.VAR_INT.encode(buf, 0);
        ByteBufCodecs.VAR_INT.encode(buf, 0);
        // The last field. has() finding FLAG_MARKED after decoding proves the reader stayed
        // aligned past the negative count.
        ByteBufCodecs.VAR_INT.encode(buf, BossStatePayload.FLAG_MARKED);
        BossStatePayload p = decode(buf);
        assertTrue(p.thresholds().isEmpty());
        assertTrue(p.has(BossStatePayload.FLAG_MARKED));
    }
}
