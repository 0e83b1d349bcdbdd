/*
 * Takes the local client's player through a sneaking cast of cinderfang and the mysticgear
 * command. After each change it ticks the host once so the synced state arrives, then reads
 * GearClientState. It also checks that an out-of-range value, and a caller without permission,
 * each return 0 and change nothing.
 */
package com.talmemex.mysticalterrain.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.client.gear.GearClientState;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;

/** The gear state the server sends to the client, and the /mysticgear command that resets and sets it. */
class GearSyncTest {
    @Test
    void cooldownsAndResonanceReachTheClientAndTheCommandResetsAndSetsThem() {
        TestHost.server();
        MysticWeapon fang = MysticGear.WEAPONS.get("cinderfang");
        String alternate = fang.kit().key(GearUse.Slot.ALTERNATE);
        int cooldown = fang.kit().alternate().cooldown();
        // The client arena uses the player the local client plays, so GearClientState mirrors this
        // player.
        try (GearTests.Arena arena = GearTests.Arena.client()) {
            CommandSourceStack source = TestHost.server().createCommandSourceStack().withEntity(arena.player());
            arena.hold(fang);
            arena.use(true);
            // The command is accepted with or without a leading slash and returns 1 on success.
            assertEquals(1, TestHost.server().getCommands().performPrefixedCommand(source, "/mysticgear resonance 55"));
            TestHost.tick(1);
            // The margin of 3 ticks allows for ticks that pass between setting the cooldown on the
            // server and reading it on the client.
            assertTrue(GearClientState.remaining(alternate) > cooldown - 3, "the cooldown did not reach the client");
            assertEquals(55.0f, GearClientState.resonance("cinderfang"));

            assertEquals(1, TestHost.server().getCommands().performPrefixedCommand(source, "mysticgear reset"));
            TestHost.tick(1);
            assertEquals(0, GearClientState.remaining(alternate));
            assertTrue(GearState.of(arena.player()).ready(alternate));

            int messages = source.messages().size();
            // 101 is above the resonance range, so the command returns 0 and sends the source
            // exactly one message.
            assertEquals(0, TestHost.server().getCommands().performPrefixedCommand(source, "mysticgear resonance 101"));
            assertEquals(messages + 1, source.messages().size());
            // A source with permission level 0 is refused, and the resonance stays at 55.
            CommandSourceStack player = new CommandSourceStack(TestHost.server(), arena.level(), arena.player().position(),
                    0, "player").withEntity(arena.player());
            assertEquals(0, TestHost.server().getCommands().performPrefixedCommand(player, "mysticgear resonance 5"));
            assertEquals(55.0f, GearState.of(arena.player()).resonance("cinderfang"));
            // The shared player keeps resonance across tests, and closing the arena does not reset
            // it, so it is zeroed here.
            GearState.of(arena.player()).setResonance("cinderfang", 0);
        }
    }
}
