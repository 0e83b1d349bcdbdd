package com.talmemex.mysticalterrain.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MysticalBossTest {
    private final ServerLevel level = TestHost.overworld();

    @Test
    void phasesAdvanceAtOrBelowEachThresholdOnlyForwardAndOnceForSeveral() {
        BlockPos o = TestHost.area();
        CommandSourceStack op = new CommandSourceStack(TestHost.server(), level, Vec3.atBottomCenterOf(o), 4, "Op");
        TestHost.server().getCommands().performPrefixedCommand(op, "mysticalterrain summon pyraxis");
        TestHost.server().getCommands().performPrefixedCommand(op, "mysticalterrain skipintro");
        MysticalBoss boss = level.getEntitiesOfClass(MysticalBoss.class, new AABB(o).inflate(16)).getFirst();
        level.tick();
        assertEquals(List.of(0.75f, 0.5f, 0.25f), boss.bossState().thresholds());

        boss.setHealth(751);
        level.tick();
        assertEquals(0, boss.phase());
        boss.setHealth(750);
        level.tick();
        assertEquals(1, boss.phase());
        assertEquals("phase_1", boss.currentAction());
        assertFalse(boss.hurtServer(level, level.damageSources().generic(), 50));
        assertEquals(750, boss.getHealth());
        for (int i = 0; i < 80 && boss.currentAction().equals("phase_1"); i++) {
            level.tick();
        }

        boss.setHealth(boss.getMaxHealth());
        level.tick();
        assertEquals(1, boss.phase());
        boss.setHealth(200);
        level.tick();
        assertEquals(3, boss.phase());
        assertEquals("phase_3", boss.currentAction());
        assertTrue(boss.isLastPhase());
        boss.discard();
    }
}
