/*
 * Tests the villager bots that fill seats at a desk set up with bot fill on. Each scenario boots
 * its own host through desk, which sets the day time first so the villagers' schedule decides who
 * is free; desk then places and configures the desk and returns the pieces as a Setup. villager
 * spawns an adult or baby villager in line with the desk, table finds the server table by
 * position, and tickUntil advances the host until a condition holds or fails after a cap. The
 * first test follows one villager from recruitment through a whole match to its release. The
 * second checks that schedule, age, panic and the start of work keep villagers away.
 */
package jalrorex.farkle.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.Seat;
import jalrorex.farkle.luck.LuckEngine;
import jalrorex.farkle.luck.RollBridge;
import jalrorex.farkle.network.FarkleChargeClosePayload;
import jalrorex.farkle.network.FarkleChargeOpenPayload;
import jalrorex.farkle.network.FarkleEmoteSyncPayload;
import jalrorex.farkle.network.FarkleSetupPayload;
import jalrorex.farkle.network.FarkleVictoryPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Job 10: villagers recruited by a bot-fill desk walk over, sit, play a match by themselves and leave. */
class VillagerBotTest {
    /**
     * Bundles what each scenario needs from one booted host, so the helpers take a single
     * argument.
     */
    private record Setup(FarkleExample.Host host, ServerLevel level, ServerPlayer owner, BlockPos desk) {}

    /** A desk at x, set up by its owner through the setup payload: these seats, target 1000, bot fill on. */
    private static Setup desk(int x, long dayTime, int players) {
        FarkleExample.Host host = FarkleExample.boot();
        ServerLevel level = host.overworld();
        level.setDayTime(dayTime);
        BlockPos desk = new BlockPos(x, 64, 0);
        ServerPlayer owner = host.addPlayer("Owner" + x, x + 0.5, 64, 1.8);
        host.placeDesk(owner, desk);
        host.send(owner, new FarkleSetupPayload(desk, players, 1000, 0, true, HandScores.STANDARD));
        return new Setup(host, level, owner, desk);
    }

    private static Villager villager(ServerLevel level, double x, boolean baby) {
        Villager villager = new Villager(level);
        villager.setBaby(baby);
        // The caller picks x; y 63 and z 0.5 put every villager on the same row as the desk.
        villager.setPos(x, 63, 0.5);
        level.addFreshEntity(villager);
        return villager;
    }

    /**
     * Matches on position only, ignoring the dimension, and returns null when no table sits at the
     * desk.
     */
    private static FarkleTable table(BlockPos desk) {
        return FarkleTables.serverTables().entrySet().stream().filter(e -> e.getKey().pos().equals(desk))
                .map(e -> e.getValue()).findFirst().orElse(null);
    }

    /**
     * Counts the packets of one class the player has received so far; tickUntil compares the
     * charge open and close counts this way.
     */
    private static long count(ServerPlayer player, Class<?> type) {
        return player.connection.received.stream().filter(type::isInstance).count();
    }

