// Stand-in for Minecraft's PoseStack (not served here): one model matrix that translations and rotations change; nothing is drawn.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import org.joml.Matrix4f;

public class PoseStack {
    private final Matrix4f pose = new Matrix4f();

    public void translate(double x, double y, double z) {
        pose.translate((float) x, (float) y, (float) z);
    }

    public void rotateDegrees(Axis axis, float degrees) {
        pose.rotate(axis.rotationDegrees(degrees));
    }
}
