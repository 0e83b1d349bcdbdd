// Stand-in for Minecraft's Relative (not served here): which teleport coordinates are relative.
package net.minecraft.world.entity;

import java.util.Set;

public enum Relative {
    /**
     * Lacks Minecraft's delta constants.
     */
    X, Y, Z, Y_ROT, X_ROT;

    public static final Set<Relative> ROTATION = Set.of(Y_ROT, X_ROT);
}
