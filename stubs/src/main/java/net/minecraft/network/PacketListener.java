// Stand-in for Minecraft's net.minecraft.network.PacketListener (Minecraft is not served here): the side a packet
// is meant for.
package net.minecraft.network;

public interface PacketListener {
}
