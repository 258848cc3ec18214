/*
 * Runs one Farkle table's seats and turns: it seats players with their dice loadouts, takes each
 * round seat's moves, scores marked dice and banks or forfeits the turn. Moves come in through
 * act, commit and placeCursor, and pourHot, pourMidCharge and clearBust finish pours that were
 * left waiting. Each of these checks the seat against game.roundSeat() and then changes both this
 * object and the dice and scores held by the Game it is given. Pours turn the seat's loadout item
 * ids into DieSpecs through RollBridge, and LuckEngine rolls them under the armed charge and
 * environment. Every outcome is reported as a Result, and save and read carry the state across
 * reloads.
 */
package jalrorex.farkle.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import jalrorex.farkle.luck.DieSpec;
import jalrorex.farkle.luck.LuckEngine;
import jalrorex.farkle.luck.RollBridge;
import jalrorex.farkle.luck.RollContext;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class GameDriver {
    /**
     * Join outcomes; join in this class returns JOINED, ALREADY or TAKEN.
     */
    public enum JoinResult {
        JOINED,
        ALREADY,
        TAKEN,
        CLOSED,
        PICKING,
        FULL,
        TOO_FAR
    }

    /**
     * Outcome of a player action: changed says the table state moved, message is a translation key
     * or null, won marks a bank that reached the target, and args fill the message.
     */
    public record Result(boolean changed, String message, boolean won, Object[] args) {
        private static final Object[] NO_ARGS = new Object[0];
        /**
         * Shared result for a request that was ignored and changed nothing.
         */
        public static final Result NONE = new Result(false, null, false, NO_ARGS);

        public static Result ok() {
            return new Result(true, null, false, NO_ARGS);
        }

        public static Result message(String messageKey) {
            return new Result(false, messageKey, false, NO_ARGS);
        }

        /**
         * Wraps the single argument in a fresh array, as bank does with the opening score.
         */
        public static Result message(String messageKey, Object arg) {
            return new Result(false, messageKey, false, new Object[]{arg});
        }

        public static Result bust() {
            return new Result(true, "farkle.msg.bust", false, NO_ARGS);
        }

        public static Result victory() {
            return new Result(true, null, true, NO_ARGS);
        }
    }

    /**
     * Player id per seat, indexed by Seat ordinal; null means the seat is free.
     */
    private final UUID[] occupants = new UUID[Seat.values().length];
    /**
     * Display names, at most 32 characters, stored in the same slots as occupants.
     */
    private final String[] names = new String[Seat.values().length];
    /**
     * Each slot holds an unmodifiable list, empty when the seat brings no dice, so readers never
     * meet null after construction.
     */
    private final List<ItemStack>[] loadouts = emptyLoadouts();
    private int targetScore = FarkleRules.TARGET;
    private int openingScore = FarkleRules.OPENING;
    private HandScores hands = HandScores.STANDARD;
    /**
     * Points scored so far this turn and not yet banked; it is added to the seat's score only by
     * bank.
     */
    private int turnScore;
    /**
     * Scoring chunks taken this turn, counted by rememberHops; bank turns it into animation
     * length.
     */
    private int turnHops;
    private int lastBankAnimTicks;
    /**
     * Index into the round seat's loose dice, or -1 when no die is focused.
     */
    private int cursor = -1;
    /**
     * Undo stack for cursor moves: navFrom holds the die left and navDir the direction pressed,
     * with navDepth entries in use.
     */
    private final int[] navFrom = new int[16];
    private final int[] navDir = new int[16];
    private int navDepth;
    /**
     * Bit mask of marked loose dice; bit i marks die i, so only the low six bits are meaningful.
     */
    private int marks;
    /**
     * True when the round seat's next ROLL must be a fresh pour of all six dice rather than a
     * scoring selection.
     */
    private boolean mustOpenRoll = true;
    /**
     * Set after all loose dice scored; pourHot consumes it.
     */
    private boolean awaitHotPour;
    // Set when the pour after a scoring selection waits for a charge from the player.
    private boolean awaitMidCharge;
    private int pendingMidCount; // dice the waiting pour will roll
    private ChargeBar.Grade armedCharge; // one-shot: consumed by the next pour
    private ChargeBar.Grade chargeGrade; // grade of the most recent pour; null = neutral
    private RollContext environment = RollContext.NEUTRAL; // applied to every pour
    private LuckEngine.LuckTable luckTable; // cached; dropped when the chart or opening changes
    /**
     * Turns begun per seat, indexed by Seat ordinal and increased by onTurnBegan.
     */
    private final int[] pourCounts = new int[Seat.values().length];

    /** One-shot: grade the next pour plays under; null = neutral. */
    public void armCharge(ChargeBar.Grade grade) {
        this.armedCharge = grade;
    }

    /** The environment for every pour that follows; any charge it carries is cleared. */
    public void armEnvironment(RollContext ctx) {
        // Stripping the charge here keeps charges one-shot: pour adds the armed grade on top of
        // this environment each time.
        this.environment = ctx == null ? RollContext.NEUTRAL
                : ctx.withCharge(RollContext.ChargeGrade.NONE);
    }

    /** Grade of the most recent pour; null = neutral. */
    public ChargeBar.Grade chargeGrade() {
        return chargeGrade;
    }

    /** Whether the next pour waits for a charge. */
    public boolean needsMidCharge() {
        return awaitMidCharge;
    }

    /** Dice the waiting pour will roll; 0 when not waiting. */
    public int pendingMidCount() {
        return awaitMidCharge ? pendingMidCount : 0;
    }

    public UUID occupant(Seat seat) {
        return occupants[seat.ordinal()];
    }

    public String name(Seat seat) {
        String name = names[seat.ordinal()];
        return name == null || name.isEmpty() ? "?" : name;
    }

    public int turnScore() {
        return turnScore;
    }

    /**
     * Ticks the bank animation takes for the given hop count; fewer than one hop
     * counts as one.
     */
    public static int bankAnimTicks(int hops) {
        int n = Math.max(1, hops);
        // Each hop adds 14 ticks on top of a fixed 66; for example 3 hops give 3 * 14 + 66 = 108
        // ticks, and 0 hops count as 1 for 80.
        return n * 14 + 12 + 10 + 14 + 22 + 8;
    }

    /**
     * Ticks the most recent bank's animation takes (see {@code bankAnimTicks});
     * {@code bankAnimTicks(1)} when no bank is on record.
     */
    public int lastBankAnimTicks() {
        // lastBankAnimTicks is zeroed by begin, forfeit, clear and read, so after those this
        // reports 80 ticks.
        return lastBankAnimTicks > 0 ? lastBankAnimTicks : bankAnimTicks(1);
    }

    public int cursor() {
        return cursor;
    }

    public boolean needsOpenRoll() {
        return mustOpenRoll;
    }

    public boolean needsHotPour() {
        return awaitHotPour;
    }

    /**
     * Hot dice: clears the round seat's dice and pours all six again. If the seat
     * is empty the pending flag is just dropped.
     */
    public Result pourHot(Game game, RandomSource random) {
        if (!awaitHotPour) {
            return Result.NONE;
        }
        // The hot pour always belongs to whoever holds the round, so no player id is checked here.
        Seat seat = game.roundSeat();
        if (occupants[seat.ordinal()] == null) {
            awaitHotPour = false;
            return Result.NONE;
        }
        awaitHotPour = false;
        // Dice are cleared before the pour so the arranged dice no longer reduce the loadout ids
        // the pour draws from.
        game.clearDice(seat);
        boolean bust = pour(game, seat, random, DiceLayout.DICE_COUNT);
        return bust ? Result.bust() : Result.ok();
    }

    public boolean isMarked(int index) {
        // Out-of-range indexes read as unmarked, so negative or large values never shift past the
        // six-bit mask.
        return index >= 0 && index < DiceLayout.DICE_COUNT && (marks & (1 << index)) != 0;
    }

    public boolean seated(UUID playerId) {
        return seatOf(playerId) != null;
    }

    /**
     * Linear scan over the seats; a null id returns null without scanning.
     */
    public Seat seatOf(UUID playerId) {
        if (playerId == null) {
            return null;
        }

        for (Seat seat : Seat.values()) {
            if (playerId.equals(occupants[seat.ordinal()])) {
                return seat;
            }
        }
        return null;
    }

    public int targetScore() {
        return targetScore;
    }

    public void setTarget(int target) {
        // Targets below 1 are raised to 1.
        targetScore = Math.max(1, target);
    }

    public boolean requiresOpening() {
        return openingScore > 0;
    }

    public int openingScore() {
        return openingScore;
    }

    public void setOpeningScore(int openingScore) {
        // Negative values become 0, which turns the opening requirement off.
        this.openingScore = Math.max(0, openingScore);
        this.luckTable = null; // the luck table depends on the opening gate
    }

    public HandScores hands() {
        return hands;
    }

    public void setHands(HandScores hands) {
        // A null chart falls back to the standard one; any other chart is stored in its clamped
        // form.
        this.hands = hands == null ? HandScores.STANDARD : hands.clamped();
        this.luckTable = null; // the luck table is built from this chart
    }

    /** Turns begun so far this match by the given seat. */
    public int pourCount(Seat seat) {
        // Negative counts read as 0.
        return seat == null ? 0 : Math.max(0, pourCounts[seat.ordinal()]);
    }

    /** Turns begun so far this match across all seats. */
    public int totalPourCount() {
        int total = 0;
        for (int n : pourCounts) {
            total += Math.max(0, n);
        }
        return total;
    }

    public int occupantCount() {
        int count = 0;

        for (UUID occupant : occupants) {
            if (occupant != null) {
                count++;
            }
        }

        return count;
    }

    public JoinResult join(Game game, Entity player, Seat seat) {
        return join(game, player, seat, List.of());
    }

    /**
     * Checks run in order: null input, player already seated anywhere, seat already held; only
     * then is the seat filled.
     */
    public JoinResult join(Game game, Entity player, Seat seat, List<ItemStack> loadout) {
        // A null player or seat is reported as TAKEN.
        if (player == null || seat == null) {
            return JoinResult.TAKEN;
        }

        UUID playerId = player.getUUID();

        if (seatOf(playerId) != null) {
            return JoinResult.ALREADY;
        }

        if (occupants[seat.ordinal()] != null) {
            return JoinResult.TAKEN;
        }

        occupants[seat.ordinal()] = playerId;

        String name = player.getName().getString();
        // Names longer than 32 characters are cut to their first 32.
        names[seat.ordinal()] = name.length() > 32 ? name.substring(0, 32) : name;
        setLoadout(seat, loadout);

        return JoinResult.JOINED;
    }

    /**
     * The dice this seat brings to the table, as an unmodifiable list of copied
     * stacks.
     */
    public List<ItemStack> loadout(Seat seat) {
        // Each stack is copied before return, so callers cannot change the stored stacks.
        List<ItemStack> stored = loadouts[seat.ordinal()];

        if (stored == null || stored.isEmpty()) {
            return List.of();
        }

        List<ItemStack> copy = new ArrayList<>(stored.size());

        for (ItemStack stack : stored) {
            copy.add(stack.copy());
        }

        return List.copyOf(copy);
    }

    /**
     * Removes and returns the seat's loadout; the seat is left with an empty one.
     */
    public List<ItemStack> takeLoadout(Seat seat) {
        // The stored stacks themselves are returned in a new unmodifiable list; the seat's slot is
        // reset to an empty list first.
        List<ItemStack> stored = loadouts[seat.ordinal()];

        loadouts[seat.ordinal()] = List.of();

        if (stored == null || stored.isEmpty()) {
            return List.of();
        }

        return List.copyOf(stored);
    }

    /**
     * Replaces the seat's loadout with single-count copies of the non-empty stacks.
     */
    private void setLoadout(Seat seat, List<ItemStack> loadout) {
        // Null or empty input leaves the seat with an empty list.
        if (loadout == null || loadout.isEmpty()) {
            loadouts[seat.ordinal()] = List.of();
            return;
        }

        List<ItemStack> copy = new ArrayList<>(loadout.size());

        for (ItemStack stack : loadout) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }

            // Each non-empty stack is kept as one die, so a stack of 3 counts as a single die.
            copy.add(stack.copyWithCount(1));
        }

        loadouts[seat.ordinal()] = List.copyOf(copy);
    }

    /**
     * Java cannot create a generic array directly, so a raw List array is cast and every slot is
     * filled with an empty list.
     */
    private static List<ItemStack>[] emptyLoadouts() {
        @SuppressWarnings("unchecked")
        List<ItemStack>[] loadouts = (List<ItemStack>[]) new List[Seat.values().length];

        for (int i = 0; i < loadouts.length; i++) {
            loadouts[i] = List.of();
        }

        return loadouts;
    }

    public void begin(Game game) {
        begin(game, null);
    }

    /**
     * Opens a session with {@code firstSeat} acting first. Null, or a seat nobody
     * holds, falls back to the first occupied seat.
     */
    public void begin(Game game, Seat firstSeat) {
        // A requested seat is honoured only when someone sits in it.
        Seat first = firstSeat != null && occupants[firstSeat.ordinal()] != null ? firstSeat : null;

        if (first == null) {
            // NORTH is used when no seat is occupied at all.
            first = Seat.NORTH;

            for (Seat seat : Seat.values()) {
                if (occupants[seat.ordinal()] != null) {
                    first = seat;
                    break;
                }
            }
        }

        // A session starts from a fresh table: every seat's dice and score are cleared.
        for (Seat seat : Seat.values()) {
            game.clearDice(seat);
            game.setScore(seat, 0);
        }

        game.setRoundSeat(first);
        turnScore = 0;
        turnHops = 0;
        lastBankAnimTicks = 0;
        marks = 0;
        cursor = -1;
        clearNav();
        mustOpenRoll = true;
        awaitHotPour = false;
        clearMidCharge();
        // Counters are reset before onTurnBegan so the first seat starts the match with one turn.
        java.util.Arrays.fill(pourCounts, 0);
        onTurnBegan(first);
    }

    /**
     * Only the seat's occupant, name and loadout are cleared; scores, dice and the round seat are
     * left as they are.
     */
    public boolean remove(UUID playerId) {
        Seat seat = seatOf(playerId);

        if (seat == null) {
            return false;
        }

        occupants[seat.ordinal()] = null;
        names[seat.ordinal()] = null;
        loadouts[seat.ordinal()] = List.of();
        return true;
    }

    public Result act(Game game, UUID playerId, Action action, int arg, RandomSource random) {
        Seat seat = seatOf(playerId);

        // Moves are refused from anyone but the round seat, and from the round seat too while a
        // pour waits for a charge.
        if (seat == null || game.roundSeat() != seat || action == null || awaitMidCharge) {
            return Result.NONE;
        }

        return switch (action) {
            case MOVE -> move(game, seat, arg) ? Result.ok() : Result.NONE;
            case TOGGLE -> toggle(game, seat) ? Result.ok() : Result.NONE;
            case ROLL -> roll(game, seat, random);
            case BANK -> bank(game, seat);
        };
    }

    /**
     * Sets the whole selection at once and then rolls or banks; bits beyond the loose dice are
     * dropped.
     */
    public Result commit(Game game, UUID playerId, int markMask, boolean bank, RandomSource random) {
        Seat seat = seatOf(playerId);

        if (seat == null || game.roundSeat() != seat || awaitMidCharge) {
            return Result.NONE;
        }

        int count = Math.min(game.unarranged(seat).length, DiceLayout.DICE_COUNT);
        // The mask keeps one bit per loose die: with 4 loose dice allowed is 0b1111, so a markMask
        // of 0b110011 becomes 0b000011.
        int allowed = count <= 0 ? 0 : (1 << count) - 1;
        marks = markMask & allowed;
        return bank ? bank(game, seat) : roll(game, seat, random);
    }

    public Result placeCursor(Game game, UUID playerId, int index) {
        Seat seat = seatOf(playerId);

        if (seat == null || game.roundSeat() != seat) {
            return Result.NONE;
        }

        int count = game.unarranged(seat).length;

        // A repeat of the current index returns NONE so nothing is reported as changed.
        if (index < 0 || index >= count || cursor == index) {
            return Result.NONE;
        }

        cursor = index;
        // A direct placement breaks the hop chain, so the back-step history is dropped.
        clearNav();
        return Result.ok();
    }

    /**
     * Keys holding default values (empty seats, zero turn and hops, default target, no marks, no
     * waiting pour) are left out; read supplies the same defaults when they are missing.
     */
    public CompoundTag save() {
        var tag = new CompoundTag();

        CompoundTag players = new CompoundTag();
        for (Seat seat : Seat.values()) {
            UUID occupant = occupants[seat.ordinal()];

            if (occupant == null) {
                continue;
            }

            CompoundTag player = new CompoundTag();
            player.putString("id", occupant.toString());
            player.putString("name", names[seat.ordinal()] == null ? "" : names[seat.ordinal()]);
            // Loadouts are stored as item registry ids only, one string per die.
            List<ItemStack> stored = loadouts[seat.ordinal()];
            if (stored != null && !stored.isEmpty()) {
                ListTag items = new ListTag();
                for (ItemStack stack : stored) {
                    items.add(net.minecraft.nbt.StringTag.valueOf(
                            net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
                }
                player.put("loadout", items);
            }
            players.put(seat.name(), player);
        }
        if (!players.isEmpty()) {
            tag.put("seats", players);
        }
        if (turnScore != 0) {
            tag.putInt("turn", turnScore);
        }
        if (turnHops != 0) {
            tag.putInt("hops", turnHops);
        }
        if (targetScore != FarkleRules.TARGET) {
            tag.putInt("target", targetScore);
        }
        // The cursor is always written, so -1 survives a save.
        tag.putInt("cursor", cursor);
        if (marks != 0) {
            tag.putInt("marks", marks);
        }
        tag.putBoolean("openRoll", mustOpenRoll);
        tag.putInt("openingScore", openingScore);
        CompoundTag chart = new CompoundTag();
        hands.write(chart);
        tag.put("hands", chart);
        if (awaitHotPour) {
            tag.putBoolean("hotPour", true);
        }
        if (awaitMidCharge) {
            tag.putBoolean("midCharge", true);
            tag.putInt("midCount", pendingMidCount);
        }
        CompoundTag stats = new CompoundTag();
        for (Seat seat : Seat.values()) {
            int pours = pourCounts[seat.ordinal()];
            if (pours > 0) {
                stats.putInt(seat.name(), pours);
            }
        }
        if (!stats.isEmpty()) {
            tag.put("pours", stats);
        }
        return tag;
    }

    public void read(CompoundTag tag) {
        // Everything is reset first, so any key absent from the tag takes its default value.
        clear();
        if (tag == null || tag.isEmpty()) {
            return;
        }

        CompoundTag players = tag.getCompoundOrEmpty("seats");
        for (Seat seat : Seat.values()) {
            if (!players.contains(seat.name())) {
                continue;
            }

            CompoundTag player = players.getCompoundOrEmpty(seat.name());
            try {
                // An unreadable id leaves the seat free, but its name is still restored.
                occupants[seat.ordinal()] = UUID.fromString(player.getStringOr("id", ""));
            } catch (IllegalArgumentException ignored) {
                occupants[seat.ordinal()] = null;
            }
            names[seat.ordinal()] = player.getStringOr("name", "");
            ListTag items = player.getListOrEmpty("loadout");
            if (!items.isEmpty()) {
                List<ItemStack> parsed = new ArrayList<>(items.size());
                // Missing ids fall back to the default die.
                for (int i = 0; i < items.size(); i++) {
                    String id = items.getString(i).orElse(Game.defaultDieId());
                    parsed.add(Game.stackOf(id));
                }
                loadouts[seat.ordinal()] = List.copyOf(parsed);
            }
        }
        turnScore = Math.max(0, tag.getIntOr("turn", 0));
        turnHops = Math.max(0, tag.getIntOr("hops", 0));
        lastBankAnimTicks = 0; // not persisted
        targetScore = Math.max(1, tag.getIntOr("target", FarkleRules.TARGET));
        cursor = tag.getIntOr("cursor", -1);
        clearNav();
        // Only the low six bits are kept, one per die.
        marks = tag.getIntOr("marks", 0) & 0b111111;
        mustOpenRoll = tag.getBooleanOr("openRoll", true);
        if (tag.contains("openingScore")) {
            openingScore = Math.max(0, tag.getIntOr("openingScore", FarkleRules.OPENING));
        } else {
            // Older saves stored a boolean "opening" flag; true meant the default bar of 500.
            openingScore = tag.getBooleanOr("opening", true) ? FarkleRules.OPENING : 0;
        }
        awaitHotPour = tag.getBooleanOr("hotPour", false);
        awaitMidCharge = tag.getBooleanOr("midCharge", false);
        // The waiting count is clamped to 0..6 and is read only when a pour is waiting.
        pendingMidCount = awaitMidCharge ? net.minecraft.util.Mth.clamp(
                tag.getIntOr("midCount", 0), 0, DiceLayout.DICE_COUNT) : 0;
        hands = HandScores.read(tag.getCompoundOrEmpty("hands"));
        luckTable = null;
        armedCharge = null; // one-shot charges are not persisted
        chargeGrade = null;
        environment = RollContext.NEUTRAL;
        CompoundTag stats = tag.getCompoundOrEmpty("pours");
        for (Seat seat : Seat.values()) {
            pourCounts[seat.ordinal()] = Math.max(0, stats.getIntOr(seat.name(), 0));
        }
    }

    /**
     * Restores the state of a fresh driver: no players, default target, opening and chart, and no
     * pending pours or charges.
     */
    public void clear() {
        for (int i = 0; i < occupants.length; i++) {
            occupants[i] = null;
            names[i] = null;
            loadouts[i] = List.of();
        }
        turnScore = 0;
        turnHops = 0;
        lastBankAnimTicks = 0;
        targetScore = FarkleRules.TARGET;
        cursor = -1;
        clearNav();
        marks = 0;
        mustOpenRoll = true;
        openingScore = FarkleRules.OPENING;
        hands = HandScores.STANDARD;
        awaitHotPour = false;
        clearMidCharge();
        luckTable = null;
        armedCharge = null;
        chargeGrade = null;
        environment = RollContext.NEUTRAL;
        java.util.Arrays.fill(pourCounts, 0);
    }

    /**
     * Moves the cursor in one of four seat-relative directions (0 to 3) and records each hop so
     * that pressing the opposite direction retraces it.
     */
    private boolean move(Game game, Seat seat, int direction) {
        List<DiceLayout.SeatSpot> spots = game.unarrangedSpots(seat);
        if (spots.isEmpty() || direction < 0 || direction > 3) {
            return false;
        }
        if (cursor < 0 || cursor >= spots.size()) {
            // With no cursor on a die, any press puts it on the first die.
            cursor = 0;
            clearNav();
            return true;
        }

        int n = spots.size();
        float[] sx = new float[n];
        float[] sz = new float[n];
        // Project each die into the seat's own frame so directions are relative
        // to the player.
        float[] in = aim(seat, 0);
        float[] right = aim(seat, 3);

        for (int i = 0; i < n; i++) {
            DiceLayout.SeatSpot spot = spots.get(i);
            // sx is the die's offset along the seat's right vector and sz along its forward
            // vector; for NORTH, right is (-1, 0) and forward (0, 1), so a die at local (2, 1)
            // gets sx = -2, sz = 1.
            sx[i] = spot.localX() * right[0] + spot.localZ() * right[1];
            sz[i] = spot.localX() * in[0] + spot.localZ() * in[1];
        }

        // Pressing the opposite of the last hop steps back to the die it came from.
        if (navDepth > 0 && navDir[navDepth - 1] == (direction ^ 2)) {
            int back = navFrom[navDepth - 1];
            if (back >= 0 && back < n) {
                navDepth--;
                cursor = back;
                return true;
            }
            // A stored die that no longer exists voids the whole history, and the press falls
            // through to a normal geometric move.
            navDepth = 0;
        }

        int target = DieNav.geometric(sx, sz, cursor, direction);
        // DieNav returning the current index means no die lies that way, and the press changes
        // nothing.
        if (target == cursor) {
            return false;
        }
        if (navDepth == navFrom.length) {
            // History is full: drop the oldest entry.
            System.arraycopy(navFrom, 1, navFrom, 0, navDepth - 1);
            System.arraycopy(navDir, 1, navDir, 0, navDepth - 1);
            navDepth--;
        }
        // The die left and the direction pressed are pushed so a later opposite press can pop back
        // to it.
        navFrom[navDepth] = cursor;
        navDir[navDepth] = direction;
        navDepth++;
        cursor = target;
        return true;
    }

    private void clearNav() {
        navDepth = 0;
    }

    /**
     * Flips the mark on the die under the cursor; with no die focused it does nothing.
     */
    private boolean toggle(Game game, Seat seat) {
        int count = game.unarranged(seat).length;

        if (cursor < 0 || cursor >= count) {
            return false;
        }

        marks ^= 1 << cursor;
        return true;
    }

    /**
     * On the first ROLL of a turn this pours all six dice; after that ROLL means score the marked
     * dice, set them aside and pour the rest.
     */
    private Result roll(Game game, Seat seat, RandomSource random) {
        if (mustOpenRoll) {
            // Once any seat has reached the target, no new turn can be opened.
            if (someoneReached(game)) {
                return Result.NONE;
            }

            game.clearDice(seat);
            boolean bust = pour(game, seat, random, DiceLayout.DICE_COUNT);
            mustOpenRoll = false;
            // Turn totals restart here, so points from an earlier turn never carry into this one.
            turnScore = 0;
            turnHops = 0;
            return bust ? Result.bust() : Result.ok();
        }

        int[] loose = game.unarranged(seat);

        // A turn whose loose dice cannot score ends with nothing banked, whatever is marked.
        if (FarkleRules.isBust(loose, hands)) {
            return forfeit(game, seat);
        }

        String[] items = game.unarrangedItems(seat);
        int[] picked = markedPips(loose);
        int points = FarkleRules.score(picked, hands);

        // The marked dice must score on their own; a selection with a non-scoring die scores 0 or
        // less and is rejected.
        if (picked.length == 0 || points <= 0) {
            return Result.message("farkle.msg.bad_select");
        }

        List<Game.ArrangedDie> arranged = new ArrayList<>(game.arranged(seat));

        for (int i = 0; i < loose.length; i++) {
            if (isMarked(i)) {
                // Each arranged die keeps the item id it was rolled with.
                String item = i < items.length ? items[i] : Game.defaultDieId();
                arranged.add(new Game.ArrangedDie(loose[i], 0.5F, 0.5F, item));
            }
        }

        // With 6 loose dice and 2 marked and scoring, points are added, and remain is 4 dice for
        // the next pour.
        turnScore += points;
        rememberHops(picked);
        marks = 0;
        int remain = loose.length - picked.length;
        // The loose dice are emptied before the arranged list is saved, so the newly set-aside
        // dice are no longer counted among the loose ones.
        game.setUnarranged(seat, 0L, new int[0]);
        // The arranged dice must be stored before pourDice below, because the next pour's item ids
        // are the loadout minus the arranged dice.
        game.setArranged(seat, line(seat, arranged));

        if (remain == 0) {
            cursor = -1;
            clearNav();
            // Hot dice: all six scored, the next pour waits for pourHot.
            awaitHotPour = true;
            return Result.ok();
        }

        cursor = -1;
        clearNav();

        // Wait for a charge when the luck engine wants one for the next pour;
        // otherwise pour right away.
        DieSpec[] nextDice = pourDice(game, seat, remain);
        if (LuckEngine.needsCharge(nextDice, remain)) {
            awaitMidCharge = true;
            pendingMidCount = remain;
            return Result.ok();
        }

        boolean bust = pour(game, seat, random, remain);
        return bust ? Result.bust() : Result.ok();
    }

    /**
     * Pours the dice that were waiting for a charge, using whatever charge is armed.
     */
    public Result pourMidCharge(Game game, RandomSource random) {
        // Without a waiting pour this does nothing, so repeated calls are harmless.
        if (!awaitMidCharge) {
            return Result.NONE;
        }
        Seat seat = game.roundSeat();
        int count = pendingMidCount;
        // The wait is cleared before the seat check, so a pour whose seat was emptied is dropped
        // rather than kept waiting.
        clearMidCharge();
        if (occupants[seat.ordinal()] == null || count <= 0) {
            return Result.NONE;
        }
        boolean bust = pour(game, seat, random, count);
        return bust ? Result.bust() : Result.ok();
    }

    private void clearMidCharge() {
        awaitMidCharge = false;
        pendingMidCount = 0;
    }

    /**
     * Banks turnScore plus the value of any marked dice for the round seat, then either declares
     * victory or passes the turn.
     */
    private Result bank(Game game, Seat seat) {
        int[] loose = game.unarranged(seat);

        // With loose dice that cannot score, banking forfeits the turn like a bust roll.
        if (loose.length > 0 && FarkleRules.isBust(loose, hands)) {
            return forfeit(game, seat);
        }

        int[] picked = markedPips(loose);
        int select = 0;

        if (picked.length > 0) {
            select = FarkleRules.score(picked, hands);

            if (select <= 0) {
                return Result.message("farkle.msg.bad_select");
            }
        }

        int bank = turnScore + select;

        if (bank <= 0) {
            return Result.NONE;
        }

        // A seat with no score yet must bank at least openingScore in one turn; with a gate of 500
        // and a turn worth 350 + 100 = 450 the bank is refused and the message carries 500.
        if (openingScore > 0 && game.score(seat) == 0 && bank < openingScore) {
            return Result.message("farkle.msg.opening", openingScore);
        }

        // After a seat has reached the target, no further banks are accepted.
        if (game.score(seat) >= targetScore || someoneElseReached(game, seat)) {
            return Result.NONE;
        }

        // Marked scoring dice are set aside and counted as hops before the bank, as in roll.
        if (select > 0) {
            rememberHops(picked);
            String[] items = game.unarrangedItems(seat);
            List<Game.ArrangedDie> arranged = new ArrayList<>(game.arranged(seat));

            for (int i = 0; i < loose.length; i++) {
                if (isMarked(i)) {
                    String item = i < items.length ? items[i] : Game.defaultDieId();
                    arranged.add(new Game.ArrangedDie(loose[i], 0.5F, 0.5F, item));
                }
            }

            game.setUnarranged(seat, 0L, new int[0]);
            game.setArranged(seat, line(seat, arranged));
        } else {
            game.setUnarranged(seat, 0L, new int[0]);
        }
        // The seat's score increases only here.
        game.setScore(seat, game.score(seat) + bank);
        // Ticks are taken from turnHops before it is reset below.
        lastBankAnimTicks = bankAnimTicks(turnHops);
        turnScore = 0;
        turnHops = 0;
        marks = 0;
        cursor = -1;
        clearNav();
        awaitHotPour = false;
        clearMidCharge();

        if (game.score(seat) >= targetScore) {
            // On a win the turn is not passed on, and no opening pour is asked for.
            mustOpenRoll = false;
            return Result.victory();
        }

        advance(game);
        // The next seat starts its turn with a full opening pour.
        mustOpenRoll = true;
        return Result.ok();
    }

    private void rememberHops(int[] picked) {
        // Each scoring chunk of the selection counts as one hop; chunks worth 0 points are
        // skipped.
        for (FarkleRules.ScoreChunk chunk : FarkleRules.breakdown(picked, hands)) {
            if (chunk.points() > 0) {
                turnHops++;
            }
        }
    }

    /**
     * Forfeits the round seat's turn if its loose dice are a bust.
     */
    public Result clearBust(Game game) {
        Seat seat = game.roundSeat();
        if (occupants[seat.ordinal()] == null) {
            return Result.NONE;
        }
        int[] loose = game.unarranged(seat);
        // No loose dice, or dice that can still score, leave the turn running.
        if (loose.length == 0 || !FarkleRules.isBust(loose, hands)) {
            return Result.NONE;
        }
        return forfeit(game, seat);
    }

    /**
     * Ends the round seat's turn with nothing banked: its dice and turn totals are cleared, the
     * next occupied seat gets the round and any waiting pour is cancelled.
     */
    private Result forfeit(Game game, Seat seat) {
        game.clearDice(seat);
        turnScore = 0;
        turnHops = 0;
        // Nothing was banked, so there is no bank animation to report.
        lastBankAnimTicks = 0;
        marks = 0;
        cursor = -1;
        clearNav();
        advance(game);
        mustOpenRoll = true;
        awaitHotPour = false;
        clearMidCharge();
        return Result.ok();
    }

    /** The dice a pour of {@code count} will roll, taken from the seat's loadout. */
    public DieSpec[] pourDice(Game game, Seat seat, int count) {
        // Reads the same loadout ids that pour would resolve for the same count.
        return RollBridge.ofItemIds(itemsForPour(seat, game, count));
    }

    /**
     * A full cup of six dice from the seat's loadout, padded with the default die.
     */
    public DieSpec[] fullCupDice(Seat seat) {
        // Loadout ids beyond the sixth are ignored, and missing ones are padded with the default
        // die.
        List<String> ids = loadoutIds(seat);
        String[] items = new String[DiceLayout.DICE_COUNT];

        if (ids.isEmpty()) {
            for (int i = 0; i < DiceLayout.DICE_COUNT; i++) {
                items[i] = Game.defaultDieId();
            }
        } else {
            for (int i = 0; i < DiceLayout.DICE_COUNT; i++) {
                items[i] = i < ids.size() ? ids.get(i) : Game.defaultDieId();
            }
        }

        return RollBridge.ofItemIds(items);
    }

    /**
     * Rolls count dice for the seat and stores them as its loose dice; returns true when the
     * rolled pips cannot score.
     */
    private boolean pour(Game game, Seat seat, RandomSource random, int count) {
        // The armed charge is spent by this pour, whatever it rolls; its grade
        // stays readable through chargeGrade().
        ChargeBar.Grade grade = armedCharge;
        armedCharge = null;
        chargeGrade = grade;
        // Items are resolved once so the luck engine and the placed dice use the same list.
        String[] items = itemsForPour(seat, game, count);
        DieSpec[] dice = RollBridge.ofItemIds(items);
        RollContext ctx = environment.withCharge(RollContext.ChargeGrade.of(grade));
        // LuckEngine gets its own java.util.Random seeded from the source, and a second value from
        // the same source goes to the dice placement below.
        LuckEngine.PourResult result = LuckEngine.pour(luckTable(game, seat), dice, ctx,
                turnScore, new Random(random.nextLong()));
        int[] pips = result.pips();
        game.setUnarranged(seat, random.nextLong(), pips, items);
        marks = 0;
        // After a pour the cursor lands on the first die and marks start empty.
        cursor = count > 0 ? 0 : -1;
        clearNav();
        return FarkleRules.isBust(pips, hands);
    }

    /** The cached luck table, rebuilt when the chart or the opening gate changes. */
    private LuckEngine.LuckTable luckTable(Game game, Seat seat) {
        // The gate applies only while the seat has no score; a seat that has banked gets gate 0,
        // so turns alternating between such seats rebuild the table.
        int openGate = openingScore > 0 && game.score(seat) == 0 ? openingScore : 0;
        if (luckTable == null || luckTable.opening != openGate
                || !luckTable.chart.equals(hands)) {
            luckTable = new LuckEngine.LuckTable(hands, openGate);
        }
        return luckTable;
    }

    /**
     * The item ids this pour rolls: the loadout dice not yet arranged, padded with
     * the default die.
     */
    private String[] itemsForPour(Seat seat, Game game, int count) {
        List<String> remaining = remainingLoadoutIds(seat, game);
        // Produces exactly count ids; if fewer remain, the tail is padded with the default die.
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = i < remaining.size() ? remaining.get(i) : Game.defaultDieId();
        }
        return items;
    }

    /**
     * The loadout ids minus those of the seat's arranged dice; six default dice
     * when the loadout is empty, and the whole loadout for a hot-dice pour.
     */
    private List<String> remainingLoadoutIds(Seat seat, Game game) {
        // List.remove(Object) drops one matching id per arranged die, so duplicates are taken one
        // at a time: loadout [a, a, b] with one arranged a leaves [a, b].
        List<String> remaining = new ArrayList<>(loadoutIds(seat));
        if (remaining.isEmpty()) {
            for (int i = 0; i < DiceLayout.DICE_COUNT; i++) {
                remaining.add(Game.defaultDieId());
            }
            return remaining;
        }
        if (awaitHotPour) {
            return remaining;
        }
        for (Game.ArrangedDie die : game.arranged(seat)) {
            remaining.remove(die.itemId());
        }
        return remaining;
    }

    private List<String> loadoutIds(Seat seat) {
        List<String> ids = new ArrayList<>();
        // Goes through loadout(seat), which copies the stacks, and keeps only each item's registry
        // id.
        for (ItemStack stack : loadout(seat)) {
            ids.add(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        }
        return ids;
    }

    /**
     * Rebuilds the arranged row so every die gets its slot position for its index among
     * selected.size() dice.
     */
    private static List<Game.ArrangedDie> line(Seat seat, List<Game.ArrangedDie> selected) {
        List<Game.ArrangedDie> arranged = new ArrayList<>(selected.size());

        for (int i = 0; i < selected.size(); i++) {
            DiceLayout.XZ xz = DiceLayout.arrangedAt(seat, i, selected.size());
            Game.ArrangedDie src = selected.get(i);
            // Keep the die's pip and item id, only its position changes.
            arranged.add(new Game.ArrangedDie(src.pip(), xz.x(), xz.z(), src.itemId()));
        }

        return arranged;
    }

    /**
     * Returns the pips of the marked dice in index order; two passes size the array exactly, and
     * indexes past six are not checked.
     */
    private int[] markedPips(int[] pips) {
        int count = 0;
        int itemCount = Math.min(pips.length, DiceLayout.DICE_COUNT);

        for (int i = 0; i < itemCount; i++) {
            if (isMarked(i)) {
                count++;
            }
        }

        int[] out = new int[count];
        int index = 0;

        for (int i = 0; i < itemCount; i++) {
            if (isMarked(i)) {
                out[index++] = pips[i];
            }
        }

        return out;
    }

    /**
     * Passes the round to the next occupied seat in ordinal order; after a full loop the current
     * seat itself is found again when it is the only one seated.
     */
    private void advance(Game game) {
        Seat current = game.roundSeat();

        for (int step = 1; step <= Seat.values().length; step++) {
            Seat next = Seat.values()[(current.ordinal() + step) % Seat.values().length];
            if (occupants[next.ordinal()] != null) {
                game.setRoundSeat(next);
                onTurnBegan(next);
                return;
            }
        }

        // With no seat occupied the round goes to NORTH and no turn is counted.
        game.setRoundSeat(Seat.NORTH);
        if (occupants[Seat.NORTH.ordinal()] != null) {
            onTurnBegan(Seat.NORTH);
        }
    }

    /**
     * Counts one turn for the seat; begin and advance call it whenever a seat receives the round.
     */
    private void onTurnBegan(Seat seat) {
        if (seat != null) {
            pourCounts[seat.ordinal()]++;
        }
    }

    private boolean someoneReached(Game game) {
        for (Seat seat : Seat.values()) {
            if (game.score(seat) >= targetScore) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like someoneReached but ignores the given seat, so bank can still go ahead for it.
     */
    private boolean someoneElseReached(Game game, Seat self) {
        for (Seat seat : Seat.values()) {
            if (seat != self && game.score(seat) >= targetScore) {
                return true;
            }
        }
        return false;
    }

    /**
     * The world (x, z) unit vector of a direction as seen from the seat:
     * 0 = forward, 1 = opposite of right, 2 = backward, 3 = right.
     */
    private static float[] aim(Seat seat, int direction) {
        float inX, inZ, rightX, rightZ;
        switch (seat) {
            // The forward and right vectors of each seat; EAST and WEST are the same pair with
            // signs flipped, as are NORTH and SOUTH.
            case NORTH -> { inX = 0;  inZ = 1;  rightX = -1; rightZ = 0; }
            case SOUTH -> { inX = 0;  inZ = -1; rightX = 1;  rightZ = 0; }
            case EAST  -> { inX = -1; inZ = 0;  rightX = 0;  rightZ = -1; }
            default    -> { inX = 1;  inZ = 0;  rightX = 0;  rightZ = 1; } // WEST
        }
        // Any direction other than 0, 1 or 2 gives the right vector.
        return switch (direction) {
            case 0 -> new float[]{inX, inZ};
            case 1 -> new float[]{-rightX, -rightZ};
            case 2 -> new float[]{-inX, -inZ};
            default -> new float[]{rightX, rightZ};
        };
    }

    /**
     * Moves a player can send through act; MOVE takes the direction in arg, the others ignore it.
     */
    public enum Action {
        MOVE,
        TOGGLE,
        ROLL,
        BANK
    }
}
