/*
 * Checks the reworked dragon fight on the shared End. It covers whom the dragon attacks, how the
 * crystals' aegis and the phase floors cap hits, the death sequence and its experience, the shield
 * surviving a save and load, and the synched state reaching the client. Every test summons a
 * dragon through DragonArena's ritual. It reads the rework through the DragonReworkHolder methods
 * the dragon gains. DragonArena.clear empties the End after each test.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.mixin.EnderDragonFightAccessor;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.storage.MapValues;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DragonReworkTest {
    @AfterEach
    void clear() {
        DragonArena.clear();
    }

    @Test
    void theDragonFightsEngagedPlayersWithMovesAndCrystalPulses() {
        ServerPlayer fighter = DragonArena.player("Fighter", 16.5, 64, 16.5);
        ServerPlayer climber = DragonArena.player("Climber", -16.5, 64, 16.5);
        EnderDragon dragon = DragonArena.summon(fighter);
        assertTrue(DragonArena.tickUntil(dragon, DragonRework.NORMAL, 60));
        // On a spike top with its crystal, the climber is in reach of the crystal's pulse.
        EndCrystal crystal = DragonArena.crystals().get(0);
        climber.teleportTo(crystal.getX(), crystal.getY(), crystal.getZ());
        float health = climber.getHealth();
        Set<Integer> states = new HashSet<>();
        // Records every rework state over 400 ticks. The climber must lose health, and some state
        // other than NORMAL must occur, which shows the dragon made a move.
        for (int i = 0; i < 400; i++) {
            TestHost.tick(1);
            states.add(DragonArena.state(dragon));
        }
        assertTrue(climber.getHealth() < health);
        states.remove(DragonRework.NORMAL);
        assertFalse(states.isEmpty());
    }

    @Test
    void aPlayerOutsideTheArenaIsLeftAlone() {
        ServerPlayer player = DragonArena.player("Onlooker", 4.5, 64, 4.5);
        EnderDragon dragon = DragonArena.summon(player);
        assertTrue(DragonArena.tickUntil(dragon, DragonRework.NORMAL, 60));
        // 160 blocks out along x, the player is outside the arena. The rework must stay in NORMAL
        // on every one of the 400 ticks.
        player.teleportTo(160, 64, 0);
        for (int i = 0; i < 400; i++) {
            TestHost.tick(1);
            assertEquals(DragonRework.NORMAL, DragonArena.state(dragon));
        }
    }

    @Test
    void hitsOnItsPartsStopAtThePhaseFloors() {
        ServerLevel end = DragonArena.end();
        ServerPlayer player = DragonArena.player("Striker", 4.5, 64, 4.5);
        EnderDragon dragon = DragonArena.summon(player);
        DragonRework rework = ((DragonReworkHolder) dragon).mysticalterrain$rework();
        // The ten crystals' aegis soaks first, then their 70 % floor holds.
        assertTrue(dragon.head.hurtServer(end, attack(player), 10000));
        // 560 is 70 % of 800. The hit still reports true even though most of its 10000 is lost.
        assertEquals(560, dragon.getHealth());
        // The dragon's own blows are swallowed.
        assertTrue(dragon.body.hurtServer(end, end.damageSources().mobAttack(dragon), 10000));
        assertEquals(560, dragon.getHealth());

        TestHost.tick(20);
        DragonArena.crystals().forEach(c -> c.hurtServer(end, end.damageSources().generic(), 1));
        // With the crystals gone the floor drops to 40 % at once, and the next tick starts phase 1, when no hit lands.
        assertTrue(dragon.head.hurtServer(end, attack(player), 10000));
        // 320 is 40 % of 800.
        assertEquals(320, dragon.getHealth());
        TestHost.tick(1);
        assertEquals(1, rework.fightPhase());
        TestHost.tick(20);
        // At the start of phase 1 no hit lands: hurtServer returns false, and health stays at 320
        // even 20 ticks in.
        assertFalse(dragon.head.hurtServer(end, attack(player), 10000));
        assertEquals(320, dragon.getHealth());
    }

    @Test
    void itsDeathTakesTwoHundredTicksThenPaysTheFightsExperience() {
        ServerLevel end = DragonArena.end();
        ServerPlayer player = DragonArena.player("Slayer", 4.5, 64, 4.5);
        EnderDragon dragon = DragonArena.summon(player);
        EnderDragonFight fight = end.getDragonFight();
        // Vanilla pays 12000 experience for the first dragon killed and 500 for later ones, so the
        // expected sum follows the fight's record.
        int xp = fight.hasPreviouslyKilledDragon() ? 500 : 12000;
        double y = dragon.getY();
        dragon.kill(end);
        int ticks = 0;
        // Counts ticks until the dragon is removed, stopping at 300 so that a dragon that never
        // goes cannot hang the test. The dragon must have sunk below where it died. The orbs
        // within 4 blocks of it must add up to the expected experience, and the fight must record
        // the kill.
        while (!dragon.isRemoved() && ticks < 300) {
            TestHost.tick(1);
            ticks++;
        }
        assertEquals(200, dragon.dragonDeathTime);
        assertTrue(dragon.getY() < y);
        assertEquals(xp, end.getEntitiesOfClass(ExperienceOrb.class, dragon.getBoundingBox().inflate(4), o -> true)
                .stream().mapToInt(ExperienceOrb::getValue).sum());
        assertTrue(((EnderDragonFightAccessor) fight).mysticalterrain$dragonKilled());
        assertTrue(end.getDragons().isEmpty());
    }

    @Test
    void itsShieldOutlastsASaveAndLoad() {
        ServerLevel end = DragonArena.end();
        ServerPlayer player = DragonArena.player("Saver", 4.5, 64, 4.5);
        EnderDragon dragon = DragonArena.summon(player);
        // 60 on the head makes 30, all taken from the 120 aegis.
        assertTrue(dragon.head.hurtServer(end, attack(player), 60));
        assertEquals(800, dragon.getHealth());
        // Saved without its id and then discarded. A fresh dragon loads the data, so only saved
        // data can carry the remaining aegis over.
        MapValues saved = new MapValues();
        dragon.saveWithoutId(saved);
        dragon.discard();

        EnderDragon loaded = new EnderDragon(EntityType.ENDER_DRAGON, end);
        loaded.load(saved);
        end.addFreshEntity(loaded);
        // 200 makes 100, of which the 90 aegis left takes 90.
        assertTrue(loaded.head.hurtServer(end, attack(player), 200));
        // 800 − 10 = 790, and the maximum stays at 800.
        assertEquals(790, loaded.getHealth());
        assertEquals(800, loaded.getMaxHealth());
    }

    @Test
    void itsSynchedStateReachesTheClientsCopy() {
        ServerPlayer player = DragonArena.player("Caller", 16.5, 64, 16.5);
        EnderDragon dragon = DragonArena.summon(player);
        DragonArena.clientIn(DragonArena.end());
        EnderDragon copy = DragonArena.clientCopy();
        // Confirms that the copy lives on the client side.
        assertTrue(copy.level().isClientSide());
        // The low 8 bits of the synched int hold the rework state, which is ROAR just after
        // summoning. The whole int must match on both sides, both then and after the state reaches
        // NORMAL and the client has ticked.
        assertEquals(DragonRework.ROAR, raw(dragon) & 0xFF);
        assertEquals(raw(dragon), raw(copy));
        assertTrue(DragonArena.tickUntil(dragon, DragonRework.NORMAL, 60));
        TestHost.clientTick();
        assertEquals(raw(dragon), raw(copy));
    }

    private static int raw(EnderDragon dragon) {
        return ((DragonReworkHolder) dragon).mysticalterrain$state();
    }

    private static DamageSource attack(ServerPlayer player) {
        // A player-attack source, so the hits count as the player's melee.
        return player.damageSources().playerAttack(player);
    }
}
