// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext (Minecraft is not served here):
// where a player places a block and which horizontal way the player faces (the host gives it from the look).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final Direction horizontalDirection;

    public BlockPlaceContext(Level level, Player player, BlockPos clickedPos, Direction horizontalDirection) {
        this.level = level;
        this.player = player;
        this.horizontalDirection = horizontalDirection;
    }

    public Level getLevel() {
        return level;
    }

    public Player getPlayer() {
        return player;
    }

    public Direction getHorizontalDirection() {
        return horizontalDirection;
    }
}
