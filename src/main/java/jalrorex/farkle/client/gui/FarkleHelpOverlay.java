/*
 * Draws a fixed help panel listing Farkle scoring rules, each row pairing a translated name with a
 * points label, and shows that rule's tooltip when the mouse is over a row. The panel sits at the
 * scoreboard's left edge, stacked just above the scoreboard panel. The draw method and the hit
 * test compute the same row geometry independently, so layout changes must be made in both.
 */
package jalrorex.farkle.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * 左下角得分配置帮助。悬停项目查看说明。
 */
public final class FarkleHelpOverlay {

	private static final Identifier PANEL = Identifier.withDefaultNamespace("popup/background");
	private static final int INSET = 6;
	private static final int ROW_H = 14;
	private static final int PAD = 2;
	private static final int GAP_ABOVE = 4;

	public static final int WIDTH = 168;

	private record Row(String nameKey, String points) {
	}

	private static final Row[] ROWS = {
			new Row("farkle.help.one", "100"),
			new Row("farkle.help.five", "50"),
			new Row("farkle.help.three_ones", "1000"),
			new Row("farkle.help.three_kind", "200–600"),
			new Row("farkle.help.extra", "×2"),
			new Row("farkle.help.straight", "1500"),
			new Row("farkle.help.three_pairs", "1500"),
			new Row("farkle.help.two_triplets", "2500"),
	};

	/**
	 * Title band of 17 plus 8 rows of 14, 7 gaps of 2 and a bottom inset of 6 gives 149 pixels.
	 */
	public static final int HEIGHT = 17 + ROWS.length * ROW_H + (ROWS.length - 1) * PAD + INSET;

	private FarkleHelpOverlay() {
	}

	public static int left() {
		return FarkleScoreboardPanel.EDGE;
	}

	/**
	 * When the screen is too short for the panel to fit above the scoreboard, it is clamped to the
	 * edge margin and may overlap it.
	 */
	public static int top(int screenH) {
		// 在底部 86 像素区域之上留出间隔
		int above = screenH - FarkleScoreboardPanel.HEIGHT - GAP_ABOVE - HEIGHT - FarkleScoreboardPanel.EDGE;
		return Math.max(FarkleScoreboardPanel.EDGE, above);
	}

	public static void draw(GuiGraphicsExtractor graphics, Font font, int screenW, int screenH, int mouseX, int mouseY) {
		int x0 = left();
		int y0 = top(screenH);
		int hover = hitIndex(x0, y0, mouseX, mouseY);
		int innerW = WIDTH - 12;
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, PANEL, x0, y0, WIDTH, HEIGHT);
		graphics.text(font, Component.translatable("farkle.help.title"), x0 + INSET, y0 + INSET,
				0xffaaaaaa, true);
		int rowY = y0 + INSET + 11;
		for (int i = 0; i < ROWS.length; i++) {
			int x = x0 + INSET;
			int y = rowY + i * (ROW_H + PAD);
			if (hover == i) {
				// The highlight is filled first and one pixel larger on each side, so the dark row
				// fill leaves it visible as a 1-pixel orange border.
				graphics.fill(x - 1, y - 1, x + innerW + 1, y + ROW_H + 1, 0x80ffaa00);
			}
			graphics.fill(x, y, x + innerW, y + ROW_H, 0xff1a1a1a);
			Row row = ROWS[i];
			graphics.text(font, Component.translatable(row.nameKey()), x + 3, y + 3, 0xffffffff, true);
			int pointsW = font.width(row.points());
			// The points text is right-aligned by subtracting its measured width and a 3-pixel
			// margin from the row's right end.
			graphics.text(font, row.points(), x + innerW - pointsW - 3, y + 3, 0xffffaa00, true);
		}
		if (hover >= 0) {
			// The tooltip key is the row's name key plus ".tip".
			graphics.setTooltipForNextFrame(Component.translatable(ROWS[hover].nameKey() + ".tip"), mouseX, mouseY);
		}
	}

	private static int hitIndex(int x0, int y0, int mx, int my) {
		int rowY = y0 + INSET + 11;
		int x = x0 + INSET;
		int innerW = WIDTH - 12;
		for (int i = 0; i < ROWS.length; i++) {
			int y = rowY + i * (ROW_H + PAD);
			// Bounds are half-open, so the 2-pixel gaps between rows return no hit, giving -1.
			if (mx >= x && my >= y && mx < x + innerW && my < y + ROW_H) return i;
		}
		return -1;
	}
}
