/*
 * Accessors the ender dragon implements, so rework code can reach its DragonRework and read or set
 * the synced integer state.
 */
package com.talmemex.mysticalterrain.boss.dragon;

/**
 * What the ender dragon carries for the rework: its {@link DragonRework} and the synced state value.
 */
public interface DragonReworkHolder {
    DragonRework mysticalterrain$rework();

    int mysticalterrain$state();

    void mysticalterrain$setState(int state);
}
