package com.talmemex.mysticalterrain.client.gear;

import com.mojang.blaze3d.platform.InputConstants;
import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.gear.ArmorKit;
import com.talmemex.mysticalterrain.gear.ClientView;
import com.talmemex.mysticalterrain.gear.GearSyncPayload;
import com.talmemex.mysticalterrain.gear.SetAbilityPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Client wiring: keybind, cooldown sync, the cast intent, and the HUD element. */
@Environment(EnvType.CLIENT)
public final class GearClient {
    private static boolean initialized;

    private GearClient() {
    }

    public static void init() {
        // Guard against a second call registering the key mapping, the receiver, the tick handler
        // and the HUD element twice.
        if (initialized) {
            return;
        }
        initialized = true;

        KeyMapping set = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.mysticalterrain.set_ability", InputConstants.KEY_V, category()));

        ClientPlayNetworking.registerGlobalReceiver(GearSyncPayload.TYPE,
                (payload, context) -> GearClientState.apply(payload));
        // Cooldowns and resonance from one server must not carry over into the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> GearClientState.clear());

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The local tick advances before presses are handled, so a press on the tick a
            // cooldown ends already sees it as ready.
            GearClientState.tick(client);
            // Every click queued since the last tick is drained, so two quick presses each try a
            // cast.
            while (set.consumeClick()) {
                pressSet(client);
            }
        });

        ClientView.cooldown = GearClientState::remaining;
        ClientView.player = () -> Minecraft.getInstance().player;
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
                MysticalTerrain.id("gear_abilities"), new GearHud(set));
    }

    /**
     * Shares the category of the mod's toggle key when that key is registered, so
     * the set key sits beside it; otherwise falls back to the mod's own category.
     */
    private static KeyMapping.Category category() {
        KeyMapping toggle = KeyMapping.get("key.mysticalterrain.toggle_16x");
        return toggle != null ? toggle.getCategory() : new KeyMapping.Category(MysticalTerrain.id("controls"));
    }

    /**
     * The cast intent. Sends the request only when the set ability is off cooldown,
     * and shows a message when no active set is worn.
     */
    private static void pressSet(Minecraft client) {
        LocalPlayer player = client.player;
        // When the server does not accept the ability channel, a press does nothing at all.
        if (player == null || !ClientPlayNetworking.canSend(SetAbilityPayload.TYPE)) {
            return;
        }

        ArmorKit set = GearHud.activeSet(player);
        if (set == null) {
            client.gui.hud.setOverlayMessage(Component.translatable("message.mysticalterrain.no_set_ability"), false);
        } else if (GearClientState.remaining(set.key()) <= 0) {
            ClientPlayNetworking.send(SetAbilityPayload.INSTANCE);
        }
    }
}
