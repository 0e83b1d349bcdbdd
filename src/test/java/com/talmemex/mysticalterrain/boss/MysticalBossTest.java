/*
 * Drives a summoned boss through the server's command path: an operator source summons it and
 * skips its intro, and the test finds the boss in the level near the test area. The boss is then
 * moved by setting its health or by striking it, with level ticks in between so it can react. One
 * test checks that phases follow the health thresholds. The other compares melee attacks with
 * GearKit strikes for evasion, using a helper that waits for the boss to be idle before each hit.
 */
package com.talmemex.mysticalterrain.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.gear.GearKit;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MysticalBossTest {
    private final ServerLevel level = TestHost.overworld();

    @Test
    void phasesAdvanceAtOrBelowEachThresholdOnlyForwardAndOnceForSeveral() {
        BlockPos o = TestHost.area();
        // Permission level 4 is the operator level, which the mod's commands run at.
        CommandSourceStack op = new CommandSourceStack(TestHost.server(), level, Vec3.atBottomCenterOf(o), 4, "Op");
        TestHost.server().getCommands().performPrefixedCommand(op, "mysticalterrain summon pyraxis");
        TestHost.server().getCommands().performPrefixedCommand(op, "mysticalterrain skipintro");
        MysticalBoss boss = level.getEntitiesOfClass(MysticalBoss.class, new AABB(o).inflate(16)).getFirst();
        // A tick passes before the thresholds are read, so the check sees the boss after its first
        // update.
        level.tick();
        assertEquals(List.of(0.75f, 0.5f, 0.25f), boss.bossState().thresholds());

        // 751 sits just above the 0.75 threshold and 750 exactly on it, so the second value shows
        // that a phase starts at the threshold, not only below it.
        boss.setHealth(751);
        level.tick();
        assertEquals(0, boss.phase());
        boss.setHealth(750);
        level.tick();
        assertEquals(1, boss.phase());
        assertEquals("phase_1", boss.currentAction());
        // While the phase_1 action runs, the boss refuses damage: hurtServer returns false and
        // health stays at 750.
        assertFalse(boss.hurtServer(level, level.damageSources().generic(), 50));
        assertEquals(750, boss.getHealth());
        // Ticks at most 80 times, until the phase_1 action has ended, so the next steps start from
        // an idle boss.
        for (int i = 0; i < 80 && boss.currentAction().equals("phase_1"); i++) {
            level.tick();
        }

        // Healing to full does not undo the phase, because phases only move forward.
        boss.setHealth(boss.getMaxHealth());
        level.tick();
        assertEquals(1, boss.phase());
        // 200 is below both the 0.5 and the 0.25 threshold, so a single drop skips phase 2 and
        // lands straight on phase 3, the last one.
        boss.setHealth(200);
        level.tick();
        assertEquals(3, boss.phase());
        assertEquals("phase_3", boss.currentAction());
        assertTrue(boss.isLastPhase());
        boss.discard();
    }

    @Test
    void meleeBetweenMovesIsSometimesEvadedAGearStrikeNever() {
        BlockPos o = TestHost.area();
        ServerPlayer player = TestHost.player("Swinger", o.getX() + 0.5, o.getY(), o.getZ() + 3.5);
        // The high maximum health, refilled on every waiting tick in hit, keeps the player alive
        // through the boss's attacks during long waits.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1024);
        CommandSourceStack op = new CommandSourceStack(TestHost.server(), level, Vec3.atBottomCenterOf(o), 4, "Op");
        TestHost.server().getCommands().performPrefixedCommand(op, "mysticalterrain summon pyraxis");
        TestHost.server().getCommands().performPrefixedCommand(op, "mysticalterrain skipintro");
        MysticalBoss boss = level.getEntitiesOfClass(MysticalBoss.class, new AABB(o).inflate(16)).getFirst();
        // Gear strikes are never evaded, so every one of 40 strikes in a row must land.
        for (int i = 0; i < 40; i++) {
            assertFalse(hit(boss, player, false), "gear strike " + i + " evaded");
        }
        boolean evaded = false;
        // Melee evasion is a matter of chance, so up to 100 melee hits are tried until one is
        // evaded.
        for (int i = 0; i < 100 && !evaded; i++) {
            evaded = hit(boss, player, true);
        }
        assertTrue(evaded, "no melee attack evaded");
        // One tick after an evasion, the boss reports that it is dodging.
        level.tick();
        assertTrue(boss.dodging());
        boss.discard();
    }

    /**
     * Waits until the boss is between moves and can be hurt (and, for a gear strike, until the player's swing has
     * recharged), then strikes it with the player's melee attack or with GearKit.strike. Returns whether it was
     * evaded.
     */
    private boolean hit(MysticalBoss boss, ServerPlayer player, boolean melee) {
        // Waits at most 400 ticks and strikes even if the boss never frees up. An invulnerable
        // time above 10 is vanilla's hurt cooldown, during which a hit would be weakened or
        // swallowed and look like an evasion. A scale of 1 means the player's swing is fully
        // charged.
        for (int i = 0; i < 400 && (boss.busy() || boss.invulnerableNow() || boss.getInvulnerableTime() > 10
                || !melee && player.getAttackStrengthScale(0) < 1); i++) {
            level.tick();
            player.setHealth(player.getMaxHealth());
        }
        float health = boss.getHealth();
        if (melee) player.attack(boss);
        else GearKit.strike(level, player, boss, (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE));
        // A hit only counts as evaded if health is unchanged and the boss is invulnerable
        // afterwards. Unchanged health without invulnerability is not counted as an evasion.
        return boss.getHealth() == health && boss.invulnerableNow();
    }
}
