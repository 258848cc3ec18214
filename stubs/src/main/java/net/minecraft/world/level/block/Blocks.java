// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (Minecraft is not served here): air, what the
// stand-in world answers where no block was placed.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().noCollision().air());

    private Blocks() {
    }
}
