/*
 * Each frame it rebuilds a short list of slots from the weapon kit in either hand and the armor
 * set whose active ability is unlocked, then lays them out beside the hotbar and draws each one.
 * Cooldown, flash and resonance values are all read from GearClientState by the slot's key, so
 * nothing about cooldowns is cached here. Only the set keybinding is kept between frames. Once the
 * slots are placed, the resonance bar and then the charge bar are stacked upward from the slot
 * row, each one shifting the running top edge.
 */
package com.talmemex.mysticalterrain.client.gear;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.gear.Active;
import com.talmemex.mysticalterrain.gear.ArmorKit;
import com.talmemex.mysticalterrain.gear.Charge;
import com.talmemex.mysticalterrain.gear.GearUse;
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticWeapon;
import com.talmemex.mysticalterrain.gear.WeaponKit;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The ability readout: a strip beside the hotbar showing what the held weapon
 * can do (primary, alternate, and a separate charge) and which set is active,
 * with the set slot labelled by the live key.
 *
 * <p>
 * Each slot is a small icon with a radial wipe of how much cooldown remains.
 * Above the slots sits the resonance bar, with a tick at each cost and a pulse
 * when full, and above that the charge bar while a charge is being held.
 */
@Environment(EnvType.CLIENT)
final class GearHud implements HudElement {
    /**
     * 18 leaves a one-pixel border around the 16x16 icon on every side.
     */
    private static final int SLOT = 18;
    private static final int GAP = 2;
    /**
     * Fallback icon used when a kit-specific sprite is missing from the GUI atlas.
     */
    private static final Identifier GENERIC = MysticalTerrain.id("gear/generic");

    private final KeyMapping setKey;

    GearHud(KeyMapping setKey) {
        this.setKey = setKey;
    }

    /** The kit of the mystic weapon in the main hand, else the off hand, or null. */
    static @Nullable WeaponKit held(Player player) {
        // The main hand is checked first, so when both hands hold mystic weapons the main-hand kit
        // wins.
        for (ItemStack stack : new ItemStack[] { player.getMainHandItem(), player.getOffhandItem() }) {
            if (stack.getItem() instanceof MysticWeapon w) {
                return w.kit();
            }
        }
        return null;
    }

    /** The armor kit whose active ability is unlocked by the pieces worn, or null. */
    static @Nullable ArmorKit activeSet(Player player) {
        // Returns the first qualifying entry in the map's iteration order. For example, with
        // activePieces of 4 and only 3 pieces worn, that set is skipped.
        for (Map.Entry<String, Integer> entry : MysticArmor.worn(player).entrySet()) {
            Arsenal arsenal = Arsenals.of(entry.getKey());
            if (arsenal != null && arsenal.armorKit().active() != null
                    && entry.getValue() >= arsenal.armorKit().activePieces()) {
                return arsenal.armorKit();
            }
        }
        return null;
    }

