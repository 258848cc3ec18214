/*
 * Exercises server-side desk play through the example host. Players are placed at offsets from a
 * desk's centre, payloads and right-clicks are sent as they would arrive, and the test inspects
 * the server's table registry, each table's Game and GameDriver, and the packets each player's
 * connection received. A new host is booted before every test, and each test keeps to its own desk
 * x range. The helpers build setup and confirm payloads with six copies of one die id. settle
 * ticks until FarkleTables reports nothing blocking autoplay, with a cap of 3000 ticks.
 */
package jalrorex.farkle.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.block.FarkleDeskBlockEntity;
import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.network.FarkleActionPayload;
import jalrorex.farkle.network.FarkleChargeClosePayload;
import jalrorex.farkle.network.FarkleChargeInputPayload;
import jalrorex.farkle.network.FarkleChargeOpenPayload;
import jalrorex.farkle.network.FarkleChargeShakePayload;
import jalrorex.farkle.network.FarkleEmotePayload;
import jalrorex.farkle.network.FarkleEmoteSyncPayload;
import jalrorex.farkle.network.FarkleNoticePayload;
import jalrorex.farkle.network.FarklePickCancelPayload;
import jalrorex.farkle.network.FarklePickConfirmPayload;
import jalrorex.farkle.network.FarklePickOpenPayload;
import jalrorex.farkle.network.FarkleSetupPayload;
import jalrorex.farkle.network.FarkleTablePayload;
import jalrorex.farkle.network.FarkleVictoryPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 3-7, 9 and 13: playing at a desk through payloads, right-clicks and server ticks (desks at x 9000-9099). */
class DeskPlayTest {
    /**
     * Read by every helper; replaced by startServer before each test.
     */
    private FarkleExample.Host host;

    @BeforeEach
    void startServer() {
        host = FarkleExample.boot();
    }

    @Test
    void sittingDownIsRefusedWhenTooFarTakenFullOrRunning() {
        BlockPos pos = new BlockPos(9000, 64, 0);
        ServerPlayer south = player("Sit-S", pos, 0, 1.5, ModFarkle.DICE.get());
        host.placeDesk(south, pos);
        setup(south, pos, 2, 1000, 0, HandScores.STANDARD);
        // Four blocks south of the centre is beyond reach, while the south player at 1.5 is
        // accepted below.
        ServerPlayer far = player("Sit-F", pos, 0, 4, null);
        assertEquals(InteractionResult.FAIL, host.rightClick(far, pos));
        assertEquals(List.of("farkle.msg.too_far"), notices(far));

        host.rightClick(south, pos);
        assertEquals(Seat.SOUTH, received(south, FarklePickOpenPayload.class).getFirst().seat());
        // Standing at dx 0.3, dz 1.2 is still south of the centre, so this player asks for the
        // seat south already holds.
        ServerPlayer sameSide = player("Sit-T", pos, 0.3, 1.2, null);
        host.rightClick(sameSide, pos);
        assertEquals(List.of("farkle.msg.taken"), notices(sameSide));
        ServerPlayer north = player("Sit-N", pos, 0, -1.5, ModFarkle.DICE.get());
        host.rightClick(north, pos);
        // The setup allows 2 players; once south and north sit, east is refused as full even
        // though its side is free.
        ServerPlayer east = player("Sit-E", pos, 1.5, 0, null);
        host.rightClick(east, pos);
        assertEquals(List.of("farkle.msg.full"), notices(east));

        // Both confirms start the match, and a running table takes nobody else, so west gets the
        // closed notice.
        confirm(south, pos, ModFarkle.DICE.get());
        confirm(north, pos, ModFarkle.DICE.get());
        assertTrue(table(pos).started());
        ServerPlayer west = player("Sit-W", pos, -1.5, 0, null);
        host.rightClick(west, pos);
        assertEquals(List.of("farkle.msg.closed"), notices(west));
    }

