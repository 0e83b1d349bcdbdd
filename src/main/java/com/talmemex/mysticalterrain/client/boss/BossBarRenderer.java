package com.talmemex.mysticalterrain.client.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.net.BossStatePayload;
import com.talmemex.mysticalterrain.client.boss.bar.BarAnim;
import com.talmemex.mysticalterrain.client.boss.bar.BarStyle;
import com.talmemex.mysticalterrain.client.boss.bar.BarText;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * Paints the mod's styled boss bars in a full and a compact layout. The synced
 * boss state drives the bar when present; otherwise the style comes from the
 * name's translation key, falling back to the generic style.
 */
@Environment(EnvType.CLIENT)
public final class BossBarRenderer {
    private static final Identifier ATLAS = MysticalTerrain.id("textures/gui/boss_bar/atlas.png");
    // Layout in sheet units; every sheet is 512x256.

    // Full size.
    private static final int TEX_W = 512, TEX_H = 256;
    private static final int FULL_W = 512, FULL_H = 118, FRAME_Y = 36;
    private static final int TRACK_X = 80, TRACK_Y = 56, TRACK_W = 400, TRACK_H = 20;
    private static final int EMBLEM_X = 2, EMBLEM_Y = 26;
    private static final int BADGE_X = 6, BADGE_Y = 94;
    private static final int HEAD_X = 96, HEAD_RIGHT = 468;
    private static final int TITLE_Y = 28, CHIP_Y = 24;
    private static final int TITLE_ROOM = 80;                // header width kept clear of the chips
    private static final int[] CHIP_LABEL_DROP = {0, 2, 1};  // targeted outlives enraged outlives invuln
    private static final int POISE_X = 132, POISE_Y = 86;
    private static final int CAST_X = 112;

    // Compact size.
    private static final int COMPACT_W = 416, COMPACT_H = 50;
    private static final int C_FRAME_X = 16, C_FRAME_Y = 14;
    private static final int C_TRACK_X = 36, C_TRACK_Y = 24, C_TRACK_W = 352, C_TRACK_H = 12;

    private static final int GAP = 4;
    // Bits of the synced state's flags.
    private static final int FLAG_ENRAGED = 1;
    private static final int FLAG_INVULNERABLE = 2;
    private static final int FLAG_BUFFED = 4;
    private static final int FLAG_MARKED = 8;
    private static final int FLAG_TELEGRAPH = 16;

    // Accents the atlas has no matching colour for.
    private static final int ENRAGED = 0xFF5030, MARKED = 0xFF9040, INVULNERABLE = 0xA8C0D8;
    private static final int BUFFED = 0x70E080, HEAL = 0x70FF90, WARD = 0x9FE6FF;
    private static final int POISE = 0xFFB040, LOW = 0xFF3020, WARNING = 0xFFC030;
    private static final int NUMBER = 0xFFF4D8, NUMBER_BIG = 0xFFA838;

    // Icon cells in the atlas's icon row.
    private static final int ICON_ENRAGED = 0, ICON_TARGET = 1, ICON_INVULN = 2, ICON_BUFF = 3,
            ICON_WARNING = 4, ICON_WARD = 6;

    private BossBarRenderer() {}

    public static boolean isStyled(LerpingBossEvent event) {
        return BossBarState.state(event.getId()) != null || keyStyle(event) != null;
    }

    /** Recognises a style from the untranslated name, with no payload needed. */
    private static @Nullable BarStyle keyStyle(LerpingBossEvent event) {
        return event.getName().getContents() instanceof TranslatableContents t
                ? BarStyle.byKey(t.getKey()) : null;
    }

    private static BarStyle style(LerpingBossEvent event, @Nullable BossStatePayload st) {
        // A payload's boss id overrides any style recognised from the name key.
        if (st != null) return BarStyle.byId(st.boss());

        BarStyle style = keyStyle(event);
        return style != null ? style : BarStyle.GENERIC;
    }

    /** The payload is authoritative; the catalog fills in for the unmodded case. */
    private static int thresholdCount(@Nullable BossStatePayload st, BarStyle style) {
        return st != null ? st.thresholds().size() : style.phases.length;
    }

    private static float threshold(@Nullable BossStatePayload st, BarStyle style, int i) {
        // i must be below thresholdCount for the same payload and style.
        return st != null ? st.thresholds().get(i) : style.phases[i];
    }

    /** Payloads carry the phase; without one it counts the thresholds passed. */
    private static int phase(@Nullable BossStatePayload st, BarStyle style, float progress) {
        // Negative payload phases draw as phase 0.
        if (st != null) return Math.max(0, st.phase());

        int phase = 0;
        // This counts every threshold at or above progress, so their order does not matter.
        // Example: thresholds {0.66, 0.33} at progress 0.5 give phase 1, and progress exactly at a
        // threshold counts it as passed.
        for (float t : style.phases) if (progress <= t) phase++;
        return phase;
    }

