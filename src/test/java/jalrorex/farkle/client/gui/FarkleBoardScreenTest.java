/*
 * Plays a solo match purely through input. It picks six dice by clicks and sees the board open one
 * tick after confirming. G sends the first emote and closes the emote picker, and holding T shows
 * the scoring help. Turns are then played with WASD moves, E toggles, F once to roll and Q to
 * bank, until the seat's score rises above zero. Each key is checked against the last payload
 * sent, and state is polled through FarkleBoardView captures. Holding Escape 450 ms sends LEAVE,
 * closes the screen and removes the server table.
 */
package jalrorex.farkle.client.gui;

import static jalrorex.farkle.client.HostTicks.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.emote.FarkleEmote;
import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.game.DeskOccupancy;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.Seat;
import jalrorex.farkle.network.FarkleActionPayload;
import jalrorex.farkle.network.FarkleActionPayload.Kind;
import jalrorex.farkle.network.FarkleEmotePayload;
import jalrorex.farkle.network.FarkleSetupPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 18: the board screen opens by itself and its keys play a solo match (desks at x 9620-9629). */
class FarkleBoardScreenTest {
    /**
     * Indexed by direction: a random 0 to 3 picks the key, and the MOVE payload must carry that
     * same index. Reordering these keys breaks the payload assertion.
     */
    private static final int[] MOVE_KEYS = {GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_D};

    @Test
    void boardOpensAndItsKeysMoveMarkRollBankEmoteHelpAndLeave() {
        FarkleExample.Host host = FarkleExample.boot();
        BlockPos desk = new BlockPos(9620, 64, 0);
        ServerPlayer ana = host.addPlayer("Ana", 9620.5, 64, 1.5);
        host.placeDesk(ana, desk);
        ana.addItem(new ItemStack(ModFarkle.DICE.get(), 6));
        Minecraft mc = host.attachClient(ana);
        host.send(ana, new FarkleSetupPayload(desk, 1, 10000, 0, false, HandScores.STANDARD));
        host.rightClick(ana, desk);
        FarkleDicePickScreen picker = assertInstanceOf(FarkleDicePickScreen.class, mc.screen);
        for (int i = 0; i < 6; i++) {
            host.click(picker.width / 2 + 89, picker.height / 2 - 33);   // the ">" of the only row
        }
        host.click(picker.width / 2, picker.height / 2 + 92);            // Confirm
        // Confirm closes the picker first; the board only appears after the next tick.
        assertNull(mc.screen);
        host.tick();
        FarkleBoardScreen board = assertInstanceOf(FarkleBoardScreen.class, mc.screen);
        assertTrue(host.drawGui(0, 0).texts.contains("Ana (you)"));   // the scoreboard

        // G opens the emote picker; a click on its first cell sends that emote and closes it.
        host.press(GLFW.GLFW_KEY_G);
        Identifier lastCell = FarkleEmote.ALL.getLast().texture();
        assertTrue(host.drawGui(0, 0).textures.contains(lastCell));
        // The overlay's origin comes from its own static layout helpers, fed the board's size; the
        // offset (20, 30) from it is taken as the first cell.
        int left = FarkleEmotePickerOverlay.left(board.width, board.width - 4);
        int top = FarkleEmotePickerOverlay.top(board.height - 100);
        host.click(left + 20, top + 30);
        assertEquals(FarkleEmote.ALL.getFirst().id(),
                assertInstanceOf(FarkleEmotePayload.class, mc.getConnection().sent.getLast()).emoteId());
        assertFalse(host.drawGui(0, 0).textures.contains(lastCell));
        // T held a quarter second shows the scoring help while it is down.
        host.press(GLFW.GLFW_KEY_T);
        // A real sleep, because the help depends on how long T is held rather than on ticks; 300
        // ms passes the quarter second.
        sleep(300);
        assertTrue(host.drawGui(0, 0).texts.contains("Scoring"));
        host.release(GLFW.GLFW_KEY_T);
        assertFalse(host.drawGui(0, 0).texts.contains("Scoring"));

        FarkleTable table = FarkleTables.client(desk);
        Seat seat = table.driver().seatOf(ana.getUUID());
        Random walk = new Random(7);
        boolean rolled = false;
        // The loop ends once the seat has any score, with 40 turns as the cap.
        for (int turn = 0; turn < 40 && table.game().score(seat) == 0; turn++) {
            tickUntil(host, () -> view(desk, ana).canSelect());
            // The dice are the world's random: a roll may score only as a set, so mark the whole set.
            boolean[] want = scoring(table.game().unarranged(seat));
            for (int die = 0; die < want.length; die++) {
                if (!want[die]) {
                    continue;
                }
                // Up to 1000 random moves per die, each press checked against the MOVE payload it
                // sent.
                for (int step = 0; step < 1000 && table.driver().cursor() != die; step++) {
                    int dir = walk.nextInt(4);
                    host.press(MOVE_KEYS[dir]);
                    assertEquals(new FarkleActionPayload(desk, Kind.MOVE, dir), mc.getConnection().sent.getLast());
                }
                assertEquals(die, table.driver().cursor());
                tap(host, GLFW.GLFW_KEY_E);
                assertEquals(Kind.TOGGLE, last(mc).kind());
                assertTrue(table.driver().isMarked(die));
            }
            // The first pass through marks dice and presses F to roll; every later pass marks and
            // presses Q to bank, which should end the loop with a score.
            if (!rolled) {
                tickUntil(host, () -> view(desk, ana).canRoll());
                tap(host, GLFW.GLFW_KEY_F);
                assertEquals(Kind.ROLL, last(mc).kind());
                rolled = true;
            } else {
                tickUntil(host, () -> view(desk, ana).canBank());
                tap(host, GLFW.GLFW_KEY_Q);
                assertEquals(Kind.BANK, last(mc).kind());
            }
        }
        assertTrue(table.game().score(seat) > 0);

        // Escape held past its 0.4 s leaves the match and closes the board, which stays closed.
        host.hold(GLFW.GLFW_KEY_ESCAPE, 450);
        assertEquals(Kind.LEAVE, last(mc).kind());
        assertNull(mc.screen);
        // After leaving, the server no longer holds a table for this desk.
        assertNull(FarkleTables.serverTables().get(new DeskOccupancy.DeskKey(Level.OVERWORLD, desk)));
        // Three ticks later the screen is still closed, unlike after the confirm, when a single
        // tick opened the board.
        host.tick(3);
        assertNull(mc.screen);
    }

