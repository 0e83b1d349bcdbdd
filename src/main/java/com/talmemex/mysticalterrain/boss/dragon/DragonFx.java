package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.boss.vfx.VfxOptions;
import com.talmemex.mysticalterrain.boss.vfx.VfxParticles.Kind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndSpikeFeature;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared VFX/geometry helpers for the Ender Dragon ability phases — breath particles, orb and pool
 * effects, targeting math and end spike/crystal lookups. Static utilities, no state.
 */
public final class DragonFx {

    /** The dragon's monochrome palette. */
    public static final Vfx.Palette V = Vfx.Palette.MONO;
    public static final int WHITE = 0xFFFFFF, PALE = 0xD8D8D8, INK = 0x0A0A0A;

    /** Pale grey dust shown by the acid pool cloud. */
    public static final ParticleOptions POOL = new DustParticleOptions(0xE8E8E8, 1.6f);

    private static final int ASH = 0x3A3A3E;   // breath smoke fades toward ash

    private DragonFx() {}

    // ----- orb trail -----

    /** Pale smoke fading to ash, used as the orb's in-flight trail. */
    public static ParticleOptions orbTrail() {
        return VfxOptions.of(Kind.SMOKE, PALE, 0.7, 14).to(ASH).build();
    }

    // ----- breath -----

    /** A breath burst from the mouth: on the first call a white and a glow flare, then a fan of
     *  eight sparks and smoke puffs spread ±30° around the aim.
     */
    public static void breathBurst(EnderDragon dragon, boolean first) {
        Level level = dragon.level();
        RandomSource r = dragon.getRandom();
        Vec3 mouth = DragonPose.mouth(dragon, 1f);
        Vec3 aim = breathAim(dragon, mouth);
        if (first) {
            level.addParticle(
                VfxOptions.of(Kind.FLARE, WHITE, 3.0, 5).build(),
                mouth.x, mouth.y, mouth.z, 0, 0, 0
            );
            level.addParticle(
                VfxOptions.of(Kind.FLARE, V.glow(), 5.0, 8).build(),
                mouth.x, mouth.y, mouth.z, 0, 0, 0
            );
        }
        for (int i = 0; i < 8; i++) {
            // Spreads the eight sparks evenly from -30° (i=0) to +30° (i=7); the middle pair sits
            // at about ±4.3°, so none leaves exactly along the aim.
            Vec3 d = aim.yRot((float) ((i - 3.5) / 3.5 * 30 * Mth.DEG_TO_RAD));
            // Speed is 0.48 to 0.72 per tick; sparks get 1.4 times that, so they outrun the smoke
            // puffs fired along the same direction.
            double v = 0.6 * (0.8 + r.nextDouble() * 0.4);
            level.addParticle(
                VfxOptions.of(Kind.SPARK, WHITE, 0.3, 9)
                    .streak(2.5f)
                    .gravity(0f)
                    .drag(0.93f)
                    .build(),
                mouth.x, mouth.y, mouth.z, d.x * v * 1.4, d.y * v * 1.4, d.z * v * 1.4
            );
            level.addParticle(
                VfxOptions.of(Kind.SMOKE, PALE, 1.1 + r.nextDouble() * 0.9, 20 + r.nextInt(12))
                    .to(ASH)
                    .drag(0.9f)
                    .build(),
                mouth.x + r.nextGaussian() * 0.2, mouth.y + r.nextGaussian() * 0.2, mouth.z + r.nextGaussian() * 0.2, d.x * v, d.y * v, d.z * v
            );
        }
    }

