// Stand-in for Minecraft's InteractionHand (not served here): the two hands.
package net.minecraft.world;

public enum InteractionHand {
    /**
     * No OFF_HAND here, unlike Minecraft.
     */
    MAIN_HAND
}
