// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (Minecraft is not served here):
// the client's connection. Mod payloads (bare or wrapped in ServerboundCustomPayloadPacket) go to the server
// through NeoForge's ClientPacketDistributor; each one sent is kept.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class ClientPacketListener {
    public final List<CustomPacketPayload> sent = new ArrayList<>();

    public void send(CustomPacketPayload payload) {
        sent.add(payload);
        ClientPacketDistributor.sendToServer(payload);
    }

    public void send(Packet<?> packet) {
        if (packet instanceof ServerboundCustomPayloadPacket custom) {
            send(custom.payload());
        }
    }
}
