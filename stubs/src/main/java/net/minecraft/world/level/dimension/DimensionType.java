// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (Minecraft is not served here): whether
// a dimension has a sky (the overworld does).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight) {
}
