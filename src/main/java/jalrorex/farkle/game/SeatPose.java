package jalrorex.farkle.game;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Camera geometry for a seat: the world point on the desk that the view is aimed
 * at, taken from {@link DiceLayout}, and the player look that aims at it.
 *
 * <p>Pitch is bounded to {@link #PITCH_MIN}..{@link #PITCH_MAX}.
 */
public final class SeatPose {

	/** Horizontal distance limit, in blocks. */
	public static final double KEEP_HORIZ_MAX = 0.85;

	/** Look limits (degrees; vanilla pitch: looking down is positive). */
	private static final float PITCH_MIN = -55.0f;
	private static final float PITCH_MAX = 15.0f;

	private SeatPose() {}

	/**
	 * World point the view is aimed at: the seat's focus from
	 * {@link DiceLayout#focusAt}, slightly above the desk block's base.
	 */
	public static Vec3 focus(BlockPos desk, Seat seat) {
		DiceLayout.XZ at = DiceLayout.focusAt(seat);
		// The focus sits 0.125 above the desk block's base, so the aim point does not depend on
		// the desk's top surface.
		return new Vec3(desk.getX() + at.x(), desk.getY() + 0.125f, desk.getZ() + at.z());
	}

	/**
	 * A player {@code (yaw, pitch)} for looking FROM {@code eye} AT the focus: yaw is
	 * the seat's fixed yaw, pitch aims at the focus and is clamped. With the eye
	 * straight above or below the focus, pitch takes the matching limit.
	 */
	public static Look look(BlockPos desk, Seat seat, Vec3 eye) {
		Vec3 aim = focus(desk, seat);
		double dx = aim.x - eye.x;
		double dy = aim.y - eye.y;
		double dz = aim.z - eye.z;
		double horiz = Math.sqrt(dx * dx + dz * dz);
		float yaw = seat.closeUpYaw();
		float pitch;
		// With the eye almost straight above or below the focus, the horizontal distance gives no
		// usable angle. An eye above the focus (dy < 0) is looking down, which is positive pitch,
		// so it takes PITCH_MAX.
		if (horiz < 1.0e-4) {
			pitch = dy < 0 ? PITCH_MAX : PITCH_MIN;
		} else {
			// Negated because atan2 is positive for a target above the eye, but vanilla pitch is
			// positive looking down. Example: focus 1 below and 1 away gives atan2(-1, 1) = -45°,
			// so pitch 45, which clamps to 15.
			pitch = (float) (-Math.atan2(dy, horiz) * (180.0F / (float) Math.PI));
		}
		return new Look(yaw, Mth.clamp(pitch, PITCH_MIN, PITCH_MAX));
	}

	/** Whether the pitch from {@code eye} to the focus lies within
	 *  {@link #PITCH_MIN}..{@link #PITCH_MAX}; false when the eye is straight
	 *  above or below the focus. */
	public static boolean pitchInRange(BlockPos desk, Seat seat, Vec3 eye) {
		Vec3 aim = focus(desk, seat);
		double dx = aim.x - eye.x;
		double dy = aim.y - eye.y;
		double dz = aim.z - eye.z;
		double horiz = Math.sqrt(dx * dx + dz * dz);
		// Uses the same threshold and formula as look; keep the two in step.
		if (horiz < 1.0e-4) return false;
		float pitch = (float) (-Math.atan2(dy, horiz) * (180.0F / (float) Math.PI));
		return pitch >= PITCH_MIN && pitch <= PITCH_MAX;
	}

	public record Look(float yaw, float pitch) {}
}
