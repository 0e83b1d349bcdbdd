// Stand-in for Minecraft's RenderSystem (not served here): no GPU; every built pipeline counts as compiled.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static RenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return pipeline;
    }
}
