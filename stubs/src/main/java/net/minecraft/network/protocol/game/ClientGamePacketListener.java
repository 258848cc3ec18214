// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener (Minecraft is not served
// here): the client's in-game side of the connection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
