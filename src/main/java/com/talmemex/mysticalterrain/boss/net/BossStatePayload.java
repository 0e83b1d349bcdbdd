package com.talmemex.mysticalterrain.boss.net;

import com.talmemex.mysticalterrain.MysticalTerrain;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The full state of one boss bar, sent to the client.
 *
 * @param bar            id of the boss bar
 * @param boss           boss name
 * @param level          the level tier number
 * @param hpScale        health scale
 * @param health         current health
 * @param maxHealth      max health
 * @param phase          the current phase
 * @param thresholds     phase health fractions (at most 16 are sent)
 * @param shield         current shield
 * @param shieldMax      maximum shield
 * @param poise          poise meter; negative means unknown
 * @param staggered      whether the boss is staggered
 * @param cast           current cast id (empty = none)
 * @param castTick       progress of the cast in ticks
 * @param castLength     its total duration in ticks
 * @param flags          the {@code FLAG_*} bits
 */
public record BossStatePayload(
        UUID bar,
        String boss,
        int level,
        float hpScale,
        float health,
        float maxHealth,
        int phase,
        List<Float> thresholds,
        float shield,
        float shieldMax,
        float poise,
        boolean staggered,
        String cast,
        int castTick,
        int castLength,
        int flags
) implements CustomPacketPayload {
    public static final Type<BossStatePayload> TYPE = new Type<>(MysticalTerrain.id("boss_state"));

    /**
     * ofMember pairs the instance writer with the static reader.
     */
    public static final StreamCodec<ByteBuf, BossStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(BossStatePayload::write, BossStatePayload::read);

    /**
     * Each flag is a distinct bit. Combine them with | and test with has.
     */
    public static final int FLAG_ENRAGED = 1;
    public static final int FLAG_INVULNERABLE = 1 << 1;
    public static final int FLAG_BUFFED = 1 << 2;
    /** Set on the copy sent to the marked player. */
    public static final int FLAG_MARKED = 1 << 3;
    public static final int FLAG_TELEGRAPH = 1 << 4;

    /**
     * Bounds the thresholds on both write and read, so a packet carries at most 16 of them.
     */
    private static final int MAX_THRESHOLDS = 16;

    public BossStatePayload {
        // The immutable copy keeps later edits to the caller's list from changing this payload or
        // its equals. List.copyOf rejects a null list or null elements.
        thresholds = List.copyOf(thresholds);
    }

    /**
     * Builds a payload with a health scale of 1, no shield, unknown poise and no cast.
     */
    public static BossStatePayload simple(UUID bar, String boss, int level, float health, float maxHealth, int phase,
                                          List<Float> thresholds, int flags) {
        // Poise -1 marks it unknown, and an empty cast means none.
        return new BossStatePayload(bar, boss, level, 1.0f, health, maxHealth, phase, thresholds,
                0.0f, 0.0f, -1.0f, false, "", 0, 0, flags);
    }

    /** {@link #simple} with a cast. */
    public static BossStatePayload simple(UUID bar, String boss, int level, float health, float maxHealth, int phase,
                                          List<Float> thresholds, String cast, int castTick, int castLength, int flags) {
        return new BossStatePayload(bar, boss, level, 1.0f, health, maxHealth, phase, thresholds,
                0.0f, 0.0f, -1.0f, false, cast, castTick, castLength, flags);
    }

    /** A list of the given fractions, for call sites with literal values. */
    public static List<Float> thresholds(float... fractions) {
        // The result is mutable, but the constructor copies it anyway.
        List<Float> out = new ArrayList<>(fractions.length);
        for (float f : fractions) {
            out.add(f);
        }
        return out;
    }

    /**
     * Sharing thresholds is fine because the list is already immutable.
     */
    public BossStatePayload withFlags(int newFlags) {
        return new BossStatePayload(bar, boss, level, hpScale, health, maxHealth, phase, thresholds,
                shield, shieldMax, poise, staggered, cast, castTick, castLength, newFlags);
    }

    /**
     * True if any bit of flag is set, so a combined mask matches when either flag is present.
     */
    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * This field order is the wire format, and read must decode in exactly the same order.
     */
    private void write(ByteBuf buf) {
        UUIDUtil.STREAM_CODEC.encode(buf, bar);
        ByteBufCodecs.STRING_UTF8.encode(buf, boss);
        ByteBufCodecs.VAR_INT.encode(buf, level);
        buf.writeFloat(hpScale);
        buf.writeFloat(health);
        buf.writeFloat(maxHealth);
        ByteBufCodecs.VAR_INT.encode(buf, phase);
        // Thresholds beyond 16 are dropped. Writing n rather than size keeps the reader aligned
        // with the floats that follow.
        int n = Math.min(MAX_THRESHOLDS, thresholds.size());
        ByteBufCodecs.VAR_INT.encode(buf, n);
        for (int i = 0; i < n; i++) {
            buf.writeFloat(thresholds.get(i));
        }
        buf.writeFloat(shield);
        buf.writeFloat(shieldMax);
        buf.writeFloat(poise);
        buf.writeBoolean(staggered);
        ByteBufCodecs.STRING_UTF8.encode(buf, cast);
        ByteBufCodecs.VAR_INT.encode(buf, castTick);
        ByteBufCodecs.VAR_INT.encode(buf, castLength);
        ByteBufCodecs.VAR_INT.encode(buf, flags);
    }

    private static BossStatePayload read(ByteBuf buf) {
        UUID bar = UUIDUtil.STREAM_CODEC.decode(buf);
        String boss = ByteBufCodecs.STRING_UTF8.decode(buf);
        int level = ByteBufCodecs.VAR_INT.decode(buf);
        float hpScale = buf.readFloat();
        float health = buf.readFloat();
        float maxHealth = buf.readFloat();
        int phase = ByteBufCodecs.VAR_INT.decode(buf);
        // Clamped to 0..16 so a bad count cannot size the list beyond 16 or below zero.
        int n = Math.min(MAX_THRESHOLDS, Math.max(0, ByteBufCodecs.VAR_INT.decode(buf)));
        List<Float> thresholds = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            thresholds.add(buf.readFloat());
        }
        float shield = buf.readFloat();
        float shieldMax = buf.readFloat();
        float poise = buf.readFloat();
        boolean staggered = buf.readBoolean();
        String cast = ByteBufCodecs.STRING_UTF8.decode(buf);
        int castTick = ByteBufCodecs.VAR_INT.decode(buf);
        int castLength = ByteBufCodecs.VAR_INT.decode(buf);
        int flags = ByteBufCodecs.VAR_INT.decode(buf);
        // The compact constructor copies the list again into an immutable one.
        return new BossStatePayload(bar, boss, level, hpScale, health, maxHealth, phase, thresholds,
                shield, shieldMax, poise, staggered, cast, castTick, castLength, flags);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
