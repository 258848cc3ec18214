/*
 * Keeps a server-wide static map from player UUID to the set of desks, each a dimension plus
 * position, that the player is linked to. link adds a desk, and unlink removes one and drops the
 * player's entry once its set is empty, so the map never keeps an empty set. leaveAll cancels the
 * player's pending picks, takes their whole entry out of the map, and asks FarkleTables to leave
 * each desk that still has a desk block entity.
 */
package jalrorex.farkle.game;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jalrorex.farkle.block.FarkleDeskBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class DeskOccupancy {
    private static final Map<UUID, Set<DeskKey>> DESKS = new HashMap<>();

    private DeskOccupancy() {
    }

    public static void link(UUID player, ResourceKey<Level> dimension, BlockPos origin) {
        if (player == null || dimension == null || origin == null) {
            return;
        }
        // Storing an immutable copy keeps the key's position fixed even if the caller later
        // changes a mutable BlockPos it passed in.
        DESKS.computeIfAbsent(player, id -> new HashSet<>()).add(new DeskKey(dimension, origin.immutable()));
    }

    public static void unlink(UUID player, ResourceKey<Level> dimension, BlockPos origin) {
        Set<DeskKey> desks = DESKS.get(player);
        if (desks == null || dimension == null || origin == null) {
            return;
        }
        // Record equality lets a freshly built key with the same dimension and position match the
        // stored one.
        desks.remove(new DeskKey(dimension, origin.immutable()));
        if (desks.isEmpty()) {
            DESKS.remove(player);
        }
    }

    /** Cancels the player's pending picks and leaves every desk they are linked to. */
    public static void leaveAll(ServerPlayer player) {
        FarkleTables.cancelAllPicks(player.getUUID());
        // The entry is removed before the loop, so the loop works on a set that is no longer in
        // the map.
        Set<DeskKey> desks = DESKS.remove(player.getUUID());
        if (desks == null) {
            return;
        }
        for (DeskKey desk : desks) {
            ServerLevel level = player.level().getServer().getLevel(desk.dimension());
            if (level == null) {
                continue;
            }
            // Loading the chunk first lets the block entity check find the desk even when its
            // chunk was not loaded.
            level.getChunkAt(desk.pos());
            if (level.getBlockEntity(desk.pos()) instanceof FarkleDeskBlockEntity) {
                FarkleTables.leave(level, desk.pos(), player.getUUID());
            }
        }
    }

    public record DeskKey(ResourceKey<Level> dimension, BlockPos pos) {
    }
}
