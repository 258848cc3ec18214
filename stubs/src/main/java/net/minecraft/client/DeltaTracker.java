// Stand-in for Minecraft's net.minecraft.client.DeltaTracker (Minecraft is not served here): the partial tick
// of the frame being drawn, set by the host.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;

    /**
     * runsNormally is ignored; in the game, false gives 1 while ticks are frozen.
     */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
