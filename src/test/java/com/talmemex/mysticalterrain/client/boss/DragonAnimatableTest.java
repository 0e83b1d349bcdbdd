/*
 * Checks which clip the dragon's GeckoLib controller has chosen after one render pass. With no
 * synced rework state, the vanilla phase chooses the clip. A synced state's own clip wins over the
 * phase, and a nonzero death time wins over both. One real dragon is added to the End of the
 * shared test server and drawn through the registered renderer, and its state is written through
 * its DragonReworkHolder view.
 */
package com.talmemex.mysticalterrain.client.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.geckolib.animation.RawAnimation;
import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.boss.dragon.DragonRework;
import com.talmemex.mysticalterrain.boss.dragon.DragonReworkHolder;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class DragonAnimatableTest {
    /**
     * Shared prefix of every clip name the controller is expected to play.
     */
    private static final String P = "animation.ender_dragon.";

    /** Renders one frame of the dragon and returns the clip its controller then plays. */
    private static RawAnimation frame(DragonGeoRenderer renderer, EnderDragon dragon) {
        // Building the render state at partial tick 0 is what advances the controller, so the clip
        // is read only after this call.
        renderer.createRenderState(dragon, 0);
        // The manager is looked up by entity id, so each dragon has its own controller named
        // "main".
        return renderer.getAnimatable().getAnimatableInstanceCache().getManagerForId(dragon.getId())
                .getAnimationControllers().get("main").getCurrentRawAnimation();
    }

    @Test
    void clipFollowsTheSyncedStateElseThePhaseAndDeathOverridesBoth() {
        ServerLevel end = TestHost.server().getLevel(Level.END);
        EnderDragon dragon = new EnderDragon(EntityType.ENDER_DRAGON, end);
        dragon.setPos(0, 80, 0);
        end.addFreshEntity(dragon);
        DragonGeoRenderer renderer = (DragonGeoRenderer) EntityRendererRegistry.get(EntityType.ENDER_DRAGON)
                .create(new EntityRendererProvider.Context());
        DragonReworkHolder synced = (DragonReworkHolder) dragon;

        // No synced state: the vanilla phase picks the clip, hovering for a new dragon.
        assertEquals(RawAnimation.begin().thenLoop(P + "hover"), frame(renderer, dragon));
        // A state with its serial in bits 16-23 plays its clip.
        synced.mysticalterrain$setState(DragonRework.ROAR | 1 << 16);
        // Roar plays once, then the controller falls into the looping flight clip.
        assertEquals(RawAnimation.begin().thenPlay(P + "roar").thenLoop(P + "fly"), frame(renderer, dragon));
        // Back to the normal state (the serial kept), the phase decides again: level flight flies.
        synced.mysticalterrain$setState(DragonRework.NORMAL | 1 << 16);
        dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        assertEquals(RawAnimation.begin().thenLoop(P + "fly"), frame(renderer, dragon));
        // Stunned with serial 3 would pick its own clip, but the death time set next makes the
        // death clip play and hold on its last frame.
        synced.mysticalterrain$setState(DragonRework.STUNNED | 3 << 16);
        dragon.dragonDeathTime = 1;
        assertEquals(RawAnimation.begin().thenPlayAndHold(P + "death"), frame(renderer, dragon));
        // Removes the dragon so it does not stay in the shared End level for later tests.
        dragon.discard();
    }
}
