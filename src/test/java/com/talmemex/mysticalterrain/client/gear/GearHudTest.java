/*
 * Fires a held weapon's alternate through a server-side sneak-use and sets its resonance by
 * command. It then checks the HUD draws the client records after sync: two ability slots, a
 * countdown on the cooling slot and a resonance bar. Once the hand is empty, nothing is drawn at
 * all.
 */
package com.talmemex.mysticalterrain.client.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.gear.MysticGear;
import com.talmemex.mysticalterrain.gear.MysticWeapon;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor.Draw;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class GearHudTest {
    /**
     * Keeps only the draws of one kind, in the order they were recorded.
     */
    private static List<Draw> of(List<Draw> draws, String kind) {
        return draws.stream().filter(d -> d.kind().equals(kind)).toList();
    }

    @Test
    void heldWeaponShowsItsSlotsWithTheCooldownAndResonanceTheServerSent() {
        ServerPlayer p = TestHost.clientPlayer(TestHost.area());
        MysticWeapon weapon = MysticGear.WEAPONS.get("emberlord_maul");
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(weapon));
        // Sneak-use fires the alternate, which then cools down; the resonance is set afterwards.
        p.setShiftKeyDown(true);
        assertEquals(InteractionResult.SUCCESS, weapon.use(p.level(), p, InteractionHand.MAIN_HAND));
        p.setShiftKeyDown(false);
        CommandSourceStack src = TestHost.server().createCommandSourceStack().withEntity(p);
        TestHost.server().getCommands().performPrefixedCommand(src, "mysticgear resonance 50");
        // One server tick sends the new state and one client tick receives it, before the frame is
        // captured.
        TestHost.tick(1);
        TestHost.clientTick();
        List<Draw> draws = TestHost.frame();

        // Two 18-pixel slots right of the hotbar: the primary ready, the alternate cooling with its seconds left.
        List<Draw> slots = of(draws, "outline");
        // The slots start 20 pixels apart: an 18-pixel slot plus a 2-pixel gap.
        assertEquals(List.of(337f, 357f), slots.stream().map(Draw::x).toList());
        // The dark outline marks the cooling alternate; the ready primary must have another color.
        assertEquals(0xFF34343E, slots.get(1).color());
        assertTrue(slots.get(0).color() != 0xFF34343E);
        // Ticks become whole seconds rounded up: a 30-tick cooldown gives (30 + 19) / 20 = 2, and
        // a 40-tick one also gives 2.
        String seconds = Integer.toString((weapon.kit().alternate().cooldown() + 19) / 20);
        assertEquals(List.of(seconds), of(draws, "text").stream().map(Draw::text).toList());
        // The resonance bar above them, 38 wide, half filled in the palette's glow.
        int glow = 0xFF000000 | weapon.kit().arsenal().palette().glow();
        // Resonance 50 fills half of the 38-pixel bar: 19 pixels wide and 3 high, starting at the
        // first slot's x.
        assertTrue(of(draws, "fill").stream().anyMatch(d -> d.x() == 337 && d.w() == 19 && d.h() == 3 && d.color() == glow));

        p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        TestHost.clientTick();
        assertEquals(List.of(), TestHost.frame());
    }
}
