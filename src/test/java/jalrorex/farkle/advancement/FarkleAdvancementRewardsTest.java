/*
 * Plays whole solo matches through the same payloads a client sends, then checks which farkle
 * advancements a win or a leave grants and which trophy dice they give. startSolo places and
 * configures a desk, seats the player with six plain dice and returns the table key. winSolo then
 * alternates ticks with action payloads until that key drops out of the server tables, and returns
 * the first victory payload among the player's received packets. earned reads the completed
 * advancements from the server's advancement manager, and trophies reads the named dice from the
 * inventory. Each match uses its own desk position offset from X, so several matches can share one
 * host.
 */
package jalrorex.farkle.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.game.DeskOccupancy;
import jalrorex.farkle.game.FarkleRules;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.Seat;
import jalrorex.farkle.game.TablePresets;
import jalrorex.farkle.network.FarkleActionPayload;
import jalrorex.farkle.network.FarklePickConfirmPayload;
import jalrorex.farkle.network.FarkleSetupPayload;
import jalrorex.farkle.network.FarkleVictoryPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.PlayerAdvancements;
import net.minecraft.advancements.ServerAdvancementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import org.junit.jupiter.api.Test;

/** Job 11: matches fire match_won/match_finished, the farkle advancements listen, and earning one gives its trophy. */
class FarkleAdvancementRewardsTest {
    /**
     * Base x coordinate for the desks; each match adds its own offset so desks and players stay
     * apart.
     */
    private static final int X = 9000;

    /** The player places a desk, sets it up for one player, sits and picks six plain dice: the match starts. */
    private static DeskOccupancy.DeskKey startSolo(FarkleExample.Host host, ServerPlayer player, BlockPos pos,
                                                   int target, int opening, HandScores hands) {
        host.placeDesk(player, pos);
        // One seat, with the caller's target, opening score and hand table; false leaves bot fill
        // off, as true turns it on in the bot test.
        host.send(player, new FarkleSetupPayload(pos, 1, target, opening, false, hands));
        // Gives the player the six plain dice that the pick confirm below names.
        player.getInventory().add(new ItemStack(ModFarkle.DICE.get(), 6));
        host.rightClick(player, pos);
        Identifier plain = BuiltInRegistries.ITEM.getKey(ModFarkle.DICE.get());
        host.send(player, new FarklePickConfirmPayload(pos, Collections.nCopies(6, plain)));
        // Server tables are keyed by dimension plus position, so the overworld's dimension key is
        // needed to find this desk.
        DeskOccupancy.DeskKey key = new DeskOccupancy.DeskKey(host.overworld().dimension(), pos);
        // With a single seat, filling it starts the match at once.
        assertTrue(FarkleTables.serverTables().get(key).started());
        return key;
    }

