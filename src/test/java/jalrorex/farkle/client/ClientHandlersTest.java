/*
 * Runs the client side against a host with a client attached, so the server's packets reach the
 * client handlers. The tests read the effects on the Minecraft client: toasts, open screens, emote
 * bubble rendering, the charge HUD, table rendering and the victory presentation. The first test
 * covers the range check and the pick screen. The second plays a one-seat match whose hand table
 * makes the first banked 1 or 5 win, turning over turns until the victory presentation starts.
 */
package jalrorex.farkle.client;

import static jalrorex.farkle.client.HostTicks.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Random;

import jalrorex.farkle.client.emote.FarkleEmoteBubbles;
import jalrorex.farkle.client.gui.FarkleDicePickScreen;
import jalrorex.farkle.emote.FarkleEmote;
import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.Seat;
import jalrorex.farkle.network.FarkleActionPayload;
import jalrorex.farkle.network.FarkleChargeInputPayload;
import jalrorex.farkle.network.FarkleEmotePayload;
import jalrorex.farkle.network.FarklePickConfirmPayload;
import jalrorex.farkle.network.FarkleSetupPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 15: the client handlers, each reached by its payload as the server sends it to the attached client. */
class ClientHandlersTest {
    @Test
    void noticeBecomesToastAndPickScreenOpensAndCloses() {
        FarkleExample.Host host = FarkleExample.boot();
        BlockPos desk = new BlockPos(9000, 64, 0);
        // The player starts ten blocks from the desk on z, too far for the right-click below, so
        // the server's notice shows up as a toast.
        ServerPlayer ana = host.addPlayer("Ana", 9000.5, 64, 10);
        host.placeDesk(ana, desk);
        Minecraft mc = host.attachClient(ana);

        host.rightClick(ana, desk);
        assertEquals("You are too far from the desk.", mc.getToastManager().toasts.get(0).title().getString());

        // Two blocks away is close enough, and the same right-click now opens the pick screen for
        // this desk.
        ana.setPos(9000.5, 64, 2);
        host.rightClick(ana, desk);
        assertEquals(desk, assertInstanceOf(FarkleDicePickScreen.class, mc.screen).deskPos());

        // Walking away: the server drops the pick and closes the screen; the screen sends no cancel back.
        ana.setPos(9000.5, 64, 10);
        host.tick();
        assertNull(mc.screen);
        // An empty sent list shows the closed screen sent no cancel, and a single toast shows no
        // new notice was raised.
        assertTrue(mc.getConnection().sent.isEmpty());
        assertEquals(1, mc.getToastManager().toasts.size());
    }

    @Test
    void soloMatchReachesTableRendererChargeHudEmotesAndVictory() {
        FarkleExample.Host host = FarkleExample.boot();
        BlockPos desk = new BlockPos(9100, 64, 0);
        ServerPlayer bea = host.addPlayer("Bea", 9100.5, 64, 2);
        host.placeDesk(bea, desk);
        Identifier warped = Identifier.fromNamespaceAndPath("farkle", "dice_warped");
        bea.addItem(new ItemStack(BuiltInRegistries.ITEM.getValue(warped), 6));
        Minecraft mc = host.attachClient(bea);
        // Target 1000 where a single 1 or 5 scores 10000: the first bank wins.
        host.send(bea, new FarkleSetupPayload(desk, 1, 1000, 0, false,
                new HandScores(10000, 10000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        host.rightClick(bea, desk);
        host.send(bea, new FarklePickConfirmPayload(desk, Collections.nCopies(6, warped)));
        mc.screen.onClose();   // the picker closes after its confirm; the board screen then opens by itself

        // FarkleTables.client reads the client's copy of the table, so these checks prove the
        // match state reached the client.
        FarkleTable table = FarkleTables.client(desk);
        assertTrue(table.started() && table.driver().seated(bea.getUUID()));
        Seat seat = table.driver().seatOf(bea.getUUID());

        host.send(bea, new FarkleEmotePayload(desk, "nice_play"));
        host.tick(6);   // the bubble fades in over five ticks
        // A 427 by 240 extractor records the textures and texts drawn into it, which the
        // assertions below search.
        GuiGraphicsExtractor gui = new GuiGraphicsExtractor(427, 240);
        FarkleEmoteBubbles.render(gui, mc.font, 427, 240, desk);
        assertTrue(gui.textures.contains(FarkleEmote.NICE_PLAY.texture()));
        assertTrue(gui.texts.stream().anyMatch(t -> t.contains("Bea")));

        Random walk = new Random(1);
        boolean rendered = false;
        // At most 20 turns, stopping as soon as the victory presentation is active.
        for (int turn = 0; turn < 20 && !VictoryPresentation.isActive(); turn++) {
            // Six warped dice charge the opening pour: the bar opens for the roller, the release closes it.
            tickUntil(host, () -> FarkleChargeHud.active(desk));
            // A press followed by a release, both with value 0; the HUD must be closed right after
            // the release.
            host.send(bea, new FarkleChargeInputPayload(desk, true, 0));
            host.send(bea, new FarkleChargeInputPayload(desk, false, 0));
            assertFalse(FarkleChargeHud.active(desk));
            int[] pips = table.game().unarranged(seat);
            assertEquals(6, pips.length);
            if (!rendered) {
                // Items are counted once, on the first turn, after the pour presentation stops
                // hiding this seat's dice; all six warped dice must then have been submitted to
                // the frame.
                tickUntil(host, () -> !PourPresentation.hides(desk, seat));
                assertEquals(6, host.frame().submitted().items.stream()
                        .filter(s -> s.stack().getItem() == BuiltInRegistries.ITEM.getValue(warped))
                        .count());
                rendered = true;
            }
            // Walk the cursor at random until it rests on a 1 or a 5.
            host.send(bea, new FarkleActionPayload(desk, FarkleActionPayload.Kind.MOVE, 0));
            // At most 200 random steps, stopping once the die under the cursor is a 1 or a 5.
            for (int step = 0; step < 200 && !scores(pips[table.driver().cursor()]); step++) {
                host.send(bea, new FarkleActionPayload(desk, FarkleActionPayload.Kind.MOVE, walk.nextInt(4)));
            }
            // Banking one scoring die gives 10000 under this hand table, past the 1000 target, so
            // the bank ends the match and the presentation starts.
            if (scores(pips[table.driver().cursor()])) {
                host.send(bea, new FarkleActionPayload(desk, FarkleActionPayload.Kind.TOGGLE, 0));
                host.send(bea, new FarkleActionPayload(desk, FarkleActionPayload.Kind.BANK, 0));
                tickUntil(host, VictoryPresentation::isActive);
            }
        }
        // The presentation must focus this desk and name the seated player as winner.
        assertEquals(desk, VictoryPresentation.focusDesk());
        assertTrue(VictoryPresentation.isWinner("Bea"));
    }

    /**
     * Under the hand table set above, only a single 1 or 5 scores.
     */
    private static boolean scores(int pip) {
        return pip == 1 || pip == 5;
    }
}
