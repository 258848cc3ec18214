// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos (Minecraft is not served here): a chunk's x/z.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
}
