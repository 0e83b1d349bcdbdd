package com.talmemex.mysticalterrain.client.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.talmemex.mysticalterrain.MysticalTerrain;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.RenderPipelines;

/**
 * Additive and soft particle layers, cloned from the vanilla {@code TRANSLUCENT_PARTICLE}
 * pipeline with a swapped blend and fragment shader, built lazily on first use.
 * <p>
 * A cloned pipeline is checked against {@link RenderSystem#getCompiledPipelineNullable} right
 * after it is built; if it is unavailable the layer falls back to the translucent one. Both
 * layers also fall back while an Iris shader pack is in use, and
 * {@code -Dmysticalterrain.vfx.soft=true} disables the additive layer.
 */
@Environment(EnvType.CLIENT)
public final class VfxLayers {

    /**
     * Built on first use. The failed flags make a failed build permanent for the session.
     */
    private static SingleQuadParticle.Layer additive;
    private static SingleQuadParticle.Layer soft;
    private static boolean additiveFailed;
    private static boolean softFailed;
    private static Method shaderPackInUse;
    private static Object irisApi;
    private static boolean irisChecked;

    private VfxLayers() {
    }

    private static boolean shaderPack() {
        // Iris is looked up by reflection only once. If it is absent, irisApi stays null and is
        // never rechecked.
        if (!irisChecked) {
            irisChecked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                shaderPackInUse = api.getMethod("isShaderPackInUse");
            } catch (Throwable ignored) {
                irisApi = null;
            }
        }
        if (irisApi == null) {
            return false;
        }
        try {
            return (Boolean) shaderPackInUse.invoke(irisApi);
        } catch (Throwable t) {
            return true; // present but undecidable: treat as in use
        }
    }

    /** True when additive boss particles will actually apply (false = translucent fallback). */
    public static boolean additiveUsable() {
        // The system property is read on every call, not cached.
        return !additiveFailed && !Boolean.getBoolean("mysticalterrain.vfx.soft")
                && !shaderPack() && additive() != SingleQuadParticle.Layer.TRANSLUCENT;
    }

    /** True when soft smoke will actually apply (false = translucent fallback). */
    public static boolean softUsable() {
        return !softFailed && !shaderPack() && soft() != SingleQuadParticle.Layer.TRANSLUCENT;
    }

    public static SingleQuadParticle.Layer additive() {
        // After a failure this always returns TRANSLUCENT without retrying.
        if (additive == null && !additiveFailed) {
            try {
                additive = layer("vfx_additive", BlendFunction.ADDITIVE);
            } catch (Throwable t) {
                MysticalTerrain.LOGGER.warn("Additive boss effects unavailable, using translucent: {}",
                        t.getMessage());
                additiveFailed = true;
            }
        }
        return additiveFailed ? SingleQuadParticle.Layer.TRANSLUCENT : additive;
    }

    public static SingleQuadParticle.Layer soft() {
        if (soft == null && !softFailed) {
            try {
                soft = layer("vfx_soft", BlendFunction.TRANSLUCENT);
            } catch (Throwable t) {
                MysticalTerrain.LOGGER.warn("Soft boss smoke unavailable, using translucent: {}",
                        t.getMessage());
                softFailed = true;
            }
        }
        return softFailed ? SingleQuadParticle.Layer.TRANSLUCENT : soft;
    }

    /** Draw order among same-type particles: translucent (0), soft (1), additive (2). */
    static int order(SingleQuadParticle.Layer layer) {
        // Only layers that were actually built count, so an unbuilt or failed layer sorts as 0.
        if (additive != null && additive != SingleQuadParticle.Layer.TRANSLUCENT && additive.equals(layer)) {
            return 2;
        }
        if (soft != null && soft != SingleQuadParticle.Layer.TRANSLUCENT && soft.equals(layer)) {
            return 1;
        }
        return 0;
    }

    private static SingleQuadParticle.Layer layer(String name, BlendFunction blend) {
        // Everything except the location, fragment shader, blend and culling is copied from the
        // translucent particle pipeline.
        RenderPipeline base = RenderPipelines.TRANSLUCENT_PARTICLE;
        RenderPipeline.Builder b = RenderPipeline.builder()
                .withLocation(MysticalTerrain.id("pipeline/" + name))
                .withVertexShader(base.getShaders().get(ShaderType.VERTEX))
                .withFragmentShader(MysticalTerrain.id("core/" + name))
                .withDepthStencilState(base.getDepthStencilState())
                .withPolygonMode(base.getPolygonMode())
                .withPrimitiveTopology(base.getPrimitiveTopology())
                .withCull(false)
                .withColorTargetState(new ColorTargetState(blend));
        for (int i = 0; i < base.getVertexFormatBindings().size(); i++) {
            b.withVertexBinding(i, base.getVertexFormatBinding(i));
        }
        for (BindGroupLayout layout : base.getBindGroupLayouts()) {
            b.withBindGroupLayout(layout);
        }
        // Define values are strings. They are re-added as int when parseable, else as float; a
        // non-numeric value throws and the caller falls back.
        base.getShaderDefines().values().forEach((k, v) -> {
            try {
                b.withShaderDefine(k, Integer.parseInt(v));
            } catch (NumberFormatException e) {
                b.withShaderDefine(k, Float.parseFloat(v));
            }
        });
        base.getShaderDefines().flags().forEach(b::withShaderDefine);
        RenderPipeline pipeline = b.build();
        // fail here, so the caller falls back, if the backend has no compiled pipeline for the clone
        try {
            if (RenderSystem.getCompiledPipelineNullable(pipeline) == null) {
                throw new IllegalStateException("Pipeline not compiled in cache: " + pipeline.getLocation());
            }
        } catch (Throwable t) {
            // Any failure is wrapped in an IllegalStateException, so additive() and soft() log it
            // and mark the layer failed.
            throw new IllegalStateException("Pipeline unavailable: " + pipeline.getLocation(), t);
        }
        // Uses the translucent layer's atlas, so particle sprites resolve the same on every layer.
        return new SingleQuadParticle.Layer(true,
                SingleQuadParticle.Layer.TRANSLUCENT.textureAtlasLocation(), pipeline);
    }
}
