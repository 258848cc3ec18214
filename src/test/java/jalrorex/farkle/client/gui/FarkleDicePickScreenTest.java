/*
 * Gives the player four plain dice, a cup and three gold dice, then opens the dice picker by
 * right-clicking the desk. Escape closes it, and the test checks the cancel payload and the pick
 * count dropping from one to zero. Reopened, the picker must list the two dice kinds without the
 * cup. Stepper clicks choose four plain and two gold dice, with Confirm inactive at five and a
 * seventh die refused. Confirming sends the six identifiers in row order, closes the screen and
 * seats the player on the server table.
 */
package jalrorex.farkle.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.game.DeskOccupancy;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.network.FarklePickCancelPayload;
import jalrorex.farkle.network.FarklePickConfirmPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 16: the dice pick screen, driven by clicks and keys (desks at x 9600-9699). */
class FarkleDicePickScreenTest {
    @Test
    void listsDiceByKindStepsToSixConfirmsOrCancels() {
        FarkleExample.Host host = FarkleExample.boot();
        BlockPos desk = new BlockPos(9600, 64, 0);
        DeskOccupancy.DeskKey key = new DeskOccupancy.DeskKey(Level.OVERWORLD, desk);
        ServerPlayer ana = host.addPlayer("Ana", 9600.5, 64, 1.5);
        host.placeDesk(ana, desk);
        ana.addItem(new ItemStack(ModFarkle.DICE.get(), 4));
        ana.addItem(new ItemStack(ModFarkle.DICE_CUP.get()));
        ana.addItem(new ItemStack(ModFarkle.DICE_GOLD.get(), 3));
        Minecraft mc = host.attachClient(ana);

        // Escape closes the picker unconfirmed: the cancel goes out and the seat is given back.
        host.rightClick(ana, desk);
        // While the picker is open, the desk counts one pick in progress.
        assertEquals(1, FarkleTables.pickCount(key));
        host.press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.screen);
        assertInstanceOf(FarklePickCancelPayload.class, mc.getConnection().sent.getLast());
        assertEquals(0, FarkleTables.pickCount(key));

        host.rightClick(ana, desk);
        FarkleDicePickScreen picker = assertInstanceOf(FarkleDicePickScreen.class, mc.screen);
        // One line per kind of die, the cup left out.
        assertEquals(List.of(ModFarkle.DICE.get(), ModFarkle.DICE_GOLD.get()),
                host.drawGui(0, 0).items.stream().map(ItemStack::getItem).toList());
        // The picker's first widget is taken to be its Confirm button.
        Button confirm = picker.widgets().getFirst();
        for (int i = 0; i < 4; i++) {
            plus(host, picker, 0);
        }
        plus(host, picker, 1);
        assertFalse(confirm.active);
        // Clicking the inactive button sends nothing, so the last payload is still the earlier
        // cancel.
        host.click(confirm.getX() + 5, confirm.getY() + 5);   // five chosen: nothing is sent
        assertTrue(mc.getConnection().sent.getLast() instanceof FarklePickCancelPayload);
        for (int i = 0; i < 3; i++) {
            // Worked: four plain plus one gold makes five. The next gold click makes six, and the
            // last would make seven, so the total stays six.
            plus(host, picker, 1);   // the third would make seven: refused
        }
        host.drawGui(0, 0);
        assertTrue(confirm.active);
        host.click(confirm.getX() + 5, confirm.getY() + 5);

        Identifier plain = BuiltInRegistries.ITEM.getKey(ModFarkle.DICE.get());
        Identifier gold = BuiltInRegistries.ITEM.getKey(ModFarkle.DICE_GOLD.get());
        // Identifiers follow row order: four plain dice, then the two gold ones.
        assertEquals(List.of(plain, plain, plain, plain, gold, gold),
                assertInstanceOf(FarklePickConfirmPayload.class, mc.getConnection().sent.getLast()).dice());
        assertNull(mc.screen);
        assertTrue(FarkleTables.serverTables().get(key).driver().seated(ana.getUUID()));
    }

    /** Clicks the ">" stepper of a list row (the picker's layout: a 220x208 panel centred, rows of 22 from y+60). */
    private static void plus(FarkleExample.Host host, FarkleDicePickScreen picker, int row) {
        // Worked: on a 320x240 screen, left is 50 and top is 16. Row 1's ">" is then clicked at
        // (249, 16 + 60 + 22 + 11 = 109), the 11 being the middle of the 22-pixel row.
        int left = (picker.width - 220) / 2;
        int top = (picker.height - 208) / 2;
        host.click(left + 199, top + 60 + row * 22 + 11);
    }
}
