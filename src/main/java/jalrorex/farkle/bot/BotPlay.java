/*
 * Decision helpers for computer-controlled Farkle players: building a random dice loadout,
 * choosing which dice to keep, and deciding whether to bank. Subsets of a roll are bitmasks over
 * the pips array, where bit i selects pips[i], and picked turns a mask into the face values.
 * bestMask scores every subset with FarkleRules.score, and pickMask sometimes swaps its answer for
 * a weaker subset depending on skill. Both shouldBank overloads compare the turn total in progress
 * against targets read from the GameDriver.
 */
package jalrorex.farkle.bot;

import java.util.ArrayList;
import java.util.List;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.game.DiceLayout;
import jalrorex.farkle.game.FarkleRules;
import jalrorex.farkle.game.Game;
import jalrorex.farkle.game.GameDriver;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.Seat;
import jalrorex.farkle.item.DiceItem;
import jalrorex.farkle.item.ModItemTags;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;

public final class BotPlay {
    private BotPlay() {}

    /**
     * Draws DiceLayout.DICE_COUNT dice from the pool with replacement, so the same item can appear
     * more than once, and returns an unmodifiable list.
     */
    public static List<ItemStack> randomLoadout(RandomSource random) {
        List<Item> pool = dicePool();
        List<ItemStack> loadout = new ArrayList<>(DiceLayout.DICE_COUNT);
        for (int i = 0; i < DiceLayout.DICE_COUNT; i++) {
            Item item = pool.get(random.nextInt(pool.size()));
            loadout.add(new ItemStack(item));
        }
        return List.copyOf(loadout);
    }

    /**
     * Builds the pool in three tiers: items in the DICE tag that are DiceItems or pass
     * ModItemTags.isDice, else every ModFarkle.DICE_VARIANTS entry, else the single
     * ModFarkle.DICE, so randomLoadout never draws from an empty list.
     */
    private static List<Item> dicePool() {
        List<Item> pool = new ArrayList<>();
        for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(ModItemTags.DICE)) {
            Item item = holder.value();
            if (item instanceof DiceItem || ModItemTags.isDice(item)) {
                pool.add(item);
            }
        }
        if (!pool.isEmpty()) {
            return pool;
        }
        for (DeferredItem<DiceItem> deferred : ModFarkle.DICE_VARIANTS) {
            pool.add(deferred.get());
        }
        if (pool.isEmpty()) {
            pool.add(ModFarkle.DICE.get());
        }
        return pool;
    }

    /**
     * Returns 0 when nothing scores or when the roll is empty or has more than DICE_COUNT dice.
     * The size check also keeps 1 << n within the masks the dice can form.
     */
    public static int bestMask(int[] pips, HandScores rules) {
        int n = pips.length;
        if (n <= 0 || n > DiceLayout.DICE_COUNT) {
            return 0;
        }
        int bestScore = 0;
        int bestMask = 0;
        int bestCount = -1;
        int limit = 1 << n;
        // Masks go up from 1, so the empty subset is skipped. On equal score and equal dice count,
        // the strict comparison keeps the lower mask found first.
        for (int mask = 1; mask < limit; mask++) {
            int[] faces = picked(pips, mask);
            int score = FarkleRules.score(faces, rules);
            if (score <= 0) {
                continue;
            }
            int count = faces.length;
            // Ties on score go to the subset that uses more dice.
            if (score > bestScore || (score == bestScore && count > bestCount)) {
                bestScore = score;
                bestMask = mask;
                bestCount = count;
            }
        }
        return bestMask;
    }

    /**
     * Full skill (0.999 or above), a null random, or no scoring subset all give the best mask
     * unchanged.
     */
    public static int pickMask(int[] pips, HandScores rules, float skill, RandomSource random) {
        int best = bestMask(pips, rules);
        if (best == 0 || skill >= 0.999F || random == null) {
            return best;
        }
        float miss = 1f - Math.clamp(skill, 0f, 1f);
        // The chance to deviate is (1 - skill) * 0.55. For skill 0.5, miss is 0.5 and the bot
        // strays 27.5% of the time.
        if (random.nextFloat() > miss * 0.55f) {
            return best;
        }
        int n = pips.length;
        int limit = 1 << n;
        int fallback = best;
        // Each scoring non-best mask, in ascending order, is taken on a coin flip. If every flip
        // fails, the last scoring mask seen is returned, or best if no other mask scores.
        for (int mask = 1; mask < limit; mask++) {
            if (mask == best) {
                continue;
            }
            int score = FarkleRules.score(picked(pips, mask), rules);
            if (score <= 0) {
                continue;
            }
            if (random.nextBoolean()) {
                return mask;
            }
            fallback = mask;
        }
        return fallback;
    }

    /**
     * Checks run in priority order. Reaching the target always banks. Having no dice left never
     * banks. An unopened seat below the opening score keeps rolling. Two or fewer dice left banks.
     * A total at or above max(opening, 350) with three dice left banks. Otherwise the bot banks
     * only at 1000 or more.
     */
    public static boolean shouldBank(Game game, Seat seat, GameDriver driver, int gained, int remain) {
        int projected = driver.turnScore() + gained;
        if (game.score(seat) + projected >= driver.targetScore()) {
            return true;
        }
        if (remain <= 0) {
            return false;
        }
        if (driver.requiresOpening() && game.score(seat) == 0 && projected < driver.openingScore()) {
            return false;
        }
        if (remain <= 2) {
            return true;
        }
        int comfort = Math.max(driver.openingScore(), 350);
        if (projected >= comfort && remain <= 3) {
            return true;
        }
        return projected >= 1000;
    }

    /**
     * Lower skill banks sooner. At s = 0.5, remainLimit is 2, comfort is max(opening, 475) and
     * bankAt is 800. At s = 0, remainLimit is 3, comfort is max(opening, 600) and bankAt is 600.
     */
    public static boolean shouldBank(Game game, Seat seat, GameDriver driver, int gained, int remain, float skill) {
        float s = Math.clamp(skill, 0f, 1f);
        if (s >= 0.999F) {
            return shouldBank(game, seat, driver, gained, remain);
        }
        int projected = driver.turnScore() + gained;
        if (game.score(seat) + projected >= driver.targetScore()) {
            return true;
        }
        if (remain <= 0) {
            return false;
        }
        if (driver.requiresOpening() && game.score(seat) == 0 && projected < driver.openingScore()) {
            return false;
        }
        int remainLimit = s < 0.45F ? 3 : 2;
        if (remain <= remainLimit) {
            return true;
        }
        int comfort = Math.max(driver.openingScore(), (int) (350f + (1f - s) * 250f));
        int bankAt = (int) (1000f - (1f - s) * 400f);
        if (projected >= comfort && remain <= 3) {
            return true;
        }
        return projected >= bankAt;
    }

    /**
     * Keeps the selected faces in their original order. For pips {3,1,5} and mask 0b101, the
     * result is {3,5}. Bits at or above pips.length are counted in the array size but never
     * filled, so they leave trailing zeros.
     */
    public static int[] picked(int[] pips, int mask) {
        int count = Integer.bitCount(mask);
        int[] faces = new int[count];
        int write = 0;
        for (int i = 0; i < pips.length; i++) {
            if ((mask & (1 << i)) != 0) {
                faces[write++] = pips[i];
            }
        }
        return faces;
    }
}
