/*
 * Client-side state machine that plays the celebration when a seat's score rises at a desk.
 * observe compares the game before and after an update and arms the machine for the first seat
 * that gained. tick then advances PENDING, STEP, TOTAL_HOLD, FLY and LINGER once per client tick
 * before returning to IDLE. Rendering code reads the same static state through arrangedHop,
 * displayedScore and renderOverlay. Because every field is static, only one presentation runs at a
 * time, and arming again overwrites whatever was playing.
 */
package jalrorex.farkle.client;

import java.util.ArrayList;
import java.util.List;

import jalrorex.farkle.client.gui.FarkleBoardView;
import jalrorex.farkle.client.gui.FarkleScoreboardPanel;
import jalrorex.farkle.game.FarkleRules;
import jalrorex.farkle.game.FarkleRules.ScoreChunk;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.Game;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.Seat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Client-side bank celebration: rule-by-rule scoring summary, then the banked total flies to the scoreboard.
 */
public final class BankPresentation {
    /**
     * Length of each summary step in ticks; arrangedHop also uses it as the span of one die's hop
     * arc.
     */
    private static final int STEP_TICKS = 14;
    private static final int TOTAL_HOLD_TICKS = 12;
    private static final int FLY_TICKS = 14;
    private static final int LINGER_TICKS = 22;
    /** World-unit hop height for scored dice. */
    private static final float HOP_HEIGHT = 0.055f;

    private enum Phase {
        IDLE,
        PENDING,
        STEP,
        /** Brief hold on the full "+total" punch before it flies to the scoreboard. */
        TOTAL_HOLD,
        FLY,
        LINGER
    }

    /**
     * IDLE means nothing plays: focus queries return null and the score and hop queries pass
     * values through unchanged.
     */
    private static Phase phase = Phase.IDLE;

    private static BlockPos desk = BlockPos.ZERO;
    private static Seat seat = Seat.NORTH;
    private static String bankerName = "";
    /**
     * Score before the bank; displayedScore keeps showing it until the fly starts.
     */
    private static int startScore;
    private static int delta;
    /**
     * Ticks since the current phase began; each phase transition resets it to 0.
     */
    private static int age;

    private static int stepIndex;
    private static List<Step> steps = List.of();
    private static Component stepLabel = Component.empty();
    private static int stepPoints;
    /**
     * Absolute row indices of the dice that hop during the current step.
     */
    private static int[] hopIndices = new int[0];

    private BankPresentation() {
    }

    /** One scoring rule in the summary. */
    public record Step(Component label, int points, int[] indices) {}

    /**
     * Also empties TurnScoreFeed so its playback cannot outlive this presentation. desk and seat
     * are not reset, but nothing reads them while IDLE.
     */
    public static void clear() {
        phase = Phase.IDLE;
        age = 0;
        stepIndex = 0;
        steps = List.of();
        hopIndices = new int[0];
        stepLabel = Component.empty();
        stepPoints = 0;
        bankerName = "";
        TurnScoreFeed.clear();
    }

    /**
     * Cancels only a running presentation at this desk; a null pos or another desk leaves it
     * alone.
     */
    public static void clear(BlockPos pos) {
        if (phase != Phase.IDLE && pos != null && pos.equals(desk)) {
            clear();
        }
    }

    public static boolean isActive() {
        return phase != Phase.IDLE;
    }

    public static boolean isFlying() {
        return phase == Phase.FLY;
    }

    /**
     * True in every non-idle phase, including PENDING and LINGER.
     */
    public static boolean blocksInput() {
        return phase != Phase.IDLE;
    }

    public static Seat focusSeat() {
        return phase == Phase.IDLE ? null : seat;
    }

    public static BlockPos focusDesk() {
        return phase == Phase.IDLE ? null : desk;
    }

    /**
     * Fresh tables are skipped. Seats are scanned in enum order, and only the first seat with a
     * positive gain is armed, so one update starts at most one presentation.
     */
    public static void observe(BlockPos pos, Game before, FarkleTable after, boolean fresh) {
        if (pos == null || before == null || after == null || fresh) {
            return;
        }
        for (Seat s : Seat.values()) {
            int gained = after.game().score(s) - before.score(s);
            if (gained <= 0) {
                continue;
            }
            List<Game.ArrangedDie> oldRow = before.arranged(s);
            List<Game.ArrangedDie> newRow = after.game().arranged(s);
            int[] added = addedPips(oldRow, newRow);
            arm(pos, s, after.driver().name(s), before.score(s), gained, oldRow.size(), added, after.driver().hands());
            return;
        }
    }

