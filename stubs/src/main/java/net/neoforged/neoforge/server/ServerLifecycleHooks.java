// Stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks (NeoForge is not served here): knows the
// running server (the client-to-server transport needs it) and posts ServerStartingEvent when the host starts one.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

public final class ServerLifecycleHooks {
    /**
     * Never cleared here, unlike NeoForge after stopping.
     */
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void handleServerStarting(MinecraftServer server) {
        currentServer = server;
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }
}
