// Stand-in for Minecraft's net.minecraft.client.gui.Gui (Minecraft is not served here): the in-game HUD; the
// subtitles overlay shows nothing here, so only the calls are counted.
package net.minecraft.client.gui;

public class Gui {
    public int deferredSubtitleExtractions;

    public void extractDeferredSubtitles() {
        deferredSubtitleExtractions++;
    }
}
