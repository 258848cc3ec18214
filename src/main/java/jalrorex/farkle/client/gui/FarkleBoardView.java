/*
 * Builds an immutable snapshot of one Farkle desk's HUD for the local player: seat lines, scores,
 * elapsed time, pour counts and whether select, roll and bank are allowed. capture reads the
 * client-side table for a desk position, along with its game and driver. It also consults the
 * bank, victory, cup-shake, pour and arrange presentations, which can lock input or raise the
 * displayed values. The seat list is rotated so the viewer's seat comes last, and the action flags
 * depend on turn ownership, locks, busts and the target and opening-score rules.
 */
package jalrorex.farkle.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jalrorex.farkle.client.ArrangePresentation;
import jalrorex.farkle.client.BankPresentation;
import jalrorex.farkle.client.CupShakeAnimation;
import jalrorex.farkle.client.PourPresentation;
import jalrorex.farkle.client.VictoryPresentation;
import jalrorex.farkle.game.FarkleRules;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.Game;
import jalrorex.farkle.game.GameDriver;
import jalrorex.farkle.game.Seat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public final class FarkleBoardView {
    private final int targetScore;
    private final int roundScore;
    private final int selectedScore;
    private final int elapsedTicks;
    private final int seatPours;
    private final int totalPours;
    private final boolean canSelect;
    private final boolean canRoll;
    private final boolean canBank;
    private final List<SeatLine> seats;

    public FarkleBoardView(int targetScore, int roundScore, int selectedScore, int elapsedTicks, int seatPours, int totalPours,
                           boolean canSelect, boolean canRoll, boolean canBank, List<SeatLine> seats) {
        this.targetScore = targetScore;
        this.roundScore = roundScore;
        this.selectedScore = selectedScore;
        // Negative tick and pour counts are clamped to zero; List.copyOf rejects null entries, so
        // vacant seats must be passed as SeatLine.vacant rather than null.
        this.elapsedTicks = Math.max(0, elapsedTicks);
        this.seatPours = Math.max(0, seatPours);
        this.totalPours = Math.max(0, totalPours);
        this.canSelect = canSelect;
        this.canRoll = canRoll;
        this.canBank = canBank;
        this.seats = List.copyOf(seats);
    }

    /**
     * With no client table known for the desk, this returns an all-zero view with no seats and
     * every action disabled.
     */
    public static FarkleBoardView capture(BlockPos deskPos, UUID self) {
        FarkleTable table = FarkleTables.client(deskPos);
        if (table == null) {
            return new FarkleBoardView(0, 0, 0, 0, 0, 0, false, false, false, List.of());
        }
        Game game = table.game();
        GameDriver driver = table.driver();
        Seat highlight = highlightedSeat(deskPos, table, game);
        Seat viewer = driver.seatOf(self);
        // Slots follow Seat.values() order and are rotated further below.
        SeatLine[] slots = new SeatLine[Seat.values().length];
        int selfSlot = -1;
        for (int i = 0; i < Seat.values().length; i++) {
            Seat seat = Seat.values()[i];
            UUID id = driver.occupant(seat);
            if (id == null) {
                slots[i] = SeatLine.vacant(seat);
                continue;
            }
            // The shown score passes the game score through BankPresentation instead of using it
            // directly.
            int score = BankPresentation.displayedScore(deskPos, seat, game.score(seat));
            String arrow = Seat.arrowFrom(viewer, seat);
            boolean mine = id.equals(self);
            slots[i] = new SeatLine(seat, driver.name(seat), score, highlight != null && highlight == seat, mine, arrow);
            if (mine) {
                selfSlot = i;
            }
        }

        // Rotate the list so the viewer's own seat comes last.
        List<SeatLine> lines = new ArrayList<>(slots.length);
        // With four seats and the viewer at index 1, origin is (1 - 3 + 4) % 4 = 2, giving the
        // order 2, 3, 0, 1 so the viewer lands last; without a viewer the order is unchanged.
        int origin = selfSlot >= 0 ? ((selfSlot - (slots.length - 1)) + slots.length) % slots.length : 0;
        for (int i = 0; i < slots.length; i++) {
            lines.add(slots[(origin + i) % slots.length]);
        }

        // The turn belongs to the viewer only once the table has started and they occupy the round
        // seat.
        boolean myTurn = table.started() && self.equals(driver.occupant(game.roundSeat()));
        Seat round = game.roundSeat();
        boolean pouring = CupShakeAnimation.INSTANCE.isActive() || PourPresentation.isHiding();
        boolean arranging = ArrangePresentation.animating(deskPos, round);
        // Any active bank or victory presentation, cup shake, pour hiding or arrange animation
        // blocks all three actions.
        boolean locked = BankPresentation.blocksInput() || VictoryPresentation.blocksInput() || pouring || arranging;
        int[] loose = game.unarranged(round);
        Pick pick = pick(driver, loose);
        // An empty unarranged set is never treated as a bust, and selection is disabled for it
        // separately.
        boolean bust = loose.length > 0 && FarkleRules.isBust(loose, driver.hands());
        boolean canSelect = myTurn && !locked && !bust && loose.length > 0;
        boolean canRoll = false;
        boolean canBank = false;
        if (myTurn && !locked && !bust) {
            boolean reached = reached(game, driver);
            // A negative pick value counts as zero, so with turn score 350 and marked dice worth
            // 200, bank is 550.
            int bank = driver.turnScore() + Math.max(pick.points, 0);
            // Marked dice that score nothing make the pick invalid, which disables banking even
            // when earlier turn points exist.
            boolean invalid = pick.count > 0 && pick.points <= 0;
            // Rolling is only offered when no opening roll or hot pour is pending and the marked
            // dice score.
            if (!driver.needsOpenRoll() && !driver.needsHotPour()) {
                canRoll = pick.points > 0;
            }
            // Once any seat has reached the target score, banking stays disabled.
            if (!invalid && bank > 0 && !reached) {
                // A seat still at zero cannot bank below the opening score; with an opening score
                // of 500, a bank of 350 is blocked.
                boolean blocked = driver.openingScore() > 0
                        && game.score(round) == 0
                        && bank < driver.openingScore();
                canBank = !blocked;
            }
        }

        // Without a loaded level, game time stays 0 when computing elapsed ticks.
        long gameTime = 0;
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            gameTime = level.getGameTime();
        }
        int elapsed = table.started() ? table.elapsedTicks(gameTime) : 0;
        int seatPours = viewer == null ? 0 : driver.pourCount(viewer);
        int totalPours = driver.totalPourCount();
        // While the victory presentation focuses this desk, each counter shows the larger of the
        // live and victory values.
        if (VictoryPresentation.isActive() && deskPos.equals(VictoryPresentation.focusDesk())) {
            elapsed = Math.max(elapsed, VictoryPresentation.elapsedTicks());
            seatPours = Math.max(seatPours, VictoryPresentation.seatPours());
            totalPours = Math.max(totalPours, VictoryPresentation.totalPours());
        }
        return new FarkleBoardView(driver.targetScore(), driver.turnScore(), Math.max(pick.points, 0),
                elapsed, seatPours, totalPours, canSelect, canRoll, canBank, lines);
    }

    /**
     * Returns null before the game starts; otherwise a bank presentation focused on this desk
     * highlights its banking seat in place of the round seat.
     */
    private static Seat highlightedSeat(BlockPos deskPos, FarkleTable table, Game game) {
        if (!table.started()) {
            return null;
        }
        if (BankPresentation.isActive() && deskPos.equals(BankPresentation.focusDesk())) {
            Seat banker = BankPresentation.focusSeat();
            if (banker != null) {
                return banker;
            }
        }
        return game.roundSeat();
    }

    /**
     * Counts the marked indices first, then copies the matching pip values into an exact-size
     * array and scores them; with nothing marked it returns zero count and zero points without
     * scoring.
     */
    private static Pick pick(GameDriver driver, int[] pips) {
        int count = 0;
        for (int i = 0; i < pips.length; i++) {
            if (driver.isMarked(i)) {
                count++;
            }
        }
        if (count == 0) {
            return new Pick(0, 0);
        }
        int[] picked = new int[count];
        int write = 0;
        for (int i = 0; i < pips.length; i++) {
            if (driver.isMarked(i)) {
                picked[write++] = pips[i];
            }
        }
        return new Pick(count, FarkleRules.score(picked, driver.hands()));
    }

    /**
     * True if any seat's game score is at or above the driver's target score.
     */
    private static boolean reached(Game game, GameDriver driver) {
        for (Seat seat : Seat.values()) {
            if (game.score(seat) >= driver.targetScore()) {
                return true;
            }
        }
        return false;
    }

    /**
     * count is the number of marked dice and points their rule score, which may be zero or
     * negative.
     */
    private record Pick(int count, int points) {
    }

    /** A plausible mid-game table for previewing the HUD. */
    public static FarkleBoardView sample() {
        // The seat list is ordered with the viewer's seat last, as capture produces it.
        return new FarkleBoardView(10000, 350, 200, 2400, 7, 18, true, true, false, java.util.List.of(
                new SeatLine(Seat.NORTH, "Alex", 3200, false, false, "\u2191"),
                new SeatLine(Seat.EAST, "Sunny", 800, false, false, "\u2192"),
                SeatLine.vacant(Seat.WEST),
                new SeatLine(Seat.SOUTH, "Steve", 4500, true, true, "\u2193")
        ));
    }

    public int targetScore() {
        return targetScore;
    }

    public int roundScore() {
        return roundScore;
    }

    public int selectedScore() {
        return selectedScore;
    }

    public int elapsedTicks() {
        return elapsedTicks;
    }

    public int seatPours() {
        return seatPours;
    }

    public int totalPours() {
        return totalPours;
    }

    public boolean canSelect() {
        return canSelect;
    }

    public boolean canRoll() {
        return canRoll;
    }

    public boolean canBank() {
        return canBank;
    }

    public List<SeatLine> seats() {
        return seats;
    }

    /**
     * A vacant line has a null name, which occupied() uses to tell empty seats apart.
     */
    public record SeatLine(Seat seat, String name, int score, boolean current, boolean self, String arrow) {
        public static SeatLine vacant(Seat seat) {
            return new SeatLine(seat, null, 0, false, false, "");
        }

        public boolean occupied() {
            return name != null;
        }
    }
}
