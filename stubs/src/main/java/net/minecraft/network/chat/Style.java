// Stand-in for Minecraft's net.minecraft.network.chat.Style (Minecraft is not served here): a component's colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final TextColor color;

    private Style(TextColor color) {
        this.color = color;
    }

    public Style applyFormat(ChatFormatting formatting) {
        // Replaces everything with the format's colour, whereas the game keeps the other settings.
        return new Style(TextColor.fromLegacyFormat(formatting));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style other && java.util.Objects.equals(color, other.color);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(color);
    }
}