    /** Paints one bar centered at row y; returns that row's height. */
    public static int draw(GuiGraphicsExtractor g, LerpingBossEvent event, int y, boolean compact) {
        Minecraft mc = Minecraft.getInstance();
        BarAnim a = BossBarState.bar(event.getId());
        BossStatePayload st = a.state;
        BarStyle style = style(event, st);
        float now = BossBarState.now();
        // Progress is clamped to [0, 1].
        float progress = Mth.clamp(event.getProgress(), 0f, 1f);

        // This must run before anything below reads the animation state, including fullHeight's
        // castAlpha and poiseShown and the track's fillPhase.
        a.frame(now, progress, phase(st, style, progress), style);

        // Half scale, shrunk further when the screen is narrower than the bar.
        int w = compact ? COMPACT_W : FULL_W, h = compact ? COMPACT_H : fullHeight(a);
        // Layout is in sheet units drawn at half scale, so the full bar is 256 GUI pixels wide.
        // Example: guiWidth 200 gives 0.5 * 192 / 256 = 0.375.
        float s = 0.5f * Math.min(1f, (g.guiWidth() - 8) / (w * 0.5f));
        int x = Math.round((g.guiWidth() - w * s) / 2f);
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(s, s);

        float open = a.open(now);
        // When fully open, half reaches 24 past each bar edge, which covers the backing plate's
        // overhang. Full layout: 256 + 24 = 280.
        int half = Math.round(((w / 2) + 24) * open);
        if (open < 1f) g.enableScissor(w / 2 - half, -40, w / 2 + half, h + 60);
        if (compact) drawCompact(g, mc.font, event, a, st, style, now);
        else drawFull(g, mc.font, event, a, st, style, now, h);
        if (open < 1f) {
            g.disableScissor();
            // A crisp seam marks the edges of the opening.
            int top = compact ? 18 : 42, bottom = compact ? 42 : 86;
            // The seam fades out as the opening completes. Mono styles use plain white.
            int seam = ARGB.color(1f - open, style.mono ? -1 : ARGB.srgbLerp(0.5f, style.accent, -1));
            g.fill(w / 2 - half - 3, top, w / 2 - half + 1, bottom, seam);
            g.fill(w / 2 + half - 1, top, w / 2 + half + 3, bottom, seam);
        }
        pose.popMatrix();
        // The row height comes back in GUI units, gap included. Full bar with no cast row: (118 +
        // 4) * 0.5 = 61.
        return Math.round((h + GAP) * s);
    }

    /** The cast row sits at y 88 (y 102 under poise); the canvas grows to fit
     *  it as the row fades in. */
    private static int fullHeight(BarAnim a) {
        int castBottom = (a.poiseShown >= 0f ? 102 : 88) + 30;
        // Without poise the cast row ends at 88 + 30 = 118, which is FULL_H, so nothing grows.
        // With poise it ends at 132, so castAlpha 0.5 gives 118 + 7 = 125.
        return Math.round(FULL_H + Math.max(0, castBottom - FULL_H) * a.castAlpha);
    }

    private static void drawFull(GuiGraphicsExtractor g, Font font, LerpingBossEvent event,
            BarAnim a, @Nullable BossStatePayload st, BarStyle style, float now, int h) {
        int flags = st != null ? st.flags() : 0;

        // The backing plate overhangs the bar by 24 units on each side and 8 above and below.
        stretch(g, ATLAS, -24, -8, FULL_W + 48, h + 16, 336, 88, 64, 32, -1);
        sprite(g, style.sheet, 0, FRAME_Y, 0, 0, FULL_W, 64, -1);
        track(g, a, st, style, now, TRACK_X, TRACK_Y, TRACK_W, TRACK_H, false);
        trackText(g, font, a, st, style);
        if ((flags & FLAG_ENRAGED) != 0) {
            float p = 0.55f + 0.45f * Mth.sin(now * 0.3f);
            stretch(g, ATLAS, -20, 4, 124, 124, 80, 0, 48, 48,
                    ARGB.color(0.85f * p, style.tint(ENRAGED)));
        }
        // Boss emblem and level badge.
        sprite(g, style.sheet, EMBLEM_X, EMBLEM_Y, 416, 64, 80, 80, -1);
        sprite(g, style.sheet, BADGE_X, BADGE_Y, 440, 144, 72, 22, -1);
        BarText.Line level = a.level(st != null ? st.level() : 0);
        // Text draws at double size, so subtracting the width centres the level on x 42.
        text(g, font, level, 42 - level.width(), BADGE_Y + 4, style.tint(0xE8DCB0), 1f, true);

        header(g, font, event, a, st, style, now, flags);
        poise(g, font, a, st, style, now);
        cast(g, font, a, style, now, flags);
        banner(g, font, a, style, now);
        pops(g, font, a, style, now);
    }

