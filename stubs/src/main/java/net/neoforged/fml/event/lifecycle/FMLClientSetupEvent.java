// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (NeoForge is not served here): mod-bus
// event posted once after common setup, on the client only.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;

public class FMLClientSetupEvent extends Event {
    private final ModContainer container;

    public FMLClientSetupEvent(ModContainer container) {
        this.container = container;
    }

    public ModContainer getContainer() {
        return container;
    }
}
