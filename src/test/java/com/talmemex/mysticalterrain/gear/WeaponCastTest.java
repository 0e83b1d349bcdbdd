/*
 * For every registered weapon, and each of its slots that has an active, casts at full resonance.
 * It checks the cooldown set, the cost taken, refusal while cooling, and that a dummy is struck
 * within 40 ticks. cast turns a slot into the host's inputs. The second test aims the staff
 * straight up so no target is found, and checks that nothing is spent.
 */
package com.talmemex.mysticalterrain.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;

import java.util.stream.Stream;

import net.minecraft.world.InteractionResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Each weapon's casts as the host makes them: a press, a sneaking press, and a held press that is let go. */
class WeaponCastTest {
    /**
     * Runs before any test instance exists, so it must bring the server up itself for the weapon
     * map to be filled.
     */
    static Stream<String> weapons() {
        TestHost.server();
        return MysticGear.WEAPONS.keySet().stream();
    }

    @ParameterizedTest
    @MethodSource("weapons")
    void eachCastLandsSetsItsCooldownSpendsItsCostAndIsRefusedWhileCooling(String id) {
        MysticWeapon weapon = MysticGear.WEAPONS.get(id);
        WeaponKit kit = weapon.kit();
        for (GearUse.Slot slot : new GearUse.Slot[]{GearUse.Slot.PRIMARY, GearUse.Slot.ALTERNATE, GearUse.Slot.CHARGED}) {
            Active active = kit.active(slot);
            // Slots without an active are skipped, and so is the charged slot when the kit has no
            // charge.
            if (active == null || slot == GearUse.Slot.CHARGED && kit.charge() == null) {
                continue;
            }
            // A fresh arena per slot keeps cooldowns and resonance from one slot out of the next.
            try (GearTests.Arena arena = GearTests.Arena.open()) {
                arena.hold(weapon);
                GearState state = GearState.of(arena.player());
                // Full resonance ensures any cost can be paid.
                state.setResonance(id, GearState.MAX_RESONANCE);
                cast(arena, kit, slot);
                // Read before any tick passes, so the remaining time must equal the full cooldown.
                assertEquals(active.cooldown(), state.remaining(kit.key(slot)), slot + " cooldown");
                assertEquals(GearState.MAX_RESONANCE - active.cost(), state.resonance(id), slot + " resonance spent");

                TestHost.tick(2);
                cast(arena, kit, slot);
                // The second cast two ticks later must not restart the cooldown, so the remaining
                // time is below full.
                assertTrue(state.remaining(kit.key(slot)) < active.cooldown(), slot + " fired again while cooling");

                // Forty ticks give delayed or travelling effects time to reach a dummy.
                TestHost.tick(40);
                assertTrue(arena.struck(), slot + " landed on no target");
            }
        }
    }

    /** The primary is a press (a tap on weapons that charge), the alternate a sneaking press, the charge a full hold. */
    private static void cast(GearTests.Arena arena, WeaponKit kit, GearUse.Slot slot) {
        switch (slot) {
            case ALTERNATE -> arena.use(true);
            case PRIMARY -> {
                arena.use(false);
                // Releasing at once makes the press a tap on weapons that charge.
                arena.player().releaseUsingItem();
            }
            default -> {
                // A use that does not start holding, such as one refused while cooling, leaves
                // nothing to charge or release.
                if (arena.use(false) != InteractionResult.CONSUME) {
                    return;
                }
                // One tick past maxTicks makes sure the charge has reached its top level.
                TestHost.tick(kit.charge().maxTicks() + 1);
                assertEquals(kit.charge().levels(), GearState.of(arena.player()).chargeLevel(), "charge level held");
                arena.player().releaseUsingItem();
            }
        }
    }

    @Test
    void aCastThatFindsNoAimSpendsNothing() {
        TestHost.server();
        MysticWeapon staff = MysticGear.WEAPONS.get("magmaheart_staff");
        try (GearTests.Arena arena = GearTests.Arena.open()) {
            arena.hold(staff);
            // A pitch of -90 looks straight up, so no target can be found.
            arena.player().setXRot(-90);
            GearState state = GearState.of(arena.player());
            state.setResonance(staff.gearId(), GearState.MAX_RESONANCE);

            assertEquals(InteractionResult.FAIL, arena.use(true));
            // The plain use still starts a hold, but letting go after the full charge must cast
            // nothing.
            assertEquals(InteractionResult.CONSUME, arena.use(false));
            TestHost.tick(staff.kit().charge().maxTicks());
            arena.player().releaseUsingItem();

            // Neither cooldown started and no resonance was taken; the charge marker and the item
            // use both ended.
            assertTrue(state.ready(staff.kit().key(GearUse.Slot.ALTERNATE)));
            assertTrue(state.ready(staff.kit().key(GearUse.Slot.CHARGED)));
            assertEquals(GearState.MAX_RESONANCE, state.resonance(staff.gearId()));
            assertNull(state.charging());
            assertFalse(arena.player().isUsingItem());
        }
    }
}
