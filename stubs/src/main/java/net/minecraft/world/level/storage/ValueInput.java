// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput (Minecraft is not served here): where
// saved data is read from.
package net.minecraft.world.level.storage;

import java.util.Optional;

public interface ValueInput {
    Optional<Integer> getInt(String key);

    int getIntOr(String key, int fallback);

    boolean getBooleanOr(String key, boolean fallback);

    Optional<ValueInput> child(String key);
}