    /**
     * Treats dice past the old row length as the newly banked ones. Example: old row 2 dice, new
     * row 5 gives the pips at indices 2, 3 and 4. A row that did not grow yields an empty array.
     */
    private static int[] addedPips(List<Game.ArrangedDie> oldRow, List<Game.ArrangedDie> newRow) {
        if (newRow.size() <= oldRow.size()) {
            return new int[0];
        }
        int[] added = new int[newRow.size() - oldRow.size()];
        for (int i = 0; i < added.length; i++) {
            added[i] = newRow.get(oldRow.size() + i).pip();
        }
        return added;
    }

    /**
     * firstNew is the old row size, so row indices of added dice start there.
     */
    private static void arm(BlockPos pos, Seat s, String name, int fromScore, int gained, int firstNew,
            int[] added, HandScores rules) {
        desk = pos.immutable();
        seat = s;
        bankerName = name == null ? "" : name;
        startScore = fromScore;
        delta = gained;
        age = 0;
        stepIndex = 0;
        // Steps already collected by TurnScoreFeed take priority; the rules breakdown is used only
        // when the feed has none.
        List<Step> fromFeed = TurnScoreFeed.stepsForBank();
        steps = !fromFeed.isEmpty() ? fromFeed : buildSteps(gained, firstNew, added, rules);
        hopIndices = new int[0];
        stepLabel = Component.empty();
        stepPoints = 0;
        // PENDING waits for the arrange animation before the first step is shown.
        phase = Phase.PENDING;
    }

    /**
     * Builds one step per breakdown chunk, then one for any points the new dice do not explain.
     * Example: gained 650, chunks summing to 500 add a turn step worth 150 that hops dice 0 to
     * firstNew-1. If no step results, a single total step with no dice is used.
     */
    private static List<Step> buildSteps(int gained, int firstNew, int[] added, HandScores rules) {
        List<Step> out = new ArrayList<>();
        int fromDice = 0;
        List<ScoreChunk> chunks = FarkleRules.breakdown(added, rules);
        boolean[] used = new boolean[added.length];
        for (ScoreChunk chunk : chunks) {
            int[] indices = matchIndices(added, used, chunk.faces(), firstNew);
            fromDice += chunk.points();
            out.add(new Step(labelFor(chunk), chunk.points(), indices));
        }
        // Clamped so that chunks worth more than the gain add no negative step.
        int carried = Math.max(0, gained - fromDice);
        if (carried > 0) {
            int[] prior = new int[firstNew];
            for (int i = 0; i < firstNew; i++) {
                prior[i] = i;
            }
            out.add(new Step(Component.translatable("farkle.score.turn", carried), carried, prior));
        }
        if (out.isEmpty()) {
            out.add(new Step(Component.translatable("farkle.score.total", gained), gained, new int[0]));
        }
        return List.copyOf(out);
    }

    /** Map each breakdown pip to the next unused matching die in {@code added}. */
    private static int[] matchIndices(int[] added, boolean[] used, int[] faces, int firstNew) {
        int[] indices = new int[faces.length];
        int write = 0;
        for (int face : faces) {
            int found = -1;
            for (int i = 0; i < added.length; i++) {
                if (!used[i] && added[i] == face) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                used[found] = true;
                indices[write++] = firstNew + found;
            }
        }
        if (write == indices.length) {
            return indices;
        }
        int[] trimmed = new int[write];
        System.arraycopy(indices, 0, trimmed, 0, write);
        return trimmed;
    }

    private static Component labelFor(ScoreChunk chunk) {
        return chunkLabel(chunk);
    }

    /** Human-readable rule line for score splashes and the banker turn summary. */
    public static Component chunkLabel(ScoreChunk chunk) {
        if (chunk == null) {
            return Component.translatable("farkle.score.chunk", 0);
        }
        int[] faces = chunk.faces();
        int points = chunk.points();
        return switch (chunk.labelKey()) {
            case "farkle.score.ones" -> Component.translatable("farkle.score.ones", faces.length, points);
            case "farkle.score.fives" -> Component.translatable("farkle.score.fives", faces.length, points);
            // For n-of-a-kind the count is the number of faces and the face value is taken from
            // the first face, or 0 when there are none.
            case "farkle.score.kind" -> Component.translatable("farkle.score.kind",
                    faces.length, faces.length == 0 ? 0 : faces[0], points);
            case "farkle.score.straight" -> Component.translatable("farkle.score.straight", points);
            case "farkle.score.low" -> Component.translatable("farkle.score.low", points);
            case "farkle.score.high" -> Component.translatable("farkle.score.high", points);
            case "farkle.score.three_pairs" -> Component.translatable("farkle.score.three_pairs", points);
            case "farkle.score.two_triplets" -> Component.translatable("farkle.score.two_triplets", points);
            default -> Component.translatable("farkle.score.chunk", points);
        };
    }

