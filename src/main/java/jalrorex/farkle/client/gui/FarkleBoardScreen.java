/*
 * Draws a Farkle board over the world for the player at one desk and turns key presses into action
 * payloads sent to the server. Each frame, refresh re-captures a FarkleBoardView from the
 * client-side table, or closes the screen when the table is gone. That view decides which actions
 * may be sent and how the hint rows are coloured. The Escape and help hold timers are shared by
 * input and drawing: a press starts a timer, the release reads it, and drawHints fills the
 * matching keycap with the progress. Cursor visibility is re-synced on init, on every tick, and
 * whenever the picker or the help overlay changes.
 */
package jalrorex.farkle.client.gui;

import java.util.List;
import java.util.UUID;

import jalrorex.farkle.client.BankPresentation;
import jalrorex.farkle.client.FarkleChargeHud;
import jalrorex.farkle.client.FarkleClientEvents;
import jalrorex.farkle.client.SeatCloseUp;
import jalrorex.farkle.client.TurnScoreFeed;
import jalrorex.farkle.client.VictoryPresentation;
import jalrorex.farkle.client.emote.FarkleEmoteBubbles;
import jalrorex.farkle.game.FarkleRules;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.Seat;
import jalrorex.farkle.game.SeatPose;
import jalrorex.farkle.network.FarkleActionPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

public final class FarkleBoardScreen extends Screen {
    /**
     * Sprites from the default namespace, stretched to fit the action panel and each keycap.
     */
    private static final Identifier PANEL = Identifier.withDefaultNamespace("popup/background");
    private static final Identifier KEYCAP = Identifier.withDefaultNamespace("widget/button");

    private static final int EDGE = 4;
    private static final int INSET = 6;
    /**
     * The action panel is anchored to the bottom-right corner. With width 427 and height 240 it
     * spans x 349–423 and y 140–236.
     */
    private static final int RIGHT_PANEL_W = 74;
    private static final int RIGHT_PANEL_H = 96;
    private static final int KEY_H = 12;
    /**
     * Rows sit 14 px apart. The six rows start INSET into the panel, so the last one starts at 6 +
     * 5 * 14 = 76 and ends at 88, inside the 96 px panel.
     */
    private static final int KEY_STEP = 14;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_DISABLED = 0xFF6A6A6A;
    private static final int COLOR_CHARGE = 0xFFFFAA00;

    /**
     * KEYS and HINTS are parallel arrays indexed by row. drawHints ties rows 0–2 to select, roll
     * and bank, and treats the last two rows as help and escape, so their order matters.
     */
    private static final String[] KEYS = {
            "farkle.gui.key.select", "farkle.gui.key.roll", "farkle.gui.key.score",
            "farkle.gui.key.emote", "farkle.gui.key.help", "farkle.gui.key.esc"
    };
    private static final String[] HINTS = {
            "farkle.gui.hint.select", "farkle.gui.hint.roll", "farkle.gui.hint.score",
            "farkle.gui.hint.emote", "farkle.gui.hint.help", "farkle.gui.hint.close"
    };

    /**
     * Identifies the table in every lookup, and is the position carried in every payload.
     */
    private final BlockPos deskPos;
    /**
     * Placeholder view used until the first refresh captures a real one.
     */
    private FarkleBoardView board = new FarkleBoardView(FarkleRules.TARGET, 0, 0, 0, 0, 0, false, false, false, List.of());
    /** One bit per latched key, so a key-repeat never resends an action. */
    private int held;
    private boolean emotePickerOpen;
    /**
     * init runs again whenever the screen is rebuilt, so this flag keeps the one-time turn toward
     * the desk from repeating.
     */
    private boolean facedDesk;
    /**
     * System.nanoTime() taken when the key went down. Zero means the key is not being held.
     */
    private long escStartNs;
    private long helpStartNs;
    /**
     * Holding Escape for 0.4 s leaves the table. Holding T for 0.25 s opens help.
     */
    private static final long ESC_HOLD_NS = 400_000_000L;
    private static final long HELP_HOLD_NS = 250_000_000L;

    public FarkleBoardScreen(BlockPos deskPos) {
        super(Component.translatable("farkle.gui.title"));
        this.deskPos = deskPos.immutable();
    }

    public BlockPos deskPos() {
        return deskPos;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        // The board is drawn over the world rather than replacing it.
        return true;
    }

    @Override
    protected void init() {
        super.init();
        // Turning happens only once per screen instance, even across resizes.
        if (!facedDesk) {
            faceDesk();
            facedDesk = true;
        }
        // Re-assert the cursor mode whenever the screen is rebuilt.
        syncCursor();
    }