    /** Phase pips, state chips, name and title. One pip lights per phase
     *  reached and the current one glows. The name steps up to a crisp large
     *  size when it fits left of the pips. */
    private static void header(GuiGraphicsExtractor g, Font font, LerpingBossEvent event,
            BarAnim a, @Nullable BossStatePayload st, BarStyle style, float now, int flags) {
        int count = thresholdCount(st, style) + 1;
        int pipsLeft = HEAD_RIGHT;
        int phase = Math.max(0, a.fillPhase);
        if (count > 1) {
            int n = Math.min(count, 6);
            // Pips are 18 wide on a 22 pitch, so the last one ends exactly at HEAD_RIGHT. Three
            // pips: pipsLeft 406, and the last pip spans 450..468.
            pipsLeft = HEAD_RIGHT - n * 22 + 4;
            // Phases past the last shown pip keep the glow on the last pip.
            int current = Math.min(phase, n - 1);
            for (int i = 0; i < n; i++) {
                int px = pipsLeft + i * 22;
                if (i == current) {
                    float p = 0.6f + 0.4f * Mth.sin(now * 0.2f);
                    stretch(g, ATLAS, px - 9, -5, 36, 36, 80, 0, 48, 48,
                            ARGB.color(0.8f * p, style.accent));
                }
                sprite(g, style.sheet, px, 4, i <= phase ? 440 : 458, 168, 18, 18, -1);
            }
        }

        int chipX = chips(g, font, style, now, flags);

        // The halving turns sheet units into font units, because text draws at double size.
        BarText.Line title = a.title(style, (chipX - HEAD_X - GAP * 2) / 2);
        float ns = crisp(1.5f);
        // A long name that would collide at the large size steps down
        // rather than truncating at the big size.
        if (ns > 1f
                && a.nameWidth(event.getName()) * ns > (pipsLeft - HEAD_X - GAP * 2) / 2f)
            ns = 1f;
        // Room in font units at the chosen name scale.
        int avail = (int) ((pipsLeft - HEAD_X - GAP * 2) / (2f * ns));

        BarText.Line name = a.name(event.getName(), avail);
        int nameH = Math.round(18f * ns);
        // With a title, the name's bottom sits at 26, just above TITLE_Y. Without one it is
        // centred in 0..46. At scale 1: y 8 with a title, 14 without.
        int nameY = title != null ? Math.max(0, CHIP_Y + 2 - nameH)
                : Math.max(0, (CHIP_Y + 22 - nameH) / 2);
        // Clearing bit 0 keeps the text top on an even sheet unit, which is a whole GUI pixel at
        // half scale.
        text(g, font, name, HEAD_X, nameY & ~1, style.nameColor, ns, true);
        if (title != null) text(g, font, title, HEAD_X, TITLE_Y, style.titleColor, 1f, true);
    }

    /** Right-aligned state chips. When the row is too wide, labels drop in
     *  CHIP_LABEL_DROP order, leaving icon-only chips. Returns the row's left edge. */
    private static int chips(GuiGraphicsExtractor g, Font font, BarStyle style, float now,
            int flags) {
        BarText.Line[] labels = new BarText.Line[3];
        if ((flags & FLAG_INVULNERABLE) != 0)
            labels[0] = BarText.ui("gui.mysticalterrain.bossbar.invulnerable", "INVULNERABLE");
        if ((flags & FLAG_MARKED) != 0)
            labels[1] = BarText.ui("gui.mysticalterrain.bossbar.marked", "TARGETED");
        if ((flags & FLAG_ENRAGED) != 0)
            labels[2] = BarText.ui("gui.mysticalterrain.bossbar.enraged", "ENRAGED");
        boolean buffed = (flags & FLAG_BUFFED) != 0;

        // Room is 468 - 96 - 80 - 8 = 284 sheet units.
        int room = HEAD_RIGHT - HEAD_X - TITLE_ROOM - GAP * 2;
        int dropped = 0;
        // The loop stops after all three labels are dropped, even if the icon-only row still
        // exceeds room.
        while (dropped < CHIP_LABEL_DROP.length
                && chipRow(labels, dropped, buffed) > room)
            dropped++;

        int x = HEAD_RIGHT;
        if (labels[0] != null)
            x = chip(g, font, x, ICON_INVULN, chipLabel(labels, 0, dropped),
                    style.tint(INVULNERABLE), 1f);
        if (labels[1] != null) {
            float p = 0.65f + 0.35f * Mth.sin(now * 0.5f);
            x = chip(g, font, x, ICON_TARGET, chipLabel(labels, 1, dropped),
                    style.tint(MARKED), p);
        }
        if (labels[2] != null)
            x = chip(g, font, x, ICON_ENRAGED, chipLabel(labels, 2, dropped),
                    style.tint(ENRAGED), 1f);
        if (buffed) {
            x -= 20;
            sprite(g, ATLAS, x, CHIP_Y + 2, 176, 0, 16, 16, style.tint(BUFFED));
            x -= GAP;
        }
        return x;
    }

    private static BarText.@Nullable Line chipLabel(BarText.@Nullable Line[] labels, int i, int dropped) {
        // Label i is hidden once it is among the first dropped entries of CHIP_LABEL_DROP.
        for (int k = 0; k < dropped; k++) if (CHIP_LABEL_DROP[k] == i) return null;
        return labels[i];
    }

