// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent (NeoForge is not served here):
// posted by the host on the game bus after each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
