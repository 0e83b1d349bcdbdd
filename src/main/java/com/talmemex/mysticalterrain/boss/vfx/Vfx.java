package com.talmemex.mysticalterrain.boss.vfx;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server-side VFX helpers: particle bursts, client-replayed cast effects and screen effects.
 */
public final class Vfx {
    /**
     * Holds only static helpers; the private constructor keeps it from being instantiated.
     */
    private Vfx() {}

    /** Players within this distance of an effect's first point receive the cast. */
    private static final double CAST_RANGE = 128.0;

    /** {@code count} 0 sends one particle moving along {@code velocity}; otherwise a spread burst. */
    private static void spawn(
            ServerLevel level, VfxParticles.Kind kind, Vec3 at, int color, float scale, int life,
            float yaw, int count, double spread, Vec3 velocity, double speed) {
        VfxOptions o = new VfxOptions(VfxParticles.type(kind), color, scale, life, yaw);
        if (count == 0) {
            level.sendParticles(o, true, true, at.x, at.y, at.z, 0, velocity.x, velocity.y, velocity.z, speed);
        } else {
            // The vertical spread is half the horizontal one, so a spread of 2 gives offsets of 2,
            // 1 and 2 on x, y and z.
            level.sendParticles(o, true, true, at.x, at.y, at.z, count, spread, spread * 0.5, spread, speed);
        }
    }

