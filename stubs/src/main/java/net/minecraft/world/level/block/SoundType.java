// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType (Minecraft is not served here): a block's
// sound group by name, volume and pitch (nothing is played here).
package net.minecraft.world.level.block;

public record SoundType(String name, float volume, float pitch) {
    public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType("wood", 1.0F, 1.0F);
}
