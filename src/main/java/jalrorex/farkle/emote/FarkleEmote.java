/*
 * Lists the emote wheel's emotes and builds each one's texture path and translation key from a
 * lowercase id taken from its constant name, which also serves for lookup.
 */
package jalrorex.farkle.emote;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The emotes available on the emote wheel, each with a texture and a translated label keyed by its id.
 */
public enum FarkleEmote {
    AMAZING,
    BANK_IT,
    CAREFUL,
    COMEBACK,
    DISBELIEF,
    GO_EASY,
    GO_FOR_IT,
    HURRY_UP,
    JUST_THAT,
    LEND_ME_LUCK,
    NICE_PLAY,
    SMUG,
    STAY_CALM,
    TAKE_IT_EASY,
    THINKING,
    WATCH_ME;

    /**
     * Immutable and in declaration order, so callers need not clone values() each time.
     */
    public static final List<FarkleEmote> ALL = List.of(values());

    private final String id = name().toLowerCase(Locale.ROOT);
    /**
     * Reads id, so id must stay declared above it; BANK_IT gives textures/gui/emote/bank_it.png.
     */
    private final Identifier texture = Identifier.fromNamespaceAndPath(
            "farkle", "textures/gui/emote/" + id + ".png");

    public String id() {
        return id;
    }

    public Identifier texture() {
        return texture;
    }

    public Component label() {
        return Component.translatable("farkle.emote." + id);
    }

    public static Optional<FarkleEmote> byId(String id) {
        if (id == null || id.isEmpty()) {
            return Optional.empty();
        }
        // Lookup ignores case, so "Bank_It" finds BANK_IT, while an unknown id gives an empty
        // Optional.
        String key = id.toLowerCase(Locale.ROOT);
        return Arrays.stream(values()).filter(emote -> emote.id.equals(key)).findFirst();
    }
}
