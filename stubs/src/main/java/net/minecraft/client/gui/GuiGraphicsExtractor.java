// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor (Minecraft is not served here): draws
// nothing; keeps what one frame submitted (texts, sprites and textures, items, fills, the tooltip's lines) so that
// it can be read back, with the 2D pose stack and the GUI-scaled size.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final List<String> texts = new ArrayList<>();
    public final List<Identifier> textures = new ArrayList<>();
    public final List<ItemStack> items = new ArrayList<>();
    public int fills;
    public int scissorDepth;
    public List<Component> tooltip = List.of();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fills++;
    }

    public void outline(int x, int y, int width, int height, int color) {
        fills += 4;
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        // Only the depth is counted and nothing is clipped, so text outside the scissor area is
        // still recorded, unlike vanilla, which clips drawing to the rectangle.
        scissorDepth++;
    }

    public void disableScissor() {
        scissorDepth--;
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        texts.add(text.text());
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        textures.add(sprite);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int textureWidth, int textureHeight,
            int u, int v, int x, int y, int width, int height) {
        textures.add(sprite);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        textures.add(texture);
    }

    public void item(ItemStack stack, int x, int y) {
        items.add(stack);
    }

    /**
     * Records nothing, while vanilla draws the stack count and the durability bar.
     */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        tooltip = List.of(text);
    }

    /** The stack's tooltip lines: its name, what its item adds, then the enchantments and lore its display shows. */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        TooltipDisplay display = stack.get(DataComponents.TOOLTIP_DISPLAY);
        display = display == null ? TooltipDisplay.DEFAULT : display;
        List<Component> lines = new ArrayList<>();
        if (!display.hideTooltip()) {
            lines.add(stack.getHoverName());
            stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, display, lines::add, TooltipFlag.NORMAL);
            ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
            if (enchantments != null && display.shows(DataComponents.ENCHANTMENTS)) {
                enchantments.addToTooltip(Item.TooltipContext.EMPTY, lines::add, TooltipFlag.NORMAL, stack);
            }
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore != null && display.shows(DataComponents.LORE)) {
                lines.addAll(lore.lines());
            }
        }
        tooltip = lines;
    }
}
