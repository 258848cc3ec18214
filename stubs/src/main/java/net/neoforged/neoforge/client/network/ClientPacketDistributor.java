// Stand-in for NeoForge's net.neoforged.neoforge.client.network.ClientPacketDistributor (NeoForge is not served here):
// sends a client-to-server payload through the NetworkRegistry transport to the registered server handler, whose
// context player is the server's player with the local player's UUID.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        // Runs only with an in-process server; NeoForge's sends over the connection.
        ServerPlayer sender = ServerLifecycleHooks.getCurrentServer().getPlayerList()
                .getPlayer(Minecraft.getInstance().player.getUUID());
        CustomPacketPayload received = NetworkRegistry.transfer(payload, NetworkRegistry.Direction.TO_SERVER,
                sender.registryAccess());
        NetworkRegistry.handle(received, NetworkRegistry.Direction.TO_SERVER, sender);
    }
}
