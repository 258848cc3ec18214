// Stand-in for Minecraft's net.minecraft.nbt.Tag (Minecraft is not served here): one NBT value with its binary form.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public sealed interface Tag permits CompoundTag, ListTag, StringTag, IntArrayTag, NumericTag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    void write(DataOutput out) throws IOException;
}
