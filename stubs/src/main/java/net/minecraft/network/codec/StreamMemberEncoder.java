// Stand-in for Minecraft's net.minecraft.network.codec.StreamMemberEncoder (Minecraft is not served here): a value's
// own write method.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<B, V> {
    void encode(V value, B buffer);
}
