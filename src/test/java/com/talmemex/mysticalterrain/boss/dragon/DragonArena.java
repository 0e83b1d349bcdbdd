/*
 * Helpers shared by the dragon tests, all working in the test server's single End, so what one
 * test leaves behind stays until clear runs. Players are joined to the End, and pedestals are
 * waited for. summon fills the pedestals with eyes and ticks through the ritual. state and
 * tickUntil read the rework's state through the DragonReworkHolder interface on the dragon. The
 * client helpers move the local client's player between dimensions, so tests can compare the
 * client's copy of the dragon with the server's.
 */
package com.talmemex.mysticalterrain.boss.dragon;

import com.talmemex.mysticalterrain.TestHost;
import com.talmemex.mysticalterrain.boss.MysticalBosses;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The shared End for the dragon tests: its players, pedestals and the ritual that brings the dragon. */
final class DragonArena {
    private DragonArena() {
    }

    static ServerLevel end() {
        return TestHost.server().getLevel(Level.END);
    }

    /** A survival player joined in the End. */
    static ServerPlayer player(String name, double x, double y, double z) {
        // The player is positioned before being added to the player list, so it joins the End at
        // that spot.
        ServerPlayer player = new ServerPlayer(TestHost.server(), end(), name);
        player.setPos(x, y, z);
        TestHost.server().getPlayerList().addPlayer(player);
        return player;
    }

    /** The pedestals around the portal, ticking until the End has placed them (it does so every 100 game ticks). */
    static List<BlockPos> pedestals() {
        // Checks before each tick and stops after 101 ticks. The list is read again afterwards, so
        // if fewer than four pedestals appeared, the caller gets only those.
        for (int i = 0; i <= 100 && DragonRitual.pedestals(end(), end().getDragonFight()).size() < 4; i++) {
            TestHost.tick(1);
        }
        return DragonRitual.pedestals(end(), end().getDragonFight());
    }

    /** The player's right click on a block with the stack in hand. */
    static InteractionResult use(ServerPlayer player, ItemStack stack, BlockPos at) {
        // Goes through the block state's useItemOn as a right click on the top face at the block's
        // centre, so the pedestal's own handling decides the result.
        return end().getBlockState(at).useItemOn(stack, end(), player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
    }

    static ItemStack eye() {
        return new ItemStack(MysticalBosses.EYE_OF_THE_VOID);
    }

    /** Fills the four pedestals and runs the ritual to its end: the risen dragon, just into its opening roar. */
    static EnderDragon summon(ServerPlayer player) {
        // A fresh one-item eye goes to each pedestal.
        for (BlockPos at : pedestals()) {
            use(player, eye(), at);
        }
        // The ritual test shows the dragon appearing 80 ticks after the fourth eye and the
        // crystals rebuilt 180 ticks later, which makes 260 in all.
        TestHost.tick(260);
        return end().getDragons().get(0);
    }

    static List<EndCrystal> crystals() {
        return DragonFx.spikeCrystals(end());
    }

    static int state(EnderDragon dragon) {
        return ((DragonReworkHolder) dragon).mysticalterrain$rework().stateForTest();
    }

    /** Ticks until the dragon's rework is in the given state (at most the given ticks); true when it got there. */
    static boolean tickUntil(EnderDragon dragon, int state, int ticks) {
        // Checks before each tick, so a dragon already in the wanted state costs no tick.
        for (int i = 0; i < ticks && state(dragon) != state; i++) {
            TestHost.tick(1);
        }
        return state(dragon) == state;
    }

    /** The client's player goes to the End (or back home to the overworld's origin); one client tick follows. */
    static void clientIn(ServerLevel level) {
        // No relative flags and zero rotation, so the player lands exactly at 0.5, 64, 0.5 in the
        // given level.
        client().teleportTo(level, 0.5, 64, 0.5, Set.of(), 0, 0, false);
        TestHost.clientTick();
    }

    /** The server's player that the local client plays. */
    static ServerPlayer client() {
        // Called only for its side effect, so the server and the client connection exist before
        // serverPlayer is read.
        TestHost.server();
        return ClientPlayNetworking.serverPlayer;
    }

    /** The client's copy of the server's dragon. */
    static EnderDragon clientCopy() {
        // Finds the first dragon in a box 600 blocks wide around the origin on the client's level.
        // get(0) throws if the client has none.
        return Minecraft.getInstance().level.getEntitiesOfClass(EnderDragon.class, new AABB(-300, -64, -300, 300, 320, 300), d -> true).get(0);
    }

    /** Empties the End of all but its crystals and pedestals (dragons, players, orbs, clouds), for the next test. */
    static void clear() {
        // The client's player is sent home first, so the loop below, which removes every player in
        // the End, does not remove it.
        if (client().level() == end()) {
            clientIn(TestHost.overworld());
        }
        for (ServerPlayer p : end().players()) {
            TestHost.server().getPlayerList().remove(p);
        }
        // Crystals are the only entities kept; pedestals are blocks, so discarding entities does
        // not touch them.
        for (Entity e : end().getAllEntities()) {
            if (!(e instanceof EndCrystal)) {
                e.discard();
            }
        }
        // One tick lets the removals take effect before the next test starts.
        TestHost.tick(1);
    }
}
