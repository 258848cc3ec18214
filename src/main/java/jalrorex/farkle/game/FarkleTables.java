/*
 * Keeps the server's Farkle desk tables in static maps keyed by dimension and block position, and
 * keeps a client mirror that is filled from snapshots the server pushes. Non-player entities sit
 * down through join. Players use a two-phase seat pick: beginPick reserves a seat and confirmPick
 * seats the player with the chosen dice. Once a match is running, player actions, charge-bar input
 * and the per-tick timers in tick drive rolls, hot pours, bust resets and the victory ceremony
 * through the table's GameDriver. Every state change ends in sync, which sends the table snapshot
 * to clients tracking the chunk and directly to seated players. The server must call tick once per
 * server tick, or deferred rolls, charges and sequences never advance.
 */
package jalrorex.farkle.game;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jalrorex.farkle.DeskNotice;
import jalrorex.farkle.DeskSfx;
import jalrorex.farkle.ModFarkle;
import jalrorex.farkle.block.FarkleDeskBlockEntity;
import jalrorex.farkle.bot.BotContext;
import jalrorex.farkle.item.ModItemTags;
import jalrorex.farkle.luck.DieSpec;
import jalrorex.farkle.luck.LuckEngine;
import jalrorex.farkle.network.FarkleChargeClosePayload;
import jalrorex.farkle.network.FarkleChargeOpenPayload;
import jalrorex.farkle.network.FarkleChargeShakePayload;
import jalrorex.farkle.network.FarkleEmoteSyncPayload;
import jalrorex.farkle.network.FarklePickClosePayload;
import jalrorex.farkle.network.FarklePickOpenPayload;
import jalrorex.farkle.network.FarkleTablePayload;
import jalrorex.farkle.network.FarkleVictoryPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FarkleTables {
    /**
     * Live tables, one per desk, holding both open lobbies and running matches. A desk without an
     * entry has no lobby, and clients are sent a cleared payload for it.
     */
    private static final Map<DeskOccupancy.DeskKey, FarkleTable> SERVER = new HashMap<>();
    /**
     * Client-side mirror keyed by position only, because the client sees a single dimension. Only
     * applyClient fills it, and clearClient empties it.
     */
    private static final Map<BlockPos, FarkleTable> CLIENT = new HashMap<>();
    /**
     * Desk positions where this client has the seat-pick screen open; setupBusyClient treats them
     * as locked for settings.
     */
    private static final Set<BlockPos> CLIENT_PICKS = new HashSet<>();
    /**
     * Range in blocks from the desk's block centre. Callers compare it squared, so no square root
     * is taken: 2.0 becomes 4.0.
     */
    public static final double MAX_DESK_RANGE = 2.0;
    public static final double MAX_DESK_RANGE_SQR = MAX_DESK_RANGE * MAX_DESK_RANGE;

    // Seat picking is a two-phase handoff.
    // 1) beginPick reserves a seat for the player.
    // 2) confirmPick seats the player with the chosen dice.
    private static final Map<DeskOccupancy.DeskKey, UUID[]> PICK_HOLDS = new HashMap<>();

    // Opening rolls are deferred by a few ticks; non-player rollers wait longer.
    private static final Map<DeskOccupancy.DeskKey, Integer> OPEN_ROLLS = new HashMap<>();
    /**
     * One tick means the opening pour fires on the first tick pass after it is queued.
     */
    private static final int OPEN_ROLL_DELAY_TICKS = 1;

    // Hot-dice pours wait briefly before the charge opens. Busts use a deferred
    // state transition because the Bust Title needs to be visible before the
    // cup is rebuilt for the next round.
    private static final Map<DeskOccupancy.DeskKey, Integer> HOT_POURS = new HashMap<>();
    // Server-held charge brackets. These are intentionally tick-lifetime only:
    // if the checker freezes, disconnects, or misses the close packet, the roll
    // times out below instead of blocking the desk forever.
    private static final Map<DeskOccupancy.DeskKey, ChargePending> CHARGES = new HashMap<>();
    /**
     * Ticks a human hot-dice pour waits; bot rollers wait at least BotPlayers.POUR_DELAY instead.
     */
    private static final int HOT_POUR_DELAY_TICKS = 8;
    private static final int CHARGE_TIMEOUT_TICKS = 120; // 6s cap.
    /**
     * In seconds. A client-claimed hold time is accepted only when it differs from the
     * server-measured hold by no more than this.
     */
    private static final float CHARGE_TIME_SLACK = 0.2F;
    /**
     * Ticks between offering a charge to a bot and starting its shake, which is also when its
     * release clock starts.
     */
    private static final int BOT_CHARGE_WINDUP_TICKS = 12;

    // Bust sequencing: reveal -> look -> title -> reset.
    private static final Map<DeskOccupancy.DeskKey, BustPending> BUSTS = new HashMap<>();
    /**
     * The three bust phases run back to back: 55 ticks of waiting for the reveal, then 35 ticks of
     * look time before the title is sent at tick 90, then 30 more ticks, so the cup resets 120
     * ticks after the bust was queued.
     */
    private static final int BUST_WAIT_REVEAL_TICKS = 55;
    private static final int BUST_LOOK_TICKS = 35;
    private static final int BUST_AFTER_TITLE_TICKS = 30;  // after the title appears, then reset.
    /**
     * No-op default, so server-only code and code running before a client registers a listener can
     * call it without a null check.
     */
    private static ClientSyncListener clientSyncListener = new ClientSyncListener() {
        public void onSync(BlockPos pos, boolean present, boolean fresh, Game before, FarkleTable after) {
        }
    };

    @FunctionalInterface
    public interface ClientSyncListener {
        void onSync(BlockPos pos, boolean present, boolean fresh, Game before, FarkleTable after);

        /**
         * Called only when a table already existed, before the new state is applied. before is a
         * detached copy, so the listener can compare it with the incoming tag.
         */
        default void onBeforeApply(BlockPos pos, Game before, CompoundTag state) {
        }

        /**
         * Fired once when a snapshot turns a table from not started, or absent, into started.
         */
        default void onMatchStarted(BlockPos pos, FarkleTable table) {
        }

        default void onClearAll() {
        }
    }

    private enum BustPhase {
        WAIT_REVEAL,
        LOOK,
        AFTER_TITLE
    }

    /**
     * Immutable pair of phase and ticks left; tick replaces the record on every countdown step
     * rather than mutating it.
     */
    private record BustPending(BustPhase phase, int left) {
    }

    /**
     * WAIT_BANK waits out the bank animation, and its expiry broadcasts the ceremony payload. The
     * later phases only pace the 8, 10 and 48 ticks before the table is ended.
     */
    private enum VictoryPhase {
        WAIT_BANK,
        ANTICIPATE,
        PUNCH,
        TITLE,
    }

    /**
     * winner is carried through every phase because the ceremony needs the UUID after the seat may
     * have changed.
     */
    private record VictoryPending(UUID winner, VictoryPhase phase, int left) {
    }

    private static final Map<DeskOccupancy.DeskKey, VictoryPending> VICTORIES = new HashMap<>();
    /**
     * From the ceremony broadcast to the end of the table takes 8 + 10 + 48 = 66 ticks.
     */
    private static final int VICTORY_ANTICIPATE_TICKS = 8;
    private static final int VICTORY_PUNCH_TICKS = 10;
    private static final int VICTORY_TITLE_TICKS = 48;

    private FarkleTables() {}

    /**
     * Passing null restores a no-op listener, so clientSyncListener itself is never null.
     */
    public static void setClientSyncListener(ClientSyncListener listener) {
        clientSyncListener = listener == null ? new ClientSyncListener() {
            public void onSync(BlockPos pos, boolean present, boolean fresh, Game before, FarkleTable after) {
            }
        } : listener;
    }

    public static FarkleTable client(BlockPos pos) {
        return pos == null ? null : CLIENT.get(pos);
    }

    /**
     * Returns an unmodifiable copy of the keys, so callers can iterate it while snapshots add or
     * remove tables.
     */
    public static Collection<BlockPos> clientPositions() {
        return java.util.List.copyOf(CLIENT.keySet());
    }

    /**
     * Clears both the table mirror and the open-pick set, then tells the listener once rather than
     * once per table.
     */
    public static void clearClient() {
        CLIENT.clear();
        CLIENT_PICKS.clear();
        clientSyncListener.onClearAll();
    }

    /** Client applies the authoritative table snapshot pushed by the server. */
    public static void applyClient(BlockPos pos, boolean present, CompoundTag state, long gameTime) {
        // An absent snapshot removes the table and reports it with null before and after states.
        if (!present) {
            CLIENT.remove(pos);
            clientSyncListener.onSync(pos, false, false, null, null);
            return;
        }
        // fresh is decided before computeIfAbsent inserts the new table, so it reflects whether
        // the client already knew this desk.
        boolean fresh = !CLIENT.containsKey(pos);
        FarkleTable table = CLIENT.computeIfAbsent(pos, pp -> new FarkleTable());
        boolean wasStarted = !fresh && table.started();
        // Saving and reloading gives a separate copy of the old game, because applyState mutates
        // the same table object in place and the listener needs the prior state.
        Game before = fresh ? null : Game.load(table.game().save());
        if (!fresh && before != null) {
            clientSyncListener.onBeforeApply(pos, before, state);
        }
        table.applyState(state, gameTime, fresh);
        clientSyncListener.onSync(pos, true, fresh, before, table);
        // onMatchStarted fires only on a transition. For example, a first snapshot of an already
        // running match fires it, but later snapshots of that match do not.
        if (fresh || !wasStarted) {
            if (table.started()) {
                clientSyncListener.onMatchStarted(pos, table);
            }
        }
    }

    /**
     * Uses the seat the entity faces and an empty loadout.
     */
    public static GameDriver.JoinResult join(ServerLevel level, BlockPos pos, Entity entity) {
        return join(level, pos, entity, null, java.util.List.of());
    }

    public static GameDriver.JoinResult join(ServerLevel level, BlockPos pos, Entity entity, Seat preferred) {
        return join(level, pos, entity, preferred, java.util.List.of());
    }

    /**
     * Seats a non-player entity directly. Each check returns early, in this order: desk present,
     * entity in range, lobby not started, seat not held by someone else's pick, room left counting
     * both seated occupants and pending picks, and entity not a player. The desk's current target,
     * opening score and hands are copied onto the driver before every join, so a lobby always
     * reflects the latest setup.
     */
    public static GameDriver.JoinResult join(ServerLevel level, BlockPos pos, Entity entity,
                                             Seat preferred, java.util.List<net.minecraft.world.item.ItemStack> loadout) {
        if (!(level.getBlockEntity(pos) instanceof FarkleDeskBlockEntity desk)) return GameDriver.JoinResult.TAKEN;
        if (tooFar(entity, pos)) return GameDriver.JoinResult.TAKEN;
        DeskOccupancy.DeskKey key = key(level, pos);
        FarkleTable existing = SERVER.get(key);
        if (existing != null && existing.started()) return GameDriver.JoinResult.CLOSED;
        Seat seat = preferred != null ? preferred : Seat.facing(pos, entity);
        if (isPickHeld(key, seat) && !isPickHolder(key, seat, entity.getUUID())) return GameDriver.JoinResult.TAKEN;
        int seated = existing == null ? 0 : existing.driver().occupantCount();
        // Pending picks count against capacity. For example, a 4-player desk with 2 seated and 2
        // seats held by picks answers FULL.
        if (seated + pickHoldCount(key) >= desk.players()) return GameDriver.JoinResult.FULL;
        // Players are seated through beginPick/confirmPick; this path is only for
        // non-player entities.
        if (entity instanceof Player) return GameDriver.JoinResult.TAKEN;
        FarkleTable table = existing != null ? existing : new FarkleTable();
        table.driver().setTarget(desk.targetScore());
        table.driver().setOpeningScore(desk.openingScore());
        table.driver().setHands(desk.hands());
        GameDriver.JoinResult result = table.driver().join(table.game(), entity, seat, loadout);
        if (result != GameDriver.JoinResult.JOINED) return result;
        // Any remaining hold on this seat can only be the joiner's own, because a hold by anyone
        // else returned TAKEN above.
        clearPickHold(key, seat);
        if (existing == null) SERVER.put(key, table);
        DeskOccupancy.link(entity.getUUID(), level.dimension(), pos);
        // afterSeat starts the match when this join fills the desk, so queueOpenRoll below finds a
        // started table and schedules the opener's roll.
        afterSeat(level, table, desk);
        sync(level, pos);
        queueOpenRoll(level, pos);
        return result;
    }

    /** True when {@code entity} is too far from {@code pos} to play at the desk. */
    public static boolean tooFar(Entity entity, BlockPos pos) {
        // A null entity or position counts as too far. For example, an entity 2.5 blocks from the
        // block centre has 6.25 > 4.0 and is rejected.
        return entity == null || pos == null
                || entity.distanceToSqr(Vec3.atCenterOf(pos)) > MAX_DESK_RANGE_SQR;
    }

    /**
     * Phase one of seating a player. It validates range, match state, whether the player is
     * already seated, and whether the faced seat is free. It then reserves the seat, makes sure a
     * lobby exists so other clients see the desk in use, and opens the pick screen on the player's
     * client.
     */
    public static GameDriver.JoinResult beginPick(ServerLevel level, BlockPos pos, ServerPlayer player) {
        if (!(level.getBlockEntity(pos) instanceof FarkleDeskBlockEntity desk)) return GameDriver.JoinResult.TAKEN;
        if (tooFar(player, pos)) {
            DeskNotice.send(player, "farkle.msg.too_far");
            return GameDriver.JoinResult.TOO_FAR;
        }
        DeskOccupancy.DeskKey key = key(level, pos);
        FarkleTable existing = SERVER.get(key);
        if (existing != null && existing.started()) return GameDriver.JoinResult.CLOSED;
        // Guard same-player re-open: do not allow double pick for currently seated users.
        if (existing != null && existing.driver().seated(player.getUUID())) return GameDriver.JoinResult.ALREADY;
        Seat seat = Seat.facing(pos, player);
        if (existing != null && existing.driver().occupant(seat) != null) return GameDriver.JoinResult.TAKEN;
        if (isPickHeld(key, seat) && !isPickHolder(key, seat, player.getUUID())) return GameDriver.JoinResult.TAKEN;
        // Full-cap guard uses occupants + pending holds, and keeps re-entry safe.
        if (heldSeatFor(key, player.getUUID()) == null) {
            int seated = existing == null ? 0 : existing.driver().occupantCount();
            if (seated + pickHoldCount(key) >= desk.players()) {
                return GameDriver.JoinResult.FULL;
            }
        }

        // Drops this player's holds at every desk first, so a player holds at most one seat
        // anywhere, and re-opening at another seat moves the hold.
        clearPickHoldsFor(player.getUUID());
        holdPick(key, seat, player.getUUID());
        ensureLobby(level, pos);
        PacketDistributor.sendToPlayer(player, new FarklePickOpenPayload(pos.immutable(), seat));
        return GameDriver.JoinResult.PICKING;
    }

    /**
     * Frees any seat this player holds at the desk. The key uses the player's current level, so a
     * player in another dimension cannot clear this desk's holds. If a hold was removed, the lobby
     * is closed when nothing else keeps it open.
     */
    public static void cancelPick(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) return;
        DeskOccupancy.DeskKey key = key(player.level(), pos);
        UUID[] holds = PICK_HOLDS.get(key);
        if (holds == null) return;
        boolean changed = false;
        for (int i = 0; i < holds.length; i++) {
            if (player.getUUID().equals(holds[i])) {
                holds[i] = null;
                changed = true;
            }
        }
        // The array entry is dropped once empty, to keep the invariant that a present entry has a
        // hold.
        if (changed && allNull(holds)) PICK_HOLDS.remove(key);
        if (changed && player.level() instanceof ServerLevel sl) {
            dropEmptyLobby(sl, pos);
        }
    }

    /** Clean every pending seat hold for a disconnected player. */
    public static void cancelAllPicks(UUID id) {
        if (id == null) return;
        clearPickHoldsFor(id);
    }

    /**
     * Phase two of seating a player. It needs exactly DICE_COUNT dice items. Range, closed and
     * seat-taken failures release the hold. Invalid or missing dice only send a notice and keep
     * the hold, so the player can pick again.
     */
    public static void confirmPick(ServerPlayer player, BlockPos pos, java.util.List<net.minecraft.world.item.Item> dice) {
        if (player == null || pos == null || dice == null || dice.size() != DiceLayout.DICE_COUNT) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!(level.getBlockEntity(pos) instanceof FarkleDeskBlockEntity desk)) return;
        if (tooFar(player, pos)) {
            DeskNotice.send(player, "farkle.msg.too_far");
            cancelPick(player, pos);
            PacketDistributor.sendToPlayer(player, new FarklePickClosePayload(pos));
            return;
        }
        DeskOccupancy.DeskKey key = key(level, pos);
        FarkleTable existing = SERVER.get(key);
        if (existing != null && existing.started()) {
            DeskNotice.send(player, "farkle.msg.closed");
            cancelPick(player, pos);
            return;
        }
        Seat seat = heldSeatFor(key, player.getUUID());
        if (seat == null) {
            DeskNotice.send(player, "farkle.msg.taken");
            return;
        }
        if (existing != null && existing.driver().occupant(seat) != null) {
            DeskNotice.send(player, "farkle.msg.taken");
            cancelPick(player, pos);
            return;
        }
        // Every chosen item must be tagged as dice before the inventory is counted.
        for (net.minecraft.world.item.Item item : dice) {
            if (!ModItemTags.isDice(item)) {
                DeskNotice.send(player, "farkle.msg.bad_dice");
                return;
            }
        }
        if (!hasDice(player, dice)) {
            DeskNotice.send(player, "farkle.msg.need_dice");
            return;
        }
        // The seat's loadout is made of new one-count stacks built from the chosen items, not from
        // the player's inventory stacks.
        java.util.List<net.minecraft.world.item.ItemStack> loadout = virtualLoadout(dice);
        // The hold is released before driver.join. If join then reports TAKEN or CLOSED, the
        // player has no hold left and must begin a new pick.
        clearPickHold(key, seat);

        FarkleTable table = existing != null ? existing : new FarkleTable();
        table.driver().setTarget(desk.targetScore());
        table.driver().setOpeningScore(desk.openingScore());
        table.driver().setHands(desk.hands());
        GameDriver.JoinResult result = table.driver().join(table.game(), player, seat, loadout);
        if (result != GameDriver.JoinResult.JOINED) {
            if (result == GameDriver.JoinResult.TAKEN) DeskNotice.send(player, "farkle.msg.taken");
            else if (result == GameDriver.JoinResult.CLOSED) DeskNotice.send(player, "farkle.msg.closed");
            return;
        }
        if (existing == null) SERVER.put(key, table);
        DeskOccupancy.link(player.getUUID(), level.dimension(), pos);
        // Filling the last seat starts the match here, before sync, so the snapshot sent below
        // already shows the started table.
        if (table.driver().occupantCount() >= desk.players()) {
            startMatch(level, pos, table);
        }
        sync(level, pos);
        queueOpenRoll(level, pos);
    }

    /**
     * Compares per-item counts. want tallies how many of each item were chosen, and have sums
     * stack sizes of dice items in the non-equipment inventory. For example, choosing A, A, B
     * against one stack of A with count 1 and B with count 3 fails on A.
     */
    private static boolean hasDice(ServerPlayer player, java.util.List<net.minecraft.world.item.Item> need) {
        java.util.Map<net.minecraft.world.item.Item, Integer> want = new java.util.HashMap<>();
        for (net.minecraft.world.item.Item item : need) want.merge(item, 1, Integer::sum);
        java.util.Map<net.minecraft.world.item.Item, Integer> have = new java.util.HashMap<>();
        for (net.minecraft.world.item.ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (ModItemTags.isDice(stack)) have.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        for (java.util.Map.Entry<net.minecraft.world.item.Item, Integer> entry : want.entrySet()) {
            if (have.getOrDefault(entry.getKey(), 0) < entry.getValue()) return false;
        }
        return true;
    }

    private static java.util.List<net.minecraft.world.item.ItemStack> virtualLoadout(java.util.List<net.minecraft.world.item.Item> dice) {
        java.util.List<net.minecraft.world.item.ItemStack> loadout = new java.util.ArrayList<>(dice.size());
        for (net.minecraft.world.item.Item item : dice) loadout.add(new net.minecraft.world.item.ItemStack(item));
        return loadout;
    }

    /**
     * Creates the desk's slot array on first use and overwrites any earlier holder of that seat.
     */
    private static void holdPick(DeskOccupancy.DeskKey key, Seat seat, UUID id) {
        UUID[] holds = PICK_HOLDS.computeIfAbsent(key, k -> new UUID[Seat.values().length]);
        holds[seat.ordinal()] = id;
    }

    private static void clearPickHold(DeskOccupancy.DeskKey key, Seat seat) {
        UUID[] holds = PICK_HOLDS.get(key);
        if (holds == null) return;
        holds[seat.ordinal()] = null;
        if (allNull(holds)) PICK_HOLDS.remove(key);
    }

    /**
     * Empty entries are collected and removed after the loop, because removing from a HashMap
     * while iterating its entry set would throw.
     */
    private static void clearPickHoldsFor(UUID id) {
        if (id == null || PICK_HOLDS.isEmpty()) return;
        java.util.List<DeskOccupancy.DeskKey> empty = new java.util.ArrayList<>();
        for (java.util.Map.Entry<DeskOccupancy.DeskKey, UUID[]> entry : PICK_HOLDS.entrySet()) {
            UUID[] holds = entry.getValue();
            for (int i = 0; i < holds.length; i++) {
                if (id.equals(holds[i])) holds[i] = null;
            }
            if (allNull(holds)) empty.add(entry.getKey());
        }
        for (DeskOccupancy.DeskKey key : empty) PICK_HOLDS.remove(key);
    }

    private static void clearPickHolds(DeskOccupancy.DeskKey key) {
        PICK_HOLDS.remove(key);
    }

    private static boolean isPickHeld(DeskOccupancy.DeskKey key, Seat seat) {
        UUID[] holds = PICK_HOLDS.get(key);
        return holds != null && holds[seat.ordinal()] != null;
    }

    /**
     * Counts non-null slots; a desk with no entry has zero.
     */
    private static int pickHoldCount(DeskOccupancy.DeskKey key) {
        UUID[] holds = PICK_HOLDS.get(key);
        if (holds == null) return 0;
        int count = 0;
        for (UUID id : holds) {
            if (id != null) count++;
        }
        return count;
    }

    private static boolean isPickHolder(DeskOccupancy.DeskKey key, Seat seat, UUID id) {
        UUID[] holds = PICK_HOLDS.get(key);
        return holds != null && id != null && id.equals(holds[seat.ordinal()]);
    }

    /**
     * Scans in Seat order and returns the first seat held by the id, or null.
     */
    private static Seat heldSeatFor(DeskOccupancy.DeskKey key, UUID id) {
        UUID[] holds = PICK_HOLDS.get(key);
        if (holds == null || id == null) return null;
        for (Seat seat : Seat.values()) {
            if (id.equals(holds[seat.ordinal()])) return seat;
        }
        return null;
    }

    private static boolean allNull(UUID[] holds) {
        for (UUID id : holds) if (id != null) return false;
        return true;
    }

    /**
     * Releases holds whose dimension is not loaded, whose player is offline, or whose player
     * walked out of range. Every change is deferred as a Runnable and run after the scan, because
     * each one can remove entries from PICK_HOLDS.
     */
    private static void tickPickHolds(MinecraftServer server) {
        if (PICK_HOLDS.isEmpty()) return;
        java.util.List<Runnable> drops = new java.util.ArrayList<>();
        for (java.util.Map.Entry<DeskOccupancy.DeskKey, UUID[]> entry : PICK_HOLDS.entrySet()) {
            DeskOccupancy.DeskKey key = entry.getKey();
            net.minecraft.server.level.ServerLevel level = server.getLevel(key.dimension());
            if (level == null) {
                drops.add(() -> PICK_HOLDS.remove(key));
                continue;
            }
            UUID[] holds = entry.getValue();
            for (int i = 0; i < holds.length; i++) {
                UUID id = holds[i];
                if (id == null) continue;
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
                if (player == null || tooFar(player, key.pos())) {
                    // A copy of the loop index, because the lambda can only capture an effectively
                    // final value.
                    int seat = i;
                    drops.add(() -> dropPickForDistance(level, key, Seat.values()[seat], player));
                }
            }
        }
        for (Runnable drop : drops) drop.run();
    }

    /**
     * Clears the hold. Only when the player is online are they told they were too far and their
     * pick screen closed.
     */
    private static void dropPickForDistance(net.minecraft.server.level.ServerLevel level, DeskOccupancy.DeskKey key,
                                            Seat seat, ServerPlayer player) {
        clearPickHold(key, seat);
        if (player != null) {
            DeskNotice.send(player, "farkle.msg.too_far");
            PacketDistributor.sendToPlayer(player, new FarklePickClosePayload(key.pos()));
        }
    }

    /**
     * Removes occupants who should no longer sit at a desk. Online players are removed when out of
     * range. Ids with no online player must resolve to a living, in-range bot, or they are removed
     * too. Removals run after the scan because leave can remove or end the table being iterated.
     * During a match, leave ends the whole match.
     */
    private static void tickSeatedProximity(MinecraftServer server) {
        if (SERVER.isEmpty()) return;
        java.util.List<Runnable> kicks = new java.util.ArrayList<>();
        for (java.util.Map.Entry<DeskOccupancy.DeskKey, FarkleTable> entry : SERVER.entrySet()) {
            DeskOccupancy.DeskKey key = entry.getKey();
            FarkleTable table = entry.getValue();
            net.minecraft.server.level.ServerLevel level = server.getLevel(key.dimension());
            if (level == null) continue;
            for (Seat seat : Seat.values()) {
                UUID id = table.driver().occupant(seat);
                if (id == null) continue;
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
                if (player != null) {
                    if (tooFar(player, key.pos())) {
                        kicks.add(() -> {
                            DeskNotice.send(player, "farkle.msg.too_far");
                            leave(level, key.pos(), id);
                        });
                    }
                } else {
                    // Non-player occupants stay only while they are a living bot within range.
                    net.minecraft.world.entity.Entity e = level.getEntity(id);
                    if (!(e instanceof net.minecraft.world.entity.LivingEntity le)
                            || !jalrorex.farkle.bot.BotPlayers.isBot(le)
                            || !le.isAlive()
                            || tooFar(le, key.pos())) {
                        kicks.add(() -> leave(level, key.pos(), id));
                    }
                }
            }
        }
        for (Runnable kick : kicks) kick.run();
    }

    /**
     * Returns false when the id is not seated at the desk; any pick holds it had there are still
     * cleared. Leaving a started match ends the match for everyone. Leaving a lobby releases the
     * bot record, frees the seat's dice, unlinks occupancy and clears the waiting bar.
     */
    public static boolean leave(ServerLevel level, BlockPos pos, UUID id) {
        cancelPickHoldsAt(level, pos, id);
        FarkleTable table = SERVER.get(key(level, pos));
        if (table == null || !table.driver().seated(id)) return false;
        if (table.started()) {
            end(level, pos, table);
            return true;
        }
        // Looked up before removal; it is null for bots, and that null is passed to clearBar.
        ServerPlayer leaver = level.getServer().getPlayerList().getPlayer(id);
        Seat seat = table.driver().seatOf(id);
        jalrorex.farkle.bot.BotPlayers.release(level, id);
        table.driver().remove(id);
        if (seat != null) table.game().clearDice(seat);
        DeskOccupancy.unlink(id, level.dimension(), pos);
        DeskNotice.clearBar(leaver);
        if (table.driver().occupantCount() == 0) {
            // A desk in bot-fill mode keeps its lobby open so bots can re-claim seats,
            // even after every bot has been released.
            if (!(level.getBlockEntity(pos) instanceof FarkleDeskBlockEntity desk) || !desk.botFill()) {
                SERVER.remove(key(level, pos));
            }
        } else if (level.getBlockEntity(pos) instanceof FarkleDeskBlockEntity desk) {
            // The remaining occupants get their waiting count refreshed, for example from 3 of 4
            // to 2 of 4.
            publishQueue(level, table, desk.players());
        }
        sync(level, pos);
        return true;
    }

    private static void cancelPickHoldsAt(ServerLevel level, BlockPos pos, UUID id) {
        DeskOccupancy.DeskKey key = key(level, pos);
        UUID[] holds = PICK_HOLDS.get(key);
        if (holds == null || id == null) return;
        for (int i = 0; i < holds.length; i++) {
            if (id.equals(holds[i])) holds[i] = null;
        }
        if (allNull(holds)) PICK_HOLDS.remove(key);
    }

    /**
     * Public end always uses the "farkle.msg.ended" reason, which seated players are told.
     */
    public static void end(ServerLevel level, BlockPos pos) {
        FarkleTable table = SERVER.get(key(level, pos));
        if (table != null) end(level, pos, table);
    }

    /**
     * Entry point for a player's game action. Actions are dropped while there is no running match,
     * during a victory or bust sequence, and while a charge bar is open.
     */
    public static void act(ServerPlayer player, BlockPos pos, GameDriver.Action action, int arg) {
        ServerLevel level = player.level();
        // A bust is shown before the cup is rebuilt: block stale client packets
        // while the server-side title/reset timers are running.
        DeskOccupancy.DeskKey desk = key(level, pos);
        FarkleTable table = SERVER.get(desk);
        if (table == null || !table.started()) return;
        if (VICTORIES.containsKey(desk) || BUSTS.containsKey(desk)) return;
        if (CHARGES.containsKey(desk)) return;
        RandomSource random = level.getRandom();
        // The environment is armed before every action, so a ROLL reads the current surroundings
        // of the desk and the acting player.
        armRollEnvironment(level, pos, table, player);
        GameDriver.Result result = table.driver().act(table.game(), player.getUUID(), action, arg, random);
        applyResult(level, pos, table, player, result, action);
        // A roll that leaves dice waiting for a mid-turn pour opens a charge bar for them.
        if (action == GameDriver.Action.ROLL && table.driver().needsMidCharge()) {
            beginCharge(level, pos, player.getUUID(), ChargeKind.MID);
        }
    }

    /** Arms the driver with the roll environment around the desk and the roller,
     *  so the next roll reads it. */
    public static void armRollEnvironment(ServerLevel level, BlockPos pos, FarkleTable table, LivingEntity roller) {
        table.driver().armEnvironment(jalrorex.farkle.luck.RollBridge.context(level, pos, roller, table));
    }

    /**
     * Resolves an id to a living entity in this level, or null when it is missing or not living.
     */
    private static net.minecraft.world.entity.LivingEntity livingOf(ServerLevel level, UUID id) {
        if (level == null || id == null) return null;
        net.minecraft.world.entity.Entity e = level.getEntity(id);
        return e instanceof net.minecraft.world.entity.LivingEntity le ? le : null;
    }

    /** Server-side emote throttle per player. */
    private static final java.util.Map<UUID, Long> EMOTE_COOLDOWN = new java.util.HashMap<>();
    private static final long EMOTE_COOLDOWN_NS = 800_000_000L; // 0.8s cooldown.

    /** Emote sent by a seated player. */
    public static void broadcastEmote(ServerPlayer player, BlockPos pos, String emoteId) {
        if (player == null) return;
        // Uses the game profile name, so the overload below never needs the seat-name fallback for
        // players.
        broadcastEmote(player.level(), pos, player.getUUID(), player.getGameProfile().name(),
                emoteId);
    }

    /** Emote from any seated occupant, throttled per sender. */
    public static void broadcastEmote(ServerLevel level, BlockPos pos, UUID sender,
                                      String senderName, String emoteId) {
        // Emotes are accepted only from seated occupants of a running match at a desk block.
        if (level == null || sender == null || emoteId == null || emoteId.isEmpty()) return;
        if (!(level.getBlockEntity(pos) instanceof FarkleDeskBlockEntity)) return;
        FarkleTable table = SERVER.get(key(level, pos));
        if (table == null || !table.started() || !table.driver().seated(sender)) return;
        net.minecraft.world.entity.Entity ent = level.getEntity(sender);
        // The range check is skipped when the sender's entity is not found in the level.
        if (ent != null && tooFar(ent, pos)) return;
        long now = System.nanoTime();
        Long last = EMOTE_COOLDOWN.get(sender);
        // For example, an emote 0.5 s after the last accepted one is dropped without resetting the
        // timer, so one sent 0.9 s after it goes through.
        if (last != null && now - last < EMOTE_COOLDOWN_NS) return;
        EMOTE_COOLDOWN.put(sender, now);
        String name = senderName;
        if (name == null || name.isEmpty()) {
            Seat seat = table.driver().seatOf(sender);
            // When no name is given, the seat's driver name is used, and "?" when the sender has
            // no seat.
            name = seat == null ? "?" : table.driver().name(seat);
        }
        FarkleEmoteSyncPayload sync =
                new FarkleEmoteSyncPayload(pos, sender, name, emoteId);
        // Block coordinates shift right by 4 to give chunk coordinates, which floors for
        // negatives: x = -1 gives chunk -1.
        PacketDistributor.sendToPlayersTrackingChunk(level,
                new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4), sync);
        for (Seat s : Seat.values()) {
            UUID uid = table.driver().occupant(s);
            if (uid == null) continue;
            ServerPlayer sp = level.getServer().getPlayerList().getPlayer(uid);
            // Occupants more than 48 blocks from the desk centre, 2304 squared, are sent the emote
            // directly as well as through chunk tracking.
            if (sp != null && sp.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) > 48 * 48) {
                PacketDistributor.sendToPlayer(sp, sync);
            }
        }
    }

    /**
     * Turns a driver result into messages, sync and deferred work. A bust's message is not sent
     * here, because the bust title announces it later. A result that changed nothing stops after
     * the message. Otherwise the table is synced and exactly one follow-up is chosen: a victory
     * sequence, a bust sequence, or queued opening and hot pours. Each queue checks the driver
     * itself and does nothing when no pour is pending.
     */
    public static void applyResult(ServerLevel level, BlockPos pos, FarkleTable table,
                                   ServerPlayer player, GameDriver.Result result, GameDriver.Action action) {
        boolean bust = isBust(result);
        if (result.message() != null && player != null && !bust) {
            Object[] args = result.args() == null ? new Object[0] : result.args();
            DeskNotice.send(player, result.message(), args);
        }
        if (!result.changed()) return;
        sync(level, pos);
        if (result.won()) {
            // Victory sequence: bank -> anticipate -> punch -> title.
            UUID winner = table.driver().occupant(table.game().roundSeat());
            // With no occupant on the round seat, no victory sequence is queued.
            if (winner != null) {
                int wait = table.driver().lastBankAnimTicks();
                // The first countdown step subtracts one before checking, so a bank animation of 0
                // or 1 ticks starts the ceremony on the next tick pass.
                VICTORIES.put(key(level, pos), new VictoryPending(winner, VictoryPhase.WAIT_BANK, wait));
            }
            return;
        }
        if (bust) {
            queueBust(level, pos);
            return;
        }
        if (action == GameDriver.Action.BANK) {
            // After a bank, the next player's opening roll waits for the bank animation instead of
            // the 1-tick default.
            queueOpenRoll(level, pos, table.driver().lastBankAnimTicks());
        } else {
            queueOpenRoll(level, pos);
        }
        queueHotPour(level, pos);
    }

    private static boolean isBust(GameDriver.Result result) {
        // A bust is recognised only by its message key.
        return "farkle.msg.bust".equals(result.message());
    }

    /** Apply the desk owner's setup, but do not interrupt an active match. */
    public static String applySetup(ServerLevel level, BlockPos pos, int players, int target, int opening,
                                    boolean botFill, HandScores hands) {
        if (!(level.getBlockEntity(pos) instanceof FarkleDeskBlockEntity desk)) return "farkle.msg.setup_locked";
        if (setupBusy(level, pos)) return "farkle.msg.setup_locked";
        clearWaiting(level, pos);
        desk.setSetup(players, target, opening, botFill, hands);
        desk.commit();
        // A desk set to bot-fill keeps a lobby open even with nobody seated, so
        // bots can claim the empty seats. Non-bot empty lobbies still auto-close.
        if (botFill) ensureBotLobby(level, pos);
        else dropEmptyLobby(level, pos);
        return null;
    }

    private static void clearWaiting(ServerLevel level, BlockPos pos) {
        DeskOccupancy.DeskKey deskKey = key(level, pos);
        FarkleTable table = SERVER.get(deskKey);
        if (table == null || table.started()) return;
        // Ids are copied first, because each leave changes the driver's seats and may remove the
        // table from SERVER.
        java.util.List<UUID> ids = new java.util.ArrayList<>();
        for (Seat seat : Seat.values()) {
            UUID id = table.driver().occupant(seat);
            if (id != null) ids.add(id);
        }
        for (UUID id : ids) leave(level, pos, id);
        cancelWalkersFor(level, deskKey);
    }

    /** Tell the bot dispatcher to drop any in-flight walkers/candidates aimed at
     *  this desk. */
    private static void cancelWalkersFor(ServerLevel level, DeskOccupancy.DeskKey desk) {
        // An empty id list is passed, so no particular bots are named, only the desk.
        jalrorex.farkle.bot.BotPlayers.dismiss(level, desk, java.util.List.of());
    }

    /** Bot-fill entry hook: if this desk auto-fills with bots, make sure a lobby is
     *  open so the dispatcher has somewhere to send them. No-op if the desk is
     *  disabled for bots or a match is already running. */
    public static void ensureBotLobby(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof FarkleDeskBlockEntity desk)) return;
        if (!desk.botFill()) return;
        ensureLobby(level, pos);
    }

    /** Ensure a pre-game desk has a lobby entry. */
    public static void ensureLobby(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof FarkleDeskBlockEntity desk)) return;
        DeskOccupancy.DeskKey deskKey = key(level, pos);
        FarkleTable table = SERVER.get(deskKey);
        if (table != null && table.started()) return;
        if (table == null) {
            table = new FarkleTable();
            SERVER.put(deskKey, table);
        }
        table.driver().setTarget(desk.targetScore());
        table.driver().setOpeningScore(desk.openingScore());
        table.driver().setHands(desk.hands());
        sync(level, pos);
    }

    /**
     * Closes a lobby only when it has no occupants, no pending picks and no bot-fill setting. Bots
     * aimed at the desk are dismissed before the table is removed, and clients then receive a
     * cleared snapshot.
     */
    private static void dropEmptyLobby(ServerLevel level, BlockPos pos) {
        DeskOccupancy.DeskKey deskKey = key(level, pos);
        FarkleTable table = SERVER.get(deskKey);
        if (table == null || table.started() || table.driver().occupantCount() > 0) return;
        if (pickHoldCount(deskKey) > 0) return;  // someone is mid-pick; keep the lobby open.
        // Bot-fill desks stay open for bots to claim seats; only close lobbies that
        // never use bots.
        if (level.getBlockEntity(pos) instanceof FarkleDeskBlockEntity desk && desk.botFill()) return;
        jalrorex.farkle.bot.BotPlayers.dismiss(level, deskKey, java.util.List.of());
        SERVER.remove(deskKey);
        sync(level, pos);
    }

    /**
     * Busy means a seat pick is pending or a match is running; applySetup refuses changes in both
     * cases.
     */
    public static boolean setupBusy(ServerLevel level, BlockPos pos) {
        DeskOccupancy.DeskKey key = key(level, pos);
        if (pickHoldCount(key) > 0) return true;
        FarkleTable table = SERVER.get(key);
        return table != null && table.started();
    }

    /** Client-side mirror of setupBusy, consulted for settings locks. */
    public static boolean setupBusyClient(BlockPos pos) {
        if (pos == null) return false;
        // Positions are stored and looked up as immutable copies, so a mutable position passed in
        // never becomes a set entry that could change later.
        BlockPos key = pos.immutable();
        if (CLIENT_PICKS.contains(key)) return true;
        FarkleTable table = CLIENT.get(key);
        return table != null && table.started();
    }

    public static void clientPickOpen(BlockPos pos) {
        if (pos != null) CLIENT_PICKS.add(pos.immutable());
    }

    public static void clientPickClose(BlockPos pos) {
        if (pos != null) CLIENT_PICKS.remove(pos.immutable());
    }

    /**
     * Chooses the opener, starts the table, records the game time used later for elapsed match
     * time, and moves human players to their stands. For example, with a bot in the first seat and
     * a player in the second, the player opens.
     */
    private static void startMatch(ServerLevel level, BlockPos pos, FarkleTable table) {
        // Pick the opener: the first seat held by an online player, otherwise the
        // first occupied seat, in Seat order.
        Seat opener = null;
        for (Seat seat : Seat.values()) {
            UUID id = table.driver().occupant(seat);
            if (id != null && level.getServer().getPlayerList().getPlayer(id) != null) {
                opener = seat;
                break;
            }
        }
        // Only a desk seated entirely without online players falls back to the first occupied
        // seat.
        if (opener == null) {
            for (Seat seat : Seat.values()) {
                if (table.driver().occupant(seat) != null) {
                    opener = seat;
                    break;
                }
            }
        }
        table.begin(opener);
        table.setMatchStartGameTime(level.getGameTime());
        seatHumanPlayers(level, pos, table);
    }

    private static void seatHumanPlayers(ServerLevel level, BlockPos desk, FarkleTable table) {
        for (Seat seat : Seat.values()) {
            UUID id = table.driver().occupant(seat);
            if (id == null) continue;
            // Only online players are moved; bots are skipped.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id); // Bots have no ServerPlayer.
            if (player != null) tryMoveToSeat(level, player, desk, seat);
        }
    }

    /**
     * A player who is already riding, faces the right seat, stands within 0.85 blocks of the stand
     * spot and has a reachable look pitch keeps their place and is only turned toward the desk.
     * Anyone else is dismounted and teleported to the first collision-free spot.
     */
    private static void tryMoveToSeat(ServerLevel level, ServerPlayer player, BlockPos desk, Seat seat) {
        var spot = DeskStand.at(level, desk, seat);
        if (canKeepSeat(player, desk, seat, spot)) {
            SeatPose.Look look = SeatPose.look(desk, seat, player.getEyePosition());
            player.teleportTo(level, player.getX(), player.getY(), player.getZ(), Set.of(), look.yaw(), look.pitch(), false);
            applyLook(player, look);
            return;
        }
        // Otherwise dismount and place the player at the first free spot, stepping
        // outward from the desk.
        if (player.isPassenger()) player.stopRiding();
        var out = seat.direction();
        Vec3 placed = null;
        // Tries the stand spot, then 0.25, 0.5 and 0.75 blocks outward along the seat's direction.
        // These steps are exact in binary floating point, so the loop makes exactly four attempts.
        for (double nudge = 0.0; nudge <= 0.75; nudge += 0.25) {
            var cand = nudge == 0.0 ? spot : spot.add(out.getStepX() * nudge, 0.0, out.getStepZ() * nudge);
            if (fits(level, player, cand)) {
                placed = cand;
                break;
            }
        }
        // When no candidate fits, the player stays where they are, already dismounted.
        if (placed == null) return;

        // The look is aimed from the placed spot raised to eye height, since the player has not
        // moved yet and getEyePosition would still be the old spot.
        SeatPose.Look look = SeatPose.look(desk, seat, placed.add(0.0, player.getEyeHeight(), 0.0));
        player.teleportTo(level, placed.x, placed.y, placed.z, Set.of(), look.yaw(), look.pitch(), false);
        applyLook(player, look);
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    private static boolean canKeepSeat(ServerPlayer player, BlockPos desk, Seat seat, Vec3 spot) {
        if (!player.isPassenger()) return false;
        if (Seat.facing(desk, player) != seat) return false;
        double dx = player.getX() - spot.x;
        double dz = player.getZ() - spot.z;
        // Horizontal distance only, compared squared: 0.85 squared is 0.7225.
        if (dx * dx + dz * dz > 0.85 * 0.85) return false;
        return SeatPose.pitchInRange(desk, seat, player.getEyePosition());
    }

    /**
     * Sets body and head yaw along with the view, so the player faces the desk and carries no
     * leftover motion after the teleport.
     */
    private static void applyLook(ServerPlayer player, SeatPose.Look look) {
        player.setYRot(look.yaw());
        player.setXRot(look.pitch());
        player.setYBodyRot(look.yaw());
        player.setYHeadRot(look.yaw());
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    /**
     * Builds the player's bounding box centred on the feet position and checks it against blocks
     * and entities in the level.
     */
    private static boolean fits(ServerLevel level, ServerPlayer player, Vec3 feet) {
        float w = player.getBbWidth();
        float h = player.getBbHeight();
        var box = new net.minecraft.world.phys.AABB(
                feet.x - w * 0.5, feet.y, feet.z - w * 0.5,
                feet.x + w * 0.5, feet.y + h, feet.z + w * 0.5);
        return level.noCollision(player, box);
    }

    /**
     * A full desk starts the match and clears the waiting bars; otherwise every occupant sees the
     * updated waiting count.
     */
    private static void afterSeat(ServerLevel level, FarkleTable table, FarkleDeskBlockEntity desk) {
        if (table.driver().occupantCount() >= desk.players()) {
            startMatch(level, desk.getBlockPos(), table);
            clearQueue(level, table);
            return;
        }
        publishQueue(level, table, desk.players());
    }

    /**
     * Shows each occupant how many are seated against how many the desk needs, for example 2 and
     * 4. Bots have no ServerPlayer, so a null player reaches DeskNotice.bar for them.
     */
    private static void publishQueue(ServerLevel level, FarkleTable table, int needed) {
        Component line = Component.translatable("farkle.msg.waiting",
                table.driver().occupantCount(), needed);
        for (Seat seat : Seat.values()) {
            UUID id = table.driver().occupant(seat);
            if (id == null) continue;
            DeskNotice.bar(level.getServer().getPlayerList().getPlayer(id), line);
        }
    }

    private static void clearQueue(ServerLevel level, FarkleTable table) {
        for (Seat seat : Seat.values()) {
            UUID id = table.driver().occupant(seat);
            if (id != null) DeskNotice.clearBar(level.getServer().getPlayerList().getPlayer(id));
        }
    }

    private static void tickQueueBars(MinecraftServer server) {
        // Runs once every 20 server ticks and refreshes the waiting bar for every lobby that has
        // not started.
        if (SERVER.isEmpty() || server.getTickCount() % 20 != 0) return;
        for (java.util.Map.Entry<DeskOccupancy.DeskKey, FarkleTable> entry : SERVER.entrySet()) {
            FarkleTable table = entry.getValue();
            if (table.started()) continue;
            DeskOccupancy.DeskKey key = entry.getKey();
            ServerLevel level = server.getLevel(key.dimension());
            if (level != null && level.getBlockEntity(key.pos()) instanceof FarkleDeskBlockEntity desk) {
                publishQueue(level, table, desk.players());
            }
        }
    }

    /** Per-tick server pass: charges, pick holds, seat proximity, queue bars,
     *  deferred rolls, victory and bust sequences, then bots. */
    public static void tick(MinecraftServer server) {
        // Charges run first, so a charge resolved this tick can queue its follow-up pours before
        // the countdowns below are processed.
        tickCharges(server);
        tickPickHolds(server);
        tickSeatedProximity(server);
        tickQueueBars(server);
        if (!OPEN_ROLLS.isEmpty()) {
            // Due desks are removed and poured after the scan, because pouring can reach
            // queueOpenRoll and write into OPEN_ROLLS during the same pass.
            java.util.List<DeskOccupancy.DeskKey> due = new java.util.ArrayList<>();
            for (java.util.Map.Entry<DeskOccupancy.DeskKey, Integer> entry : OPEN_ROLLS.entrySet()) {
                // For example, a delay of 1 is due on the first pass; a delay of 12 ends 12 passes
                // later.
                int left = entry.getValue() - 1;
                if (left <= 0) due.add(entry.getKey());
                else entry.setValue(left);
            }
            for (DeskOccupancy.DeskKey key : due) {
                OPEN_ROLLS.remove(key);
                ServerLevel level = server.getLevel(key.dimension());
                if (level != null) pourOpening(level, key.pos());
            }
        }
        if (!HOT_POURS.isEmpty()) {
            java.util.List<DeskOccupancy.DeskKey> due = new java.util.ArrayList<>();
            for (java.util.Map.Entry<DeskOccupancy.DeskKey, Integer> entry : HOT_POURS.entrySet()) {
                int left = entry.getValue() - 1;
                if (left <= 0) due.add(entry.getKey());
                else entry.setValue(left);
            }
            for (DeskOccupancy.DeskKey key : due) {
                HOT_POURS.remove(key);
                ServerLevel level = server.getLevel(key.dimension());
                if (level != null) pourHot(level, key.pos());
            }
        }
        // Phase changes replace entry values during the scan, which is not a structural change.
        // Ending tables waits for a second loop, because end removes entries from VICTORIES.
        if (!VICTORIES.isEmpty()) {
            java.util.List<DeskOccupancy.DeskKey> due = new java.util.ArrayList<>();
            for (java.util.Map.Entry<DeskOccupancy.DeskKey, VictoryPending> entry : VICTORIES.entrySet()) {
                VictoryPending p = entry.getValue();
                int left = p.left() - 1;
                VictoryPhase phase = p.phase();
                if (left > 0) {
                    entry.setValue(new VictoryPending(p.winner(), phase, left));
                    continue;
                }
                ServerLevel level = server.getLevel(entry.getKey().dimension());
                BlockPos pos = entry.getKey().pos();
                switch (phase) {
                    case WAIT_BANK -> {
                        if (level != null) beginVictoryCeremony(level, pos, p.winner());
                        entry.setValue(new VictoryPending(p.winner(), VictoryPhase.ANTICIPATE, VICTORY_ANTICIPATE_TICKS));
                    }
                    case ANTICIPATE -> entry.setValue(new VictoryPending(p.winner(), VictoryPhase.PUNCH, VICTORY_PUNCH_TICKS));
                    case PUNCH -> entry.setValue(new VictoryPending(p.winner(), VictoryPhase.TITLE, VICTORY_TITLE_TICKS));
                    case TITLE -> due.add(entry.getKey());
                }
            }
            for (DeskOccupancy.DeskKey key : due) {
                VICTORIES.remove(key);
                ServerLevel level = server.getLevel(key.dimension());
                // "farkle.msg.won" suppresses the ended notice in end, since the ceremony payload
                // has already told the players.
                if (level != null) end(level, key.pos(), "farkle.msg.won");
            }
        }
        // Same countdown pattern as victories. The title is sent when LOOK expires, and the bust
        // is resolved after AFTER_TITLE.
        if (!BUSTS.isEmpty()) {
            java.util.List<DeskOccupancy.DeskKey> due = new java.util.ArrayList<>();
            for (java.util.Map.Entry<DeskOccupancy.DeskKey, BustPending> entry : BUSTS.entrySet()) {
                BustPending p = entry.getValue();
                int left = p.left() - 1;
                BustPhase phase = p.phase();
                if (left > 0) {
                    entry.setValue(new BustPending(phase, left));
                    continue;
                }
                ServerLevel level = server.getLevel(entry.getKey().dimension());
                switch (phase) {
                    case WAIT_REVEAL -> entry.setValue(new BustPending(BustPhase.LOOK, BUST_LOOK_TICKS));
                    case LOOK -> {
                        if (level != null) announceBust(level, entry.getKey().pos());
                        entry.setValue(new BustPending(BustPhase.AFTER_TITLE, BUST_AFTER_TITLE_TICKS));
                    }
                    case AFTER_TITLE -> due.add(entry.getKey());
                }
            }
            for (DeskOccupancy.DeskKey key : due) {
                BUSTS.remove(key);
                ServerLevel level = server.getLevel(key.dimension());
                if (level != null) resolveBust(level, key.pos());
            }
        }
        jalrorex.farkle.bot.BotPlayers.tick(server);  // drive bot seats' decisions.
    }

    /**
     * For every desk block entity in the chunk, sends the player either the current table snapshot
     * or a cleared payload, so stale client tables at those desks are replaced.
     */
    public static void syncChunk(ServerPlayer player, LevelChunk chunk) {
        ServerLevel level = player.level();
        for (BlockEntity block : chunk.getBlockEntities().values()) {
            if (!(block instanceof FarkleDeskBlockEntity)) continue;
            BlockPos pos = block.getBlockPos();
            FarkleTable table = SERVER.get(key(level, pos));
            PacketDistributor.sendToPlayer(player, table == null
                    ? FarkleTablePayload.cleared(pos)
                    : FarkleTablePayload.of(pos, table.saveState()));
        }
    }

    private static void end(ServerLevel level, BlockPos pos, String reasonKey) {
        FarkleTable table = SERVER.get(key(level, pos));
        if (table == null) return;
        end(level, pos, table, reasonKey);
    }

    private static void end(ServerLevel level, BlockPos pos, FarkleTable table) {
        end(level, pos, table, "farkle.msg.ended");
    }

    /**
     * Tears down all state for the desk. Occupant ids are gathered before the table is removed, an
     * open charge bar is closed as cancelled, bots are told the match finished and dismissed, and
     * every deferred timer and pick hold is dropped. Clients get a cleared snapshot through chunk
     * tracking and directly, and online players receive the match-finished trigger. A bot-fill
     * desk then reopens a lobby at once.
     */
    private static void end(ServerLevel level, BlockPos pos, FarkleTable table, String reasonKey) {
        java.util.List<UUID> ids = new java.util.ArrayList<>();
        for (Seat seat : Seat.values()) {
            UUID id = table.driver().occupant(seat);
            if (id != null) ids.add(id);
        }
        DeskOccupancy.DeskKey desk = key(level, pos);
        cancelCharge(level, desk);
        jalrorex.farkle.bot.BotPlayers.onMatchFinished(level, ids);
        jalrorex.farkle.bot.BotPlayers.dismiss(level, desk, ids);
        SERVER.remove(desk);
        OPEN_ROLLS.remove(desk);
        HOT_POURS.remove(desk);
        VICTORIES.remove(desk);
        BUSTS.remove(desk);
        clearPickHolds(desk);
        for (UUID id : ids) DeskOccupancy.unlink(id, level.dimension(), pos);
        FarkleTablePayload payload = FarkleTablePayload.cleared(pos);
        PacketDistributor.sendToPlayersTrackingChunk(level,
                new net.minecraft.world.level.ChunkPos(pos.getX() >> 4, pos.getZ() >> 4), payload);
        for (UUID id : ids) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null) {
                ModFarkle.MATCH_FINISHED.get().trigger(player);
                PacketDistributor.sendToPlayer(player, payload);
                // Only the generic ended reason produces a chat notice; other reasons end quietly.
                if ("farkle.msg.ended".equals(reasonKey)) DeskNotice.send(player, reasonKey);
            }
        }
        // Bot-fill desks re-open a lobby right away so the next match can start.
        // Non-bot desks stay closed until a player steps in.
        ensureBotLobby(level, pos);
    }

    /** Capture match facts before ending the table, then broadcast the victory payload. */
    private static void beginVictoryCeremony(ServerLevel level, BlockPos pos, UUID winnerId) {
        // The match facts are captured here, at the start of the ceremony, while the table still
        // exists; the table is ended 66 ticks later.
        FarkleTable table = SERVER.get(key(level, pos));
        if (table == null || winnerId == null) return;
        Seat seat = table.driver().seatOf(winnerId);
        if (seat == null) return;
        String name = table.driver().name(seat);
        int score = table.game().score(seat);
        // Elapsed ticks are counted from the game time recorded in startMatch.
        int elapsed = table.elapsedTicks(level.getGameTime());
        MatchResult result = matchResult(level, pos, table, seat, score, elapsed);
        ServerPlayer winner = level.getServer().getPlayerList().getPlayer(winnerId);
        // Only an online winner receives the match-won trigger, which carries the match summary.
        if (winner != null) ModFarkle.MATCH_WON.get().trigger(winner, result);

        FarkleVictoryPayload payload = new FarkleVictoryPayload(pos.immutable(), winnerId,
                name == null ? "?" : name, seat, score, elapsed,
                table.driver().pourCount(seat), table.driver().totalPourCount());
        PacketDistributor.sendToPlayersTrackingChunk(level,
                new net.minecraft.world.level.ChunkPos(pos.getX() >> 4, pos.getZ() >> 4),
                payload);
        for (Seat s : Seat.values()) {
            UUID id = table.driver().occupant(s);
            if (id == null) continue;
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null) PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Builds the match summary for the winner's trigger. Configured players defaults to 1 when the
     * desk block entity is gone. The loadout becomes item registry ids, skipping null and empty
     * stacks.
     */
    private static MatchResult matchResult(ServerLevel level, BlockPos pos, FarkleTable table,
                                           Seat winner, int score, int elapsedTicks) {
        int configured = 1;
        if (level.getBlockEntity(pos) instanceof FarkleDeskBlockEntity desk) configured = desk.players();
        java.util.List<String> loadoutIds = new java.util.ArrayList<>();
        for (net.minecraft.world.item.ItemStack stack : table.driver().loadout(winner)) {
            if (stack == null || stack.isEmpty()) continue;
            loadoutIds.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        }
        return new MatchResult(
                configured,
                table.driver().targetScore(),
                table.driver().openingScore(),
                table.driver().hands(),
                elapsedTicks,
                score,
                table.driver().pourCount(winner),
                table.driver().totalPourCount(),
                loadoutIds);
    }

    /**
     * Sends the snapshot, or a cleared payload when no table exists, to every player tracking the
     * desk's chunk. After a cleared payload there are no occupants to send to directly.
     */
    private static void sync(ServerLevel level, BlockPos pos) {
        FarkleTable table = SERVER.get(key(level, pos));
        FarkleTablePayload payload = table == null
                ? FarkleTablePayload.cleared(pos)
                : FarkleTablePayload.of(pos, table.saveState());
        PacketDistributor.sendToPlayersTrackingChunk(level,
                new net.minecraft.world.level.ChunkPos(pos.getX() >> 4, pos.getZ() >> 4), payload);
        if (table == null) return;
        // Seated players also get the snapshot directly, in case they are not
        // tracking the desk's chunk.
        for (Seat seat : Seat.values()) {
            UUID id = table.driver().occupant(seat);
            if (id == null) continue;
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null) PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private static void queueOpenRoll(ServerLevel level, BlockPos pos) {
        queueOpenRoll(level, pos, OPEN_ROLL_DELAY_TICKS);
    }

    /**
     * Queues only when a running match needs an opening roll and its round seat has an occupant. A
     * roller with no ServerPlayer waits at least BotPlayers.POUR_DELAY. merge keeps the longer of
     * a pending and a new delay: 5 ticks pending and 1 requested stays 5. Delays below 1 become 1.
     */
    private static void queueOpenRoll(ServerLevel level, BlockPos pos, int delayTicks) {
        FarkleTable table = SERVER.get(key(level, pos));
        if (table == null || !table.started() || !table.driver().needsOpenRoll()) return;
        Seat seat = table.game().roundSeat();
        UUID id = table.driver().occupant(seat);
        if (id == null) return;
        int delay = delayTicks;
        if (level.getServer().getPlayerList().getPlayer(id) == null) {
            delay = Math.max(delay, jalrorex.farkle.bot.BotPlayers.POUR_DELAY);
        }
        OPEN_ROLLS.merge(key(level, pos), Math.max(1, delay), Math::max);
    }

    /**
     * Unlike queueOpenRoll, put replaces any pending hot-pour countdown. An empty round seat keeps
     * the human delay of 8 ticks.
     */
    private static void queueHotPour(ServerLevel level, BlockPos pos) {
        FarkleTable table = SERVER.get(key(level, pos));
        if (table == null || !table.started() || !table.driver().needsHotPour()) return;
        Seat seat = table.game().roundSeat();
        UUID id = table.driver().occupant(seat);
        int delay = HOT_POUR_DELAY_TICKS;
        if (id != null && level.getServer().getPlayerList().getPlayer(id) == null) {
            delay = Math.max(delay, jalrorex.farkle.bot.BotPlayers.POUR_DELAY);
        }
        HOT_POURS.put(key(level, pos), delay);
    }

    /**
     * Rechecks the driver, because the match or its pending pour may have changed during the
     * delay.
     */
    private static void pourHot(ServerLevel level, BlockPos pos) {
        FarkleTable table = SERVER.get(key(level, pos));
        if (table == null || !table.started() || !table.driver().needsHotPour()) return;
        Seat seat = table.game().roundSeat();
        UUID id = table.driver().occupant(seat);
        if (id == null) return;
        beginCharge(level, pos, id, ChargeKind.HOT);
    }

    private static void pourOpening(ServerLevel level, BlockPos pos) {
        FarkleTable table = SERVER.get(key(level, pos));
        if (table == null || !table.started() || !table.driver().needsOpenRoll()) return;
        Seat seat = table.game().roundSeat();
        UUID id = table.driver().occupant(seat);
        if (id == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
        // The roller must be an online player or a bot. Otherwise no charge opens and the roll is
        // not queued again.
        if (player == null && !jalrorex.farkle.bot.BotPlayers.isBot(level, id)) return;
        beginCharge(level, pos, id, ChargeKind.OPEN);
    }

    /** Player input for a server-held charge. The begin input starts the server
     *  clock; on release the client's claimed hold time is used only when it is
     *  within CHARGE_TIME_SLACK of the server-measured time. */
    public static void chargeInput(ServerPlayer player, BlockPos pos, boolean begin, int millis) {
        // Input is ignored when there is no charge, when the charge belongs to a bot, or when the
        // sender is not its roller.
        ChargePending pending = CHARGES.get(key(player.level(), pos));
        if (pending == null || pending.bot || !player.getUUID().equals(pending.roller)) return;
        if (begin) {
            // Only the first begin starts the clock and broadcasts the shake; repeated begins are
            // ignored.
            if (pending.beginNanos == 0L) {
                pending.beginNanos = System.nanoTime();
                broadcastChargeShake(player.level(), pos);
            }
            return;
        }
        // The claimed milliseconds become seconds clamped to the bar's length.
        float claimed = net.minecraft.util.Mth.clamp(millis / 1000.0F, 0.0F, ChargeBar.SECONDS);
        float seconds = claimed;
        // A release without a begin counts as a zero-second hold.
        if (pending.beginNanos == 0L) {
            seconds = 0.0F;
        } else {
            float elapsed = (System.nanoTime() - pending.beginNanos) / 1_000_000_000.0F;
            // For example, a claim of 1.50 s against 1.62 s measured differs by 0.12 and is kept.
            // Against 2.00 s measured it differs by 0.50, so the measured time is used.
            if (Math.abs(claimed - elapsed) > CHARGE_TIME_SLACK) {
                seconds = net.minecraft.util.Mth.clamp(elapsed, 0.0F, ChargeBar.SECONDS);
            }
        }
        resolveCharge(player.level(), pos, seconds);
    }

    private static void broadcastChargeShake(ServerLevel level, BlockPos pos) {
        FarkleChargeShakePayload payload = new FarkleChargeShakePayload(pos.immutable());
        ChunkPos chunk = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
        PacketDistributor.sendToPlayersTrackingChunk(level, chunk, payload);
    }

    /**
     * For opening and hot-dice charges that are still pending, clears the roller's dice at the
     * seat and syncs. Mid-turn charges and seats with no dice change nothing.
     */
    private static void scoopCupDice(ServerLevel level, BlockPos pos, ChargeKind kind) {
        FarkleTable table = SERVER.get(key(level, pos));
        if (table == null || !table.started()) return;
        if (kind == ChargeKind.HOT) {
            if (!table.driver().needsHotPour()) return;
        } else if (kind == ChargeKind.OPEN) {
            if (!table.driver().needsOpenRoll()) return;
        } else {
            return;
        }
        Seat seat = table.game().roundSeat();
        if (table.game().arranged(seat).isEmpty() && table.game().unarranged(seat).length == 0) return;
        table.game().clearDice(seat);
        sync(level, pos);
    }

    /** Opens a charge bar for the roller, or rolls straight away when the bar
     *  cannot affect the dice. */
    public static void beginCharge(ServerLevel level, BlockPos pos, UUID roller, ChargeKind kind) {
        // At most one charge exists per desk, so a second request while a bar is open does
        // nothing.
        DeskOccupancy.DeskKey desk = key(level, pos);
        if (CHARGES.containsKey(desk)) return;
        FarkleTable table = SERVER.get(desk);
        if (table == null) return;
        Seat seat = table.game().roundSeat();
        // MID sizes the bar to the dice still to pour; HOT and OPEN pour the full cup of six.
        int n = kind == ChargeKind.MID ? table.driver().pendingMidCount() : DiceLayout.DICE_COUNT;
        // With nothing to pour, or when LuckEngine reports that the charge would not affect these
        // dice, the roll runs immediately with no bar.
        if (n <= 0) {
            rollWithoutCharge(level, pos, roller, kind);
            return;
        }
        DieSpec[] dice = kind == ChargeKind.MID
                ? table.driver().pourDice(table.game(), seat, n)
                : table.driver().fullCupDice(seat);
        if (!LuckEngine.needsCharge(dice, n)) {
            rollWithoutCharge(level, pos, roller, kind);
            return;
        }
        ChargeBar.Layout layout = ChargeBar.generate(level.getRandom());
        // A roller without a ServerPlayer is a bot; its release time is chosen up front
        // and its shake starts after a short wind-up.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(roller);
        boolean bot = player == null;
        // A bot's release time is chosen once, when the charge opens, from this layout.
        float botRelease = bot ? botChargeRelease(level, desk, table, seat, roller, layout) : 0.0F;
        int now = level.getServer().getTickCount();
        // The bot's shake, and its release clock, start BOT_CHARGE_WINDUP_TICKS after the offer
        // tick.
        CHARGES.put(desk, new ChargePending(roller, kind, layout, now, bot, botRelease, now + BOT_CHARGE_WINDUP_TICKS));
        if (kind == ChargeKind.HOT || kind == ChargeKind.OPEN) scoopCupDice(level, pos, kind);
        broadcastChargeOpen(level, pos, layout, roller);
    }

    /**
     * Asks the seated bot's kind for its release time given the bar layout. A roller that is not a
     * known bot kind falls back to ChargeBar.botReleaseSeconds with the fixed value 0.012F.
     */
    private static float botChargeRelease(ServerLevel level, DeskOccupancy.DeskKey desk, FarkleTable table,
                                          Seat seat, UUID roller, ChargeBar.Layout layout) {
        net.minecraft.world.entity.LivingEntity living = livingOf(level, roller);
        jalrorex.farkle.bot.TableBot bot = jalrorex.farkle.bot.BotPlayers.kindOf(living);
        if (bot == null) return ChargeBar.botReleaseSeconds(layout, level.getRandom(), 0.012F);
        BotContext ctx = BotContext.seated(level, desk, BotContext.deskOrNull(level, desk), table, living, seat);
        return bot.chargeReleaseSeconds(ctx, layout, level.getRandom());
    }

    private static void broadcastChargeOpen(ServerLevel level, BlockPos pos,
                                            ChargeBar.Layout layout, UUID roller) {
        FarkleChargeOpenPayload payload = FarkleChargeOpenPayload.of(pos, layout, roller);
        ChunkPos chunk = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
        PacketDistributor.sendToPlayersTrackingChunk(level, chunk, payload);
    }

    private static void broadcastChargeClose(ServerLevel level, BlockPos pos,
                                             ChargeBar.Grade grade) {
        // A null grade means the bar was cancelled rather than released.
        FarkleChargeClosePayload payload = grade == null
                ? FarkleChargeClosePayload.cancel(pos) : FarkleChargeClosePayload.of(pos, grade);
        ChunkPos chunk = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
        PacketDistributor.sendToPlayersTrackingChunk(level, chunk, payload);
    }

    /** Rolls directly, without a charge bar. */
    private static void rollWithoutCharge(ServerLevel level, BlockPos pos, UUID roller, ChargeKind kind) {
        FarkleTable table = SERVER.get(key(level, pos));
        if (table == null || !table.started() || roller == null) return;
        net.minecraft.world.entity.LivingEntity entity = livingOf(level, roller);
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(roller);
        armRollEnvironment(level, pos, table, entity);
        if (kind == ChargeKind.HOT) {
            if (!table.driver().needsHotPour()) return;
            GameDriver.Result result = table.driver().pourHot(table.game(), level.getRandom());
            applyResult(level, pos, table, player, result, GameDriver.Action.ROLL);
        } else if (kind == ChargeKind.MID) {
            if (!table.driver().needsMidCharge()) return;
            GameDriver.Result result = table.driver().pourMidCharge(table.game(), level.getRandom());
            applyResult(level, pos, table, player, result, GameDriver.Action.ROLL);
        } else {
            if (!table.driver().needsOpenRoll()) return;
            GameDriver.Result result = table.driver().act(table.game(), roller, GameDriver.Action.ROLL, 0, level.getRandom());
            applyResult(level, pos, table, player, result, GameDriver.Action.ROLL);
        }
    }

    /**
     * Decides which charges resolve this tick. A bot resolves once its clock passes its chosen
     * release time, or with a full hold if it never began shaking within CHARGE_TIMEOUT_TICKS. A
     * human resolves with a full hold after holding for the whole bar, or after never beginning
     * within the timeout. Resolution runs after the scan, because resolveCharge removes entries
     * from CHARGES.
     */
    private static void tickCharges(MinecraftServer server) {
        if (CHARGES.isEmpty()) return;
        int now = server.getTickCount();
        java.util.List<DeskOccupancy.DeskKey> playerTimeout = new java.util.ArrayList<>();
        java.util.List<DeskOccupancy.DeskKey> botReady = new java.util.ArrayList<>();
        // Index-aligned with botReady, holding the hold time to resolve each bot charge with.
        java.util.List<Float> botSeconds = new java.util.ArrayList<>();
        for (java.util.Map.Entry<DeskOccupancy.DeskKey, ChargePending> entry : CHARGES.entrySet()) {
            ChargePending pending = entry.getValue();
            ServerLevel level = server.getLevel(entry.getKey().dimension());
            // A charge whose dimension is not loaded goes to the timeout list and is discarded
            // below, since there is no level to resolve it in.
            if (level == null) {
                playerTimeout.add(entry.getKey());
                continue;
            }
            if (pending.bot) {
                if (pending.beginNanos == 0L && now >= pending.botShakeAtTick) {
                    pending.beginNanos = System.nanoTime();
                    broadcastChargeShake(level, entry.getKey().pos());
                }
                if (pending.beginNanos != 0L) {
                    float elapsed = (System.nanoTime() - pending.beginNanos) / 1_000_000_000.0F;
                    if (elapsed >= pending.botReleaseSeconds) {
                        botReady.add(entry.getKey());
                        botSeconds.add(pending.botReleaseSeconds);
                    }
                } else if (now - pending.offerTick >= CHARGE_TIMEOUT_TICKS) {
                    // Fallback for a bot charge that never started shaking.
                    botReady.add(entry.getKey());
                    botSeconds.add(ChargeBar.SECONDS);
                }
                continue;
            }
            // Human timeout is measured from the actual begin input, not from
            // offer time.
            if (pending.beginNanos != 0L) {
                float held = (System.nanoTime() - pending.beginNanos) / 1_000_000_000.0F;
                if (held >= ChargeBar.SECONDS) playerTimeout.add(entry.getKey());
            } else if (now - pending.offerTick >= CHARGE_TIMEOUT_TICKS) {
                // A player who never begins the charge is resolved as a full hold.
                playerTimeout.add(entry.getKey());
            }
        }
        for (int i = 0; i < botReady.size(); i++) {
            DeskOccupancy.DeskKey key = botReady.get(i);
            ServerLevel level = server.getLevel(key.dimension());
            if (level != null) resolveCharge(level, key.pos(), botSeconds.get(i));
            else CHARGES.remove(key);
        }
        for (DeskOccupancy.DeskKey key : playerTimeout) {
            ServerLevel level = server.getLevel(key.dimension());
            if (level != null) resolveCharge(level, key.pos(), ChargeBar.SECONDS);
            else CHARGES.remove(key);
        }
    }

    /**
     * The pending charge is removed first, so a repeated or late release finds nothing and
     * returns. The hold time picks a grade from the layout, and the bar is closed for watchers
     * before the pour changes the cup. The grade is armed on the driver, then the pour for the
     * charge's kind runs if still needed.
     */
    private static void resolveCharge(ServerLevel level, BlockPos pos, float seconds) {
        ChargePending pending = CHARGES.remove(key(level, pos));
        if (pending == null) return;
        float t = net.minecraft.util.Mth.clamp(seconds, 0.0F, ChargeBar.SECONDS);
        ChargeBar.Grade grade = pending.layout.gradeAt(pending.layout.positionAt(t));
        // Close the bar before the roll visibly changes the cup.
        broadcastChargeClose(level, pos, grade);

        ServerPlayer player = level.getServer().getPlayerList().getPlayer(pending.roller);
        FarkleTable table = SERVER.get(key(level, pos));
        if (table == null || !table.started()) return;
        table.driver().armCharge(grade);
        armRollEnvironment(level, pos, table, livingOf(level, pending.roller));
        if (pending.kind == ChargeKind.HOT) {
            if (!table.driver().needsHotPour()) return;
            GameDriver.Result result = table.driver().pourHot(table.game(), level.getRandom());
            applyResult(level, pos, table, player, result, GameDriver.Action.ROLL);
        } else if (pending.kind == ChargeKind.MID) {
            if (!table.driver().needsMidCharge()) return;
            GameDriver.Result result = table.driver().pourMidCharge(table.game(), level.getRandom());
            applyResult(level, pos, table, player, result, GameDriver.Action.ROLL);
        } else {
            if (!table.driver().needsOpenRoll()) return;
            GameDriver.Result result = table.driver().act(table.game(), pending.roller, GameDriver.Action.ROLL, 0, level.getRandom());
            applyResult(level, pos, table, player, result, GameDriver.Action.ROLL);
        }
    }

    private static void cancelCharge(ServerLevel level, DeskOccupancy.DeskKey desk) {
        ChargePending pending = CHARGES.remove(desk);
        if (pending == null) return;
        broadcastChargeClose(level, desk.pos(), null);
    }

    /**
     * OPEN is a turn's opening roll, HOT a hot-dice re-pour, and MID the pour of dice left waiting
     * after a roll.
     */
    public enum ChargeKind { OPEN, HOT, MID }

    /**
     * Per-desk charge state. Only beginNanos changes after creation, and 0 means the shake has not
     * begun.
     */
    private static final class ChargePending {
        private final UUID roller;
        private final ChargeKind kind;
        private final ChargeBar.Layout layout;
        private final int offerTick;
        private final boolean bot;
        private final float botReleaseSeconds;
        private final int botShakeAtTick;
        private long beginNanos;

        private ChargePending(UUID roller, ChargeKind kind, ChargeBar.Layout layout,
                              int offerTick, boolean bot, float botReleaseSeconds,
                              int botShakeAtTick) {
            this.roller = roller;
            this.kind = kind;
            this.layout = layout;
            this.offerTick = offerTick;
            this.bot = bot;
            this.botReleaseSeconds = botReleaseSeconds;
            this.botShakeAtTick = botShakeAtTick;
        }
    }

    /**
     * put restarts the sequence from WAIT_REVEAL if a bust was already pending.
     */
    private static void queueBust(ServerLevel level, BlockPos pos) {
        BUSTS.put(key(level, pos), new BustPending(BustPhase.WAIT_REVEAL, BUST_WAIT_REVEAL_TICKS));
    }

    /**
     * Plays one sound at the desk, then sends the title and subtitle to each online occupant; bots
     * get no title.
     */
    private static void announceBust(ServerLevel level, BlockPos pos) {
        FarkleTable table = SERVER.get(key(level, pos));
        if (table == null) return;
        Component title = Component.translatable("farkle.title.bust");
        Component subtitle = Component.translatable("farkle.title.bust_sub");
        // One shared sound at the desk for the bust title.
        DeskSfx.play(level, pos, net.minecraft.sounds.SoundEvents.VILLAGER_NO, 0.9F);
        for (Seat seat : Seat.values()) {
            UUID id = table.driver().occupant(seat);
            if (id == null) continue;
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player == null) continue;
            // Title timing: 5 ticks fade in, 40 ticks stay, 10 ticks fade out.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 40, 10));
            player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            player.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }

    /**
     * Clears the bust in the driver. Only when that changed the game are clients synced and the
     * next opening roll queued.
     */
    private static void resolveBust(ServerLevel level, BlockPos pos) {
        FarkleTable table = SERVER.get(key(level, pos));
        if (table == null || !table.started()) return;
        GameDriver.Result result = table.driver().clearBust(table.game());
        if (result.changed()) {
            sync(level, pos);
            queueOpenRoll(level, pos);
        }
    }

    private static DeskOccupancy.DeskKey key(ServerLevel level, BlockPos pos) {
        // An immutable copy, so a mutable position passed by a caller cannot change a key already
        // stored in a map.
        return new DeskOccupancy.DeskKey(level.dimension(), pos.immutable());
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect server state
     * directly.
     */
    public static Map<DeskOccupancy.DeskKey, FarkleTable> serverTables() {
        return SERVER;
    }

    /** True while a victory, bust, charge, deferred roll or pending mid-turn pour
     *  is in progress at the desk. */
    public static boolean blocksAutoplay(DeskOccupancy.DeskKey desk) {
        FarkleTable table = SERVER.get(desk);
        return VICTORIES.containsKey(desk) || BUSTS.containsKey(desk)
                || CHARGES.containsKey(desk) || OPEN_ROLLS.containsKey(desk)
                || HOT_POURS.containsKey(desk)
                || (table != null && table.driver().needsMidCharge());
    }

    /** Number of seats held by pending picks at the desk. */
    public static int pickCount(DeskOccupancy.DeskKey desk) {
        return pickHoldCount(desk);
    }

    /** Whether the seat is held by a pending pick. */
    public static boolean pickHeld(DeskOccupancy.DeskKey desk, Seat seat) {
        return isPickHeld(desk, seat);
    }
}
