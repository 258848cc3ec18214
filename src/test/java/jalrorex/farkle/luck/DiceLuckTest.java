/*
 * Checks that each die kind's luck and face bias come out of LuckEngine as expected, both through
 * a seated FarkleTable and through direct pours. Table tests boot an example host, add a player
 * near DESK, seat it with six dice of one item and roll, arming the roll environment and a charge
 * grade before ROLL. Direct tests pour uniform DieSpec arrays against CHART with a seeded Random
 * and read either the pour's L() or its face shares over 300 pours, expecting shares within 0.035
 * of the normalised die weights and luck within 1e-9.
 */
package jalrorex.farkle.luck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.example.FarkleExample;
import jalrorex.farkle.game.ChargeBar;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.GameDriver;
import jalrorex.farkle.game.HandScores;
import jalrorex.farkle.game.Seat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** Job 8: every die kind rolls through LuckEngine with its hooks and the roll's surroundings. */
class DiceLuckTest {
    /**
     * Players are added at x 5000.5, y 64, on this desk's block column; the surroundings test
     * swaps in other positions to change depth or sky cover.
     */
    private static final BlockPos DESK = new BlockPos(5000, 64, 0);
    private static final LuckEngine.LuckTable CHART = new LuckEngine.LuckTable(HandScores.STANDARD, 0);

    /** A monster for the crying obsidian die (no monster is needed by the mod itself). */
    private static final class Monster extends Mob implements Enemy {
        Monster(Level level) {
            super(level, Component.literal("Monster"), 0.6F, 1.95F, 1.74F);
        }
    }

    /**
     * All n slots hold the same DieSpec instance from DieRegistry.get, so a pour sees n dice of
     * one kind.
     */
    private static DieSpec[] dice(String id, int n) {
        DieSpec[] dice = new DieSpec[n];
        Arrays.fill(dice, DieRegistry.get(id));
        return dice;
    }

    /**
     * A fresh Random seeded 1 makes each call repeat the same pour; only the pour's L() is kept.
     */
    private static double luck(String id, RollContext ctx) {
        return LuckEngine.pour(CHART, dice(id, 6), ctx, 0, new Random(1)).L();
    }

    /** Share of each face (index 1..6) over 300 seeded pours. */
    private static double[] shares(DieSpec[] dice, RollContext ctx) {
        // One Random seeded 42 runs through all 300 pours so the shares repeat; each pip adds
        // 1/(300 * dice.length), 1/1800 for six dice, so a face shown on every die of every pour
        // reaches 1.0.
        Random rng = new Random(42);
        double[] share = new double[7];
        for (int i = 0; i < 300; i++) {
            for (int pip : LuckEngine.pour(CHART, dice, ctx, 0, rng).pips()) {
                share[pip] += 1.0 / (300 * dice.length);
            }
        }
        return share;
    }

    /**
     * Weights are listed for faces 1 to 6: with weights {1, 1, 1, 1, 1, 5}, face 6 gets 5/10 =
     * 0.5.
     */
    private static double weight(int[] w, int face) {
        return (double) w[face - 1] / Arrays.stream(w).sum();
    }

    /** A table with this roller seated alone before its opening roll, holding six of that die. */
    private static FarkleTable seated(LivingEntity roller, Item die) {
        FarkleTable table = new FarkleTable();
        table.driver().join(table.game(), roller, Seat.NORTH, Collections.nCopies(6, new ItemStack(die)));
        table.begin();
        return table;
    }

    /** The opening roll as the desk runs it: the environment of the desk and roller, the armed grade, ROLL. */
    private static int[] roll(ServerLevel level, FarkleTable table, LivingEntity roller, ChargeBar.Grade grade,
            RandomSource random) {
        // Calling begin() again lets one seated table be rolled repeatedly, as the loops below do.
        table.begin();
        FarkleTables.armRollEnvironment(level, DESK, table, roller);
        table.driver().armCharge(grade);
        // The caller's RandomSource drives the pour, so a seeded one, like seed 9 in
        // chargeGradeReachesTheRoll, gives the same rolls on each run.
        table.driver().act(table.game(), roller.getUUID(), GameDriver.Action.ROLL, 0, random);
        assertSame(grade, table.driver().chargeGrade());
        return table.game().unarranged(Seat.NORTH);
    }

