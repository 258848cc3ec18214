// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes (Minecraft is not served here):
// the empty shape, the full block and boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /**
     * No min ≤ max check here; Minecraft throws.
     */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(List.of(new double[] {minX, minY, minZ, maxX, maxY, maxZ}));
    }

    public static boolean isFullBlock(VoxelShape shape) {
        return shape.isFullBlock();
    }
}
