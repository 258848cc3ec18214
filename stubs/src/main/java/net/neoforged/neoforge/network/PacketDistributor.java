// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor (NeoForge is not served here): sends a
// server-to-client payload through the NetworkRegistry transport to a player's connection, and on to the client's
// handler when that player is the local client player (one JVM, like single-player).
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = NetworkRegistry.transfer(payload, NetworkRegistry.Direction.TO_CLIENT,
                player.registryAccess());
        player.connection.received.add(received);
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null && mc.player.getUUID().equals(player.getUUID())) {
            NetworkRegistry.handle(received, NetworkRegistry.Direction.TO_CLIENT, mc.player);
        }
    }

    /** Every player in the level tracks every chunk here. */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload) {
        for (ServerPlayer player : level.players()) {
            sendToPlayer(player, payload);
        }
    }
}