    private static int chipRow(BarText.@Nullable Line[] labels, int dropped, boolean buffed) {
        // The buff icon takes 20 units plus a GAP in chips(), which is the same 24 as 16 + GAP *
        // 2.
        int w = buffed ? 16 + GAP * 2 : 0;
        for (int i = 0; i < labels.length; i++)
            if (labels[i] != null) w += chipWidth(chipLabel(labels, i, dropped)) + GAP;
        return w;
    }

    private static int chipWidth(BarText.@Nullable Line label) {
        // A labelled chip is two 6-unit caps, a 20-unit icon slot and the label at double width.
        // An icon-only chip is 28 units. This must match what chip() paints, or the fit test in
        // chips() goes wrong.
        return label != null ? 6 + 20 + label.width() * 2 + 6 : 6 + 22;
    }

    /** Paints one chip ending at {@code right}; labels draw at double size.
     *  Returns the right edge for the next chip. */
    private static int chip(GuiGraphicsExtractor g, Font font, int right, int icon,
            BarText.@Nullable Line label, int color, float alpha) {
        int w = chipWidth(label), x = right - w;
        int plate = ARGB.color(alpha, color);
        sprite(g, ATLAS, x, CHIP_Y, 240, 0, 6, 20, plate);
        stretch(g, ATLAS, x + 6, CHIP_Y, w - 12, 20, 246, 0, 4, 20, plate);
        sprite(g, ATLAS, x + w - 6, CHIP_Y, 250, 0, 6, 20, plate);
        // An icon-only chip centres the 16-unit icon in its 28 units.
        sprite(g, ATLAS, label != null ? x + 5 : x + 6, CHIP_Y + 2, 128 + icon * 16, 0, 16, 16,
                plate);
        if (label != null) {
            text(g, font, label, x + 24, CHIP_Y + 2,
                    ARGB.color(alpha, ARGB.srgbLerp(0.6f, color, -1)), 1f, true);
        }
        return x - GAP;
    }

    /** Right: the percentage. Centre: current and max HP, scaled by the
     *  payload's hp scale when it has one. Left: the ward amount next to its icon. */
    private static void trackText(GuiGraphicsExtractor g, Font font, BarAnim a,
            @Nullable BossStatePayload st, BarStyle style) {
        int y = TRACK_Y + 2;
        BarText.Line pct = a.percent(a.target);
        // Text widths are doubled because text draws at double size. The percentage ends 8 units
        // inside the track's right end.
        outlined(g, font, pct, TRACK_X + TRACK_W - 8 - pct.width() * 2, y, -1, 0xD0000000, 1f);

        if (st == null || st.maxHealth() <= 0f) return;
        // A missing or non-positive hp scale counts as 1.
        float scale = st.hpScale() > 0f ? st.hpScale() : 1f;
        int max = Math.round(st.maxHealth() * scale);
        // Current HP is derived from the target fraction. Example: target 0.5, max 200 and scale
        // 1.5 give 150 / 300.
        BarText.Line hp = a.hp(Math.round(a.target * st.maxHealth() * scale), max);
        outlined(g, font, hp, TRACK_X + TRACK_W / 2 - hp.width(), y, -1, 0xD0000000, 1f);
        if (st.shield() > 0f) {
            int ward = style.tint(WARD);
            BarText.Line value = a.ward(Math.round(st.shield() * scale));
            sprite(g, ATLAS, TRACK_X + 4, TRACK_Y + 2, 224, 0, 16, 16, ward);
            outlined(g, font, value, TRACK_X + 22, y, ARGB.srgbLerp(0.5f, ward, -1),
                    0xD0000000, 1f);
        }
    }

    /** The poise row: the stagger meter, with a flash and a STAGGERED label
     *  while the boss is staggered. */
    private static void poise(GuiGraphicsExtractor g, Font font, BarAnim a,
            @Nullable BossStatePayload st, BarStyle style, float now) {
        if (a.poiseShown < 0f || st == null) return;
        sprite(g, ATLAS, POISE_X, POISE_Y, 0, 68, 296, 12, -1);
        boolean broken = st.staggered();
        int color = style.tint(POISE);
        // While staggered, the meter alternates white and poise colour every 3 ticks.
        if (broken && (int) (now / 3f) % 2 == 0) color = -1;
        // The 288-unit fill sits inside the 296-unit plate with 4 units of margin on each side.
        int pw = Math.round(Mth.clamp(a.poiseShown, 0f, 1f) * 288);
        if (pw > 0) sprite(g, ATLAS, POISE_X + 4, POISE_Y + 3, 0, 80, pw, 6, color);

        float flash = 1f - (now - a.staggerAt) / 12f;
        if (flash > 0) g.fill(POISE_X + 2, POISE_Y + 1, POISE_X + 296 - 2, POISE_Y + 12 - 1,
                ARGB.white(0.85f * flash));
        if (broken) {
            BarText.Line label = BarText.ui("gui.mysticalterrain.bossbar.staggered", "STAGGERED");
            // The label shrinks from 1.5x to 1x over the first 6 ticks of the stagger.
            float s = 1f + 0.5f * Math.max(0f, 1f - (now - a.staggerAt) / 6f);
            int cx = TRACK_X + TRACK_W / 2, cy = POISE_Y + 6;
            outlined(g, font, label, cx - Math.round(label.width() * s),
                    cy - Math.round(8f * s), style.tint(0xFFE2A0), 0xE0000000, s);
        }
    }

