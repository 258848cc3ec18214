// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput (Minecraft is not served here): a
// ValueInput that reads from a CompoundTag.
package net.minecraft.world.level.storage;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public final class TagValueInput implements ValueInput {
    private final HolderLookup.Provider registries;
    private final CompoundTag tag;

    private TagValueInput(HolderLookup.Provider registries, CompoundTag tag) {
        this.registries = registries;
        this.tag = tag;
    }

    public static ValueInput create(HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(registries, tag);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return tag.getInt(key);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return tag.getIntOr(key, fallback);
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return tag.getBooleanOr(key, fallback);
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return tag.getCompound(key).map(child -> new TagValueInput(registries, child));
    }
}
