// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor (Minecraft is not served here): a map
// colour id and its RGB value.
package net.minecraft.world.level.material;

public record MapColor(int id, int col) {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
}
