package com.talmemex.mysticalterrain.client.boss.bar;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;

/**
 * A baked look for one boss kind: the sheet it draws from, its tints, phase thresholds and
 * translation keys.
 */
@Environment(EnvType.CLIENT)
public final class BarStyle {
    /**
     * These maps must be declared above the static block: initializers run in textual order, and
     * add() writes to them.
     */
    private static final Map<String, BarStyle> BY_ID = new HashMap<>();
    private static final Map<String, BarStyle> BY_KEY = new HashMap<>();

    public final String id;
    public final Identifier sheet;
    public final int nameColor;       // the boss's signature hue
    public final int titleColor;      // the name colour muted toward grey
    public final int accent;          // accent tint
    public final int chip;            // the delayed-damage trail
    public final boolean mono;        // drawn in greyscale, lifted bright
    public final float[] phases;      // HP thresholds that flush the bar

    final String titleKey, movePrefix;
    int textGen = -1;                 // the language generation the cached text was built in
    BarText.@Nullable Line title;
    Component titleText = Component.empty();
    final Map<String, BarText.Line> moves = new HashMap<>();

    /** Fallback for any boss without its own style. */
    public static final BarStyle GENERIC = new BarStyle("generic", 0xFF9080, 0xFF5050, 0xFFE0D0, false,
            0.66f, 0.33f);

    static {
        // The vanilla dragon keys on its own entity key and draws in mono.
        add("ender_dragon", "entity.minecraft.ender_dragon", 0xF2F2F2, 0xFFFFFF, 0xFFFFFF, true, 0.7f, 0.4f, 0.15f);
        // The short form derives the key as "entity.mysticalterrain." plus the id and is never
        // mono.
        add("pyraxis",       0xFFB060, 0xFF8A30, 0xFFE0A0, 0.75f, 0.5f, 0.25f);
        add("hrimthane",     0xC8F0FF, 0x7FD8FF, 0xE8FAFF, 0.75f, 0.5f, 0.25f);
        add("lirael",        0xFFB8E8, 0xFF78C8, 0xFFE0F4, 0.75f, 0.5f, 0.25f);
        add("grothmaw",      0xF0E0A0, 0xF0A030, 0xFFF0C0, 0.75f, 0.5f, 0.25f);
        add("hollow_warden", 0xC8D0F0, 0xA8F0FF, 0xE8F0FF, 0.7f, 0.45f, 0.2f);
        add("bogrot",        0xB8F090, 0x96FF50, 0xEAFFC0, 0.75f, 0.5f, 0.25f);
        add("sekhmar",       0xFFE08A, 0xFFC040, 0xFFF4C0, 0.75f, 0.5f, 0.25f);
        add("mycelord",      0x90FFE0, 0x50FFDC, 0xE0FFF8, 0.75f, 0.5f, 0.25f);
        add("archon",        0x90F0FF, 0x50E6FF, 0xE0FAFF, 0.75f, 0.5f, 0.25f);
        add("astrael",       0xFFF4C8, 0xFFE6A0, 0xFFFFF0, 0.75f, 0.5f, 0.25f);
    }

    /**
     * phases is kept as the passed array, in the order written.
     */
    private BarStyle(String id, int nameColor, int accent, int chip, boolean mono, float... phases) {
        this.id = id;
        this.sheet = MysticalTerrain.id("textures/gui/boss_bar/" + id + ".png");
        // Colours come in as plain RGB; alpha is forced opaque here.
        this.nameColor = 0xFF000000 | nameColor;
        // Blend 55% toward a warm grey, then dim to 95%.
        int dark = ARGB.scaleRGB(ARGB.srgbLerp(0.55F, 0xFF000000 | nameColor, 0xFF8E8A86), 0.95F);
        // Mono styles also get a grey title, so no hue leaks through.
        this.titleColor = mono ? ARGB.greyscale(dark) : dark;
        this.accent = 0xFF000000 | accent;
        this.chip = 0xFF000000 | chip;
        this.mono = mono;
        this.phases = phases;
        this.titleKey = "boss.mysticalterrain." + id + ".title";
        this.movePrefix = "boss.mysticalterrain." + id + ".move.";
    }

    private static void add(String id, int nameColor, int accent, int chip, float... phases) {
        add(id, "entity.mysticalterrain." + id, nameColor, accent, chip, false, phases);
    }

    private static void add(String id, String key, int nameColor, int accent, int chip,
                            boolean mono, float... phases) {
        BarStyle style = new BarStyle(id, nameColor, accent, chip, mono, phases);
        BY_ID.put(id, style);
        BY_KEY.put(key, style);
    }

    public static BarStyle byId(String id) {
        BarStyle style = BY_ID.get(id);
        return style != null ? style : GENERIC;
    }

    public static @Nullable BarStyle byKey(String translationKey) {
        return BY_KEY.get(translationKey);
    }

    /** A boss hue as an opaque fill colour; mono styles turn it into a lifted grey. */
    public int tint(int rgb) {
        int c = 0xFF000000 | rgb;
        if (!mono) return c;
        // Grey is lifted by 90 and capped at 255: grey 100 becomes 190, grey 200 becomes 255.
        int v = Math.min(255, 90 + ARGB.red(ARGB.greyscale(c)));
        return ARGB.color(255, v, v, v);
    }
}
