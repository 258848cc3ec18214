// Stand-in for Minecraft's net.minecraft.client.Options (Minecraft is not served here): the option the mod reads.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
