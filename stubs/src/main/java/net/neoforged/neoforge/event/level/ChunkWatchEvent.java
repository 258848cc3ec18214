// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ChunkWatchEvent (NeoForge is not served here): posted on
// the game bus when a player starts watching a chunk (Watch).
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.Event;

public abstract class ChunkWatchEvent extends Event {
    private final ServerPlayer player;

    protected ChunkWatchEvent(ServerPlayer player, ServerLevel level) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public static class Watch extends ChunkWatchEvent {
        private final LevelChunk chunk;

        public Watch(ServerPlayer player, LevelChunk chunk, ServerLevel level) {
            super(player, level);
            this.chunk = chunk;
        }

        public LevelChunk getChunk() {
            return chunk;
        }
    }
}
