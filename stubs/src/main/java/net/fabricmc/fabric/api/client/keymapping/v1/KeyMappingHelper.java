// Stand-in for Fabric API's KeyMappingHelper (not served here): KeyMapping's constructor already registers it by name.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        // Returned untouched here; Fabric API also adds the mapping to the game's controls.
        return keyMapping;
    }
}
