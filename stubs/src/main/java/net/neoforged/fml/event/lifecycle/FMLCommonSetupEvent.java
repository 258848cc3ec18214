// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent (NeoForge is not served here): mod-bus
// event posted once after registration, on both sides.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;

public class FMLCommonSetupEvent extends Event {
    /**
     * The container is dropped here; FML's event keeps it.
     */
    public FMLCommonSetupEvent(ModContainer container) {
    }
}