    private static Identifier icon(String name) {
        return MysticalTerrain.id("gear/" + name);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Draws nothing while the HUD is hidden, the player is spectating, or there is no player.
        if (player == null || mc.gui.hud.isHidden() || player.isSpectator()) {
            return;
        }
        float partial = delta.getGameTimeDeltaPartialTick(false);

        WeaponKit kit = held(player);
        List<Widget> widgets = new ArrayList<>(4);
        if (kit != null) {
            Vfx.Palette pal = kit.arsenal().palette();
            // Read once and shared by all the weapon slots, so their empower checks all compare
            // against the same value.
            float res = GearClientState.resonance(kit.id());
            if (kit.primary() != null) {
                widgets.add(new Widget(icon(kit.id() + "_primary"), kit.key(GearUse.Slot.PRIMARY),
                        pal, kit.primary(), res, null));
            }
            if (kit.alternate() != null) {
                widgets.add(new Widget(icon(kit.id() + "_alternate"), kit.key(GearUse.Slot.ALTERNATE),
                        pal, kit.alternate(), res, null));
            }
            if (kit.chargeIsSeparate()) {
                widgets.add(new Widget(icon(kit.id() + "_charge"), kit.key(GearUse.Slot.CHARGED),
                        pal, kit.active(GearUse.Slot.CHARGED), res, null));
            }
        }
        ArmorKit set = activeSet(player);
        if (set != null) {
            // The label reads the current binding, so rebinding follows automatically.
            String label = setKey.getTranslatedKeyMessage().getString();
            // The set slot is given zero resonance, so its empower pulse never shows for a set
            // ability with a positive cost. The key label is kept only when it is two characters
            // or fewer, such as "V", so it fits in the corner of the slot.
            widgets.add(new Widget(icon("set_" + set.arsenal().boss()), set.key(),
                    set.arsenal().palette(), set.active(), 0F,
                    label.length() <= 2 ? label : null));
        }
        if (widgets.isEmpty()) {
            return;
        }

        // Three slots, for example, span 3*18 + 2*2 = 58 pixels.
        int w = widgets.size() * SLOT + (widgets.size() - 1) * GAP;
        int cx = g.guiWidth() / 2;

        // Step out past the hotbar on the main-arm side, and past the attack
        // indicator when it is drawn beside the hotbar.
        int pad = 6 + (mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR ? 22 : 0);
        // 91 is half the width of the vanilla 182-pixel hotbar. On the right arm the strip starts
        // past the hotbar's right edge; on the left it ends before the hotbar's left edge, which
        // is why w is subtracted.
        int x0 = player.getMainArm() == HumanoidArm.RIGHT
                ? cx + 91 + pad
                : cx - 91 - pad - w;
        // Bottom-aligned, two pixels above the bottom of the screen.
        int y0 = g.guiHeight() - SLOT - 2;

        // Continuous animation clock for the sine pulses, smoothed by the partial tick.
        float time = player.tickCount + partial;
        TextureAtlas atlas = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.GUI);
        for (int i = 0; i < widgets.size(); i++) {
            widget(g, mc.font, atlas, x0 + i * (SLOT + GAP), y0, widgets.get(i), partial, time);
        }

