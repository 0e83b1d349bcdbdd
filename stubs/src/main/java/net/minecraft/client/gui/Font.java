// Stand-in for Minecraft's Font (not served here): no glyphs; every char is 6 pixels wide, lines are 9 high.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        String s = text.getString();
        // The result keeps only the plain string and drops any style, unlike the game's font,
        // which keeps the text's styling.
        return FormattedText.of(s.substring(0, Math.min(s.length(), Math.max(0, maxWidth) / 6)));
    }
}