    /** Ticks until done (at most max ticks); bot charges are timed in real time, so an open bar waits a little. */
    private static void tickUntil(Setup s, int max, BooleanSupplier done) throws InterruptedException {
        // done is checked before each tick, so a condition that already holds costs no tick.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            s.host().tick();
            // More open than close charge payloads received by the owner means a bar is open right
            // now.
            if (count(s.owner(), FarkleChargeOpenPayload.class) > count(s.owner(), FarkleChargeClosePayload.class)) {
                Thread.sleep(2);
            }
        }
        // Checked again after the loop, so running out of ticks fails with the cap in the message.
        assertTrue(done.getAsBoolean(), "not reached within " + max + " ticks");
    }

    @Test
    void freeVillagerWalksOverPlaysItsMatchAndLeaves() throws InterruptedException {
        Setup s = desk(4000, 9000, 1); // the villagers' meeting time: free
        Villager villager = villager(s.level(), 4010.5, false);
        FarkleTable lobby = table(s.desk());
        assertNotNull(lobby, "bot fill keeps a lobby open");

        // 400 ticks is the budget for walking over from ten blocks away and sitting down.
        tickUntil(s, 400, () -> lobby.driver().seated(villager.getUUID()));
        Seat seat = lobby.driver().seatOf(villager.getUUID());
        assertTrue(villager.position().distanceTo(Vec3.atCenterOf(s.desk())) < 2.0, "walked over to the desk");
        // isNoAi stays true while the villager is held at its seat.
        assertTrue(villager.isNoAi(), "held at its seat");
        assertTrue(lobby.started(), "the only seat is filled: the match starts");
        List<String> dice = lobby.driver().loadout(seat).stream()
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()).toList();
        assertEquals(6, dice.size(), "picked six dice");

        // Waits for both the victory packet and the villager's release; 20 000 ticks bounds the
        // whole match.
        tickUntil(s, 20000, () -> count(s.owner(), FarkleVictoryPayload.class) > 0 && !BotPlayers.stillHeld(villager.getUUID()));
        FarkleVictoryPayload victory = s.owner().connection.received.stream()
                .filter(FarkleVictoryPayload.class::isInstance).map(FarkleVictoryPayload.class::cast).findFirst().get();
        assertEquals(villager.getName().getString(), victory.winnerName());
        assertTrue(victory.finalScore() >= 1000 && victory.seatPours() > 0);
        assertTrue(count(s.owner(), FarkleEmoteSyncPayload.class) > 0, "the bot comments on its decisions");
        // Charge bars are expected only when the luck engine reports that these six dice need a
        // charge, so this assertion is conditional.
        if (LuckEngine.needsCharge(RollBridge.ofItemIds(dice.toArray(String[]::new)), 6)) {
            assertTrue(count(s.owner(), FarkleChargeClosePayload.class) > 0, "its rolls went through charge bars");
        }

        // After its match the villager is let go and does not come straight back.
        s.host().tick(200);
        assertFalse(BotPlayers.stillHeld(villager.getUUID()));
        assertFalse(villager.isNoAi());
        assertFalse(villager.getPersistentData().getBooleanOr(BotPlayers.HOLD_TAG, false));
        // A new table at the same desk that has not started and has no occupants shows the lobby
        // reopened, and that the released villager did not sit again within 200 ticks.
        FarkleTable next = table(s.desk());
        assertTrue(next != null && !next.started() && next.driver().occupantCount() == 0);
    }

    @Test
    void scheduleAndStateKeepVillagersAway() throws InterruptedException {
        Setup work = desk(4100, 3000, 1); // work time by the villagers' schedule
        Villager worker = villager(work.level(), 4103.5, false);
        work.host().tick(200);
        // table() is not null-checked, because a bot-fill desk keeps a lobby open.
        assertEquals(0, table(work.desk()).driver().occupantCount());
        assertFalse(BotPlayers.stillHeld(worker.getUUID()));
        // Exact equality on the x coordinate shows the worker did not move at all during the 200
        // ticks.
        assertEquals(4103.5, worker.getX(), "stays at work");

        Setup free = desk(4200, 9000, 1);
        Villager baby = villager(free.level(), 4203.5, true);
        Villager panicking = villager(free.level(), 4196.5, false);
        // Puts this adult into the panic activity, which must also keep it from being recruited.
        panicking.getBrain().setActiveActivityIfPossible(Activity.PANIC);
        free.host().tick(200);
        assertEquals(0, table(free.desk()).driver().occupantCount());
        assertFalse(BotPlayers.stillHeld(baby.getUUID()));
        assertFalse(BotPlayers.stillHeld(panicking.getUUID()));

        // A villager waiting at a two-seat desk gets up when its work starts.
        Setup lobby = desk(4300, 1900, 2);
        Villager waiting = villager(lobby.level(), 4303.5, false);
        // The villager must first sit within 90 ticks, starting at day time 1900. The second wait
        // then ends only when it stands up. Since the desk has two seats and a single villager,
        // the lobby never fills, and the day-time check below shows the villager left because work
        // began.
        tickUntil(lobby, 90, () -> table(lobby.desk()).driver().seated(waiting.getUUID()));
        tickUntil(lobby, 200, () -> !table(lobby.desk()).driver().seated(waiting.getUUID()));
        assertTrue(lobby.level().getDayTime() >= 2000, "left at work time");
        assertFalse(waiting.isNoAi());
    }
}