        // The resonance bar above the slots, then the charge bar above it while charging.
        int top = y0;
        // The resonance bar's backing is five rows tall (y-1 to y+4), so the top edge moves up by
        // 5.
        if (kit != null && kit.usesResonance()) {
            top -= 5;
            resonance(g, x0, top, w, kit, time);
        }
        // Shown only when the item being used is a mystic weapon with this same kit, so using some
        // other item does not bring up the bar.
        if (kit != null && kit.charge() != null && player.isUsingItem()
                && player.getUseItem().getItem() instanceof MysticWeapon used
                && used.kit() == kit) {
            // The charge backing is six rows tall plus a one-pixel gap above the resonance bar.
            top -= 7;
            charge(g, x0, top, w, kit.charge(), player.getTicksUsingItem(partial),
                    kit.arsenal().palette(), time);
        }
    }

    private void widget(GuiGraphicsExtractor g, Font font, TextureAtlas atlas, int x, int y,
            Widget w, float partial, float time) {
        float cooling = GearClientState.fraction(w.key(), partial);
        int remaining = GearClientState.remaining(w.key());
        float flash = GearClientState.flash(w.key(), partial);
        // Readiness comes from the interpolated fraction, which reaches zero only once the expiry
        // tick is reached.
        boolean ready = cooling <= 0F;

        g.fill(x, y, x + SLOT, y + SLOT, 0xC00C0C12);
        int border = ready ? opaque(w.palette().glow()) : 0xFF34343E;
        if (ready && w.empowerReady()) {
            // The boss's core breathing against its glow.
            float k = 0.5F + 0.5F * Mth.sin(time * 0.35F);
            border = opaque(lerp(k, w.palette().glow(), w.palette().core()));
        }
        g.outline(x, y, SLOT, SLOT, border);
        // A faint highlight line along the top inner edge.
        g.fill(x + 1, y + 1, x + SLOT - 1, y + 2, 0x28FFFFFF);

        TextureAtlasSprite sprite = atlas.getSprite(w.icon());
        if (sprite == atlas.missingSprite()) {
            sprite = atlas.getSprite(GENERIC);
        }
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x + 1, y + 1, 16, 16,
                ready ? 0xFFFFFFFF : 0xFF7C7C84);

        if (!ready) {
            sweep(g, x + 1, y + 1, 16, 16, cooling, 0xA8000000);
            // Seconds are rounded up: 21 ticks shows (21+19)/20 = 2, and 20 ticks shows 1. Under
            // one second only the wipe is drawn.
            if (remaining >= 20) {
                String s = Integer.toString((remaining + 19) / 20);
                g.text(font, s, x + (SLOT - font.width(s)) / 2 + 1, y + 5, 0xFFF2F2F2, true);
            }
        }
        if (flash > 0F) {
            // The fill peaks at an alpha of 120 and the outline at 255, both fading as the flash
            // value falls.
            g.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, alpha((int) (flash * 120), 0xFFFFFF));
            g.outline(x, y, SLOT, SLOT, alpha((int) (flash * 255), 0xFFFFFF));
        }

        // The label only shows when no seconds counter is drawn, since both would sit in the same
        // slot.
        if (w.label() != null && (ready || remaining < 20)) {
            g.pose().pushMatrix();
            // The text is drawn at half scale, so half its width moves it right-aligned against
            // the bottom-right corner.
            g.pose().translate(x + SLOT - 1.5F - font.width(w.label()) * 0.5F, y + SLOT - 5.5F);
            g.pose().scale(0.5F, 0.5F);
            g.text(font, w.label(), 0, 0, 0xFFE8E8E8, true);
            g.pose().popMatrix();
        }
    }

    /**
     * Darkens the portion of the area still on cooldown as a radial wipe starting
     * at the top and clearing clockwise, drawn as horizontal runs row by row.
     */
    private static void sweep(GuiGraphicsExtractor g, int x, int y, int w, int h, float fraction, int color) {
        // A nearly full cooldown skips the per-pixel angle work and darkens the whole area.
        if (fraction >= 0.999F) {
            g.fill(x, y, x + w, y + h, color);
            return;
        }
        // Angles below start stay clear and angles from start up to 2π are darkened. For example,
        // a fraction of 0.25 gives a start of 1.5π, so only the quarter just left of top is dark.
        double start = (1F - fraction) * Math.PI * 2D;
        double cx = w / 2D;
        double cy = h / 2D;
        for (int row = 0; row < h; row++) {
            int run = -1;
            // col runs one past the last column, so a dark run that reaches the right edge is
            // still flushed.
            for (int col = 0; col <= w; col++) {
                boolean dark = false;
                if (col < w) {
                    // Because screen y grows downward, atan2(dx, -dy) measures angles clockwise
                    // from straight up.
                    double a = Math.atan2(col + 0.5D - cx, cy - (row + 0.5D));
                    if (a < 0D) {
                        a += Math.PI * 2D;
                    }
                    dark = a >= start;
                }
                if (dark && run < 0) {
                    run = col;
                } else if (!dark && run >= 0) {
                    g.fill(x + run, y + row, x + col, y + row + 1, color);
                    run = -1;
                }
            }
        }
    }

    private static void resonance(GuiGraphicsExtractor g, int x, int y, int w, WeaponKit kit, float time) {
        Vfx.Palette pal = kit.arsenal().palette();
        float value = GearClientState.resonance(kit.id());

        g.fill(x - 1, y - 1, x + w + 1, y + 4, 0xC0000000);
        g.fill(x, y, x + w, y + 3, 0xFF1A1A24);

        // For example, a width of 58 and a value of 50 fill round(29.0) = 29 pixels.
        int filled = Math.round(w * value / 100F);
        if (filled > 0) {
            g.fill(x, y, x + filled, y + 3, opaque(pal.glow()));
            g.fill(x, y, x + filled, y + 1, opaque(pal.core()));
        }

        // Where the costs sit on the bar, so reaching one is a thing you can see.
        for (GearUse.Slot slot : new GearUse.Slot[] { GearUse.Slot.PRIMARY, GearUse.Slot.ALTERNATE,
                GearUse.Slot.CHARGED }) {
            Active a = kit.active(slot);
            // Costs at 0 or at 100 and above are skipped, since their ticks would sit on the ends
            // of the bar.
            if (a == null || a.cost() <= 0 || a.cost() >= 100) {
                continue;
            }
            int tx = x + Math.round(w * a.cost() / 100F);
            // A tick turns white once the banked resonance can pay that cost.
            g.fill(tx, y, tx + 1, y + 3, value >= a.cost() ? 0xFFFFFFFF : 0xFF5A5A66);
        }

        if (value >= 100F) {
            // The alpha swings between 10 and 110.
            g.fill(x, y, x + w, y + 3, alpha((int) (60 + 50 * Mth.sin(time * 0.3F)), 0xFFFFFF));
        }
    }

    private static void charge(GuiGraphicsExtractor g, int x, int y, int w, Charge charge, float held, Vfx.Palette pal,
            float time) {
        int levels = charge.levels();
        // Progress is measured in levels and capped at the level count. For example, 30 ticks held
        // at 20 ticks per level gives 1.5: the first segment is full and the second is half
        // filled.
        float progress = Math.min(levels, held / charge.ticksPerLevel());
        // For example, a width of 58 and 3 levels give segments of (58-2)/3 = 18, a span of 56,
        // and one pixel of centering. The two-pixel minimum can make the span wider than w when
        // there are many levels.
        int seg = Math.max(2, (w - (levels - 1)) / levels);
        int span = levels * seg + levels - 1;
        int sx0 = x + (w - span) / 2;

        g.fill(sx0 - 1, y - 1, sx0 + span + 1, y + 5, 0xC0000000);
        for (int i = 0; i < levels; i++) {
            int sx = sx0 + i * (seg + 1);
            g.fill(sx, y, sx + seg, y + 4, 0xFF1A1A24);
            float f = Mth.clamp(progress - i, 0F, 1F);
            if (f >= 1F) {
                g.fill(sx, y, sx + seg, y + 4, opaque(pal.core()));
                g.fill(sx, y + 3, sx + seg, y + 4, opaque(pal.glow()));
            } else if (f > 0F) {
                // A segment that has started always shows at least one pixel.
                g.fill(sx, y, sx + Math.max(1, Math.round(seg * f)), y + 4, alpha(200, pal.glow()));
            }
        }
        if (progress >= levels) {
            g.fill(sx0, y, sx0 + span, y + 4, alpha((int) (70 + 60 * Mth.sin(time * 0.6F)), 0xFFFFFF));
        }
    }

    /**
     * Replaces any alpha with full opacity.
     */
    private static int opaque(int rgb) {
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /**
     * The alpha is clamped to 0..255 before it is shifted into the top byte.
     */
    private static int alpha(int a, int rgb) {
        return Mth.clamp(a, 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Blends each colour channel separately and drops the alpha, so callers wrap the result in
     * opaque.
     */
    private static int lerp(float k, int a, int b) {
        int r = Mth.lerpInt(k, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int gr = Mth.lerpInt(k, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int bl = Mth.lerpInt(k, a & 0xFF, b & 0xFF);
        return r << 16 | gr << 8 | bl;
    }

    @Environment(EnvType.CLIENT)
    private record Widget(Identifier icon, String key, Vfx.Palette palette, @Nullable Active active,
        float resonance, @Nullable String label) {
        /** True while the slot's cast has a resonance cost and enough is banked to pay it. */
        boolean empowerReady() {
            return active != null && active.cost() > 0 && resonance >= active.cost();
        }
    }
}
