/*
 * Checks the boss state sent from server to the local client. A real fight near the client's
 * player fills BossBarState with the boss's name, thresholds and health. BossNet.Sync is also
 * driven by hand with explicit tick numbers to show its pacing. Afterwards, bosses near the area
 * are discarded and the client's health is refilled, so the next test starts clean.
 */
package com.talmemex.mysticalterrain.boss.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.client.boss.BossBarState;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BossNetTest {
    private final MinecraftServer server = TestHost.server();
    private final ServerLevel level = TestHost.overworld();
    private final BlockPos origin = TestHost.area();
    private final ServerPlayer client = TestHost.clientPlayer(origin);

    @AfterEach
    void restoreTheClientPlayer() {
        level.getEntitiesOfClass(MysticalBoss.class, new AABB(origin).inflate(64)).forEach(MysticalBoss::discard);
        client.setHealth(client.getMaxHealth());
    }

    @Test
    void theClientOfAPlayerNearAFightingBossHoldsTheBossState() {
        // The commands run as the client's player.
        CommandSourceStack source = server.createCommandSourceStack().withEntity(client);
        server.getCommands().performPrefixedCommand(source, "mysticalterrain summon hollow_warden");
        server.getCommands().performPrefixedCommand(source, "mysticalterrain skipintro");
        MysticalBoss boss = level.getEntitiesOfClass(MysticalBoss.class, new AABB(origin).inflate(16)).getFirst();
        // Ten ticks give the state time to be sent and received.
        for (int i = 0; i < 10; i++) {
            level.tick();
        }
        // The bar's UUID is the key under which the client stores the state.
        UUID bar = boss.bossState().bar();
        BossStatePayload got = BossBarState.state(bar);
        assertEquals("hollow_warden", got.boss());
        assertEquals(List.of(0.70f, 0.45f, 0.20f), got.thresholds());
        assertEquals(boss.getMaxHealth(), got.health());
        assertEquals(boss.getMaxHealth(), got.maxHealth());

        // Two ticks follow the hit because changes go out at most every two ticks, so a single
        // tick might not carry it.
        boss.hurtServer(level, level.damageSources().playerAttack(client), 100);
        level.tick();
        level.tick();
        assertTrue(BossBarState.state(bar).health() < got.health());
        assertEquals(boss.getHealth(), BossBarState.state(bar).health());
    }

    @Test
    void syncSendsChangesAtMostEveryTwoTicksResendsEveryTwentyAndGreetsNewcomersAtOnce() {
        UUID id = UUID.randomUUID();
        ServerBossEvent bar = new ServerBossEvent(id, Component.literal("Bogrot"), BossEvent.BossBarColor.GREEN,
                BossEvent.BossBarOverlay.PROGRESS);
        // Two payloads that differ only in health, 980 against 900.
        BossStatePayload full = BossStatePayload.simple(id, "bogrot", 1, 980f, 980f, 0, List.of(0.5f), 0);
        BossStatePayload hurt = BossStatePayload.simple(id, "bogrot", 1, 900f, 980f, 0, List.of(0.5f), 0);
        BossNet.Sync sync = new BossNet.Sync();

        // Nobody is on the bar yet, so nothing reaches the client.
        sync.tick(0, bar, full, null);
        assertNull(BossBarState.state(id));
        bar.addPlayer(client);
        // At tick 1, with the client on the bar, the full state arrives.
        sync.tick(1, bar, full, null);
        BossStatePayload got = BossBarState.state(id);
        assertEquals(full, got);
        // Tick 2 is too soon after the send at tick 1, so the client still holds the same object.
        sync.tick(2, bar, hurt, null);
        assertSame(got, BossBarState.state(id));
        // Tick 3 is two ticks on, so the change goes out.
        sync.tick(3, bar, hurt, null);
        assertEquals(hurt, got = BossBarState.state(id));
        // At tick 22 nothing has changed and only 19 ticks have passed, so nothing is sent. At
        // tick 23, 20 ticks on, the state is resent as a new object equal in value.
        sync.tick(22, bar, hurt, null);
        assertSame(got, BossBarState.state(id));
        sync.tick(23, bar, hurt, null);
        assertNotSame(got, got = BossBarState.state(id));
        assertEquals(hurt, got);

        // The last argument marks a player: the client's own UUID sets FLAG_MARKED in what it
        // receives, and another UUID clears it again at tick 27.
        sync.tick(25, bar, hurt, client.getUUID());
        assertTrue(BossBarState.state(id).has(BossStatePayload.FLAG_MARKED));
        sync.tick(27, bar, hurt, UUID.randomUUID());
        assertFalse(BossBarState.state(id).has(BossStatePayload.FLAG_MARKED));

        // The client leaves and rejoins within tick 28, only one tick after the last send. It
        // still gets the state at once, as a newcomer.
        bar.removePlayer(client);
        sync.tick(28, bar, full, null);
        bar.addPlayer(client);
        sync.tick(28, bar, full, null);
        assertEquals(full, BossBarState.state(id));
        // Forgetting the state keeps it out of later tests.
        BossBarState.forget(id);
    }
}