    /** The cast row: the attack's name and cast progress, with a pulsing
     *  warning glow while the telegraph flag is set. */
    private static void cast(GuiGraphicsExtractor g, Font font, BarAnim a, BarStyle style,
            float now, int flags) {
        BarText.Line name = a.castName;
        float al = a.castAlpha;
        // A nearly invisible cast row is skipped entirely.
        if (al <= 0.01f || name == null) return;

        int y = a.poiseShown >= 0f ? 102 : 88;
        sprite(g, ATLAS, CAST_X, y, 0, 88, 336, 28, ARGB.white(al));
        int fw = Math.round(a.castProgress * 300);
        int tint = style.mono ? -1 : ARGB.srgbLerp(0.35f, style.accent, -1);
        if (fw > 0) {
            sprite(g, ATLAS, CAST_X + 28, y + 6, 0, 116, fw, 16, ARGB.color(al, tint));
            // A white notch marks the leading edge of the fill.
            if (fw < 300) g.fill(CAST_X + 28 + Math.max(0, fw - 2), y + 6,
                    CAST_X + 28 + fw, y + 22, ARGB.white(0.9f * al));
        }

        boolean telegraph = (flags & FLAG_TELEGRAPH) != 0;
        if (telegraph) {
            float p = 0.5f + 0.5f * Mth.sin(now * 1.2f);
            g.fill(CAST_X + 28, y + 6, CAST_X + 300 + 28, y + 22,
                    ARGB.color(0.3f * p * al, style.tint(LOW)));
            // Glow behind the cast icon while telegraphing.
            stretch(g, ATLAS, CAST_X - 6, y - 6, 40, 40, 80, 0, 48, 48,
                    ARGB.color(0.8f * al, style.tint(WARNING)));
        }
        // The icon holds steady while telegraphing and blinks otherwise.
        float blink = telegraph ? 1f : 0.6f + 0.4f * Mth.sin(now * 0.6f);
        sprite(g, ATLAS, CAST_X + 6, y + 6, 192, 0, 16, 16,
                ARGB.color(al * blink, style.tint(WARNING)));
        outlined(g, font, name, CAST_X + 178 - name.width(), y + 4,
                ARGB.white(al), ARGB.color(0.85f * al, 0), 1f);
    }

    /** Phase banner over the track: slides in, drifts while held, then slides
     *  out and fades. */
    private static void banner(GuiGraphicsExtractor g, Font font, BarAnim a, BarStyle style,
            float now) {
        float t = now - a.bannerAt;
        if (t < 0f || t > 50f) return;

        float alpha;
        float off;
        // Slide-in: 0..8 ticks, eased from 140 units left.
        if (t < 8f) {
            float k = ease(t / 8f);
            alpha = k;
            off = (1f - k) * -140f;
        } else if (t < 40f) {
            alpha = 1f;
            off = (t - 8f) * 0.25f;
        } else {
            // Exit: 10 ticks fading while accelerating right from 8 to 148.
            float k = (t - 40f) / 10f;
            alpha = 1f - k;
            off = 8f + k * k * 140f;
        }

        int cx = TRACK_X + TRACK_W / 2 + Math.round(off);
        int cy = 66;
        sprite(g, ATLAS, cx - 160, cy - 18, 0, 132, 320, 36, ARGB.color(alpha, style.accent));

        BarText.Line line = BarText.banner(a.bannerPhase);
        float s = crisp(1.5f);
        int glow = ARGB.color(0.9f * alpha, ARGB.scaleRGB(style.accent, 0.35f));
        outlined(g, font, line, cx - Math.round(line.width() * s),
                (cy - Math.round(7f * s)) & ~1, ARGB.white(alpha), glow, s);
    }

    private static float bannerAlpha(BarAnim a, float now) {
        float t = now - a.bannerAt;
        if (t < 0f || t > 50f) return 0f;
        // This must match the alpha used in banner(), since pops hide behind the banner by exactly
        // this amount.
        return t < 8f ? ease(t / 8f) : t < 40f ? 1f : 1f - (t - 40f) / 10f;
    }

