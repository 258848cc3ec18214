// Stand-in for Minecraft's net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket (Minecraft is not
// served here): a mod payload on its way to the server.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ServerCommonPacketListener> {
}
