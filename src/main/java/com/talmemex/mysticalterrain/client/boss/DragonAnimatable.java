/*
 * Drives the Ender Dragon's GeckoLib animation through one controller that picks a clip on every
 * animation pass. The choice reads data tickets from DragonGeoRenderer. DYING overrides
 * everything; otherwise the STATE number goes through byState, and if that gives no clip, byPhase
 * uses the vanilla phase id and then the TURN and CLIMB values. The last SERIAL seen is stored in
 * the manager's per-animatable data, so a change between passes can restart the current clip.
 */
package com.talmemex.mysticalterrain.client.boss;

import com.geckolib.animatable.GeoReplacedEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.util.GeckoLibUtil;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;

import org.jspecify.annotations.Nullable;

/**
 * GeckoLib animatable for the Ender Dragon, as a {@link GeoReplacedEntity} on the
 * dragon entity type. The clip is chosen from the synced boss state; without one it
 * falls back to the vanilla dragon phase and the flight turn/climb.
 *
 * <p>Looping states blend over 7 ticks, one-shot states over 2. The controller also
 * force-replays when a fresh serial arrives while the same clip is already current.
 */
@Environment(EnvType.CLIENT)
public class DragonAnimatable implements GeoReplacedEntity {

    /**
     * Every clip name built by loop, hold and then starts with this, so the keys in the animation
     * file must carry the same prefix.
     */
    private static final String PREFIX = "animation.ender_dragon.";
    /**
     * Holds the serial from the previous pass. It is null until the first pass stores one, so the
     * very first pass never triggers a reset.
     */
    private static final DataTicket<Integer> SEEN_SERIAL =
            DataTicket.create("mysticalterrain_dragon_seen_serial", Integer.class);

    /**
     * Also used as the controller's starting transition length at registration. After that,
     * animate sets the length on every pass.
     */
    private static final int LOOP_BLEND = 7;
    private static final int ONE_SHOT_BLEND = 2;

    private static final RawAnimation FLY = loop("fly");
    private static final RawAnimation FLY_FAST = loop("fly_fast");
    private static final RawAnimation CLIMB = loop("climb");
    private static final RawAnimation GLIDE = loop("glide");
    private static final RawAnimation BANK_LEFT = loop("bank_left");
    private static final RawAnimation BANK_RIGHT = loop("bank_right");
    private static final RawAnimation HOVER = loop("hover");
    /**
     * Plays takeoff once and then loops fly, so the dragon settles into flight without another
     * clip change.
     */
    private static final RawAnimation TAKEOFF = then("takeoff", "fly");
    /**
     * Stays on the last landing frame until the phase moves on, instead of looping the touchdown.
     */
    private static final RawAnimation LAND = hold("land");
    private static final RawAnimation SCAN = loop("perch_scan");
    private static final RawAnimation SUMMON = hold("summon");
    private static final RawAnimation DEATH = hold("death");

    private static final RawAnimation PHASE_1 = then("phase_1", "hover");
    private static final RawAnimation PHASE_2 = then("phase_2", "hover");
    private static final RawAnimation PHASE_3 = then("phase_3", "hover");
    private static final RawAnimation CRASH = then("crash", "stunned");
    private static final RawAnimation STAGGER = then("stagger", "stunned");
    private static final RawAnimation STUNNED = loop("stunned");
    private static final RawAnimation RECOVER = then("recover", "perch");

    private static final RawAnimation FIREBALL = then("fireball", "fly");
    private static final RawAnimation STRAFE_BREATH = then("strafe_breath", "fly");
    private static final RawAnimation RAKE_DIVE = then("rake_dive", "fly");
    private static final RawAnimation ROAR = then("roar", "fly");
    private static final RawAnimation TALON_RAPTURE = then("talon_rapture", "fly");
    private static final RawAnimation WING_WARD = then("wing_ward", "hover");
    private static final RawAnimation VOID_BEAM = then("void_beam", "hover");
    private static final RawAnimation GRAVITY_WELL = then("gravity_well", "hover");
    private static final RawAnimation METEOR_RAIN = then("meteor_rain", "hover");
    private static final RawAnimation OBLIVION_NOVA = then("oblivion_nova", "hover");
    private static final RawAnimation CRYSTAL_RECALL = loop("crystal_recall");

