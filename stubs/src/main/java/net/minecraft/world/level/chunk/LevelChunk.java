// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (Minecraft is not served here): a view of one
// 16x16 column of a level; its block entities are read from the level.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntities()) {
            BlockPos at = be.getBlockPos();
            if (at.getX() >> 4 == pos.x() && at.getZ() >> 4 == pos.z()) out.put(at, be);
        }
        return out;
    }
}
