// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.VanillaGuiLayers (NeoForge is not served here): the
// ids of vanilla HUD layers the mod names.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

public final class VanillaGuiLayers {
    public static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("crosshair");

    private VanillaGuiLayers() {
    }
}
