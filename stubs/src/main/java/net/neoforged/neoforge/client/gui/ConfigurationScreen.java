// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.ConfigurationScreen (NeoForge is not served here):
// the generic config screen of a mod, titled with its mod id; closing it returns to the screen it was opened from.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    private final Screen parent;

    /**
     * Lists no config entries, unlike NeoForge's.
     */
    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
