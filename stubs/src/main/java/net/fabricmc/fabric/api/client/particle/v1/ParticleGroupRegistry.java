// Stand-in for Fabric API's ParticleGroupRegistry (not served here): hands particle groups to the particle engine.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.function.Function;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;

public final class ParticleGroupRegistry {
    private ParticleGroupRegistry() {
    }

    public static void register(ParticleRenderType renderType, Function<ParticleEngine, ? extends ParticleGroup<?>> factory) {
        ParticleEngine.registerGroup(renderType, factory);
    }

    public static void registerOrdering(ParticleRenderType before, ParticleRenderType after) {
        ParticleEngine.registerOrdering(before, after);
    }
}
