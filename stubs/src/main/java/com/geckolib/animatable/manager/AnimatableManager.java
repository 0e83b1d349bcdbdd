// Stand-in for GeckoLib's AnimatableManager (not served here): an animatable instance's controllers and data.
package com.geckolib.animatable.manager;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.constant.dataticket.DataTicket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class AnimatableManager<T extends GeoAnimatable> {
    public record ControllerRegistrar(List<AnimationController<?>> controllers) {
        public ControllerRegistrar add(AnimationController<?> controller) {
            controllers.add(controller);
            return this;
        }
    }

    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();
    private final Map<DataTicket<?>, Object> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(T animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>());
        animatable.registerControllers(registrar);
        for (AnimationController<?> controller : registrar.controllers()) {
            controllers.put(controller.getName(), (AnimationController<T>) controller);
        }
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return controllers;
    }

    public <D> @Nullable D getAnimatableData(DataTicket<D> ticket) {
        return ticket.type().cast(data.get(ticket));
    }

    public <D> void setAnimatableData(DataTicket<D> ticket, D value) {
        data.put(ticket, value);
    }

    /**
     * A null controller name finds no controller in this stub, so nothing plays; GeckoLib treats
     * null as any controller and triggers the first one that knows the clip.
     */
    public void tryTriggerAnimation(String controllerName, String animName) {
        AnimationController<T> controller = controllers.get(controllerName);
        if (controller != null) {
            controller.tryTriggerAnimation(animName);
        }
    }

    public void stopTriggeredAnimation(String controllerName, @Nullable String animName) {
        AnimationController<T> controller = controllers.get(controllerName);
        if (controller != null) {
            controller.stopTriggeredAnimation(animName);
        }
    }

    // The host's animation step (a frame): runs every controller's handler with the frame's render data.
    public void animate(Map<DataTicket<?>, Object> renderData, boolean isMoving) {
        for (AnimationController<T> controller : controllers.values()) {
            controller.process(new AnimationTest<>(this, controller, renderData, isMoving));
        }
    }
}