    @Test
    void everyDieKindRollsThroughTheDriver() {
        FarkleExample.Host host = FarkleExample.boot();
        ServerPlayer player = host.addPlayer("Roller", 5000.5, 64, 1.8);
        Map<String, Item> items = new TreeMap<>();
        ModFarkle.DICE_VARIANTS.forEach(v -> items.put(v.get().dieId(), v.get()));
        // The two key sets must match: every registry id has an item, and no item names an id the
        // registry lacks; the TreeMap keeps the loop in id order.
        assertEquals(new TreeMap<>(DieRegistry.view()).keySet(), items.keySet(), "one dice item per die kind");
        for (Map.Entry<String, Item> kind : items.entrySet()) {
            Item die = kind.getValue();
            FarkleTable table = seated(player, die);
            // fullCupDice must turn each seated item into the DieSpec whose id is that item's
            // dieId.
            assertTrue(Arrays.stream(table.driver().fullCupDice(Seat.NORTH)).allMatch(d -> d.id().equals(kind.getKey())),
                    die + " rolls as " + kind.getKey());
            for (ChargeBar.Grade grade : new ChargeBar.Grade[] {null, ChargeBar.Grade.BAD, ChargeBar.Grade.PERFECT}) {
                int[] pips = roll(host.overworld(), table, player, grade, host.overworld().getRandom());
                assertEquals(6, pips.length, die + " poured six dice");
                assertTrue(Arrays.stream(pips).allMatch(p -> p >= 1 && p <= 6), die + " " + Arrays.toString(pips));
                String id = BuiltInRegistries.ITEM.getKey(die).toString();
                // Every rolled slot must record this item's registry key as a string, so the
                // rolled items are the seated ones.
                assertTrue(Arrays.stream(table.game().unarrangedItems(Seat.NORTH)).allMatch(id::equals));
            }
        }
    }

    @Test
    void biasedDiceShiftFacesByTheirWeights() {
        RollContext perfect = RollContext.NEUTRAL.withCharge(RollContext.ChargeGrade.PERFECT);
        // Each case is a die id, its weight table and one face to check; diamond and netherite are
        // checked at two faces.
        Object[][] cases = {
            {"iron", DieRegistry.W_IRON, 5}, {"diamond", DieRegistry.W_DIAMOND, 5},
            {"diamond", DieRegistry.W_DIAMOND, 1}, {"netherite", DieRegistry.W_NETHERITE, 6},
            {"netherite", DieRegistry.W_NETHERITE, 1}, {"copper_rust", DieRegistry.W_COPPER_RUST, 2},
            {"prismarine", DieRegistry.W_PRISMARINE, 3}, {"warped", DieRegistry.W_WARPED, 4},
            {"dripstone", DieRegistry.W_DRIPSTONE, 5}};
        for (Object[] c : cases) {
            int face = (Integer) c[2];
            double share = shares(dice((String) c[0], 6), perfect)[face];
            assertEquals(weight((int[]) c[1], face), share, 0.035, c[0] + " face " + face);
        }
        double[] plain = shares(dice("plain", 6), perfect);
        for (int face = 1; face <= 6; face++) {
            // 0.035 is about four standard errors of a 1/6 share over 1800 independent pips:
            // sqrt(1/6 * 5/6 / 1800) is about 0.0088.
            assertEquals(1 / 6.0, plain[face], 0.035, "plain face " + face);
        }
        // Outside their conditions the weights stay off: diamond only biases a pour of one or six dice,
        // the perfect-charge dice only a pour charged Perfect.
        assertEquals(1 / 6.0, shares(dice("diamond", 3), perfect)[5], 0.035);
        assertEquals(1 / 6.0, shares(dice("warped", 6), perfect.withCharge(RollContext.ChargeGrade.GOOD))[4], 0.035);
    }