    private static FarkleBoardView view(BlockPos desk, ServerPlayer player) {
        // A fresh capture on each call, so tickUntil sees the current client state.
        return FarkleBoardView.capture(desk, player.getUUID());
    }

    private static FarkleActionPayload last(Minecraft mc) {
        return assertInstanceOf(FarkleActionPayload.class, mc.getConnection().sent.getLast());
    }

    /** Dice to mark: one lone 1 or 5, else every die of a face rolled three times or more, else all (three pairs). */
    private static boolean[] scoring(int[] pips) {
        boolean[] want = new boolean[pips.length];
        // Indexed by face 1 to 6; slot 0 stays unused.
        int[] count = new int[7];
        for (int i = 0; i < pips.length; i++) {
            // Returns at the first 1 or 5 seen: for {2, 5, 5, 3, 4, 6} only index 1 is marked.
            if (pips[i] == 1 || pips[i] == 5) {
                want[i] = true;
                return want;
            }
            count[pips[i]]++;
        }
        int set = 0;
        for (int face = 1; face <= 6; face++) {
            // Later faces overwrite earlier ones, so with two triples the higher face wins: {2, 2,
            // 2, 4, 4, 4} sets 4.
            set = count[face] >= 3 ? face : set;
        }
        for (int i = 0; i < pips.length; i++) {
            // With no triple, set stays 0 and every die is marked, which covers the three-pairs
            // roll.
            want[i] = set == 0 || pips[i] == set;
        }
        return want;
    }

    private static void tap(FarkleExample.Host host, int key) {
        // Press and release happen with no tick between them.
        host.press(key);
        host.release(key);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt turns into a test failure instead of a silently short wait.
            throw new AssertionError(e);
        }
    }
}
