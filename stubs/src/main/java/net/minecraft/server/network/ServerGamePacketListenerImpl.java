// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft is not served here):
// a player's connection. It keeps, in order, every vanilla packet sent to the player (send) and every payload the
// transport delivered to it (the transport adds those to `received`).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final List<Object> received = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Only records the packet in `received`; unlike the game, nothing goes over a connection.
     */
    public void send(Packet<?> packet) {
        received.add(packet);
    }
}
