// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (Minecraft is not served here): blockChanged
// sends the block entity's update packet to the level's players (every player tracks every chunk here).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public void blockChanged(BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        Packet<?> packet = be == null ? null : be.getUpdatePacket();
        if (packet == null) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            player.connection.send(packet);
        }
    }
}
