// Stand-in for Minecraft's LocalPlayer (not served here): the client's player; right-handed, no input handling.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    public HumanoidArm getMainArm() {
        // The main arm is fixed to the right in this stub; the game reads it from the player's
        // options.
        return HumanoidArm.RIGHT;
    }

    public float getTicksUsingItem(float partialTick) {
        return this.isUsingItem() ? this.getTicksUsingItem() + partialTick : 0.0F;
    }
}
