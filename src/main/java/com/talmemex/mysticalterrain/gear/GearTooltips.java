/*
 * Turns a weapon kit or armor set into tooltip lines passed to a Consumer, choosing the text by
 * which lang keys exist in the current Language. Weapons read gear.mysticalterrain.<id> keys for
 * primary, alternate, charge and passive lines. A weapon that lacks the primary key but has an
 * item ability key gets the item-key layout instead, and armor sets lacking a set name key fall
 * back to a bonus key. The helpers head, desc, ability and tier build each line, and most of them
 * first check that a key exists, so a missing translation drops its line.
 */
package com.talmemex.mysticalterrain.gear;

import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Builds gear tooltips from lang keys, falling back to the legacy keys where the new ones are missing. */
final class GearTooltips {

    private GearTooltips() {
    }

    /**
     * Prefix for the shared labels such as cooldown, empowered, levels and the tier names.
     */
    private static final String UI = "tooltip.mysticalterrain.gear.";

    private static boolean has(String key) {
        return Language.getInstance().has(key);
    }

    private static String seconds(int ticks) {
        // Converts ticks at 20 per second: 40 gives "2" and 30 gives "1.5"; Locale.ROOT keeps the
        // dot as the decimal separator in every client language.
        return ticks % 20 == 0
                ? Integer.toString(ticks / 20)
                : String.format(Locale.ROOT, "%.1f", ticks / 20.0);
    }

