// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (Minecraft is not served here): the
// client's view of a level. Like single-player's integrated server it sees the server level's blocks, block
// entities, time and entities by asking the level the host gives it; entities added to the client level itself
// (the local player) come first.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.BlockPos;

public class ClientLevel extends Level {
    private final Level source;

    public ClientLevel(Level source) {
        super(source.dimension(), source.dimensionType(), true, RandomSource.create());
        this.source = source;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return source.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return source.getBlockEntity(pos);
    }

    @Override
    public long getGameTime() {
        return source.getGameTime();
    }

    @Override
    public long getDayTime() {
        return source.getDayTime();
    }

    @Override
    public Entity getEntity(UUID id) {
        Entity own = super.getEntity(id);
        return own != null ? own : source.getEntity(id);
    }

    /** The client's entities, then the source level's ones that the client level does not hold itself. */
    public Iterable<Entity> entitiesForRendering() {
        List<Entity> all = new ArrayList<>(super.getAllEntities());
        for (Entity entity : source.getAllEntities()) {
            if (super.getEntity(entity.getUUID()) == null) {
                all.add(entity);
            }
        }
        return all;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> all = new ArrayList<>(super.players());
        for (Player player : source.players()) {
            if (super.getEntity(player.getUUID()) == null) {
                all.add(player);
            }
        }
        return all;
    }
}
