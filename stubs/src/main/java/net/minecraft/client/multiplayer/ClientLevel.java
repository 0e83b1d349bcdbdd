// Stand-in for Minecraft's ClientLevel (not served here): a client-side Level whose entities (the server's, copied in by the client) tick here and whose particles go to the particle engine.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, long seed) {
        super(dimension, true, seed);
    }

    public void tickEntities() {
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved()) {
                e.tickCount++;
                e.tick();
            }
        }
        entities.removeIf(Entity::isRemoved);
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, this, x, y, z, dx, dy, dz);
    }
}
