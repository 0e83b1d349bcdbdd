/*
 * Runs the lair command as a player standing in a fresh area. It checks the result code, the
 * blocks placed under the player and the feedback message. An unknown boss name gives 0 and an
 * error message.
 */
package com.talmemex.mysticalterrain.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmemex.mysticalterrain.TestHost;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class LairCommandTest {
    @Test
    void lairCommandBuildsTheKeepWhereTheSourceStands() {
        BlockPos at = TestHost.area();
        // Half-block offsets stand the player in the center of the area block, so that block is
        // the lair's base.
        ServerPlayer player = TestHost.player("lairs", at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        CommandSourceStack source = TestHost.server().createCommandSourceStack().withEntity(player);
        Commands commands = TestHost.server().getCommands();
        // The command returns 1 when it builds.
        assertEquals(1, commands.performPrefixedCommand(source, "mysticalterrain lair pyraxis"));
        ServerLevel level = TestHost.overworld();
        // The ground slab under the source, the obsidian roof two or three storeys up.
        assertTrue(level.getBlockState(at).is(Blocks.COBBLESTONE));
        // Either height is accepted, since the keep may have two or three storeys.
        assertTrue(level.getBlockState(at.above(8)).is(Blocks.OBSIDIAN)
                || level.getBlockState(at.above(12)).is(Blocks.OBSIDIAN));
        assertEquals("Built the lair of pyraxis at " + at.toShortString(),
                source.messages().getLast().getString());
        assertEquals(0, commands.performPrefixedCommand(source, "mysticalterrain lair nobody"));
        assertEquals("No such boss lair: nobody", source.messages().getLast().getString());
        // Removes the player so it does not stay in the shared server.
        TestHost.server().getPlayerList().remove(player);
    }
}