    /** Floating numbers over the track, oldest first, kept clear of the
     *  percentage and hidden behind the banner. */
    private static void pops(GuiGraphicsExtractor g, Font font, BarAnim a, BarStyle style,
            float now) {
        float big = crisp(1.5f);
        // Pops fade as the banner appears and are skipped while it is nearly opaque.
        float under = 1f - bannerAlpha(a, now);
        if (under <= 0.01f) return;
        int n = a.pops.length;
        BarText.Line pct = a.percent(a.target);
        // Pops stay 6 units left of the percentage text.
        int right = TRACK_X + TRACK_W - 8 - pct.width() * 2 - 6;
        // Starting one past the newest slot walks the ring oldest first, so newer pops paint on
        // top.
        for (int k = 1; k <= n; k++) {
            BarAnim.Pop p = a.pops[(a.newest() + k) % n];
            BarText.Line line = p.line;
            if (line == null || !p.alive(now)) continue;
            float age = now - p.bornAt;
            float life = age / 28f;
            // Ease-out rise of up to 6 units over a 28-tick life.
            float rise = 1f - (1f - life) * (1f - life);
            // A hit punches the number up to 1.3x and up to 80% toward white, decaying over 5
            // ticks.
            float punch = Math.max(0f, 1f - (now - p.at) / 5f);
            float s = (p.big ? big : 1f) * (1f + 0.3f * punch);
            // Pops fade over the last 30% of their life. After fadeAt they fade again over 6
            // ticks.
            float alpha = (life > 0.7f ? (1f - life) / 0.3f : 1f) * under;
            if (now > p.fadeAt) alpha *= Math.max(0f, 1f - (now - p.fadeAt) / 6f);
            int color = style.tint(p.ward ? WARD : p.big ? NUMBER_BIG : NUMBER);
            if (punch > 0f) color = ARGB.srgbLerp(punch * 0.8f, color, -1);

            // Drift right from where the hit landed, clamped inside the track
            // and left of the percentage.
            int halfW = Math.round(line.width() * s) + 4;
            int x = TRACK_X + Math.round(p.frac * TRACK_W + p.dx + age * 0.6f);
            int lo = TRACK_X + halfW;
            // The upper bound is raised to at least lo so that Math.clamp, which throws when min
            // exceeds max, still works when a number is wider than the free span. The number then
            // pins to the left edge.
            x = Math.clamp(x, lo, Math.max(lo, right - halfW));
            int y = TRACK_Y + TRACK_H / 2 - Math.round(rise * 6f);

            int th = Math.round(16f * s);
            plate(g, x - halfW - 2, y - th / 2 - 3, 2 * halfW + 4, th + 5,
                    ARGB.color(0.82f * alpha, 0x2A1E1A));
            outlined(g, font, line, x - Math.round(line.width() * s),
                    y - Math.round(8f * s), ARGB.color(alpha, color),
                    ARGB.color(0.9f * alpha, 0), s);
        }
    }

    private static void drawCompact(GuiGraphicsExtractor g, Font font, LerpingBossEvent event,
            BarAnim a, @Nullable BossStatePayload st, BarStyle style, float now) {
        int flags = st != null ? st.flags() : 0;

        stretch(g, ATLAS, -16, -6, 448, 58, 336, 88, 64, 32, -1);
        sprite(g, style.sheet, C_FRAME_X, C_FRAME_Y, 0, 144, 400, 32, -1);
        track(g, a, st, style, now, C_TRACK_X, C_TRACK_Y, C_TRACK_W, C_TRACK_H, true);
        if ((flags & FLAG_ENRAGED) != 0) {
            float p = 0.55f + 0.45f * Mth.sin(now * 0.3f);
            stretch(g, ATLAS, -12, -2, 64, 64, 80, 0, 48, 48,
                    ARGB.color(0.85f * p, style.tint(ENRAGED)));
        }
        // Small emblem, then pips, percentage and state icons laid out from the
        // right; the name gets what room is left.
        sprite(g, style.sheet, 0, 10, 400, 144, 40, 40, -1);
        int right = COMPACT_W - 12;
        int count = thresholdCount(st, style) + 1;
        int phase = Math.max(0, a.fillPhase);
        if (count > 1) {
            int n = Math.min(count, 6);
            // Pips are laid out right to left, drawing the 18-unit sprites at 12 units on a
            // 14-unit pitch.
            for (int i = n - 1; i >= 0; i--) {
                right -= 14;
                stretch(g, style.sheet, right, 3, 12, 12, i <= phase ? 440 : 458, 168, 18, 18,
                        -1);
            }
            right -= 4;
        }
        BarText.Line pct = a.percent(a.target);
        right -= pct.width() * 2;
        text(g, font, pct, right, 0, 0xFFE8E8E8, 1f, true);
        right -= 4;
        right = icon(g, right, flags, FLAG_INVULNERABLE, ICON_INVULN, style.tint(INVULNERABLE));
        right = icon(g, right, flags, FLAG_MARKED, ICON_TARGET, style.tint(MARKED));
        right = icon(g, right, flags, FLAG_ENRAGED, ICON_ENRAGED, style.tint(ENRAGED));
        right = icon(g, right, flags, FLAG_BUFFED, ICON_BUFF, style.tint(BUFFED));

        // The name gets what remains after the emblem and a 6-unit gap, halved to font units.
        BarText.Line name = a.name(event.getName(), (right - 44 - 6) / 2);
        text(g, font, name, 44, 0, style.nameColor, 1f, true);
    }

    private static int icon(GuiGraphicsExtractor g, int right, int flags, int flag, int icon,
            int color) {
        if ((flags & flag) == 0) return right;
        sprite(g, ATLAS, right - 16, 1, 128 + icon * 16, 0, 16, 16, color);
        // Each icon takes 16 units plus a 2-unit gap.
        return right - 18;
    }

