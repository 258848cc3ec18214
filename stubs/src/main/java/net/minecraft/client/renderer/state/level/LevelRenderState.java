// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.LevelRenderState (Minecraft is not served
// here): one frame's extracted level state: the camera, the prepared chunk sections and mod render data by key.
package net.minecraft.client.renderer.state.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.util.context.ContextKey;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public ChunkSectionsToRender chunkSectionsToRender;
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    public <T> void setRenderData(ContextKey<T> key, T data) {
        if (data == null) {
            renderData.remove(key);
        } else {
            renderData.put(key, data);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) {
        return (T) renderData.get(key);
    }
}
