// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape (Minecraft is not served here):
// a union of axis-aligned boxes in block-local coordinates (0..1).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;

public final class VoxelShape {
    /** Each box is {minX, minY, minZ, maxX, maxY, maxZ}. */
    private final List<double[]> boxes;

    VoxelShape(List<double[]> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public double max(Direction.Axis axis) {
        int i = index(axis) + 3;
        double max = Double.NEGATIVE_INFINITY;
        for (double[] b : boxes) max = Math.max(max, b[i]);
        return max;
    }

    private static int index(Direction.Axis axis) {
        return switch (axis) {
            case X -> 0;
            case Y -> 1;
            case Z -> 2;
        };
    }

    /** True when a single box covers the whole unit cube. */
    boolean isFullBlock() {
        for (double[] b : boxes) {
            if (b[0] <= 0 && b[1] <= 0 && b[2] <= 0 && b[3] >= 1 && b[4] >= 1 && b[5] >= 1) return true;
        }
        return false;
    }
}
