// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (Minecraft is not served here): a server-side level
// of the stand-in world (state kept by Level). tick() advances game time and day time and ticks the entities; adding
// an entity posts NeoForge's EntityJoinLevelEvent.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
                       RandomSource random) {
        super(dimension, dimensionType, false, random);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    /** NeoForge posts EntityJoinLevelEvent as an entity joins; a cancelled event keeps it out. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        return super.addFreshEntity(entity);
    }

    /** The overworld's time of day, which the day clock of every dimension follows. */
    public long getOverworldClockTime() {
        return server.overworld().getDayTime();
    }

    @Override
    public List<ServerPlayer> players() {
        return getEntitiesOfClass(ServerPlayer.class, null, p -> true);
    }

    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) entity.tick();
        }
    }
}
