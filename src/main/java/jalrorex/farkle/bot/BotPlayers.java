package jalrorex.farkle.bot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jalrorex.farkle.DeskNotice;
import jalrorex.farkle.DeskSfx;
import jalrorex.farkle.block.FarkleDeskBlockEntity;
import jalrorex.farkle.emote.FarkleEmote;
import jalrorex.farkle.game.DeskOccupancy;
import jalrorex.farkle.game.DeskStand;
import jalrorex.farkle.game.DiceLayout;
import jalrorex.farkle.game.FarkleRules;
import jalrorex.farkle.game.FarkleTable;
import jalrorex.farkle.game.FarkleTables;
import jalrorex.farkle.game.Game;
import jalrorex.farkle.game.GameDriver;
import jalrorex.farkle.game.Seat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Autonomous-bot brain: recruitment, walking to a seat, seating, auto-play,
 * idle chat and clocking out, run from the server tick.
 */
public final class BotPlayers {

    // ---- registration

    /** Kinds the brain recognises. */
    private static final List<TableBot> KINDS = new ArrayList<>();

    static {
        register(VillagerBot.INSTANCE);
    }

    private BotPlayers() {}

    /** Register a bot profile (idempotent). The brain consults every kind. */
    public static void register(TableBot bot) {
        if (bot != null && !KINDS.contains(bot)) KINDS.add(bot);
    }

    /** The bot kind controlling this entity, or null when it's not a bot. */
    public static TableBot kindOf(Entity entity) {
        if (entity == null) return null;
        for (TableBot kind : KINDS) if (kind.matches(entity)) return kind;
        return null;
    }

    public static boolean isBot(Entity entity) {
        return kindOf(entity) != null;
    }

    public static boolean isBot(ServerLevel level, UUID id) {
        return level != null && id != null && isBot(level.getEntity(id));
    }

    // ---- engine

    public static final int POUR_DELAY = 48;
    /** Plan look beat — a passing glance, don't move yet. */
    private static final int LOOK_MIN = 28, LOOK_SPAN = 16;
    /** Furthest a bot will stroll to drop into a nearby forming table. */
    private static final int SEEK_RANGE = 32;
    /** Abort a bot walk after this many ticks. */
    private static final int WALK_TICKS = 600;
    /** After a failed walk give up; cool down briefly so it isn't instantly retried. */
    private static final int RETRY_TICKS = 200;
    /** Walk speed passed to the bot's navigation — a relaxed wander, not a sprint. */
    private static final double WALK_SPEED = 0.5;
    /** Stop this far from the stand point; beside() enforces the exact seat. */
    private static final double STEP_RANGE = 3.0;
    /** A point marked — short beat between points. */
    private static final int TAP = 5, TAP_JITTER = 2;
    /** A place-by-place move between marked points — the "picking the next one". */
    private static final int BEAT = 8, BEAT_JITTER = 2;
    /** Extra hesitation on every other point — "hmm, which one". */
    private static final int ACCENT = 4;
    /** Cadence of idle chit-chat, in ticks. */
    private static final int REACT_EVERY = 80;
    /** At most this many matches a bot plays before leaving. */
    private static final int MAX_MATCHES = 1;
    /** Longest a bot stays seated, in ticks (10 minutes). */
    private static final int MAX_SEAT_TICKS = 12000;
    /** Rejoin pause after a session ends (5 minutes). */
    private static final int SESSION_COOLDOWN_TICKS = 6000;

    public static final String HOLD_TAG = "farkle_hold";
    /** Cadence of the orphan sweep, in ticks. */
    private static final int ORPHAN_EVERY = 100;

    /** A bot strolling toward a seat: the desk, the seat to take and the walk
     *  ticks left. */
    private record Walk(DeskOccupancy.DeskKey desk, Seat seat, int left) {}

    /**
     * Per-bot session record: when it sat down, matches played, whether it wants
     * to leave after the current game.
     */
    private record Session(int joinedTick, int matchesDone, boolean leaveAfterMatch) {
        Session withLeave() { return new Session(joinedTick, matchesDone, true); }
        Session afterMatch() {
            // With MAX_MATCHES at 1, the first finished match always sets leaveAfterMatch.
            return new Session(joinedTick, matchesDone + 1,
                    leaveAfterMatch || matchesDone + 1 >= MAX_MATCHES);
        }
    }
    /** Turn pacing: think, walk the cursor place-by-place, beat, commit. */
    private enum Pace { THINK, POINT, MARK, ACT }
    /**
     * One decision's staged performance, bound to the round seed; left counts the
     * ticks until the next step.
     */
    private record Plan(long seed, int left, int mask, boolean bank, int index, Pace pace) {}