    /** Sends one arena FX to the players near the first point (the payload carries the effect, every point,
     * its own palette and a seed; one packet paints the whole thing on each client). */
    private static void cast(ServerLevel level, VfxCastPayload.Effect effect, Palette p,
                             List<Vec3> points, float... args) {
        // An empty list sends nothing, because the first point is needed both as the range centre
        // and as the wire anchor.
        if (points.isEmpty()) return;
        // List.copyOf detaches the payload from the caller's list, including the subList view
        // passed by chainLightning, and throws on a null point. The seed is drawn once, so every
        // receiving client gets the same seed.
        VfxCastPayload payload = new VfxCastPayload(effect, List.copyOf(points), args,
                p.core(), p.glow(), p.smoke(), p.debris(), level.getRandom().nextInt());
        // Range is measured from the first point only, so for a beam or trail the far end never
        // decides who receives it.
        Vec3 at = points.get(0);
        for (ServerPlayer player : level.players()) {
            // Comparing squared distances against 128² = 16384 avoids a square root for each
            // player.
            if (player.position().distanceToSqr(at) <= CAST_RANGE * CAST_RANGE) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    private static void cast(ServerLevel level, VfxCastPayload.Effect effect, Palette p, Vec3 at, float... args) {
        cast(level, effect, p, List.of(at), args);
    }

    /** A single-colour palette (casters that pass only a flat tint). */
    private static Palette mono(int color) {
        // The three-argument form sets the debris code to -1, so flat-tint effects carry no
        // palette debris.
        return new Palette(color, color, color);
    }

    // ---- Generic ----

    public static void ring(ServerLevel level, Vec3 at, int color, double radius, int life) {
        // Scale is the diameter, so a radius of 1.5 gives a scale of 3. The centre is raised 0.08
        // above the given point.
        spawn(level, VfxParticles.Kind.RING, at.add(0, 0.08, 0), color, (float) (radius * 2), life,
                0, 0, 0, Vec3.ZERO, 0);
    }

    public static void flare(ServerLevel level, Vec3 at, int color, double size, int life) {
        spawn(level, VfxParticles.Kind.FLARE, at, color, (float) size, life, 0, 0, 0, Vec3.ZERO, 0);
    }

    public static void sparks(ServerLevel level, Vec3 at, int color, int count, double speed, double size) {
        cast(level, VfxCastPayload.Effect.SPARKS, mono(color), at, count, (float) speed, (float) size);
    }

    public static void embers(ServerLevel level, Vec3 at, int color, int count, double spread) {
        cast(level, VfxCastPayload.Effect.EMBERS, mono(color), at, count, (float) spread);
    }

    public static void smoke(ServerLevel level, Vec3 at, int color, int count, double spread, double size) {
        cast(level, VfxCastPayload.Effect.SMOKE, mono(color), at, count, (float) spread, (float) size);
    }

    public static void slash(ServerLevel level, Vec3 at, float yaw, int color, double size) {
        // Slash lifetime is fixed at 7 ticks. Unlike the cast effects, it is a plain particle.
        spawn(level, VfxParticles.Kind.SLASH, at, color, (float) size, 7, yaw, 0, 0, Vec3.ZERO, 0);
    }

    public static void shards(ServerLevel level, Vec3 at, int color, int count, double speed) {
        cast(level, VfxCastPayload.Effect.SHARDS, mono(color), at, count, (float) speed);
    }

    public static void debris(ServerLevel level, Vec3 at, Debris kind, int color, int count, double speed) {
        // The debris kind travels as the last float arg (its ordinal). The mono palette's own
        // debris code stays -1.
        cast(level, VfxCastPayload.Effect.DEBRIS, mono(color), at, count, (float) speed, kind.ordinal());
    }

    public static void glint(ServerLevel level, Vec3 at, int color, double size) {
        cast(level, VfxCastPayload.Effect.GLINT, mono(color), at, (float) size);
    }

    /** Sends a single particle moving along {@code velocity}. */
    public static void emit(ServerLevel level, VfxOptions o, Vec3 at, Vec3 velocity) {
        level.sendParticles(o, true, true, at.x, at.y, at.z, 0, velocity.x, velocity.y, velocity.z, 1.0);
    }

    /** Sends a spread burst of at least one particle around {@code at}. */
    public static void emit(ServerLevel level, VfxOptions o, Vec3 at, int count, double spread, double speed) {
        // The count is floored at 1 because a count of 0 would switch sendParticles to the
        // single-particle velocity form.
        level.sendParticles(o, true, true, at.x, at.y, at.z, Math.max(1, count),
                spread, spread * 0.5, spread, speed);
    }

    // ---- Palette ----

    /** Theme palettes: core, glow and smoke colours plus a debris code ({@code -1} = none). */
    public record Palette(int core, int glow, int smoke, int debris) {
        public Palette(int core, int glow, int smoke) {
            this(core, glow, smoke, -1);
        }

        private Palette(int core, int glow, int smoke, Debris d) {
            // The debris code is the enum ordinal, so the order of Debris constants decides what
            // each stored or sent code means.
            this(core, glow, smoke, d.ordinal());
        }

        /** Same palette with another debris kind, or none for {@code null}. */
        public Palette withDebris(@Nullable Debris d) {
            return new Palette(core, glow, smoke, d == null ? -1 : d.ordinal());
        }

        /** The debris kind {@link #debris} names, or {@code null} when the code is out of range. */
        public @Nullable Debris debrisKind() {
            // Rejects any code outside the enum, including -1, by returning null instead of
            // throwing.
            return debris >= 0 && debris < Debris.values().length ? Debris.values()[debris] : null;
        }

        public static final Palette FIRE = new Palette(0xFFE08A, 0xFF5A14, 0x3A2620, Debris.ASH);
        public static final Palette FROST = new Palette(0xF2FCFF, 0x7FD4FF, 0xB8D8E8, Debris.SNOW);
        public static final Palette FAE = new Palette(0xFFF0FA, 0xFF7AD6, 0x9ED68A, Debris.PETAL);
        public static final Palette PRIMAL = new Palette(0xFFF2B0, 0xE0A040, 0x6E5A40, Debris.BONE);
        public static final Palette SHADOW = new Palette(0xE8D8FF, 0x8A4CFF, 0x1C1428, Debris.ASH);
        public static final Palette MIRE = new Palette(0xE6FFB0, 0x7CD040, 0x3A4A2A, Debris.LEAF);
        public static final Palette SAND = new Palette(0xFFF4C8, 0xFFB43A, 0xC8A870);
        public static final Palette SPORE = new Palette(0xD8FFF6, 0x40E8C8, 0x5A4A50);
        public static final Palette ARCANE = new Palette(0xE8FCFF, 0x40C8FF, 0x2A3A60);
        public static final Palette STAR = new Palette(0xFFFFFF, 0xFFD870, 0x3A3470);
        public static final Palette VOID = new Palette(0xFFD8FF, 0xB040FF, 0x160A22);
        public static final Palette MONO = new Palette(0xFFFFFF, 0xD8DCE8, 0x0A0A0C);
        public static final Palette BLOOD = new Palette(0xFFD6D6, 0xE0203A, 0x2A0A0E, Debris.BONE);
        public static final Palette HOLY = new Palette(0xFFFFF4, 0xFFE38A, 0xE8DCC0, Debris.FEATHER);
        public static final Palette TOXIC = new Palette(0xF4FFC8, 0x8CF03A, 0x2E3818, Debris.LEAF);
        public static final Palette STORM = new Palette(0xF6FAFF, 0x7FAEFF, 0x2C3448);

        /** The rune set matching this palette. */
        public Rune rune() {
            // Record equals compares all four components. FIRE.withDebris(null) therefore no
            // longer matches FIRE and falls through to GLYPH, as MIRE, FROST, PRIMAL, TOXIC and
            // STORM always do.
            if (equals(ARCANE) || equals(FAE) || equals(SPORE)) return Rune.ARCANE;
            if (equals(FIRE) || equals(SAND) || equals(HOLY) || equals(STAR)) return Rune.SOLAR;
            if (equals(SHADOW) || equals(VOID) || equals(MONO) || equals(BLOOD)) return Rune.ASTRAL;
            return Rune.GLYPH;
        }

        /** Palette by case-insensitive name. Unknown names give VOID. */
        public static Palette byName(String name) {
            // ROOT keeps the case mapping independent of the default locale. A null name throws
            // here.
            return switch (name.toUpperCase(java.util.Locale.ROOT)) {
                case "FIRE" -> FIRE;
                case "FROST" -> FROST;
                case "FAE" -> FAE;
                case "PRIMAL" -> PRIMAL;
                case "SHADOW" -> SHADOW;
                case "MIRE" -> MIRE;
                case "SAND" -> SAND;
                case "SPORE" -> SPORE;
                case "ARCANE" -> ARCANE;
                case "STAR" -> STAR;
                case "MONO" -> MONO;
                case "BLOOD" -> BLOOD;
                case "HOLY" -> HOLY;
                case "TOXIC" -> TOXIC;
                case "STORM" -> STORM;
                // VOID has no case of its own; "void" reaches it through this default.
                default -> VOID;
            };
        }
    }

    /** The rune sets sigil effects draw from (ordinals are sent to the client). */
    public enum Rune { ARCANE, SOLAR, ASTRAL, GLYPH }

    /** Debris kinds a palette can scatter; a debris code of {@code -1} means none. */
    public enum Debris { FEATHER, PETAL, LEAF, SNOW, ASH, BONE }

    // ---- Arena effects ----

    public static void impact(ServerLevel level, Vec3 at, Palette p, double power) {
        cast(level, VfxCastPayload.Effect.IMPACT, p, at, (float) power);
    }

    public static void shockwave(ServerLevel level, Vec3 at, Palette p, double radius) {
        cast(level, VfxCastPayload.Effect.SHOCKWAVE, p, at, (float) radius);
    }

    public static void beam(ServerLevel level, Vec3 from, Vec3 to, Palette p, double width) {
        // From becomes point 0, so it sets who receives the beam; to ships as a float offset from
        // it.
        cast(level, VfxCastPayload.Effect.BEAM, p, List.of(from, to), (float) width, 0);
    }

    /** As above, with the beam's {@code life} sent instead of 0. */
    public static void beam(ServerLevel level, Vec3 from, Vec3 to, Palette p, double width, int life) {
        cast(level, VfxCastPayload.Effect.BEAM, p, List.of(from, to), (float) width, life);
    }

    public static void gather(ServerLevel level, Vec3 at, Palette p, double radius, int count) {
        cast(level, VfxCastPayload.Effect.GATHER, p, at, (float) radius, count);
    }

    public static void pillar(ServerLevel level, Vec3 at, Palette p, double height, double width) {
        cast(level, VfxCastPayload.Effect.PILLAR, p, at, (float) height, (float) width);
    }

    public static void explosion(ServerLevel level, Vec3 at, Palette p, double radius) {
        cast(level, VfxCastPayload.Effect.EXPLOSION, p, at, (float) radius);
    }

    public static void aura(ServerLevel level, Vec3 at, Palette p, double radius) {
        cast(level, VfxCastPayload.Effect.AURA, p, at, (float) radius);
    }

    public static void warn(ServerLevel level, Vec3 at, Palette p, double radius, int ticks) {
        // The 6-tick floor is applied first, so warn never reaches telegraphCircle's lower floor
        // of 2.
        telegraphCircle(level, at, radius, Math.max(6, ticks), p);
    }

    public static void trail(ServerLevel level, Vec3 at, Palette p, double size) {
        cast(level, VfxCastPayload.Effect.TRAIL, p, at, (float) size);
    }

    /** Melee sweep from {@code origin} facing {@code yaw}, out to {@code reach}. */
    public static void swing(ServerLevel level, Vec3 origin, float yaw, Palette p, double reach) {
        cast(level, VfxCastPayload.Effect.SWING, p, origin, yaw, (float) reach);
    }

    public static void telegraphCircle(ServerLevel level, Vec3 center, double radius, int ticks, Palette p) {
        cast(level, VfxCastPayload.Effect.TELEGRAPH_CIRCLE, p, center, (float) radius, Math.max(2, ticks));
    }

    public static void telegraphLine(ServerLevel level, Vec3 from, Vec3 dir, double length, double width,
                                     int ticks, Palette p) {
        // The second point only encodes direction; the drawn length is sent separately. For
        // example, dir (0,0,1) with length 12 spans 12 blocks.
        cast(level, VfxCastPayload.Effect.TELEGRAPH_LINE, p, List.of(from, from.add(dir)),
                (float) length, (float) width, Math.max(2, ticks));
    }

    /** A cone warning from {@code origin} facing {@code yaw}, {@code halfAngle} degrees to each side
     * (clamped to 5..180), out to {@code range}, lasting at least 2 ticks. */
    public static void telegraphCone(ServerLevel level, Vec3 origin, float yaw, float halfAngle,
                                     double range, int ticks, Palette p) {
        cast(level, VfxCastPayload.Effect.TELEGRAPH_CONE, p, origin, yaw,
                net.minecraft.util.Mth.clamp(halfAngle, 5f, 180f), (float) range, Math.max(2, ticks));
    }

    // ---- Shaped effects ----

    /** Lightning: a bolt from {@code from} to {@code to} with {@code branches} side-forks (clamped to 0..6). */
    public static void lightning(ServerLevel level, Vec3 from, Vec3 to, Palette p, int branches) {
        cast(level, VfxCastPayload.Effect.LIGHTNING, p, List.of(from, to),
                net.minecraft.util.Mth.clamp(branches, 0, 6));
    }

    /** Chain lightning through the ordered {@code points}; needs at least two and uses the first eight. */
    public static void chainLightning(ServerLevel level, List<Vec3> points, Palette p) {
        if (points.size() < 2) return;
        // The eight-point cut keeps the point count well under MAX_POINTS (32). The view is copied
        // inside cast.
        cast(level, VfxCastPayload.Effect.CHAIN_LIGHTNING, p,
                points.size() > 8 ? points.subList(0, 8) : points);
    }

    /** A vortex column centred on {@code center}. */
    public static void vortex(ServerLevel level, Vec3 center, double radius, double height, Palette p, int ticks) {
        cast(level, VfxCastPayload.Effect.VORTEX, p, center, (float) radius, (float) height, Math.max(10, ticks));
    }

    /** A nova burst at {@code center}. */
    public static void nova(ServerLevel level, Vec3 center, Palette p, double radius) {
        cast(level, VfxCastPayload.Effect.NOVA, p, center, (float) radius);
    }

    /** Magic-circle sigils under {@code center} ({@link #runeCircle(ServerLevel, Vec3, double, Palette,
     * int, float, Rune)} + the palette's rune-set). */
    public static void runeCircle(ServerLevel level, Vec3 center, double radius, Palette p, int ticks, float spin) {
        runeCircle(level, center, radius, p, ticks, spin, p.rune());
    }

    /** Magic-circle sigils under {@code center} in the given rune set. */
    public static void runeCircle(ServerLevel level, Vec3 center, double radius, Palette p, int ticks, float spin,
                                  Rune rune) {
        // The rune set travels as a float ordinal, so the order of Rune constants must stay fixed.
        cast(level, VfxCastPayload.Effect.RUNE_CIRCLE, p, center, (float) radius, Math.max(4, ticks), spin,
                rune.ordinal());
    }

    /** A charge-up cue at {@code at}. */
    public static void chargeUp(ServerLevel level, Vec3 at, Palette p, int ticks) {
        cast(level, VfxCastPayload.Effect.CHARGE_UP, p, at, Math.max(6, ticks));
    }

    /** A trail between {@code at} and {@code at+velocity}. */
    public static void meteorTrail(ServerLevel level, Vec3 at, Vec3 velocity, Palette p) {
        cast(level, VfxCastPayload.Effect.METEOR_TRAIL, p, List.of(at, at.add(velocity)));
    }

    /** Ground cracks around {@code center}. */
    public static void groundCrack(ServerLevel level, Vec3 center, double radius, Palette p) {
        cast(level, VfxCastPayload.Effect.GROUND_CRACK, p, center, (float) radius);
    }

    /** A heavier impact. */
    public static void heavyImpact(ServerLevel level, Vec3 at, Palette p, double power) {
        cast(level, VfxCastPayload.Effect.HEAVY_IMPACT, p, at, (float) power);
    }

    /** A shield bubble of {@code radius} around {@code center}. */
    public static void shieldBubble(ServerLevel level, Vec3 center, double radius, Palette p, int ticks) {
        cast(level, VfxCastPayload.Effect.SHIELD_BUBBLE, p, center, (float) radius, Math.max(4, ticks));
    }

    /** A ward around {@code center}, drawn with the palette's rune set. */
    public static void ward(ServerLevel level, Vec3 center, double radius, Palette p, int ticks) {
        cast(level, VfxCastPayload.Effect.WARD, p, center, (float) radius, Math.max(4, ticks),
                p.rune().ordinal());
    }

    /** A trail between a dash's start and end. */
    public static void dashTrail(ServerLevel level, Vec3 from, Vec3 to, Palette p) {
        cast(level, VfxCastPayload.Effect.DASH_TRAIL, p, List.of(from, to));
    }

    // ---- Marker / skill-shape FX ----

    /** An aura ring around {@code at} with the default radius 1.2. */
    public static void auraRing(ServerLevel level, Vec3 at, Palette p) {
        auraRing(level, at, p, 1.2);
    }

    /** An aura ring around {@code at} at a given radius. */
    public static void auraRing(ServerLevel level, Vec3 at, Palette p, double radius) {
        cast(level, VfxCastPayload.Effect.AURA_RING, p, at, (float) radius);
    }

    /** Wisps around {@code at} (radius 1.6, 50 ticks). */
    public static void wisps(ServerLevel level, Vec3 at, Palette p, int count) {
        wisps(level, at, p, count, 1.6, 50);
    }

    /** Wisps around {@code at} at radius {@code r} for {@code life} ticks (count 1..12, life at least 10). */
    public static void wisps(ServerLevel level, Vec3 at, Palette p, int count, double r, int life) {
        cast(level, VfxCastPayload.Effect.WISPS, p, at,
                net.minecraft.util.Mth.clamp(count, 1, 12), (float) r, Math.max(10, life));
    }

    /** A slash arc with no roll. */
    public static void slashArc(ServerLevel level, Vec3 origin, float yaw, float pitch, double reach,
                                Palette p, float arc) {
        slashArc(level, origin, yaw, pitch, 0, reach, p, arc);
    }

    /** As {@link #slashArc(ServerLevel, Vec3, float, float, double, Palette, float)} with a roll. */
    public static void slashArc(ServerLevel level, Vec3 origin, float yaw, float pitch, float roll,
                                double reach, Palette p, float arc) {
        cast(level, VfxCastPayload.Effect.SLASH_ARC, p, origin, yaw, pitch, roll, (float) reach, arc);
    }

    /** Claw streaks from {@code origin} along {@code yaw}/{@code pitch}. */
    public static void claw(ServerLevel level, Vec3 origin, float yaw, float pitch, double reach, Palette p) {
        cast(level, VfxCastPayload.Effect.CLAW, p, origin, yaw, pitch, (float) reach);
    }

    /** Streaks from {@code at} along {@code dir} (count clamped to 1..16). */
    public static void streaks(ServerLevel level, Vec3 at, Vec3 dir, Palette p, int count) {
        cast(level, VfxCastPayload.Effect.STREAKS, p, List.of(at, at.add(dir)),
                net.minecraft.util.Mth.clamp(count, 1, 16));
    }

    // ---- Screen FX ----

    /** Camera shake for players within {@code radius}. */
    public static void shake(ServerLevel level, Vec3 at, double radius, double intensity, int ticks) {
        screen(level, at, radius, intensity, ticks, 0, 0);
    }

    /** Full-screen colour flash. */
    public static void flash(ServerLevel level, Vec3 at, double radius, int color, float alpha) {
        screen(level, at, radius, 0, 0, color, alpha);
    }

    /** A radial colour flash. */
    public static void radialFlash(ServerLevel level, Vec3 at, double radius, int color, float alpha) {
        screen(level, at, radius, 0, 0, color, alpha, 1);
    }

    /** An impact frame: shake and flash of the same strength for 8 ticks. */
    public static void impactFrame(ServerLevel level, Vec3 at, double radius, int color, float alpha) {
        // Alpha doubles as the shake intensity, so a brighter frame also shakes harder.
        screen(level, at, radius, alpha, 8, color, alpha, 2);
    }

    /** Sends one screen effect to every player within {@code radius}, weakened with distance (never
     * below 15%). */
    public static void screen(ServerLevel level, Vec3 at, double radius, double intensity,
                              int ticks, int color, float alpha) {
        screen(level, at, radius, intensity, ticks, color, alpha, 0);
    }

    /** {@link #screen(ServerLevel, Vec3, double, double, int, int, float)} with a {@code style}
     * (0 plain, 1 radial, 2 impact frame). */
    public static void screen(ServerLevel level, Vec3 at, double radius, double intensity,
                              int ticks, int color, float alpha, int style) {
        for (ServerPlayer player : level.players()) {
            // A true distance is needed here because falloff is linear in distance.
            double d = player.position().distanceTo(at);
            if (d > radius) continue;
            // With radius 10: a player at distance 5 gets 0.5, and one at 9.5 would get 0.05,
            // which is raised to 0.15.
            float falloff = (float) net.minecraft.util.Mth.clamp(1.0 - d / radius, 0.15, 1.0);
            // Falloff scales intensity and alpha only; colour, ticks and style reach every player
            // unchanged.
            ServerPlayNetworking.send(player,
                    new FxPayload((float) intensity * falloff, ticks, color, alpha * falloff, style));
        }
    }
}
