package jalrorex.farkle.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import jalrorex.farkle.example.FarkleExample;

/** Ticks the host (server, then the attached client) until something holds, within 400 ticks. */
public final class HostTicks {
    private HostTicks() {
    }

    /**
     * Checks before each tick, so it does not tick at all if the condition already holds. Fails if
     * 400 ticks pass without it.
     */
    public static void tickUntil(FarkleExample.Host host, BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            host.tick();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first frame after a tick that passes the test. */
    public static FarkleExample.Frame frameWhen(FarkleExample.Host host, Predicate<FarkleExample.Frame> done) {
        // A frame is taken only after a tick, so the frame current at the call is never returned.
        for (int i = 0; i < 400; i++) {
            host.tick();
            FarkleExample.Frame frame = host.frame();
            if (done.test(frame)) {
                return frame;
            }
        }
        throw new AssertionError("no such frame within 400 ticks");
    }
}
