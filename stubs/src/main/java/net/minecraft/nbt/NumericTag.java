// Stand-in for Minecraft's net.minecraft.nbt.NumericTag (Minecraft is not served here): the number tags.
package net.minecraft.nbt;

public sealed interface NumericTag extends Tag permits ByteTag, IntTag, LongTag, FloatTag {
    Number box();
}
