/*
 * Per-frame extraction for the mod's effect particles. It clears the one state object, collects
 * the particles that report themselves visible in the frustum, orders them by their layer's rank,
 * and lets each one write itself into the state. The same object is returned every frame and
 * refilled on the next call.
 */
package com.talmemex.mysticalterrain.client.vfx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Camera;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

/**
 * The VFX particles' group: each frame it keeps the visible ones, draws them in
 * {@link VfxLayers#order} of their layer, and extracts them into one reused render state.
 */
@Environment(EnvType.CLIENT)
public class VfxParticleGroup extends ParticleGroup<VfxParticle> {
    /**
     * Reused across frames and cleared at the start of every extraction, so it only ever holds the
     * latest frame.
     */
    private final QuadParticleRenderState state = new QuadParticleRenderState();

    public VfxParticleGroup(ParticleEngine engine) {
        super(engine);
    }

    @Override
    public QuadParticleRenderState extractRenderState(Frustum frustum, Camera camera, float partialTick) {
        state.clear();
        List<VfxParticle> visible = new ArrayList<>();
        for (VfxParticle p : particles) {
            if (p.visible(frustum)) {
                visible.add(p);
            }
        }
        // A stable sort keeps the spawn order within one layer.
        visible.sort(Comparator.comparingInt(p -> VfxLayers.order(p.getLayer())));
        for (VfxParticle p : visible) {
            p.extract(state, camera, partialTick);
        }
        return state;
    }
}
