package jalrorex.farkle.client;

import java.util.UUID;

import jalrorex.farkle.client.gui.FarkleBoardView;
import jalrorex.farkle.client.gui.FarkleScoreboardPanel;
import jalrorex.farkle.game.MatchResult;
import jalrorex.farkle.game.Seat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * The client-only win beat: anticipation freeze, screen-space score punch, and the win
 * title card. Render-layer only.
 */
public final class VictoryPresentation {

    private VictoryPresentation() {
    }

    private enum Phase {
        /** Not playing — everything is inert. */
        IDLE,
        /** Freeze before the score punch. */
        ANTICIPATE,
        /** The winning score pops on the scoreboard. */
        PUNCH,
        /** Win title card. */
        TITLE,
    }

    // ---- 2D win card texture (vanilla popup sprite) ----
    private static final Identifier PANEL = Identifier.withDefaultNamespace("popup/background");

    // ---- timings (client ticks) ----
    private static final int ANTICIPATE_TICKS = 8;
    private static final int PUNCH_TICKS = 10;

    private static final int CARD_W = 168;
    private static final int CARD_H = 70;

    // ---- timeline state (all transient, none persisted) ----
    private static Phase phase = Phase.IDLE;
    private static BlockPos desk = BlockPos.ZERO;
    private static String winnerName = "";
    private static Seat seat = Seat.NORTH;
    private static int finalScore;
    private static int elapsedTicks;
    private static int seatPours;
    private static int totalPours;
    private static int age;
    private static boolean titleSfx;

    /** Hard-stops the presentation. */
    public static void clear() {
        // desk and seat keep their last values. The focus getters return null while idle, so those
        // values are never exposed.
        phase = Phase.IDLE;
        age = 0;
        titleSfx = false;
        winnerName = "";
        finalScore = 0;
        elapsedTicks = 0;
        seatPours = 0;
        totalPours = 0;
    }

    /** Clears only if the presentation belongs to {@code pos}. */
    public static void clear(BlockPos pos) {
        // Once idle, the stale desk is never compared, so a leftover position cannot match.
        if (phase == Phase.IDLE) return;
        if (pos != null && pos.equals(desk)) {
            clear();
        }
    }

    /** Arm the win beat; ignored when the desk, winner or seat is missing. */
    public static void arm(BlockPos pos, UUID winner, String name, Seat winnerSeat,
                           int score, int elapsed, int ownPours, int allPours) {
        // An ignored arm leaves any running presentation untouched.
        if (pos == null || winner == null || winnerSeat == null) return;
        desk = pos.immutable();
        winnerName = name == null ? "?" : name;
        seat = winnerSeat;
        // Negative inputs are clamped to 0 so the card never prints a negative score, time or pour
        // count.
        finalScore = Math.max(0, score);
        elapsedTicks = Math.max(0, elapsed);
        seatPours = Math.max(0, ownPours);
        // The total never drops below the seat's own count, so the pours line never shows more own
        // pours than total pours.
        totalPours = Math.max(seatPours, allPours);
        age = 0;
        titleSfx = false;
        phase = Phase.ANTICIPATE;
    }

    /** {@code true} during any win phase. */
    public static boolean isActive() {
        return phase != Phase.IDLE;
    }

    /** Input gate while the presentation is active. */
    public static boolean blocksInput() {
        return phase != Phase.IDLE;
    }

    /** Desk the win presentation belongs to, or {@code null} when idle. */
    public static BlockPos focusDesk() {
        return phase == Phase.IDLE ? null : desk;
    }

    /** Winning seat, or {@code null} when idle. */
    public static Seat focusSeat() {
        return phase == Phase.IDLE ? null : seat;
    }

    public static int elapsedTicks() {
        return elapsedTicks;
    }

    public static int seatPours() {
        return seatPours;
    }

    public static int totalPours() {
        return totalPours;
    }

    /** Whether {@code name} is the winner of the armed win (any active phase). */
    public static boolean isWinner(String name) {
        // The match is on the display name stored by arm. The winner UUID is only checked for
        // null.
        return phase != Phase.IDLE && name != null && name.equals(winnerName);
    }

    /**
     * Scale of the winning score: 1.0 outside the punch, then a 1→1.18→1 pulse with a
     * {@code sin(linear·π)} envelope.
     */
    public static float scoreScale(float partialTick) {
        if (phase != Phase.PUNCH) return 1F;
        // Age is reset to 0 on entering PUNCH, so t runs 0→1 over PUNCH_TICKS. At age 5 with no
        // partial tick, t = 0.5 and the scale peaks at 1 + 0.18·sin(π/2) = 1.18.
        float t = Mth.clamp((age + partialTick) / PUNCH_TICKS, 0F, 1F);
        return 1F + 0.18F * Mth.sin(t * Mth.PI);
    }

