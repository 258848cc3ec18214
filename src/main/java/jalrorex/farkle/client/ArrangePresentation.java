/*
 * Animates dice on the client when a table's arranged rows change between two snapshots, and times
 * the cup pour around that movement. For each seat, observe compares the previous Game with the
 * new table and builds a list of dice flying from old positions to new slots. It stores that list
 * per block position and seat ordinal. tick ages each motion and drops it after DURATION_TICKS,
 * and arrangedPos turns age plus partial tick into an eased position. When a seat's seed changes,
 * PourPresentation's cup starts at once, or waits in DEFERRED_CUP until that seat's dice stop
 * moving.
 */
package jalrorex.farkle.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import jalrorex.farkle.game.DiceLayout;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.Game;
import jalrorex.farkle.game.Seat;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Presentation-only animation for arranged dice.
 *
 * <p>The game state itself changes instantly; this class only interpolates
 * dice between two consecutive client snapshots of a table.</p>
 */
public final class ArrangePresentation {
    /**
     * Motion length in client ticks: tick clears a motion once its age reaches this, and
     * arrangedPos divides by it to get progress.
     */
    private static final int DURATION_TICKS = 6;

    /**
     * One slot per Seat ordinal for each table; a null slot means that seat's dice are not moving,
     * and tick removes the entry once every slot is null.
     */
    private static final Map<BlockPos, SeatMotion[]> MOTIONS = new HashMap<>();
    /**
     * Holds at most one seat per table, so a later deferral at the same position replaces an
     * earlier one.
     */
    private static final Map<BlockPos, Seat> DEFERRED_CUP = new HashMap<>();

    private ArrangePresentation() {}

    public static void clearAll() {
        MOTIONS.clear();
        DEFERRED_CUP.clear();
    }

    public static void clear(BlockPos pos) {
        if (pos == null) return;
        MOTIONS.remove(pos);
        DEFERRED_CUP.remove(pos);
    }