    /** One tick of the channelled breath: three smoke puffs scattered around the aim plus one white spark. */
    public static void breathStream(EnderDragon dragon) {
        Level level = dragon.level();
        RandomSource r = dragon.getRandom();
        Vec3 mouth = DragonPose.mouth(dragon, 1f);
        Vec3 aim = breathAim(dragon, mouth);
        for (int i = 0; i < 3; i++) {
            // A Gaussian of 10° gives a tighter, centre-weighted cone than the fixed ±30° fan of
            // the burst.
            Vec3 d = aim.yRot((float) (r.nextGaussian() * 10 * Mth.DEG_TO_RAD));
            double v = 0.55 * (0.8 + r.nextDouble() * 0.4);
            level.addParticle(
                VfxOptions.of(Kind.SMOKE, PALE, 0.9 + r.nextDouble() * 0.7, 18 + r.nextInt(10))
                    .to(ASH)
                    .drag(0.9f)
                    .build(),
                mouth.x, mouth.y, mouth.z, d.x * v, d.y * v, d.z * v
            );
        }
        Vec3 d = aim.yRot((float) (r.nextGaussian() * 6 * Mth.DEG_TO_RAD));
        level.addParticle(
            VfxOptions.of(Kind.SPARK, WHITE, 0.25, 8).streak(2.5f).gravity(0f).drag(0.93f).build(),
            mouth.x, mouth.y, mouth.z, d.x * 0.8, d.y * 0.8, d.z * 0.8
        );
    }

    /** A small smoke plume just ahead of and below the mouth, with an occasional falling spark. */
    public static void breathTrail(EnderDragon dragon) {
        Level level = dragon.level();
        RandomSource r = dragon.getRandom();
        Vec3 mouth = DragonPose.mouth(dragon, 1f);
        Vec3 f = forward(dragon.getYRot());
        // The smoke starts 0.6 blocks ahead and about 0.2 below the mouth, then drifts slowly
        // forward and down.
        Vec3 at = mouth.add(f.scale(0.6)).add(r.nextGaussian() * 0.2, -0.2 + r.nextGaussian() * 0.15, r.nextGaussian() * 0.2);
        level.addParticle(
            VfxOptions.of(Kind.SMOKE, PALE, 0.8 + r.nextDouble() * 0.6, 16 + r.nextInt(10)).to(ASH).build(),
            at.x, at.y, at.z, f.x * 0.05, -0.03, f.z * 0.05
        );
        if (r.nextInt(3) == 0) {
            level.addParticle(
                VfxOptions.of(Kind.SPARK, WHITE, 0.22, 7).build(),
                at.x, at.y, at.z, f.x * 0.25 + r.nextGaussian() * 0.05, -0.12, f.z * 0.25 + r.nextGaussian() * 0.05
            );
        }
    }

    /** Aims from the mouth at the ground just ahead of the head, or 4 blocks below the mouth when no ground fits. */
    private static Vec3 breathAim(EnderDragon dragon, Vec3 mouth) {
        Vec3 f = forward(dragon.getYRot());
        double x = dragon.head.getX() + f.x * 2.5, z = dragon.head.getZ() + f.z * 2.5;
        int top = dragon.level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
        // Ground is used only when it is above the bottom of the world and more than a block below
        // the mouth. A void column or terrain at mouth height falls back to 4 blocks straight
        // down.
        double y = (top > dragon.level().getMinY() + 1 && top < mouth.y - 1) ? top : mouth.y - 4;
        Vec3 d = new Vec3(x - mouth.x, y - mouth.y, z - mouth.z);
        // A near-zero offset falls back to the facing, so the aim is always a usable direction.
        return d.lengthSqr() < 1.0E-4 ? f : d.normalize();
    }

    // ----- geometry / math -----

    /** Horizontal facing unit vector for the dragon's body yaw. */
    public static Vec3 forward(float yaw) { float r = yaw * Mth.DEG_TO_RAD; return new Vec3(Mth.sin(r), 0, -Mth.cos(r)); }

    /** Horizontal right-hand vector for a yaw. */
    public static Vec3 right(float yaw) { float r = yaw * Mth.DEG_TO_RAD; return new Vec3(Mth.cos(r), 0, Mth.sin(r)); }

