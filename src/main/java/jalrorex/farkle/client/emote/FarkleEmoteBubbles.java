/*
 * Keeps a short client-side list of received emotes and draws them as fading rows along the
 * screen's left edge. push appends a line and trims the oldest past the limit, tick ages each line
 * once per game tick and removes expired ones, and render reads the same static list every frame,
 * adding the partial tick to age for smooth fades. When a desk is focused, render shows only that
 * desk's lines and prefixes names with a direction arrow between the viewer's seat and the
 * sender's.
 */
package jalrorex.farkle.client.emote;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import jalrorex.farkle.emote.FarkleEmote;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.Seat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Client-only scrolling list of received emotes, drawn as a left-edge overlay
 * ("name：" + icon rows, short lifetime). Never persisted, never synced.
 */
public final class FarkleEmoteBubbles {

    private static final int LIFE_TICKS = 90;
    private static final int MAX_LINES = 7;
    private static final int ICON = 28;
    /**
     * Each row is the icon height plus 4 pixels of spacing.
     */
    private static final int ROW_H = ICON + 4;
    private static final int EDGE = 6;

    private FarkleEmoteBubbles() {
    }

    private static final class Line {
        private final BlockPos desk;
        private final UUID sender;
        private final String senderName;
        private final FarkleEmote emote;
        private final int life;
        /**
         * Incremented only by tick; the line is removed once it reaches life.
         */
        private int age;

        private Line(BlockPos desk, UUID sender, String senderName, FarkleEmote emote, int life) {
            this.desk = desk;
            this.sender = sender;
            this.senderName = senderName;
            this.emote = emote;
            this.life = life;
        }
    }

    /** Newest last; bounded by {@link #MAX_LINES}. */
    private static final List<Line> LINES = new ArrayList<>();

    /** Adds a received emote, dropping the oldest lines beyond the limit. */
    public static void push(BlockPos desk, UUID sender, String senderName, FarkleEmote emote) {
        LINES.add(new Line(desk.immutable(), sender, senderName == null ? "?" : senderName, emote, LIFE_TICKS));
        while (LINES.size() > MAX_LINES) {
            // Lines are appended, so index 0 is always the oldest.
            LINES.remove(0);
        }
    }

    public static void tick() {
        Iterator<Line> it = LINES.iterator();
        while (it.hasNext()) {
            Line line = it.next();
            line.age++;
            if (line.age >= line.life) {
                it.remove();
            }
        }
    }

    public static void clear() {
        LINES.clear();
    }

    /**
     * Draw active bubbles along the left edge; when {@code focusDesk} is set, only lines
     * from that desk are shown.
     */
    public static void render(GuiGraphicsExtractor graphics, Font font, int screenW, int screenH,
                              BlockPos focusDesk) {
        if (LINES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Seat viewer = null;
        FarkleTable focusTable = focusDesk == null ? null : FarkleTables.client(focusDesk);
        if (focusTable != null && mc.player != null) {
            viewer = focusTable.driver().seatOf(mc.player.getUUID());
        }
        int y = EDGE;
        for (Line line : LINES) {
            // Skipped lines do not advance y, so rows from the focused desk pack together.
            if (focusDesk != null && !focusDesk.equals(line.desk)) continue;
            float t = line.age + partial;
            float fadeIn = Mth.clamp(t / 5F, 0F, 1F);
            // Fades in over the first 5 ticks and out over the last 12; for example at t = 84 with
            // life 90, fadeOut = 6 / 12 = 0.5.
            float fadeOut = Mth.clamp((line.life - t) / 12F, 0F, 1F);
            float alpha = fadeIn * fadeOut;
            // A nearly invisible row still keeps its slot so the rows below it do not jump.
            if (alpha <= 0.04F) {
                y += ROW_H;
                continue;
            }
            float slide = 1F - fadeIn;
            // Slides in from 36 pixels left; at t = 2.5, fadeIn is 0.5 and x = 6 - 18 = -12.
            int x = EDGE - Math.round(36F * slide);
            String label = labelFor(line, focusTable, viewer);
            int labelW = font.width(label);
            int boxH = ROW_H - 2;
            int textA = Math.round(255F * alpha) << 24;
            int textY = y + (boxH - 8) / 2;
            // Draws a black copy one pixel down and right as a soft shadow under the white label.
            graphics.text(font, label, x + 5, textY + 1, 0x0 | Math.round(160F * alpha) << 24, false);
            graphics.text(font, label, x + 4, textY, 0xFFFFFF | textA, true);
            // The icon sits 4 pixels after the label, centred vertically in the row box.
            FarkleEmoteDraw.blit(graphics, line.emote, x + 4 + labelW + 4, y + (boxH - ICON) / 2, ICON);
            y += ROW_H;
        }
    }

    private static String labelFor(Line line, FarkleTable table, Seat viewer) {
        String arrow = "";
        if (table != null) {
            Seat senderSeat = table.driver().seatOf(line.sender);
            arrow = Seat.arrowFrom(viewer, senderSeat);
        }
        // Without a focused table, or when no arrow is given, only the name is shown.
        if (arrow == null || arrow.isEmpty()) {
            return line.senderName + "：";
        }
        return arrow + " " + line.senderName + "：";
    }
}
