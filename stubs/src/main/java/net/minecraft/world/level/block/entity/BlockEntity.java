// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity (Minecraft is not served here,
// NeoForge's additions included): type, position, state and level of a block entity; its data is saved to and
// loaded from a CompoundTag through ValueOutput/ValueInput.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    /** Vanilla marks the chunk for saving; the stand-in world keeps everything in memory, so nothing to mark. */
    public void setChanged() {
    }

    /** Vanilla flags the block entity removed; nothing reads that flag here. */
    public void setRemoved() {
    }

    /** NeoForge: called once the block entity is in its level. */
    public void onLoad() {
    }

    /** NeoForge: asks the client to rebuild model data; the stand-in renders no models. */
    public void requestModelDataUpdate() {
    }

    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    protected void loadAdditional(ValueInput input) {
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(registries);
        saveAdditional(output);
        return output.buildResult();
    }

    public final void loadCustomOnly(ValueInput input) {
        loadAdditional(input);
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }
}
