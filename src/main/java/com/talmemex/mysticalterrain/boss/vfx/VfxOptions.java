package com.talmemex.mysticalterrain.boss.vfx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The parameters a VFX particle carries: a tint RGB, a size multiplier, the lifetime in ticks,
 * a yaw, and an extended block: pitch, roll, a gradient tint, a variant, packed flags, spin,
 * gravity/drag, velocity stretch, curl and a start delay.
 *
 * Every extended field has a neutral sentinel (0, -1 or NaN); the codec form declares them
 * with optionalFieldOf so they may be omitted.
 */
public record VfxOptions(ParticleType<VfxOptions> type, int color, float scale, int life, float yaw,
        float pitch, float roll, int color2, int variant, int flags, float spin, float gravity, float drag,
        float stretch, float curl, int delay)
        implements ParticleOptions {

    /** Placement modes, stored in bits 0–2 of the flags. */
    public static final int AUTO = 0, FACE = 1, FLAT = 2, FACING = 3, PLANE = 4, STREAK = 5, SPAN = 6, UPRIGHT = 7;
    /** Size curves, stored in bits 3–5; 0 uses the kind's default. */
    public static final int CURVE_KIND = 0;
    public static final int GROW = 1, SHRINK = 2, PULSE = 3, POP = 4, CONST = 5, EXPAND = 6, LINEAR = 7;
    /** Fade curves, stored in bits 6–8; 0 uses the kind's default. */
    public static final int FADE_KIND = 0;
    public static final int FADE_OUT = 1, FADE_LATE = 2, FADE_IN_OUT = 3, FADE_FLICKER = 4, FADE_HOLD = 5, FADE_NONE = 6;
    /** Control bit set by {@link Builder#collide()}. */
    public static final int COLLIDE = 0x1 << 9;
    /** Control bit set by {@link Builder#mirror(boolean)}. */
    public static final int MIRROR = 0x1 << 10;
    /** Control bit set by {@link Builder#lie()}, together with the SPAN mode. */
    public static final int LIE = 0x1 << 11;

    /** Basic construction (pitch 0, no roll, neutral gradient/spin/physics/fade/flags). */
    public VfxOptions(ParticleType<VfxOptions> type, int color, float scale, int life, float yaw) {
        // These sentinels match the defaults that read() uses for absent fields, so an option
        // built here comes back equal after a network round trip. Unlike build(), the color is not
        // masked to 24 bits.
        this(type, color, scale, life, yaw, 0f, Float.NaN, -1, -1, 0, 0f, Float.NaN, Float.NaN, 0f, 0f, 0);
    }

    /** Placement mode, bits 0–2 of the flags. */
    public int mode() { return flags & 7; }
    /** Size curve, bits 3–5. */
    public int curve() { return (flags >> 3) & 7; }
    /** Fade curve, bits 6–8. */
    public int fade() { return (flags >> 6) & 7; }
    /** True when a control bit (COLLIDE / MIRROR / LIE) is set. */
    public boolean has(int bit) { return (flags & bit) != 0; }

    /** Starts building an effect of the given kind. */
    public static Builder of(VfxParticles.Kind kind, int color, double scale, int life) {
        // The type comes from VfxParticles.TYPES, so it is null if VfxParticles.register() has not
        // run yet.
        return new Builder(VfxParticles.type(kind), color, (float) scale, life);
    }

    /** Fluent builder for the options. Every setter returns it; {@link #build} emits the option. */
    public static final class Builder {
        private final ParticleType<VfxOptions> type;
        private final int color;
        private final float scale;
        private final int life;
        private float yaw, pitch;
        private float roll = Float.NaN;
        private int color2 = -1;
        private int variant = -1;
        private int flags;
        private float spin;
        private float gravity = Float.NaN;
        private float drag = Float.NaN;
        private float stretch;
        private float curl;
        private int delay;

        private Builder(ParticleType<VfxOptions> type, int color, float scale, int life) {
            this.type = type;
            this.color = color;
            this.scale = scale;
            this.life = life;
        }

        /**
         * Only bits 0–2 change, so curve, fade and control bits survive. Out-of-range modes wrap:
         * 9 & 7 = 1, which is FACE.
         */
        public Builder mode(int mode) { flags = (flags & ~7) | (mode & 7); return this; }
        public Builder face() { return mode(FACE); }
        public Builder flat() { return mode(FLAT); }
        /** Flat at a yaw, with the roll set to 0. */
        public Builder flat(float yaw) { this.yaw = yaw; this.roll = 0f; return mode(FLAT); }
        public Builder facing(float yaw, float pitch) { this.yaw = yaw; this.pitch = pitch; return mode(FACING); }
        public Builder plane(float yaw, float pitch, float roll) {
            this.yaw = yaw; this.pitch = pitch; this.roll = roll; return mode(PLANE);
        }
        public Builder streak(float stretch) { this.stretch = stretch; return mode(STREAK); }
        public Builder span() { return mode(SPAN); }
        /**
         * LIE stays set even if another mode is chosen afterwards, because mode() clears only bits
         * 0–2.
         */
        public Builder lie() { flags |= LIE; return mode(SPAN); }
        public Builder upright() { return mode(UPRIGHT); }

        /**
         * The curve lands in bits 3–5. For example, PULSE (3) << 3 = 24, or 0x18; other flag bits
         * are kept.
         */
        public Builder curve(int curve) { flags = (flags & ~(7 << 3)) | ((curve & 7) << 3); return this; }
        /**
         * The fade lands in bits 6–8. For example, FADE_FLICKER (4) << 6 = 256, or 0x100.
         */
        public Builder fade(int fade) { flags = (flags & ~(7 << 6)) | ((fade & 7) << 6); return this; }
        public Builder yaw(float yaw) { this.yaw = yaw; return this; }
        public Builder pitch(float pitch) { this.pitch = pitch; return this; }
        public Builder roll(float degrees) { this.roll = degrees; return this; }
        /** Gradient target, rgb. */
        public Builder to(int color2) { this.color2 = color2 & 0xFFFFFF; return this; }
        public Builder variant(int variant) { this.variant = variant; return this; }
        public Builder spin(float radPerTick) { this.spin = radPerTick; return this; }
        public Builder gravity(float gravity) { this.gravity = gravity; return this; }
        /** Fraction of velocity kept per tick. */
        public Builder drag(float keep) { this.drag = keep; return this; }
        public Builder curl(float radPerTick) { this.curl = radPerTick; return this; }
        /** Start delay in ticks, never negative. */
        public Builder delay(int ticks) { this.delay = Math.max(0, ticks); return this; }
        public Builder collide() { flags |= COLLIDE; return this; }
        /**
         * Passing false clears MIRROR again, unlike collide(), which can only set its bit.
         */
        public Builder mirror(boolean mirror) { flags = mirror ? flags | MIRROR : flags & ~MIRROR; return this; }

        public VfxOptions build() {
            // Masking drops any alpha byte: 0xFF112233 is stored as 0x112233.
            return new VfxOptions(type, color & 0xFFFFFF, scale, life, yaw,
                    pitch, roll, color2, variant, flags, spin, gravity, drag, stretch, curl, delay);
        }
    }

    /** Reads the fixed fields, then each optional field whose presence bit is set, defaulting the rest. */
    private static VfxOptions read(ParticleType<VfxOptions> type, ByteBuf buf) {
        int color = buf.readInt();
        float scale = buf.readFloat();
        int life = ByteBufCodecs.VAR_INT.decode(buf);
        float yaw = buf.readFloat();
        int flags = ByteBufCodecs.VAR_INT.decode(buf);
        // Each optional field below must be read in the same order and with the same encoding that
        // write() uses. Any mismatch shifts every following field.
        int extra = ByteBufCodecs.VAR_INT.decode(buf);
        float pitch = (extra & 1) != 0 ? buf.readFloat() : 0f;
        float roll = (extra & 2) != 0 ? buf.readFloat() : Float.NaN;
        // -1 is a safe "no gradient" marker, because to() masks to 24 bits and can never produce
        // -1.
        int color2 = (extra & 4) != 0 ? buf.readInt() : -1;
        // Any negative variant comes back as -1, because write() sends the variant only when it is
        // 0 or greater.
        int variant = (extra & 8) != 0 ? ByteBufCodecs.VAR_INT.decode(buf) : -1;
        float spin = (extra & 16) != 0 ? buf.readFloat() : 0f;
        float gravity = (extra & 32) != 0 ? buf.readFloat() : Float.NaN;
        float drag = (extra & 64) != 0 ? buf.readFloat() : Float.NaN;
        float stretch = (extra & 128) != 0 ? buf.readFloat() : 0f;
        float curl = (extra & 256) != 0 ? buf.readFloat() : 0f;
        int delay = (extra & 512) != 0 ? ByteBufCodecs.VAR_INT.decode(buf) : 0;
        return new VfxOptions(type, color, scale, life, yaw, pitch, roll, color2, variant, flags, spin,
                gravity, drag, stretch, curl, delay);
    }

    /** Map codec; the extended fields are optional with their neutral sentinels as defaults. */
    public static MapCodec<VfxOptions> codec(ParticleType<VfxOptions> type) {
        // The defaults here are the same sentinels the stream codec uses, so an omitted field
        // means the same thing in both forms.
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("color").forGetter(VfxOptions::color),
                Codec.FLOAT.fieldOf("scale").forGetter(VfxOptions::scale),
                Codec.INT.fieldOf("life").forGetter(VfxOptions::life),
                Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(VfxOptions::yaw),
                Codec.FLOAT.optionalFieldOf("pitch", 0f).forGetter(VfxOptions::pitch),
                Codec.FLOAT.optionalFieldOf("roll", Float.NaN).forGetter(VfxOptions::roll),
                Codec.INT.optionalFieldOf("color2", -1).forGetter(VfxOptions::color2),
                Codec.INT.optionalFieldOf("variant", -1).forGetter(VfxOptions::variant),
                Codec.INT.optionalFieldOf("flags", 0).forGetter(VfxOptions::flags),
                Codec.FLOAT.optionalFieldOf("spin", 0f).forGetter(VfxOptions::spin),
                Codec.FLOAT.optionalFieldOf("gravity", Float.NaN).forGetter(VfxOptions::gravity),
                Codec.FLOAT.optionalFieldOf("drag", Float.NaN).forGetter(VfxOptions::drag),
                Codec.FLOAT.optionalFieldOf("stretch", 0f).forGetter(VfxOptions::stretch),
                Codec.FLOAT.optionalFieldOf("curl", 0f).forGetter(VfxOptions::curl),
                Codec.INT.optionalFieldOf("delay", 0).forGetter(VfxOptions::delay))
                .apply(i, (c, s, l, y, p, r, c2, v, f, sp, g, d, st, cu, de) ->
                        new VfxOptions(type, c, s, l, y, p, r, c2, v, f, sp, g, d, st, cu, de)));
    }

    /**
     * The type is not written to the buffer; it is bound here, once per registered particle type.
     */
    public static StreamCodec<ByteBuf, VfxOptions> streamCodec(ParticleType<VfxOptions> type) {
        return StreamCodec.of(
                (buf, o) -> o.write(buf),
                buf -> read(type, buf));
    }

    /** Writes the fixed fields, then a presence bitmask with one bit per optional field (pitch, roll,
     *  color2, variant, spin, gravity, drag, stretch, curl, delay); fields at their sentinel are skipped. */
    private void write(ByteBuf buf) {
        buf.writeInt(color);
        buf.writeFloat(scale);
        // Life is sent as a VarInt. A value below 128 takes 1 byte, while a negative life takes 5.
        ByteBufCodecs.VAR_INT.encode(buf, life);
        buf.writeFloat(yaw);
        // NaN sentinels need isNaN, because NaN != NaN. A pitch of -0f compares equal to 0f, so it
        // is skipped and read back as 0f. Example: pitch 10 and delay 5 give extra = 1 | 512 =
        // 513.
        int extra = (pitch != 0f ? 1 : 0)
                | (!Float.isNaN(roll) ? 2 : 0)
                | (color2 != -1 ? 4 : 0)
                | (variant >= 0 ? 8 : 0)
                | (spin != 0f ? 16 : 0)
                | (!Float.isNaN(gravity) ? 32 : 0)
                | (!Float.isNaN(drag) ? 64 : 0)
                | (stretch != 0f ? 128 : 0)
                | (curl != 0f ? 256 : 0)
                | (delay != 0 ? 512 : 0);
        // flags go before extra, matching the read order in read().
        ByteBufCodecs.VAR_INT.encode(buf, flags);
        ByteBufCodecs.VAR_INT.encode(buf, extra);
        if ((extra & 1) != 0) buf.writeFloat(pitch);
        if ((extra & 2) != 0) buf.writeFloat(roll);
        if ((extra & 4) != 0) buf.writeInt(color2);
        if ((extra & 8) != 0) ByteBufCodecs.VAR_INT.encode(buf, variant);
        if ((extra & 16) != 0) buf.writeFloat(spin);
        if ((extra & 32) != 0) buf.writeFloat(gravity);
        if ((extra & 64) != 0) buf.writeFloat(drag);
        if ((extra & 128) != 0) buf.writeFloat(stretch);
        if ((extra & 256) != 0) buf.writeFloat(curl);
        if ((extra & 512) != 0) ByteBufCodecs.VAR_INT.encode(buf, delay);
    }

    @Override
    public ParticleType<VfxOptions> getType() {
        return type;
    }
}
