// Stand-in for Minecraft's net.minecraft.world.InteractionResult (Minecraft is not served here): the outcome of a use.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, FAIL, PASS
}
