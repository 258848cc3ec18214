/*
 * Static helper that draws an emote's whole texture, scaled into a square of the given size at a
 * GUI position.
 */
package jalrorex.farkle.client.emote;

import jalrorex.farkle.emote.FarkleEmote;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

/**
 * 表情图标的绘制助手：把表情贴图整张缩放画进给定的正方形。
 * 表情气泡与表情选择面板共用。
 */
public final class FarkleEmoteDraw {

    /** 表情贴图的边长（像素）；整张贴图都会被缩放到目标格子里。 */
    private static final int TEXTURE_SIZE = 64;

    private FarkleEmoteDraw() {
    }

    /** 在 (x, y) 处画出边长为 size 的表情图标。 */
    public static void blit(GuiGraphicsExtractor graphics, FarkleEmote emote, int x, int y, int size) {
        // A null emote or a size of zero or less draws nothing.
        if (emote == null || size <= 0) return;
        // The full 64x64 region from u,v 0,0 maps onto size x size, so size 16 draws the texture
        // at a quarter of its scale.
        graphics.blit(RenderPipelines.GUI_TEXTURED, emote.texture(), x, y, 0, 0, size, size,
                TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
    }
}
