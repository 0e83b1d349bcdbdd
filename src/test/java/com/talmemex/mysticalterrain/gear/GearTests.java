package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.TestHost;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/** Shared steps of the gear tests. */
final class GearTests {
    private GearTests() {
    }

    /**
     * Whole server ticks. Until the mixin agent runs, the End's DragonRitual fails with a ClassCastException every 100
     * End ticks (it reaches EnderDragonFight through a mixin accessor); such a tick is finished with its end event.
     */
    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            try {
                TestHost.tick(1);
            } catch (ClassCastException e) {
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(TestHost.server());
            }
        }
    }
}