    private static final RawAnimation SHATTERDIVE = then("shatterdive", "dive");
    private static final RawAnimation DIVE = loop("dive");
    private static final RawAnimation SLAM = then("slam", "perch");

    // Perched clips.
    private static final RawAnimation BREATH = loop("breath");
    private static final RawAnimation PERCH_ROAR = then("perch_roar", "perch");
    private static final RawAnimation BREATH_SWEEP = then("breath_sweep", "perch");
    private static final RawAnimation TAIL_SWEEP = then("tail_sweep", "perch");
    private static final RawAnimation RENDING_BITE = then("rending_bite", "perch");
    private static final RawAnimation VOID_FISSURE = then("void_fissure", "perch");
    private static final RawAnimation WING_STORM = then("wing_storm", "perch");
    private static final RawAnimation POUNCE = then("pounce", "perch");

    /**
     * One instance cache per animatable, handed back to GeckoLib unchanged by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Repeats the clip for as long as it stays selected.
     */
    private static RawAnimation loop(String clip) {
        return RawAnimation.begin().thenLoop(PREFIX + clip);
    }

    /**
     * Plays the clip once and freezes on its final frame.
     */
    private static RawAnimation hold(String clip) {
        return RawAnimation.begin().thenPlayAndHold(PREFIX + clip);
    }

    /**
     * Plays clip once and then loops next. Most attack clips use this to return to fly, hover,
     * perch, stunned or dive.
     */
    private static RawAnimation then(String clip, String next) {
        return RawAnimation.begin().thenPlay(PREFIX + clip).thenLoop(PREFIX + next);
    }

    @Override
    public EntityType<?> getReplacingEntityType() {
        return EntityTypes.ENDER_DRAGON;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller does all the work, so death, state and phase clips replace one
        // another rather than layering.
        controllers.add(new AnimationController<>("main", LOOP_BLEND, this::animate));
    }

    private PlayState animate(AnimationTest<DragonAnimatable> test) {
        // Checked first so that death wins over any state or phase. A missing ticket counts as not
        // dying.
        if (test.getDataOrDefault(DragonGeoRenderer.DYING, false)) {
            test.controller().setTransitionTicks(ONE_SHOT_BLEND);
            return test.setAndContinue(DEATH);
        }

        // A missing ticket gives 0. byState has no clip for 0, so that case falls through to the
        // phase logic.
        int state = test.getDataOrDefault(DragonGeoRenderer.STATE, 0);
        // Looping states (none, fast fly, fly, crystal recall, climb, dive, stunned) blend
        // slowly; one-shot entries cut in quickly.
        boolean loopish = state == 0
                || state == 30
                || state == 31
                || state == 3
                || state == 4
                || state == 8
                || state == 7;
        // Set before the clip is chosen so the new length applies to the change this pass makes.
        // For example, state 9 (fireball) is not loopish and cuts in over 2 ticks.
        test.controller().setTransitionTicks(loopish ? LOOP_BLEND : ONE_SHOT_BLEND);

        RawAnimation animation = byState(state);
        // A state of 0, or a number outside 1 to 31 such as 42, lands here.
        if (animation == null) animation = byPhase(test);

        // A new serial while the same clip is already current restarts it, so repeated
        // casts of one state replay instead of staying on the held frame.
        int serial = test.getDataOrDefault(DragonGeoRenderer.SERIAL, 0);
        // Example: the stored serial is 4 and this pass brings 5 while FIREBALL is still current.
        // The controller is reset, so the clip plays again from its start.
        Integer seen = test.manager().getAnimatableData(SEEN_SERIAL);
        if (seen != null && seen != serial && state != 0
                && test.isCurrentAnimation(animation)) {
            test.controller().reset();
        }
        // Stored on every pass, including passes with no reset, so each change of serial causes
        // only one restart. State 0 is excluded above, so phase-driven clips never restart this
        // way.
        test.manager().setAnimatableData(SEEN_SERIAL, serial);

        return test.setAndContinue(animation);
    }