    @Test
    void pickingChecksTheDiceAndCancellingGivesTheSeatBack() {
        BlockPos pos = new BlockPos(9010, 64, 0);
        ServerPlayer picker = player("Pick-A", pos, 0, 1.5, ModFarkle.DICE.get());
        host.placeDesk(picker, pos);
        host.rightClick(picker, pos);
        // The cup is refused as not a die and the gold die because only plain dice are held; the
        // notices arrive in that order, and the pick stays open, so the count remains 1.
        confirm(picker, pos, ModFarkle.DICE_CUP.get()); // not a die
        confirm(picker, pos, ModFarkle.DICE_GOLD.get()); // a die the player does not hold
        assertEquals(List.of("farkle.msg.bad_dice", "farkle.msg.need_dice"), notices(picker));
        assertEquals(1, FarkleTables.pickCount(key(pos)));

        host.send(picker, new FarklePickCancelPayload(pos));
        assertEquals(0, FarkleTables.pickCount(key(pos)));
        // After the cancel frees the south seat, a player at dx 0.2 on the same side takes it.
        ServerPlayer next = player("Pick-B", pos, 0.2, 1.5, ModFarkle.DICE.get());
        sit(next, pos, ModFarkle.DICE.get());
        // No setup was sent at this desk, yet one confirm is enough to start the table.
        assertTrue(table(pos).started());
        assertEquals(Seat.SOUTH, table(pos).driver().seatOf(next.getUUID()));
        assertEquals(6, table(pos).driver().loadout(Seat.SOUTH).size());
    }

    @Test
    void setupIsClampedAndLockedWhileSomeoneSits() {
        BlockPos pos = new BlockPos(9020, 64, 0);
        ServerPlayer owner = player("Setup", pos, 0, 1.5, ModFarkle.DICE.get());
        host.placeDesk(owner, pos);
        // Worked clamping: players 9 becomes 4, target 2,345,678 becomes 1,000,000, opening 777
        // becomes 750; in the chart, entry 0 goes from 20000 to 10000, entry 1 from 55 to 50,
        // entry 4 from 9 to 8 and entry 10 from 3 to 1, with the rest unchanged.
        HandScores wild = new HandScores(20_000, 55, 1000, 100, 9, 1500, 0, 0, 1500, 2500, 3, 0);
        setup(owner, pos, 9, 2_345_678, 777, wild);
        FarkleDeskBlockEntity desk = (FarkleDeskBlockEntity) host.overworld().getBlockEntity(pos);
        assertEquals(List.of(4, 1_000_000, 750), List.of(desk.players(), desk.targetScore(), desk.openingScore()));
        assertEquals(new HandScores(10_000, 50, 1000, 100, 8, 1500, 0, 0, 1500, 2500, 1, 0), desk.hands());

        // The owner's right-click puts him at the desk while he picks dice, and that alone locks
        // setup; players stays at 4.
        host.rightClick(owner, pos);
        setup(owner, pos, 2, 3000, 0, HandScores.STANDARD);
        assertEquals(List.of("farkle.msg.setup_locked"), notices(owner));
        assertEquals(4, desk.players());
    }

