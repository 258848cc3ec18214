// Stand-in for Mojang's com.mojang.blaze3d.platform.Window (Minecraft is not served here): no real window is opened;
// keeps the framebuffer size and GUI scale and answers the GUI-scaled size from them.
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private final int width;
    private final int height;
    private final int guiScale;

    /** {@code handle} is an opaque token standing for the GLFW window (there is none here). */
    public Window(long handle, int width, int height, int guiScale) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long handle() {
        return handle;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
