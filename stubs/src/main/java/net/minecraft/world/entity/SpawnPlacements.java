// Stand-in for Minecraft's SpawnPlacements (not served here): spawn rules stored per entity type.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

public final class SpawnPlacements {
    private static final Map<EntityType<?>, Data> DATA = new HashMap<>();

    private SpawnPlacements() {
    }

    public record Data(SpawnPlacementType placement, Heightmap.Types heightmap, SpawnPredicate<?> predicate) {
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevel level, EntitySpawnReason reason, BlockPos pos, RandomSource random);
    }

    public static <T extends Mob> void register(EntityType<T> type, SpawnPlacementType placement,
                                                Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
        // Stored rules are never read in this stub and start empty, unlike Minecraft, where
        // spawning checks them and vanilla types come registered.
        if (DATA.putIfAbsent(type, new Data(placement, heightmap, predicate)) != null) {
            throw new IllegalStateException("Spawn placement already registered for " + type);
        }
    }
}
