// Stand-in for Minecraft's Language (not served here): a translation table, read from each mod's assets/<id>/lang/en_us.json.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> table = new HashMap<>();

    // The client reads en_us.json of every namespace; here, of each mod named by a fabric.mod.json on the classpath.
    private Language() {
        ClassLoader loader = Language.class.getClassLoader();
        try {
            for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
                JsonElement id = read(mod).get("id");
                if (id == null) {
                    continue;
                }
                for (URL lang : Collections.list(loader.getResources("assets/" + id.getAsString() + "/lang/en_us.json"))) {
                    read(lang).entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read a language file", e);
        }
    }

    private static JsonObject read(URL url) throws IOException {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        // There is no bidirectional reordering here, so the string comes back as written, unlike
        // Minecraft's client language.
        String s = text.getString();
        return () -> s;
    }
}
