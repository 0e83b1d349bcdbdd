// Stand-in for Minecraft's Style (not served here): the formats applied to a component, in order.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public record Style(List<ChatFormatting> formats) {
    public static final Style EMPTY = new Style(List.of());

    public Style applyFormat(ChatFormatting format) {
        // Formats only pile up here, while Minecraft's Style replaces colours and clears
        // everything on RESET.
        List<ChatFormatting> applied = new ArrayList<>(formats);
        applied.add(format);
        return new Style(List.copyOf(applied));
    }
}
