// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (Minecraft is not served here): a vanilla packet
// meant for listeners of type T; the stand-in connections keep them as sent.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
