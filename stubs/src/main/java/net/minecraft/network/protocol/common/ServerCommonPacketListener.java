// Stand-in for Minecraft's net.minecraft.network.protocol.common.ServerCommonPacketListener (Minecraft is not served
// here): the server's side of the connection.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ServerCommonPacketListener extends PacketListener {
}