    @Test
    void aTurnTogglesRollsBanksPoursHotDiceAndWinsAtTheTarget() {
        BlockPos pos = new BlockPos(9030, 64, 0);
        ServerPlayer p = player("Turn", pos, 0, 1.5, ModFarkle.DICE.get());
        host.placeDesk(p, pos);
        setup(p, pos, 1, 1000, 0, HandScores.STANDARD);
        sit(p, pos, ModFarkle.DICE.get());
        FarkleTable table = table(pos);
        Game game = table.game();
        Seat seat = Seat.SOUTH;

        // Known dice after the opening pour: only the 1 under the cursor scores.
        settle(pos);
        game.setUnarranged(seat, 1L, new int[] {1, 2, 3, 4, 6, 6});
        // act always sends index 0, so TOGGLE marks the first unarranged die, the 1, which is the
        // only scoring die among 1, 2, 3, 4, 6, 6.
        act(p, pos, FarkleActionPayload.Kind.TOGGLE);
        assertTrue(table.driver().isMarked(0));
        // Banking the marked 1 adds 100 and leaves the next turn waiting for its opening roll.
        act(p, pos, FarkleActionPayload.Kind.BANK);
        assertEquals(100, game.score(seat));
        assertTrue(table.driver().needsOpenRoll());

        settle(pos);
        game.setUnarranged(seat, 2L, new int[] {1, 2, 3, 4, 6, 6});
        act(p, pos, FarkleActionPayload.Kind.TOGGLE);
        // Rolling keeps the marked 1: it moves to the arranged list, the turn score is 100 and
        // five dice are left to roll.
        act(p, pos, FarkleActionPayload.Kind.ROLL);
        assertEquals(100, table.driver().turnScore());
        assertEquals(List.of(1), game.arranged(seat).stream().map(Game.ArrangedDie::pip).toList());
        assertEquals(5, game.unarranged(seat).length);

        // Hot dice: five dice kept, the last one is a 5; scoring it pours all six again.
        settle(pos);
        // Five kept 1s plus an unarranged 5: scoring the 5 uses all six dice, so a hot pour is
        // pending until the next settle, after which all six are in play again.
        game.clearDice(seat);
        game.setArranged(seat, Collections.nCopies(5, new Game.ArrangedDie(1, 0.5F, 0.5F)));
        game.setUnarranged(seat, 3L, new int[] {5});
        act(p, pos, FarkleActionPayload.Kind.TOGGLE);
        act(p, pos, FarkleActionPayload.Kind.ROLL);
        assertTrue(table.driver().needsHotPour());
        settle(pos);
        assertFalse(table.driver().needsHotPour());
        assertEquals(6, game.unarranged(seat).length + game.arranged(seat).size());

        // Banking past the target wins: the victory payload, then the table ends.
        settle(pos);
        // Worked: 950 on the board plus the single 1's 100 gives 1050, past the target of 1000.
        game.setScore(seat, 950);
        game.clearDice(seat);
        game.setUnarranged(seat, 4L, new int[] {1, 2, 3, 4, 6, 6});
        act(p, pos, FarkleActionPayload.Kind.TOGGLE);
        act(p, pos, FarkleActionPayload.Kind.BANK);
        settle(pos);
        FarkleVictoryPayload victory = received(p, FarkleVictoryPayload.class).getFirst();
        assertEquals(p.getUUID(), victory.winner());
        assertTrue(victory.finalScore() >= 1050);
        assertNull(table(pos));
        // The last table payload has present false, meaning the player was told the table is gone.
        assertFalse(received(p, FarkleTablePayload.class).getLast().present());
    }

