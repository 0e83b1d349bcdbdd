// Stand-in for Fabric API's BiomeModifications (not served here): spawn additions are recorded, not applied (no world generation).
package net.fabricmc.fabric.api.biome.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class BiomeModifications {
    public record SpawnAddition(Predicate<BiomeSelectionContext> selector, MobCategory category, EntityType<?> type,
                                int weight, int minGroupSize, int maxGroupSize) {
    }

    private static final List<SpawnAddition> SPAWNS = new ArrayList<>();

    private BiomeModifications() {
    }

    public static void addSpawn(Predicate<BiomeSelectionContext> selector, MobCategory spawnGroup,
                                EntityType<?> entityType, int weight, int minGroupSize, int maxGroupSize) {
        // The spawn is only recorded in SPAWNS, unlike Fabric API, which adds it to every biome
        // the selector matches.
        SPAWNS.add(new SpawnAddition(selector, spawnGroup, entityType, weight, minGroupSize, maxGroupSize));
    }

    public static List<SpawnAddition> spawns() {
        return SPAWNS;
    }
}
