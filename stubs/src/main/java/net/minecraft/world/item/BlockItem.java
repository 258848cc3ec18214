// Stand-in for Minecraft's net.minecraft.world.item.BlockItem (Minecraft is not served here): the item that
// places a block; named like its block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