    /** Body yaw that aims the mouth/forward at a horizontal direction (yaw ≔ atan2(x, -z)). */
    public static float dragonYaw(Vec3 dir) { return (float) (Mth.atan2(dir.x, -dir.z) * 180.0 / Mth.PI); }

    /** Entity-convention yaw for a world XZ direction: dx=-sin(yaw), dz=cos(yaw) ⇒ yaw = atan2(-dx, dz). */
    public static float fxYaw(Vec3 dir) { return (float) (Mth.atan2(-dir.x, dir.z) * 180.0 / Mth.PI); }

    /**
     * Drops Y but keeps the length. The result is not a unit vector.
     */
    public static Vec3 flat(Vec3 v) { return new Vec3(v.x, 0, v.z); }

    public static double flatDist(Vec3 a, Vec3 b) { double dx = a.x - b.x, dz = a.z - b.z; return Math.sqrt(dx * dx + dz * dz); }

    /** Unit horizontal vector from {@code c} toward {@code p}, defaulting to +X when they coincide. */
    public static Vec3 away(Vec3 c, Vec3 p) {
        Vec3 d = new Vec3(p.x - c.x, 0, p.z - c.z);
        // Points closer than 0.01 blocks horizontally count as coinciding.
        return d.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : d.normalize();
    }

    /** Angle in degrees between two horizontal vectors. */
    public static double angle(Vec3 a, Vec3 b) {
        a = flat(a);
        b = flat(b);
        // A zero-length input reports 0°, so callers treat it as aligned.
        if (a.lengthSqr() < 1.0E-6 || b.lengthSqr() < 1.0E-6) return 0;
        // Clamping stops rounding just past ±1 from making acos return NaN.
        return Math.acos(Mth.clamp(a.normalize().dot(b.normalize()), -1, 1)) * 180.0 / Mth.PI;
    }

    /** Whether {@code p} lies within a horizontal cone (half-angle in degrees, range in blocks). */
    public static boolean inCone(Vec3 origin, Vec3 dir, double halfAngle, double range, Vec3 p) {
        Vec3 d = flat(p.subtract(origin));
        // The range check runs first and ignores height; only the XZ distance counts.
        if (d.lengthSqr() > range * range) return false;
        // Anything within 1 block horizontally counts as inside, whatever its bearing, because the
        // angle to a point that close is unstable.
        return d.lengthSqr() < 1.0 || angle(dir, d) <= halfAngle;
    }

    /** Distance from {@code p} to segment a–b. */
    public static double toSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // A zero-length segment measures to a. Otherwise t is clamped to 0..1, so points beyond
        // either end measure to that endpoint.
        double t = len2 < 1e-6 ? 0 : Mth.clamp(p.subtract(a).dot(ab) / len2, 0, 1);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    /** {@link #toSegment} in the ground plane. */
    public static double toSegmentFlat(Vec3 p, Vec3 a, Vec3 b) { return toSegment(flat(p), flat(a), flat(b)); }

    /** Entity center (half its bounding-box height above its position). */
    public static Vec3 center(Entity e) { return e.position().add(0, e.getBbHeight() * 0.5, 0); }

