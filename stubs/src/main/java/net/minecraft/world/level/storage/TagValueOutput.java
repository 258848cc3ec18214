// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput (Minecraft is not served here): a
// ValueOutput that writes into a CompoundTag.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public final class TagValueOutput implements ValueOutput {
    private final CompoundTag tag;

    private TagValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    public static TagValueOutput createWithContext(HolderLookup.Provider registries) {
        return new TagValueOutput(new CompoundTag());
    }

    @Override
    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        tag.putBoolean(key, value);
    }

    public CompoundTag buildResult() {
        return tag;
    }
}
