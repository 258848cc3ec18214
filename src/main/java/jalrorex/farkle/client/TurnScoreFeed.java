/*
 * Records the scoring throws of one seat at one desk as beats, then replays them as an on-screen
 * score breakdown while the bank presentation plays. observe compares each game update with the
 * state before it and passes scoring throws to rememberThrow, which splits them into labelled
 * chunks with die indices. stepsForBank exposes those beats to BankPresentation. Playback runs
 * startPlayback, then revealBeat for each step, then punchFinale; tick ages the lines and the bump
 * and finale timers, and render draws the growing total above the newest-first lines. All state is
 * static and shared, and ensureDesk wipes it whenever the tracked desk or seat changes.
 */
package jalrorex.farkle.client;

import java.util.ArrayList;
import java.util.List;

import jalrorex.farkle.game.FarkleRules;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.Game;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.Seat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Current-turn score breakdown shown while the bank presentation plays. */
public final class TurnScoreFeed {
    /**
     * At most 8 lines are on screen, and beats are trimmed to twice that (16), dropping the oldest
     * first.
     */
    private static final int MAX_LINES = 8;
    private static final int TOTAL_SCALE = 3;
    private static BlockPos desk = BlockPos.ZERO;
    private static Seat seat = Seat.NORTH;
    /**
     * Throw numbers start at 1 and go into each beat's label; they restart on clear or when the
     * desk or seat changes.
     */
    private static int nextThrow = 1;
    private static final List<Beat> beats = new ArrayList<>();

    private static final List<Line> shown = new ArrayList<>();     // newest at 0
    private static int shownTotal;
    private static boolean playing;
    private static boolean hideAfterFly;
    private static int revealed;
    private static int bumpAge = -1;     // count-up bump on the running total
    private static float bumpAmp;
    private static int finaleAge = -1;   // final total slam
    private static int finaleTier;       // 0 tame .. 4 legendary

    private static final int LINE_H = 12;
    private static final int COLOR_GOLD = 0xFFFFAA00;
    private static final int COLOR_WHITE = 0xFFFFFFFF;

    private TurnScoreFeed() {}

    public static void clear() {
        desk = BlockPos.ZERO;
        seat = Seat.NORTH;
        nextThrow = 1;
        beats.clear();
        shown.clear();
        shownTotal = 0;
        playing = false;
        hideAfterFly = false;
        revealed = 0;
        bumpAge = -1;
        bumpAmp = 0;
        finaleAge = -1;
        finaleTier = 0;
    }

    /** Whether playback is off or every recorded beat has been revealed. */
    public static boolean playbackDone() {
        return !playing || revealed >= beats.size();
    }

    /** Hide the feed for the rest of the current playback. */
    public static void hideForFly() {
        hideAfterFly = true;
    }

    /**
     * Only clears when pos is the desk being tracked, so a null position or any other desk leaves
     * the feed untouched.
     */
    public static void clear(BlockPos pos) {
        if (pos != null && pos.equals(desk)) clear();
    }

    public static void observe(BlockPos pos, Game before, FarkleTable after, boolean fresh) {
        // Fresh updates carry no before-and-after pair worth comparing, so nothing is recorded
        // from them.
        if (pos == null || before == null || after == null || fresh) return;
        // An arranged row emptied without a score change: keep the beats if turn points remain,
        // otherwise reset the feed for this seat.
        for (Seat s : Seat.values()) {
            List<Game.ArrangedDie> oldRow = before.arranged(s);
            List<Game.ArrangedDie> newRow = after.game().arranged(s);
            int scoreDelta = after.game().score(s) - before.score(s);
            if (newRow.isEmpty() && !oldRow.isEmpty() && scoreDelta == 0) {
                if (after.driver().turnScore() > 0) {
                    if (pos.equals(desk) && s == seat) detachDeskHops();
                } else if (pos.equals(desk) && s == seat) {
                    clear();
                }
                continue;
            }
            // A row that did not grow holds no new throw for this seat.
            if (newRow.size() <= oldRow.size()) continue;
            int[] added = new int[newRow.size() - oldRow.size()];
            // The new dice are the tail past the old length; for example, old size 2 and new size
            // 5 copies the pips at indices 2, 3 and 4, with firstIndex 2.
            for (int i = 0; i < added.length; i++) added[i] = newRow.get(oldRow.size() + i).pip();
            // Only the first seat with a scoring addition is recorded, and the return also skips
            // the stale-beat check below.
            if (FarkleRules.score(added, after.driver().hands()) > 0) {
                ensureDesk(pos, s);
                rememberThrow(oldRow.size(), added, after.driver().hands());
                return;
            }
        }
        // Once the turn has moved on to another seat with no turn points, drop the stale beats.
        if (!beats.isEmpty() && !playing && !BankPresentation.isActive()
            && after.started() && after.game().roundSeat() != seat && after.driver().turnScore() == 0) {
            clear();
        }
    }