    /** Whether the winner's plate should be force-highlighted for the duration of the win. */
    public static boolean highlightWinner() {
        return phase != Phase.IDLE;
    }

    /** Advance the script one client tick. */
    public static void tick() {
        if (phase == Phase.IDLE) return;
        age++;
        switch (phase) {
            case ANTICIPATE -> {
                // After ANTICIPATE_TICKS (8) ticks the punch starts. Age restarts at 0 so
                // scoreScale begins at 1.0.
                if (age >= ANTICIPATE_TICKS) {
                    phase = Phase.PUNCH;
                    age = 0;
                }
            }
            case PUNCH -> {
                if (age >= PUNCH_TICKS) {
                    // TITLE has no timeout. It stays until one of the clear methods is called.
                    phase = Phase.TITLE;
                    age = 0;
                }
            }
            case TITLE -> {
                // The latch plays the challenge-complete sound once, on the first tick after
                // entering TITLE. arm resets it.
                if (!titleSfx) {
                    titleSfx = true;
                    DeskSfxClient.play(desk, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.05f, 0.45f);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Screen-space win chrome: nothing while anticipating, the winning score popping by
     * {@link FarkleScoreboardPanel#scoreAnchor} (punch), then the win card (title).
     */
    public static void renderOverlay(GuiGraphicsExtractor graphics, Font font, int screenW, int screenH) {
        // Nothing is drawn during the freeze. Only the scoreboard highlight is active then.
        if (phase == Phase.IDLE || phase == Phase.ANTICIPATE) return;
        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        if (phase == Phase.PUNCH) {
            drawScorePunch(graphics, font, screenW, screenH, partial);
            return;
        }
        drawCard(graphics, font, screenW, screenH);
    }

    private static void drawCard(GuiGraphicsExtractor graphics, Font font, int screenW, int screenH) {
        int x = (screenW - CARD_W) / 2;
        // The card's top edge sits at 28% of the screen height and is centred horizontally.
        int y = (int) (screenH * 0.28f);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, PANEL, x, y, CARD_W, CARD_H);

        int cx = screenW / 2;
        Component title = Component.translatable("farkle.title.win");
        Component sub = Component.translatable("farkle.title.win_sub", winnerName);
        graphics.centeredText(font, title, cx, y + 8, 0xFFFFAA00);
        graphics.fill(x + 12, y + 22, x + CARD_W - 12, y + 23, 0xFF6A6A6A);
        graphics.centeredText(font, sub, cx, y + 28, 0xFFFFFFFF);
        graphics.centeredText(font, Integer.toString(finalScore), cx, y + 40, 0xFFFFAA00);
        String meta = MatchResult.formatTime(elapsedTicks) + "  " + MatchResult.formatPours(seatPours, totalPours);
        graphics.centeredText(font, meta, cx, y + 54, 0xFFAAAAAA);
    }

    private static void drawScorePunch(GuiGraphicsExtractor graphics, Font font, int screenW, int screenH, float partial) {
        Minecraft mc = Minecraft.getInstance();
        int panelX = FarkleScoreboardPanel.EDGE;
        int panelY = screenH - FarkleScoreboardPanel.HEIGHT - FarkleScoreboardPanel.EDGE;
        // Without a local player, the board is captured with a null viewer.
        FarkleBoardView board = mc.player == null
                ? FarkleBoardView.capture(desk, null)
                : FarkleBoardView.capture(desk, mc.player.getUUID());
        int[] anchor = FarkleScoreboardPanel.scoreAnchor(board, font, panelX, panelY, seat, finalScore);
        String score = Integer.toString(finalScore);
        float scale = scoreScale(partial);
        float baseW = font.width(score);
        float w = baseW * scale;
        // Keeps the right edge fixed while scaling, and lifts it slightly as it grows.
        graphics.pose().pushMatrix();
        // Shifting left by baseW − w pins the right edge. For a 20px-wide score at scale 1.18, w =
        // 23.6, so x moves 3.6px left and y lifts by 0.18·3 = 0.54px.
        graphics.pose().translate(anchor[0] + baseW - w, anchor[1] - (scale - 1F) * 3F);
        graphics.pose().scale(scale, scale);
        graphics.text(font, score, 0, 0, 0xFFFFAA00, true);
        graphics.pose().popMatrix();
    }
}
