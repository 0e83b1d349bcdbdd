// Stand-in for Minecraft's ParticleEngine (not served here): makes particles through the registered providers, groups, ticks and counts them; nothing is drawn.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

public class ParticleEngine {
    private static final Map<ParticleRenderType, Function<ParticleEngine, ? extends ParticleGroup<?>>> GROUPS = new HashMap<>();
    private static final List<ParticleRenderType> ORDER = new ArrayList<>(List.of(ParticleRenderType.SINGLE_QUADS));

    private final Map<ParticleRenderType, ParticleGroup<?>> groups = new LinkedHashMap<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final RandomSource random = RandomSource.create();

    public static void registerGroup(ParticleRenderType type, Function<ParticleEngine, ? extends ParticleGroup<?>> factory) {
        GROUPS.put(type, factory);
    }

    // The group "after" is drawn right after "before".
    public static void registerOrdering(ParticleRenderType before, ParticleRenderType after) {
        ORDER.remove(after);
        int i = ORDER.indexOf(before);
        ORDER.add(i < 0 ? ORDER.size() : i + 1, after);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    // A level's particle: made by the provider of its type (none for a type without one) and added.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public @Nullable Particle createParticle(ParticleOptions options, ClientLevel level, double x, double y, double z,
                                             double dx, double dy, double dz) {
        ParticleProvider provider = providers.get(options.getType());
        Particle particle = provider == null ? null : provider.createParticle(options, level, x, y, z, dx, dy, dz, random);
        if (particle != null) {
            add(particle);
        }
        return particle;
    }

    @SuppressWarnings("unchecked")
    public void add(Particle particle) {
        ParticleGroup<Particle> group = (ParticleGroup<Particle>) groups.computeIfAbsent(particle.getGroup(), type -> {
            Function<ParticleEngine, ? extends ParticleGroup<?>> factory = GROUPS.get(type);
            return factory != null ? factory.apply(this) : new QuadGroup(this);
        });
        // The particle joins its group at once, unlike the game, which queues new particles and
        // adds them on the next tick.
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
            // The frustum is not used, so every particle is extracted, unlike the game, which
            // skips particles outside the view.
            for (Particle particle : particles) {
                if (particle instanceof SingleQuadParticle quad) {
                    quad.extract(state, camera, partialTick);
                }
            }
            return state;
        }
    }
}
