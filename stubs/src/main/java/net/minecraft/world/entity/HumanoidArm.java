// Stand-in for Minecraft's HumanoidArm (not served here): left or right arm.
package net.minecraft.world.entity;

/**
 * Only RIGHT here; Minecraft's HumanoidArm also has LEFT.
 */
public enum HumanoidArm {
    RIGHT
}
