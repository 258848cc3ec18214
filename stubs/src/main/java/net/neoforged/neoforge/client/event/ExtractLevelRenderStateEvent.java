// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent (NeoForge is not served
// here): posted each frame after the level render state (camera included) was extracted, so mods can add to it.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

public class ExtractLevelRenderStateEvent extends Event {
    private final LevelRenderer levelRenderer;
    private final LevelRenderState renderState;
    private final ClientLevel level;
    private final Camera camera;
    private final DeltaTracker deltaTracker;

    public ExtractLevelRenderStateEvent(LevelRenderer levelRenderer, LevelRenderState renderState, ClientLevel level,
            Camera camera, DeltaTracker deltaTracker) {
        this.levelRenderer = levelRenderer;
        this.renderState = renderState;
        this.level = level;
        this.camera = camera;
        this.deltaTracker = deltaTracker;
    }

    public LevelRenderer getLevelRenderer() {
        return levelRenderer;
    }

    public LevelRenderState getRenderState() {
        return renderState;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public Camera getCamera() {
        return camera;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }
}