    /**
     * PENDING does not age. It hands off to the first step only once the arrange animation for
     * this desk and seat stops.
     */
    public static void tick() {
        if (phase == Phase.IDLE) {
            return;
        }
        if (phase == Phase.PENDING) {
            if (ArrangePresentation.animating(desk, seat)) {
                return;
            }
            TurnScoreFeed.startPlayback();
            beginStep(0);
            return;
        }
        // Incremented before the switch, so a phase entered with age 0 lasts exactly its tick
        // count.
        age++;
        switch (phase) {
            case STEP -> {
                if (age >= STEP_TICKS) {
                    int next = stepIndex + 1;
                    if (next < steps.size()) {
                        beginStep(next);
                    } else {
                        // After the last step, the "+total" line replaces the step label and no
                        // dice hop.
                        hopIndices = new int[0];
                        stepLabel = Component.translatable("farkle.score.total", delta);
                        stepPoints = delta;
                        phase = Phase.TOTAL_HOLD;
                        age = 0;
                        TurnScoreFeed.punchFinale(delta);
                        // Uses the step count as the index, so the finale tick sounds one pitch
                        // step above the last rule.
                        playTick(steps.size());
                    }
                }
            }
            case TOTAL_HOLD -> {
                // Waits for both the base hold plus the feed's extra time and the feed's playback
                // finishing, whichever comes later.
                int hold = TOTAL_HOLD_TICKS + TurnScoreFeed.finaleHoldExtra();
                if (age >= hold && TurnScoreFeed.playbackDone()) {
                    TurnScoreFeed.hideForFly();
                    phase = Phase.FLY;
                    age = 0;
                    playCashIn();
                }
            }
            case FLY -> {
                if (age >= FLY_TICKS) {
                    playLand();
                    phase = Phase.LINGER;
                    age = 0;
                }
            }
            case LINGER -> {
                if (age >= LINGER_TICKS) {
                    clear();
                }
            }
            default -> {
            }
        }
    }

    private static void beginStep(int index) {
        // With no steps, goes straight to TOTAL_HOLD without revealing a beat or playing a tick.
        if (steps.isEmpty()) {
            phase = Phase.TOTAL_HOLD;
            age = 0;
            return;
        }
        stepIndex = index;
        Step step = steps.get(index);
        hopIndices = step.indices();
        stepLabel = step.label();
        stepPoints = step.points();
        phase = Phase.STEP;
        age = 0;
        TurnScoreFeed.revealBeat(index);
        playTick(index);
    }

    /**
     * @return world hop offset for a dice hand arranged tile.
     */
    public static float arrangedHop(BlockPos pos, Seat s, int index, float partialTick) {
        if (phase != Phase.STEP || s != seat || pos == null || !pos.equals(desk)) {
            return 0;
        }
        int slot = -1;
        for (int i = 0; i < hopIndices.length; i++) {
            if (hopIndices[i] == index) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            return 0;
        }
        float t = age + partialTick - slot * 0.7f;
        if (t <= 0 || t >= STEP_TICKS) {
            return 0;
        }
        float u = t / STEP_TICKS;
        // Half a sine period, so the hop rises from 0 to HOP_HEIGHT and back to 0 over STEP_TICKS.
        return HOP_HEIGHT * Mth.sin(u * Mth.PI);
    }

    /**
     * The old score is shown through PENDING, STEP and TOTAL_HOLD, counts up during FLY, and shows
     * the final value in LINGER. Other desks and seats get realScore.
     */
    public static int displayedScore(BlockPos pos, Seat s, int realScore) {
        if (phase == Phase.IDLE || s != seat || pos == null || !pos.equals(desk)) {
            return realScore;
        }
        if (phase == Phase.FLY) {
            float t = Mth.clamp((float) age / FLY_TICKS, 0, 1);
            // Smoothstep easing: slow at both ends. Example: startScore 1000, delta 500, age 7 of
            // 14 gives t 0.5 and 1250. Only whole ticks are used, so the count moves once per
            // tick.
            t = t * t * (3 - 2 * t);
            return startScore + Math.round(delta * t);
        }
        if (phase == Phase.LINGER) {
            return startScore + delta;
        }
        return startScore;
    }

