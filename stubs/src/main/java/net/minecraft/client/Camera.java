// Stand-in for Minecraft's Camera (not served here): position and yaw/pitch rotation; mixin target of update.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    // Called once per frame; CameraShakeMixin injects at its TAIL.
    public void update(DeltaTracker deltaTracker) {
        this.setRotation(this.yRot, this.xRot);
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0.0F);
    }

    // Stand-in for the host placing the camera (at the player's eyes in the game).
    public void setup(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.setRotation(yRot, xRot);
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }
}
