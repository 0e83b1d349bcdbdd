// Stand-in for GeckoLib's AnimationTest (not served here): what a controller's handler sees in one animation step.
package com.geckolib.animation.state;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.constant.dataticket.DataTicket;

import java.util.Map;

public record AnimationTest<T extends GeoAnimatable>(AnimatableManager<T> manager, AnimationController<T> controller,
        Map<DataTicket<?>, Object> data, boolean isMoving) {
    public <D> D getDataOrDefault(DataTicket<D> ticket, D defaultValue) {
        Object value = data.get(ticket);
        return value == null ? defaultValue : ticket.type().cast(value);
    }

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }

    public boolean isCurrentAnimation(RawAnimation animation) {
        return animation.equals(controller.getCurrentRawAnimation());
    }

    public void setControllerSpeed(float speed) {
        // Has no effect in this stub because the controller's speed setter is empty, whereas
        // GeckoLib changes playback speed.
        controller.setAnimationSpeed(speed);
    }
}
