// Stand-in for Minecraft's Abilities (not served here): a player's flight and creative flags.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean instabuild;
}
