// Stand-in for Minecraft's KeyMapping (not served here): name, key code, category and a click counter.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();

    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.key = key;
        this.category = category;
        ALL.put(name, this);
    }

    public static KeyMapping get(String name) {
        return ALL.get(name);
    }

    public Category getCategory() {
        return category;
    }

    // Stand-in for a key press coming from the keyboard.
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public Component getTranslatedKeyMessage() {
        // Codes 32 to 126 show as their own character and every other code as key. followed by the
        // number, unlike the game, which gives the bound key's localized name.
        return Component.literal(key >= 32 && key < 127 ? String.valueOf((char) key) : "key." + key);
    }

    public record Category(Identifier id) {
    }
}
