// Stand-in for Minecraft's net.minecraft.client.Camera (Minecraft is not served here): the camera entity's
// partial tick comes from the frame's delta tracker (nothing is frozen here).
package net.minecraft.client;

public class Camera {
    public float getCameraEntityPartialTicks(DeltaTracker deltaTracker) {
        return deltaTracker.getGameTimeDeltaPartialTick(true);
    }
}
