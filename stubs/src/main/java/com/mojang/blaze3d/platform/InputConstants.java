// Stand-in for Minecraft's InputConstants (not served here): the key codes the mod names.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_V = 86;

    private InputConstants() {
    }
}