    /**
     * Puts the label in dark gray and a gold copy of the name, so the caller's component keeps its
     * style; a cooldown of zero or less omits the cooldown part, which is how passive lines are
     * built.
     */
    private static MutableComponent head(String label, Component name, int cooldown) {
        MutableComponent line = Component.empty();
        line.append(Component.translatable(UI + label).withStyle(ChatFormatting.DARK_GRAY));
        line.append(" ");
        line.append(name.copy().withStyle(ChatFormatting.GOLD));
        if (cooldown > 0) {
            line.append(Component.literal("  ")
                    .append(Component.translatable(UI + "cooldown", seconds(cooldown)))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return line;
    }

    /** Adds the description lang key as an indented line when present. */
    private static void desc(Consumer<Component> out, String key, ChatFormatting color) {
        if (has(key)) {
            out.accept(Component.literal("  ").append(Component.translatable(key)).withStyle(color));
        }
    }

    private static void ability(
            Consumer<Component> out, String base, String slot, Active active) {
        String key = base + "." + slot;
        // Without the name key the whole ability is left out, even if its description key exists.
        if (!has(key)) {
            return;
        }
        out.accept(head(slot, Component.translatable(key), active.cooldown()));
        desc(out, key + ".desc", ChatFormatting.GRAY);
        // Abilities with a resonance cost get an extra line that passes the cost to the empowered
        // label, followed by the optional .empowered explanation.
        if (active.cost() > 0) {
            MutableComponent line = Component.literal("  ")
                    .append(Component.translatable(UI + "empowered", active.cost()));
            if (has(key + ".empowered")) {
                line.append(": ").append(Component.translatable(key + ".empowered"));
            }
            out.accept(line.withStyle(ChatFormatting.DARK_AQUA));
        }
    }

    static void weapon(WeaponKit kit, Consumer<Component> out) {
        String base = "gear.mysticalterrain." + kit.id();
        // Both conditions are needed for the item-key layout; a weapon with neither key takes the
        // gear-key path.
        if (!has(base + ".primary") && has("item.mysticalterrain." + kit.id() + ".ability")) {
            // weapons without the new keys keep the legacy tooltip
            legacy(kit, out);
            return;
        }

        if (kit.primary() != null) {
            ability(out, base, "primary", kit.primary());
        }
        if (kit.alternate() != null) {
            ability(out, base, "alternate", kit.alternate());
        }
        Charge charge = kit.charge();
        if (charge != null) {
            Active own = charge.active();
            // A charge with no name of its own is shown under the primary ability's name.
            Component name = has(base + ".charge")
                    ? Component.translatable(base + ".charge")
                    : Component.translatable(base + ".primary");
            // The cooldown comes from the charge's own active, or is 0 when there is none, which
            // makes head hide it.
            out.accept(head("charge", name, own != null ? own.cooldown() : 0)
                    .append(Component.literal("  ")
                            .append(Component.translatable(UI + "levels", charge.levels()))
                            .withStyle(ChatFormatting.DARK_GRAY)));
            desc(out, base + ".charge.desc", ChatFormatting.GRAY);
            if (own != null && own.cost() > 0) {
                out.accept(Component.literal("  ")
                        .append(Component.translatable(UI + "empowered", own.cost()))
                        .withStyle(ChatFormatting.DARK_AQUA));
            }
        }
        // A passive line needs both a real passive and its lang key.
        if (kit.passive() != WeaponKit.NONE && has(base + ".passive")) {
            out.accept(head("passive", Component.translatable(base + ".passive"), 0));
            desc(out, base + ".passive.desc", ChatFormatting.GRAY);
        }
        if (kit.usesResonance()) {
            out.accept(Component.translatable(UI + "resonance").withStyle(ChatFormatting.DARK_AQUA));
        }
    }

    private static void legacy(WeaponKit kit, Consumer<Component> out) {
        out.accept(Component.translatable("item.mysticalterrain." + kit.id() + ".ability")
                .withStyle(ChatFormatting.GOLD));
        String hit = "item.mysticalterrain." + kit.id() + ".on_hit";
        if (has(hit)) {
            out.accept(Component.translatable(hit).withStyle(ChatFormatting.GRAY));
        }
        if (kit.primary() != null) {
            // The item-key layout shows only the primary ability's cooldown.
            out.accept(Component.translatable("tooltip.mysticalterrain.cooldown",
                    seconds(kit.primary().cooldown())).withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    static void armor(String boss, int pieces, Consumer<Component> out) {
        String base = "gear.mysticalterrain.set." + boss;
        Arsenal arsenal = Arsenals.of(boss);
        // Without the set name key the item-key bonus text is used, and with neither key nothing
        // is added.
        if (!has(base)) {
            // sets without the new keys show the legacy bonus text
            if (has("armor.mysticalterrain." + boss + ".bonus")) {
                out.accept(Component.translatable("tooltip.mysticalterrain.set_bonus").withStyle(ChatFormatting.GOLD));
                out.accept(Component.translatable("armor.mysticalterrain." + boss + ".bonus")
                        .withStyle(ChatFormatting.GRAY));
            }
            return;
        }

        out.accept(Component.translatable(UI + "set",
                Component.translatable(base), pieces).withStyle(ChatFormatting.GOLD));
        // Tiers light up at 2 and 4 pieces: with 3 worn, the two-piece line is yellow and the
        // four-piece line dark gray.
        tier(out, base + ".two_piece", "two_piece", pieces >= 2);
        tier(out, base + ".four_piece", "four_piece", pieces >= 4);

        ArmorKit kit = arsenal == null ? null : arsenal.armorKit();
        if (kit != null && kit.active() != null && has(base + ".active")) {
            // With activePieces of 4 and 3 pieces worn, the active name is gray and its
            // description dark gray.
            boolean on = pieces >= kit.activePieces();
            MutableComponent line = Component.empty();
            // The keybind component displays whatever key the player has bound to the set ability.
            line.append(Component.translatable(UI + "set_active", Component.keybind("key.mysticalterrain.set_ability"))
                    .withStyle(ChatFormatting.DARK_GRAY));
            line.append(" ");
            line.append(Component.translatable(base + ".active")
                    .withStyle(on ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            line.append(Component.literal("  ")
                    .append(Component.translatable(UI + "cooldown", seconds(kit.active().cooldown())))
                    .withStyle(ChatFormatting.DARK_GRAY));
            out.accept(line);
            desc(out, base + ".active.desc", on ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY);
        }
    }

    private static void tier(Consumer<Component> out, String key, String label, boolean on) {
        if (has(key)) {
            // When off, both the tier label and its text are dimmed to dark gray.
            out.accept(Component.translatable(UI + label).withStyle(on ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY)
                    .append(" ").append(Component.translatable(key).withStyle(on ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY)));
        }
    }
}
