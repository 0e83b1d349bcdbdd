// Stand-in for Minecraft's Component (not served here): chat text with contents, a style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import org.jspecify.annotations.Nullable;

public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The contents' text followed by each sibling's string. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    default FormattedCharSequence getVisualOrderText() {
        // There is no bidirectional reordering here, unlike Minecraft, which passes the component
        // through the language's visual ordering.
        return FormattedCharSequence.forward(getString(), getStyle());
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text), new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent translatable(String key, Object... args) {
        return translatableWithFallback(key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args), new ArrayList<>(), Style.EMPTY);
    }

    /** No key bindings here: the text is the key mapping's name. */
    static MutableComponent keybind(String name) {
        return literal(name);
    }
}