    /** Plays the solo match by action payloads until it ends, keeping the best-scoring dice and waiting
     *  stallBeforeWin ticks before the winning bank; returns the victory payload the player received. */
    private static FarkleVictoryPayload winSolo(FarkleExample.Host host, ServerPlayer player, BlockPos pos,
                                                int target, int opening, HandScores hands, int stallBeforeWin) {
        DeskOccupancy.DeskKey key = startSolo(host, player, pos, target, opening, hands);
        // A fixed seed makes the random cursor walk repeat the same moves on every run.
        Random nav = new Random(1);
        // The match counts as ended once its key leaves serverTables; the 40 000 tick cap stops a
        // match that never ends, and the assertNull below then fails.
        for (int t = 0; t < 40_000 && FarkleTables.serverTables().containsKey(key); t++) {
            host.tick();
            FarkleTable table = FarkleTables.serverTables().get(key);
            // No action is sent while the table is gone or blocksAutoplay is true for this key;
            // the loop only ticks.
            if (table == null || FarkleTables.blocksAutoplay(key)) continue;
            Seat seat = table.game().roundSeat();
            int[] loose = table.game().unarranged(seat);
            // With no loose dice, or a roll isBust rejects, there is nothing to pick, so the loop
            // just ticks on.
            if (loose.length == 0 || FarkleRules.isBust(loose, hands)) continue;
            // Move the cursor onto each of the best-scoring dice and toggle it.
            int best = 0;
            int bestPoints = 0;
            // Tries every non-empty subset of the loose dice as a bitmask where bit i stands for
            // die i; six dice give masks 1 to 63. The strict greater-than keeps the lowest mask
            // among equal scores.
            for (int mask = 1; mask < 1 << loose.length; mask++) {
                int points = FarkleRules.score(pick(loose, mask), hands);
                if (points > bestPoints) {
                    best = mask;
                    bestPoints = points;
                }
            }
            for (int i = 0; i < loose.length; i++) {
                if ((best >> i & 1) == 0) continue;
                // Sends random MOVE steps with directions 0 to 3 until the driver's cursor rests
                // on die i, at most 500 per die, then toggles that die.
                for (int step = 0; step < 500 && table.driver().cursor() != i; step++) {
                    host.send(player, new FarkleActionPayload(pos, FarkleActionPayload.Kind.MOVE, nav.nextInt(4)));
                }
                host.send(player, new FarkleActionPayload(pos, FarkleActionPayload.Kind.TOGGLE, 0));
            }
            // Dice left after keeping the best set: six loose dice with mask 0b000101 keep two and
            // leave four.
            int left = loose.length - Integer.bitCount(best);
            // Banked score plus the running turn score plus this pick's points; for example 800 +
            // 150 + 100 = 1050 reaches a 1000 target.
            boolean reaches = table.game().score(seat) + table.driver().turnScore() + bestPoints >= target;
            // Banks when the pick wins, or when only one or two dice would be rolled again.
            // Otherwise it rolls, and that includes the case where all dice scored and left is
            // zero.
            boolean bank = reaches || (left > 0 && left < 3);
            // Stalling here lets the match clock run for a chosen number of ticks before the
            // winning bank; the first test uses it to get a win past 1200 ticks.
            if (reaches) host.tick(stallBeforeWin);
            host.send(player, new FarkleActionPayload(pos, bank ? FarkleActionPayload.Kind.BANK
                    : FarkleActionPayload.Kind.ROLL, 0));
        }
        assertNull(FarkleTables.serverTables().get(key), "the match ended");
        // Takes the first victory payload among the player's received packets and throws if none
        // arrived.
        return player.connection.received.stream().filter(p -> p instanceof FarkleVictoryPayload)
                .map(p -> (FarkleVictoryPayload) p).findFirst().orElseThrow();
    }

    /**
     * Collects the pips whose bits are set in mask, in die order; pips {1, 3, 5} with mask 0b101
     * give {1, 5}.
     */
    private static int[] pick(int[] pips, int mask) {
        int[] out = new int[Integer.bitCount(mask)];
        for (int i = 0, n = 0; i < pips.length; i++) {
            if ((mask >> i & 1) != 0) out[n++] = pips[i];
        }
        return out;
    }

    /**
     * Gathers the paths of every loaded advancement the player has completed; the TreeSet keeps
     * them sorted, so failure messages list them in a stable order.
     */
    private static Set<String> earned(FarkleExample.Host host, ServerPlayer player) {
        Set<String> out = new TreeSet<>();
        for (AdvancementHolder holder : ServerAdvancementManager.of(host.server()).getAllAdvancements()) {
            if (PlayerAdvancements.of(player).isDone(holder)) out.add(holder.id().getPath());
        }
        return out;
    }

    /** Trophy dice in the inventory: stacks that carry an item name. */
    private static List<ItemStack> trophies(ServerPlayer player) {
        // Searches only the non-equipment slots of the inventory.
        return player.getInventory().getNonEquipmentItems().stream().filter(s -> s.get(DataComponents.ITEM_NAME) != null)
                .toList();
    }

