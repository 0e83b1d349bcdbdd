/*
 * Creates every custom entity type of the mod and registers it with the game registry while the
 * class initialises, and the boss helper also records the ten boss types by id in BOSSES.
 * register() then attaches default attributes to the ten bosses and the warden shade, and creates
 * one spawn egg per BOSSES entry, adding each egg to the creative tab. Calling register()
 * initialises the class first, so all the static types already exist when its body runs. The
 * warden shade and the bolt go through the plain helper, so they stay out of BOSSES and get no
 * egg.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.entity.ArchonBoss;
import com.talmemex.mysticalterrain.boss.entity.AstraelBoss;
import com.talmemex.mysticalterrain.boss.entity.BogrotBoss;
import com.talmemex.mysticalterrain.boss.entity.GrothmawBoss;
import com.talmemex.mysticalterrain.boss.entity.HollowWardenBoss;
import com.talmemex.mysticalterrain.boss.entity.HrimthaneBoss;
import com.talmemex.mysticalterrain.boss.entity.LiraelBoss;
import com.talmemex.mysticalterrain.boss.entity.MycelordBoss;
import com.talmemex.mysticalterrain.boss.entity.PyraxisBoss;
import com.talmemex.mysticalterrain.boss.entity.SekhmarBoss;
import com.talmemex.mysticalterrain.boss.entity.WardenShade;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/**
 * All custom boss entity types, their spawn eggs and registered attributes —
 * one registration site. A type must be in {@link #BOSSES} to be summonable
 * as a boss (see {@link MysticalBoss}).
 */
public final class BossEntities {

    /** Every summonable boss, by id. */
    public static final Map<String, EntityType<? extends MysticalBoss>> BOSSES = new LinkedHashMap<>();

    /**
     * These initialisers run in declaration order after BOSSES has been created, which boss()
     * needs for its put; the same order fixes the order of command suggestions and spawn eggs.
     * Only this type is marked fire-immune.
     */
    public static final EntityType<PyraxisBoss> PYRAXIS =
            boss("pyraxis", PyraxisBoss::new, 2.4f, 5.0f, true);
    public static final EntityType<HrimthaneBoss> HRIMTHANE =
            boss("hrimthane", HrimthaneBoss::new, 3.0f, 4.0f, false);
    public static final EntityType<LiraelBoss> LIRAEL =
            boss("lirael", LiraelBoss::new, 1.2f, 3.4f, false);
    public static final EntityType<GrothmawBoss> GROTHMAW =
            boss("grothmaw", GrothmawBoss::new, 3.2f, 4.5f, false);
    public static final EntityType<HollowWardenBoss> HOLLOW_WARDEN =
            boss("hollow_warden", HollowWardenBoss::new, 1.4f, 4.2f, false);
    public static final EntityType<BogrotBoss> BOGROT =
            boss("bogrot", BogrotBoss::new, 2.6f, 4.8f, false);
    public static final EntityType<SekhmarBoss> SEKHMAR =
            boss("sekhmar", SekhmarBoss::new, 2.4f, 4.0f, false);
    public static final EntityType<MycelordBoss> MYCELORD =
            boss("mycelord", MycelordBoss::new, 3.0f, 6.0f, false);
    public static final EntityType<ArchonBoss> ARCHON =
            boss("archon", ArchonBoss::new, 2.2f, 5.0f, false);
    public static final EntityType<AstraelBoss> ASTRAEL =
            boss("astrael", AstraelBoss::new, 1.2f, 3.6f, false);

    /**
     * Registered through the plain helper, so the shade is a monster type that cannot be summoned
     * by command and has no spawn egg; its tracking range is 10 chunks against the bosses' 16.
     */
    public static final EntityType<WardenShade> WARDEN_SHADE = register("warden_shade",
            EntityType.Builder.of(WardenShade::new, MobCategory.MONSTER)
                    .sized(1.0f, 3.6f)
                    .clientTrackingRange(10));

    /**
     * MISC category with a 0.5-block box; updateInterval(2) sends position updates to clients
     * every second tick, and register() sets up no default attributes for it.
     */
    public static final EntityType<BossBolt> BOSS_BOLT = register("boss_bolt",
            EntityType.Builder.of(BossBolt::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(8)
                    .updateInterval(2));

    private BossEntities() {}

    /**
     * Every boss shares the MONSTER category and a tracking range of 16, with fireImmune added
     * only when asked for. The put comes after registry registration, so BOSSES gains an entry
     * only once that registration has returned.
     */
    private static <T extends MysticalBoss> EntityType<T> boss(
            String id, EntityType.EntityFactory<T> factory,
            float width, float height, boolean fireImmune) {
        EntityType.Builder<T> builder = EntityType.Builder.of(factory, MobCategory.MONSTER)
                .sized(width, height)
                .clientTrackingRange(16);
        if (fireImmune) builder = builder.fireImmune();
        EntityType<T> type = register(id, builder);
        BOSSES.put(id, type);
        return type;
    }

    /**
     * Builds the namespaced key through the mod's id helper and passes it to build, so the type is
     * built with the same key it is registered under.
     */
    private static <T extends Entity> EntityType<T> register(String id, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                MysticalTerrain.id(id));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    static void register() {
        // Each living type gets its attribute set from its own class's factory method, one
        // registration per type.
        FabricDefaultAttributeRegistry.register(PYRAXIS, PyraxisBoss.attributes());
        FabricDefaultAttributeRegistry.register(HRIMTHANE, HrimthaneBoss.attributes());
        FabricDefaultAttributeRegistry.register(LIRAEL, LiraelBoss.attributes());
        FabricDefaultAttributeRegistry.register(GROTHMAW, GrothmawBoss.attributes());
        FabricDefaultAttributeRegistry.register(HOLLOW_WARDEN, HollowWardenBoss.attributes());
        FabricDefaultAttributeRegistry.register(BOGROT, BogrotBoss.attributes());
        FabricDefaultAttributeRegistry.register(SEKHMAR, SekhmarBoss.attributes());
        FabricDefaultAttributeRegistry.register(MYCELORD, MycelordBoss.attributes());
        FabricDefaultAttributeRegistry.register(ARCHON, ArchonBoss.attributes());
        FabricDefaultAttributeRegistry.register(ASTRAEL, AstraelBoss.attributes());
        FabricDefaultAttributeRegistry.register(WARDEN_SHADE, WardenShade.createAttributes());

        // A spawn egg for every boss, added to the creative tab.
        for (Map.Entry<String, EntityType<? extends MysticalBoss>> e : BOSSES.entrySet()) {
            // An egg's id appends _spawn_egg to the boss id, so pyraxis becomes pyraxis_spawn_egg
            // in the mod's namespace.
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                    MysticalTerrain.id(e.getKey() + "_spawn_egg"));
            Item egg = Registry.register(BuiltInRegistries.ITEM, key,
                    new SpawnEggItem(new Item.Properties()
                            .setId(key)
                            .spawnEgg(e.getValue())));
            // The tab receives the eggs in BOSSES order, which is the declaration order of the
            // boss fields.
            MysticalBosses.addToTab(egg);
        }
    }
}