    /** Paints the track: the phase fill crossfading between phases, heal and
     *  damage lanes, sheen, ward, state overlays and threshold notches. */
    private static void track(GuiGraphicsExtractor g, BarAnim a, @Nullable BossStatePayload st,
            BarStyle style, float now, int tx, int ty, int tw, int th, boolean compact) {
        // Fill: the previous phase's strip fades into the new one.
        int fw = Math.round(Mth.clamp(a.shown, 0f, 1f) * tw);
        // Phases clamp to 0..3 because fillStrip reads strip v = 64 + phase * 20, so phase 3 ends
        // at v 144. That is where the compact frame starts on the sheet.
        int phase = Math.clamp(a.fillPhase, 0, 3), prev = Math.clamp(a.prevFillPhase, 0, 3);
        // The phase crossfade takes 16 ticks.
        float mix = Mth.clamp((now - a.fillPhaseAt) / 16f, 0f, 1f);
        if (fw > 0) {
            if (mix < 1f && prev != phase) {
                fillStrip(g, style.sheet, tx, ty, fw, th, tw, prev, -1);
                // The new phase paints over the old one with rising alpha.
                fillStrip(g, style.sheet, tx, ty, fw, th, tw, phase, ARGB.white(mix));
            } else {
                fillStrip(g, style.sheet, tx, ty, fw, th, tw, phase, -1);
            }
        }

        // Healing: the target runs ahead of the drawn fill.
        int target = Math.round(Mth.clamp(a.target, 0f, 1f) * tw);
        if (target > fw) {
            float p = 0.7f + 0.3f * Mth.sin(now * 0.8f);
            g.fill(tx + fw, ty, tx + target, ty + th,
                    ARGB.color(0.75f * p, style.tint(HEAL)));
            g.fill(tx + fw, ty, tx + target, ty + th / 3, ARGB.white(0.35f * p));
        }

        // Loss chip: the lane between the live fill and its recent peak, white
        // for 3 ticks before settling into the style's chip colour.
        int cw = Math.round(Mth.clamp(a.chip, 0f, 1f) * tw);
        if (cw > fw) {
            float age = now - a.chipAt;
            // The chip lane is white for 3 ticks, then blends to the style's chip colour over 8
            // ticks.
            int col = age < 3f ? -1 : ARGB.srgbLerp(
                    Mth.clamp((age - 3f) / 8f, 0f, 1f), -1, style.chip);
            g.fill(tx + fw, ty, tx + cw, ty + th, ARGB.color(0.92f, col));
            g.fill(tx + fw, ty + th - th / 4, tx + cw, ty + th, 0x38000000);
        }

        // One 64px sheen every 100 ticks, a 45-tick pass, clipped to the fill.
        float cycle = now % 100f / 45f;
        if (cycle < 1f && fw > 16) {
            int sx = Math.round(-64f + cycle * (fw + 64));
            int l = Math.max(sx, 0), r = Math.min(sx + 64, fw);
            // Offsetting u by l - sx crops the sheen texture at the fill edges instead of
            // squashing it.
            if (r > l) stretch(g, ATLAS, tx + l, ty, r - l, th, l - sx, 0, r - l, 20,
                    ARGB.white(0.85f));
        }

        // Ward: the remaining shield covers the front of the track with a
        // scrolling texture.
        if (st != null && st.shield() > 0f && st.shieldMax() > 0f) {
            int ward = style.tint(WARD);
            int ww = Math.round(Mth.clamp(st.shield() / st.shieldMax(), 0f, 1f) * tw);
            // The ward texture's u offset steps from 31 down to 0 and wraps, one step per 1.25
            // ticks.
            int scroll = 31 - Math.floorMod((int) (now * 0.8f), 32);
            if (ww > 0) {
                stretch(g, ATLAS, tx, ty, ww, th, scroll, 48, ww, 20,
                        ARGB.color(0.55f, ward));
                g.fill(tx + Math.max(0, ww - 2), ty, tx + ww, ty + th, ARGB.white(0.9f));
            }
            // Brief flash after a ward event.
            float f = 1f - (now - a.wardAt) / 10f;
            // The ward flash lasts 10 ticks.
            if (f > 0f) g.fill(tx, ty, tx + tw, ty + th, ARGB.color(0.6f * f, ward));
        }
        int flags = st != null ? st.flags() : 0;
        if ((flags & FLAG_INVULNERABLE) != 0) {
            g.fill(tx, ty, tx + tw, ty + th, ARGB.color(0.45f, style.tint(0xA8B4C0)));
        }

        // Low HP: a pulsing white wash over the fill and a pulsing border.
        if (a.shown > 0f && a.shown < 0.2f) {
            float p = 0.5f + 0.5f * Mth.sin(now * 0.45f);
            if (fw > 0) g.fill(tx, ty, tx + fw, ty + th, ARGB.white(0.22f * p));
            int low = ARGB.color(0.75f * p, style.tint(LOW));
            g.fill(tx - 3, ty - 3, tx + tw + 3, ty - 1, low);
            g.fill(tx - 3, ty + th + 1, tx + tw + 3, ty + th + 3, low);
            g.fill(tx - 3, ty - 1, tx - 1, ty + th + 1, low);
            g.fill(tx + tw + 1, ty - 1, tx + tw + 3, ty + th + 1, low);
        }

        // Lane overlay, then a white flash when a phase banner starts.
        stretch(g, ATLAS, tx, ty, tw, th, 64, 0, 4, 20, -1);
        float flash = 1f - (now - a.bannerAt) / 12f;
        if (flash > 0f) g.fill(tx, ty, tx + tw, ty + th, ARGB.white(0.7f * flash));

        // Threshold notches, greyed once the bar has passed them.
        int n = thresholdCount(st, style);
        int lit = style.mono ? -1 : ARGB.srgbLerp(0.5f, style.accent, -1);
        for (int i = 0; i < n; i++) {
            float t = threshold(st, style, i);
            // Thresholds at or outside the bar's ends get no notch.
            if (t <= 0f || t >= 1f) continue;
            int nx = tx + Math.round(t * tw);
            // A threshold the target has reached or passed is greyed.
            int col = a.target <= t ? 0xFF6A6A6A : lit;
            if (compact) stretch(g, ATLAS, nx - 3, ty - 3, 6, th + 6, 72, 0, 8, 28, col);
            else sprite(g, ATLAS, nx - 4, ty - 4, 72, 0, 8, 28, col);
        }
    }

