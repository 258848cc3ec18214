// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent (NeoForge is not served here):
// mod-bus event that collects HUD layers; layers registered above all are kept in registration order, for the
// host to draw each frame.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event {
    private final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        if (layers.putIfAbsent(id, layer) != null) {
            throw new IllegalArgumentException("GUI layer already registered: " + id);
        }
    }

    public Map<Identifier, GuiLayer> layers() {
        return Collections.unmodifiableMap(layers);
    }
}
