/*
 * Routes four server-side game events into the Farkle code through static, annotation-registered
 * handlers that keep no state of their own. A player logging out is removed from every desk they
 * are linked to. A bot entity that loads carrying the hold flag is released if it is no longer
 * held. A player starting to watch a chunk has that chunk's tables synced to them, and each
 * finished server tick advances all tables.
 */
package jalrorex.farkle.event;

import jalrorex.farkle.bot.BotPlayers;
import jalrorex.farkle.game.DeskOccupancy;
import jalrorex.farkle.game.FarkleTables;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "farkle")
public final class FarkleServerEvents {
    private FarkleServerEvents() {
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DeskOccupancy.leaveAll(player);
        }
    }

    @SubscribeEvent
    public static void onBotLoad(EntityJoinLevelEvent event) {
        // Client-side joins and non-living entities are skipped here, which is what makes the
        // ServerLevel cast below hold.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }
        // Only entities that BotPlayers recognises as a bot kind and whose persistent data has
        // farkle_hold set go on; a missing flag reads as false.
        if (BotPlayers.kindOf(entity) == null || !entity.getPersistentData().getBooleanOr("farkle_hold", false)) {
            return;
        }
        // A bot saved with the hold flag whose UUID is no longer in the held set is released when
        // it loads.
        if (!BotPlayers.stillHeld(entity.getUUID())) {
            BotPlayers.release((ServerLevel) event.getLevel(), entity.getUUID());
        }
    }

    @SubscribeEvent
    public static void onWatchChunk(ChunkWatchEvent.Watch event) {
        FarkleTables.syncChunk(event.getPlayer(), event.getChunk());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        FarkleTables.tick(event.getServer());
    }
}
