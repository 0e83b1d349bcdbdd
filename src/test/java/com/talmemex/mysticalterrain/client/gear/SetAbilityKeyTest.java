/*
 * Presses the set-ability key on the local client and follows the press through to the HUD. With
 * three armor pieces, the press shows only a no-ability overlay and starts no cooldown. With all
 * four, the slot shows the key label, the server casts, and the cooldown it sends back appears as
 * seconds in the slot.
 */
package com.talmemex.mysticalterrain.client.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.gear.ArmorKit;
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticGear;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Draw;
import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class SetAbilityKeyTest {
    /**
     * The texts drawn in the current frame, in draw order.
     */
    private static List<String> texts() {
        return TestHost.frame().stream().filter(d -> d.kind().equals("text")).map(Draw::text).toList();
    }

    @Test
    void keyCastsAFullSetOnTheServerAndTellsWhenNoneIsWorn() {
        ServerPlayer p = TestHost.clientPlayer(TestHost.area());
        KeyMapping key = KeyMapping.get("key.mysticalterrain.set_ability");
        Hud hud = Minecraft.getInstance().gui.hud;
        // Clears any earlier overlay so the assertions read only what this press sets.
        hud.setOverlayMessage(null, false);
        List<MysticArmor> set = MysticGear.ARMOR.get("pyraxis");
        ArmorKit kit = Arsenals.of("pyraxis").armorKit();

        // Three of four pieces unlock no active ability: the press only shows the message.
        for (MysticArmor piece : set.subList(0, 3)) {
            p.setItemSlot(piece.slot(), new ItemStack(piece));
        }
        // A client tick lets the client see the worn pieces before the key is pressed.
        TestHost.clientTick();
        key.click();
        TestHost.clientTick();
        assertEquals("message.mysticalterrain.no_set_ability",
                ((TranslatableContents) hud.getOverlayMessage().getContents()).getKey());
        // Nothing was cast, so no cooldown is tracked for the set.
        assertEquals(0, GearClientState.remaining(kit.key()));

        // The full set: its slot shows the key's label, and a press casts it on the server, whose cooldown comes back.
        hud.setOverlayMessage(null, false);
        p.setItemSlot(set.get(3).slot(), new ItemStack(set.get(3)));
        TestHost.clientTick();
        // The ready slot shows the key's label instead of a countdown.
        assertEquals(List.of("V"), texts());
        key.click();
        // The client tick sends the request, the server tick handles it, and the second client
        // tick receives the cooldown.
        TestHost.clientTick();
        TestHost.tick(1);
        TestHost.clientTick();
        assertNull(hud.getOverlayMessage());
        // Only a few ticks may have passed since the cast, so the cooldown must still be nearly
        // full.
        assertTrue(GearClientState.remaining(kit.key()) > kit.active().cooldown() - 5);
        assertEquals(List.of(Integer.toString((kit.active().cooldown() + 19) / 20)), texts());
    }
}
