/*
 * Carries one player's ability cooldowns and resonance meters from server to client. write emits
 * the cooldown count, then each key with its remaining and total ticks as varints, then the
 * resonance count and each weapon id with its float. read consumes the fields in exactly that
 * order, so the two methods must change together or every field after the first mismatch is
 * misread.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server to client: current ability cooldowns and resonance meters. */
public record GearSyncPayload(List<Cooldown> cooldowns, Map<String, Float> resonance) implements CustomPacketPayload {

    /** Remaining and total ticks of one cooldown. */
    public record Cooldown(String key, int remaining, int total) {
    }

    public static final Type<GearSyncPayload> TYPE = new Type<>(MysticalTerrain.id("gear_sync"));

    /**
     * Joins the instance write and the static read into the codec that GearSystem registers for
     * clientbound play.
     */
    public static final StreamCodec<FriendlyByteBuf, GearSyncPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.write(buf),
            buf -> read(buf)
    );

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(cooldowns.size());
        for (Cooldown cd : cooldowns) {
            buf.writeUtf(cd.key());
            buf.writeVarInt(cd.remaining());
            buf.writeVarInt(cd.total());
        }
        // Map iteration order does not matter on the wire, because read rebuilds a map keyed by
        // weapon id.
        buf.writeVarInt(resonance.size());
        resonance.forEach((weapon, value) -> {
            buf.writeUtf(weapon);
            buf.writeFloat(value);
        });
    }

    private static GearSyncPayload read(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<Cooldown> cds = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates constructor arguments left to right, so key, remaining and total are
            // read in the order write put them.
            cds.add(new Cooldown(buf.readUtf(), buf.readVarInt(), buf.readVarInt()));
        }
        int m = buf.readVarInt();
        // A repeated weapon id would overwrite the earlier value, but write's source is a map and
        // so never repeats a key.
        Map<String, Float> res = new HashMap<>();
        for (int i = 0; i < m; i++) {
            res.put(buf.readUtf(), buf.readFloat());
        }
        return new GearSyncPayload(cds, res);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
