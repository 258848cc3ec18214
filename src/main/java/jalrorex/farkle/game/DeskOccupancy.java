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
    private static final Map<UUID, Set<DeskKey>> SEATS = new HashMap<>();

    private DeskOccupancy() {
    }

    public static void link(UUID player, ResourceKey<Level> dimension, BlockPos origin) {
        if (player == null || dimension == null || origin == null) {
            return;
        }
        SEATS.computeIfAbsent(player, id -> new HashSet<>()).add(new DeskKey(dimension, origin.immutable()));
    }

    public static void unlink(UUID player, ResourceKey<Level> dimension, BlockPos origin) {
        Set<DeskKey> seats = SEATS.get(player);
        if (seats == null || dimension == null || origin == null) {
            return;
        }
        seats.remove(new DeskKey(dimension, origin.immutable()));
        if (seats.isEmpty()) {
            SEATS.remove(player);
        }
    }

    /** Cancels the player's pending picks and leaves every desk they are linked to. */
    public static void leaveAll(ServerPlayer player) {
        FarkleTables.cancelAllPicks(player.getUUID());
        Set<DeskKey> seats = SEATS.remove(player.getUUID());
        if (seats == null) {
            return;
        }
        for (DeskKey seat : seats) {
            ServerLevel level = player.level().getServer().getLevel(seat.dimension());
            if (level == null) {
                continue;
            }
            level.getChunkAt(seat.pos());
            if (level.getBlockEntity(seat.pos()) instanceof FarkleDeskBlockEntity) {
                FarkleTables.leave(level, seat.pos(), player.getUUID());
            }
        }
    }

    public record DeskKey(ResourceKey<Level> dimension, BlockPos pos) {
    }
}
