// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance (Minecraft is not served here).
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
