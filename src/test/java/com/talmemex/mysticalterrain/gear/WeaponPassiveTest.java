/*
 * Runs the same fight twice for each weapon, once with hits reaching hurtEnemy and once with plain
 * blows. It then compares the end state of the target, a second dummy beside it, and the player.
 * During the passive run it also checks that each landed hit adds at least the kit's resonance per
 * hit, capped at the maximum.
 */
package com.talmemex.mysticalterrain.gear;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Each weapon's passive, as melee hits reach it through hurtEnemy. */
class WeaponPassiveTest {
    static Stream<String> weapons() {
        TestHost.server();
        return MysticGear.WEAPONS.keySet().stream();
    }

    /**
     * The same fight twice: the arsenal's other weapons strike once each, then five hits with this weapon; once the
     * hits reach hurtEnemy, once they are plain blows. The passive must leave the fight in another state.
     */
    @ParameterizedTest
    @MethodSource("weapons")
    void thePassiveProcsOnHitsAndEachHitBuildsResonance(String id) {
        MysticWeapon weapon = MysticGear.WEAPONS.get(id);
        List<String> withPassive = fight(weapon, true);
        List<String> plain = fight(weapon, false);
        assertNotEquals(plain, withPassive);
    }

    private static List<String> fight(MysticWeapon weapon, boolean passive) {
        try (GearTests.Arena arena = GearTests.Arena.open()) {
            LivingEntity target = arena.near();
            // A second dummy right beside the target catches effects that spread past the one
            // struck.
            Dummy beside = Dummy.at(arena.level(), target.getX() + 1, target.getY(), target.getZ() + 0.5);
            // Lowering the player's health lets healing or self effects show up in the player's
            // state.
            arena.player().setHealth(10);
            for (WeaponKit other : weapon.kit().arsenal().weaponKits()) {
                // The sibling weapons strike the same way in both runs, so only the five hits with
                // this weapon differ.
                if (other != weapon.kit()) {
                    arena.hold(MysticGear.WEAPONS.get(other.id()));
                    arena.hit(target, true);
                    TestHost.tick(11);
                }
            }
            arena.hold(weapon);
            GearState state = GearState.of(arena.player());
            for (int i = 1; i <= 5; i++) {
                float before = state.resonance(weapon.gearId());
                // The resonance check runs only when the hit landed with the passive on.
                if (arena.hit(target, passive) && passive) {
                    assertTrue(state.resonance(weapon.gearId()) >= Math.min(GearState.MAX_RESONANCE,
                            before + weapon.kit().resonancePerHit()), "resonance of hit " + i);
                }
                TestHost.tick(11);
            }
            // Twenty more ticks let effects settle before the states are read.
            TestHost.tick(20);
            List<String> outcome = List.of(state(target), state(beside), state(arena.player()));
            // The extra dummy is not owned by the arena, so it is discarded here.
            beside.discard();
            return outcome;
        }
    }

    private static String state(LivingEntity e) {
        return e.getHealth() + " " + e.getAbsorptionAmount() + " " + e.getActiveEffects().size() + " " + e.position();
    }
}
