/*
 * Drives the mysticalterrain and boss commands through the server's dispatcher, as an operator
 * player standing in a fresh area. It checks each command's return value, its newest reply and the
 * resulting boss state. run() and reply() share one source, whose message list grows with every
 * reply. After each test every boss within 64 blocks of the area is discarded, so the tests do not
 * see each other's bosses.
 */
package com.talmemex.mysticalterrain.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BossCommandTest {
    /**
     * JUnit builds a new instance per test by default, so each test gets its own area and its own
     * player named Op.
     */
    private final MinecraftServer server = TestHost.server();
    private final ServerLevel level = TestHost.overworld();
    private final BlockPos origin = TestHost.area();
    private final ServerPlayer player = TestHost.player("Op", origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
    private final CommandSourceStack source = server.createCommandSourceStack().withEntity(player);

    private int run(String command) {
        return server.getCommands().performPrefixedCommand(source, command);
    }

    private String reply() {
        // Reads only the newest message; the earlier replies stay in the list.
        return source.messages().getLast().getString();
    }

    private List<MysticalBoss> bosses() {
        // Searches a box 64 blocks out from the area origin and keeps only the entities that
        // isBoss accepts.
        return level.getEntitiesOfClass(MysticalBoss.class, new AABB(origin).inflate(64), MysticalBoss::isBoss);
    }

    @AfterEach
    void clearTheArea() {
        bosses().forEach(MysticalBoss::discard);
    }

    @Test
    void summonPutsEachBossEightBlocksAheadInItsEntrance() {
        // Yaw 90 faces west, so eight blocks ahead is x - 8. A new source is built after turning,
        // and each boss must end up at yaw 270, facing back toward the player.
        player.setYRot(90);
        CommandSourceStack facingWest = server.createCommandSourceStack().withEntity(player);
        // All ids are summoned into the same area in turn, so the lookup filters by bossId instead
        // of taking the first boss found.
        for (String id : BossEntities.BOSSES.keySet()) {
            assertEquals(1, server.getCommands().performPrefixedCommand(facingWest, "mysticalterrain summon " + id));
            assertEquals("Summoned " + id, facingWest.messages().getLast().getString());
            MysticalBoss boss = bosses().stream().filter(b -> b.bossId().equals(id)).findFirst().orElseThrow();
            assertSame(BossEntities.BOSSES.get(id), boss.getType());
            assertTrue(boss.position().distanceTo(player.position().add(-8, 0, 0)) < 1e-5, id + " at " + boss.position());
            assertEquals(270, boss.getYRot(), 1e-4);
            assertTrue(boss.inIntro());
            // A newly summoned boss must start its entrance at 1 health, with its home at the
            // block it was summoned in.
            assertEquals(1, boss.getHealth());
            assertEquals(BlockPos.containing(boss.position()), boss.home());
        }
        assertEquals(10, bosses().size());
        // An unknown id returns 0, replies with the id, and leaves the count at ten.
        assertEquals(0, run("mysticalterrain summon nobody"));
        assertEquals("No such boss: nobody", reply());
        assertEquals(10, bosses().size());
    }

    @Test
    void leversActOnTheNearestBoss() {
        run("mysticalterrain summon pyraxis");
        // Archon is summoned 30 blocks south of the player, from a permission-4 source with no
        // entity, so pyraxis remains the nearest boss for the levers that follow.
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, level,
                player.position().add(0, 0, 30), 4, "Op"), "mysticalterrain summon archon");
        MysticalBoss boss = bosses().stream().filter(b -> b.bossId().equals("pyraxis")).findFirst().orElseThrow();

        int before = source.messages().size();
        assertEquals(1, run("mysticalterrain debug"));
        // Compares only the messages this debug call added, starting from the list size taken
        // before it ran.
        List<String> lines = source.messages().subList(before, source.messages().size()).stream().map(m -> m.getString()).toList();
        assertEquals(boss.debugLines(), lines);
        // Health reads 1/1000 because the entrance has not been skipped yet.
        assertTrue(lines.getFirst().startsWith("pyraxis v2=true phase=0/3 hp=1/1000"), lines.getFirst());

        assertEquals(1, run("mysticalterrain skipintro"));
        assertEquals("pyraxis: entrance skipped", reply());
        // One level tick lets the skip take effect, after which the boss has full health instead
        // of the entrance's 1.
        level.tick();
        assertFalse(boss.inIntro());
        assertEquals(boss.getMaxHealth(), boss.getHealth());

        assertEquals(1, run("mysticalterrain phase 2"));
        assertEquals("pyraxis: phase 2", reply());
        assertEquals(2, boss.phase());
        // Phase 2 must leave the boss below half health, and phase 0 must restore it to full.
        assertTrue(boss.getHealth() < boss.getMaxHealth() * 0.5f);
        assertEquals(1, run("mysticalterrain phase 0"));
        assertEquals(0, boss.phase());
        assertEquals(boss.getMaxHealth(), boss.getHealth());

        assertEquals(1, run("mysticalterrain cast searing_lance"));
        assertEquals("pyraxis casts searing_lance (phase 0)", reply());
        assertEquals("searing_lance", boss.currentAction());

        // At least 2 because both pyraxis and the archon 30 blocks away are dismissed, which
        // leaves the area empty.
        assertTrue(run("mysticalterrain despawn") >= 2);
        assertTrue(reply().startsWith("§a✔ Dismissed "), reply());
        assertTrue(bosses().isEmpty());
        run("mysticalterrain summon bogrot");
        assertTrue(run("boss reset") >= 1);
        assertTrue(bosses().isEmpty());
    }

    @Test
    void leversReplyWhenTheyCannotAct() {
        // With no boss in range, every lever returns 0 and gives the same reply.
        for (String lever : List.of("debug", "skipintro", "phase 1", "cast meteor_call")) {
            assertEquals(0, run("mysticalterrain " + lever));
            assertEquals("No boss within 64 blocks", reply());
        }
        run("mysticalterrain summon pyraxis");
        MysticalBoss boss = bosses().getFirst();
        // During the entrance, phase and cast are refused with a pointer to skipintro.
        for (String lever : List.of("phase 1", "cast meteor_call")) {
            assertEquals(0, run("mysticalterrain " + lever));
            assertEquals("pyraxis is still in its entrance (/mysticalterrain skipintro)", reply());
        }
        run("mysticalterrain skipintro");
        level.tick();
        assertEquals(0, run("mysticalterrain skipintro"));
        assertEquals("pyraxis is not in its entrance", reply());

        assertEquals(0, run("mysticalterrain cast nothing"));
        assertEquals("pyraxis has no move nothing (" + String.join(", ", boss.debugMoves()) + ")", reply());
        assertEquals("-", boss.currentAction());
        // Out-of-range phases return 0 and leave the boss in phase 0; the reply to phase 9 names
        // the allowed range 0-3.
        assertEquals(0, run("mysticalterrain phase 10"));
        assertEquals(0, boss.phase());
        assertEquals(0, run("mysticalterrain phase 9"));
        assertEquals("pyraxis has phases 0-3; it is in phase 3", reply());

        // A permission-0 source with no entity acts as a non-operator: boss despawn returns 0 and
        // the boss stays.
        CommandSourceStack guest = new CommandSourceStack(server, level, player.position(), 0, "Guest");
        assertEquals(0, server.getCommands().performPrefixedCommand(guest, "boss despawn"));
        assertFalse(boss.isRemoved());
    }
}
