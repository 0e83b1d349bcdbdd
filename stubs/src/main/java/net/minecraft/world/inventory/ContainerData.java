// Stand-in for Minecraft's ContainerData (not served here): a few ints a menu syncs to its screen.
package net.minecraft.world.inventory;

/**
 * Lacks Minecraft's getCount.
 */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);
}
