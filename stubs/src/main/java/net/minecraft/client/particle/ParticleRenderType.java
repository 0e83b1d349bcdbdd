// Stand-in for Minecraft's ParticleRenderType (not served here): a named particle group key.
package net.minecraft.client.particle;

public record ParticleRenderType(String name, String debugName) {
    public static final ParticleRenderType SINGLE_QUADS = new ParticleRenderType("SINGLE_QUADS", "single_quads");
}
