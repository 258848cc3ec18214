/*
 * Draws a compact Farkle scoreboard: a clock and pour count floating above a sprite background,
 * then the target score, four fixed seat rows, a divider, and the round and selected scores. draw
 * lays rows out top to bottom in fixed steps of SEAT_ROW. The scoreAnchor methods repeat the same
 * arithmetic so callers can find where a seat's score text starts. Every method is static and
 * keeps no state. Callers pass the panel's top-left corner, and FLOAT_H pixels above that corner
 * are used by the floating line.
 */
package jalrorex.farkle.client.gui;

import java.util.List;

import jalrorex.farkle.client.VictoryPresentation;
import jalrorex.farkle.game.MatchResult;
import jalrorex.farkle.game.Seat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/**
 * 紧凑得分板与计时。
 */
public final class FarkleScoreboardPanel {

	private static final Identifier PANEL = Identifier.withDefaultNamespace("popup/background");

	public static final int EDGE = 4;
	public static final int WIDTH = 148;
	public static final int HEIGHT = 86;
	public static final int FLOAT_H = 11; // 面板外上方浮标区（用时 + 翻入计数）

	private static final int INSET = 7;
	private static final int SEAT_SLOTS = 4;
	private static final int SEAT_ROW = 10;
	private static final int COLOR_TEXT = 0xffffffff;
	private static final int COLOR_MUTED = 0xffaaaaaa;
	private static final int COLOR_GOLD = 0xffffaa00;
	private static final int COLOR_GREEN = 0xff55ff55;
	private static final int COLOR_EMPTY = 0xff777777;
	private static final int COLOR_RULE = 0xff6a6a6a;
	private static final int COLOR_RULE_SHADOW = 0xff1a1a1a;
	private static final int COLOR_CURRENT = 0x30ffffff; // 当前行背景

	private FarkleScoreboardPanel() {
	}

	public static void draw(GuiGraphicsExtractor graphics, Font font, FarkleBoardView board, int x0, int y0) {
		int left = x0 + INSET;
		// Inner width is 148 - 14 = 134, so right-aligned values end at left + 134.
		int innerW = WIDTH - INSET * 2;

		// 计时与翻入计数浮标（面板上方）
		int floatY = y0 - FLOAT_H + 1;
		// The floating line sits at y0 - 10, inside the FLOAT_H band above the panel, with the
		// clock at the left and the pour count right-aligned.
		String clock = MatchResult.formatTime(board.elapsedTicks());
		String pours = MatchResult.formatPours(board.seatPours(), board.totalPours());
		text(graphics, font, clock, left, floatY, COLOR_TEXT);
		text(graphics, font, pours, left + innerW - font.width(pours), floatY, COLOR_TEXT);

		// The background covers exactly WIDTH by HEIGHT from the given corner; every row below is
		// drawn over it, so those calls must come after this one.
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, PANEL, x0, y0, WIDTH, HEIGHT);
		int y = y0 + INSET;

		drawStat(graphics, font, left, y, innerW, Component.translatable("farkle.gui.target"), board.targetScore(), COLOR_GOLD);
		y += SEAT_ROW;

		// Four rows are drawn even when fewer seats exist, so seat i always starts at y0 + 17 + 10
		// * i, the same positions the scoreAnchor methods compute.
		for (int i = 0; i < SEAT_SLOTS; i++) {
			drawSeat(graphics, font, board, left, y, innerW, i);
			y += SEAT_ROW;
		}

		// One pixel of gap, a two-pixel divider at y0 + 58, then the round total at y0 + 61 and
		// the selected total at y0 + 71, which still fits inside HEIGHT 86.
		y += 1;
		rule(graphics, left, y, innerW);
		y += 3;

