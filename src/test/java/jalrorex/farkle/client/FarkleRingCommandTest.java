/*
 * Types the farklering client command through the host and compares its text replies. Reset yields
 * the default line, and a bare query repeats it. Setting the cursor and then the marked colour
 * shows both colours in one line. Out-of-range values are refused by the float arguments and leave
 * the colours unchanged, and reset restores the defaults.
 */
package jalrorex.farkle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jalrorex.farkle.example.FarkleExample;
import org.junit.jupiter.api.Test;

/** Job 22: the /farklering client command, typed through the client dispatcher. */
class FarkleRingCommandTest {
    @Test
    void ringCommandShowsSetsRefusesAndResetsTheColours() {
        FarkleExample.Host host = FarkleExample.boot();
        // The reset's own reply is taken as the defaults, so the test never hard-codes the default
        // values.
        String defaults = host.type("farklering reset").getFirst();
        assertEquals(List.of(defaults), host.type("farklering"));

        assertTrue(host.type("farklering cursor 120 0.5 1").getFirst().startsWith("cursor H=120.0 S=0.50 V=1.00 "));
        String set = host.type("farklering marked 300 1 0.25").getFirst();
        // The second set keeps the first: the same reply still shows the cursor colour set just
        // before.
        assertTrue(set.startsWith("cursor H=120.0 S=0.50 V=1.00 ") && set.contains("| marked H=300.0 S=1.00 V=0.25 "));

        // Out of range: refused by the argument type, nothing changes.
        assertTrue(host.type("farklering cursor 361 0.5 1").getFirst().startsWith("Float must not be more than"));
        assertTrue(host.type("farklering marked 10 1 -0.1").getFirst().startsWith("Float must not be less than"));
        // Still the line from the second set, proving that both refused commands changed nothing.
        assertEquals(List.of(set), host.type("farklering"));

        assertEquals(List.of(defaults), host.type("farklering reset"));
        assertNotEquals(defaults, set);
    }
}
