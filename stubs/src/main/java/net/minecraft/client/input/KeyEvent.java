// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent (Minecraft is not served here): a GLFW key press.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
