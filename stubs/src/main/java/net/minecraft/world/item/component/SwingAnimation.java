// Stand-in for Minecraft's SwingAnimation (not served here): how long an arm swing lasts.
package net.minecraft.world.item.component;

public record SwingAnimation(int durationTicks) {
    public static final SwingAnimation DEFAULT = new SwingAnimation(6);

    public int duration() {
        return durationTicks;
    }
}
