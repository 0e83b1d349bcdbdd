/*
 * Checks the mod's changes to vanilla dragon phases: the strafe fireball's aim and its fan from
 * fight phase 1 on, the particle of the flame cloud while sitting, and the client's trail while
 * landing and sitting. Each test summons a dragon through DragonArena and waits for the rework's
 * NORMAL state. It then forces a vanilla phase through the phase manager. The End is cleared after
 * every test.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DragonPhasesTest {
    /**
     * A box around the End's centre, used to find fireballs and clouds.
     */
    private static final AABB ARENA = new AABB(-200, -64, -200, 200, 320, 200);

    @AfterEach
    void clear() {
        DragonArena.clear();
    }

    @Test
    void theStrafeFireballFliesAtTheTargetsMiddleAndFansOutFromPhaseOne() {
        ServerLevel end = DragonArena.end();
        ServerPlayer player = DragonArena.player("Target", 16.5, 64, 16.5);
        EnderDragon dragon = DragonArena.summon(player);
        // Waits up to 60 ticks for the rework to get past its opening roar to NORMAL.
        assertTrue(DragonArena.tickUntil(dragon, DragonRework.NORMAL, 60));
        List<DragonFireball> orbs = strafe(dragon, player);
        assertEquals(1, orbs.size());
        // The aim point is the player's middle, half its height above its feet. The fireball's
        // direction of motion must match the line from the fireball to that point within 1e-6.
        Vec3 middle = player.position().add(0, player.getBbHeight() / 2, 0);
        Vec3 aim = middle.subtract(orbs.get(0).position()).normalize();
        assertEquals(0, aim.distanceTo(orbs.get(0).getDeltaMovement().normalize()), 1e-6);
        // One tick later there is still a single fireball, so phase 0 adds no extras.
        TestHost.tick(1);
        assertEquals(1, orbs(end).size());
        // Discarded so that the next strafe's search finds only new fireballs.
        orbs.get(0).discard();

        // Breaking every crystal with 1 damage moves the fight to phase 1 on the next tick. The
        // wait of up to 300 ticks lets the rework return to NORMAL before the next strafe.
        DragonArena.crystals().forEach(c -> c.hurtServer(end, end.damageSources().generic(), 1));
        TestHost.tick(1);
        assertTrue(DragonArena.tickUntil(dragon, DragonRework.NORMAL, 300));
        assertEquals(1, ((DragonReworkHolder) dragon).mysticalterrain$rework().fightPhase());
        // The first fireball's velocity is the reference direction. The extras appear after one
        // more tick.
        Vec3 first = strafe(dragon, player).get(0).getDeltaMovement();
        TestHost.tick(1);
        List<DragonFireball> fan = orbs(end);
        assertEquals(3, fan.size());
        // The extras fly at 12 degrees to either side, turned about the vertical.
        List<Integer> turns = fan.stream().map(o -> Math.round(Mth.wrapDegrees((float) Math.toDegrees(
                Math.atan2(o.getDeltaMovement().x, o.getDeltaMovement().z) - Math.atan2(first.x, first.z))))).sorted().toList();
        assertEquals(List.of(-12, 0, 12), turns);
    }

    @Test
    void theSittingFlameCloudShowsTheModsParticle() {
        ServerPlayer player = DragonArena.player("Perch", 16.5, 64, 16.5);
        EnderDragon dragon = DragonArena.summon(player);
        assertTrue(DragonArena.tickUntil(dragon, DragonRework.NORMAL, 60));
        // Forces vanilla's sitting-flame phase. After 10 ticks, exactly one cloud owned by the
        // dragon must exist, carrying DragonFx.POOL as its particle.
        dragon.getPhaseManager().setPhase(EnderDragonPhase.SITTING_FLAMING);
        TestHost.tick(10);
        List<AreaEffectCloud> clouds = DragonArena.end().getEntitiesOfClass(AreaEffectCloud.class, ARENA, c -> c.getOwner() == dragon);
        assertEquals(1, clouds.size());
        assertSame(DragonFx.POOL, clouds.get(0).getParticle());
    }

    @Test
    void onTheClientTheLandingAndSittingBreathDrawTheModsTrail() {
        ServerPlayer player = DragonArena.player("Watcher", 16.5, 64, 16.5);
        EnderDragon dragon = DragonArena.summon(player);
        assertTrue(DragonArena.tickUntil(dragon, DragonRework.NORMAL, 60));
        // The client's player joins the End, so the client holds its own copy of the dragon.
        DragonArena.clientIn(DragonArena.end());
        ParticleEngine particles = Minecraft.getInstance().particleEngine;
        for (EnderDragonPhase<?> phase : List.of(EnderDragonPhase.LANDING, EnderDragonPhase.SITTING_FLAMING)) {
            dragon.getPhaseManager().setPhase(phase);
            // One client tick brings the forced phase across to the client's copy.
            TestHost.clientTick();
            assertSame(phase, DragonArena.clientCopy().getPhaseManager().getCurrentPhase().getPhase());
            // A client tick of its own: only the client's entities add particles (vanilla's breath has none here).
            particles.clear();
            TestHost.clientTick();
            // The phase's name is the failure message, so a failure shows which phase drew
            // nothing.
            assertTrue(particles.count() > 0, phase.toString());
        }
    }

    /** Vanilla's holding pattern turning to strafe: ticks until the strafe's fireball is out, and returns the orbs. */
    private static List<DragonFireball> strafe(EnderDragon dragon, ServerPlayer target) {
        // The target goes to the strafe phase once it is current. Then up to 100 ticks pass until
        // a fireball exists.
        dragon.getPhaseManager().setPhase(EnderDragonPhase.STRAFE_PLAYER);
        dragon.getPhaseManager().getPhase(EnderDragonPhase.STRAFE_PLAYER).setTarget(target);
        for (int i = 0; i < 100 && orbs(DragonArena.end()).isEmpty(); i++) {
            TestHost.tick(1);
        }
        return orbs(DragonArena.end());
    }

    private static List<DragonFireball> orbs(ServerLevel end) {
        // Only fireballs not yet removed count, so one that has already hit drops out of the list.
        return end.getEntitiesOfClass(DragonFireball.class, ARENA, o -> !o.isRemoved());
    }
}