    /**
     * Turn the player to face the table the moment the board opens, aimed from
     * the eyes toward the seat's look target.
     */
    private void faceDesk() {
        // Does nothing unless there is a player, the table has started, and the player holds a
        // seat at it.
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        FarkleTable table = FarkleTables.client(deskPos);
        if (table == null || !table.started()) {
            return;
        }
        Seat seat = table.driver().seatOf(minecraft.player.getUUID());
        if (seat == null) {
            return;
        }
        LocalPlayer player = minecraft.player;
        SeatPose.Look look = SeatPose.look(deskPos, seat, player.getEyePosition());
        player.setYRot(look.yaw());
        player.setYBodyRot(look.yaw());
        player.setYHeadRot(look.yaw());
        player.setXRot(look.pitch());
        // The previous-frame rotations are set as well, so interpolation does not sweep from the
        // old view angle.
        player.yRotO = look.yaw();
        player.xRotO = look.pitch();
        SeatCloseUp.suppress(12);
    }

    @Override
    public void tick() {
        super.tick();
        if (FarkleChargeHud.active(deskPos)) {
            // The power gauge owns the keyboard while it is active, so the emote
            // picker is closed.
            emotePickerOpen = false;
        }
        // Re-assert the cursor mode every tick.
        syncCursor();
    }

    @Override
    public void removed() {
        // Give the normal pointer back as soon as the board closes.
        showMousePointer();
        super.removed();
    }

    /**
     * Show the pointer only while the emote picker or the help overlay is open;
     * otherwise keep it hidden.
     */
    private void syncCursor() {
        if (emotePickerOpen || helpOpen()) {
            showMousePointer();
        } else {
            hideMousePointer();
        }
    }

