// Stand-in for Minecraft's Vec2 (not served here): a float pair (used for rotations by the stand-in).
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);

    public final float y;

    public Vec2(float x, float y) {
        // x is dropped here, unlike Minecraft's Vec2, which keeps it as a field.
        this.y = y;
    }
}