    /** Clip for a synced boss state, or null (uses {@link #byPhase}). */
    private static @Nullable RawAnimation byState(int state) {
        // Each state from 1 to 31 maps to exactly one clip. Every other value returns null.
        return switch (state) {
            case 1 -> SUMMON;
            case 2 -> BREATH_SWEEP;
            case 3 -> CRYSTAL_RECALL;
            case 4 -> CLIMB;
            case 5 -> SLAM;
            case 6 -> ROAR;
            case 7 -> STUNNED;
            case 8 -> DIVE;
            case 9 -> FIREBALL;
            case 10 -> STRAFE_BREATH;
            case 11 -> RAKE_DIVE;
            case 12 -> TALON_RAPTURE;
            case 13 -> WING_WARD;
            case 14 -> VOID_BEAM;
            case 15 -> GRAVITY_WELL;
            case 16 -> METEOR_RAIN;
            case 17 -> SHATTERDIVE;
            case 18 -> OBLIVION_NOVA;
            case 19 -> TAIL_SWEEP;
            case 20 -> RENDING_BITE;
            case 21 -> VOID_FISSURE;
            case 22 -> WING_STORM;
            case 23 -> POUNCE;
            case 24 -> CRASH;
            case 25 -> STAGGER;
            case 26 -> RECOVER;
            case 27 -> PHASE_1;
            case 28 -> PHASE_2;
            case 29 -> PHASE_3;
            case 30 -> FLY_FAST;
            case 31 -> FLY;
            default -> null;
        };
    }

    private static RawAnimation byPhase(AnimationTest<DragonAnimatable> test) {
        // Without phase data this defaults to the holding-pattern id, which none of the checks
        // below match. Flight then follows turn and climb.
        int phase = test.getDataOrDefault(DragonGeoRenderer.PHASE, EnderDragonPhase.HOLDING_PATTERN.getId());
        if (phase == EnderDragonPhase.SITTING_FLAMING.getId()) return BREATH;
        if (phase == EnderDragonPhase.SITTING_ATTACKING.getId()) return PERCH_ROAR;
        if (phase == EnderDragonPhase.SITTING_SCANNING.getId()) return SCAN;
        if (phase == EnderDragonPhase.HOVERING.getId()) return HOVER;
        if (phase == EnderDragonPhase.TAKEOFF.getId()) return TAKEOFF;
        if (phase == EnderDragonPhase.LANDING.getId()) return LAND;
        if (phase == EnderDragonPhase.LANDING_APPROACH.getId()) return GLIDE;
        if (phase == EnderDragonPhase.CHARGING_PLAYER.getId()) return FLY_FAST;

        // Turn is checked before climb, so banking wins. Example: turn 15 with climb 2 gives
        // BANK_RIGHT.
        float turn = test.getDataOrDefault(DragonGeoRenderer.TURN, 0.0F);
        float climb = test.getDataOrDefault(DragonGeoRenderer.CLIMB, 0.0F);
        // The limits are strict, so a turn of exactly 12 or a climb of exactly 1.2 falls through
        // to plain FLY.
        if (turn > 12.0F) return BANK_RIGHT;
        if (turn < -12.0F) return BANK_LEFT;
        if (climb > 1.2F) return CLIMB;
        if (climb < -1.2F) return GLIDE;
        return FLY;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the cache created with this object, so GeckoLib keeps its animation state in one
        // place.
        return cache;
    }
}
