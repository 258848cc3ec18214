// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent (Minecraft is not served here): a mouse
// button at a GUI-scaled position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
