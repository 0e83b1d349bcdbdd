package com.talmemex.mysticalterrain.client.boss.bar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Cached text lines for everything the bars draw, rebuilt when the language changes.
 */
@Environment(EnvType.CLIENT)
public final class BarText {
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private static final Map<String, Line> UI = new HashMap<>();   // translatable line by its key
    private static final Line[] BANNERS = new Line[ROMAN.length];
    private static @Nullable Language language;
    private static int generation;  // bumps on a language switch, which flushes every cache

    private BarText() {}

    /** Clear caches when the language changes under us, and report the epoch callers key their own caches to. */
    public static int generation() {
        // Compared by identity: any new Language instance counts as a switch.
        Language now = Language.getInstance();
        if (now != language) {
            language = now;
            generation++;
            UI.clear();
            Arrays.fill(BANNERS, null);
        }
        return generation;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    /** A drawable text run with its measured width. */
    @Environment(EnvType.CLIENT)
    public record Line(FormattedCharSequence text, int width) {}

    public static Line of(String text) {
        // Unstyled. The width is measured from the raw string.
        return new Line(FormattedCharSequence.forward(text, Style.EMPTY), font().width(text));
    }

    public static Line of(Component text) {
        FormattedCharSequence seq = text.getVisualOrderText();
        return new Line(seq, font().width(seq));
    }

    /** A FormattedText cut to a width with "..." appended only when the cut actually happened. */
    public static Line fit(FormattedText text, int width) {
        Font font = font();
        int w = font.width(text);
        if (w <= width) return new Line(Language.getInstance().getVisualOrder(text), w);
        // Reserves room for the ellipsis. When the width is narrower than "...", the cut is empty
        // and the line is just "...".
        FormattedText cut = font.substrByWidth(text, Math.max(0, width - font.width("...")));
        FormattedCharSequence seq = Language.getInstance()
                .getVisualOrder(FormattedText.composite(cut, FormattedText.of("...")));
        return new Line(seq, font.width(seq));
    }

    /** A static ui string: the fallback is shown when the key has no translation. */
    public static Line ui(String key, String fallback) {
        generation();
        // The fallback given on the first call for a key sticks until the next language switch.
        return UI.computeIfAbsent(key, k -> of(Component.translatableWithFallback(k, fallback)));
    }

    public static Line banner(int phase) {
        generation();
        // Out-of-range phases clamp: below 0 shows I, above 9 shows X.
        int i = Math.max(0, Math.min(ROMAN.length - 1, phase));
        if (BANNERS[i] == null)
            BANNERS[i] = of(Component.translatableWithFallback("gui.mysticalterrain.bossbar.phase_banner",
                    "PHASE %s", ROMAN[i]));
        return BANNERS[i];
    }

    /** The level tag, or ?? when the level is unknown. */
    public static Line level(int level) {
        // Zero and negative levels show "??".
        String value = level > 0 ? Integer.toString(level) : "??";
        return of(Component.translatableWithFallback("gui.mysticalterrain.bossbar.level", "Lv. %s", value));
    }

    /** The style's title line; null when its key has no translation. */
    public static @Nullable Line title(BarStyle style) {
        sync(style);
        return style.title;
    }

    public static Line move(BarStyle style, String anim) {
        sync(style);
        // Each style's move cache is emptied by sync on a language switch, so names follow the
        // language.
        return style.moves.computeIfAbsent(anim, k -> {
            String key = style.movePrefix + k;
            // Untranslated moves fall back to a prettified animation id.
            Component name = Language.getInstance().has(key) ? Component.translatable(key)
                    : Component.literal(pretty(k));
            // Wrapped in the casting format; without a translation the format is just the name.
            return of(Component.translatableWithFallback("gui.mysticalterrain.bossbar.casting", "%s", name));
        });
    }

    private static void sync(BarStyle style) {
        int gen = generation();
        if (style.textGen != gen) {
            style.textGen = gen;
            style.moves.clear();
            // titleText is kept even when untranslated, for title() to cut to size.
            style.titleText = Component.translatable(style.titleKey);
            // A real Line only when the key resolves, else null; the raw text is kept for size-to-fit.
            style.title = Language.getInstance().has(style.titleKey) ? of(style.titleText) : null;
        }
    }

    /** Derive a cast name from its id: underscores, dots and hyphens read as spaces, words are capitalised. */
    public static String pretty(String anim) {
        StringBuilder out = new StringBuilder(anim.length());
        boolean upper = true;
        for (int i = 0; i < anim.length(); i++) {
            char c = anim.charAt(i);
            // Example: "fire_breath2" becomes "Fire Breath 2". A digit run following a letter gets
            // its own word.
            if (c == '_' || c == '.' || c == '-') { out.append(' '); upper = true; }
            else if (Character.isDigit(c) && i > 0 && !Character.isDigit(anim.charAt(i - 1))
                    && out.charAt(out.length() - 1) != ' ') { out.append(' ').append(c); upper = false; }
            else { out.append(upper ? Character.toUpperCase(c) : c); upper = false; }
        }
        return out.toString();
    }

    /** Thousands-grouped numeral, e.g. 12,345. */
    public static String group(long value) {
        String digits = Long.toString(Math.abs(value));
        StringBuilder out = new StringBuilder(digits.length() + digits.length() / 3 + 1);
        if (value < 0) out.append('-');
        // Digits before the first comma. For 1234567, lead is 1, giving 1,234,567; lead 0 places
        // commas every three.
        int lead = digits.length() % 3;
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (i - lead) % 3 == 0) out.append(',');
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /** A fraction as a percent: tenths below 10%, whole numbers otherwise. */
    public static String percent(float fraction) {
        float pct = Math.max(0, fraction * 100);
        // Negative fractions clamp to "0%". Example: 0.0456 gives 46 tenths, shown "4.6%".
        if (pct >= 10 || pct == 0) return Math.round(pct) + "%";
        int tenths = Math.round(pct * 10);
        return (tenths / 10) + "." + (tenths % 10) + "%";
    }
}
