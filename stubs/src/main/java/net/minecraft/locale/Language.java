// Stand-in for Minecraft's Language (not served here): a translation table, empty unless something fills it.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> table = new HashMap<>();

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
        String s = text.getString();
        return () -> s;
    }
}