    /** One phase's fill: the texture is sampled as for the full-size track,
     *  so shorter tracks show the same strip scaled down. */
    private static void fillStrip(GuiGraphicsExtractor g, Identifier sheet, int x, int y, int w,
            int h, int trackW, int phase, int color) {
        // Track widths other than TRACK_W sample a proportionally wider source span. Compact
        // example: w 176 on a 352 track gives uw = round(176 * 400 / 352) = 200. The span never
        // drops below 1.
        int uw = trackW == TRACK_W ? w : Math.max(1, Math.round(w * (float) TRACK_W / trackW));
        stretch(g, sheet, x, y, w, h, 0, 64 + phase * 20, uw, 20, color);
    }

    private static void sprite(GuiGraphicsExtractor g, Identifier tex, int x, int y, int u, int v,
            int w, int h, int color) {
        // A sprite copies the texture region 1:1. Empty sizes are skipped.
        if (w > 0 && h > 0) g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, u, v, w, h, w, h,
                TEX_W, TEX_H, color);
    }

    /** A three-slice plate: fixed ends with a stretched middle. */
    private static void plate(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // The ends stay 6 units wide, so widths under 12 leave no middle section.
        stretch(g, ATLAS, x, y, 6, h, 240, 0, 6, 20, color);
        stretch(g, ATLAS, x + 6, y, w - 12, h, 246, 0, 4, 20, color);
        stretch(g, ATLAS, x + w - 6, y, 6, h, 250, 0, 6, 20, color);
    }

    private static void stretch(GuiGraphicsExtractor g, Identifier tex, int x, int y, int w, int h,
            int u, int v, int uw, int vh, int color) {
        // The uw by vh source region scales to w by h. Empty sizes are skipped.
        if (w > 0 && h > 0) g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, u, v, w, h, uw, vh,
                TEX_W, TEX_H, color);
    }

    private static void text(GuiGraphicsExtractor g, Font font, BarText.Line line, int x, int y,
            int color, float scale, boolean shadow) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        // Doubling cancels the bar's half scale, so scale 1 is one GUI pixel per font pixel.
        pose.scale(2 * scale, 2 * scale);
        g.text(font, line.text(), 0, 0, color, shadow);
        pose.popMatrix();
    }

    private static void outlined(GuiGraphicsExtractor g, Font font, BarText.Line line, int x, int y,
            int color, int outline, float scale) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(2 * scale, 2 * scale);
        // Four 1-pixel offsets in the outline colour paint first, then the fill draws over them.
        g.text(font, line.text(), -1, 0, outline, false);
        g.text(font, line.text(), 1, 0, outline, false);
        g.text(font, line.text(), 0, -1, outline, false);
        g.text(font, line.text(), 0, 1, outline, false);
        g.text(font, line.text(), 0, 0, color, false);
        pose.popMatrix();
    }

    /** Snaps a text scale down to whole screen pixels at the current GUI
     *  scale, never below 1. */
    private static float crisp(float target) {
        int gs = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
        // Example target 1.5: GUI scale 2 gives 3/2 = 1.5, scale 3 gives floor(4.5) / 3 = 4/3, and
        // scale 1 gives 1. Taking the max with gs keeps the result at 1 or more.
        return (float) Math.max(gs, (int) Math.floor(target * gs)) / gs;
    }

    /** Cubic ease-out over [0, 1]. */
    private static float ease(float t) {
        float k = 1f - Mth.clamp(t, 0f, 1f);
        return 1f - k * k * k;
    }
}
