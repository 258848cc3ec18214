/*
 * Checks the free camera at the player's eyes first. It then starts a solo match and waits for a
 * frame whose pitch is 58 degrees. That close-up must sit above the desk's tray, face the seat's
 * close-up yaw, zoom the projection by 1.28, prepare chunk sections and draw no hands. After a
 * LEAVE action it waits until chunkSectionsToRender is null and expects the free camera again.
 */
package jalrorex.farkle.client;

import static jalrorex.farkle.client.HostTicks.frameWhen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.Seat;
import jalrorex.farkle.network.FarkleActionPayload;
import jalrorex.farkle.network.FarklePickConfirmPayload;
import jalrorex.farkle.network.FarkleSetupPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Job 21 (seat close-up) and job 24 (no Iris: the close-up zooms the projection itself). */
class SeatCloseUpTest {
    @Test
    void closeUpHoldsCameraAndHidesHandsWhileSeatedThenReleasesAfterLeaving() {
        FarkleExample.Host host = FarkleExample.boot();
        BlockPos desk = new BlockPos(12100, 64, 0);
        ServerPlayer eve = host.addPlayer("Eve", 12100.5, 64, 2);
        eve.setYRot(180);
        host.placeDesk(eve, desk);
        eve.addItem(new ItemStack(ModFarkle.DICE.get(), 6));
        Minecraft mc = host.attachClient(eve);
        host.tick(20);   // a close-up left by an earlier match in this JVM fades out
        FarkleExample.Frame free = host.frame();
        assertFreeCamera(free, eve);

        host.send(eve, new FarkleSetupPayload(desk, 1, 10000, 0, false, HandScores.STANDARD));
        host.rightClick(eve, desk);
        host.send(eve, new FarklePickConfirmPayload(desk,
                Collections.nCopies(6, BuiltInRegistries.ITEM.getKey(ModFarkle.DICE.get()))));
        mc.screen.onClose();   // the picker closes after its confirm
        Seat seat = FarkleTables.client(desk).driver().seatOf(eve.getUUID());
        // The close-up is recognised by its pitch alone: the first frame within 0.001 of 58
        // degrees.
        FarkleExample.Frame close = frameWhen(host, f -> Math.abs(f.level().cameraRenderState.xRot - 58) < 1e-3);
        CameraRenderState camera = close.level().cameraRenderState;
        // Above the desk's tray, looking down from the seat's side, zoomed (no shader pack), chunks re-prepared.
        assertEquals(desk.getY() + 0.125 + 0.58, camera.pos.y, 1e-4);
        // Within one block of the desk's centre, here (12100.5, 64.5, 0.5).
        assertTrue(camera.pos.distanceTo(Vec3.atCenterOf(desk)) < 1);
        // wrapDegrees makes yaws that differ by full turns compare equal, for example 180 and
        // -180.
        assertEquals(0, Mth.wrapDegrees(seat.closeUpYaw() - camera.yRot), 1e-3);
        // m00 is the projection's horizontal scale, so 1.28 times the free frame's m00 means the
        // close-up narrows the view by that factor itself.
        assertEquals(1.28F * free.level().cameraRenderState.projectionMatrix.m00(),
                camera.projectionMatrix.m00(), 1e-4);
        assertNotNull(close.level().chunkSectionsToRender);
        assertEquals(List.of(), close.hands());

        host.send(eve, new FarkleActionPayload(desk, FarkleActionPayload.Kind.LEAVE, 0));
        // A null chunkSectionsToRender marks the close-up as released, so the free-camera check
        // runs on the first frame after it.
        assertFreeCamera(frameWhen(host, f -> f.level().chunkSectionsToRender == null), eve);
    }

    /** Vanilla's camera: at the player's eyes with its look, the unzoomed 70° projection, both hands drawn. */
    private static void assertFreeCamera(FarkleExample.Frame frame, ServerPlayer player) {
        CameraRenderState camera = frame.level().cameraRenderState;
        // A 1e-9 tolerance demands the camera sit exactly at the eye position, not eased toward
        // it.
        assertEquals(0, player.getEyePosition().distanceTo(camera.pos), 1e-9);
        assertEquals(player.getYRot(), camera.yRot);
        assertEquals(player.getXRot(), camera.xRot);
        // For a perspective projection m11 is 1 / tan(fov / 2); a 70° field of view gives 1 /
        // tan(35°), about 1.428.
        assertEquals(1 / Math.tan(Math.toRadians(35)), camera.projectionMatrix.m11(), 1e-4);
        assertEquals(List.of(InteractionHand.MAIN_HAND, InteractionHand.OFF_HAND), frame.hands());
    }
}
