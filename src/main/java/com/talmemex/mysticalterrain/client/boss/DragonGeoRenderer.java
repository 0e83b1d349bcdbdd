package com.talmemex.mysticalterrain.client.boss;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoReplacedEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.dragon.DragonPose;
import com.talmemex.mysticalterrain.boss.dragon.DragonReworkHolder;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;

import org.jspecify.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class DragonGeoRenderer extends GeoReplacedEntityRenderer<DragonAnimatable, EnderDragon, LivingEntityRenderState> {

    /**
     * STATE is the low 8 bits of the rework state and SERIAL bits 16-23, so each ranges 0-255;
     * FIGHT_PHASE takes bits 8-9 and ranges 0-3.
     */
    public static final DataTicket<Integer> STATE = DataTicket.create("mysticalterrain_dragon_state", Integer.class);
    public static final DataTicket<Integer> SERIAL = DataTicket.create("mysticalterrain_dragon_serial", Integer.class);

    /**
     * The fight phase packed into bits 8-9 of the rework state. From phase 2 on the core_flare bone
     * is drawn.
     */
    public static final DataTicket<Integer> FIGHT_PHASE = DataTicket.create("mysticalterrain_dragon_fight_phase", Integer.class);

    public static final DataTicket<Boolean> DYING = DataTicket.create("mysticalterrain_dragon_dying", Boolean.class);
    public static final DataTicket<Boolean> SITTING = DataTicket.create("mysticalterrain_dragon_sitting", Boolean.class);
    public static final DataTicket<Boolean> FLAMING = DataTicket.create("mysticalterrain_dragon_flaming", Boolean.class);
    public static final DataTicket<Integer> PHASE = DataTicket.create("mysticalterrain_dragon_phase", Integer.class);
    public static final DataTicket<Float> TURN = DataTicket.create("mysticalterrain_dragon_turn", Float.class);
    public static final DataTicket<Float> CLIMB = DataTicket.create("mysticalterrain_dragon_climb", Float.class);

    // The procedural pose from DragonPose, in degrees: 0 yaw, 1 pitch, 2 body bank, 3-7 neck yaw,
    // 8-12 neck pitch, 13-14 head yaw and pitch, 15-26 tail yaw, 27-38 tail pitch.
    private static final DataTicket<float[]> POSE = DataTicket.create("mysticalterrain_dragon_pose", float[].class);

    /** How snappily the drawn pose catches up to the target (per tick). */
    private static final float EASE = 0.35F;

    /** The pose actually drawn, eased toward the target each frame (see {@link #eased}). Weak-keyed so
     *  it clears itself when the entity goes away. The last slot holds the time it was drawn. */
    private static final Map<EnderDragon, float[]> DRAWN = new WeakHashMap<>();

    public DragonGeoRenderer(EntityRendererProvider.Context context) {
        super(context, new DefaultedEntityGeoModel(MysticalTerrain.id("ender_dragon")), new DragonAnimatable());

        this.withRenderLayer(new AutoGlowingGeoLayer(this));

        this.withScale(0.9f);
        this.shadowRadius = 0;
    }

    @Override
    protected boolean affectedByCulling(EnderDragon animatable) {
        return false;
    }

    @Override
    public void addRenderData(DragonAnimatable animatable, @Nullable EnderDragon relatedObject, LivingEntityRenderState renderState, float partialTick) {
        if (relatedObject != null) {
            DragonPhaseInstance phaseInstance = relatedObject.getPhaseManager().getCurrentPhase();
            EnderDragonPhase<? extends DragonPhaseInstance> phase = phaseInstance.getPhase();
            int raw = ((DragonReworkHolder) relatedObject).mysticalterrain$state();
            int state = raw & 0xFF;
            renderState.addGeckolibData(STATE, state);
            renderState.addGeckolibData(SERIAL, (raw >>> 16) & 0xFF);
            renderState.addGeckolibData(FIGHT_PHASE, (raw >>> 8) & 0x3);
            // Dying counts from either the DYING phase or any nonzero death timer, so the flag
            // holds even after the phase has moved on.
            renderState.addGeckolibData(DYING, phase == EnderDragonPhase.DYING || relatedObject.dragonDeathTime > 0);
            renderState.addGeckolibData(SITTING, phaseInstance.isSitting());
            renderState.addGeckolibData(FLAMING, phase == EnderDragonPhase.SITTING_FLAMING);
            renderState.addGeckolibData(PHASE, phase.getId());
            // The yaw change across six flight-history samples, wrapped to [-180, 180): samples of
            // 170 and -170 give 340, reported as -20.
            renderState.addGeckolibData(TURN, Mth.wrapDegrees(relatedObject.flightHistory.get(0).yRot() - relatedObject.flightHistory.get(6).yRot()));
            renderState.addGeckolibData(CLIMB, (float) (relatedObject.flightHistory.get(0).y() - relatedObject.flightHistory.get(6).y()));
            // Keep block and sky light at 13 or above so the model never renders fully dark.
            renderState.lightCoords = LightCoordsUtil.pack(
                    Math.max(LightCoordsUtil.block(renderState.lightCoords), 13),
                    Math.max(LightCoordsUtil.sky(renderState.lightCoords), 13));
            // Time is in ticks plus the partial tick, so the easing below measures gaps in ticks,
            // not frames.
            renderState.addGeckolibData(POSE, eased(relatedObject, DragonPose.pose(relatedObject, partialTick),
                    relatedObject.tickCount + partialTick));
        }
    }

    /** Ease the pitch, neck pitch and tail pitch of {@code pose} toward the pose drawn last frame for
     *  this entity, write the eased values back into {@code pose} and return it. The first frame is
     *  drawn as is; a negative gap or one over 20 ticks snaps to the target instead of easing. */
    private static float[] eased(EnderDragon dragon, float[] pose, float now) {
        // The 40 slots are 39 pose values (0-38) plus the time in slot 39, so the pose must hold
        // at least 39 values.
        float[] drawn = DRAWN.get(dragon);
        if (drawn == null) {
            drawn = new float[40];
            System.arraycopy(pose, 0, drawn, 0, 39);
            drawn[39] = now;
            DRAWN.put(dragon, drawn);
            return pose;
        }

        float dt = now - drawn[39];
        // Always advance the clock so the gap is measured from the last frame drawn.
        drawn[39] = now;
        // With one tick between frames alpha is 1 - e^-0.35, about 0.30, so the drawn pitch covers
        // roughly 30% of the gap. A zero gap gives alpha 0 and repeats the last drawn values.
        float alpha = dt < 0 || dt > 20f ? 1f : 1f - (float) Math.exp(-dt * EASE);

        // Only the body pitch, neck pitch (8-12) and tail pitch (27-38) are eased. Yaw, bank, neck
        // yaw, head and tail yaw pass through unchanged.
        follow(pose, drawn, 1, 1, alpha);
        follow(pose, drawn, 8, 5, alpha);
        follow(pose, drawn, 27, 12, alpha);
        return pose;
    }

    /**
     * Writes each eased value into both arrays: drawn keeps it for the next frame, and pose
     * carries it to this frame's render.
     */
    private static void follow(float[] pose, float[] drawn, int from, int count, float alpha) {
        for (int i = from; i < from + count; i++) {
            drawn[i] += (pose[i] - drawn[i]) * alpha;
            pose[i] = drawn[i];
        }
    }

    @Override
    protected void applyRotations(RenderPassInfo<LivingEntityRenderState> renderPassInfo, PoseStack poseStack, float scaleModifier) {
        // With a computed pose the body frame is built from its yaw and pitch instead of the default rotations.
        float[] pose = renderPassInfo.getGeckolibData(POSE);
        // No pose is present when addRenderData had no entity, so the default rotations apply.
        if (pose == null) {
            super.applyRotations(renderPassInfo, poseStack, scaleModifier);
            return;
        }

        // Yaw, with the opposite sign to the pose.
        poseStack.rotateDegrees(Axis.YP, -pose[0]);

        // Pitch.
        poseStack.rotateDegrees(Axis.XP, pose[1]);

        // Shifts one unit along Z in the already rotated frame, so the offset follows the body's
        // yaw and pitch.
        poseStack.translate(0, 0, 1);
    }

    @Override
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        // Zero turns off the default sideways tilt while dying.
        return 0;
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        // The fight phase defaults to 0 when absent, so the flare stays hidden unless phase 2 or
        // higher is set.
        boolean flare = renderPassInfo.getOrDefaultGeckolibData(FIGHT_PHASE, 0) >= 2;
        snapshots.ifPresent("core_flare", bone -> bone.skipRender(!flare));

        // Bend the neck and tail to the pose. Each segment turns by the difference to the segment in
        // front of it, added onto the bone's current rotation.
        float[] pose = renderPassInfo.getGeckolibData(POSE);
        if (pose == null) {
            return;
        }

        // Body bank about Z.
        snapshots.ifPresent("body", bone -> bone.setRotZ(bone.getRotZ() + pose[2] * Mth.DEG_TO_RAD));

        // Starting from 0, the first segment takes the absolute angle and later ones take
        // differences. Neck yaws of 10 and 15 give neck1 10 and neck2 5, which sum to 15.
        float prevYaw = 0f;
        float prevPitch = 0f;
        for (int n = 0; n < 5; n++) {
            float yaw = pose[3 + n];
            float pitch = pose[8 + n];
            bend(snapshots, "neck" + (n + 1), yaw - prevYaw, pitch - prevPitch);
            prevYaw = yaw;
            prevPitch = pitch;
        }
        // The head is bent relative to the last neck segment.
        bend(snapshots, "head", pose[13] - prevYaw, pose[14] - prevPitch);

        // ---- Tail ----
        // Tail pitch is applied with the opposite sign.
        float prevTurn = 0f;
        float prevPitchT = 0f;
        for (int n = 0; n < 12; n++) {
            float turn = pose[15 + n];
            // The tail pitch is negated before the difference is taken, so each step is also
            // negated.
            float pitchT = -pose[27 + n];
            bend(snapshots, "tail" + (n + 1), turn - prevTurn, pitchT - prevPitchT);
            prevTurn = turn;
            prevPitchT = pitchT;
        }
    }

    /** Turn the bone by a yaw and pitch delta in degrees, added onto its current rotation. */
    private static void bend(BoneSnapshots snapshots, String bone, float yawDeg, float pitchDeg) {
        snapshots.ifPresent(bone, b -> {
            // Yaw is subtracted and pitch added, so a positive pose yaw gives a negative Y
            // rotation.
            b.setRotY(b.getRotY() - yawDeg * Mth.DEG_TO_RAD);
            b.setRotX(b.getRotX() + pitchDeg * Mth.DEG_TO_RAD);
        });
    }
}
