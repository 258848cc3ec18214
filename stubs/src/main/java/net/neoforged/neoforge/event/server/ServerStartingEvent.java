// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartingEvent (NeoForge is not served here):
// game-bus event when the server starts.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerStartingEvent extends Event {
    public ServerStartingEvent(MinecraftServer server) {
    }
}
