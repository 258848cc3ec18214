/*
 * Builds a client-side dice picker. At construction it totals the player's non-equipment items
 * that ModItemTags.isDice accepts into one row per item type, in first-seen order. Each frame it
 * recomputes hover state from the mouse, then draws the running count, a six-slot summary, the
 * scrolled row list and the scrollbar. Stepper clicks change a row's chosen amount, capped by what
 * is owned and by a total of NEED. Outside preview, confirm sends the picked item ids for the
 * desk; any other close sends a cancel, and the shared `confirmed` flag tells removed() which case
 * applies.
 */
package jalrorex.farkle.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.Seat;
import jalrorex.farkle.item.ModItemTags;
import jalrorex.farkle.network.FarklePickCancelPayload;
import jalrorex.farkle.network.FarklePickConfirmPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Farkle dice picker. Collects every dice item in the client inventory (grouped by
 * type, in first-seen order), lets the player allocate exactly {@link #NEED} dice via
 * per-row steppers, and on confirm sends the chosen item ids to the server.
 *
 * <p>Drawn with vanilla sprites ({@code popup/background} panel and
 * {@code container/slot} frames). The list scrolls with the standard
 * {@code widget/scroller} bar.
 */
public final class FarkleDicePickScreen extends Screen {

    private static final Identifier PANEL =
            Identifier.withDefaultNamespace("popup/background");
    private static final Identifier SLOT =
            Identifier.withDefaultNamespace("container/slot");
    private static final Identifier SCROLLER =
            Identifier.withDefaultNamespace("widget/scroller");
    private static final Identifier SCROLLER_BG =
            Identifier.withDefaultNamespace("widget/scroller_background");

    private static final int NEED = 6;
    private static final int SLOT_SIZE = 18;
    private static final int ROW_H = 22;
    private static final int VISIBLE_ROWS = 5;
    private static final int INSET = 10;
    private static final int TITLE_STEP = 14;
    private static final int COUNT_STEP = 12;
    private static final int SUMMARY_GAP = 6;
    private static final int LIST_CONFIRM_GAP = 8;
    private static final int CONFIRM_H = 20;
    private static final int PANEL_W = 220;
    /**
     * Stacks the same vertical bands that init() walks through: 10+14+12+18+6+110+8+20+10 = 208
     * pixels with these constants.
     */
    private static final int PANEL_H = INSET + TITLE_STEP + COUNT_STEP + SLOT_SIZE + SUMMARY_GAP
            + VISIBLE_ROWS * ROW_H + LIST_CONFIRM_GAP + CONFIRM_H + INSET;
    private static final int STEPPER_W = 14;
    private static final int STEPPER_H = 14;
    private static final int SCROLL_W = 6;

    private static final int COLOR_TITLE = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFFAAAAAA;
    private static final int COLOR_GOLD = 0xFFFFAA00;
    private static final int COLOR_EMPTY = 0xFF555555;
    private static final int COLOR_HOVER = 0x40FFFFFF;
    private static final int COLOR_ROW = 0x18FFFFFF;

    /**
     * Null only in preview; every payload is keyed by this position.
     */
    private final BlockPos deskPos;
    /** Seat the picked dice are for. */
    private final Seat seat;
    /** Preview: opens with no desk and never sends anything. */
    private final boolean preview;
    private final List<DiceLine> lines = new ArrayList<>();

    private Button confirm;
    private int left;
    private int top;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int scroll;
    private boolean draggingScroll;
    /**
     * Row and stepper indices under the mouse, -1 meaning none; updateHover recomputes them each
     * frame and mouseClicked reads them, so a click acts on the hover from the last rendered
     * frame.
     */
    private int hoverLine = -1;
    private int hoverMinus = -1;
    private int hoverPlus = -1;
    /**
     * Set once a confirm payload is sent or the server closes the screen; removed() sends a cancel
     * only while it is still false.
     */
    private boolean confirmed;

    /** Normal picker targeting (deskPos, seat). */
    public FarkleDicePickScreen(BlockPos deskPos, Seat seat) {
        super(Component.translatable("farkle.pick.title"));
        // Keeps an immutable form of the position so the stored target cannot shift under the
        // screen.
        this.deskPos = deskPos == null ? null : deskPos.immutable();
        this.seat = seat;
        // A missing desk or seat drops to preview, so a half-filled target never reaches the
        // network code.
        this.preview = this.deskPos == null || seat == null;
        // Rows are built once, here, so they show the inventory at open time and are not refreshed
        // while the screen stays up.
        fillFromInventory();
    }

    /**
     * Preview: filled from the local player's inventory, with no desk. Confirm
     * only closes the screen and nothing is sent.
     */
    public FarkleDicePickScreen() {
        super(Component.translatable("farkle.pick.title"));
        this.deskPos = null;
        this.seat = null;
        this.preview = true;
        fillFromInventory();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Centres the panel; init() runs again on resize, so every derived position is recomputed
        // here.
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;
        listX = left + INSET;
        // The list starts below the title, count line, summary slot row and gap; on a 240-high
        // screen top = 16 and listY = 16+10+14+12+18+6 = 76.
        listY = top + INSET + TITLE_STEP + COUNT_STEP + SLOT_SIZE + SUMMARY_GAP;
        listW = PANEL_W - 2 * INSET;
        listH = VISIBLE_ROWS * ROW_H;
        int confirmY = listY + listH + LIST_CONFIRM_GAP;
        // Button spans x 60 to 160 inside the 220-wide panel, leaving 60 on each side so it is
        // centred.
        confirm = Button.builder(Component.translatable("farkle.pick.confirm"),
                b -> onConfirm()).bounds(left + 60, confirmY, 100, CONFIRM_H).build();
        addRenderableWidget(confirm);
        // A resize can change nothing in the rows, but clamping keeps scroll valid if layout
        // changed.
        clampScroll();
        refreshConfirm();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        // Hover comes first so the rows, stepper highlights and tooltip drawn below all use this
        // frame's mouse position.
        updateHover(mouseX, mouseY);
        refreshConfirm();

        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, PANEL, left, top, PANEL_W, PANEL_H);

        int y = top + INSET;
        graphics.centeredText(this.font, this.title, left + PANEL_W / 2, y, COLOR_TITLE);
        y += TITLE_STEP;

        int total = totalChosen();
        Component count = Component.translatable("farkle.pick.count", total, NEED);
        // The count turns gold once the NEED dice are chosen.
        graphics.centeredText(this.font, count, left + PANEL_W / 2, y,
                total >= NEED ? COLOR_GOLD : COLOR_MUTED);
        y += COUNT_STEP;

        // summaryWidth() is 118, so the six slots start (220 - 118) / 2 = 51 pixels into the
        // panel.
        drawSummary(graphics, left + (PANEL_W - summaryWidth()) / 2, y);
        drawList(graphics);
        drawScrollbar(graphics);

        // Widgets, the confirm button here, are drawn after the panel so they sit on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        ItemStack tip = hoveredStack();
        if (!tip.isEmpty()) {
            graphics.setTooltipForNextFrame(this.font, tip, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is handled; the scrollbar gets first claim, then the minus and plus
        // steppers.
        if (event.button() == 0) {
            if (updateScrolling(event)) {
                return true;
            }
            if (hoverMinus >= 0) {
                change(hoverMinus, -1);
                return true;
            }
            if (hoverPlus >= 0) {
                change(hoverPlus, +1);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing any button ends a scrollbar drag.
        draggingScroll = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingScroll && maxScroll() > 0) {
            // Maps the thumb's pixel travel onto content scroll; with 10 rows, maxScroll is 110,
            // the thumb is 55 high, track 55, scale 2, so a 5-pixel drag moves 10 pixels of rows.
            int track = listH - scrollerHeight();
            if (track > 0) {
                double scale = (double) maxScroll() / (double) track;
                setScroll(scroll + (int) Math.round(dy * scale));
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (inside(mx, my, listX, listY, listW, listH)) {
            // Each wheel notch moves one row height (22 pixels); positive scrollY moves toward the
            // top.
            setScroll(scroll - (int) Math.round(scrollY * ROW_H));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public void tick() {
        super.tick();
        // A preview (no desk) has no range to lose; never auto-close it.
        if (preview || deskPos == null || minecraft == null || minecraft.player == null) {
            return;
        }
        // Leaving range closes normally, so removed() still sends a cancel.
        if (FarkleTables.tooFar(minecraft.player, deskPos)) {
            onClose();
        }
    }

    public BlockPos deskPos() {
        return deskPos;
    }

    /** Closes the screen without sending a cancel back. */
    public void closeFromServer() {
        // Marks the pick settled first so removed() does not answer the server with a cancel.
        confirmed = true;
        onClose();
    }

    private void onConfirm() {
        // With fewer than NEED chosen the click does nothing and the screen stays open.
        if (totalChosen() < NEED) {
            return;
        }
        // A preview never sends anything.
        if (!preview && deskPos != null && minecraft != null && minecraft.getConnection() != null) {
            // One id per die, so repeats appear: 4 of item A and 2 of item B send [A, A, A, A, B,
            // B].
            List<Identifier> ids = new ArrayList<>(NEED);
            for (ItemStack stack : flattenPicks()) {
                ids.add(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }
            // Set before the send and onClose(), which triggers removed(), so no cancel follows
            // the confirm.
            confirmed = true;
            minecraft.getConnection().send(
                    new FarklePickConfirmPayload(deskPos, ids).toVanillaServerbound());
        }
        // Preview, or a missing connection, still closes the screen, just without sending.
        onClose();
    }

    @Override
    public void removed() {
        // Runs on every non-preview close, whether confirmed, cancelled or closed by the server.
        if (!preview && deskPos != null) {
            FarkleTables.clientPickClose(deskPos);
        }
        // A cancel goes out only when neither confirm nor closeFromServer() has set the flag.
        if (!preview && !confirmed && deskPos != null && minecraft != null
                && minecraft.getConnection() != null) {
            minecraft.getConnection().send(
                    new FarklePickCancelPayload(deskPos).toVanillaServerbound());
        }
        super.removed();
    }

    private void refreshConfirm() {
        // Null until init() has built the button.
        if (confirm != null) {
            confirm.active = totalChosen() >= NEED;
        }
    }

    // ===== Stepper mechanics =====

    private void change(int index, int delta) {
        // Stale or out-of-range indices are ignored.
        if (index < 0 || index >= lines.size()) {
            return;
        }
        DiceLine line = lines.get(index);
        int next = line.chosen + delta;
        // Keeps each row within 0 to owned; a step outside that range is dropped silently.
        if (next < 0 || next > line.owned) {
            return;
        }
        // Increases stop at NEED in total, while decreases stay allowed.
        if (delta > 0 && totalChosen() >= NEED) {
            return;
        }
        line.chosen = next;
        clickSound();
        refreshConfirm();
    }

    /**
     * Summed on each call rather than cached, so it cannot drift from the rows.
     */
    private int totalChosen() {
        int total = 0;
        for (DiceLine line : lines) {
            total += line.chosen;
        }
        return total;
    }

    private int contentWidth() {
        // Reserves the scrollbar width plus a 2-pixel gap only when the rows overflow the
        // viewport.
        return listW - (scrollable() ? SCROLL_W + 2 : 0);
    }

    // ===== Layout / hit testing =====

    private void updateHover(int mouseX, int mouseY) {
        hoverLine = -1;
        hoverMinus = -1;
        hoverPlus = -1;
        // The hit area excludes the scrollbar column, which updateScrolling handles instead.
        if (!inside(mouseX, mouseY, listX, listY, contentWidth(), listH)) {
            return;
        }
        // Converts to content coordinates; the mouse at listY + 30 with scroll 22 gives localY 52,
        // row 2.
        int localY = mouseY - listY + scroll;
        int index = localY / ROW_H;
        if (index < 0 || index >= lines.size()) {
            return;
        }
        int rowTop = listY + index * ROW_H - scroll;
        // Rows lying wholly outside the viewport are not hoverable.
        if (rowTop + ROW_H <= listY || rowTop >= listY + listH) {
            return;
        }
        hoverLine = index;
        int minusX = stepperMinusX();
        int plusX = stepperPlusX();
        int stepperY = rowTop + (ROW_H - STEPPER_H) / 2;
        // The else-if means at most one stepper is hovered at a time.
        if (inside(mouseX, mouseY, minusX, stepperY, STEPPER_W, STEPPER_H)) {
            hoverMinus = index;
        } else if (inside(mouseX, mouseY, plusX, stepperY, STEPPER_W, STEPPER_H)) {
            hoverPlus = index;
        }
    }

    private ItemStack hoveredStack() {
        // No item tooltip while the mouse is on a stepper, so the tooltip does not cover the
        // button.
        if (hoverLine < 0 || hoverLine >= lines.size() || hoverMinus >= 0 || hoverPlus >= 0) {
            return ItemStack.EMPTY;
        }
        return lines.get(hoverLine).stack;
    }

    // ===== Drawing =====

    private void drawSummary(GuiGraphicsExtractor graphics, int x0, int y0) {
        // Picks come out in row order, each row repeated by its chosen count.
        List<ItemStack> picks = flattenPicks();
        int step = SLOT_SIZE + 2;
        for (int i = 0; i < NEED; i++) {
            int x = x0 + i * step;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT, x, y0, SLOT_SIZE, SLOT_SIZE);
            // Slots past the chosen total stay empty frames.
            if (i < picks.size()) {
                ItemStack stack = picks.get(i);
                graphics.item(stack, x + 1, y0 + 1);
                graphics.itemDecorations(this.font, stack, x + 1, y0 + 1);
            }
        }
    }

    private void drawList(GuiGraphicsExtractor graphics) {
        int contentW = contentWidth();
        if (lines.isEmpty()) {
            graphics.text(this.font, Component.translatable("farkle.pick.empty"),
                    listX, listY + 8, COLOR_EMPTY, true);
            return;
        }
        // Clips rows half scrolled out of view; the width stops short of the scrollbar.
        graphics.enableScissor(listX, listY, listX + contentW, listY + listH);
        for (int i = 0; i < lines.size(); i++) {
            int rowTop = listY + i * ROW_H - scroll;
            // Skips rows wholly above or below the viewport.
            if (rowTop + ROW_H <= listY || rowTop >= listY + listH) {
                continue;
            }
            DiceLine line = lines.get(i);
            // The row fills are bounded to the visible part of the row.
            int rowBottom = Math.min(rowTop + ROW_H, listY + listH);
            int rowClipTop = Math.max(rowTop, listY);

            // Even rows get a faint stripe; hover adds a brighter layer on top.
            if (i % 2 == 0) {
                graphics.fill(listX, rowClipTop, listX + contentW, rowBottom, COLOR_ROW);
            }
            if (hoverLine == i) {
                graphics.fill(listX, rowClipTop, listX + contentW, rowBottom, COLOR_HOVER);
            }

            int iconX = listX + 2;
            int iconY = rowTop + 2;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT, iconX, iconY,
                    SLOT_SIZE, SLOT_SIZE);
            graphics.item(line.stack, iconX + 1, iconY + 1);

            int minusX = stepperMinusX();
            int plusX = stepperPlusX();

            // Name (truncated so it never runs into the "owned" count) ahead of the count.
            Component owned = Component.translatable("farkle.pick.owned", line.owned);
            int ownedW = this.font.width(owned);
            // The owned text ends 6 pixels left of the minus stepper.
            int ownedX = minusX - 6 - ownedW;
            int nameX = iconX + SLOT_SIZE + 4;
            // The name gets whatever width remains, floored at zero.
            int nameMax = Math.max(0, ownedX - nameX - 4);
            Component name = line.stack.getHoverName();
            // Truncation applies only with room to spare; the ellipsis width is taken off first so
            // text plus ellipsis still fits.
            if (this.font.width(name) > nameMax && nameMax > 0) {
                name = Component.literal(this.font.plainSubstrByWidth(name.getString(),
                        Math.max(0, nameMax - this.font.width("\u2026"))) + "\u2026");
            }
            graphics.text(this.font, name, nameX, rowTop + 7, COLOR_TITLE, true);
            graphics.text(this.font, owned, ownedX, rowTop + 7, COLOR_MUTED, true);

            int stepperY = rowTop + (ROW_H - STEPPER_H) / 2;
            boolean canMinus = line.chosen > 0;
            // Mirrors the checks in change(), so a stepper drawn disabled is one whose click is
            // ignored.
            boolean canPlus = line.chosen < line.owned && totalChosen() < NEED;
            drawStepper(graphics, minusX, stepperY, "<", canMinus, hoverMinus == i);
            // The chosen amount sits in the gap between the two steppers.
            String amount = Integer.toString(line.chosen);
            int amountX = minusX + STEPPER_W + 2;
            // The steppers sit 32 pixels apart, so this gap is 32 - 16 - 2 = 14 pixels, with the
            // number centred in it.
            int amountW = plusX - amountX - 2;
            graphics.text(this.font, amount,
                    amountX + (amountW - this.font.width(amount)) / 2, rowTop + 7,
                    COLOR_GOLD, true);
            drawStepper(graphics, plusX, stepperY, ">", canPlus, hoverPlus == i);
        }
        graphics.disableScissor();
    }

    private void drawStepper(GuiGraphicsExtractor graphics, int x, int y, String label,
            boolean enabled, boolean hovered) {
        // Three shades: dark when disabled, light when hovered, middle otherwise.
        int bg = !enabled ? 0xFF2A2A2A : hovered ? 0xFF5A5A5A : 0xFF3C3C3C;
        graphics.fill(x, y, x + STEPPER_W, y + STEPPER_H, bg);
        graphics.outline(x, y, STEPPER_W, STEPPER_H, 0xFF000000);
        int color = enabled ? 0xFFFFFFFF : COLOR_EMPTY;
        graphics.text(this.font, label,
                x + (STEPPER_W - this.font.width(label)) / 2, y + 3, color, true);
    }

    private void drawScrollbar(GuiGraphicsExtractor graphics) {
        // No bar is drawn while all rows fit.
        if (!scrollable()) {
            return;
        }
        int x = scrollBarX();
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SCROLLER_BG, x, listY, SCROLL_W, listH);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SCROLLER, x, scrollBarY(), SCROLL_W,
                scrollerHeight());
    }

    private boolean updateScrolling(MouseButtonEvent event) {
        if (!scrollable()) {
            return false;
        }
        // A press anywhere on the track starts a drag, and the thumb jumps there first.
        draggingScroll = inside(event.x(), event.y(), scrollBarX(), listY, SCROLL_W, listH);
        if (draggingScroll) {
            int track = listH - scrollerHeight();
            if (track > 0) {
                // Centres the thumb on the cursor; with track 55, thumb 55 and a click 60 pixels
                // down, (60 - 27.5) / 55 ≈ 0.59, giving scroll round(0.59 × 110) = 65.
                double ratio = (event.y() - listY - scrollerHeight() / 2.0) / track;
                setScroll((int) Math.round(ratio * maxScroll()));
            }
            return true;
        }
        return false;
    }

    // ===== Geometry / scroll =====

    private int stepperMinusX() {
        // Leaves room for the amount text between the two steppers.
        return stepperPlusX() - 18 - STEPPER_W;
    }

    private int stepperPlusX() {
        // Puts the plus stepper 4 pixels in from the content's right edge; without a scrollbar
        // listW is 200, so it starts at listX + 182.
        return listX + contentWidth() - 4 - STEPPER_W;
    }

    private int scrollBarX() {
        return listX + listW - SCROLL_W;
    }

    private int scrollBarY() {
        int max = maxScroll();
        if (max <= 0) {
            return listY;
        }
        int track = listH - scrollerHeight();
        // Thumb offset is proportional to scroll; integer division rounds it down.
        return listY + (scroll * track / max);
    }

    private int scrollerHeight() {
        // Thumb height is the visible fraction of the list, clamped to 16..listH; 20 rows give 110
        // × 110 / 440 = 27.
        return Mth.clamp(listH * listH / Math.max(contentHeight(), 1), 16, listH);
    }

    private int contentHeight() {
        return lines.size() * ROW_H;
    }

    private int maxScroll() {
        // Zero while the rows fit; exactly five rows fill the 110-pixel viewport without
        // scrolling.
        return Math.max(0, contentHeight() - listH);
    }

    private boolean scrollable() {
        return maxScroll() > 0;
    }

    private void setScroll(int value) {
        // Every scroll change goes through this clamp, keeping scroll within 0..maxScroll.
        scroll = Mth.clamp(value, 0, maxScroll());
    }

    private void clampScroll() {
        setScroll(scroll);
    }

    // ===== Data =====

    private List<ItemStack> flattenPicks() {
        // Sized for NEED, since change() keeps the total from going past it.
        List<ItemStack> picks = new ArrayList<>(NEED);
        for (DiceLine line : lines) {
            for (int i = 0; i < line.chosen; i++) {
                picks.add(line.stack);
            }
        }
        return picks;
    }

    private void fillFromInventory() {
        Minecraft mc = Minecraft.getInstance();
        // With no player the list stays empty and the list area shows the empty message.
        if (mc.player == null) {
            return;
        }
        // LinkedHashMap keeps first-seen order; rows are keyed by Item, so stacks of one item with
        // different data merge under the first stack's one-count copy.
        Map<Item, Integer> counts = new LinkedHashMap<>();
        Map<Item, ItemStack> samples = new LinkedHashMap<>();
        Inventory inventory = mc.player.getInventory();
        // Main inventory only; equipment slots are not included.
        for (ItemStack stack : inventory.getNonEquipmentItems()) {
            if (ModItemTags.isDice(stack)) {
                Item item = stack.getItem();
                counts.merge(item, stack.getCount(), Integer::sum);
                samples.putIfAbsent(item, stack.copyWithCount(1));
            }
        }
        for (Map.Entry<Item, Integer> entry : counts.entrySet()) {
            lines.add(new DiceLine(samples.get(entry.getKey()), entry.getValue()));
        }
    }

    private static int summaryWidth() {
        int step = SLOT_SIZE + 2;
        // Six 20-pixel steps less the trailing 2-pixel gap: 118.
        return NEED * step - 2;
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds, so a point on the right or bottom edge is outside.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    private static void clickSound() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F));
    }

    /**
     * One row per item type: `stack` is the display sample, `owned` the inventory total, and
     * `chosen` the player's pick, kept within 0..owned.
     */
    private static final class DiceLine {
        private final ItemStack stack;
        private final int owned;
        private int chosen;

        private DiceLine(ItemStack stack, int owned) {
            this.stack = stack;
            this.owned = owned;
        }
    }
}
