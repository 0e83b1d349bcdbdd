/*
 * Checks that the client renderer registry gives each of the mod's boss and realm mob types the
 * shared boss renderer. The shade and the bolt get their own renderers, and the vanilla dragon
 * gets the GeckoLib dragon renderer.
 */
package com.talmemex.mysticalterrain.client.boss;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.boss.BossEntities;
import com.talmemex.mysticalterrain.boss.RealmMobs;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

class EntityRenderersTest {
    /**
     * Each call makes a new renderer from the registered provider, with a fresh context.
     */
    private static EntityRenderer<?, ?> renderer(EntityType<?> type) {
        return EntityRendererRegistry.get(type).create(new EntityRendererProvider.Context());
    }

    @Test
    void everyModEntityTypeAndTheDragonGetTheirRenderer() {
        // Called only for its side effect, starting the shared host before the type maps are read.
        TestHost.server();
        // Copied into a new list so the types of both maps can be checked in one loop.
        List<EntityType<?>> mobs = new ArrayList<>(BossEntities.BOSSES.values());
        mobs.addAll(RealmMobs.TYPES.values());
        for (EntityType<?> type : mobs) {
            assertInstanceOf(BossRenderer.class, renderer(type));
        }
        assertInstanceOf(WardenShadeRenderer.class, renderer(BossEntities.WARDEN_SHADE));
        assertInstanceOf(NoopRenderer.class, renderer(BossEntities.BOSS_BOLT));
        assertInstanceOf(DragonGeoRenderer.class, renderer(EntityType.ENDER_DRAGON));
    }
}
