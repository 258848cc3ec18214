package jalrorex.farkle.client;

import java.util.List;
import java.util.UUID;

import jalrorex.farkle.client.compat.IrisCompat;
import jalrorex.farkle.game.DiceLayout;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.Seat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Close-up camera over the cup while seated in a match. The camera is aimed through vanilla's
 * {@link ExtractLevelRenderStateEvent}, blending between the vanilla pose and the seat pose.
 */
public final class SeatCloseUp {

    /** Eye height above the desk surface (desk base + {@code 0.125}). */
    private static final float HEIGHT = 0.58F;

    /** Pitch down, in degrees. */
    private static final float PITCH = 58.0F;

    /** Pull back along the viewing seat's outward horizontal. */
    private static final float BACK = 0.46F;

    /** Projection zoom applied at full blend (skipped while a shader pack is in use). */
    private static final float ZOOM = 1.28F;

    /**
     * Follow rates for the shown pose, as fractions per client tick: the near rate for small moves, the far
     * rate for long moves or large yaw changes.
     */
    private static final float FOLLOW_NEAR = 0.45F;
    private static final float FOLLOW_FAR = 0.16F;

    /**
     * Close-up weight from 0 (vanilla camera) to 1 (full close-up), with the previous tick's value
     * kept so apply() can interpolate by partial tick.
     */
    private static float blend;
    private static float prevBlend;

    /** Remaining ticks during which no focus is taken. */
    private static int suppressTicks;

    /**
     * Null means no close-up pose is held; the next focus then snaps straight to its pose instead
     * of easing from a stale one.
     */
    private static Vec3 shown;
    private static Vec3 prevShown;
    private static float shownYaw;
    private static float prevShownYaw;

    /** Eye offset toward the die under the cursor. */
    private static float trackX;
    private static float trackZ;
    private static float prevTrackX;
    private static float prevTrackZ;

    /** The state modified this frame, with snapshots of the vanilla and close-up poses for shadow passes. */
    private static CameraRenderState appliedState;
    private static PoseSnapshot vanillaSnap;
    private static PoseSnapshot closeupSnap;

    private SeatCloseUp() {}

    /** Call once per client tick. */
    public static void tick() {
        if (suppressTicks > 0) suppressTicks--;
        // Copy the current values into the prev fields before updating, so each frame interpolates
        // between the last two ticks.
        prevBlend = blend;
        prevShown = shown;
        prevShownYaw = shownYaw;
        prevTrackX = trackX;
        prevTrackZ = trackZ;

        Focus f = find();
        if (f != null) {
            if (shown == null) {
                // Set both current and previous to the target so the first frame has nothing to
                // sweep from.
                shown = f.pos; prevShown = f.pos;
                shownYaw = f.yaw; prevShownYaw = f.yaw;
            } else {
                // The shown pose eases toward the target by the follow rate each tick, and yaw
                // takes the short way round.
                float rate = followRate(shown, f.pos, shownYaw, f.yaw);
                shown = shown.lerp(f.pos, rate);
                shownYaw = Mth.rotLerp(rate, shownYaw, f.yaw);
            }
            // The tracking offset eases 18% of the remaining gap per tick, toward the die offset
            // or, with no focus, toward zero.
            trackX += (f.trackX - trackX) * 0.18F;
            trackZ += (f.trackZ - trackZ) * 0.18F;
        } else {
            // Ease the tracking offset back to zero while the shown pose stays in place.
            trackX += (0 - trackX) * 0.18F;
            trackZ += (0 - trackZ) * 0.18F;
        }
        // Snap once both the offset and its target are under 0.0004, so the easing does not leave
        // a tiny tail running forever.
        if (Math.abs(trackX) < 0.0004F && (f == null || Math.abs(f.trackX) < 0.0004F)) {
            trackX = f == null ? 0 : f.trackX;
        }
        if (Math.abs(trackZ) < 0.0004F && (f == null || Math.abs(f.trackZ) < 0.0004F)) {
            trackZ = f == null ? 0 : f.trackZ;
        }

        float target = f != null ? 1 : 0;
        // Eases 35% of the remaining gap per tick and snaps within 0.01. Going 0 to 1 takes 11
        // ticks, since 0.65^11 ≈ 0.009.
        blend += (target - blend) * 0.35F;
        if (Math.abs(blend - target) < 0.01F) blend = target;

        // The pose is dropped only after two ticks fully out, so apply() never meets a null
        // prevShown partway through a blend-out.
        if (blend == 0 && prevBlend == 0) { shown = null; trackX = 0; trackZ = 0; }
    }

