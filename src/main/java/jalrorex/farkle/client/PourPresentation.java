package jalrorex.farkle.client;

import java.util.UUID;

import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.Seat;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Client-side pour pacing: hides the pouring seat while the dice cup shakes, then replays the table
 * for that seat once the shake is done.
 *
 * <p>Entry points:
 * <ul>
 * <li>{@link #armHide} — latch the hidden seat; returns whether the local player is the pourer.</li>
 * <li>{@link #beginCup} — start the cup shake and, for the local pourer, the cup animation. Skipped
 *     while {@link ArrangePresentation} defers the cup or is animating.</li>
 * <li>{@link #beginCharge} — local pre-pour cup animation.</li>
 * <li>{@link #beginRemoteCharge} — cup shake on another player's round seat.</li>
 * </ul>
 */
public final class PourPresentation {
    /**
     * Starts as ZERO and is only ever replaced by immutable non-null positions, so equals() in
     * hides() has a receiver.
     */
    private static BlockPos desk = BlockPos.ZERO;
    private static Seat seat;
    /** Pouring seat is hidden until {@link #finish()}. */
    private static boolean hiding;
    /** A local charge animation is running and has not reached its cup-down yet. */
    private static boolean chargeCup;
    /** The charge animation finished before the pour was synced; reveal when it arrives. */
    private static boolean revealOnSync;
    /** A local cup dance already started. */
    private static boolean localDanceStarted;
    /** Roll seed matched to the {@link #localDanceStarted} dance. */
    private static long danceSeed = Long.MIN_VALUE;
    /** Local hand bridge, active for {@link #bridgeTicks} ticks after the cup goes down. */
    private static boolean bridgeHands;
    private static int bridgeTicks;

    private PourPresentation() {
    }

    /**
     * Latch the hidden seat. Returns true iff the local player is the pourer.
     */
    public static boolean armHide(BlockPos desk, FarkleTable table, Seat seat) {
        if (seat == null || table == null || desk == null)
            return false;
        // An immutable copy, so later changes by the caller cannot move the latched desk.
        PourPresentation.desk = desk.immutable();
        PourPresentation.seat = seat;
        hiding = true;
        Minecraft mc = Minecraft.getInstance();
        // Hiding is latched whether or not the local player is the pourer.
        return mc.player != null && mc.player.getUUID().equals(table.driver().occupant(seat));
    }

    /**
     * Start the cup shake for the seat and run / complete the local cup animation. Skipped while
     * {@link ArrangePresentation} defers the cup or is animating.
     */
    public static void beginCup(BlockPos desk, Seat seat) {
        if (seat == null || desk == null)
            return;
        FarkleTable table = FarkleTables.client(desk);
        if (table == null) {
            return;
        }

        // Never overlap an arrangement animation.
        if (ArrangePresentation.defersCup(desk, seat) || ArrangePresentation.animating(desk, seat)) {
            return;
        }

        // A restart resets a running shake's timer without replaying its sound.
        PlayerCupShake.begin(desk, table, seat, true);
        Minecraft mc = Minecraft.getInstance();
        boolean local = mc.player != null && mc.player.getUUID().equals(table.driver().occupant(seat));
        armHide(desk, table, seat);
        // Long.MIN_VALUE stands for no known seed.
        long seed = table.game().seed(seat).orElse(Long.MIN_VALUE);
        if (local) {
            // This dance was started by beginCharge (seed still unknown) or matches this seed. If
            // the charge already ended or the animation stopped, reveal now. Otherwise
            // onCupComplete reveals, since hiding is now set.
            if (localDanceStarted && (danceSeed == Long.MIN_VALUE || danceSeed == seed)) {
                danceSeed = seed;
                if (revealOnSync || !CupShakeAnimation.INSTANCE.isActive()) {
                    revealOnSync = false;
                    chargeCup = false;
                    finish();
                }
            } else if (revealOnSync) {
                revealOnSync = false;
                danceSeed = seed;
                localDanceStarted = true;
                finish();
            } else if (!CupShakeAnimation.INSTANCE.isActive()) {
                localDanceStarted = true;
                danceSeed = seed;
                CupShakeAnimation.INSTANCE.playOnce(CupShakeAnimation.defaultLoopTicks(), PourPresentation::finish);
            }
        } else {
            if (!CupShakeAnimation.INSTANCE.isActive()) {
                // Others are revealed when their shake ends (see onShakeDone).
            }
        }
    }

    /**
     * Begin the local cup animation for the player's seat without waiting for the server. When the
     * cup goes down the hand bridge starts (see {@link #onCupComplete}).
     */
    public static void beginCharge(BlockPos desk) {
        Minecraft mc = Minecraft.getInstance();
        FarkleTable table = FarkleTables.client(desk);
        if (mc.player == null || table == null || desk == null)
            return;
        Seat seat = table.driver().seatOf(mc.player.getUUID());
        if (seat == null)
            return;
        PourPresentation.desk = desk.immutable();
        PourPresentation.seat = seat;
        chargeCup = true;
        revealOnSync = false;
        localDanceStarted = true;
        // The seed is unknown until the pour syncs. MIN_VALUE lets the next beginCup adopt any
        // seed.
        danceSeed = Long.MIN_VALUE;
        PlayerCupShake.begin(desk, table, seat);
        if (!CupShakeAnimation.INSTANCE.isActive()) {
            CupShakeAnimation.INSTANCE.playOnce(CupShakeAnimation.defaultLoopTicks(), PourPresentation::onCupComplete);
        }
    }

    /** Cup shake on the round seat when it isn't the local player's. */
    public static void beginRemoteCharge(BlockPos desk) {
        FarkleTable table = FarkleTables.client(desk);
        if (table == null || desk == null)
            return;
        Minecraft mc = Minecraft.getInstance();
        Seat seat = table.game().roundSeat();
        // The local seat is skipped here, because beginCharge drives it.
        if (mc.player != null && mc.player.getUUID().equals(table.driver().occupant(seat)))
            return;
        PlayerCupShake.begin(desk, table, seat);
    }

    /**
     * Combined entry: latch hide, then either reveal right away (local pourer whose charge already
     * finished) or start the cup via {@link #beginCup}.
     */
    public static void begin(BlockPos desk, FarkleTable table, Seat seat) {
        boolean local = armHide(desk, table, seat);
        // A local pourer whose charge already finished skips the cup and is revealed directly.
        if (local && revealOnSync) {
            revealOnSync = false;
            danceSeed = table != null ? table.game().seed(seat).orElse(Long.MIN_VALUE) : Long.MIN_VALUE;
            localDanceStarted = true;
            finish();
        } else
            beginCup(desk, seat);
    }

    /** Clear pacing, settling the hidden seat if any. */
    public static void cancel() {
        Seat cancelledSeat = seat;
        // A cancelled hidden seat is settled, not replayed.
        if (hiding && cancelledSeat != null) {
            FarkleTable live = FarkleTables.client(desk);
            if (live != null) {
                live.settle(cancelledSeat);
            }
        }
        hiding = false;
        seat = null;
        chargeCup = false;
        revealOnSync = false;
        localDanceStarted = false;
        danceSeed = Long.MIN_VALUE;
        bridgeHands = false;
        bridgeTicks = 0;
        CupShakeAnimation.INSTANCE.cancel();
    }

    /** Whether the local hand bridge is active. */
    public static boolean bridgeHands() {
        return bridgeHands;
    }

    /** Expire the hand bridge when the seat close-up hides the hands or its ticks run out. */
    public static void tickHandBridge() {
        if (!bridgeHands)
            return;
        // The short-circuit skips the decrement when the close-up hides the hands. Either way the
        // bridge ends. With 40 ticks, it lasts 40 calls.
        if (SeatCloseUp.hidesHands() || --bridgeTicks <= 0) {
            bridgeHands = false;
            bridgeTicks = 0;
        }
    }

    /**
     * A cup shake completed — end hiding if the roller occupies the hidden seat and no local cup
     * animation is running.
     */
    public static void onShakeDone(UUID roller) {
        // While the local animation runs, its own callback does the reveal instead.
        if (!hiding || seat == null || roller == null || CupShakeAnimation.INSTANCE.isActive())
            return;
        FarkleTable table = FarkleTables.client(desk);
        if (table != null && roller.equals(table.driver().occupant(seat)))
            finish();
    }

    /**
     * Whether the pour still hides {@code pouringSeat} at {@code deskPos}.
     */
    public static boolean hides(BlockPos deskPos, Seat pouringSeat) {
        return hiding && pouringSeat == seat && deskPos.equals(desk);
    }

    public static boolean isHiding() {
        return hiding;
    }

    public static BlockPos desk() {
        return desk;
    }

    public static Seat seat() {
        return seat;
    }

    private static void onCupComplete() {
        // The cup went down: start the hand bridge, then reveal now or once the pour is synced.
        bridgeHands = true;
        bridgeTicks = 40;
        // If the pour already arrived, reveal now. If it is still charging, flag revealOnSync so
        // the synced pour reveals at once.
        if (hiding) {
            chargeCup = false;
            finish();
        } else if (chargeCup) {
            revealOnSync = true;
            chargeCup = false;
        }
    }

    private static void finish() {
        hiding = false;
        // The seat is cleared before replay, so a repeat finish or a later onShakeDone does
        // nothing.
        Seat s = seat;
        seat = null;
        Minecraft mc = Minecraft.getInstance();
        if (s != null && mc.level != null) {
            FarkleTable live = FarkleTables.client(desk);
            if (live != null) {
                // The replay starts from the current client game time.
                live.replay(s, mc.level.getGameTime());
            }
        }
    }
}
