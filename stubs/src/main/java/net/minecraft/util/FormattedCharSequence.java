// Stand-in for Minecraft's FormattedCharSequence (not served here): text ready to draw; styles are dropped.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text, Style style) {
        return () -> text;
    }
}
