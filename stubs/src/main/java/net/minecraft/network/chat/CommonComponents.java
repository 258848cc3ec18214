// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents (Minecraft is not served here): joins
// narration parts with the game's ". " separator.
package net.minecraft.network.chat;

public final class CommonComponents {
    private CommonComponents() {
    }

    public static MutableComponent joinForNarration(Component... parts) {
        MutableComponent joined = Component.empty();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                joined.append(Component.literal(". "));
            }
            joined.append(parts[i]);
        }
        return joined;
    }
}