    /** Top ground at (x,z), or null when the column is void. */
    public static @Nullable Vec3 ground(ServerLevel level, double x, double z) {
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.containing(x, 0, z));
        // The heightmap Y is the first free block above the surface, so it is the standing height.
        // A column reading at or below minY + 1 has no ground.
        return top.getY() <= level.getMinY() + 1 ? null : new Vec3(x, top.getY(), z);
    }

    /** Nearest surface at or below {@code at}: scans down up to 40 blocks from just above {@code at}
     *  for the first block with a collision shape; otherwise falls back to {@link #ground} when that
     *  lies no higher than {@code at}, else null.
     */
    public static @Nullable Vec3 groundBelow(ServerLevel level, Vec3 at) {
        // Starts from the block holding a point 0.2 above at. With at.y = 64.0 on a solid block at
        // Y 63, the scan checks 64, then 63, and returns 64.0.
        BlockPos.MutableBlockPos p = BlockPos.containing(at.x, at.y + 0.2, at.z).mutable();
        // The scan is capped at 40 blocks and never goes below minY.
        for (int i = 0; i < 40 && p.getY() > level.getMinY(); i++, p.move(0, -1, 0)) {
            // a block's real collision shape, not just "not air"
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty())
                return new Vec3(at.x, p.getY() + 1, at.z);
        }
        Vec3 top = ground(level, at.x, at.z);
        // The heightmap fallback is rejected when it lies above at, so the result is never higher
        // than at.
        return top != null && top.y <= at.y ? top : null;
    }

    // ----- hurt / push -----

    /** Alive, non-creative/spectator players within {@code radius} of {@code c}. */
    public static List<ServerPlayer> players(ServerLevel level, Vec3 c, double radius) {
        double r2 = radius * radius;
        // Creative and spectator players are skipped, as are dead ones; the distance is full 3D,
        // not flat.
        return level.getPlayers(p -> p.isAlive() && !p.isSpectator() && !p.isCreative()
            && p.position().distanceToSqr(c) <= r2);
    }

    /** Hurt the target as the dragon, with indirect magic or a mob attack. */
    public static void hurt(ServerLevel level, EnderDragon d, LivingEntity target, float amount, boolean magic) {
        // Both the direct source and the causing entity are the dragon.
        DamageSource src = magic ? d.damageSources().indirectMagic(d, d) : d.damageSources().mobAttack(d);
        target.hurtServer(level, src, amount);
    }

    /** Set an entity's velocity to {@code v} and sync it to clients. */
    public static void launch(Entity e, Vec3 v) {
        e.setDeltaMovement(v);
        // The flag makes the server send the new motion to clients, where players' own movement is
        // simulated.
        e.syncVelocity = true;
    }

    /**
     * Add {@code add} on top of the entity's current motion and sync it; for players the base is the
     * movement last known to the server rather than {@code deltaMovement}.
     */
    public static void nudge(Entity e, Vec3 add) {
        Vec3 base = (e instanceof ServerPlayer sp) ? sp.getKnownMovement() : e.getDeltaMovement();
        e.setDeltaMovement(base.add(add));
        e.syncVelocity = true;
    }

    /** Play a dragon cue under the {@code boss.ender_dragon.} prefix via {@link BossSounds#play}. */
    public static void sound(ServerLevel level, Vec3 at, String id, float volume, float pitch) {
        BossSounds.play(level, at, "boss.ender_dragon." + id, volume, pitch);
    }

    /** An acid pool: a shrinking instant-damage cloud at {@code at}, with smoke and a ring. */
    public static void pool(ServerLevel level, EnderDragon d, Vec3 at, float radius, int duration) {
        AreaEffectCloud cloud = new AreaEffectCloud(level, at.x, at.y, at.z);
        cloud.setOwner(d);
        cloud.setRadius(radius);
        cloud.setDuration(duration);
        // The radius shrinks at half the rate needed to vanish. For radius 4 over 80 ticks that is
        // -0.025 per tick, ending near 2. Duration must be above zero.
        cloud.setRadiusPerTick(-radius / duration * 0.5f);
        cloud.setCustomParticle(POOL);
        cloud.setPotionDurationScale(0.25f);
        cloud.addEffect(new MobEffectInstance(MobEffects.INSTANT_DAMAGE));
        level.addFreshEntity(cloud);
        Vfx.smoke(level, at.add(0, 0.2, 0), V.smoke(), 6, radius * 0.6, 1.4);
        Vfx.ring(level, at, V.glow(), radius, 14);
    }

    // ----- orb impact / ray tests -----

    /** The orb's impact burst: flare, smoke and a ground ring, plus the hit sound when {@code loud}. */
    public static void orbBurst(ServerLevel level, Vec3 at, boolean loud) {
        Vfx.impact(level, at, V, 1.0);
        Vfx.smoke(level, at, V.smoke(), 10, 1.6, 1.8);
        Vfx.ring(level, at.add(0, 0.1, 0), V.glow(), 3.5, 14);
        // Pitch varies between 0.9 and 1.1 so repeated hits don't sound identical.
        if (loud) sound(level, at, "fireball.hit", 2.5f, 0.9f + level.getRandom().nextFloat() * 0.2f);
    }

    /** Whether the straight line {@code from → to} hits no colliding block. */
    public static boolean clear(ServerLevel level, Vec3 from, Vec3 to, Entity dragon) {
        // Only blocks with collision shapes stop the line, and fluids are ignored.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dragon))
            .getType() == HitResult.Type.MISS;
    }

    /** {@link #clear}'s clamp form: the line's endpoint, pulled back to the first block it hits. */
    public static Vec3 rayEnd(ServerLevel level, Vec3 from, Vec3 to, Entity dragon) {
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dragon));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    // ----- end spikes / crystals -----

    /** Top-center of a spike column. */
    public static Vec3 spikeTop(EndSpikeFeature.EndSpike spike) {
        // The +0.5 centres on the block and the +1 stands on top of the spike's highest block,
        // matching where rebuildCrystal spawns.
        return new Vec3(spike.getCenterX() + 0.5, spike.getHeight() + 1, spike.getCenterZ() + 0.5);
    }

    /** Spikes with no live crystal on top — the rebuild targets. */
    public static List<EndSpikeFeature.EndSpike> emptySpikes(ServerLevel level) {
        List<EndSpikeFeature.EndSpike> out = new ArrayList<>();
        for (EndSpikeFeature.EndSpike spike : EndSpikeFeature.getSpikesForLevel(level)) {
            // Removed crystals are filtered out, so a crystal destroyed this tick leaves its spike
            // counted as empty.
            if (level.getEntitiesOfClass(EndCrystal.class, spike.getTopBoundingBox(), c -> !c.isRemoved())
                .isEmpty()) out.add(spike);
        }
        return out;
    }

    /** All live (non-removed) crystals on top of the spikes. */
    public static List<EndCrystal> spikeCrystals(ServerLevel level) {
        List<EndCrystal> out = new ArrayList<>();
        for (EndSpikeFeature.EndSpike spike : EndSpikeFeature.getSpikesForLevel(level))
            out.addAll(level.getEntitiesOfClass(EndCrystal.class, spike.getTopBoundingBox(), c -> !c.isRemoved()));
        return out;
    }

    /** Place a crystal on the given spike with matched FX (end-rods + pillar + boom + cue). */
    public static EndCrystal rebuildCrystal(ServerLevel level, EndSpikeFeature.EndSpike spike) {
        BlockPos top = new BlockPos(spike.getCenterX(), spike.getHeight(), spike.getCenterZ());
        // Bedrock is placed only when the top is air, giving the crystal a base; an existing block
        // is kept.
        if (level.getBlockState(top).isAir()) level.setBlockAndUpdate(top, Blocks.BEDROCK.defaultBlockState());
        EndCrystal crystal = new EndCrystal(level, top.getX() + 0.5, top.getY() + 1, top.getZ() + 0.5);
        crystal.setShowBottom(true);
        level.addFreshEntity(crystal);
        // The block above the spike top, where the crystal sits; the particles and sound are
        // centred here.
        Vec3 base = Vec3.atBottomCenterOf(top.above());
        level.sendParticles(ParticleTypes.END_ROD, base.x, base.y + 0.5, base.z, 40, 0.3, 0.3, 0.3, 0.15);
        Vfx.pillar(level, Vec3.atBottomCenterOf(top), V, 12, 1.4);
        Vfx.explosion(level, base.add(0, 0.5, 0), V, 2.0);
        BossSounds.play(level, base, "boss.ender_dragon.crystal_recall.hit", 3f, 1.4f);
        return crystal;
    }
}
