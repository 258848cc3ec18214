// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence (Minecraft is not served here): text laid out for
// drawing, here the plain string with its style.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public record FormattedCharSequence(String text, Style style) {
}