    /** Bank steps in throw order, as an unmodifiable copy. */
    public static List<BankPresentation.Step> stepsForBank() {
        List<BankPresentation.Step> out = new ArrayList<>(beats.size());
        for (Beat b : beats) out.add(new BankPresentation.Step(b.label, b.points, b.indices));
        return List.copyOf(out);
    }

    /** Drops the die indices from every beat, keeping label and points. */
    public static void detachDeskHops() {
        if (beats.isEmpty()) return;
        for (int i = 0; i < beats.size(); i++) {
            Beat b = beats.get(i);
            // Records are immutable, so each beat that still has indices is replaced by a copy
            // with an empty index array.
            if (b.indices.length != 0) beats.set(i, new Beat(b.throwNo, b.points, new int[0], b.label));
        }
    }

    public static boolean hasBeats() {
        return !beats.isEmpty();
    }

    /** Resets the shown lines and starts playback; does nothing but stop when there are no beats. */
    public static void startPlayback() {
        if (beats.isEmpty()) {
            playing = false;
            return;
        }
        shown.clear();
        shownTotal = 0;
        revealed = 0;
        hideAfterFly = false;
        bumpAge = -1;
        bumpAmp = 0;
        finaleAge = -1;
        finaleTier = 0;
        playing = true;
    }

    /** Reveals every beat up to and including {@code stepIndex}. */
    public static void revealBeat(int stepIndex) {
        if (!playing || stepIndex < 0) return;
        // revealed persists between calls, so repeating the same stepIndex adds nothing, and a
        // stepIndex past the end stops at the last beat.
        while (revealed <= stepIndex && revealed < beats.size()) {
            Beat next = beats.get(revealed++);
            shown.add(0, new Line(next.label, next.points, 0));
            shownTotal += next.points;
            bump(next.points);
            while (shown.size() > MAX_LINES) shown.remove(shown.size() - 1);
        }
    }

    /** Starts the finale on the total; bigger totals get a higher tier. */
    public static void punchFinale(int totalPoints) {
        // Tiers by total: 100 or less gives 0, 101 to 499 gives 1, 500 to 1499 gives 2, 1500 to
        // 2499 gives 3, and 2500 or more gives 4; for example, 500 lands in tier 2.
        finaleAge = 0;
        finaleTier = totalPoints <= 100 ? 0 : totalPoints < 500 ? 1 : totalPoints < 1500 ? 2
            : totalPoints < 2500 ? 3 : 4;
    }

    /** Extra hold ticks for the current finale tier. */
    public static int finaleHoldExtra() {
        return switch (finaleTier) {
            case 4 -> 10;
            case 3 -> 6;
            case 2 -> 4;
            case 1 -> 2;
            default -> 0;
        };
    }

    private static void bump(int points) {
        bumpAge = 0;
        // Amplitude grows with the beat's points: 250 points gives 0.06 + 0.1 = 0.16, while 1000
        // points gives 0.46, which is clamped to 0.28.
        bumpAmp = Mth.clamp(0.06F + points / 2500.0F, 0.06F, 0.28F);
    }

    public static void tick() {
        // Nothing ages while hidden after the fly, so fades and timers freeze there.
        if (!playing || hideAfterFly) return;
        for (Line line : shown) line.age++;
        // The bump lasts 8 ticks; the finale lasts 10 + tier × 3 ticks, so tier 4 runs 22 ticks.
        if (bumpAge >= 0 && ++bumpAge > 8) bumpAge = -1;
        if (finaleAge >= 0 && ++finaleAge > 10 + finaleTier * 3) finaleAge = -1;
    }

    public static void render(GuiGraphicsExtractor graphics, Font font, int screenW, int screenH) {
        if (!playing || hideAfterFly || shown.isEmpty()) return;
        // Only while the bank presentation is active and not flying.
        if (!BankPresentation.isActive() || BankPresentation.isFlying()) return;
        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        int cx = screenW / 2;
        int y = (int) (screenH * 0.30F);

        String total = Integer.toString(Math.max(0, shownTotal));
        int totalW = font.width(total);
        float totalS = TOTAL_SCALE * totalMotion(partial);
        graphics.pose().pushMatrix();
        // Centres the scaled total horizontally and lifts it by 4 pixels for each unit of scale
        // above TOTAL_SCALE, so it grows upward as well as outward.
        graphics.pose().translate(cx - totalW * totalS * 0.5F, y - (totalS - TOTAL_SCALE) * 4F);
        graphics.pose().scale(totalS, totalS);
        graphics.text(font, total, 0, 0, COLOR_GOLD, true);
        graphics.pose().popMatrix();
        // The gap below the total widens while it swells, so the lines are pushed down instead of
        // overlapping it.
        y += 34 + Math.round(Math.max(0, (totalS - TOTAL_SCALE) * 6));

        for (int i = 0; i < shown.size(); i++) {
            Line line = shown.get(i);
            // Each line fades in over 4 ticks from its reveal.
            float a = Mth.clamp((line.age + partial) / 4.0F, 0, 1);
            int alpha = Math.round(255.0F * a) << 24;
            boolean newest = i == 0;
            int rgb = (newest ? COLOR_GOLD : COLOR_WHITE) & 0x00FFFFFF;
            String text = line.label.getString();
            int color = alpha | rgb;
            int lw = font.width(text);
            int x0 = cx - lw / 2;
            float slide = 1.0F - a;
            // While fading in, a line starts 10 pixels to the left and slides into its centred
            // position.
            int x = x0 - Math.round(10.0F * slide);

            if (newest) {
                // Freshest line only: a faint scale-pulse so the one just revealed stands out.
                float pulse = 1.0F + 0.04F * Mth.sin((line.age + partial) * 0.7F);
                graphics.pose().pushMatrix();
                graphics.pose().translate(x, y);
                graphics.pose().scale(pulse, pulse);
                graphics.text(font, text, 0, 0, color, true);
                graphics.pose().popMatrix();
            } else {
                graphics.text(font, text, x, y, color, true);
            }
            y += LINE_H;
        }
    }

