// Stand-in for Minecraft's SingleQuadParticle (not served here): sprite, colour, size and roll; extract records one quad.
package net.minecraft.client.particle;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;
    protected float roll;
    protected float oRoll;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.quadSize = 0.1F * (this.random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        Quaternionf q = new Quaternionf(camera.rotation());
        float r = this.oRoll + (this.roll - this.oRoll) * partialTick;
        if (r != 0.0F) {
            q.rotateZ(r);
        }
        float px = (float) (this.xo + (this.x - this.xo) * partialTick - camera.position().x);
        float py = (float) (this.yo + (this.y - this.yo) * partialTick - camera.position().y);
        float pz = (float) (this.zo + (this.z - this.zo) * partialTick - camera.position().z);
        state.add(getLayer(), px, py, pz, q.x, q.y, q.z, q.w, this.quadSize, getU0(), getU1(), getV0(), getV1(),
                ARGB.colorFromFloat(this.alpha, this.rCol, this.gCol, this.bCol), getLightCoords(partialTick));
    }

    @Override
    public ParticleRenderType getGroup() {
        return ParticleRenderType.SINGLE_QUADS;
    }

    protected abstract Layer getLayer();

    /**
     * A fixed value in this stub, whatever the position; the game's particles read the level's
     * light at their position.
     */
    protected int getLightCoords(float partialTick) {
        return 15728880;
    }

    public void setColor(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    protected float getU0() {
        return sprite.getU0();
    }

    protected float getU1() {
        return sprite.getU1();
    }

    protected float getV0() {
        return sprite.getV0();
    }

    protected float getV1() {
        return sprite.getV1();
    }

    public record Layer(boolean translucent, Identifier textureAtlasLocation, RenderPipeline pipeline) {
        public static final Layer TRANSLUCENT = new Layer(true,
                Identifier.withDefaultNamespace("textures/atlas/particles.png"), RenderPipelines.TRANSLUCENT_PARTICLE);
    }
}