    private static final Map<UUID, Walk> WALKING = new HashMap<>();
    /** Tick until which a bot may not be invited again. */
    private static final Map<UUID, Integer> COOLDOWN = new HashMap<>();
    private static final Map<DeskOccupancy.DeskKey, Plan> PLANS = new HashMap<>();
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /** UUIDs of bots currently held in place at a table. The orphan sweep
     *  releases any of them that is no longer seated or walking to a seat. */
    private static final Set<UUID> HELD = new HashSet<>();

    /** Holds or frees a bot. Routing every hold through here keeps the
     *  HELD set honest for the orphan sweep. */
    private static void applyHold(TableBot bot, LivingEntity living, boolean on) {
        bot.hold(living, on);
        if (on) HELD.add(living.getUUID()); else HELD.remove(living.getUUID());
    }

    /** Is this bot still validly seated or walking toward a seat?  */
    public static boolean stillHeld(UUID id) {
        // A null id is never held; a bot with a pending walk counts as held even before it reaches
        // its seat.
        if (id == null || WALKING.containsKey(id)) return id != null && WALKING.containsKey(id);
        for (FarkleTable table : FarkleTables.serverTables().values()) {
            if (table.driver().seated(id)) return true;
        }
        return false;
    }

    /**
     * Per server tick: housekeeping, then recruitment, seating and auto-play for
     * every table.
     */
    public static void tick(MinecraftServer server) {
        // Expired cooldowns are already ignored by canInvite (it only rejects while until > tick),
        // so this prune only keeps the map from growing.
        if (server.getTickCount() % 200 == 0) {
            COOLDOWN.values().removeIf(until -> until <= server.getTickCount());
        }
        // Release held bots that are no longer seated or walking.
        if (server.getTickCount() % ORPHAN_EVERY == 0) releaseOrphans(server);
        if (server.getTickCount() % 40 == 0) seedBotFillLobbies(server);
        // Iterates over a snapshot of the keys, so the pass does not depend on the table map
        // staying unchanged while tables are played, joined or left.
        for (DeskOccupancy.DeskKey desk : new ArrayList<>(FarkleTables.serverTables().keySet())) {
            ServerLevel level = server.getLevel(desk.dimension());
            FarkleTable table = FarkleTables.serverTables().get(desk);
            if (level == null || table == null) continue;
            if (table.started()) {
                cancelWalkers(level, desk);   // match running: no more walkers
                anchor(level, table, desk.pos());
                markClockOuts(level, desk, table, server.getTickCount());
                play(level, desk, table);
                if (server.getTickCount() % REACT_EVERY == 0) react(level, desk, table);
            } else if (level.getBlockEntity(desk.pos()) instanceof FarkleDeskBlockEntity be) {
                // Keep the lobby going while it may take bots.
                if (mayRecruit(level, desk, table, be)
                        || FarkleTables.pickCount(desk) != 0) {
                    clockOutWaiting(level, desk, table, server.getTickCount());
                    anchor(level, table, desk.pos());
                    // Recruitment runs every 10 ticks; the anchor and clock-out checks still run
                    // every tick.
                    if (server.getTickCount() % 10 == 0) recruit(level, desk, table, be, server.getTickCount());
                } else {
                    // Nothing to recruit for: cancel the walkers, then eject
                    // everyone already seated.
                    cancelWalkers(level, desk);
                    eject(level, desk.pos(), table);
                }
            } else {
                cancelWalkers(level, desk);
            }
        }
        walkAll(server);
    }

    private static void seedBotFillLobbies(MinecraftServer server) {
        // Walks a copy of the loaded desks, so the loop does not rely on that collection staying
        // unchanged while lobbies are created.
        for (FarkleDeskBlockEntity desk : java.util.List.copyOf(FarkleDeskBlockEntity.serverLoaded())) {
            if (desk.botFill() && desk.getLevel() instanceof ServerLevel level) {
                FarkleTables.ensureBotLobby(level, desk.getBlockPos());
            }
        }
    }

    /**
     * Forgets a bot's walk, hold and session, and frees the bot if it is loaded
     * in this level.
     */
    public static void release(ServerLevel level, UUID id) {
        // The maps are cleared before the null checks, so a bot that is gone or not loaded is
        // still forgotten. HELD is cleared directly here, which is why this calls bot.hold rather
        // than applyHold.
        WALKING.remove(id);
        HELD.remove(id);
        SESSIONS.remove(id);
        if (level == null || id == null) return;
        net.minecraft.world.entity.Entity entity = level.getEntity(id);
        TableBot bot = kindOf(entity);
        if (bot != null && entity instanceof net.minecraft.world.entity.LivingEntity living) {
            bot.hold(living, false);
        }
    }

