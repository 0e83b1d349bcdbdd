package com.talmemex.mysticalterrain.boss.vfx;

import com.talmemex.mysticalterrain.MysticalTerrain;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * One-shot arena effect the client replays from a small packet: the effect, its points, float args,
 * palette colours, a debris code and a random seed.
 */
public record VfxCastPayload(
        Effect effect,
        List<Vec3> points,
        float[] args,
        int core,
        int glow,
        int smoke,
        int debris,
        int seed
) implements CustomPacketPayload {
    /** Inbound payloads are untrusted: cap every collection before allocating (a forged packet must
     * not be able to claim 2^31 elements and OOM the client). */
    public static final int MAX_POINTS = 32;
    public static final int MAX_ARGS = 16;

    /** What to draw. Ordinals are wire indices, so append only — never reorder or remove an effect. */
    public enum Effect {
        SPARKS,
        EMBERS,
        SMOKE,
        SHARDS,
        IMPACT,
        SHOCKWAVE,
        BEAM,
        GATHER,
        PILLAR,
        EXPLOSION,
        AURA,
        TRAIL,
        SWING,
        TELEGRAPH_CIRCLE,
        TELEGRAPH_LINE,
        TELEGRAPH_CONE,
        LIGHTNING,
        CHAIN_LIGHTNING,
        VORTEX,
        NOVA,
        RUNE_CIRCLE,
        CHARGE_UP,
        METEOR_TRAIL,
        GROUND_CRACK,
        HEAVY_IMPACT,
        SHIELD_BUBBLE,
        WARD,
        DASH_TRAIL,
        AURA_RING,
        WISPS,
        SLASH_ARC,
        CLAW,
        DEBRIS,
        GLINT,
        STREAKS
    }

    public static final CustomPacketPayload.Type<VfxCastPayload> TYPE =
            new CustomPacketPayload.Type<>(MysticalTerrain.id("vfx_cast"));

    public static final StreamCodec<ByteBuf, VfxCastPayload> CODEC =
            StreamCodec.of(VfxCastPayload::write, VfxCastPayload::read);

    /** {@code i}-th point; past the list the first point, or {@link Vec3#ZERO} when there is none. */
    public Vec3 point(int i) {
        return i < points.size() ? points.get(i) : (points.isEmpty() ? Vec3.ZERO : points.get(0));
    }

    /** {@code i}-th float arg, or 0 past the array. */
    public float arg(int i) {
        return i < args.length ? args[i] : 0;
    }

    private static void write(ByteBuf buf, VfxCastPayload p) {
        ByteBufCodecs.VAR_INT.encode(buf, p.effect.ordinal());
        // The writer applies the same caps as the reader. Points past 32 and args past 16 are
        // dropped rather than desyncing the stream.
        int n = Math.min(MAX_POINTS, p.points.size());
        ByteBufCodecs.VAR_INT.encode(buf, n);
        // Point 0 ships as doubles; later points ship as float offsets from it.
        Vec3 anchor = n > 0 ? p.points.get(0) : Vec3.ZERO;
        for (int i = 0; i < n; i++) {
            Vec3 q = p.points.get(i);
            if (i == 0) {
                buf.writeDouble(q.x);
                buf.writeDouble(q.y);
                buf.writeDouble(q.z);
            } else {
                // Offsets keep float precision relative to the anchor. At x = 30000000.3 a float
                // could not hold the fraction, but an offset of 0.25 is exact.
                buf.writeFloat((float) (q.x - anchor.x));
                buf.writeFloat((float) (q.y - anchor.y));
                buf.writeFloat((float) (q.z - anchor.z));
            }
        }
        int a = Math.min(MAX_ARGS, p.args.length);
        ByteBufCodecs.VAR_INT.encode(buf, a);
        for (int i = 0; i < a; i++) buf.writeFloat(p.args[i]);
        buf.writeInt(p.core);
        buf.writeInt(p.glow);
        buf.writeInt(p.smoke);
        // Only the low byte is written. readByte is signed, so -1 and codes 0..127 round-trip.
        buf.writeByte(p.debris);
        buf.writeInt(p.seed);
    }

    private static VfxCastPayload read(ByteBuf buf) {
        // With 35 effects, an index of 37 wraps to 2 (SMOKE) instead of throwing.
        Effect[] values = Effect.values();
        // floorMod keeps an unknown or garbled wire index in range.
        Effect effect = values[Math.floorMod((int) ByteBufCodecs.VAR_INT.decode(buf), values.length)];
        int n = Math.min(MAX_POINTS, (int) ByteBufCodecs.VAR_INT.decode(buf));
        List<Vec3> points = new ArrayList<>(n);
        // The anchor stays ZERO only when no points were sent.
        Vec3 anchor = Vec3.ZERO;
        for (int i = 0; i < n; i++) {
            if (i == 0) {
                anchor = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                points.add(anchor);
            } else {
                // Java evaluates arguments left to right, so x, y and z are read in the order they
                // were written.
                points.add(anchor.add(buf.readFloat(), buf.readFloat(), buf.readFloat()));
            }
        }
        int a = Math.min(MAX_ARGS, (int) ByteBufCodecs.VAR_INT.decode(buf));
        float[] args = new float[a];
        for (int i = 0; i < a; i++) args[i] = buf.readFloat();
        // Fields are read as core, glow, smoke, debris and seed, matching write. Reordering either
        // side shifts every following field.
        return new VfxCastPayload(effect, points, args,
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readByte(), buf.readInt());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
