/*
 * Runs a boss fight end to end. Server commands, run as the client's player, summon pyraxis and
 * skip its intro. The test then checks that the client's BossBarState mirrors the boss's health,
 * that the styled bar draws the name and scaled health, and that damage updates both. Once the
 * boss is discarded, the frame is empty and the state is gone.
 */
package com.talmemex.mysticalterrain.client.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.net.BossStatePayload;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BossBarTest {
    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Server and client step once each per iteration, so payloads the server sends are
            // handled on the same tick.
            TestHost.overworld().tick();
            TestHost.clientTick();
        }
    }

    private static List<String> texts() {
        return TestHost.frame().stream().filter(d -> d.kind().equals("text")).map(GuiGraphicsExtractor.Draw::text).toList();
    }

    /** The health line of the styled bar: health and maximum scaled by the payload's hpScale. */
    private static String health(BossStatePayload st) {
        // Locale.ROOT with %,d groups thousands with commas. Health 700, maximum 1000 and hpScale
        // 1.5 give "1,050 / 1,500".
        return String.format(Locale.ROOT, "%,d / %,d", Math.round(st.health() * st.hpScale()),
                Math.round(st.maxHealth() * st.hpScale()));
    }

    @Test
    void barFollowsTheBossStateDrawsItStyledAndGoesWithTheBoss() {
        BlockPos o = TestHost.area();
        ServerPlayer p = TestHost.clientPlayer(o);
        ServerLevel level = TestHost.overworld();
        CommandSourceStack src = TestHost.server().createCommandSourceStack().withEntity(p);
        TestHost.server().getCommands().performPrefixedCommand(src, "mysticalterrain summon pyraxis");
        TestHost.server().getCommands().performPrefixedCommand(src, "mysticalterrain skipintro");
        // Finds the boss within 20 blocks of the area around the player.
        MysticalBoss boss = level.getEntitiesOfClass(MysticalBoss.class, new AABB(o).inflate(20)).get(0);
        // Twelve ticks give the state payload time to reach the client.
        tick(12);
        UUID bar = boss.bossState().bar();
        BossStatePayload st = BossBarState.state(bar);
        assertEquals("pyraxis", st.boss());
        // The boss starts at full health.
        assertEquals(boss.getMaxHealth(), st.health());
        List<String> texts = texts();
        assertTrue(texts.contains(boss.getDisplayName().getString()) && texts.contains(health(st)), texts.toString());

        // 300 damage counted as a player attack.
        boss.hurtServer(level, level.damageSources().playerAttack(p), 300);
        tick(3);
        st = BossBarState.state(bar);
        // Three ticks later the client's health matches the server's new health.
        assertEquals(boss.getHealth(), st.health());
        assertTrue(st.health() < st.maxHealth());
        assertTrue(texts().contains(health(st)));

        // The bar leaves the overlay with the boss; the next frame drops its state.
        boss.discard();
        tick(1);
        // With the bar gone nothing is drawn at all, not even an empty overlay.
        assertEquals(List.of(), TestHost.frame());
        assertNull(BossBarState.state(bar));
    }
}
