/*
 * Boots an example host with one player at a desk and checks the idle avatar first. It then starts
 * a solo match through setup and pick-confirm payloads, so that the opening pour shakes the cup.
 * frameWhen ticks until a frame shows the shake with more than two ticks of item use. The test
 * checks that frame's arm poses, held cup and model arm rotations against that tick count. It then
 * ticks until the shake ends and checks that the pose and item use return to idle.
 */
package jalrorex.farkle.client;

import static jalrorex.farkle.client.HostTicks.frameWhen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.network.FarklePickConfirmPayload;
import jalrorex.farkle.network.FarkleSetupPayload;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 23: the render-state modifier gives the shaking avatar the cup-shake arm pose (the enum extension). */
class CupShakePoseTest {
    @Test
    void shakingAvatarGetsCupShakePoseWithCupUntilShakeEnds() {
        FarkleExample.Host host = FarkleExample.boot();
        BlockPos desk = new BlockPos(12200, 64, 0);
        ServerPlayer fay = host.addPlayer("Fay", 12200.5, 64, 2);
        host.placeDesk(fay, desk);
        fay.addItem(new ItemStack(ModFarkle.DICE.get(), 6));
        host.attachClient(fay);
        AvatarRenderState idle = host.frame().avatar();
        // Before any match the avatar holds nothing in an EMPTY pose; this is the baseline the
        // shake must change and later restore.
        assertEquals(HumanoidModel.ArmPose.EMPTY, idle.rightArmPose);
        assertTrue(idle.rightHandItemStack.isEmpty());

        // Setup goes out before the right-click so the match is configured. The confirm then lists
        // six plain dice identifiers, matching the six dice in the inventory.
        host.send(fay, new FarkleSetupPayload(desk, 1, 10000, 0, false, HandScores.STANDARD));
        host.rightClick(fay, desk);
        host.send(fay, new FarklePickConfirmPayload(desk,
                Collections.nCopies(6, BuiltInRegistries.ITEM.getKey(ModFarkle.DICE.get()))));
        // The opening pour shakes the cup: the main (right) arm takes the pose the enum extension declares.
        FarkleExample.Frame shake = frameWhen(host, f -> PlayerCupShake.isActive(fay.getUUID())
                && f.avatar().ticksUsingItem > 2);
        // Waiting past two ticks of use gives a nonzero t, so the sine term below is actually
        // exercised rather than only the base angle.
        AvatarRenderState state = shake.avatar();
        // Checking both the name and the value ties the enum constant on the render state to the
        // one the extension holder exposes.
        assertEquals("FARKLE_CUP_SHAKE", state.rightArmPose.name());
        assertEquals(CupShakeArmPoses.SHAKE.getValue(), state.rightArmPose);
        assertEquals(ModFarkle.DICE_CUP.get(), state.rightHandItemStack.getItem());
        assertTrue(state.isUsingItem);
        assertEquals(HumanoidModel.ArmPose.EMPTY, state.leftArmPose);
        // The pose's transformer (from the proxy's arguments) raises the right arm and tilts it inward.
        float t = state.ticksUsingItem;
        // Worked: at t = 3 the expected xRot is -1.05 + sin(1.95) * 0.12, about -1.05 + 0.111 =
        // -0.939. The 1e-4 tolerance absorbs float rounding between the two computations.
        assertEquals(-1.05F + (float) Math.sin(t * 0.65F) * 0.12F, shake.avatarModel().rightArm.xRot, 1e-4);
        assertEquals(0.22F, shake.avatarModel().rightArm.yRot, 1e-6);
        assertEquals(0F, shake.avatarModel().leftArm.xRot);

        // The returned frame is dropped: this call only ticks until the shake flag clears, and a
        // fresh frame is taken afterwards.
        frameWhen(host, f -> !PlayerCupShake.isActive(fay.getUUID()));
        AvatarRenderState after = host.frame().avatar();
        assertEquals(HumanoidModel.ArmPose.EMPTY, after.rightArmPose);
        assertFalse(after.isUsingItem);
    }
}