    /** Scale factor for the total: the count-up bump, then the finale slam and, for higher tiers, extra swells. */
    private static float totalMotion(float partial) {
        float s = 1.0F;
        if (bumpAge >= 0) {
            // Half a sine over the 8 bump ticks, with an extra factor that starts at 1.35 and
            // eases to 1 so the rise is sharper than the fall.
            float t = (bumpAge + partial) / 8.0F;
            s += bumpAmp * Mth.sin(t * Mth.PI) * (1.0F + 0.35F * (1.0F - t));
        }
        if (finaleAge >= 0) {
            float t = finaleAge + partial;
            // Slam: swell up and back down to 1.
            float land = Mth.clamp(t / 5.0F, 0, 1);
            // The slam peaks at 2.5 ticks with an amplitude of 0.18 + 0.07 × tier; tier 4 reaches
            // 0.46.
            s += Mth.sin(land * Mth.PI) * (0.18F + finaleTier * 0.07F);
            // Second swell for the showy tiers.
            if (finaleTier >= 2 && t > 3) {
                float j = Mth.clamp((t - 3) / 6.0F, 0, 1);
                s += Mth.sin(j * Mth.PI) * (0.08F + finaleTier * 0.03F);
            }
            // Tier 4 adds a third swell from tick 6 to tick 11, inside its 22-tick finale.
            if (finaleTier >= 4 && t > 6) s += Mth.sin(Mth.clamp((t - 6) / 5.0F, 0, 1) * Mth.PI) * 0.12F;
        }
        // Never below 1, so the total is never drawn smaller than TOTAL_SCALE.
        return Math.max(1.0F, s);
    }

    private static void ensureDesk(BlockPos pos, Seat s) {
        // The same desk and seat keep their beats, so throws in one turn accumulate; any change
        // resets everything, including playback.
        if (pos.equals(desk) && s == seat) return;
        desk = pos.immutable();
        seat = s;
        nextThrow = 1;
        beats.clear();
        shown.clear();
        shownTotal = 0;
        playing = false;
        hideAfterFly = false;
        revealed = 0;
        bumpAge = -1;
        bumpAmp = 0;
        finaleAge = -1;
        finaleTier = 0;
    }

    private static void rememberThrow(int firstIndex, int[] added, HandScores rules) {
        // Beats are frozen during playback so the steps already handed to the bank presentation
        // stay aligned with revealBeat indices.
        if (playing) return;
        int throwNo = nextThrow++;
        List<FarkleRules.ScoreChunk> chunks = FarkleRules.breakdown(added, rules);
        boolean[] used = new boolean[added.length];
        for (FarkleRules.ScoreChunk chunk : chunks) {
            // Indices are matched before the points check, so a chunk worth no points still marks
            // its dice used and later chunks cannot claim them.
            int[] indices = matchIndices(added, used, chunk.faces(), firstIndex);
            if (chunk.points() <= 0) continue;
            Component label = Component.translatable("farkle.score.throw", throwNo)
                .append(Component.literal("  "))
                .append(BankPresentation.chunkLabel(chunk));
            beats.add(new Beat(throwNo, chunk.points(), indices, label));
        }
        while (beats.size() > MAX_LINES * 2) beats.remove(0);
    }

    private static int[] matchIndices(int[] added, boolean[] used, int[] faces, int firstNew) {
        int[] out = new int[faces.length];
        int n = 0;
        for (int face : faces) {
            int found = -1;
            for (int i = 0; i < added.length; i++) {
                // Greedy matching takes the first unused die with the wanted face; the indices are
                // relative to the row, offset by firstNew.
                if (!used[i] && added[i] == face) { found = i; break; }
            }
            if (found >= 0) {
                used[found] = true;
                out[n++] = firstNew + found;
            }
        }
        // If a face had no unused die, the array is trimmed to the indices that were found.
        if (n == out.length) return out;
        int[] compact = new int[n];
        System.arraycopy(out, 0, compact, 0, n);
        return compact;
    }

    private record Beat(int throwNo, int points, int[] indices, Component label) {}

    private static final class Line {
        private final Component label;
        private final int points;
        private int age;

        private Line(Component label, int points, int age) {
            this.label = label;
            this.points = points;
            this.age = age;
        }
    }
}
