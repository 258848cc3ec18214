// Stand-in for Minecraft's net.minecraft.network.codec.StreamDecoder (Minecraft is not served here): reads a value.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buffer);
}
