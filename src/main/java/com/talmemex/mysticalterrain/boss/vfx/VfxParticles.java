package com.talmemex.mysticalterrain.boss.vfx;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;

import org.jspecify.annotations.Nullable;

/**
 * The VFX particle types. Each {@link Kind} registers one particle type named
 * "vfx_&lt;kind&gt;" that carries a {@link VfxOptions}.
 */
public final class VfxParticles {
    // variant indices per kind
    public static final int SLASH_CLASSIC = 0, SLASH_THIN = 1, SLASH_HEAVY = 2, SLASH_SPIN = 3, SLASH_CLAW = 4;

    /**
     * Each kind's variant indices run from 0 to variants - 1 of the matching Kind. For example,
     * FLARE has 2 variants, indexed 0 and 1.
     */
    public static final int FLARE_CROSS = 0, FLARE_STAR = 1;
    public static final int GLINT_STAR = 0, GLINT_SPARKLE = 1;

    public static final int SHOCK_THICK = 0, SHOCK_RIPPLE = 1;

    public static final int WISP_ORB = 0, WISP_FLAME = 1;


    public static final int HEX_PANEL = 0, HEX_COMB = 1;

    public static final int BEAM_SMOOTH = 0, BEAM_STREAK = 1, BEAM_ENERGY = 2;
    public static final int TELE_RIM = 0, TELE_DISC = 1, TELE_BAR = 2, TELE_WEDGE = 3;

    /**
     * The effect families. {@link #glow} marks glowing kinds; {@link #variants} = how many variants.
     */
    public enum Kind {
        /**
         * Declaration order fixes the registration order and the iteration order of TYPES.
         */
        RING(true, 1),
        FLARE(true, 2),
        SPARK(true, 1),
        EMBER(true, 1),
        SMOKE(false, 4),
        /**
         * SLASH_CLASSIC through SLASH_CLAW cover indices 0–4.
         */
        SLASH(true, 5),        // 5 forms
        SHARD(false, 4),
        RUNE(true, 4),
        GLINT(true, 2),        // star / sparkle
        BOLT(true, 3),
        SHOCK(true, 2),
        WISP(true, 2),
        CRACK(true, 2),
        SCORCH(false, 2),
        DEBRIS(false, 6),
        HEX(true, 2),
        BEAM(true, 3),
        TELEGRAPH(true, 4);

        public final boolean glow;
        public final int variants;

        Kind(boolean glow, int variants) {
            this.glow = glow;
            this.variants = variants;
        }
    }

    /**
     * Filled only by register(). LinkedHashMap keeps enum order, which kind() scans.
     */
    public static final Map<Kind, ParticleType<VfxOptions>> TYPES = new LinkedHashMap<>();

    private VfxParticles() {
    }

    /**
     * Registers every kind and the clientbound FX payloads.
     */
    public static void register() {
        for (Kind k : Kind.values()) {
            // Fabric calls the codec factories with this type, so every kind gets codecs that
            // rebuild options carrying their own type. The true is Fabric's alwaysSpawn flag.
            ParticleType<VfxOptions> type = FabricParticleTypes.complex(true, VfxOptions::codec, VfxOptions::streamCodec);
            // The id is built from the enum name. For example, TELEGRAPH becomes "vfx_telegraph",
            // and renaming a constant changes the registered id.
            TYPES.put(k, Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                    MysticalTerrain.id("vfx_" + k.name().toLowerCase(Locale.ROOT)), type));
        }
        // Both payloads are registered as clientbound play payloads in the same call that
        // registers the particle types.
        PayloadTypeRegistry.clientboundPlay().register(FxPayload.TYPE, FxPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VfxCastPayload.TYPE, VfxCastPayload.CODEC);
    }

    /**
     * Returns null for every kind until register() has run.
     */
    public static ParticleType<VfxOptions> type(Kind kind) {
        return TYPES.get(kind);
    }

    /**
     * Reverse lookup: a registered VFX particle type -> its {@link Kind}, or null if it isn't one.
     */
    public static @Nullable Kind kind(ParticleType<?> type) {
        // Matches by identity, not equals, over at most 18 entries. Any other particle type,
        // including null, yields null.
        for (Map.Entry<Kind, ParticleType<VfxOptions>> e : TYPES.entrySet()) {
            if (e.getValue() == type) return e.getKey();
        }
        return null;
    }
}
