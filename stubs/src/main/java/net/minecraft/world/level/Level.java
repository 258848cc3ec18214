// Stand-in for Minecraft's net.minecraft.world.level.Level (Minecraft is not served here): one dimension's state kept
// plainly: block states and block entities by position, entities by UUID, game time and day time, a random source.
// Every chunk counts as loaded; daylight follows the day time; nothing is drawn or played.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            Identifier.withDefaultNamespace("overworld"));
    private static final int UPDATE_ALL = 3;
    private static final int SEA_LEVEL = 63;

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    private final RandomSource random;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide, RandomSource random) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
        this.random = random;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Day when the sun is up: day time 0..11999 of each 24000-tick day, in a dimension with a sky. */
    public boolean isBrightOutside() {
        return dimensionType.hasSkyLight() && Math.floorMod(dayTime, 24000L) < 12000L;
    }

    /** True when no non-air block stands at or above pos in its column. */
    public boolean canSeeSky(BlockPos pos) {
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos at = e.getKey();
            if (at.getX() == pos.getX() && at.getZ() == pos.getZ() && at.getY() >= pos.getY() && !e.getValue().isAir()) {
                return false;
            }
        }
        return true;
    }

    public int getSeaLevel() {
        return SEA_LEVEL;
    }

    /** Every chunk of the stand-in world is loaded. */
    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return new LevelChunk(this, new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Collection<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, UPDATE_ALL);
    }

    /**
     * Places state at pos. When the block changes, the old block entity gets preRemoveSideEffects and setRemoved,
     * and an EntityBlock gets its new block entity (newBlockEntity, level set, onLoad).
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) {
            return false;
        }
        boolean blockChanged = old.getBlock() != state.getBlock();
        BlockEntity oldEntity = blockEntities.get(at);
        if (oldEntity != null && blockChanged) {
            oldEntity.preRemoveSideEffects(at, old);
            blockEntities.remove(at);
            oldEntity.setRemoved();
        }
        if (state.isAir()) {
            blocks.remove(at);
        } else {
            blocks.put(at, state);
        }
        if (oldEntity != null && !blockChanged) {
            oldEntity.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(at, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(at, created);
                created.onLoad();
            }
        }
        return true;
    }

    /**
     * No block's collision shape overlaps box. A block's shape is taken as filling its cell across and from the
     * cell's floor up to the shape's top.
     */
    public boolean noCollision(Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.ceil(box.maxX) - 1;
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.ceil(box.maxY) - 1;
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.ceil(box.maxZ) - 1;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos at = e.getKey();
            if (at.getX() < x0 || at.getX() > x1 || at.getY() < y0 || at.getY() > y1 || at.getZ() < z0 || at.getZ() > z1) {
                continue;
            }
            VoxelShape shape = e.getValue().getCollisionShape(this, at);
            if (!shape.isEmpty() && at.getY() + shape.max(Direction.Axis.Y) > box.minY) {
                return false;
            }
        }
        return true;
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUUID(), entity);
    }

    public Entity getEntity(UUID id) {
        return id == null ? null : entities.get(id);
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public List<? extends Player> players() {
        return getEntitiesOfClass(Player.class, null, p -> true);
    }

    /** Entities of that class whose box meets area (any box when area is null) and that pass the test. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && (area == null || entity.getBoundingBox().intersects(area))) {
                T cast = type.cast(entity);
                if (test.test(cast)) out.add(cast);
            }
        }
        return out;
    }
}
