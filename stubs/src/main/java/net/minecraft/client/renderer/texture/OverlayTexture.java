// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture (Minecraft is not served here):
// the packed "no overlay" coordinates (u 0, v 10) as vanilla packs them.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
