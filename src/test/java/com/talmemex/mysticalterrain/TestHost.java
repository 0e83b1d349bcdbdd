package com.talmemex.mysticalterrain;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import standin.Launcher;

/** Boots the mod once per test run through fabric.mod.json, as the example server does. */
public final class TestHost {
    private static MinecraftServer server;

    private TestHost() {
    }

    public static synchronized MinecraftServer server() {
        if (server == null) {
            server = Launcher.boot(false);
        }
        return server;
    }

    public static ServerLevel overworld() {
        return server().overworld();
    }

    /** A survival player joined at the given position of the overworld. */
    public static ServerPlayer player(String name, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(server(), overworld(), name);
        player.setPos(x, y, z);
        server().getPlayerList().addPlayer(player);
        return player;
    }
}
