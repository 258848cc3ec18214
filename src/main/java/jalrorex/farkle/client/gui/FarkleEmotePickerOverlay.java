package jalrorex.farkle.client.gui;

import jalrorex.farkle.client.emote.FarkleEmoteDraw;
import jalrorex.farkle.emote.FarkleEmote;
import jalrorex.farkle.network.FarkleEmotePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Pop-up grid of the {@link FarkleEmote}s, laid out above the action panel.
 *
 * <p>Pure functions of inputs - the caller owns the open/closed flag. Each cell
 * renders its emote through {@link FarkleEmoteDraw}.
 */
public final class FarkleEmotePickerOverlay {

    private FarkleEmotePickerOverlay() {}

    private static final Identifier PANEL =
            Identifier.withDefaultNamespace("popup/background");

    private static final int COLS = 4;
    private static final int CELL = 34;
    private static final int PAD = 2;
    private static final int INSET = 6;
    public static final int WIDTH = COLS * CELL + (COLS - 1) * PAD + INSET * 2;
    private static final int ROWS = (FarkleEmote.ALL.size() + COLS - 1) / COLS;
    // 11 = title line height
    public static final int HEIGHT = INSET + 11
            + ROWS * CELL + (ROWS - 1) * PAD + INSET;

    /** Gap between the picker's bottom edge and the action panel's top. */
    private static final int GAP_ABOVE_ACTIONS = 4;

    /** Left x, right-aligned to the action panel's right edge. */
    public static int left(int screenW, int actionsRight) {
        return actionsRight - WIDTH;
    }

    /** Top y, sitting a gap above the action panel. */
    public static int top(int actionsTop) {
        return actionsTop - HEIGHT - GAP_ABOVE_ACTIONS;
    }

    public static void draw(GuiGraphicsExtractor graphics, Font font, int screenW,
            int actionsRight, int actionsTop, int mouseX, int mouseY) {
        int x0 = left(screenW, actionsRight);
        int y0 = top(actionsTop);
        int hover = hitIndex(x0, y0, mouseX, mouseY);

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, PANEL, x0, y0, WIDTH, HEIGHT);
        graphics.text(font, Component.translatable("farkle.emote.title"),
                x0 + INSET, y0 + INSET, 0xFFAAAAAA, true);

        int gridY = y0 + INSET + 11;
        for (int i = 0; i < FarkleEmote.ALL.size(); i++) {
            FarkleEmote e = FarkleEmote.ALL.get(i);
            int col = i % COLS;
            int row = i / COLS;
            int x = x0 + INSET + col * (CELL + PAD);
            int y = gridY + row * (CELL + PAD);

            // Flat cell background, with a highlight border when hovered.
            if (hover == i) {
                graphics.fill(x - 1, y - 1, x + CELL + 1, y + CELL + 1, 0x80FFAA00);
            }
            graphics.fill(x, y, x + CELL, y + CELL, 0xFF1A1A1A);
            int icon = CELL - 4;
            FarkleEmoteDraw.blit(graphics, e, x + 2, y + 2, icon);
        }

        if (hover >= 0) {
            graphics.setTooltipForNextFrame(FarkleEmote.ALL.get(hover).label(), mouseX, mouseY);
        }
    }

    /** @return true if the click was consumed by the picker (a cell was hit). */
    public static boolean click(BlockPos deskPos, int screenW, int actionsRight, int actionsTop,
            int mouseX, int mouseY) {
        int index = hitIndex(left(screenW, actionsRight), top(actionsTop), mouseX, mouseY);
        if (index < 0) return false;

        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null) {
            mc.getConnection().send(new FarkleEmotePayload(deskPos,
                    FarkleEmote.ALL.get(index).id()).toVanillaServerbound());
        }
        return true;
    }

    /** True when (mouseX, mouseY) lands on the picker panel (so it can swallow clicks). */
    public static boolean contains(int screenW, int actionsRight, int actionsTop,
            int mouseX, int mouseY) {
        int x0 = left(screenW, actionsRight);
        int y0 = top(actionsTop);
        return mouseX >= x0 && mouseY >= y0 && mouseX < x0 + WIDTH && mouseY < y0 + HEIGHT;
    }

    private static int hitIndex(int x0, int y0, int mx, int my) {
        int gridY = y0 + INSET + 11;
        for (int i = 0; i < FarkleEmote.ALL.size(); i++) {
            int col = i % COLS;
            int row = i / COLS;
            int x = x0 + INSET + col * (CELL + PAD);
            int y = gridY + row * (CELL + PAD);
            if (mx >= x && my >= y && mx < x + CELL && my < y + CELL) return i;
        }
        return -1;
    }
}
