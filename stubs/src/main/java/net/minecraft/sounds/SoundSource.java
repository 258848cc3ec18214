// Stand-in for Minecraft's net.minecraft.sounds.SoundSource (Minecraft is not served here): sound categories.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS,
    UI
}