    private void hideMousePointer() {
        if (minecraft != null) {
            GLFW.glfwSetInputMode(minecraft.getWindow().handle(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
        }
    }

    private void showMousePointer() {
        if (minecraft != null) {
            GLFW.glfwSetInputMode(minecraft.getWindow().handle(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        }
    }

    /**
     * Panel geometry is derived from the current width and height, so it follows resizes without
     * any stored state.
     */
    private int actionsRight() {
        return width - EDGE;
    }

    private int actionsTop() {
        return height - RIGHT_PANEL_H - EDGE;
    }

    private int actionsLeft() {
        return actionsRight() - RIGHT_PANEL_W;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // No background; only the deferred subtitles are drawn here. The board is
        // drawn by extractRenderState below.
        minecraft.gui.extractDeferredSubtitles();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // refresh can close this screen, so the check below stops drawing a screen that is no
        // longer current.
        refresh();
        if (minecraft == null || minecraft.screen != this) {
            return;
        }
        // The scoreboard sits in the bottom-left corner, EDGE pixels from both edges.
        FarkleScoreboardPanel.draw(graphics, font, board, EDGE, height - FarkleScoreboardPanel.HEIGHT - EDGE);
        drawActions(graphics, actionsLeft(), actionsTop());
        if (emotePickerOpen) {
            FarkleEmotePickerOverlay.draw(graphics, font, width, actionsRight(), actionsTop(), mouseX, mouseY);
        }
        if (helpOpen()) {
            FarkleHelpOverlay.draw(graphics, font, width, height, mouseX, mouseY);
        }
        // Overlays are drawn in order, so the charge gauge, drawn last, sits on top of everything
        // else.
        BankPresentation.renderOverlay(graphics, font, width, height);
        TurnScoreFeed.render(graphics, font, width, height);
        VictoryPresentation.renderOverlay(graphics, font, width, height);
        FarkleEmoteBubbles.render(graphics, font, width, height, deskPos);
        FarkleChargeHud.render(graphics, font);
    }

    private void refresh() {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        UUID self = minecraft.player.getUUID();
        FarkleTable table = FarkleTables.client(deskPos);
        // && binds tighter than ||, so this reads "no table, or (not started and not seated)". A
        // started table keeps the screen open even for an unseated player.
        if (table == null || !table.started() && !table.driver().seated(self)) {
            minecraft.setScreen(null);
            return;
        }
        board = FarkleBoardView.capture(deskPos, self);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While the picker is open, a left click on an emote or outside the picker closes it. A
        // click elsewhere inside the picker does nothing. Every left click is consumed, and only
        // other buttons reach super.
        if (emotePickerOpen && event.button() == 0) {
            int mx = (int) event.x();
            int my = (int) event.y();
            if (FarkleEmotePickerOverlay.click(deskPos, width, actionsRight(), actionsTop(), mx, my)) {
                emotePickerOpen = false;
                syncCursor();
                return true;
            }
            if (!FarkleEmotePickerOverlay.contains(width, actionsRight(), actionsTop(), mx, my)) {
                emotePickerOpen = false;
                syncCursor();
                return true;
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // While the gauge is active, Space feeds it and every other key except Escape is
        // swallowed.
        if (FarkleChargeHud.active(deskPos)) {
            if (key == GLFW.GLFW_KEY_SPACE) {
                FarkleChargeHud.press();
                return true;
            }
            if (key != GLFW.GLFW_KEY_ESCAPE) {
                return true;
            }
            // Let Escape fall through into the normal hold-to-leave logic below.
        }
        // The start time is set only on the first press, so repeat events do not restart the hold.
        // It is cleared on release.
        if (key == GLFW.GLFW_KEY_T) {
            if (helpStartNs == 0L) {
                helpStartNs = System.nanoTime();
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_G) {
            emotePickerOpen = !emotePickerOpen;
            syncCursor();
            return true;
        }
        // With the picker open, every other key is consumed. Escape closes the picker instead of
        // starting the leave hold.
        if (emotePickerOpen) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                emotePickerOpen = false;
                syncCursor();
                return true;
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (escStartNs == 0L) {
                escStartNs = System.nanoTime();
            }
            return true;
        }
        // Moves are not latched, so every press event sends a MOVE, but only while the board
        // allows selection.
        int move = moveDirection(key);
        if (move >= 0) {
            if (board.canSelect()) {
                send(FarkleActionPayload.Kind.MOVE, move);
            }
            return true;
        }
        // Only the first press of a latched key acts. The board is refreshed first so the
        // permission check uses the latest view. The key is consumed even when the action is not
        // allowed.
        int bit = latchBit(key);
        if (bit != 0) {
            if ((held & bit) == 0) {
                held |= bit;
                refresh();
                if (allowed(key)) {
                    send(actionFor(key), 0);
                }
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releasing Space ends the gauge press that keyPressed started.
        if (event.key() == GLFW.GLFW_KEY_SPACE && FarkleChargeHud.active(deskPos)) {
            FarkleChargeHud.release();
            return true;
        }
        // Releasing T resets the hold, which closes the help overlay at once, so the cursor is
        // re-synced.
        if (event.key() == GLFW.GLFW_KEY_T) {
            helpStartNs = 0L;
            syncCursor();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            if (emotePickerOpen) {
                return true;
            }
            // The charge is read before the timer is cleared. A release before 0.4 s just cancels
            // the hold.
            boolean leave = escCharge() >= 1f;
            escStartNs = 0L;
            if (leave) {
                // Leaving sends LEAVE, marks the board as suppressed for this desk, and closes the
                // screen.
                send(FarkleActionPayload.Kind.LEAVE, 0);
                FarkleClientEvents.suppressBoard(deskPos);
                if (minecraft != null) {
                    minecraft.setScreen(null);
                }
            }
            return true;
        }
        int bit = latchBit(event.key());
        if (bit != 0) {
            // Clearing the bit lets the next real press send the action again.
            held &= ~bit;
            return true;
        }
        return super.keyReleased(event);
    }

    /**
     * Only reached for latched keys. E, F and Q each map to the matching board permission.
     */
    private boolean allowed(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_E -> board.canSelect();
            case GLFW.GLFW_KEY_F -> board.canRoll();
            case GLFW.GLFW_KEY_Q -> board.canBank();
            default -> true;
        };
    }

    /**
     * Progress of the Escape hold, clamped to 0..1. For example, 200 ms held gives 200 / 400 =
     * 0.5, and anything from 400 ms up gives 1.
     */
    private float escCharge() {
        if (escStartNs == 0L) {
            return 0f;
        }
        return Mth.clamp((System.nanoTime() - escStartNs) / (float) ESC_HOLD_NS, 0f, 1f);
    }

    private boolean helpOpen() {
        return helpCharge() >= 1f;
    }

    /**
     * Same as escCharge, over 250 ms. 125 ms held gives 0.5.
     */
    private float helpCharge() {
        if (helpStartNs == 0L) {
            return 0f;
        }
        return Mth.clamp((System.nanoTime() - helpStartNs) / (float) HELP_HOLD_NS, 0f, 1f);
    }

    /**
     * Without a connection the action is dropped.
     */
    private void send(FarkleActionPayload.Kind kind, int arg) {
        if (minecraft != null && minecraft.getConnection() != null) {
            minecraft.getConnection().send(new FarkleActionPayload(deskPos, kind, arg).toVanillaServerbound());
        }
    }

    /**
     * Returns a direction index of 0–3 for W, A, S and D, or -1 for any other key.
     */
    private static int moveDirection(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_W -> 0;
            case GLFW.GLFW_KEY_A -> 1;
            case GLFW.GLFW_KEY_S -> 2;
            case GLFW.GLFW_KEY_D -> 3;
            default -> -1;
        };
    }

    /**
     * Each latched key gets its own bit in held: E = 1, F = 2, Q = 4.
     */
    private static int latchBit(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_E -> 1;
            case GLFW.GLFW_KEY_F -> 2;
            case GLFW.GLFW_KEY_Q -> 4;
            default -> 0;
        };
    }

    /**
     * The default branch is only reached for Q, since this is called only after latchBit returns
     * non-zero.
     */
    private static FarkleActionPayload.Kind actionFor(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_E -> FarkleActionPayload.Kind.TOGGLE;
            case GLFW.GLFW_KEY_F -> FarkleActionPayload.Kind.ROLL;
            default -> FarkleActionPayload.Kind.BANK;
        };
    }

    /**
     * The hints are inset by INSET on each side, so they get 74 - 12 = 62 px of width.
     */
    private void drawActions(GuiGraphicsExtractor g, int x0, int y0) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, PANEL, x0, y0, RIGHT_PANEL_W, RIGHT_PANEL_H);
        drawHints(g, x0 + INSET, y0 + INSET, RIGHT_PANEL_W - INSET * 2);
    }

    @Override
    public Component getNarrationMessage() {
        // Narration reads the title, the target label and the current target score.
        return CommonComponents.joinForNarration(title,
                Component.translatable("farkle.gui.target"), Component.literal(Integer.toString(board.targetScore())));
    }

    private void drawHints(GuiGraphicsExtractor g, int x, int y, int width) {
        // The keycap width starts at 28 and grows to the widest key label plus 6. It is then
        // capped at half the inner width, but never below 18. With 62 px of width the cap is 31,
        // so a 30 px label, which would ask for 36, gets 31.
        int capW = 28;
        FormattedCharSequence[] keys = new FormattedCharSequence[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            keys[i] = Component.translatable(KEYS[i]).getVisualOrderText();
            capW = Math.max(capW, font.width(keys[i]) + 6);
        }
        capW = Math.min(capW, Math.max(18, width / 2));
        float charge = escCharge();

        for (int i = 0; i < KEYS.length; i++) {
            int rowY = y + i * KEY_STEP;
            // Rows 0–2 follow the board's select, roll and bank flags. The help and escape rows
            // are always enabled.
            boolean enabled = switch (i) {
                case 0 -> board.canSelect();
                case 1 -> board.canRoll();
                case 2 -> board.canBank();
                default -> true;
            };
            g.blitSprite(RenderPipelines.GUI_TEXTURED, KEYCAP, x, rowY, capW, KEY_H);

            boolean escRow = i == KEYS.length - 1;
            boolean helpRow = i == KEYS.length - 2;
            float help = helpCharge();
            // The progress fill spans the cap minus its 1 px border and is at least 1 px once the
            // charge is above zero. With a 31 px cap at charge 0.5, it is (int)(29 * 0.5) = 14 px.
            if (escRow && charge > 0f) {
                int fillW = Math.max(1, (int) ((capW - 2) * charge));
                g.fill(x + 1, rowY + 1, x + 1 + fillW, rowY + KEY_H - 1, 0xA0FFAA00);
            } else if (helpRow && help > 0f) {
                int fillW = Math.max(1, (int) ((capW - 2) * help));
                g.fill(x + 1, rowY + 1, x + 1 + fillW, rowY + KEY_H - 1, 0xA0FFAA00);
            }

            // Grey for a disabled row takes priority over the amber shown while a hold is
            // charging.
            int keyColor = !enabled ? COLOR_DISABLED
                    : (escRow && charge > 0f) || (helpRow && help > 0f) ? COLOR_CHARGE
                    : COLOR_TEXT;
            int hintColor = enabled ? COLOR_TEXT : COLOR_DISABLED;

            int keyW = font.width(keys[i]);
            // The key label is centred in its cap. The hint is right-aligned 2 px inside the
            // panel's inner edge.
            g.text(font, keys[i], x + (capW - keyW) / 2, rowY + 2, keyColor, true);

            Component hint = Component.translatable(HINTS[i]);
            text(g, hint, x + width - 2 - font.width(hint), rowY + 2, hintColor);
        }
    }

    /**
     * Draws a component with a shadow using the screen's font.
     */
    private void text(GuiGraphicsExtractor g, Component c, int x, int y, int color) {
        g.text(font, c, x, y, color, true);
    }
}
