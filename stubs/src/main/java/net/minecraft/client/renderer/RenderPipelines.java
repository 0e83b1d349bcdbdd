// Stand-in for Minecraft's RenderPipelines (not served here): the pipelines the mod names, as plain descriptions.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = base("gui_textured", "core/position_tex_color");
    public static final RenderPipeline TRANSLUCENT_PARTICLE = base("translucent_particle", "core/particle");

    private RenderPipelines() {
    }

    /**
     * No vertex format, samplers or uniforms are set here, unlike the game's pipelines.
     */
    private static RenderPipeline base(String name, String shader) {
        return RenderPipeline.builder()
                .withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withVertexShader(Identifier.withDefaultNamespace(shader))
                .withFragmentShader(Identifier.withDefaultNamespace(shader))
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .build();
    }
}
