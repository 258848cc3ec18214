/*
 * Checks FarkleRules scoring directly on pip arrays, first with the standard chart and then with
 * named and edited HandScores charts. The last test checks the opening threshold through a real
 * GameDriver on a table that is never placed in the world.
 */
package jalrorex.farkle.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrorex.farkle.example.FarkleExample;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.Test;

/** The scoring rules the turns rest on, beyond the single 1 the turn tests keep, and the opening threshold. */
class FarkleRulesTest {
    @Test
    void standardHandsScoreWholeSelectionsOnly() {
        assertEquals(1500, FarkleRules.score(new int[] {3, 1, 2, 6, 5, 4})); // straight
        assertEquals(1500, FarkleRules.score(new int[] {2, 6, 3, 2, 6, 3})); // three pairs
        assertEquals(2500, FarkleRules.score(new int[] {4, 2, 4, 2, 4, 2})); // two triplets
        assertEquals(2000, FarkleRules.score(new int[] {1, 1, 1, 1})); // a fourth 1 doubles the 1000
        // Worked: three 2s give 200, the 1 gives 100 and each 5 gives 50, for 400 in all.
        assertEquals(400, FarkleRules.score(new int[] {2, 5, 2, 1, 2, 5})); // 200 + 100 + 2 x 50
        assertEquals(0, FarkleRules.score(new int[] {1, 5, 6})); // a dead 6 spoils the selection
        assertTrue(FarkleRules.isBust(new int[] {2, 2, 3, 4, 6, 6}));
        assertFalse(FarkleRules.isBust(new int[] {3, 3, 3, 2}));
    }

    @Test
    void tableChartsChangeWhatScores() {
        HandScores noGrow = HandScores.STANDARD.with(4, 0);
        // Zeroing entry 4 leaves three 3s at 300, but adding a fourth 3 drops the whole selection
        // to 0.
        assertEquals(300, FarkleRules.score(new int[] {3, 3, 3}, noGrow));
        assertEquals(0, FarkleRules.score(new int[] {3, 3, 3, 3}, noGrow));
        assertEquals(500, FarkleRules.score(new int[] {5, 4, 3, 2, 1}, HandScores.KINGDOM)); // low run
        assertEquals(750, FarkleRules.score(new int[] {2, 3, 4, 5, 6}, HandScores.KINGDOM)); // high run
        // Under KINGDOM the spare 1 spoils the run; CRAZY counts it: 500 for the low run plus 100
        // for the 1 is 600.
        assertEquals(0, FarkleRules.score(new int[] {1, 2, 3, 4, 5, 1}, HandScores.KINGDOM));
        assertEquals(600, FarkleRules.score(new int[] {1, 2, 3, 4, 5, 1}, HandScores.CRAZY)); // a spare 1 rides along
        assertEquals(0, FarkleRules.score(new int[] {1, 2, 3, 4, 5, 6}, HandScores.NO_STRAIGHT));
        HandScores noSingleOne = HandScores.STANDARD.with(0, 0);
        // With entry 0 at zero, nothing in 1, 2, 3, 4, 6, 6 scores, so the pour is a bust.
        assertTrue(FarkleRules.isBust(new int[] {1, 2, 3, 4, 6, 6}, noSingleOne));
    }

    @Test
    void theOpeningScoreGatesOnlyTheFirstBank() {
        FarkleExample.Host host = FarkleExample.boot();
        ServerPlayer player = host.addPlayer("Rules-Opener", 0, 64, 0);
        FarkleTable table = new FarkleTable();
        GameDriver driver = table.driver();
        // The threshold is set on the driver before the player joins and the table begins.
        driver.setOpeningScore(500);
        driver.join(table.game(), player, Seat.NORTH);
        table.begin(Seat.NORTH);
        RandomSource random = RandomSource.create(1L);
        driver.act(table.game(), player.getUUID(), GameDriver.Action.ROLL, 0, random);
        // The opening roll comes first; the forced dice then replace it, and TOGGLE at index 0
        // marks the 1.
        table.game().setUnarranged(Seat.NORTH, 1L, new int[] {1, 2, 3, 4, 6, 6});
        driver.act(table.game(), player.getUUID(), GameDriver.Action.TOGGLE, 0, random);

        // A 100-point bank with nothing on the board is below 500, so it is refused with the
        // opening message and 500 as its first argument.
        GameDriver.Result refused = driver.act(table.game(), player.getUUID(), GameDriver.Action.BANK, 0, random);
        assertEquals("farkle.msg.opening", refused.message());
        assertEquals(500, refused.args()[0]);
        assertEquals(0, table.game().score(Seat.NORTH));
        // With 50 already on the board, the same 100-point bank is accepted: 50 plus 100 gives
        // 150.
        table.game().setScore(Seat.NORTH, 50); // once on the board, any bank counts
        assertTrue(driver.act(table.game(), player.getUUID(), GameDriver.Action.BANK, 0, random).changed());
        assertEquals(150, table.game().score(Seat.NORTH));
    }
}
