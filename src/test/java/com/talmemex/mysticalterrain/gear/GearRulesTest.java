/*
 * Exercises GearState's per-player bookkeeping against a tick clock that tests move with
 * GearState.time. It also covers Charge level arithmetic, WeaponKit power per slot, and
 * MysticArmor's per-set piece counts. Each clock test saves now() first and restores it in
 * finally, so later tests see the real clock again.
 */
package com.talmemex.mysticalterrain.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class GearRulesTest {
    @Test
    void cooldownsCountDownFromTheServerTick() {
        int now = GearState.now();
        try (GearTests.Arena arena = GearTests.Arena.open()) {
            GearState state = GearState.of(arena.player());
            GearState.time(1000);
            state.cooldown("k", 40);
            // A zero cooldown set afterwards does not cut the running 40-tick one: at 1015 there
            // are still 1000 + 40 - 1015 = 25 ticks left.
            state.cooldown("k", 0);
            GearState.time(1015);
            assertEquals(25, state.remaining("k"));
            assertFalse(state.ready("k"));
            GearState.time(1040);
            // At 1040, exactly start plus duration, the cooldown has ended.
            assertTrue(state.ready("k"));
            // A key that never had a cooldown reports 0 rather than failing.
            assertEquals(0, state.remaining("unknown"));

            GearState.time(1050);
            state.cooldown("k", 40);
            state.cooldown("j", 10);
            GearState.time(1060);
            // At 1060, j (1050 + 10) has ended and is left out; k reports 30 remaining of its 40
            // total.
            assertEquals(List.of(new GearSyncPayload.Cooldown("k", 30, 40)), state.snapshot().cooldowns());
            state.clearCooldowns();
            assertTrue(state.ready("k"));
        } finally {
            GearState.time(now);
        }
    }

    @Test
    void resonanceIsClampedSpentOnlyWhenHeldAndDecaysAfterAPause() {
        int now = GearState.now();
        try (GearTests.Arena arena = GearTests.Arena.open()) {
            ServerPlayer p = arena.player();
            GearState state = GearState.of(p);
            GearState.time(2000);
            state.setResonance("w", 130);
            // Resonance is clamped to the range 0 to 100 on set, as 130 and -5 show.
            assertEquals(100, state.resonance("w"));
            state.setResonance("w", -5);
            assertEquals(0, state.resonance("w"));
            state.addResonance("w", 30);
            // Spending more than is held fails and takes nothing; 28 of 30 then succeeds and
            // leaves 2.
            assertFalse(state.spendResonance("w", 31));
            assertTrue(state.spendResonance("w", 28));
            assertEquals(2, state.resonance("w"));

            GearState.time(2200);
            state.tick(p);
            // The last change was at 2000. At 2200 nothing has decayed yet; at 2210 one point is
            // gone; at 2220 the value reaches zero and the entry drops from the snapshot.
            assertEquals(2, state.resonance("w"));
            GearState.time(2210);
            state.tick(p);
            assertEquals(1, state.resonance("w"));
            GearState.time(2215);
            state.tick(p);
            assertEquals(1, state.resonance("w"));
            GearState.time(2220);
            state.tick(p);
            assertEquals(Map.of(), state.snapshot().resonance());
        } finally {
            GearState.time(now);
        }
    }

    @Test
    void aChargeEndsWhenThePlayerStopsUsingTheWeapon() {
        try (GearTests.Arena arena = GearTests.Arena.open()) {
            arena.hold(MysticGear.WEAPONS.get("emberlord_maul"));
            arena.use(false);
            GearState state = GearState.of(arena.player());
            assertEquals("emberlord_maul", state.charging());
            arena.hold(MysticGear.WEAPONS.get("cinderfang"));
            // Switching the main hand to another weapon and ticking twice is enough for the charge
            // marker to clear.
            TestHost.tick(2);
            assertNull(state.charging());
        }
    }

    @Test
    void chargeLevelsTruncateAndCapAndAChargeOnThePrimaryScalesItsPower() {
        // Three levels of 10 ticks each: the level is the whole number of tens, capped at 3, so 9
        // gives 0, 29.9 gives 2 and 45 gives 3, and maxTicks is 30.
        Charge charge = Charge.of(3, 10);
        assertEquals(0, charge.level(9));
        assertEquals(1, charge.level(10));
        assertEquals(2, charge.level(29.9f));
        assertEquals(3, charge.level(45));
        assertEquals(30, charge.maxTicks());
        // A charge with zero levels still counts as one level.
        Charge floor = Charge.of(0, 0);
        assertEquals(1, floor.levels());
        assertEquals(1, floor.level(5));

        TestHost.server();
        WeaponKit maul = MysticGear.WEAPONS.get("emberlord_maul").kit();
        // The maul's charged cast shares the primary's cooldown key. At level 2 its power is 1 +
        // 0.35 × 2 = 1.7, while the primary stays at 1.
        assertEquals(maul.key(GearUse.Slot.PRIMARY), maul.key(GearUse.Slot.CHARGED));
        assertEquals(1 + 0.35f * 2, maul.power(GearUse.Slot.CHARGED, 2), 1e-6);
        assertEquals(1, maul.power(GearUse.Slot.PRIMARY, 2));
        WeaponKit fang = MysticGear.WEAPONS.get("cinderfang").kit();
        // Cinderfang's charge has its own key, and its power stays 1 at any level.
        assertEquals("cinderfang.charge", fang.key(GearUse.Slot.CHARGED));
        assertEquals(1, fang.power(GearUse.Slot.CHARGED, 3));
    }

    @Test
    void piecesAreCountedPerSetAndAFullSetIsNamedByItsChest() {
        TestHost.server();
        List<MysticArmor> pyraxis = MysticGear.ARMOR.get("pyraxis");
        List<MysticArmor> lirael = MysticGear.ARMOR.get("lirael");
        try (GearTests.Arena arena = GearTests.Arena.open()) {
            ServerPlayer p = arena.player();
            for (MysticArmor piece : List.of(pyraxis.get(0), lirael.get(1), pyraxis.get(2))) {
                p.setItemSlot(piece.slot(), new ItemStack(piece));
            }
            // The order of the entries is checked as well as the counts.
            assertEquals(List.of(Map.entry("pyraxis", 2), Map.entry("lirael", 1)),
                    List.copyOf(MysticArmor.worn(p).entrySet()));
            assertEquals(2, MysticArmor.pieces(p, "pyraxis"));
            assertNull(MysticArmor.fullSet(p));

            p.setItemSlot(pyraxis.get(3).slot(), new ItemStack(pyraxis.get(3)));
            // Adding the fourth piece while taking off piece 1 leaves three, so there is still no
            // full set until piece 1 is put back.
            p.setItemSlot(pyraxis.get(1).slot(), ItemStack.EMPTY);
            assertEquals(3, MysticArmor.pieces(p, "pyraxis"));
            assertNull(MysticArmor.fullSet(p));
            p.setItemSlot(pyraxis.get(1).slot(), new ItemStack(pyraxis.get(1)));
            assertTrue(MysticArmor.wearsFullSet(p, "pyraxis"));
            assertEquals("pyraxis", MysticArmor.fullSet(p));
        }
    }
}
