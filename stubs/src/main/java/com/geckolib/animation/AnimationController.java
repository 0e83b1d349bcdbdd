// Stand-in for GeckoLib's AnimationController (not served here): which clip plays or was triggered, blend and speed.
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationTest<A> test);
    }

    private final String name;
    private final AnimationStateHandler<T> handler;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    private @Nullable RawAnimation currentAnimation;
    private @Nullable String triggeredAnimation;

    /**
     * transitionTicks is ignored in this stub, whereas GeckoLib blends between clips over that
     * many ticks.
     */
    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
        triggerableAnimations.put(animName, animation);
        return this;
    }

    public AnimationController<T> additiveAnimations() {
        return this;
    }

    /**
     * Empty in this stub, unlike GeckoLib, which stores the new blend length.
     */
    public void setTransitionTicks(int ticks) {
    }

    /**
     * Empty in this stub, so clips never change speed; GeckoLib scales playback by this value.
     */
    public void setAnimationSpeed(double speed) {
    }

    public @Nullable RawAnimation getCurrentRawAnimation() {
        return currentAnimation;
    }

    public void setAnimation(RawAnimation animation) {
        currentAnimation = animation;
    }

    // Forgets the current clip, so setting it again starts it from the top.
    public void reset() {
        currentAnimation = null;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) {
            return false;
        }
        triggeredAnimation = animName;
        currentAnimation = animation;
        return true;
    }

    public void stopTriggeredAnimation(@Nullable String animName) {
        if (triggeredAnimation != null && (animName == null || animName.equals(triggeredAnimation))) {
            triggeredAnimation = null;
            currentAnimation = null;
        }
    }

    // One animation step: a triggered clip keeps the controller until stopped, else the handler picks the clip.
    public void process(AnimationTest<T> test) {
        if (triggeredAnimation == null && handler.handle(test) == PlayState.STOP) {
            currentAnimation = null;
        }
    }
}
