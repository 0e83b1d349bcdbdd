// Stand-in for Minecraft's ParticleGroup (not served here): holds and ticks the particles of one render type.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

import java.util.ArrayList;
import java.util.List;

public abstract class ParticleGroup<P extends Particle> {
    protected final List<P> particles = new ArrayList<>();

    /**
     * The engine argument is ignored here, while the game's group keeps it in a field.
     */
    protected ParticleGroup(ParticleEngine engine) {
    }

    public void add(P particle) {
        particles.add(particle);
    }

    public void tickParticles() {
        for (P particle : List.copyOf(particles)) {
            particle.tick();
        }
        particles.removeIf(p -> !p.isAlive());
    }

    public int size() {
        return particles.size();
    }

    public boolean isEmpty() {
        return particles.isEmpty();
    }

    public abstract QuadParticleRenderState extractRenderState(Frustum frustum, Camera camera, float partialTick);
}
