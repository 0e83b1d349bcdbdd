/*
 * Turns the engine's flight history into bend angles in degrees and places points on the head in
 * world space. pose samples the history into one flat array and zeroes pitches when the dragon
 * counts as grounded. For an airborne dragon, guard then weakens only the downward pitches until a
 * test point near the jaw clears the heightmap. mouth repeats pose and passes a jaw offset, chosen
 * by state or phase, through world. world chains the neck segments, the head yaw, the body pitch
 * and the body yaw.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.boss.enderdragon.DragonFlightHistory;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** The dragon's live skeleton, sampled from the engine's own flight history. */
public final class DragonPose {

    /**
     * Layout of the pose array: neck yaws fill 3 to 7, neck pitches 8 to 12, head yaw and pitch
     * sit at 13 and 14, tail yaws fill 15 to 26 and tail pitches 27 to 38, so SIZE is 39. NECK and
     * TAIL are also the segment counts and the first history sample each chain reads.
     */
    public static final int NECK = 5;
    public static final int TAIL = 12;
    public static final int BODY_YAW = 0;
    public static final int BODY_PITCH = 1;
    public static final int BODY_ROLL = 2;
    public static final int NECK_YAW = 3;
    public static final int NECK_PITCH = 8;
    public static final int HEAD_YAW = 13;
    public static final int HEAD_PITCH = 14;
    public static final int TAIL_YAW = 15;
    public static final int TAIL_PITCH = 27;
    public static final int SIZE = 39;

    private static final float MAX_BODY_PITCH = 45f;
    private static final float MAX_SEGMENT_PITCH = 50f;
    /**
     * SEGMENT is each neck segment's length in blocks, and HEAD_AHEAD is the forward distance past
     * which the head's own yaw swings the offset.
     */
    private static final double PX = 0.05625, SEGMENT = 0.675, HEAD_AHEAD = 4.3875;
    private static final double CLEARANCE = 0.6;

    /**
     * Forward, up and right offsets from the dragon's position for an unbent pose, picked by
     * jaw().
     */
    private static final double[] JAW_FLY = {5.16, 1.74, 0.0};
    private static final double[] JAW_SPIT = {5.17, 2.4, 0.0};
    private static final double[] JAW_STRAFE = {4.3, -0.5, 0.0};
    private static final double[] JAW_HOVER = {4.87, 2.27, 0.0};
    private static final double[] JAW_LAND = {4.7, 3.4, 0.0};
    private static final double[] JAW_PERCH = {4.75, 2.1, 0.0};
    private static final double[] JAW_GROUNDED = {5.05, 0.9, 1.0};
    /**
     * Forward and up offsets of the point guard tests against the ground, picked by low(). The
     * right offset is 0 there.
     */
    private static final double[] LOW_FLY = {5.0, 0.9};
    private static final double[] LOW_STRAFE = {4.25, -0.6};
    private static final double[] LOW_RAKE = {4.2, -1.15};
    private static final double[] LOW_CINEMATIC = {3.0, -1.5};

    private DragonPose() {
    }

    private static int state(EnderDragon dragon) {
        // Only the low byte of the stored state is used, so the switches below see values from 0
        // to 255.
        return ((DragonReworkHolder) dragon).mysticalterrain$state() & 0xFF;
    }

    /**
     * In pose, a state listed here counts as grounded: body, neck and tail pitches are zeroed and
     * the ground guard is skipped.
     */
    public static boolean clipAttitude(int state) {
        return switch (state) {
            case 5, 7, 8, 12, 17, 23, 24, 25, 26 -> true;
            default -> false;
        };
    }

    /** The skeleton for this phase, in degrees, edited only to keep the jaw off the ground. */
    public static float[] pose(EnderDragon dragon, float partialTick) {
        DragonPhaseInstance current = dragon.getPhaseManager().getCurrentPhase();
        EnderDragonPhase<?> phase = current.getPhase();
        int state = state(dragon);
        boolean dying = dragon.isDeadOrDying();
        boolean grounded = current.isSitting() || clipAttitude(state);
        boolean descending = phase == EnderDragonPhase.LANDING || phase == EnderDragonPhase.TAKEOFF;

        // While dying, the partial tick is forced to 0, so the samples come from whole ticks.
        float[] bend = bends(dragon.flightHistory, dying ? 0f : partialTick, grounded, descending);
        if (!grounded) {
            guard(dragon, bend, dragon.getPosition(partialTick), low(state, dying));
        }
        return bend;
    }