    /** A match finished. Count it toward each bot's session and start that
     *  bot's rejoin cooldown in the same step. */
    public static void onMatchFinished(ServerLevel level, List<UUID> occupants) {
        if (level == null || occupants == null || occupants.isEmpty()) return;
        int tick = level.getServer().getTickCount();
        for (UUID id : occupants) {
            if (!isBot(level, id)) continue;
            // A bot with no session record is treated as having joined at this tick, so the match
            // still counts.
            Session session = SESSIONS.getOrDefault(id, new Session(tick, 0, false));
            session = session.afterMatch();
            SESSIONS.put(id, session);
            // The rejoin cooldown starts when the match finishes, whether or not the bot has left
            // its seat yet.
            COOLDOWN.put(id, tick + SESSION_COOLDOWN_TICKS);
        }
    }

    /**
     * Releases held bots that are no longer seated or walking to a seat, and
     * drops them from HELD.
     */
    private static void releaseOrphans(MinecraftServer server) {
        if (HELD.isEmpty()) return;
        List<UUID> orphans = new ArrayList<>();
        // Orphans are collected first because release() removes from HELD, and removing from a
        // HashSet while iterating it would throw ConcurrentModificationException.
        for (UUID id : HELD) if (!stillHeld(id)) orphans.add(id);
        for (UUID id : orphans) {
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(id) != null) { release(level, id); break; }
            }
            // Removed here too, so a bot that is not loaded in any level still leaves HELD instead
            // of being rechecked every sweep.
            HELD.remove(id);
        }
    }

    private static boolean seatedAnywhere(UUID id) {
        for (FarkleTable table : FarkleTables.serverTables().values()) {
            if (table.driver().seated(id)) return true;
        }
        return false;
    }

    /** Clears one table's plan, releases everyone seated and cancels its walkers. */
    public static void dismiss(ServerLevel level, DeskOccupancy.DeskKey desk, java.util.List<UUID> occupants) {
        PLANS.remove(desk);
        if (occupants != null) {
            for (UUID id : occupants) release(level, id);
        }
        cancelWalkers(level, desk);
    }

    // ---- recruitment

    private static void recruit(ServerLevel level, DeskOccupancy.DeskKey desk,
                                FarkleTable table, FarkleDeskBlockEntity be, int tick) {
        // Seats still to fill: seat count minus occupants, held picks and bots already walking
        // here. Example: 4 seats, 1 occupant, 1 pick, 1 walker leaves 1.
        int need = be.players() - table.driver().occupantCount() - FarkleTables.pickCount(desk)
                - walkers(desk);
        if (need <= 0 || !mayRecruit(level, desk, table, be)) return;
        BlockPos pos = desk.pos();
        // The search box reaches SEEK_RANGE blocks out horizontally but only 6 blocks up or down.
        AABB box = new AABB(pos).inflate(SEEK_RANGE, 6.0, SEEK_RANGE);
        Vec3 centre = Vec3.atCenterOf(pos);
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> canInvite(level, desk, table, be, entity, tick));
        // Candidates are sorted nearest to the desk centre first, so the closest bots get invited.
        candidates.sort((a, b) -> Double.compare(a.distanceToSqr(centre), b.distanceToSqr(centre)));
        for (LivingEntity entity : candidates) {
            if (need <= 0) return;
            Seat seat = chooseSeat(level, desk, table, be, entity);
            // Seat availability does not depend on the candidate, so once one candidate finds no
            // seat, no later one can.
            if (seat == null) break;
            // Adding the walk at once makes seatFree treat that seat as taken for the next
            // candidate in this loop.
            WALKING.put(entity.getUUID(), new Walk(desk, seat, WALK_TICKS));
            need--;
        }
    }

    /** May this entity walk to this table at this tick? Profile-specific rules
     *  first, then the brain's shared bookkeeping. */
    private static boolean canInvite(ServerLevel level, DeskOccupancy.DeskKey desk,
                                     FarkleTable table, FarkleDeskBlockEntity be, LivingEntity entity,
                                     int tick) {
        TableBot bot = kindOf(entity);
        if (bot == null) return false;
        BotContext ctx = BotContext.recruit(level, desk, be, table, entity);
        if (!bot.canInvite(ctx, tick)) return false;
        UUID id = entity.getUUID();
        Integer until = COOLDOWN.get(id);
        if (until != null && until > tick) return false;
        if (WALKING.containsKey(id)) return false;
        for (FarkleTable open : FarkleTables.serverTables().values()) {
            if (open.driver().seated(id)) return false;
        }
        return true;
    }

    /**
     * A seat for this bot, or null if none is free. At a two-seat table with a
     * player seated, the seat opposite the player is preferred when free;
     * otherwise the free seat closest to the bot.
     */
    private static Seat chooseSeat(ServerLevel level, DeskOccupancy.DeskKey desk,
                                   FarkleTable table, FarkleDeskBlockEntity be, LivingEntity entity) {
        // The seat opposite the human is preferred only at two-seat tables; otherwise, or when
        // that seat is taken, the free seat nearest the bot is used.
        if (be.players() == 2) {
            Seat player = seatedPlayer(level, table);
            if (player != null && seatFree(desk, table, player.opposite())) {
                return player.opposite();
            }
        }
        return nearestFreeSeat(desk, table, entity);
    }

    /** The seat a human player holds at this table, or null. */
    private static Seat seatedPlayer(ServerLevel level, FarkleTable table) {
        for (Seat seat : Seat.values()) {
            UUID id = table.driver().occupant(seat);
            if (id != null && level.getServer().getPlayerList().getPlayer(id) != null) return seat;
        }
        return null;
    }

    /** The free seat nearest this entity; null when none is free. */
    private static Seat nearestFreeSeat(DeskOccupancy.DeskKey desk, FarkleTable table, LivingEntity entity) {
        // Returns null for an entity outside a server level, which makes recruit stop for this
        // desk.
        if (!(entity.level() instanceof ServerLevel level)) return null;
        Seat best = null;
        double bestDist = Double.MAX_VALUE;
        for (Seat seat : Seat.values()) {
            if (!seatFree(desk, table, seat)) continue;
            double dist = entity.distanceToSqr(stand(level, desk.pos(), seat));
            if (dist < bestDist) { bestDist = dist; best = seat; }
        }
        return best;
    }

    /** "Free" = no occupant AND no pick holding it AND not already another
     *  bot's walk target — the last check stops two bots approaching one chair. */
    private static boolean seatFree(DeskOccupancy.DeskKey desk, FarkleTable table, Seat seat) {
        if (table.driver().occupant(seat) != null) return false;
        if (FarkleTables.pickHeld(desk, seat)) return false;
        for (Walk walk : WALKING.values()) {
            if (walk.desk.equals(desk) && walk.seat == seat) return false;
        }
        return true;
    }

    // ---- walking → seating

    private static void walkAll(MinecraftServer server) {
        if (WALKING.isEmpty()) return;
        List<UUID> done = new ArrayList<>();
        for (Map.Entry<UUID, Walk> entry : WALKING.entrySet()) {
            UUID id = entry.getKey();
            Walk walk = entry.getValue();
            ServerLevel level = server.getLevel(walk.desk.dimension());
            FarkleTable table = level == null ? null : FarkleTables.serverTables().get(walk.desk);
            // seatStillOpen ignores other walkers, because this bot's own walk would otherwise
            // block its own seat.
            if (level == null || table == null || table.started() || !seatStillOpen(table, walk)) {
                done.add(id);   // table gone / blocked / started — give up
                continue;
            }
            Entity entity = level.getEntity(id);
            if (!(entity instanceof LivingEntity living) || !entity.isAlive()) {
                done.add(id);   // the bot vanished / died en route
                continue;
            }
            TableBot bot = kindOf(entity);
            if (bot == null) { done.add(id); continue; }
            // A schedule that closes mid-walk, or a walk that times out, gets a RETRY_TICKS
            // cooldown. A vanished bot or a closed table gets none.
            if (!bot.scheduleAllows(BotContext.recruit(level, walk.desk,
                    BotContext.deskOrNull(level, walk.desk), table, living))) {
                done.add(id);   // schedule shut mid-walk — abort cleanly
                COOLDOWN.put(id, server.getTickCount() + RETRY_TICKS);
                continue;
            }
            if (walk.left <= 0) {   // took too long to arrive — bail and cool down
                done.add(id);
                COOLDOWN.put(id, server.getTickCount() + RETRY_TICKS);
                continue;
            }
            // The tick budget is counted down before the arrival check. WALK_TICKS of 600 is about
            // 30 seconds at 20 ticks per second.
            entry.setValue(new Walk(walk.desk, walk.seat, walk.left - 1));
            BlockPos pos = walk.desk.pos();
            if (!beside(level, living, pos, walk.seat)) {
                // Walk toward the stand point; re-issued every tick to update the target.
                Vec3 spot = stand(level, pos, walk.seat);
                if (!closeEnoughToStep(living, spot)) {
                    bot.walkTo(living, spot, WALK_SPEED);
                    continue;
                }
                // Close but not at the seat — put it on the stand point.
                living.teleportTo(spot.x, spot.y, spot.z);
                living.setDeltaMovement(Vec3.ZERO);
                bot.face(living, walk.seat);
                // Fall through to taking the seat below.
            }
            bot.stopWalking(living);
            bot.face(living, walk.seat);
            List<ItemStack> loadout = bot.pickLoadout(BotContext.seated(level, walk.desk,
                    BotContext.deskOrNull(level, walk.desk), table, living, walk.seat),
                    level.getRandom());
            GameDriver.JoinResult result = FarkleTables.join(level, walk.desk.pos(), living, walk.seat, loadout);
            // Every walk that reaches a join attempt ends here, joined or not. Entries are removed
            // after the loop because only setValue is allowed while iterating the entry set.
            done.add(id);
            // A failed join is freed in the cleanup loop below, unless the bot is seated at some
            // table.
            if (result != GameDriver.JoinResult.JOINED) continue;
            // Hold the bot the instant it takes the seat.
            applyHold(bot, living, true);
            living.setDeltaMovement(Vec3.ZERO);
            bot.face(living, walk.seat);
            beginSession(living.getUUID(), server.getTickCount());
            // Announce the join at the desk in the bot's own voice.
            DeskSfx.play(level, walk.desk.pos(), bot.joinSound(), 1.05F);
            String name = table.driver().name(walk.seat);
            for (Seat at : Seat.values()) {
                UUID seated = table.driver().occupant(at);
                ServerPlayer player = seated == null ? null : level.getServer().getPlayerList().getPlayer(seated);
                DeskNotice.send(player, bot.joinMessageKey(), name);
            }
        }
        for (UUID id : done) {
            Walk walk = WALKING.remove(id);
            if (walk == null) continue;
            ServerLevel level = server.getLevel(walk.desk.dimension());
            Entity entity = level == null ? null : level.getEntity(id);
            TableBot bot = kindOf(entity);
            // A bot that just joined is seated, so this check keeps the hold it was given.
            if (bot != null && entity instanceof LivingEntity living && !seatedAnywhere(id)) {
                applyHold(bot, living, false);   // free to wander again
            }
        }
    }

    /** Close enough to step straight onto the stand point instead of walking:
     *  within STEP_RANGE horizontally and 2.5 blocks vertically. */
    private static boolean closeEnoughToStep(LivingEntity e, Vec3 spot) {
        double dx = e.getX() - spot.x;
        double dz = e.getZ() - spot.z;
        // Squared distances are compared: STEP_RANGE 3.0 gives a limit of 9.0.
        if (dx * dx + dz * dz > STEP_RANGE * STEP_RANGE) return false;
        return Math.abs(e.getY() - spot.y) <= 2.5;
    }

    /** Is the bot at its seat: level with the stand point, within a ring around
     *  the desk centre, and on the seat's side of the desk? */
    private static boolean beside(ServerLevel level, LivingEntity entity, BlockPos pos, Seat seat) {
        Vec3 stand = stand(level, pos, seat);
        if (Math.abs(entity.getY() - stand.y) > 0.75) return false;
        double dx = entity.getX() - (pos.getX() + 0.5);
        double dz = entity.getZ() - (pos.getZ() + 0.5);
        double d2 = dx * dx + dz * dz;
        // The bot must stand between 0.8 and 1.8 blocks from the desk centre (squared, 0.64 to
        // 3.24).
        if (d2 > 1.8 * 1.8 || d2 < 0.8 * 0.8) return false;
        Direction facing = seat.direction();
        // This projects the offset onto the seat's facing. More than 0.55 along it means the bot
        // is on that seat's side, not beside another seat.
        double front = dx * facing.getStepX() + dz * facing.getStepZ();
        return front > 0.55;
    }

    private static boolean seatStillOpen(FarkleTable table, Walk walk) {
        return table.driver().occupant(walk.seat) == null && !FarkleTables.pickHeld(walk.desk, walk.seat);
    }

    private static int walkers(DeskOccupancy.DeskKey desk) {
        int count = 0;
        for (Walk walk : WALKING.values()) if (walk.desk.equals(desk)) count++;
        return count;
    }

    private static void cancelWalkers(ServerLevel level, DeskOccupancy.DeskKey desk) {
        Iterator<Map.Entry<UUID, Walk>> iterator = WALKING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Walk> entry = iterator.next();
            if (!entry.getValue().desk.equals(desk)) continue;
            iterator.remove();
            Entity entity = level == null ? null : level.getEntity(entry.getKey());
            TableBot bot = kindOf(entity);
            // A bot that is already seated at some table keeps its hold when only its walk is
            // cancelled.
            if (bot != null && entity instanceof LivingEntity living && !seatedAnywhere(entry.getKey())) {
                applyHold(bot, living, false);   // free to wander again
            }
        }
    }

    // ---- autonomous play

    private static void play(ServerLevel level, DeskOccupancy.DeskKey desk, FarkleTable table) {
        if (FarkleTables.blocksAutoplay(desk)) return;
        Game game = table.game();
        GameDriver driver = table.driver();
        Seat seat = game.roundSeat();
        UUID occupant = driver.occupant(seat);
        Entity entity = level.getEntity(occupant);
        if (!(entity instanceof LivingEntity living) || !isBot(living)) {
            PLANS.remove(desk);
            return;
        }
        TableBot bot = kindOf(entity);
        if (bot == null) { PLANS.remove(desk); return; }
        BotContext ctx = BotContext.seated(level, desk, BotContext.deskOrNull(level, desk),
                table, living, seat);
        // Open rolls and hot pours are never auto-played; the plan is dropped so a fresh one
        // starts once play resumes.
        if (driver.needsOpenRoll() || driver.needsHotPour()) { PLANS.remove(desk); return; }  // not auto-played
        int[] loose = game.unarranged(seat);
        if (loose.length == 0 || FarkleRules.isBust(loose, driver.hands())) { PLANS.remove(desk); return; }
        // The plan is bound to the round's seed; a new seed starts a fresh plan.
        long seed = game.seed(seat).orElse(0L);
        Plan plan = PLANS.get(desk);
        // A fresh plan waits one look beat (28 to 43 ticks) before THINK runs.
        if (plan == null || plan.seed != seed) { PLANS.put(desk, new Plan(seed, look(level), 0, false, 0, Pace.THINK)); return; }        // new round — a fresh look beat
        // A step runs once left reaches 1. Example: left 5 counts 5→4→3→2 over four ticks and the
        // step runs on the fifth.
        if (plan.left > 1) { PLANS.put(desk, new Plan(seed, plan.left - 1, plan.mask, plan.bank, plan.index, plan.pace)); return; }
        switch (plan.pace) {
            case THINK -> {
                int mask = bot.pickDice(ctx, loose, level.getRandom());
                // With no dice picked, the plan is dropped; the next tick starts a new plan for
                // the same seed, so the bot looks again and re-decides.
                if (mask == 0) { PLANS.remove(desk); return; }
                int[] picked = BotPlay.picked(loose, mask);
                int gain = FarkleRules.score(picked, driver.hands());
                int hotRemaining = loose.length - picked.length;
                boolean bank = bot.shouldBank(ctx, gain, hotRemaining, mask, level.getRandom());
                announceDecision(level, desk, table, seat, game, driver, gain, hotRemaining, bank);
                // Now walk the cursor there, place by place.
                PLANS.put(desk, new Plan(seed, tap(level), mask, bank, nextBit(mask, 0), Pace.POINT));
            }
            case POINT -> {
                // The cursor steps to the next kept die; the mark waits a beat.
                GameDriver.Result moved = driver.placeCursor(game, occupant, plan.index);
                if (moved.changed()) {
                    FarkleTables.applyResult(level, desk.pos(), table, null, moved, GameDriver.Action.MOVE);
                }
                PLANS.put(desk, new Plan(seed, tap(level), plan.mask, plan.bank, plan.index, Pace.MARK));
            }
            case MARK -> {
                // TOGGLE acts on the die under the cursor that POINT placed, so POINT must always
                // come before MARK.
                GameDriver.Result marked = driver.act(game, occupant, GameDriver.Action.TOGGLE, 0, level.getRandom());
                if (!marked.changed()) { PLANS.remove(desk); return; }  // desync guard
                FarkleTables.applyResult(level, desk.pos(), table, null, marked, GameDriver.Action.TOGGLE);
                int next = nextBit(plan.mask, plan.index + 1);
                if (next >= 0) {
                    // The tally counts kept dice up to this index. Example: mask 0b10110 keeps
                    // indices 1, 2 and 4; after index 1 the tally is 1 (no accent), after index 2
                    // it is 2 (ACCENT added).
                    int tally = marksThrough(plan.mask, plan.index);
                    PLANS.put(desk, new Plan(seed, beat(level, tally), plan.mask, plan.bank, next, Pace.POINT));
                } else {
                    // After the last mark, the bot takes a look beat before it banks or rolls.
                    PLANS.put(desk, new Plan(seed, look(level), plan.mask, plan.bank, plan.index, Pace.ACT));
                }
            }
            case ACT -> {
                // The plan is removed before acting, so the roll's new seed, or the next seat's
                // turn, starts from THINK.
                PLANS.remove(desk);
                GameDriver.Action action = plan.bank ? GameDriver.Action.BANK : GameDriver.Action.ROLL;
                // The roll environment is armed before the ROLL action is applied.
                if (action == GameDriver.Action.ROLL) FarkleTables.armRollEnvironment(level, desk.pos(), table, living);
                GameDriver.Result result = driver.act(game, occupant, action, 0, level.getRandom());
                FarkleTables.applyResult(level, desk.pos(), table, null, result, action);
                // A roll that needs a mid-roll charge starts one.
                if (action == GameDriver.Action.ROLL && driver.needsMidCharge())
                    FarkleTables.beginCharge(level, desk.pos(), occupant, FarkleTables.ChargeKind.MID);
            }
        }
    }

    /** The deciding bot comments on its own choice when it's a notable one. */
    private static void announceDecision(ServerLevel level, DeskOccupancy.DeskKey desk, FarkleTable table,
                                         Seat seat, Game game, GameDriver driver, int gain, int hotRemaining,
                                         boolean bank) {
        int projected = driver.turnScore() + gain;
        FarkleEmote line = null;
        // Only the first matching case speaks. Using every remaining die takes priority over
        // banking, and reaching the target score takes priority over a merely large bank.
        if (hotRemaining <= 0) {
            line = FarkleEmote.WATCH_ME;
        } else if (bank && game.score(seat) + projected >= driver.targetScore()) {
            line = FarkleEmote.BANK_IT;
        } else if (bank && projected >= Math.max(500, driver.openingScore())) {
            line = FarkleEmote.BANK_IT;
        } else if (!bank && hotRemaining <= 2 && projected >= 250) {
            line = FarkleEmote.GO_FOR_IT;
        } else if (!bank && hotRemaining == 1) {
            line = FarkleEmote.LEND_ME_LUCK;
        }
        if (line == null) return;
        emote(level, desk, table, seat, line);
    }

    /**
     * Delay ranges: look is 28 to 43 ticks, tap is 5 to 7, and beat is 8 to 10 plus ACCENT on even
     * tallies.
     */
    private static int look(ServerLevel level) { return LOOK_MIN + level.getRandom().nextInt(LOOK_SPAN); }
    private static int tap(ServerLevel level) { return TAP + level.getRandom().nextInt(TAP_JITTER + 1); }
    /** The settle beat before each mark — a pause "choosing the next". */
    private static int beat(ServerLevel level, int tally) {
        int d = BEAT + level.getRandom().nextInt(BEAT_JITTER + 1);
        return tally > 0 && tally % 2 == 0 ? d + ACCENT : d;   // the hesitation on every other point
    }

    /** How many kept points sit through bit index {@code through} — the tally
     *  the accent parity counts by (the 2nd, 4th … score beat lands longer). */
    private static int marksThrough(int mask, int through) {
        int n = 0;
        // Only bits below DICE_COUNT are counted, so bits above the dice range never add to the
        // tally.
        for (int i = 0; i <= through && i < DiceLayout.DICE_COUNT; i++) if ((mask & (1 << i)) != 0) n++;
        return n;
    }

    private static int nextBit(int mask, int from) {
        for (int i = Math.max(0, from); i < DiceLayout.DICE_COUNT; i++) if ((mask & (1 << i)) != 0) return i;
        return -1;
    }

    // ---- per-tick seat anchor + idle chit-chat

    /**
     * Pin each seated bot to its stand point every tick: put it back only when it
     * has drifted, stop its walking, hold it, kill its motion and face the seat.
     */
    private static void anchor(ServerLevel level, FarkleTable table, BlockPos pos) {
        for (Seat seat : Seat.values()) {
            UUID id = table.driver().occupant(seat);
            if (!(level.getEntity(id) instanceof LivingEntity living) || !living.isAlive()) continue;
            TableBot bot = kindOf(living);
            if (bot == null) continue;
            Vec3 stand = stand(level, pos, seat);
            // The bot is put back once it drifts more than 0.2 blocks (0.04 squared) from the
            // stand point, or 0.05 vertically; this avoids teleporting on every tick.
            if (living.distanceToSqr(stand) > 0.04 || Math.abs(living.getY() - stand.y) > 0.05) {
                living.teleportTo(stand.x, stand.y, stand.z);   // server-authoritative put-back
            }
            bot.stopWalking(living);
            // Holding on every tick keeps HELD accurate even for bots that were seated without a
            // walk through here.
            applyHold(bot, living, true);   // rooted in place
            living.setDeltaMovement(Vec3.ZERO);
            bot.face(living, seat);
        }
    }

    /** Idle chat: now and then a watching bot comments on the turn in progress. */
    private static void react(ServerLevel level, DeskOccupancy.DeskKey desk, FarkleTable table) {
        GameDriver driver = table.driver();
        Seat turn = table.game().roundSeat();
        FarkleEmote status = null;
        // Waiting on a roll or pour comes first. CAREFUL covers turn scores of 1000 and up.
        // BANK_IT covers 600 to 999, and only when the loose dice still score.
        if (driver.needsOpenRoll() || driver.needsHotPour()) {
            status = FarkleEmote.HURRY_UP;          // waiting on a roll or pour
        } else if (driver.turnScore() >= 1000) {
            status = FarkleEmote.CAREFUL;           // a live pile is on the board
        } else if (driver.turnScore() >= 600) {
            int[] loose = table.game().unarranged(turn);
            if (loose.length > 0 && !FarkleRules.isBust(loose, driver.hands())) {
                status = FarkleEmote.BANK_IT;       // a big pile — somebody reminds them
            }
        }
        if (status == null) return;
        // Checked every REACT_EVERY (80) ticks with a 28% chance, so a watcher speaks about once
        // every 14 seconds while a status applies.
        boolean speak = level.getRandom().nextFloat() <= 0.28F;
        if (!speak) return;
        List<Seat> watchers = new ArrayList<>();
        for (Seat seat : Seat.values()) {
            if (seat == turn) continue;
            UUID id = driver.occupant(seat);
            // Only bots other than the one taking the turn may comment.
            if (isBot(level, id)) watchers.add(seat);
        }
        if (watchers.isEmpty()) return;
        Seat speaker = watchers.get(level.getRandom().nextInt(watchers.size()));
        emote(level, desk, table, speaker, status);
    }

    private static void emote(ServerLevel level, DeskOccupancy.DeskKey desk, FarkleTable table,
                              Seat seat, FarkleEmote emote) {
        if (emote == null) return;
        java.util.UUID id = table.driver().occupant(seat);
        if (id == null) return;
        FarkleTables.broadcastEmote(level, desk.pos(), id, table.driver().name(seat), emote.id());
    }

    private static void eject(ServerLevel level, BlockPos pos, FarkleTable table) {
        List<UUID> bots = new ArrayList<>();
        for (Seat seat : Seat.values()) {
            UUID id = table.driver().occupant(seat);
            if (id != null && isBot(level, id)) bots.add(id);
        }
        // Bots are collected first, then removed, so seats are not read while they are being
        // vacated.
        for (UUID id : bots) FarkleTables.leave(level, pos, id);
    }

    // ---- shared helpers

    private static boolean mayRecruit(ServerLevel level, DeskOccupancy.DeskKey desk,
                                      FarkleTable table, FarkleDeskBlockEntity be) {
        // Recruiting is allowed for bot-fill desks, desks with a human seated, or desks with an
        // active pick.
        return be.botFill() || hasPlayer(level, table) || FarkleTables.pickCount(desk) > 0;
    }

    private static void beginSession(UUID id, int tick) {
        SESSIONS.put(id, new Session(tick, 0, false));
    }

    private static void clockOutWaiting(ServerLevel level, DeskOccupancy.DeskKey desk,
                                        FarkleTable table, int tick) {
        FarkleDeskBlockEntity be = BotContext.deskOrNull(level, desk);
        List<UUID> leave = new ArrayList<>();
        for (Seat seat : Seat.values()) {
            UUID id = table.driver().occupant(seat);
            if (id == null || !(level.getEntity(id) instanceof LivingEntity living)) continue;
            TableBot bot = kindOf(living);
            if (bot == null) continue;
            BotContext ctx = BotContext.seated(level, desk, be, table, living, seat);
            // A bot with no session skips the time and match limits; only the profile's
            // shouldLeave decides.
            if (wantsClockOut(bot, ctx, SESSIONS.get(id), tick, false)) leave.add(id);
        }
        for (UUID id : leave) {
            // The cooldown is set before leaving, so recruit cannot invite the bot straight back.
            COOLDOWN.put(id, tick + SESSION_COOLDOWN_TICKS);
            FarkleTables.leave(level, desk.pos(), id);
        }
    }

    private static void markClockOuts(ServerLevel level, DeskOccupancy.DeskKey desk,
                                      FarkleTable table, int tick) {
        FarkleDeskBlockEntity be = BotContext.deskOrNull(level, desk);
        for (Seat seat : Seat.values()) {
            UUID id = table.driver().occupant(seat);
            if (id == null || !(level.getEntity(id) instanceof LivingEntity living)) continue;
            TableBot bot = kindOf(living);
            if (bot == null) continue;
            Session session = SESSIONS.get(id);
            if (session == null) {
                // A bot seated without a session gets one now, so its MAX_SEAT_TICKS limit counts
                // from this tick.
                session = new Session(tick, 0, false); SESSIONS.put(id, session);
            }
            // A bot already marked to leave is skipped; it stays seated until the match finishes.
            if (session.leaveAfterMatch()) continue;
            BotContext ctx = BotContext.seated(level, desk, be, table, living, seat);
            // During a match the bot is only marked to leave; clockOutWaiting removes it once the
            // table is back in its lobby.
            if (wantsClockOut(bot, ctx, session, tick, true)) {
                SESSIONS.put(id, session.withLeave());
            }
        }
    }

    private static boolean wantsClockOut(TableBot bot, BotContext ctx, Session session,
                                         int tick, boolean matchRunning) {
        if (session != null && session.leaveAfterMatch()) return true;
        // MAX_SEAT_TICKS is 12000 ticks, so a bot leaves after ten minutes seated.
        if (session != null && tick - session.joinedTick() >= MAX_SEAT_TICKS) return true;
        if (session != null && session.matchesDone() >= MAX_MATCHES) return true;
        return bot.shouldLeave(ctx, matchRunning);
    }

    private static boolean hasPlayer(ServerLevel level, FarkleTable table) {
        for (Seat seat : Seat.values()) {
            UUID occupant = table.driver().occupant(seat);
            if (occupant != null && level.getServer().getPlayerList().getPlayer(occupant) != null) return true;
        }
        return false;
    }

    private static Vec3 stand(ServerLevel level, BlockPos pos, Seat seat) {
        return DeskStand.at(level, pos, seat);
    }
}
