/*
 * Edits a desk's table setup (seats, target, opening score, bot fill and per-hand scores) on the
 * client and sends the full setup to the server after every change. The values shown come from the
 * desk block entity, read on init and every frame. Each pending field marks a local edit so that
 * readDesk keeps it until the desk reports the same value back. Score buttons share one index
 * code: -2 is the target, -3 is the opening and 0 to 11 are hand rows. clickScore handles single
 * clicks, and tick polls the mouse to repeat changes with acceleration while a button is held.
 * Every edit is refused while FarkleTables reports the desk's setup as busy.
 */
package jalrorex.farkle.client.gui;

import jalrorex.farkle.block.FarkleDeskBlockEntity;
import jalrorex.farkle.game.FarkleRules;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.TablePresets;
import jalrorex.farkle.network.FarkleSetupPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Setup screen for a Farkle desk. The table page holds presets, seat count, target and opening
 * scores and bot fill; the hands page adjusts the score of each hand.
 */
public final class FarkleSetupScreen extends Screen {
	/**
	 * Ticks a score button must stay held before tick starts repeating; before that, only the
	 * button's own click changes the value.
	 */
	private static final int HOLD_ARM_TICKS = 8;
	/**
	 * Upper bound on the step multiplier that stepsFor returns.
	 */
	private static final int MAX_STEPS = 32;
	/**
	 * Must equal the length of HAND_LABELS and the row indices that HandScores.get and with
	 * accept.
	 */
	private static final int HAND_ROWS = 12;
	private static final String[] HAND_LABELS = {
			"farkle.setup.one",
			"farkle.setup.five",
			"farkle.setup.three_one",
			"farkle.setup.kind",
			"farkle.setup.grow",
			"farkle.setup.straight",
			"farkle.setup.low",
			"farkle.setup.high",
			"farkle.setup.pairs",
			"farkle.setup.triplets",
			"farkle.setup.run_ones",
			"farkle.setup.run_fives"
	};

	private final BlockPos deskPos;
	private enum Page {TABLE, HANDS}
	private Page page = Page.TABLE;
	private int players = 1;
	private int target = FarkleRules.TARGET;
	private int opening = FarkleDeskBlockEntity.DEFAULT_OPENING;
	private boolean botFill = false;
	private HandScores hands = HandScores.STANDARD;

	/**
	 * Integer.MIN_VALUE (or null, or -1 for pendingHand) means no edit is waiting; otherwise
	 * readDesk keeps the local value until the desk reports this exact value.
	 */
	private int pendingTarget = Integer.MIN_VALUE;
	private int pendingOpening = Integer.MIN_VALUE;
	private int pendingPlayers = Integer.MIN_VALUE;
	private Boolean pendingBotFill = null;
	private int pendingHand = -1, pendingHandValue = Integer.MIN_VALUE;
	/**
	 * When set by a preset, this whole-set wait takes precedence over the single-row wait of
	 * pendingHand.
	 */
	private HandScores pendingHands = null;

	private Button targetMinus, targetPlus, openingMinus, openingPlus, botFillButton;
	private final Button[] handMinus = new Button[HAND_ROWS];
	private final Button[] handPlus = new Button[HAND_ROWS];
	private final Button[] presets = new Button[TablePresets.ALL.length];

	/**
	 * Uses the same index codes as clickScore, with Integer.MIN_VALUE meaning no button is held.
	 */
	private int holdIndex = Integer.MIN_VALUE;
	private int holdTicks, holdCooldown;
	/**
	 * Set once repeating has begun, so clickScore ignores clicks during a repeat and no extra step
	 * is added.
	 */
	private boolean holdRepeated;

