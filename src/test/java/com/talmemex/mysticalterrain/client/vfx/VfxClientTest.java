/*
 * Fires the mod's visual effects from the server level and inspects what the local client then
 * draws. A screen effect gives a full-screen tinted fill with an impact-lines overlay, and shakes
 * the camera until it runs out. Cast particles are counted, drawn with soft ones before additive
 * ones, and thinned when the particle setting is decreased. Both tests start from a quiet player,
 * so effects from earlier tests do not leak into the frame.
 */
package com.talmemex.mysticalterrain.client.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphicsExtractor.Draw;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class VfxClientTest {
    /** The local player in a fresh area, with any earlier screen effect run out. */
    private static ServerPlayer quietPlayer(BlockPos at) {
        ServerPlayer p = TestHost.clientPlayer(at);
        // Sixty client ticks outlast the ten-tick effects these tests start, so any earlier effect
        // has run out.
        for (int i = 0; i < 60; i++) {
            TestHost.clientTick();
        }
        return p;
    }

    /** The camera at the player's eyes, looking at yaw 30 and pitch 10, after one frame's update. */
    private static Camera camera(ServerPlayer p) {
        // A new camera each call, so any shake seen comes only from the current effect state.
        Camera camera = new Camera();
        camera.setup(p.getEyePosition(), 30, 10);
        // The update applies any active camera offset on top of the rotation just set.
        camera.update(Minecraft.getInstance().getDeltaTracker());
        return camera;
    }

    @Test
    void screenEffectFlashesAndShakesTheCameraUntilItRunsOut() {
        BlockPos o = TestHost.area();
        ServerPlayer p = quietPlayer(o);
        ServerLevel level = TestHost.overworld();
        Vec3 at = Vec3.atBottomCenterOf(o).add(3, 0, 0);
        // A weaker flash after a stronger one is ignored.
        Vfx.impactFrame(level, at, 10, 0xFF2200, 0.8F);
        Vfx.flash(level, at, 10, 0x0000FF, 0.1F);
        List<Draw> draws = TestHost.frame();
        Draw flash = draws.get(0);
        // The first draw is a 480 by 270 fill from the origin in the impact frame's red, not the
        // later blue flash.
        assertEquals(List.of("fill", 0F, 0F, 480, 270, 0xFF2200), List.of(flash.kind(), flash.x(), flash.y(), flash.w(),
                flash.h(), flash.color() & 0xFFFFFF));
        // The alpha in the top byte must be above zero for the tint to show.
        assertTrue(flash.color() >>> 24 > 0);
        assertTrue(draws.stream().anyMatch(d -> d.texture() != null && d.texture().getPath().endsWith("impact_lines.png")));
        assertNotNull(VfxClient.cameraOffset(0));
        // The yaw no longer equals the 30 it was set to, which shows the shake.
        assertNotEquals(30F, camera(p).yRot());

        // Ten client ticks run out an effect started with duration 10.
        for (int i = 0; i < 10; i++) {
            TestHost.clientTick();
        }
        assertEquals(List.of(), TestHost.frame());
        assertNull(VfxClient.cameraOffset(0));
        Camera still = camera(p);
        // Without an effect, the camera keeps exactly the rotation it was given.
        assertEquals(List.of(30F, 10F), List.of(still.yRot(), still.xRot()));
    }

    @Test
    void castIsReplayedAsParticlesDrawnSoftBeforeAdditiveAndThinnedByTheParticleSetting() {
        BlockPos o = TestHost.area();
        ServerPlayer p = quietPlayer(o);
        ServerLevel level = TestHost.overworld();
        ParticleEngine engine = Minecraft.getInstance().particleEngine;
        Vec3 at = Vec3.atBottomCenterOf(o).add(2, 1, 0);
        // Counted first, since earlier effects may leave particles alive.
        int before = engine.count();
        // Additive sparks first, soft smoke after: the smoke is drawn first all the same.
        Vfx.sparks(level, at, 0xFFAA00, 10, 0.4, 0.2);
        Vfx.smoke(level, at, 0x404040, 6, 1, 1);
        // The counts asked for add up: 10 sparks plus 6 smoke.
        assertEquals(before + 16, engine.count());
        // Smoke fades in: two ticks on, every new particle is drawn.
        TestHost.clientTick();
        TestHost.clientTick();
        List<Integer> order = new ArrayList<>();
        // Extracted with a fresh frustum at partial tick 0; the quads come out in drawing order.
        for (QuadParticleRenderState state : engine.extract(new Frustum(), camera(p), 0)) {
            for (QuadParticleRenderState.Quad quad : state.quads) {
                SingleQuadParticle.Layer layer = quad.layer();
                // Ranks each quad's layer: 0 for other layers, 1 for soft, 2 for additive.
                order.add(layer == VfxLayers.additive() ? 2 : layer == VfxLayers.soft() ? 1 : 0);
            }
        }
        assertTrue(order.contains(1) && order.contains(2), order.toString());
        // The ranks must not decrease, so every soft quad comes before any additive quad.
        assertEquals(order.stream().sorted().toList(), order);

        Minecraft.getInstance().options.particles().set(ParticleStatus.DECREASED);
        try {
            int count = engine.count();
            Vfx.sparks(level, at, 0xFFAA00, 10, 0.4, 0.2);
            // With the decreased setting, 10 requested sparks give 5.
            assertEquals(count + 5, engine.count());
        } finally {
            // Restored even on failure, so later tests spawn the full count.
            Minecraft.getInstance().options.particles().set(ParticleStatus.ALL);
        }
    }
}
