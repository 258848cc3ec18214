// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput (Minecraft is not served here): where
// saved data is written.
package net.minecraft.world.level.storage;

public interface ValueOutput {
    void putInt(String key, int value);

    void putBoolean(String key, boolean value);
}
