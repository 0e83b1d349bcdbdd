// Stand-in for Minecraft's InteractionResult (not served here): the outcomes the mod returns.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    FAIL,
    PASS,
    TRY_WITH_EMPTY_HAND
}