    public static void renderOverlay(GuiGraphicsExtractor graphics, Font font, int screenW, int screenH) {
        // Together with the next check, this means only FLY draws anything here.
        if (phase == Phase.IDLE || phase == Phase.PENDING || phase == Phase.LINGER) {
            return;
        }
        if (phase == Phase.STEP || phase == Phase.TOTAL_HOLD) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        String text = "+" + delta;
        int textW = font.width(text);
        int scale = 3;
        int panelX = FarkleScoreboardPanel.EDGE;
        int panelY = screenH - FarkleScoreboardPanel.HEIGHT - FarkleScoreboardPanel.EDGE;
        FarkleBoardView board = minecraft.player == null
                ? FarkleBoardView.capture(desk, null)
                : FarkleBoardView.capture(desk, minecraft.player.getUUID());
        // The anchor is asked for the final score text, matching what displayedScore reaches at
        // the end of FLY.
        int[] anchor = FarkleScoreboardPanel.scoreAnchor(board, font, panelX, panelY, seat, startScore + delta);
        // Right-aligns "+delta" with the end of the final score digits on the panel.
        int boardX = anchor[0] + font.width(Integer.toString(startScore + delta)) - textW;
        int boardY = anchor[1];
        float t = Mth.clamp((age + partial) / FLY_TICKS, 0, 1);
        t = t * t * (3 - 2 * t);
        // Starts centred horizontally, 30% down the screen at triple size, and eases to the score
        // anchor at normal size.
        float x = Mth.lerp(t, screenW * 0.5f - textW * scale * 0.5f, boardX);
        float y = Mth.lerp(t, screenH * 0.30f, boardY);
        float s = Mth.lerp(t, scale, 1);
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(s, s);
        graphics.text(font, text, 0, 0, 0xFFFFAA00, true);
        graphics.pose().popMatrix();
    }

    /**
     * Pitch rises by 0.1 per step index. stepPoints selects the tier, so callers must set it
     * first; the finale has already set it to the banked total.
     */
    private static void playTick(int index) {
        float pitch = 0.95f + index * 0.1f;
        if (stepPoints <= 50) {
            play(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE, pitch + 0.35f, 0.3f);
        } else if (stepPoints < 300) {
            play(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE, pitch + 0.2f, 0.45f);
            play(SoundEvents.NOTE_BLOCK_BELL, pitch, 0.2f);
        } else if (stepPoints < 1000) {
            play(SoundEvents.NOTE_BLOCK_BELL, pitch, 0.4f);
            play(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE, pitch + 0.15f, 0.5f);
        } else if (stepPoints < 2500) {
            play(SoundEvents.NOTE_BLOCK_BELL, pitch, 0.5f);
            play(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE, pitch + 0.12f, 0.55f);
            play(SoundEvents.AMETHYST_BLOCK_CHIME, 1.15f + index * 0.04f, 0.35f);
        } else {
            play(SoundEvents.NOTE_BLOCK_BELL, pitch, 0.6f);
            play(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE, pitch + 0.1f, 0.65f);
            play(SoundEvents.AMETHYST_BLOCK_CHIME, 1.1f + index * 0.04f, 0.75f);
        }
    }

    /**
     * Bigger banks pick louder, richer tiers.
     */
    private static void playCashIn() {
        if (delta <= 100) {
            play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.35f, 0.5f);
        } else if (delta < 500) {
            play(SoundEvents.NOTE_BLOCK_CHIME, 1.3f, 0.45f);
            play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.4f, 0.6f);
        } else if (delta < 1500) {
            play(SoundEvents.NOTE_BLOCK_CHIME, 1.25f, 0.55f);
            play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.45f, 0.7f);
        } else if (delta < 2500) {
            play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.05f, 0.5f);
            play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.45f, 0.75f);
        } else {
            play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.9f);
            play(SoundEvents.PLAYER_LEVELUP, 1.25f, 0.5f);
            play(SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.1f, 0.6f);
        }
    }

    /**
     * Banks of 500 or more add a chime, and banks of 2500 or more play it louder.
     */
    private static void playLand() {
        if (delta <= 100) {
            play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.6f, 0.35f);
        } else {
            play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.5f, 0.6f);
            if (delta >= 2500) {
                play(SoundEvents.NOTE_BLOCK_CHIME, 1.55f, 0.5f);
            } else if (delta >= 500) {
                play(SoundEvents.NOTE_BLOCK_CHIME, 1.5f, 0.3f);
            }
        }
    }

    /**
     * Every sound is positioned at the armed desk through DeskSfxClient.
     */
    private static void play(SoundEvent sound, float pitch, float volume) {
        DeskSfxClient.play(desk, sound, pitch, volume);
    }

    /**
     * Unwraps holder-typed SoundEvents constants so both kinds share one path.
     */
    private static void play(Holder<SoundEvent> sound, float pitch, float volume) {
        play(sound.value(), pitch, volume);
    }
}
