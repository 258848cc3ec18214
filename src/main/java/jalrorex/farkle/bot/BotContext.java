/*
 * Bundles the server level, desk key, desk block entity, table, entity and seat that a bot reads
 * while it plays. Game settings come from the desk when it is present and otherwise from the
 * table's driver. Instances are never changed: withSeat and withEntity return copies, recruit
 * builds a context with no seat yet, and seated builds one with a seat.
 */
package jalrorex.farkle.bot;

import jalrorex.farkle.block.FarkleDeskBlockEntity;
import jalrorex.farkle.game.DeskOccupancy;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.Game;
import jalrorex.farkle.game.GameDriver;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.Seat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class BotContext {
    private final ServerLevel level;
    private final DeskOccupancy.DeskKey deskKey;
    /**
     * May be null, for example when deskOrNull found no desk block entity; the settings getters
     * below check it before use.
     */
    private final FarkleDeskBlockEntity desk;
    private final FarkleTable table;
    private final LivingEntity entity;
    /**
     * Null for a recruited bot that has not been given a seat yet.
     */
    private final Seat seat;

    public BotContext(ServerLevel level, DeskOccupancy.DeskKey deskKey, FarkleDeskBlockEntity desk, FarkleTable table, LivingEntity entity, Seat seat) {
        this.level = level;
        this.deskKey = deskKey;
        this.desk = desk;
        this.table = table;
        this.entity = entity;
        this.seat = seat;
    }

    public ServerLevel level() {
        return this.level;
    }

    public DeskOccupancy.DeskKey deskKey() {
        return this.deskKey;
    }

    /**
     * Reads the position from deskKey, so this throws if the context was built with a null key.
     */
    public BlockPos deskPos() {
        return this.deskKey.pos();
    }

    public FarkleDeskBlockEntity desk() {
        return this.desk;
    }

    public FarkleTable table() {
        return this.table;
    }

    public Game game() {
        return this.table.game();
    }

    public GameDriver driver() {
        return this.table.driver();
    }

    public LivingEntity entity() {
        return this.entity;
    }

    public Seat seat() {
        return this.seat;
    }

    public int seatCount() {
        // Without a desk the count is fixed at 4 rather than read from the driver.
        return this.desk != null ? this.desk.players() : 4;
    }

    public int targetScore() {
        // The desk's setting takes priority over the driver's; the driver is asked only when there
        // is no desk.
        return this.desk != null ? this.desk.targetScore() : this.driver().targetScore();
    }

    public int openingScore() {
        return this.desk != null ? this.desk.openingScore() : this.driver().openingScore();
    }

    public boolean botFill() {
        // Without a desk this is false, since the driver offers no such setting here.
        return this.desk != null && this.desk.botFill();
    }

    public HandScores hands() {
        return this.driver().hands();
    }

    public boolean matchRunning() {
        return this.table.started();
    }

    /**
     * Returns a new context and leaves this one unchanged, so callers holding the old context
     * still see the old seat.
     */
    public BotContext withSeat(Seat next) {
        return new BotContext(this.level, this.deskKey, this.desk, this.table, this.entity, next);
    }

    public BotContext withEntity(LivingEntity next) {
        return new BotContext(this.level, this.deskKey, this.desk, this.table, next, this.seat);
    }

    /**
     * The seat is null, so TableBot.shouldBank returns true until the bot is re-wrapped with
     * withSeat.
     */
    public static BotContext recruit(ServerLevel level, DeskOccupancy.DeskKey deskKey, FarkleDeskBlockEntity desk, FarkleTable table, LivingEntity entity) {
        return new BotContext(level, deskKey, desk, table, entity, null);
    }

    public static BotContext seated(ServerLevel level, DeskOccupancy.DeskKey deskKey, FarkleDeskBlockEntity desk, FarkleTable table, LivingEntity entity, Seat seat) {
        return new BotContext(level, deskKey, desk, table, entity, seat);
    }

    public static FarkleDeskBlockEntity deskOrNull(ServerLevel level, DeskOccupancy.DeskKey deskKey) {
        if (level == null || deskKey == null) {
            return null;
        }
        // The pattern match yields null when the position has no block entity or one of another
        // type.
        return level.getBlockEntity(deskKey.pos()) instanceof FarkleDeskBlockEntity block ? block : null;
    }
}
