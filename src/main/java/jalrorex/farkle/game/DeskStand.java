package jalrorex.farkle.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Where a seated player stands: OUT blocks from the desk centre in the seat's direction, on the floor
 * below that spot.
 */
public final class DeskStand {
    public static final double OUT = 1.2D;

    private DeskStand() {
    }

    public static Vec3 at(Level level, BlockPos desk, Seat seat) {
        Direction dir = seat.direction();
        double x = desk.getX() + 0.5D + dir.getStepX() * OUT;
        double z = desk.getZ() + 0.5D + dir.getStepZ() * OUT;
        return new Vec3(x, floorY(level, x, z, desk.getY()), z);
    }

    /**
     * The top of the first collidable block found from fromY down to four blocks below, whose surface is
     * not covered by a full block; fromY - 1 if there is none.
     */
    public static double floorY(Level level, double x, double z, int fromY) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        for (int y = fromY; y >= fromY - 4; y--) {
            BlockPos floor = new BlockPos(bx, y, bz);
            VoxelShape shape = level.getBlockState(floor)
                    .getCollisionShape(level, floor);
            if (shape.isEmpty()) {
                continue;
            }
            double top = y + shape.max(Direction.Axis.Y);
            BlockPos head = BlockPos.containing(x, top + 0.05D, z);
            if (!level.getBlockState(head).isCollisionShapeFullBlock(level, head)) {
                return top;
            }
        }
        return fromY - 1.0D;
    }
}
