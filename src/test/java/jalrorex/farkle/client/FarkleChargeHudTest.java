/*
 * Sets up a desk with six warped dice, picks them by clicking the picker and confirms. It then
 * ticks until the charge HUD is active for the desk. Holding Space for 300 ms must send exactly
 * two charge-input payloads: a begin, then a release whose millis lies in [300, 1000). The grade
 * in the last close payload the server sent must then appear as a charge texture on the HUD. Five
 * ticks later it must also be the server table's charge grade, with all six dice in play for the
 * seat.
 */
package jalrorex.farkle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.client.gui.FarkleBoardScreen;
import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.game.ChargeBar;
import jalrorex.farkle.game.DeskOccupancy;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.Seat;
import jalrorex.farkle.network.FarkleChargeClosePayload;
import jalrorex.farkle.network.FarkleChargeInputPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 19: the charge bar of the local player's opening pour, held and let go with Space (desks at x 9630-9639). */
class FarkleChargeHudTest {
    @Test
    void holdingAndReleasingSpaceChargesTheRollWithTheShownGrade() {
        FarkleExample.Host host = FarkleExample.boot();
        BlockPos desk = new BlockPos(9630, 64, 0);
        ServerPlayer ana = host.addPlayer("Ana", 9630.5, 64, 1.5);
        host.placeDesk(ana, desk);
        ana.addItem(new ItemStack(ModFarkle.DICE_WARPED.get(), 6));   // warped dice charge the opening pour
        Minecraft mc = host.attachClient(ana);
        host.rightClick(ana, desk);
        for (int i = 0; i < 6; i++) {
            // Six clicks on the single row's stepper raise the chosen count to six, the number
            // Confirm needs.
            host.click(mc.screen.width / 2 + 89, mc.screen.height / 2 - 33);   // the picker's only ">"
        }
        host.click(mc.screen.width / 2, mc.screen.height / 2 + 92);            // its Confirm
        // The loop only waits, for up to 400 ticks; the asserts after it fail if the HUD never
        // became active.
        for (int i = 0; i < 400 && !FarkleChargeHud.active(desk); i++) {
            host.tick();
        }
        assertInstanceOf(FarkleBoardScreen.class, mc.screen);
        assertTrue(FarkleChargeHud.active(desk));
        assertTrue(host.drawGui(0, 0).texts.contains("Hold Space to charge, release to roll"));

        List<CustomPacketPayload> sent = mc.getConnection().sent;
        // Counting from the current size isolates the payloads that the Space hold itself sends.
        int before = sent.size();
        host.hold(GLFW.GLFW_KEY_SPACE, 300);
        assertEquals(2, sent.size() - before);
        FarkleChargeInputPayload begin = assertInstanceOf(FarkleChargeInputPayload.class, sent.get(before));
        FarkleChargeInputPayload release = assertInstanceOf(FarkleChargeInputPayload.class, sent.get(before + 1));
        // The release carries the hold time the client measured. It must cover the 300 ms held and
        // stay below 1000.
        assertTrue(begin.begin() && !release.begin() && release.millis() >= 300 && release.millis() < 1000);

        // The server closes the bar with the grade the client showed, and the pour is played under it.
        ChargeBar.Grade grade = ana.connection.received.stream().filter(FarkleChargeClosePayload.class::isInstance)
                .map(p -> ((FarkleChargeClosePayload) p).grade()).reduce((a, b) -> b).orElseThrow();
        // The texture path comes from the grade's enum name in lower case: a grade named X maps to
        // textures/gui/charge/x.png.
        assertTrue(host.drawGui(0, 0).textures.contains(Identifier.fromNamespaceAndPath("farkle",
                "textures/gui/charge/" + grade.name().toLowerCase() + ".png")));
        host.tick(5);
        // This reads the server's own table, keyed by dimension and desk position, rather than the
        // client copy.
        FarkleTable table = FarkleTables.serverTables().get(new DeskOccupancy.DeskKey(Level.OVERWORLD, desk));
        assertEquals(grade, table.driver().chargeGrade());
        Seat seat = table.driver().seatOf(ana.getUUID());
        // Unarranged and arranged dice together must still be the six that were picked.
        assertEquals(6, table.game().unarranged(seat).length + table.game().arranged(seat).size());
    }
}