    @Test
    void gildedMutexForcesExactlyOneDie() {
        RollContext perfect = RollContext.NEUTRAL.withCharge(RollContext.ChargeGrade.PERFECT);
        // Gilded dice sit at indexes 0 and 2 among plain ones, so the forced index can be checked
        // to land only on a gilded slot.
        DieSpec[] mixed = {DieRegistry.get("gilded"), DieRegistry.plain(), DieRegistry.get("gilded"),
            DieRegistry.plain(), DieRegistry.plain(), DieRegistry.plain()};
        for (DieSpec[] dice : List.of(dice("gilded", 6), mixed)) {
            long gilded = Arrays.stream(dice).filter(d -> d.id().equals("gilded")).count();
            List<LuckEngine.ActivationPlan> plans = LuckEngine.activationPlans(dice, 6, perfect,
                    LuckEngine.judgmentTriggered(dice, 6));
            // With g gilded dice and a Perfect charge the test expects g branches of chance 1/g
            // each: six for the full cup, two of 0.5 for the mixed one.
            assertEquals(gilded, plans.size(), "one branch per gilded die");
            Set<Integer> forced = new HashSet<>();
            for (LuckEngine.ActivationPlan plan : plans) {
                assertEquals(1.0 / gilded, plan.prob(), 1e-9);
                // kinds() holds one letter per die and B marks a forced die; equal first and last
                // index rules out a second B, and an absent B gives -1, which fails at dice[b].
                int b = new String(plan.kinds()).indexOf('B');
                assertEquals(b, new String(plan.kinds()).lastIndexOf('B'), "exactly one forced die");
                assertEquals("gilded", dice[b].id());
                assertEquals(1, plan.biasWeights().length);
                forced.add(b);
            }
            // Distinct forced indexes, one per gilded die, mean no two branches force the same
            // die.
            assertEquals(gilded, forced.size(), "each gilded die is forced in its own branch");
        }
        RollContext good = perfect.withCharge(RollContext.ChargeGrade.GOOD);
        LuckEngine.ActivationPlan none = LuckEngine.activationPlans(dice("gilded", 6), 6, good, true).get(0);
        assertEquals("FFFFFF", new String(none.kinds()), "no forced die without a Perfect charge");
        // The forced die always shows a 1; without it a pour of six may show none.
        Random rng = new Random(5);
        int withoutOne = 0;
        for (int i = 0; i < 100; i++) {
            assertTrue(Arrays.stream(LuckEngine.pour(CHART, dice("gilded", 6), perfect, 0, rng).pips()).anyMatch(p -> p == 1));
            withoutOne += Arrays.stream(LuckEngine.pour(CHART, dice("gilded", 6), good, 0, rng).pips()).anyMatch(p -> p == 1) ? 0 : 1;
        }
        // If the six Good-charged dice were fair, a pour would lack a 1 with chance (5/6)^6, about
        // 0.335, so about 33 of 100 are expected against the bound of 10.
        assertTrue(withoutOne > 10, "unforced pours without a 1: " + withoutOne);
    }

    @Test
    void lapisSpendsExperienceOncePerRoll() {
        FarkleExample.Host host = FarkleExample.boot();
        ServerLevel level = host.overworld();
        ServerPlayer player = host.addPlayer("Lapis", 5000.5, 64, 1.8);
        // 2000 points put the player at a level where a fifth of the points to the next level is
        // above 20, so the 20 point cap, not the fifth, limits each spend.
        player.giveExperiencePoints(2000);
        assertTrue(player.getXpNeededForNextLevel() / 5 > 20, "the 20 point cap applies");
        FarkleTable table = seated(player, ModFarkle.DICE_LAPIS.get());
        roll(level, table, player, null, level.getRandom());
        assertEquals(1980, player.totalExperience, "six lapis dice spend 20 points once");
        roll(level, table, player, null, level.getRandom());
        assertEquals(1960, player.totalExperience, "the next roll spends again");

        // One roll's context keeps what it spent when the charge grade is added to it.
        RollContext ctx = RollBridge.context(level, DESK, player, table);
        assertEquals(2.0, luck("lapis", ctx), 1e-9, "1 + 6 * (e - 1) / 10, clamped to 2");
        assertEquals(2.0, luck("lapis", ctx.withCharge(RollContext.ChargeGrade.PERFECT)), 1e-9);
        // One context used for two pours cost 20 points in all, 1960 down to 1940.
        assertEquals(1940, player.totalExperience);

        // Spending is capped by a fifth of the points to the next level; without experience there is no luck.
        ServerPlayer novice = host.addPlayer("Novice", 5000.5, 64, 1.8);
        novice.giveExperiencePoints(3);
        luck("lapis", RollBridge.context(level, DESK, novice, table));
        assertEquals(2, novice.totalExperience, "level 0 needs 7 points: a fifth is 1");
        ServerPlayer empty = host.addPlayer("Empty", 5000.5, 64, 1.8);
        assertEquals(1.0, luck("lapis", RollBridge.context(level, DESK, empty, table)), 1e-9);
    }

