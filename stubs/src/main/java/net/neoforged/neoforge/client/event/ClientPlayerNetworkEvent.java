// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent (NeoForge is not served
// here): the host posts LoggingOut when the local player leaves the world.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * Carries no player or connection, unlike NeoForge's.
     */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
