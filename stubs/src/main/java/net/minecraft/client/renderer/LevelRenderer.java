// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer (Minecraft is not served here): draws
// nothing; counts how often chunk renders were prepared and for which view.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

public class LevelRenderer {
    public int preparedChunkRenders;

    /** The stand-in world has no light engine: every position is fully lit (block 15, sky 15), packed as vanilla. */
    public static int getLightCoords(Level level, BlockPos pos) {
        return 15 << 20 | 15 << 4;
    }

    public ChunkSectionsToRender prepareChunkRenders(Matrix4f viewRotation) {
        preparedChunkRenders++;
        return new ChunkSectionsToRender(new Matrix4f(viewRotation));
    }
}