    @Test
    void chargeGradeReachesTheRoll() {
        FarkleExample.Host host = FarkleExample.boot();
        ServerLevel level = host.overworld();
        ServerPlayer player = host.addPlayer("Charger", 5000.5, 64, 1.8);
        FarkleTable table = seated(player, ModFarkle.DICE_WARPED.get());
        RandomSource random = RandomSource.create(9);
        int perfectFours = 0;
        int plainFours = 0;
        for (int i = 0; i < 30; i++) {
            perfectFours += (int) Arrays.stream(roll(level, table, player, ChargeBar.Grade.PERFECT, random)).filter(p -> p == 4).count();
            plainFours += (int) Arrays.stream(roll(level, table, player, null, random)).filter(p -> p == 4).count();
        }
        // 30 Perfect rolls give 180 pips and more than 160 must be fours; 30 unarmed rolls with
        // fair dice would average 30 fours, under the bound of 50.
        assertTrue(perfectFours > 160, "Perfect warped pours show fours: " + perfectFours);
        assertTrue(plainFours < 50, "the armed grade is spent by one pour: " + plainFours);

        // The grade sets the luck of gold dice, counted once for the group of six.
        RollContext ctx = RollBridge.context(level, DESK, player, table);
        assertEquals(1.0, luck("gold", ctx), 1e-9);
        assertEquals(0.0, luck("gold", ctx.withCharge(ChargeBar.Grade.BAD)), 1e-9);
        assertEquals(1.025, luck("gold", ctx.withCharge(ChargeBar.Grade.NORMAL)), 1e-9);
        assertEquals(1.5, luck("gold", ctx.withCharge(ChargeBar.Grade.PERFECT)), 1e-9);
    }

    @Test
    void surroundingsOfTheRollSetTheLuck() {
        FarkleExample.Host host = FarkleExample.boot();
        ServerLevel level = host.overworld();
        ServerPlayer player = host.addPlayer("Lucky", 5000.5, 64, 1.8);
        // luck() pours the kind it names, not the DICE items in this cup.
        FarkleTable table = seated(player, ModFarkle.DICE.get());
        RollContext ctx = RollBridge.context(level, DESK, player, table);

        // Day time 1000 is morning in Minecraft, and 13000 below is night.
        level.setDayTime(1000);
        assertEquals(1.1, luck("cherry", ctx), 1e-9, "daylight");
        BlockPos covered = new BlockPos(5003, 64, 0);
        BlockPos deep = new BlockPos(5000, 34, 0);
        level.setBlockAndUpdate(new BlockPos(5003, 68, 0), ModFarkle.FARKLE_DESK.get().defaultBlockState());
        // The desk block at y 68 over x 5003 shuts out the sky at covered, which stays at luck 1.0
        // for cherry even in daylight.
        assertEquals(1.0, luck("cherry", RollBridge.context(level, covered, player, table)), 1e-9, "no sky");
        assertEquals(1.0, luck("sculk", RollBridge.context(level, deep, player, table)), 1e-9);
        level.setDayTime(13000);
        assertEquals(1.0, luck("cherry", ctx), 1e-9, "night");
        assertEquals(1.6, luck("sculk", RollBridge.context(level, deep, player, table)), 1e-9);
        // Sculk gives 1.6 only for the deep position at night: deep by day and DESK at y 64 by
        // night both stay 1.0.
        assertEquals(1.0, luck("sculk", ctx), 1e-9, "above sea level");

        // Luck attribute 5 gives amethyst 2.0; it goes back to 0 before the next check.
        player.getAttribute(Attributes.LUCK).setBaseValue(5.0);
        assertEquals(2.0, luck("amethyst", ctx), 1e-9, "luck 5: every amethyst hits");
        player.getAttribute(Attributes.LUCK).setBaseValue(0.0);
        assertEquals(1.0, luck("amethyst", ctx), 1e-9);

        assertEquals(1.0, luck("emerald", ctx), 1e-9, "only a player seated");
        assertEquals(1.0, luck("crying_obsidian", ctx), 1e-9);
        Villager villager = new Villager(level);
        Monster monster = new Monster(level);
        level.addFreshEntity(villager);
        level.addFreshEntity(monster);
        // ctx was built before these joins, yet the new seats change the luck, so seat changes
        // reach a pour without rebuilding the context.
        table.driver().join(table.game(), villager, Seat.EAST);
        assertEquals(1.48, luck("emerald", ctx), 1e-9, "a villager seated");
        assertEquals(1.0, luck("crying_obsidian", ctx), 1e-9);
        table.driver().join(table.game(), monster, Seat.SOUTH);
        assertEquals(1.48, luck("crying_obsidian", ctx), 1e-9, "a monster seated");
    }
}