    /** Keeps the close-up from taking focus for at least the given number of ticks. */
    public static void suppress(int ticks) {
        // Never shortens a suppression already running, and negative counts act as 0.
        suppressTicks = Math.max(suppressTicks, Math.max(0, ticks));
    }

    /**
     * Should the first-person hands be hidden?
     *
     * <p>Also true while the camera is still blending out, so the hands don't pop in during that blend.
     */
    public static boolean hidesHands() {
        return seatedInMatch() || blend > 0.05F || prevBlend > 0.05F;
    }

    /** Is the local player seated at a started table? */
    private static boolean seatedInMatch() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        UUID me = mc.player.getUUID();
        for (BlockPos pos : FarkleTables.clientPositions()) {
            FarkleTable table = FarkleTables.client(pos);
            if (table != null && table.started() && table.driver().seated(me)) return true;
        }
        return false;
    }

    /** Aim the camera render state toward the close-up pose and re-prepare chunk renders for it. */
    public static void apply(ExtractLevelRenderStateEvent ev) {
        // Cleared every frame, so the shadow helpers and shaderEyeOrNull() do nothing on frames
        // where no close-up is applied.
        appliedState = null;
        vanillaSnap = null;
        closeupSnap = null;
        if (shown == null || prevShown == null) return;

        Camera camera = ev.getCamera();
        float partial = camera.getCameraEntityPartialTicks(ev.getDeltaTracker());
        float t = Mth.lerp(partial, prevBlend, blend);
        // Below this weight the vanilla state is left untouched, including its projection and
        // chunk list.
        if (t <= 0.001F) return;
        t = Mth.clamp(t, 0, 1);

        Vec3 pos = prevShown.lerp(shown, partial)
            .add(Mth.lerp(partial, prevTrackX, trackX), 0, Mth.lerp(partial, prevTrackZ, trackZ));
        float yaw = Mth.rotLerp(partial, prevShownYaw, shownYaw);

        CameraRenderState state = ev.getRenderState().cameraRenderState;
        // Captured before any mutation, so restoreForShadow() can put the exact vanilla pose back.
        vanillaSnap = PoseSnapshot.capture(state);

        // Blend rotation as well as position by `t`.
        float yawT = Mth.rotLerp(t, state.yRot, yaw);
        // rotLerp takes the short way round, so blending a yaw of 170 toward -170 crosses 180
        // instead of sweeping back through 0.
        float pitchT = Mth.rotLerp(t, state.xRot, PITCH);
        state.pos = state.pos.lerp(pos, t);
        // blockPos must follow the moved position.
        state.blockPos = BlockPos.containing(state.pos);
        state.yRot = yawT;
        state.xRot = pitchT;

        // Keep the orientation quaternion and view rotation matrix consistent with the new yaw/pitch.
        Quaternionf orientation = new Quaternionf()
            .rotationYXZ(Mth.PI - yawT * Mth.DEG_TO_RAD, -pitchT * Mth.DEG_TO_RAD, 0);
        // The quaternion is built from the blended yaw and pitch in radians, and the view matrix
        // is its conjugate, which is the inverse rotation.
        state.orientation.set(orientation);
        // Conjugating into a new quaternion leaves the orientation just written unchanged.
        state.viewRotationMatrix.rotation(orientation.conjugate(new Quaternionf()));

        // Zoom by scaling the existing projection in place.
        float zoom = Mth.lerp(t, 1, ZOOM);
        // Scaling x and y of the projection narrows the view. It reaches 1.28 at full blend and
        // changes the matrix in place, which is why snapshots copy it.
        if (zoom > 1.001F && !IrisCompat.isShaderPackInUse()) state.projectionMatrix.scale(zoom, zoom, 1);

        // Chunk sections are prepared again for the new view rotation.
        ev.getRenderState().chunkSectionsToRender = ev.getLevelRenderer().prepareChunkRenders(state.viewRotationMatrix);
        appliedState = state;
        // Captured after every mutation, so resumeAfterShadow() restores the close-up exactly.
        closeupSnap = PoseSnapshot.capture(state);
    }

    /** The applied close-up eye position, or {@code null} when no close-up was applied this frame. */
    public static Vec3 shaderEyeOrNull() {
        return closeupSnap == null ? null : closeupSnap.pos;
    }

    /** Puts the vanilla pose back into the applied state for a shadow pass. */
    public static void restoreForShadow() {
        if (appliedState != null && vanillaSnap != null) vanillaSnap.writeTo(appliedState);
    }

    /** Re-applies the close-up pose after a shadow pass. */
    public static void resumeAfterShadow() {
        if (appliedState != null && closeupSnap != null) closeupSnap.writeTo(appliedState);
    }

    /** The orientation matrices are mutated in place, so copy each independent representation. */
    private static final class PoseSnapshot {
        private final Vec3 pos;
        private final BlockPos blockPos;
        private final float yRot;
        private final float xRot;
        private final Quaternionf orientation;
        private final Matrix4f viewRotationMatrix;
        private final Matrix4f projectionMatrix;

        private PoseSnapshot(
            Vec3 pos,
            BlockPos blockPos,
            float yRot,
            float xRot,
            Quaternionf orientation,
            Matrix4f viewRotationMatrix,
            Matrix4f projectionMatrix
        ) {
            this.pos = pos;
            this.blockPos = blockPos;
            this.yRot = yRot;
            this.xRot = xRot;
            this.orientation = orientation;
            this.viewRotationMatrix = viewRotationMatrix;
            this.projectionMatrix = projectionMatrix;
        }

        static PoseSnapshot capture(CameraRenderState state) {
            return new PoseSnapshot(
                state.pos,
                state.blockPos,
                state.yRot,
                state.xRot,
                new Quaternionf(state.orientation),
                new Matrix4f(state.viewRotationMatrix),
                new Matrix4f(state.projectionMatrix)
            );
        }

        void writeTo(CameraRenderState state) {
            state.pos = pos;
            state.blockPos = blockPos;
            state.yRot = yRot;
            state.xRot = xRot;
            state.orientation.set(orientation);
            state.viewRotationMatrix.set(viewRotationMatrix);
            state.projectionMatrix.set(projectionMatrix);
        }
    }

    /** Who — if anyone — is holding the camera right now. Null means free camera. */
    private static Focus find() {
        // With no focus the blend falls back to 0, so suppression and the cup shake both release
        // the camera.
        if (suppressTicks > 0 || CupShakeAnimation.INSTANCE.isActive()) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        UUID me = mc.player.getUUID();

        // The victory presentation's focus seat wins first.
        if (VictoryPresentation.isActive()) {
            // During the victory presentation the camera frames the focus seat. It views from the
            // local player's own seat, or from the focus seat if seatOf() gives none.
            BlockPos deskPos = VictoryPresentation.focusDesk();
            Seat seat = VictoryPresentation.focusSeat();
            FarkleTable table = deskPos == null ? null : FarkleTables.client(deskPos);
            if (table != null && table.driver().seated(me) && seat != null) {
                Seat mine = table.driver().seatOf(me);
                Focus won = focusAt(deskPos, seat, table, mine != null ? mine : seat);
                if (won != null) return won;
            }
        }

        for (BlockPos pos : FarkleTables.clientPositions()) {
            FarkleTable table = FarkleTables.client(pos);
            if (table == null || !table.started() || !table.driver().seated(me)) continue;

            Seat mine = table.driver().seatOf(me);
            if (mine == null) continue;

            Seat turn = table.game().roundSeat();
            boolean scoring = BankPresentation.isActive() && pos.equals(BankPresentation.focusDesk());

            // Give up the camera while another seat's opening roll, hot pour or cup shake is pending.
            if (!scoring && turn != null && turn != mine && (
                table.driver().needsOpenRoll() || table.driver().needsHotPour()
                || PlayerCupShake.isActive(table.driver().occupant(turn))
            )) {
                // This returns from the whole search, not just this table, so the camera is
                // released outright.
                return null;
            }
            // While scoring at this desk, the camera frames the player's own seat. Otherwise it
            // frames the acting seat, falling back to its own when no round seat is set.
            Seat framed = !scoring && turn != null ? turn : mine;
            Focus found = focusAt(pos, framed, table, mine);
            if (found != null) return found;
        }
        return null;
    }

    /** Long moves or large yaw changes use the slower far rate; small ones the near rate. */
    private static float followRate(Vec3 from, Vec3 to, float fromYaw, float toYaw) {
        double distance = from.distanceTo(to);
        float yawDelta = Math.abs(Mth.wrapDegrees(toYaw - fromYaw));
        // Beyond 0.28 blocks or 20 degrees the slower far rate is used. wrapDegrees makes 350 to
        // 10 count as 20 degrees, which stays on the near rate.
        return distance > 0.28 || yawDelta > 20 ? FOLLOW_FAR : FOLLOW_NEAR;
    }

    /**
     * The eye framing {@code framed}'s cup, pulled back outward from {@code viewFrom} and facing with that
     * seat's close-up yaw.
     */
    private static Focus focusAt(BlockPos pos, Seat framed, FarkleTable table, Seat viewFrom) {
        // Any missing input yields no focus, and the caller moves on.
        if (pos == null || framed == null || table == null || viewFrom == null) return null;
        DiceLayout.XZ at = DiceLayout.focusAt(framed);
        // On the acting seat, shift the eye toward the die under the cursor.
        float trackX = 0, trackZ = 0;
        // Only the acting seat's cup tracks the cursor, and an out-of-range cursor gives no
        // tracking.
        if (framed == table.game().roundSeat()) {
            List<DiceLayout.SeatSpot> row = table.game().unarrangedSpots(framed);
            int cursor = table.driver().cursor();
            if (cursor >= 0 && cursor < row.size()) {
                DiceLayout.SeatSpot sp = row.get(cursor);
                double ax = sp.localX() - at.x(), az = sp.localZ() - at.z();
                double len = Math.sqrt(ax * ax + az * az);
                // Skips the normalising division when the die sits on the focus point.
                if (len > 1.0E-4) {
                    // Move only part of the way, capped at 0.16 blocks.
                    double shift = Math.min(len * 0.62, 0.16);
                    // The shift is 62% of the distance, capped at 0.16: a die 0.2 away shifts the
                    // eye 0.124, one 0.4 away shifts it 0.16.
                    trackX = (float) (ax / len * shift);
                    trackZ = (float) (az / len * shift);
                }
            }
        }
        Vec3 outward = outward(viewFrom);
        // The eye sits over the cup's focus point, pulled BACK outward from the viewing seat and
        // raised HEIGHT above the desk top.
        Vec3 eye = new Vec3(
            pos.getX() + at.x() + outward.x * BACK,
            pos.getY() + DiceLayout.DESK_TOP_Y + HEIGHT,
            pos.getZ() + at.z() + outward.z * BACK
        );
        // Yaw comes from the viewing seat, not the framed one.
        return new Focus(eye, viewFrom.closeUpYaw(), trackX, trackZ);
    }

    /**
     * Your seat's outward horizontal direction.
     *
     * <p>Exhaustive on purpose, without a {@code default}: a future fifth seat must refuse to compile
     * rather than silently borrow someone else's direction.
     */
    private static Vec3 outward(Seat seat) {
        return switch (seat) {
            case NORTH -> new Vec3(0, 0, -1);
            case SOUTH -> new Vec3(0, 0, 1);
            case EAST -> new Vec3(1, 0, 0);
            case WEST -> new Vec3(-1, 0, 0);
        };
    }

    private record Focus(Vec3 pos, float yaw, float trackX, float trackZ) {}
}