	public FarkleSetupScreen(BlockPos deskPos) {
		super(Component.translatable("farkle.setup.title"));
		this.deskPos = deskPos.immutable();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	protected void init() {
		readDesk();
		rebuild();
	}

	private void rebuild() {
		clearWidgets();
		// Nulling these makes tick skip table buttons on the hands page; the hand arrays are not
		// cleared, but tick only checks them on the hands page.
		targetMinus = targetPlus = openingMinus = openingPlus = botFillButton = null;
		if (page == Page.TABLE) buildTable();
		else buildHands();
	}

	private void buildTable() {
		int cx = width / 2, y = tableTop();
		// Preset buttons, laid out in a grid of four columns.
		int presetY = y + 12;
		int pW = 48, pGap = 4, pCols = 4;
		// Ceiling division, for example 6 presets give (6 + 3) / 4 = 2 rows.
		int pRows = (TablePresets.ALL.length + pCols - 1) / pCols;
		int pSpan = pCols * pW + (pCols - 1) * pGap;
		// With four columns the grid spans 4 * 48 + 3 * 4 = 204 pixels, so it starts at cx - 102
		// to stay centred.
		int pX0 = cx - pSpan / 2;
		for (int i = 0; i < TablePresets.ALL.length; i++) {
			final int index = i;
			int col = i % pCols, row = i / pCols;
			final TablePresets.Named preset = TablePresets.ALL[index];
			presets[i] = addRenderableWidget(Button.builder(Component.translatable(preset.langKey()),
							b -> applyPreset(preset))
					.bounds(pX0 + col * (pW + pGap), presetY + row * 22, pW, 20).build());
		}
		// extractRenderState repeats this offset to place the row labels, so both places must
		// change together.
		int rowY = presetY + pRows * 22 + 8;
		// Seat count.
		addRenderableWidget(Button.builder(Component.literal("-"), b -> changePlayers(-1))
				.bounds(cx - 90, rowY, 20, 20).build());
		addRenderableWidget(Button.builder(Component.literal("+"), b -> changePlayers(1))
				.bounds(cx + 70, rowY, 20, 20).build());

		rowY += 28;
		targetMinus = addRenderableWidget(Button.builder(Component.literal("-"),
						b -> clickScore(-2, -1))
				.bounds(cx - 90, rowY, 20, 20).build());
		targetPlus = addRenderableWidget(Button.builder(Component.literal("+"),
						b -> clickScore(-2, 1))
				.bounds(cx + 70, rowY, 20, 20).build());
		rowY += 28;
		openingMinus = addRenderableWidget(Button.builder(Component.literal("-"),
						b -> clickScore(-3, -1))
				.bounds(cx - 90, rowY, 20, 20).build());
		openingPlus = addRenderableWidget(Button.builder(Component.literal("+"),
						b -> clickScore(-3, 1))
				.bounds(cx + 70, rowY, 20, 20).build());

		rowY += 28;
		botFillButton = addRenderableWidget(Button.builder(botFillLabel(), b -> toggleBotFill())
				.bounds(cx - 100, rowY, 200, 20).build());

		rowY += 28;
		addRenderableWidget(Button.builder(Component.translatable("farkle.setup.hands"), b -> {
			page = Page.HANDS;
			rebuild();
		}).bounds(cx - 100, rowY, 96, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("farkle.setup.done"),
				b -> onClose()).bounds(cx + 4, rowY, 96, 20).build());
	}

	private void buildHands() {
		int cx = width / 2;
		// Centres twelve 16-pixel rows plus 28 pixels for the back button, never closer than 8 to
		// the top; for example, height 240 gives (240 - 192 - 28) / 2 = 10.
		int y0 = Math.max(8, (height - HAND_ROWS * 16 - 28) / 2);
		for (int i = 0; i < HAND_ROWS; i++) {
			final int row = i, y = y0 + i * 16;
			handMinus[i] = addRenderableWidget(Button.builder(Component.literal("-"),
							b -> clickScore(row, -1))
					.bounds(cx - 110, y, 16, 16).build());
			handPlus[i] = addRenderableWidget(Button.builder(Component.literal("+"),
							b -> clickScore(row, 1))
					.bounds(cx + 94, y, 16, 16).build());
		}
		addRenderableWidget(Button.builder(Component.translatable("farkle.setup.back"), b -> {
					page = Page.TABLE;
					rebuild();
				})
				.bounds(cx - 50, y0 + HAND_ROWS * 16 + 6, 100, 20).build());
	}

	@Override
	public void tick() {
		// Runs every tick, so lock state and the selected preset stay current even when no hold is
		// in progress.
		refreshPresetButtons();
		if (minecraft == null || locked()) {
			clearHold();
			return;
		}
		long window = minecraft.getWindow().handle();
		// The mouse button is polled directly because widgets only get press and release events,
		// and a hold needs the state on every tick.
		boolean down = GLFW.glfwGetMouseButton(window, 0) == GLFW.GLFW_PRESS;
		int index = Integer.MIN_VALUE, direction = 0;
		if (down && targetMinus != null && targetMinus.isHovered()) {
			index = -2;
			direction = -1;
		} else if (down && targetPlus != null && targetPlus.isHovered()) {
			index = -2;
			direction = 1;
		} else if (down && openingMinus != null && openingMinus.isHovered()) {
			index = -3;
			direction = -1;
		} else if (down && openingPlus != null && openingPlus.isHovered()) {
			index = -3;
			direction = 1;
		}
		// Table-page buttons are null on this page, so a hovered hand button is the only possible
		// match.
		if (down && page == Page.HANDS) for (int i = 0; i < HAND_ROWS; i++) {
			if (handMinus[i] != null && handMinus[i].isHovered()) {
				index = i;
				direction = -1;
				break;
			}
			if (handPlus[i] != null && handPlus[i].isHovered()) {
				index = i;
				direction = 1;
				break;
			}
		}
		if (index == Integer.MIN_VALUE || direction == 0) {
			clearHold();
			return;
		}
		// Sliding onto another button while still pressing restarts the arm delay for it.
		if (holdIndex != index) {
			holdIndex = index;
			holdTicks = 0;
			holdCooldown = 0;
			holdRepeated = false;
		}
		holdTicks++;
		if (holdTicks <= HOLD_ARM_TICKS) return;
		holdRepeated = true;
		// Example: at holdTicks 9 the cooldown falls to -1, so one step fires and the next waits
		// intervalFor(9) = 6 ticks; by holdTicks 32 the interval is 1 and each repeat applies 13
		// steps.
		if (--holdCooldown <= 0) {
			changeScore(index, direction * stepsFor(holdTicks) * stepOf(index));
			holdCooldown = intervalFor(holdTicks);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
								   float partialTick) {
		// Reads the desk each frame so server changes, or echoes of pending edits, show without
		// reopening the screen.
		readDesk();
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		if (page == Page.HANDS) {
			drawHands(graphics);
			return;
		}
		int cx = width / 2, y = tableTop();
		graphics.text(font, title, cx - font.width(title) / 2, y - 14, 0xFFFFFFFF, true);
		graphics.text(font, Component.translatable("farkle.setup.presets"),
				cx - 100, y, 0xFFAAAAAA, true);
		// The same row count as buildTable, with its four columns written as + 3 and / 4.
		int pRows = (TablePresets.ALL.length + 3) / 4;
		int rowY = y + 12 + pRows * 22 + 8;
		String playersText = Integer.toString(this.players);
		graphics.text(font, Component.translatable("farkle.setup.players"),
				cx - 64, rowY + 6, 0xFFAAAAAA, true);
		graphics.text(font, playersText, cx - font.width(playersText) / 2, rowY + 6, 0xFFFFFFFF, true);
		rowY += 28;
		String targetText = Integer.toString(target);
		graphics.text(font, Component.translatable("farkle.setup.target"),
				cx - 64, rowY + 6, 0xFFAAAAAA, true);
		graphics.text(font, targetText, cx - font.width(targetText) / 2, rowY + 6,
				0xFFFFAA00, true);
		rowY += 28;
		String openingText = Integer.toString(opening);
		graphics.text(font, Component.translatable("farkle.setup.opening"),
				cx - 64, rowY + 6, 0xFFAAAAAA, true);
		graphics.text(font, openingText, cx - font.width(openingText) / 2, rowY + 6,
				0xFFFFAA00, true);
		if (locked()) {
			Component note = Component.translatable("farkle.msg.setup_locked");
			// Drawn below the bot-fill and page-button rows that buildTable places after the
			// opening row.
			graphics.text(font, note, cx - font.width(note) / 2, rowY + 90, 0xFFFF5555, true);
		}
	}

	private void drawHands(GuiGraphicsExtractor graphics) {
		int cx = width / 2, y0 = Math.max(8, (height - HAND_ROWS * 16 - 28) / 2);
		Component title = Component.translatable("farkle.setup.hands");
		graphics.text(font, title, cx - font.width(title) / 2, y0 - 12, 0xFFFFFFFF, true);
		for (int i = 0; i < HAND_ROWS; i++) {
			int y = y0 + i * 16;
			String value = Integer.toString(hands.get(i));
			graphics.text(font, Component.translatable(HAND_LABELS[i]), cx - 88, y + 4,
					0xFFAAAAAA, true);
			// A hand worth zero is drawn grey.
			graphics.text(font, value, cx - font.width(value) / 2, y + 4,
					hands.get(i) == 0 ? 0xFF777777 : 0xFFFFAA00, true);
		}
	}

	private void changePlayers(int delta) {
		if (locked()) return;
		players = FarkleDeskBlockEntity.clampPlayers(players + delta);
		// Records the clamped value so readDesk does not put back the older desk count before the
		// server applies this one.
		pendingPlayers = players;
		send();
	}

	private void toggleBotFill() {
		if (locked()) return;
		// Flip from the rendered state, not only the last server-confirmed field, so rapid clicks
		// compose instead of writing the same stale value twice.
		botFill = !botFill;
		pendingBotFill = botFill;
		if (botFillButton != null) botFillButton.setMessage(botFillLabel());
		send();
	}

	private Component botFillLabel() {
		return Component.translatable(botFill
				? "farkle.setup.bot_fill.on"
				: "farkle.setup.bot_fill.off");
	}

	private void applyPreset(TablePresets.Named preset) {
		if (locked() || preset == null) return;
		target = FarkleDeskBlockEntity.clampTarget(preset.target());
		opening = FarkleDeskBlockEntity.clampOpening(preset.opening());
		// Players and bot fill are left alone; the hand scores wait as a whole set, so any earlier
		// single-row wait is dropped.
		hands = preset.hands();
		pendingTarget = target;
		pendingOpening = opening;
		pendingHand = -1;
		pendingHands = hands;
		send();
	}

	private void clickScore(int index, int direction) {
		// Also blocks the release click after a repeating hold.
		if (holdRepeated || locked()) return;
		changeScore(index, direction * stepOf(index));
	}

	private void changeScore(int index, int delta) {
		if (locked()) return;
		if (index == -2) {
			target = FarkleDeskBlockEntity.clampTarget(target + delta);
			pendingTarget = target;
		} else if (index == -3) {
			opening = FarkleDeskBlockEntity.clampOpening(opening + delta);
			pendingOpening = opening;
		} else if (index >= 0 && index < HAND_ROWS) {
			hands = hands.with(index, hands.get(index) + delta);
			pendingHand = index;
			// Read back after with, so readDesk waits for the value the edit produced, not the raw
			// sum.
			pendingHandValue = hands.get(index);
			// A row edit replaces any preset wait, so only this row needs to match.
			pendingHands = null;
		}
		send();
	}

	private void send() {
		// With no connection the change stays local and its pending marker is not cleared.
		if (minecraft != null && minecraft.getConnection() != null) {
			minecraft.getConnection().send(new FarkleSetupPayload(deskPos, players, target, opening,
					botFill, hands).toVanillaServerbound());
		}
	}

	private int tableTop() {
		return height / 2 - 120;
	}

	private boolean locked() {
		return FarkleTables.setupBusyClient(deskPos);
	}

	private void refreshPresetButtons() {
		boolean busy = locked();
		for (int i = 0; i < presets.length; i++) if (presets[i] != null) {
			TablePresets.Named preset = TablePresets.ALL[i];
			// A preset whose values already match the current setup is disabled, since applying it
			// would change nothing.
			boolean selected = preset.matches(target, opening, hands);
			presets[i].active = !busy && !selected;
		}
		if (botFillButton != null) {
			botFillButton.active = !busy;
			botFillButton.setMessage(botFillLabel());
		}
	}

	private void readDesk() {
		if (minecraft == null || minecraft.level == null
				|| !(minecraft.level.getBlockEntity(deskPos) instanceof FarkleDeskBlockEntity desk)) {
			return;
		}
		int authoritativePlayers = desk.players();
		// Example: after a click sends 3, a desk still at 2 keeps the local 3; once the desk
		// reports 3 the wait ends and later server changes apply again.
		if (pendingPlayers == Integer.MIN_VALUE || authoritativePlayers == pendingPlayers) {
			players = authoritativePlayers;
			pendingPlayers = Integer.MIN_VALUE;
		}
		boolean authoritativeBotFill = desk.botFill();
		if (pendingBotFill == null || authoritativeBotFill == pendingBotFill) {
			botFill = authoritativeBotFill;
			pendingBotFill = null;
		}
		int authoritativeTarget = desk.targetScore();
		if (pendingTarget == Integer.MIN_VALUE || authoritativeTarget == pendingTarget) {
			target = authoritativeTarget;
			pendingTarget = Integer.MIN_VALUE;
		}
		int authoritativeOpening = desk.openingScore();
		if (pendingOpening == Integer.MIN_VALUE || authoritativeOpening == pendingOpening) {
			opening = authoritativeOpening;
			pendingOpening = Integer.MIN_VALUE;
		}
		// While a hand edit is pending, keep the local scores until the desk echoes the value
		// this screen sent for that row, or the whole set of a preset this screen applied.
		HandScores authoritativeHands = desk.hands();
		// A preset waits for the whole set to match; a row edit waits for its row only, and with
		// no wait the desk's scores are taken directly.
		if (pendingHands != null ? authoritativeHands.equals(pendingHands)
				: pendingHand < 0 || authoritativeHands.get(pendingHand) == pendingHandValue) {
			hands = authoritativeHands;
			pendingHand = -1;
			pendingHands = null;
		}
	}

	private void clearHold() {
		holdIndex = Integer.MIN_VALUE;
		holdTicks = holdCooldown = 0;
		holdRepeated = false;
	}

	/** Step per click: target by 1000, opening by 50, hands 4, 10 and 11 by one, hands 0 and 1
	 *  by ten, all other hands by 50. */
	private static int stepOf(int index) {
		if (index == -2) return FarkleDeskBlockEntity.TARGET_STEP;
		if (index == -3) return FarkleDeskBlockEntity.OPENING_STEP;
		return index == 4 || index == 10 || index == 11 ? 1 : index == 0 || index == 1 ? 10 : 50;
	}

	private static int stepsFor(int heldTicks) {
		int acceleration = Math.max(0, heldTicks - HOLD_ARM_TICKS);
		// Steps grow with the square of the time past the arm delay, for example 24 ticks give 1 +
		// 576 / 48 = 13, and from 40 ticks (1 + 33 = 34) they stay capped at 32.
		return Mth.clamp(1 + acceleration * acceleration / 48, 1, MAX_STEPS);
	}

	private static int intervalFor(int heldTicks) {
		int acceleration = Math.max(0, heldTicks - HOLD_ARM_TICKS);
		// The delay between repeats drops by one tick every four held ticks, from 6 down to a
		// floor of 1.
		return Mth.clamp(6 - acceleration / 4, 1, 6);
	}
}
