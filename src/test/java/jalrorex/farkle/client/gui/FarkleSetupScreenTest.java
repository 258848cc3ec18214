/*
 * Drives the desk setup screen end to end on a booted example host. A sneaking right-click opens
 * the screen on an attached client, button clicks change the settings, and the test then reads the
 * desk block entity to see what reached the server. A second desk with a running match checks the
 * locked case, where clicks neither add outgoing packets nor change the desk. Buttons are found by
 * label and position among equal labels, so the indexes below follow the screen's widget order.
 */
package jalrorex.farkle.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.block.FarkleDeskBlockEntity;
import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.network.FarklePickConfirmPayload;
import jalrorex.farkle.network.FarkleSetupPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 17: the desk setup screen, opened by a sneaking right-click and driven by clicks (desks at x 9610-9619). */
class FarkleSetupScreenTest {
    @Test
    void sneakClickOpensSetupWhoseButtonsSetTheDeskUnlessAMatchRuns() {
        FarkleExample.Host host = FarkleExample.boot();
        BlockPos desk = new BlockPos(9610, 64, 0);
        ServerPlayer ana = host.addPlayer("Ana", 9610.5, 64, 1.5);
        host.placeDesk(ana, desk);
        Minecraft mc = host.attachClient(ana);
        // The shift key is set before the right-click, and the next assertion expects that click
        // to open the setup screen.
        ana.setShiftKeyDown(true);
        host.rightClick(ana, desk);
        Screen setup = assertInstanceOf(FarkleSetupScreen.class, mc.screen);

        // The Blitz preset comes first so the later "+" clicks start from known values; the three
        // "+" buttons on the main page are told apart by index 0, 1 and 2.
        click(host, setup, "Blitz", 0);          // 2000 / 0 / standard hands
        click(host, setup, "+", 0);              // players 1 -> 2
        click(host, setup, "+", 1);              // target +1000
        click(host, setup, "+", 2);              // opening +50
        click(host, setup, "Villager fill: Off", 0);
        // On the hands page the first "+" belongs to entry 0, so after Back and Done that entry
        // should be 10 above the standard chart.
        click(host, setup, "Hands", 0);
        click(host, setup, "+", 0);              // single 1: +10
        click(host, setup, "Back", 0);
        click(host, setup, "Done", 0);
        assertNull(mc.screen);
        // Done closes the screen, and every packet the client sent during the session must be a
        // setup payload.
        assertTrue(mc.getConnection().sent.stream().allMatch(FarkleSetupPayload.class::isInstance));
        FarkleDeskBlockEntity settings = (FarkleDeskBlockEntity) host.overworld().getBlockEntity(desk);
        // Worked: Blitz sets 2000, one target "+" gives 3000; opening goes from 0 to 50; players
        // go from 1 to 2; and the fill toggle that read Off now reads true.
        assertEquals(List.of(2, 3000, 50, true), List.of(settings.players(), settings.targetScore(),
                settings.openingScore(), settings.botFill()));
        assertEquals(HandScores.STANDARD.with(0, HandScores.STANDARD.get(0) + 10), settings.hands());

        // Bob plays alone at a second desk: Ana's setup screen there is locked and sends nothing.
        BlockPos busy = new BlockPos(9615, 64, 0);
        // Bob sits alone and confirms six plain dice, so a match is running at the busy desk
        // before Ana opens its setup.
        ServerPlayer bob = host.addPlayer("Bob", 9615.5, 64, 1.5);
        host.placeDesk(bob, busy);
        bob.addItem(new ItemStack(ModFarkle.DICE.get(), 6));
        host.rightClick(bob, busy);
        host.send(bob, new FarklePickConfirmPayload(busy,
                Collections.nCopies(6, BuiltInRegistries.ITEM.getKey(ModFarkle.DICE.get()))));
        // The sent count is snapshotted here, so the check after the clicks proves the locked
        // screen sent nothing.
        int sent = mc.getConnection().sent.size();
        host.rightClick(ana, busy);
        setup = assertInstanceOf(FarkleSetupScreen.class, mc.screen);
        for (Button button : setup.widgets()) {
            // Hands and Done are skipped so every click lands on the main page and the screen
            // stays open for the text check.
            if (!List.of("Hands", "Done").contains(button.getMessage().getString())) {
                host.click(button.getX() + 1, button.getY() + 1);
            }
        }
        assertEquals(sent, mc.getConnection().sent.size());
        // Bob never sent a setup, so the target of 10000 shows that none of Ana's clicks changed
        // the desk.
        assertEquals(10000, ((FarkleDeskBlockEntity) host.overworld().getBlockEntity(busy)).targetScore());
        assertTrue(host.drawGui(0, 0).texts.contains("The desk can't be set up while a match is on."));
    }

    /** Clicks the middle of the n-th button with that label. */
    private static void click(FarkleExample.Host host, Screen screen, String label, int n) {
        // skip(n) picks the n-th button with the label in widget order, and orElseThrow fails the
        // test if there are fewer; the click goes to the button's centre in fractional
        // coordinates.
        Button button = screen.widgets().stream().filter(b -> b.getMessage().getString().equals(label))
                .skip(n).findFirst().orElseThrow();
        host.click(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0);
    }
}
