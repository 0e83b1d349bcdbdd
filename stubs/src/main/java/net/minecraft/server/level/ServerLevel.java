// Stand-in for Minecraft's ServerLevel (not served here): a server level that ticks its entities and block entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.EnderDragonFight;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final EnderDragonFight dragonFight;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false, seed);
        this.server = server;
        this.dragonFight = dimension == Level.END ? new EnderDragonFight(this) : null;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public EnderDragonFight getDragonFight() {
        return dragonFight;
    }

    // One level tick: the Fabric start event, time, the dragon fight, entities, block entity tickers, the end event.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        ServerTickEvents.START_LEVEL_TICK.invoker().onStartTick(this);
        gameTime++;
        if (dragonFight != null) {
            dragonFight.tick();
        }
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved()) {
                e.tickCount++;
                e.tick();
            }
        }
        entities.removeIf(Entity::isRemoved);
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            BlockState state = be.getBlockState();
            if (!be.isRemoved() && state.getBlock() instanceof BaseEntityBlock block) {
                BlockEntityTicker ticker = block.getTicker(this, state, (BlockEntityType) be.getType());
                if (ticker != null) {
                    ticker.tick(this, be.getBlockPos(), state, be);
                }
            }
        }
        ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(this);
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> found = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof ServerPlayer p && !p.isRemoved()) {
                found.add(p);
            }
        }
        return found;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (filter.test(p)) {
                found.add(p);
            }
        }
        return found;
    }

    // The two halves of a player's change of dimension.
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        entities.remove(player);
    }

    public void addDuringTeleport(Entity entity) {
        addFreshEntity(entity);
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) {
            if (!e.isRemoved() && e.getUUID().equals(id)) {
                return e;
            }
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public List<EnderDragon> getDragons() {
        List<EnderDragon> found = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof EnderDragon dragon && dragon.isAlive()) {
                found.add(dragon);
            }
        }
        return found;
    }

    // Particles are not shown here; the count is returned as if all were sent.
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Minecraft returns how many players were sent the particles, not the particle count, so
        // this stub returns count even when no player is present.
        return count;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean force, boolean alwaysShow, double x,
                                                         double y, double z, int count, double dx, double dy,
                                                         double dz, double speed) {
        return count;
    }

    /**
     * Empty here, whereas Minecraft sends the event to players tracking the entity, whose client
     * copy handles it.
     */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }
}
