/*
 * Adds the screen-shake offset from VfxClient.cameraOffset to the camera after each vanilla
 * update; yaw and pitch go through setRotation, and any roll is then turned onto the resulting
 * quaternion.
 */
package com.talmemex.mysticalterrain.client.mixin;

import com.talmemex.mysticalterrain.client.vfx.VfxClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(Camera.class)
public abstract class CameraShakeMixin {

    @Shadow
    private float xRot;

    @Shadow
    private float yRot;

    @Shadow
    @Final
    private Quaternionf rotation;

    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Inject(method = "update", at = @At("TAIL"))
    private void mysticalterrain$shake(DeltaTracker deltaTracker, CallbackInfo ci) {
        // The partial tick lets the shake shrink smoothly between ticks.
        float partial = deltaTracker.getGameTimeDeltaPartialTick(false);
        float[] o = VfxClient.cameraOffset(partial);
        if (o != null) {
            this.setRotation(this.yRot + o[0], this.xRot + o[1]);
            // Roll arrives in degrees and is turned into radians (pi/180); it is applied after
            // setRotation so it acts on the rotation that call leaves, and a zero roll skips it.
            if (o.length > 2 && o[2] != 0) {
                this.rotation.rotateZ(o[2] * 0.017453292F);
            }
        }
    }

}
