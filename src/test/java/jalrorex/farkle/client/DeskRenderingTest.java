/*
 * Plays a solo match whose hand scores make a single 1 or 5 worth 10000 against a target of 1000,
 * so the first successful bank wins. Each turn waits until the pour presentation hides the seat's
 * dice and checks that the frame draws only the first-person cup. It then waits for the dice to
 * show and compares the submitted dice and ring geometry with the client table's layout, marked
 * dice and cursor. The cursor is walked at random onto a 1 or 5, which is toggled and banked. The
 * end checks the bank presentation, the first bank step's points and the victory winner.
 */
package jalrorex.farkle.client;

import static jalrorex.farkle.client.HostTicks.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.client.gui.FarkleBoardScreen;
import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.game.DiceLayout;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.Seat;
import jalrorex.farkle.network.FarkleActionPayload;
import jalrorex.farkle.network.FarklePickConfirmPayload;
import jalrorex.farkle.network.FarkleSetupPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Job 21: the desk renderer and the presentations, as frames of the attached client show them during a match. */
class DeskRenderingTest {
    @Test
    void matchFramesShowTableDiceRingsPourBankAndVictory() {
        FarkleExample.Host host = FarkleExample.boot();
        BlockPos desk = new BlockPos(12000, 64, 0);
        ServerPlayer dan = host.addPlayer("Dan", 12000.5, 64, 2);
        host.placeDesk(dan, desk);
        dan.addItem(new ItemStack(ModFarkle.DICE.get(), 6));
        Minecraft mc = host.attachClient(dan);
        // Before the match the HUD still draws the crosshair; the check inside the loop shows the
        // board screen takes it away.
        assertTrue(host.frame().hud().textures.contains(FarkleExample.CROSSHAIR_SPRITE));
        // Target 1000 where a single 1 or 5 scores 10000: the first bank wins.
        host.send(dan, new FarkleSetupPayload(desk, 1, 1000, 0, false,
                new HandScores(10000, 10000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        host.rightClick(dan, desk);
        host.send(dan, new FarklePickConfirmPayload(desk,
                Collections.nCopies(6, BuiltInRegistries.ITEM.getKey(ModFarkle.DICE.get()))));
        mc.screen.onClose();   // the picker closes after its confirm; the board screen then opens by itself
        FarkleTable table = FarkleTables.client(desk);
        Seat seat = table.driver().seatOf(dan.getUUID());

        Random walk = new Random(3);
        // Twenty turns bound the loop. It stops early once a bank presentation is active, which
        // here follows the first bank.
        for (int turn = 0; turn < 20 && !BankPresentation.isActive(); turn++) {
            // The pour: the cup shakes (first-person cup instead of hands) while the seat's dice stay hidden.
            tickUntil(host, () -> PourPresentation.hides(desk, seat));
            // Two extra ticks move the frame past the pour's first tick before it is inspected.
            host.tick(2);
            FarkleExample.Frame pour = host.frame();
            assertTrue(PlayerCupShake.isActive(dan.getUUID()));
            assertTrue(pour.hands().isEmpty());
            assertEquals(List.of(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND),
                    pour.submitted().items.stream().map(SubmitNodeCollector.SubmittedItem::context).toList());
            tickUntil(host, () -> !PourPresentation.hides(desk, seat));
            assertTrue(mc.screen instanceof FarkleBoardScreen);
            assertFalse(host.frame().hud().textures.contains(FarkleExample.CROSSHAIR_SPRITE));

            // pips is read once per turn, after the pour, and cursor() indexes into it; the walk
            // below relies on that array order matching the cursor's indexing.
            int[] pips = table.game().unarranged(seat);
            assertFrameMatches(host.frame(), table, seat, desk);
            host.send(dan, new FarkleActionPayload(desk, FarkleActionPayload.Kind.MOVE, 0));
            // One MOVE in direction 0, then up to 200 random directions, stopping as soon as the
            // cursor sits on a 1 or 5. Random(3) makes the walk repeatable, though the dice come
            // from the game.
            for (int step = 0; step < 200 && !scores(pips[table.driver().cursor()]); step++) {
                host.send(dan, new FarkleActionPayload(desk, FarkleActionPayload.Kind.MOVE, walk.nextInt(4)));
            }
            // Rechecked because the walk may use all 200 steps without reaching a scoring die. In
            // that case nothing is sent and the loop waits for the next pour.
            if (scores(pips[table.driver().cursor()])) {
                host.send(dan, new FarkleActionPayload(desk, FarkleActionPayload.Kind.TOGGLE, 0));
                // After the toggle the die under the cursor is both marked and cursored, so its
                // spot must now appear twice among the rings.
                assertFrameMatches(host.frame(), table, seat, desk);
                host.send(dan, new FarkleActionPayload(desk, FarkleActionPayload.Kind.BANK, 0));
            }
        }
        // The bank: the summary plays the turn's scoring throw, then the win's presentation starts.
        assertEquals(desk, BankPresentation.focusDesk());
        // 10000 is the value given to a single 1 or 5 in the HandScores sent at setup.
        assertEquals(10000, TurnScoreFeed.stepsForBank().get(0).points());
        tickUntil(host, VictoryPresentation::isActive);
        assertTrue(VictoryPresentation.isWinner("Dan"));
    }

    /** The frame submitted every die of the table and one ring per marked die and one for the cursor, at its spot. */
    private static void assertFrameMatches(FarkleExample.Frame frame, FarkleTable table, Seat seat, BlockPos desk) {
        // Every die of the seat counts, unarranged or already arranged. The submitted items must
        // be exactly that many plain dice.
        int dice = table.game().unarranged(seat).length + table.game().arranged(seat).size();
        assertEquals(Collections.nCopies(dice, ModFarkle.DICE.get()),
                frame.submitted().items.stream().map(i -> i.stack().getItem()).toList());
        List<DiceLayout.SeatSpot> spots = table.game().unarrangedSpots(seat);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < spots.size(); i++) {
            // A die can take two rings. For example, die 2 marked with the cursor on it adds its
            // spot twice, while an unmarked die away from the cursor adds none.
            int rings = (table.driver().isMarked(i) ? 1 : 0) + (table.driver().cursor() == i ? 1 : 0);
            for (int r = 0; r < rings; r++) {
                expected.add(at(desk.getX() + spots.get(i).localX(), desk.getZ() + spots.get(i).localZ()));
            }
        }
        // Geometry poses are camera-relative, so adding the camera position back to the
        // translation entries m30 and m32 gives world x and z.
        Vec3 cam = frame.level().cameraRenderState.pos;
        List<String> drawn = frame.submitted().geometry.stream()
                .map(g -> at(g.pose().m30() + cam.x, g.pose().m32() + cam.z)).toList();
        // Both lists are sorted, so only which ring spots appear and how often is compared, not
        // the drawing order.
        assertEquals(expected.stream().sorted().toList(), drawn.stream().sorted().toList());
    }

    private static String at(double x, double z) {
        // Rounding to three decimals lets the layout's spot and the pose's translation compare
        // equal despite float error.
        return String.format("%.3f %.3f", x, z);
    }

    private static boolean scores(int pip) {
        return pip == 1 || pip == 5;
    }
}
