/*
 * Client entrypoint that wires up rendering. It first installs the gear render providers, then
 * gives every boss type and realm mob type a BossRenderer. It replaces the vanilla ender dragon's
 * renderer and gives the boss bolt a renderer that draws nothing. It ends by starting the client
 * boss bar state, the gear client and the effects.
 */
package com.talmemex.mysticalterrain;

import com.talmemex.mysticalterrain.boss.BossEntities;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.client.boss.BossBarState;
import com.talmemex.mysticalterrain.client.boss.BossRenderer;
import com.talmemex.mysticalterrain.client.boss.DragonGeoRenderer;
import com.talmemex.mysticalterrain.client.boss.GearRenderers;
import com.talmemex.mysticalterrain.client.boss.WardenShadeRenderer;
import com.talmemex.mysticalterrain.client.gear.GearClient;
import com.talmemex.mysticalterrain.client.vfx.VfxClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.entity.EntityType;

/** The mod's client start: renderers, boss bars, the gear HUD and the effects. */
@Environment(EnvType.CLIENT)
public final class MysticalTerrainClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Items cache the first render provider they get, so this comes first.
        GearRenderers.install();
        // Each lambda reads its own type's width, so a type 2 blocks wide passes 1.0 as the
        // renderer's last argument, along with its registry id.
        BossEntities.BOSSES.forEach((id, type) ->
                EntityRendererRegistry.register(type, context -> new BossRenderer<>(context, id, type.getWidth() * 0.5F)));
        RealmMobs.TYPES.forEach((id, type) ->
                EntityRendererRegistry.register(type, context -> new BossRenderer<>(context, id, type.getWidth() * 0.5F)));
        // The warden shade gets its own renderer class instead of the shared BossRenderer.
        EntityRendererRegistry.register(BossEntities.WARDEN_SHADE, WardenShadeRenderer::new);
        EntityRendererRegistry.register(EntityType.ENDER_DRAGON, DragonGeoRenderer::new);
        // NoopRenderer draws nothing for the bolt entity itself.
        EntityRendererRegistry.register(BossEntities.BOSS_BOLT, NoopRenderer::new);
        BossBarState.init();
        GearClient.init();
        VfxClient.register();
    }
}