    /**
     * Advances every live motion by one tick; a seat reaching DURATION_TICKS is nulled, and if it
     * is the deferred seat for that table its cup starts now.
     */
    public static void tick() {
        if (MOTIONS.isEmpty() && DEFERRED_CUP.isEmpty()) return;
        Iterator<Map.Entry<BlockPos, SeatMotion[]>> iterator = MOTIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, SeatMotion[]> entry = iterator.next();
            BlockPos pos = entry.getKey();
            SeatMotion[] seats = entry.getValue();
            boolean active = false;
            for (int i = 0; i < seats.length; i++) {
                if (seats[i] == null) continue;
                seats[i].age++;
                if (seats[i].age >= DURATION_TICKS) {
                    seats[i] = null;
                    // A cup deferred behind this seat's dice starts once
                    // their movement has finished.
                    Seat seat = Seat.values()[i];
                    if (seat == DEFERRED_CUP.get(pos)) {
                        DEFERRED_CUP.remove(pos);
                        PourPresentation.beginCup(pos, seat);
                    }
                } else {
                    active = true;
                }
            }
            if (!active) iterator.remove();
        }
    }

    /**
     * Initial snapshots and a missing previous game produce no animation, so only changes between
     * two known states move dice.
     */
    public static void observe(BlockPos pos, Game before, FarkleTable after, boolean initial) {
        if (pos == null || after == null) return;
        if (initial || before == null) return;
        for (Seat seat : Seat.values()) {
            List<Game.ArrangedDie> oldRow = before.arranged(seat);
            List<Game.ArrangedDie> newRow = after.game().arranged(seat);
            List<DiceLayout.SeatSpot> oldSpots = before.unarrangedSpots(seat);
            int[] oldPips = before.unarranged(seat);
            int[] newPips = after.game().unarranged(seat);
            boolean pouredCup = seedChanged(before, after.game(), seat);
            List<FlyingDie> motion = buildFlying(oldRow, newRow, oldSpots, oldPips, newPips);
            if (!motion.isEmpty()) {
                // A new motion replaces any still running for this seat and restarts at age zero.
                MOTIONS.computeIfAbsent(pos, ignored -> new SeatMotion[Seat.values().length])[seat.ordinal()] = new SeatMotion(motion, 0);
            }
            if (pouredCup) {
                // Hiding is armed before the branch, so it applies whether the cup starts now or
                // later.
                PourPresentation.armHide(pos, after, seat);
                // This reads the slot possibly just filled above, so any movement built in this
                // call defers the cup.
                boolean dicePlayedFirst = MOTIONS.containsKey(pos)
                        && MOTIONS.get(pos)[seat.ordinal()] != null;
                if (dicePlayedFirst) {
                    DEFERRED_CUP.put(pos.immutable(), seat);
                } else {
                    PourPresentation.beginCup(pos, seat);
                }
            }
        }
    }

    public static boolean animating(BlockPos pos, Seat seat) {
        SeatMotion motion = motion(pos, seat);
        return motion != null && motion.age < DURATION_TICKS;
    }

    public static boolean defersCup(BlockPos pos, Seat seat) {
        return seat != null && seat == DEFERRED_CUP.get(pos);
    }

    /**
     * Returns null when the seat has no motion or the index is outside its list. The index follows
     * the new arranged row's order.
     */
    public static Vec3 arrangedPos(BlockPos pos, Seat seat, int index, float localX, float localZ, float partialTick) {
        SeatMotion motion = motion(pos, seat);
        if (motion == null || index < 0 || index >= motion.dice.size()) return null;
        FlyingDie die = motion.dice.get(index);
        // Example: age 2 and partialTick 0.5 give 2.5 / 6 ≈ 0.417; easeOut turns that into about
        // 0.66, so the die is two thirds of the way.
        float progress = easeOut(Mth.clamp((motion.age + partialTick) / DURATION_TICKS, 0f, 1f));
        double x = Mth.lerp(progress, die.fromX, die.toX);
        double z = Mth.lerp(progress, die.fromZ, die.toZ);
        // Dice travel at a fixed height slightly above the block's base.
        return new Vec3(pos.getX() + x, pos.getY() + DiceLayout.DESK_TOP_Y, pos.getZ() + z);
    }

    private static SeatMotion motion(BlockPos pos, Seat seat) {
        SeatMotion[] seats = MOTIONS.get(pos);
        return seats == null || seat == null ? null : seats[seat.ordinal()];
    }

    /**
     * Counts as a new pour only when a seed is present now and was absent or different before; a
     * seed that becomes empty never does.
     */
    private static boolean seedChanged(Game before, Game after, Seat seat) {
        OptionalLong oldSeed = before.seed(seat);
        OptionalLong newSeed = after.seed(seat);
        if (newSeed.isEmpty()) return false;
        return oldSeed.isEmpty() || oldSeed.getAsLong() != newSeed.getAsLong();
    }

    private static List<FlyingDie> buildFlying(
            List<Game.ArrangedDie> oldRow, List<Game.ArrangedDie> newRow,
            List<DiceLayout.SeatSpot> oldSpots, int[] oldPips, int[] newPips) {
        // An empty new row or a row identical at every index (pip and coordinates) needs no
        // motion.
        if (newRow.isEmpty()) return List.of();
        boolean unchanged = oldRow.size() == newRow.size();
        for (int i = 0; unchanged && i < newRow.size(); i++) {
            Game.ArrangedDie old = oldRow.get(i);
            Game.ArrangedDie next = newRow.get(i);
            unchanged = old.pip() == next.pip()
                    && old.localX() == next.localX()
                    && old.localZ() == next.localZ();
        }
        if (unchanged) return List.of();

        // Each old loose pip is matched against an unused new loose pip of equal value. Unmatched
        // ones left the loose area and become sources at their old spot. Example: old loose
        // [3,5,5], new [5] gives sources 3 and the second 5. A pip without a spot at its index is
        // skipped.
        List<Source> oldLined = new ArrayList<>();
        for (Game.ArrangedDie die : oldRow) oldLined.add(new Source(die.pip(), die.localX(), die.localZ()));
        List<Source> fromLoose = new ArrayList<>();
        boolean[] usedNew = new boolean[newPips.length];
        for (int i = 0; i < oldPips.length; i++) {
            boolean remains = false;
            for (int j = 0; j < newPips.length; j++) {
                if (!usedNew[j] && newPips[j] == oldPips[i]) {
                    usedNew[j] = true;
                    remains = true;
                    break;
                }
            }
            if (!remains && i < oldSpots.size()) {
                DiceLayout.SeatSpot spot = oldSpots.get(i);
                fromLoose.add(new Source(oldPips[i], spot.localX(), spot.localZ()));
            }
        }

        List<FlyingDie> result = new ArrayList<>(newRow.size());
        boolean[] usedLined = new boolean[oldLined.size()];
        boolean[] usedLoose = new boolean[fromLoose.size()];
        // Each target first takes the old arranged die at its own index if the pip matches,
        // keeping untouched slots still. Otherwise it takes the first unused arranged die with
        // that pip, then the first unused loose source. Example: old row [2 at A], new row [5 at
        // B, 2 at C]: the 5 comes from the loose sources, and the 2 flies from A to C.
        for (int i = 0; i < newRow.size(); i++) {
            Game.ArrangedDie target = newRow.get(i);
            int source = -1;
            boolean lined = false;
            if (i < oldLined.size() && !usedLined[i] && oldLined.get(i).pip == target.pip()) {
                source = i;
                lined = true;
            } else {
                for (int j = 0; j < oldLined.size(); j++) {
                    if (!usedLined[j] && oldLined.get(j).pip == target.pip()) {
                        source = j;
                        lined = true;
                        break;
                    }
                }
                if (source < 0) {
                    for (int j = 0; j < fromLoose.size(); j++) {
                        if (!usedLoose[j] && fromLoose.get(j).pip == target.pip()) {
                            source = j;
                            break;
                        }
                    }
                }
            }
            if (source >= 0) {
                Source from = lined ? oldLined.get(source) : fromLoose.get(source);
                if (lined) {
                    usedLined[source] = true;
                } else {
                    usedLoose[source] = true;
                }
                result.add(new FlyingDie(target.pip(), from.x, from.z, target.localX(), target.localZ()));
            } else {
                // No matching source die: it stays still at its target slot.
                result.add(new FlyingDie(target.pip(), target.localX(), target.localZ(), target.localX(), target.localZ()));
            }
        }
        // If nothing actually moves, an empty list is returned, so observe stores no motion and
        // the cup is not deferred.
        boolean changed = false;
        for (FlyingDie die : result) {
            if (die.fromX != die.toX || die.fromZ != die.toZ) {
                changed = true;
                break;
            }
        }
        return changed ? result : List.of();
    }

    /**
     * Quadratic ease-out: 0 stays 0, 0.5 becomes 0.75, 1 stays 1, so dice start fast and slow into
     * place.
     */
    private static float easeOut(float value) {
        return 1f - (1f - value) * (1f - value);
    }

    /**
     * The dice list is in new-row order, and age is the only mutable state, advanced by tick.
     */
    private static final class SeatMotion {
        private final List<FlyingDie> dice;
        private int age;
        private SeatMotion(List<FlyingDie> dice, int age) {
            this.dice = dice;
            this.age = age;
        }
    }

    /**
     * A candidate starting point, in block-local coordinates, for a die of this pip.
     */
    private record Source(int pip, float x, float z) {}
    /**
     * Start and end in block-local coordinates; arrangedPos adds the block origin and a fixed desk
     * height.
     */
    private record FlyingDie(int pip, float fromX, float fromZ, float toX, float toZ) {}
}
