package jalrorex.farkle.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;

/**
 * One of the four sides around the dice table, each tied to the horizontal
 * direction from the table's centre toward it.
 */
public enum Seat {
	NORTH(Direction.NORTH),
	EAST(Direction.EAST),
	SOUTH(Direction.SOUTH),
	WEST(Direction.WEST);

	private final Direction direction;

	Seat(Direction direction) {
		this.direction = direction;
	}

	/** Horizontal direction from the block's centre toward this seat. */
	public Direction direction() {
		return direction;
	}

	/** The seat directly across the table (the pair that shares an axis). */
	public Seat opposite() {
		return fromDirection(direction.getOpposite());
	}

	/**
	 * Arrow showing where {@code target} sits as seen from {@code viewer}:
	 * {@code "↓"} for the viewer's own seat, {@code "↑"} straight across the table,
	 * {@code "→"}/{@code "←"} for the sides. When either seat is {@code null} it
	 * falls back to the absolute {@code N/E/S/W} of {@link #compass}.
	 */
	public static String arrowFrom(Seat viewer, Seat target) {
		if (viewer == null || target == null) return compass(target);
		if (viewer == target) return "↓";
		if (viewer.opposite() == target) return "↑";
		// The viewer looks across the table, opposite to its own direction.
		Direction facing = viewer.direction().getOpposite();
		if (fromDirection(facing.getClockWise()) == target) return "→";
		if (fromDirection(facing.getCounterClockWise()) == target) return "←";
		// Not reached: the four seats are all covered above.
		return compass(target);
	}

	/** Absolute compass tag ({@code N/E/S/W}), or empty for {@code null}. */
	public static String compass(Seat seat) {
		if (seat == null) return "";
		return switch (seat) {
			case NORTH -> "N";
			case EAST -> "E";
			case SOUTH -> "S";
			case WEST -> "W";
		};
	}

	/** Player yaw used for this seat when facing the table. */
	public float closeUpYaw() {
		return switch (this) {
			case NORTH -> 0.0f;
			case EAST -> 90.0f;
			case SOUTH -> 180.0f;
			case WEST -> -90.0f;
		};
	}

	/**
	 * The seat on the side of the desk where the entity stands, chosen by the
	 * dominant horizontal axis of the desk → entity vector; ties go to the X axis.
	 */
	public static Seat facing(BlockPos desk, Entity entity) {
		double dx = entity.getX() - (desk.getX() + 0.5);
		double dz = entity.getZ() - (desk.getZ() + 0.5);
		if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? EAST : WEST;
		return dz >= 0 ? SOUTH : NORTH;
	}

	/** The seat a horizontal direction points at. */
	public static Seat fromDirection(Direction direction) {
		return switch (direction) {
			case NORTH -> NORTH;
			case EAST -> EAST;
			case SOUTH -> SOUTH;
			case WEST -> WEST;
			default -> throw new IllegalArgumentException("not a seat: " + direction);
		};
	}
}