    @Test
    void aBustShowsItsTitleAfterADelayThenTheNextSeatPlays() {
        BlockPos pos = new BlockPos(9040, 64, 0);
        ServerPlayer north = player("Bust-N", pos, 0, -1.5, ModFarkle.DICE.get());
        ServerPlayer south = player("Bust-S", pos, 0, 1.5, ModFarkle.DICE.get());
        host.placeDesk(north, pos);
        // A chart where nothing scores: every pour is a bust.
        setup(north, pos, 2, 1000, 0, new HandScores(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        sit(north, pos, ModFarkle.DICE.get());
        sit(south, pos, ModFarkle.DICE.get());
        FarkleTable table = table(pos);
        // North sat first and takes the first round.
        assertEquals(Seat.NORTH, table.game().roundSeat());

        // The bust title reaches the other seat between tick 80 and tick 100, and the turn passes
        // to south between tick 100 and tick 130.
        host.tick(80);
        assertTrue(received(south, ClientboundSetTitleTextPacket.class).isEmpty());
        host.tick(20);
        assertEquals(Component.translatable("farkle.title.bust").getString(),
                received(south, ClientboundSetTitleTextPacket.class).getFirst().text().getString());
        assertEquals(Seat.NORTH, table.game().roundSeat());
        host.tick(30);
        assertEquals(Seat.SOUTH, table.game().roundSeat());

        // Leaving ends the running match for everyone.
        act(north, pos, FarkleActionPayload.Kind.LEAVE);
        assertNull(table(pos));
        assertTrue(notices(south).contains("farkle.msg.ended"));
    }

    @Test
    void aChargeIsReleasedByThePlayerOrResolvesAfterTheTimeout() {
        BlockPos pos = new BlockPos(9050, 64, 0);
        ServerPlayer p = player("Charge-A", pos, 0, 1.5, ModFarkle.DICE_GOLD.get());
        host.placeDesk(p, pos);
        sit(p, pos, ModFarkle.DICE_GOLD.get());
        // With gold dice, the tick after seating opens a charge for the player instead of pouring,
        // so no dice are unarranged yet.
        host.tick();
        assertEquals(p.getUUID(),
                at(pos, received(p, FarkleChargeOpenPayload.class), FarkleChargeOpenPayload::pos).getFirst().roller());
        assertEquals(0, table(pos).game().unarranged(Seat.SOUTH).length);
        // Input true begins the shake, which sends one shake payload for this desk; input false
        // releases it, and the close payload carries the same grade the driver keeps before all
        // six dice are poured.
        host.send(p, new FarkleChargeInputPayload(pos, true, 0));
        assertEquals(1, at(pos, received(p, FarkleChargeShakePayload.class), FarkleChargeShakePayload::pos).size());
        host.send(p, new FarkleChargeInputPayload(pos, false, 0));
        ChargeBar.Grade grade =
                at(pos, received(p, FarkleChargeClosePayload.class), FarkleChargeClosePayload::pos).getFirst().grade();
        assertNotNull(grade);
        assertEquals(grade, table(pos).driver().chargeGrade());
        assertEquals(6, table(pos).game().unarranged(Seat.SOUTH).length);

        // A charge never begun resolves by itself after 120 ticks.
        BlockPos idle = new BlockPos(9060, 64, 0);
        ServerPlayer q = player("Charge-B", idle, 0, 1.5, ModFarkle.DICE_GOLD.get());
        host.placeDesk(q, idle);
        sit(q, idle, ModFarkle.DICE_GOLD.get());
        host.tick();
        assertEquals(1, at(idle, received(q, FarkleChargeOpenPayload.class), FarkleChargeOpenPayload::pos).size());
        // 1 tick plus 115 is still before the timeout with no close; 10 more ticks, 126 in all,
        // pass it, and the charge closes with a grade and pours six dice.
        host.tick(115);
        assertTrue(at(idle, received(q, FarkleChargeClosePayload.class), FarkleChargeClosePayload::pos).isEmpty());
        host.tick(10);
        List<FarkleChargeClosePayload> closed = received(q, FarkleChargeClosePayload.class);
        assertNotNull(at(idle, closed, FarkleChargeClosePayload::pos).getFirst().grade());
        assertEquals(6, table(idle).game().unarranged(Seat.SOUTH).length);
    }

    @Test
    void emotesAreBroadcastAtMostOncePerCooldownAndUnknownOnesDropped() throws InterruptedException {
        BlockPos pos = new BlockPos(9070, 64, 0);
        ServerPlayer p = player("Emote", pos, 0, 1.5, ModFarkle.DICE.get());
        host.placeDesk(p, pos);
        sit(p, pos, ModFarkle.DICE.get());
        host.send(p, new FarkleEmotePayload(pos, "nice_play"));
        // Only the first two and the last emote could be broadcast; the expected list shows the
        // second is dropped by the cooldown.
        host.send(p, new FarkleEmotePayload(pos, "smug")); // within 0.8 s of the last one
        // The cooldown is timed by the wall clock, not by server ticks, so the test sleeps past
        // it.
        Thread.sleep(850);
        host.send(p, new FarkleEmotePayload(pos, "no_such_emote"));
        // The unknown id is dropped without restarting the cooldown, so this smug still goes out.
        host.send(p, new FarkleEmotePayload(pos, "smug"));
        assertEquals(List.of("nice_play", "smug"),
                received(p, FarkleEmoteSyncPayload.class).stream().map(FarkleEmoteSyncPayload::emoteId).toList());
    }

    @Test
    void logoutLeavesEveryDeskWatchersGetTheStateAndWanderersAreDropped() {
        BlockPos west = new BlockPos(9080, 64, 0);
        BlockPos east = new BlockPos(9083, 64, 0);
        // Worked seats: the desk centres are at x 9080.5 and 9083.5, so standing at x 9082.0 puts
        // the player east of the west desk and west of the east desk.
        ServerPlayer p = host.addPlayer("DeskPlay-Both", 9082.0, 64, 0.5);
        p.getInventory().add(new ItemStack(ModFarkle.DICE.get(), 6));
        for (BlockPos pos : List.of(west, east)) {
            host.placeDesk(p, pos);
            setup(p, pos, 2, 1000, 0, HandScores.STANDARD);
            sit(p, pos, ModFarkle.DICE.get());
        }
        // A player joining near a running match receives its table state; applying the west desk's
        // state to a fresh client-side table shows the player seated at EAST there.
        ServerPlayer watcher = host.addPlayer("DeskPlay-Watcher", 9081, 64, 8); // joins beside the running match
        FarkleTable seen = new FarkleTable();
        List<FarkleTablePayload> synced = received(watcher, FarkleTablePayload.class);
        seen.applyState(at(west, synced, FarkleTablePayload::pos).getFirst().state(), 0L, true);
        assertEquals(Seat.EAST, seen.driver().seatOf(p.getUUID()));
        assertEquals(Seat.WEST, table(east).driver().seatOf(p.getUUID()));

        // Removing the player from the server's player list ends both tables at once.
        host.server().getPlayerList().remove(p);
        assertNull(table(west));
        assertNull(table(east));

        BlockPos third = new BlockPos(9090, 64, 0);
        ServerPlayer walker = player("Walker", third, 0, 1.5, ModFarkle.DICE.get());
        host.placeDesk(walker, third);
        sit(walker, third, ModFarkle.DICE.get());
        // The walker moves to z 6, 5.5 blocks from the desk centre; one tick later he is dropped
        // with too_far and the table is removed.
        walker.setPos(9090.5, 64, 6);
        host.tick();
        assertTrue(notices(walker).contains("farkle.msg.too_far"));
        assertNull(table(third));
    }

    private ServerPlayer player(String name, BlockPos desk, double dx, double dz, Item dice) {
        // Positions are offsets from the desk's block centre at the desk's own y, and names get a
        // prefix so players from different tests differ.
        ServerPlayer player = host.addPlayer("DeskPlay-" + name, desk.getX() + 0.5 + dx, desk.getY(),
                desk.getZ() + 0.5 + dz);
        if (dice != null) {
            player.getInventory().add(new ItemStack(dice, 6));
        }
        return player;
    }

    private void setup(ServerPlayer player, BlockPos pos, int players, int target, int opening, HandScores hands) {
        // Fill is always sent as false here.
        host.send(player, new FarkleSetupPayload(pos, players, target, opening, false, hands));
    }

    private void confirm(ServerPlayer player, BlockPos pos, Item dice) {
        // The same registry id six times: one id per die slot.
        host.send(player, new FarklePickConfirmPayload(pos,
                Collections.nCopies(6, BuiltInRegistries.ITEM.getKey(dice))));
    }

    private void sit(ServerPlayer player, BlockPos pos, Item dice) {
        // The click opens the pick and the confirm seats the player, so the player must be within
        // reach and hold six of those dice.
        host.rightClick(player, pos);
        confirm(player, pos, dice);
    }

    private void act(ServerPlayer player, BlockPos pos, FarkleActionPayload.Kind kind) {
        // The index is always 0, which for TOGGLE means the first unarranged die.
        host.send(player, new FarkleActionPayload(pos, kind, 0));
    }

    /** Ticks until no pour, bust, charge or victory is pending at the desk (a random bust resolves first). */
    private void settle(BlockPos pos) {
        // The cap keeps a desk that never settles from hanging the test; the loop stops as soon as
        // nothing blocks autoplay.
        for (int i = 0; i < 3000 && FarkleTables.blocksAutoplay(key(pos)); i++) {
            host.tick();
        }
    }

    private static FarkleTable table(BlockPos pos) {
        // Null once the table has ended or if it never started.
        return FarkleTables.serverTables().get(key(pos));
    }

    private static DeskOccupancy.DeskKey key(BlockPos pos) {
        // Every desk in these tests is keyed in the overworld.
        return new DeskOccupancy.DeskKey(Level.OVERWORLD, pos);
    }

    private static List<String> notices(ServerPlayer player) {
        // The translation keys of every notice this player received, in arrival order.
        return received(player, FarkleNoticePayload.class).stream().map(FarkleNoticePayload::key).toList();
    }

    private static <T> List<T> received(ServerPlayer player, Class<T> type) {
        // Filters everything received since the player joined, in arrival order, and casts it to
        // the asked type.
        return player.connection.received.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Only the payloads about the desk at pos (leftover desks of other tests may broadcast too). */
    private static <T> List<T> at(BlockPos pos, List<T> payloads, Function<T, BlockPos> posOf) {
        return payloads.stream().filter(p -> pos.equals(posOf.apply(p))).toList();
    }
}
