// Stand-in host's mixin loading (Fabric Loader is not served here): a Java agent that applies each mod's mixin configs.
package standin.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Start with {@code -javaagent:<stubs jar>}; {@code -Dstandin.client=true} also applies the mods' client configs.
 * Each class the application loads then passes through the mixin transformer.
 */
public final class MixinAgent implements ClassFileTransformer {
    /** Packages that never hold mixin targets: the JDK, Mixin, MixinExtras, ASM, logging, JSON, this agent. */
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "com/llamalad7/mixinextras/", "org/objectweb/asm/", "org/slf4j/", "com/google/gson/", "standin/mixin/"};
    /** Returned for a class that Mixin refuses: not a class file, so its loading fails as it would on Fabric. */
    private static final byte[] REFUSED = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE};

    private final IMixinTransformer transformer;
    private final StandinMixinService service;
    private final ILogger log;

    private MixinAgent(IMixinTransformer transformer, StandinMixinService service) {
        this.transformer = transformer;
        this.service = service;
        this.log = service.getLogger("mixin");
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        // Named here too: Mixin's own LaunchWrapper service, listed first when its jar comes first, breaks the lookup.
        System.setProperty("mixin.bootstrapService", StandinMixinBootstrap.class.getName());
        System.setProperty("mixin.service", StandinMixinService.class.getName());
        MixinBootstrap.init();
        StandinMixinService service = (StandinMixinService) MixinService.getService();
        // MixinExtras registers itself with the transformer, so that comes first.
        IMixinTransformer transformer = service.transformerFactory().createTransformer();
        MixinExtrasBootstrap.init();
        for (String config : mixinConfigs(StandinMixinService.client())) {
            // Configs are added undecorated, unlike Fabric Loader, which tags each one with its
            // mod's id and compatibility level.
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new MixinAgent(transformer, service));
    }

    /** The "mixins" of every fabric.mod.json on the classpath; client ones only when the client runs. */
    static List<String> mixinConfigs(boolean client) throws IOException {
        List<String> configs = new ArrayList<>();
        // Only fabric.mod.json files that the system class loader can find as resources are read,
        // so mods nested inside other jars, which Fabric Loader also finds, add no configs here.
        Enumeration<URL> mods = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject mod;
            try (Reader r = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(r).getAsJsonObject();
            }
            if (!mod.has("mixins")) {
                continue;
            }
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                if (entry.isJsonPrimitive()) {
                    configs.add(entry.getAsString());
                    continue;
                }
                JsonObject object = entry.getAsJsonObject();
                String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
                if (environment.equals("*") || environment.equals(client ? "client" : "server")) {
                    configs.add(object.get("config").getAsString());
                }
            }
        }
        return configs;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
            byte[] bytes) {
        if (loader == null || className == null || redefined != null || skipped(className)) {
            return null;
        }
        String name = className.replace('/', '.');
        try {
            byte[] out = transformer.transformClassBytes(name, name, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            // Thrown back to the class loader, the error would be dropped and the class loaded unchanged.
            log.error("Mixin refused to load " + name + "; the class will not load", t);
            return REFUSED;
        } finally {
            service.markLoaded(name);
        }
    }

    private static boolean skipped(String className) {
        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
