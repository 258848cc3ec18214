// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (NeoForge is not served here): mod-bus
// event posted once after common setup, on the client only.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;

public class FMLClientSetupEvent extends Event {
    /**
     * The container is dropped here; FML's event keeps it.
     */
    public FMLClientSetupEvent(ModContainer container) {
    }
}
