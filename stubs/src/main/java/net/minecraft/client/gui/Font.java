// Stand-in for Minecraft's net.minecraft.client.gui.Font (Minecraft is not served here): no glyphs are loaded;
// every character is CHAR_WIDTH GUI pixels wide (vanilla's advance for most ASCII glyphs).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of {@code text} that fits in {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.min(text.codePointCount(0, text.length()), Math.max(0, maxWidth) / CHAR_WIDTH);
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }
}
