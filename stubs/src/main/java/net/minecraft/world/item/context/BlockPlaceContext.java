// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext (Minecraft is not served here):
// which horizontal way the player placing a block faces (the host gives it from the look).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Direction horizontalDirection;

    /**
     * Keeps only the facing and drops the other arguments.
     */
    public BlockPlaceContext(Level level, Player player, BlockPos clickedPos, Direction horizontalDirection) {
        this.horizontalDirection = horizontalDirection;
    }

    public Direction getHorizontalDirection() {
        return horizontalDirection;
    }
}
