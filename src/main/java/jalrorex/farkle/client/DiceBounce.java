/*
 * Computes a die's vertical hop offset for rendering: a tall sine arch over the first six ticks
 * after phase, then a smaller rebound arch until tick ten, and zero otherwise.
 */
package jalrorex.farkle.client;

import jalrorex.farkle.game.DiceLayout;
import net.minecraft.util.Mth;

/** Client presentation for the small elastic hop of a die. */
public final class DiceBounce {
    private static final int BOUNCE_TICKS = 10;

    private DiceBounce() {
    }

    public static float hopHeight(int age, float phase, float partialTick, float size) {
        if (age >= phase + BOUNCE_TICKS) return 0.0F;
        float elapsed = age + partialTick - phase;
        if (elapsed <= 0.0F || elapsed >= BOUNCE_TICKS) return 0.0F;

        float dieHeight = DiceLayout.MODEL_SIZE * size;
        // E.g. elapsed 3 gives the peak, 0.55 of the die's height.
        if (elapsed < 6.0F) {
            return dieHeight * 0.55F * Mth.sin(elapsed / 6.0F * Mth.PI);
        }
        float decay = (elapsed - 6.0F) / 4.0F;
        return dieHeight * 0.18F * Mth.sin(decay * Mth.PI);
    }
}