    public static Vec3 mouth(EnderDragon dragon, float partialTick) {
        float[] bend = pose(dragon, partialTick);
        double[] jaw = jaw(dragon, state(dragon));
        // Scale 1 leaves every pitch as computed, so the mouth sits on exactly the pose that
        // pose() returned.
        return world(bend, dragon.getPosition(partialTick), jaw[0], jaw[1], jaw[2], 1f);
    }

    private static double[] jaw(EnderDragon dragon, int state) {
        EnderDragonPhase<?> phase = dragon.getPhaseManager().getCurrentPhase().getPhase();
        return switch (state) {
            case 9 -> JAW_SPIT;
            case 10 -> JAW_STRAFE;
            case 7, 24, 25, 26 -> JAW_GROUNDED;
            // Outside the listed states the phase decides: landing or takeoff first, then
            // hovering, then the three sitting phases, and the flying offset otherwise.
            default -> phase == EnderDragonPhase.LANDING || phase == EnderDragonPhase.TAKEOFF
                    ? JAW_LAND
                    : phase == EnderDragonPhase.HOVERING ? JAW_HOVER
                            : phase == EnderDragonPhase.SITTING_SCANNING
                                    || phase == EnderDragonPhase.SITTING_ATTACKING
                                    || phase == EnderDragonPhase.SITTING_FLAMING
                                            ? JAW_PERCH : JAW_FLY;
        };
    }

    private static double[] low(int state, boolean dying) {
        if (dying) {
            return LOW_CINEMATIC;
        }
        return switch (state) {
            case 10 -> LOW_STRAFE;
            case 11 -> LOW_RAKE;
            case 1, 18, 27, 28, 29 -> LOW_CINEMATIC;
            default -> LOW_FLY;
        };
    }

    /**
     * Neck angles are measured against sample 6 and tail angles against sample 11, scaled by 1.5.
     * A height gap becomes 7.5 degrees of pitch per block for a segment and 10 for the body. For
     * example, sample 5 standing 2 blocks above sample 10 gives a body pitch of 20, while 5 blocks
     * gives 50, which is clamped to 45.
     */
    private static float[] bends(DragonFlightHistory history, float pt, boolean grounded, boolean descending) {
        float[] p = new float[SIZE];
        DragonFlightHistory.Sample neckBase = history.get(NECK, pt);
        DragonFlightHistory.Sample bodyBase = history.get(6, pt);
        DragonFlightHistory.Sample tailBase = history.get(10, pt);

        p[BODY_YAW] = history.get(7, pt).yRot();
        p[BODY_PITCH] = grounded ? 0f
                : Mth.clamp((float) (neckBase.y() - tailBase.y()) * 10f, -MAX_BODY_PITCH, MAX_BODY_PITCH);
        // Roll is not zeroed when grounded.
        p[BODY_ROLL] = -Mth.wrapDegrees(neckBase.yRot() - tailBase.yRot()) * 1.5f;

        for (int i = 0; i < NECK; i++) {
            // At i = 0 this reads sample 5, next to the body; at i = 4 it reads sample 1, next to
            // the head.
            DragonFlightHistory.Sample s = history.get(NECK - i, pt);
            p[NECK_YAW + i] = Mth.wrapDegrees(s.yRot() - bodyBase.yRot()) * 1.5f;
            // Descending flattens the neck only; the body and tail keep their pitch.
            p[NECK_PITCH + i] = grounded || descending ? 0f
                    : Mth.clamp((float) (s.y() - bodyBase.y()) * 1.5f * 5f, -MAX_SEGMENT_PITCH, MAX_SEGMENT_PITCH);
        }

        p[HEAD_YAW] = Mth.wrapDegrees(history.get(0, pt).yRot() - bodyBase.yRot());
        p[HEAD_PITCH] = 0f;

        DragonFlightHistory.Sample tailBase2 = history.get(11, pt);
        for (int i = 0; i < TAIL; i++) {
            DragonFlightHistory.Sample s = history.get(TAIL + i, pt);
            p[TAIL_YAW + i] = Mth.wrapDegrees(s.yRot() - tailBase2.yRot()) * 1.5f;
            p[TAIL_PITCH + i] = grounded ? 0f
                    : Mth.clamp((float) (s.y() - tailBase2.y()) * 1.5f * 5f, -MAX_SEGMENT_PITCH, MAX_SEGMENT_PITCH);
        }
        return p;
    }

