/*
 * Shared harness for the game tests: one lazily booted server per JVM, separate ground areas,
 * joined players, and manually driven server, client and HUD ticks. Every accessor first goes
 * through server(), so the boot has always happened. The synchronized server() and area() keep
 * concurrent callers from booting twice or receiving the same area.
 */
package com.talmemex.mysticalterrain;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import standin.Launcher;
import standin.LocalClient;

/** Boots the mod once per test run through fabric.mod.json, with its client entrypoints, as a single-player game does. */
public final class TestHost {
    private static MinecraftServer server;
    /**
     * Number of areas handed out so far; area n sits at x = 1000n.
     */
    private static int areas;

    private TestHost() {
    }

    public static synchronized MinecraftServer server() {
        if (server == null) {
            // Launcher.boot(true) runs once per JVM, so every test class shares this one server
            // and its world.
            server = Launcher.boot(true);
        }
        return server;
    }

    public static ServerLevel overworld() {
        return server().overworld();
    }

    /** A fresh stretch of the overworld's flat ground, 1000 blocks from any other: its origin, on the ground. */
    public static synchronized BlockPos area() {
        // The pre-increment makes the first area (1000, 64, 1000) and the second (2000, 64, 1000);
        // only x changes from call to call.
        return new BlockPos(1000 * ++areas, 64, 1000);
    }

    /** A survival player joined at the given position of the overworld. */
    public static ServerPlayer player(String name, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(server(), overworld(), name);
        player.setPos(x, y, z);
        server().getPlayerList().addPlayer(player);
        return player;
    }

    /** Runs whole server ticks: the tick events and every level. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server().tickServer();
        }
    }

    /** The server player that the local client plays (joined by the launcher), moved to the spot with nothing worn or held. */
    public static ServerPlayer clientPlayer(BlockPos at) {
        server();
        // Read after server() because the launcher's boot is what joins the client's player and
        // sets this field.
        ServerPlayer player = ClientPlayNetworking.serverPlayer;
        // Clears every equipment slot, armor and both hands included, so each test starts with a
        // bare player.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        return player;
    }

    /** One client tick: the local player synced from the server, queued tasks, particles, END_CLIENT_TICK. */
    public static void clientTick() {
        server();
        LocalClient.tick();
    }

    /** One HUD frame (boss bars, then the HUD elements): what it drew. */
    public static List<GuiGraphicsExtractor.Draw> frame() {
        server();
        return LocalClient.frame().draws;
    }
}
