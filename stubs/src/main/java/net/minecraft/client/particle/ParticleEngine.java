// Stand-in for Minecraft's ParticleEngine (not served here): groups, ticks and counts client particles; nothing is drawn.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ParticleEngine {
    private static final Map<ParticleRenderType, Function<ParticleEngine, ? extends ParticleGroup<?>>> GROUPS = new HashMap<>();
    private static final List<ParticleRenderType> ORDER = new ArrayList<>(List.of(ParticleRenderType.SINGLE_QUADS));

    private final Map<ParticleRenderType, ParticleGroup<?>> groups = new LinkedHashMap<>();

    public static void registerGroup(ParticleRenderType type, Function<ParticleEngine, ? extends ParticleGroup<?>> factory) {
        GROUPS.put(type, factory);
    }

    // The group "after" is drawn right after "before".
    public static void registerOrdering(ParticleRenderType before, ParticleRenderType after) {
        ORDER.remove(after);
        int i = ORDER.indexOf(before);
        ORDER.add(i < 0 ? ORDER.size() : i + 1, after);
    }

    @SuppressWarnings("unchecked")
    public void add(Particle particle) {
        ParticleGroup<Particle> group = (ParticleGroup<Particle>) groups.computeIfAbsent(particle.getGroup(), type -> {
            Function<ParticleEngine, ? extends ParticleGroup<?>> factory = GROUPS.get(type);
            return factory != null ? factory.apply(this) : new QuadGroup(this);
        });
        group.add(particle);
    }

    public void tick() {
        for (ParticleGroup<?> group : groups.values()) {
            group.tickParticles();
        }
    }

    public int count() {
        int n = 0;
        for (ParticleGroup<?> group : groups.values()) {
            n += group.size();
        }
        return n;
    }

    public List<QuadParticleRenderState> extract(Frustum frustum, Camera camera, float partialTick) {
        List<QuadParticleRenderState> states = new ArrayList<>();
        List<ParticleRenderType> order = new ArrayList<>(ORDER);
        for (ParticleRenderType type : groups.keySet()) {
            if (!order.contains(type)) {
                order.add(type);
            }
        }
        for (ParticleRenderType type : order) {
            ParticleGroup<?> group = groups.get(type);
            if (group != null && !group.isEmpty()) {
                states.add(group.extractRenderState(frustum, camera, partialTick));
            }
        }
        return states;
    }

    public void clear() {
        groups.clear();
    }

    private static final class QuadGroup extends ParticleGroup<Particle> {
        QuadGroup(ParticleEngine engine) {
            super(engine);
        }

        @Override
        public QuadParticleRenderState extractRenderState(Frustum frustum, Camera camera, float partialTick) {
            QuadParticleRenderState state = new QuadParticleRenderState();
            for (Particle particle : particles) {
                if (particle instanceof SingleQuadParticle quad) {
                    quad.extract(state, camera, partialTick);
                }
            }
            return state;
        }
    }
}