    @Test
    void winsEarnOnlyTheAdvancementsWhoseConditionsTheyMeet() {
        FarkleExample.Host host = FarkleExample.boot();
        // The server's first match: kingdom hands on a 1000 target is the kingdom_blitz preset, not kingdom; and a
        // win past one minute.
        ServerPlayer bea = host.addPlayer("Bea", X + 10.5, 64, 1.5);
        // Stalling 1300 ticks before the winning bank pushes the elapsed time past 1200, which the
        // next assert confirms and which rules out one_min_miracle.
        FarkleVictoryPayload won = winSolo(host, bea, new BlockPos(X + 10, 64, 0), 1000, 0, HandScores.KINGDOM, 1300);
        assertTrue(won.elapsedTicks() > 1200);
        Set<String> beaEarned = earned(host, bea);
        assertTrue(beaEarned.containsAll(Set.of("master", "endgame_thrower")), beaEarned::toString);
        assertFalse(beaEarned.contains("kingdom_flash") || beaEarned.contains("one_min_miracle"), beaEarned::toString);
        // Each earned advancement must have given exactly one named trophy, so the two counts
        // match.
        assertEquals(beaEarned.size(), trophies(bea).size());

        ServerPlayer ada = host.addPlayer("Ada", X + 0.5, 64, 1.5);
        TablePresets.Named kingdom = TablePresets.KINGDOM;
        won = winSolo(host, ada, new BlockPos(X, 64, 0), kingdom.target(), kingdom.opening(),
                kingdom.hands(), 0);
        Set<String> expected = new TreeSet<>(Set.of("master", "hot_blood", "steady_dog", "kingdom_flash",
                "endgame_thrower"));
        // This match has no stall, so the timing and pour advancements depend on how the random
        // walk played out. They are expected only when the victory payload shows the win met them:
        // at most 1200 elapsed ticks, or at most three seat pours.
        if (won.elapsedTicks() <= 1200) expected.add("one_min_miracle");
        if (won.seatPours() <= 3) expected.add("three_pours");
        assertEquals(expected, earned(host, ada));
        assertEquals(expected.size(), trophies(ada).size());
        // The diamond trophy must carry the expected name in aqua and a lore line naming the
        // receiving player. It must also have Efficiency V and a tooltip display that hides both
        // the enchantments and the lore.
        ItemStack diamond = trophies(ada).stream().filter(s -> s.getItem() == ModFarkle.DICE_DIAMOND.get()).findFirst()
                .orElseThrow();
        assertEquals("大师反击", diamond.get(DataComponents.ITEM_NAME).getString());
        assertEquals(Style.EMPTY.applyFormat(ChatFormatting.AQUA), diamond.get(DataComponents.ITEM_NAME).getStyle());
        Component lore = diamond.get(DataComponents.LORE).lines().getFirst();
        assertEquals("颁发给：Ada", lore.getString());
        Holder<Enchantment> efficiency = ada.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.EFFICIENCY);
        assertEquals(5, diamond.get(DataComponents.ENCHANTMENTS).getLevel(efficiency));
        TooltipDisplay display = diamond.get(DataComponents.TOOLTIP_DISPLAY);
        assertFalse(display.shows(DataComponents.ENCHANTMENTS) || display.shows(DataComponents.LORE));

    }

    @Test
    void leavingARunningMatchFinishesItAndAFullInventoryDropsTheTrophy() {
        FarkleExample.Host host = FarkleExample.boot();
        BlockPos pos = new BlockPos(X + 20, 64, 0);
        ServerPlayer cy = host.addPlayer("Cy", X + 20.5, 64, 1.5);
        // Standard hands on a 1000 target keep the match running, so leaving it, not winning it,
        // is what ends it.
        startSolo(host, cy, pos, 1000, 0, HandScores.STANDARD);
        host.tick(5);
        // Keeps adding stacks of 64 cups until add reports failure, so the inventory has no room
        // left for a trophy.
        while (cy.getInventory().add(new ItemStack(ModFarkle.DICE_CUP.get(), 64))) {
            // fill the inventory
        }
        host.send(cy, new FarkleActionPayload(pos, FarkleActionPayload.Kind.LEAVE, 0));
        // Leaving the started match finishes it, and endgame_thrower is the only advancement
        // earned.
        assertEquals(Set.of("endgame_thrower"), earned(host, cy));
        // With the inventory full, the crying obsidian trophy is dropped as an item entity, which
        // the test finds among all overworld entities.
        ItemStack dropped = host.overworld().getAllEntities().stream().filter(e -> e instanceof ItemEntity)
                .map(e -> ((ItemEntity) e).getItem()).filter(s -> s.getItem() == ModFarkle.DICE_CRYING_OBSIDIAN.get())
                .findFirst().orElseThrow();
        assertEquals("终焉", dropped.get(DataComponents.ITEM_NAME).getString());
    }
}