		drawStat(graphics, font, left, y, innerW, Component.translatable("farkle.gui.round"), board.roundScore(), COLOR_TEXT);
		y += SEAT_ROW;
		drawStat(graphics, font, left, y, innerW, Component.translatable("farkle.gui.selected"), board.selectedScore(), COLOR_GREEN);
	}

	private static void drawSeat(GuiGraphicsExtractor graphics, Font font, FarkleBoardView board, int x, int y, int width, int index) {
		List<FarkleBoardView.SeatLine> seats = board.seats();
		// Slots past the end of the list, or unoccupied seats, show a muted placeholder name and a
		// dash instead of a score.
		if (index >= seats.size() || !seats.get(index).occupied()) {
			text(graphics, font, Component.translatable("farkle.gui.empty_seat"), x + 3, y + 1, COLOR_EMPTY);
			text(graphics, font, "-", x + width - font.width("-"), y + 1, COLOR_EMPTY);
			return;
		}
		FarkleBoardView.SeatLine seat = seats.get(index);
		Minecraft minecraft = Minecraft.getInstance();
		float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		boolean winner = VictoryPresentation.isWinner(seat.name());
		// A highlighted winner gets only the gold left bar; otherwise the current player gets a
		// faint full-row background plus the bar, so the two markers never stack.
		if (winner && VictoryPresentation.highlightWinner()) {
			graphics.fill(x, y + 1, x + 2, y + SEAT_ROW - 1, COLOR_GOLD);
		} else if (seat.current()) {
			graphics.fill(x, y, x + width, y + SEAT_ROW, COLOR_CURRENT);
			graphics.fill(x, y + 1, x + 2, y + SEAT_ROW - 1, COLOR_GOLD);
		}
		MutableComponent name = seat.self()
				? Component.translatable("farkle.gui.player_you", seat.name())
				: Component.literal(seat.name());
		// Gold takes priority over green: a winner or current player is gold even when it is the
		// local player.
		int color = winner || seat.current() ? COLOR_GOLD : (seat.self() ? COLOR_GREEN : COLOR_TEXT);
		String score = Integer.toString(seat.score());
		int scoreW = font.width(score);
		// A null or empty arrow takes no width; otherwise a trailing space separates it from the
		// name.
		String arrow = seat.arrow() == null || seat.arrow().isEmpty() ? "" : seat.arrow() + " ";
		int arrowW = arrow.isEmpty() ? 0 : font.width(arrow);
		int nameX = x + 3;
		if (!arrow.isEmpty()) {
			text(graphics, font, arrow, nameX, y + 1, COLOR_MUTED);
		}
		// Clips the name so a long one stops 3 pixels before the right-aligned score instead of
		// running under it.
		graphics.enableScissor(nameX + arrowW, y, x + width - scoreW - 3, y + SEAT_ROW);
		text(graphics, font, name, nameX + arrowW, y + 1, color);
		graphics.disableScissor();
		// While the winner's score scale is above 1.02 the score is not drawn here; for every
		// non-winner, and for the winner at other times, it is.
		if (!winner || !(VictoryPresentation.scoreScale(partial) > 1.02f)) {
			text(graphics, font, score, x + width - scoreW, y + 1, color);
		}
	}

	/** 得分板上某座位得分文案起点的屏上锚点，供加分跟随；找不到则回退到首个座位行。 */
	public static int[] scoreAnchor(FarkleBoardView board, Font font, int x0, int y0, Seat seat, int scoreValue) {
		int left = x0 + INSET;
		int innerW = WIDTH - INSET * 2;
		int y = y0 + INSET + SEAT_ROW; // 目标分行之后，第一个座位行
		List<FarkleBoardView.SeatLine> seats = board.seats();
		for (int i = 0; i < SEAT_SLOTS; i++) {
			// Matches by seat identity and returns the right-aligned score start, one pixel below
			// the row top, the same position drawSeat uses.
			if (i < seats.size() && seats.get(i).occupied() && seats.get(i).seat() == seat) {
				// Negative values are measured as 0, so -50 gives the width of "0".
				String score = Integer.toString(Math.max(0, scoreValue));
				int scoreW = font.width(score);
				return new int[] {left + innerW - scoreW, y + 1};
			}
			y += SEAT_ROW;
		}
		// The fallback is given a null name, which matches no row, so this path always yields the
		// first-row anchor.
		return scoreAnchorByName(board, font, x0, y0, null, scoreValue);
	}

	/** 按姓名匹配座位行并返回其得分文案起点；找不到则回退到首个座位行。 */
	public static int[] scoreAnchor(FarkleBoardView board, Font font, int x0, int y0, String playerName, int scoreValue) {
		return scoreAnchorByName(board, font, x0, y0, playerName, scoreValue);
	}

	private static int[] scoreAnchorByName(FarkleBoardView board, Font font, int x0, int y0, String playerName, int scoreValue) {
		int left = x0 + INSET;
		int innerW = WIDTH - INSET * 2;
		int y = y0 + INSET + SEAT_ROW;
		List<FarkleBoardView.SeatLine> seats = board.seats();
		for (int i = 0; i < SEAT_SLOTS; i++) {
			// A null name skips every row.
			if (i < seats.size() && seats.get(i).occupied() && playerName != null && seats.get(i).name().equals(playerName)) {
				String score = Integer.toString(Math.max(0, scoreValue));
				int scoreW = font.width(score);
				return new int[] {left + innerW - scoreW, y + 1};
			}
			y += SEAT_ROW;
		}
		String score = Integer.toString(Math.max(0, scoreValue));
		// The fallback x is the right-aligned score start; y is the first seat row's top, y0 + 17.
		return new int[] {left + innerW - font.width(score), y0 + INSET + SEAT_ROW};
	}

	private static void drawStat(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, Component label, int value, int valueColor) {
		drawStatText(graphics, font, x, y, width, label, Integer.toString(value), valueColor);
	}

	private static void drawStatText(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, Component label, String value, int valueColor) {
		text(graphics, font, label, x, y, COLOR_MUTED);
		text(graphics, font, value, x + width - font.width(value), y, valueColor);
	}

	private static void text(GuiGraphicsExtractor graphics, Font font, Component component, int x, int y, int color) {
		// Every text call passes true for the shadow flag.
		graphics.text(font, component, x, y, color, true);
	}

	private static void text(GuiGraphicsExtractor graphics, Font font, String string, int x, int y, int color) {
		graphics.text(font, string, x, y, color, true);
	}

	private static void rule(GuiGraphicsExtractor graphics, int x, int y, int width) {
		// A dark line above a lighter one forms the two-pixel divider.
		graphics.fill(x, y, x + width, y + 1, COLOR_RULE_SHADOW);
		graphics.fill(x, y + 1, x + width, y + 2, COLOR_RULE);
	}
}
