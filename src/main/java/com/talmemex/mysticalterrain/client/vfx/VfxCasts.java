/*
 * Turns one cast payload into a burst of client particles plus optional screen shake, flash and
 * tint. play runs only when a client level exists and the payload has at least one point. It then
 * builds a short-lived instance that unpacks the payload colours and debris index, reads the
 * current density, and seeds its own random source from the payload seed. run chooses one builder
 * by effect and reads the raw float slots through the clamping helpers. Builders emit through the
 * shared add and flare helpers, which hand finished options to VfxClient.spawn, and several
 * builders reuse smaller ones, for example impact calls sparks and smoke. Every random draw comes
 * from the one seeded source in call order, so at a given density the same payload yields the same
 * layout.
 */
package com.talmemex.mysticalterrain.client.vfx;

import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.boss.vfx.VfxCastPayload;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side interpreter for {@link VfxCastPayload}. Casts are built out of sprite primitives,
 * thin beams/streaks and screen feedback. Emission counts are scaled by
 * {@link VfxClient#density()} and capped.
 */
@Environment(EnvType.CLIENT)
final class VfxCasts {
    /**
     * Fixed hot-centre colour for the innermost flares of explosion, nova and heavyImpact. It does
     * not depend on the payload colours.
     */
    private static final int WHITE = 0xFFFFFF;
    private final VfxCastPayload p;
    private final RandomSource r;
    /**
     * The three colours are masked to 24 bits when the instance is built, so any alpha or other
     * high bits in the payload ints never reach dim or the particle options.
     */
    private final int core, glow, smoke, debris;
    private final float density;

    private VfxCasts(VfxCastPayload p) {
        this.p = p;
        // Seeding from the payload makes every scatter repeatable for a given seed. Adding,
        // removing or reordering any draw in a builder shifts all later draws, so the layout
        // changes.
        this.r = RandomSource.create(p.seed());
        this.core = p.core() & 0xFFFFFF;
        this.glow = p.glow() & 0xFFFFFF;
        this.smoke = p.smoke() & 0xFFFFFF;
        // Not masked because it is an index into Vfx.Debris. explosion and heavyImpact skip debris
        // when it is negative, and debrisColor falls back to smoke when it is out of range.
        this.debris = p.debris();
        // Read once here, so every count in one cast is scaled by the same value, even if the
        // setting changes while the cast is being built.
        this.density = VfxClient.density();
    }

    static void play(VfxCastPayload p) {
        // run reads point 0 with no check of its own, so an empty point list has to stop here.
        // This guard only ensures point 0; effects that read point 1 depend on the payload
        // carrying a second point.
        if (Minecraft.getInstance().level == null || p.points().isEmpty()) return;
        new VfxCasts(p).run();
    }

    private void run() {
        // Point 0 anchors every effect. BEAM, LIGHTNING and DASH_TRAIL take point 1 as an
        // endpoint, and TELEGRAPH_LINE, METEOR_TRAIL and STREAKS use it as an offset through vec.
        Vec3 at = p.point(0);
        switch (p.effect()) {
            // The meaning of each slot depends on the effect. For SPARKS, slot 0 is the count,
            // slot 1 the power and slot 2 the size. The int casts truncate counts toward zero, so
            // 3.9 becomes 3.
            case SPARKS -> sparks(at, core, (int) arg(0), arg(1), arg(2));
            case EMBERS -> embers(at, core, (int) arg(0), arg(1));
            case SMOKE -> smoke(at, core, (int) arg(0), arg(1), arg(2));
            case SHARDS -> shards(at, core, (int) arg(0), arg(1));
            case DEBRIS -> debris(at, core, (int) arg(0), arg(1), (int) arg(2));
            case GLINT -> glint(at, core, size(0));
            // The power is clamped to 0.1 to 4, so an argument of 10 gives pw 4 and an inner flare
            // of size 6.4.
            case IMPACT -> impact(at, Mth.clamp(arg(0), 0.1F, 4F));
            case SHOCKWAVE -> shockwave(at, size(0));
            case BEAM -> beam(at, p.point(1), size(0), (int) arg(1));
            case GATHER -> gather(at, size(0), (int) arg(1));
            case PILLAR -> pillar(at, size(0), size(1));
            case EXPLOSION -> explosion(at, size(0));
            case AURA -> aura(at, size(0));
            // TRAIL is only two stacked flares: a glow flare at 1.8 times the size with life 8,
            // and a core flare at the size with life 5.
            case TRAIL -> { flare(at, glow, size(0) * 1.8, 8); flare(at, core, size(0), 5); }
            // SWING reuses slashArc 0.9 above the anchor, with yaw from slot 0, no pitch or roll,
            // reach from slot 1, and a fixed 160-degree arc that falls in slashArc's middle size
            // band.
            case SWING -> slashArc(at.add(0, 0.9, 0), arg(0), 0, 0, size(1), 160);
            case TELEGRAPH_CIRCLE -> telegraphCircle(at, size(0), ticks(1));
            case TELEGRAPH_LINE -> telegraphLine(at, vec(1), size(0), size(1), ticks(2));
            // The half-angle is clamped to 5 to 180 degrees, so the whole cone spans between 10
            // and 360 degrees.
            case TELEGRAPH_CONE -> telegraphCone(at, arg(0), Mth.clamp(arg(1), 5, 180), size(2), ticks(3));
            // Forks are clamped to 0 to 6 before lightning applies its own density scaling and
            // cap.
            case LIGHTNING -> lightning(at, p.point(1), Mth.clamp((int) arg(0), 0, 6), true);
            case CHAIN_LIGHTNING -> {
                // Each neighbouring pair of points gets a headless bolt with at most one fork,
                // plus a flare at the far end of that hop. Three points give two bolts and two
                // flares, and a single point gives nothing.
                for (int i = 0; i + 1 < p.points().size(); i++) {
                    lightning(p.point(i), p.point(i + 1), 1, false);
                    flare(p.point(i + 1), glow, 1.6, 6);
                }
            }
            case VORTEX -> vortex(at, size(0), size(1), ticks(2));
            case NOVA -> nova(at, size(0));
            // The ring variant is clamped to 0 to 3, because runeCircle derives its inner ring as
            // (ring + 2) % 4 and both values must stay in the same range.
            case RUNE_CIRCLE -> runeCircle(at, size(0), ticks(1), arg(2), Mth.clamp((int) arg(3), 0, 3));
            case CHARGE_UP -> chargeUp(at, ticks(0));
            case METEOR_TRAIL -> meteorTrail(at, vec(1));
            case GROUND_CRACK -> groundCrack(at, size(0));
            case HEAVY_IMPACT -> heavyImpact(at, Mth.clamp(arg(0), 0.2F, 4F));
            case SHIELD_BUBBLE -> shieldBubble(at, size(0), ticks(1));
            case WARD -> ward(at, size(0), ticks(1), Mth.clamp((int) arg(2), 0, 3));
            case DASH_TRAIL -> dashTrail(at, p.point(1));
            // size already clamps negative values to 0, so 0 here means unset and the radius
            // defaults to 1.2.
            case AURA_RING -> auraRing(at, size(0) > 0 ? size(0) : 1.2);
            // The radius defaults to 1.6 when unset. The life is raised to at least 10 on top of
            // the minimum of 2 that ticks already applies.
            case WISPS -> wisps(at, (int) arg(0), size(1) > 0 ? size(1) : 1.6, Math.max(10, ticks(2)));
            case SLASH_ARC -> slashArc(at, arg(0), arg(1), arg(2), size(3), arg(4));
            case CLAW -> claw(at, arg(0), arg(1), size(2));
            case STREAKS -> streaks(at, vec(1), (int) arg(0));
        }
    }

    // ---------------- argument helpers ----------------

    private float arg(int i) { float v = p.arg(i); return Float.isFinite(v) ? v : 0; }
    /**
     * Clamps a slot to 0 to 96: an argument of 200 gives 96 and an argument of -3 gives 0.
     */
    private double size(int i) { return Mth.clamp(arg(i), 0, 96); }
    /**
     * The cast truncates before clamping to 2 to 1200. For example, 0.9 becomes 0 and then 2, and
     * 5000 becomes 1200.
     */
    private int ticks(int i) { return Mth.clamp((int) arg(i), 2, 1200); }
    /**
     * The offset from the anchor to point i, used by callers as a direction or velocity rather
     * than as a position.
     */
    private Vec3 vec(int i) { return p.point(i).subtract(p.point(0)); }
    /** A density-scaled emission count with a hard cap; zero intent stays zero. */
    private int n(double base, int cap) {
        // Worked example: with base 10 and density 0.5, round(5.0) gives 5. With density 0.04,
        // round(0.4) gives 0, which is raised to 1. With base 100 and cap 40, the result is 40. A
        // base of 0 or less returns 0 before density is applied.
        return base <= 0 ? 0 : Math.min(cap, Math.max(1, (int) Math.round(base * density)));
    }

    // ---------------- emission ----------------

    private static VfxOptions.Builder of(VfxParticles.Kind k, int rgb, double s, int life) {
        // Only forwards to VfxOptions.of, so the builders can chain options onto a short call.
        return VfxOptions.of(k, rgb, s, life);
    }

    /**
     * Builds a fresh options object for every particle and spawns it with zero velocity.
     */
    private static void add(VfxOptions.Builder b, Vec3 p) {
        VfxClient.spawn(b.build(), p.x, p.y, p.z, 0, 0, 0);
    }

    /**
     * The third vector goes into the velocity slot. Span-style beams pass their extent vector here
     * rather than a motion.
     */
    private static void add(VfxOptions.Builder b, Vec3 p, Vec3 v) {
        VfxClient.spawn(b.build(), p.x, p.y, p.z, v.x, v.y, v.z);
    }

    /**
     * Shorthand for a motionless flare with no options set.
     */
    private static void flare(Vec3 p, int rgb, double s, int life) {
        add(of(VfxParticles.Kind.FLARE, rgb, s, life), p);
    }

    // ---------------- math ----------------

    private static int dim(int rgb, float f) {
        // Scales each channel by f and clamps it to 0 to 255, so a factor above 1 cannot spill
        // into the neighbouring channel. For example, 0x804020 at 0.5 gives 0x402010, and f = 1
        // returns the colour unchanged.
        int rr = Mth.clamp((int) (((rgb >> 16) & 0xFF) * f), 0, 255);
        int gg = Mth.clamp((int) (((rgb >> 8) & 0xFF) * f), 0, 255);
        int bb = Mth.clamp((int) ((rgb & 0xFF) * f), 0, 255);
        return (rr << 16) | (gg << 8) | bb;
    }

    /** The horizontal forward direction for a yaw in degrees (Minecraft yaw convention). */
    private static Vec3 forward(float yawDeg) {
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0). The vector is always horizontal and
        // of unit length.
        float y = yawDeg * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(y), 0, Mth.cos(y));
    }

    private Vec3 unit() {
        // Normalising three independent Gaussians gives a direction spread evenly over the sphere.
        // The rare near-zero draw falls back to straight up instead of dividing by almost nothing.
        Vec3 v = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian());
        return v.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : v.normalize();
    }

    private Vec3 perp(Vec3 d) {
        // A zero or near-zero input is treated as straight up, so callers may pass a degenerate
        // segment.
        Vec3 dn = d.lengthSqr() < 1.0e-8 ? new Vec3(0, 1, 0) : d.normalize();
        for (int i = 0; i < 4; i++) {
            // Removes the part of a random unit vector that lies along dn, leaving a random
            // perpendicular. It retries up to four times if the remainder is too short to
            // normalise, and each try uses more random draws.
            Vec3 u = unit(), q = u.subtract(dn.scale(u.dot(dn)));
            if (q.lengthSqr() > 1.0e-4) return q.normalize();
        }
        // Fallback that needs no randomness: the cross product with up, or with the x axis when dn
        // is nearly vertical (|y| of 0.9 or more), where the cross with up would be close to zero.
        return Math.abs(dn.y) < 0.9 ? dn.cross(new Vec3(0, 1, 0)).normalize()
                : dn.cross(new Vec3(1, 0, 0)).normalize();
    }

    /**
     * r.nextInt needs a positive bound, so 0 or a negative value yields 0 instead. runeCircle
     * passes life - 20, which is not positive for lives up to 20.
     */
    private int bound(int n) { return n <= 0 ? 0 : r.nextInt(n); }

    private int debrisColor() {
        Vfx.Debris[] all = Vfx.Debris.values();
        // An index outside the enum falls back to the smoke colour instead of indexing past the
        // array.
        if (debris < 0 || debris >= all.length) return smoke;
        return switch (all[debris]) {
            // Feather and snow take the core colour, leaf and petal take glow, bone uses a fixed
            // colour, and ash takes smoke.
            case FEATHER, SNOW -> core;
            case LEAF, PETAL -> glow;
            case BONE -> 0xE6DCC8;
            case ASH -> smoke;
        };
    }

    // ---------------- cast builders ----------------

    private static void screen(Vec3 at, double radius, double shake, int flash, int rgb, float tint, int tintLife) {
        // Callers that pass 0 for rgb, tint and tint life ask only for shake and flash. nova and
        // explosion add a glow tint.
        VfxClient.screenAt(at, radius, shake, flash, rgb, tint, tintLife);
    }

    private void sparks(Vec3 at, int rgb, int count, double power, double size) {
        // The cap is 40. Each spark's life is 10 to 21, since nextInt(12) yields 0 to 11.
        int m = n(count, 40);
        for (int i = 0; i < m; i++) {
            // The vertical part 0.2 + |g| * 0.9 is never below 0.2, so every spark leaves with an
            // upward component. The direction is then normalised and scaled by 0.5 to 1.5 times
            // the power.
            Vec3 dir = new Vec3(r.nextGaussian(), 0.2 + Math.abs(r.nextGaussian()) * 0.9, r.nextGaussian())
                    .normalize().scale(power * (0.5 + r.nextDouble()));
            add(of(VfxParticles.Kind.BEAM, rgb, size * (0.8 + r.nextDouble() * 0.5), 10 + r.nextInt(12))
                    .variant(1).streak(2.4F).gravity(0.55F).drag(0.9F).collide().curve(2), at, dir);
        }
    }

    private void embers(Vec3 at, int rgb, int count, double spread) {
        int m = n(count, 40);
        for (int i = 0; i < m; i++) {
            // The horizontal scatter is Gaussian, while the vertical offset is only upward, from 0
            // to spread. The drift velocity below rises at 0.02 to 0.05 per step.
            Vec3 q = at.add(r.nextGaussian() * spread, r.nextDouble() * spread, r.nextGaussian() * spread);
            add(of(VfxParticles.Kind.EMBER, rgb, 0.12 + r.nextDouble() * 0.12, 30 + r.nextInt(30))
                    .curl((r.nextFloat() - 0.5F) * 0.1F),
                    q, new Vec3(r.nextGaussian() * 0.01, 0.02 + r.nextDouble() * 0.03, r.nextGaussian() * 0.01));
        }
    }

    private void smoke(Vec3 at, int rgb, int count, double spread, double size) {
        int m = n(count, 24);
        for (int i = 0; i < m; i++) {
            // The vertical offset reaches only half the spread, so the puffs sit lower and wider
            // than embers.
            Vec3 q = at.add(r.nextGaussian() * spread, r.nextDouble() * spread * 0.5, r.nextGaussian() * spread);
            add(of(VfxParticles.Kind.SMOKE, rgb, size * (0.7 + r.nextDouble() * 0.6), 30 + r.nextInt(25)),
                    q, new Vec3(r.nextGaussian() * 0.02, 0.02 + r.nextDouble() * 0.02, r.nextGaussian() * 0.02));
        }
    }

    private void shards(Vec3 at, int rgb, int count, double speed) {
        int m = n(count, 30);
        for (int i = 0; i < m; i++) {
            // The upward part before normalising is 0.6 to 1.6 against unit Gaussians sideways, so
            // shards lean upward. The speed becomes 0.6 to 1.4 times the argument.
            Vec3 dir = new Vec3(r.nextGaussian(), 0.6 + r.nextDouble(), r.nextGaussian())
                    .normalize().scale(speed * (0.6 + r.nextDouble() * 0.8));
            add(of(VfxParticles.Kind.SHARD, rgb, 0.18 + r.nextDouble() * 0.2, 25 + r.nextInt(20)).collide(), at, dir);
        }
    }

    private void debris(Vec3 at, int rgb, int count, double speed, int variant) {
        // An out-of-range variant is clamped to a valid index. Only BONE counts as heavy: it gets
        // gravity 1 instead of 0.12, drag 0.96 instead of 0.9, and a base size of 0.26 instead of
        // 0.32.
        int v = Mth.clamp(variant, 0, Vfx.Debris.values().length - 1);
        boolean light = v != Vfx.Debris.BONE.ordinal();
        int m = n(count, 30);
        for (int i = 0; i < m; i++) {
            Vec3 dir = new Vec3(r.nextGaussian(), 0.8 + r.nextDouble(), r.nextGaussian())
                    .normalize().scale(speed * (0.5 + r.nextDouble()));
            add(of(VfxParticles.Kind.DEBRIS, rgb, (light ? 0.32 : 0.26) * (0.7 + r.nextDouble() * 0.6),
                    40 + r.nextInt(30)).variant(v).gravity(light ? 0.12F : 1F).drag(light ? 0.9F : 0.96F)
                    .collide().spin((r.nextFloat() - 0.5F) * 0.3F), at, dir);
        }
    }

    private void glint(Vec3 at, int rgb, double w) {
        // Two glints are layered: a full-size one at a random roll of 0 to 90 degrees with spin,
        // and a smaller, shorter one rolled 45 to 65 degrees.
        add(of(VfxParticles.Kind.GLINT, rgb, w, 8).variant(0).roll(r.nextFloat() * 90).spin(0.05F), at);
        add(of(VfxParticles.Kind.GLINT, rgb, w * 0.6, 6).variant(1).roll(45 + r.nextFloat() * 20), at);
    }

    private void impact(Vec3 at, double pw) {
        // Flares and the glint sit 0.4 above the anchor, and the shock and ring sit 0.08 above it,
        // just over the ground.
        Vec3 t = at.add(0, 0.4, 0);
        add(of(VfxParticles.Kind.FLARE, core, 1.6 * pw, 6), t);
        add(of(VfxParticles.Kind.FLARE, glow, 3.2 * pw, 10), t);
        add(of(VfxParticles.Kind.GLINT, core, 2.4 * pw, 7).variant(0).roll(r.nextFloat() * 90), t);
        Vec3 g = at.add(0, 0.08, 0);
        add(of(VfxParticles.Kind.SHOCK, glow, 4.4 * pw, 11).variant(0), g);
        add(of(VfxParticles.Kind.RING, core, 2.4 * pw, 7), g);
        // Counts are truncated before n sees them. At pw 0.1 sparks get (int) 1.0 = 1, but smoke
        // gets (int) 0.4 = 0, and n turns that into no smoke at all.
        sparks(t, core, (int) (10 * pw), 0.45 * pw, 0.22);
        smoke(at, smoke, (int) (4 * pw), 0.8 * pw, 1.4 * pw);
        // There is no screen feedback below pw 0.8. At pw 1 the radius is 26, the shake 0.35 and
        // the flash 12. At pw 4 they are 50, min(1.5, 1.4) = 1.4 and 24.
        if (pw >= 0.8) screen(at, 18 + 8 * pw, Math.min(1.5, 0.35 * pw), (int) (8 + 4 * pw), 0, 0, 0);
    }

    private void shockwave(Vec3 at, double radius) {
        Vec3 g = at.add(0, 0.08, 0);
        add(of(VfxParticles.Kind.SHOCK, glow, radius * 2.0, 14).variant(0), g);
        add(of(VfxParticles.Kind.RING, core, radius * 1.2, 10), g);
        flare(at.add(0, 0.3, 0), core, radius * 0.6, 6);
        // The scorch crack appears only for radii of 2 or more.
        if (radius >= 2) add(of(VfxParticles.Kind.CRACK, dim(glow, 0.8F), radius * 1.1, 40).flat(), at.add(0, 0.03, 0));
        // Evenly spaced puffs on a ring at 0.4 of the radius, each pushed outward at 0.12. At
        // radius 3 and density 1 there are 12 puffs 30 degrees apart, and radius 0 gives none.
        int m = n(radius * 4, 24);
        for (int i = 0; i < m; i++) {
            double a = i * Math.PI * 2 / m;
            Vec3 pt = at.add(Math.cos(a) * radius * 0.4, 0.2, Math.sin(a) * radius * 0.4);
            add(of(VfxParticles.Kind.SMOKE, smoke, 1.0 + r.nextDouble(), 24), pt,
                    new Vec3(Math.cos(a) * 0.12, 0.03, Math.sin(a) * 0.12));
        }
        // Capped at 20 before density scaling, and shards then caps again at 30.
        shards(at, smoke, (int) Math.min(20, radius * 2), 0.5);
        // The shake grows at 0.18 per unit of radius and reaches its 1.4 cap at a radius of about
        // 7.8.
        screen(at, radius * 4.0, Math.min(1.4, 0.18 * radius), 12, 0, 0, 0);
    }

    private void beam(Vec3 from, Vec3 to, double width, int hold) {
        Vec3 d = to.subtract(from);
        // A positive hold makes a channelled beam: both layers and the end flare last hold and
        // fade over 3. Otherwise the lives are fixed at 3, 4 and 6 for a brief zap.
        boolean chan = hold > 0;
        int fade = chan ? 3 : 1;
        // Both layers start at from and carry the from-to vector d, the glow layer 2.6 times wider
        // and dimmed to 75%.
        add(of(VfxParticles.Kind.BEAM, core, width, chan ? hold : 3).variant(0).span().fade(fade), from, d);
        add(of(VfxParticles.Kind.BEAM, dim(glow, 0.75F), width * 2.6, chan ? hold : 4).variant(2).span().fade(fade), from, d);
        add(of(VfxParticles.Kind.FLARE, core, width * 3.0, chan ? hold : 6).fade(chan ? 3 : 0), to);
        flare(from, glow, width * 2.2, 5);
        sparks(to, glow, 3, 0.25, 0.18);
    }

    private void gather(Vec3 at, double radius, int count) {
        int m = n(count, 24);
        for (int i = 0; i < m; i++) {
            // Starts lie on a circle of the radius at random angles, at heights from -0.3 to 0.7
            // times the radius relative to the centre.
            double a = r.nextDouble() * Math.PI * 2, y = (r.nextDouble() - 0.3) * radius;
            Vec3 from = at.add(Math.cos(a) * radius, y, Math.sin(a) * radius);
            int life = 10 + r.nextInt(4);
            // The velocity below is the offset to the centre divided by the life, which is the
            // per-step move that covers the distance in exactly that many steps. Drag 1 and zero
            // gravity are set alongside it.
            add(of(VfxParticles.Kind.BEAM, r.nextBoolean() ? core : glow, 0.16, life)
                            .variant(1).streak(2.5F).drag(1F).gravity(0).fade(3),
                    from, at.subtract(from).scale(1.0 / life));
        }
        flare(at, glow, radius * 0.5, 5);
    }

    private void pillar(Vec3 at, double height, double width) {
        // The shared up vector is the full height. Both beam layers carry it, and the top flare
        // sits at its tip.
        Vec3 up = new Vec3(0, height, 0);
        add(of(VfxParticles.Kind.BEAM, core, width, 9).variant(0).span().curve(6).fade(3), at, up);
        add(of(VfxParticles.Kind.BEAM, glow, width * 2.4, 12).variant(2).span().curve(6).fade(3), at, up);
        flare(at.add(0, 0.3, 0), glow, width * 2.6, 10);
        flare(at.add(up), core, width * 1.4, 8);
        add(of(VfxParticles.Kind.SHOCK, glow, width * 3.6, 12).variant(1), at.add(0, 0.08, 0));
        // Ten embers (before density scaling) start 30% of the way up, scattered by the width.
        embers(at.add(0, height * 0.3, 0), core, 10, width);
    }

    private void explosion(Vec3 at, double radius) {
        // Three flares grow in size and life, white then core then glow, so the centre is
        // brightest and fades first.
        flare(at, WHITE, radius * 1.2, 4);
        flare(at, core, radius * 2.2, 8);
        flare(at, glow, radius * 3.4, 14);
        add(of(VfxParticles.Kind.GLINT, core, radius * 3.0, 8).variant(1).roll(r.nextFloat() * 90), at);
        add(of(VfxParticles.Kind.SHOCK, glow, radius * 3.2, 16).variant(0), at.add(0, 0.08, 0));
        add(of(VfxParticles.Kind.SHOCK, dim(glow, 0.8F), radius * 2.6, 10).variant(1).face().roll(0), at);
        add(of(VfxParticles.Kind.RING, core, radius * 2.0, 10), at.add(0, 0.08, 0));
        // All counts scale with radius. At radius 2 there are 20 sparks, 10 smoke puffs, 6 shards
        // and 4 debris pieces before density and caps.
        sparks(at, core, (int) (radius * 10), 0.6 * radius, 0.25);
        smoke(at, smoke, (int) (radius * 5), radius, radius * 1.3);
        shards(at, smoke, (int) (radius * 3), 0.6);
        // Debris appears only when the payload gave a non-negative index. An index past the enum
        // still emits, with the smoke colour and a clamped variant.
        if (debris >= 0) debris(at, debrisColor(), (int) (radius * 2), 0.5, debris);
        // The tint is 0.08 per unit of radius up to 0.45: radius 2 gives 0.16, and radius 6 or
        // more gives 0.45.
        screen(at, radius * 6.0, Math.min(1.6, 0.3 * radius), 14, glow, (float) Math.min(0.45, 0.08 * radius), 1);
    }

    private void aura(Vec3 at, double radius) {
        add(of(VfxParticles.Kind.RING, glow, radius * 2.0, 20), at.add(0, 0.08, 0));
        // Ember count is three per unit of radius, truncated, and their spread is 0.6 of the
        // radius.
        embers(at, core, (int) (radius * 3), radius * 0.6);
    }

    private void telegraphCircle(Vec3 center, double radius, int life) {
        // At radius 4 the sprite size is 8 / 0.955, about 8.38. The same factor is used for the
        // cone wedges.
        double size = radius * 2.0 / 0.955;
        Vec3 g = center.add(0, 0.06, 0);
        // A spinning base layer with a second, dimmer layer 0.01 above it. The final ring is
        // delayed by exactly the telegraph life.
        add(of(VfxParticles.Kind.TELEGRAPH, glow, size, life).variant(0).flat().spin(0.01F).fade(5), g);
        add(of(VfxParticles.Kind.TELEGRAPH, dim(glow, 0.7F), size, life).variant(1).flat().curve(7).fade(5), g.add(0, 0.01, 0));
        add(of(VfxParticles.Kind.RING, core, radius * 2.2, 7).flat().delay(life), g);
    }

    private void telegraphLine(Vec3 from, Vec3 dir, double length, double width, int life) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // The direction is flattened to the ground. A vertical or zero direction falls back to +Z,
        // and the length is kept at 0.5 or more.
        Vec3 d = (flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize()).scale(Math.max(0.5, length));
        Vec3 g = from.add(0, 0.06, 0);
        add(of(VfxParticles.Kind.TELEGRAPH, glow, width / 0.88, life).variant(2).lie().fade(5), g, d);
        add(of(VfxParticles.Kind.BEAM, dim(glow, 0.6F), width * 0.8, life).variant(0).lie().curve(7).fade(5), g.add(0, 0.01, 0), d);
        // A short core line with its delay equal to the telegraph life.
        add(of(VfxParticles.Kind.BEAM, core, width * 0.5, 6).variant(0).lie().delay(life), g, d);
    }

    private void telegraphCone(Vec3 origin, float yaw, float halfAngle, double range, int life) {
        // One wedge per 30 degrees of full angle, from 1 to 12. Half 45 gives ceil(2.99) = 3, half
        // 15 gives 1, and half 180 gives 12. The -0.01 keeps a quotient that lands a hair above a
        // whole number from adding an extra wedge.
        int wedges = Mth.clamp((int) Math.ceil(2.0F * halfAngle / 30.0F - 0.01), 1, 12);
        float step = (2.0F * halfAngle) / wedges;
        double size = range * 2.0 / 0.955;
        Vec3 g = origin.add(0, 0.06, 0);
        for (int i = 0; i < wedges; i++) {
            // Wedge centres: for yaw 0 and half 45 the step is 30, so the centres fall at -30, 0
            // and 30 degrees.
            float a = yaw - halfAngle + (i + 0.5F) * step;
            add(of(VfxParticles.Kind.TELEGRAPH, glow, size, life).variant(3).flat(a).fade(5), g);
            add(of(VfxParticles.Kind.TELEGRAPH, dim(glow, 0.55F), size, life).variant(3).flat(a).curve(7).fade(5), g.add(0, 0.01, 0));
        }
        // Edge lines are drawn only below 175 degrees. Closer to a full circle, the two edges
        // would almost coincide behind the origin.
        if (halfAngle < 175) {
            for (int s = -1; s <= 1; s += 2) {
                Vec3 edge = forward(yaw + s * halfAngle).scale(range);
                add(of(VfxParticles.Kind.TELEGRAPH, glow, 0.30, life).variant(2).lie().fade(5), g, edge);
            }
        }
    }

    /**
     * Midpoint displacement: each pass inserts a midpoint between every pair of neighbours, pushed
     * sideways by a Gaussian times the offset, while the endpoints stay fixed. Depth d yields 2^d
     * segments, so depth 3 gives 9 points.
     */
    private List<Vec3> jag(Vec3 a, Vec3 b, int depth, double frac) {
        List<Vec3> pts = new ArrayList<>(List.of(a, b));
        double off = a.distanceTo(b) * frac;
        for (int d = 0; d < depth; d++) {
            List<Vec3> next = new ArrayList<>();
            for (int i = 0; i + 1 < pts.size(); i++) {
                Vec3 x = pts.get(i), y = pts.get(i + 1);
                next.add(x);
                next.add(x.add(y).scale(0.5).add(perp(y.subtract(x)).scale(r.nextGaussian() * off)));
            }
            next.add(pts.get(pts.size() - 1));
            pts = next;
            // The offset starts at frac times the full length and shrinks by 0.55 each pass, so
            // finer kinks are smaller.
            off *= 0.55;
        }
        return pts;
    }

    private void lightning(Vec3 from, Vec3 to, int forks, boolean head) {
        double len = from.distanceTo(to);
        // Below 0.1 nothing is emitted at all, including the head flares and sparks.
        if (len < 0.1) return;
        // This is the subdivision depth. Head bolts use 2 below length 4, 3 below 12 and 4
        // otherwise, which gives 4, 8 or 16 segments. Chain hops always use depth 2.
        int segs = !head ? 2 : len < 4 ? 2 : len < 12 ? 3 : 4;
        List<Vec3> pts = jag(from, to, segs, 0.18);
        for (int i = 0; i + 1 < pts.size(); i++) {
            Vec3 a = pts.get(i);
            Vec3 d = pts.get(i + 1).subtract(a);
            add(of(VfxParticles.Kind.BOLT, core, 0.8, 7).span().fade(4), a, d);
            add(of(VfxParticles.Kind.BEAM, glow, 2.4, 8).variant(0).span().fade(4), a, d);
        }
        // Head bolts scale forks by density and cap them at 6, so 0 forks gives none. Headless
        // bolts take at most one fork.
        int branches = head ? n(forks, 6) : Math.min(forks, 1);
        for (int b = 0; b < branches && pts.size() > 2; b++) {
            // With more than two points, i falls in 1 to size - 2, so a branch starts at an
            // interior point and i + 1 is always valid.
            int i = 1 + r.nextInt(pts.size() - 2);
            Vec3 s = pts.get(i);
            Vec3 seg = pts.get(i + 1).subtract(s);
            // The branch direction is the local segment bent by 0.9 times a random perpendicular.
            // Its length is 0.125 to 0.375 of the bolt length.
            Vec3 bd = seg.normalize().add(perp(seg).scale(0.9)).normalize();
            List<Vec3> spur = jag(s, s.add(bd.scale(len * 0.25 * (0.5 + r.nextDouble()))), 2, 0.25);
            for (int j = 0; j + 1 < spur.size(); j++) {
                add(of(VfxParticles.Kind.BOLT, core, 0.5, 5).span().fade(4),
                        spur.get(j), spur.get(j + 1).subtract(spur.get(j)));
            }
        }
        if (head) {
            flare(from, glow, 1.4, 5);
            flare(to, core, 2.2, 6);
            add(of(VfxParticles.Kind.GLINT, core, 2.6, 5).variant(0).roll(r.nextFloat() * 90), to);
            sparks(to, core, 6, 0.3, 0.2);
        }
    }

    private void vortex(Vec3 center, double radius, double height, int life) {
        // About 30 streaks and puffs, capped at 36.
        int m = n(30, 36);
        float rate = 0.22F;
        for (int i = 0; i < m; i++) {
            // Start delays are spread evenly over life - 24. With life 60 and 30 particles,
            // particle i waits i * 36 / 30 steps. Lives of 24 or less start everything at once.
            int delay = (int) ((float) i / m * Math.max(0, life - 24));
            // Each life is 22 to 31, cut to what remains of the vortex after the delay, but never
            // below 8.
            int pl = Math.max(8, Math.min(life - delay, 22 + r.nextInt(10)));
            // Heights fill the lower 60%, and the orbit radius grows with height plus jitter: 0.35
            // to 1.1 times the radius.
            double y = r.nextDouble() * height * 0.6, rr = radius * Math.min(1.1, 0.35 + 0.65 * (y / Math.max(0.1, height) + 0.4 * r.nextDouble()));
            double a = r.nextDouble() * Math.PI * 2;
            Vec3 pos = center.add(Math.cos(a) * rr, y, Math.sin(a) * rr);
            // The tangential velocity is the circle tangent scaled by rr * rate, and the vertical
            // part covers 80% of the remaining height over the particle's life.
            Vec3 v = new Vec3(-Math.sin(a) * rr * rate, (height - y) / pl * 0.8, Math.cos(a) * rr * rate);
            // Every fourth particle (i % 4 == 3) is a smoke puff, and the rest are thin streaks.
            if (i % 4 == 3) {
                add(of(VfxParticles.Kind.SMOKE, smoke, 1.0 + r.nextDouble() * 0.8, pl)
                                .curl(rate).drag(1F).gravity(0).delay(delay),
                        pos, v);
            } else {
                add(of(VfxParticles.Kind.BEAM, r.nextFloat() < 0.35F ? core : glow, 0.14 + r.nextDouble() * 0.08, pl)
                                .variant(1).streak(3F).curl(rate).drag(1F).gravity(0).fade(3).delay(delay),
                        pos, v);
            }
        }
        Vec3 g = center.add(0, 0.08, 0);
        add(of(VfxParticles.Kind.RING, glow, radius * 2.0, life).flat().spin(0.12F).curve(5).fade(3), g);
        // The shock lasts the vortex life but no more than 20.
        add(of(VfxParticles.Kind.SHOCK, dim(glow, 0.7F), radius * 2.2, Math.min(life, 20)).variant(1), g);
    }

    private void nova(Vec3 center, double radius) {
        flare(center, WHITE, radius * 0.8, 5);
        flare(center, core, radius * 1.6, 9);
        flare(center, glow, radius * 2.6, 14);
        add(of(VfxParticles.Kind.SHOCK, glow, radius * 2.0, 12).variant(0).face().roll(0).curve(6), center);
        add(of(VfxParticles.Kind.SHOCK, dim(glow, 0.8F), radius * 2.2, 14).variant(1).flat(), center);
        add(of(VfxParticles.Kind.GLINT, core, radius * 1.5, 8).variant(1).roll(r.nextFloat() * 45), center);
        int m = n(20, 24);
        for (int i = 0; i < m; i++) {
            add(of(VfxParticles.Kind.BEAM, r.nextBoolean() ? core : glow, 0.2, 10)
                            .variant(1).streak(3F).drag(0.88F).gravity(0).curve(2),
                    center, unit().scale(radius / 7.0));
        }
        screen(center, radius * 3.0, 0.4, 8, glow, 0.25F, 1);
    }

    private void runeCircle(Vec3 center, double radius, int life, float spin, int ring) {
        Vec3 g = center.add(0, 0.05, 0);
        add(of(VfxParticles.Kind.RUNE, glow, radius * 2.0, life).variant(ring).flat().spin(spin), g);
        // The inner ring is dimmer core, offset by two ring variants modulo 4, and counter-spins
        // 1.6 times faster: spin 0.05 gives -0.08.
        add(of(VfxParticles.Kind.RUNE, dim(core, 0.55F), radius * 1.1, life).variant((ring + 2) % 4).flat().spin(-spin * 1.6F), g.add(0, 0.01, 0));
        add(of(VfxParticles.Kind.RING, glow, radius * 2.25, life).flat().curve(5).fade(3), g);
        int m = n(6, 10);
        for (int i = 0; i < m; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Glint delays fall anywhere in the first life - 20 steps. For life 100 that is 0 to
            // 79, and for 20 or less it is always 0.
            add(of(VfxParticles.Kind.GLINT, core, 0.3, 20 + r.nextInt(10)).variant(0).delay(bound(life - 20)),
                    g.add(Math.cos(a) * radius, 0.1, Math.sin(a) * radius), new Vec3(0, 0.04, 0));
        }
    }

    private void chargeUp(Vec3 at, int life) {
        int m = n(20, 24);
        for (int i = 0; i < m; i++) {
            // Delays spread over life - 8, floored at 0, and every streak lives 8. With life 40
            // and 20 streaks the delays run from 0 to 30, so the last streak lands by about step
            // 38.
            int delay = Math.max(0, (int) ((float) i * (life - 8) / m)), pl = 8;
            // Streaks start 1.3 to 2.5 from the centre in random directions.
            Vec3 from = at.add(unit().scale(1.3 + r.nextDouble() * 1.2));
            add(of(VfxParticles.Kind.BEAM, i % 2 == 0 ? core : glow, 0.12, pl)
                            .variant(1).streak(2.5F).drag(1F).gravity(0).fade(3).delay(delay),
                    from, at.subtract(from).scale(1.0 / pl));
        }
        add(of(VfxParticles.Kind.FLARE, glow, 2.0, life).curve(1).fade(5), at);
        add(of(VfxParticles.Kind.FLARE, core, 1.0, life).curve(1).fade(5), at);
        // Three orbiters sit 120 degrees apart at radius 1.1, each with three trailing copies that
        // are dimmer (1, 0.7, 0.4), smaller (1, 0.75, 0.5) and delayed by 0, 2 and 4.
        for (int s = 0; s < 3; s++) {
            double a = s * Math.PI * 2 / 3, rr = 1.1;
            float rate = 0.30F;
            Vec3 pos = at.add(Math.cos(a) * rr, (r.nextDouble() - 0.5) * 0.4, Math.sin(a) * rr);
            Vec3 v = new Vec3(-Math.sin(a) * rr * rate, 0, Math.cos(a) * rr * rate);
            for (int ghost = 0; ghost < 3; ghost++) {
                add(of(VfxParticles.Kind.WISP, dim(glow, 1F - ghost * 0.3F), 0.4 * (1 - ghost * 0.25), life)
                                .variant(0).curl(rate).drag(0.97F).gravity(0).fade(3).delay(ghost * 2),
                        pos, v);
            }
        }
        // The release flash and shock are delayed by the full charge life.
        add(of(VfxParticles.Kind.FLARE, core, 2.8, 6).delay(life), at);
        add(of(VfxParticles.Kind.SHOCK, glow, 3.2, 8).variant(1).face().roll(0).delay(life), at);
    }

    private void meteorTrail(Vec3 at, Vec3 vel) {
        // With no velocity there is no direction for the streaks, so only a flare is drawn.
        if (vel.lengthSqr() < 1.0e-6) {
            flare(at, glow, 1.8, 6);
        } else {
            add(of(VfxParticles.Kind.BEAM, dim(glow, 0.8F), 1.3, 6).variant(1).streak(3.5F).drag(0.6F).gravity(0), at, vel);
            add(of(VfxParticles.Kind.BEAM, core, 0.55, 4).variant(1).streak(3F).drag(0.6F).gravity(0), at, vel);
            flare(at, glow, 2.0, 3);
            for (int i = 0, m = n(2, 3); i < m; i++) {
                // Smoke forms half a velocity behind the head, with small Gaussian scatter.
                add(of(VfxParticles.Kind.SMOKE, smoke, 1.2 + r.nextDouble() * 0.8, 28 + r.nextInt(10)),
                        at.subtract(vel.scale(0.5)).add(r.nextGaussian() * 0.2, r.nextGaussian() * 0.2, r.nextGaussian() * 0.2),
                        new Vec3(r.nextGaussian() * 0.02, 0.03, r.nextGaussian() * 0.02));
            }
            for (int i = 0, m = n(2, 3); i < m; i++) {
                // Embers drift backward at a tenth of the velocity.
                add(of(VfxParticles.Kind.EMBER, core, 0.15, 20 + r.nextInt(10)), at,
                        vel.scale(-0.1).add(r.nextGaussian() * 0.03, r.nextGaussian() * 0.03, r.nextGaussian() * 0.03));
            }
        }
    }

    private void groundCrack(Vec3 center, double radius) {
        Vec3 g = center.add(0, 0.04, 0);
        // Three flat layers at 0.04, 0.05 and 0.06 above the centre, each at its own height.
        add(of(VfxParticles.Kind.SCORCH, dim(smoke, 0.7F), radius * 2.3, 90).flat(), g);
        add(of(VfxParticles.Kind.CRACK, glow, radius * 2.0, 60).flat(), g.add(0, 0.01, 0));
        add(of(VfxParticles.Kind.CRACK, core, radius * 1.1, 26).flat().fade(1), g.add(0, 0.02, 0));
        int m = n(6, 10);
        for (int i = 0; i < m; i++) {
            // Taking the square root of a uniform draw spreads ember positions evenly over the
            // disc area, out to 0.8 of the radius.
            double a = r.nextDouble() * Math.PI * 2, rr = Math.sqrt(r.nextDouble()) * radius * 0.8;
            add(of(VfxParticles.Kind.EMBER, core, 0.14, 30 + r.nextInt(20)),
                    g.add(Math.cos(a) * rr, 0.05, Math.sin(a) * rr), new Vec3(0, 0.03, 0));
        }
        smoke(g, smoke, 4, radius * 0.5, 1.2);
    }

    private void heavyImpact(Vec3 at, double pw) {
        Vec3 t = at.add(0, 0.5, 0);
        flare(t, WHITE, 1.4 * pw, 4);
        flare(t, core, 2.4 * pw, 7);
        flare(t, glow, 4.6 * pw, 12);
        add(of(VfxParticles.Kind.GLINT, core, 3.4 * pw, 7).variant(0).roll(r.nextFloat() * 90), t);
        Vec3 g = at.add(0, 0.08, 0);
        add(of(VfxParticles.Kind.SHOCK, glow, 6.4 * pw, 15).variant(0), g);
        add(of(VfxParticles.Kind.SHOCK, core, 3.6 * pw, 9).variant(1), g.add(0, 0.01, 0));
        // The crack radius follows power: pw 2 gives a radius of 3.4.
        groundCrack(at, 1.7 * pw);
        if (debris >= 0) debris(t, debrisColor(), (int) (6 * pw), 0.45 + 0.1 * pw, debris);
        shards(at.add(0, 0.3, 0), smoke, (int) (4 * pw), 0.55);
        // Ring puffs number 6 per unit of power, capped at 14, evenly spaced at 0.6 * pw and
        // pushed outward at 0.14.
        for (int i = 0, m = n(6 * pw, 14); i < m; i++) {
            double a = i * Math.PI * 2 / m;
            add(of(VfxParticles.Kind.SMOKE, smoke, 1.2 * pw * (0.8 + r.nextDouble() * 0.4), 30),
                    at.add(Math.cos(a) * 0.6 * pw, 0.25, Math.sin(a) * 0.6 * pw),
                    new Vec3(Math.cos(a) * 0.14, 0.02, Math.sin(a) * 0.14));
        }
        sparks(t, core, (int) (10 * pw), 0.5 * pw, 0.24);
        // The shake is 0.5 per unit of power, capped at 2.0, which is reached at pw 4.
        screen(at, 20 + 10 * pw, Math.min(2.0, 0.5 * pw), (int) (10 + 4 * pw), 0, 0, 0);
        // The tint depends on power. At pw 1.5 and above it is min(0.4, 0.14 * pw) for 2 (pw 2
        // gives 0.28). From 1.0 to 1.5 it is a flat 0.15 for 1. Below 1.0 there is none.
        if (pw >= 1.5) {
            screen(at, 10 + 5 * pw, 0, 0, glow, (float) Math.min(0.4, 0.14 * pw), 2);
        } else if (pw >= 1.0) {
            screen(at, 12 + 6 * pw, 0, 0, glow, 0.15F, 1);
        }
    }

    private void shieldBubble(Vec3 at, double radius, int life) {
        add(of(VfxParticles.Kind.RING, glow, radius * 2.0 / 0.86, life).face().roll(0).curve(5).fade(3), at);
        flare(at, dim(glow, 0.5F), radius * 1.6, 8);
        // Each row is {elevation in degrees, tile count}: 8 tiles at -15, 8 at 20, 5 at 52 and 1
        // at 85, for 22 tiles in total.
        int[][] rings = {{-15, 8}, {20, 8}, {52, 5}, {85, 1}};
        int k = 0;
        for (int ri = 0; ri < rings.length; ri++) {
            int m = rings[ri][1];
            for (int j = 0; j < m; j++) {
                // k counts tiles across all rows, so below density 0.5 every second tile is
                // skipped, leaving 11.
                if (density < 0.5F && (k++ % 2 == 1)) continue;
                // Odd rows shift by half a step: the 8-tile row at 20 degrees starts at a yaw of
                // 22.5. The pitch is the negated elevation, so positive elevations point upward.
                float yaw = (j + (ri % 2) * 0.5F) * 360.0F / m, pitch = -rings[ri][0];
                Vec3 dir = Vec3.directionFromRotation(pitch, yaw);
                // Each later row has 2 less life (never under 4) and 2 more delay, so the rows
                // appear from the bottom upward.
                add(of(VfxParticles.Kind.HEX, dim(glow, 0.8F), radius * 0.85, Math.max(4, life - ri * 2))
                                .variant(0).facing(yaw, pitch).roll(0).curve(4).fade(3).delay(ri * 2),
                        at.add(dir.scale(radius)));
            }
        }
    }

    private void ward(Vec3 at, double radius, int life, int variant) {
        Vec3 g = at.add(0, 0.05, 0);
        add(of(VfxParticles.Kind.RUNE, glow, radius * 2.0, life).variant(variant).flat().spin(0.02F), g);
        add(of(VfxParticles.Kind.RING, glow, radius * 2.2, life).flat().curve(5).fade(3), g);
        // Eight panels stand 45 degrees apart at the radius, raised by radius * 0.45 + 0.3. Panel
        // i is delayed by i steps and loses i steps of life.
        for (int i = 0; i < 8; i++) {
            float yaw = i * 45.0F;
            Vec3 pos = at.add(forward(yaw).scale(radius)).add(0, radius * 0.45 + 0.3, 0);
            add(of(VfxParticles.Kind.HEX, dim(glow, 0.65F), radius * 0.8, Math.max(4, life - i))
                            .variant(0).facing(yaw, 0).roll(0).curve(4).fade(3).delay(i),
                    pos);
        }
        // A faint upright beam 1.3 times the radius tall.
        add(of(VfxParticles.Kind.BEAM, dim(glow, 0.3F), radius * 1.9, life).variant(0).span().fade(3), g, new Vec3(0, radius * 1.3, 0));
    }

    private void dashTrail(Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Below 0.05 the dash is too short to draw.
        if (len < 0.05) return;
        add(of(VfxParticles.Kind.BEAM, glow, 1.1, 9).variant(1).span(), from, d);
        add(of(VfxParticles.Kind.BEAM, core, 0.35, 6).variant(1).span(), from, d);
        int m = n(6, 8);
        for (int i = 0; i < m; i++) {
            // Side streaks start in the first 30% of the dash and sit 0.3 to 0.9 off to a random
            // side. Each call to perp draws a new side.
            Vec3 s = from.add(d.scale(r.nextDouble() * 0.3)).add(perp(d).scale(0.3 + r.nextDouble() * 0.6));
            add(of(VfxParticles.Kind.BEAM, r.nextBoolean() ? core : glow, 0.08, 5 + r.nextInt(3))
                            .variant(1).span().delay(r.nextInt(2)),
                    s, d.scale(0.5 + r.nextDouble() * 0.4));
        }
        for (int i = 1; i <= 3; i++) {
            // Flares at a quarter, half and three quarters of the dash, dimmed to 0.65, 0.5 and
            // 0.35, with lives 6, 8 and 10.
            flare(from.add(d.scale(i / 4.0)), dim(glow, 0.8F - i * 0.15F), 1.5, 4 + i * 2);
        }
    }

    private void auraRing(Vec3 at, double radius) {
        Vec3 g = at.add(0, 0.06, 0);
        add(of(VfxParticles.Kind.RING, glow, radius * 2.0, 24).flat().curve(5).spin(0.08F).fade(3), g);
        add(of(VfxParticles.Kind.SHOCK, dim(glow, 0.6F), radius * 2.4, 16).variant(1), g);
        // A faint beam rising 2.2 from the ring.
        add(of(VfxParticles.Kind.BEAM, dim(glow, 0.3F), radius * 1.8, 20).variant(0).span().fade(3), g, new Vec3(0, 2.2, 0));
        int m = n(8, 10);
        for (int i = 0; i < m; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            add(of(VfxParticles.Kind.GLINT, core, 0.3, 18 + r.nextInt(10)).variant(0).spin(0.1F).delay(r.nextInt(6)),
                    g.add(Math.cos(a) * radius, 0.1, Math.sin(a) * radius), new Vec3(0, 0.05, 0));
        }
    }

    private void wisps(Vec3 center, int count, double radius, int life) {
        int m = n(count, 12);
        for (int i = 0; i < m; i++) {
            // Base angles are evenly spaced with up to 0.5 radians of jitter. Orbit radii are 60%
            // to 100% of the radius.
            double a = i * Math.PI * 2 / m + r.nextDouble() * 0.5, rr = radius * (0.6 + 0.4 * r.nextDouble());
            // Each wisp orbits in a random direction at a rate of 0.08 to 0.14.
            float rate = (r.nextBoolean() ? 1 : -1) * (0.08F + r.nextFloat() * 0.06F);
            Vec3 pos = center.add(Math.cos(a) * rr, (r.nextDouble() - 0.5) * 1.2, Math.sin(a) * rr);
            Vec3 v = new Vec3(-Math.sin(a) * rr * rate, (r.nextDouble() - 0.5) * 0.02, Math.cos(a) * rr * rate);
            // Lives run 0 to 19 past the given life, so the wisps don't all vanish together.
            int pl = life + r.nextInt(20);
            double size = 0.55 + r.nextDouble() * 0.25;
            for (int ghost = 0; ghost < 3; ghost++) {
                add(of(VfxParticles.Kind.WISP, dim(glow, 1F - ghost * 0.3F), size * (1 - ghost * 0.25), pl)
                                .variant(0).curl(rate).drag(1F).gravity(0).delay(ghost * 2),
                        pos, v);
            }
        }
    }

    private void slashArc(Vec3 o, float yaw, float pitch, float roll, double reach, float arc) {
        // A reach of 0.05 or less draws nothing.
        if (reach <= 0.05) return;
        // A negative arc mirrors the slash, and its absolute value picks the band. Arcs up to 140
        // use variant 1. Arcs up to 230 use variant 0, or variant 2 when the reach is 3.5 or more.
        // Wider arcs use variant 3.
        boolean mirror = arc < 0;
        float a = Math.abs(arc);
        int variant;
        float arcVis;
        if (a <= 140) {
            variant = 1;
            arcVis = 0.80F;
        } else if (a <= 230) {
            variant = reach >= 3.5 ? 2 : 0;
            arcVis = reach >= 3.5 ? 0.76F : 0.74F;
        } else {
            variant = 3;
            arcVis = 0.82F;
        }
        // Example: reach 3 with arc 160 gives variant 0, arcVis 0.74 and size 6 / 0.74, about
        // 8.11.
        double size = reach * 2.0 / arcVis;
        float follow = (mirror ? -1 : 1) * 0.06F;
        add(of(VfxParticles.Kind.SLASH, glow, size, 7).variant(variant).plane(yaw, pitch, roll).mirror(mirror).spin(follow), o);
        add(of(VfxParticles.Kind.SLASH, core, size * 0.97, 5).variant(variant).plane(yaw, pitch, roll).mirror(mirror).spin(follow), o);

        // f is the facing, rt a horizontal vector at right angles to the yaw, and ups = rt x f. sd
        // is rt turned about f by the roll, and it gives the sideways axis of the slash plane.
        Vec3 f = Vec3.directionFromRotation(pitch, yaw);
        float yr = yaw * Mth.DEG_TO_RAD;
        Vec3 rt = new Vec3(-Mth.cos(yr), 0, -Mth.sin(yr));
        Vec3 ups = rt.cross(f);
        double rl = Math.toRadians(roll);
        Vec3 sd = rt.scale(Math.cos(rl)).add(ups.scale(Math.sin(rl)));
        // The half-angle is capped at 150 degrees, which is what an arc of 300 gives.
        double h = Math.toRadians(Math.min(a, 300) / 2.0F);
        double side = mirror ? 1 : -1;
        // tip points to the end of the arc, turned h from f toward the side (-1 normally, +1
        // mirrored), and slide is the arc's tangent there. For yaw 0, pitch 0, roll 0 and arc 160,
        // f = (0, 0, 1), rt = (-1, 0, 0) and tip is about (0.985, 0, 0.174).
        Vec3 tip = f.scale(Math.cos(h)).add(sd.scale(side * Math.sin(h)));
        Vec3 slide = f.scale(-Math.sin(h)).add(sd.scale(side * Math.cos(h)));
        Vec3 endAt = o.add(tip.scale(reach));
        int m = n(4, 6);
        for (int i = 0; i < m; i++) {
            // Sparks at the arc's end fly along the tangent at 0.3 to 0.45, with a small outward
            // push and jitter.
            Vec3 v = slide.scale(0.3 + r.nextDouble() * 0.15).add(tip.scale(0.08))
                    .add(r.nextGaussian() * 0.04, r.nextGaussian() * 0.04, r.nextGaussian() * 0.04);
            add(of(VfxParticles.Kind.BEAM, core, 0.16, 7 + r.nextInt(4))
                            .variant(1).streak(2.4F).gravity(0.4F).drag(0.88F).curve(2),
                    endAt, v);
        }
    }

    private void claw(Vec3 o, float yaw, float pitch, double reach) {
        // Mirroring is random per claw, and the roll follows it at plus or minus 50 degrees.
        boolean mirror = r.nextBoolean();
        float roll = mirror ? 50 : -50;
        double size = reach * 2.0 / 0.86;
        float follow = (mirror ? -1 : 1) * 0.05F;
        add(of(VfxParticles.Kind.SLASH, glow, size, 7).variant(4).plane(yaw, pitch, roll).mirror(mirror).spin(follow), o);
        add(of(VfxParticles.Kind.SLASH, core, size * 0.97, 5).variant(4).plane(yaw, pitch, roll).mirror(mirror).spin(follow), o);
        // Sparks appear at full reach along the unrolled facing, not at the arc's end.
        sparks(o.add(Vec3.directionFromRotation(pitch, yaw).scale(reach)), core, 4, 0.25, 0.18);
    }

    private void streaks(Vec3 at, Vec3 dir, int count) {
        // A zero direction falls back to +Z.
        Vec3 d = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
        int m = n(count, 16);
        for (int i = 0; i < m; i++) {
            double len = 1.5 + r.nextDouble() * 2.5;
            // Each streak is 1.5 to 4 long and starts 0.3 to 1.5 off to the side. Its start is
            // shifted back by half its length plus jitter of -1 to 1, so streaks lie roughly
            // centred on the anchor along the direction.
            Vec3 s = at.add(perp(d).scale(0.3 + r.nextDouble() * 1.2)).add(d.scale((r.nextDouble() - 0.5) * 2.0 - len * 0.5));
            add(of(VfxParticles.Kind.BEAM, r.nextBoolean() ? core : glow, 0.06 + r.nextDouble() * 0.06, 4 + r.nextInt(3))
                            .variant(1).span().delay(r.nextInt(2)),
                    s, d.scale(len));
        }
    }
}