    /**
     * Tries the downward pitches at full, 3/4, 1/2 and 1/4 strength and keeps the first one whose
     * test point is clear; if none is clear, they drop to 0. A column blocks only when its surface
     * is at most one block above the root and the point is less than 0.6 above that surface, so
     * ground higher than the root never forces a droop.
     */
    private static void guard(EnderDragon dragon, float[] bend, Vec3 root, double[] low) {
        if (!droops(bend)) {
            return;
        }
        for (int k = 4; k > 0; k--) {
            float s = k / 4f;
            Vec3 mouth = world(bend, root, low[0], low[1], 0.0, s);
            int ground = dragon.level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(mouth.x),
                    Mth.floor(mouth.z));
            if (ground <= root.y + 1.0 && mouth.y < ground + CLEARANCE) {
                continue;
            }
            droop(bend, s);
            return;
        }
        droop(bend, 0f);
    }

    /**
     * Checks only body and neck pitches, the same set that droop and world scale.
     */
    private static boolean droops(float[] bend) {
        if (bend[BODY_PITCH] < 0f) {
            return true;
        }
        for (int i = 0; i < NECK; i++) {
            if (bend[NECK_PITCH + i] < 0f) {
                return true;
            }
        }
        return false;
    }

    private static void droop(float[] bend, float scale) {
        bend[BODY_PITCH] = nose(bend[BODY_PITCH], scale);
        for (int i = 0; i < NECK; i++) {
            bend[NECK_PITCH + i] = nose(bend[NECK_PITCH + i], scale);
        }
    }

    private static float nose(float pitch, float scale) {
        return pitch < 0f ? pitch * scale : pitch;
    }

    /**
     * Starts from the straight offset, and for each segment subtracts the forward length that
     * bending removes and adds the gained up and right lengths. With all angles at 0 the result is
     * root plus the unchanged offsets. Only the part of ahead beyond HEAD_AHEAD swings with head
     * yaw, which is 5.16 - 4.3875 = 0.7725 for JAW_FLY. Body pitch then rotates forward and up
     * together, and body yaw maps forward and right onto the world axes.
     */
    private static Vec3 world(float[] bend, Vec3 root, double ahead, double up, double right, float scale) {
        double a = ahead, u = up, r = right;
        for (int i = 0; i < NECK; i++) {
            double pitch = Math.toRadians(nose(bend[NECK_PITCH + i], scale));
            double yaw = Math.toRadians(bend[NECK_YAW + i]);
            a += SEGMENT * (Math.cos(pitch) * Math.cos(yaw) - 1.0);
            u += SEGMENT * Math.sin(pitch);
            r += SEGMENT * Math.cos(pitch) * Math.sin(yaw);
        }
        double yaw = Math.toRadians(bend[HEAD_YAW]);
        double drop = ahead - HEAD_AHEAD;
        a += drop * (Math.cos(yaw) - 1.0);
        r += drop * Math.sin(yaw);

        double body = Math.toRadians(nose(bend[BODY_PITCH], scale));
        double fa = a * Math.cos(body) - u * Math.sin(body);
        double fu = a * Math.sin(body) + u * Math.cos(body);

        Vec3 fwd = DragonFx.forward(bend[BODY_YAW]);
        Vec3 rt = DragonFx.right(bend[BODY_YAW]);
        return root.add(fwd.x * fa + rt.x * r, fu, fwd.z * fa + rt.z * r);
    }
}
