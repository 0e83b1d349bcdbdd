// The example that does the host's part: loads the mods named by fabric.mod.json and runs the stand-in server.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

public final class Launcher {
    private Launcher() {
    }

    /**
     * Runs each mod's entrypoints (with client, also the client ones), then starts a server and fires its events;
     * with client, the local client then joins it (see LocalClient).
     */
    public static MinecraftServer boot(boolean client) {
        try {
            Enumeration<URL> mods = Launcher.class.getClassLoader().getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                JsonObject entrypoints = read(mods.nextElement()).getAsJsonObject("entrypoints");
                if (entrypoints == null) {
                    continue;
                }
                // Each mod's main entrypoints run right before its client ones, whereas Fabric
                // Loader runs every mod's main entrypoints before any client one; object-form
                // entries with an adapter are not read here.
                for (JsonElement name : array(entrypoints, "main")) {
                    ((ModInitializer) create(name.getAsString())).onInitialize();
                }
                if (client) {
                    for (JsonElement name : array(entrypoints, "client")) {
                        ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
        MinecraftServer server = new MinecraftServer();
        // A null registry context and DEDICATED are passed even with the client, whereas Fabric
        // hands a CommandBuildContext and an integrated server registers with INTEGRATED.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), null,
                Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        if (client) {
            LocalClient.connect(server);
        }
        return server;
    }

    /** Ends the server: fires the stopping and stopped events. */
    public static void stop(MinecraftServer server) {
        if (ClientPlayNetworking.serverPlayer != null) {
            LocalClient.disconnect();
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    private static JsonObject read(URL url) throws IOException {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private static Iterable<JsonElement> array(JsonObject entrypoints, String side) {
        return entrypoints.has(side) ? entrypoints.getAsJsonArray(side) : List.of();
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entrypoint " + className, e);
        }
    }

    /** Ticks at 20 per second and runs each console line as a command; "stop" or the end of input ends it. With
     * --client (or -Dstandin.client=true) the client runs beside the server (the agent then applies the client mixins too): each
     * tick is then also a client tick and a HUD frame. */
    public static void main(String[] args) throws InterruptedException {
        boolean client = Boolean.getBoolean("standin.client") || List.of(args).contains("--client");
        MinecraftServer server = boot(client);
        System.out.println("Server started; type a command, or stop");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The input closed: treated as its end.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        CommandSourceStack console = server.createCommandSourceStack();
        long next = System.nanoTime();
        while (true) {
            server.tickServer();
            if (client) {
                LocalClient.tick();
                LocalClient.frame();
            }
            for (String line; (line = lines.poll()) != null; ) {
                line = line.trim();
                if (line.equals("stop")) {
                    stop(server);
                    System.out.println("Stopping the server");
                    return;
                }
                if (!line.isEmpty()) {
                    server.getCommands().performPrefixedCommand(console, line);
                }
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
    }
}
