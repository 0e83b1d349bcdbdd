/*
 * Tests armor sets on the shared host. For every set, the client's set-ability request does
 * nothing with three pieces, starts the full cooldown with four, and is refused while cooling; the
 * cast must strike something in the arena. Two sets' hooks are then checked piece by piece: the
 * pyraxis fire perks and crust, and the lirael spared death with its cooldown. Pieces are equipped
 * cumulatively by slot, and each test runs in an arena closed at the end of its try block.
 */
package com.talmemex.mysticalterrain.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Armor sets: their perks and damage hooks by pieces worn, and the set ability that the local client asks for. */
class ArmorSetTest {
    /**
     * Starts the host first, so the armor map is read only after the host is up.
     */
    static Stream<String> sets() {
        TestHost.server();
        return MysticGear.ARMOR.keySet().stream();
    }

    /**
     * Puts each piece in its own slot; pieces from earlier calls stay worn, so calls add up.
     */
    private static void wear(ServerPlayer player, List<MysticArmor> pieces) {
        for (MysticArmor piece : pieces) {
            player.setItemSlot(piece.slot(), new ItemStack(piece));
        }
    }

    @ParameterizedTest
    @MethodSource("sets")
    void theSetAbilityKeyCastsOnlyOnAFullSetAndOffCooldown(String boss) {
        ArmorKit kit = Arsenals.of(boss).armorKit();
        List<MysticArmor> pieces = MysticGear.ARMOR.get(boss);
        try (GearTests.Arena arena = GearTests.Arena.client()) {
            GearState state = GearState.of(arena.player());
            wear(arena.player(), pieces.subList(0, 3));
            // The assertion follows the send with no tick, so it relies on the request being
            // handled by the time send returns.
            ClientPlayNetworking.send(SetAbilityPayload.INSTANCE);
            // With three pieces nothing is cast, so the ability stays ready.
            assertTrue(state.ready(kit.key()), "cast with three pieces");

            wear(arena.player(), pieces.subList(3, 4));
            ClientPlayNetworking.send(SetAbilityPayload.INSTANCE);
            // The full set casts, and the cooldown starts at exactly the ability's cooldown.
            assertEquals(kit.active().cooldown(), state.remaining(kit.key()));
            TestHost.tick(2);
            ClientPlayNetworking.send(SetAbilityPayload.INSTANCE);
            // Two ticks later the cooldown has counted down; a second cast would have reset it to
            // full.
            assertTrue(state.remaining(kit.key()) < kit.active().cooldown(), "cast again while cooling");

            // Forty ticks give the cast time to hit a target in the arena.
            TestHost.tick(40);
            assertTrue(arena.struck(), "the ability landed on no target");
        }
    }

    /** Pyraxis: two pieces keep fire resistance and refuse fire damage; four grow a crust that soaks and burns back. */
    @Test
    void perksAndDamageHooksFollowThePiecesWorn() {
        TestHost.server();
        List<MysticArmor> set = MysticGear.ARMOR.get("pyraxis");
        try (GearTests.Arena arena = GearTests.Arena.open()) {
            ServerPlayer p = arena.player();
            wear(p, set.subList(0, 1));
            TestHost.tick(21);
            assertFalse(p.hasEffect(MobEffects.FIRE_RESISTANCE));
            // A single piece gives no fire protection, so the fire damage lands.
            assertTrue(p.hurtServer(arena.level(), p.damageSources().onFire(), 2));

            TestHost.tick(21);
            wear(p, set.subList(1, 2));
            float health = p.getHealth();
            // Two pieces refuse fire damage outright: hurtServer returns false and the health
            // stays as it was.
            assertFalse(p.hurtServer(arena.level(), p.damageSources().onFire(), 2));
            assertEquals(health, p.getHealth());
            TestHost.tick(21);
            assertTrue(p.hasEffect(MobEffects.FIRE_RESISTANCE));
            assertFalse(p.hasEffect(MobEffects.ABSORPTION));

            // Adds the last two pieces to make the full set.
            wear(p, set.subList(2, 4));
            TestHost.tick(21);
            assertTrue(p.getAbsorptionAmount() > 0, "no crust with four pieces");
            // The 4-damage blow from the nearby mob must be soaked by the crust's absorption, so
            // the health is unchanged.
            p.hurtServer(arena.level(), arena.near().damageSources().mobAttack(arena.near()), 4);
            assertEquals(health, p.getHealth(), "the crust did not soak the blow");
            assertTrue(arena.near().getHealth() < arena.near().getMaxHealth(), "the attacker was not burned back");
        }
    }

    /** Lirael: a fatal blow is turned aside once with the full set, not with two pieces, and not again while cooling. */
    @Test
    void aFullSetSparesOneDeathThenCools() {
        TestHost.server();
        List<MysticArmor> set = MysticGear.ARMOR.get("lirael");
        try (GearTests.Arena arena = GearTests.Arena.open()) {
            ServerPlayer p = arena.player();
            wear(p, set.subList(0, 2));
            // A 100-damage blow kills through two pieces.
            p.hurtServer(arena.level(), arena.near().damageSources().mobAttack(arena.near()), 100);
            assertTrue(p.isDeadOrDying(), "two pieces spared a death");

            // Full health and the last two pieces before the blow that should be spared.
            p.setHealth(p.getMaxHealth());
            wear(p, set.subList(2, 4));
            TestHost.tick(21);
            p.hurtServer(arena.level(), arena.near().damageSources().mobAttack(arena.near()), 100);
            // The full set leaves the player at exactly 1 health.
            assertEquals(1.0f, p.getHealth());

            // Forty ticks are not enough for the cooldown to end, so the next fatal blow kills.
            TestHost.tick(40);
            p.hurtServer(arena.level(), arena.near().damageSources().mobAttack(arena.near()), 100);
            assertTrue(p.isDeadOrDying(), "a second death was spared while cooling");
        }
    }
}
